package com.selnotia.ss;

/**
 * The settings of a form control or embedded object kept with its drawing shape: its text, the cell
 * it is linked to and the range it takes values from, the scroll values (current, minimum, maximum,
 * increment, page), check state, 3-D look, and the items and selection of a list.
 */
public class TextProps {

    private String text = "";
    private int objectRef;
    private CellValue linkFormula;
    private CellValue valueFormula;
    public int horizontalAlign;
    public int verticalAlign;
    public int rotation;
    public int indentLevel;
    public int autoTitle;
    public int autoObject;
    public int mode;
    private boolean threeD = true;
    private byte checkedState;
    private int itemCount;
    private int selectedItem;
    /** 0 single, 1 multi, 2 extended selection */
    public int selectionType;
    public boolean[] selectedItems;

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text == null ? "" : text;
    }

    /** the position of the object's data in the control stream */
    public int getObjectRef()
    {
        return objectRef;
    }

    public void setObjectRef(int objectRef)
    {
        this.objectRef = objectRef;
    }

    /** the cell the control writes its value to, or null */
    public CellValue getLinkFormula()
    {
        return linkFormula;
    }

    public void setLinkFormula(CellValue linkFormula)
    {
        this.linkFormula = linkFormula;
    }

    /** the range the control takes its items from, or null */
    public CellValue getValueFormula()
    {
        return valueFormula;
    }

    public void setValueFormula(CellValue valueFormula)
    {
        this.valueFormula = valueFormula;
    }

    public boolean isThreeD()
    {
        return threeD;
    }

    public void setThreeD(boolean threeD)
    {
        this.threeD = threeD;
    }

    /** 0 unchecked, 1 checked, 2 mixed */
    public byte getCheckedState()
    {
        return checkedState;
    }

    public void setCheckedState(int checkedState)
    {
        this.checkedState = (byte) checkedState;
    }

    public int getItemCount()
    {
        return itemCount;
    }

    /** sets the number of items; a multiple selection keeps one flag per item */
    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
        if (selectionType != 0)
            selectedItems = selectedItems == null ? new boolean[itemCount] : java.util.Arrays.copyOf(selectedItems, itemCount);
        if (selectedItem > itemCount)
            selectedItem = 0;
    }

    /** the selected item counted from 1, 0 when none is */
    public int getSelectedItem()
    {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem)
    {
        this.selectedItem = selectedItem < 0 || selectedItem > itemCount ? 0 : selectedItem;
    }
}

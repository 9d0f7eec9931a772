/*
 * Holds a form control's settings. The link and value formulas live in plain fields, or as items
 * of the shape's ParamList once keepIn has been called. The setters always record the field and,
 * when a list is present, replace the item. The getters prefer the item's formula, which may have
 * been moved, over the field. The selected item is clamped to the item count.
 */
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
    private ParamList formulas;
    private ParamList.Item linkItem;
    private ParamList.Item valueItem;

    /**
     * keeps the link and value formulas among formulas (those of the shape), where the formula
     * engine moves them along with the cells they name
     */
    public void keepIn(ParamList formulas)
    {
        // The current formulas are read through the getters before the list changes, and the item
        // fields are cleared, so the setters add fresh items to the new list rather than remove
        // items that belong to the old one.
        CellValue link = getLinkFormula(), value = getValueFormula();
        this.formulas = formulas;
        linkItem = null;
        valueItem = null;
        setLinkFormula(link);
        setValueFormula(value);
    }

    /** whether item is the link or value formula kept in the shape's formulas */
    public boolean isKept(ParamList.Item item)
    {
        return item != null && (item == linkItem || item == valueItem);
    }

    private ParamList.Item keep(ParamList.Item old, CellValue formula)
    {
        // Without a list no item is made, and the getters fall back to the fields.
        if (formulas == null)
            return null;
        if (old != null)
            formulas.remove(old);
        // A null formula removes the old item and leaves none in its place.
        return formula == null ? null : formulas.add(formula);
    }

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
        return linkItem != null ? linkItem.getFormula() : linkFormula;
    }

    public void setLinkFormula(CellValue linkFormula)
    {
        this.linkFormula = linkFormula;
        linkItem = keep(linkItem, linkFormula);
    }

    /** the range the control takes its items from, or null */
    public CellValue getValueFormula()
    {
        return valueItem != null ? valueItem.getFormula() : valueFormula;
    }

    public void setValueFormula(CellValue valueFormula)
    {
        this.valueFormula = valueFormula;
        valueItem = keep(valueItem, valueFormula);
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
        // Only the low byte of the value is kept.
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
        // For multi or extended selection the flags are resized, keeping existing ones and padding
        // with false.
        if (selectionType != 0)
            selectedItems = selectedItems == null ? new boolean[itemCount] : java.util.Arrays.copyOf(selectedItems, itemCount);
        // A selection past the new count resets to 0; with 3 items, a selection of 5 becomes 0.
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
        // Set the item count first: with 4 items, 4 is kept while 5 or -1 gives 0, and with no
        // items any selection gives 0.
        this.selectedItem = selectedItem < 0 || selectedItem > itemCount ? 0 : selectedItem;
    }
}

/*
 * Reads and writes a form control's value through the settings of its parent ControlShape,
 * choosing the meaning by the parent's control type. Lists keep their selected item counted from
 * 1, check boxes and option buttons a checked state, spinners and scroll bars a position in
 * horizontalAlign bounded by verticalAlign and rotation. Item texts come from the input range,
 * link 1, as the sheet displays its cells. Every change ends in changed, which invalidates the
 * cached ControlItems before views are told. With notify, writeLink puts the value into the cell
 * of link 0, or for option buttons into the cell their group shares.
 */
package com.selnotia.ss;

import com.selnotia.drawing.ObjectData;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.view.ViewModel;

/**
 * The value model of a form control over its settings: the value it holds (the checked state of a
 * check box or option button, the selected item of a list or drop-down, the position of a spinner
 * or scroll bar), its links (0 the cell it writes its value to, 1 the range a list takes its items
 * from) and the texts of its items, read from the cells of that range.
 */
public abstract class ControlModelBase extends ViewModel {

    protected ControlShape parent;

    protected ControlModelBase(ControlShape parent)
    {
        this.parent = parent;
    }

    protected ControlModelBase(ControlModelBase from, CopyContext context)
    {
        super(from, context);
        // The parent is resolved through the copy context, so a copied model points at the copied
        // shape when that shape is registered there.
        this.parent = (ControlShape) from.parent.getCopy(context);
    }

    /** the items the control's view shows */
    public abstract ControlItems getModel();

    /** the items are read again and every view painted again */
    @Override
    public void changed()
    {
        // Invalidating first means a view that reads the items while being notified reloads them.
        ControlItems items = getModel();
        if (items != null)
            items.invalidate();
        super.changed();
    }

    static boolean isList(int type)
    {
        // 18 list box and 20 drop-down, the types whose value is a selected item.
        return type == 18 || type == 20;
    }

    static boolean isCheck(int type)
    {
        // 11 check box and 12 option button.
        return type == 11 || type == 12;
    }

    static boolean isScroll(int type)
    {
        // 16 spinner and 17 scroll bar.
        return type == 16 || type == 17;
    }

    private TextProps settings()
    {
        return parent.getSettings();
    }

    private int type()
    {
        return parent.controlType;
    }

    /** the text of item index of the control's input range, as its cell shows it */
    public CharBuffer getItemText(int index, boolean refresh)
    {
        return lookupItem(index);
    }

    final CharBuffer lookupItem(int index)
    {
        CharBuffer text = new CharBuffer();
        LinkRange range = getItemRange(1);
        // A missing range, a range without a sheet or an index outside it gives an empty buffer;
        // rowAt and colAt map the item number to a cell.
        if (range != null && range.getSheet() != null && index >= 0 && index < range.size())
            range.getSheet().getDisplayText(range.rowAt(index), range.colAt(index), false, text);
        return text;
    }

    /** whether the control is a list or drop-down, whose value is the item selected */
    final boolean hasItems()
    {
        return isList(type());
    }

    /** the number of items of a list: the cells of its input range */
    final int countItems()
    {
        LinkRange range = isList(type()) ? getItemRange(1) : null;
        return range == null ? 0 : range.size();
    }

    /** the selected item of a list, -1 for none */
    final int selectedItem()
    {
        // Settings count from 1 with 0 for none; subtracting 1 gives a 0-based item with -1 for
        // none, e.g. stored 3 gives 2.
        return settings().getSelectedItem() - 1;
    }

    /** the first item shown when selected is to be in view: a drop-down shows its lines, a list the rows it covers */
    final int firstShown(int selected)
    {
        int lines;
        // A drop-down whose settings are the drawing Settings shows its drop line count; any other
        // control shows as many items as rows its anchor spans.
        if (type() == 20 && settings() instanceof com.selnotia.drawing.ControlShape.Settings)
            lines = ((com.selnotia.drawing.ControlShape.Settings) settings()).getDropLines();
        else {
            ObjectData anchor = parent.getAnchor();
            lines = anchor == null ? 1 : anchor.getLastRow() - anchor.getFirstRow() + 1;
        }
        // At least one line, so a zero or negative drop count still gives a usable result.
        lines = Math.max(1, lines);
        // Scrolls just far enough to put selected on the last visible line, e.g. 4 lines and
        // selected 6 gives 3 (items 3 to 6); any selection below 4 keeps 0.
        return selected < lines ? 0 : selected - lines + 1;
    }

    /** a list takes selected (-1 for none) as its selection; with <code>notify</code> it writes it to its linked cell */
    final void store(int selected, boolean notify)
    {
        TextProps s = settings();
        // The item count is refreshed from the range before the selection is stored.
        s.setItemCount(countItems());
        // Back to counting from 1, so -1 is stored as 0 for none.
        s.setSelectedItem(selected + 1);
        if (notify)
            writeLink();
        changed();
    }

    public int getFirstVisible()
    {
        // Only lists scroll; every other control reports 0.
        return isList(type()) ? firstShown(selectedItem()) : 0;
    }

    /** the value of the control: a list's selected item (-1 for none), a check box's state, a scroll bar's position */
    public int getSelectedIndex()
    {
        return value();
    }

    final int value()
    {
        TextProps s = settings();
        if (isList(type()))
            return selectedItem();
        if (isCheck(type()))
            return s.getCheckedState();
        // Spinners, scroll bars and any other type keep their position in horizontalAlign.
        return s.horizontalAlign;
    }

    /** the lowest position of a spinner or scroll bar */
    public int getMinimum()
    {
        return settings().verticalAlign;
    }

    /** the highest position of a spinner or scroll bar; a file without one gives 64 */
    public int getMaximum()
    {
        int max = settings().rotation;
        return max == 0 ? 64 : max;
    }

    /** clears the value: no item selected, unchecked, the lowest position */
    public void reset()
    {
        TextProps s = settings();
        if (isList(type()))
            s.setSelectedItem(0);
        else if (isCheck(type()))
            s.setCheckedState(0);
        else if (isScroll(type()))
            s.horizontalAlign = getMinimum();
        changed();
    }

    /**
     * sets the value of the control (see getSelectedIndex): a list item out of range selects none,
     * a check state is 0, 1 or 2 (mixed), a position is kept between the minimum and maximum; with
     * <code>notify</code> the value is written to the linked cell
     */
    public void select(int value, boolean notify)
    {
        setValue(value, notify);
    }

    final void setValue(int value, boolean notify)
    {
        TextProps s = settings();
        if (isList(type())) {
            s.setItemCount(countItems());
            // The value is stored counted from 1, so -1 becomes 0.
            s.setSelectedItem(value + 1);
        } else if (isCheck(type())) {
            // A state outside 0 to 2, e.g. 5 or -1, becomes unchecked.
            s.setCheckedState(value < 0 || value > 2 ? 0 : value);
            // checking an option button clears the other options of its group
            if (type() == 12 && s.getCheckedState() == 1)
                for (ControlShape other : optionGroup())
                    if (other != parent && other.getSettings().getCheckedState() != 0) {
                        // Each cleared button is repainted through its own model, when it has one.
                        other.getSettings().setCheckedState(0);
                        if (other.getControlData() != null)
                            other.getControlData().changed();
                    }
        } else if (isScroll(type())) {
            // Clamped into the range, e.g. 100 with minimum 0 and maximum 64 gives 64.
            s.horizontalAlign = Math.max(getMinimum(), Math.min(getMaximum(), value));
        }
        // The link is written before changed, so the cell already holds the new value when views
        // are told.
        if (notify)
            writeLink();
        changed();
    }

    /**
     * the option buttons of the group of this one, in the order of the drawing: those within the
     * same group box, or those of the sheet within none
     */
    final java.util.List<ControlShape> optionGroup()
    {
        java.util.List<ControlShape> group = new java.util.ArrayList<ControlShape>();
        // Without a drawing the button forms a group on its own.
        com.selnotia.drawing.DrawingContainer drawing = parent.owner;
        if (drawing == null) {
            group.add(parent);
            return group;
        }
        // Buttons share a group when groupBoxOf gives the same box by identity, which includes
        // both being null for buttons outside every box.
        ControlShape box = groupBoxOf(parent, drawing);
        for (int i = 0; i < drawing.getCount(); i++) {
            com.selnotia.drawing.Shape shape = drawing.getShape(i);
            if (shape instanceof ControlShape && ((ControlShape) shape).controlType == 12 && groupBoxOf((ControlShape) shape, drawing) == box)
                group.add((ControlShape) shape);
        }
        // Keeps the button in its own group even when it is not among the drawing's shapes.
        if (!group.contains(parent))
            group.add(parent);
        return group;
    }

    /** the group box of the drawing that holds the control within its cells, or null */
    private static ControlShape groupBoxOf(ControlShape control, com.selnotia.drawing.DrawingContainer drawing)
    {
        ObjectData a = control.getAnchor();
        if (a == null)
            return null;
        // The first group box in drawing order whose anchor encloses the control's rows and
        // columns is returned.
        for (int i = 0; i < drawing.getCount(); i++) {
            com.selnotia.drawing.Shape shape = drawing.getShape(i);
            ObjectData b = shape.getAnchor();
            if (shape != control && shape instanceof ControlShape && ((ControlShape) shape).controlType == 19 && b != null
                    && b.getFirstRow() <= a.getFirstRow() && b.getFirstColumn() <= a.getFirstColumn()
                    && b.getLastRow() >= a.getLastRow() && b.getLastColumn() >= a.getLastColumn())
                return (ControlShape) shape;
        }
        return null;
    }

    /** the formula of link index: 0 the linked cell, 1 the input range */
    public CellValue getItemValue(int index)
    {
        switch (index) {
            case 0:
                return settings().getLinkFormula();
            case 1:
                return settings().getValueFormula();
            default:
                // Only links 0 and 1 exist; any other index throws.
                throw new IndexOutOfBoundsException("link " + index);
        }
    }

    /** the cells link index names on its sheet, or null when it is not set */
    public LinkRange getItemRange(int index)
    {
        // The formula is resolved against the parent's sheet.
        return LinkRange.of(getItemValue(index), parent.sheet);
    }

    /** the number of links the control takes: a list two, a check box or scroll bar one, others none */
    public int getItemCount()
    {
        if (isList(type()))
            return 2;
        return isCheck(type()) || isScroll(type()) ? 1 : 0;
    }

    public boolean is3D()
    {
        return settings().isThreeD();
    }

    /** sets the cell the control writes its value to; with <code>notify</code> it is written at once */
    public void setFormulaValue(CellValue link, boolean notify)
    {
        settings().setLinkFormula(link);
        if (notify)
            writeLink();
    }

    public CellValue getFormulaValue()
    {
        return settings().getLinkFormula();
    }

    /** sets the range a list takes its items from; with <code>notify</code> its items are read again */
    public void setCachedValue(CellValue range, boolean notify)
    {
        settings().setValueFormula(range);
        if (notify) {
            // The count is refreshed and the cached texts cleared, so the next read goes to the
            // new range.
            settings().setItemCount(countItems());
            getModel().clear();
            changed();
        }
    }

    public CellValue getCachedValue()
    {
        return settings().getValueFormula();
    }

    /**
     * writes the value to the linked cell: TRUE or FALSE for a check box (#N/A when mixed), the
     * number of the checked option of a group of option buttons (their link is that of any of them), the
     * number of the selected item counted from 1 for a list (0 for none), the position of a
     * spinner or scroll bar
     */
    void writeLink()
    {
        // Controls that take no links skip straight to the option group or return.
        LinkRange link = getItemCount() > 0 ? getItemRange(0) : null;
        java.util.List<ControlShape> options = type() == 12 ? optionGroup() : null;
        if (options != null)
            for (int i = 0; link == null && i < options.size(); i++)
                link = LinkRange.of(options.get(i).getSettings().getLinkFormula(), parent.sheet);
        // Without a link, or with one that has no sheet, nothing is written.
        if (link == null || link.getSheet() == null)
            return;
        WorksheetImpl sheet = link.getSheet();
        // Only the top-left cell of the link range is written.
        int row = link.rowAt(0), col = link.colAt(0);
        try {
            if (options != null) {
                // the cell of a group of option buttons holds the number of the one checked, 0 for none
                int checked = 0;
                for (int i = 0; i < options.size(); i++)
                    if (options.get(i).getSettings().getCheckedState() == 1)
                        checked = i + 1;
                sheet.setNumber(row, col, checked);
            } else if (isCheck(type())) {
                int state = settings().getCheckedState();
                // A mixed state writes #N/A as an entry instead of a logical.
                if (state == 2)
                    sheet.setEntry(row, col, "#N/A");
                else
                    sheet.setLogical(row, col, state == 1);
            } else if (isList(type())) {
                // selectedItem gives -1 with no selection, so the cell gets 0.
                sheet.setNumber(row, col, selectedItem() + 1);
            } else {
                sheet.setNumber(row, col, settings().horizontalAlign);
            }
        } catch (InvalidArgumentException e) {
            // A failing setter is rethrown unchecked with the same message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

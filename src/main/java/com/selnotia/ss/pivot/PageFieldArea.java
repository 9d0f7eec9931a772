/*
 * Manages the page-field area of a pivot table. This area is a block of label and value cell
 * pairs, one pair per page field, placed in the rows above the first row of the table's source
 * range. layout works out the block's rows and columns from the table's per-column and per-row
 * settings. render writes each field's name and its selected item, or an (All) or multiple-items
 * label. createItems builds a button and a PageFieldItem control over each pair, and releaseItems
 * removes them. PageFieldItem.handleEdit reads text entered into a pair and renames, swaps or
 * filters fields.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellControl;
import com.selnotia.spreadsheet.CellInput;
import com.selnotia.spreadsheet.RangeCollection;
import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.spreadsheet.ChartSheetNode;
import com.selnotia.spreadsheet.Event;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumFormat;
import com.selnotia.util.CharBuffer;

/**
 * The Page Field area of a PivotTable.
 *
 */
public class PageFieldArea extends CellFormat {

    /**
     * Number of fields that createItems built controls for; releaseItems and clearCells do nothing
     * while it is zero. setFieldCount and copyFrom also set it.
     */
    private int pageCount;
    /**
     * Grid region of the field pairs, built by layout. It is null when layout finds no room above
     * the source range, and render and clearCells then skip all work.
     */
    private CellFormat.Region pageArea = null;
    private CharBuffer allLabelText;
    /**
     * One PageFieldItem per field, in field order, so entry i here belongs to getField(i).
     */
    private final ObjectArray pageItems = new ObjectArray(PageFieldItem.class);

    /**
     * Cell control covering a field's label cell and the value cell to its right; index is the
     * field's position in this area.
     */
    protected class PageFieldItem extends CellControl {

        private final int index;

        @Override
        public Mutable newInstance(CopyContext copyinfo) {
            com.selnotia.ss.CopyContext cxt = (com.selnotia.ss.CopyContext) copyinfo;
            // The copy goes to the context's target sheet when the context names one, otherwise to
            // this control's sheet. It is created inside the copied area with the same bounds and
            // index.
            WorksheetImpl wb = !cxt.hasTargetSheet() ? getOwnerSheet() : cxt.getTargetSheet();
            return ((PageFieldArea) PageFieldArea.this.getCopy(
                copyinfo)).new PageFieldItem(wb,
                getFirstRow(), getFirstCol(), getLastRow(), getLastCol(), index);
        }

        public PivotTable getPivotTable() {
            return PageFieldArea.this.getTable();
        }

        @Override
        public ChartSheetNode findCopy(CopyContext cxt) {
            com.selnotia.ss.CopyContext ncxt = (com.selnotia.ss.CopyContext) cxt;
            ChartSheetNode item;
            // Finds the copy by position in the copied area's pageItems, so it relies on the copy
            // keeping the same item order.
            item = (PageFieldItem) ((PageFieldArea) PageFieldArea.this.getCopy(cxt)).pageItems.get(index);
            return item;
        }

        @Override
        public boolean handleEdit(int row, int col, CellInput formula, boolean imm) throws InvalidArgumentException {
            // A cell outside this control returns false and changes nothing.
            if (!contains(row, col)) {
                return false;
            }
            if (formula.isFormula()) {
                throw new InvalidArgumentException("NoFormulasAllowed");
            }
            // The entered value is written as text into the area's shared buffer, and an empty
            // result is rejected.
            CharBuffer sb = PageFieldArea.this.getTextBuffer();
            PivotTable p = getPivotTable();
            formula.getValue().appendTo(sb, p.getBook());
            if (sb.isEmpty()) {
                throw new InvalidArgumentException("NoNullName");
            }
            ItemSet nitem, oitem = (ItemSet) PageFieldArea.this.getFieldAt(
                row, col);
            // The whole table is marked dirty before any field or item changes, even when a later
            // step throws.
            p.markAllDirty();
            // In the label column the text names a field. An unknown name renames the edited
            // field, unless it matches the data field's name. A known name moves that field into
            // the edited field's slot, and nothing happens when it is already there.
            if (col == getFirstCol()) {
                final int index = p.findField(sb);
                if (index == -1) {
                    if (p.getDataItem().getName().compare(
                        p.getBook(), sb, true) == 0) {
                        throw new InvalidArgumentException(
                            "CannotMoveDataToPage");
                    }
                    oitem.setName(sb);
                } else {
                    final int range = PageFieldArea.this.indexOf(oitem);
                    nitem = p.getPivotField(index);
                    if (nitem != oitem) {
                        PageFieldArea.this.placeField(null, nitem, range);
                    }
                }
            } else {
                // In the value column the text picks an item. A matching item name selects it, and
                // text equal to the (All) label clears the page selection. Any other text renames
                // the current item, which must exist; the label is stored only when addFieldByName
                // returns true.
                final int index = oitem.indexOfName(sb);
                if (index == -1) {
                    if (sb.compare(p.getBook(),
                        PageFieldArea.this.allLabel(), true) == 0) {
                        oitem.setPageItem((SortItem) null);
                    } else {
                        SortItem sitem = oitem.getCurrentItem();
                        if (sitem == null) {
                            throw new InvalidArgumentException("NotAnItem");
                        }
                        if (p.addFieldByName(sitem.getDisplayText().toString(), sb.toString())) {
                            sitem.setLabelValue(sb);
                        }
                    }
                } else {
                    oitem.selectItem(index);
                }
            }
            return true;
        }

        @Override
        public void onChanged(Event copyinfo) throws InvalidArgumentException {
            // Every change notice is refused with PartialChange.
            throw new InvalidArgumentException("PartialChange");
        }

        protected PageFieldItem(WorksheetImpl wb, int rfirst, int cfirst, int rlast, int clast, int index) {
            super(wb, rfirst, cfirst, rlast, clast, objectType,
                255);
            this.index = index;
        }

    }

    PageFieldArea(PivotTable ptable) {
        super(ptable, "Drop Page Fields Here");
    }

    @Override
    protected Mutable createInstance(CopyContext cxt) {
        // The copy wraps a duplicate of the owning table, made through the same context.
        return new PageFieldArea((PivotTable) getTable().duplicate(cxt));
    }

    @Override
    protected void copyFrom(Const copyfrom, CopyContext cxt) {
        final PageFieldArea that = (PageFieldArea) copyfrom;
        com.selnotia.ss.CopyContext ncxt = (com.selnotia.ss.CopyContext) cxt;
        // Only pageCount and pageItems come from the source. allLabel recreates allLabelText on
        // demand, and the next layout rebuilds pageArea.
        this.pageCount = that.pageCount;
        this.pageItems.copy(that.pageItems, cxt);
        super.copyFrom(copyfrom, cxt);
    }

    protected void resetItems() {
        resetFields();
        // Walks the fields from last to first, clears each filter, and resets the page selection
        // of every non-data field.
        for (int i = getFieldCount(); --i >= 0;) {
            final Cell item = getField(i);
            item.clearItemFilter();
            if (!item.isDataField()) {
                ((ItemSet) item).resetPageItem();
            }
        }
    }

    @Override
    protected void setFieldCount(int oldcnt) {
        super.setFieldCount(oldcnt);
        // Keeps pageCount equal to the count passed in, so later release and clear calls cover
        // that many fields.
        this.pageCount = oldcnt;
    }

    protected CharBuffer allLabel() {
        // Created once and reused. handleEdit compares typed text against it, and render shows it
        // for fields with no selected item.
        if (allLabelText == null) {
            allLabelText = new CharBuffer("(All)");
        }
        return allLabelText;
    }

    @Override
    protected boolean isItemVisible(ItemSet item, SortItem sitem) {
        // With no current item, every item is visible except missing ones, which show only when
        // the table hides detail. With a current item, only that same item object is visible.
        SortItem citem = item.getCurrentItem();
        return (citem == null && (!sitem.isMissing() || getTable().isHideDetail()))
            || (citem != null && citem == sitem);
    }

    @Override
    protected void layout() throws InvalidArgumentException {
        super.layout();
        final PivotTable p = getTable();
        RowTarget r = p.getSourceRange();
        int cols = columnCount(), lidx;
        int rows = rowCount(), eidx;
        boolean nover = !isDownThenOver();
        // Example: with source first row 10 and cols 2, the area covers rows 7 to 8 and row 9
        // stays empty. With cols below 1 the area is the single row 8.
        if (cols >= 1) {
            lidx = r.getFirstRow() - 1 - cols;
            eidx = r.getFirstRow() - 2;
        } else {
            lidx = r.getFirstRow() - 2;
            eidx = r.getFirstRow() - 2;
        }
        int lidy = r.getFirstCol(), eidy = r.getLastCol();
        // With no room above the source range, the area is set to row -1 with no region.
        if (lidx < 0) {
            setRange(-1, lidy, -1, eidy);
            setCaptionRange(-1, lidy, -1, eidy);
            pageArea = null;
            return;
        }
        final int cnt = getFieldCount();
        for (int i = 0; i < cnt; ++i) {
            // Each field gets a row offset and a slot. Slots are 3 columns apart, and a field uses
            // the first two columns of its slot. When nover is true, fields fill down cols rows
            // before moving right. With cols 2, field 3 gets row offset 1 and slot 1, so it sits
            // at lidx+1, lidy+3. Otherwise each row takes rows fields before the next row starts.
            // A count below 1 puts every field in one row or one slot.
            final int rix = nover ? (cols < 1 ? 0 : i % cols) : (rows < 1 ? 0 : i / rows);
            final int rdx = nover ? (cols < 1 ? i : i / cols) : (rows < 1 ? i : i % rows);
            final int r1 = lidx + rix;
            final int c1 = lidy + rdx * 3;
            markFieldCell(r1, c1);
            // The right edge grows to cover each field's value cell and is then capped at 32767.
            if (eidy < c1 + 1) {
                eidy = c1 + 1;
            }
        }
        if (eidy > 32767) {
            eidy = 32767;
        }
        setRange(lidx, lidy, eidx, eidy);
        setCaptionRange(lidx, lidy, eidx, eidy);
        pageArea = createRegion(getRange(), true, p.getPageColumns(), 1, 3, nover);
    }

    private final int columnCount() {
        return getTable().getPageFieldsPerColumn();
    }

    private final int rowCount() {
        return getTable().getPageFieldsPerRow();
    }

    private final boolean isDownThenOver() {
        return getTable().isPageOverThenDown();
    }

    protected int getItemCount() {
        return pageItems.size();
    }

    protected PageFieldItem getPageItem(int index) {
        return (PageFieldItem) pageItems.get(index);
    }

    /**
     * Moves every control to the same cell r, c.
     */
    protected void setItemsPosition(int r, int c) {
        final int cnt = getItemCount();
        for (int i = 0; i < cnt; ++i) {
            getPageItem(i).moveTo(r, c);
        }
    }

    @Override
    protected Cell getFieldAt(int row, int col) {
        // Needs pageArea from a layout that found room. Finds the field whose label or value cell
        // is at row, col, using 3-column slots. With isDownThenOver true and rows 2, field 3 is at
        // the region's first row + 1 and its first column + 3 or + 4.
        RowTarget area = pageArea.getRange();
        if (area.contains(row, col)) {
            final int cnt = getFieldCount();
            final int cols = columnCount(), rows = rowCount();
            final boolean nover = isDownThenOver();
            for (int i = 0; i < cnt; ++i) {
                final int rix = nover ? (i / rows) : (i % cols);
                final int rdx = nover ? (i % rows) : (i / cols);
                if (area.getFirstRow() + rix == row && (area.getFirstCol() + rdx * 3 == col || area.getFirstCol() + rdx * 3 + 1 == col)) {
                    return getField(i);
                }
            }
        }
        return null;
    }

    @Override
    protected void addField(Cell item) throws InvalidArgumentException {
        // Existing buttons and controls are released before the field list changes. The new field
        // starts with no page selection, which shows as (All).
        releaseItems();
        super.addField(item);
        item.setOwner(this);
        ((ItemSet) item).setPageItem((SortItem) null);
    }

    @Override
    protected void insertField(CellFormat ssrc, Cell item, int index, boolean imm) throws InvalidArgumentException {
        releaseItems();
        // The previous owner is read before super.insertField runs. A field that had no owner and
        // no items gets its items set up. super is told not to update, so the one update happens
        // here when imm is set.
        final CellFormat downer = item.getOwner();
        super.insertField(ssrc, item, index, false);
        final ItemSet sitem = (ItemSet) item;
        sitem.setOwner(this);
        if (downer == null && sitem.getItemCount() == 0) {
            sitem.initItems();
        }
        sitem.setPageItem((SortItem) null);
        if (imm) {
            item.update();
        }
        getTable().markAllDirty();
    }

    @Override
    protected void removeField(Cell item, boolean imm) throws InvalidArgumentException, InvalidArgumentException {
        releaseItems();
        // super is not asked to update; the field, now without an owner, is updated here only when
        // imm is set.
        super.removeField(item, false);
        item.setOwner((CellFormat) null);
        if (imm) {
            item.update();
        }
    }

    @Override
    protected short getAxis() {
        return 3;
    }

    @Override
    protected boolean containsCell(int row, int col) {
        // A cell counts when it is inside the area and either inside a field range or directly
        // right of a cell in one. That covers each label cell and its value cell.
        if (super.containsCell(row, col)) {
            boolean result = false;
            RangeCollection v = getFieldRanges();
            int cnt = v.size();
            while (--cnt >= 0) {
                RowTarget area = v.getRangeAt(cnt);
                result = area.contains(row, col)
                    || area.contains(row, col - 1);
                if (result) {
                    return result;
                }
            }
            return result;
        }
        return false;
    }

    protected void createItems() throws InvalidArgumentException {
        final WorksheetImpl wb = getTable().getSheet();
        // Expects getFieldRanges to hold one range per field, in field order. Old controls are
        // released before pageCount is reset. A table with no page fields gets a body size of 0 by
        // 0.
        final RangeCollection fields = getFieldRanges();
        releaseItems();
        this.pageCount = getFieldCount();
        if (pageCount == 0) {
            getTable().setBodySize(0, 0);
        }
        for (int i = 0; i < pageCount; ++i) {
            RowTarget r = fields.getRangeAt(i);
            // Each field gets a button on the cell right of its range's first cell, and a control
            // over that first cell and the one to its right. Controls are appended, so pageItems
            // entry i matches field i.
            getField(i).drawButton(
                wb, r.getFirstRow(),
                r.getFirstCol() + 1, r.getFirstRow(), r.getFirstCol() + 1,
                false);
            final PageFieldItem sitem = new PageFieldItem(
                wb, r.getFirstRow(), r.getFirstCol(), r.getFirstRow(),
                r.getFirstCol() + 1, i);
            sitem.attach(wb, false);
            pageItems.add((Object) sitem);
        }
    }

    protected void releaseItems() throws InvalidArgumentException {
        // When no controls were counted, or the sheet has no drawing, nothing is detached and
        // pageItems is kept.
        if (pageCount == 0) {
            return;
        }
        final WorksheetImpl wb = getTable().getSheet();
        if (wb == null || !wb.hasDrawing()) {
            return;
        }
        Cell item;
        PageFieldItem fitem;
        // Only fields that still have a button get their control detached. pageItems is emptied
        // afterward, but pageCount is left unchanged.
        for (int i = getFieldCount(); --i >= 0;) {
            item = getField(i);
            if (item.getButton() != null) {
                item.removeButton();
                fitem = getPageItem(i);
                if (fitem != null && fitem.isAttached()) {
                    fitem.detach(wb, false);
                }
            }
        }
        pageItems.clear();
    }

    @Override
    protected void render() {
        final int cnt = getFieldCount();
        // Each field's name goes in its label cell and its selection text in the cell to its
        // right, at the positions getFieldAt uses.
        if (cnt > 0 && pageArea != null) {
            final StyleResolver sheet = getTable().getStyleResolver();
            final WorksheetImpl wb = getSheet();
            final RowTarget area = pageArea.getRange();
            final int colscnt = columnCount(), rowscnt = rowCount();
            boolean nover = isDownThenOver();
            for (int i = 0; i < cnt; ++i) {
                int r, c;
                if (nover) {
                    r = area.getFirstRow() + i / rowscnt;
                    c = area.getFirstCol() + (i % rowscnt) * 3;
                } else {
                    r = area.getFirstRow() + i % colscnt;
                    c = area.getFirstCol() + (i / colscnt) * 3;
                }
                ItemSet item;
                item = (ItemSet) getField(i);
                // The label is written while its column is at most 32767; the value only when c +
                // 1 is still within that limit.
                if (c <= 32767) {
                    wb.setCellTextFormat(
                        r, c, item.getName(),
                        sheet.getLabelStyle(r, c, item),
                        false);
                }
                if (c < 32767) {
                    boolean wstr = false;
                    NumFormat valueFormat = null;
                    final CharBuffer sb = getTextBuffer();
                    // A field with no current item shows the (All) label when it is single-select
                    // or the table hides detail, and the table's multiple-items label otherwise.
                    if (item.getCurrentItem() == null) {
                        if (!item.isMultiSelect() || getTable().isHideDetail()) {
                            sb.set(allLabel());
                        } else {
                            sb.assign(getTable().getMultipleItemsLabel());
                        }
                    } else {
                        final SortItem sitem;
                        sitem = item.getCurrentItem();
                        sb.set(sitem.getDisplayText());
                        // Items whose source is a date are flagged; a DateTimeValue source also
                        // asks for workbook format 14 in the value style.
                        wstr = sitem.getSource().isDate();
                        if (wstr && sitem.getSource() instanceof DateTimeValue) {
                            valueFormat = getWorkbook().getFormatAt(14);
                        }
                    }
                    com.selnotia.ss.CellFormat fmt = sheet.getValueStyle(
                        r, c + 1,
                        item, valueFormat);
                    // For date items, the value style is cloned with textFlag set and then
                    // replaced by the matching workbook style.
                    if (wstr) {
                        com.selnotia.ss.CellFormat cr2 = (com.selnotia.ss.CellFormat)
                        fmt.clone(getWorkbook().getCopyContext());
                        cr2.textFlag = true;
                        fmt = getWorkbook().findCellStyle(cr2);
                    }
                    wb.setCellTextFormat(r, c + 1, sb, fmt, false);
                }
            }
        }
    }

    protected void clearCells() throws InvalidArgumentException, InvalidArgumentException {
        if (pageCount == 0 || pageArea == null) {
            return;
        }
        // Controls are released before the cells under them are cleared. A failure on one field's
        // two cells is ignored, and the remaining fields are still cleared.
        releaseItems();
        final RowTarget area = pageArea.getRange();
        final WorksheetImpl wb = getTable().getSheet();
        boolean nover = isDownThenOver();
        int colsLen = columnCount();
        int rowsLen = rowCount();
        for (int i = 0; i < pageCount; ++i) {
            int r, c;
            if (nover) {
                r = (i / rowsLen);
                c = (i % rowsLen) * 3;
            } else {
                r = (i % colsLen);
                c = (i / colsLen) * 3;
            }
            try {
                wb.clearRange(
                    area.getFirstRow() + r, area.getFirstCol() + c,
                    area.getFirstRow() + r, area.getFirstCol() + c + 1,
                    (short) 7);
            } catch (InvalidArgumentException exx) {
            }
        }
    }

    @Override
    protected boolean canChange(int sr, int sc, int er, int ec) {
        // The area refuses general range changes, and setCellText below refuses cell text edits.
        return false;
    }

    @Override
    protected boolean setCellText(int row, int col, CellInput formula) {
        return false;
    }

    /**
     * Each listed field owned by this area may have at most one item that is visible, present and
     * not calculated, and that item must be the same object as sitems.getItem(i). A second such
     * item, or a different one, returns false. Fields with no such item, or owned by another area,
     * pass.
     */
    protected boolean checkItemsOwnership(Cell.FieldList items, SortItem.Selection sitems) {
        ItemSet it;
        SortItem item;
        for (int i = 0; i < items.size(); ++i) {
            it = (ItemSet) items.get(i);
            if (it.getOwner() == this) {
                SortItem litem = null;
                for (int k = 0; k < it.getItemCount(); ++k) {
                    item = it.getItem(k);
                    if (item.isVisibleItem() && !item.isMissing()
                        && !item.isCalcItem()) {
                        if (litem != null
                            || (item != sitems.getItem(i))) {
                            return false;
                        }
                        litem = item;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Adds the field as addField does but drops any InvalidArgumentException, leaving whatever
     * state the failure left.
     */
    public void addItemQuietly(Cell item) {
        try {
            addField(item);
        } catch (InvalidArgumentException exx) {
        }
    }

}

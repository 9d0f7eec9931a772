/*
 * Builds and draws one axis (rows or columns) of a pivot table. prepare resets the per-build
 * state, loads each field's items and finds the data-field key position and any filtered levels.
 * build or buildItems then turns each accepted source record into ItemChain entries, which are the
 * item lines of this axis together with their subtotal, grand total, blank and outline lines.
 * Chains are de-duplicated through itemCache by the numeric key from computeItemKey. ItemArrayList
 * then sorts the chains and applies top-N trimming, after which buildItems moves them into
 * previousItems and nextCache so a second pass through accepts admits only records whose chain
 * already exists. layout places the regions inside the table range, and render writes captions,
 * chain labels and label merges to the worksheet; rowBuffer and colBuffer are scratch comparers
 * shared by these steps.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellInput;
import com.selnotia.spreadsheet.RangeCollection;
import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CompareContext;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.SortContext;
import com.selnotia.util.SortableList;
import com.selnotia.util.CharBuffer;

public class PivotDropZone extends CellFormat {

    /**
     * Scratch range reused by render to clear the columns past the last written chain, so no new
     * range is allocated on each render.
     */
    private final RowTarget cellRange = new RowTarget();
    /**
     * Reused result list for createChains and expandItem; each call clears it first, so a caller
     * must read it before the next call.
     */
    private ItemChain.ChainList resultItems;
    /**
     * Lookup of chains by key, used by getChain to return an existing chain instead of adding a
     * duplicate; prepare and the end of buildItems clear it.
     */
    private ItemCache itemCache;
    /**
     * Scratch node buffer for the record being processed (createChains, accepts, expandItem);
     * prepare sizes it to the field count.
     */
    private ItemChain.Comparer rowBuffer;
    /**
     * Second scratch buffer for the derived subtotal, blank and grand-total combinations, kept
     * apart from rowBuffer so building children does not overwrite the record's own nodes.
     */
    private ItemChain.Comparer colBuffer;
    private CellFormat.Region rowArea;
    private CellFormat.Region dataArea;
    private CellFormat.Region totalArea;
    /**
     * True when a data field sits among this zone's fields; keyIndex is then its position,
     * otherwise keyIndex is -1 (both set in prepare).
     */
    private boolean hasSortKey;
    /**
     * Highest field position of this zone that carries an active filter, or -1; when it is set,
     * createChains and accepts keep real items after a collapsed item instead of blanking them.
     */
    private int sortIndex;
    private int keyIndex;
    private Cell.CellList itemValueBuffer;
    private SortItem.ItemList valueBuffer;
    /**
     * Next chain sequence number; prepare resets it to 0 and getChain hands out values in creation
     * order.
     */
    private int nextSeq;
    /**
     * Set in prepare when an enabled, non-inverted item filter selects a hidden item;
     * removeFiltered does nothing unless it is set.
     */
    private boolean allowRegroup;
    /**
     * Stays true only while no field is sorted or grouped; createChain adds last-field subtotals
     * only in that case.
     */
    private boolean singleItem;
    /**
     * Header cells of a column zone lying after the field buttons; layout keeps it only in the
     * cases it tests and sets it to null otherwise.
     */
    private RowTarget dirtyRange;
    /**
     * Set by build when only the first field is sorted; accepts then checks that field's item
     * alone.
     */
    private boolean pendingSort;
    /**
     * Chains from the last buildItems, kept after items is replaced with an empty list; when
     * non-null, accepts filters records against it.
     */
    private ItemChain.ChainList previousItems;
    private ItemCache nextCache;
    private ItemFilter.Matcher filterRule;
    /**
     * True when the table has no data fields; collectRecords then accepts items without asking
     * filterRule.
     */
    private boolean rangeCheck;
    private final boolean rowOriented;
    /**
     * Working list of chains; buildItems hands it to previousItems and replaces it, so code
     * holding an old reference sees the previous build.
     */
    private ItemChain.ChainList items;

    /**
     * The caption text depends only on orientation; the scratch buffers start empty and prepare
     * sizes them before use.
     */
    PivotDropZone(PivotTable parent, boolean rowOriented) {
        super(parent, (rowOriented) ? "Drop Row Fields Here" : "Drop Column Fields Here");
        this.rowOriented = rowOriented;
        items = new ItemChain.ChainList();
        itemCache = new ItemCache();
        resultItems = new ItemChain.ChainList();
        rowBuffer = new ItemChain.Comparer();
        colBuffer = new ItemChain.Comparer();
    }

    @Override
    protected Mutable createInstance(CopyContext cc) {
        // The parent table is duplicated through the same copy context, so the copy is attached to
        // the copied table and keeps the orientation.
        return new PivotDropZone((PivotTable) getTable().duplicate(cc), rowOriented);
    }

    @Override
    protected void copyFrom(Const source, CopyContext cc) {
        // Only the chain list is copied here; caches, buffers and flags are not copied, and
        // prepare resets them before the next build.
        PivotDropZone s = (PivotDropZone) source;
        items.copy(s.items, cc);
        super.copyFrom(source, cc);
    }

    @Override
    protected void layout() throws InvalidArgumentException {
        // Row zone: columns left of the first data column, from one row above the first data row
        // down to the table bottom. For example, with first data row 5 and two fields the range
        // runs from row 4; with no fields it starts at row 5 itself, so no header row is reserved.
        super.layout();
        PivotTable t = getTable();
        RowTarget r = t.getTableRange();
        int startRow = t.getFirstDataRow();
        int rightColumn = t.getFirstDataColumn();
        if (isRowOriented()) {
            setCaptionRange(startRow - (getFieldCount() <= 0 ? 0 : 1),
                    r.getCol1(), r.getRow2(), rightColumn - 1);
            setRange(startRow - (getFieldCount() <= 0 ? 0 : 1), r.getCol1(), r.getRow2(), rightColumn - 1);
            RowTarget ar = getRange();
            // dataArea is the header row holding the field buttons; the regions are not
            // transposed, so each chain is one worksheet row.
            dataArea = createRegion(ar.getRow1(), ar.getCol1(), ar.getRow1(), ar.getCol2(), true, Integer.MAX_VALUE,
                    ar.getRowCount(), 1, false);
            // rowArea starts one row below the header; when the range has a single row it stays on
            // that row rather than giving an inverted range.
            rowArea = createRegion(ar.getRow1() + 1 <= ar.getRow2() ? ar.getRow1() + 1 : ar.getRow2(), ar.getCol1(),
                    ar.getRow2(), ar.getCol2(), true, Integer.MAX_VALUE, ar.getRowCount(), 1, false);
            totalArea = createRegion(ar.getRow1(), ar.getCol1(), ar.getRow2(), ar.getCol2(), true, Integer.MAX_VALUE,
                    ar.getRowCount(), 1, false);
            int c = getFieldCount();
            for (int i = 0; i < c; ++i) {
                // One header cell per field, laid out left to right from the table's first column.
                markFieldCell(startRow - 1, r.getCol1() + i);
            }
        } else {
            // Column zone: from the table's top row down to the row above the first data row, and
            // from the first data column to the table's right edge.
            setCaptionRange(r.getRow1(), rightColumn, startRow - 1, r.getCol2());
            setRange(r.getRow1(), rightColumn, startRow - 1, r.getCol2());
            RowTarget ar = getRange();
            // Transposed region: each chain occupies one worksheet column and the field index runs
            // down the rows.
            rowArea = createRegion(ar.getRow1() + 1 <= ar.getRow2() ? ar.getRow1() + 1 : ar.getRow2(), ar.getCol1(),
                    ar.getRow2(), ar.getCol2(), true, Integer.MAX_VALUE, 1, ar.getColumnCount(), true);
            int cnt = getFieldCount();
            // Without a column header there is no button row, so dataArea is null and getFieldAt,
            // canChange and setCellText take their other branches.
            if (t.showsColumnHeader()) {
                dataArea = createRegion(ar.getRow1(), ar.getCol1(), ar.getRow1(), ar.getCol2(), true,
                        Integer.MAX_VALUE, 1, 1, false);
                for (int i = 0; i < cnt; ++i) {
                    markFieldCell(r.getRow1(), rightColumn + i);
                }
            } else {
                dataArea = null;
            }
            int rowFieldsCount = t.getRowZone().getFieldCount();
            int colsCount = t.getDataFields().getCount();

            // Kept when the table extends right of the last field button, or when there are no
            // fields but either several data fields or one data field with row fields.
            if (cnt > 0 && r.getCol2() > rightColumn + (cnt - 1)
                    || cnt == 0 && (colsCount == 1 && rowFieldsCount > 0 || colsCount > 1)) {
                // The range object is reused across layouts rather than reallocated.
                if (dirtyRange == null) {
                    dirtyRange = new RowTarget();
                }
                dirtyRange.setRow1(r.getRow1());
                dirtyRange.setCol1((cnt <= 0) ? rightColumn : rightColumn + cnt);
                dirtyRange.setRow2(r.getRow1());
                dirtyRange.setCol1(r.getCol2());
            } else {
                dirtyRange = null;
            }
        }
    }

    @Override
    protected Cell getFieldAt(int row, int col) {
        int size = getFieldCount();
        PivotTable t = getTable();

        // A column zone without a header that is the table's data zone and has at most one field
        // delegates to the data fields, even with zero fields of its own.
        if (!isRowOriented() && !t.showsColumnHeader() && size <= 1 && t.getDataZone() == this
                && t.getDataFields().getCount() > 0) {
            return t.getDataFields().getCellAt(row, col);
        }
        if (size == 0) {
            return null;
        }

        if ((dataArea != null) && dataArea.getRange().contains(row, col)) {
            Cell cc = getField(col - dataArea.getRange().getCol1());
            if (cc != null) {
                return cc;
            }
        } else if ((getItemCount() > 0) && rowArea.getRange().contains(row, col)) {
            // In a transposed region the chain index runs along columns and the field index along
            // rows; for rowArea starting at row 1, column 3, the cell at row 2, column 5 gives
            // chain index 2 and field index 1.
            int rowIndex = rowArea.isTransposed() ? (col - rowArea.getRange().getCol1())
                    : (row - rowArea.getRange().getRow1());
            int colIndex = rowArea.isTransposed() ? (row - rowArea.getRange().getRow1())
                    : (col - rowArea.getRange().getCol1());

            // With no data fields and no overflow the chains are not consulted; the cell reports
            // its column's field unless that field is the data field.
            if (!t.isOverflow() && t.getDataFields().getCount() == 0) {
                Cell cc = getField(colIndex);
                return cc != null && !cc.isDataField() ? cc : null;
            }
            // Cells past the last chain inside the area hold nothing.
            if (rowIndex >= getItemCount()) {
                return null;
            }
            ItemChain r = getItem(rowIndex);
            if (r.isBlankLine()) {
                return null;
            }
            if (r.isGrandTotal()) {
                // A grand total line maps every column to the chain's data field.
                return t.getDataFields().get(r.getDataIndex());
            }
            PivotNode i = r.getNode(colIndex);
            if (i != null && !i.isBlank()) {
                // In a subtotal line, columns before the subtotal's level show their own fields,
                // while the label column and everything after it belong to the field at depth - 1.
                if (r.isSubtotal()) {
                    if (colIndex < r.getDepth() - 1) {
                        Cell cc = getField(colIndex);
                        if (cc != null && cc.isDataField()) {
                            return t.getDataFields().get(r.getDataIndex());
                        }
                        return cc;
                    }
                    return getField(r.getDepth() - 1);
                }
                Cell cc = getField(colIndex);
                if (cc != null && cc.isDataField()) {
                    return t.getDataFields().get(r.getDataIndex());
                }
                return cc;
            }
            // A blank node in a spanning chain is attributed to the last field; otherwise it
            // belongs to the chain's deepest level.
            if (r.isSpanning()) {
                return getField(size - 1);
            }
            return getField(r.getDepth() - 1);
        }
        return null;
    }

    protected PivotField getDataFieldAt(int row, int col) {
        // Uses only the chain index of the cell and reads that chain's node at the data-field
        // position; returns null when there are no chains, the chain is a blank line or the node
        // is not a data field.
        int rowIndex = rowArea.isTransposed() ? (col - rowArea.getRange().getCol1())
                : (row - rowArea.getRange().getRow1());
        if (getItemCount() > 0) {
            ItemChain r = getItem(rowIndex);
            if (r != null && !r.isBlankLine()) {
                PivotNode i = r.getNode(getDataFieldPosition());
                if (i.isDataField()) {
                    return (PivotField) i;
                }
            }
        }
        return null;
    }

    protected void setItemCount(int n) {
        // Keeps only the first n chains of the list.
        items.truncate(n);
    }

    /**
     * Adds a chain entry to the item list.
     */
    protected ItemChain addChain(int col, short index1, int index2) {
        // The chain is appended without going through itemCache, so getChain will not find it.
        ItemChain r = new ItemChain(col, index1, index2);
        items.add(r);
        return r;
    }

    protected ItemChain getChain(short hashCode, boolean isNew, boolean isParent, int type, boolean isSub,
            boolean addSortKey, ItemChain.Comparer buffer) {
        long id = computeItemKey(hashCode, isParent, type, buffer);

        ItemChain entry = itemCache.find(id, type, hashCode, isParent, buffer);

        if (entry == null) {
            // When a data field is in the key, the chain records that node's index as its data
            // index.
            entry = new ItemChain(id, isNew, isParent, hashCode, type, hasSortKey,
                    hasSortKey ? buffer.get(keyIndex).getLegacyNewIndex() : 0);
            if (hasSortKey) {
                entry.setKeyIndex(keyIndex);
            }
            entry.setHidden(isSub);
            entry.setKeyed(addSortKey);
            // Records the chain's position in items at creation; ItemArrayList reads it as a sort
            // key index and as a stable tie-breaker.
            entry.setLegacyNewIndex(items.size());
            items.add(entry);
            itemCache.add(entry);
            // Nodes are copied one by one because buffer is a shared scratch buffer that callers
            // overwrite straight after.
            int size = buffer.size();
            for (int i = 0; i < size; ++i) {
                entry.addNode(buffer.get(i));
            }
            // No sequence is given for code 14 (used by addBlankChain), nor for a new code-0 chain
            // whose field at type - 1 fails canHoldItem; outline header chains from createChain
            // therefore get one only for fields that can hold items.
            if (hashCode != 14 && (hashCode != 0 || !isNew || canHoldItem((ItemSet) getField(type - 1)))) {
                // For data field sortId > 0, data fields 0 to sortId - 1 are tried in the key
                // slot; the first chain found lends its sequence, so all data-field variants of
                // one item combination share a sequence. With sortId 2, field 0 is tried and then
                // field 1.
                if (hasKey() && buffer.get(keyIndex).getLegacyNewIndex() > 0) {
                    // reuse the sequence of an equal chain for an earlier data field
                    int sortId = buffer.get(keyIndex).getLegacyNewIndex();
                    int dd;
                    for (dd = 0; dd < sortId; ++dd) {
                        buffer.set(keyIndex, getTable().getDataFields().get(dd));
                        long idd = computeItemKey(hashCode, isParent, type, buffer);
                        ItemChain existing = itemCache.find(idd, type, hashCode, isParent, buffer);
                        if (existing != null) {
                            entry.setSequence(existing.getSequence());
                            // Buffer is restored to the original data field before leaving,
                            // because callers keep using it after getChain returns.
                            buffer.set(keyIndex, getTable().getDataFields().get(sortId));
                            break;
                        }
                    }
                    // No earlier variant exists, so this chain opens a new sequence.
                    if (dd == sortId) {
                        buffer.set(keyIndex, getTable().getDataFields().get(sortId));
                        entry.setSequence(nextSeq++);
                    }
                    return entry;
                }
                entry.setSequence(nextSeq++);
            }
        } else if (!isSub) {
            entry.setHidden(isSub);
        }

        return entry;
    }

    protected ItemChain getParentChain(short hashCode, boolean isParent, int type, boolean isSub,
            ItemChain.Comparer buffer) {
        // Parent chains are never marked new and never keyed.
        return getChain(hashCode, false, isParent, type, isSub, false, buffer);
    }

    protected ItemChain getSubChain(short hashCode, int type, boolean isSub, boolean addSortKey,
            ItemChain.Comparer buffer) {
        // Sub chains always pass false as the parent flag.
        return getChain(hashCode, false, false, type, isSub, addSortKey, buffer);
    }

    private long computeItemKey(short hashCode, boolean isNew, int type, ItemChain.Comparer buffer) {
        // mixed-radix key over the node indices, then the chain type and depth
        long id = 0L;
        int count = buffer.size();
        for (int i = 0; i < count; ++i) {
            PivotNode e = buffer.get(i);
            Cell source = b(i);

            if (i > 0) {
                id *= (long) ((source.isDataField() ? getTable().getDataFields().getCount()
                        : ((ItemSet) source).getItemCount()) + 1);
            }
            if (e.isBlank()) {
                if (source.isDataField()) {
                    id += (long) getTable().getDataFields().getCount();
                } else {
                    id += (long) ((ItemSet) source).getItemCount();
                }
            } else {
                id += (long) e.getLegacyNewIndex();
            }
        }

        // The number is then widened for the type code, the type and the code; with id 7, a type
        // code of 0, two fields, type 2 and code 1 it gives ((35 + 0) * 2 + 2) * 15 + 1 = 1081.
        // The cache lookup is also given type, code, flag and buffer.
        return ((id * 5L + ItemChain.typeCode(hashCode, isNew)) * getFieldCount() + type) * 15L + hashCode;
    }

    /**
     * Positional alias for getField used by computeItemKey.
     */
    private Cell b(int index) {
        return getField(index);
    }

    protected boolean isRowOriented() {
        return rowOriented;
    }

    protected boolean hasKey() {
        return hasSortKey;
    }

    protected int getKeyIndex() {
        return keyIndex;
    }

    protected boolean hasSortIndex() {
        // prepare sets sortIndex to -1 unless some field of this zone is filtered.
        return sortIndex >= 0;
    }

    protected boolean hasOutlineFields() {
        // Only row zones have outline fields; every field except the last is checked and data
        // fields are skipped.
        if (isRowOriented()) {
            int l1 = getFieldCount() - 1;
            for (int i = 0; i < l1; ++i) {
                Cell cc = getField(i);
                if (!cc.isDataField() && ((ItemSet) cc).hasOutline()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds a field to this drop zone.
     */
    @Override
    protected void addField(Cell item) throws InvalidArgumentException {
        if (!item.isUsable()) {
            throw new InvalidArgumentException("TooManyItems");
        }
        if (!isRowOriented() && !item.isDataField() && ((ItemSet) item).getFieldList().getItemCount() > 8000) {
            throw new InvalidArgumentException("TooManyItems");
        }
        // Cells are cleared while the field list is still unchanged, since clearCells walks the
        // current fields.
        clearCells();
        super.addField(item);
        // Ownership is set only after super.addField succeeds, so a rejected field keeps its old
        // owner.
        item.setOwner(this);
    }

    /**
     * Resets each non-data field's default-sort flag from the table's sort mode, but only when row
     * or column sorting is enabled. Under FIRST only position 0 gets true, and only when the zone
     * has more than one field: with three fields, field 0 is true and the others false; with one
     * field it is false.
     */
    protected void updateSortFlags() {
        PivotOptions o = getTable().getOptions();
        SortMode.Kind sortMode = o.getSortMode();

        if (o.hasRowSort() || o.hasColumnSort()) {
            int last = getFieldCount();
            for (int i = 0; i < last; ++i) {
                Cell cc = getField(i);
                if (!cc.isDataField()) {
                    ItemSet source = (ItemSet) cc;
                    if (sortMode == SortMode.Kind.NONE) {
                        source.setDefaultSort(false);
                    } else if (sortMode == SortMode.Kind.ALL) {
                        source.setDefaultSort(true);
                    } else if (sortMode == SortMode.Kind.FIRST) {
                        source.setDefaultSort(i == 0 && last > 1);
                    }
                }
            }
        }
    }

    /**
     * Inserts a field into this drop zone at the specified index.
     */
    @Override
    protected void insertField(CellFormat bw, Cell item, int type, boolean b1) throws InvalidArgumentException {
        if (!item.isUsable()) {
            throw new InvalidArgumentException("TooManyItems");
        }
        if (!isRowOriented() && !item.isDataField() && ((ItemSet) item).getFieldList().getItemCount() > 8000) {
            throw new InvalidArgumentException("TooManyItems");
        }
        clearCells();
        CellFormat oldOwner = item.getOwner();
        super.insertField(bw, item, type, false);
        item.setOwner(this);

        if (!item.isDataField()) {
            ItemSet itemSet = (ItemSet) item;
            if (oldOwner == null && itemSet.getItemCount() == 0) {
                itemSet.initItems();
            }
        }
        updateSortFlags();
        if (b1) {
            item.refresh();
        }
        getTable().recalculate();
    }

    /**
     * Removes a field from this drop zone.
     */
    @Override
    protected void removeField(Cell item, boolean b1) throws InvalidArgumentException {
        clearCells();
        super.removeField(item, false);
        item.setOwner((CellFormat) null);

        updateSortFlags();

        if (b1) {
            item.refresh();
        }
    }

    @Override
    protected short getAxis() {
        // Axis code 1 for rows and 2 for columns, the same values buildItems passes to
        // applyFormat.
        return (isRowOriented()) ? (short) 1 : (short) 2;
    }

    protected void redrawFields() throws InvalidArgumentException {
        // Clears the current cells, then draws each field's button in the top-left cell of its
        // range, treating the range at index k as belonging to field k.
        WorksheetImpl sheet = getSheet();
        RangeCollection rc = getFieldRanges();
        clearCells();
        int last = rc.size();
        while (--last >= 0) {
            RowTarget r = rc.getRangeAtIndex(last);
            getField(last).drawButton(sheet, r.getRow1(), r.getCol1(), r.getRow1(), r.getCol1(), true);
        }
    }

    /**
     * Clears the cells of this zone's fields from the worksheet.
     */
    protected void clearCells() throws InvalidArgumentException {
        // Does nothing without a sheet or when the sheet has no drawing.
        WorksheetImpl sheet = getSheet();
        if ((sheet == null) || !sheet.hasDrawing()) {
            return;
        }

        int last = getFieldCount();
        while (--last >= 0) {
            getField(last).clearCells();
        }
    }

    @Override
    protected void render() {
        PivotTable table = getTable();
        WorksheetImpl sheet = getSheet();
        FormatProvider formats = table.getFormatProvider();

        int itemsCount = getFieldCount();
        // Row zones always have a header row, so dataArea is always set for them by layout.
        boolean hasHeader = isRowOriented() || table.showsColumnHeader();
        int allCount = getVisibleItemCount();
        if (itemsCount > 0) {
            int endRow = table.getTableRange().getRow2();
            int endCol = table.getTableRange().getCol2();
            if (hasHeader) {
                RowTarget r = dataArea.getRange();
                for (int i = 0; i < itemsCount; ++i) {
                    int cr = r.getRow1();
                    int cc = r.getCol1() + i;
                    // Header cells beyond the table range are skipped.
                    if (cr <= endRow && cc <= endCol) {
                        Cell item = getField(i);
                        com.selnotia.ss.CellFormat style = formats.getStyle(cr, cc, item);
                        sheet.setCellTextFormat(cr, cc, item.getName(), style, false);
                    }
                }
                // Column zones blank the header cells from after the last field button to the
                // table's right edge.
                if (!isRowOriented()) {
                    // clear the rest of the header row
                    int cr = r.getRow1();
                    int cc = r.getCol1() + itemsCount;
                    int last = endCol;
                    for (int i = cc; i <= last; ++i) {
                        sheet.setCellTextFormat(cr, i, null, formats.getDefaultStyle(cr, i), false);
                    }
                }
            }
            // Chain labels are written only when the table overflows or has data fields, the same
            // condition under which prepare builds chains.
            if (table.isOverflow() || table.getDataFields().getCount() > 0) {
                RowTarget r = rowArea.getRange();
                if (allCount == 0) {
                    table.clearRange(r);
                } else {
                    boolean reverse = rowArea.isTransposed();

                    for (int i = 0; i < allCount; ++i) {
                        // Chain i is written at offset i along the region; reverse selects the
                        // column-wise layout of transposed regions.
                        getItem(i).write(i, table, r, reverse);
                    }

                    // remove old items
                    if (!isRowOriented() && allCount < itemsCount) {
                        cellRange.copyFrom(r);
                        cellRange.setCol1(r.getCol1() + allCount);
                        table.clearRange(cellRange);
                    }
                }
            }
        } else if (table.getDataFields().getCount() > 0) {
            // With no fields and a single data field, a column zone blanks the table's top-right
            // cell.
            if (!isRowOriented() && table.getDataFields().getCount() == 1) {
                int row = table.getTableRange().getRow1();
                int col = table.getTableRange().getCol2();
                com.selnotia.ss.CellFormat style = formats.getDefaultStyle(row, col);
                getSheet().setCellTextFormat(row, col, null, style, false);
            }
            RowTarget r = rowArea.getRange();
            // With a header the cell gets the table's data caption; without one it gets the first
            // data field's name.
            if (hasHeader) {
                CharBuffer s = getTextBuffer();
                s.append(table.getDataCaption());
                com.selnotia.ss.CellFormat style = formats.getDefaultStyle(r.getRow1(), r.getCol1());
                getSheet().setCellTextFormat(r.getRow1(), r.getCol1(), s, style, false);
            } else {
                CharBuffer s = table.getDataFields().get(0).getName();
                com.selnotia.ss.CellFormat style = formats.getDefaultStyle(r.getRow1(), r.getCol1());
                getSheet().setCellTextFormat(r.getRow1(), r.getCol1(), s, style, false);
            }
        } else {
            table.clearRange(getRange());
        }
        // set merge info
        if (table.isMergeLabels() && !formats.isMergeDisabled()) {
            RowTarget r = rowArea.getRange();
            int startRow = r.getRow1();
            int startCol = r.getCol1();
            // Merge levels computed by mergeLevels stay below the field count, so one base per
            // field is enough.
            int[] prevBases = new int[getFieldCount()];
            int prevType = 0;
            // One extra pass with merge level 0 after the last chain closes every run still open.
            for (int type = 0; type <= allCount; ++type) {
                int j = 0;
                if (type < allCount) {
                    ItemChain cx = getItem(type);
                    // which item is merge start
                    j = cx.getMergeLevel();
                    // which item is merge end
                    int lastItem = cx.getDepth();
                    if (lastItem < itemsCount) {
                        if (isRowOriented()) {
                            sheet.mergeRange(startRow + type, startCol + lastItem - 1,
                                    startRow + type, startCol + itemsCount - 1, false);
                        } else {
                            sheet.mergeRange(startRow + lastItem - 1, startCol + type,
                                    startRow + itemsCount - 1, startCol + type, false);
                        }
                    }
                }
                if (j > prevType) {
                    for (int n = prevType; n < j; ++n) {
                        prevBases[n] = type - 1;
                    }
                    prevType = j;
                } else if (j < prevType) {
                    for (int n = j; n < prevType; ++n) {
                        if (isRowOriented()) {
                            sheet.mergeRange(startRow + prevBases[n], startCol + n,
                                    startRow + type - 1, startCol + n, false);
                        } else {
                            sheet.mergeRange(startRow + n, startCol + prevBases[n],
                                    startRow + n, startCol + type - 1, false);
                        }
                    }
                    prevType = j;
                }
            }
        }
    }

    protected void prepare() throws InvalidArgumentException {
        // Resets the per-build state and prepares every field, starting again from scratch
        // whenever a field turns out to be unusable. Without overflow and without data fields it
        // stops after clearing, so nothing is built.
        while (true) {
            int itemsCount = getFieldCount();

            itemCache.clear();
            this.items.clear();
            pendingSort = false;
            previousItems = null;

            if (!getTable().isOverflow() && getTable().getDataFields().getCount() == 0) {
                return;
            }

            // Both scratch buffers are sized to the current field count; every later buffer index
            // relies on this size.
            rowBuffer.setSize(itemsCount, true);
            colBuffer.setSize(itemsCount, true);
            resetFields();
            hasSortKey = false;
            keyIndex = -1;
            nextSeq = 0;
            sortIndex = -1;
            allowRegroup = false;
            singleItem = true;
            int i = getFieldCount();
            while (true) {
                // Runs once all fields are handled: raises sortIndex to this zone's position of
                // any field named by an enabled rule in the source's chains, then returns.
                if (--i < 0) {
                    SheetModel sheetData = getTable().getSource();
                    int filterCount = sheetData.getChainCount();
                    for (int n = 0; n < filterCount; ++n) {
                        PivotOp.OpEntry f = (PivotOp.OpEntry) sheetData.getChain(n).getPayload();
                        int ruleCount = f.size();
                        for (int j = 0; j < ruleCount; ++j) {
                            RangeRef r = f.get(j);
                            if (!r.isDisabled()) {
                                ItemSet i1 = getTable().getPivotField(r.getField().getLegacyNewIndex());
                                int m = indexOf(i1);
                                if (m > sortIndex) {
                                    sortIndex = m;
                                }
                                // Only non-inverted item filters on fields found in this zone mark
                                // their item selected.
                                if (r.isItemFilter() && !r.isInverted() && m >= 0) {
                                    SortItem item = i1.getItemAt(r.getItem().getLegacyNewIndex());
                                    item.setSelected(true);
                                    // A selected item that is hidden allows removeFiltered to run
                                    // later.
                                    if (item.isHidden()) {
                                        allowRegroup = true;
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                Cell cc = getField(i);
                cc.update();
                if (cc.isDataField()) {
                    hasSortKey = true;
                    keyIndex = i;
                    // The data field only fixes the key position; it has no items to load.
                    continue;
                }
                ItemSet i1 = (ItemSet) cc;
                if (!i1.isUsable()) {
                    // the field cannot be used; drop it and start over
                    getTable().setOverflow(true);
                    detachField(i1);
                    // Breaking out of the inner loop makes the outer loop start again with one
                    // field fewer, so every flag, buffer size and index is recomputed.
                    break;
                }
                i1.loadItems();
                // A reload is followed by a second update so the field reflects the reloaded
                // items.
                if (i1.needsReload()) {
                    i1.reloadItems();
                    cc.update();
                }
                if (i1.isSorted()) {
                    singleItem = false;
                }
                if (i1.isGrouped()) {
                    singleItem = false;
                }
                i1.prepareItems();
                // Fields are walked from last to first, so this keeps the highest filtered
                // position.
                if (i1.hasItemFilter() && i > sortIndex) {
                    sortIndex = i;
                }
            }
        }
    }

    /**
     * Decides whether a source record belongs on this axis. After buildItems it rebuilds the
     * record's key as createChains would and accepts only when the chain exists in itemCache or
     * nextCache. While pendingSort is set it checks only the first field's item. Otherwise every
     * record is accepted.
     */
    protected boolean accepts(PivotTable.PivotItemArray crent) {
        if (previousItems != null) {
            int size = getFieldCount();
            ItemChain.Comparer buffer = rowBuffer;
            int type = 0;
            PivotFieldInfo.Item p = null;
            boolean data = false;
            for (int i = 0; i < size; ++i) {
                Cell cc = getField(i);

                if (cc.isDataField()) {
                    type = i + 1;
                    p = (PivotFieldInfo.Item) cc;
                } else {
                    ItemSet i1 = (ItemSet) cc;
                    PivotField2 gs = i1.getFieldList();

                    // As in createChains, once an item is collapsed the later non-data fields get
                    // blank nodes unless a filtered level exists.
                    if (data && !hasSortIndex()) {
                        buffer.set(i, cc.getBlankNode());
                    } else {
                        ++type;
                        SortItem item = i1.getItemAt(((Value) crent.get(gs.getLegacyNewIndex())).getLegacyNewIndex());
                        buffer.set(i, item);
                        if (!data) {
                            data = item.isCollapsed();
                        }
                    }
                }
            }
            if (p != null) {
                // Only the data field's first entry is used, matching the single chain
                // createChains returns for a record.
                buffer.set(p.getLegacyNewIndex(), p.getEntry(0));
            }

            long id = computeItemKey((short) 0, false, type, buffer);
            if (itemCache.find(id, type, (short) 0, false, buffer) == null
                    && nextCache.find(id, type, (short) 0, false, buffer) == null) {
                return false;
            }
        } else if (pendingSort) {
            // The record's value index for the first field selects its item; it must exist, must
            // not be excluded and must be visible to the field's owner.
            ItemSet src = (ItemSet) getField(0);
            int cindex = ((Value) crent.get(src.getFieldList().getLegacyNewIndex())).getLegacyNewIndex();
            SortItem item = ((ItemSet) getField(0)).getItemAt(cindex);
            return item != null && !item.isExcluded() && src.getOwner().isItemVisible(src, item);
        }

        return true;
    }

    /**
     * Resets the sort of every non-data field and counts the sorted ones. When the only sorted
     * field is the first one, its sort is applied directly and pendingSort makes accepts filter by
     * that field; any other non-zero count builds the chains; with none nothing is built.
     */
    protected void build() throws InvalidArgumentException {
        int type = 0;
        int size = getFieldCount();
        while (--size >= 0) {
            Cell cc = getField(size);
            if (!cc.isDataField()) {
                ItemSet i1 = (ItemSet) cc;
                i1.resetSort();
                if (i1.isSorted()) {
                    ++type;
                }
            }
        }

        // For fields A (sorted) and B this sets pendingSort; for A and B (sorted) it goes to
        // buildItems.
        if (type == 1 && !getField(0).isDataField() && ((ItemSet) getField(0)).isSorted()) {
            pendingSort = true;
            ((ItemSet) getField(0)).applySort();
        } else if (type > 0) {
            buildItems();
        }
    }

    protected void buildItems() throws InvalidArgumentException {
        // Clearing both first means accepts passes every record during the loop below.
        previousItems = null;
        nextCache = null;

        PivotTable.PivotItemArray row = new PivotTable.PivotItemArray();
        PivotTable table = getTable();
        SheetModel sheetData = table.getSource();
        int fs = sheetData.getRevision();
        PivotFieldInfo dataFields = table.getDataFields();
        int colCount = dataFields.getCount();
        int allSize = sheetData.getCellCount();

        dataFields.resetZone(this);
        row.setSize(table.getSourceFieldCount(), true);
        // For each record index below the source's getRevision value, every source field's visible
        // value is placed in its slot of row before table.accepts decides on the record.
        for (int i = 0; i < fs; ++i) {
            int ci = allSize;
            while (--ci >= 0) {
                PivotField2 fl = sheetData.getCell(ci);
                Value fi = fl.getVisibleItem(i);
                row.set(fl.getLegacyNewIndex(), fi);
            }
            if (table.accepts(row)) {
                ItemChain.ChainList ir = createChains(row, colCount, false);
                int count = ir.size();
                // createChains returns at most one chain, so each accepted record is added once to
                // the data fields, or not at all when the zone has no fields and the table no data
                // fields.
                while (--count >= 0) {
                    dataFields.addRecord(ir.get(count), null, i);
                }
            }
        }
        finishItems();
        table.setChanged(false);
        // Hidden and no-data items are added only when the source has chains; their chains then go
        // through a second finishItems before filtered chains are removed.
        if (sheetData.getChainCount() > 0) {
            addHiddenItems(false);
            finishItems();
            dataFields.updateZone(this);
            removeFiltered();
        }
        int itemCount = getItemCount();
        if (table.getCalculatedCount() > 0) {
            for (int i = 0; i < itemCount; ++i) {
                ItemChain cx = getItem(i);
                // Dynamic chains get a dynamic item for their own data field when the key is in
                // this zone, otherwise one for every data field.
                if (cx.isDynamic() && isDynamicRow(cx) && getFieldCount() > 0) {
                    if (hasKey()) {
                        dataFields.addDynamicItem(this, cx, dataFields.get(cx.getDataIndex()));
                    } else {
                        for (int j = 0; j < dataFields.getCount(); ++j) {
                            dataFields.addDynamicItem(this, cx, dataFields.get(j));
                        }
                    }
                }
            }
        }
        for (int i = 0; i < itemCount; ++i) {
            ItemChain cx = getItem(i);
            if (cx.isDynamic()) {
                dataFields.register(cx);
            }
        }

        // Hidden chains, including hidden grand totals, are dropped before sorting.
        removeHidden(false);

        if (dataFields.inheritsFormats()) {
            int hf = getItemCount();
            for (int i = 0; i < hf; ++i) {
                dataFields.applyFormat(i, this, (isRowOriented()) ? 1 : 2);
            }
        }

        // the constructor sorts the items
        new ItemArrayList(this);
        nextCache = new ItemCache();
        int j = getItemCount();
        for (int i = 0; i < j; ++i) {
            nextCache.add(getItem(i));
        }
        // The built chains move to previousItems and stay findable through nextCache, while items
        // and itemCache start empty for the next pass.
        previousItems = items;
        items = new ItemChain.ChainList();
        itemCache.clear();
        dataFields.commit();
    }

    protected boolean canHoldItem(ItemSet i) {
        // Only row zones hold items: the field must be tabular with exactly one subtotal, and when
        // a key is present its index must lie past the key position.
        if (!isRowOriented()) {
            return false;
        }
        return i.isTabular() && isRowOriented() && i.getSubtotalCount() == 1
                && (!hasSortKey || i.getLegacyNewIndex() > keyIndex);
    }

    private ItemChain createChain(int type, int count, ItemChain.Comparer buffer, boolean addSortKey, boolean isSub,
            boolean add2, boolean reuse) {
        int size = getFieldCount();

        // For three fields of which one is the data field, 3 - 1 = 2 > 1, so subtotals apply.
        boolean isChildCondition = (size - (hasSortKey ? 1 : 0)) > 1;
        ItemChain output = getSubChain((short) 0, type, addSortKey || isSub, add2, buffer);

        // markBuilt ensures children are added only once even when many records map to this chain.
        if (!addSortKey && !output.isBuilt()) {
            output.markBuilt();
            ItemChain.Comparer subBuffer = colBuffer;

            if (!reuse && isChildCondition) {
                addSortedSubtotals(count, buffer, size, output, subBuffer);
                return output;
            }
            int nonSubtotalTill = findSubtotalLevel(buffer, isSub, size);
            boolean first = false;
            for (int i = 0; i <= count; ++i) {
                // The key level and blank levels get no children of their own.
                if (i == keyIndex || buffer.get(i).isBlank()) {
                    continue;
                }
                int depth = i + 1;
                // The first non-data level (0, or 1 when the key is at 0) carries the grand total
                // chain.
                boolean _lastIndex = i == ((keyIndex != 0) ? 0 : 1);
                boolean _lastCount = (i + 1) == size;
                boolean _lastType = i == count;

                ItemSet item = (ItemSet) getField(i);
                SortItem sitem = (SortItem) buffer.get(i);
                // The first collapsed item is treated as the deepest level, since nothing below it
                // is shown.
                if (!first && sitem.isCollapsed()) {
                    _lastType = true;
                }
                if (_lastIndex) {
                    addGrandTotalChain(buffer, size, output, subBuffer, depth);
                }
                if (isChildCondition) {
                    boolean unsorted = false;
                    boolean filled = false;
                    boolean uncertainForReuse = false;
                    // A last-field subtotal is added only when no field is sorted or grouped; its
                    // buffer keeps just this level and the key, blanking all others.
                    if (_lastCount && item.isLastSubtotal()) {
                        if (!singleItem) {
                            continue;
                        }
                        unsorted = true;
                        subBuffer.copyFrom(buffer);
                        int j = size;
                        while (--j >= 0) {
                            if (j != i && j != keyIndex) {
                                subBuffer.set(j, getField(j).getBlankNode());
                            }
                        }
                    } else if ((_lastIndex && !_lastType || !_lastType) && !canHoldItem(item) && !first) {
                        filled = true;
                        fillDefaults(buffer, size, subBuffer, i);
                    } else if ((_lastType && !first && i == nonSubtotalTill
                            || i > nonSubtotalTill
                                    && i < getFieldCount() - (keyIndex != getFieldCount() - 1 ? 2 : 1))
                            && isSub) {
                        uncertainForReuse = true;
                        subBuffer.copyFrom(buffer);
                        for (int j = i + 1; j < size; ++j) {
                            if (j != keyIndex) {
                                subBuffer.set(j, getField(j).getBlankNode());
                            } else {
                                depth = i + 1;
                            }
                        }
                    }
                    if (!first) {
                        first = sitem.isCollapsed();
                    }
                    // Forced subtotals come from the third case; the first two cases add subtotal
                    // chains according to the field's subtotal mode.
                    if (!unsorted && !filled) {
                        if (uncertainForReuse) {
                            first = true;
                            addSubtotalAt(output, subBuffer, nonSubtotalTill, i, depth);
                        }
                    } else {
                        addSubtotals(output, subBuffer, depth, item, unsorted);
                    }
                }
                // Row zones add a blank line after a field that inserts blank rows, except at the
                // last field.
                if (!_lastCount && item.insertsBlankRow() && isRowOriented()) {
                    addBlankChain(buffer, size, output, subBuffer, i, depth);
                }
                // Row zones add an outline header with all later levels blank; it always enters
                // items, but is linked as a child only when the field can hold items.
                if (!_lastCount && !first && item.hasOutline() && isRowOriented()) {
                    subBuffer.copyFrom(buffer);
                    for (int j = i + 1; j < size; ++j) {
                        subBuffer.set(j, getField(j).getBlankNode());
                    }
                    ItemChain hr = getChain((short) 0, true, false, depth, false, false, subBuffer);
                    if (canHoldItem(item)) {
                        output.addChild(hr);
                    }
                }
            }
            // The chain is marked collapsed when any level on its path is collapsed.
            if (first) {
                output.setCollapsed(true);
            }
            return output;
        }
        return output;
    }

    private void addBlankChain(ItemChain.Comparer buffer, int size, ItemChain output, ItemChain.Comparer subBuffer,
            int index, int depth) {
        subBuffer.copyFrom(buffer);
        for (int j = index + 1; j < size; ++j) {
            if (j != keyIndex) {
                subBuffer.set(j, ((ItemSet) getField(j)).getDefaultItem());
            } else {
                subBuffer.set(j, getTable().getDataItem().getEntry(0));
            }
        }
        output.addChild(getSubChain((short) 14, depth, false, false, subBuffer));
    }

    private void addSubtotalAt(ItemChain output, ItemChain.Comparer subBuffer, int nonSubtotalTill, int index,
            int depth) {
        ItemChain hr = getParentChain((short) 0, false, keyIndex <= depth ? depth : keyIndex + 1,
                index != nonSubtotalTill, subBuffer);
        hr.setForced(true);
        output.addChild(hr);
    }

    private void addSubtotals(ItemChain output, ItemChain.Comparer subBuffer, int depth, ItemSet item,
            boolean isParent) {
        Subtotals.Mode mode = item.getSubtotalMode();
        if (mode == Subtotals.Mode.AUTOMATIC) {
            output.addChild(getParentChain((short) 1, isParent, depth, false, subBuffer));
        } else if (mode == Subtotals.Mode.CUSTOM) {
            for (int i = 0; i < 11; ++i) {
                if (item.hasFunction(i)) {
                    output.addChild(getParentChain(ItemChain.functionType(i), isParent, depth, false, subBuffer));
                }
            }
        }
    }

    private void fillDefaults(ItemChain.Comparer buffer, int size, ItemChain.Comparer subBuffer, int index) {
        // Keeps levels up to index from buffer and gives every later non-key level its field's
        // default item.
        subBuffer.copyFrom(buffer);
        for (int j = index + 1; j < size; ++j) {
            if (j != keyIndex) {
                subBuffer.set(j, ((ItemSet) getField(j)).getDefaultItem());
            }
        }
    }

    private void addGrandTotalChain(ItemChain.Comparer buffer, int size, ItemChain output,
            ItemChain.Comparer subBuffer, int depth) {
        subBuffer.copyFrom(buffer);
        int i = size;
        while (--i >= 0) {
            if (i != keyIndex) {
                SortItem item = ((ItemSet) getField(i)).getSortedItem(0);
                if (item == null) {
                    item = ((ItemSet) getField(i)).getBlankItem();
                }
                subBuffer.set(i, item);
            }
        }
        boolean gt = !(isRowOriented() ? getTable().isRowGrandTotal() : getTable().isColumnGrandTotal());
        output.addChild(getSubChain((short) 13, depth, gt, false, subBuffer));
    }

    private int findSubtotalLevel(ItemChain.Comparer buffer, boolean isSub, int size) {
        // For hidden requests returns the first level holding a non-blank collapsed item, else the
        // size; for nodes A, B (collapsed), C it returns 1. For visible requests it always returns
        // size.
        if (isSub) {
            int next;
            for (next = 0; next < size; ++next) {
                PivotNode e = buffer.get(next);
                if (!e.isBlank() && e instanceof SortItem && ((SortItem) e).isCollapsed()) {
                    break;
                }
            }
            return next;
        }
        return size;
    }

    private void addSortedSubtotals(int type, ItemChain.Comparer buffer, int size, ItemChain output,
            ItemChain.Comparer subBuffer) {
        boolean collapsed = false;
        for (int i = 0; i <= type; ++i) {
            if (i == keyIndex || buffer.get(i).isBlank()) {
                continue;
            }
            boolean probe = i == ((keyIndex != 0) ? 0 : 1);
            boolean _lastType = i == type;
            ItemSet item = (ItemSet) getField(i);
            SortItem ie = (SortItem) buffer.get(i);
            if (!collapsed && ie.isCollapsed()) {
                _lastType = true;
            }
            if (item.isSorted() && (probe && !_lastType || !_lastType) && !collapsed) {
                subBuffer.copyFrom(buffer);
                for (int j = i + 1; j < size; ++j) {
                    if (j != keyIndex) {
                        subBuffer.set(j, ((ItemSet) getField(j)).getDefaultItem());
                    }
                }
                output.addChild(getParentChain(ItemChain.functionType(item.getSortField().getFunction()), false,
                        i + 1, false, subBuffer));
            }
        }
    }

    protected ItemChain.ChainList createChains(PivotTable.PivotItemArray t1, int cindex1, boolean allSubtotals) {
        // Fills rowBuffer from a source record and creates its chain. Each field takes the item
        // for the record's value, a data field fixes the type at its position + 1, and after a
        // collapsed item later non-data fields get blank nodes unless a filtered level exists. For
        // Region and Product with East collapsed, Product is blank, type is 1 and dataType is 0.
        resultItems.clear();

        int size = getFieldCount();
        // With no fields and no data fields the returned list is empty.
        if (size == 0 && cindex1 == 0) {
            return resultItems;
        }
        ItemChain.Comparer loopBuffer = rowBuffer;
        int type = 0;
        int dataType = -1;
        PivotFieldInfo.Item p = null;
        boolean anyGroup = false;
        boolean dataTargetSubtotal = false;
        boolean last2 = false;

        for (int i = 0; i < size; ++i) {
            Cell cc = getField(i);
            if (cc.isDataField()) {
                type = i + 1;
                p = (PivotFieldInfo.Item) cc;
            } else {
                ItemSet i1 = (ItemSet) cc;
                PivotField2 gs = i1.getFieldList();
                if (anyGroup && !hasSortIndex()) {
                    loopBuffer.set(i, i1.getBlankNode());
                } else {
                    ++type;
                    dataType = i;
                    // cindex is the value's index in the source
                    int cindex = ((Value) t1.get(gs.getLegacyNewIndex())).getLegacyNewIndex();
                    SortItem item = i1.getItemAt(cindex);
                    loopBuffer.set(i, item);

                    // An item that is hidden but forced visible makes the main chain hidden and
                    // childless in createChain.
                    if (item.isHidden() && item.isForcedVisible()) {
                        dataTargetSubtotal = true;
                    }

                    // Set only when a non-data field still gets its item after a collapse, which
                    // can happen only when a filtered level exists; createChain then treats the
                    // chain as hidden.
                    if (anyGroup) {
                        last2 = true;
                    } else {
                        anyGroup = item.isCollapsed();
                    }
                }
            }
        }
        if (p == null) {
            ItemChain hr = createChain(type, dataType, loopBuffer, dataTargetSubtotal, last2, false, allSubtotals);
            resultItems.add(hr);
        } else {
            int index = p.getLegacyNewIndex();
            int os = p.getEntryCount();
            // Every data-field entry creates its own chain in items, but only the first one is
            // returned.
            for (int i = 0; i < os; ++i) {
                loopBuffer.set(index, p.getEntry(i));
                ItemChain hr = createChain(type, dataType, loopBuffer, dataTargetSubtotal, last2, false,
                        allSubtotals);
                if (i == 0) {
                    resultItems.add(hr);
                }
            }
        }
        return resultItems;
    }

    /**
     * Gives each chain the number of leading nodes it shares with the previous chain, which render
     * uses for label merges, and drops redundant blank lines. It stops at the first grand total.
     */
    private void mergeLevels() {
        int s = this.items.size();
        if (s == 0) {
            return;
        }
        boolean flag = false;
        ItemChain compare = null;
        for (int i = 0; i < s; ++i) {
            ItemChain hr = this.items.get(i);
            int length = 0;
            if (compare != null) {
                if (hr.isGrandTotal()) {
                    break;
                }
                // Two spanning chains in a row share every level but the last.
                if (hr.isSpanning() && compare.isSpanning()) {
                    length = getFieldCount() - 1;
                } else if (compare.isBlankLine() && hr.isBlankLine()) {
                    // two blank lines in a row: drop the second one
                    this.items.set(i, null);
                    flag = true;
                    continue;
                } else {
                    // Item lines compare all their levels, other chains all but the last, so a
                    // total's own label is never merged. A previous item line A, B, C followed by
                    // a depth-2 subtotal A, B compares 1 level and gets merge level 1.
                    int hc1 = compare.getDepth() - (compare.isItemRow() ? 0 : 1);
                    int hc2 = hr.getDepth() - (hr.isItemRow() ? 0 : 1);
                    int count = (hc1 <= hc2) ? hc1 : hc2;
                    for (int d = 0; d < count; ++d) {
                        if (hr.getNode(d) != compare.getNode(d)) {
                            break;
                        }
                        ++length;
                    }
                }
            }
            compare = hr;
            compare.setMergeLevel(length);
        }
        // Nulled slots are compacted before looking at the tail.
        if (flag) {
            this.items.compact(0);
            s = this.items.size();
            flag = false;
        }
        int index = 1;
        ItemChain hr = this.items.get(s - index);
        // Hidden grand totals at the end are skipped, so a blank line just before them is also
        // dropped.
        while (hr.isGrandTotal() && hr.isHidden() && index < s) {
            ++index;
            hr = this.items.get(s - index);
        }
        if (hr != null && hr.isBlankLine()) {
            this.items.set(s - index, null);
            flag = true;
        }
        if (flag) {
            this.items.compact(0);
        }
    }

    protected void finishItems() {
        // Normalizes the list and recomputes merge levels. When no chains exist and this axis
        // shows a grand total, it adds a code-13 grand total at type 0 using each field's first
        // item, one per data field when the key is in this zone.
        items.normalize();
        mergeLevels();

        PivotFieldInfo dataFields = getTable().getDataFields();
        if (getItemCount() == 0
                && (isRowOriented() ? getTable().isRowGrandTotal() : getTable().isColumnGrandTotal())) {
            int m = dataFields.getCount();

            ItemChain.Comparer buffer = colBuffer;
            // add grand total
            if (!hasKey()) {
                // The buffer's size was set to the field count by prepare.
                for (int i = buffer.size(); i-- > 0;) {
                    Cell cc = getField(i);
                    if (!cc.isDataField()) {
                        buffer.set(i, ((ItemSet) cc).getItem(0));
                    }
                }
                getSubChain((short) 13, 0, false, false, buffer);
                return;
            }
            for (int i = 0; i < m; i++) {
                PivotField field = dataFields.get(i);
                buffer.set(getKeyIndex(), field);

                for (int j = buffer.size(); j-- > 0;) {
                    Cell cc = getField(j);
                    if (!cc.isDataField()) {
                        buffer.set(j, ((ItemSet) cc).getItem(0));
                    }
                }
                getSubChain((short) 13, 0, false, false, buffer);
            }
        }
    }

    protected int getLineCount() {
        // An empty zone reports fixed placeholder line counts, different for row and column zones.
        int size = getItemCount();
        if (size == 0) {
            return (isRowOriented()) ? 12 : 5;
        }
        return size;
    }

    protected int getItemCount() {
        return items.size();
    }

    protected int getVisibleItemCount() {
        // Counts chains not marked hidden.
        int start = getItemCount();

        int size = 0;
        for (int i = 0; i < start; ++i) {
            if (!items.get(i).isHidden()) {
                ++size;
            }
        }
        return size;
    }

    protected ItemChain getItem(int row) {
        return items.get(row);
    }

    /**
     * Finds the node of the given field in an item chain.
     */
    protected PivotNode getNode(Cell cell, int colIndex) {
        return getItem(colIndex).getNode(indexOf(cell));
    }

    @Override
    protected boolean canChange(int i, int j, int k, int l) throws InvalidArgumentException {
        if (!getRange().intersects(i, j, k, l)) {
            return false;
        }
        // A rectangle spanning several rows and several columns is refused; the checks below use
        // its first cell.
        if ((i != k) && (j != l)) {
            throw new InvalidArgumentException("CannotChangeThisPart");
        }

        if (dataArea != null && dataArea.getRange().contains(i, j)) {
            if (((ItemSet) getFieldAt(i, j)) == null) {
                throw new InvalidArgumentException("CannotChangeThisPart");
            }
        } else {
            RowTarget fe = rowArea.getRange();
            int rr = rowArea.isTransposed() ? (j - fe.getCol1()) : (i - fe.getRow1());
            int cc = rowArea.isTransposed() ? (i - fe.getRow1()) : (j - fe.getCol1());
            ItemChain hr = items.get(rr);
            if (hr.isBlankLine() || hr.isSpanning() || cc < hr.getMergeLevel()) {
                throw new InvalidArgumentException("CannotChangeThisPart");
            }
            if (hr.getNode(cc).isBlank()) {
                throw new InvalidArgumentException("CannotChangeThisPart");
            }
            if ((hr.isGrandTotal() || hr.isSubtotal()) && cc != hr.getDepth() - 1) {
                throw new InvalidArgumentException("CannotChangeThisPart");
            }
        }

        return true;
    }

    @Override
    protected boolean setCellText(int row, int column, CellInput cell) throws InvalidArgumentException {
        if (cell.isFormula()) {
            throw new InvalidArgumentException("NoFormulasAllowed");
        }
        PivotTable table = getTable();
        CharBuffer s = getTextBuffer();
        // The value is rendered as text into the zone's shared text buffer using the table's
        // workbook.
        cell.getValue().appendTo(s, getTable().getBook());

        if (s.isEmpty()) {
            throw new InvalidArgumentException("NoNullName");
        }
        RowTarget fe = rowArea.getRange();
        if (fe.contains(row, column)) {
            int rr = rowArea.isTransposed() ? (column - fe.getCol1()) : (row - fe.getRow1());
            int cc = rowArea.isTransposed() ? (row - fe.getRow1()) : (column - fe.getCol1());
            ItemChain hr = items.get(rr);

            PivotNode node = hr.getNode(cc);
            int idx = getDataFieldPosition();
            // getDataFieldPosition gives -1 when no data field is in this zone.
            boolean used = idx != -1;
            if (used && cc == idx) {
                PivotField i1 = (PivotField) node;
                PivotFieldInfo dataFields = table.getDataFields();
                // A name matching another data field moves that field to this one's position
                // instead of renaming.
                int dup = dataFields.find(s);
                if (dup == -1) {
                    i1.setName(s);
                } else if (i1 != dataFields.get(dup)) {
                    dataFields.move(dup, dataFields.indexOf(i1));
                }
            } else if (hr.isGrandTotal()) {
                table.getOptions().setGrandTotalCaption(s.toString());
            } else if (hr.isSubtotal()) {
                ((ItemSet) getFieldAt(row, column)).setSubtotalCaption(s.toString());
            } else {
                SortItem i = (SortItem) node;
                ItemSet item = (ItemSet) getFieldAt(row, column);
                // A name matching another item of the field moves that item to this item's place.
                int dup = item.indexOfName(s);
                if (dup == -1) {
                    i.setName(s);
                } else {
                    SortItem ii = item.getItem(dup);
                    if (i != ii) {
                        ii.moveTo(item.indexOf((PivotNode) i));
                    }
                }
            }
        } else if (dataArea != null) {
            RowTarget fe1 = dataArea.getRange();
            ItemSet item = (ItemSet) getFieldAt(row, column);
            int rr = dataArea.isTransposed() ? (row - fe1.getRow1()) : (column - fe1.getCol1());

            // A table field with that name is placed here; a name equal to the data item's name
            // places the data item, which must already have an owner.
            int dup = table.findField(s);
            if (dup == -1) {
                PivotFieldInfo.Item i = table.getDataItem();
                if (i.getName().compare(getTable().getBook(), s, true) == 0) {
                    if (i.getOwner() == null) {
                        throw new InvalidArgumentException("DataFieldNotAvailable");
                    }
                    placeField(null, i, rr);
                } else {
                    item.setName(s);
                }
            } else {
                ItemSet tmp = table.getPivotField(dup);
                if (tmp != item) {
                    placeField(null, tmp, rr);
                }
            }
        }

        return true;
    }

    /**
     * Searches the total chain matching the given data field and items.
     */
    protected int findTotalIndex(PivotField field, Cell.CellList dim, SortItem.ItemList pattern) {
        if (itemValueBuffer == null) {
            itemValueBuffer = new Cell.CellList();
        }
        if (valueBuffer == null) {
            valueBuffer = new SortItem.ItemList();
        }
        itemValueBuffer.reset();
        valueBuffer.reset();

        int index1 = getDataFieldPosition();
        // isGT stays true only without a data field in this zone, with at least one matched field,
        // and when every matched field is tabular.
        boolean data = index1 > -1;
        itemValueBuffer.setSize(getFieldCount(), true);
        valueBuffer.setSize(getFieldCount(), true);
        int size = 0;
        boolean isGT = true;
        if (data) {
            itemValueBuffer.set(index1, getTable().getDataItem());
            isGT = false;
            size = index1 + 1;
        }
        for (int i = 0; i < dim.size(); ++i) {
            ItemSet pivotArray = (ItemSet) dim.get(i);
            if (pivotArray.getOwner() == this) {
                int real = indexOf(pivotArray);
                itemValueBuffer.set(real, pivotArray);
                valueBuffer.set(real, pattern.get(i));

                if (real + 1 > size) {
                    size = real + 1;
                }
                if (!pivotArray.isTabular()) {
                    isGT = false;
                }
            }
        }
        if (size == 0) {
            isGT = false;
        }
        int subtotal = getItemCount();
        int grandtotalCell = -1;
        boolean foundSub = false;
        boolean foundGrand = false;

        // Each depth can supply at most one sibling subtotal match.
        boolean[] siblings = new boolean[getFieldCount()];
        for (int i = 0; i < getFieldCount(); ++i) {
            siblings[i] = true;
        }

        for (int i = 0; i < subtotal; ++i) {
            ItemChain hr = items.get(i);
            // Exact totals at depth size: the first match is taken, and a second match resets the
            // result to -1 as ambiguous.
            boolean isSub = isTotal(hr) && hr.getDepth() == size && hr.matches(field, valueBuffer, data);
            // Automatic subtotals (function type 1), or any chain in the grand-total case, claim
            // their depth the first time it is free while no result is held.
            boolean siblingSub = (hr.isSubtotal() && hr.getFunctionType() == 1 || isGT)
                    && (data || size == hr.getDepth()) && hr.matches(field, valueBuffer, data);
            // Grand total lines count only when nothing else has been found, or with a data field
            // while the result is still -1.
            boolean isGrand = isTotalRow(hr) && (data || size == 0)
                    && (!data || field == getTable().getDataFields().get(hr.getDataIndex()))
                    && (!foundSub || data && foundSub && grandtotalCell == -1)
                    && (!foundGrand || data && foundGrand && grandtotalCell == -1);

            if (isSub) {
                if (foundSub) {
                    grandtotalCell = -1;
                } else {
                    foundSub = true;
                    grandtotalCell = i;
                }
            } else if (siblingSub) {
                if (foundSub && (!data || !foundSub || grandtotalCell != -1)) {
                    siblings[hr.getDepth() - 1] = false;
                } else if (siblings[hr.getDepth() - 1]) {
                    if (grandtotalCell == -1) {
                        foundGrand = true;
                        grandtotalCell = i;
                        siblings[hr.getDepth() - 1] = false;
                    }
                } else if (foundGrand) {
                    grandtotalCell = -1;
                }
            } else if (isGrand) {
                grandtotalCell = i;
            }
        }
        return grandtotalCell;
    }

    protected boolean isTotal(ItemChain hr) {
        // Item lines are totals when they span every field, when their last item level is
        // collapsed, or when that field is an outline field able to hold items.
        if (hr.isItemRow() && getFieldCount() != 0) {
            if (hr.getDepth() == getFieldCount()) {
                return true; // grand total
            }
            int idx = hr.getDepth() - 1;
            // When the last level is the key, the search steps back over blank nodes; with the key
            // at 1 and nodes A, Data it uses A at 0.
            if (hasKey() && getField(idx).isDataField()) {
                do {
                    --idx;
                } while (hr.getNode(idx).isBlank());
            }
            if (((SortItem) hr.getNode(idx)).isCollapsed()) {
                return true;
            }
            return ((ItemSet) getField(idx)).hasOutline() && canHoldItem((ItemSet) getField(idx));
        }
        return false;
    }

    protected boolean isSubtotalRow(ItemChain hr) {
        // Visible item lines with a sequence that are leaves: the last level, a non-item node, no
        // children, or a collapsed item.
        int idx = hr.getDepth() - 1;
        return hr.isItemRow() && !hr.isExcluded() && getFieldCount() != 0 && hr.getSequence() != -1
                && (idx == getFieldCount() - 1 || !(hr.getNode(idx) instanceof SortItem) || !hr.hasChildren()
                        || ((SortItem) hr.getNode(idx)).isCollapsed());
    }

    protected boolean isDynamicRow(ItemChain hr) {
        // Same test as isSubtotalRow without the record check, also true for zones with no fields
        // or only the data field.
        int idx = hr.getDepth() - 1;
        return hr.isItemRow() && !hr.isExcluded() && hr.getSequence() != -1
                && (getFieldCount() == 0 || getFieldCount() == 1 && getField(0).isDataField()
                        || idx == getFieldCount() - 1 || !(hr.getNode(idx) instanceof SortItem) || !hr.hasChildren()
                        || ((SortItem) hr.getNode(idx)).isCollapsed());
    }

    protected boolean isDetailRow(ItemChain hr) {
        // The reverse of the leaf test: a visible item line whose last item has children and is
        // expanded.
        int idx = hr.getDepth() - 1;
        return !hr.isHidden() && hr.isItemRow() && getFieldCount() != 0 && hr.getSequence() != -1
                && hr.getNode(idx) instanceof SortItem && hr.hasChildren()
                && !((SortItem) hr.getNode(idx)).isCollapsed();
    }

    protected boolean isTotalRow(ItemChain hr) {
        // Grand totals, and any item line of a zone with no fields.
        return hr.isGrandTotal() || (hr.isItemRow() && getFieldCount() == 0);
    }

    private int findSubtotalIndex(ItemChain.Comparer cb, int cindex1, int cindex2) {
        // First collapsed item in positions cindex1 to cindex2 - 1; when none exists it returns
        // the full buffer size, not cindex2.
        int s = cb.size();
        for (int i = cindex1; i < cindex2; ++i) {
            PivotNode e = cb.get(i);
            if (!e.isBlank() && e instanceof SortItem && ((SortItem) e).isCollapsed()) {
                return i;
            }
        }
        return s;
    }

    /**
     * Depth-first walk over every item combination from level type to the last field. Data fields
     * add nothing to the record and pass on; each shown, included, valued item with data that
     * passes the filter (or any such item when there are no data fields) is written into the
     * record. The last level calls createChains, whose chains stay in items.
     */
    private void collectRecords(PivotTable.PivotItemArray row, ItemChain.Comparer comparer, int type, boolean add2) {
        Object o = null;
        if (getField(type).isDataField()) {
            if (type == getFieldCount() - 1) {
                // A data field as last level creates one chain per data field.
                createChains(row, getTable().getDataFields().getCount(), add2);
            } else {
                collectRecords(row, comparer, type + 1, add2);
            }
        } else {
            ItemSet hr = (ItemSet) getField(type);
            for (int i = 0; i < hr.getItemCount(); ++i) {
                SortItem item = ((ItemSet) getField(type)).getItem(i);
                comparer.set(type, item);
                if (!item.isHidden() && !item.isExcluded() && !item.hasNoData() && item.getValue() != null
                        && (rangeCheck || filterRule.matches(this, comparer, type))) {
                    row.set(hr.getFieldList().getLegacyNewIndex(), item.getValue());
                    if (type == getFieldCount() - 1) {
                        createChains(row, getTable().getDataFields().getCount(), add2);
                    } else {
                        collectRecords(row, comparer, type + 1, add2);
                    }
                }
            }
        }
    }

    /**
     * Adds chains for items without data that are still shown, so they appear with empty values.
     * When the other axis has a filtered level, every item combination of this zone is added first
     * through collectRecords.
     */
    protected void addHiddenItems(boolean onCommit) {
        PivotFieldInfo dataFields = getTable().getDataFields();
        if (filterRule == null) {
            filterRule = new ItemFilter.Matcher(getTable());
        }
        ItemChain.Comparer comparer = new ItemChain.Comparer();
        comparer.setSize(getFieldCount(), false);
        int[] itemLength = new int[getFieldCount()];
        PivotDropZone yRegion = isRowOriented() ? getTable().getColumnZone() : getTable().getRowZone();
        // With no data fields, collectRecords skips the filter and the loops below skip the filter
        // check.
        this.rangeCheck = dataFields.getCount() == 0;
        if (hasKey()) {
            comparer.set(getKeyIndex(), dataFields.get(0));
        }

        if (yRegion.sortIndex >= 0 && getFieldCount() > 0) {
            PivotTable.PivotItemArray row = new PivotTable.PivotItemArray();
            row.setSize(getTable().getSourceFieldCount(), true);
            collectRecords(row, comparer, 0, onCommit);
            finishItems();
        }
        int maxIndex = items.size();
        int dataCount = dataFields.getCount();
        SortItem.ItemList[] value = new SortItem.ItemList[getFieldCount()];
        // The first grouped field's position; collapse searches for subtotal levels start there.
        int allowFrom = getFieldCount();

        // value[ci] lists the no-data items of field ci that are visible or forced visible.
        for (int ci = 0; ci < getFieldCount(); ++ci) {
            value[ci] = new SortItem.ItemList();
            if (!getField(ci).isDataField()) {
                ItemSet i1 = (ItemSet) getField(ci);
                if (ci < allowFrom && i1.isGrouped()) {
                    allowFrom = ci;
                }
                int n = i1.getItemCount();
                for (int cindex = 0; cindex < n; ++cindex) {
                    SortItem item = i1.getItem(cindex);
                    if (item.hasNoData() && (!item.isHidden() || item.isForcedVisible())) {
                        value[ci].add(item);
                    }
                }
            }
        }

        boolean sub2 = false;
        int lastChain = -2; // the last handled chain
        int lastLevel = -2; // the last level of the last handled chain
        for (int cc1 = 0; cc1 < maxIndex; ++cc1) {
            ItemChain hr2 = items.get(cc1);
            if (hr2.isItemRow() && getFieldCount() != 0 && !hr2.isBlankLine()) {
                // The first item line starts at level -1, so value[0] items are also added at
                // level 0; later lines start at their merge level.
                int from = sub2 ? hr2.getMergeLevel() : -1;
                // A line directly after the previous one and deeper than it starts one level
                // earlier.
                if (lastChain == cc1 - 1 && lastLevel < hr2.getDepth() - 1 && from > 0) {
                    --from;
                }
                int thru = hr2.getDepth() - 1;
                // When the deepest level is the data field, the walk starts at the last non-blank
                // item level above it.
                if (getField(thru).isDataField() && thru > 0 && hr2.getNode(thru - 1).isBlank()) {
                    --thru;
                    while (thru > 0 && hr2.getNode(thru - 1).isBlank()) {
                        --thru;
                    }
                }
                sub2 = true;
                lastChain = cc1;
                lastLevel = hr2.getDepth() - 1;
                // For each level whose next field has no-data items, the line's nodes up to that
                // level are kept and each no-data item is tried at the next position.
                for (int ii1 = thru; ii1 >= from; --ii1) {
                    if (ii1 < getFieldCount() - 1 && value[ii1 + 1].size() > 0) {
                        for (int cindex = 0; cindex <= ii1; ++cindex) {
                            comparer.set(cindex, hr2.getNode(cindex));
                        }
                        for (int cc = 0; cc < value[ii1 + 1].size(); ++cc) {
                            comparer.set(ii1 + 1, value[ii1 + 1].get(cc));
                            if (ii1 != getFieldCount() - 2) {
                                for (int index = 0; index < getFieldCount(); ++index) {
                                    itemLength[index] = -1;
                                }
                                // walk all item combinations of the remaining fields
                                int i2 = ii1 + 2;
                                while (i2 > ii1 + 1) {
                                    Cell cc3 = getField(i2);
                                    if (cc3.isDataField()) {
                                        int a2 = ++itemLength[i2];
                                        if (a2 < dataCount) {
                                            comparer.set(i2, getTable().getDataFields().get(a2));
                                            if (i2 < getFieldCount() - 1) {
                                                i2++;
                                                itemLength[i2] = -1;
                                                continue;
                                            }
                                            // The chain is treated as hidden when its last level
                                            // is at or below the first collapsed level.
                                            int nonSubtotalTill = findSubtotalIndex(comparer, allowFrom, i2 + 1);
                                            int b0 = i2;
                                            if (hasKey() && getKeyIndex() == b0) {
                                                b0--;
                                            }
                                            if (dataCount != 0 && !filterRule.matches(this, comparer, b0)) {
                                                // continue re-enters at the same level, which
                                                // advances it to its next index.
                                                continue;
                                            }
                                            createChain(i2 + 1, b0, comparer, false, i2 >= nonSubtotalTill, true,
                                                    onCommit);
                                            continue;
                                        }
                                        int current = i2;
                                        i2 = current - 1;
                                        itemLength[current] = -1;
                                        continue;
                                    }
                                    ItemSet cf2 = (ItemSet) cc3;
                                    int cindex = cf2.nextVisible(itemLength[i2]);
                                    if (cindex == -1) {
                                        int current = i2;
                                        i2 = current - 1;
                                        itemLength[current] = -1;
                                        continue;
                                    }
                                    itemLength[i2] = cindex;
                                    comparer.set(i2, cf2.getItem(cindex));
                                    if (i2 < getFieldCount() - 1) {
                                        i2++;
                                        itemLength[i2] = -1;
                                        continue;
                                    }
                                    int nonSubtotalTill = findSubtotalIndex(comparer, allowFrom, i2 + 1);
                                    int b0 = i2;
                                    if (hasKey() && getKeyIndex() == b0) {
                                        b0--;
                                    }
                                    if (dataCount != 0 && !filterRule.matches(this, comparer, b0)) {
                                        continue;
                                    }
                                    createChain(i2 + 1, b0, comparer, false, i2 >= nonSubtotalTill, true, onCommit);
                                }
                            } else {
                                int nonSubtotalTill = findSubtotalIndex(comparer, allowFrom, ii1 + 2);
                                int b0 = ii1 + 1;
                                if (hasKey() && getKeyIndex() == b0) {
                                    b0--;
                                }
                                if (dataCount == 0 || filterRule.matches(this, comparer, b0)) {
                                    createChain(ii1 + 2, b0, comparer, false, ii1 + 1 >= nonSubtotalTill, true,
                                            onCommit);
                                }
                            }
                        }
                    }
                }
            }
        }

        comparer.reset();
    }

    protected void removeHidden(boolean keepGrandTotals) {
        // Compacts the list in place, keeping order; hidden grand totals survive when
        // keepGrandTotals is set, and merge levels are recomputed afterwards.
        int s = getItemCount();
        int j = 0;
        for (int i = 0; i < s; ++i) {
            ItemChain hr = items.get(i);
            if (!hr.isHidden() || keepGrandTotals && hr.isGrandTotal()) {
                items.set(j++, hr);
            }
        }
        items.setSize(j, false);
        mergeLevels();
    }

    protected void removeFiltered() {
        // Drops chains that reach a hidden item before their first blank node; does nothing unless
        // prepare saw a filter selecting a hidden item.
        if (!allowRegroup) {
            return;
        }
        int s = getItemCount();
        int j = 0;
        for (int i = 0; i < s; ++i) {
            ItemChain hr2 = items.get(i);
            boolean ss = false;
            for (int dd = 0; dd < hr2.getDepth(); ++dd) {
                PivotNode e = hr2.getNode(dd);
                if (e.isBlank()) {
                    break;
                }
                if (!e.isDataField() && ((SortItem) e).isHidden()) {
                    ss = true;
                    break;
                }
            }
            if (!ss) {
                items.set(j++, hr2);
            }
        }
        items.setSize(j, false);
        mergeLevels();
    }

    protected void expandItems(boolean onCommit) {
        // Fills in chains for items of expandable fields that no record produced. For each level,
        // last holds the last index emitted; while walking leaf lines in order, skipped indices
        // before each line's items get chains through expandItem, and the items after the last
        // line are filled at the end. Sorted expandable fields are jumped to their end rather than
        // filled.
        boolean singleRow = false;
        boolean[] expandable = new boolean[getFieldCount()];
        for (int i = 0; i < getFieldCount(); ++i) {
            if (getField(i).isExpandable()) {
                expandable[i] = true;
                singleRow = true;
            }
        }

        if (!singleRow) {
            return;
        }
        int[] dd = new int[getFieldCount()];
        for (int i = 0; i < getFieldCount(); ++i) {
            dd[i] = -1;
        }
        int total = getItemCount();
        boolean isSingleChain = false;
        for (int i = 0; i < total; ++i) {
            ItemChain hr = items.get(i);
            if (isSubtotalRow(hr)) {
                if (isSingleChain) {
                    int j;
                    for (j = 0; j < hr.getDepth(); ++j) {
                        PivotNode e = hr.getNode(j);
                        // Finds the first level where this line moves past the previous path, so
                        // deeper levels of that path are finished first.
                        if (e == null || e.isBlank() || dd[j] < e.getLegacyNewIndex()) {
                            break;
                        }
                    }

                    int k;
                    for (k = getFieldCount() - 1; k > j; --k) {
                        Cell cc = getField(k);
                        if (dd[k] != -1 && cc.isExpandable()) {
                            if (!cc.isDataField() && ((ItemSet) cc).isSorted()) {
                                dd[k] = ((ItemSet) cc).getItemCount();
                            } else {
                                ItemSet src = (ItemSet) cc;
                                while (++dd[k] < src.getItemCount()) {
                                    expandItem(dd, k, onCommit);
                                }
                            }
                        }
                    }
                    k++;
                    for (; k < getFieldCount(); ++k) {
                        dd[k] = -1;
                    }
                }
                isSingleChain = true;
                for (int j = 0; j < hr.getDepth(); ++j) {
                    Cell cc = getField(j);
                    if (dd[j] < hr.getNode(j).getLegacyNewIndex()) {
                        if (cc.isExpandable() && (cc.isDataField() || !((ItemSet) cc).isSorted())) {
                            // With the last index at 1 and the line's item at 4, chains are made
                            // for items 2 and 3, and then the index becomes 4.
                            while (dd[j] + 1 < hr.getNode(j).getLegacyNewIndex()) {
                                ++dd[j];
                                expandItem(dd, j, onCommit);
                            }
                            ++dd[j];
                        } else {
                            dd[j] = hr.getNode(j).getLegacyNewIndex();
                        }
                        if (j < getFieldCount() - 1) {
                            // Moving to a new item resets the next level so it starts again from
                            // its first item.
                            dd[j + 1] = -1;
                        }
                    }
                }
            }
        }
        for (int k = getFieldCount() - 1; k >= 0; --k) {
            if (dd[k] != -1 && getField(k).isExpandable()) {
                ItemSet src = (ItemSet) getField(k);
                while (++dd[k] < src.getItemCount()) {
                    expandItem(dd, k, onCommit);
                }
            }
        }

        finishItems();
    }

    private void expandItem(int[] dd, int type, boolean isSub) {
        // Hidden, no-data and valueless items are skipped. An item that is not collapsed and not
        // at the last field recurses into every index of the next field; otherwise the path up to
        // this level is written to rowBuffer and chains are created, one per data field when the
        // key lies deeper, with the levels between blank.
        SortItem item = null;
        if (!getField(type).isDataField()) {
            item = ((ItemSet) getField(type)).getItem(dd[type]);
            if (item.isHidden() || item.hasNoData() || item.getValue() == null) {
                return;
            }
        }

        if (type != getFieldCount() - 1 && (item == null || !item.isCollapsed())) {
            if (getField(type + 1).isDataField()) {
                PivotFieldInfo dataFields = getTable().getDataFields();
                for (int i = 0; i < dataFields.getCount(); ++i) {
                    dd[type + 1] = i;
                    expandItem(dd, type + 1, isSub);
                }
            } else {
                ItemSet src = (ItemSet) getField(type + 1);
                for (int i = 0; i < src.getItemCount(); ++i) {
                    dd[type + 1] = i;
                    expandItem(dd, type + 1, isSub);
                }
            }
        } else {
            ItemChain.Comparer comparer = rowBuffer;
            for (int i = 0; i <= type; ++i) {
                if (getField(i).isDataField()) {
                    comparer.set(i, getTable().getDataFields().get(dd[i]));
                } else {
                    comparer.set(i, ((ItemSet) getField(i)).getItem(dd[i]));
                }
            }

            resultItems.clear();
            if (hasKey() && getKeyIndex() > type) {
                int keyIndex = getKeyIndex();
                for (int i = type + 1; i < keyIndex; ++i) {
                    comparer.set(i, getField(i).getBlankNode());
                }
                for (int i = 0; i < getTable().getDataFields().getCount(); ++i) {
                    comparer.set(keyIndex, getTable().getDataFields().get(i));
                    createChain(keyIndex + 1, type, comparer, false, false, false, isSub);
                }
            } else {
                createChain(type + 1, type, comparer, false, false, false, isSub);
            }
        }
    }

    protected void sortItems() {
        // Sorts the chain list with its own ordering; ItemArrayList calls this before computing
        // sort keys.
        items.sort();
    }

    protected void addCustomSubtotals() {
        // Only when the last field is a non-data field with custom subtotals and the zone is not
        // just the data field plus that field. For each shown, included item with a custom
        // subtotal and each of the 11 function slots the field has, adds a full-depth parent chain
        // with all earlier non-key levels blank, one per data field when keyed.
        int size = getFieldCount();
        if (size >= 2) {
            Cell cc = getField(size - 1);
            if (!cc.isDataField() && (size != 2 || !getField(0).isDataField())) {
                ItemSet i1 = (ItemSet) cc;
                if (i1.hasCustomSubtotals()) {
                    ItemChain.Comparer comparer = colBuffer;
                    int cindex = size - 1;
                    while (--cindex >= 0) {
                        if (cindex != keyIndex) {
                            comparer.set(cindex, getField(cindex).getBlankNode());
                        }
                    }
                    PivotFieldInfo dataFields = getTable().getDataFields();
                    int c = dataFields.getCount();
                    for (int j = 0; j < i1.getItemCount(); ++j) {
                        SortItem item = i1.getItem(j);
                        if (!item.isHidden() && !item.isExcluded() && item.hasCustomSubtotal()) {
                            for (int d = 0; d < 11; ++d) {
                                comparer.set(size - 1, item);
                                if (i1.hasFunction(d)) {
                                    if (hasKey()) {
                                        for (int i = 0; i < c; ++i) {
                                            comparer.set(getKeyIndex(), dataFields.get(i));
                                            getParentChain(ItemChain.functionType(d), true, size, false, comparer);
                                        }
                                    } else {
                                        getParentChain(ItemChain.functionType(d), true, size, false, comparer);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    protected void fillLevels(int[] indices) {
        // For each item line the running maximum of indices is kept; at each non-item line the
        // entries since the last non-item line are overwritten with that maximum, and the tail is
        // filled the same way. For lines item, item, other, item with indices 2, 5, 0, 3 the
        // result is 5, 5, 0, 5.
        int idx = 0;
        int last = 0;
        int mm = indices.length <= getItemCount() ? indices.length : getItemCount();
        for (int i = 0; i < mm; ++i) {
            if (items.get(i).isItemRow()) {
                if (indices[i] > last) {
                    last = indices[i];
                }
            } else {
                // fill hole
                if (idx < i) {
                    do {
                        indices[idx] = last;
                    } while (++idx < i);
                }
                idx = i + 1;
            }
        }
        if (idx < items.size() && idx < indices.length) {
            do {
                indices[idx] = last;
                ++idx;
            } while (idx < indices.length);
        }
    }

    public void addFieldQuietly(Cell item) {
        // A field that addField rejects is simply not added, and the caller receives no signal.
        try {
            addField(item);
        } catch (InvalidArgumentException ex) {
        }
    }

    public ItemChain createBlankChain(int i) {
        // The chain is appended outside itemCache with a blank node for every field.
        ItemChain hr = addChain(0, (short) i, 0);
        for (int j = 0; j < getFieldCount(); ++j) {
            hr.addNode(getField(j).getBlankNode());
        }
        return hr;
    }

    void detachItems() {
        for (int i = 0; i < getItemCount(); ++i) {
            this.getItem(i).detach(this);
        }
    }

    public int countItems() {
        return getItemCount();
    }

    public static class ItemArrayList extends SortableList {
        /**
         * Sorts and trims the owner's chains as a side effect of construction: sort keys are
         * computed per chain, then each sorted level is processed group by group, keeping the top
         * count by key and hiding the rest, and the hidden chains except grand totals are finally
         * removed.
         */
        private PivotDropZone owner;
        private ItemChain[] items;
        /**
         * Filled by list position after owner.sortItems and read through each chain's legacy
         * index.
         */
        private double[] sortKeys;
        private int level;
        /**
         * When true, compare orders by sort key; when false, by creation position.
         */
        private boolean reversed;
        SortContext context = new SortContext();

        private void computeSortKeys() {
            // Chains whose level's field is not sorted keep key 0.
            owner.sortItems();
            int s = owner.getItemCount();
            sortKeys = new double[s];
            PivotFieldInfo fsc = owner.getTable().getDataFields();
            for (int i = 0; i < s; ++i) {
                int level3 = levelOf(owner.getItem(i));
                ItemSet item = (ItemSet) owner.getField(level3);
                if (item.isSorted()) {
                    PivotField f = item.getSortField();
                    sortKeys[i] = fsc.getSortValue(owner.getItem(i).getSequence(), 0,
                            f.getSourceField().getFieldList().getLegacyNewIndex(), f.getFunction(), item.isAscending());
                }
            }
        }

        private void assignLevels() {
            // For each sorted non-data level, groups of chains are collected starting at from,
            // sorted by key, trimmed to the top count and written back with markGroup. Reaching
            // the end of the chains raises an exception that ends the level; any other exception
            // does the same, with the field's sort turned off.
            int s = owner.getItemCount();
            level = 0;
            while (level < owner.getFieldCount()) {
                if (owner.getField(level).isDataField()) {
                    level++; continue;
                }
                ItemSet ss = (ItemSet) owner.getField(level);
                if (!ss.isSorted()) {
                    level++; continue;
                }
                int from = 0;
                int last = -1;
                while (true) {
                    ItemChain hr;
                    int to;
                    try {
                        while (true) {
                            if (from >= s) {
                                throw new IndexOutOfBoundsException(from);
                            }
                            hr = owner.getItem(from);
                            if (levelOf(hr) >= level && !hr.isHidden()) {
                                reset();
                                // collect the group starting at "from"
                                to = from;
                                do {
                                    // Skips forward to the last chain of each sub-block that is
                                    // deeper or a same-level subtotal, so each member of the group
                                    // is represented once.
                                    for (; to < s - 1 && (owner.getItem(to + 1).getMergeLevel() > level
                                            || owner.getItem(to + 1).getMergeLevel() == level
                                                    && owner.getItem(to + 1).isSubtotal()); to++) {
                                    }
                                    add(owner.getItem(to));
                                } while (++to < s && owner.getItem(to).getMergeLevel() >= level);
                                // Leaves to on the last chain of the group.
                                to--;
                                reversed = true;
                                ss.setSortActive(true);
                                sort(ss.isAscending());
                                break;
                            }
                            from++;
                        }
                    } catch (Exception ex) {
                        ss.setSortActive(false);
                        level++;
                        break;
                    }
                    double lastReference = Double.NaN;
                    int size = size();
                    int shown = 0;
                    for (int j = 0; j < size; ++j) {
                        // A chain with the same node at this level as the previous one is hidden
                        // as a duplicate.
                        if (j > 0 && itemAt(j - 1).getNode(level) == itemAt(j).getNode(level)) {
                            itemAt(j).setHidden(true);
                        } else if (shown++ >= ss.getTopCount()
                                && sortKeys[itemAt(j).getLegacyNewIndex()] != lastReference) {
                            itemAt(j).setHidden(true);
                        } else {
                            lastReference = sortKeys[itemAt(j).getLegacyNewIndex()];
                        }
                    }
                    // The survivors are compacted and put back in creation order before their
                    // group is marked.
                    compact(0);
                    reversed = false;
                    sort(false);
                    markGroup(from, to);
                    from = to + 1;
                }
            }
            // Hidden grand totals are kept.
            owner.removeHidden(true);
        }

        protected void markGroup(int from, int to) {
            // Walks the owner's chains from..to against the sorted survivors in order. A chain
            // sharing the current survivor's items up to the level stays, except a subtotal
            // exactly at the level; chains before the first match are hidden. When a matched run
            // ends the next survivor is taken and the same chain is checked again.
            int level0 = 0;
            ItemChain hr = itemAt(level0);
            boolean isSub2 = false;
            for (int i = from; i <= to; ++i) {
                ItemChain t = owner.getItem(i);
                if (!t.isHidden()) {
                    int subQuery = Integer.MIN_VALUE;
                    if (hr != null) {
                        for (subQuery = 0; subQuery <= level && hr.getNode(subQuery) instanceof SortItem
                                && hr.getNode(subQuery) == t.getNode(subQuery); subQuery++) {
                        }
                    }
                    if (subQuery > level) {
                        if (t.isSubtotal() && t.getDepth() - 1 == level) {
                            t.setHidden(true);
                        }
                        isSub2 = true;
                    } else if (!isSub2) {
                        t.setHidden(true);
                    } else {
                        ++level0;
                        if (level0 < size()) {
                            hr = itemAt(level0);
                        } else {
                            hr = null;
                        }
                        --i;
                        isSub2 = false;
                    }
                }
            }
        }

        protected int levelOf(ItemChain t) {
            // A chain ending at the key level reports the nearest non-blank level above the key;
            // with the key at 2, a blank node at 1 and A at 0 it returns 0.
            if (owner.hasKey()) {
                if (t.getDepth() - 1 == owner.getKeyIndex()) {
                    int level0 = owner.getKeyIndex();
                    do {
                        --level0;
                    } while (t.getNode(level0).isBlank());
                    return level0;
                }
                return t.getDepth() - 1;
            }
            return t.getDepth() - 1;
        }

        @Override
        public void compact(int cindex1) {
            int next = cindex1;
            int size = size();
            for (int i = cindex1; i < size; ++i) {
                ItemChain oo = items[i];
                items[i] = null;
                if (oo != null && !oo.isHidden()) {
                    items[next++] = oo;
                }
            }
            setSize(next, false);
        }

        @Override
        protected void setItems(Object[] o) {
            // Keeps a typed alias of the backing array, refreshed whenever the superclass replaces
            // it, for itemAt and compact.
            super.setItems(o);
            items = (ItemChain[]) o;
        }

        protected ItemChain itemAt(int i) {
            return items[i];
        }

        @Override
        protected int compare(Const o1, Const o2, CompareContext cc) {
            ItemChain d1 = (ItemChain) o1;
            ItemChain d2 = (ItemChain) o2;

            if (reversed) {
                if (sortKeys[d1.getLegacyNewIndex()] > sortKeys[d2.getLegacyNewIndex()]) {
                    return 1;
                }
                if (sortKeys[d1.getLegacyNewIndex()] < sortKeys[d2.getLegacyNewIndex()]) {
                    return -1;
                }
                // never equal to 0
                return ((SortItem) d1.getNode(level)).getLegacyNewIndex()
                        <= ((SortItem) d2.getNode(level)).getLegacyNewIndex() ? -1 : 1;
            }
            // never equal to 0
            return d1.getLegacyNewIndex() <= d2.getLegacyNewIndex() ? -1 : 1;
        }

        /**
         * computeSortKeys must run before assignLevels, which reads sortKeys.
         */
        public ItemArrayList(PivotDropZone owner) {
            super(ItemChain.class);
            this.owner = owner;
            computeSortKeys();
            assignLevels();
        }
    }
}

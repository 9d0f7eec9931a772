package com.selnotia.ss;
import com.selnotia.RangeArea;
import com.selnotia.Sheet;
import com.selnotia.SheetVarType;
import com.selnotia.collect.Iterators;
import com.selnotia.collect.Offset;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.drawing.NoteShape;
import com.selnotia.drawing.Shape;
import com.selnotia.engine.CacheTable;
import com.selnotia.font.Font2;
import com.selnotia.engine.FormatRef;
import com.selnotia.engine.RangeTree;
import com.selnotia.engine.ViewSettings;
import com.selnotia.ss.chart.ChartObject;
import com.selnotia.ss.filter.AutoFilterImpl;
import com.selnotia.ss.pivot.PivotRangeImpl;
import com.selnotia.ss.pivot.PivotTable;
import com.selnotia.util.Const;
import com.selnotia.util.CopyState;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableHandle;
import com.selnotia.util.MutableObject;
import com.selnotia.util.ObjectList;
import com.selnotia.util.PropertyTable;
import com.selnotia.util.RuleTable;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class WorksheetImpl extends MutableObject implements Sheet {

    public CellRange selection;
    public PropertyTable propertyTable;
    public ViewSettings viewSettings;
    CellBlock[] cellBlocks;
    int[] rowTable;
    int[] colTable;
    int tableSize;
    short[] tableFlags;
    int firstUsedRow;
    int lastUsedRow;

    private int activeFlags;

    public final Workbook book;
    int rowCount;
    int charWidth;
    int xpi;
    int ypi;
    int sheetIndex;
    public boolean autoRecalc;
    boolean dirty;
    private int cachedFlags;
    String name;
    public LayoutTable rowLayout;
    public LayoutTable colLayout;
    int pageNumber;

    public final RangeObject.Notifier changeNotifier;
    private RuleTable dataValidation;

    private ObjectList chartObjects;
    private ObjectList pivotTables;
    PrintSettings printSettings;

    private final CellList cellAreaIndex;
    CellFormatImpl cellFormatter;

    public final ObjectList drawingObjects;
    public final FragmentIndex hiddenRows;
    public final FragmentIndex hiddenCols;

    boolean layoutPending;

    public class SheetCopier extends MutableHandle {
        public final WorksheetImpl getWorksheet() {
            return WorksheetImpl.this;
        }

        @Override
        public Mutable mutableCopy(CopyState q17) {
            // Creates the new worksheet through newInstance and wraps it in a copier bound to that
            // instance.
            return ((WorksheetImpl) this.getWorksheet().newInstance(q17)).new SheetCopier(this, q17);
        }

        @Override
        public void copyValue(Const const0, CopyState q17) {
            // A fresh context pairs this sheet with the source sheet and keeps only the strict
            // setting from the caller's context. Both arguments must be of the types they are cast
            // to here.
            CopyContext copyContext = (CopyContext) q17;
            SheetCopier booksheetcopier = (SheetCopier) const0;
            CopyContext copyContext1 = new CopyContext(this.getWorksheet(), booksheetcopier.getWorksheet());
            if (copyContext.isStrict()) {
                copyContext1.setStrict();
            }
            this.getWorksheet().copy(((SheetCopier) const0).getWorksheet(), copyContext1);
        }

        @Override
        public int compare(Const const0) {
            // Compares identity only: 0 for the same copier and 1 for any other, so it gives no
            // ordering.
            return const0 != this ? 1 : 0;
        }

        SheetCopier() {
        }

        protected SheetCopier(SheetCopier original, CopyState context) {
            super(original, context);
        }
    }

    public static class RangeValidator {
        /**
         * Clips every fragment that is not wholly inside the cursor's area and always returns
         * true, so visitCells walks every match. An override that returns false stops the walk.
         */
        protected boolean applyCopy(RangeFragment rangeFragment, RangeFragment.FragmentCursor fragmentCursor) throws SheetException {
            if (!(rangeFragment.isInside(fragmentCursor.getFirstRow(), fragmentCursor.getFirstCol(), fragmentCursor.getLastRow(), fragmentCursor.getLastCol()))) {
                rangeFragment.clip(fragmentCursor);
            }
            return true;
        }
    }

    private class ChangeNotifier extends RangeFragment.FragmentTask {
        @Override
        protected void finish() {
            // The count is read before super.finish(), which may consume the pending work.
            // Listeners are notified only when something was pending.
            boolean bl = this.pendingCount() > 0;
            super.finish();
            if (bl) {
                WorksheetImpl.this.changeNotifier.notifyChanged();
            }
        }
    }

    public void detachChartObject(ChartObject chartObj) {
        if (this.chartObjects.indexOf(chartObj) >= 0) {
            this.chartObjects.remove(chartObj);
        }
    }

    /**
     * Without flag, the object replaces any chart objects in its range. With flag, its range is
     * pooled with those of equal objects. If normalizing changes the set, ranges that survive
     * unchanged keep their objects and absorbed ranges have theirs cleared. Each new merged range
     * then gets a new chart object, and cVar itself is not added.
     */
    private void insertChartObject(final ChartObject cVar, boolean flag) {
        ChartObject newRange = cVar;
        if (flag) {
            Iterator objects = Iterators.filter(this.chartObjects.iterator(), new Iterators.Predicate() {
                public boolean accept(Object para) {
                    return cVar.equals((ChartObject) para);
                }
            });
            RangeList ranges = new RangeList(cVar.getRange());
            RangeList merged = null;
            while (objects.hasNext()) {
                ranges.add(((ChartObject) objects.next()).getRange());
            }
            int index = ranges.size();
            // The clone is normalized so the unnormalized list stays available for the comparison
            // below.
            merged = (RangeList) ranges.clone(new CopyContext());
            merged.normalize();
            if (index != merged.size()) {
                newRange = null;
                int i = 0;
                while (i < index) {
                    CellRange cellRange = ranges.get(i);
                    if (merged.contains(cellRange)) {
                        merged.remove(cellRange, true);
                    } else {
                        this.clearChartObjects(false, cellRange);
                    }
                    i++;
                }
                i = 0;
                for (int n = merged.size(); i < n; i++) {
                    CellRange rangeAt = merged.get(i);
                    // A failure for one merged range is dropped so the remaining ranges are still
                    // created.
                    try {
                        this.createChartObject(rangeAt.getFirstRow(), rangeAt.getFirstCol(), rangeAt.getLastRow(), rangeAt.getLastCol(), cVar.getType(), cVar.getStyle(), cVar.getFlags());
                    } catch (SheetException ignored) {
                        ;
                    }
                }
            }
        }
        if (newRange != null) {
            this.clearChartObjects(false, newRange.getRange());
            this.chartObjects.add((Object) newRange);
        }
    }

    public void addChartObject(ChartObject chartObj) {
        this.insertChartObject(chartObj, false);
    }

    private void ensureCellArea(int subRow, int subCol, int i, int row0) throws SheetException {
        // The formatter is built once, on first use, from the book's default font with outline set
        // and locking off. Later calls reuse it.
        if (this.cellFormatter == null) {
            Font2 font = new Font2(this.book.getDefaultFontName());
            font.setHeight(this.book.getDefaultFontHeight());
            CacheTable sizeInfo = this.book.getCacheTable();
            font.setColor(new FormatRef(sizeInfo.nearest(sizeInfo.lookup(64), 8)));
            font.outline = true;
            this.cellFormatter = new CellFormatImpl(this.book);
            this.cellFormatter.setLocked(false);
            this.cellFormatter.setFont(font);
        }
        this.cellFormatter.apply(this, subRow, subCol, i, row0);
    }

    public void setSizingInfo(int charWidth, int xpi, int ypi) {
        this.charWidth = charWidth;
        this.xpi = xpi;
        this.ypi = ypi;
    }

    public void resetCharWidth() {
        this.charWidth = this.book.getCharPixels();
    }

    /**
     * Calls nest. Only the outermost call, with the counter at zero, starts shifting fragments,
     * and inner calls just raise the counter. Each call must be paired with an endBatchUpdate that
     * takes the same arguments.
     */
    void beginBatchUpdate(boolean para0, boolean para1, int para2, int para3) throws SheetException {
        if (this.activeFlags == 0) {
            RangeTree.Cursor cursor0 = this.hiddenRows.query(null, para2, para3, 1073741824, 32768);
            while (cursor0.hasNext()) {
                RangeFragment rangeFragment = (RangeFragment) cursor0.next();
                // A fragment takes part only if it is shiftable and not fixed in a direction being
                // shifted. para0 tests isFixed(false) and para1 tests isFixed(true).
                if (rangeFragment.isShiftable() && ((para0 && !rangeFragment.isFixed(false)) || (para1 && !rangeFragment.isFixed(true)))) {
                    rangeFragment.beginShift(para0, para1, para2, para3);
                }
            }
            cursor0.close();
        }
        activeFlags++;
    }

    void endBatchUpdate(boolean para0, boolean para1, int para2, int para3) {
        // Only the call that closes the outermost batch, with the counter at one, finishes the
        // shifts, using the same filter as beginBatchUpdate.
        if (activeFlags == 1) {
            RangeTree.ReverseCursor cursor0 = this.hiddenRows.queryReverse(null, para3, para2, 32767L, 1073741823L);
            while (cursor0.hasNext()) {
                RangeFragment rangeFragment = (RangeFragment) cursor0.next();
                if (rangeFragment.isShiftable() && ((para0 && !rangeFragment.isFixed(false)) || (para1 && !rangeFragment.isFixed(true)))) {
                    // endShift moves the fragment, so it is taken out of the tree first and
                    // reinserted afterwards. Otherwise the tree would still file it under its old
                    // coordinates.
                    this.hiddenRows.remove(rangeFragment);
                    rangeFragment.endShift(para0, para1, para2, para3);
                    this.hiddenRows.insert((RangeTree.Node) rangeFragment);
                }
            }
        }
        activeFlags--;
    }

    /**
     * Uses the factor (charWidth/256)/(xpi/1440) when flip is set and its reciprocal otherwise,
     * then adds 0.5 before the cast truncates, which rounds to nearest only for non-negative
     * values. Example: charWidth 1792 and xpi 96 give 7/0.0667 = 105, so para0 2 returns 210 with
     * flip, and para0 210 returns 2 without.
     */
    public long toPixels(long para0, boolean flip) {
        if (flip) {
            return (long) (((double) this.charWidth / 256.0 / ((double) this.xpi / 1440.0)) * para0 + 0.5);
        } else {
            return (long) (((double) this.xpi / 1440.0 / ((double) this.charWidth / 256.0)) * para0 + 0.5);
        }
    }

    public void readAnchorEmus(ClientAnchor anchor, long offsetX0, long offsetY0, long offsetX1, long offsetY1) {
        // Each locate call overwrites index and offset on the layout, so both are read before the
        // next call. Offsets are narrowed to short.
        this.rowLayout.locate(offsetY0);
        anchor.setFirstRow(this.rowLayout.index);
        anchor.firstRowOffset = (short) this.rowLayout.offset;
        this.rowLayout.locate(offsetY1);
        anchor.setLastRow(this.rowLayout.index);
        anchor.lastRowOffset = (short) this.rowLayout.offset;
        this.colLayout.locate(offsetX0);
        anchor.setFirstCol(this.colLayout.index);
        anchor.firstColOffset = (short) this.colLayout.offset;
        this.colLayout.locate(offsetX1);
        anchor.setLastCol(this.colLayout.index);
        anchor.lastColOffset = (short) this.colLayout.offset;
    }

    public void writeAnchorEmus(ClientAnchor anchor, long l, long l1, long l2, long l3) {
        // EMUs to twips: 635 EMUs per twip
        long left = (long) (l / 635 + 0.5);
        long right = (long) (l2 / 635 + 0.5);
        long top = (long) (l1 / 635 + 0.5);
        long bottom = (long) (l3 / 635 + 0.5);
        // Rows come from the vertical values (l1, l3) and columns from the horizontal ones (l,
        // l2). Example: 914400 EMUs, one inch, becomes 1440 twips.
        this.rowLayout.locateTwips(top);
        anchor.setFirstRow(this.rowLayout.index);
        anchor.firstRowOffset = (short) this.rowLayout.offset;
        this.rowLayout.locateTwips(bottom);
        anchor.setLastRow(this.rowLayout.index);
        anchor.lastRowOffset = (short) this.rowLayout.offset;
        this.colLayout.locateTwips(left);
        anchor.setFirstCol(this.colLayout.index);
        anchor.firstColOffset = (short) this.colLayout.offset;
        this.colLayout.locateTwips(right);
        anchor.setLastCol(this.colLayout.index);
        anchor.lastColOffset = (short) this.colLayout.offset;
    }

    public Shape getChartObject(int index){
        return (Shape) this.drawingObjects.get(index);
    }

    public void refreshDrawings() {
        if (this.hasDrawing()) {
            DrawingContainer drawingMain = this.getDrawingMain();
            for (int i = 0; i < drawingMain.getCount(); i++) {
                Shape drawingShape = drawingMain.getShape(i);
                if (drawingShape instanceof AnchoredShape) {
                    ((AnchoredShape) drawingShape).refresh();
                }
            }
        }
    }

    public CellFormatImpl getCellFormat(int row0, int col0, int row1, int col1) throws SheetException {
        return this.getCellFormat(new CellRange(row0, col0, row1, col1));
    }

    public CellFormatImpl getCellFormat(CellRange rangeAdr) throws SheetException {
        return this.book.getCellFormat(this.sheetIndex, rangeAdr.getFirstRow(), rangeAdr.getFirstCol(), this.sheetIndex, rangeAdr.getLastRow(), rangeAdr.getLastCol());
    }

    public ChartModel getChartSheetChart() {
        // The chart is expected as the first shape of the main drawing. Any failure getting or
        // casting it gives null.
        if (this.isChartSheet() && this.hasDrawing()) {
            try {
                return (ChartModel) getDrawingMain().getShape(0);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    public void addPivotTable(PivotTable pivotTable) {
        this.pivotTables.add((Object) pivotTable);
    }

    public void removePivotTable(PivotTable pivotTable) {
        this.pivotTables.remove(pivotTable);
    }

    public PivotTable getPivotTable(int index) {
        return (PivotTable) this.pivotTables.get(index);
    }

    public PivotTable findPivotTable(TextBuffer pivotName) {
        // A null name yields null. The search runs from the last table, so with duplicate names
        // the latest one added wins.
        if (pivotName == null) {
            return null;
        }
        int index = this.pivotTables.size();
        while (--index >= 0) {
            PivotTable pivotTable = (PivotTable) this.pivotTables.get(index);
            if (pivotTable.getName().matches(pivotName)) {
                return pivotTable;
            }
        }
        return null;
    }

    public PivotRangeImpl getPivotRange(int i) {
        return getPivotTable(i).getPivotRange();
    }

    public int getPivotRangeCount() {
        return this.pivotTables.size();
    }

    public PivotTable getPivotTableAt(CellRange range) {
        // The fragment index is asked first. Scanning the list, latest table first, is the
        // fallback when the index returns nothing.
        PivotTable found = PivotTable.fromFragment((RangeFragment) this.hiddenRows.find(range, RangeFragment.PIVOT_KEY));
        if (found != null) {
            return found;
        }
        int index = this.pivotTables.size();
        while (--index >= 0) {
            PivotTable pivotTable = (PivotTable) this.pivotTables.get(index);
            if (pivotTable.overlaps(range)) {
                return pivotTable;
            }
        }
        return null;
    }

    public void collectPivotTables(ObjectList target) {
        int index = this.pivotTables.size();
        while (--index >= 0) {
            // Tables are appended in the reverse of their stored order.
            target.add((Object) (PivotTable) this.pivotTables.get(index));
        }
    }

    // returns the given name if unused, else the first free "PivotRange<n>"
    public TextBuffer uniquePivotName(TextBuffer pivotName) {
        if (pivotName != null && findPivotTable(pivotName) == null) {
            return pivotName;
        }
        TextBuffer baseName = new TextBuffer("PivotRange");
        TextBuffer candidate = new TextBuffer(baseName);
        int number = 1;
        // Numbering starts at 1. With PivotRange1 and PivotRange2 taken, PivotRange3 is returned,
        // and a null name always gets a generated one.
        do {
            candidate.set(baseName);
            candidate.append(number++);
        } while (findPivotTable(candidate) != null);
        return candidate;
    }

    /**
     * Bounds are inclusive. A missing cell counts as empty, and ignoreCell, when not null, is
     * skipped.
     */
    private boolean isAreaEmpty(CellRange rangeAdr, CellRef ignoreCell){

        int colLast = rangeAdr.getLastCol();

        for (int i = rangeAdr.getFirstRow(); i <= rangeAdr.getLastRow();i++) {
             for (int j = rangeAdr.getFirstCol(); j <= colLast; j++) {

                 if(ignoreCell!=null && i==ignoreCell.row && j==ignoreCell.col){
                     continue;
                 }

                 Cell cell = this.getCell(i, j);
                 if (cell != null && !cell.isEmpty()){
                     return false;
                 }
            }

        }
        return true;

    }

    public boolean isEmptyArea(CellRange rangeAdr) {
        return isAreaEmpty(rangeAdr,null);
    }

    // checks the cells around the given cell, the cell itself excluded
    public boolean isCellRangeEmpty(CellRef cellRef) {

        // Checks a 3x3 block centred on the cell, clipped so rows and columns never go below 0,
        // rows never go past 0x3FFFFFFF and columns never go past 0x7FFF. Example: cell (0,0)
        // checks rows 0-1 and columns 0-1, without the cell itself.
        int startRow = (cellRef.row != 0) ? cellRef.row - 1 : cellRef.row;
        int startCol = (cellRef.col != 0) ? cellRef.col - 1 : cellRef.col;
        int endRow = (cellRef.row != 0x3FFFFFFF) ? cellRef.row + 1 : cellRef.row;
        int endCol = (cellRef.col != 0x7FFF) ? cellRef.col + 1 : cellRef.col;

        return isAreaEmpty(new CellRange(startRow,startCol,endRow,endCol),cellRef);
    }

    public void expandToData(CellRange rangeAdr, int mergeRow) {
        int lastRow = getLastRow();
        int lastCol = getLastCol();
        int adjustFirstRow = rangeAdr.getFirstRow();
        int adjustFirstCol = rangeAdr.getFirstCol();
        // The last row and column are first pulled in to the used data extent, but only when that
        // extent reaches the first row or column. Otherwise the given bounds stand.
        int adjullstRow = (rangeAdr.getLastRow() > lastRow && lastRow >= adjustFirstRow) ? (lastRow) : (rangeAdr.getLastRow());
        int adjullstCol = (rangeAdr.getLastCol() > lastCol && lastCol >= adjustFirstCol) ? (lastCol) : (rangeAdr.getLastCol());

        boolean change=false;
        // Each pass checks only cells outside the current bounds. It starts one row above (never
        // above mergeRow) and one column to the left (never below 0) and stops at the bounds taken
        // at the start of the pass. Any non-empty cell found widens the range, and passes repeat
        // until one makes no change. The bounds only grow, so the loop ends.
        do {
            change=false;
            int firstRow=adjustFirstRow;
            int firstCol=adjustFirstCol;
            int lastRowT=adjullstRow;
            int lastColT=adjullstCol;

            for (int i = (firstRow > mergeRow) ? (firstRow - 1) : (mergeRow); i <= lastRowT; i++) {
                for (int j = (firstCol > 0) ? (firstCol - 1) : (0); j <= lastColT; j++) {
                    if (i < adjustFirstRow || i > adjullstRow || j < adjustFirstCol || j > adjullstCol) {
                        Cell cell = getCell(i, j);
                        if (cell != null && !cell.isEmpty()) {
                            if (i < adjustFirstRow) {
                                change = true;
                                adjustFirstRow = i;
                            } else if (i > adjullstRow) {
                                change = true;
                                adjullstRow = i;
                            }
                            if (j < adjustFirstCol) {
                                change = true;
                                adjustFirstCol = j;
                            } else if (j > adjullstCol) {
                                change = true;
                                adjullstCol = j;
                            }
                        }
                    }
                }

            }

        } while (change);

        rangeAdr.setFirstRow(adjustFirstRow);
        rangeAdr.setFirstCol(adjustFirstCol);
        rangeAdr.setLastRow(adjullstRow);
        rangeAdr.setLastCol(adjullstCol);
    }

    public AutoFilterImpl getAutoFilter(){
        if(hasFilterModel()){
            AutoFilterImpl info = this.getFilterModel().getAutoFilter();
            // An auto filter with no entries counts as none, so hasAutoFilter returns false for
            // it.
            return (info.size() !=0) ? info :null;
        }
        return null;
    }

    public boolean hasAutoFilter() {
        return this.getAutoFilter() != null;
    }

    public boolean isFiltering() {
        return hasFilterModel() && this.getFilterModel().isFiltering();
    }

    public void showAllData() throws SheetException {
        if (hasFilterModel()) {
            this.getFilterModel().showAll(true);
        }
    }

    public AnchoredShape findChartAt(int row, int col) {
        RangeTree.Cursor cursor0 = this.hiddenRows.query(null, row, col, row, col);
        while (cursor0.hasNext()) {
            AnchoredShape chart = ((RangeFragment) cursor0.next()).getShape();
            // The query only narrows the fragments, and the shape's own covers check decides the
            // hit.
            if (chart != null && chart.covers(row, col)) {
                cursor0.close();
                return chart;
            }
        }
        cursor0.close();
        return null;
    }

    public boolean isInMergedCell(int row, int column) {
        // With no holder created yet, no cell counts.
        if (this.pivotHolder == null) {
            return false;
        }
        int i = 0;
        for (int n = this.pivotHolder.size(); i < n; i++) {
            PivotEntry entry = this.pivotHolder.get(i);
            CellRange cellRange = entry.getRange();
            // Only the first row of an enabled entry matches, from its first column up to but not
            // including its last.
            if (entry.isEnabled() && cellRange.getFirstRow() == row && cellRange.getFirstCol() <= column && column < cellRange.getLastCol()) {
                return true;
            }
        }
        return false;
    }

    public void clearRange3(int row0, int col0, int row1, int col1) throws SheetException {
        this.visitRange(new RangeValidator(), row0, col0, row1, col1);
    }

    public void visitRange(WorksheetImpl.RangeValidator rangeVisitor, int i, int j, int k, int l) throws SheetException {
        RangeFragment.FragmentCursor fragmentCursor = RangeFragment.FragmentCursor.create((short) 6, this, i, j, k, l);
        this.visitCells(rangeVisitor, fragmentCursor);
    }

    public void visitCells(WorksheetImpl.RangeValidator rangeVisitor, RangeFragment.FragmentCursor fragmentCursor) throws SheetException {
        RangeTree.Cursor cursor0 = this.hiddenRows.query(null, fragmentCursor.getFirstRow(), fragmentCursor.getFirstCol(), fragmentCursor.getLastRow(), fragmentCursor.getLastCol());
        while (cursor0.hasNext()) {
            RangeFragment rangeFragment = (RangeFragment) cursor0.next();
            boolean flag = rangeVisitor.applyCopy(rangeFragment, fragmentCursor);
            if (!flag) {
                break;
            }
        }
        // The cursor is closed whether the walk ran out or was stopped.
        cursor0.close();
    }

    public static SheetCopier createSheet(Workbook book) {
        SheetCopier sheet = (new WorksheetImpl(book, -1, true)).new SheetCopier();
        sheet.getWorksheet().resetSheet();
        sheet.getWorksheet().setSheetType((short) 3);
        return sheet;
    }

    /**
     * Sheet-level defined names are copied before the sheet body. When inserting, the calc chain
     * is cleared and rebuilt from the source book.
     */
    public void copyFrom(WorksheetImpl ws, boolean insertSheet) {
        CopyContext copyContext = new CopyContext();
        this.book.definedNames.copySheetNames(ws, this, null);
        String sheetName = this.name;
        // copy() overwrites the name, so it was saved above and is put back after.
        this.copy(ws, copyContext);
        this.name = sheetName;
        this.book.refreshAreas();
        if (insertSheet) {
            this.book.getCalcChain().clear();
            Workbook sourceBook = ws.book;
            // The array is sized by the source book and indexed by source sheet number. Only the
            // source sheet's slot is filled and the rest stay null.
            WorksheetImpl[] workSheets = new WorksheetImpl[sourceBook.getSheetCount()];
            workSheets[ws.getSheetNumber()] = this;
            this.book.getCalcChain().copySheets(sourceBook, this.book, workSheets);
        }
    }

    public boolean isRowOutlineSummaryBeforeDetail() {
        return rowLayout.summaryBeforeDetail;
    }

    public boolean isColOutlineSummaryBeforeDetail() {
        return colLayout.summaryBeforeDetail;
    }

    CellLayout createCellLayout(Area areaRef) {
        CellLayout cellInfo = new CellLayout(this, areaRef);
        cellInfo.setParent(this.getDefaultLayout());
        // Callers use the returned instance, which comes from the index rather than necessarily
        // being the one built here.
        return cellAreaIndex.intern(cellInfo);
    }

    public CellLayout getCellLayout(Area areaRef) {
        return cellAreaIndex.lookup(areaRef.getKey());
    }

    CellLayout findCellLayout(Area areaRef) {
        CellLayout cellFormat = cellAreaIndex.lookup(areaRef.getKey());
        // Falls back to the sheet default, unlike getCellLayout, which can return null.
        return (cellFormat != null) ? cellFormat : this.getDefaultLayout();
    }

    void setDirtyFlag(boolean flag, Offset offset) {
        this.dirty = flag;
    }

    public MergeArea getMergeArea(int index){
        return mergeAreas.getArea(index);
    }

    /**
     * Removes a MergeArea
     * @param range
     */
    public void removeMergeArea(MergeArea range) {
        this.mergeAreas.remove(range);
    }

    /**
     * Finds the merged area at specified row and column
     * @param row
     * @param column
     * @return merged area, or null, if no merged area found at the specified cell position
     */
    public MergeArea findMergeArea(int row, int column) {
        int index = -1;
        // Searches from the last area to the first, so when areas overlap the most recently added
        // one is returned.
        for (int i = this.getMergeAreaCount(); i > 0; i--) {
            MergeArea range = this.getMergeArea(i - 1);
            if (range.contains(row, column)) {
                return range;
            }
        }
        return null;
    }

    /**
     * Adds a MergeArea
     * @param mergeArea
     */
    public void addMergeArea(MergeArea mergeArea) {
        this.mergeAreas.add((Object) mergeArea);
    }

    /**
     * Clears cells of the specified ranges.
     * @param ranges
     */
    public void clearRanges(CellRange[] ranges) {
        for (int i=0; i<ranges.length; i++){
            this.clearRange2(ranges[i]);
        }
    }

    /**
     * Clears a range
     * @param range
     */
    public void clearRange2(CellRange range){
        this.clearRangeCells(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    /**
     * Clears the range cells and clips the merged areas that overlap the range.
     *
     * @param firstRow cell range first row index
     * @param firstCol cell range first column index
     * @param lastRow cell range last row index
     * @param lastCol cell range last column index
     */
    public void clearRangeCells(int firstRow, int firstCol, int lastRow, int lastCol) {
        this.clearRowRange(firstRow, lastRow, false, true);
        //clear merge areas
        for (int i = this.getMergeAreaCount() - 1; i >= 0; i--) {
            MergeArea mergeArea = this.getMergeArea(i);
            if (mergeArea.intersects(firstRow, firstCol, lastRow, lastCol)) {
                mergeArea.clip(firstRow, firstCol, lastRow, lastCol);
            }
        }
        // Clipping can leave an area with no cells or no ranges. Such areas are removed and
        // disposed here.
        this.removeEmptyMerges();
    }

    /**
     * Removes the merged areas that are left empty.
     */
    public void removeEmptyMerges() {
        // Walked from the end so that removing an entry does not shift the ones still to be
        // checked.
        for (int i = this.getMergeAreaCount() - 1; i >= 0; i--) {
            MergeArea ma = this.getMergeArea(i);
            if (ma.getCellCount() == 0 || ma.getRangeCount() == 0) {
                this.mergeAreas.remove(ma);
                ma.dispose();
            }
        }
    }

    public void mergeRanges(MergeArea parentMergeCell, CellRange[] ranges) {
        // The target ranges are cleared first, which also clips any merged areas over them.
        this.clearRanges(ranges);
        if (parentMergeCell == null || ranges == null) {
            this.removeEmptyMerges();
            return;
        }

        // try to find matching MergeArea
        MergeArea mergeArea = null;
        // An existing area equal to parentMergeCell is reused only while it holds fewer than 432
        // cells. Otherwise parentMergeCell itself is listed as a new area.
        for (int j = 0, n = getMergeAreaCount(); j < n; j++) {
            MergeArea ma = getMergeArea(j);
            if (ma.equals(parentMergeCell) &&
                ma.getCellCount() < 432) {
                mergeArea = ma;
                break;
            }
        }
        if (mergeArea == null) {
            mergeArea = parentMergeCell;
            this.mergeAreas.add((Object) parentMergeCell);
        }

        // then add merge ranges
        RangeList cellArea = new RangeList();
        for (int j = 0; j < ranges.length; j++) {
            cellArea.add(ranges[j]);
        }
        mergeArea.addRanges(cellArea);
        this.removeEmptyMerges();
    }

    /**
     * Merges a single cell into the specified MergeArea.
     * @param mergeArea MergeArea to which cell should be merged
     * @param row
     * @param column
     */
    public void mergeCell(MergeArea mergeArea, int row, int column) {
        this.mergeAreas.add((Object) mergeArea);
        RangeList cellArea = new RangeList();
        cellArea.add(new CellRange(row, column));
        mergeArea.addRanges(cellArea);
    }

    /**
     * Retuns the number of MergeArea in this sheet.
     * @return the number of MergeArea in this sheet
     */
    public int getMergeAreaCount() {
        return this.mergeAreas.size();
    }

    public MergeArea findMergeAt(CellRange range) {
        final int n = getMergeAreaCount();

        for (int j = 0; j < n; j++) {
            MergeArea mergeArea = getMergeArea(j);
            if (mergeArea.covers(range)) {
                return mergeArea;
            }
        }
        return null;
    }

    public void setOutlineRowLevel(int level) {
        this.rowLayout.outlineLevel = level;
    }

    public void setOutlineSummaryFlag(boolean aboveFlag) {
        this.rowLayout.summaryAbove = aboveFlag;
    }

    public void setOutlineColLevel(int level) {
        this.colLayout.setOutlineLevel(level, false);
    }

    public final MergeArea.MergeList mergeAreas;
    public String hashAlgorithm;
    public byte[] salt;
    public int spinCount;
    public byte[] hashValue;
    private byte[] rawBytes;

    public PivotTable createBoundsRange() {
        return new PivotTable(this.book, this);
    }

    private FormatRef defaultFormat = new FormatRef(0);
    private ArrayList pendingEdits;
    private AutoFilterHolder autoFilterHolder;
    private ArrayList<RangeArea> rangeAreas;
    private PivotHolder pivotHolder;
    private boolean hidden2;
    private String password;
    public String codeName;
    public String displayName;
    public Integer minRow;
    public Integer minCol;

    public byte[] getSheetBytes(){
        return rawBytes;
    }

    public void setSheetBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public FormatRef getDefaultFormat() {
        return defaultFormat;
    }

    public void setDefaultFormat(FormatRef defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    public CellRule createFormatter() {
        return new CellRule();
    }

    public ArrayList getRangeList() {
        // Created on first request, so the returned list is never null.
        if (pendingEdits == null) {
            pendingEdits = new ArrayList();
        }
        return pendingEdits;
    }

    public AutoFilterHolder getAutoFilterHolder() {
        if (autoFilterHolder == null) {
            autoFilterHolder = new AutoFilterHolder(this);
        }
        return autoFilterHolder;
    }

    /**
     * Counts the number of note objects in this worksheet.
     * @return the number of note objects
     */
    public int countNotes(){
        int count = 0;
        for (int i = 0, n=getDrawingMain().getCount(); i < n; i++) {
            Shape object = getDrawingMain().getShape(i);
            if(object instanceof NoteShape && object.objectType==4){
                count++;
            }
        }
        return count;
    }

    /**
     * Retrieves the note object at the specified index, counting from the last one.
     * @param index the index of note to retrieve
     * @return the note object at the specified index
     */
    public NoteShape getNoteAt(int index) {
        // Only notes passing the same test as in countNotes count. Index 0 is the last such note:
        // with notes at drawing positions 1, 3 and 5, index 0 returns position 5 and index 2
        // returns position 1. An index at or past the count gives null.
        for (int i = getDrawingMain().getCount(); i > 0; i--) {
            Shape object = getDrawingMain().getShape(i - 1);
            if(object instanceof NoteShape && object.objectType==4){
                 if (index-- <= 0) {
                     return (NoteShape) object;
                 }
            }
        }
        return null;
    }

    /**
     * Removes all Note objects from this worksheet.
     * @throws SheetException
     */
    public void removeNotes() throws SheetException {
        // Walked from the end so that removing a shape does not shift the ones still to be
        // checked.
        for (int i = getDrawingMain().getCount(); i > 0; i--) {
            Shape object = getDrawingMain().getShape(i - 1);
            if(object instanceof NoteShape && object.objectType==4){
                getDrawingMain().removeShape(object);
            }
        }
    }

    public ArrayList<RangeArea> getRangeAreas() {
        if(rangeAreas==null){
            rangeAreas = new ArrayList<>();
        }
        return rangeAreas;
    }

    public Object getSheetVar(SheetVarType sheetVarType) {
        // Only RANGEAREA has a value. Every other type gives null.
        switch (sheetVarType) {
            case RANGEAREA:
                return this.getRangeAreas();
            default:
                break;
        }
        return null;
    }

    public PivotHolder getPivotHolder() {
        if (pivotHolder==null){
            pivotHolder = new PivotHolder(this);
        }
        return pivotHolder;
    }

    public void setHidden(boolean hidden) {
        this.hidden2 = hidden;
    }

    public boolean isHidden() {
        return hidden2;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public String getPassword(){
        return this.password;
    }
}

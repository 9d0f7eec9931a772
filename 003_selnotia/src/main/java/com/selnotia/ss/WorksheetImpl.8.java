package com.selnotia.ss;
import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import java.util.HashMap;

public class WorksheetImpl extends com.selnotia.util.MutableBase
        implements Sheet {

    public static class RangeValidator {

        /**
         * Adds the target only when it is not already fully covered. It always returns true.
         */
        protected boolean applyCopy(RangeFragment from, RangeFragment.FragmentCursor to) throws com.selnotia.util.SpreadsheetException {
            if (!from.containsRange(to.getFirstRow(), to.getFirstCol(), to.getLastRow(), to.getLastCol())) {
                from.add(to);
            }
            return true;
        }
    }

    private class ChangeNotifier extends RangeFragment.Batch {

        @Override
        protected void notifyChanged() {
            // The pending count is read before the base notification, so the sheet listener fires
            // whenever changes were pending on entry, whatever the base call leaves behind.
            boolean fp = getPendingCount() > 0;

            super.notifyChanged();

            if (fp) {
                WorksheetImpl.this.changeNotifier.fireChanged();
            }

        }
    }

    public final CellProxy.Registry boundsTable = new CellProxy.Registry();
    public String label;

    /**
     * Reorders the cells of a range by the 1-based keys in fillIndices, sorting rows when fillRows
     * is true and columns otherwise. A key's sign is ignored when it is validated and matched.
     * fillRange, fillKeys and fillOrder hold state only for the length of the call.
     */
    public void fillSeries(
            int row1, int col1, int row2, int col2, boolean fillRows, int[] fillIndices, int indexCount)
            throws com.selnotia.util.SpreadsheetException {
        // fillKeyCount is stored even when the call returns at once, so a count of zero or less
        // still replaces the previous value.
        this.fillKeyCount = indexCount;
        if (indexCount <= 0) {
            return;
        }
        checkRangeEditable(row1, col1, row2, col2);
        this.fillKeys = fillIndices;
        CellRange range = this.fillRange = new CellRange(row1, col1, row2, col2);
        this.fillByRows = fillRows;
        boolean allColumns = range.isAllColumns();
        int seriesLength = fillRows ? range.getColCount() : range.getRowCount();
        int maxIndex = 1;
        for (int i = 0; i < indexCount; i++) {
            int index = fillIndices[i];
            // Only the magnitude is checked, so -3 and 3 name the same position. Integer.MIN_VALUE
            // stays negative after negation and is rejected by the range check below.
            if (index < 0) {
                index = -index;
            }
            if (index > maxIndex) {
                maxIndex = index;
            }
            // A key must lie in 1..seriesLength. A zero key ends up here as well, because maxIndex
            // starts at 1.
            if ((index < 1) || (index > seriesLength)) {
                throwBadArgument();
            }
        }
        // For a whole-column range, the last column is cut back to the used bounds. When sorting
        // rows, it is widened so the largest key fits. For example, a largest key of 5 keeps
        // column 4 in range.
        if (allColumns) {
            CellRange bounds = new CellRange();
            getUsedBounds(bounds);
            if (fillRows) {
                if (maxIndex - 1 > bounds.getLastCol()) {
                    bounds.setLastCol(maxIndex - 1);
                }
            }
            range.setLastCol(bounds.getLastCol());
        }
        // For a whole-row range, the last row is cut back to the last row index. When sorting
        // columns, it is raised to maxIndex - 1.
        if (range.isAllRows()) {
            int last = getLastRowIndex();
            if ((!fillRows) && (maxIndex - 1 > last)) {
                last = maxIndex - 1;
            }
            range.setLastRow(last);
        }
        boolean markDirty = false;
        // Any locked cell in the range aborts the call before anything moves. So does a flagged
        // cell that is shared.
        CellIterator cursor = new CellIterator(this, range);
        if (cursor.first()) {
            do {
                if (cursor.cell.format.locked) {
                    throw new com.selnotia.util.SpreadsheetException((short) 62);
                }
                if (cursor.cell.isFlagged()) {
                    if (cursor.cell.isShared()) {
                        throw new com.selnotia.util.SpreadsheetException((short) 63);
                    }
                    if (!markDirty) {
                        // Turns the cell's offset into the same 1-based position the keys use.
                        // With fillRows, col1 = 2 and cursor.col = 4, the position is 3.
                        int index = (fillRows ? cursor.col - col1 : cursor.row - row1);
                        index++;
                        for (int i = 0; i < indexCount; i++) {
                            if (Math.abs(fillIndices[i]) == index) {
                                markDirty = true;
                                break;
                            }
                        }
                    }
                }
            } while (cursor.next());
        }
        // The book is told once, before any cell moves, if a flagged cell sits on a key position.
        if (markDirty) {
            this.book.notifyUpdate(true);
        }
        int len = range.getRowCount(),
                len2 = range.getColCount();

        int topIndex = fillRows ? len : len2;
        try {
            this.fillOrder = new int[topIndex];

            // Snapshot of one line's cells in their old order. It is taken in full before any
            // write, so a move cannot overwrite a source that is still to be read.
            Cell[] template = new Cell[topIndex];
            // Rows up to the last row are created and sized to the last column first. setCell and
            // rd.set index straight into the cell arrays and do no bounds or null checks.
            this.ensureRows(range.getLastRow());
            for (int j = range.getFirstRow(); j <= range.getLastRow(); j++) {
                RowData rowObj = this.getOrCreateRow(j);
                rowObj.ensureCapacity(range.getLastCol());
            }
            // fillOrder starts as the identity. For startIndex 3 and topIndex 4 it is {3, 4, 5,
            // 6}. mergeSortIndices then rewrites it, using the clone as the second buffer.
            int startIndex = fillRows ? range.getFirstRow() : range.getFirstCol();
            for (int i = 0; i < topIndex; i++) {
                this.fillOrder[i] = (startIndex + i);
            }
            if (topIndex > 1) {
                mergeSortIndices((int[]) this.fillOrder.clone(), this.fillOrder, 0, topIndex);
            }

            int mutURC = 0,
                    movedBlank = 0,
                    i,
                    j;
            CalcEngine ich = this.book.calcEngine;
            com.selnotia.ss.chart.ChartRefs nd = com.selnotia.ss.chart.ChartRefs.find(this, range);
            HashMap formulas = com.selnotia.ss.chart.ChartRefs.collectFormulas(this, range);
            int hAlign = ich.getAlignment();
            boolean isSingleView = ich.viewCount <= 1;
            if (fillRows) {
                for (i = range.getFirstCol(); i <= range.getLastCol(); i++) {
                    j = 0;
                    while (j < topIndex) {
                        template[j] = getCell(this.fillOrder[j], i);
                        j++;
                    }
                    j = 0;
                    // Only on the last column is a row shrunk after a blank lands in it, so the
                    // shrink sees every column of that row already written.
                    if (i < range.getLastCol()) {
                        while (j < topIndex) {
                            // Positions whose source is already in place are skipped. Nothing is
                            // moved, realigned or relocated for them.
                            if (startIndex + j != this.fillOrder[j]) {
                                Cell cell = template[j];
                                if (cell != null) {
                                    // Moving a cell with a reference count of one or less forces a
                                    // full recalc. Moving a blank forces one only when there is at
                                    // most one view, and it always triggers a blank recalc.
                                    if (cell.getRefCount() <= 1) {
                                        mutURC = 1;
                                    }
                                    cell.moveTo(startIndex + j, i);
                                    cell.setHorizontalAlignment(hAlign);
                                } else {
                                    movedBlank = 1;
                                    mutURC |= isSingleView ? 1 : 0;
                                }
                                this.setCell(startIndex + j, i, cell);
                                if (nd != null) {
                                    // Chart references and collected formulas are relocated to the
                                    // new position. A null cell is passed through as well.
                                    nd.relocate(cell, startIndex + j, i);
                                }
                                if (formulas != null) {
                                    com.selnotia.ss.chart.ChartRefs.relocateIn(formulas, cell, startIndex + j, i);
                                }
                            }
                            j++;
                        }
                    } else {
                        while (j < topIndex) {
                            if (startIndex + j != this.fillOrder[j]) {
                                Cell cell = template[j];
                                if (cell != null) {
                                    if (cell.getRefCount() <= 1) {
                                        mutURC = 1;
                                    }
                                    cell.moveTo(startIndex + j, i);
                                    cell.setHorizontalAlignment(hAlign);
                                } else {
                                    movedBlank = 1;
                                    mutURC |= isSingleView ? 1 : 0;
                                }
                                this.setCell(startIndex + j, i, cell);
                                if (cell == null) {
                                    RowData rd = this.getRow(startIndex + j);
                                    rd.shrink();
                                }
                                if (nd != null) {
                                    nd.relocate(cell, startIndex + j, i);
                                }
                                if (formulas != null) {
                                    com.selnotia.ss.chart.ChartRefs.relocateIn(formulas, cell, startIndex + j, i);
                                }
                            }
                            j++;
                        }
                    }
                }
            } else {
                for (i = range.getFirstRow(); i <= range.getLastRow(); i++) {
                    RowData rd = this.getRow(i);
                    j = 0;
                    while (j < topIndex) {
                        template[j] = rd.get(this.fillOrder[j]);
                        j++;
                    }
                    j = 0;
                    while (j < topIndex) {
                        if (startIndex + j != this.fillOrder[j]) {
                            Cell cell = template[j];
                            if (cell != null) {
                                if (cell.getRefCount() <= 1) {
                                    mutURC = 1;
                                }
                                cell.moveTo(i, startIndex + j);
                                cell.setHorizontalAlignment(hAlign);
                            } else {
                                movedBlank = 1;
                                mutURC |= isSingleView ? 1 : 0;
                            }
                            rd.set(startIndex + j, cell);
                            if (nd != null) {
                                nd.relocate(cell, i, startIndex + j);
                            }
                            if (formulas != null) {
                                com.selnotia.ss.chart.ChartRefs.relocateIn(formulas, cell, i, startIndex + j);
                            }
                        }
                        j++;
                    }
                    // In column mode, each row is shrunk once all of its cells have been written.
                    rd.shrink();
                }
            }
            // Dirty marking and recalculation run only after every line has been rewritten, so
            // they see the final layout.
            super.shrink();
            this.markDirtyCells(range.getFirstRow(), range.getLastRow(), false, true);
            if (mutURC != 0) {
                ich.recalcAll();
            }
            if (movedBlank != 0) {
                ich.recalcBlanks();
            }
        } catch (OutOfMemoryError er) {
            this.book.releaseMemory();
            throw er;
        } finally {
            this.fillRange = null;
            this.fillKeys = null;
            this.fillOrder = null;
        }
    }

    public com.selnotia.util.CharBuffer createCellView(
            Cell cell, int row, int col, com.selnotia.util.FormatContext ctx) {
        return this.book.getCalcChain().createView(cell.getAux(), book, this, row, col, ctx);
    }

    public void markDirtyCells(int top, int bottom, boolean empty, boolean bookChanged) {
        this.markCellsDirty(top, bottom, empty, bookChanged, true);
    }

    public void markDirtyRange(int top, int bottom, int kind, int flags, boolean empty, boolean bookChanged) {
        this.markRangeDirty(top, bottom, kind, flags, empty, bookChanged, true);
    }

    /**
     * Same as markDirtyRange with kind 32 and flags 3.
     */
    public void markCellsDirty(int top, int bottom, boolean empty, boolean bookChanged, boolean titleChanged) {
        this.markRangeDirty(top, bottom, 32, 3, empty, bookChanged, titleChanged);
    }

    /**
     * bookChanged widens the dirty row span. titleChanged touches the book. The change event goes
     * out only while sheetIndex is non-negative, and it covers columns 0..32767 of rows
     * top..bottom. empty adds flag 16.
     */
    public void markRangeDirty(
            int top, int bottom, int kind, int flags, boolean empty, boolean bookChanged, boolean titleChanged) {
        if (bookChanged) {
            this.extendDirtyRange(top, bottom);
        }
        if (titleChanged) {
            this.book.touch(false);
        }
        if (this.sheetIndex >= 0) {
            if (empty) {
                flags |= 16;
            }
            this.book.notifyChange(kind, flags, this.sheetIndex, top, 0, this.sheetIndex, bottom, 32767);
        }
    }  // markRangeDirty

    /**
     * Writes the range as delimited text. If strbuf is given, text goes there with LF line ends.
     * Otherwise it is encoded through the code page encoder to out with CRLF line ends. Every cell
     * position, empty or not, is followed by a separator or a line end.
     */
    public void exportText(
            int row1, int col1, int row2, int col2, boolean newLineSeparator, com.selnotia.io.ByteOutput out, com.selnotia.util.CharBuffer strbuf, short charCodePage) throws Exception {
        // A separator of 0 on the book means the default comma.
        char separator = ',';
        if (this.book.separator != 0) {
            separator = this.book.separator;
        }
        com.selnotia.util.TextBuffer sb = 
                new com.selnotia.util.TextBuffer();
        com.selnotia.util.CharEncoder charConv = 
                (strbuf != null ? null : com.selnotia.util.LocaleUtil.getEncoder(charCodePage));
        CellRange range = new CellRange(row1, col1, row2, col2);
        int length = 0;
        byte[] buffer = new byte[48];
        boolean allColumns = range.isAllColumns();
        boolean limitRows = range.isAllRows();
        // maxRow is the last stored row, capped at the range's last row.
        int maxRow = rowTable.size() - 1;
        if (maxRow > range.getLastRow()) {
            maxRow = range.getLastRow();
        }
        if (allColumns) {
            if (limitRows) {
                getUsedBounds(range);
            } else {
                // The column span is reset to 0..-1 and then widened to the widest stored row. If
                // no row in the span exists, the range stays invalid and is emptied below.
                range.setCols(0, -1);
                for (int i = range.getFirstRow(); i <= maxRow; i++) {
                    RowData rd = this.getRow(i);
                    if (rd != null) {
                        int jmaxcol = rd.getLastCol();
                        if (jmaxcol > range.getLastCol()) {
                            range.setLastCol(jmaxcol);
                        }
                    }
                }
            }
        } else if (limitRows) {
            // Last row in range 
            int i = maxRow;
            // Scans up from maxRow for the last row with a cell in the column span. The first row
            // is always kept, even when it is empty.
            while (i > range.getFirstRow()) {
                RowData rd = this.getRow(i);
                if (rd != null) {
                    Cell cell = null;
                    int j = range.getFirstCol();
                    while (j <= range.getLastCol()) {
                        cell = rd.get(j);
                        if (cell != null) {
                            break;
                        }
                        j++;
                    }
                    if (cell != null) {
                        break;
                    }
                }
                i--;
            }
            maxRow = i;
            range.setLastRow(maxRow);
        }
        // An invalid range becomes 0,0,-1,-1, so the loops emit nothing.
        if (range.isInvalid()) {
            range.set(0, 0, -1, -1);
        }
        // A negative length means the buffer is too small. Calling again with a null buffer
        // returns the size needed.
        length = charConv == null ? 0 : charConv.writeHeader(buffer, sb, 0, length);
        if (length < 0) { // buffer too small
            buffer = new byte[charConv.writeHeader(null, sb, 0, 0)];
            length = charConv.writeHeader(buffer, sb, 0, 0);
        }
        if (length > 0) {
            out.write(buffer, 0, length);
        }

        for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
            RowData rd = this.getRow(i);
            for (int j = range.getFirstCol(); j <= range.getLastCol(); j++) {
                Cell cell = (rd == null ? null : rd.get(j));

                if (cell != null) {
                    // When newLineSeparator is true the raw value is appended. Otherwise the
                    // cell's formatter text is used.
                    if (newLineSeparator) {
                        cell.appendValue((com.selnotia.util.CharBuffer) sb, this.getStringTable());
                    } else {
                        cell.format.formatter.formatTo(this.getStringTable(), cell, sb);
                    }
                    // double every embedded quote
                    int idx = 0;
                    // Each quote gets a second quote inserted after it, and the search resumes
                    // past the pair. So a"b becomes a""b.
                    while (true) {
                        idx = sb.indexOf(idx, '"');
                        if (idx++ == -1) {
                            break;
                        }
                        sb.insert("\"", idx++);
                    }
                    // The field is wrapped in quotes if it holds the separator, a quote, or any
                    // character indexOfQuotable reports.
                    idx = sb.indexOf(0, separator);
                    if (idx == -1) {
                        idx = sb.indexOf(0, '"');
                    }
                    if (idx == -1) {
                        idx = sb.indexOfQuotable(0);
                    }
                    if (idx != -1) {
                        sb.insert("\"", 0);
                        sb.appendString("\"");
                    }
                    if (strbuf != null) {
                        strbuf.prepare(sb.value);
                        strbuf.appendText(sb);
                    } else {
                        int len = sb.size();
                        length = charConv.encode(buffer, sb, 0, len);
                        // The buffer is regrown the same way as for the header.
                        if (length < 0) {
                            buffer = new byte[charConv.encode(null, sb, 0, len)];
                            length = charConv.encode(buffer, sb, 0, len);
                        }
                        out.write(buffer, 0, length);
                    }
                }
                if (j == range.getLastCol()) {
                    if (strbuf != null) {
                        strbuf.appendChar((char) '\n');
                    } else {
                        sb.clear();
                        sb.appendChar('\r');
                        sb.appendChar('\n');
                        length = charConv.encode(buffer, sb, 0, 2);
                        out.write(buffer, 0, length);
                    }
                } else {
                    if (strbuf != null) {
                        strbuf.appendChar(separator);
                    } else {
                        sb.clear();
                        sb.appendChar(separator);
                        length = charConv.encode(buffer, sb, 0, 1);
                        out.write(buffer, 0, length);
                    }
                }
            }
        }

    }

    /**
     * Creates three formats, plus saved and temp arrays of the same length.
     */
    private void initTables() {
        this.colInfo = new com.selnotia.util.ComplexParser(this.book.getEnvironment());

        this.formats = new CellFormat[3];
        this.savedFormats = new CellFormat[this.formats.length];
        this.tempFormats = new CellFormat[this.formats.length];
        for (int i = 0; i < this.formats.length; i++) {
            this.formats[i] = new CellFormat();
        }
    }
    public final Workbook book;
    public CellRange selection = new CellRange();
    public com.selnotia.util.TextBuffer textBuffer = new com.selnotia.util.TextBuffer();
    public com.selnotia.util.ComplexParser colInfo;
    public com.selnotia.font.Bounds formatTable = new com.selnotia.font.Bounds();
    public com.selnotia.font.Metrics charts = new com.selnotia.font.Metrics();
    CellFormat[] formats;
    CellFormat[] savedFormats;
    CellFormat[] tempFormats;
    CellRange fillRange;
    boolean fillByRows;
    int[] fillKeys;
    int[] fillOrder;
    int fillKeyCount;
    short[] cellFlags = new short[1];
    private CellRange cachedRange = new CellRange();
    private CellRange destRange = new CellRange();
    int colLimit;
    int colLimit2;
    int colIndex;
    int colOffset;
    CellHyperlinkWriter cellCache;
    int charWidth = 7;
    int defaultRowHeight = 96;
    int defaultColWidth = 96;
    private final EventsModel eventsModel = new EventsModel();
    int sheetIndex;
    boolean dirty;
    int dirtyCount;
    boolean hidden;
    short defaultFlags;
    private int cachedFlags = 255;
    short defaultStyle;
    public short sheetType;
    String name;
    String altName;
    public LayoutTable rowInfos;
    public LayoutTable colInfos;
    public RowData.RowListener rowTable = new RowData.RowListener();
    private final Cell.CellFactory cellFactory2 = new Cell.CellFactory();
    int pageNumber;
    public final ConditionalBlock.Listener changeNotifier = new ConditionalBlock.Listener();
    /**
     * Created on first use against the book's drawing group. calcContext below uses the shared
     * drawing group instead.
     */
    private com.selnotia.util.LazyRef dirtyMarkers = new com.selnotia.util.LazyRef() {

        @Override
        protected com.selnotia.util.SharedObject create() {
            com.selnotia.drawing.DrawingGroup book = WorksheetImpl.this.book.getDrawingGroup();
            StyleRef ref = new StyleRef(WorksheetImpl.this.getModel(), book);
            if (WorksheetImpl.this.isChartSheet()) {
                ref.setChartSheet(true);
            }
            book.register(ref);
            return ref;
        }

        @Override
        protected SharedConst getOwner() {
            return WorksheetImpl.this.getModel();
        }

    };
    private com.selnotia.util.LazyRef calcContext = new com.selnotia.util.LazyRef() {

        @Override
        protected com.selnotia.util.SharedObject create() {
            com.selnotia.drawing.DrawingGroup book = WorksheetImpl.this.book.getSharedDrawingGroup();
            StyleRef ref = new StyleRef(WorksheetImpl.this.getModel(), book);
            if (WorksheetImpl.this.isChartSheet()) {
                ref.setChartSheet(true);
            }
            book.register(ref);
            return ref;
        }

        @Override
        protected SharedConst getOwner() {
            return WorksheetImpl.this.getModel();
        }
    };
    private com.selnotia.util.ObjectList chartObjects = new com.selnotia.ss.chart.objects.ChartObjectList();
    private com.selnotia.util.ObjectList chartRegistry = new com.selnotia.util.ObjectList(com.selnotia.ss.pivot.FieldSet.class);
    PrintSettings dataValidation;
    private com.selnotia.util.LazyRef conditionalFormats = new com.selnotia.util.LazyRef() {

        @Override
        protected com.selnotia.util.SharedObject create() {
            return new com.selnotia.ss.paste.PasteArea(WorksheetImpl.this);
        }
    };
    private final CellRangeList cellAreaIndex;
    public final com.selnotia.util.ObjectList drawingObjects = new com.selnotia.util.ObjectList(com.selnotia.drawing.DrawingObject.class);
    public final FragmentIndex hiddenRows = new FragmentIndex();
    public final FragmentIndex hiddenCols = new FragmentIndex();
    boolean loading;

    /**
     * rowInfos and colInfos must exist before resetView, which initializes both. dataValidation is
     * created after resetView.
     */
    protected WorksheetImpl(Workbook owner, int index, boolean loading) {
        this.book = owner;
        this.cellAreaIndex = new CellRangeList();

        this.initTables();
        this.loading = loading;
        this.sheetIndex = index;
        this.altName = "";
        this.name = "";
        this.rowInfos = new LayoutTable(this, false);
        this.colInfos = new LayoutTable(this, true);
        this.resetView();
        this.dataValidation = new PrintSettings(this);
        this.notifyRecalc();
        this.notifyFormulas();
    }

    /**
     * The copy takes its book from the copy scope and carries over only the names. Layout tables
     * and other state are left to the copy process.
     */
    protected WorksheetImpl(WorksheetImpl orig, com.selnotia.util.CopyScope context) {
        super(orig, context);
        this.book = (Workbook) ((orig).book.getCopy(context));
        this.cellAreaIndex = new CellRangeList();
        this.initTables();
        this.loading = this.book.loading;
        this.name = (orig).name;
        this.altName = (orig).altName;
    }

    /**
     * Does nothing without an environment. Interruption is checked once per stored row, and only
     * when fireNotify is set. Only flagged cells are reset. With unmark, drawing shapes, format
     * sets and merge areas are refreshed too.
     */
    void refreshLayout(
            boolean unmark, boolean mark, boolean fireNotify, short changeFlags)
            throws InterruptedException {
        com.selnotia.util.Environment env = this.book.getEnvironment();
        if (env == null) {
            return;
        }
        int rowIndex, colIndex, cnt = this.getRowCount();
        for (rowIndex = 0; rowIndex < cnt; rowIndex++) {
            RowData rowObj = this.rowTable.get(rowIndex);

            if (rowObj == null) {
                continue;
            }
            if (fireNotify) {
                if (env != null) {
                    env.checkInterrupted();
                }
            }
            int cnt2 = rowObj.size();
            Cell[] cellArr = rowObj.cells;
            for (colIndex = 0; colIndex < cnt2; colIndex++) {
                Cell cellObj = cellArr[colIndex];
                if ((cellObj != null) && (cellObj.isFlagged())) {
                    cellObj.resetFlag8(unmark, mark);
                }
            }
        }

        if (unmark) {
            if (this.hasDrawing()) {
                com.selnotia.drawing.DrawingContainer drawings_sheet = getDrawingMain();
                com.selnotia.drawing.DrawingObject drawings;
                for (int i = 0; i < drawings_sheet.getCount(); i++) {
                    drawings = drawings_sheet.get(i);
                    if (drawings.shape != null) {
                        drawings.shape.applyChange(changeFlags);
                    }
                }
            }

            // Format sets are reset from the last index down.
            for (int i = this.getFormatSetCount(); i-- > 0;) {
                ConditionalBlock fs = this.getFormatSet(i);
                fs.reset();
            }

            for (int k = 0; k < this.getMergeAreaCount(); k++) {
                CellProxy mr = this.getMergeArea(k);
                mr.refresh();
            }
        }
    }

    /**
     * Marks everything the sheet still uses as used: cells, drawing shapes, row and column
     * formats, pivot styles. It then refreshes merge areas.
     */
    public void refreshAll() {
        CellIterator cursor = new CellIterator(this);
        if (cursor.first()) {
            do {
                cursor.cell.markUsed();
            } while (cursor.next());
        }

        if (this.hasDrawing()) {
            com.selnotia.drawing.DrawingContainer drawings_sheet = getDrawingMain();
            for (int i = 0; i < drawings_sheet.getCount(); i++) {
                com.selnotia.drawing.DrawingObject drawing = drawings_sheet.get(i);
                drawing.shape.markUsed();
            }
        }

        // The do-while visits the current entry after rewind before advancing, so the first entry
        // is always marked.
        this.rowInfos.rewind();
        do {
            this.rowInfos.current.getFormat().setUsed();
        } while (this.rowInfos.next());

        this.colInfos.rewind();
        do {
            this.colInfos.current.getFormat().setUsed();
        } while (this.colInfos.next());

        for (int i = 0; i < this.getPivotRangeCount(); i++) {
            com.selnotia.ss.pivot.FieldSet fs = this.getPivotRangeAt(i);
            fs.markStylesUsed();
        }

        for (int k = 0; k < this.getMergeAreaCount(); k++) {
            CellProxy mr = this.getMergeArea(k);
            mr.refresh();
        }
    }

    void resetView() {
        this.rowInfos.init(1073741823, 255, 255, true);
        this.colInfos.init(32767, 2342, 1600, false);

        // After a reset, the whole row span of the sheet is dirty.
        this.extendDirtyRange(0, 1073741823);
    }

    /**
     * Restores sheet defaults. altName is chosen before the main name. The rename touches the book
     * but does not trigger a recalc.
     */
    void resetSheet() {
        DataHolder dataHolder = this.getDataHolder();
        this.resetView();

        this.pageNumber = 0;
        this.defaultStyle = 0;
        this.dirty = false;
        this.dirtyCount = 17408;
        this.hidden = false;
        this.defaultFlags = 0;

        dataHolder.resetDefaults();

        this.dataValidation.setPaperSize(com.selnotia.util.LocaleUtil.getDefaultPaperSize(this.book.getEnvironment()));

        this.altName = this.getNextAvailableSheetName(false, true);
        this.setSheetName(this.getNextAvailableSheetName(false, false), true, false);

        for (int i = 0; i < 4; i++) {
            if (dataHolder.getPane(i).getSize() == 0) {
                dataHolder.getPane(i).setSize(0, 0);
            }
        }
    }

    public void makeBlank() {
        this.setSheetType((short) 1);
        this.getDataHolder().initBlank();
    }

    /**
     * With word false, only the base state is cleared.
     */
    private void clearAll(boolean word) {
        super.clear();
        if (word) {
            this.rowInfos.clear();
            this.colInfos.clear();
            this.resetView();
            this.getDataHolder().clear();
            this.dataValidation.clear();
            this.altName = "";
            this.name = "";
            this.chartObjects.clear();
        }
    }

    void setRow(int index, RowData content) {
        this.rowTable.set(index, content);
    }

    /**
     * The row must already exist with room for col_idx, since the row is not checked for null.
     */
    void setCell(int row_idx, int col_idx, Cell cell) {
        this.rowTable.get(row_idx).cells[col_idx] = cell;
    }

    /**
     * Grows the row table to upToIndex + 1 only when it is too short. It never shrinks.
     */
    void ensureRows(int upToIndex) {
        if (upToIndex >= this.rowTable.size()) {
            this.rowTable.setSize(upToIndex + 1, true);
        }
    }

    void ensureRowCount(int row_cnt, boolean growByFactor) {
        if (row_cnt >= this.rowTable.size()) {
            this.rowTable.setSize(row_cnt + 1, growByFactor);
        }
    }

    /**
     * Only ever raises the value, which starts at 255.
     */
    void raiseMaxIndex(int rowIndex) {
        if (rowIndex > this.cachedFlags) {
            this.cachedFlags = rowIndex;
        }
    }

    boolean isNameTaken(String name) {
        return this.getBook().getNameComparator().matches(this.name, name);
    }

    boolean isAltNameTaken(String altName) {
        return this.getBook().getNameComparator().matches(this.altName, altName);
    }

    /**
     * Nothing happens when the name is unchanged, and null is compared safely. The change event
     * needs a non-negative sheetIndex. Recalc notices need both markChanged and notify.
     */
    void setSheetName(String name, boolean markChanged, boolean notify) {
        if ((this.name == null) != (name == null) || (name != null && !name.equals(this.name))) {
            this.name = name;
            if (markChanged) {
                this.book.touch(false);
                if (this.sheetIndex >= 0) {
                    this.book.notifyChange(4, 32, this.sheetIndex, 1073741823, 32767, this.sheetIndex, -2, -2);
                }
                if (notify) {
                    this.notifyRecalc();
                    this.notifyFormulas();
                }
            }
        }
    }  // setSheetName

    public class SheetCopier extends com.selnotia.util.MutableHandle {

        public final WorksheetImpl getSheet() {
            return WorksheetImpl.this;
        }

        @Override
        public Mutable createInstance(com.selnotia.util.CopyScope ctx) {
            WorksheetImpl sheet1 = (WorksheetImpl) this.getSheet().newInstance(ctx);
            return sheet1.new SheetCopier(this, ctx);
        }

        @Override
        public void copyInto(Const copyFrom, com.selnotia.util.CopyScope ctx) {
            CopyContext context = (CopyContext) ctx;
            SheetCopier rhs = (SheetCopier) copyFrom;
            CopyContext sheetContext = new CopyContext(this.getSheet(), rhs.getSheet());
            // Full-copy mode carries over to the per-sheet copy context.
            if (context.isFullCopy()) {
                sheetContext.setFullCopy();
            }

            this.getSheet().copy(
                    ((SheetCopier) copyFrom).getSheet(), sheetContext);
        }

        @Override
        public int compare(Const rhs) {
            // Returns 0 only for the same instance. Any other handle compares as different.
            return (rhs != this ? 1 : 0);
        }

        SheetCopier() {
        }

        protected SheetCopier(SheetCopier orig, com.selnotia.util.CopyScope context) {
            super(orig, context);
        }
    }
}

package com.selnotia.ss.paste;

import com.selnotia.Sheet;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.ParsedReference;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.Workbook;
import com.selnotia.util.InvalidArgumentException;

public class RangePaster implements Paster {

    /**
     * Pasting algorithm for ranges:<br>
     * For each target row the cell in the first target column is looked up<br>
     * in the first column of the source range; the first source row with a<br>
     * matching value is taken. Runs of consecutive matching rows are copied<br>
     * at once.<br>
     * Target cells that are not defined or have no match are not pasted, so<br>
     * source values should be unique and rows should follow the same order<br>
     * as in the source range, otherwise fewer rows form runs.
     */

    private final CellRange sourceRange, targetRange;
    private SheetAreas destRef, srcRef, selectionRef;

    private PasteHandler indexCache;
    private PasteInfo pasteInfo = new PasteInfo();
    private int[] matchedCols; //source row matched by each target row
    /**
     * Allocated length of matchedCols and spans. They only grow and are reused between pastes, so
     * entries past the current row count hold old values.
     */
    private int capacity;
    private int[] spans; //length of the run starting at each target row
    private int rowCount;
    private int offset; //offset of the last paste
    private ComplexCell[] cells = null;
    private int cursor;
    private String sheetName, addressName, caption;
    private boolean copyOnPaste; // copy the source column into a blank target column first
    private boolean validated;

    public RangePaster() {
        sheetName = null;
        addressName = null;
        caption = null;
        srcRef = new SheetAreas();
        destRef = new SheetAreas();
        selectionRef = new SheetAreas();
        matchedCols = null;
        this.capacity = 0;
        this.spans = null;
        sourceRange = new CellRange();
        targetRange = new CellRange();
        copyOnPaste = false;
        this.validated = false;
    }

    /**
     * Verify target range and source range, throws if they are not valid
     *
     * @param pasteInfo paste information
     * @throws InvalidArgumentException
     */
    protected void validateRanges(PasteInfo pasteInfo) throws InvalidArgumentException {
        // validated is cleared here and only setValidated sets it again.
        validated = false;
        SheetAreas src = pasteInfo.getSource();
        SheetAreas dest = pasteInfo.getTarget();
        // both ranges must be in the same workbook
        Workbook book = src.sheet == null ? null : src.sheet.book.getContext();
        if (src.sheet == null || dest.sheet == null || book == null || book != dest.sheet.book.getContext()) {
            throw new InvalidArgumentException("InvalidArgument");
        }
    }

    /**
     * attempt to paste a range of values
     *
     * @param pasteInfo paste information
     * @throws InvalidArgumentException
     */
    public void pasteRange(PasteInfo pasteInfo) throws InvalidArgumentException {
        validateRanges(pasteInfo);
        //remember current cursor, the handler may change it
        int currentCursor = cursor;
        getIndexCache().calculate(this, pasteInfo);
        cursor = currentCursor;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getCellCount() {
        return cells == null ? 0 : cells.length;
    }

    /**
     * i must be below getCellCount(); cells may be null.
     */
    public ComplexCell getCell(int i) {
        return cells[i];
    }

    public ComplexCell[] getCells() {
        return cells;
    }

    public void setCells(ComplexCell[] cells) {
        this.cells = cells;
    }

    protected final SheetAreas getSrcRef() {
        return srcRef;
    }

    protected final SheetAreas getDestRef() {
        return destRef;
    }

    protected final int getRowCount() {
        return rowCount;
    }

    protected final int setRowCount(int rowCount) {
        this.rowCount = rowCount;
        return rowCount;
    }

    protected final void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    protected final void setSheetName(String sheetname) {
        this.sheetName = sheetname;
    }

    protected PasteInfo getPasteInfo() {
        return pasteInfo;
    }

    public PasteInfo pasteCells(boolean shiftdown, boolean nullcells) {
        // Every call returns the same PasteInfo instance.
        pasteInfo.setup(this, srcRef, destRef, selectionRef, shiftdown, nullcells);
        return pasteInfo;
    }

    public PasteInfo pasteBlock(ComplexCell start, ComplexCell end, int shiftxls, boolean nullcells) {
        pasteInfo.setup(this, srcRef, start, end, shiftxls, nullcells);
        return pasteInfo;
    }

    public PasteHandler getIndexCache() {
        // The handler comes from the source sheet's book on first use and stays cached when the
        // source later changes.
        if (indexCache == null) {
            indexCache = srcRef.sheet.book.getCalcChain().createPasteHandler();
        }
        return indexCache;
    }

    protected void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * set validated flag for fast paste
     *
     * @param enalbe setting valid
     */
    protected void setValidated(boolean enalbe) {
        this.validated = enalbe;
    }

    /**
     * set souce sheet for paste
     *
     * @param sheet     source sheet
     * @param rangename range address
     * @throws InvalidArgumentException
     */
    public void setSourceSheet(Sheet sheet, String rangename) throws InvalidArgumentException {
        resolveSheetRange((WorksheetImpl) sheet, rangename, sheet.getBook().getContext().getOptions(536870912));
    }

    /**
     * resolve range for paste
     *
     * @param sheet source sheet
     * @param ref   source range
     * @param opt   workbook configuration
     * @throws InvalidArgumentException
     */
    private void resolveSheetRange(WorksheetImpl sheet, String ref, FormulaOptions opt) throws InvalidArgumentException {
        // A null or empty range leaves no source sheet and an empty sheetName, without an error.
        srcRef.sheet = null;
        this.sheetName = "";
        if (ref == null || ref.length() == 0) {
            return;
        }
        srcRef = resolveRange(sheet, ref, opt);
        // Type 1 is the only accepted reference type; any other raises error 14.
        if (srcRef.getType() != 1) {
            throw new InvalidArgumentException((short) 14);
        }
        // sheetName keeps the whole range text, not only a sheet name.
        this.sheetName = ref;
    }

    /**
     * resolve range for paste, only ranges in the same workbook are accepted.
     *
     * @param sheet source sheet
     * @param ref   source range
     * @param opt   workbook configuration
     * @throws InvalidArgumentException
     */
    SheetAreas resolveRange(WorksheetImpl sheet, String ref, FormulaOptions opt) throws InvalidArgumentException {
        ParsedReference pointREF = sheet.book.getCalcChain().parseReference(ref, sheet, 0, 0, false, opt);
        SheetAreas clipboard = new SheetAreas();
        // References that do not resolve, that have no sheet, or that point into another book all
        // raise error 7.
        if (!pointREF.resolve(clipboard) || clipboard.sheet == null || clipboard.sheet.getBook() != sheet.getBook()) {
            throw new InvalidArgumentException((short) 7);
        }
        return clipboard;
    }

    public static int findMatchingRow(CharBuffer srccol0cache, WorksheetImpl srcsheet, CellRange srcrange) {
        //Compares each cell of the header (first) row for a match,
        // NO COLUMN OFFSET in source.range
        int column = srcrange.getFirstRow();
        int lastrow = srcrange.getLastCol();
        Cell cellrec;
        // Returns an absolute sheet column, not an offset into srcrange. It returns only the first
        // match, so duplicate keys map to their leftmost column.
        for (int i = srcrange.getFirstCol(); i <= lastrow; i++) { //compare each cell
            cellrec = srcsheet.getCell(column, i);
            if ((cellrec != null) && (cellrec.hasValue())) {
                if (srccol0cache.compare(srcsheet.getBook().getContext(), cellrec.text) == 0) { //break at first match
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Paste range with rows offset.
     *
     * @param offset paste rows offset
     * @param rows   rows offset
     * @throws InvalidArgumentException
     */
    public void pasteWithRowOffsets(int offset, int[] rows) throws InvalidArgumentException {
        CellRange selection, srcrange;
        WorksheetImpl srcsheet, destsheet;

        srcrange = srcRef.getRange(0);
        srcsheet = srcRef.sheet;
        Workbook srcbook = srcsheet == null ? null : srcsheet.getBook().getContext();
        int srccol = srcrange.getFirstCol();
        int srcstartRow = srcrange.getFirstRow(); //original
        int srcendRow = srcrange.getLastRow();

        selection = selectionRef.getRange(0);
        destsheet = selectionRef.sheet;
        if (srcsheet == null || destsheet == null ||
                srcsheet.getBook().getContext() == null ||
                srcbook != selectionRef.sheet.book.getContext()
                ) {
            throw new InvalidArgumentException("InvalidArgument");
        }

        int destcol, maxcol;
        int destRowStart, destRowEnd, rowpaste_loop;

        destcol = selection.getFirstCol();
        maxcol = selection.getLastCol();
        destRowStart = selection.getFirstRow();
        destRowEnd = selection.getLastRow();
        // Source rows 10-14 with a single-row selection at row 3 give target rows 3-7.
        if (selection.isSingleRow()) { //size the target like the source range
            destRowEnd = destRowStart + srcendRow - srcstartRow;
        }

        rowpaste_loop = (destRowEnd + 1 - destRowStart); //number to paste
        // A single-column selection raises maxcol, lifting the cap applied to destcol + offset
        // below.
        if (maxcol == destcol) {
            maxcol = 1073741823;
        }

        //if destcol row is blank, then select a paste
        if (copyOnPaste) {
            int blank = 1;
            for (int row = destRowStart; row <= destRowEnd; row++) {
                if (destsheet.getCell(destcol, row) != null) {
                    blank = 0;
                    break;
                }
            }
            // Only a key column with no cells at all is filled; one present cell, even without a
            // value, prevents it.
            if (blank != 0) {
                // Here sourceRange holds destination cells and targetRange holds source cells, as
                // in the copy loop below.
                sourceRange.set(destcol, destRowStart, destcol, destRowEnd);
                targetRange.set(srccol, srcstartRow, srccol, srcendRow);
                destsheet.copyRange(sourceRange, srcsheet, targetRange, null, (short) 0, false, (short) 6, false);
            }
        }
        // Everything right of the key column in the target rows is cleared first, so rows without
        // a match end up empty.
        destsheet.clear(destcol + 1, destRowStart, maxcol, destRowEnd, false, (short) 0, (short) 7, false);

        if (rowpaste_loop > capacity) {
            this.matchedCols = new int[rowpaste_loop];
            this.spans = new int[rowpaste_loop];
            this.capacity = rowpaste_loop;
        }


        //First discover matching cells for the source column
        Cell p;
        // Both empty target cells and values missing from the source column store -1.
        for (int i = 0; i < rowpaste_loop; i++) { //compare each dest.cell 'vertically' for a match

            p = destsheet.getCell(destcol, i + destRowStart);
            if (p != null && p.hasValue()) {
                //match this cell, get the index into the source range
                matchedCols[i] = findMatchingRow(p.text, srcsheet, srcrange);
            } else {
                matchedCols[i] = -1;
            }
        }

        // A row extends the current run only when its source row is one past the previous row's.
        // Matches 5,6,7,2,3,-1,9 give spans 3,0,0,2,0,0,1: target rows 0-2 take source rows 5-7,
        // rows 3-4 take 2-3, and row 6 takes 9.
        int startrow = 0; //build spans for paste
        for (int i = 0; i < rowpaste_loop; i++) {
            if (i == startrow) {
                if (matchedCols[i] == -1) {
                    spans[startrow] = 0;
                } else {
                    spans[startrow] = 1; //good start
                }
            } else {
                if (matchedCols[i] >= 0) { //match...

                    if (matchedCols[i - 1] >= 0 && matchedCols[i] == matchedCols[i - 1] + 1) { //existing span
                        spans[startrow]++;
                        spans[i] = 0;
                    } else {
                        startrow++; //start new span at i, clearing the rows before it
                        for (; startrow < i; startrow++) {
                            spans[startrow] = 0;
                            // These matchedCols entries are cleared, but matchedCols is only read
                            // where spans is positive.
                            matchedCols[startrow] = -1;
                        }
                        spans[startrow] = 1;
                    }
                }//match..
                else {
                    //break all spans, always from startrow to i.
                    startrow++;
                    for (; startrow <= i; startrow++) {
                        spans[startrow] = 0;
                        matchedCols[startrow] = -1;
                    }
                } //reset all spans to zero
            }
        }//for rowpaste

        // With destcol 2, offset 3 and maxcol 4, destcol_loop 5 is capped to 4, and only two
        // columns, 4 and 3, are pasted.
        int colpaste_loop = offset;
        int destcol_loop = destcol + offset;
        if (destcol_loop > maxcol) {
            colpaste_loop -= (destcol_loop - maxcol);
            destcol_loop = maxcol;
        }

        while (colpaste_loop-- > 0) {
            // Walks the target rows bottom-up; j always equals destRowStart + k.
            for (int k = rowpaste_loop - 1, j = destRowEnd, loop = destRowEnd - destRowStart + 1; loop > 0; loop--, k--) {
                if (spans[k] > 0) { //check for 0
                    //copy the whole span at once
                    sourceRange.set(destcol_loop, j, destcol_loop, j + spans[k] - 1);
                    // rows[n] is the source column for target column destcol + 1 + n.
                    targetRange.set(rows[colpaste_loop], matchedCols[k], rows[colpaste_loop], matchedCols[k] + spans[k] - 1);
                    destsheet.copyRange(sourceRange, srcsheet, targetRange, null, (short) 0, false, (short) 6, false);
                }
                j--;
            }
            destcol_loop--;
        }
        if (destcol_loop > maxcol) {
            throw new InvalidArgumentException("PasteOverflowsSheet");
        }
        this.offset = offset;
    }

}

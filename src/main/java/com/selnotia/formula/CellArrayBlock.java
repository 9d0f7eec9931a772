/*
 * Filters the rows of a data range against criteria and pastes the matching rows. calculate builds
 * a grid of criteria, scans the data rows, then hands the matched row numbers to the result
 * paster. Each row of the grid is one alternative whose criteria must all match, and a data row is
 * kept when any alternative matches; with the unique option, a row whose cells repeat an earlier
 * kept row is dropped. Criteria come either from two given values joined by AND or OR, or from a
 * criteria range whose first row holds headers. The criteria grid and the matched-row buffer are
 * kept between calls and only grow.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.paste.PasteHandler;
import com.selnotia.ss.paste.PasteInfo;
import com.selnotia.ss.paste.RangePaster;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.KeyComparator;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.SortedList;

public class CellArrayBlock extends Object implements PasteHandler
{
    // one row of criteria per alternative; each row ends with a cleared criterion
    private Criterion[][] criteria;
    /**
     * Number of alternative rows in use; criteria may hold more rows left from earlier calls.
     */
    private int criteriaRows;
    private int rowCapacity;
    private int colCapacity;
    private int[] matchedRows;
    private int matchedCapacity;
    /**
     * Number of valid entries at the start of matchedRows.
     */
    private int matchedCount;
    
    public void calculate(final RangePaster result, final PasteInfo context) throws InvalidArgumentException {
        final RangePaster database = context.getDatabase();
        // buildCriteria moves the database cursor to 0, so its position is saved here and set back
        // after pasting.
        final int cursor = database.getCursor();
        this.buildCriteria(context);
        this.collectMatches(context);
        result.pasteWithRowOffsets(this.matchedCount, this.matchedRows);
        database.setCursor(cursor);
    }
    
    private boolean isBlank(final ComplexCell complexCell) {
        return (complexCell == null || complexCell.isEmpty() || (complexCell.isText() && complexCell.text.isEmpty())) ? true : false;
    }
    
    private void buildCriteria(final PasteInfo context) throws InvalidArgumentException {
        context.getDatabase().setCursor(0);
        final boolean isAnd = context.isAnd();
        final SheetAreas criteriaRange = context.getCriteriaRange();
        final ComplexCell value1 = context.getValue1();
        final ComplexCell value2 = context.getValue2();
        if (context.hasValues()) {
            // The extra column holds the cleared end marker. Example: AND with both values gives 1
            // row of [value1, value2, end]; OR with both gives 2 rows, [value1, end] and [value2,
            // end].
            final int rows = isAnd ? 1 : (this.isBlank(value2) ? 1 : 2);
            final int cols = (isAnd ? (this.isBlank(value2) ? 1 : 2) : 1) + 1;
            this.ensureCapacity(context, rows, cols);
            this.criteriaRows = rows;
            // Clears the end slot in every allocated row, not only in the rows in use.
            for (int k = 0; k < this.criteria.length; ++k) {
                this.criteria[k][cols - 1].clear();
            }
            final Criterion first = this.criteria[0][0];
            first.clear();
            if (!this.isBlank(value1)) {
                first.setValueCondition(criteriaRange.sheet, value1, (short)context.getColumn(), true);
            }
            if (!this.isBlank(value2)) {
                Criterion second;
                if (isAnd) {
                    this.criteria[0][1].clear();
                    // With a blank first value, the second takes slot 0, so no cleared slot sits
                    // in front of it to end the row early.
                    second = this.criteria[0][this.isBlank(value1) ? 0 : 1];
                }
                else {
                    second = this.criteria[1][0];
                }
                second.clear();
                second.setValueCondition(criteriaRange.sheet, value2, (short)context.getColumn(), true);
            }
        }
        else {
            final SheetAreas dataRange = context.getDataRange();
            final CellRange criteriaArea = criteriaRange.getRange(0);
            final CellRange dataArea = dataRange.getRange(0);
            final WorksheetImpl criteriaSheet = criteriaRange.sheet;
            final WorksheetImpl dataSheet = dataRange.sheet;
            // The first criteria row is the header row and each row below it is one alternative,
            // so a header-only range gives zero alternatives and no data row matches.
            final int headerRow = criteriaArea.getRow1();
            final int lastRow = criteriaArea.getRow2();
            final int firstCol = criteriaArea.getCol1();
            final int lastCol = criteriaArea.getCol2();
            final int rows = lastRow - headerRow;
            final int cols = lastCol + 1 - firstCol;
            final int dataTop = dataArea.getRow1();
            final int dataLeft = dataArea.getCol1();
            // One extra column leaves room for the end marker even when every cell of a row yields
            // a criterion.
            this.ensureCapacity(context, rows, cols + 1);
            for (int row = headerRow + 1; row <= lastRow; ++row) {
                // count packs a row's criteria into slots 0..count-1, skipping empty cells; the
                // slot after them is cleared once the row is done.
                int count = 0;
                for (int col = firstCol; col <= lastCol; ++col) {
                    final Cell cell = criteriaSheet.getCell(row, col);
                    if (cell != null) {
                        final Criterion criterion = this.criteria[row - (headerRow + 1)][count];
                        boolean apply = false;
                        int column = -1;
                        final Cell header = criteriaSheet.getCell(headerRow, col);
                        if (!context.isFormulaCriteria()) {
                            // A header that is missing or not text makes the criteria column
                            // itself the data column to test; a text header is looked up in the
                            // data range with findMatchingRow.
                            if (header == null || !header.isText()) {
                                column = col;
                                apply = true;
                            }
                            else {
                                column = RangePaster.findMatchingRow(header.text, dataSheet, dataArea);
                                if (column == -1) {
                                    // An unmatched header is kept as a criterion with no cell when
                                    // the output range lies inside the data range; otherwise the
                                    // extract fails with BadExtractRange.
                                    if (dataRange.contains(context.getOutputRange())) {
                                        criterion.setCellCondition(criteriaSheet, (Cell)null, (short)col);
                                        ++count;
                                        continue;
                                    }
                                    throw new InvalidArgumentException("BadExtractRange");
                                }
                                else {
                                    apply = true;
                                }
                            }
                        }
                        else if (header == null || !header.isText() || (column = RangePaster.findMatchingRow(header.text, dataSheet, dataArea)) == -1) {
                            // Formula criteria with no usable header: an unflagged cell adds a
                            // blank condition when it is text, a zero number or boolean, or an
                            // error, unless the sheet uses lotusEvaluation; other unflagged cells
                            // add nothing.
                            if (!cell.isFlagged()) {
                                if (!dataSheet.lotusEvaluation && (cell.isText() || (((cell.isNumber() || cell.isBoolean()) && cell.value == 0.0) || cell.isError()))) {
                                    criterion.clear();
                                    criterion.setBlankCondition();
                                    ++count;
                                }
                                continue;
                            }
                            apply = true;
                        }
                        else if (cell.isFlagged() && dataSheet.lotusEvaluation) {
                            apply = true;
                        }
                        // A flagged cell with apply set becomes a formula condition, parsed at the
                        // first data row below the header and the data range's left column. Any
                        // other text, number, boolean or error cell becomes a value condition on
                        // its column.
                        if (apply && cell.isFlagged()) {
                            criterion.clear();
                            final FormulaOptions options = dataSheet.book.getContext().getOptions(536870912);
                            final CharBuffer view = criteriaSheet.createCellView(cell, row, col, options);
                            criterion.setFormulaCondition(dataSheet.book.getCalcChain().parseFormulaText(view, dataSheet.book, dataSheet, dataTop + 1, dataLeft, 12288, null, options), (short)column);
                            ++count;
                        }
                        else if (cell.isText() || cell.isNumber() || cell.isBoolean() || cell.isError()) {
                            criterion.setCellCondition(criteriaSheet, cell, (short)column);
                            ++count;
                        }
                    }
                }
                // Ends the row; collectMatches stops reading a row at this cleared slot.
                this.criteria[row - (headerRow + 1)][count].clear();
            }
            this.criteriaRows = rows;
        }
    }
    
    /**
     * Grows the criteria grid to at least rows by cols and keeps the existing Criterion objects.
     * It adds FormulaCriterion or Criterion instances according to the current formula-criteria
     * setting, so a reused object keeps the type it was built with. The grid never shrinks.
     */
    private void ensureCapacity(final PasteInfo context, final int rows, final int cols) {
        // New rows are built at the wider of the requested and current widths, so the widening
        // loop below only needs to handle the old rows.
        final int max = Math.max(cols, this.colCapacity);
        if (rows > this.rowCapacity) {
            final Criterion[][] grown = new Criterion[rows][];
            if (this.rowCapacity > 0) {
                System.arraycopy(this.criteria, 0, grown, 0, this.rowCapacity);
            }
            for (int i = this.rowCapacity; i < rows; ++i) {
                final Criterion[] line = new Criterion[max];
                grown[i] = line;
                for (int j = 0; j < max; ++j) {
                    if (context.isFormulaCriteria()) {
                        line[j] = new FormulaCriterion(context.getDatabase(), context.getDataRange().sheet.book.getContext().getOptions(536870912));
                    }
                    else {
                        line[j] = new Criterion(context.getDatabase(), context.getDataRange().sheet.book.getContext().getOptions(536870912));
                    }
                }
            }
            this.criteria = grown;
        }
        if (cols > this.colCapacity) {
            // rowCapacity still holds the old row count here, which keeps rows just added from
            // being rebuilt; this is why it is updated last. Example: going from 2 by 3 to 4 by 5,
            // rows 2 and 3 are made 5 wide above, and rows 0 and 1 are widened from 3 to 5 here.
            for (int k = 0; k < this.rowCapacity; ++k) {
                final Criterion[] line = new Criterion[cols];
                if (this.colCapacity > 0) {
                    System.arraycopy(this.criteria[k], 0, line, 0, this.colCapacity);
                }
                for (int l = this.colCapacity; l < cols; ++l) {
                    if (context.isFormulaCriteria()) {
                        line[l] = new FormulaCriterion(context.getDatabase(), context.getDataRange().sheet.book.getContext().getOptions(536870912));
                    }
                    else {
                        line[l] = new Criterion(context.getDatabase(), context.getDataRange().sheet.book.getContext().getOptions(536870912));
                    }
                }
                this.criteria[k] = line;
            }
            this.colCapacity = cols;
        }
        if (rows > this.rowCapacity) {
            this.rowCapacity = rows;
        }
    }
    
    private void collectMatches(final PasteInfo context) {
        final CellRange dataArea = context.getDataRange().getRange(0);
        final WorksheetImpl dataSheet = context.getDataRange().sheet;
        final int headerRow = dataArea.getRow1();
        final int lastRow = dataArea.getRow2();
        final int firstCol = dataArea.getCol1();
        final int lastCol = dataArea.getCol2();
        // Data rows are the rows below the range's first row, which is treated as a header.
        final int rows = lastRow - headerRow;
        SortedList seen = null;
        this.matchedCount = 0;
        // The row buffer is replaced only when it is too small; matchedCount marks how much of it
        // is valid.
        if (rows > this.matchedCapacity) {
            this.matchedRows = new int[rows];
            this.matchedCapacity = rows;
        }
        if (context.isUnique()) {
            // Keys are built from each matched row's cells across the data columns, so the first
            // of two equal rows is kept and later ones are dropped.
            seen = new SortedList(RowKey.class);
            seen.init(true, false, new KeyComparator(dataSheet.book.getContext().getOptions(536870912)));
        }
        for (int row = headerRow + 1; row <= lastRow; ++row) {
            boolean matched = false;
            int k = 0;
            // Alternatives are tried in order and the first that fully matches decides the row;
            // with no alternatives, no row matches.
            while (!matched && k < this.criteriaRows) {
                matched = true;
                final Criterion[] line = this.criteria[k];
                int index = 0;
                // All criteria of a row must match; they are read until a criterion reports column
                // -1.
                while (matched && line[index].getColumn() != -1) {
                    matched = line[index].matches(row, firstCol, dataSheet);
                    ++index;
                }
                if (!matched) {
                    ++k;
                }
                else {
                    boolean add = true;
                    if (seen != null) {
                        final RowKey key = new RowKey(context.getDataRange().sheet, row, firstCol, lastCol);
                        if (seen.indexOf(key) == -1) {
                            seen.insert(key);
                        }
                        else {
                            add = false;
                        }
                    }
                    if (add) {
                        this.matchedRows[this.matchedCount++] = row;
                        break;
                    }
                    // A duplicate row is not tried against later alternatives, since its key is
                    // the same whichever alternative matches.
                    break;
                }
            }
        }
    }
}

/*
 * Extends the range paster so that, once setup supplies an evaluator, pasteWithRowOffsets computes
 * statistics over one column of the selected rows instead of pasting. The column is picked by a
 * 1-based number or by text matched through findMatchingRow. Counts, extremes, sums, sum of
 * squares and product then accumulate in the fields, and the first error lands in the result
 * operand. Without setup, pasting behaves as in the base class.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.paste.RangePaster;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.InvalidArgumentException;

public class RangeStatistics extends RangePaster
{
    double count;
    double numericCount;
    double nonBlankCount;
    double max;
    double min;
    double sum;
    double total;
    double sumSquares;
    double product;
    double argCount;
    Evaluator context;
    ComplexCell cells2;
    Evaluator evaluator;
    Operand resultCell;
    Operand argRef;
    
    public RangeStatistics() {
        this.context = null;
        this.cells2 = new ComplexCell();
    }
    
    /**
     * The context stored here is not read by pasteWithRowOffsets; only setup enables statistics
     * mode.
     */
    RangeStatistics(final Evaluator context) {
        this();
        this.context = context;
    }
    
    void setup(final Evaluator evaluator, final Operand resultCell, final Operand argRef) {
        this.evaluator = evaluator;
        this.resultCell = resultCell;
        this.argRef = argRef;
    }
    
    @Override
    public void pasteWithRowOffsets(final int arrayLength, final int[] array) throws InvalidArgumentException {
        if (this.evaluator == null) {
            super.pasteWithRowOffsets(arrayLength, array);
            return;
        }
        // Every statistic is reset on each call. max and min start at the opposite extremes, so
        // the first value replaces both.
        this.argCount = arrayLength;
        this.resultCell.setNumber(0.0);
        this.count = 0.0;
        this.numericCount = 0.0;
        this.nonBlankCount = 0.0;
        this.max = -Double.MAX_VALUE;
        this.min = Double.MAX_VALUE;
        this.sum = 0.0;
        this.total = 0.0;
        this.sumSquares = 0.0;
        this.product = 1.0;
        final CellRange range = this.getSrcRef().getRange(0);
        final WorksheetImpl sheet = this.getSrcRef().sheet;
        final int firstCol = range.getFirstCol();
        final int lastCol = range.getLastCol();
        // With no column argument, the column is not scanned, and every selected row counts as
        // numeric and non-blank.
        if (this.argRef == null) {
            this.numericCount = arrayLength;
            this.nonBlankCount = arrayLength;
            return;
        }
        if (this.argRef.isNumber()) {
            final int column = (int)this.argRef.value;
            // The number is a 1-based column inside the range. For example, a range over columns 3
            // to 7 accepts 1 to 5, and 2 maps to column 4. The chosen column is stored through
            // setRowCount and read back through getRowCount.
            if (column < 1 || column > lastCol - firstCol + 1) {
                this.resultCell.setError((short)3);
                return;
            }
            this.setRowCount(column + firstCol - 1);
        }
        else if (!this.argRef.isText() || this.setRowCount(this.findMatchingRow(this.argRef.text, sheet, range)) == -1) {
            this.resultCell.setError((short)3);
            return;
        }
        final int rowCount = this.getRowCount();
        for (int j = 0; j < arrayLength; ++j) {
            final Cell cell = sheet.getCell(array[j], rowCount);
            if (cell != null) {
                // cells2 holds a copy of the first selected row's cell, or is cleared when that
                // row has no cell.
                if (j == 0) {
                    this.cells2.setFromCell(cell);
                }
                if (cell.isNumber()) {
                    // count and total cover only numbers. numericCount also covers booleans and
                    // text when countLogicals is set. sum adds booleans as 1 or 0. For example, 2,
                    // TRUE and "x" give count 1, nonBlankCount 3, sum 3, total 2, min 0, max 2 and
                    // product 0.
                    final double value = cell.value;
                    ++this.count;
                    ++this.numericCount;
                    ++this.nonBlankCount;
                    if (value > this.max) {
                        this.max = value;
                    }
                    if (value < this.min) {
                        this.min = value;
                    }
                    this.sum += value;
                    this.total += value;
                    this.sumSquares += value * value;
                    this.product *= value;
                }
                else if (cell.isBoolean()) {
                    ++this.nonBlankCount;
                    final double boolValue = cell.getBoolean() ? 1.0 : 0.0;
                    if (boolValue > this.max) {
                        this.max = boolValue;
                    }
                    if (boolValue < this.min) {
                        this.min = boolValue;
                    }
                    if (this.evaluator.countLogicals) {
                        ++this.numericCount;
                    }
                    this.sum += boolValue;
                    this.product *= boolValue;
                }
                else if (cell.isText()) {
                    ++this.nonBlankCount;
                    if (0.0 > this.max) {
                        this.max = 0.0;
                    }
                    if (0.0 < this.min) {
                        this.min = 0.0;
                    }
                    if (this.evaluator.countLogicals) {
                        ++this.numericCount;
                    }
                    // Any text in the column forces the product to zero.
                    this.product = 0.0;
                }
                else {
                    if (!cell.isError()) {
                        continue;
                    }
                    ++this.nonBlankCount;
                    // Only the first error code met is kept in the result.
                    if (this.resultCell.isError()) {
                        continue;
                    }
                    this.resultCell.setError(cell.getErrorCode());
                }
            }
            else if (j == 0) {
                this.cells2.clear();
            }
        }
    }
    
    /**
     * saveFirst writes the destination reference to the sink, and saveLast writes the source
     * reference, each after resetting one stored name.
     */
    public void saveFirst(final SheetAreas sink) {
        this.setAddressName("");
        this.getDestRef().writeTo(sink);
    }
    
    public void saveLast(final SheetAreas sink) {
        this.setSheetName("");
        this.getSrcRef().writeTo(sink);
    }
}

/*
 * Single-cell reference token that holds a row and column, each absolute or an offset from the
 * formula's cell, plus an optional sheet range. emit adds the evaluating cell's row and column to
 * the relative parts and pushes a reference operand, resolving it to a value when valueOnly is
 * set. unparse and write render the same fields as text and as binary.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.ss.WorksheetImpl;

/**
 * A reference to one cell, on the formula's own sheet or, with a sheet range, on other sheets
 * or in another book. A relative row or column holds the offset from the formula's cell.
 */
public class RefNode extends ParseNode {
    public int row;
    public int col;
    public boolean absRow;
    public boolean absCol;
    /** The cell is taken as its value, never as a reference. */
    public boolean valueOnly;

    public RefNode(short type, int id) {
        super(type, id);
        // Whether the cell is used as a value is decided from the token type alone.
        valueOnly = OpEmitter.isValueOperand(type);
    }

    public void setPosition(int row, int col, boolean absRow, boolean absCol) {
        this.row = row;
        this.col = col;
        this.absRow = absRow;
        this.absCol = absCol;
    }

    @Override
    public ParseNode copy(CopyContext context) {
        RefNode copy = new RefNode(type, location);
        copy.setPosition(row, col, absRow, absCol);
        copy.valueOnly = valueOnly;
        copy.sheetRange = copySheetRange(context);
        return copy;
    }

    @Override
    int position(int i) {
        return (i & 1) == 0 ? row : col;
    }

    @Override
    void setPosition(int i, int value) {
        if ((i & 1) == 0)
            row = value;
        else
            col = value;
    }

    @Override
    int relativeBits() {
        // Bits 0 and 2 (value 5) mark a relative row and bits 1 and 3 (value 10) a relative
        // column, matching the even and odd indexes that position and setPosition use; a fully
        // relative reference gives 15.
        return (absRow ? 0 : 5) | (absCol ? 0 : 10);
    }

    @Override
    public void setSheetRange(RefInfo info) {
        super.setSheetRange(info);
        // Type 36 becomes 58 once a sheet range is set, and code is kept equal to type.
        if (info != null && getType() == 36)
            type = code = (short) (type + 22);
    }

    /** Row of the cell for the formula of the cell at baseRow. */
    int actualRow(int baseRow) {
        // Relative rows wrap within 20 bits: an offset of -1 from row 0 gives 0xfffff, the last
        // row.
        return absRow ? row : (row + baseRow) & 0xfffff;
    }

    int actualCol(int baseCol) {
        // Columns wrap the same way within 14 bits, 0 to 16383.
        return absCol ? col : (col + baseCol) & 0x3fff;
    }

    @Override
    public void emit(Evaluator eval) throws InterruptedException {
        eval.location = location;
        Operand x = eval.allocFrame();
        WorksheetImpl target = eval.sheet;
        RefInfo info = sheetRange;
        if (info != null) {
            target = info.getSheet();
            if (target == null) {
                // A sheet range whose first sheet cannot be found yields error 4 instead of a
                // reference.
                x.setError((short) 4);
                return;
            }
        }
        x.setReference(target, actualRow(eval.row), actualCol(eval.col), actualRow(eval.row), actualCol(eval.col));
        // The operand keeps a last sheet only when the span covers more than one sheet.
        if (info != null && info.lastSheet > info.firstSheet)
            x.lastSheet = info.lastSheet;
        if (valueOnly)
            x.resolve(eval);
    }

    @Override
    public void unparse(Unparser u) {
        com.selnotia.util.CharBuffer text = u.push();
        if (sheetRange != null)
            u.appendSheets(text, sheetRange);
        u.appendCell(text, row, col, !absRow, !absCol);
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(type);
        if (sheetRange != null)
            writer.writeWord(writer.sheetIndexOf(sheetRange));
        writer.writeCellAddress(row, col, !absRow, !absCol);
    }
}

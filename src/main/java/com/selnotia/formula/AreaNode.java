/*
 * Describes a rectangular cell reference inside a parsed formula, with each corner part stored as
 * absolute or relative. emit turns it into a reference operand, unparse turns it into text, and
 * write turns it into binary form. position and setPosition expose the four coordinates by index
 * (0 row1, 1 col1, 2 row2, 3 col2). The relative bit for index i is 1 << i, so shared code can
 * move every relative part in one loop.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.ss.WorksheetImpl;

/**
 * A reference to a block of cells, on the formula's own sheet or, with a sheet range, on other
 * sheets or in another book. Relative parts hold offsets from the formula's cell.
 */
public class AreaNode extends ParseNode {
    public int row1;
    public short col1;
    public int row2;
    public short col2;
    /** Bits 1, 2, 4 and 8: first row, first column, last row and last column are relative. */
    int relative;

    public AreaNode(short type, int id) {
        super(type, id);
    }

    public AreaNode(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, short type, int id) {
        super(type, id);
        setArea(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative);
    }

    public void setArea(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative) {
        // Columns are kept as short. Values above Short.MAX_VALUE wrap on the cast.
        this.row1 = row1;
        this.col1 = (short) col1;
        this.row2 = row2;
        this.col2 = (short) col2;
        // Packs the four flags in the same order as position indexes. For example, A$1:$B2 with
        // row1 and col2 absolute gives 2 | 4 = 6.
        relative = (row1Relative ? 1 : 0) | (col1Relative ? 2 : 0) | (row2Relative ? 4 : 0) | (col2Relative ? 8 : 0);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        AreaNode copy = new AreaNode(type, location);
        copy.row1 = row1;
        copy.col1 = col1;
        copy.row2 = row2;
        copy.col2 = col2;
        copy.relative = relative;
        // The copy keeps the type and location, and copySheetRange(context) supplies its sheet
        // range.
        copy.sheetRange = copySheetRange(context);
        return copy;
    }

    @Override
    int position(int i) {
        switch (i) {
        case 0:
            return row1;
        case 1:
            return col1;
        case 2:
            return row2;
        default:
            return col2;
        }
    }

    @Override
    void setPosition(int i, int value) {
        switch (i) {
        case 0:
            row1 = value;
            break;
        case 1:
            col1 = (short) value;
            break;
        case 2:
            row2 = value;
            break;
        default:
            col2 = (short) value;
            break;
        }
    }

    @Override
    int relativeBits() {
        return relative;
    }

    @Override
    public void setSheetRange(RefInfo info) {
        super.setSheetRange(info);
        // When a sheet range is attached to a type-37 token, the token is renumbered by adding 22,
        // and code is kept equal to type.
        if (info != null && getType() == 37)
            type = code = (short) (type + 22);
    }

    @Override
    public void emit(Evaluator eval) {
        eval.location = location;
        Operand x = eval.allocFrame();
        WorksheetImpl target = eval.sheet;
        RefInfo info = sheetRange;
        // With a sheet range, the reference points at that range's sheet. If that sheet is gone,
        // the frame gets error code 4 and no reference.
        if (info != null) {
            target = info.getSheet();
            if (target == null) {
                x.setError((short) 4);
                return;
            }
        }
        // A relative part is an offset added to the evaluating cell and wrapped into range: rows
        // to 20 bits (0 to 1048575), columns to 14 bits (0 to 16383). For example, offset -1 at
        // row 0 gives -1 & 0xfffff = 1048575, the last row.
        int r1 = (relative & 1) != 0 ? (row1 + eval.row) & 0xfffff : row1;
        int c1 = (relative & 2) != 0 ? (col1 + eval.col) & 0x3fff : col1;
        int r2 = (relative & 4) != 0 ? (row2 + eval.row) & 0xfffff : row2;
        int c2 = (relative & 8) != 0 ? (col2 + eval.col) & 0x3fff : col2;
        x.setReference(target, r1, c1, r2, c2);
        // A range over more than one sheet records its last sheet on the operand. Otherwise, a
        // token of class 0x60 has ensureGrid called on its operand.
        if (info != null && info.lastSheet > info.firstSheet)
            x.lastSheet = info.lastSheet;
        else if (getTokenClass() == 0x60)
            x.ensureGrid();
    }

    @Override
    public void unparse(Unparser u) {
        com.selnotia.util.CharBuffer text = u.push();
        // Sheet names come first when there is a sheet range, then both corners with ':' between
        // them. Each corner is told which of its parts are relative.
        if (sheetRange != null)
            u.appendSheets(text, sheetRange);
        u.appendCell(text, row1, col1, (relative & 1) != 0, (relative & 2) != 0);
        text.append(':');
        u.appendCell(text, row2, col2, (relative & 4) != 0, (relative & 8) != 0);
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(type);
        if (sheetRange != null)
            writer.writeWord(writer.sheetIndexOf(sheetRange));
        // The sheet index is written only when a sheet range exists. The relative bits travel with
        // the address.
        writer.writeAreaAddress(row1, col1, row2, col2, relative);
    }
}

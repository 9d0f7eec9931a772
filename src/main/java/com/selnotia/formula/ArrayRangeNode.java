/*
 * Marks the block that an array formula fills. It stores the corners by index like other
 * references, so shared code can move them.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * First token of an array formula (token 1): the block of cells the formula fills. The tokens
 * after it are evaluated with references taken as arrays.
 */
public class ArrayRangeNode extends ParseNode {
    public int firstRow, lastRow, firstCol, lastCol;

    public ArrayRangeNode(int firstRow, int firstCol, int lastRow, int lastCol, int id) {
        super((short) 1, id);
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
        // Tag 1 marks this node as the array anchor.
        this.tag = 1;
    }

    @Override
    public ParseNode copy(CopyContext context) {
        return new ArrayRangeNode(firstRow, firstCol, lastRow, lastCol, location);
    }

    @Override
    int position(int i) {
        switch (i) {
        case 0:
            return firstRow;
        case 1:
            return firstCol;
        case 2:
            return lastRow;
        default:
            return lastCol;
        }
    }

    @Override
    void setPosition(int i, int value) {
        switch (i) {
        case 0:
            firstRow = value;
            break;
        case 1:
            firstCol = value;
            break;
        case 2:
            lastRow = value;
            break;
        default:
            lastCol = value;
            break;
        }
    }

    @Override
    public boolean equalsNode(ParseNode other) {
        // Compares corners through position, so any node answering the same four indexes counts as
        // equal.
        return other instanceof ArrayRangeNode && firstRow == other.position(0) && firstCol == other.position(1)
                && lastRow == other.position(2) && lastCol == other.position(3);
    }

    @Override
    public void emit(Evaluator eval) {
        eval.location = location;
        // Sets arrayMode before the formula's other tokens run, so they see their references as
        // arrays.
        eval.arrayMode = true;
    }

    @Override
    public void unparse(Unparser u) {
        // The anchor has no text of its own: the caller puts the formula's text in braces.
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(1);
        // Only the first row and first column are written. Modes 2 and 5 write the row in two
        // bytes, and other modes write it in four.
        if (writer.mode == 2 || writer.mode == 5)
            writer.writeWord(firstRow);
        else
            writer.writeInt(firstRow);
        writer.writeWord(firstCol);
    }
}

/*
 * Data-table input token that stores its block as an absolute area and copies itself with the same
 * corners. It unparses as the area text wrapped in TABLE( ) and writes only its top-left corner
 * after the token byte.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

/**
 * The token of a what-if data table (token 2): the block of input cells the table varies. It
 * evaluates to a reference to that block.
 */
public class RangeNode extends AreaNode {

    public RangeNode(int row1, int col1, int row2, int col2, int id) {
        super((short) 2, id);
        setArea(row1, col1, row2, col2, false, false, false, false);
    }

    @Override
    public ParseNode copy(CopyContext context) {
        return new RangeNode(row1, col1, row2, col2, location);
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public void unparse(Unparser u) {
        super.unparse(u);
        com.selnotia.util.CharBuffer text = u.buffers[u.top];
        text.insert("TABLE(", 0);
        text.append(')');
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(2);
        // Modes 2 and 5 write the row as a word and every other mode writes it as an int, while
        // the column is always a word.
        if (writer.mode == 2 || writer.mode == 5)
            writer.writeWord(row1);
        else
            writer.writeInt(row1);
        writer.writeWord(col1);
    }
}

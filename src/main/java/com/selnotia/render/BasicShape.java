/*
 * Builds a drawn shape from records: both constructors make a CellModel of type 1 and record the
 * shape kind, which initialize and label then consult. initialize lets CellModel assign or reserve
 * the shape id, then turns the line flag off for a text box. label chooses a name by kind and
 * numbers it with the index.
 */
package com.selnotia.render;

import com.selnotia.util.ContentSource;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;

/**
 * A shape of a drawing read from records that draws itself: a rectangle (kind 0), an ellipse (1),
 * a line or connector (2), a text box (3), a freeform (9) or another auto shape (19).
 */
public class BasicShape extends CellModel {

    BasicShape(Workbook book, Anchor anchor, short kind) {
        super(book, anchor, (short) 1);
        this.kind = kind;
    }

    BasicShape(Workbook book, int id, ShapeGroup group, short kind, ContentSource src) {
        super(book, id, group, (short) 1, false);
        this.kind = kind;
    }

    /**
     * kind comes over through the CellModel copy constructor, which takes it from orig.
     */
    protected BasicShape(BasicShape orig, CopyContext info) {
        super(orig, info);
    }

    @Override
    protected Mutable createCopy(CopyContext info) {
        return new BasicShape(this, info);
    }

    /** gives a new shape its id and what its kind starts with: a text box draws no line */
    @Override
    public void initialize() {
        super.initialize();
        // Property 508 is the flag hasLine checks before falling back on the type, so setting it
        // false makes a text box report no line.
        if (kind == 3)
            putBool((short) 508, false);
    }

    @Override
    public String label(int index) {
        String name;
        switch (kind) {
            case 0:
                name = "Rectangle";
                break;
            case 1:
                name = "Oval";
                break;
            case 2:
                name = "Line";
                break;
            case 3:
                name = "TextBox";
                break;
            case 9:
                name = "Freeform";
                break;
            default:
                name = "AutoShape";
                break;
        }
        return Messages.format(name + " %1", Integer.toString(index));
    }
}

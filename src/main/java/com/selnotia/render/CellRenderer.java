/*
 * Paints drawing cells of a sheet as shapes with their text. The painter calls draw() for each
 * view, which strokes and fills the outline from the cell's kind and bounds, then adds the text
 * for all kinds but 2. prepareSelection() grows a selected view's extent downwards so that it
 * covers every line of its text.
 */
package com.selnotia.render;

import java.awt.Graphics2D;

/**
 * Paints the basic shapes of a sheet's drawing: rectangles, ellipses, lines and text boxes, filled
 * and outlined with their style, with their text inside.
 */
public class CellRenderer extends CellPainter {

    public CellRenderer(SheetView sheet) {
        super(sheet);
    }

    @Override
    protected void draw(CanvasContext dc, Graphics2D g, CellView view) {
        int kind = view.getCell().kind;
        // Kind 2 is painted with the last argument false and gets no text; every other kind passes
        // true and is followed by its text.
        paintOutline(g, view, outlineOf(kind, view.getBounds()), kind != 2);
        if (kind != 2)
            paintText(dc, g, view);
    }

    /** a selected text box measures its lines: the extent is as high as its text needs */
    @Override
    public void prepareSelection(CanvasContext dc, CellView view) {
        super.prepareSelection(dc, view);
        String text = view.getCell().getText();
        if (text == null || dc.getAwtGraphics() == null)
            return;
        // CRLF is tried first so that it counts as one break. String.split drops trailing empty
        // strings, so "a\n\n" counts as one line, and an empty text still counts as one.
        int lines = text.split("\r\n|\r|\n").length;
        // Each line takes ascent plus descent, and 8 is added. For example, 3 lines with ascent 12
        // and descent 4 give 3 * 16 + 8 = 56.
        int height = lines * (dc.getAscent() + dc.getDescent()) + 8;
        // The extent only ever grows here; a text shorter than the current height leaves it
        // unchanged.
        if (height > view.extent.height())
            view.extent.bottom = view.extent.top + height;
    }
}

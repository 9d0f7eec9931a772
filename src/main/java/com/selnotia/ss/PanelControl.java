/*
 * Ties a control shape to the panel that shows it and the painter it is drawn with. getBounds asks
 * the sheet view for the grid painter of the current pane, takes the pixel box of the anchor's
 * cells, and trims it by the anchor's offsets. An anchor without cells, or cells the pane does not
 * show, gives an empty rectangle.
 */
package com.selnotia.ss;

import com.selnotia.drawing.DrawingObject;
import com.selnotia.drawing.ObjectData;
import com.selnotia.font.Painter;
import com.selnotia.font.Rect;
import com.selnotia.graphics.Box;

/**
 * A control of a sheet as a panel shows it: the control, the panel, the sheet view that paints its
 * panes, and the canvas it is painted on; its bounds are the pixels of the control's anchor in the
 * current pane.
 */
public class PanelControl {

    public final ControlShape shape;
    public final WorkbookSheet painters;
    public final Painter canvas;
    private final SheetPanes panel;

    public PanelControl(ControlShape shape, SheetPanes panel, Painter canvas)
    {
        this.shape = shape;
        this.panel = panel;
        this.painters = panel.sheet;
        this.canvas = canvas;
    }

    public DrawingObject getObject()
    {
        return shape;
    }

    public SheetPanes getPanel()
    {
        return panel;
    }

    /**
     * the pixels the control covers in the current pane: the box of the cells of its anchor, moved
     * in by its offsets (1/1024 of the column width, 1/256 of the row height); empty when they are
     * not shown
     */
    public Rect getBounds()
    {
        Rect bounds = new Rect();
        ObjectData a = shape.getAnchor();
        // The pane is the one the layout marks as current, so the bounds of a control in another
        // pane come out empty or wrong until that pane is current.
        GridPainter pane = painters.acquirePane(painters.getLayout().getPaneIndex(), 123);
        Box box = new Box();
        // A failed lookup returns the rectangle as made, before any edges are set.
        if (a == null || pane == null || !pane.getCellBox(a.getFirstRow(), a.getFirstColumn(), a.getLastRow(), a.getLastColumn(), box, true, true))
            return bounds;
        // Example: a first column 80 px wide with offset 512 moves the left edge 80*512/1024 = 40
        // px in from the column's left side.
        int left = box.left + pane.colSizes.getSize(a.getFirstColumn()) * a.getFirstColumnOffset() / 1024;
        int top = box.top + pane.rowSizes.getSize(a.getFirstRow()) * a.getFirstRowOffset() / 256;
        // The last cell is trimmed by the part past its offset. A last column 80 px wide with
        // offset 256 pulls the right edge in by 80*768/1024 = 60 px.
        int right = box.right - pane.colSizes.getSize(a.getLastColumn()) * (1024 - a.getLastColumnOffset()) / 1024;
        int bottom = box.bottom - pane.rowSizes.getSize(a.getLastRow()) * (256 - a.getLastRowOffset()) / 256;
        // Offsets that cross can put right before left; the edges are clamped so width and height
        // are never negative.
        bounds.setEdges(left, top, Math.max(left, right), Math.max(top, bottom));
        return bounds;
    }
}

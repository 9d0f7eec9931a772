/*
 * Paints group shapes by handing each child to its own painter. paint runs the base paint for the
 * group, whose own draw is empty, then each child's painter in the group's order. prepareSelection
 * lets the base class set the extent, then widens it to cover every child's bounds.
 */
package com.selnotia.render;

import com.selnotia.format.ShapeStyle;

import java.awt.Graphics2D;

/**
 * Paints the group shapes of a sheet's drawing: a group shows its children, each painted by its own
 * painter in the order of the group, inside the bounds of the group.
 */
public class ShapeRenderer extends CellPainter {

    public ShapeRenderer(SheetView sheet) {
        super(sheet);
    }

    /** a selected group extends over the bounds of all its children */
    @Override
    public void prepareSelection(CanvasContext dc, CellView view) {
        super.prepareSelection(dc, view);
        if (!(view instanceof GroupView))
            return;
        ShapeStyle extent = view.extent;
        // Each pass takes the union with one child's bounds; e.g. extent (0,0,10,10) and child
        // (5,5,20,8) give (0,0,20,10).
        for (CellView child : ((GroupView) view).getChildren()) {
            ShapeStyle b = child.getBounds();
            extent.setBounds(Math.min(extent.left, b.left), Math.min(extent.top, b.top),
                    Math.max(extent.right, b.right), Math.max(extent.bottom, b.bottom));
        }
    }

    /** the group itself draws nothing; its children are painted after it */
    @Override
    protected void draw(CanvasContext dc, Graphics2D g, CellView view) {
    }

    @Override
    public void paint(CanvasContext dc, CellView view) {
        super.paint(dc, view);
        // Children without a painter are skipped and draw nothing.
        if (view instanceof GroupView)
            for (CellView child : ((GroupView) view).getChildren())
                if (child.getPainter() != null)
                    child.getPainter().paint(dc, child);
    }
}

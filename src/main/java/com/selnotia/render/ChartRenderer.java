/*
 * Draws a chart view by handing the chart engine the view's size. The chart is drawn from the
 * origin, and nothing is drawn when the view has no engine.
 */
package com.selnotia.render;

import com.selnotia.format.ShapeStyle;
import com.selnotia.view.PaintEngine;

import java.awt.Graphics2D;

/**
 * Paints the charts of a sheet's drawing: the chart engine of a chart view draws the chart in the
 * bounds of the view, whose transform moves the origin to its top left corner.
 */
public class ChartRenderer extends CellPainter {

    public ChartRenderer(SheetView sheet) {
        super(sheet);
    }

    @Override
    protected void draw(CanvasContext dc, Graphics2D g, CellView view) {
        PaintEngine chart = view.getShape();
        if (chart == null)
            return;
        ShapeStyle b = view.getBounds();
        // Only the width and height of the bounds are passed; left and top are not used.
        chart.paint(dc, 0, 0, b.width(), b.height());
    }
}

/*
 * Ties a chart shape to its sheet as an entry in the sheet's object list, and lets callers read or
 * change where the chart stacks among its sibling shapes. The order is the shape's index in its
 * parent group, found by identity. Moving the chart rebuilds the tail of the group, so the other
 * shapes keep their relative order.
 */
package com.selnotia.ss;

import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.spreadsheet.ChartSource;

import java.util.ArrayList;

/**
 * The entry of a chart in the list of a sheet's objects: the chart it holds and its place in the
 * stacking order of the sheet's drawing.
 */
public class ChartHolder extends RowAccessor {

    public ChartHolder(WorksheetImpl sheet, ChartModel chart)
    {
        super(sheet, chart);
    }

    /** The entry of <code>chart</code> in the objects of the sheet that holds it. */
    public ChartHolder(ChartModel chart)
    {
        this(chart.getSheet(), chart);
    }

    public ChartModel getChart()
    {
        return (ChartModel) getShape();
    }

    public ChartModel getModel()
    {
        return getChart();
    }

    /** The chart with the book data it draws from; its root is the chart itself. */
    public ChartSource getContext()
    {
        return getChart().getChartSource();
    }

    /** The place of the chart among the shapes of its group, 0 for the bottom one; -1 outside a drawing. */
    public int getOrder()
    {
        ShapeGroup group = getShape().getParent();
        if (group == null)
            return -1;
        for (int i = 0; i < group.size(); i++) {
            if (group.get(i) == getShape())
                return i;
        }
        return -1;
    }

    /** Moves the chart to place <code>order</code> among the shapes of its group. */
    public void setOrder(int order)
    {
        Shape shape = getShape();
        ShapeGroup group = shape.getParent();
        if (group == null || order < 0 || order == getOrder())
            return;
        // Example: in [a,b,c,d], moving a to 2 takes a out, giving [b,c,d]. It then lifts d into
        // above and appends a and d, giving [b,c,a,d]. An order past the end leaves nothing above,
        // so the chart goes to the top.
        group.remove(shape);
        ArrayList<Shape> above = new ArrayList<Shape>();
        while (group.size() > order) {
            Shape next = group.get(order);
            group.remove(next);
            above.add(next);
        }
        group.add(shape);
        for (Shape next : above)
            group.add(next);
    }
}

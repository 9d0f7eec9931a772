package com.selnotia.chart;

import com.selnotia.format.Color2;

/**
 * A chart element drawn as a shape with a text, such as a title: its fill colour is the colour
 * of the shape behind the text.
 */
public class ChartShape extends SheetModel {

    public ChartShape(ChartHost host)
    {
        super(host);
    }

    /** The colour the shape is filled with. */
    public Color2 getFillColor()
    {
        return fill.getForeground();
    }
}

/*
 * Implements ObjectData over four edges in chart units: rows map to top and bottom, columns map to
 * left and right, and all four offsets are zero because the edges are already exact positions.
 */
package com.selnotia.chart;

import com.selnotia.drawing.ObjectData;

/**
 * Where a shape on a chart is anchored: its edges in chart units (1/4000 of the chart width or
 * height) and whether the shape is locked to them.
 */
public class LabelBuilder implements ObjectData {

    public boolean locked;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public LabelBuilder(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getFirstRow()
    {
        // A shape with top 500 reports first row 500, meaning 500/4000 of the chart height, not a
        // sheet row.
        return top;
    }

    public int getFirstColumn()
    {
        return left;
    }

    public int getLastRow()
    {
        return bottom;
    }

    public int getLastColumn()
    {
        return right;
    }

    /**
     * The offsets are always 0; the whole position lies in the edge values.
     */
    public int getFirstRowOffset()
    {
        return 0;
    }

    public int getFirstColumnOffset()
    {
        return 0;
    }

    public int getLastRowOffset()
    {
        return 0;
    }

    public int getLastColumnOffset()
    {
        return 0;
    }
}

/*
 * Plain settings of a chart's 3-D view, starting at rotation 20 and elevation 15 degrees, distance
 * 30, height and depth 100 percent and gap 150, with perspective on and clustering off.
 * EngineRenderer reads elevation and depth to size the depth it draws for columns and bars.
 */
package com.selnotia.chart;

/**
 * The 3-D view of a chart: rotation and elevation in degrees, perspective distance, height and
 * depth as percentages of the base, and the gap between series.
 */
public class View3D {

    public int rotation = 20;
    public int elevation = 15;
    public int distance = 30;
    public int height = 100;
    public int depth = 100;
    public int gap = 150;
    /** the height is scaled with the base instead of being fixed */
    public boolean scaled = true;
    /** the walls and floor are drawn flat, without thickness */
    public boolean flatWalls;
    private boolean perspective = true;
    private boolean clustered;

    public boolean hasPerspective()
    {
        return perspective;
    }

    public void setPerspective(boolean perspective)
    {
        this.perspective = perspective;
    }

    /** True when the series of a 3-D column chart stand side by side instead of one behind another. */
    public boolean isClustered()
    {
        return clustered;
    }

    public void setClustered(boolean clustered)
    {
        this.clustered = clustered;
    }
}

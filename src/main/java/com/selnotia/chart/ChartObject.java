/*
 * Gives a chart part access to the chart it belongs to and turns its automatic layout on or off.
 */
package com.selnotia.chart;

import com.selnotia.util.Backend;

/**
 * A part of a chart whose options a flag set tracks: the chart it belongs to, and whether it is
 * laid out automatically.
 */
public interface ChartObject extends Backend {

    ChartHost getChart();

    void setAutomatic(boolean automatic);
}

/*
 * Holds an on flag and an ordered list of formats; FormatStore.refresh adds each listed format to
 * the chart's formats.
 */
package com.selnotia.model;

import java.util.ArrayList;

/**
 * The up and down bars of a chart group and their formats, in the order they were added.
 */
public class GroupExtras {
    public boolean enabled;
    public final ArrayList<ChartFormat> styles = new ArrayList<ChartFormat>();
}

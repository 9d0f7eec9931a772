package com.selnotia.chart;

/**
 * An up or down bar of a line chart: its border and its fill.
 */
public class DropBar extends ModelBase {
}

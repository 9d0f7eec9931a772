/*
 * Holds nothing: a class with no state and an empty constructor.
 */
package com.selnotia.chart;

/**
 * The chart data a book keeps while it is read or written.
 */
public class ChartData {

    public ChartData()
    {
    }
}

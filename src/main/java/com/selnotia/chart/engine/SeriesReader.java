package com.selnotia.chart.engine;

/**
 * Where a chart's painter reads what its series show: the names, numbers and category texts, as
 * the cells the series are linked to hold them now.
 */
public interface SeriesReader {
    /** The name of series <code>series</code> (by its index in the chart data). */
    String readName(int series);

    /**
     * The numbers of link <code>type</code> of a series (1 values, 2 categories or x values, 3
     * bubble sizes); NaN where a cell holds no number, an empty array for a link without cells.
     */
    double[] readNumbers(int series, int type);

    /** The texts of the categories of a series, one per cell; empty for a series without categories. */
    String[] readCategories(int series);
}

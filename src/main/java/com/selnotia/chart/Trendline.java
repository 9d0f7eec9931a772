/*
 * Plain trendline settings, starting as a linear fit with order 2 and period 2. The line starts
 * with its automatic settings, and the legend entry is made from the index passed in. Intercept
 * and name both start automatic. setting an intercept clears autoIntercept, and a null name stands
 * for the name built from the regression and the series.
 */
package com.selnotia.chart;

/**
 * A trendline of a series: the regression (-1 linear, 0 polynomial of <code>order</code>, 1
 * exponential, 2 logarithmic, 3 power, 4 moving average over <code>period</code>), the periods it
 * reaches forward and back, the intercept, the labels shown, its name, line and legend entry.
 */
public class Trendline {

    public short regressionType = -1;
    public int order = 2;
    public int period = 2;
    public double forecast;
    public double backcast;
    public double intercept;
    public boolean showEquation;
    public boolean showRSquared;
    public final FormatState line = new FormatState();
    public final LegendEntry legendEntry;
    private boolean autoIntercept = true;
    private String name;
    private ChartSeries series;

    /** @param entryIndex the index of the trendline's entry in the legend */
    public Trendline(int entryIndex)
    {
        legendEntry = new LegendEntry(entryIndex);
        line.setAutoLine();
    }

    public boolean isAutoIntercept()
    {
        return autoIntercept;
    }

    public void setIntercept(double intercept)
    {
        this.intercept = intercept;
        // Setting any value, 0 included, turns the automatic intercept off. No method in this
        // class turns it back on.
        autoIntercept = false;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // Passing null goes back to the default name that hasDefaultName reports.
        this.name = name;
    }

    /** True when the name is the one made from the regression and the series. */
    public boolean hasDefaultName()
    {
        return name == null;
    }

    public boolean isDefault()
    {
        // Only the line is checked. Regression, periods, intercept and labels do not count.
        return line.isAutoStyle() && line.isAutoColor();
    }

    /** The series whose records hold the trend line, null when it has none of its own. */
    public ChartSeries getSeries()
    {
        return series;
    }

    public void setSeries(ChartSeries series)
    {
        this.series = series;
    }
}

/*
 * Joins a title's display flags to the shape that places it. For the chart's own settings the
 * title object is shared with the ChartModel, so both see the same text; any other host gets a
 * fresh title that starts hidden.
 */
package com.selnotia.chart;

/**
 * The settings of a chart or axis title: whether it is shown, whether it overlays the plot,
 * whether its text is the automatic one, with its place and frame.
 */
public class ChartSettings extends ChartShape {

    /** the title is drawn over the plot rather than beside it */
    public boolean overlay;
    /** the text is made by the chart (the series name, "Chart Title") rather than given */
    public boolean autoText;
    private final ChartTitle title;

    public ChartSettings(ChartHost host)
    {
        super(host);
        title = host instanceof ChartModel ? ((ChartModel)host).title : new ChartTitle(host.getDefaultFont());
    }

    public ChartTitle getTitle()
    {
        return title;
    }

    /** True when the title is shown: it has a text or takes the automatic one. */
    public boolean isEnabled()
    {
        // autoText alone is enough, so a title that has no text set still counts as shown.
        return title.isVisible() || autoText;
    }
}

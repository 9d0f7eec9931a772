/*
 * Collects, once in the constructor, the chart source of the owner and the chart, plot and palette
 * it holds, so that subclasses share them without asking the owner again. Later changes to the
 * owner's source are not seen. The new... helpers hand out fresh default objects, with text
 * starting from the chart's default font.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartConfig;
import com.selnotia.chart.ChartModel;
import com.selnotia.chart.PointFormat;
import com.selnotia.chart.RenderOptions;
import com.selnotia.graphics.Rect;
import com.selnotia.model.Palette;

/**
 * Base of the classes that write or read a chart: the chart, its plot, where its data comes from
 * and the palette its colours are resolved with.
 */
abstract class BaseWriter {

    final ChartSource source;
    final ChartModel chart;
    final ChartConfig plot;
    final Palette palette;
    /** true for the chart of a chart sheet, written inside the sheet's own records */
    final boolean embedded;

    BaseWriter(ChartOwner owner, boolean embedded)
    {
        // The source must already hold its chart, since the plot is read from it next.
        source = owner.getChartSource();
        chart = source.chart;
        plot = chart.plot;
        palette = source.palette;
        this.embedded = embedded;
    }

    /** A new empty rectangle. */
    Rect newBounds()
    {
        return new Rect();
    }

    /** The settings of a new free text of the chart. */
    PointFormat newText()
    {
        return new PointFormat(chart.getDefaultFont());
    }

    /** A new place of a chart element, placed automatically. */
    RenderOptions newPosition()
    {
        return new RenderOptions();
    }

}

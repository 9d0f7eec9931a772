package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartModel;
import com.selnotia.model.Palette;
import com.selnotia.ss.WorksheetImpl;

/**
 * A chart with what it draws from its book: the links to the cells of its series, the layout of
 * that data, the palette its colours come from and the chart options that depend on the sheet.
 */
public class ChartSource {

    public final ChartModel chart;
    public final DataLayout dataLayout;
    public final Palette palette;
    /** only the cells that are visible are plotted */
    public boolean plotVisibleOnly = true;
    /** a chart sheet's chart is sized with the window */
    public boolean sizeWithWindow;
    /** the chart sheet the chart is written in, whose drawing and window close its records; null for a chart on a sheet */
    public WorksheetImpl embeddedBook;
    private ChartBook chartBook;

    public ChartSource(ChartModel chart, Palette palette)
    {
        this.chart = chart;
        this.palette = palette;
        dataLayout = new DataLayout(chart.plot);
    }

    public boolean hasChartBook()
    {
        return chartBook != null;
    }

    public ChartBook getChartBook()
    {
        return chartBook;
    }

    /** The links of the chart to its cells, made on first use. */
    public ChartBook ensureChartBook()
    {
        if (chartBook == null)
            chartBook = new ChartBook();
        return chartBook;
    }
}

/*
 * Holds a chart with the palette and data layout it draws with, and creates on first use the
 * ChartBook of links from its series and title to cells. readValues turns one link into a
 * single-row grid, preferring the values the link keeps and otherwise reading the cells of the
 * link's area now. readNumbers builds on readValues to give one link of a series as doubles, and
 * refresh sets each series' point count from its values link. Only ensureChartBook creates the
 * chart book, so code that only reads must allow getChartBook to return null.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartModel;
import com.selnotia.chart.ChartSeries;
import com.selnotia.model.Palette;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ValueGrid;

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
    /**
     * Null until ensureChartBook runs; readNumbers and refresh then have no links to work from and
     * do nothing.
     */
    private ChartBook chartBook;

    public ChartSource(ChartModel chart, Palette palette)
    {
        this.chart = chart;
        this.palette = palette;
        // The data layout is built from the plot the chart holds when the source is constructed.
        dataLayout = new DataLayout(chart.plot);
    }

    /** The chart at the root of what the source draws. */
    public ChartModel getRoot()
    {
        return chart;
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

    /**
     * The values of <code>link</code>: those the chart keeps for it, else those of the cells its
     * formula refers to, read now, row by row, on the formula's sheet or else on
     * <code>home</code>. Null for a link without values or cells.
     */
    public ValueGrid readValues(ChartBook.DataLink link, WorksheetImpl home)
    {
        if (link.data.hasValues())
            return link.data.getValues();
        CellValue area = link.formula == null ? null : link.formula.expression;
        if (area == null)
            return null;
        WorksheetImpl sheet = area.getSheet() != null ? area.getSheet() : home;
        // Bounds are inclusive: first row 2 and last row 4 give 3 rows.
        int rows = area.getLastRow() - area.getFirstRow() + 1;
        int cols = area.getLastCol() - area.getFirstCol() + 1;
        // A missing sheet or an inverted area gives null rather than an empty grid.
        if (sheet == null || rows <= 0 || cols <= 0)
            return null;
        ValueGrid grid = new ValueGrid();
        // A single row holding every cell of the area: a 3-row, 2-column area gives 6 cells, and
        // cell (r, c) lands at index (r - firstRow) * cols + (c - firstCol).
        grid.resize(1, rows * cols);
        int n = 0;
        for (int r = area.getFirstRow(); r <= area.getLastRow(); r++) {
            for (int c = area.getFirstCol(); c <= area.getLastCol(); c++, n++) {
                Cell cell = sheet.getCell(r, c);
                // A cell the sheet does not hold keeps the grid's default cell.
                if (cell != null)
                    grid.cells[0][n].copyFrom(cell);
            }
        }
        return grid;
    }

    /**
     * The numbers of series <code>index</code> for link <code>type</code> (1 values, 2
     * categories, 3 bubble sizes) as its cells hold them now; a cell without a number gives NaN.
     */
    public double[] readNumbers(int index, int type, WorksheetImpl home)
    {
        ChartBook.SeriesLinks links = chartBook == null ? null : chartBook.getSeriesLinks(index);
        ValueGrid grid = links == null ? null : readValues(links.getLink(type), home);
        // No chart book, no links for the series, or no values all give an empty array, never
        // null.
        if (grid == null)
            return new double[0];
        ComplexCell[] cells = grid.cells[0];
        double[] values = new double[cells.length];
        for (int i = 0; i < cells.length; i++)
            values[i] = cells[i].isNumber() ? cells[i].getNumber() : Double.NaN;
        return values;
    }

    /** Gives every series of the chart as many points as its values link has cells or values. */
    public void refresh()
    {
        if (chartBook == null)
            return;
        for (int i = 0; i < chart.plot.getSeriesCount(); i++) {
            ChartSeries series = chart.plot.getSeries(i);
            // Links are looked up by the series' own index, not by its position i in the plot.
            ChartBook.SeriesLinks links = chartBook.getSeriesLinks(series.getIndex());
            if (links != null)
                series.setPointCount(links.getLink(1).getCount());
        }
    }
}

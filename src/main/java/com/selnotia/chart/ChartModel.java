/*
 * A concrete chart that owns every part. It builds the chart area, title, plot configuration and
 * plotArea group from one default font, and answers the ChartHost queries from those fields.
 * Before writing, prepare rebuilds the font list from the chart's texts and, when a font-index
 * function is set, gives every other font its index in the book's font table. getChartType derives
 * the type from the chart groups, and setType replaces the groups with a single one. Raw records
 * and XML parts carry file content the model only stores.
 */
package com.selnotia.chart;

import com.selnotia.drawing.DrawingContainer;
import com.selnotia.format.FontFormat;
import com.selnotia.graphics.Rect;
import com.selnotia.util.ObjectArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A chart: its page setup, size, chart area, title, legend and plot, the shapes drawn on it, the
 * fonts its texts use, the pivot table it shows and the records kept from the file it was read
 * from.
 */
public class ChartModel extends ChartHost {

    public final ChartInfo pageSetup = new ChartInfo();
    /** the size of the chart in twips */
    public final Rect bounds = new Rect(0, 0, 7200, 4320);
    /** the chart area */
    public final SheetModel frame;
    public final ChartTitle title;
    /** the legend */
    public final ShapeGroup plotArea;
    public final ChartConfig plot;
    /** the shapes drawn on the chart, or null */
    public DrawingContainer drawing;
    private FontFormat font;
    private final ObjectArray fonts = new ObjectArray(FontFormat.class);
    /** the index of a font in the font table of the chart's book, for the fonts texts were given */
    private java.util.function.ToIntFunction<FontFormat> fontIndex;
    /**
     * A raw list and map that callers fill and read through the getters; the model itself only
     * hands them out.
     */
    private final ArrayList rawRecords = new ArrayList();
    private final HashMap xmlParts = new HashMap();
    private String pivotName;
    private int seriesAllocation;
    /**
     * Consulted by getChartType only when the plot has no chart groups.
     */
    private short chartType;

    /** @param font the font of every text of the chart until one is given its own */
    public ChartModel(FontFormat font)
    {
        this.font = font;
        frame = new SheetModel(this);
        // ChartHost's model field must point at the chart area, since the other elements start
        // from its formats.
        model = frame;
        title = new ChartTitle(font);
        plot = new ChartConfig(font);
        plotArea = new ShapeGroup(this);
        plotArea.reset();
        plotArea.setVisible(true);
        // The default font is in the list from the start, at index 0, as prepare also keeps it.
        fonts.add(font);
    }

    @Override
    public ChartConfig getConfig()
    {
        return plot;
    }

    @Override
    public Rect getBounds()
    {
        return bounds;
    }

    @Override
    public ChartInfo getChartInfo()
    {
        return pageSetup;
    }

    @Override
    public FontFormat getDefaultFont()
    {
        return font;
    }

    /** Makes <code>f</code> the font of every text of the chart that has none of its own. */
    public void setDefaultFont(FontFormat f)
    {
        font = f;
    }

    /** Gets the chart ready to be written: the list of fonts is made anew from the texts of the chart. */
    public void prepare()
    {
        // Empties the list and refills it in a fixed order with the default font first, so index 0
        // is always the default font after prepare.
        fonts.removeRange(0, fonts.size());
        addFont(font);
        addFont(frame.font);
        addFont(title.font);
        addFont(plotArea.font);
        addFont(plot.frame.font);
        for (int g = 0; g < plot.getAxisGroupCount(); g++) {
            ChartContext group = plot.getAxisGroup(g);
            ChartAxis[] axes = { group.getXAxis(), group.getYAxis(), group.getZAxis() };
            for (ChartAxis axis : axes) {
                addFont(axis.labels.font);
                addFont(axis.title.font);
            }
        }
        for (int s = 0; s < plot.getSeriesCount(); s++)
            addFont(plot.getSeries(s).format.getLabelFrame().font);
        // Starts at 1 and skips the default font, so that font never gets a new index. With no
        // fontIndex set, the loop does nothing and existing indexes stay as they were.
        for (int i = 1; fontIndex != null && i < fonts.size(); i++) {
            FontFormat f = (FontFormat) fonts.get(i);
            if (f != font)
                f.setLegacyNewIndex(fontIndex.applyAsInt(f));
        }
    }

    /** Sets how the fonts texts were given find their index in the book's font table. */
    public void setFontIndex(java.util.function.ToIntFunction<FontFormat> fontIndex)
    {
        this.fontIndex = fontIndex;
    }

    private void addFont(FontFormat f)
    {
        // Nulls are skipped and duplicates are found by identity, so a font shared by several
        // texts appears only once.
        if (f != null && fonts.indexOfIdentity(f) < 0)
            fonts.add(f);
    }

    /** The fonts the texts of the chart use, as found by the last prepare. */
    public ObjectArray getFonts()
    {
        return fonts;
    }

    /** 0 while series are given to the axis groups automatically, 1 once the user placed them. */
    public int getSeriesAllocation()
    {
        return seriesAllocation;
    }

    public void setSeriesAllocation(int allocation)
    {
        seriesAllocation = allocation;
    }

    /**
     * The chart type (0 column, 1 line, 2 area, 4 bar, 6 pie, 7 doughnut, 8 scatter, 9 bubble,
     * 10 pie of pie, 11 radar, 13 surface): that of its chart groups, 5 (combination) when they
     * differ, the type last set while it has none.
     */
    public short getChartType()
    {
        // Groups of type 0 (column) and 1 (line) give 5, while two column groups give 0.
        ObjectArray groups = plot.getChartFormats(true);
        if (groups.size() == 0)
            return chartType;
        short type = ((ChartFormat)groups.get(0)).getChartType();
        for (int i = 1; i < groups.size(); i++) {
            if (((ChartFormat)groups.get(i)).getChartType() != type)
                return 5;
        }
        return type;
    }

    /**
     * Makes the chart one of type <code>type</code>: a single chart group of that type on the
     * primary axes takes the place of the chart groups (a pie or doughnut in one colour a slice), and, with <code>moveSeries</code>, draws
     * every series they drew. Type 5 (combination) keeps the chart groups as they are.
     * <code>threeD</code> draws the chart in 3-D.
     */
    public void setType(short type, boolean threeD, boolean moveSeries)
    {
        chartType = type;
        // Type 5 only records the type; the chart groups and the 3-D setting stay as they are.
        if (type == 5)
            return;
        plot.set3D(threeD);
        // Every group is dropped before one new group of the type is added with 0 as its second
        // argument; without moveSeries the new group starts with no series.
        plot.clearChartFormats();
        ChartFormat group = plot.addChartFormat(type, 0);
        // varyColors follows isRound of the new group.
        group.varyColors = group.isRound();
        if (moveSeries) {
            for (int i = 0; i < plot.getSeriesCount(); i++)
                group.addSeries(plot.getSeries(i));
        }
    }

    /** True while the plot area is placed automatically. */
    public boolean isAutoLayout()
    {
        return plot.frame.options.isAuto();
    }

    /** Places the plot area automatically, or where its frame says. */
    public void setAutoPlotArea(boolean auto)
    {
        plot.frame.options.setAuto(auto);
    }

    /** The number of rows of the chart data: the most points any series has. */
    public int getRowCount()
    {
        return plot.getMaxPointCount();
    }

    public boolean hasAxes()
    {
        return plot.hasAxes();
    }

    public String getPivotName()
    {
        return pivotName;
    }

    public void setPivotName(String name)
    {
        pivotName = name;
    }

    /** Sets the size of <code>target</code> to the size <code>options</code> give in chart units. */
    public void toBounds(RenderOptions options, Rect target)
    {
        // Only the width and height are set, so the target's position is left untouched.
        target.setSize(options.width, options.height);
    }

    /** Records read from the file that the model does not hold otherwise, each as it was read. */
    public ArrayList getRawRecords()
    {
        return rawRecords;
    }

    /**
     * Parts of an xlsx chart that the model does not hold otherwise (raw XML fragments and single
     * values), kept as read by the names of their elements.
     */
    public HashMap getXmlParts()
    {
        return xmlParts;
    }
}

/*
 * Base for a chart as its painter and parts see it. Subclasses supply the plot configuration,
 * bounds, page setup and default font. This class derives the rest from them: extent, renderer
 * type, data state and the conversion of twip positions into 1/4000 chart units. Styles, options,
 * title settings and the locking context are made on first access and then reused, while the
 * workbook, reader and display flags are plain settable state. getBounds must return the live
 * rectangle, because setSize and toLocal act on whatever it returns.
 */
package com.selnotia.chart;

import com.selnotia.chart.engine.SeriesReader;
import com.selnotia.format.Extent;
import com.selnotia.format.FontFormat;
import com.selnotia.graphics.Rect;
import com.selnotia.model.Palette;
import com.selnotia.ss.Workbook;
import com.selnotia.util.LockingContext;

/**
 * A chart as its painter and its parts see it: the chart area, the plot, the title settings,
 * the size of the chart and how it is to be drawn.
 */
public abstract class ChartHost {

    /** the chart area, whose formats the other elements start from */
    public SheetModel model;
    /**
     * settings, styles and options stay null until their getters make them.
     */
    private ChartSettings settings;
    private ChartStyles styles;
    private Options options;
    private SeriesReader reader;
    private boolean editable = true;
    private boolean selectable = true;
    private boolean monochrome;
    private boolean textMode;
    private boolean visible = true;
    private boolean alternate;
    private boolean newLayout = true;
    private Workbook workbook;
    /**
     * Being transient, the context is not serialized, so a deserialized chart gets a fresh one on
     * its next getLockingContext call.
     */
    private transient LockingContext context;

    /** The plot: the chart groups, series and axes. */
    public abstract ChartConfig getConfig();

    /** The size of the chart in twips. */
    public abstract Rect getBounds();

    /** The page setup the chart is printed with. */
    public abstract ChartInfo getChartInfo();

    /** The size of the chart in twips. */
    public Extent getExtent()
    {
        Rect b = getBounds();
        // Builds a new Extent on each call from the bounds' width and height.
        return new Extent(b.width, b.height);
    }

    /** The font of every text of the chart until one is given its own. */
    public abstract FontFormat getDefaultFont();

    /** The book the chart is in, whose drawings keep the pictures of its picture and pattern fills; null until it is placed in one. */
    public Workbook getWorkbook()
    {
        return workbook;
    }

    public void setWorkbook(Workbook workbook)
    {
        this.workbook = workbook;
    }

    /** The document the chart belongs to, its book, which images of the chart name as their source. */
    public Workbook getDocument()
    {
        // Returns the same field as getWorkbook, so the two always agree.
        return workbook;
    }

    /** The session context that guards the chart while it is painted or written as an image; made on first use. */
    public synchronized LockingContext getLockingContext()
    {
        // Synchronized so that two threads asking at once still share a single context.
        if (context == null)
            context = new LockingContext();
        return context;
    }

    /** The palette the colours of the chart are indexes into. */
    public Palette getPalette()
    {
        // Goes through getStyles, so it makes the default styles when none were set.
        return getStyles().getPalette();
    }

    public SheetModel getSheetModel()
    {
        return model;
    }

    /** The automatic colours of the chart, those of a new book's palette until set. */
    public ChartStyles getStyles()
    {
        // Built with null until setStyles supplies others; setting null makes the next call build
        // defaults again.
        if (styles == null)
            styles = new ChartStyles(null);
        return styles;
    }

    public void setStyles(ChartStyles styles)
    {
        this.styles = styles;
    }

    /** How the chart is shown, made on first use. */
    public Options getOptions()
    {
        if (options == null)
            options = new Options();
        return options;
    }

    /** Where the painter reads the numbers and texts of the series; null while the series are linked to no cells. */
    public SeriesReader getReader()
    {
        return reader;
    }

    public void setReader(SeriesReader reader)
    {
        this.reader = reader;
    }

    /** The settings of the chart title, made on first use. */
    public ChartSettings getSettings()
    {
        if (settings == null)
            settings = new ChartSettings(this);
        return settings;
    }

    /** The kind of plot renderer the chart needs: 1 for a 3-D chart, 0 otherwise. */
    public short getRendererType()
    {
        // Reads is3D from the plot configuration on every call, so it follows later changes.
        return is3D() ? (short)1 : (short)0;
    }

    public boolean is3D()
    {
        return getConfig().is3D();
    }

    /** 1 while the chart has series to draw, 0 when it has none. */
    public short getDataState()
    {
        return getConfig().getSeriesCount() > 0 ? (short)1 : (short)0;
    }

    /** Sets the size of the chart in twips. */
    public void setSize(int width, int height)
    {
        // Resizes the rectangle getBounds returns, so a subclass must return the bounds object it
        // keeps, not a copy.
        getBounds().setSize(width, height);
    }

    /**
     * Converts <code>pos</code>, given in twips from the top left corner of the chart, to chart
     * units (1/4000 of the chart's width and height) in <code>result</code>.
     */
    public void toLocal(Rect pos, Rect result)
    {
        Rect b = getBounds();
        // A zero or negative width or height is taken as 1 to avoid division by zero, and the
        // products use long so large positions do not overflow int. For a chart 7200 twips wide, a
        // left of 1800 gives 1800 * 4000 / 7200 = 1000.
        int w = Math.max(1, b.width);
        int h = Math.max(1, b.height);
        result.left = (int)((long)pos.left * 4000 / w);
        result.top = (int)((long)pos.top * 4000 / h);
        result.width = (int)((long)pos.width * 4000 / w);
        result.height = (int)((long)pos.height * 4000 / h);
    }

    public boolean isEditable()
    {
        return editable;
    }

    /** True when parts of the chart may not be placed by hand: the chart cannot be edited. */
    public boolean isRestricted()
    {
        // The inverse of editable, with no state of its own.
        return !editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    public void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    /** True when the chart is drawn in black and white. */
    public boolean isMonochrome()
    {
        return monochrome;
    }

    public void setMonochrome(boolean monochrome)
    {
        this.monochrome = monochrome;
    }

    /** True when a 3-D chart is drawn flat, as text and outlines only. */
    public boolean isTextMode()
    {
        return textMode;
    }

    public void setTextMode(boolean textMode)
    {
        this.textMode = textMode;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** True when the legend fills its entries the other way round (fill types 4 and 3 swapped). */
    public boolean isAlternate()
    {
        return alternate;
    }

    public void setAlternate(boolean alternate)
    {
        this.alternate = alternate;
    }

    /** True when the chart is laid out as the 2007 and later files do, false for the older layout. */
    public boolean usesNewLayout()
    {
        return newLayout;
    }

    /** True when the chart's records may carry the flags only the newer layout knows. */
    public boolean allowsExtendedFlag()
    {
        // Shares the newLayout flag with usesNewLayout, so setNewLayout changes both.
        return newLayout;
    }

    public void setNewLayout(boolean newLayout)
    {
        this.newLayout = newLayout;
    }
}

/*
 * Represents one legend entry as a Shape, so it can be handled like other chart shapes. Its
 * visibility reuses the inherited selected flag. Its layout, line and fill are resolved on demand
 * from the entry's own text frame, the legend, the series or the look given to attach. A new entry
 * starts shown and unattached: until attach runs, getGroup gives null, getSeriesIndex gives -1,
 * and getFill and getFormatState give null. ensureLabel creates the entry's own text format
 * lazily, and from then on the entry counts as dirty and no longer as default.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.format.Color2;
import com.selnotia.util.Rect2;

/**
 * The legend entry of a series, point or trendline: whether it is shown, an optional text
 * format of its own, and, once the legend gathered it, the legend and the series it belongs to.
 */
public class LegendEntry extends Shape {

    private final int entryIndex;
    /**
     * The entry's own text format, null while the legend's is used; isDefault, isDirty and
     * getLayout all test it.
     */
    private TextFrame label;
    private ShapeGroup legend;
    private ChartSeries series;
    /**
     * With kind 1, getPointIndex reports entryIndex as the point; the other kinds report -1.
     */
    private int kind;
    /**
     * Supplies the line and fill of the key; while null, getFill returns null and, except for
     * trendlines, getFormatState does too.
     */
    private ModelBase look;

    /** @param entryIndex the point the entry stands for, -1 for the entry of a whole series */
    public LegendEntry(int entryIndex)
    {
        this.entryIndex = entryIndex;
        // Entries start shown, and the inherited selected flag serves as the shown flag.
        selected = true;
    }

    /** Binds the entry to the legend that lists it (kept while null) and to what it stands for. */
    void attach(ShapeGroup legend, ChartSeries series, int kind, ModelBase look)
    {
        // A later call with a null legend still replaces series, kind and look.
        if (legend != null)
            this.legend = legend;
        this.series = series;
        this.kind = kind;
        this.look = look;
    }

    public int getEntryIndex()
    {
        return entryIndex;
    }

    public boolean isShown()
    {
        return isSelected();
    }

    public void setShown(boolean shown)
    {
        selected = shown;
    }

    public boolean hasLabel()
    {
        return label != null;
    }

    public TextFrame getLabel()
    {
        return label;
    }

    /** The text format of the entry, created with <code>font</code> on first use. */
    public TextFrame ensureLabel(FontFormat font)
    {
        if (label == null)
            label = new TextFrame(font);
        return label;
    }

    /** True when the entry is shown with the legend's own text format. */
    public boolean isDefault()
    {
        return isSelected() && label == null;
    }

    @Override
    public int getId()
    {
        return entryIndex;
    }

    @Override
    public ShapeGroup getGroup()
    {
        return legend;
    }

    /** 0 the entry of a series, 1 of a point, 2 of a trendline. */
    @Override
    public int getKind()
    {
        return kind;
    }

    /** The place of the entry's text, in 1/4000 of the chart: its own, else the legend's. */
    @Override
    public Rect2 fillBounds(Rect2 dest)
    {
        // getLayout falls back from the entry's frame to the legend to fresh defaults, so it never
        // returns null.
        RenderOptions place = getLayout();
        // dest is filled and returned, so a caller can reuse one rectangle across entries.
        dest.setBounds(place.left, place.top, place.width, place.height);
        return dest;
    }

    @Override
    public boolean isPrimary()
    {
        // With no series or no chart format the entry counts as primary; otherwise the series'
        // group index 0 is primary.
        return series == null || series.getChartFormat() == null || series.getChartFormat().getGroupIndex() == 0;
    }

    @Override
    public boolean isSecondary()
    {
        return !isPrimary();
    }

    /** The line of the entry's key: the trendline's, else that of the series or point. */
    @Override
    public FormatState getFormatState()
    {
        if (kind == 2 && series != null)
            return series.getTrendline(findTrendline()).line;
        return look != null ? look.line : null;
    }

    private int findTrendline()
    {
        // Matches by identity against each trendline's legendEntry field.
        for (int i = 0; i < series.getTrendlineCount(); i++) {
            if (series.getTrendline(i).legendEntry == this)
                return i;
        }
        return 0;
    }

    @Override
    public int getSeriesIndex()
    {
        return series == null ? -1 : series.getIndex();
    }

    /** The fill of the entry's key, as the series or point is filled; null for a trendline. */
    @Override
    public FillFormat getFill()
    {
        if (look == null)
            return null;
        // Builds a new FillFormat on every call, hosted by the legend's host once attached. It
        // takes the look's pattern and its colours passed through Color2.copyOf.
        FillFormat fill = new FillFormat(legend == null ? null : legend.host);
        fill.setPattern(look.fill.getPattern());
        fill.setForeColor(Color2.copyOf(look.fill.getForeground()));
        fill.setBackColor(Color2.copyOf(look.fill.getBackground()));
        return fill;
    }

    @Override
    public RenderOptions getLayout()
    {
        // When neither the entry nor a legend has options, a new RenderOptions is made on each
        // call, so changes to it are not kept.
        return label != null ? label.options : legend != null ? legend.options : new RenderOptions();
    }

    @Override
    public int getPointIndex()
    {
        // Series and trendline entries report -1, even though their entryIndex may hold another
        // value.
        return kind == 1 ? entryIndex : -1;
    }

    /** True when the entry's text is not drawn as the legend's. */
    @Override
    public boolean isDirty()
    {
        return label != null;
    }
}

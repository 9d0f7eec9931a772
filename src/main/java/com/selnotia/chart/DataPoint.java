/*
 * Keeps the overrides of one point and creates the style and marker only when they are first asked
 * for. Line and fill share one ModelBase, so separate flags track which of them is the point's
 * own; explosion uses -1 to mean not set.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;

/**
 * A point of a series with formats of its own: line, fill, marker and pie explosion, each kept
 * only once set, its data label and its legend entry.
 */
public class DataPoint {

    public final PointFormat format;
    public final LegendEntry legendEntry;
    private ModelBase style;
    private MarkerFormat marker;
    private boolean customLine;
    private boolean customFill;
    private int explosion = -1;

    public DataPoint(int index, FontFormat font)
    {
        format = new PointFormat(font);
        legendEntry = new LegendEntry(index);
    }

    /** The line and fill of the point; changing them marks them as the point's own. */
    public ModelBase getStyle()
    {
        // Calling the getter alone creates a style but sets neither customLine nor customFill.
        if (style == null)
            style = new ModelBase();
        return style;
    }

    public void setLineCustom()
    {
        // Makes sure the style object exists before the line is flagged as the point's own.
        getStyle();
        customLine = true;
    }

    public void setFillCustom()
    {
        getStyle();
        customFill = true;
    }

    public boolean hasCustomLine()
    {
        return customLine;
    }

    public boolean hasCustomFill()
    {
        return customFill;
    }

    public MarkerFormat getMarker()
    {
        if (marker == null)
            marker = new MarkerFormat();
        return marker;
    }

    public boolean hasCustomMarker()
    {
        // A marker that getMarker created but that was left default does not count as custom.
        return marker != null && !marker.isDefault();
    }

    /** The explosion of a pie slice in percent of the radius; -1 while the series value applies. */
    public int getExplosion()
    {
        return explosion;
    }

    public void setExplosion(int explosion)
    {
        this.explosion = explosion;
    }

    public boolean hasCustomExplosion()
    {
        // An explosion of 0 counts as custom; only -1 does not.
        return explosion != -1;
    }
}

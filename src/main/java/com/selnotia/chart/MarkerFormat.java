/*
 * Holds a marker's settings in public fields that start as an automatic type-1 marker of size 100
 * with automatic colours. PlotRenderer.collect reads them only when isDefault is false. set
 * replaces all five fields at once, and copy takes them from another marker.
 */
package com.selnotia.chart;

import com.selnotia.format.Color2;

/**
 * The marker of a line or scatter series or point: its type (0 none, 1 square, 2 diamond, 3
 * triangle, 4 x, 5 star, 6 Dow-Jones, 7 standard deviation, 8 circle, 9 plus, 10 and 11 the
 * rotated triangle and x), its foreground and background colours (index -1 for automatic), its
 * size in twips and whether it is automatic.
 */
public class MarkerFormat {

    public short markerType = 1;
    public Color2 foreground = new Color2(-1);
    public Color2 background = new Color2(-1);
    public int size = 100;
    public boolean auto = true;

    public boolean isDefault()
    {
        // Only the auto flag and the two colour indexes count; the type and size are not checked.
        return auto && foreground.getIndex() == -1 && background.getIndex() == -1;
    }

    /**
     * Sets the marker; a colour of -1 leaves the marker without that colour (no fill or no
     * border).
     */
    public void set(int fore, int back, int size, short type, boolean auto)
    {
        foreground = new Color2(fore);
        background = new Color2(back);
        this.size = size;
        markerType = type;
        this.auto = auto;
    }

    public void copy(MarkerFormat src)
    {
        markerType = src.markerType;
        // Copies the Color2 references, so both markers then hold the same colour objects.
        foreground = src.foreground;
        background = src.background;
        size = src.size;
        auto = src.auto;
    }
}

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
        return auto && foreground.getIndex() == -1 && background.getIndex() == -1;
    }
}

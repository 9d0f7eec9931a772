package com.selnotia.chart;

import com.selnotia.format.FontFormat;

/**
 * The legend entry of a series, point or trendline: whether it is shown and an optional text
 * format of its own.
 */
public class LegendEntry {

    private final int entryIndex;
    private boolean shown = true;
    private TextFrame label;

    /** @param entryIndex the point the entry stands for, -1 for the entry of a whole series */
    public LegendEntry(int entryIndex)
    {
        this.entryIndex = entryIndex;
    }

    public int getEntryIndex()
    {
        return entryIndex;
    }

    public boolean isShown()
    {
        return shown;
    }

    public void setShown(boolean shown)
    {
        this.shown = shown;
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
        return shown && label == null;
    }
}

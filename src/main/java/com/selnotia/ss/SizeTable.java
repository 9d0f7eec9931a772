/*
 * Converts stored row heights or column widths into screen pixels for a given zoom and resolution,
 * taking sizes and hidden flags from an attached LayoutTable. Until attach is called, every line
 * gets a default size. getOffset sums whole runs of entries at once, while indexAt walks line by
 * line through getSize.
 */
package com.selnotia.ss;

/**
 * The sizes in pixels of the rows or columns of a sheet as one pane shows them: column widths
 * come in 1/256 of a character width, row heights in twips, both scaled by zoom and resolution.
 */
public class SizeTable
{
    /** Pixels of one character width unit at 100 percent. */
    public int unitSize = 7;

    private final boolean columns;
    private LayoutTable layout;
    private int zoom = 100;
    private int dpi = 96;

    public SizeTable(boolean columns)
    {
        this.columns = columns;
    }

    public void attach(LayoutTable layout, int zoom, int dpi)
    {
        this.layout = layout;
        this.zoom = zoom > 0 ? zoom : 100;
        this.dpi = dpi > 0 ? dpi : 96;
        // The character unit scales with resolution, e.g. 144 dpi gives round(10.5) = 11 pixels,
        // and never drops below 1.
        unitSize = Math.max(1, (int) Math.round(7.0 * this.dpi / 96.0));
    }

    public LayoutTable getLayout()
    {
        return layout;
    }

    public int getLastIndex()
    {
        return columns ? 16383 : 1048575;
    }

    /** Pixels of a line of <code>units</code> (1/256 character widths or twips). */
    public int toPixels(int units)
    {
        double px = columns ? units * (double) unitSize / 256.0 : units * (double) dpi / 1440.0;
        // E.g. a column of 2340 units at 7 pixels per unit gives 63.98, shown as 64 at zoom 100; a
        // row of 300 twips at 96 dpi gives 20.
        return (int) Math.round(px * zoom / 100.0);
    }

    /** The size of line i, 0 when it is hidden. */
    public int getSize(int i)
    {
        if (layout == null)
            return toPixels(columns ? 2340 : 300);
        LayoutEntry e = layout.get(i);
        return e.hidden ? 0 : toPixels(e.size);
    }

    /** The size of a line that has no size of its own. */
    public int getCurrentSize()
    {
        return layout == null ? toPixels(columns ? 2340 : 300) : toPixels(layout.getDefaultSize());
    }

    /** Pixels from the start of line <code>from</code> to the start of line <code>to</code>. */
    public long getOffset(int from, int to)
    {
        if (to <= from)
            return 0;
        if (layout == null)
            return (long) (to - from) * getSize(0);
        long total = 0;
        int i = from;
        while (i < to)
        {
            LayoutEntry e = layout.get(i);
            // An entry covers a run of lines up to getEnd; the run is cut at to - 1 and added
            // whole, and end is kept at i or above so the loop always moves on.
            int end = Math.min(e.getEnd(), to - 1);
            if (end < i)
                end = i;
            if (!e.hidden)
                total += (long) toPixels(e.size) * (end - i + 1);
            i = end + 1;
        }
        return total;
    }

    /** The line that holds the pixel <code>offset</code> counted from the start of line <code>from</code>. */
    public int indexAt(int from, long offset)
    {
        int i = from;
        long pos = 0;
        int last = getLastIndex();
        while (i < last)
        {
            int size = getSize(i);
            if (pos + size > offset)
                return i;
            pos += size;
            i++;
        }
        return last;
    }
}

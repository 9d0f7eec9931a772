/*
 * Keeps one axis of a pane. setStart, setEnd, setRange and setHeader change the first line, the
 * lines allowed and the header strip, and mark the model invalid; update then walks the SizeTable
 * from the first line to find lastVisible and totalSize. pixelOf turns a line into a pane pixel,
 * and scrollTo moves the first line so that a span shows and records where it starts. dirty says
 * what is shown has changed; valid says the layout is current.
 */
package com.selnotia.ss;

/**
 * One axis (rows or columns) of a pane of a sheet view: the header strip in pixels, the first
 * line shown, the last one that fits in the pane, and the scroll position of a given line.
 */
public class HeaderModel
{
    /** The first line shown. */
    public static final class Index
    {
        /**
         * Only this package can move the first line through set; code outside can read it but must
         * move it through the model.
         */
        private int value;

        public int value()
        {
            return value;
        }

        void set(int value)
        {
            this.value = value;
        }
    }

    public final Index first = new Index();
    /** The last line that fits in the pane. */
    public int lastVisible;
    /** The last line the pane may show. */
    public int lastIndex;
    /** Pixels of the header strip: from headerStart to headerEnd; cells start at headerEnd + 1. */
    public int headerStart;
    /**
     * -1 with headerStart 0 means no strip, so cells start at pixel 0.
     */
    public int headerEnd = -1;
    /** Pixels the pane has on this axis. */
    public int extent;
    /** Pixels taken by the header and the lines shown. */
    public int totalSize;
    /** Lines frozen at the start of the axis. */
    public int frozenCount;
    public boolean dirty = true;
    public boolean valid;

    private final SizeTable sizes;
    /**
     * The lowest line the pane may show, set by setRange; setStart and setEnd never go below it.
     */
    private int firstIndex;
    private double position;

    public HeaderModel(SizeTable sizes)
    {
        this.sizes = sizes;
        lastIndex = sizes.getLastIndex();
    }

    public SizeTable getSizes()
    {
        return sizes;
    }

    public void setStart(int index)
    {
        // Clamped into the allowed lines. dirty is set only when the first line really moves, but
        // the layout is invalidated either way.
        index = Math.max(firstIndex, Math.min(index, lastIndex));
        if (first.value() != index)
        {
            first.set(index);
            dirty = true;
        }
        valid = false;
    }

    public void setEnd(int index)
    {
        lastIndex = Math.max(firstIndex, Math.min(index, sizes.getLastIndex()));
        if (first.value() > lastIndex)
        {
            first.set(lastIndex);
            dirty = true;
        }
        valid = false;
    }

    /** The lines the pane may show: <code>start</code> to <code>end</code>; an end before the start runs to the last line. */
    public void setRange(int start, int end)
    {
        firstIndex = Math.max(0, start);
        lastIndex = end < firstIndex ? sizes.getLastIndex() : Math.min(end, sizes.getLastIndex());
        if (first.value() < firstIndex || first.value() > lastIndex)
            first.set(firstIndex);
        valid = false;
        dirty = true;
    }

    /** The header strip, from pixel <code>start</code>, <code>size</code> pixels wide (0 for none). */
    public void setHeader(int start, int size)
    {
        headerStart = start;
        // A size of 0 makes headerEnd start - 1, so the cells begin at start.
        headerEnd = start + size - 1;
        valid = false;
    }

    public int getExtent()
    {
        return extent;
    }

    /** Finds the last line that fits and the pixels taken. */
    public void update()
    {
        // The room for lines is the extent less the header strip.
        int room = extent - (headerEnd + 1 - headerStart);
        long used = 0;
        int i = first.value();
        int last = i;
        while (i <= lastIndex)
        {
            int size = sizes.getSize(i);
            // The first line is always taken, even when it is larger than the room. With room 100
            // and lines of 30 pixels, three lines fit (90), since a fourth would make 120.
            if (used + size > room && i > first.value())
                break;
            used += size;
            last = i;
            // Filling the room exactly ends the walk: five lines of 20 in 100 pixels give
            // lastVisible = first + 4.
            if (used >= room)
                break;
            i++;
        }
        lastVisible = last;
        // Capped so a very large sum cannot overflow the int.
        totalSize = (int) Math.min(Integer.MAX_VALUE, used + (headerEnd + 1 - headerStart));
        valid = true;
        dirty = false;
    }

    /** Pixel where line <code>index</code> starts in the pane, or -1 when it lies before the first line. */
    public int pixelOf(int index)
    {
        if (index < first.value())
            return -1;
        // The offset from the first line to the start of index, placed after the header strip and
        // also capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, headerEnd + 1 + sizes.getOffset(first.value(), index));
    }

    /**
     * Scrolls so that lines <code>from</code> to <code>to</code> show: back to <code>from</code>
     * when it lies before the first line, forward as little as needed when <code>to</code> lies
     * past the last whole line. With <code>exact</code> it is enough that <code>from</code> starts
     * inside the pane. getPosition then gives the pixel where <code>from</code> starts.
     */
    public void scrollTo(int from, int to, boolean exact)
    {
        if (!valid)
            update();
        int room = extent - (headerEnd + 1 - headerStart);
        if (from < first.value())
            setStart(from);
        else
        {
            // With exact, from only has to start within the room; otherwise to must be at or
            // before the last line that fits.
            boolean shown = exact ? pixelOf(from) - (headerEnd + 1) < room : to <= lastVisible;
            if (!shown)
            {
                int start = to;
                long used = sizes.getSize(to);
                // Walks back from to while the lines still fit, so with room 100 and lines of 20,
                // to = 10 gives start 6. Taking the minimum with from keeps from shown when the
                // span is larger than the room.
                while (start > first.value() && used + sizes.getSize(start - 1) <= room)
                    used += sizes.getSize(--start);
                setStart(Math.min(start, from));
            }
        }
        update();
        // The position is taken after update, measured from the new first line.
        position = pixelOf(from);
    }

    public double getPosition()
    {
        return position;
    }

    /** Back to the first line the pane may show. */
    public void clearScroll()
    {
        // Unlike setStart, this does not set dirty; it only invalidates the layout.
        first.set(firstIndex);
        position = 0;
        valid = false;
    }

    public void reset()
    {
        valid = false;
        dirty = true;
        position = 0;
    }

    public boolean isDirty()
    {
        return dirty;
    }
}

/*
 * Keeps a book's cell formats in numbered slots and pools equal formats, so callers that resolve a
 * format share the one stored copy. derive and toMerged build variants that are not yet stored,
 * and resolve then finds or stores them. getActive and findStyle only read slots.
 */
package com.selnotia.ss;

import com.selnotia.util.IndexedCollection;

/**
 * The cell formats of a book: slots 0 to 20 hold the built-in styles and slot 15 the format new
 * cells take; a format is stored once, and put gives back the stored equal format.
 */
public class StyleTable extends IndexedCollection {

    /**
     * the slot of the format new cells take
     */
    static final int defaultCellFormat = 15;

    private final Workbook book;

    public StyleTable(Workbook book)
    {
        super(CellFormat.class, 32);
        this.book = book;
    }

    public Workbook getBook()
    {
        return book;
    }

    /**
     * the format in slot i, or null for an empty or missing slot
     */
    public CellFormat getStyle(int i)
    {
        // Negative or past-the-end indexes give null rather than throwing.
        return i >= 0 && i < size() ? (CellFormat)get(i) : null;
    }

    public void setStyle(int i, CellFormat format)
    {
        // A slot at or past the end is first requested with ensureSize(i + 1); with 16 slots and i
        // = 20 that asks for 21.
        if(size() <= i)
            ensureSize(i + 1);
        set(i, format);
    }

    /**
     * the style of the format in slot i: its parent style, or the format itself when it has none
     */
    public CellFormat findStyle(int i)
    {
        CellFormat format = getStyle(i);
        if(format != null && format.parent != null)
            return format.parent;
        return format;
    }

    /**
     * the format new cells take
     */
    public CellFormat getActive()
    {
        return getStyle(defaultCellFormat);
    }

    /**
     * the stored format equal to format, storing it when there is none
     */
    public CellFormat resolve(CellFormat format)
    {
        return (CellFormat)put(format);
    }

    /**
     * the stored format equal to format; with store unset, format itself when none is stored
     */
    public CellFormat resolve(CellFormat format, boolean store)
    {
        if(store)
            return resolve(format);
        // Without storing, an equal format is found by an equals scan over every slot that skips
        // empty ones, so the table never grows here.
        for(int i = 0; i < size(); i++)
        {
            CellFormat stored = (CellFormat)get(i);
            if(stored != null && stored.equals(format))
                return stored;
        }
        return format;
    }

    /**
     * a new format with the settings of base, based on base's style; it is not stored
     */
    public CellFormat derive(CellFormat base)
    {
        CellFormat format = new CellFormat();
        format.set(base);
        // A copy of a style points at the style itself, and a copy of a cell format points at that
        // format's style, so the chain stays one level deep.
        format.parent = base.isStyle ? base : base.parent;
        format.isStyle = false;
        return format;
    }

    /**
     * the stored format equal to format with its merged flag set to flag; a null format stands for
     * the format new cells take
     */
    public CellFormat toMerged(CellFormat format, boolean flag)
    {
        if(format == null)
            format = getActive();
        // When the flag already matches, the format comes back as given, without any lookup.
        if(format.merged == flag)
            return format;
        CellFormat merged = new CellFormat();
        merged.set(format);
        merged.merged = flag;
        return resolve(merged);
    }
}

/*
 * Stores one point's three values and its label text, and works out the point's share of the
 * series on demand. Values are written per key through setValue and read through valueAt, which
 * computes key 3 by summing the book's points on each call. Copying takes two steps: the copy
 * constructor carries over the book and index and gives the copy its own text, then copy fills the
 * values and the text from the source. Header and entry records are built from the book index,
 * this point's index and the label flags.
 */
package com.selnotia.model;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.SharedConst;

/**
 * A point of a chart series: its index, its values (key 0 value, 1 category, 2 bubble size,
 * 3 share of the series total) and its label text.
 */
public class CellRef extends MutableConst implements SharedConst {
    public static final short VALUE = 0, CATEGORY = 1, SIZE = 2, SHARE = 3;

    public SheetBook book;
    private int index;
    public final CellText text;
    /**
     * Only keys 0 to 2 are stored here; the share is never stored.
     */
    private final NumericValue[] values = { new NumericValue(), new NumericValue(), new NumericValue() };

    public CellRef(SheetBook book, int index) {
        this.book = book;
        this.index = index;
        this.text = new CellText(this);
    }

    /**
     * Values are not copied here; copy fills them afterwards, and the text is a new object bound
     * to this point.
     */
    protected CellRef(CellRef source, CopyContext ctx) {
        super(source, ctx);
        book = source.book;
        index = source.index;
        text = new CellText(this);
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new CellRef(this, ctx);
    }

    @Override
    public void copy(Const origin, CopyContext ctx) {
        super.copy(origin, ctx);
        CellRef source = (CellRef) origin;
        // Copies each of the three values from the point at the same key.
        for (int i = 0; i < values.length; i++)
            values[i].copy(source.values[i], ctx);
        text.assign(source.text);
    }

    public int index() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public CellSource getSource() {
        return book.getSource();
    }

    /** Sets the value of a key (0 to 2); returns false when the value is empty. */
    public boolean setValue(short key, ComplexCell value) {
        return values[key].setValue(value);
    }

    /** The value of a key; the share (key 3) is worked out from the values of the series. */
    public NumericValue valueAt(short key) {
        // Keys 0 to 2 come straight from the array; any other key except 3 is outside the array
        // and throws.
        if (key != SHARE)
            return values[key];
        double total = 0;
        // Adds up the absolute values of every point in the book, skipping empty ones; e.g. values
        // 2, -3 and 5 give a total of 10, so the point with -3 gets a share of 0.3.
        for (int j = book.cellCount(); j-- > 0;) {
            NumericValue v = book.cellAt(j).values[VALUE];
            if (!v.isEmpty())
                total += Math.abs(v.getNumeric());
        }
        // A new object on every call, so changing the returned share does not alter the point.
        NumericValue share = new NumericValue();
        // When the total is 0 or this point has no value, the share is returned empty.
        if (total != 0 && !values[VALUE].isEmpty()) {
            ComplexCell cell = new ComplexCell();
            cell.setValue(Math.abs(values[VALUE].getNumeric()) / total);
            share.setValue(cell);
        }
        return share;
    }

    /** The key of the value a label shows: the share when percent is set, else the value. */
    public short valueRef(boolean percent) {
        return percent ? SHARE : VALUE;
    }

    /** The header record of a label with the given part flags; null for a label without parts. */
    public CellRecord headerFor(short flags) {
        // Flags 0 give no header record at all.
        return flags == 0 ? null : new CellRecord(CellRecord.HEADER, book.getIndex(), index, flags);
    }

    /** The entry record of a label: only labels that show values have one. */
    public CellRecord entryFor(short flags) {
        // Only bits 1 to 4 are kept; e.g. flags 0x21 give null, and flags 0x23 give an entry
        // carrying 0x02.
        return (flags & 0x1E) == 0 ? null : new CellRecord(CellRecord.ENTRY, book.getIndex(), index, (short) (flags & 0x1E));
    }
}

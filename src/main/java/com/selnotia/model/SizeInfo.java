/*
 * Carries a label's format and flag bits for a RecordSink. setFormat stores the result of
 * copyState, and readFormat copies the stored format into a caller's object. reset, called by the
 * sink, clears the format, flags and size.
 */
package com.selnotia.model;

/**
 * The size and format part of a label record in a record sink: the label format and its flag bits.
 */
public class SizeInfo {
    /** The label keeps the default text of its series. */
    public static final int TEXT = 1;
    /** The label has a size of its own. */
    public static final int SIZE = 2;

    private FormatState format;
    private int flags;
    public int width, height;

    /** Takes a copy of format as the format of the record. */
    public void setFormat(FormatState format) {
        this.format = format == null ? null : format.copyState();
    }

    /** Copies the format of the record into target; a record without format leaves it alone. */
    public void readFormat(FormatState target) {
        if (format != null)
            target.copyFrom(format);
    }

    public void setFlag(int flag, boolean on) {
        // The flags combine as bits: setting TEXT and then SIZE gives 3, and clearing TEXT
        // afterwards leaves 2.
        if (on)
            flags |= flag;
        else
            flags &= ~flag;
    }

    public boolean isFlag(int flag) {
        return (flags & flag) != 0;
    }

    void reset() {
        format = null;
        flags = 0;
        width = 0;
        height = 0;
    }
}

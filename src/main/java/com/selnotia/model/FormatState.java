package com.selnotia.model;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * The label part of a chart text: its own text (null when the label is built from its parts),
 * the flags of the parts (1 series name, 2 category, 4 value, 8 percentage, 16 bubble size), the
 * separator between them and the alignment.
 */
public class FormatState extends MutableConst {
    private final CellText owner;
    public String text;
    public String separator;
    public short flags;
    public short alignment;
    private boolean relayout;
    private boolean pending;

    public FormatState(CellText owner) {
        this.owner = owner;
    }

    protected FormatState(FormatState source, CopyContext ctx) {
        super(source, ctx);
        owner = source.owner;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new FormatState(this, ctx);
    }

    @Override
    public void copy(Const origin, CopyContext ctx) {
        super.copy(origin, ctx);
        copyFrom((FormatState) origin);
    }

    public CellText getOwner() {
        return owner;
    }

    public void copyFrom(FormatState other) {
        text = other.text;
        separator = other.separator;
        flags = other.flags;
        alignment = other.alignment;
        relayout = other.relayout;
    }

    /** A detached copy of the values. */
    FormatState copyState() {
        FormatState copy = new FormatState(owner);
        copy.copyFrom(this);
        return copy;
    }

    /** Sets the label's own text; with pending the change waits for flush. */
    public void setText(String text, boolean pending) {
        this.text = text;
        this.pending = pending;
        if (!pending)
            relayout = true;
    }

    public String getText() {
        return text;
    }

    public boolean isTextEmpty() {
        return text == null || text.isEmpty();
    }

    public void flush() {
        if (pending) {
            relayout = true;
            pending = false;
        }
    }

    public boolean sameAs(FormatState other) {
        return other != null && flags == other.flags && alignment == other.alignment
            && java.util.Objects.equals(text, other.text) && java.util.Objects.equals(separator, other.separator);
    }

    /**
     * Adds the part flags of orStyle, takes a non-zero alignment, and with compose marks the label
     * to be laid out again.
     */
    public void update(short orStyle, short updateAlign, boolean compose) {
        short old = flags;
        flags |= orStyle;
        if (updateAlign != 0)
            alignment = updateAlign;
        if (compose || flags != old)
            relayout = true;
    }

    /** True when a change needs the label text to be built and laid out again. */
    public boolean needsRelayout() {
        return relayout;
    }
}

/*
 * A TextState tagged with a fixed kind. The copying constructor carries the kind over, so
 * newInstance gives an object of the same kind, and copy then fills in its remaining state.
 */
package com.selnotia.model;

import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

/**
 * The text state of one label of a chart; kind tells which label (0 data label, 1 title,
 * 2 axis title, 3 legend entry).
 */
public class TextRuns extends TextState {
    public final short kind;

    public TextRuns(Worksheet sheet, short kind) {
        super(sheet);
        this.kind = kind;
    }

    protected TextRuns(TextRuns source, CopyContext ctx) {
        super(source, ctx);
        kind = source.kind;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new TextRuns(this, ctx);
    }
}

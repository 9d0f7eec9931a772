/*
 * Fixes the copy protocol of MutableConst for document parts. newInstance and copy are final and
 * forward to createMutable and copyFrom, so subclasses change copying only through those hooks. An
 * override of copyFrom must call super so the chain reaches MutableConst.copy; otherwise that base
 * state is left uncopied.
 */
package com.selnotia.core;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.Workbook;

/**
 * A part of a document that lives in a book context and copies itself through the
 * createMutable / copyFrom hooks of its subclasses.
 */
public abstract class DocumentPart extends MutableConst {

    protected DocumentPart() {
    }

    /** The book context the part reads its formats, fonts and options from. */
    public abstract Workbook getContext();

    /** A new, empty part of the same kind for a copy made in <code>options</code>. */
    protected abstract Mutable createMutable(CopyContext options);

    /** Takes over the state of <code>other</code>; the chain ends with the MutableConst state. */
    protected void copyFrom(Const other, CopyContext options) {
        super.copy(other, options);
    }

    @Override
    public final Mutable newInstance(CopyContext ctx) {
        return createMutable(ctx);
    }

    @Override
    public final void copy(Const other, CopyContext ctx) {
        copyFrom(other, ctx);
    }
}

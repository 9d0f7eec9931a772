package com.selnotia.formula;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.SharedConst;

/**
 * Base of the formula engine as a value that books share: a copy of a book keeps using the
 * same engine, so a copy context maps the engine onto itself instead of copying it.
 */
public abstract class EngineBase extends MutableConst implements SharedConst {
    /** Key of the engine's entry in the copy context that last shared it. */
    protected long constKey;

    protected EngineBase() {
    }

    @Override
    public final Mutable newInstance(CopyContext ctx) {
        return createMutable(ctx);
    }

    @Override
    public final void copy(Const other, CopyContext ctx) {
        copyFrom(other, ctx);
    }

    /** A new engine for a copy; engines that are only shared refuse. */
    protected abstract Mutable createMutable(CopyContext arena);

    /**
     * Called when sharedConst, a value that refers to the engine, is shared instead of copied in
     * the context: with flag set its copy is this engine.
     */
    protected void share(SharedConst sharedConst, CopyContext arena, boolean flag) {
        if (flag && sharedConst != null && sharedConst != this)
            arena.register(sharedConst, this);
    }

    /** Takes over the tables of source, an engine of the same kind. */
    protected abstract void copyFrom(Const source, CopyContext arena);

    /** An emitter for building one formula; it goes back with releaseBuilder. */
    public abstract OpEmitter acquireBuilder();

    public abstract void releaseBuilder(OpEmitter emitter);

    /**
     * A formula that is the array constant holding values; type is the value type the values
     * were evaluated to.
     */
    public com.selnotia.ss.CellValue buildFromSink(int type, com.selnotia.ss.Workbook book, com.selnotia.util.CellGrid values) {
        OpEmitter emitter = acquireBuilder();
        try {
            emitter.begin(false, false);
            emitter.emitArray(values, true, (short) 0x60, 0);
            return emitter.build();
        } finally {
            releaseBuilder(emitter);
        }
    }
}

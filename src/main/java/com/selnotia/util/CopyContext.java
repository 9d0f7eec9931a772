/*
 * Tracks which copy belongs to each shared object during one copy operation, and keeps a
 * per-thread stack of open operations. begin pushes a context onto the current thread, end pops it
 * and empties its pair table, and getDefault gives code that receives no context the innermost
 * open one. register pairs objects, and contains and lookup find them again through a packed long
 * key. Contexts built on a base share its table and id. The three Copier getters tell models how
 * to copy their fields and return the same objects for every context.
 */
package com.selnotia.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scope of one copy operation: maps each shared object copied in it to its single copy, so that
 * every reference to a shared object is remapped to the same counterpart.
 *
 * <p>An object registered here receives a key whose upper 32 bits hold the context's id and whose
 * lower 32 bits hold the slot of the pair; a key from another context or an ended one is never
 * contained. Ids are positive, so a key never has its top bit set.
 */
public class CopyContext {
    /**
     * Counter for table ids, shared by all threads; it is atomic so that concurrent increments
     * each get their own value.
     */
    private static final AtomicInteger lastId = new AtomicInteger();
    /**
     * Innermost begun context of each thread; the chain to the contexts opened before it runs
     * through the outer field.
     */
    private static final ThreadLocal<CopyContext> current = new ThreadLocal<CopyContext>();

    /** The pairs of one copy; shared by a context and those built on it. */
    private static final class Table {
        /**
         * Drawn once, when the table is made, so every context over one table reports the same id.
         */
        int id = nextId();
        /**
         * Parallel arrays: copies[i] is the copy of sources[i]. Both start at 8 entries and always
         * grow together.
         */
        SharedConst[] sources = new SharedConst[8];
        SharedConst[] copies = new SharedConst[8];
        /**
         * Number of slots in use, which is also the next slot register hands out.
         */
        int count;
    }

    private final Table table;
    /**
     * The context that was current when this one was begun; null for the outermost context or for
     * one that was never begun.
     */
    private CopyContext outer;
    /**
     * Set only by begin, so end on a context made with new never touches the thread's current
     * context.
     */
    private boolean begun;

    public CopyContext() {
        table = new Table();
    }

    /**
     * A context over the same pairs as <code>base</code>: objects registered through either are
     * seen by both.
     */
    protected CopyContext(CopyContext base) {
        // A null base gets a table of its own, as the public constructor does.
        table = base != null ? base.table : new Table();
    }

    private static int nextId() {
        // After Integer.MAX_VALUE, incrementAndGet wraps to a negative value.
        int id = lastId.incrementAndGet();
        if (id <= 0) {
            // Wrapped around; restart at 1 so keys keep their top bit clear.
            synchronized (lastId) {
                // Rechecked under the lock because another thread may already have reset the
                // counter; a positive value is kept as it is.
                if (lastId.get() <= 0)
                    lastId.set(0);
                id = lastId.incrementAndGet();
            }
        }
        return id;
    }

    /** Starts a new copy context and makes it the current one of this thread until end(). */
    public static CopyContext begin() {
        CopyContext ctx = new CopyContext();
        // Links to the context that was open before, forming a stack that end unwinds.
        ctx.outer = current.get();
        ctx.begun = true;
        current.set(ctx);
        return ctx;
    }

    /**
     * The innermost context begun on this thread, or a fresh context when none is open.
     */
    public static CopyContext getDefault() {
        CopyContext ctx = current.get();
        // The fresh context is not made current, so its pairs last only as long as the caller
        // holds it.
        return ctx != null ? ctx : new CopyContext();
    }

    /**
     * Ends this context: it drops its pairs, so no key it handed out is contained any more, and
     * the context that was current before begin() becomes current again.
     */
    public void end() {
        if (begun) {
            begun = false;
            // Current is restored only when this context is the innermost one; ending an outer
            // context first leaves the thread's current context unchanged.
            if (current.get() == this) {
                if (outer != null)
                    current.set(outer);
                else
                    current.remove();
            }
            outer = null;
        }
        // Runs whether or not the context was begun, and clears the table that every context built
        // on it shares. References are nulled so that the paired objects can be collected.
        java.util.Arrays.fill(table.sources, 0, table.count, null);
        java.util.Arrays.fill(table.copies, 0, table.count, null);
        // Slots restart at 0, so later registrations reuse them.
        table.count = 0;
    }

    /** The id of this copy; differs between contexts and is never 0. */
    public int getGeneration() {
        return table.id;
    }

    /**
     * Records <code>copy</code> as the counterpart of <code>source</code> and returns the key under
     * which it is found again.
     */
    public long register(SharedConst source, SharedConst copy) {
        Table t = table;
        // Full arrays double in size: the ninth registration grows them from 8 to 16.
        if (t.count == t.sources.length) {
            int size = t.count * 2;
            t.sources = java.util.Arrays.copyOf(t.sources, size);
            t.copies = java.util.Arrays.copyOf(t.copies, size);
        }
        int slot = t.count++;
        t.sources[slot] = source;
        t.copies[slot] = copy;
        // Packs the id above the slot: id 3 and slot 5 give (3 << 32) | 5 = 12884901893. The slot
        // is never negative, so the OR cannot spill into the id bits.
        return ((long) t.id << 32) | slot;
    }

    /** Whether <code>key</code> was handed out by register() of this context. */
    public boolean contains(long key) {
        // The int cast keeps the lower 32 bits, which hold the slot, and >>> 32 brings down the
        // id.
        int slot = (int) key;
        return (int) (key >>> 32) == table.id && slot >= 0 && slot < table.count;
    }

    /**
     * The copy registered under <code>key</code>, or <code>source</code> when this context holds
     * no copy for it.
     */
    public SharedConst lookup(long key, SharedConst source) {
        // After contains has checked the range, the same lower 32 bits index the copies array.
        return contains(key) ? table.copies[(int) key] : source;
    }

    /**
     * How a model copies one of its fields in this context: copy gives the value the copy keeps,
     * copyList makes a list of the copy hold what the original's list holds, copyRef maps a
     * reference to another model onto its copy, copySource gives the copy of a data source.
     */
    public interface Copier {
        boolean copy(boolean src, boolean dst, CopyContext info);

        short copy(short src, short dst, CopyContext info);

        int copy(int src, int dst, CopyContext info);

        double copy(double src, double dst, CopyContext info);

        Object copy(Object src, Object dst, CopyContext info);

        void copyList(Object src, Object dst, CopyContext info);

        void copyRef(Object src, Object dst, CopyContext info);

        Object copySource(Object src, Object dst, CopyContext info);
    }

    /** The copier of plain field values: values are taken over, objects copied into their counterpart. */
    public Copier getValueCopier() {
        // Returns a static copier shared by every context; the context is passed in each call
        // instead.
        return FieldCopier.VALUES;
    }

    /** The copier of references to other models, which are copied on their own. */
    public Copier getRefCopier() {
        return FieldCopier.REFERENCES;
    }

    /** The copier of data sources, which each copy holds a copy of. */
    public Copier getSourceCopier() {
        return FieldCopier.SOURCES;
    }
}

/*
 * Tests CopyContext, which pairs a source object with its copy under a long key so that later
 * lookups in the same context find the copy. Contexts made by begin stack up as the default and
 * end restores the outer one. A context built on another shares its pairs and generation.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CopyContextTest {

    /**
     * Smallest SharedBase usable as a source or copy; newInstance just makes a fresh Item.
     */
    static class Item extends SharedBase {
        @Override
        public Mutable newInstance(CopyContext ctx) {
            return new Item();
        }
    }

    @Test
    void registeredCopyIsFoundOnlyInItsOwnContext() {
        CopyContext first = new CopyContext();
        CopyContext second = new CopyContext();
        Item source = new Item();
        Item copy = new Item();

        long key = first.register(source, copy);

        assertTrue(first.contains(key));
        // lookup returns the registered copy, or the source itself when the key is not known to
        // that context.
        assertSame(copy, first.lookup(key, source));
        assertFalse(second.contains(key));
        assertSame(source, second.lookup(key, source));
        // Key 0 never matches, and keys are never negative.
        assertFalse(first.contains(0L), "the initial state of a holder is never a key");
        assertTrue(key >= 0, "keys keep the top bit clear");
    }

    @Test
    void endDropsThePairsAndRestoresTheOuterContext() {
        CopyContext outer = CopyContext.begin();
        // The most recent begin becomes the default context.
        CopyContext inner = CopyContext.begin();
        assertSame(inner, CopyContext.getDefault());

        long key = inner.register(new Item(), new Item());
        // end drops the pairs registered in the context and makes the outer context the default
        // again.
        inner.end();

        assertFalse(inner.contains(key));
        assertSame(outer, CopyContext.getDefault());
        outer.end();
        // Once the outer context ends, the default is some other context.
        assertNotSame(outer, CopyContext.getDefault());
    }

    @Test
    void contextBuiltOnAnotherSharesItsPairs() {
        CopyContext base = new CopyContext();
        // The anonymous subclass is only a way to reach the constructor that takes a base context.
        CopyContext derived = new CopyContext(base) {
        };
        Item source = new Item();
        Item copy = new Item();

        long key = derived.register(source, copy);

        // A pair registered through the derived context is found through the base.
        assertSame(copy, base.lookup(key, source));
        assertEquals(base.getGeneration(), derived.getGeneration());
    }

    @Test
    void tableGrowsPastItsFirstSlots() {
        CopyContext ctx = new CopyContext();
        Item[] sources = new Item[20];
        long[] keys = new long[20];
        // Twenty pairs are registered so the table must grow; every key must still lead to its own
        // copy and not back to the source.
        for (int i = 0; i < sources.length; i++) {
            sources[i] = new Item();
            keys[i] = ctx.register(sources[i], new Item());
        }
        for (int i = 0; i < sources.length; i++)
            assertNotSame(sources[i], ctx.lookup(keys[i], sources[i]));
    }
}

/*
 * Tests IndexedCollection, which keeps at most one entry per value as ordered by compare, and the
 * index state each IndexedObject carries. Covers marking and removing unused entries with
 * renumbering, linking a source table to a target inside a CopyContext, and cloning an entry
 * outside any table. ModeEntry records which CopyMode each step of copying, linking and disposing
 * passes through applyMode.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class IndexedCollectionTest {

    /**
     * Entries holding the same value compare as equal, which is how the table finds duplicates.
     */
    static class Entry extends IndexedObject {
        int value;

        Entry(int value) {
            this.value = value;
        }

        @Override
        protected Mutable createInstance(CopyContext ctx) {
            return new Entry(0);
        }

        @Override
        protected void copyFrom(Const rhs, CopyContext ctx) {
            value = ((Entry) rhs).value;
        }

        @Override
        public int compare(Const other) {
            return value - ((Entry) other).value;
        }
    }

    @Test
    void indexOfKeepsOneEntryPerValueAndReusesTheLowestEmptySlot() {
        IndexedCollection table = new IndexedCollection(Entry.class);
        Entry one = new Entry(1);

        // A new value goes into the next slot; an equal value returns the slot already holding
        // one.
        assertEquals(0, table.indexOf(one));
        assertEquals(1, table.indexOf(new Entry(2)));
        assertEquals(2, table.indexOf(new Entry(3)));
        assertEquals(0, table.indexOf(new Entry(1)));
        // put gives back the entry already stored, not the one passed in.
        assertSame(one, table.put(new Entry(1)), "put hands back the stored entry");
        assertEquals(3, table.size());

        table.set(0, null);
        table.set(1, null);
        // With slots 0 and 1 empty, the new value 4 takes slot 0, the lowest, and the size stays
        // 3.
        assertEquals(0, table.indexOf(new Entry(4)));
        assertEquals(3, table.size());
    }

    @Test
    void unusedEntriesAreDroppedFromTheMarkOn() {
        IndexedCollection table = new IndexedCollection(Entry.class);
        Entry a = new Entry(1), b = new Entry(2), c = new Entry(3), d = new Entry(4);
        for (Entry e : new Entry[] {a, b, c, d})
            table.indexOf(e);

        // Entries before the mark keep their index, so a gets 0; those from the mark on are
        // flagged unused.
        table.markUnusedFrom(1);
        assertEquals(0, a.getLegacyNewIndex());
        assertTrue(b.isUnusedIndexFlag() && c.isUnusedIndexFlag() && d.isUnusedIndexFlag());

        c.setUsedIndexFlag();
        assertTrue(table.hasUnusedFrom(1));
        // After c is flagged used, the live entries from the mark on are numbered in order
        // starting at the mark, so c gets 1.
        assertEquals(1, c.getLegacyNewIndex(), "live entries are renumbered in order from the mark");

        // Unused entries from the mark on are removed and the rest close up: a stays at 0 and c
        // moves to 1.
        table.removeUnusedFrom(1);
        assertEquals(2, table.size());
        assertSame(a, table.get(0));
        assertSame(c, table.get(1));
        assertFalse(table.hasUnusedFrom(1));
    }

    @Test
    void entriesOfACopiedTableResolveToEqualOrClonedTargetEntries() {
        IndexedCollection source = new IndexedCollection(Entry.class);
        Entry p = new Entry(5), q = new Entry(7);
        source.indexOf(p);
        source.indexOf(q);
        IndexedCollection target = new IndexedCollection(Entry.class);
        Entry existing = new Entry(5);
        target.indexOf(existing);
        CopyContext ctx = new CopyContext();

        // p has an equal entry in the target, so that entry stands for it; q has none, so a clone
        // is appended to the target at slot 1.
        source.linkShared(target, ctx);

        assertTrue(p.isIndexedFor(ctx));
        assertSame(existing, p.resolveCopy(ctx), "an equal target entry stands for the source entry");
        Entry qCopy = (Entry) q.resolveCopy(ctx);
        assertNotSame(q, qCopy);
        assertEquals(7, qCopy.value);
        assertSame(qCopy, target.get(1));
        assertSame(qCopy, q.resolveCopy(ctx), "a source entry is copied once");
        assertEquals(2, target.size());

        // A context in which nothing was linked gives back q itself.
        assertSame(q, q.resolveCopy(new CopyContext()), "another context has no copy of it");
    }

    @Test
    void entryOutsideATableIsRegisteredWithTheContext() {
        Entry e = new Entry(4);
        CopyContext ctx = new CopyContext();

        // An entry outside any table is registered with the context when it is cloned.
        Entry copy = (Entry) e.clone(ctx);

        assertEquals(4, copy.value);
        assertTrue(e.isIndexedFor(ctx));
        assertSame(copy, e.resolveCopy(ctx));
        assertSame(e, e.resolveCopy(new CopyContext()));
        // A null context also gives back the entry itself.
        assertSame(e, e.resolveCopy(null));
    }

    @Test
    void legacyIndexCarriesTheUsageFlags() {
        Entry e = new Entry(0);

        // -1 marks an entry unused; setUsedIndexFlag turns it into -2, the used state, and a
        // second call changes nothing.
        e.setLegacyNewIndex(-1);
        assertTrue(e.isUnusedIndexFlag());
        e.setUsedIndexFlag();
        assertTrue(e.isUsedIndexFlag());
        assertEquals(-2, e.getLegacyNewIndex());
        e.setUsedIndexFlag();
        assertEquals(-2, e.getLegacyNewIndex(), "only an unused entry is promoted");

        // -3 is read as the new state; other values such as -5 and 12 are stored and read back as
        // set, and 12 counts as an index value, not a copy index.
        e.setLegacyNewIndex(-3);
        assertTrue(e.isNewState());
        e.setLegacyNewIndex(-5);
        assertEquals(-5, e.getLegacyNewIndex());
        e.setLegacyNewIndex(12);
        assertEquals(12, e.getLegacyNewIndex());
        assertTrue(e.hasIndexValue());
        assertFalse(e.isCopyIndex());

        // setCopyIndex makes the value a copy index; setPendingCopy(3) then marks a pending copy
        // with no index value, and the legacy index reads -3.
        e.setCopyIndex(-1, null);
        assertTrue(e.isCopyIndex());
        assertEquals(-1, e.getCopyIndex());
        e.setPendingCopy(3);
        assertTrue(e.isPendingCopy());
        assertFalse(e.hasIndexValue());
        assertEquals(-3, e.getLegacyNewIndex());
    }

    /** Records the mode of each step routed through applyMode. */
    static class ModeEntry extends IndexedObjectWithMode {
        final List<CopyMode> modes = new ArrayList<>();
        int value;

        ModeEntry(int value) {
            this.value = value;
        }

        @Override
        protected Mutable createBaseInstance(CopyContext ctx) {
            return new ModeEntry(0);
        }

        @Override
        protected void applyMode(Const rhs, CopyContext ctx, CopyMode mode) {
            modes.add(mode);
            if (mode.isCopy())
                value = ((ModeEntry) rhs).value;
            super.applyMode(rhs, ctx, mode);
        }

        @Override
        public int compare(Const other) {
            return value - ((ModeEntry) other).value;
        }
    }

    @Test
    void entryWithModeRoutesEachStepThroughItsMode() {
        ModeEntry source = new ModeEntry(8);
        ModeEntry copy = (ModeEntry) source.clone(new CopyContext());
        // Cloning creates the instance in NEW mode and then fills it in COPY mode.
        assertEquals(List.of(CopyMode.NEW, CopyMode.COPY), copy.modes);
        assertEquals(8, copy.value);

        IndexedCollection from = new IndexedCollection(ModeEntry.class);
        IndexedCollection to = new IndexedCollection(ModeEntry.class);
        ModeEntry match = new ModeEntry(8);
        from.indexOf(source);
        to.indexOf(match);
        CopyContext ctx = new CopyContext();
        from.linkShared(to, ctx);
        source.modes.clear();
        assertSame(match, source.resolveCopy(ctx));
        // Linking to an equal target entry records LINK on that entry, and no copy is made.
        assertEquals(List.of(CopyMode.LINK), match.modes, "the matched entry links the source");

        copy.dispose();
        // dispose passes DISPOSE as the last mode.
        assertEquals(CopyMode.DISPOSE, copy.modes.get(copy.modes.size() - 1));
    }
}

/*
 * Tests BitFlagged through a small subclass that accepts only OwnKey keys. The tests check how
 * dirty, fixed and active bits relate, how the checked calls refuse foreign keys, and how a copy
 * keeps the bits and points to a copied owner. Owner is a shared container that serves as the
 * flags' backend; when both are cloned in one CopyContext, the flags follow the owner's copy.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BitFlaggedTest {

    /**
     * nextId hands out 0, 1, 2 and so on from one counter shared by every OwnKey.
     */
    static final class OwnKey extends FlagSet.Key {
        private static int counter;

        @Override
        public int nextId() {
            return counter++;
        }
    }

    static final OwnKey FILL = new OwnKey();
    static final OwnKey LINE = new OwnKey();
    /**
     * A key of the base class, which checkKey below rejects.
     */
    static final FlagSet.Key FOREIGN = new FlagSet.Key();

    /** An owner the flags belong to; copied as a shared object. */
    static class Owner extends SharedContainer implements Backend {
        Owner() {
        }

        Owner(Owner that, CopyContext ctx) {
            super(that, ctx);
        }

        @Override
        protected Mutable createInstanceBase(CopyContext ctx) {
            return new Owner(this, ctx);
        }
    }

    static class Options extends BitFlagged {
        Options(Backend owner) {
            super(owner);
        }

        Options(Options that, CopyContext ctx) {
            super(that, ctx);
        }

        @Override
        public Mutable newInstance(CopyContext ctx) {
            return new Options(this, ctx);
        }

        @Override
        public void checkKey(FlagSet.Key key) throws InvalidArgumentException {
            // Only OwnKey passes, so the checked calls in the tests fail for FOREIGN because of
            // this check.
            if (!(key instanceof OwnKey))
                throw new InvalidArgumentException("InvalidArgument");
        }
    }

    @Test
    void fixedFlagsStayASubsetOfDirtyFlags() {
        Options options = new Options(null);

        // A sticky flag is both dirty and fixed, and LINE stays untouched.
        options.setFlagSticky(FILL, true);
        assertTrue(options.testDirtyFlag(FILL) && options.testFixedFlag(FILL));
        assertFalse(options.testDirtyFlag(LINE));

        options.setFlagSticky(FILL, false);
        assertTrue(options.testDirtyFlag(FILL), "clearing the sticky state keeps the flag dirty");
        assertFalse(options.testFixedFlag(FILL));

        options.setFlagSticky(LINE, true);
        // Clearing the dirty bit also clears the fixed bit, so fixed flags stay a subset of dirty
        // ones.
        options.setDirtyFlag(LINE, false);
        assertFalse(options.testFixedFlag(LINE), "a clean flag is never fixed");

        // Fixing all flags marks them dirty as well, and clearing all dirty bits clears the fixed
        // ones with them.
        options.setFixedAll(true);
        assertTrue(options.testDirtyFlag(LINE) && options.testFixedFlag(LINE));
        options.setDirtyAll(false);
        assertFalse(options.hasDirtyFlags() || options.hasFixedFlags());
    }

    @Test
    void keysOfAnotherSetAreRejected() throws InvalidArgumentException {
        Options options = new Options(null);
        options.setAllFlags();
        options.setFixedAll(true);

        assertTrue(options.isFlagEnabled(FILL));
        // checkFlag returns false for a rejected key instead of throwing, while setFlagChecked
        // throws for the same key.
        assertFalse(options.checkFlag(FOREIGN));
        assertTrue(options.testActiveFlag(FOREIGN), "the raw test does not check the key");
        assertThrows(InvalidArgumentException.class, () -> options.setFlagChecked(FOREIGN, true));

        // A checked clear on an accepted key removes the fixed state that setFixedAll gave it.
        options.setFlagChecked(LINE, false);
        assertFalse(options.isFixedFlag(LINE));
    }

    @Test
    void copyCarriesTheBitsAndFollowsTheOwnersCopy() {
        Owner owner = new Owner();
        Options options = new Options(owner);
        options.setFlagSticky(LINE, true);
        options.setActiveFlag(FILL, true);
        CopyContext ctx = new CopyContext();

        // The owner is cloned first in the same context, so the options' copy finds the owner's
        // copy as its delegate.
        Owner ownerCopy = (Owner) owner.clone(ctx);
        Options copy = (Options) options.clone(ctx);

        assertSame(ownerCopy, copy.delegate);
        assertSame(owner, ((Options) options.clone(new CopyContext())).delegate,
            "an owner that is not copied stays the owner");
        // compare gives 0 when the bits match and 1 when they differ, whichever side changed.
        assertEquals(0, copy.compare(options, (CopyContext) null));
        assertTrue(copy.testFixedFlag(LINE) && copy.testActiveFlag(FILL));

        copy.setActiveFlag(FILL, false);
        assertEquals(1, copy.compare(options, (CopyContext) null));
        assertEquals(1, options.compare(copy, (CopyContext) null), "only equality is reported");
    }
}

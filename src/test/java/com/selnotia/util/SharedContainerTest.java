/*
 * Tests SharedContainer copying through CopyContext. Holders refer to a shared Style, and
 * CopyHelper.copyOf maps each reference to the one copy kept in the context. Ending a context
 * drops its copies, and linkCopy makes an existing object the copy. The tests also cover two
 * hooks: a pending copy that getCopy fetches, and a skipped copy that clone returns unchanged.
 * FlaggedContainer sends each copy step through applyMode with a CopyMode that tells the step.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SharedContainerTest {

    /** A shared style that several holders refer to. */
    static class Style extends SharedContainer {
        int color;

        Style(int color) {
            this.color = color;
        }

        /**
         * Builds the instance without copying color; copyFromBase sets it later.
         */
        Style(Style that, CopyContext ctx) {
            super(that, ctx);
        }

        @Override
        protected Mutable createInstanceBase(CopyContext ctx) {
            return new Style(this, ctx);
        }

        @Override
        protected void copyFromBase(Const rhs, CopyContext ctx) {
            color = ((Style) rhs).color;
        }

        @Override
        public int compare(Const other) {
            // Negative, zero or positive as this color is below, equal to or above the other's.
            return color - ((Style) other).color;
        }
    }

    /** A plain value that refers to a shared style. */
    static class Holder extends MutableConst {
        Style style;

        Holder(Style style) {
            this.style = style;
        }

        @Override
        public Mutable newInstance(CopyContext ctx) {
            // Starts with no style; copy then fills in the one mapped in the context.
            return new Holder(null);
        }

        @Override
        public void copy(Const other, CopyContext ctx) {
            // Looks up or makes the style's copy in ctx, so holders cloned in the same context end
            // up sharing one copy.
            style = (Style) CopyHelper.copyOf(((Holder) other).style, ctx);
        }
    }

    @Test
    void sharedObjectIsCopiedOnceAndEveryReferenceRemapped() {
        Style style = new Style(3);
        Holder a = new Holder(style);
        Holder b = new Holder(style);

        // Both holders are cloned inside one begin and end pair, so the second clone finds the
        // style copy the first one registered.
        CopyContext ctx = CopyContext.begin();
        Holder a2 = (Holder) a.clone(ctx);
        Holder b2 = (Holder) b.clone(ctx);
        ctx.end();

        assertNotSame(style, a2.style);
        assertSame(a2.style, b2.style);
        assertEquals(3, a2.style.color);
        // The check comes after end, so it shows the context no longer maps the original to a
        // copy.
        assertTrue(style.hasSharedCopy(ctx) == false, "an ended context holds no copies");

        CopyContext other = CopyContext.begin();
        Holder a3 = (Holder) a.clone(other);
        other.end();
        assertNotSame(a2.style, a3.style, "another copy operation makes its own copy");
    }

    @Test
    void linkedObjectStandsAsTheCopy() {
        Style style = new Style(1);
        Style existing = new Style(9);
        CopyContext ctx = new CopyContext();

        // No copy is made: existing is recorded as style's copy in ctx.
        style.linkCopy(existing, ctx);

        assertTrue(style.hasSharedCopy(ctx));
        assertSame(existing, style.getCopy(ctx));
        // A holder cloned in the same context maps its style to the linked object too.
        assertSame(existing, ((Holder) new Holder(style).clone(ctx)).style);
        assertSame(style, style.getCopy(new CopyContext()), "without a copy an object stands for itself");
    }

    @Test
    void pendingCopyIsFetchedAndLinkedOnDemand() {
        Style prepared = new Style(7);
        // Says a copy is pending and has createCopy hand back a prepared instance, so
        // hasSharedCopy is true before anything is copied.
        Style style = new Style(7) {
            @Override
            protected boolean hasPendingCopy(CopyContext ctx) {
                return true;
            }

            @Override
            protected Shared createCopy(CopyContext ctx) {
                return prepared;
            }
        };
        CopyContext ctx = new CopyContext();

        assertTrue(style.hasSharedCopy(ctx));
        assertSame(prepared, style.getCopy(ctx));
        // The second call returns the same instance as the first.
        assertSame(prepared, style.getCopy(ctx));
    }

    @Test
    void skippedCopyHandsBackTheSameInstance() {
        // Forcing canSkipCopy to true makes clone return this instance with nothing copied.
        Style fixed = new Style(2) {
            @Override
            protected boolean canSkipCopy(CopyContext ctx) {
                return true;
            }
        };

        assertSame(fixed, fixed.clone(new CopyContext()));
    }

    /** Records the mode of each step routed through applyMode. */
    static class Recording extends FlaggedContainer {
        final List<CopyMode> modes = new ArrayList<>();
        CopyContext disposeContext;

        Recording() {
        }

        Recording(Recording that, CopyContext ctx) {
            super(that, ctx);
        }

        @Override
        protected Mutable createBaseInstance(CopyContext ctx) {
            return new Recording(this, ctx);
        }

        @Override
        protected void applyMode(Const rhs, CopyContext ctx, CopyMode mode) {
            modes.add(mode);
            if (mode.isDispose())
                disposeContext = ctx;
            super.applyMode(rhs, ctx, mode);
        }
    }

    @Test
    void flaggedContainerRoutesEachStepThroughItsMode() {
        Recording source = new Recording();
        CopyContext ctx = new CopyContext();

        Recording copy = (Recording) source.clone(ctx);
        // A clone first builds the instance (NEW) and then copies into it (COPY); the list belongs
        // to the copy because the copy constructor leaves modes new and empty.
        assertEquals(List.of(CopyMode.NEW, CopyMode.COPY), copy.modes);

        Recording target = new Recording();
        target.copy(new Recording(), new CopyContext());
        // A target that isn't linked to the source in the context is assigned first, then copied.
        assertEquals(List.of(CopyMode.ASSIGN, CopyMode.COPY), target.modes, "copying into an unlinked object assigns first");

        Recording linked = new Recording();
        Recording owner = new Recording();
        owner.linkCopy(linked, new CopyContext());
        // Linking records LINK on the object that becomes the copy, not on owner.
        assertEquals(List.of(CopyMode.LINK), linked.modes);

        copy.dispose();
        assertEquals(CopyMode.DISPOSE, copy.modes.get(copy.modes.size() - 1));
        assertNotNull(copy.disposeContext);
    }
}

/*
 * Drives CopyableObject through a subclass whose hooks count their calls and whose sharing
 * switches are plain fields, so each test can see which hook a copy path reaches. Copies happen
 * between CopyContext.begin and end. Within one context, clone and a later cloneWith of the same
 * object return the same counterpart and link children once. isShared makes an object its own
 * copy, canCopy together with createSharedCopy offers a pooled object, and dispose runs
 * disposeBase.
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;

class CopyableObjectTest {

    /** A copyable value whose copy, sharing and disposal go through the hooks. */
    static class Shape extends CopyableObject {
        int size;
        int disposed;
        int childrenCopied;
        /**
         * shareAlways answers isShared, and a non-null pooled both allows canCopy and is what
         * createSharedCopy returns.
         */
        boolean shareAlways;
        Shape pooled;

        Shape(int size) {
            this.size = size;
        }

        @Override
        protected Mutable createMutable(CopyContext ctx) {
            // The new object starts at size 0; copyBase then takes the size from the value copied,
            // which gives 5 in the first test.
            return new Shape(0);
        }

        @Override
        protected void copyBase(Const copiedValue, CopyContext info) {
            size = ((Shape) copiedValue).size;
        }

        @Override
        protected void copyChildren(SharedConst toLink, CopyContext info, boolean strong) {
            childrenCopied++;
        }

        @Override
        protected void disposeBase() {
            disposed++;
        }

        @Override
        protected boolean isShared(CopyContext info) {
            return shareAlways;
        }

        @Override
        protected boolean canCopy(CopyContext ctx) {
            return pooled != null;
        }

        @Override
        protected Shared createSharedCopy(CopyContext ctx) {
            return pooled;
        }
    }

    @Test
    void copyIsMadeOnceAndFoundAgainInTheSameCopy() {
        Shape shape = new Shape(5);
        CopyContext ctx = CopyContext.begin();
        Shape copy = (Shape) shape.clone(ctx);
        // Asked again in the same context, the object returns the copy clone made instead of
        // making another.
        SharedConst again = shape.cloneWith(ctx);
        ctx.end();

        assertNotSame(shape, copy);
        assertEquals(5, copy.size);
        assertSame(copy, again, "a later reference in the same copy gets the same counterpart");
        assertEquals(1, shape.childrenCopied, "children are linked once");
    }

    @Test
    void sharedValueIsItsOwnCopy() {
        Shape shape = new Shape(7);
        shape.shareAlways = true;
        CopyContext ctx = CopyContext.begin();
        // With isShared true, newInstance returns the object itself.
        assertSame(shape, shape.newInstance(ctx));
        Shape target = new Shape(1);
        target.copy(shape, ctx);
        ctx.end();
        assertEquals(1, target.size, "a shared value is not copied into another object");
    }

    @Test
    void pooledCopyIsTakenWhenSharingIsAllowed() {
        Shape shape = new Shape(3);
        shape.pooled = new Shape(3);
        CopyContext ctx = CopyContext.begin();
        SharedConst got = shape.cloneWith(ctx);
        ctx.end();
        assertSame(shape.pooled, got);
        // Children are linked once even when the pooled object is returned.
        assertEquals(1, shape.childrenCopied);
    }

    @Test
    void withoutSharingCloneWithGivesTheObjectItself() {
        Shape shape = new Shape(3);
        CopyContext ctx = CopyContext.begin();
        // With neither sharing nor a pooled copy, cloneWith returns the object unchanged.
        assertSame(shape, shape.cloneWith(ctx));
        ctx.end();
    }

    @Test
    void disposeRunsTheDisposeHook() {
        Shape shape = new Shape(2);
        shape.dispose();
        assertEquals(1, shape.disposed);
    }
}

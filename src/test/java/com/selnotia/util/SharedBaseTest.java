/*
 * Tests SharedBase copying. Cloning registers the copy in the CopyContext, so a reference reached
 * again, even through a cycle, resolves to the same counterpart. The tests also cover the two-step
 * prepareCopy and finishCopy, which make an existing object the copy in one context only.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A shared object is copied once per copy context: every reference to it within the copy,
 * cycles included, ends at the one counterpart, and an existing object can be made the copy.
 */
class SharedBaseTest {

    /**
     * A node that may point at another node, which makes a two-node cycle possible.
     */
    static class Node extends SharedBase {
        int value;
        Node peer;

        Node(int value) {
            this.value = value;
        }

        /**
         * The copy constructor leaves value and peer unset; copyFields fills them afterwards.
         */
        Node(Node orig, CopyContext ctx) {
            super(orig, ctx);
        }

        @Override
        protected Mutable createCopy(CopyContext ctx) {
            return new Node(this, ctx);
        }

        @Override
        protected void copyFields(Const src, CopyContext ctx, CopyStrategy strategy) {
            Node from = (Node) src;
            value = strategy.forProperties().copy(from.value, value, ctx);
            peer = (Node) strategy.forShared().copy(from.peer, peer, ctx);
            super.copyFields(src, ctx, strategy);
        }
    }

    @Test
    void objectsThatReferToEachOtherAreCopiedOnce() {
        Node a = new Node(1);
        Node b = new Node(2);
        a.peer = b;
        b.peer = a;
        CopyContext ctx = new CopyContext();

        // Cloning a copies b through peer, and b's peer leads back to a, whose copy is already
        // registered, so the cycle closes on copy.
        Node copy = (Node) a.clone(ctx);

        assertNotSame(a, copy);
        assertNotSame(b, copy.peer);
        assertEquals(2, copy.peer.value);
        assertSame(copy, copy.peer.peer);
        assertSame(copy, a.getCopy(ctx));
        assertSame(copy.peer, b.getCopy(ctx));
    }

    @Test
    void anExistingTargetBecomesTheCopyInItsContextOnly() {
        Node source = new Node(7);
        Node target = new Node(0);
        CopyContext ctx = new CopyContext();

        // Registers target as source's copy in ctx; the field values move over only in finishCopy.
        source.prepareCopy(target, ctx, false);
        target.finishCopy(source, ctx);

        assertEquals(7, target.value);
        assertSame(target, source.getCopy(ctx));
        CopyContext other = new CopyContext();
        assertFalse(source.hasCopy(other));
        // Without a copy in that context, getCopy returns the source itself.
        assertSame(source, source.getCopy(other));
        assertTrue(source.hasCopy(ctx));
    }
}

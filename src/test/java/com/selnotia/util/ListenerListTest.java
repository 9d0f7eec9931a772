/*
 * Tests ListenerList: each listener is kept once in order of adding and removed by identity; a
 * snapshot iterator keeps the listeners present when it was made; copyListeners replaces the
 * list's contents with the other list's listeners, and clone is not supported.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EventListener;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class ListenerListTest {

    /**
     * Empty subclass only to make a concrete list.
     */
    static class Listeners extends ListenerList {
    }

    @Test
    void listenerIsAddedOnceAndRemovedByIdentity() {
        Listeners list = new Listeners();
        EventListener a = new EventListener() {
        };
        EventListener b = new EventListener() {
        };

        list.addListener(a);
        list.addListener(b);
        // Adding a listener already present changes nothing, so the count stays 2 and a keeps slot
        // 0.
        list.addListener(a);
        assertEquals(2, list.getListenerCount());
        assertSame(a, list.getListener(0));

        list.removeListener(a);
        // Removing a listener that is not there is a no-op.
        list.removeListener(a);
        assertEquals(1, list.getListenerCount());
        assertSame(b, list.getListener(0));
    }

    @Test
    void snapshotKeepsTheListenersOfItsMoment() {
        Listeners list = new Listeners();
        EventListener a = new EventListener() {
        };
        EventListener b = new EventListener() {
        };
        list.addListener(a);
        list.addListener(b);

        Iterator snapshot = list.snapshotIterator();
        // Removing a after the snapshot does not change what the snapshot yields, while the live
        // iterator starts at b.
        list.removeListener(a);

        assertSame(a, snapshot.next());
        assertSame(b, snapshot.next());
        assertFalse(snapshot.hasNext());
        assertSame(b, list.iterator().next());
    }

    @Test
    void listenersAreCopiedNotCloned() {
        Listeners from = new Listeners();
        Listeners to = new Listeners();
        EventListener a = new EventListener() {
        };
        EventListener old = new EventListener() {
        };
        from.addListener(a);
        to.addListener(old);

        // The old listener is dropped and the same instance a is held, not a copy.
        to.copyListeners(from, null);

        assertEquals(1, to.getListenerCount());
        assertSame(a, to.getListener(0));
        // clone throws UnsupportedOperationException, so copyListeners is the only way to copy
        // listeners.
        assertThrows(UnsupportedOperationException.class, () -> from.clone(new CopyContext()));
    }
}

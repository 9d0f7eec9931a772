/*
 * Wraps a raw iterator so that only the elements a predicate accepts come out, reading the source
 * lazily as hasNext and next are called.
 */
package com.selnotia.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterators over other iterators.
 */
public final class Iterators {

    private Iterators() {
    }

    /** Decides whether an element is kept. */
    public interface Predicate {
        boolean accept(Object object);
    }

    /**
     * The elements of <code>source</code> that <code>predicate</code> accepts, in their order;
     * the source is read as the result is, and remove() removes the last element handed out
     * from the source.
     */
    public static Iterator filter(final Iterator source, final Predicate predicate) {
        return new Iterator() {
            private Object next;
            private boolean ready;
            private boolean moved;

            public boolean hasNext() {
                // Reads ahead until an element is accepted and holds it, so repeated hasNext calls
                // consume nothing more.
                while (!ready && source.hasNext()) {
                    Object candidate = source.next();
                    moved = true;
                    if (predicate.accept(candidate)) {
                        next = candidate;
                        ready = true;
                    }
                }
                return ready;
            }

            public Object next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                ready = false;
                moved = false;
                Object result = next;
                // Cleared so the iterator keeps no reference to an element it has handed out.
                next = null;
                return result;
            }

            public void remove() {
                // Refused once hasNext has read past the element last handed out, because
                // source.remove would then remove a later element.
                if (ready || moved)
                    throw new IllegalStateException();
                source.remove();
            }
        };
    }
}

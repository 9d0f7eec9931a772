/*
 * Tracks which property objects one collection pass has seen, so that lists sharing the context
 * add each object once; reset starts a new pass.
 */
package com.selnotia.util;

import java.util.IdentityHashMap;

/**
 * The state of one collection of the properties (fonts, formats) in use: the book they belong to
 * and the objects already seen, so each is collected once.
 */
public class PropertyContext {
    private final Workbook book;
    /**
     * An identity map: two distinct objects that are equal both count as new, and only the very
     * same instance is skipped.
     */
    private final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();

    public PropertyContext(Workbook book) {
        this.book = book;
    }

    public Workbook getBook() {
        return book;
    }

    /** Forgets the objects seen, to start a new collection. */
    public void reset() {
        seen.clear();
    }

    /** True the first time <code>value</code> is offered after a reset. */
    public boolean visit(Object value) {
        return seen.put(value, Boolean.TRUE) == null;
    }
}

package com.selnotia.graphics;

import com.selnotia.util.LockingContext;

/**
 * A surface that a book is drawn on, bound to the book context whose screen resolution sizes the
 * fonts drawn on it.
 */
public abstract class Graphics2 {

    private final LockingContext context;

    protected Graphics2(LockingContext context) {
        this.context = context;
    }

    public LockingContext getContext() {
        return context;
    }
}

/*
 * Pairs a session context with a copy context: create wraps the session, which getSession returns
 * unchanged, and getContext always gives CopyContext.getDefault() whatever the session.
 */
package com.selnotia.render;

import com.selnotia.util.CopyContext;
import com.selnotia.util.LockingContext;

/**
 * Gives the copy context that the models of a drawing store are copied in within one session
 * context: the copy context begun on the current thread, else a fresh one.
 */
public class SourceFactory {

    private final LockingContext session;

    private SourceFactory(LockingContext session) {
        this.session = session;
    }

    public static SourceFactory create(LockingContext session) {
        return new SourceFactory(session);
    }

    public LockingContext getSession() {
        return session;
    }

    public CopyContext getContext() {
        return CopyContext.getDefault();
    }
}

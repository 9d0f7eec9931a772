/*
 * Subclasses make one object per call from the locking context they are given.
 */
package com.selnotia.util;

/**
 * Makes an object for the session given by a locking context.
 */
public abstract class LockingFactory {
    protected abstract Object create(LockingContext lockinfo);
}

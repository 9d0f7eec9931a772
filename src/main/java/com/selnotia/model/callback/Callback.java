/*
 * Declares code that a writer or reader runs for each value it finds; it may throw anything.
 */
package com.selnotia.model.callback;

/**
 * Code handed to a writer or reader, called back with a value it finds on the way.
 */
public interface Callback {
    void call(Object value) throws Exception;
}

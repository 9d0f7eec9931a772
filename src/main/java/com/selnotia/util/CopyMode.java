/*
 * Names the five steps of a copy. The for methods return the constants, and the is methods test
 * three of them.
 */
package com.selnotia.util;

/**
 * What a copy step asks of an object: set up a new copy, link a copy to its source, assign,
 * copy contents, or release its parts.
 */
public enum CopyMode {
    NEW, LINK, ASSIGN, COPY, DISPOSE;

    /**
     * Each factory returns the single enum constant, so callers can compare the result with ==.
     */
    public static CopyMode forNew() {
        return NEW;
    }

    public static CopyMode forLink() {
        return LINK;
    }

    public static CopyMode forAssign() {
        return ASSIGN;
    }

    public static CopyMode forCopy() {
        return COPY;
    }

    public static CopyMode forDispose() {
        return DISPOSE;
    }

    public boolean isLink() {
        return this == LINK;
    }

    public boolean isCopy() {
        return this == COPY;
    }

    public boolean isDispose() {
        return this == DISPOSE;
    }
}

/*
 * Declares the copy lookups of a shared value. SharedArrays.copyOf calls getCopy on elements of
 * this type that are not SharedIndexed, while hasSharedCopy, resolveShared and linkCopy let
 * callers test for, fetch and set the counterpart in a context.
 */
package com.selnotia.util;

/**
 * A shared value that can answer, within a copy context, whether it already has a copy, hand that
 * copy out and link a given object as its copy.
 */
public interface SharedLink extends Shared {
    /** Returns the counterpart of <code>copy</code> in the context, fetching and linking one when none is registered. */
    SharedConst resolveShared(SharedConst copy, CopyContext copyinfo);

    SharedConst getEmptyConst();

    boolean hasSharedCopy(CopyContext copyinfo);

    /** Returns the copy registered in the context, or this object when it has none. */
    SharedConst getCopy(CopyContext copyinfo);

    void linkCopy(SharedConst copy, CopyContext copyinfo);
}

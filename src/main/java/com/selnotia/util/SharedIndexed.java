/*
 * Adds to an indexed shared element the context lookups that SharedArrays.copyOf tries first.
 * resolveCopy gives the element's counterpart, linkCopy sets it, and isIndexedFor tests a given
 * context.
 */
package com.selnotia.util;

/**
 * An indexed element that is shared: within a copy context it resolves to its one copy.
 */
public interface SharedIndexed extends Indexed, Shared {
    /** The copy of this element in the context, or this element when it has none there. */
    SharedConst resolveCopy(CopyContext copyinfo);

    /** Registers <code>copy</code> as the copy of this element in the context. */
    void linkCopy(SharedConst copy, CopyContext copyinfo);

    boolean isIndexedFor(CopyContext copyinfo);
}

/*
 * Contract for constant values: plain or collated comparison, equality with or without a copy
 * context, cloning, emptiness and disposal.
 */
package com.selnotia.util;

/**
 * A value that can be compared with another of its kind, cloned through a copy context and
 * disposed.
 */
public interface Const {
    Const clone(CopyContext copyinfo);

    int compare(Const other);

    int compare(Const other, CollateInfo collateinfo);

    boolean equals(Const other);

    boolean equals(Const other, CopyContext copyinfo);

    boolean isEmpty();

    void dispose();
}

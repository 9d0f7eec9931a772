/*
 * Adds to Const the operations a copy needs, newInstance and copy, plus clear and shrink.
 */
package com.selnotia.util;

/**
 * A Const whose contents can be cleared, copied from another value of its kind and shrunk; copies
 * are made with newInstance followed by copy, both through the same copy context.
 */
public interface Mutable extends Const {
    void clear();

    Mutable newInstance(CopyContext copyinfo);

    void copy(Const other, CopyContext copyinfo);

    void shrink();
}

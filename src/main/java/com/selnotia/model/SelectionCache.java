/*
 * Remembers one chart selection as a type, an index and a point. A fresh instance and clear both
 * mean nothing is selected, because isEmpty looks only at a negative type.
 */
package com.selnotia.model;

/**
 * The element of a chart that is selected: its type (-1 none), index and point (-1 the whole
 * element).
 */
public class SelectionCache {
    public short type = -1;
    public int index;
    public int point = -1;

    public void select(short type, int index, int point) {
        this.type = type;
        this.index = index;
        this.point = point;
    }

    public void set(SelectionCache other) {
        select(other.type, other.index, other.point);
    }

    public void clear() {
        select((short) -1, 0, -1);
    }

    public boolean isEmpty() {
        return type < 0;
    }
}

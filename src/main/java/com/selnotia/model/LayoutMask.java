/*
 * Holds a bit mask of pending layout parts; isSet is true when any of the given bits is set, e.g.
 * with mask 6, isSet(2) and isSet(3) are true and isSet(8) is false.
 */
package com.selnotia.model;

/**
 * The parts of a chart text whose layout must be redone: bit 1 position, 2 size, 4 wrapping,
 * 8 rotation.
 */
public class LayoutMask {
    private int mask;

    public void setMask(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

    public boolean isSet(int bits) {
        return (mask & bits) != 0;
    }

    public void clear() {
        mask = 0;
    }
}

/*
 * Plain mutable holder of an anchor's kind and edges; the no-argument constructor leaves every
 * field 0, and nothing checks that left ≤ right or top ≤ bottom.
 */
package com.selnotia.drawing;

/**
 * The stored form of an anchor: its kind and the four edges in the units of its host.
 */
public class AnchorData {
    public int kind;
    public int left, top, right, bottom;

    public AnchorData() {
    }

    public AnchorData(int kind, int left, int top, int right, int bottom) {
        this.kind = kind;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}

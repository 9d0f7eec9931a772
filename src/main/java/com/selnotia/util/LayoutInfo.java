/*
 * Holds an alignment code and an anchor point that the constructor sets together and that callers
 * may change freely afterwards.
 */
package com.selnotia.util;

/**
 * How a part of a chart is laid out: the alignment it is placed with by its anchor point (0
 * automatic, 3 centred, 5 above, 6 below, 7 to the left, else to the right) and the anchor point.
 */
public class LayoutInfo {
    public short align;
    public int x;
    public int y;

    public LayoutInfo(short align, int x, int y) {
        this.align = align;
        this.x = x;
        this.y = y;
    }
}

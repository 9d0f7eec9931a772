/*
 * Defaults to an automatic line (type 2) with colour -1 and weight 0; isVisible is false only for
 * type 0.
 */
package com.selnotia.model;

/**
 * A line of a chart element: its style type (0 none, 1 solid, 2 automatic), colour and weight.
 */
public class LineSpec {
    public int type = 2;
    public int color = -1;
    public int weight;

    /** No line: the element is drawn without it. */
    public void clear() {
        type = 0;
        color = -1;
        weight = 0;
    }

    public boolean isVisible() {
        return type != 0;
    }

    /**
     * Copies all three fields from the other line.
     */
    void set(LineSpec other) {
        type = other.type;
        color = other.color;
        weight = other.weight;
    }
}

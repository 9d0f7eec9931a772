/*
 * Defaults to an automatic fill with colour -1; set copies both fields from another spec.
 */
package com.selnotia.model;

/**
 * A fill of a chart element: its type (0 none, 1 solid, 2 automatic) and colour.
 */
public class FillSpec {
    public int type = 2;
    public int color = -1;

    void set(FillSpec other) {
        type = other.type;
        color = other.color;
    }
}

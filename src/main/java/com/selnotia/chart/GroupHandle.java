/*
 * Exposes a legend's fill type, visibility and entry handles to the user interface, with a commit
 * call alongside the setters.
 */
package com.selnotia.chart;

import java.util.ArrayList;

/**
 * A handle on a chart legend for the user interface: its fill type, its visibility and handles
 * on its entries.
 */
public interface GroupHandle {

    void setFillType(short fillType);

    void setVisible(boolean visible);

    /** Handles (ShapeHandle) on the entries the legend shows. */
    ArrayList getShapes();

    void commit();
}

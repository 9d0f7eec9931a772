/*
 * A handle the user interface uses to select a legend entry, ask whether it has its own format,
 * and commit a change.
 */
package com.selnotia.chart;

/**
 * A handle on one entry of a chart legend for the user interface.
 */
public interface ShapeHandle {

    void setSelected(boolean selected);

    boolean isSelected();

    /** True when the entry has a format of its own. */
    boolean hasStyle();

    void commit();
}

/*
 * Two plain public flags that the chart store reads and writes directly; isLocked is only a getter
 * for locked.
 */
package com.selnotia.model;

/**
 * Settings of a chart's data: whether hidden cells are plotted (shown) and whether the data are
 * locked against change.
 */
public class StoreSettings {
    public boolean shown;
    public boolean locked;

    public boolean isLocked() {
        return locked;
    }
}

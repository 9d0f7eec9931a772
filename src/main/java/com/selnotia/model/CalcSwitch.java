/*
 * Holds one on/off switch, on by default; CellStore and FormatStore skip their update work while
 * it is off.
 */
package com.selnotia.model;

/**
 * Whether a chart store recalculates its values when its source data change.
 */
public class CalcSwitch {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

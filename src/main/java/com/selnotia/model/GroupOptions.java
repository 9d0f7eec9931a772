/*
 * Keeps an enabled switch, off by default, next to the line format the option is drawn with.
 */
package com.selnotia.model;

/**
 * Options of a chart group drawn only when enabled, such as its high-low or series lines.
 */
public class GroupOptions {
    private boolean enabled;
    public final LineSpec line = new LineSpec();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

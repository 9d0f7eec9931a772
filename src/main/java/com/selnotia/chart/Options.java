/*
 * Holds three independent display flags with plain getters and setters. A new chart starts
 * visible, without the placeholder and with auto-fit on. LabelStyle carries one of these to the
 * label code.
 */
package com.selnotia.chart;

/**
 * How a chart is shown: hidden or not, whether an empty chart shows the "Linear" placeholder, and
 * whether its texts are fitted to their boxes automatically.
 */
public class Options {
    private boolean hidden;
    private boolean linear;
    private boolean autoFit = true;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isLinear() {
        return linear;
    }

    public void setLinear(boolean linear) {
        this.linear = linear;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public void setAutoFit(boolean autoFit) {
        this.autoFit = autoFit;
    }
}

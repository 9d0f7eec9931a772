package com.selnotia.model;

/**
 * A chart group: the series of one chart type drawn together, with stacking, the gap between
 * categories and the overlap of bars (both in percent of a bar's width).
 */
public class LayerGroup {
    public final short type;
    public boolean stacked;
    public boolean fullStacked;
    public boolean varied;
    public int overlap;
    public int gap = 150;
    /** Points split off into the second plot of a pie of pie; 0 for none. */
    public int splitCount;
    public final GroupOptions options = new GroupOptions();
    public final GroupExtras extras = new GroupExtras();
    public final GroupDisplay display = new GroupDisplay();
    private ChartFormat style;

    public LayerGroup(short type) {
        this.type = type;
    }

    public ChartFormat getStyle() {
        return style;
    }

    public void setStyle(ChartFormat style) {
        this.style = style;
    }

    void set(LayerGroup other) {
        stacked = other.stacked;
        fullStacked = other.fullStacked;
        varied = other.varied;
        overlap = other.overlap;
        gap = other.gap;
        splitCount = other.splitCount;
        options.setEnabled(other.options.isEnabled());
        options.line.set(other.options.line);
        extras.enabled = other.extras.enabled;
        extras.styles.clear();
        extras.styles.addAll(other.extras.styles);
        display.visible = other.display.visible;
        display.line.set(other.display.line);
        style = other.style;
    }
}

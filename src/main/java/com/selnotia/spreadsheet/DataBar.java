/*
 * Holds a data bar's settings: lengths default to 10 and 90 percent, the value is shown, and the
 * color is automatic. Setters store what they are given, and duplicate copies both thresholds and
 * the color so that the copy can be changed on its own.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.Color2;

/**
 * The data bar of a conditional format: the bar's color, its shortest and longest length in
 * percent of the cell width, the thresholds for those lengths and whether the value shows too.
 */
public class DataBar {
    private int minLength = 10;
    private int maxLength = 90;
    private boolean showValue = true;
    private Threshold minThreshold;
    private Threshold maxThreshold;
    private Color2 color = new Color2(Color2.AUTO_FOREGROUND);

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isShowValue() {
        return showValue;
    }

    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
    }

    public Threshold getMinThreshold() {
        return minThreshold;
    }

    public void setMinThreshold(Threshold minThreshold) {
        this.minThreshold = minThreshold;
    }

    public Threshold getMaxThreshold() {
        return maxThreshold;
    }

    public void setMaxThreshold(Threshold maxThreshold) {
        this.maxThreshold = maxThreshold;
    }

    /** The bar color; automatic until one is set. */
    public Color2 getColor() {
        return color;
    }

    public void setColor(Color2 color) {
        this.color = color;
    }

    /** Sets an RGB bar color, which has no palette index. */
    public void setColor(java.awt.Color color) {
        // getRGB packs alpha into the top byte; the mask keeps only red, green and blue, so
        // 0xFF336699 becomes 0x336699, and -1 marks the missing palette index.
        this.color = new Color2(color.getRGB() & 0xFFFFFF, -1);
    }

    public DataBar duplicate() {
        DataBar copy = new DataBar();
        copy.minLength = minLength;
        copy.maxLength = maxLength;
        copy.showValue = showValue;
        // A null threshold stays null and a set one is duplicated, so the two bars never share
        // thresholds.
        copy.minThreshold = minThreshold == null ? null : minThreshold.duplicate();
        copy.maxThreshold = maxThreshold == null ? null : maxThreshold.duplicate();
        // The copy gets its own color object.
        copy.color = Color2.copyOf(color);
        return copy;
    }
}

package com.selnotia.model;

import com.selnotia.font.Color;
import com.selnotia.font.Font2;
import com.selnotia.util.InvalidArgumentException;

/**
 * The format of a chart element being edited: fill pattern and colours, line colour,
 * transparency, shadow and rounded corners. Setters change the pending values; commit checks them
 * and makes them the values the element is drawn with.
 */
public class ChartFormat {
    /** The highest fill pattern (0 none, 1 solid, 2 to 18 hatches). */
    public static final short MAX_PATTERN = 18;

    /** Whether the fill or the line is chosen automatically. */
    public static final class Part {
        private boolean auto = true;

        public void setAuto(boolean auto) {
            this.auto = auto;
        }

        public boolean isAuto() {
            return auto;
        }
    }

    private final Worksheet sheet;
    public final Part fill = new Part();
    public final Part line = new Part();
    public Font2 font;

    private short pattern = 1, transparency;
    private Color foreground, background, lineColor;
    private boolean shadow, rounded, isDefault;

    private short committedPattern = 1, committedTransparency;
    private Color committedForeground, committedBackground, committedLineColor;
    private boolean committedShadow, committedRounded, committed;

    public ChartFormat(Worksheet sheet) {
        this.sheet = sheet;
    }

    public void setAuto(boolean auto) {
        fill.setAuto(auto);
        line.setAuto(auto);
    }

    public void setPattern(short pattern) {
        this.pattern = pattern;
        fill.setAuto(false);
    }

    public void setTransparency(short transparency) {
        this.transparency = transparency;
    }

    public void setForeground(Color color) {
        foreground = color;
        fill.setAuto(false);
    }

    public void setBackground(Color color) {
        background = color;
        fill.setAuto(false);
    }

    public void setLineColor(Color color) {
        lineColor = color;
        line.setAuto(false);
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    /** A default format stands for "as the chart's defaults" and is not stored per element. */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Checks the pending values and makes them current.
     *
     * @throws InvalidArgumentException for a pattern outside 0 to 18 or a transparency outside
     *         0 to 255; the committed values are then unchanged
     */
    public void commit() throws InvalidArgumentException {
        if (pattern < 0 || pattern > MAX_PATTERN || transparency < 0 || transparency > 255)
            throw new InvalidArgumentException("InvalidArgument");
        committedPattern = pattern;
        committedTransparency = transparency;
        committedForeground = foreground;
        committedBackground = background;
        committedLineColor = lineColor;
        committedShadow = shadow;
        committedRounded = rounded;
        committed = true;
        if (sheet != null)
            sheet.getFormatStore().modified = true;
    }

    public boolean isCommitted() {
        return committed;
    }

    public short getPattern() {
        return committedPattern;
    }

    public short getTransparency() {
        return committedTransparency;
    }

    public Color getForeground() {
        return committedForeground;
    }

    public Color getBackground() {
        return committedBackground;
    }

    public Color getLineColor() {
        return committedLineColor;
    }

    public boolean hasShadow() {
        return committedShadow;
    }

    public boolean isRounded() {
        return committedRounded;
    }
}

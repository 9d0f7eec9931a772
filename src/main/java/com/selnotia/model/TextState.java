/*
 * Holds how one chart text is shown and tracks the layout work still pending through a four-bit
 * mask in layout: bit 2 means the size must be measured, and bits 1, 4 and 8 mark other layout
 * work. Changes set bits directly, or mark the state with touch and let flush decide which bits to
 * set. flushLayout then measures when bit 2 is set and lays the text out, which clears the mask.
 * writeTo and readFrom pass a copy of the state through a RecordSink.
 */
package com.selnotia.model;

import com.selnotia.font.Font2;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.NumFormat;
import com.selnotia.util.PropertyList;
import com.selnotia.util.UpdateContext;

/**
 * How a chart text is shown: its font, colour, rotation and number format, and its measured
 * size. A null font means the chart's default font.
 */
public class TextState extends MutableConst {
    /** Default text height in twips when neither the text nor the chart has a font. */
    public static final int DEFAULT_HEIGHT = 200;

    /** A view handler bound to a text state and the target it draws into. */
    public static class Callback {
        protected final TextState state;
        private final ViewContext target;

        public Callback(TextState state, ViewContext target) {
            this.state = state;
            this.target = target;
        }

        public ViewContext getTarget() {
            return target;
        }

        public TextState getState() {
            return state;
        }
    }

    /** A text callback that builds the label of a text state. */
    public abstract static class Base {
        protected final TextState state;
        protected final CallbackSpec spec;

        protected Base(TextState state, CallbackSpec spec) {
            this.state = state;
            this.spec = spec;
        }
    }

    Worksheet sheet;
    public final LayoutMask layout = new LayoutMask();
    public final TextMetrics metrics = new TextMetrics();
    /** The text follows the chart's own number format until it is given one with setFormatter. */
    public boolean usesSheetFormat = true;
    public NumFormat formatter;
    public Font2 font;
    /**
     * -1 is the value a new state has and the value reset restores.
     */
    public int color = -1;
    public short rotation;
    /**
     * Set by touch and used up by flush; reset clears it without setting any layout bits.
     */
    private boolean pending;

    public TextState(Worksheet sheet) {
        this.sheet = sheet;
    }

    protected TextState(TextState source, CopyContext ctx) {
        super(source, ctx);
        sheet = source.sheet;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new TextState(this, ctx);
    }

    @Override
    public void copy(Const origin, CopyContext ctx) {
        super.copy(origin, ctx);
        copyFrom((TextState) origin);
    }

    /** Gives the text a number format of its own; null makes it follow the chart's again. */
    public void setFormatter(NumFormat format) {
        formatter = format;
        // Bit 2 asks the next flushLayout to measure the text again.
        usesSheetFormat = format == null;
        layout.setMask(layout.getMask() | 2);
    }

    public void copyFrom(TextState other) {
        usesSheetFormat = other.usesSheetFormat;
        formatter = other.formatter;
        font = other.font;
        color = other.color;
        rotation = other.rotation;
        metrics.set(other.metrics);
        // All four bits are set, so a copied state is measured and laid out in full on the next
        // flushLayout.
        layout.setMask(15);
    }

    public boolean sameAs(TextState other) {
        // Formatter and font are compared by reference. Measured sizes count only when both sizes
        // are custom, so two automatic texts with different measured sizes still compare equal.
        return other != null && usesSheetFormat == other.usesSheetFormat && formatter == other.formatter
            && font == other.font && color == other.color && rotation == other.rotation
            && metrics.custom == other.metrics.custom
            && (!metrics.custom || metrics.width == other.metrics.width && metrics.height == other.metrics.height);
    }

    public void collectProperties(PropertyList props) {
        if (font != null)
            props.addProperty(font);
    }

    /** Gives cursor this text's font when it has none. */
    public void fillDefaults(ChartFormat cursor) {
        if (cursor.font == null)
            cursor.font = font;
    }

    /**
     * With full the text goes back to the chart's defaults; without keepMetrics its measured size
     * and the pending layout are dropped too.
     */
    public void reset(boolean full, boolean keepMetrics) {
        if (full) {
            usesSheetFormat = true;
            formatter = null;
            font = null;
            color = -1;
            rotation = 0;
        }
        if (!keepMetrics) {
            metrics.reset();
            layout.clear();
        }
        pending = false;
    }

    /** Drops what can be worked out again: the measured size. */
    public void release() {
        // A custom size set by the user survives; only a measured size is dropped.
        if (!metrics.custom)
            metrics.reset();
        layout.setMask(layout.getMask() | 2);
    }

    /** Takes the font of the format; the size must be measured again. */
    public void applyStyle(ChartFormat range) {
        if (range.font != null) {
            font = range.font;
            layout.setMask(layout.getMask() | 2);
        }
    }

    /** Applies pending changes: with text the size, with format the position is laid out again. */
    public void flush(boolean text, boolean format) {
        // Without an earlier touch, flush does nothing even when both arguments are true.
        if (pending) {
            int mask = layout.getMask();
            if (text)
                mask |= 2 | 4;
            if (format)
                mask |= 1 | 8;
            layout.setMask(mask);
            pending = false;
        }
    }

    /** Marks a change that the next flush applies. */
    public void touch() {
        pending = true;
    }

    public void applyUpdate(UpdateContext context) {
        // Example: a fontScale of 2.0 turns an automatic size of 800 by 200 into 1600 by 400 and
        // still asks for a new measure; custom sizes are not scaled.
        if (context.fontsChanged || context.fontScale != 1.0) {
            if (!metrics.custom) {
                metrics.width = (int) Math.round(metrics.width * context.fontScale);
                metrics.height = (int) Math.round(metrics.height * context.fontScale);
            }
            layout.setMask(layout.getMask() | 2);
        }
    }

    /** The text height in twips: the font's, else the chart's default font's. */
    public int getHeight() {
        if (font != null && font.height > 0)
            return font.height;
        // Example: a chart font of 240 twips with autoScale on and a scale of 1.5 gives 360; with
        // autoScale off it gives 240.
        if (sheet != null && sheet.sheetStore.fontInfo.font != null && sheet.sheetStore.fontInfo.font.height > 0)
            return (int) Math.round(sheet.sheetStore.fontInfo.font.height * (sheet.sheetStore.fontInfo.autoScale ? sheet.sheetStore.fontInfo.scale : 1.0));
        return DEFAULT_HEIGHT;
    }

    /** Measures one line of text; a rotated text takes the height of its bounding box. */
    public void measure() {
        if (metrics.custom)
            return;
        int h = getHeight();
        // The width is estimated as four times the height; the actual characters are not measured.
        int w = h * 4;
        double angle = Math.toRadians(rotation);
        double cos = Math.abs(Math.cos(angle)), sin = Math.abs(Math.sin(angle));
        // The rotated box follows from the angle: with a height of 200 the box is 800 by 200 at 0
        // degrees, 200 by 800 at 90 degrees and about 707 by 707 at 45 degrees.
        metrics.width = (int) Math.round(w * cos + h * sin);
        metrics.height = (int) Math.round(w * sin + h * cos);
        // Only bit 2 is cleared; other pending bits stay for layout.
        layout.setMask(layout.getMask() & ~2);
    }

    /** Lays the text out: whatever was pending except a new size is done. */
    public void layout() {
        // Keeps bit 2 alone and clears the rest, so a size still pending after layout waits for
        // the next measure.
        layout.setMask(layout.getMask() & 2);
    }

    public void recalcMetrics() {
        // When the size is not custom, measuring first clears bit 2 so layout leaves a mask of 0;
        // a custom size leaves bit 2 set.
        measure();
        layout();
    }

    /** Lays out what is pending; a pending size is measured first. */
    public void flushLayout() {
        if (layout.getMask() != 0) {
            if (layout.isSet(2))
                measure();
            layout();
        }
    }

    /** Adds a copy of this state to the sink as the text record of a label. */
    public void writeTo(RecordSink sink) {
        // The sink gets a new state, so later changes to this one do not alter the record.
        TextState record = new TextState(sheet);
        record.copyFrom(this);
        sink.add(record);
    }

    /** Takes the text record of the sink, when it has one. */
    public void readFrom(RecordSink sink) {
        TextState record = sink.find(TextState.class);
        // Reading back a record that is this very state is skipped, because copyFrom would only
        // set the layout mask to 15.
        if (record != null && record != this)
            copyFrom(record);
    }
}

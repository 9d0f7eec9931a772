/*
 * Derives the paint, line colour and stroke of a drawing object from its OfficeArt properties when
 * it is constructed, and keeps them in final fields. Each property is looked up first on the
 * object's own model, then on its base, which is only consulted for kind 1. Equality and hashing
 * use only the model, the base and the bounds, not the derived values. hashOf() gives the same
 * hash without building an instance, so a cache can find a style before making one.
 */
package com.selnotia.render;

import com.selnotia.format.ShapeStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

/**
 * The graphics state a drawing object is painted with: its fill and its line, taken from its
 * OfficeArt properties (or its base object's where it sets none) over the bounds it is painted in.
 */
public class CellStyle {

    /**
     * These are the OfficeArt property ids that has() and prop() look up on the model and the
     * base.
     */
    static final short FILL_TYPE = 0x180, FILL_COLOR = 0x181, FILL_BACK_COLOR = 0x183, FILLED = 0x1BB;
    static final short LINE_COLOR = 0x1C0, LINE_WIDTH = 0x1CB, LINE_DASHING = 0x1CE;

    /** EMUs in a point */
    private static final float EMU_PER_POINT = 12700f;

    final CellModel model;
    final CellModel base;
    final ShapeStyle bounds;

    /** the paint that fills the object, null when it is not filled */
    public final Paint fill;
    /** the colour of the object's line, null when it draws none */
    public final Color lineColor;
    /** the width and dashing of the object's line */
    public final BasicStroke stroke;

    public CellStyle(CellModel range, ShapeStyle overlay) {
        model = range;
        // Only a kind 1 model has a base. For any other kind, has() and prop() read the model
        // alone.
        base = range.kind == 1 ? range.base : null;
        // The bounds are held as a new ShapeStyle built from overlay. equals() and hashCode()
        // compare against this object.
        bounds = new ShapeStyle(overlay);

        // An object counts as filled unless FILLED is set and is 0.
        boolean filled = !has(FILLED) || prop(FILLED) != 0;
        // With no fill colour on the model or its base, the fill is white.
        Color fore = color(has(FILL_COLOR) ? prop(FILL_COLOR) : 0xFFFFFF);
        int fillType = prop(FILL_TYPE);
        if (!filled)
            fill = null;
        else if (fillType >= 4 && fillType <= 7 && bounds.width() > 0) {
            // shade fills (4 to 7) run from the fill colour to the back colour across the bounds
            Color back = color(has(FILL_BACK_COLOR) ? prop(FILL_BACK_COLOR) : 0xFFFFFF);
            // Both points lie at the left edge, so the shade runs from the top edge to the bottom
            // edge of the bounds.
            fill = new GradientPaint(bounds.left, bounds.top, fore, bounds.left, bounds.bottom, back);
        } else
            fill = fore;

        // With no LINE_COLOR the line is black; when the model reports no line, the colour is
        // null.
        lineColor = range.hasLine() ? color(has(LINE_COLOR) ? prop(LINE_COLOR) : 0) : null;
        // The width is converted to points as a float, so 12700 EMUs gives exactly 1.0.
        float width = (has(LINE_WIDTH) ? prop(LINE_WIDTH) : 9525) / EMU_PER_POINT;
        // The miter limit is 10 and the dash phase 0. A dashing code not handled by dashes() gives
        // a null array, which BasicStroke draws solid.
        stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                dashes(prop(LINE_DASHING), width), 0f);
    }

    private boolean has(short id) {
        return model.has(id) || base != null && base.has(id);
    }

    private int prop(short id) {
        // The model wins whenever it has the id. Without a base, the model's getInt is used even
        // for an id it does not hold.
        return model.has(id) || base == null ? model.getInt(id) : base.getInt(id);
    }

    /** an OfficeArt colour: 0x00BBGGRR for an RGB value */
    static Color color(int value) {
        // The low byte is red. For example, 0x0000FF gives red 255, green 0, blue 0, and the top
        // byte is ignored.
        return new Color(value & 0xFF, value >> 8 & 0xFF, value >> 16 & 0xFF);
    }

    /** the dash array of an OfficeArt line dashing (MSOLINEDASHING), in line widths; null for solid */
    static float[] dashes(int dashing, float width) {
        // The unit is at least 1 so that thin lines still show their gaps. For example, width 0.75
        // with dashing 1 gives {4, 3}.
        float w = Math.max(width, 1f);
        switch (dashing) {
            case 1: case 6: return new float[] {4 * w, 3 * w};
            case 2: case 5: case 7: return new float[] {w, w};
            case 3: case 8: case 9: return new float[] {4 * w, 3 * w, w, 3 * w};
            case 4: case 10: return new float[] {4 * w, 3 * w, w, 3 * w, w, 3 * w};
            default: return null;
        }
    }

    /** whether this state was derived for model (and base) over bounds */
    public boolean matches(CellModel model, CellModel base, ShapeStyle bounds) {
        // The models are compared by identity and the bounds with equals().
        return this.model == model && this.base == base && this.bounds.equals(bounds);
    }

    /** the hash of the state derived for model (and base) over bounds, as a lookup key computes it */
    public static int hashOf(CellModel model, CellModel base, ShapeStyle bounds) {
        // The models are hashed by identity, matching the == test in matches(), so equal styles
        // hash alike.
        return (System.identityHashCode(model) * 31 + System.identityHashCode(base)) * 31 + bounds.hashCode();
    }

    @Override
    public int hashCode() {
        return hashOf(model, base, bounds);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CellStyle && ((CellStyle) o).matches(model, base, bounds);
    }
}

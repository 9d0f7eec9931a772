/*
 * Wraps a row accessor for a drawn shape and exposes its format, edge coordinates, position,
 * layout direction and name. The four edge getters read the shape's stored anchor. When none is
 * stored but the anchor reference is valid, they build a temporary embedded object filled by the
 * owner's layout and read the bound from that. Setters and the name and format calls delegate
 * straight to the accessor or its shape.
 */
package com.selnotia;

import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.Shape;
import com.selnotia.geom.AnchorPoint;
import com.selnotia.ss.AnchorBounds;
import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.RowAccessor;

public class ShapeObj {

    /**
     * Every method dereferences this accessor, so it must be non-null before any call.
     */
    protected RowAccessor grObject;
    /**
     * Passed as a short to ShapeFormat; the constructor always overwrites the default of 3.
     */
    int shapeType = 3;

    ShapeObj(RowAccessor grObject, short shapeType) {
        this.grObject = grObject;
        this.shapeType = shapeType;
    }

    public ShapeFormat getFormat() throws Exception {
        return new ShapeFormat(this.grObject.getFormatRecord(), (short) shapeType);
    }

    public void setFormat() {
        grObject.applyFormat();
    }

    public double getLeft() {
        Shape shp = grObject.getShape();
        ObjectData anchor = shp.getAnchor();
        // With no stored anchor and an invalid reference, control falls through to the final line
        // with a null anchor.
        if (anchor == null) {
            // no stored anchor: resolve one from the referenced position
            if (shp.getAnchorRef().isValid()) {
                EmbeddedObject ancor = new EmbeddedObject();
                AnchorPoint point = new AnchorPoint(shp.getAnchorRef().getRef());
                // The filled object is not stored back on the shape, so each call resolves the
                // anchor again.
                shp.owner.getLayout().fillAnchor(ancor, point);
                return new AnchorBounds(ancor).left();
            }
        }
        // The cast assumes a stored anchor is an EmbeddedObject; any other ObjectData subtype
        // throws ClassCastException.
        return new AnchorBounds((EmbeddedObject) anchor).left();
    }

    /**
     * Mirrors getLeft but reads the right edge; getTop and getBottom follow the same steps.
     */
    public double getRight() {
        Shape shp = grObject.getShape();
        ObjectData anchor = shp.getAnchor();
        if (anchor == null) {
            if (shp.getAnchorRef().isValid()) {
                EmbeddedObject ancor = new EmbeddedObject();
                AnchorPoint point = new AnchorPoint(shp.getAnchorRef().getRef());
                shp.owner.getLayout().fillAnchor(ancor, point);
                return new AnchorBounds(ancor).right();
            }
        }
        return new AnchorBounds((EmbeddedObject) anchor).right();
    }

    public double getTop() {
        Shape shp = grObject.getShape();
        ObjectData anchor = shp.getAnchor();
        if (anchor == null) {
            if (shp.getAnchorRef().isValid()) {
                EmbeddedObject ancor = new EmbeddedObject();
                AnchorPoint point = new AnchorPoint(shp.getAnchorRef().getRef());
                shp.owner.getLayout().fillAnchor(ancor, point);
                return new AnchorBounds(ancor).top();
            }
        }
        return new AnchorBounds((EmbeddedObject) anchor).top();
    }

    public double getBottom() {
        Shape shp = grObject.getShape();
        ObjectData anchor = shp.getAnchor();
        if (anchor == null) {
            if (shp.getAnchorRef().isValid()) {
                EmbeddedObject ancor = new EmbeddedObject();
                AnchorPoint point = new AnchorPoint(shp.getAnchorRef().getRef());
                shp.owner.getLayout().fillAnchor(ancor, point);
                return new AnchorBounds(ancor).bottom();
            }
        }
        return new AnchorBounds((EmbeddedObject) anchor).bottom();
    }

    public void setPosition(double x1, double y1, double x2, double y2)
            throws Exception {
        // Updates the position anchor's two corners, then hands the same object to setAnchor; the
        // cast requires it to be an EmbeddedObject.
        EmbeddedObject anchor = (EmbeddedObject) grObject.getShape().getPositionAnchor();
        anchor.setPosition(x1, y1, x2, y2);
        (grObject.getShape()).setAnchor(anchor);
    }

    public void setAutoLayoutDirection(boolean leftToRight) throws Exception {
        grObject.getShape().setAutoLayoutDirection(leftToRight);
    }

    public ShapePos getPos() {
        // Reads the anchor through getShapeRecord rather than getShape, then copies both corner
        // points into a ShapePos.
        EmbeddedObject anchor = (EmbeddedObject) grObject.getShapeRecord().getPositionAnchor();
        return new ShapePos(anchor.getX1(), anchor.getY1(), anchor.getX2(),
                anchor.getY2());
    }

    public String getName() {
        return grObject.getName();
    }

    public void setName(String shapeName) {
        grObject.setName(shapeName);
    }
}

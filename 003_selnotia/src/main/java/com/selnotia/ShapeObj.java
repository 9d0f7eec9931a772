package com.selnotia;

import com.selnotia.drawing.DrawingShape;
import com.selnotia.drawing.ShapeAnchor;
import com.selnotia.geom.AnchorPoint;
import com.selnotia.ss.AnchorBounds;
import com.selnotia.ss.ClientAnchor;
import com.selnotia.ss.PositionAnchor;
import com.selnotia.ss.RowAccessor;

public class ShapeObj {

    protected RowAccessor grObject;
    /**
     * The only constructor always overwrites this default.
     */
    int shapeType = 3;

    ShapeObj(RowAccessor grObject, short shapeType) {
        this.grObject = grObject;
        this.shapeType = shapeType;
    }

    public ShapeFormat getFormat() throws Exception {
        // Narrowing back to short cannot lose bits, because the value always arrives as a short.
        return new ShapeFormat(this.grObject.getFormatRecord(), (short) shapeType);
    }

    public void setFormat() {
        grObject.applyFormat();
    }

    public double getLeft() {
        DrawingShape shp = grObject.getShape();
        ShapeAnchor anchor = shp.getAnchor();
        if (anchor == null) {
            // no stored anchor: resolve one from the referenced position
            if (shp.getAnchorRef().isValid()) {
                // The layout fills a new anchor on every call and it is never stored on the shape,
                // so the shape's anchor stays null and each edge getter resolves the position
                // again.
                ClientAnchor ancor = new ClientAnchor();
                AnchorPoint point = new AnchorPoint(shp.getAnchorRef().getRef());
                shp.owner.getLayout().fillAnchor(ancor, point);
                return new AnchorBounds(ancor).left();
            }
        }
        // A stored anchor must be a ClientAnchor; any other ShapeAnchor type makes this cast throw
        // ClassCastException. The same holds for getRight, getTop and getBottom.
        return new AnchorBounds((ClientAnchor) anchor).left();
    }

    public double getRight() {
        DrawingShape shp = grObject.getShape();
        ShapeAnchor anchor = shp.getAnchor();
        if (anchor == null) {
            if (shp.getAnchorRef().isValid()) {
                ClientAnchor ancor = new ClientAnchor();
                AnchorPoint point = new AnchorPoint(shp.getAnchorRef().getRef());
                shp.owner.getLayout().fillAnchor(ancor, point);
                return new AnchorBounds(ancor).right();
            }
        }
        return new AnchorBounds((ClientAnchor) anchor).right();
    }

    public double getTop() {
        DrawingShape shp = grObject.getShape();
        ShapeAnchor anchor = shp.getAnchor();
        if (anchor == null) {
            if (shp.getAnchorRef().isValid()) {
                ClientAnchor ancor = new ClientAnchor();
                AnchorPoint point = new AnchorPoint(shp.getAnchorRef().getRef());
                shp.owner.getLayout().fillAnchor(ancor, point);
                return new AnchorBounds(ancor).top();
            }
        }
        return new AnchorBounds((ClientAnchor) anchor).top();
    }

    public double getBottom() {
        DrawingShape shp = grObject.getShape();
        ShapeAnchor anchor = shp.getAnchor();
        if (anchor == null) {
            if (shp.getAnchorRef().isValid()) {
                ClientAnchor ancor = new ClientAnchor();
                AnchorPoint point = new AnchorPoint(shp.getAnchorRef().getRef());
                shp.owner.getLayout().fillAnchor(ancor, point);
                return new AnchorBounds(ancor).bottom();
            }
        }
        return new AnchorBounds((ClientAnchor) anchor).bottom();
    }

    public void setPosition(double x1, double y1, double x2, double y2)
            throws Exception {
        // The anchor returned here is changed in place and then set as the shape's anchor, so
        // getAnchor no longer returns null after this call.
        PositionAnchor anchor = (PositionAnchor) grObject.getShape().getPositionAnchor();
        anchor.setPosition(x1, y1, x2, y2);
        (grObject.getShape()).setAnchor(anchor);
    }

    public void setAutoLayoutDirection(boolean leftToRight) throws Exception {
        grObject.getShape().setAutoLayoutDirection(leftToRight);
    }

    public ShapePos getPos() {
        // Reads from the shape record rather than from getShape, which setPosition writes through.
        PositionAnchor anchor = (PositionAnchor) grObject.getShapeRecord().getPositionAnchor();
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

package com.selnotia.render;

import com.selnotia.drawing.ObjectData;
import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.ObjectInfo;

/**
 * The base of every drawing object of a sheet: its OfficeArt property table, its object data (type,
 * id, protection and print flags, options), and the name, anchor and text a reader gives it.
 */
public abstract class CellModel extends PropertyRecord {

    public ObjectInfo info;

    /** the shape kind of a drawing part: 0 rectangle, 1 ellipse, 2 line, 3 text box, 19 another; or the id of a shape kept as XML */
    public int kind;

    /** the object whose fill and line this one takes where its own property table sets none */
    public CellModel base;

    public abstract void setName(String name);

    /** places the object at anchor */
    public abstract void setAnchor(ObjectData anchor);

    /** sets a simple OfficeArt property (FOPTE) */
    public abstract void setProperty(int id, int value);

    /** sets the text the object shows */
    public abstract void setText(String text);

    /** whether the object draws a line (its outline, or itself when it is a line) */
    public abstract boolean hasLine();

    /** whether the line of the object can end in arrowheads: lines, arcs and connectors */
    public abstract boolean hasArrows();

    /** the kind of the object: 1 a shape, 2 a chart or another object of an OBJ record, 3 a picture (DrawingObject.KIND_*) */
    public short type;

    private boolean flipH;
    private boolean flipV;
    /** the place of the object in the coordinates of its group (OfficeArtChildAnchor), or null */
    private ShapeStyle bounds;

    /** mirrors the object left to right (fFlipH of its shape record) */
    public void setFlipH(boolean flip) {
        flipH = flip;
    }

    /** mirrors the object top to bottom (fFlipV of its shape record) */
    public void setFlipV(boolean flip) {
        flipV = flip;
    }

    public boolean isFlippedHorizontally() {
        return flipH;
    }

    public boolean isFlippedVertically() {
        return flipV;
    }

    /** places the object in the coordinates of its group */
    public void setChildBounds(ShapeStyle bounds) {
        this.bounds = bounds == null ? null : new ShapeStyle(bounds);
    }

    /** the place of the object in the coordinates of its group, or null when it has none */
    public ShapeStyle getBounds() {
        return bounds;
    }

    public boolean isGroup() {
        return false;
    }

    /** the coordinates a group gives its children, the rectangle of its OfficeArtFSPGR */
    private ShapeStyle childBounds;

    /** sets the coordinates the group gives its children (OfficeArtFSPGR) */
    public void setBounds(ShapeStyle bounds) {
        childBounds = bounds == null ? null : new ShapeStyle(bounds);
    }

    /** the coordinates the group gives its children, or null when it gives none */
    public ShapeStyle getChildBounds() {
        return childBounds;
    }
}

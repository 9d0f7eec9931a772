package com.selnotia.render;

import com.selnotia.drawing.ObjectData;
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
}

package com.selnotia.render;

import com.selnotia.drawing.ObjectData;
import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.ObjectInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;

import java.awt.Dimension;
import java.util.ArrayList;

/**
 * The base of every drawing object of a sheet: its OfficeArt property table, its object data (type,
 * id, protection and print flags, options), and the name, anchor and text a reader gives it.
 */
public abstract class CellModel extends PropertyRecord implements Mutable {

    public ObjectInfo info;

    /** the shape kind of a drawing part: 0 rectangle, 1 ellipse, 2 line, 3 text box, 19 another */
    public int kind;

    /** the object whose fill and line this one takes where its own property table sets none */
    public CellModel base;

    /** names the object; the name is kept in its property table (wzName) */
    public void setName(String name) {
        setString((short) 0x380, name);
    }

    /** places the object at anchor */
    public void setAnchor(ObjectData anchor) {
        this.anchor = anchor;
    }

    /** sets a simple OfficeArt property (FOPTE) */
    public void setProperty(int id, int value) {
        simple.put(id & 0x3FFF, value);
    }

    /** sets the text the object shows */
    public void setText(String text) {
        this.text = text;
    }

    /** whether the object draws a line (its outline, or itself when it is a line): unless fLine says not, any but a group or picture */
    public boolean hasLine() {
        if (isGroup())
            return false;
        return has((short) 508) ? getBool((short) 508) : type != 3;
    }

    /** whether the line of the object can end in arrowheads: lines, arcs and connectors */
    public boolean hasArrows() {
        return type == 1 && kind == 2;
    }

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
        return this instanceof ShapeGroup;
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

    /** the drawing the object is in, when it was made for a drawing of records (render.Workbook) */
    public Workbook book;
    /** the group the object is in; null for the top group of a drawing */
    ShapeGroup owner;
    /** set once the object is registered with the owner of its drawing */
    boolean attached;
    /** set when the object was taken out of its drawing */
    boolean removed;
    /** the OfficeArt shape id */
    int id;
    /** the properties of the object: its own property table */
    protected final PropertyRecord props = this;
    private ObjectData anchor;
    private String text;
    private String comment;
    private boolean selected;
    /** the place and size of the object in its drawing */
    private int left, top, width, height;
    private Dimension extent;
    private final ArrayList<CellView> views = new ArrayList<CellView>();

    protected CellModel() {
    }

    /** a new object of the kind type in book, placed at anchor */
    protected CellModel(Workbook book, Anchor anchor, short type) {
        this.book = book;
        this.type = type;
        setAnchor(anchor);
    }

    /** a new object of the kind type in group, with the default properties of the drawing */
    protected CellModel(Workbook book, PropertyRecord defaults, ShapeGroup group, short type, boolean textOnly) {
        this.book = book;
        this.owner = group;
        this.type = type;
        if (defaults != null)
            copyFrom(defaults);
        if (textOnly) {
            putBool((short) 444, false);
            putBool((short) 508, false);
        }
    }

    /** an object read from a drawing: its shape id and the group it is in */
    protected CellModel(Workbook book, int id, ShapeGroup group, short type, boolean textOnly) {
        this.book = book;
        this.id = id;
        this.owner = group;
        this.type = type;
    }

    /** a copy of orig, made for a copy of its drawing */
    protected CellModel(CellModel orig, CopyContext info) {
        book = orig.book;
        owner = orig.owner;
        type = orig.type;
        kind = orig.kind;
    }

    @Override
    public Mutable newInstance(CopyContext info) {
        return createCopy(info);
    }

    /** the empty copy of this object that copyFields fills */
    protected Mutable createCopy(CopyContext info) {
        throw new UnsupportedOperationException(getClass().getName());
    }

    @Override
    public void copy(Const other, CopyContext info) {
        copyFields(other, info);
    }

    /** takes over the fields of copy: its properties, place, flips and text */
    protected void copyFields(Const copy, CopyContext info) {
        CellModel from = (CellModel) copy;
        copyFrom(from);
        id = from.id;
        type = from.type;
        kind = from.kind;
        anchor = from.anchor instanceof Const ? (ObjectData) ((Const) from.anchor).clone(info) : from.anchor;
        text = from.text;
        comment = from.comment;
        setFlipH(from.isFlippedHorizontally());
        setFlipV(from.isFlippedVertically());
        setChildBounds(from.getBounds());
        setBounds(from.childBounds);
        left = from.left;
        top = from.top;
        width = from.width;
        height = from.height;
        setExtent(from.extent);
    }

    @Override
    public void clear() {
        simple.clear();
        complex.clear();
    }

    @Override
    public void shrink() {
    }

    /** gives a new object the next shape id of its drawing; an object read keeps its id, which later ids follow */
    public void initialize() {
        if (book == null)
            return;
        if (id == 0)
            id = book.getState().nextId();
        else
            book.getState().useId(id);
    }

    public int getId() {
        return id;
    }

    public ObjectData getAnchor() {
        return anchor;
    }

    public String getText() {
        return text;
    }

    public boolean hasText() {
        return text != null;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** the size the content of the object is laid out at, or null */
    public Dimension getExtent() {
        return extent;
    }

    public void setExtent(Dimension extent) {
        this.extent = extent == null ? null : new Dimension(extent);
    }

    /**
     * takes the place of shape, the stand-in a reader made for an object of an OBJ record: its
     * anchor, flips, place in its group and alternative text
     */
    public void applyShape(ShapeObject.ShapeImpl shape) {
        setAnchor(shape.getAnchor());
        setFlipH(shape.isFlippedHorizontally());
        setFlipV(shape.isFlippedVertically());
        setChildBounds(shape.getBounds());
        setComment(shape.getComment());
    }

    /** the alternative text of the object */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    /** puts the object in group, which is then its owner */
    public void setOwner(ShapeGroup group) {
        owner = group;
    }

    /** the group the object is in */
    public ShapeGroup getParentGroup() {
        return owner;
    }

    /** whether the object is in a group below the top group of its drawing, which places it in its coordinates */
    public boolean isChild() {
        return owner != null && owner.owner != null;
    }

    public boolean isTopLevel() {
        return !isChild();
    }

    /** whether the object is selected in its drawing */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** the name a new object of its kind gets from its index in the drawing */
    public String createName(int index) {
        return label(index);
    }

    /** the name of an object of this kind numbered index */
    public String label(int index) {
        return Messages.format("Shape %1", Integer.toString(index));
    }

    /** takes the object out of its group */
    public void unlink() {
        if (owner != null) {
            owner.children.removeElement(this);
            owner = null;
        }
        attached = false;
    }

    /** whether the object has all it needs to be drawn */
    public boolean isComplete() {
        return !removed;
    }

    /** shows the object to the store of its drawing's pictures, which counts the pictures in use */
    public void accept(WorkbookView store) {
        attached = true;
    }

    /** shows the object and the objects in it to store again */
    public void link(WorkbookView store) {
        accept(store);
    }

    /** updates the views of the object after a change */
    public void refresh() {
        for (CellView view : views)
            view.markDirty();
    }

    public void addView(CellView view) {
        if (!views.contains(view))
            views.add(view);
    }

    public void removeView(CellView view) {
        views.remove(view);
    }
}

package com.selnotia.drawing;

import com.selnotia.geom.AnchorPoint;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.ObjectInfo;
import com.selnotia.ss.ParamList;
import com.selnotia.ss.RangeFragment;
import com.selnotia.ss.ShapeOptions;
import com.selnotia.ss.SheetDrawing;
import com.selnotia.ss.TextInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * A shape of a sheet drawing: its object data (type, id, protection), its anchor on the sheet, its
 * OfficeArt shape type and property table, its text when it has one, and the macro it runs.
 */
public class Shape extends DrawingObject implements Cloneable {

    /** FSP flags of a shape that has an anchor and a shape type */
    static final int FLAGS_SHAPE = 0xA00;

    /** the OfficeArt property of the direction of a shape's text: 0 left to right, 1 right to left */
    static final int PROP_TEXT_DIRECTION = 0x8B;

    /** the OfficeArt property that names a shape */
    static final int PROP_NAME = 0x380;

    /** the OBJ type of a picture */
    public static final short OBJ_PICTURE = 8;

    /** the drawing the shape is in, or null */
    public DrawingContainer owner;
    /** the settings of a control shape, or null */
    public ShapeOptions options;
    private String name;
    private boolean deleted;
    private boolean used;
    private short changeFlags;

    public TextInfo text;
    ShapeGroup parent;
    ObjectData anchor;
    int shapeType;
    int spid;
    /** the formulas the shape refers to; the formula engine rewrites them when the cells they name move */
    public ParamList formulas = new ParamList();
    private ParamList.Item macroFormula;

    public Shape(short objectType, int shapeType, ObjectData anchor)
    {
        this.info = new ObjectInfo(objectType);
        this.type = kindOf(objectType);
        this.shapeType = shapeType;
        setAnchor(anchor);
    }

    /** the OfficeArt shape type (MSOSPT) that draws an object of the OBJ type objectType */
    public static int shapeTypeOf(short objectType)
    {
        switch (objectType) {
            case 0:
                return 0;
            case 1:
                return 20;
            case 3:
                return 3;
            case 4:
                return 19;
            case 5:
                return 201;
            case 6:
            case 25:
                return 202;
            case OBJ_PICTURE:
                return 75;
            default:
                return 1;
        }
    }

    public ObjectInfo getObjectInfo()
    {
        return info;
    }

    public ObjectData getAnchor()
    {
        return anchor;
    }

    /** sets the anchor; an anchored shape is filed in its sheet's index under the cells it covers */
    public void setAnchor(ObjectData anchor)
    {
        SheetDrawing sheetDrawing = owner instanceof SheetDrawing ? (SheetDrawing) owner : null;
        if (sheetDrawing != null)
            sheetDrawing.reindex(this, true);
        this.anchor = anchor;
        info.setIndexEntry(anchor == null ? null : new RangeFragment(RangeFragment.SHAPE, anchor.getFirstRow(), anchor.getFirstColumn(),
                anchor.getLastRow(), anchor.getLastColumn(), this));
        if (sheetDrawing != null)
            sheetDrawing.reindex(this, false);
    }

    /** the cell a shape without an anchor is placed at; a shape has none, a comment its cell */
    public AnchorPoint getAnchorRef()
    {
        return new AnchorPoint();
    }

    /**
     * the anchor to place the shape with: its own anchor when that can be moved, else a new one at
     * the same place; setAnchor makes it the shape's anchor
     */
    public EmbeddedObject getPositionAnchor()
    {
        if (anchor instanceof EmbeddedObject)
            return (EmbeddedObject) anchor;
        if (anchor != null)
            return new EmbeddedObject(anchor);
        EmbeddedObject placed = new EmbeddedObject();
        AnchorPoint ref = getAnchorRef();
        if (ref.isValid() && owner != null)
            owner.getLayout().fillAnchor(placed, ref);
        return placed;
    }

    /** lays out the text of the shape left to right, or right to left (OfficeArt property txdir) */
    public void setAutoLayoutDirection(boolean leftToRight)
    {
        setProperty(PROP_TEXT_DIRECTION, leftToRight ? 0 : 1);
    }

    /** whether the sheet finds this shape by the cells it covers */
    public boolean isIndexed()
    {
        return info.getIndexEntry() != null;
    }

    public boolean hasOptions()
    {
        return options != null;
    }

    public String getName()
    {
        return name;
    }

    /** names the shape; the name is kept in the property table (wzName) as UTF-16 text ending in a zero */
    public void setName(String name)
    {
        this.name = name;
        setString((short) PROP_NAME, name);
    }

    /** whether the shape was taken out of its drawing; its object id stays reserved */
    public boolean isDeleted()
    {
        return deleted || owner == null;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    /** marks the shape as still in use when a book drops what it no longer uses */
    public void markUsed()
    {
        used = true;
        if (isGroup()) {
            ShapeGroup group = (ShapeGroup) this;
            for (int i = 0; i < group.size(); i++)
                group.get(i).markUsed();
        }
    }

    public boolean isUsed()
    {
        return used;
    }

    /** notes a change of the sheet under the shape (the sheet's change flags), kept until taken */
    public void applyChange(short flags)
    {
        changeFlags |= flags;
    }

    /** the change flags noted since they were last taken, cleared */
    public short takeChanges()
    {
        short flags = changeFlags;
        changeFlags = 0;
        return flags;
    }

    /** a copy of the shape, as copyShape makes it */
    @Override
    public com.selnotia.util.Const clone(com.selnotia.util.CopyContext copyinfo)
    {
        return copyShape();
    }

    /** a copy of this shape (and of its children) in no drawing, with its own object data and properties */
    public Shape copyShape()
    {
        return cloneShape();
    }

    /** a copy of this shape's fields, with an object data, text, properties and formulas of its own, in no drawing */
    protected final Shape cloneShape()
    {
        Shape copy;
        try {
            copy = (Shape) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.owner = null;
        copy.parent = null;
        copy.info = info.copy();
        copy.detachCopy();
        if (text != null) {
            // the copy gets text of its own, so editing one leaves the other
            com.selnotia.model.TextContent content = new com.selnotia.model.TextContent();
            content.append(text.content.getText());
            content.setRuns(text.content.getRuns());
            content.setHorizontalAlign(text.content.getHorizontalAlign());
            content.setVerticalAlign(text.content.getVerticalAlign());
            content.setRotation(text.content.getRotation());
            copy.text = new TextInfo(content);
            copy.text.locked = text.locked;
        }
        copy.copyFrom(this);
        copy.formulas = new ParamList();
        copy.macroFormula = null;
        for (int i = 0; i < formulas.getCount(); i++) {
            ParamList.Item item = copy.formulas.add(formulas.get(i));
            if (formulas.getItem(i) == macroFormula)
                copy.macroFormula = item;
        }
        copy.setAnchor(anchor instanceof EmbeddedObject ? new EmbeddedObject(anchor) : anchor);
        return copy;
    }

    public ShapeGroup getParent()
    {
        return parent;
    }

    /** the OfficeArt shape type (MSOSPT) */
    public int getShapeType()
    {
        return shapeType;
    }

    /** the OfficeArt shape id given when the drawing was last serialized */
    public int getShapeId()
    {
        return spid;
    }

    /** sets the OfficeArt shape id the shape had in the file it was read from */
    public void setShapeId(int spid)
    {
        this.spid = spid;
    }

    /**
     * takes over the property table, name, text, macro and object flags of from, as a copy of it
     * has them
     */
    protected void takeShape(Shape from)
    {
        Shape copy = from.cloneShape();
        copyFrom(copy);
        name = copy.name;
        text = copy.text;
        macro = copy.macro;
        formulas = copy.formulas;
        macroFormula = copy.macroFormula;
        shapeType = copy.shapeType;
        info.locked = copy.info.locked;
        info.readOnly = copy.info.readOnly;
        info.disabled = copy.info.disabled;
        info.autoFill = copy.info.autoFill;
        info.autoLine = copy.info.autoLine;
        info.setPrintable(copy.info.isPrintable());
        info.setFormula(copy.info.getFormula());
        setFlipH(copy.isFlippedHorizontally());
        setFlipV(copy.isFlippedVertically());
        setChildBounds(copy.getBounds());
    }

    /**
     * the line-visible flag (property 508) when it is set; else every shape but a group or a
     * picture frame draws its outline
     */
    @Override
    public boolean hasLine()
    {
        if (isGroup())
            return false;
        return has((short) 508) ? getBool((short) 508) : shapeType != 75;
    }

    /** a line (MSOSPT 20), an arc (19) or a connector (32 to 40) */
    @Override
    public boolean hasArrows()
    {
        return shapeType == 20 || shapeType == 19 || shapeType >= 32 && shapeType <= 40;
    }

    public boolean hasText()
    {
        return text != null;
    }

    /** sets the text the shape shows */
    public void setText(String value)
    {
        com.selnotia.model.TextContent content = new com.selnotia.model.TextContent();
        content.append(value == null ? "" : value);
        if (text == null)
            text = new TextInfo(content);
        else
            text.content = content;
    }

    public String getMacro()
    {
        return macro;
    }

    public CellValue getMacroFormula()
    {
        return macroFormula != null ? macroFormula.getFormula() : null;
    }

    /** sets the macro by name and its parsed reference; a null name removes it */
    public void setMacro(String macro, CellValue formula)
    {
        this.macro = macro;
        if (macroFormula != null)
            formulas.remove(macroFormula);
        macroFormula = macro != null && formula != null ? formulas.add(formula) : null;
    }

    /** sets a simple OfficeArt property (FOPTE) */
    public void setProperty(int id, int value)
    {
        simple.put(id & 0x3FFF, value);
    }

    /** sets an OfficeArt property whose value is data stored after the property table */
    public void setComplexProperty(int id, byte[] data)
    {
        complex.put(id & 0x3FFF, data);
    }

    public Integer getProperty(int id)
    {
        return simple.get(id & 0x3FFF);
    }

    /** the FSP flags of this shape */
    int getFlags()
    {
        return FLAGS_SHAPE | (isFlippedHorizontally() ? 0x40 : 0) | (isFlippedVertically() ? 0x80 : 0);
    }

    /** the number of entries of the property table */
    int getPropertyCount()
    {
        return simple.size() + complex.size();
    }

    /** writes the property table, sorted by id, then the data of complex properties in the same order */
    void writeProperties(com.selnotia.storage.ByteArrayWriter out)
    {
        TreeMap<Integer, Object> all = new TreeMap<Integer, Object>(simple);
        all.putAll(complex);
        for (Map.Entry<Integer, Object> e : all.entrySet()) {
            Object value = e.getValue();
            if (value instanceof byte[]) {
                out.writeShort(e.getKey() | 0x8000);
                out.writeInt(((byte[]) value).length);
            } else {
                // a property naming a blip store entry is flagged fBid
                out.writeShort(e.getKey() | (e.getKey() == BlipStore.PROP_PIB ? 0x4000 : 0));
                out.writeInt((Integer) value);
            }
        }
        for (byte[] data : complex.values())
            out.writeBytes(data, 0, data.length);
    }
}

package com.selnotia.drawing;

import com.selnotia.ss.CellValue;
import com.selnotia.ss.ObjectInfo;
import com.selnotia.ss.ParamList;
import com.selnotia.ss.TextInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * A shape of a sheet drawing: its object data (type, id, protection), its anchor on the sheet, its
 * OfficeArt shape type and property table, its text when it has one, and the macro it runs.
 */
public class Shape {

    /** FSP flags of a shape that has an anchor and a shape type */
    static final int FLAGS_SHAPE = 0xA00;

    public ObjectInfo info;
    public TextInfo text;
    ShapeGroup parent;
    ObjectData anchor;
    int shapeType;
    int spid;
    private String macro;
    /** the formulas the shape refers to; the formula engine rewrites them when the cells they name move */
    public final ParamList formulas = new ParamList();
    private ParamList.Item macroFormula;
    private final TreeMap<Integer, Integer> properties = new TreeMap<Integer, Integer>();
    private final TreeMap<Integer, byte[]> complexProperties = new TreeMap<Integer, byte[]>();

    public Shape(short objectType, int shapeType, ObjectData anchor)
    {
        this.info = new ObjectInfo(objectType);
        this.shapeType = shapeType;
        this.anchor = anchor;
    }

    public ObjectInfo getObjectInfo()
    {
        return info;
    }

    public ObjectData getAnchor()
    {
        return anchor;
    }

    public void setAnchor(ObjectData anchor)
    {
        this.anchor = anchor;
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

    public boolean isGroup()
    {
        return false;
    }

    public boolean hasText()
    {
        return text != null;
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
        properties.put(id & 0x3FFF, value);
    }

    /** sets an OfficeArt property whose value is data stored after the property table */
    public void setComplexProperty(int id, byte[] data)
    {
        complexProperties.put(id & 0x3FFF, data);
    }

    public Integer getProperty(int id)
    {
        return properties.get(id & 0x3FFF);
    }

    /** the FSP flags of this shape */
    int getFlags()
    {
        return FLAGS_SHAPE;
    }

    /** the number of entries of the property table */
    int getPropertyCount()
    {
        return properties.size() + complexProperties.size();
    }

    /** writes the property table, sorted by id, then the data of complex properties in the same order */
    void writeProperties(com.selnotia.storage.ByteArrayWriter out)
    {
        TreeMap<Integer, Object> all = new TreeMap<Integer, Object>(properties);
        all.putAll(complexProperties);
        for (Map.Entry<Integer, Object> e : all.entrySet()) {
            Object value = e.getValue();
            if (value instanceof byte[]) {
                out.writeShort(e.getKey() | 0x8000);
                out.writeInt(((byte[]) value).length);
            } else {
                out.writeShort(e.getKey());
                out.writeInt((Integer) value);
            }
        }
        for (byte[] data : complexProperties.values())
            out.writeBytes(data, 0, data.length);
    }
}

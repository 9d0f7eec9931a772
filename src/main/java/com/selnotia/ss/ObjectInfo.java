/*
 * Holds the settings of one drawing object as plain fields that callers read and set directly. The
 * edit options are made on first use, and the macro formula and its reserved bytes are always set
 * together. copy gives a second object with the same flags and links, which can then be filed
 * under an index entry of its own.
 */
package com.selnotia.ss;

/**
 * The object data of a drawing shape as a sheet keeps it: object type and id, protection and
 * print flags, the macro formula it runs and the link to its control or picture settings. offset
 * is where the shape's object record goes in the serialized drawing, -1 when it has none.
 */
public class ObjectInfo {

    public short type;
    public int id;
    /**
     * Stays -1 until a writer gives the object record a place in the serialized drawing.
     */
    public int offset = -1;
    public boolean locked;
    /** a read-only object cannot be edited, protected sheet or not */
    public boolean readOnly;
    public boolean disabled;
    public boolean autoFill;
    public boolean autoLine;
    /**
     * Starts true, so a new object prints unless something clears it.
     */
    private boolean printable = true;
    public EditLink textLink;
    private CellValue formula;
    private byte[] formulaData;
    private RangeFragment indexEntry;
    private ShapeOptions options;

    public ObjectInfo(short type)
    {
        this.type = type;
    }

    /** the edit settings of the object, made when first asked for */
    public ShapeOptions getOptions()
    {
        // Later calls return this same instance, so changes made to it stay with the object.
        if (options == null)
            options = new ShapeOptions();
        return options;
    }

    /** the entry under which the sheet files the object by the cells it covers, or null */
    public RangeFragment getIndexEntry()
    {
        return indexEntry;
    }

    public void setIndexEntry(RangeFragment indexEntry)
    {
        this.indexEntry = indexEntry;
    }

    /** a copy of this object data, without an index entry */
    public ObjectInfo copy()
    {
        // The copy shares textLink, formula and the formulaData array with this object rather than
        // duplicating them. It starts with offset -1 and makes its own options when they are first
        // asked for.
        ObjectInfo copy = new ObjectInfo(type);
        copy.id = id;
        copy.locked = locked;
        copy.readOnly = readOnly;
        copy.disabled = disabled;
        copy.autoFill = autoFill;
        copy.autoLine = autoLine;
        copy.printable = printable;
        copy.textLink = textLink;
        copy.formula = formula;
        copy.formulaData = formulaData;
        return copy;
    }

    public int getObjectId()
    {
        return id;
    }

    public boolean isPrintable()
    {
        return printable;
    }

    public void setPrintable(boolean printable)
    {
        this.printable = printable;
    }

    /** the parsed formula of the object's macro, or null */
    public CellValue getFormula()
    {
        return formula;
    }

    /** the reserved bytes written after the length of the macro formula, or null without a formula */
    public byte[] getFormulaData()
    {
        return formulaData;
    }

    public void setFormula(CellValue formula)
    {
        this.formula = formula;
        // Any formula gives four zero bytes, and clearing the formula clears them, so
        // getFormulaData is null exactly when getFormula is.
        this.formulaData = formula == null ? null : new byte[4];
    }
}

/*
 * Keeps the shared state of chart data: the sheet it was made on, the chart node it belongs to,
 * the read settings and a dirty flag. Subclasses supply the series formulas and texts through the
 * abstract methods. The book of that sheet supplies the formula engine, the context and the lock
 * that are used when the formulas are read. Copying goes through the final copy method, which
 * calls copyValues. A subclass that extends copyValues calls it first, so the settings are taken
 * before the subclass's own values.
 */
package com.selnotia.ss;

import com.selnotia.model.ModelNode;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.ObjectArray;

/**
 * Base of the data of a chart: the formulas of its series and texts on the sheet of the book it
 * was made in, read with the book's formula engine, for the chart node it belongs to.
 */
public abstract class DataModel extends com.selnotia.util.SharedBase
{
    /** How the data is read. */
    public static class Settings
    {
        /** the values kept when the formulas were last resolved are read, not the cells */
        public boolean useCache;
        /** the series have x values (a scatter or bubble chart) */
        public boolean xValues;
        /** the series have bubble sizes */
        public boolean sizes;
    }

    public final Settings settings;
    /** set by a change; the next applyChanges resolves the data again */
    boolean dirty;
    private final WorksheetImpl sheet;
    private ModelNode parent;

    /** Data on the current sheet of <code>book</code>. */
    protected DataModel(com.selnotia.spreadsheet.Worksheet book)
    {
        // The sheet is fixed for the life of the model: it is the book's current sheet at the
        // moment of construction.
        sheet = book.getCurrentSheet();
        settings = new Settings();
    }

    protected DataModel(DataModel that, CopyContext copyinfo)
    {
        super(that, copyinfo);
        // A copy shares the sheet and chart node of that; its settings start at false and are
        // filled in by copyValues.
        sheet = that.sheet;
        parent = that.parent;
        settings = new Settings();
    }

    @Override
    public final void copy(Const other, CopyContext copyinfo)
    {
        // Final, so every copy takes the same path; subclasses extend copyValues instead.
        copyValues(other, copyinfo);
    }

    /** Takes over the values of <code>source</code>; a subclass copies its own and calls this first. */
    public void copyValues(Const source, CopyContext copyinfo)
    {
        // The cast assumes that source is a DataModel; any other type throws ClassCastException.
        DataModel from = (DataModel) source;
        settings.useCache = from.settings.useCache;
        settings.xValues = from.settings.xValues;
        settings.sizes = from.settings.sizes;
        copyFields(source, copyinfo);
    }

    public abstract short getType();

    public abstract String getElementText(short subtype, int i) throws com.selnotia.util.InvalidArgumentException;

    public abstract void setElementText(short subtype, int i, String text) throws com.selnotia.util.InvalidArgumentException;

    public abstract String getDefaultText();

    public abstract void setDefaultText(String text) throws com.selnotia.util.InvalidArgumentException;

    /** Throws when the chart does not allow this kind of data. */
    public abstract void checkSupported() throws com.selnotia.util.InvalidArgumentException;

    /** Fills <code>list</code> with the lines of category values, one list of values each. */
    public abstract void fillValues(ObjectArray list);

    public abstract boolean isCustomFormat(int i);

    /** Makes the series from the areas of a selection. */
    abstract void applySelection(SelectionAreas target);

    /** Called when the data changed. */
    abstract void update();

    /** Drops the empty places of the series list. */
    abstract void compact();

    /** Formula <code>idx</code> of the model, in the order of getHolder. */
    abstract CellValue getReference(int idx);

    abstract FormulaHolder getHolder(int idx);

    abstract int getReferenceCount();

    /** The chart node the data belongs to. */
    ModelNode getModel()
    {
        // getModel, getParent and getDataInfo all return the same node.
        return parent;
    }

    public ModelNode getParent()
    {
        return parent;
    }

    public void setParent(ModelNode parent)
    {
        this.parent = parent;
    }

    /** What the chart allows of its data: its point limit and count, default series names. */
    ModelNode getDataInfo()
    {
        return parent;
    }

    public WorksheetImpl getSheet()
    {
        return sheet;
    }

    /** The book the formulas are read in. */
    Workbook getContext()
    {
        return sheet.book;
    }

    com.selnotia.util.Workbook getWorkbook()
    {
        return sheet.book.getContext();
    }

    com.selnotia.formula.FormulaEngine getFormulaEngine()
    {
        // The engine is the book's calc chain, so the data of all charts in one book read through
        // one engine.
        return sheet.book.getCalcChain();
    }

    void lock()
    {
        // lock and unlock both go through the book's context and are meant to be paired around
        // reads.
        getWorkbook().lock();
    }

    void unlock()
    {
        getWorkbook().unlock();
    }

    void markChanged()
    {
        dirty = true;
    }

    boolean usesXValues()
    {
        return settings.xValues;
    }

    boolean usesSizes()
    {
        return settings.sizes;
    }

    /** The value of point <code>i</code> where nothing gives one: its number, counted from 1. */
    ComplexCell defaultValueAt(int i)
    {
        ComplexCell value = new ComplexCell();
        // The point number is counted from 1: point 0 gets 1 and point 4 gets 5.
        value.setNumber(i + 1);
        return value;
    }
}

/*
 * Holds a formula as the cell's aux value, its computed result in the inherited value fields, and
 * links into a doubly linked calculation chain. setValue(CellValue) stores or clears the formula
 * and sets the cell's flag to match, while setValue(ComplexCell) stores results. isDirty compares
 * calcLevel with the level of the book's calc engine, so a cell reset to level 0 always counts as
 * dirty. A copy is made by newInstance and then filled by copyFields, which resolves the formula
 * in the copy context.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ComplexCell;

/**
 * A cell holding a formula: the formula, the last value it gave (in the cell's value fields),
 * and its place in the book's calculation chain.
 */
public class FormulaCell extends Cell {
    public CellReference ref;
    public int row;
    public int col;
    /** Neighbours in the calculation chain list. */
    public FormulaCell next, prev;
    /**
     * The calc level at which the cell was calculated last: 0 when it is still to be calculated,
     * 65535 when it is up to date for the whole run.
     */
    int calcLevel;
    /** The phase list of the calculation chain the cell belongs to. */
    int chainLevel;
    /** Set while the cell's formula is being evaluated, to detect circular references. */
    boolean inProgress;

    public FormulaCell(WorksheetImpl sheet, CellFormat format, int row, int col) {
        super(sheet, format);
        this.row = row;
        this.col = col;
    }

    /** The formula is the cell's aux value. */
    @Override
    public CellValue getAux() {
        return ref;
    }

    /** Sets the formula, and marks the cell as holding one; a value that is no formula removes it. */
    @Override
    public void setValue(CellValue formula) {
        ref = formula instanceof CellReference ? (CellReference) formula : null;
        setFlagged(ref != null);
    }

    /** A copy of a formula cell is a formula cell of the sheet copied into. */
    @Override
    public com.selnotia.util.Mutable newInstance(com.selnotia.util.CopyContext info) {
        // The copy gets no format here and takes this cell's row and column.
        return new FormulaCell(((com.selnotia.ss.CopyContext) info).getSheet(), null, row, col);
    }

    /**
     * The copy holds the formula as the copy context moves its references, and shows it where the
     * original does (a cell of an array formula other than its first holds it without showing it).
     */
    @Override
    protected void copyFields(Cell cell, com.selnotia.ss.CopyContext context) {
        super.copyFields(cell, context);
        CellValue formula = cell.getAux();
        // With a context, resolve gives the formula with its references moved; without one, both
        // cells share the same formula object.
        ref = (CellReference) (formula != null && context != null ? formula.resolve(context) : formula);
        setFlagged(cell.isFlagged());
    }


    /** The pass over the cells that collects what is in use marks the formula and its tokens used. */
    @Override
    public void resetFlag8(boolean unmark, boolean mark) {
        super.resetFlag8(unmark, mark);
        if (ref != null) {
            // Both the formula and every token in its list, starting from head, are marked.
            ref.setUsed();
            for (ParseNode node = ref.head; node != null; node = node.next)
                node.setUsed();
        }
    }

    /** The cell moved: relative references stay offsets, so only its own position changes. */
    @Override
    public void setPosition(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /** 0x221 for a cell of an array formula, 6 for a cell with its own formula. */
    public int getKind() {
        return ref != null && ref.isArrayFormula() ? 0x221 : 6;
    }

    /** The phase list the cell is in. */
    public int getLevel() {
        return chainLevel;
    }

    /**
     * The value is not up to date: the cell was calculated last below the level its book's
     * calculation has reached.
     */
    public boolean isDirty() {
        com.selnotia.ss.BookState state = sheet != null && sheet.book != null ? sheet.book.calcEngine : null;
        // The threshold is at least 1, so without a book or engine, or at engine level 0, only
        // calcLevel 0 is dirty. For example, at engine level 3 a cell at level 2 is dirty and a
        // cell at 3 is not.
        return calcLevel < (state != null ? Math.max(state.calcLevel, 1) : 1);
    }

    public void setCalcLevel(int level) {
        calcLevel = level;
    }

    public void setCalcLevel(short level) {
        // The short is sign-extended, so a negative short gives a negative level, which isDirty
        // always reports as dirty.
        calcLevel = level;
    }

    public void setChainLevel(int level) {
        chainLevel = level;
    }

    /** Takes the cell out of the chain list it is in. */
    public void resetLinks() {
        // The neighbours are joined first, and then this cell's own links are cleared so it can be
        // put into another list.
        if (prev != null)
            prev.next = next;
        if (next != null)
            next.prev = prev;
        next = prev = null;
    }

    /** Stores the value the formula gave; an empty value is stored as 0. */
    public void setValue(ComplexCell value) {
        // A null, empty or blank result is stored as the number 0, never as an empty cell.
        if (value == null || value.isEmpty() || value.isBlank())
            setNumber(0);
        else
            copyFrom(value);
    }

    /** True when the cell already holds this value. */
    boolean sameValue(ComplexCell value) {
        // value must not be null. For TEXT, String.valueOf lets a null text be compared without a
        // null check. Other types compare only the type and the numeric value field.
        return type == value.type && (type == TEXT ? String.valueOf(text).equals(String.valueOf(value.text)) : this.value == value.value);
    }
}

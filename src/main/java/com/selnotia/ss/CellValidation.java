/*
 * Holds a validation formula and its error text as a shared, indexed object. copyFrom fills an
 * instance made by createInstance. describe renders the formula for one cell through the book's
 * calc chain, and compare decides whether two validations are the same.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;

/**
 * The validation part of a cell format, stored once per book: the formula cells must satisfy, or
 * none.
 */
public class CellValidation extends IndexedObject {

    /**
     * the validation formula; null when cells are not validated
     */
    public CellValue value;

    /**
     * the message shown when an entry fails the formula; null or empty for the standard one
     */
    public String errorText;

    public CellValidation()
    {
    }

    @Override
    protected Mutable createInstance(com.selnotia.util.CopyContext copyinfo)
    {
        return new CellValidation();
    }

    @Override
    protected void copyFrom(Const const1, com.selnotia.util.CopyContext copyinfo)
    {
        value = ((CellValidation)const1).value;
        errorText = ((CellValidation)const1).errorText;
        // The fields are copied by reference; only a CellReference value under the com.selnotia.ss
        // CopyContext is replaced by what resolve returns for that copy.
        if(copyinfo instanceof CopyContext && value instanceof com.selnotia.formula.CellReference)
            value = ((com.selnotia.formula.CellReference)value).resolve((CopyContext)copyinfo);
    }

    /**
     * the formula as the cell at (row, col) of sheet reads it, for the message of a failed entry
     */
    public String describe(WorksheetImpl sheet, int row, int col, com.selnotia.util.FormulaOptions options)
    {
        if(value == null)
            return "";
        Workbook book = sheet.book;
        return String.valueOf(book.getCalcChain().formatValue(value, book, sheet, row, col, options));
    }

    /**
     * equal when both hold the same formula and message, or none
     */
    @Override
    public int compare(Const const1)
    {
        // Returns only 0 or 1, so it tests equality rather than order. A null text and an empty
        // one differ, and values match when they are the same object or equal.
        if(!(const1 instanceof CellValidation))
            return 1;
        CellValue other = ((CellValidation)const1).value;
        if(!java.util.Objects.equals(errorText, ((CellValidation)const1).errorText))
            return 1;
        if(value == other)
            return 0;
        return value != null && other != null && value.equals(other) ? 0 : 1;
    }
}

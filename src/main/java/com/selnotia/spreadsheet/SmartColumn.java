/*
 * Extends a stored table column with what a SmartTable needs: the owning table, the 1-based
 * position and sheet column, the total-row function kept both as a number and as the name written
 * to a file, and a display name with its qualifier. getFormula compiles the stored
 * calculated-column text through the book's calculation chain against the table's sheet.
 */
package com.selnotia.spreadsheet;

import com.selnotia.TableColumn;

/**
 * A column of a SmartTable: besides what a file stores it knows its table, its place in the
 * table (1 for the first column), the sheet column it stands in (stored 1-based), the function its
 * total row shows and the name formulas refer to it by.
 */
public class SmartColumn extends TableColumn {
    private final SmartTable table;
    private final int position;
    private final int sheetColumn;
    private int totalsFunction;
    private String displayName;
    private String displayQualifier = "";

    public SmartColumn(String name, int position, SmartTable table, int sheetColumn) {
        super(position, name);
        this.table = table;
        this.position = position;
        this.sheetColumn = sheetColumn;
        // The display name starts as the column name until setDisplayName replaces it.
        this.displayName = name;
    }

    public SmartTable getTable() {
        return table;
    }

    public String getColumnName() {
        return getName();
    }

    /** The place in the table, 1 for the first column. */
    public int getPosition() {
        return position;
    }

    /** The sheet column, 1-based. */
    public int getSheetColumn() {
        return sheetColumn;
    }

    public int getTotalsFunction() {
        return totalsFunction;
    }

    /** Sets the total row function by its TotalFunction number, and the name a file stores for it. */
    public void setTotalsFunction(int func) {
        this.totalsFunction = func;
        // func indexes TOTAL_NAMES directly, so it must lie in 0..9: 6 stores "sum", and any other
        // number throws ArrayIndexOutOfBoundsException.
        setTotalsRowFunction(TOTAL_NAMES[func]);
    }

    private static final String[] TOTAL_NAMES = {"none", "average", "count", "countNums", "max", "min", "sum", "stdDev", "var", "custom"};

    /**
     * The column's formula compiled for the table's sheet, relative to its first cell; null when
     * the column has none.
     */
    public Formula getFormula() throws com.selnotia.util.InvalidArgumentException {
        String text = getCalculatedFormula();
        if(text == null || text.isEmpty()) {
            return null;
        }
        com.selnotia.ss.WorksheetImpl sheet = table.getSheet();
        com.selnotia.ss.Workbook book = sheet.getBook();
        // The formula is placed at the table's first row and at sheetColumn - 1, which turns the
        // stored 1-based column into the 0-based one the parser takes: sheet column 3 parses at
        // column index 2.
        return new Formula(book.getCalcChain().parseFormula(text, book, sheet, table.getFirstRegion().getFirstRow(),
                sheetColumn - 1, 12288, null, book.getContext().getOptions(1073741828)));
    }

    public void setCalculatedFormula(String formula) {
        setFormula(formula);
    }

    /** The name formulas use for the column, null or empty when it is the column name. */
    public String getDisplayName() {
        return displayName;
    }

    /** Sets the name formulas use for the column and the qualifier written before it ("" for none). */
    public void setDisplayName(String name, String qualifier) {
        this.displayName = name;
        // A null qualifier is stored as "", so getDisplayQualifier never returns null.
        this.displayQualifier = qualifier == null ? "" : qualifier;
    }

    public String getDisplayQualifier() {
        return displayQualifier;
    }
}

/*
 * Plain holder of a table column's properties with getters and setters; no value is checked or
 * derived.
 */
package com.selnotia;

/**
 * A column of a table: its id and name as a workbook file stores them, the label or function of
 * its total row, and the formula of a calculated column or of its total cell.
 */
public class TableColumn {
    private int id;
    private String name;
    private String uniqueName;
    /**
     * Kept as text, not parsed to a number.
     */
    private String queryTableFieldId;
    private String totalsRowLabel;
    private String totalsRowFunction;
    /**
     * Holds the text returned by getCalculatedFormula; setFormula is its only setter.
     */
    private String formula;
    /** The column's xmlColumnPr element as read, written back unchanged. */
    public String xmlColumnPr;

    /**
     * Only the id and name are set here; every other property stays null until its setter runs.
     */
    public TableColumn(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getQueryTableFieldId() {
        return queryTableFieldId;
    }

    public void setQueryTableFieldId(String queryTableFieldId) {
        this.queryTableFieldId = queryTableFieldId;
    }

    public String getTotalsRowLabel() {
        return totalsRowLabel;
    }

    public void setTotalsRowLabel(String totalsRowLabel) {
        this.totalsRowLabel = totalsRowLabel;
    }

    public String getTotalsRowFunction() {
        return totalsRowFunction;
    }

    public void setTotalsRowFunction(String totalsRowFunction) {
        this.totalsRowFunction = totalsRowFunction;
    }

    /** The formula text, without a leading "=". */
    public String getCalculatedFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}

package com.selnotia.ss.pivot;

/**
 * A reference from a chart or cell to a pivot table: the sheet and name of the table it reads.
 */
public class PivotReference {
    public final String sheetName;
    public final String tableName;

    public PivotReference(String sheetName, String tableName) {
        this.sheetName = sheetName;
        this.tableName = tableName;
    }

    @Override
    public String toString() {
        return sheetName == null ? tableName : sheetName + "!" + tableName;
    }
}

/*
 * Stores an optional value grid for a chart link.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.ValueGrid;

/**
 * The values a chart keeps for a link that has no cells to read them from, or null.
 */
public class DataArray {

    private ValueGrid values;

    public boolean hasValues()
    {
        // False for a null grid, a grid with no rows, or an empty first row; only the first row's
        // width is checked.
        return values != null && values.cells.length > 0 && values.cells[0].length > 0;
    }

    public ValueGrid getValues()
    {
        return values;
    }

    public void setValues(ValueGrid values)
    {
        this.values = values;
    }
}

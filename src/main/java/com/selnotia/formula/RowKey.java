/*
 * Builds a comparison key from one sheet row by copying the cells of a column span into
 * ComplexCell values, using empty values for missing cells, so rows can be ordered and hashed as
 * units. compare goes value by value and falls back to length, so a shorter key that is a prefix
 * of a longer one sorts first.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.ConstBase;

/**
 * The values of one data row from firstCol to lastCol, compared value by value; an advanced
 * filter with unique records keeps only the first row of each key.
 */
public class RowKey extends ConstBase {
    final ComplexCell[] values;

    public RowKey(WorksheetImpl sheet, int row, int firstCol, int lastCol) {
        // A span with lastCol before firstCol gives an empty key.
        values = new ComplexCell[Math.max(0, lastCol - firstCol + 1)];
        for (int i = 0; i < values.length; i++) {
            Cell cell = sheet.getCell(row, firstCol + i);
            values[i] = cell != null ? new ComplexCell(cell) : new ComplexCell();
        }
    }

    @Override
    public int compare(Const other) {
        ComplexCell[] that = ((RowKey) other).values;
        int n = Math.min(values.length, that.length);
        for (int i = 0; i < n; i++) {
            int c = values[i].compare(that[i]);
            if (c != 0)
                return c;
        }
        return Integer.compare(values.length, that.length);
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Each value is hashed by its upper-cased text, so values differing only in letter case
        // hash alike.
        for (ComplexCell v : values)
            h = h * 31 + v.toString().toUpperCase().hashCode();
        return h;
    }
}

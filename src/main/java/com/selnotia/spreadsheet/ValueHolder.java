package com.selnotia.spreadsheet;

import com.selnotia.ss.CellValue;

/**
 * A slot holding one compiled formula that can be swapped for another.
 */
public interface ValueHolder {
    /** Stores <code>newValue</code> and returns the formula held before. */
    CellValue exchange(CellValue newValue);
}

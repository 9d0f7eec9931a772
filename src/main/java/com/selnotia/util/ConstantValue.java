/*
 * Decides whether an array constant may be kept by a link, by scanning its grid for an error cell.
 */
package com.selnotia.util;

/**
 * The values of an array constant such as {1,2,"a"}, which a link keeps itself instead of
 * reading them from cells.
 */
public class ConstantValue extends CellGrid {

    /** True when a value of the constant is an error, which no link may hold. */
    public boolean isInvalid()
    {
        // Scans row by row and stops at the first error; null cells are skipped, and an empty grid
        // gives false.
        for (int r = 0; r < rows(); r++) {
            for (int c = 0; c < cols(); c++) {
                ComplexCell cell = get(r, c);
                if (cell != null && cell.isError())
                    return true;
            }
        }
        return false;
    }
}

/*
 * Holds a zero-based row and column and writes addresses into a CharBuffer. append gives the A1
 * form with optional '$' marks, appendRelative gives the R1C1 form against a base cell, and
 * toString writes the plain A1 form.
 */
package com.selnotia.ss;

import com.selnotia.util.CharBuffer;

/**
 * A cell position on a sheet, and the writing of cell addresses in A1 and R1C1 notation.
 */
public class CellAddress {

    public int row;
    public int col;

    public CellAddress(int row, int col)
    {
        this.row = row;
        this.col = col;
    }

    public int getRow()
    {
        return row;
    }

    public int getCol()
    {
        return col;
    }

    /**
     * appends the column letters of col: 0 is "A", 25 "Z", 26 "AA"
     */
    public static void appendColumn(int col, CharBuffer buf)
    {
        // Columns are counted in base 26 with no zero digit. For col 27, n is 28; n-1 = 27 gives
        // 'B' and n becomes 1; n-1 = 0 gives 'A', so the result is "AB". Four slots hold at most
        // four letters, so col must be below 475254.
        int n = col + 1;
        char[] letters = new char[4];
        int k = letters.length;
        while(n > 0)
        {
            n--;
            letters[--k] = (char)('A' + n % 26);
            n /= 26;
        }
        buf.appendChars(letters, k, letters.length - k);
    }

    /**
     * appends the A1 address of the cell, with '$' before the column and the row when they are
     * absolute: (0, 1, true, false) gives "B$1"
     */
    public static void append(int row, int col, boolean absRow, boolean absCol, CharBuffer buf)
    {
        if(absCol)
            buf.append('$');
        appendColumn(col, buf);
        if(absRow)
            buf.append('$');
        // Rows are written one-based: row 0 is written as 1.
        buf.appendNumber(row + 1);
    }

    /**
     * appends the R1C1 address of the cell; a relative part is written as its offset from the base
     * cell in brackets and left out when the offset is 0: row 4 relative to row 2 gives "R[2]"
     */
    public static void appendRelative(int row, int col, boolean absRow, boolean absCol, CharBuffer buf, int baseRow, int baseCol)
    {
        buf.append('R');
        appendPart(row, absRow, baseRow, buf);
        buf.append('C');
        appendPart(col, absCol, baseCol, buf);
    }

    private static void appendPart(int i, boolean abs, int base, CharBuffer buf)
    {
        // An absolute part is written one-based. A relative part is written as the offset from the
        // base, so col 1 against base 3 writes the offset -2 in brackets.
        if(abs)
        {
            buf.appendNumber(i + 1);
        } else
        if(i != base)
        {
            buf.append('[');
            buf.appendNumber(i - base);
            buf.append(']');
        }
    }

    @Override
    public String toString()
    {
        CharBuffer buf = new CharBuffer(8);
        append(row, col, false, false, buf);
        return buf.toString();
    }
}

/*
 * parse reads one corner or two corners joined by a colon, then widens a missing row or column
 * part to the full span. readCorner and skipDollar advance the shared pos over the trimmed text,
 * so parse resets text and pos before the first read. The fields hold the state of one parse at a
 * time.
 */
package com.selnotia.util;

import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.ss.CellRange;

/**
 * Parses an A1-style area as workbook files write it ("B2", "A1:D10", "$A$1:$C$5", whole columns
 * "A:C" or whole rows "2:7") into a cell area with 0-based rows and columns.
 */
public class ReferenceParser {
    private String text;
    private int pos;

    public RowTarget parse(String ref) throws InvalidArgumentException {
        if (ref == null)
            throw new InvalidArgumentException("eBadReference");
        text = ref.trim();
        pos = 0;
        int[] first = readCorner();
        // A single corner such as "B2" is used for both ends, giving a one-cell area.
        int[] last = first;
        if (pos < text.length() && text.charAt(pos) == ':') {
            pos++;
            last = readCorner();
        }
        // Anything left after the last corner, such as a second colon or trailing spaces inside,
        // rejects the reference.
        if (pos != text.length())
            throw new InvalidArgumentException("eBadReference");
        int row1 = first[0], col1 = first[1], row2 = last[0], col2 = last[1];
        // a whole column has no row, a whole row no column
        if (row1 < 0 || row2 < 0) {
            if (row1 >= 0 || row2 >= 0 || col1 < 0 || col2 < 0)
                throw new InvalidArgumentException("eBadReference");
            row1 = 0;
            row2 = CellRange.MAX_ROW;
        }
        // Reached only with rows present. "2:7" gives rows 1 to 6 and columns 0 to MAX_COL.
        if (col1 < 0 || col2 < 0) {
            if (col1 >= 0 || col2 >= 0)
                throw new InvalidArgumentException("eBadReference");
            col1 = 0;
            col2 = CellRange.MAX_COL;
        }
        // The corners are passed in the order written; "D10:A1" is not swapped here.
        return new RowTarget(row1, col1, row2, col2);
    }

    /** Reads one corner: {row, col}, -1 for a part that is not given. */
    private int[] readCorner() throws InvalidArgumentException {
        // A dollar may stand before the letters and before the digits, so "$A$1" reads like "A1".
        skipDollar();
        int col = 0, letters = 0;
        // isLetter also accepts letters outside A to Z; the range check after upper-casing rejects
        // them.
        while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
            char c = Character.toUpperCase(text.charAt(pos++));
            if (c < 'A' || c > 'Z')
                throw new InvalidArgumentException("eBadReference");
            // Letters count from 1, so "A" is 1, "Z" 26, "AA" 27, and "XFD" is (24*26+6)*26+4 =
            // 16384, which becomes column 16383.
            col = col * 26 + (c - 'A' + 1);
            if (++letters > 3)
                throw new InvalidArgumentException("eBadReference");
        }
        skipDollar();
        int row = 0, digits = 0;
        // At most seven digits, so the row stays below ten million and cannot overflow an int.
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            row = row * 10 + (text.charAt(pos++) - '0');
            if (++digits > 7)
                throw new InvalidArgumentException("eBadReference");
        }
        // A corner needs a letter or a digit, and rows are 1-based, so "A0" is rejected.
        if (letters == 0 && digits == 0 || digits > 0 && row == 0)
            throw new InvalidArgumentException("eBadReference");
        // -1 marks the missing part that parse widens; "B2" gives {1, 1}.
        int r = digits > 0 ? row - 1 : -1;
        int c = letters > 0 ? col - 1 : -1;
        if (r > CellRange.MAX_ROW || c > CellRange.MAX_COL)
            throw new InvalidArgumentException("eBadReference");
        return new int[] {r, c};
    }

    /**
     * Skips at most one dollar, so "$$A1" is left for the caller to reject.
     */
    private void skipDollar() {
        if (pos < text.length() && text.charAt(pos) == '$')
            pos++;
    }
}

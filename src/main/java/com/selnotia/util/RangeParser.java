/*
 * parseCell and parseRange both drop a sheet prefix, trim, and pass each end of the reference to
 * parsePart, which returns {row, col} with -1 for whatever that end leaves out. parseCell demands
 * both parts. parseRange requires both ends to leave out the same parts and widens a missing row
 * or column to the full span. Every malformed input ends in InvalidArgumentException carrying the
 * whole reference.
 */
package com.selnotia.util;

import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.ss.CellAddress;
import com.selnotia.ss.CellRange;

/**
 * Parses A1-style cell and range references as files write them: "B3", "$B$3", "A1:C4", whole
 * columns "B:D" and whole rows "2:5"; a sheet prefix up to the last '!' is dropped. Rows and
 * columns come back 0-based.
 */
public class RangeParser {

    /** The cell of a reference such as "B3"; null for null. */
    public CellAddress parseCell(String ref) throws InvalidArgumentException {
        if(ref == null) {
            return null;
        }
        // Trimming comes after the sheet prefix is dropped, so spaces around the cell part are
        // allowed. "B" alone is a column, not a cell, and is rejected below.
        String s = stripSheet(ref).trim();
        int[] rc = parsePart(s, ref);
        if(rc[0] < 0 || rc[1] < 0) {
            throw new InvalidArgumentException("InvalidReference: " + ref);
        }
        return new CellAddress(rc[0], rc[1]);
    }

    /** The area of a reference such as "A1:C4", "B:D", "2:5" or a single cell; null for null. */
    public RowTarget parseRange(String ref) throws InvalidArgumentException {
        if(ref == null) {
            return null;
        }
        String s = stripSheet(ref).trim();
        int colon = s.indexOf(':');
        int[] first = parsePart(colon < 0 ? s : s.substring(0, colon), ref);
        // A reference without a colon uses the same end twice, giving a one-cell area.
        int[] last = colon < 0 ? first : parsePart(s.substring(colon + 1), ref);
        // Both ends must be of one kind, so "A1:C" or "2:B" is rejected.
        if((first[0] < 0) != (last[0] < 0) || (first[1] < 0) != (last[1] < 0)) {
            throw new InvalidArgumentException("InvalidReference: " + ref);
        }
        int row1 = first[0] < 0 ? 0 : first[0];
        // Whole columns such as "B:D" span rows 0 to MAX_ROW, and whole rows such as "2:5" span
        // columns 0 to MAX_COL. The ends are used in the order written, so "C4:A1" is not swapped.
        int row2 = last[0] < 0 ? CellRange.MAX_ROW : last[0];
        int col1 = first[1] < 0 ? 0 : first[1];
        int col2 = last[1] < 0 ? CellRange.MAX_COL : last[1];
        return new RowTarget(row1, col1, row2, col2);
    }

    private static String stripSheet(String ref) {
        // The last '!' is used, so a sheet name that itself holds '!' is dropped whole.
        int bang = ref.lastIndexOf('!');
        return bang < 0 ? ref : ref.substring(bang + 1);
    }

    /** {row, col} of one end of a reference; -1 for a part it does not give (a whole row or column). */
    private static int[] parsePart(String s, String ref) throws InvalidArgumentException {
        int i = 0;
        int n = s.length();
        if(i < n && s.charAt(i) == '$') {
            i++;
        }
        int col = -1;
        int start = i;
        // Character.isLetter lets non-ASCII letters reach the check below, which rejects them
        // rather than ending the column part there.
        while(i < n && Character.isLetter(s.charAt(i))) {
            char c = Character.toUpperCase(s.charAt(i));
            if(c < 'A' || c > 'Z') {
                throw new InvalidArgumentException("InvalidReference: " + ref);
            }
            // Bijective base 26 starting from -1: "A" gives 0, "Z" 25, "AA" (0 + 1)·26 + 0 = 26,
            // and "XFD" 16383.
            col = (col + 1) * 26 + (c - 'A');
            i++;
        }
        // More than three letters, or a column past MAX_COL, is rejected before any row is read.
        if(i - start > 3 || col > CellRange.MAX_COL) {
            throw new InvalidArgumentException("InvalidReference: " + ref);
        }
        if(i < n && s.charAt(i) == '$') {
            i++;
        }
        // Whatever follows the column must be a whole decimal number: "3" gives row 2, and "0"
        // gives -1, which is rejected.
        int row = -1;
        if(i < n) {
            try {
                row = Integer.parseInt(s.substring(i)) - 1;
            }
            catch(NumberFormatException e) {
                throw new InvalidArgumentException("InvalidReference: " + ref);
            }
            if(row < 0 || row > CellRange.MAX_ROW) {
                throw new InvalidArgumentException("InvalidReference: " + ref);
            }
        }
        // An end must give at least a row or a column; an empty part, as in "A1:", fails here.
        if(row < 0 && col < 0) {
            throw new InvalidArgumentException("InvalidReference: " + ref);
        }
        return new int[] { row, col };
    }
}

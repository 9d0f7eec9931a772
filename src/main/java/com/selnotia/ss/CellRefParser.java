/*
 * Parses references with a cursor on a ComplexParser, reading with peek and advance and rewinding
 * lexer.pos on any failure so the caller can try another reading. parse handles A1 text through
 * readA1, kind and setA1, while parseAt handles R1C1 text through readR1C1 and readR1C1Part. Both
 * finish with continuesName. A success stores the bounds in the caller's CellRange and the
 * relative and area flags in this object, where the getters report them until the next success.
 */
package com.selnotia.ss;

import com.selnotia.util.ComplexParser;

/**
 * Reads a cell or block reference from formula text, in A1 form ("B3", "$A$1:C$4", "A:C",
 * "2:5") or in R1C1 form ("R2C3", "R[-1]C[2]:R3C4"), and tells which of its parts are relative.
 */
public class CellRefParser
{
	private boolean row1Relative, col1Relative, row2Relative, col2Relative;
	private boolean area;

	public CellRefParser()
	{
	}

	public final boolean isFirstRowRelative()
	{
		return row1Relative;
	}

	public final boolean isFirstColRelative()
	{
		return col1Relative;
	}

	public final boolean isLastRowRelative()
	{
		return row2Relative;
	}

	public final boolean isLastColRelative()
	{
		return col2Relative;
	}

	/** The last reference read was a block, not a single cell. */
	public final boolean isArea()
	{
		return area;
	}

	/**
	 * Reads an A1 reference at the lexer's position into range (absolute positions) and moves
	 * past it. With allowRange a block with ':' is read too. A reference must not run on into a
	 * name ("A1B", "LOG10(", "A1_x"). On failure the position is left where it was.
	 */
	public boolean parse(ComplexParser lexer, CellRange range, boolean allowRange)
	{
		int start = lexer.pos;
		int[] first = new int[4];
		if (readA1(lexer, first)) {
			int afterFirst = lexer.pos;
			// If the part after ':' fails or is of another kind, as in "A1:B", the cursor goes
			// back before ':' and the first part alone is tried as a cell.
			if (allowRange && lexer.peek() == ':') {
				lexer.advance();
				int[] second = new int[4];
				if (readA1(lexer, second) && kind(first) == kind(second) && !continuesName(lexer)) {
					setA1(range, first, second);
					return true;
				}
				lexer.pos = afterFirst;
			}
			// A lone column or row, such as "A" or "5", is not accepted without ':'.
			if (kind(first) == 3 && !continuesName(lexer)) {
				setA1(range, first, first);
				area = false;
				return true;
			}
		}
		lexer.pos = start;
		return false;
	}

	/**
	 * Reads an R1C1 reference at the lexer's position into range. Relative parts ("R[-1]", or
	 * "R" alone) are turned into positions by adding baseRow and baseCol.
	 */
	public boolean parseAt(ComplexParser lexer, CellRange range, boolean allowRange, int baseRow, int baseCol)
	{
		int start = lexer.pos;
		long[] first = new long[4];
		if (readR1C1(lexer, first, baseRow, baseCol)) {
			int afterFirst = lexer.pos;
			if (allowRange && lexer.peek() == ':') {
				lexer.advance();
				long[] second = new long[4];
				if (readR1C1(lexer, second, baseRow, baseCol) && !continuesName(lexer)) {
					// Corners are put in order with min and max, so "R3C4:R1C2" gives the same
					// block as "R1C2:R3C4".
					range.set((int) Math.min(first[0], second[0]), (int) Math.min(first[1], second[1]),
							(int) Math.max(first[0], second[0]), (int) Math.max(first[1], second[1]));
					row1Relative = first[2] != 0;
					col1Relative = first[3] != 0;
					row2Relative = second[2] != 0;
					col2Relative = second[3] != 0;
					area = true;
					return true;
				}
				lexer.pos = afterFirst;
			}
			if (!continuesName(lexer)) {
				range.set((int) first[0], (int) first[1], (int) first[0], (int) first[1]);
				row1Relative = row2Relative = first[2] != 0;
				col1Relative = col2Relative = first[3] != 0;
				area = false;
				return true;
			}
		}
		lexer.pos = start;
		return false;
	}

	/** 1 for a column only, 2 for a row only, 3 for a cell. */
	private static int kind(int[] part)
	{
		return (part[0] >= 0 ? 2 : 0) | (part[1] >= 0 ? 1 : 0);
	}

	/**
	 * Reads "$A$1", "A" or "1" into part: row (or -1), column (or -1), row relative, column
	 * relative.
	 */
	private static boolean readA1(ComplexParser lexer, int[] part)
	{
		int start = lexer.pos;
		// -1 marks an absent row or column; the relative slot of an absent part is left untouched.
		part[0] = part[1] = -1;
		boolean colAbs = false, rowAbs = false;
		if (lexer.peek() == '$') {
			colAbs = true;
			lexer.advance();
		}
		int col = 0, letters = 0;
		short c;
		// Only uppercase letters count as a column. Example: "XFD" is 24*676 + 6*26 + 4 = 16384,
		// the last value allowed, stored as column 16383.
		while ((c = lexer.peek()) >= 'A' && c <= 'Z' && letters < 4) {
			col = col * 26 + (c - 'A' + 1);
			letters++;
			lexer.advance();
		}
		if (letters > 0) {
			if (col > CellRange.MAX_COL + 1) {
				lexer.pos = start;
				return false;
			}
			part[1] = col - 1;
			part[3] = colAbs ? 0 : 1;
			if (lexer.peek() == '$') {
				rowAbs = true;
				lexer.advance();
			}
		} else {
			// With no letters, a leading '$' belongs to the row, as in "$5".
			rowAbs = colAbs;
		}
		long row = 0;
		int digits = 0;
		while ((c = lexer.peek()) >= '0' && c <= '9' && digits < 8) {
			row = row * 10 + (c - '0');
			digits++;
			lexer.advance();
		}
		if (digits > 0) {
			// Row 0 ("A0") and rows past MAX_ROW + 1 are rejected; the 1-based number is stored
			// 0-based.
			if (row < 1 || row > CellRange.MAX_ROW + 1) {
				lexer.pos = start;
				return false;
			}
			part[0] = (int) row - 1;
			part[2] = rowAbs ? 0 : 1;
		} else if (letters == 0 || rowAbs) {
			lexer.pos = start;
			return false;
		}
		return true;
	}

	private void setA1(CellRange range, int[] first, int[] second)
	{
		int r1 = first[0], r2 = second[0], c1 = first[1], c2 = second[1];
		boolean rr1 = first[2] != 0, rr2 = second[2] != 0, cr1 = first[3] != 0, cr2 = second[3] != 0;
		// A column-only reference spans all rows with its row flags cleared; a row-only reference
		// likewise spans all columns.
		if (r1 < 0) {
			// whole columns
			r1 = 0;
			r2 = CellRange.MAX_ROW;
			rr1 = rr2 = false;
		}
		if (c1 < 0) {
			// whole rows
			c1 = 0;
			c2 = CellRange.MAX_COL;
			cr1 = cr2 = false;
		}
		// Ends are swapped together with their relative flags, so "B5:A2" becomes rows 1-4 and
		// columns 0-1, each flag still on the end it was written with.
		if (r1 > r2) {
			int t = r1;
			r1 = r2;
			r2 = t;
			boolean b = rr1;
			rr1 = rr2;
			rr2 = b;
		}
		if (c1 > c2) {
			int t = c1;
			c1 = c2;
			c2 = t;
			boolean b = cr1;
			cr1 = cr2;
			cr2 = b;
		}
		range.set(r1, c1, r2, c2);
		row1Relative = rr1;
		col1Relative = cr1;
		row2Relative = rr2;
		col2Relative = cr2;
		area = true;
	}

	/** Reads "R" or "R2" or "R[-1]" then the same with "C": row, column, row relative, column relative. */
	private static boolean readR1C1(ComplexParser lexer, long[] part, int baseRow, int baseCol)
	{
		int start = lexer.pos;
		if (lexer.peek() != 'R' || !readR1C1Part(lexer, part, 0, baseRow) || lexer.peek() != 'C'
				|| !readR1C1Part(lexer, part, 1, baseCol)) {
			lexer.pos = start;
			return false;
		}
		// The check runs after the base is added, so with baseRow 0 "R[-1]C1" fails; long
		// arithmetic keeps 8-digit offsets from overflowing before this test.
		if (part[0] < 0 || part[0] > CellRange.MAX_ROW || part[1] < 0 || part[1] > CellRange.MAX_COL) {
			lexer.pos = start;
			return false;
		}
		return true;
	}

	private static boolean readR1C1Part(ComplexParser lexer, long[] part, int i, int base)
	{
		// Skips the 'R' or 'C' that the caller has already checked.
		lexer.advance();
		if (lexer.peek() == '[') {
			lexer.advance();
			boolean negative = false;
			if (lexer.peek() == '-' || lexer.peek() == '+') {
				negative = lexer.peek() == '-';
				lexer.advance();
			}
			long n = 0;
			int digits = 0;
			short c;
			while ((c = lexer.peek()) >= '0' && c <= '9' && digits < 8) {
				n = n * 10 + (c - '0');
				digits++;
				lexer.advance();
			}
			// A failure here returns without rewinding; readR1C1 restores the position.
			if (digits == 0 || lexer.peek() != ']')
				return false;
			lexer.advance();
			part[i] = base + (negative ? -n : n);
			part[i + 2] = 1;
			return true;
		}
		long n = 0;
		int digits = 0;
		short c;
		while ((c = lexer.peek()) >= '0' && c <= '9' && digits < 8) {
			n = n * 10 + (c - '0');
			digits++;
			lexer.advance();
		}
		// Example with base 5: "R" gives 5 relative, "R3" gives 2 absolute, and "R[-1]" gives 4
		// relative.
		if (digits == 0) {
			part[i] = base;
			part[i + 2] = 1;
		} else {
			part[i] = n - 1;
			part[i + 2] = 0;
		}
		return true;
	}

	/** The text goes on with a character that a reference cannot be followed by. */
	private static boolean continuesName(ComplexParser lexer)
	{
		short c = lexer.peek();
		// Spaces, operators, ',' and ')' end a reference. This is also why parse turns down
		// "R1C1": "R1" reads as a cell but is followed by 'C'.
		return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '(' || c == '.' || c == '\\'
				|| (c >= 'a' && c <= 'z') || c > 0x7f;
	}
}

/*
 * Keeps a sheet's autofilter as a range plus a list of FilterColumn criteria keyed by column index
 * within the range, and turns them into hidden rows and BIFF records. setRange points the sheet's
 * name at the range and drops criteria that fall outside it, and getColumn makes criteria on
 * demand. apply runs each active column over the rows below the header row, asking
 * FilterColumn.accepts with the cell's formatted text and, for top 10 criteria, a bound from
 * getLimit, then sets every data row's hidden state. write emits AUTOFILTERINFO and then the
 * AUTOFILTER records, and read handles each record as it arrives.
 */
package com.selnotia.ss.filter;

import java.util.ArrayList;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

/**
 * The autofilter of a sheet: the filtered range, whose first row holds the headers, and the
 * criteria of its columns. Applying it hides the rows below the headers that some column rejects.
 */
public class AutoFilter
{
	private final WorksheetImpl sheet;
	/**
	 * Null when the sheet has no filter; apply and write check this before they call getLimit,
	 * which uses the range without checking.
	 */
	private CellRange range;
	/**
	 * Holds FilterColumn objects in creation order, one per index when they are made through
	 * getColumn; a column without criteria may stay in the list and is skipped wherever isActive
	 * is tested.
	 */
	private final ArrayList columns = new ArrayList();

	public AutoFilter(WorksheetImpl sheet)
	{
		this.sheet = sheet;
	}

	public WorksheetImpl getSheet()
	{
		return sheet;
	}

	/** Sets the filtered range; the criteria of columns outside it are dropped. */
	public void setRange(CellRange range)
	{
		// Keeps a new CellRange built from the argument rather than the caller's object.
		this.range = range == null ? null : new CellRange(range);
		// Walks backwards so that removing an entry does not shift the ones still to be visited;
		// with a range 3 columns wide, criteria for index 3 and above go, and a null range removes
		// all of them.
		for (int i = columns.size(); i-- > 0;)
			if (this.range == null || ((FilterColumn) columns.get(i)).getIndex() >= this.range.getColumnCount())
				columns.remove(i);
		// The name is only updated when there is a range; clearing the range leaves the name as it
		// was.
		if (this.range != null)
			nameRange();
	}

	/** Points the sheet's hidden _FilterDatabase name, which the files keep the range in, at the range. */
	private void nameRange()
	{
		try {
			// Builds an absolute reference with 1-based rows: first row 0, last row 9 and columns
			// 0 to 2 give $A$1:$C$10.
			sheet.setFormula2(13, "$" + column(range.getFirstCol()) + "$" + (range.getFirstRow() + 1) + ":$"
					+ column(range.getLastCol()) + "$" + (range.getLastRow() + 1));
		} catch (InvalidArgumentException e) {
			// a range inside the sheet always makes a valid reference
			throw new IllegalStateException(e);
		}
	}

	private static String column(int col)
	{
		String s = "";
		// Converts a 0-based column index to letters in bijective base 26, building them from the
		// last letter: 0 gives A, 25 gives Z, and 27 gives AB (c = 28 yields B, then c = 1 yields
		// A).
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			s = (char) ('A' + (c - 1) % 26) + s;
		return s;
	}

	public CellRange getRange()
	{
		return range;
	}

	/** Number of columns with a filter button: the columns of the range, 0 without one. */
	public int size()
	{
		return range == null ? 0 : range.getColumnCount();
	}

	/** The criteria of column <code>index</code> of the range (0 for its first), made when missing. */
	public FilterColumn getColumn(int index)
	{
		// Looks up by the index inside the range, not the list position; a miss adds new empty
		// criteria, so a call made only to read still grows the list by an inactive column.
		for (int i = 0; i < columns.size(); i++) {
			FilterColumn fc = (FilterColumn) columns.get(i);
			if (fc.getIndex() == index)
				return fc;
		}
		FilterColumn fc = new FilterColumn(index);
		columns.add(fc);
		return fc;
	}

	/** A filter of <code>target</code> with the range and criteria of this one. */
	public AutoFilter copyFor(WorksheetImpl target)
	{
		AutoFilter copy = new AutoFilter(target);
		// The criteria are duplicated column by column through FilterColumn.copy, so changing the
		// copy's criteria leaves this filter's untouched.
		copy.range = range == null ? null : new CellRange(range);
		for (int i = 0; i < columns.size(); i++)
			copy.columns.add(((FilterColumn) columns.get(i)).copy());
		return copy;
	}

	/**
	 * Filters the rows again after the sheet changed; a filter without criteria leaves the rows as
	 * they are.
	 */
	public void refresh()
	{
		// Without active criteria the rows are not touched at all, so rows hidden by other means
		// stay hidden; apply on its own would show them.
		if (!isFiltered())
			return;
		try {
			apply();
		} catch (InvalidArgumentException e) {
			// the rows of the range lie inside the sheet, so hiding them cannot fail
			throw new IllegalStateException(e);
		}
	}

	/** Whether some column has criteria. */
	public boolean isFiltered()
	{
		for (int i = 0; i < columns.size(); i++)
			if (((FilterColumn) columns.get(i)).isActive())
				return true;
		return false;
	}

	/** Shows the rows of the range and drops every criterion; the range stays. */
	public void showAll() throws InvalidArgumentException
	{
		// Clearing the list makes isFiltered false, so later refresh calls leave the rows alone.
		columns.clear();
		// Only rows below the header row are shown again; a range that is just the header row has
		// none.
		if (range != null && range.getLastRow() > range.getFirstRow())
			sheet.setRowHiddenUnchecked(range.getFirstRow() + 1, range.getLastRow(), false);
	}

	/** Removes the filter: the rows are shown again and the range is dropped. */
	public void reset() throws InvalidArgumentException
	{
		showAll();
		// Cleared after showAll, which needs the range to know which rows to show.
		range = null;
	}

	/**
	 * Hides each row below the headers that a column with criteria rejects and shows the others.
	 */
	public void apply() throws InvalidArgumentException
	{
		if (range == null)
			return;
		// The header row is never filtered; n is the number of data rows, 0 or less when the range
		// is only the header row.
		int first = range.getFirstRow() + 1, last = range.getLastRow();
		int n = last - first + 1;
		if (n <= 0)
			return;
		// One flag per data row; a row stays hidden once any column rejects it, so the columns
		// combine with AND and later columns skip rows already hidden.
		boolean[] hide = new boolean[n];
		CharBuffer text = new CharBuffer();
		for (int i = 0; i < columns.size(); i++) {
			FilterColumn fc = (FilterColumn) columns.get(i);
			if (!fc.isActive())
				continue;
			int col = range.getFirstCol() + fc.getIndex();
			// The top 10 bound depends on every number in the column, so it is found once per
			// column before the row loop; other criteria ignore it.
			double limit = fc.isTop10() ? getLimit(fc) : 0;
			for (int r = first; r <= last; r++) {
				if (hide[r - first])
					continue;
				Cell cell = sheet.getCell(r, col);
				// The buffer is shared by all cells and must be emptied each time; an absent cell
				// is tested with empty text.
				text.clear();
				if (cell != null)
					cell.formatText(text, sheet.getStringTable());
				if (!fc.accepts(cell, text, limit))
					hide[r - first] = true;
			}
		}
		// Every data row is written, so rows that no column rejects are shown even if they were
		// hidden before.
		for (int r = first; r <= last; r++)
			sheet.setRowHiddenUnchecked(r, r, hide[r - first]);
	}

	/**
	 * The bound of a top 10 criterion of column <code>fc</code>: the number the last shown item
	 * of the range below the headers has, or the stored one.
	 */
	public double getLimit(FilterColumn fc)
	{
		int first = range.getFirstRow() + 1, last = range.getLastRow();
		int col = range.getFirstCol() + fc.getIndex();
		// Sized for every data row, but only numeric cells are stored; count tells limit how many
		// entries are filled.
		double[] numbers = new double[Math.max(0, last - first + 1)];
		int count = 0;
		for (int r = first; r <= last; r++) {
			Cell cell = sheet.getCell(r, col);
			if (cell != null && cell.isNumber())
				numbers[count++] = cell.getNumber();
		}
		return fc.limit(numbers, count);
	}

	/**
	 * Reads a BIFF record of the filter at <code>start</code> of <code>data</code>: AUTOFILTERINFO
	 * (157) takes the range from the sheet's _FilterDatabase name, AUTOFILTER (158) the criteria of
	 * one column: its two DOPER comparisons, the texts after them, and the flags that tell whether
	 * they are values shown or a top 10 criterion.
	 */
	public void read(int type, byte[] data, int start, int length)
	{
		// For AUTOFILTERINFO the button count in the record is not read; the range comes from the
		// first area the sheet fills through saveSettings, and with none the range stays
		// unchanged.
		if (type == 157) {
			SheetAreas areas = new SheetAreas();
			sheet.saveSettings(areas);
			if (areas.getCount() > 0)
				setRange(areas.getRange(0));
			return;
		}
		// 24 bytes is the fixed part: column index, flags and two 10-byte DOPERs; shorter records
		// and other types are ignored.
		if (type != 158 || length < 24)
			return;
		// p starts after the DOPERs, where the texts of string comparisons follow in order, and
		// advances as each one is read.
		int flags = u16(data, start + 2), end = start + length, p = start + 24;
		int[] ops = new int[2];
		String[] args = new String[2];
		for (int i = 0; i < 2; i++) {
			// Each DOPER starts with a value type byte and an operator byte: type 0 means no
			// comparison, 2 an RK number, 4 a double over the next 8 bytes, 8 a boolean when the
			// byte after it is 0, and 6 a string whose character count sits at byte 6.
			int d = start + 4 + 10 * i, vt = data[d] & 0xFF;
			ops[i] = vt == 0 ? FilterColumn.NONE : data[d + 1] & 0xFF;
			if (vt == 2)
				args[i] = number(com.selnotia.ss.BookLoader.rkValue(u16(data, d + 2) | u16(data, d + 4) << 16));
			else if (vt == 4)
				args[i] = number(Double.longBitsToDouble((u16(data, d + 2) | (long) u16(data, d + 4) << 16)
						| (long) (u16(data, d + 6) | u16(data, d + 8) << 16) << 32));
			else if (vt == 8 && data[d + 3] == 0)
				args[i] = data[d + 2] != 0 ? "TRUE" : "FALSE";
			else if (vt == 6 && p < end) {
				int n = data[d + 6] & 0xFF;
				// Each string has one option byte whose bit 0 selects 16-bit characters; the loop
				// stops at the record end, so a short record yields a shortened text.
				boolean wide = (data[p++] & 1) != 0;
				StringBuilder text = new StringBuilder();
				for (int k = 0; k < n && p + (wide ? 1 : 0) < end; k++, p += wide ? 2 : 1)
					text.append((char) (wide ? u16(data, p) : data[p] & 0xFF));
				args[i] = text.toString();
			}
		}
		// The column index is the record's first two bytes.
		FilterColumn fc = getColumn(u16(data, start));
		// Bit 0x10 marks a top 10 criterion, 0x20 top rather than bottom, 0x40 percent, and bits 7
		// to 15 the count: flags 0x05B0 give top, not percent, count 11.
		if ((flags & 0x10) != 0)
			fc.setTop10(args[0], (flags & 0x20) != 0, (flags & 0x40) != 0, flags >>> 7 & 0x1FF);
		else if ((flags & 7) == 5 && (ops[1] == FilterColumn.NONE || (flags & 8) != 0)) {
			// equal comparisons joined by OR: the values shown
			fc.clear();
			// A null second argument adds no second value; the clear before it replaces the values
			// read earlier for this column instead of appending to them.
			fc.addValues(args[0], ops[1] == FilterColumn.NONE ? null : args[1]);
		} else
			fc.setCustomFilter(ops[0], ops[1], args[0], args[1], (flags & 3) == 0);
	}

	private static int u16(byte[] data, int pos)
	{
		// Little-endian unsigned 16-bit value, 0 to 65535.
		return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
	}

	/** A number as a comparison takes it: whole numbers without a fraction. */
	private static String number(double d)
	{
		// 3.0 gives 3 and 2.5 gives 2.5; the 1e15 bound keeps the long cast to magnitudes it holds
		// exactly, and larger whole numbers use Double.toString, as in 1.0E16.
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
	}

	/**
	 * Writes the BIFF records of the filter: AUTOFILTERINFO with the number of filter buttons, then
	 * one AUTOFILTER record for each column with criteria.
	 */
	public void write(SheetBiffWriter out) throws Exception
	{
		// Without a range nothing is written, not even AUTOFILTERINFO.
		if (range == null)
			return;
		out.beginRecord(157);
		// The button count is the width of the range, counting columns with and without criteria.
		out.writeShort((short) size());
		out.endRecord();
		for (int i = 0; i < columns.size(); i++) {
			FilterColumn fc = (FilterColumn) columns.get(i);
			// Only columns with criteria get a record; a top 10 column gets a bound computed from
			// the sheet's current numbers.
			if (fc.isActive())
				writeColumn(out, fc, fc.isTop10() ? getLimit(fc) : 0);
		}
	}

	private static void writeColumn(SheetBiffWriter out, FilterColumn fc, double limit) throws Exception
	{
		int[] ops = new int[2];
		String[] args = new String[2];
		int flags = 0;
		if (fc.isTop10()) {
			// Bits 7 to 15 hold the count, so only its low 9 bits are kept; read takes them back
			// with >>> 7 & 0x1FF.
			flags = 0x10 | (fc.isTop() ? 0x20 : 0) | (fc.isPercent() ? 0x40 : 0) | ((fc.getCount() & 0x1FF) << 7);
			// the bound the last shown item reaches, which a reader filters by
			if (!Double.isInfinite(limit)) {
				// When the column has no numbers the limit is infinite, and the first DOPER stays
				// empty.
				ops[0] = fc.isTop() ? FilterColumn.GREATER_EQUAL : FilterColumn.LESS_EQUAL;
				args[0] = Double.toString(limit);
			}
		} else if (fc.getValueCount() > 0) {
			// the values shown, up to two, as equal comparisons joined by OR
			for (int i = 0; i < 2 && i < fc.getValueCount(); i++) {
				// Only the first two values fit in the two DOPERs; values after the second are not
				// written.
				ops[i] = FilterColumn.EQUAL;
				args[i] = fc.getValue(i);
			}
			// Bits 1 and 4 are what read checks with (flags & 7) == 5 to rebuild a value list, and
			// 8 tells it that a second value is present.
			flags = 1 | 4 | (fc.getValueCount() > 1 ? 8 : 0);
		} else {
			for (int i = 0; i < 2; i++) {
				ops[i] = fc.getOperator(i);
				args[i] = fc.getOperand(i);
			}
			// Bit 0 set means OR; read turns (flags & 3) == 0 back into AND.
			flags = fc.isAnd() ? 0 : 1;
		}
		out.beginRecord(158);
		out.writeShort((short) fc.getIndex());
		out.writeShort((short) flags);
		String[] strings = new String[2];
		// Both DOPERs come first and the texts of string operands follow them in the same order,
		// which is where read looks for them.
		for (int i = 0; i < 2; i++)
			strings[i] = writeOperand(out, ops[i], args[i]);
		for (int i = 0; i < 2; i++) {
			if (strings[i] != null) {
				// Option byte 1: the characters follow as 16-bit values, matching the wide case in
				// read.
				out.writeByte((byte) 1);
				for (int k = 0; k < strings[i].length(); k++)
					out.writeShort((short) strings[i].charAt(k));
			}
		}
		out.endRecord();
	}

	/** Writes one 10-byte DOPER; returns the text to write after the two of them, or null. */
	private static String writeOperand(SheetBiffWriter out, int op, String arg) throws Exception
	{
		if (op == FilterColumn.NONE) {
			// A comparison that is not there is ten zero bytes, which read sees as value type 0.
			out.writeBytes(new byte[10]);
			return null;
		}
		if (arg == null) {
			// blank cells (=) or non-blank cells (<>)
			out.writeByte((byte) (op == FilterColumn.NOT_EQUAL ? 0x0E : 0x0C));
			out.writeByte((byte) op);
			out.writeBytes(new byte[8]);
			return null;
		}
		try {
			// An operand that parses as a number after trimming is stored as an 8-byte double;
			// anything else falls through to the string form.
			double d = Double.parseDouble(arg.trim());
			out.writeByte((byte) 4);
			out.writeByte((byte) op);
			out.writeDouble(d);
			return null;
		} catch (NumberFormatException e) {
			// The length is stored in one byte, so texts are cut to 255 characters.
			String s = arg.length() > 255 ? arg.substring(0, 255) : arg;
			out.writeByte((byte) 6);
			out.writeByte((byte) op);
			// Type and operator bytes, four zero bytes and the length at offset 6 match what read
			// expects; the last three bytes fill the DOPER to ten.
			out.writeInt(0);
			out.writeByte((byte) s.length());
			out.writeByte((byte) 1);
			out.writeShort((short) 0);
			return s;
		}
	}
}

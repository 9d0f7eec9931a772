/*
 * Resolves the bracketed part of a structured table reference: findTable locates the table by
 * name, resolveRange parses the specifier into parts and a column span, columnOf maps column names
 * to positions and blockOf turns the parts into rows. The public fields describe the last
 * successful resolve, so one instance carries state between calls for the caller to read. Every
 * parse failure is reported as the same InvalidArgumentException.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SmartTable;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The tables of a book by name, for the structured references of formula text such as
 * Sales[Amount], Sales[[#Headers],[Region]:[Amount]] or [@Price]; resolveRange turns the part in
 * brackets into the block of cells it names and records which part of the table that is.
 */
public class TableIndex
{
	/** Parts of a table a reference names; #All is the headers, the data and the totals. */
	public static final int HEADERS = 1, DATA = 2, TOTALS = 4, THIS_ROW = 8, ALL = HEADERS | DATA | TOTALS;

	/** The table of the reference resolved last. */
	public int tableId;
	/** Its parts, a combination of HEADERS, DATA, TOTALS and THIS_ROW. */
	public int itemType;
	/** Its first and last column, counted from the table's first column. */
	public int firstColumn, lastColumn;
	/** 1 when it names the row of the formula's own cell, else 0. */
	public int rowOption;

	private final ArrayList names;
	private final HashMap tables;

	/**
	 * @param names the table names, in the order of the sheets
	 * @param tables each table by its name
	 */
	public TableIndex(ArrayList names, HashMap tables)
	{
		this.names = names;
		this.tables = tables;
	}

	/** The table of that name, compared without regard to case; null when there is none. */
	public SmartTable findTable(String name)
	{
		// An exact key is tried first; otherwise the names list is scanned without regard to case
		// and the table is fetched under the spelling stored there, so "sales" finds a table keyed
		// "Sales".
		SmartTable table = (SmartTable) tables.get(name);
		if (table != null)
			return table;
		for (int i = 0; i < names.size(); i++) {
			String other = (String) names.get(i);
			if (other != null && other.equalsIgnoreCase(name))
				return (SmartTable) tables.get(other);
		}
		return null;
	}

	/** Whether a table of the sheet covers the cell. */
	public boolean containsCell(WorksheetImpl sheet, int row, int col)
	{
		return tableAt(sheet, row, col) != null;
	}

	/** The table of the sheet that covers the cell, null when none does. */
	public SmartTable tableAt(WorksheetImpl sheet, int row, int col)
	{
		// Every table of the book is checked, only those on the given sheet count, and the first
		// one that covers the cell is returned.
		for (Iterator it = tables.values().iterator(); it.hasNext();) {
			SmartTable table = (SmartTable) it.next();
			if (table.getSheet() == sheet && table.containsCell(row, col))
				return table;
		}
		return null;
	}

	/**
	 * The block of cells the specifier names: nothing or #Data for the data rows, #All, #Headers,
	 * #Totals, #This Row or a leading @ for the row of the formula's cell, a column name or a
	 * column range [First]:[Last], several parts as a list of bracketed items. A quote escapes
	 * the character after it in a column name.
	 *
	 * @param spec the text between the outer brackets
	 * @param row the row of the formula's cell
	 * @param col the column of the formula's cell
	 * @throws InvalidArgumentException when a column is unknown or the part does not exist
	 */
	public CellRange resolveRange(SmartTable table, ComplexParser spec, int row, int col) throws InvalidArgumentException
	{
		String text = spec.toString().trim();
		int items = 0;
		String first = null;
		String last = null;
		// A leading @ becomes THIS_ROW and the rest is parsed as usual, so "@Price" names column
		// Price in the formula's row.
		if (text.startsWith("@")) {
			items = THIS_ROW;
			text = text.substring(1).trim();
		}
		// In a bracketed list, spaces and commas between items are skipped and each item runs to
		// its matching ]. Items starting with # are OR'ed into items, and at most one column or
		// column range is allowed. "[#Headers],[Region]:[Amount]" gives HEADERS, Region and
		// Amount.
		if (text.length() > 0 && text.charAt(0) == '[') {
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (c == ' ' || c == ',') {
					i++;
					continue;
				}
				if (c != '[')
					throw bad();
				int end = closing(text, i);
				String part = unescape(text.substring(i + 1, end)).trim();
				i = skipSpaces(text, end + 1);
				if (part.startsWith("#")) {
					items |= special(part);
					continue;
				}
				String to = part;
				if (i < text.length() && text.charAt(i) == ':') {
					i = skipSpaces(text, i + 1);
					if (i >= text.length() || text.charAt(i) != '[')
						throw bad();
					end = closing(text, i);
					to = unescape(text.substring(i + 1, end)).trim();
					i = end + 1;
				}
				if (first != null)
					throw bad();
				first = part;
				last = to;
			}
		} else if (text.startsWith("#")) {
			items |= special(text);
		} else if (text.length() > 0) {
			// A bare name without brackets names a single column, with its quotes removed.
			first = last = unescape(text);
		}
		int from = 0;
		int to = columnCount(table) - 1;
		if (first != null) {
			from = columnOf(table, first);
			to = columnOf(table, last);
			// A reversed range such as [Amount]:[Region] is put in ascending order.
			if (to < from) {
				int swap = from;
				from = to;
				to = swap;
			}
		}
		CellRange range = blockOf(table, items, from, to, row);
		// An empty block, such as #Totals on a table without a totals row, fails before any field
		// is set, so the fields keep the previous reference.
		if (range.isEmpty())
			throw bad();
		tableId = table.getIndex();
		itemType = items == 0 ? DATA : items;
		firstColumn = from;
		lastColumn = to;
		rowOption = (items & THIS_ROW) != 0 ? 1 : 0;
		return range;
	}

	/**
	 * The cells of the table's columns from..to (counted from its first column) in the rows the
	 * parts name; no part means the data rows. Empty when the table lacks a part that is asked
	 * for, the parts are not adjacent, or the row of THIS_ROW is not a data row.
	 */
	static CellRange blockOf(SmartTable table, int items, int from, int to, int row)
	{
		int top = table.getFirstRegion().getFirstRow();
		int bottom = table.getFirstRegion().getLastRow();
		int left = table.getFirstRegion().getFirstCol();
		// Data rows start below the header row when there is one and end above the totals rows;
		// for a table on rows 5 to 15 with headers and one totals row they are 6 to 14.
		int dataTop = table.getHeaderRow() ? top + 1 : top;
		int dataBottom = bottom - table.getTotalRowCount();
		int r1, r2;
		// THIS_ROW overrides any other parts: only the formula's own row is returned, and only
		// when that row is a data row.
		if ((items & THIS_ROW) != 0) {
			if (row < dataTop || row > dataBottom)
				return new CellRange();
			r1 = r2 = row;
		} else {
			if (items == 0)
				items = DATA;
			// Headers and totals together are rejected because the data rows lie between them.
			if ((items & HEADERS) != 0 && !table.getHeaderRow() || (items & TOTALS) != 0 && table.getTotalRowCount() == 0
					|| items == (HEADERS | TOTALS))
				return new CellRange();
			// The top row comes from the highest part asked for and the bottom row from the
			// lowest; in the example above, HEADERS|DATA gives rows 5 to 14 and TOTALS gives rows
			// 15 to 15.
			r1 = (items & HEADERS) != 0 ? top : (items & DATA) != 0 ? dataTop : dataBottom + 1;
			r2 = (items & TOTALS) != 0 ? bottom : (items & DATA) != 0 ? dataBottom : top;
		}
		// Column positions are counted from the table's first column, so they are shifted by it
		// here.
		return new CellRange(r1, left + from, r2, left + to);
	}

	static int columnCount(SmartTable table)
	{
		return table.getFirstRegion().getLastCol() - table.getFirstRegion().getFirstCol() + 1;
	}

	/**
	 * The position of the column of that name, compared without regard to case: the texts of
	 * the header row, or Column1, Column2 ... for a table without one.
	 */
	static int columnOf(SmartTable table, String name) throws InvalidArgumentException
	{
		int top = table.getFirstRegion().getFirstRow();
		int left = table.getFirstRegion().getFirstCol();
		WorksheetImpl sheet = table.getSheet();
		CharBuffer header = new CharBuffer();
		for (int i = 0, n = columnCount(table); i < n; i++) {
			String text;
			if (table.getHeaderRow()) {
				header.clear();
				sheet.getCellText(top, left + i, false, header);
				text = header.toString();
			} else {
				text = "Column" + (i + 1);
			}
			// Header texts are trimmed before the compare, so a header " Amount " matches Amount.
			if (text.trim().equalsIgnoreCase(name))
				return i;
		}
		throw bad();
	}

	private static int special(String item) throws InvalidArgumentException
	{
		String name = item.substring(1).trim();
		if (name.equalsIgnoreCase("All"))
			return ALL;
		if (name.equalsIgnoreCase("Data"))
			return DATA;
		if (name.equalsIgnoreCase("Headers"))
			return HEADERS;
		if (name.equalsIgnoreCase("Totals"))
			return TOTALS;
		// Spaces are dropped before the compare, so both #This Row and #ThisRow match.
		if (name.replace(" ", "").equalsIgnoreCase("ThisRow"))
			return THIS_ROW;
		throw bad();
	}

	/** The position of the "]" that closes the "[" at start; a quote escapes the next character. */
	private static int closing(String text, int start) throws InvalidArgumentException
	{
		for (int i = start + 1; i < text.length(); i++) {
			char c = text.charAt(i);
			// A quote skips the character after it, so in "[a']b]" the first ] belongs to the name
			// and the second one closes it.
			if (c == '\'')
				i++;
			else if (c == ']')
				return i;
		}
		throw bad();
	}

	private static String unescape(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A lone quote at the very end is kept as it is; "a'[b" becomes "a[b".
			if (c == '\'' && i + 1 < text.length())
				c = text.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}

	private static int skipSpaces(String text, int i)
	{
		while (i < text.length() && text.charAt(i) == ' ')
			i++;
		return i;
	}

	private static InvalidArgumentException bad()
	{
		return new InvalidArgumentException("BadFormula");
	}
}

/*
 * Describes one hyperlink of a sheet: the cell block it sits on, a type constant, a target, and
 * optional display and tool tip texts, of which only the texts can change after construction. The
 * static helpers translate between the type constants and package relationship targets, and
 * resolveTarget parses targets inside the book into a CellRange, falling back to a name check.
 * getToolTip and getText fall back from tool tip to text to target.
 */
package com.selnotia.ss.links;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.WorksheetImpl;

/**
 * A hyperlink on a block of cells of a sheet: where it leads, the text shown for it and its
 * tool tip.
 */
public class LinkRecord
{
	/** Link types: a web address, a file, a network path, a place in this book, a defined name of this book, a mail address. */
	public static final int URL = 0, FILE = 1, UNC = 2, CELL = 3, NAME = 4, MAIL = 5;

	private final WorksheetImpl sheet;
	private final CellRange range;
	private final int type;
	private final String target;
	private String text;
	private String toolTip;

	/**
	 * @param type   one of the link types, or -1 when it is not known
	 * @param target where the link leads: an address, a path, or a cell reference or name of this book
	 * @param text   the text shown for the link, or null to show the target
	 */
	public LinkRecord(WorksheetImpl sheet, int row1, int col1, int row2, int col2, int type, String target, String text)
	{
		this.sheet = sheet;
		this.range = new CellRange(row1, col1, row2, col2);
		this.type = type;
		this.target = target;
		this.text = text;
	}

	/**
	 * The link type of a hyperlink of a package part, as the package readers class it: 0 a place
	 * in the book (no relationship), 1 a web or mail address, 3 a file:/// target (without that
	 * prefix), 4 any other target, which is a document outside the book.
	 */
	public static int fromPackage(int kind, String target)
	{
		switch (kind) {
		case 0:
			return CELL;
		case 1:
			// Case-insensitive prefix test, so MAILTO:someone counts as a mail link; any other
			// target of kind 1 is a web address.
			return target != null && target.regionMatches(true, 0, "mailto:", 0, 7) ? MAIL : URL;
		case 3:
		case 4:
			// A target starting with two backslashes is a network path and other file targets are
			// files; kinds outside the table are returned as they are.
			return target != null && target.startsWith("\\\\") ? UNC : FILE;
		default:
			return kind;
		}
	}

	/** Where a link leading out of the book goes, as a package relationship target; null for a place in the book. */
	public static String packageTarget(LinkRecord link)
	{
		String target = link.getTarget() == null ? "" : link.getTarget();
		switch (link.getType()) {
		case CELL:
		case NAME:
			return null;
		case FILE:
		case UNC:
			return new java.io.File(target).isAbsolute() || target.matches("[A-Za-z]:[\\\\/].*") || target.startsWith("\\\\")
					? "file:///" + target : target;
		case MAIL:
			// Adds the mailto: prefix only when it is not already there, compared
			// case-insensitively.
			return target.regionMatches(true, 0, "mailto:", 0, 7) ? target : "mailto:" + target;
		default:
			return target;
		}
	}

	/**
	 * Reads a place in a book, such as <code>A1</code>, <code>$B$2:C10</code>,
	 * <code>Sheet1!A1</code>, <code>'My sheet'!A1:B2</code> or a defined name.
	 *
	 * @return the cells named by a cell or range reference, an empty range for a defined name, or
	 *         null when the text is neither
	 */
	public static CellRange resolveTarget(String ref)
	{
		if (ref == null)
			return null;
		String s = ref.trim();
		// A leading # is dropped before parsing.
		if (s.startsWith("#"))
			s = s.substring(1);
		// The last ! splits sheet from cell; the sheet name is only checked to be non-empty after
		// unquoting and is not returned.
		int bang = s.lastIndexOf('!');
		if (bang >= 0) {
			String sheetName = s.substring(0, bang);
			if (sheetName.length() >= 2 && sheetName.startsWith("'") && sheetName.endsWith("'"))
				sheetName = sheetName.substring(1, sheetName.length() - 1);
			if (sheetName.isEmpty())
				return null;
			s = s.substring(bang + 1);
		}
		int colon = s.indexOf(':');
		// #'My sheet'!$B$2:A1 leaves $B$2:A1; the corners [1,1] and [0,0] are ordered with min and
		// max into rows 0..1 and columns 0..1.
		int[] first = cell(colon < 0 ? s : s.substring(0, colon));
		if (first != null) {
			int[] last = colon < 0 ? first : cell(s.substring(colon + 1));
			if (last == null)
				return null;
			return new CellRange(Math.min(first[0], last[0]), Math.min(first[1], last[1]), Math.max(first[0], last[0]),
					Math.max(first[1], last[1]));
		}
		// Text that is not a cell reference gives an empty CellRange when it looks like a name,
		// such as Sales_2; a colon not between two cells gives null.
		return colon < 0 && isName(s) ? new CellRange() : null;
	}

	/** Row and column of an A1 reference with optional $ signs, or null. */
	private static int[] cell(String s)
	{
		int i = 0, n = s.length();
		if (i < n && s.charAt(i) == '$')
			i++;
		int col = 0, letters = 0;
		// Only ASCII letters count, up to three, so ABCD1 or a non-Latin letter fails; AB gives 1
		// * 26 + 2 = 28, column index 27.
		while (i < n && Character.isLetter(s.charAt(i)) && s.charAt(i) < 128) {
			col = col * 26 + (Character.toUpperCase(s.charAt(i)) - 'A' + 1);
			i++;
			letters++;
		}
		if (letters == 0 || letters > 3 || col - 1 > CellRange.MAX_COL)
			return null;
		if (i < n && s.charAt(i) == '$')
			i++;
		int start = i;
		long row = 0;
		// At most 8 digits are read; a longer number leaves characters after the loop and fails
		// the i != n test, as does any trailing text.
		while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9' && i - start < 8)
			row = row * 10 + (s.charAt(i++) - '0');
		// Rows are 1-based in the text: A12 gives row index 11, and row 0 is rejected.
		if (i != n || i == start || row < 1 || row - 1 > CellRange.MAX_ROW)
			return null;
		return new int[] { (int) row - 1, col - 1 };
	}

	/** Whether s can be a defined name: a letter, _ or \ first, then letters, digits, _ and dots. */
	private static boolean isName(String s)
	{
		// Digits and dots may follow but not lead, so 1abc and .x are not names.
		if (s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_' || s.charAt(0) == '\\'))
			return false;
		for (int i = 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.')
				return false;
		}
		return true;
	}

	public final WorksheetImpl getSheet()
	{
		return sheet;
	}

	/** The cells the link is on. */
	public final CellRange getRange()
	{
		return range;
	}

	public final int getType()
	{
		return type;
	}

	/** Where the link leads. */
	public final String getTarget()
	{
		return target;
	}

	/** The text given for the link when it was made, or null. */
	public final String getAddress()
	{
		// Returns the stored text as it is, null included, unlike getText, which falls back to the
		// target.
		return text;
	}

	/** The text shown for the link: the text given for it, or else its target. */
	public final String getText()
	{
		return text != null ? text : target;
	}

	public final void setText(String text)
	{
		this.text = text;
	}

	/** The tool tip shown over the link: the one set, or else the text shown for it. */
	public final String getToolTip()
	{
		// Falls back twice: the tool tip, then the given text, then the target.
		return toolTip != null ? toolTip : getText();
	}

	public final void setToolTip(String toolTip)
	{
		this.toolTip = toolTip;
	}
}

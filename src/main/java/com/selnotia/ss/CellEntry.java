/*
 * Collects the result of reading one cell entry. clear resets every field, so one instance can be
 * reused for the next entry. applyTo hands the constant and its runs to Cell.assignEntry.
 * setFormula and setValue set the same field, and isValue is true exactly when a formula was
 * stored.
 */
package com.selnotia.ss;

import com.selnotia.font.FontRuns;
import com.selnotia.util.ComplexCell;

/**
 * What an entry typed into a cell was read as: a formula, or a constant value with the number
 * format it suggests (a date, a percentage) and, for text, its font runs and layout hints.
 */
public class CellEntry
{
	/** The formula the entry was read as, or null for a constant. */
	public CellValue formula;
	/** The constant the entry was read as. */
	public final ComplexCell text = new ComplexCell();
	/** Font runs of a rich text entry, or null. */
	public FontRuns runs;
	/**
	 * Results of reading the entry: element 0 holds the number format index the entry suggests,
	 * or -1 when it suggests none.
	 */
	public final int[] refs = new int[4];
	/** Index of the number format the entry suggests, or -1. */
	public short formatIndex = -1;
	/** The entry began with a quote, so it is kept as text whatever it looks like. */
	public boolean quoted;
	/** The text holds a line break. */
	public boolean multiLine;

	public CellEntry()
	{
		clear();
	}

	/** Forgets the last entry. */
	public final void clear()
	{
		formula = null;
		text.clear();
		runs = null;
		java.util.Arrays.fill(refs, 0);
		// refs[0] starts at -1, not 0, so getFormatIndex falls back to formatIndex until a format
		// index is stored there.
		refs[0] = -1;
		formatIndex = -1;
		quoted = false;
		multiLine = false;
	}

	public final void setFormula(CellValue formula)
	{
		this.formula = formula;
	}

	public final void setValue(CellValue formula)
	{
		this.formula = formula;
	}

	public final CellValue getValue()
	{
		return formula;
	}

	/** Whether the entry was read as a formula, which is stored as the cell's value. */
	public final boolean isValue()
	{
		return formula != null;
	}

	/** Whether the entry began with a quote, which keeps it as text whatever it looks like. */
	public final boolean isForcedText()
	{
		return quoted;
	}

	/**
	 * The number format the entry suggests: the one read from a constant, or the one detected in a
	 * text; -1 for none.
	 */
	public final short getFormatIndex()
	{
		// refs[0] wins when it holds an index. With refs[0] 14 and formatIndex 10 the result is
		// 14. With refs[0] -1 it is 10, or -1 when neither is set.
		return refs[0] >= 0 ? (short) refs[0] : formatIndex;
	}

	/** Whether the text has to be wrapped to show its line breaks. */
	public final boolean needsWrap()
	{
		return multiLine && text.isText();
	}

	/** Puts the constant, with its font runs, into <code>cell</code>. */
	public final void applyTo(Cell cell)
	{
		cell.assignEntry(this);
	}
}

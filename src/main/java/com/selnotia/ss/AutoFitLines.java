/*
 * Collects spans of rows or columns to fit as a reader meets them, merging each new mark into the
 * last span when they touch or overlap. Apply then fits every span across the whole sheet width or
 * height.
 */
package com.selnotia.ss;

import com.selnotia.util.InvalidArgumentException;

/**
 * Rows or columns of a sheet that a file reader marks as sized by their content; once the sheet
 * is read, apply fits them. Touching or overlapping spans are kept as one.
 */
public class AutoFitLines
{
	private final WorksheetImpl sheet;
	private final boolean rows;
	/** first and last line of each span, in the order marked */
	private int[] spans = new int[8];
	private boolean[] asRange = new boolean[4];
	private int count;

	public AutoFitLines(WorksheetImpl sheet, boolean rows)
	{
		this.sheet = sheet;
		this.rows = rows;
	}

	/** Marks the lines first to last; asRange fits them as one block instead of line by line. */
	public void mark(int first, int last, boolean range)
	{
		int lo = Math.min(first, last), hi = Math.max(first, last);
		if (count > 0)
		{
			int i = (count - 1) * 2;
			// Only the last span is checked: with it at 3..5, marking 6..8 with the same range
			// flag merges them to 3..8, while a different flag starts a new span.
			if (asRange[count - 1] == range && lo <= spans[i + 1] + 1 && hi >= spans[i] - 1)
			{
				spans[i] = Math.min(spans[i], lo);
				spans[i + 1] = Math.max(spans[i + 1], hi);
				return;
			}
		}
		// Both arrays double together, keeping two span ends per flag.
		if (count * 2 == spans.length)
		{
			spans = java.util.Arrays.copyOf(spans, spans.length * 2);
			asRange = java.util.Arrays.copyOf(asRange, asRange.length * 2);
		}
		spans[count * 2] = lo;
		spans[count * 2 + 1] = hi;
		asRange[count] = range;
		count++;
	}


	/** Fits the marked lines to their content and forgets them. */
	public void apply() throws InvalidArgumentException
	{
		int n = count;
		// Zeroing count first forgets the spans whether or not every fit succeeds.
		count = 0;
		for (int i = 0; i < n; i++)
		{
			int first = spans[i * 2], last = spans[i * 2 + 1];
			if (rows)
				sheet.autoFitRange(first, 0, last, CellRange.MAX_COL, asRange[i]);
			else
				sheet.setColWidthAuto(0, first, CellRange.MAX_ROW, last, asRange[i]);
		}
	}
}

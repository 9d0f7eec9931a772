/*
 * Sets one number format on every cell of a range by applying a change that carries only that
 * number format to the range's block of the sheet, so the rest of each cell's format stays as it
 * was.
 */
package com.selnotia.ss;

import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;

/**
 * Puts one number format on the cells of a range of a sheet, keeping the other parts of each
 * cell's format.
 */
class FormatRangeAction
{
	private final WorksheetImpl sheet;
	private final CellRange range;
	private final NumFormat format;

	FormatRangeAction(WorksheetImpl sheet, CellRange range, NumFormat format)
	{
		this.sheet = sheet;
		this.range = range;
		this.format = format;
	}

	/** Applies the format; with <code>notify</code> the sheet reports the rows as changed. */
	void apply(boolean notify)
	{
		CellFormatImpl change = new CellFormatImpl(sheet.book);
		change.setNumFormat(format);
		try
		{
			change.apply(sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
		}
		catch (InvalidArgumentException e)
		{
			// The checked exception is rethrown unchecked with the same message, and the original
			// is kept as the cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// Listeners hear of the rows only after every cell of the block has its new format.
		if (notify)
			sheet.fireRangeChanged(range.getFirstRow(), range.getLastRow());
	}
}

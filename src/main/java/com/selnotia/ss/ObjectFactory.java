/*
 * Gives a style sheet its ObjectTable lookup: getRef wraps the differential format found at an
 * index in a DxfRef that keeps both the index and the style.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.CellStyle;

/**
 * The style sheet of a book being read, which the parts read after it refer to: its differential
 * formats by index.
 */
public interface ObjectFactory extends ObjectTable
{
	/** The differential format at <code>index</code>; null when the style sheet has none there. */
	CellStyle getCellStyle(int index);

	default DxfRef getRef(int index)
	{
		// A negative index is never passed to getCellStyle, so it gives null just as a missing
		// format does.
		CellStyle style = index < 0 ? null : getCellStyle(index);
		return style == null ? null : new DxfRef(index, style);
	}
}

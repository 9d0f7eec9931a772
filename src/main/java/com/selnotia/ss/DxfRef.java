/*
 * Pairs a differential format's index with its CellStyle; both are fixed at construction, so the
 * pair cannot change later.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.CellStyle;

/**
 * A differential format of the style sheet as a part names it: its index and the format.
 */
public class DxfRef
{
	private final int index;
	private final CellStyle style;

	public DxfRef(int index, CellStyle style)
	{
		this.index = index;
		this.style = style;
	}

	public int getIndex()
	{
		return index;
	}

	public CellStyle getStyle()
	{
		return style;
	}
}

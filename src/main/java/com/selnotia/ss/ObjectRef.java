package com.selnotia.ss;

import com.selnotia.spreadsheet.CellStyle;

/**
 * A differential format of the style sheet as a part names it: its index and the format.
 */
public class ObjectRef
{
	private final int index;
	private final CellStyle style;

	public ObjectRef(int index, CellStyle style)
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

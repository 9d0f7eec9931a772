/*
 * Holds a chart type, style and flags together with its own copy of the range. Equality and the
 * hash cover only type, style and flags, so objects on different ranges compare equal.
 */
package com.selnotia.ss.chart;

import com.selnotia.ss.CellRange;

/**
 * A chart object bound to a range of cells: its chart type, style and flags. Two chart objects
 * are equal when they have the same type, style and flags, so that their ranges can be pooled.
 */
public class ChartObject
{
	private final CellRange range;
	private final short type;
	private final short style;
	private final int flags;

	public ChartObject(CellRange range, short type, short style, int flags)
	{
		this.range = new CellRange(range);
		this.type = type;
		this.style = style;
		this.flags = flags;
	}

	public CellRange getRange()
	{
		return range;
	}

	public short getType()
	{
		return type;
	}

	public short getStyle()
	{
		return style;
	}

	public int getFlags()
	{
		return flags;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof ChartObject))
			return false;
		ChartObject o = (ChartObject) other;
		return type == o.type && style == o.style && flags == o.flags;
	}

	@Override
	public int hashCode()
	{
		// Uses the same three fields as equals; type 1, style 2 and flags 0 give (1*31+2)*31 =
		// 1023.
		return (type * 31 + style) * 31 + flags;
	}
}

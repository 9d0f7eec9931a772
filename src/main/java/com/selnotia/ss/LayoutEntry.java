/*
 * Holds the attributes shared by one run of consecutive lines in a LayoutTable, which chains the
 * runs through next and splits and joins them as attributes change. getOptions and update convert
 * between the fields and the packed bits of a row record. update goes back through the owning
 * table, so the chain of runs stays consistent. Formats fall back to the book's active style,
 * reached through the table's sheet.
 */
package com.selnotia.ss;

/**
 * A run of rows or columns of a {@link LayoutTable} that share size, visibility, outline level
 * and format.
 */
public class LayoutEntry
{
	// Bits of getOptions: the outline level in the low three bits, then collapsed, hidden and a
	// custom size, the way a row record stores them.
	static final int LEVEL_MASK = 0x07;
	static final int COLLAPSED = 0x10;
	static final int HIDDEN = 0x20;
	static final int CUSTOM = 0x40;

	final LayoutTable table;
	/**
	 * first and last are inclusive bounds. splitAt and compact in LayoutTable keep the runs back
	 * to back, each one starting on the line after the previous run's last.
	 */
	int first;
	int last;
	/** Size of each line: twips for rows, 1/256 of a character for columns. */
	public int size;
	public boolean hidden;
	/** The size was set by the user rather than taken from the default or from the content. */
	public boolean customSize;
	/** The row height follows the fonts of its cells. */
	public boolean autoSize;
	public boolean collapsed;
	public int outlineLevel;
	CellFormat format;
	public LayoutEntry next;

	LayoutEntry(LayoutTable table, int first, int last)
	{
		this.table = table;
		this.first = first;
		this.last = last;
	}

	/** A copy of the attributes for the lines first..last, not yet chained. */
	LayoutEntry copy(LayoutTable owner, int from, int to)
	{
		LayoutEntry e = new LayoutEntry(owner, from, to);
		e.size = size;
		e.hidden = hidden;
		e.customSize = customSize;
		e.autoSize = autoSize;
		e.collapsed = collapsed;
		e.outlineLevel = outlineLevel;
		e.format = format;
		return e;
	}

	/**
	 * Formats are compared by identity, so two runs holding equal but separate CellFormat objects
	 * are not joined by compact.
	 */
	boolean sameAs(LayoutEntry o)
	{
		return size == o.size && hidden == o.hidden && customSize == o.customSize && autoSize == o.autoSize
				&& collapsed == o.collapsed && outlineLevel == o.outlineLevel && format == o.format;
	}

	public final int getSize() { return size; }
	public final int getStart()
	{
		return first;
	}

	public final int getEnd()
	{
		return last;
	}

	/** The format of the lines; lines without one of their own use the book's active style. */
	public final CellFormat getFormat()
	{
		return format != null ? format : table.sheet.book.getActiveStyle();
	}

	/** The lines have the table's default size and no attribute or format of their own. */
	public final boolean isDefault()
	{
		return size == table.getDefaultSize() && autoSize == table.autoSize && !customSize && !hidden && !collapsed
				&& outlineLevel == 0 && format == null;
	}

	public final boolean isHidden()
	{
		return hidden;
	}

	public final boolean isCollapsed()
	{
		return collapsed;
	}

	/** Outline level, collapsed, hidden and custom size packed as a row record stores them. */
	public final int getOptions()
	{
		// Example: level 2, hidden and a custom size give 0x02 | 0x20 | 0x40 = 0x62. A level above
		// 7 keeps only its low three bits.
		return (outlineLevel & LEVEL_MASK) | (collapsed ? COLLAPSED : 0) | (hidden ? HIDDEN : 0) | (customSize ? CUSTOM : 0);
	}

	/** Gives the single line at index the size and the packed options; the run is split around it. */
	public final void update(int index, int lineSize, int options)
	{
		// index is a line of the whole table, not of this run. The run that changes is the one
		// isolate returns, which may not be this entry.
		LayoutEntry e = table.isolate(index, index);
		e.size = lineSize;
		e.outlineLevel = options & LEVEL_MASK;
		e.collapsed = (options & COLLAPSED) != 0;
		e.hidden = (options & HIDDEN) != 0;
		e.customSize = (options & CUSTOM) != 0;
		// Joins the isolated line back into a neighbour when its new values match that neighbour.
		table.compact();
	}
}

/*
 * Stores an ordered list of cell ranges with one default sheet, growing its array as ranges are
 * added. Every stored range is a copy of the one passed in, and get fills in the default sheet for
 * ranges that carry none. writeTo, isSameAs and contains copy or compare whole lists, and clear
 * empties the list and also drops the sheet.
 */
package com.selnotia.ss;

/**
 * The areas a reference stands for: a sheet and one or more cell ranges on it, in the order they
 * were added, as a union reference (A1:B2,D4) or a print area stands for them. An area added with
 * a sheet of its own (a CellArea) keeps that sheet.
 */
public class SheetAreas
{
	/** No area. */
	public static final int NONE = 0;
	/** One area. */
	public static final int AREA = 1;
	/** More than one area. */
	public static final int MULTI_AREA = 2;

	public WorksheetImpl sheet;
	/**
	 * Starts with room for one range and doubles when full, so its length is never 0 and doubling
	 * always grows it.
	 */
	private CellRange[] areas = new CellRange[1];
	private int count;

	public SheetAreas()
	{
	}

	public SheetAreas(WorksheetImpl sheet)
	{
		this.sheet = sheet;
	}

	public SheetAreas(WorksheetImpl sheet, CellRange range)
	{
		this.sheet = sheet;
		add(range);
	}

	/** Adds a copy of <code>range</code>. */
	public final void add(CellRange range)
	{
		if (count == areas.length)
			areas = java.util.Arrays.copyOf(areas, count * 2);
		// A CellArea keeps its own sheet in the copy; any other range is copied as a plain
		// CellRange.
		areas[count++] = range instanceof CellArea ? new CellArea(range, ((CellArea) range).getSheet()) : new CellRange(range);
	}

	public final int getCount()
	{
		return count;
	}

	public final int size()
	{
		return count;
	}

	/** Area i with its sheet: its own when it was added with one, else the sheet of this sink. */
	public final CellArea get(int i)
	{
		CellRange r = areas[i];
		// A range without a sheet is wrapped in a new CellArea on every call, with the sheet this
		// object holds at that moment.
		return r instanceof CellArea ? (CellArea) r : new CellArea(r, sheet);
	}

	public final CellRange getRange(int i)
	{
		return areas[i];
	}

	public final CellRange getArea(int i)
	{
		return areas[i];
	}

	/** NONE, AREA or MULTI_AREA, by the number of areas. */
	public final int getType()
	{
		return count == 0 ? NONE : count == 1 ? AREA : MULTI_AREA;
	}

	public final void clear()
	{
		sheet = null;
		java.util.Arrays.fill(areas, 0, count, null);
		count = 0;
	}

	/** Makes <code>target</code> a copy of this: same sheet and same areas. */
	public final void writeTo(SheetAreas target)
	{
		if (target == this)
			return;
		// The target is cleared first, and add copies each range again, so the target shares no
		// range objects with this one.
		target.clear();
		target.sheet = sheet;
		for (int i = 0; i < count; i++)
			target.add(areas[i]);
	}

	/** Same sheet and the same areas in the same order. */
	public final boolean isSameAs(SheetAreas other)
	{
		// Sheets are compared by identity, and areas must match one by one in order, so the same
		// ranges in another order do not count as the same.
		if (other == null || other.sheet != sheet || other.count != count)
			return false;
		for (int i = 0; i < count; i++)
			if (!areas[i].equalsRange(other.areas[i]))
				return false;
		return true;
	}

	/** Whether every area of <code>other</code> lies inside one area of this, on the same sheet. */
	public final boolean contains(SheetAreas other)
	{
		// An empty other is never contained; each of its ranges must be covered by one single
		// range of this, not by several together.
		if (other == null || other.sheet != sheet || other.count == 0)
			return false;
		outer:
		for (int i = 0; i < other.count; i++) {
			CellRange r = other.areas[i];
			for (int j = 0; j < count; j++)
				if (areas[j].covers(r))
					continue outer;
			return false;
		}
		return true;
	}
}

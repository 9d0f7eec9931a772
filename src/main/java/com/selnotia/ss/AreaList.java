package com.selnotia.ss;

import java.util.ArrayList;

/**
 * Several blocks of cells, as a union reference (A1:B2,D4) or a print area stands for them; the
 * blocks lie on sheet when it is set.
 */
public class AreaList
{
	public WorksheetImpl sheet;

	private final ArrayList<CellRange> areas = new ArrayList<CellRange>();

	public AreaList()
	{
	}

	public AreaList(WorksheetImpl sheet)
	{
		this.sheet = sheet;
	}

	public final int size()
	{
		return areas.size();
	}

	public final int getCount()
	{
		return areas.size();
	}

	public final CellRange getRange(int i)
	{
		return areas.get(i);
	}

	/**
	 * block i with its sheet: the block itself when it carries one, else the block on this list's
	 * sheet
	 */
	public final CellArea get(int i)
	{
		CellRange r = areas.get(i);
		if(r instanceof CellArea)
			return (CellArea)r;
		return new CellArea(r, sheet);
	}

	public final void add(CellRange area)
	{
		areas.add(area);
	}

	public final void clear()
	{
		areas.clear();
	}
}

/*
 * A merged range fragment that, when applied, first unregisters every merged fragment that the
 * sheet's fragment index reports for its block, and then registers itself in their place.
 */
package com.selnotia.ss;

/**
 * A block of cells being merged into one: the merged area that goes into the sheet's fragment
 * index.
 */
public class MergeRegion extends RangeFragment
{
	public MergeRegion(WorksheetImpl sheet, int row1, int col1, int row2, int col2)
	{
		super(MERGED, row1, col1, row2, col2, null);
	}

	/** Puts the area on the sheet; merged areas that it overlaps are taken off first. */
	public void apply(WorksheetImpl sheet, boolean notify)
	{
		FragmentIndex.Cursor c = sheet.fragmentIndex.query(null, this);
		while (c.hasNext())
		{
			Object f = c.next();
			if (f instanceof RangeFragment && ((RangeFragment) f).hasKind(MERGED))
				((RangeFragment) f).unregister(sheet, false);
		}
		c.close();
		register(sheet, notify);
	}
}

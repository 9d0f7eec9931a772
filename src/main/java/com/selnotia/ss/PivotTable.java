/*
 * Binds a sheet, a unique name and a FieldSet that holds the pivot cache and the area the table
 * covers. The public constructors build a new FieldSet, while copyTo duplicates the existing one
 * onto the copied sheet and passes it to the private constructor. refresh reloads the cache from
 * its source before laying out, and update lays out from the cache as it stands. The location is
 * kept in the FieldSet's area: setLocation changes it in place, and getLocation returns a copy.
 */
package com.selnotia.ss;

import com.selnotia.ss.pivot.FieldSet;
import com.selnotia.ss.pivot.SheetModel;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

/**
 * A pivot table placed on a sheet: its name, unique on the sheet, and its pivot range, the
 * FieldSet that covers its cells and shows a pivot cache of the book.
 */
public class PivotTable
{
	private final WorksheetImpl sheet;
	private final CharBuffer name;
	private final FieldSet range;

	/**
	 * A table on <code>sheet</code> showing the book's default cache, named with the first free
	 * "PivotRange&lt;n&gt;"; it covers the top-left cell until it is placed.
	 */
	public PivotTable(Workbook book, WorksheetImpl sheet)
	{
		// The area starts as the single cell at row 0, column 0, and a null name lets the sheet
		// choose the first free default name.
		this(sheet, null, book.getDefaultFormat(), new CellRange(0, 0));
	}

	/** A table named <code>name</code> (made unique on the sheet) showing <code>cache</code> over <code>area</code>. */
	public PivotTable(WorksheetImpl sheet, CharBuffer name, SheetModel cache, CellRange area)
	{
		this.sheet = sheet;
		// The name is copied into a buffer of its own, so later changes to the caller's buffer do
		// not rename the table.
		this.name = new CharBuffer(sheet.uniquePivotName(name));
		this.range = new FieldSet(cache, area);
	}

	/** The table's copy on <code>copy</code>, a copy of its sheet made in <code>cc</code>: its name and cells, with fields of its own. */
	public PivotTable copyTo(WorksheetImpl copy, com.selnotia.util.CopyContext cc)
	{
		// The copy keeps this table's name, which the copied sheet makes unique there, and takes
		// fields duplicated through cc instead of sharing this table's.
		return new PivotTable(copy, name, range.duplicateOn(copy, cc));
	}

	private PivotTable(WorksheetImpl sheet, CharBuffer name, FieldSet range)
	{
		this.sheet = sheet;
		// Unlike the public constructor, this one keeps the FieldSet it is given instead of making
		// a new one.
		this.name = new CharBuffer(sheet.uniquePivotName(name));
		this.range = range;
	}

	/** The table that owns <code>fragment</code>, a pivot-table fragment of the sheet; null for none. */
	public static PivotTable fromFragment(RangeFragment fragment)
	{
		// A fragment owned by anything else, or a null fragment, gives null.
		return fragment != null && fragment.owner instanceof PivotTable ? (PivotTable) fragment.owner : null;
	}

	public WorksheetImpl getSheet()
	{
		return sheet;
	}

	public CharBuffer getName()
	{
		return name;
	}

	/** The cells the table covers and the data that formulas such as GETPIVOTDATA read from it. */
	public FieldSet getPivotRange()
	{
		return range;
	}

	/**
	 * Reads the cache again from its source and lays the table out anew in the cells of its
	 * sheet, as when the source data changed.
	 */
	public void refresh() throws InvalidArgumentException
	{
		// The cache is reloaded before layout, so the cells show the source's current data and not
		// the cached values.
		com.selnotia.ss.pivot.SourceReader.reload(range.getCache());
		range.layout(sheet);
	}

	/** Lays the table out in the cells of its sheet from the cache as it stands, after its fields changed. */
	public void update() throws InvalidArgumentException
	{
		range.layout(sheet);
	}

	/** Lays the table out with the changes made to its fields. */
	public void flushUpdates() throws InvalidArgumentException
	{
		update();
	}

	/** The cells the table covers. */
	public CellRange getLocation()
	{
		// A copy is returned, so changing it does not move the table; setLocation is the way to
		// move it.
		return new CellRange(range.getArea());
	}

	/** Whether the table's cells are gone: its sheet is being deleted, or they run off the sheet. */
	public boolean isRangeInvalid()
	{
		CellRange area = range.getArea();
		// Any edge below zero or past the sheet's last row or column counts as invalid, as does a
		// deleted range.
		return range.isDeleted() || area.getFirstRow() < 0 || area.getFirstCol() < 0 || area.getLastRow() > CellRange.MAX_ROW
				|| area.getLastCol() > CellRange.MAX_COL;
	}

	/** Throws when the table's cells can no longer be changed. */
	public void checkRange() throws InvalidArgumentException
	{
		if (isRangeInvalid())
			throw new InvalidArgumentException("InvalidPivotRange");
	}

	/** Places the table over <code>area</code>. */
	public void setLocation(CellRange area)
	{
		// The area is overwritten in place, so every holder of the FieldSet sees the new location.
		range.getArea().set(area);
	}

	/** Whether the table shares a cell with <code>area</code>. */
	public boolean overlaps(CellRange area)
	{
		return range.getArea().intersects(area);
	}
}

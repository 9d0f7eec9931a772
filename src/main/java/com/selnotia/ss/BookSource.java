/*
 * Holds a pivot cache source taken from the book: a range formula and its text, plus the defined
 * name it came through when there is one. It also keeps the sheet model it is bound to and a used
 * mark. getSheet returns null until bind has run, and setUsed passes the mark on to the range
 * formula.
 */
package com.selnotia.ss;

import com.selnotia.ss.pivot.SheetModel;
import com.selnotia.util.InvalidArgumentException;

/**
 * A pivot cache source in the book: a range or name of a sheet, kept as its formula and its
 * text.
 */
public class BookSource implements DataSource
{
	private final CellValue range;
	private final String text;
	private final NameRecord name;
	private SheetModel sheet;
	private boolean used;

	public BookSource(CellValue range, String text)
	{
		this(range, text, null);
	}

	/** A source given by the defined name <code>name</code>, whose formula is <code>range</code>. */
	public BookSource(CellValue range, String text, NameRecord name)
	{
		this.range = range;
		this.text = text;
		this.name = name;
	}

	/** The defined name the source is given by, or null for a plain range. */
	public NameRecord getNameRef()
	{
		return name;
	}

	/** The formula of the range or name in <code>book</code>. */
	public CellValue resolveCell(Workbook book)
	{
		return range;
	}

	/** The text of the source as the cache definition names it, such as "Sheet1!A1:D20". */
	public String getSourceText()
	{
		return text;
	}

	/** Whether both name the same range, written the same ignoring case. */
	public boolean isSameSource(BookSource other)
	{
		if (other == null)
			return false;
		// Texts decide when both sources have one. Otherwise the formulas must be the very same
		// object, so two sources with null text and null range count as the same.
		if (text != null && other.text != null)
			return text.equalsIgnoreCase(other.text);
		return range == other.range;
	}

	public void bind(SheetModel sheet) throws InvalidArgumentException
	{
		// A source with neither a formula nor a text cannot be bound, and its sheet stays unset.
		if (range == null && text == null)
			throw new InvalidArgumentException("BadSource");
		this.sheet = sheet;
	}

	public SheetModel getSheet()
	{
		return sheet;
	}

	public void setUsed()
	{
		used = true;
		if (range != null)
			range.setUsed();
	}

	public boolean isUsed()
	{
		return used;
	}
}

/*
 * A reusable lookup probe matched against CellStyle entries. set fills in the two objects and the
 * bounds. hashCode and equals defer to CellStyle, so the probe hashes and matches like a stored
 * style. clear drops the object references between lookups.
 */
package com.selnotia;

import com.selnotia.format.ShapeStyle;
import com.selnotia.render.CellModel;
import com.selnotia.render.CellStyle;

/**
 * The probe a painter looks up its cached cell styles with: the drawing object, the base it takes
 * its format from, and the bounds it is painted in. One instance is set again for each lookup.
 */
class FormatKey
{
	private CellModel base, range;
	private final ShapeStyle bounds = new ShapeStyle();

	void set(CellModel base, CellModel range, ShapeStyle overlay)
	{
		this.base = base;
		this.range = range;
		bounds.set(overlay);
	}

	void set(CellModel range, ShapeStyle overlay)
	{
		set(null, range, overlay);
	}

	/** Drops the references to the last object and base. */
	void clear()
	{
		base = range = null;
	}

	@Override
	public int hashCode()
	{
		return CellStyle.hashOf(range, base, bounds);
	}

	@Override
	public boolean equals(Object o)
	{
		// Only a CellStyle can be equal, so comparing two FormatKeys always gives false.
		return o instanceof CellStyle && ((CellStyle) o).matches(range, base, bounds);
	}
}

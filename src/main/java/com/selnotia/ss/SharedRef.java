/*
 * A book-level record holding one shared formula; copies point at the same formula object, and two
 * records compare as equal only when they hold that same object, not merely an equal one.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;

/**
 * A formula shared by a block of cells, as a file stores it once for all of them; the cells'
 * formats point to it, and the book keeps each distinct one once.
 */
public class SharedRef extends IndexedObject
{
	/** The formula, with relative references as offsets from each cell that uses it. */
	public CellValue formula;

	public SharedRef()
	{
	}

	public SharedRef(CellValue formula)
	{
		this.formula = formula;
	}

	@Override
	protected Mutable createInstance(CopyContext copyinfo)
	{
		return new SharedRef();
	}

	@Override
	protected void copyFrom(Const other, CopyContext copyinfo)
	{
		// The formula is taken by reference, not copied, which keeps the copy equal to its source
		// under compare.
		formula = ((SharedRef) other).formula;
	}

	/** Same formula object: shared formulas are interned, so equal ones are the same object. */
	@Override
	public int compare(Const other)
	{
		return other instanceof SharedRef && ((SharedRef) other).formula == formula ? 0 : 1;
	}
}

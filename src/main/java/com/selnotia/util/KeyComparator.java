/*
 * Compares keys by casting both to Const and returning Const.compare, and keeps the FormulaOptions
 * it was made with for its callers.
 */
package com.selnotia.util;

import java.util.Comparator;

/**
 * Orders keys that are Const values by their own compare, as sorting and duplicate removal of a
 * book's data do.
 */
public class KeyComparator implements Comparator<Object>
{
	private final FormulaOptions options;

	public KeyComparator(FormulaOptions options)
	{
		this.options = options;
	}

	public FormulaOptions getOptions()
	{
		return options;
	}

	public int compare(Object a, Object b)
	{
		// A key that is not a Const fails with ClassCastException.
		return ((Const) a).compare((Const) b);
	}
}

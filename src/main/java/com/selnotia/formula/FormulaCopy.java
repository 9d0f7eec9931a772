/*
 * A CellReference built by copying another formula through a CopyContext and bound to a given
 * FormulaEngine; it sets flag bit 0x20000000 on top of its parent's flags, and copyFor makes
 * further copies the same way.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

public class FormulaCopy extends CellReference
{
	final FormulaEngine book;

	@Override
	protected int setFlags(int maxsize)
	{
		return flags = super.setFlags(maxsize) | 0x20000000;
	}
	
	@Override
	CellReference copyFor(CopyContext br)
	{
		return new FormulaCopy(book, this, br);
	}
	public FormulaCopy(FormulaEngine newBook, CellReference formula)
	{
		this(newBook, formula, new CopyContext());
	}
	public FormulaCopy(FormulaEngine newBook, CellReference formula, CopyContext br)
	{
		copy(formula, br);
		book = newBook;
	}
}

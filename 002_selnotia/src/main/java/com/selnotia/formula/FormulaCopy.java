package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;

public class FormulaCopy extends Formula
{
	final FormulaBook book;

	@Override
	protected int computeFlags(int maxsize)
	{
		// The result is stored in flags as well as returned. Bit 0x20000000 is always set on top
		// of the base flags.
		return flags = super.computeFlags(maxsize) | 0x20000000;
	}
	
	@Override
	Formula duplicate(CopyContext br)
	{
		return new FormulaCopy(book, this, br);
	}
	public FormulaCopy(FormulaBook newBook, Formula formula)
	{
		this(newBook, formula, new CopyContext());
	}
	public FormulaCopy(FormulaBook newBook, Formula formula, CopyContext br)
	{
		// The copy runs before book is set, and book always receives newBook.
		copy(formula, br);
		book = newBook;
	}
}

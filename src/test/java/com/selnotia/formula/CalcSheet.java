/*
 * Wraps a fresh book's first sheet for formula tests. Setters write cells directly, and every
 * getter first has the calculation chain recalculate the whole book, so a read always reflects
 * formulas set since the last one. Rows and columns are zero-based.
 */
package com.selnotia.formula;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

/**
 * A new book's first sheet for the function tests: cells are set on the sheet and read back after
 * the book's calculation chain has recalculated the book.
 */
final class CalcSheet
{
	final Workbook book;
	final WorksheetImpl sheet;

	CalcSheet()
	{
		book = new Workbook(new com.selnotia.util.Workbook());
		book.reset(true);
		sheet = book.getSheetAt(0);
	}

	void setNumber(int row, int col, double value) throws Exception
	{
		sheet.setNumber(row, col, value);
	}

	void setText(int row, int col, String text) throws Exception
	{
		sheet.setText(row, col, text);
	}

	void setFormula(int row, int col, String formula) throws Exception
	{
		sheet.setFormula(row, col, formula);
	}

	double getNumber(int row, int col) throws Exception
	{
		recalc();
		return sheet.getNumber(row, col);
	}

	String getText(int row, int col) throws Exception
	{
		recalc();
		return sheet.getText(row, col);
	}

	/** The cell type: 1 number, 2 text, 3 logical, 4 error; negative for a formula's result. */
	short getType(int row, int col) throws Exception
	{
		recalc();
		return sheet.getType(row, col);
	}

	private void recalc() throws Exception
	{
		// Runs on every read, so no getter returns a value computed before the latest setter call.
		book.getCalcChain().recalcBook(book, true, false);
	}
}

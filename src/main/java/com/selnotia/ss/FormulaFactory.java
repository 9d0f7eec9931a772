package com.selnotia.ss;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;

/**
 * What pivot caches need of the formula engine: formulas of calculated fields and items, whose
 * names a NameResolver reads, and the sources of caches written as text or held as names.
 */
public interface FormulaFactory
{
	/** Compiles <code>text</code>, handing names it does not know to <code>names</code>. */
	CellValue parse(CharBuffer text, Workbook book, NameResolver names, short[] tokens, FormulaOptions options)
			throws InvalidArgumentException;

	/** The source named by <code>text</code>, a range or a defined name, read relative to <code>ref</code>. */
	DataSource parseSource(Workbook book, String text, CellRange ref) throws InvalidArgumentException;

	/** The formula of the defined name <code>ref</code>. */
	CellValue resolveRef(NameRecord ref) throws InvalidArgumentException;

	/** The source made of the range or name <code>value</code> of <code>sheet</code>. */
	DataSource bindSource(WorksheetImpl sheet, CellValue value, boolean absolute, boolean named)
			throws InvalidArgumentException;
}

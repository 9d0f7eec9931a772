package com.selnotia.ss;

/**
 * Reads and writes the formulas of a book in a binary file format.
 */
public interface FormulaCodec
{
	/** The formula at index of the table read from the file; mode 0x8000 interns it. */
	CellValue getCell(int index, int mode);
}

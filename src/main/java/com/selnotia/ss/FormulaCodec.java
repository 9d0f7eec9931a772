package com.selnotia.ss;

/**
 * Reads and writes the formulas of a book in a binary file format.
 */
public interface FormulaCodec
{
	/** The formula at index of the table read from the file; mode 0x8000 interns it. */
	CellValue getCell(int index, int mode);

	/**
	 * The formula read from size bytes of tokens at offset of data, for the cell at row and col
	 * of sheet; list is the length of the tokens and the data of their array constants.
	 */
	CellValue parseTokens(byte[] data, int offset, int size, int list, WorksheetImpl sheet, int row, int col, int flags);

	/**
	 * Writes the tokens of formula, for the cell at row and col, into the buffer; returns 2 when
	 * a token that the granularity mask names had to be dropped, 1 when one was met, else 0.
	 */
	int applyFormula(CellValue formula, int row, int col, int flags, int granularity);

	/** The buffer holding the tokens written, then the data of their array constants. */
	byte[] getBuffer();

	/** Bytes of tokens written. */
	int getEnd();

	/** Bytes written in all: tokens and array data. */
	int getSize();
}

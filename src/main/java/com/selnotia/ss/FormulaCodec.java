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

	/**
	 * Prepares the tables of linked books, sheets and names for writing: marks what the formulas
	 * of the book use and numbers it.
	 */
	void reset();

	/** Writes the tables of linked books, sheets and names (SUPBOOK, EXTERNNAME, EXTERNSHEET). */
	void writeSheets(SheetBiffWriter out) throws Exception;

	/** Whether the last writeSheets had to cut a table short because it did not fit the format. */
	boolean isTruncated();

	/** Offset behind the formula parseTokens read last: behind its tokens and the data of their array constants. */
	int getParsedEnd();
}

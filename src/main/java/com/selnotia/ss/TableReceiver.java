/*
 * Defines the callbacks that a reader of a cell block drives. The has and requires queries shape
 * how the block is read. The reader then announces the columns through setColumns or
 * setColumnCount, opens each row with addRow or addUnnamedRow, delivers that row's cells through
 * the set methods by column, and ends with finish.
 */
package com.selnotia.ss;

import com.selnotia.util.CharBuffer;

/**
 * Takes the values of a block of cells read as a table: optional column names from the first
 * row and row names from the first column, then the rows one value at a time.
 */
public interface TableReceiver
{
	/** The first column of the block names the rows. */
	boolean hasRowNames();

	/** The first row of the block names the columns. */
	boolean hasColumnNames();

	/** Every row or column name must be present; an empty one makes the read fail. */
	boolean requiresFieldNames();

	/** The receiver takes a format for each column. */
	boolean wantsStyles();

	/** Column names, and with wantsStyles the format shared by each column's values. */
	void setColumns(CharBuffer[] names, CellFormat[] styles);

	/** The number of columns when the block has no column names. */
	void setColumnCount(int count);

	/** Starts a row named by the text of its first cell. */
	void addRow(CharBuffer name);

	/** Starts a row without a name. */
	void addUnnamedRow();

	void setEmpty(int col);

	void setBoolean(int col, boolean value);

	/** A number shown with a date format: the serial date. */
	void setDate(int col, double value);

	/**
	 * A number without a date format; numbers shown as dates go to setDate instead.
	 */
	void setNumber(int col, double value);

	void setError(int col, int code);

	void setText(int col, CharBuffer text);

	/** All rows have been delivered; complete tells whether the whole block was read. */
	void finish(boolean complete);
}

/*
 * Exposes only a cursor's workbook and its mode code.
 */
package com.selnotia.ss;

/**
 * A position in the cells of a book that the formula engine hands out, in one of its modes.
 */
public interface RangeCursor
{
	Workbook getBook();

	short getMode();
}

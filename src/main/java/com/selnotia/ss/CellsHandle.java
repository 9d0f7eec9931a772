/*
 * Exposes the book behind a formula engine's cell access and its mode.
 */
package com.selnotia.ss;

/**
 * Access to the cells of a book that the formula engine hands out, in one of its modes.
 */
public interface CellsHandle
{
	Workbook getBook();

	short getMode();
}

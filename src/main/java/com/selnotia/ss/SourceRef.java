/*
 * Lets callers compare data sources, turn one into a formula that works in a chosen book, and read
 * the name of its sheet; reset is a further operation.
 */
package com.selnotia.ss;

/**
 * A reference to the source of some data (a block of cells or a defined name, possibly of
 * another book) that is kept up to date as sheets and books change.
 */
public interface SourceRef
{
	/** Same source: same kind, same book and sheet, same block or name. */
	boolean sameAs(SourceRef source);

	/** A formula that refers to the source, for use in the given book. */
	CellValue toRef(Workbook workbook);

	/** Name of the sheet the source is on. */
	String getName();

	void reset();
}

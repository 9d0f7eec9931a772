/*
 * Records one EXTERNSHEET entry's book and sheet indexes, and collects name indexes in a growable
 * array whose used length is count.
 */
package com.selnotia.ss;

/**
 * One entry of the EXTERNSHEET table of a BIFF file: the linked book (its index in the formula
 * engine's book list), the sheet, and the external names read for it, mapped to their indexes
 * in that book's entry.
 */
public class ExternSheetRef
{
	public int bookIndex;
	public int sheetIndex;
	public short[] nameIndexes = new short[4];
	public int count;

	public ExternSheetRef(int bookIndex, int sheetIndex)
	{
		this.bookIndex = bookIndex;
		this.sheetIndex = sheetIndex;
	}

	/** Makes room for one more name index at count - 1. */
	public void append()
	{
		// The array doubles when it is full, so the fifth append grows it from 4 to 8; the new
		// slots start at 0.
		if (count == nameIndexes.length)
			nameIndexes = java.util.Arrays.copyOf(nameIndexes, count * 2);
		count++;
	}
}

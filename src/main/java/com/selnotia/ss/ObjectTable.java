package com.selnotia.ss;

/**
 * The objects of a book that the parts of a file name by index, such as the differential
 * formats of its style sheet.
 */
public interface ObjectTable
{
	/** The object at <code>index</code>; null when there is none. */
	DxfRef getRef(int index);
}

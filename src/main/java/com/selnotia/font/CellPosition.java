/*
 * Holds a bare column and row pair as public fields.
 */
package com.selnotia.font;

/** A column and row pair: a cell of an anchor marker, or an offset within that cell. */
public class CellPosition
{
	public int column;
	public int row;
}

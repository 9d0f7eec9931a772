/*
 * Names a cell by row and column for placing a shape, with -1 in both standing for no cell.
 */
package com.selnotia.geom;

/**
 * The cell a shape without an anchor of its own is placed at; a point at no cell is not valid.
 */
public class AnchorPoint
{
	public final int row;
	public final int col;

	/** a point at no cell */
	public AnchorPoint()
	{
		this(-1, -1);
	}

	public AnchorPoint(int row, int col)
	{
		this.row = row;
		this.col = col;
	}

	public AnchorPoint(AnchorPoint other)
	{
		this(other.row, other.col);
	}

	public boolean isValid()
	{
		// Zero counts as valid; only a negative row or column, as the no-argument constructor
		// gives, marks no cell.
		return row >= 0 && col >= 0;
	}

	/** the cell the point refers to */
	public AnchorPoint getRef()
	{
		// Returns a new object with the same row and column.
		return new AnchorPoint(this);
	}
}

/*
 * Holds a grid of reusable ComplexCell objects whose arrays only ever grow. resize sets the
 * logical size, keeps the cells that are still inside it, and clears those newly brought in.
 * copyFrom, fill and sameAs work only within rows() by cols(). Values are copied into the existing
 * cell objects, so no grid shares cells with another.
 */
package com.selnotia.util;

/**
 * A rectangular grid of cell values, stored row by row; an array constant or the values of a
 * block of cells taken into a calculation.
 */
public class CellGrid
{
	public ComplexCell[][] cells;
	/**
	 * These are the logical size. The arrays behind cells may be larger and hold leftover cells.
	 */
	private int rows, cols;

	public CellGrid()
	{
		this(1, 1);
	}

	public CellGrid(int rows, int cols)
	{
		// Starting with no rows and a size of 0 by 0 makes resize create and clear every cell.
		this.cells = new ComplexCell[0][];
		resize(rows, cols);
	}

	public final int rows()
	{
		return rows;
	}

	public final int cols()
	{
		return cols;
	}

	/** Row <code>i</code>; its length may exceed cols(). */
	public final ComplexCell[] row(int i)
	{
		return cells[i];
	}

	public final ComplexCell cell(int row, int col)
	{
		return cells[row][col];
	}

	public final ComplexCell get(int row, int col)
	{
		return cells[row][col];
	}

	/**
	 * Sets the size. Cells inside both the old and the new size keep their values, new cells are
	 * empty.
	 */
	public final void resize(int rows, int cols)
	{
		// Sizes below 1 are raised to 1, so a grid is never empty.
		if (rows < 1)
			rows = 1;
		if (cols < 1)
			cols = 1;
		// The outer array is only ever enlarged, so rows dropped by a smaller size stay allocated
		// for later use.
		if (rows > cells.length) {
			ComplexCell[][] grown = new ComplexCell[rows][];
			System.arraycopy(cells, 0, grown, 0, cells.length);
			cells = grown;
		}
		for (int i = 0; i < rows; i++) {
			ComplexCell[] row = cells[i];
			// A row is only rebuilt when it is too short. Existing cell objects move into the
			// longer row unchanged.
			if (row == null || row.length < cols) {
				ComplexCell[] grown = new ComplexCell[cols];
				int kept = row == null ? 0 : row.length;
				if (kept > 0)
					System.arraycopy(row, 0, grown, 0, kept);
				for (int j = kept; j < cols; j++)
					grown[j] = new ComplexCell();
				cells[i] = grown;
			}
			// Cells that were outside the old size are cleared even when reused. For example,
			// going from 2×3 to 2×1 and back to 2×3 clears columns 1 and 2.
			if (i >= this.rows)
				for (int j = 0; j < cols; j++)
					cells[i][j].clear();
			else
				for (int j = this.cols; j < cols; j++)
					cells[i][j].clear();
		}
		this.rows = rows;
		this.cols = cols;
	}

	/** Makes this grid the same size as <code>source</code>, holding copies of its values. */
	public final void copyFrom(CellGrid source)
	{
		// The grid is resized first, so both loops below stay within the source's size.
		resize(source.rows, source.cols);
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				cells[i][j].copyFrom(source.cells[i][j]);
	}

	/** Same size and equal values cell by cell. */
	public final boolean sameAs(CellGrid other)
	{
		if (other == this)
			return true;
		if (other == null || other.rows != rows || other.cols != cols)
			return false;
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				if (!cells[i][j].equals((Const) other.cells[i][j]))
					return false;
		return true;
	}

	/** Sets every cell to <code>value</code>. */
	public final void fill(ComplexCell value)
	{
		// Each cell receives a copy of value, so later changes to value do not reach the grid.
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				cells[i][j].copyFrom(value);
	}
}

/*
 * Reports the cells of a range to subclass callbacks. scan either visits every position of the
 * range, clipped to the sheet's last row and column, or walks only existing cells with
 * CellIterator. report() then sends each cell to onFormulaCell or onCell. Subclasses set
 * visitCells and visitEmpty before calling scan.
 */
package com.selnotia.ss;

/**
 * Visits the cells of a block of a sheet and hands the format of each to onCell, or to
 * onFormulaCell for a cell holding a formula.
 */
public abstract class CellListenerBase
{
	protected final WorksheetImpl sheet;
	protected final Workbook book;
	protected final CellRange range;
	/** Cells without a formula are reported too. */
	protected boolean visitCells;
	/** Positions of the block without a cell are reported to onCell with a null format. */
	protected boolean visitEmpty;

	protected CellListenerBase(WorksheetImpl sheet, CellRange range)
	{
		this.sheet = sheet;
		this.book = sheet.book;
		this.range = range;
	}

	public abstract void onCell(CellFormat format);

	public abstract void onFormulaCell(CellFormat format);

	/**
	 * Visits the block row by row. With formulasOnly only cells with a formula are reported,
	 * whatever visitCells and visitEmpty say.
	 */
	public void scan(boolean formulasOnly)
	{
		if (visitEmpty && !formulasOnly) {
			int lastRow = Math.min(range.getLastRow(), sheet.getLastRow());
			int lastCol = Math.min(range.getLastCol(), sheet.getLastCol());
			for (int r = range.getFirstRow(); r <= lastRow; r++)
				for (int c = range.getFirstCol(); c <= lastCol; c++)
					report(sheet.getCell(r, c), true);
			return;
		}
		CellIterator cells = new CellIterator(sheet, range);
		// Here every cell is non-null, so onCell never receives a null format on this path.
		for (boolean more = cells.first(); more; more = cells.next())
			report(cells.cell, !formulasOnly && visitCells);
	}

	private void report(Cell cell, boolean others)
	{
		// Formula cells are reported whatever others says; with others false, every other cell is
		// skipped.
		if (cell instanceof com.selnotia.formula.FormulaCell)
			onFormulaCell(cell.format);
		else if (others)
			onCell(cell != null ? cell.format : null);
	}
}

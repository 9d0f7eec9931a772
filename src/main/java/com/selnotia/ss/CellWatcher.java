/*
 * Defines the base for blocks of cells that a sheet tells about changes before entries, formats or
 * contents inside the block change. A watcher can also claim a parsed entry for one of its cells,
 * and the sheet then does not store it. Each watcher is a CellRange, so its block is the four
 * bounds given to the constructor. The notification methods receive the changed rectangle and may
 * throw InvalidArgumentException.
 */
package com.selnotia.ss;

import com.selnotia.util.InvalidArgumentException;

/**
 * A block of cells that takes part in changes made to it, filed in the sheet's watcher index
 * (WorksheetImpl.cellWatchers): it hears of entries, format and content changes over the block,
 * and may take over an entry typed into one of its cells, as a list or control bound to the
 * cells does. Watchers belong to their sheet and are not copied with it.
 */
public abstract class CellWatcher extends CellRange
{
	protected CellWatcher(int row1, int col1, int row2, int col2)
	{
		super(row1, col1, row2, col2);
	}

	/** Cells of the block are about to receive entries; with force the change cannot be refused. */
	public abstract void onEntryChange(int row1, int col1, int row2, int col2, boolean force)
			throws InvalidArgumentException;

	/** The formats of cells of the block are about to change. */
	public abstract void onFormatChange(int row1, int col1, int row2, int col2) throws InvalidArgumentException;

	/** The contents of cells of the block are about to change. */
	public abstract void onContentsChange(int row1, int col1, int row2, int col2) throws InvalidArgumentException;

	/**
	 * Offers the parsed entry for the cell at (row, col); true when the watcher handled it, so the
	 * sheet does not store it. limitScan keeps the check to the rows in use.
	 */
	public abstract boolean apply(int row, int col, CellEntry entry, boolean limitScan)
			throws InvalidArgumentException;
}

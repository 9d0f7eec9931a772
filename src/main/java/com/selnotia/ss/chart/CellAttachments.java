/*
 * Records which comments and single-cell hyperlinks sit on which cells of a range, keyed by Cell
 * object, so they can be re-pointed after the cells move. find and collectLinks take the snapshot
 * and must run before the move, because they look cells up by position. Afterwards relocate or
 * relocateIn is called with each cell's new row and column.
 */
package com.selnotia.ss.chart;

import com.selnotia.drawing.NoteShape;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.links.LinkRecord;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * The objects of a sheet that belong to single cells of a range (cell comments, hyperlinks on one
 * cell), filed by the cell they belong to, so that they follow their cells when a sort moves them.
 */
public class CellAttachments
{
	/**
	 * Keyed by object identity, so a lookup finds a note only through the same Cell object.
	 */
	private final IdentityHashMap<Cell, NoteShape> notes;

	private CellAttachments(IdentityHashMap<Cell, NoteShape> notes)
	{
		this.notes = notes;
	}

	/** the comments of the cells of range that hold a cell, or null when there are none */
	public static CellAttachments find(WorksheetImpl sheet, CellRange range)
	{
		if (!sheet.hasDrawing())
			return null;
		IdentityHashMap<Cell, NoteShape> notes = new IdentityHashMap<Cell, NoteShape>();
		for (int i = 0, n = sheet.countNotes(); i < n; i++) {
			NoteShape note = sheet.getNoteAt(i);
			if (note != null && range.contains(note.getRow(), note.getColumn())) {
				Cell cell = sheet.getCell(note.getRow(), note.getColumn());
				// Comments on positions that hold no Cell object are left out and will not move.
				if (cell != null)
					notes.put(cell, note);
			}
		}
		return notes.isEmpty() ? null : new CellAttachments(notes);
	}

	/** moves the comment of cell, if it has one, to the cell's new place */
	public void relocate(Cell cell, int row, int col)
	{
		NoteShape note = cell == null ? null : notes.get(cell);
		if (note != null)
			note.setCell(row, col);
	}

	/**
	 * the hyperlinks of range that cover one cell which holds a cell, by that cell, or null when
	 * there are none
	 */
	public static HashMap collectLinks(WorksheetImpl sheet, CellRange range)
	{
		HashMap<Cell, LinkRecord> links = null;
		for (int i = 0, n = sheet.getHyperlinkCount(); i < n; i++) {
			LinkRecord link = sheet.getHyperlink(i);
			CellRange at = link.getRange();
			// Links that cover more than one cell, or that lie outside range, are skipped; when
			// two links sit on one cell, the later one replaces the earlier.
			if (at.getFirstRow() != at.getLastRow() || at.getFirstCol() != at.getLastCol() || !range.contains(at.getFirstRow(), at.getFirstCol()))
				continue;
			Cell cell = sheet.getCell(at.getFirstRow(), at.getFirstCol());
			if (cell == null)
				continue;
			if (links == null)
				links = new HashMap<Cell, LinkRecord>();
			links.put(cell, link);
		}
		return links;
	}

	/** moves the hyperlink that links files under cell, if any, to the cell's new place */
	public static void relocateIn(HashMap links, Cell cell, int row, int col)
	{
		// With a non-null cell, links must not be null, so callers skip this when collectLinks
		// returned null; the link's range is rewritten in place.
		LinkRecord link = cell == null ? null : (LinkRecord) links.get(cell);
		if (link != null)
			link.getRange().set(row, col, row, col);
	}
}

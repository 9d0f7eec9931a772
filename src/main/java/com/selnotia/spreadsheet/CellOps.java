/*
 * Applies each edit to every selected sheet through one cursor. startIteration and hasNext move
 * currentSheet over the sheet indexes that the Area contains, and each operation restarts that
 * cursor before its loop. Range operations such as fill and applyFormat also walk the view's
 * Selection. Because the cursor is shared and public, any operation called from inside another's
 * sheet loop restarts it; fill calls copyRange outside any sheet loop.
 */
package com.selnotia.spreadsheet;

import com.selnotia.ss.Area;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.Selection;
import com.selnotia.ss.SheetSet;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;

/**
 * The cell operations of a sheet view: each one acts on every sheet selected in the book, and
 * the operations on the selection act on the ranges of the view's selection.
 */
public class CellOps
{
	private final Area sheets;
	private final Selection selection;

	/** The selected sheet the iteration stands on and its index, set by hasNext. */
	public WorksheetImpl currentSheet;
	public int currentIndex;

	public CellOps(SheetSet sheets, Selection selection)
	{
		// The book is reached through this Area, so getBook returns the book of the given sheet
		// set.
		this.sheets = Area.from(sheets);
		this.selection = selection;
		// The cursor is reset here so that currentIndex is -1 before the first hasNext.
		startIteration();
	}

	public Workbook getBook()
	{
		return sheets.getBook();
	}

	/** Goes back to before the first selected sheet. */
	public void startIteration()
	{
		currentSheet = null;
		currentIndex = -1;
	}

	/** Moves to the next selected sheet; false when there is none left. */
	public boolean hasNext()
	{
		Workbook book = getBook();
		// currentIndex skips sheets that are not selected. After the last sheet it stays at the
		// sheet count and currentSheet is null, so a later hasNext without startIteration returns
		// false at once.
		while (++currentIndex < book.getSheetCount()) {
			if (sheets.contains(currentIndex)) {
				currentSheet = book.getSheetAt(currentIndex);
				return true;
			}
		}
		currentSheet = null;
		return false;
	}

	/** Clears the parts of the cells that the mask names: formulas (1), values (2), formats (4). */
	public void clear(int row1, int col1, int row2, int col2, short mask) throws InvalidArgumentException
	{
		for (startIteration(); hasNext();) {
			// Each sheet is checked for locked cells before it is cleared, but sheets are handled
			// one at a time, so an exception on a later sheet leaves earlier sheets already
			// cleared.
			currentSheet.checkLocked(row1, col1, row2, col2, (short) 1);
			currentSheet.clearRange(row1, col1, row2, col2, mask);
		}
	}

	/** Copies the cells of <code>from</code> into <code>to</code> on each selected sheet. */
	public void copyRange(CellRange to, CellRange from, short mode) throws InvalidArgumentException
	{
		for (startIteration(); hasNext();)
			currentSheet.copyRange(to, currentSheet, from, null, (short) 6, false, mode, false);
	}

	/** Copies the first row of each selected range into the rows below it. */
	public void fillDown() throws InvalidArgumentException
	{
		fill(true);
	}

	/** Copies the first column of each selected range into the columns right of it. */
	public void fillRight() throws InvalidArgumentException
	{
		fill(false);
	}

	private void fill(boolean down) throws InvalidArgumentException
	{
		// Ranges with a single row (down) or a single column (right) have nothing to fill into and
		// are skipped.
		for (int i = 0; i < selection.getRangeCount(); i++) {
			CellRange r = selection.getRange(i);
			if (down ? r.getLastRow() > r.getFirstRow() : r.getLastCol() > r.getFirstCol()) {
				// For rows 2..5, columns 1..3 filled down, from is row 2, columns 1..3, and to is
				// rows 3..5, columns 1..3; filling right takes column 1 as the source instead.
				CellRange from = down ? new CellRange(r.getFirstRow(), r.getFirstCol(), r.getFirstRow(), r.getLastCol())
						: new CellRange(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getFirstCol());
				CellRange to = down ? new CellRange(r.getFirstRow() + 1, r.getFirstCol(), r.getLastRow(), r.getLastCol())
						: new CellRange(r.getFirstRow(), r.getFirstCol() + 1, r.getLastRow(), r.getLastCol());
				// Each copy runs on every selected sheet through copyRange, which restarts the
				// sheet cursor.
				copyRange(to, from, (short) 7);
			}
		}
	}

	/**
	 * Inserts cells at the range and moves the cells there and beyond it away: right (1), down
	 * (2), whole rows down (3) or whole columns right (4).
	 */
	public void insertRange(int row1, int col1, int row2, int col2, short direction) throws InvalidArgumentException
	{
		shift(row1, col1, row2, col2, direction, true);
	}

	/**
	 * Deletes the cells of the range and moves the cells beyond it into their place: from the
	 * right (1), from below (2), whole rows (3) or whole columns (4).
	 */
	public void deleteRange(int row1, int col1, int row2, int col2, short direction) throws InvalidArgumentException
	{
		shift(row1, col1, row2, col2, direction, false);
	}

	private void shift(int row1, int col1, int row2, int col2, short direction, boolean insert) throws InvalidArgumentException
	{
		// Only the low three bits choose the direction; any value other than 2, 3 and 4, including
		// 0 and 5 to 7, shifts columns like 1.
		int d = direction & 7;
		boolean rows = d == 2 || d == 3;
		// Whole-row and whole-column shifts widen the range to the full sheet along the other
		// axis, so only the given rows or columns matter.
		if (d == 3) {
			col1 = 0;
			col2 = CellRange.MAX_COL;
		}
		else if (d == 4) {
			row1 = 0;
			row2 = CellRange.MAX_ROW;
		}
		// count is the span along the shift axis; rows 4..6 give 3.
		int count = rows ? row2 - row1 + 1 : col2 - col1 + 1;
		for (startIteration(); hasNext();) {
			// checkAllowed gets a separate code for inserting rows, inserting columns, deleting
			// rows and deleting columns, and runs before that sheet is changed.
			currentSheet.checkAllowed(insert ? (rows ? 64 : 32) : (rows ? 512 : 256));
			if (insert) {
				// For an insert, the block passed starts at the range and ends count short of the
				// sheet limit, so moved by count its last row or column lands on MAX_ROW or
				// MAX_COL. Inserting 3 rows at row 4 moves rows 4..MAX_ROW-3 down by 3.
				if (rows)
					currentSheet.setRecalcOptions(row1, col1, CellRange.MAX_ROW - count, col2, count, 0, true, false, true, false, 4);
				else
					currentSheet.setRecalcOptions(row1, col1, row2, CellRange.MAX_COL - count, 0, count, true, false, true, false, 4);
			}
			else {
				// For a delete, the block starts just past the range and moves back by count, so
				// deleting rows 4..6 moves row 7 onward up to row 4.
				if (rows)
					currentSheet.setRecalcOptions(row2 + 1, col1, CellRange.MAX_ROW, col2, -count, 0, false, true, true, false, 4);
				else
					currentSheet.setRecalcOptions(row1, col2 + 1, row2, CellRange.MAX_COL, 0, -count, false, true, true, false, 4);
			}
			// finishRecalc follows each sheet's shift, before the next sheet is handled.
			currentSheet.finishRecalc();
		}
	}

	public void setColHidden(int col1, int col2, boolean hidden) throws InvalidArgumentException
	{
		for (startIteration(); hasNext();)
			currentSheet.setColHidden(col1, col2, hidden);
	}

	public void setColWidth(int col1, int col2, int width, boolean isDefault) throws InvalidArgumentException
	{
		for (startIteration(); hasNext();)
			currentSheet.setColWidth(col1, col2, width, isDefault);
	}

	/**
	 * Sizes rows: automatic rows follow their content, the others keep the height given as their
	 * own; a height of -1 keeps the height a row has.
	 */
	public void setRowHeight(int row1, int row2, int height, boolean twips, boolean automatic) throws InvalidArgumentException
	{
		// A negative height takes row1's current height on each sheet and applies it to the whole
		// span. The last flag passed is the inverse of automatic.
		for (startIteration(); hasNext();)
			currentSheet.setRowHeight(row1, row2, height < 0 ? currentSheet.getRowHeight(row1) : height, twips, !automatic);
	}

	public void setRowHidden(int row1, int row2, boolean hidden) throws InvalidArgumentException
	{
		for (startIteration(); hasNext();)
			currentSheet.setRowHidden(row1, row2, hidden);
	}

	public void setEnableProtection(boolean enable)
	{
		for (startIteration(); hasNext();)
			currentSheet.setEnableProtection(enable);
	}

	/** Enters a formula, as an array formula of the one cell when <code>array</code> is set. */
	public void setFormula(int row, int col, boolean array, String formula, FormulaOptions options) throws InvalidArgumentException
	{
		// The one-cell lock check runs on each sheet before the entry. Without array, the text
		// goes through setCellString with the options rather than through a formula-only call.
		for (startIteration(); hasNext();) {
			currentSheet.checkLocked(row, col, row, col, (short) 1);
			if (array)
				currentSheet.setArrayFormula(row, col, row, col, formula);
			else
				currentSheet.setCellString(row, col, formula, options);
		}
	}

	public void setNumber(int row, int col, double value) throws InvalidArgumentException
	{
		for (startIteration(); hasNext();) {
			currentSheet.checkLocked(row, col, row, col, (short) 1);
			currentSheet.setNumber(row, col, value);
		}
	}

	public void setText(int row, int col, String text) throws InvalidArgumentException
	{
		for (startIteration(); hasNext();) {
			currentSheet.checkLocked(row, col, row, col, (short) 1);
			currentSheet.setText(row, col, text);
		}
	}

	/** The format of the active range of the selection on the active sheet. */
	public CellFormatImpl newFormat() throws InvalidArgumentException
	{
		// The active range of the selection is used, and the active sheet's number is passed as
		// both first and last sheet, so the format covers a single sheet.
		CellRange r = selection.getRange(selection.getActiveRangeIndex());
		int sheet = sheets.getActiveSheet().getSheetNumber();
		return new CellFormatImpl(getBook(), sheet, r.getFirstRow(), r.getFirstCol(), sheet, r.getLastRow(), r.getLastCol());
	}

	/** Applies the changed parts of the format to every selected range of each selected sheet. */
	public void applyFormat(CellFormatImpl format) throws InvalidArgumentException
	{
		// The same selection ranges are applied on every selected sheet.
		for (startIteration(); hasNext();)
			for (int i = 0; i < selection.getRangeCount(); i++) {
				CellRange r = selection.getRange(i);
				format.apply(currentSheet, r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
			}
	}
}

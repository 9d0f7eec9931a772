/*
 * Searches a rectangular block of cells across a run of sheets and optionally replaces text in
 * them. findFirst or the constructor sets the start point; advance walks cell by cell, wrapping
 * across areas and sheets, and stops on a non-empty cell that loadCell has copied into buffer.
 * matches then looks for searchText in buffer and records pos and length for applyReplacement.
 * wrapped, startSheet, startRow and startCol together detect one full lap, so a search ends
 * instead of looping forever.
 */
package com.selnotia.ss;

import com.selnotia.font.Rect;
import com.selnotia.font.Region;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.EditBuffer;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.UnicodeCharSet;

public class CellFinder extends Region {
	Workbook book;
	WorksheetImpl sheet;
	Cell cell;
	CellValue range;
	boolean merged;
	int areaIndex;
	int sheetIndex;
	int sheetNumber;
	int row, col;
	int flags;
	int maxRow, maxCol;
	CellRange cellInfo = new CellRange();
	int startSheet, startRow, startCol;
	boolean wrapped;

	WorksheetImpl[] sheets;
	/**
	 * Incremented by findNext for each match it returns.
	 */
	long matchCount;
	/**
	 * Incremented once per cell written by applyReplacement.
	 */
	long stepCount;

	int pos;
	/**
	 * Single-element array that buffer.search fills with the matched length, used as an out
	 * parameter.
	 */
	int[] length = new int[1];
	EditBuffer buffer = new EditBuffer();
	CharBuffer searchText = new CharBuffer();
	CharBuffer replaceText = new CharBuffer();
	Rect bounds = new Rect();

	public CellFinder findFirst(String what, int theFlags, boolean new_, boolean noSearch) {
		searchText.set(what);

		flags = theFlags;

		// A new search restarts at the first area's top-left cell on the first sheet. With flag 4,
		// areas whose left edge lies right of the overall bounds are skipped first.
		if (new_) {
			areaIndex = 0;
			Rect rect = this.getRect(0);
			if ((flags & 4) != 0) {
				while (rect.left > this.bounds.left) {
					rect = this.getRect(++areaIndex);
				}
			}
			row = startRow = rect.top;
			col = startCol = rect.left;

			switchSheet(0);

			startSheet = sheetNumber;
			wrapped = false;
		}
		// With noSearch the current cell is skipped and the search starts from the next non-empty
		// cell.
		if ((!noSearch && loadCell()) || advance()) {
			return findNext();
		}
		return null;
	}

	public CellFinder(Workbook book, int fromSheet, int fromRow, int fromCol, int toSheet, int toRow, int toCol) {
		this.book = book;

		// Holds sheets fromSheet through toSheet inclusive; for example 2..4 gives three entries.
		sheets = new WorksheetImpl[toSheet - fromSheet + 1];
		for (int i = 0; i < sheets.length; ++i) {
			sheets[i] = book.getSheetAt(fromSheet + i);
		}

		startSheet = fromSheet;
		row = startRow = fromRow;
		col = startCol = fromCol;

		// Right and bottom are exclusive, because advance compares against getRight and getBottom
		// with >=.
		this.addRect(fromCol, fromRow, toCol + 1, toRow + 1);

		this.getBounds(this.bounds);

		switchSheet(0);
	}

	public int getCol() {
		return col;
	}

	public int getRow() {
		return row;
	}

	public int getSheetNumber2() {
		return sheetNumber;
	}

	public boolean replace(String searchString, String newString, int theFlags) throws InvalidArgumentException {
		searchText.set(searchString);
		replaceText.set(newString);
		// flag 0x10 replaces every match
		if ((theFlags & 0x10) != 0) {
			theFlags &= ~4;
		}
		// Flag 8 makes loadCell read display text and merge info, which applyReplacement needs.
		// Clearing 4 above forces row-major order for replace-all.
		flags = theFlags = theFlags | 8;
		// Checks whether the current cell matches before findFirst moves the position back to the
		// start of the area.
		boolean found = loadCell() && matches(0);

		if ((theFlags & 0x10) != 0) {
			if (findFirst(searchString, theFlags, true, false) == null) {
				return false;
			}
			if (found) {
				matchCount--;
			}
			do {
				applyReplacement();

				if (!advance() || findNext() == null) {
					break;
				}
			} while (true);
			return true;
		} else if (!found) {
			return false;
		}
		applyReplacement();
		return true;
	}

	public void applyReplacement() throws InvalidArgumentException {
		// Replaces every occurrence in the cell, resuming after each inserted text. For example,
		// buffer "aXaXa" with search "X" and replacement "YY" gives "aYYaXa", then "aYYaYYa". An
		// empty search text replaces once.
		do {
			buffer.replace(pos, length[0], replaceText);
		} while (searchText.length() > 0 && matches(pos + replaceText.length()));

		// A merged range is written only from its first cell, so the other cells it covers are
		// left alone.
		if (merged) {
			int row = range.getFirstRow();
			int col = range.getFirstCol();
			if (this.row == row && this.col == col) {
				sheet.setFormula3(book.getContext().getOptions(book.getContext().getLocaleId()), row, col, buffer);
			}
		} else {
			sheet.setFormula3(book.getContext().getOptions(book.getContext().getLocaleId()), this.row, col, buffer);
		}

		stepCount++;
	}

	boolean loadCell() {
		// Reaching the start cell marks the lap, so the next arrival there makes advance stop.
		if (row == startRow && col == startCol && sheetNumber == startSheet) {
			wrapped = true;
		}

		cell = sheet.getCell(row, col);
		range = null;
		merged = false;
		boolean toFind = ((flags & 8) == 8);
		// With flag 8, an empty cell that carries aux range data still counts.
		if (cell != null && (!cell.isEmpty() || (toFind && cell.getAux() != null))) {
			if (toFind) {
				range = cell.getAux();
				if (range != null) {
					merged = range.isMerged();
				}
				sheet.getDisplayText(row, col, false, buffer);
			} else {

				sheet.getCellText(row, col, false, buffer);
			}
			return true;
		}
		return false;
	}

	void switchSheet(int which) {
		WorksheetImpl[] sheets = this.sheets;
		sheet = sheets[sheetIndex = which];
		sheetNumber = sheet.getSheetNumber();

		sheet.getUsedBounds(cellInfo);
		maxRow = cellInfo.getMaxRow();
		maxCol = cellInfo.getMaxCol();

		// A sheet with no used cells reports negative maxima; 0 keeps the walk on the first row
		// and column.
		if (maxCol < 0) {
			maxCol = 0;
		}
		if (maxRow < 0) {
			maxRow = 0;
		}

		// advance never visits cells beyond maxRow or maxCol. A start cell out there would never
		// be reached again, so it is pulled into the used area and kept within its rectangle.
		if (sheetNumber == startSheet && (startRow > maxRow || startCol > maxCol)) {
			for (int i = 0;; ++i) {
				if (i == getRectCount()) {
					Rect rect = this.getRect(i);
					startRow = rect.top;
					startCol = rect.left;
					return;
				}
				Rect rect = this.getRect(i);
				if (rect.contains(startCol, startRow)) {
					if (startRow > maxRow) {
						startRow = maxRow;
					}
					if (startCol > maxCol) {
						startCol = maxCol;
					}
					if (startRow < rect.top) {
						startRow = rect.top;
					}
					if (startCol < rect.left) {
						startCol = rect.left;
					}
					return;
				}
			}
		}
	}

	boolean advance() {
		int count = this.getRectCount();

		// Without flag 4 the walk goes across each row, then down. With flag 4 it goes down each
		// column, then across.
		if ((flags & 4) == 0) {
			do {
				Rect rect = this.getRect(areaIndex);
				if (++col >= rect.getRight() || col > maxCol) {
					col = rect.left;
					if (++row >= rect.getBottom() || row > maxRow) {
						if (++areaIndex == count) {
							areaIndex = 0;
							// After the last area the walk moves to the next sheet, wrapping to
							// the first one. switchSheet refreshes the used bounds.
							if (++sheetIndex == sheets.length) {
								sheetIndex = 0;
							}
							switchSheet(sheetIndex);
						}
						rect = this.getRect(areaIndex);
						row = rect.top;
						col = rect.left;
					}
				}
				if (row == startRow && col == startCol && sheetNumber == startSheet && wrapped) {
					return false;
				}
			} while (!loadCell());
		} else {
			do {
				Rect rect = this.getRect(areaIndex);
				if (++row >= rect.getBottom() || row > maxRow) {
					row = rect.top;
					if (++col >= rect.getRight() || col > maxCol) {
						if (++areaIndex == count) {
							areaIndex = 0;
							if (++sheetIndex == sheets.length) {
								sheetIndex = 0;
							}
							switchSheet(sheetIndex);
						}
						rect = this.getRect(areaIndex);
						row = rect.top;
						col = rect.left;
					}
				}
				if (row == startRow && col == startCol && sheetNumber == startSheet && wrapped) {
					return false;
				}
			} while (!loadCell());
		}
		return true;
	}

	boolean matches(int startPos) {
		if (searchText.length() == 0) {

			if (buffer.length() == 0) {
				length[0] = 0;
				pos = 0;
				return true;
			}
		} else {

			// Bits 1 and 0x20, when clear, become true arguments to the search.
			pos = buffer.search(UnicodeCharSet.getInstance(book.getContext()), startPos, searchText, 0, (flags & 1) == 0, (flags & 0x20) == 0, length);

			// Flag 2 accepts only a match that covers the whole buffer, from position 0 to its
			// full length.
			if (pos >= 0 && (((flags & 2) == 0) || (pos == 0 && length[0] == buffer.length()))) {
				return true;
			}

		}
		return false;
	}

	CellFinder findNext() {
		do {
			// Each cell is searched from position 0. The first matching cell stops the walk,
			// leaving row, col, pos and length on it.
			if (matches(0)) {

				matchCount++;
				return this;
			}
		} while (advance());
		return null;
	}
}

package com.selnotia.ss;

import com.selnotia.HyperLink;
import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SXException;

import java.io.IOException;
import java.util.Iterator;

public class WorksheetImpl extends com.selnotia.util.RowStore implements Sheet {
	public CellRange sheetRange;
	public com.selnotia.util.PropertyMap properties;
	public com.selnotia.draw.DrawingLayer charts;
	CellFormat[] columnFormats;
	private Cell replacedCell;
	private CellRange cachedRange;
	private CellRange destRange;
	private ShiftOperation recalcState;
	WorksheetImpl activeSheet;
	int targetRow;
	int targetCol;
	private int activeFlags;
	public final Workbook book;
	int dirtyFirstRow;
	int dirtyLastRow;
	CellHyperlinkWriter cellCache;
	int charWidth;
	int sheetIndex;
	public boolean autoRecalc;
	boolean dirty;
	int dirtyCount;
	boolean hidden;
	short defaultStyle;
	private int cachedFlags;
	short defaultFlags;
	public short sheetType;
	String name;
	String codeName;
	public LayoutTable rowLayout;
	public LayoutTable colLayout;
	public RowData.RowListener rowTable;
	private final Cell.Factory defaultCellFactory;
	private com.selnotia.util.ObjectList hyperlinks;
	public final RegionIndex regionIndex;
	boolean suppressNotify;

	public class SheetCopier extends com.selnotia.util.MutableBase {
		public final WorksheetImpl getSheet() {
			return WorksheetImpl.this;
		}

		@Override
		public Mutable createInstance(com.selnotia.util.CopyScope ctx) {
			return ((WorksheetImpl) getSheet().newInstance(ctx)).new SheetCopier(
					this, ctx);
		}

		@Override
		public void copyInto(Const temp, com.selnotia.util.CopyScope ctx) {
			CopyContext srcCtx = (CopyContext) ctx;
			SheetCopier src = (SheetCopier) temp;
			CopyContext copyCtx = new CopyContext(getSheet(), src.getSheet());
			// The marked state of the source context is carried into the new copy context.
			if (srcCtx.isMarked())
				copyCtx.mark();
			getSheet().copy(((SheetCopier) temp).getSheet(), copyCtx);
		}

		@Override
		public int compare(Const temp) {
			// 0 is returned only for the same instance; any other object compares as different.
			return temp != this ? 1 : 0;
		}

		SheetCopier() {
		}

		protected SheetCopier(SheetCopier temp, com.selnotia.util.CopyScope ctx) {
			super(temp, ctx);
		}
	}

	public static class RangeValidator {
		protected boolean applyCopy(RangeFragment n, RangeFragment.FragmentCursor cursor) throws SXException {
			// A fragment that does not fully contain the cursor's bounds is removed. The result is
			// always true.
			if (!n.contains(cursor.firstRow(), cursor.firstCol(), cursor.lastRow(), cursor.lastCol())) {//range invalid
				n.remove(cursor);
			}
			return true;
		}
	}

	private class ChangeNotifier extends RangeFragment.FragmentTask {
		@Override
		protected void flush() {
			// The count is taken before super.flush so that the notification depends on what was
			// pending before the flush.
			int linksize = count();
			super.flush();
			if (linksize > 0) {
				changeNotifier.fireChanged();
			}

		}
	}

	/**
	 * The column style wins unless it is the book's active style, in which case the row style is
	 * used. If both are distinct and neither is the active style, the column style is cloned, the
	 * row style is merged in, and findCellStyle returns the shared instance instead of the clone.
	 */
	CellFormat resolveStyle(CellFormat defCell, CellFormat cur) {
		if (cur != book.getActiveStyle()) {
			if (defCell != book.getActiveStyle()
					&& defCell != cur) {
				CellFormat temp = (CellFormat) cur
						.clone(book.getFormulaContext());
				temp.mergeFrom(defCell);
				cur = book.findCellStyle(temp);
			}
		} else {
			cur = defCell;
		}
		return cur;
	}

	CellFormat getStyleAt(int row, int col) {
		return resolveStyle(rowLayout.getEntry(row).getFormat(), colLayout.getEntry(col).getFormat());
	}

	public Cell getOrCreateCell(int row, int col, boolean clearFormula,
			boolean currentStyle, boolean markDirty, Cell.Factory fact) {
		RowData rw = this.getOrCreateRow(row);
		Cell cex = rw.getCell(col), oldCell = cex;
		this.replacedCell = null;
		CalcEngine tm = this.book.calcEngine;
		// Advances the calc engine when the existing cell's index, or the engine's current index
		// for a new cell, is at most 1; this runs before the stamp is read below, so the cell gets
		// the advanced stamp.
		if ((cex == null ? tm.currentIndex : cex.getIndex()) <= 1)
			tm.advance();
		// When clearFormula is set, a cell holding a data reference is replaced rather than
		// reused; replacedCell keeps it until the next call.
		if (cex != null && clearFormula && cex.hasDataRef()) {
			this.replacedCell = cex;
			cex = null;
		}
		if (cex == null || !fact.isPlain(cex)) {
			cex = fact.createCell(this, oldCell == null ? (currentStyle ? this.getStyleAt(row, col) : book.getActiveStyle()) : oldCell.getFormat(), row, col);
			if (oldCell != null) {
				// A replaced cell is cleared from the slot, while a cell rebuilt only because the
				// factory rejects it is detached.
				if (this.replacedCell != null)
					rw.setCell(col, null);
				else
					rw.detachCell(col);
				this.notifyFormulas();
			} else {
				rw.reserve(col);
			}
			rw.setCell(col, cex);
		}
		cex.setStamp(tm.currentStamp());
		if (markDirty)
			this.invalidateMergedCell(row, col, cex);
		// The flag10 mark of the old cell carries over to its replacement.
		if (oldCell != null && oldCell.isFlag10())
			cex.setFlag10(true);
		this.notifyModified();
		return cex;
	}

	public Cell getOrCreateCell(int row, int col, boolean clearFormula,
			boolean currentStyle, boolean markDirty) {
		return getOrCreateCell(row, col, clearFormula, currentStyle, markDirty,
				this.defaultCellFactory);
	}

	public Cell getOrCreateCellStyled(int row, int col, boolean clearFormula,
			boolean currentStyle, boolean markDirty) {
		return getOrCreateCell(row, col, clearFormula, currentStyle, markDirty,
				book.getCalcChain().getCellFactory());
	}

	private void invalidateMergedCell(int row, int col, Cell cer) {
		int row1 = row, row2 = row;
		if (cer.format.merged) {
			CellRange range = getMergedCell(row, col);
			row2 = range.getLastRow();
		}
		// Only the row span is widened to the merged range's last row; columns are not considered
		// here.
		markDirtyCells(row1, row2, false, true);

	}

	CellHyperlinkWriter getScratchBuffer() {
		if (this.cellCache == null)
			this.cellCache = new CellHyperlinkWriter();
		// One buffer is shared and cleared on every call, so earlier contents are lost.
		this.cellCache.clear();
		return this.cellCache;
	}

	public void refreshLayout() {
		book.touch(false);
	}

	public void updateLayout(boolean allParts, boolean layoutChanged) {
		updateLayout(allParts, layoutChanged, true);
	}

	void updateLayout(boolean allParts, boolean layoutChanged, boolean touch) {
		// A layout change marks every row dirty, from 0 up to 1073741823.
		if (layoutChanged)
			extendDirtyRange(0, 1073741823);
		if (touch)
			book.touch(false);
		// Part 4 is always reported; allParts adds 8 and a parts value of 128.
		int docf = 4, parts = 0;
		if (allParts) {
			docf |= 8;
			parts = 128;
		}
		// A sheet with a negative index sends no change notification.
		if (sheetIndex >= 0)
			book.notifyChange(docf, parts, this.sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
	}

	void extendDirtyRange(int row1, int row2) {
		// Bounds may be given in either order. After resetDirtyRange the range is empty (first
		// above last), so the first extend sets both ends.
		this.dirtyFirstRow = Math.min(dirtyFirstRow, Math.min(row1, row2));
		this.dirtyLastRow = Math.max(dirtyLastRow, Math.max(row1, row2));
	}

	void resetDirtyRange() {
		this.dirtyFirstRow = 1073741823;
		this.dirtyLastRow = 0;
	}

	/* notifies the calculation chain that rows in this sheet have changed
	 */
	void fireRangeChanged(int row1, int row2) {
		book.getCalcChain().rangeChanged(this, row1, row2);
	}

	void setColumnAttributes(int col1, int col2, boolean setWidth, int width,
			CellFormat fmt, int numFormat, boolean setNumFormat,
			boolean bhidden) throws SXException {
		book.touch(false);
		colLayout.setAttributes(col1, col2, setWidth, false, width, fmt, numFormat,
				setNumFormat, bhidden);
	}

	public void setColWidth(int fc, int lc, int size, boolean bDef)
			throws SXException {
		beginBatchUpdate(false, true, 0, fc);
		colLayout.setSize(fc, lc, size, bDef, false);
		updateLayout(false, true);
		endBatchUpdate(false, true, 0, fc);
	}

	public void setDefaultColWidth(int width) throws SXException {
		beginBatchUpdate(false, true, 0, 0);
		colLayout.setDefaultSize(width, false);
		updateLayout(false, true);
		endBatchUpdate(false, true, 0, 0);
	}

	public void setColHidden(int col1, int col2, boolean bhidden) throws SXException {
		beginBatchUpdate(false, true, 0, col1);
		colLayout.setHidden(col1, col2, bhidden);
		updateLayout(false, true);
		endBatchUpdate(false, true, 0, col1);
	}

	public void setRowAttributes(int row1, int row2, boolean setHeight, boolean setHidden,
			int height, CellFormat fmt, int numFormat, boolean setNumFormat,
			boolean bhidden) throws SXException {
		book.touch(false);
		rowLayout.setAttributes(row1, row2, setHeight, setHidden, height, fmt, numFormat,
				setNumFormat, bhidden);
	}

	public void setRowHeight(int row1, int row2, int height, boolean bTwips,
			boolean bAdjustCols) throws SXException {
		beginBatchUpdate(true, false, row1, 0);
		rowLayout.setSize(row1, row2, height, bTwips, bAdjustCols);
		// The layout is treated as changed only when bAdjustCols is set.
		updateLayout(false, bAdjustCols);
		endBatchUpdate(true, false, row1, 0);
	}

	void setDefaultRowHeight(int height, boolean update) throws SXException {
		beginBatchUpdate(true, false, 0, 0);
		rowLayout.setDefaultSize(height, update);
		updateLayout(false, update);
		endBatchUpdate(true, false, 0, 0);
	}

	public void setRowHidden(int row1, int row2, boolean hidden) throws SXException {
		// Unhiding returns without effect while conditional formats are blocking; hiding always
		// proceeds.
		if (!hidden && hasConditionalFormats()
				&& getConditionalFormats().isBlocking())
			return;
		setRowHiddenUnchecked(row1, row2, hidden);
	}

	public void setRowHiddenUnchecked(int row1, int row2, boolean hidden)
			throws SXException {
		beginBatchUpdate(true, false, row1, 0);
		rowLayout.setHidden(row1, row2, hidden);
		// Only unhiding counts as a layout change.
		updateLayout(false, !hidden);
		endBatchUpdate(true, false, row1, 0);
	}

	/* finds the merged range covering the specified cell, clipped to the destination range */
	private MergeArea findMergeArea(int row, int col, Cell cell, CopyContext b) {
		MergeArea one = cell.getAux();
		if (!one.isRange())
			return one.copy(b);
		int rangeRow1 = one.firstRow(), rangeCol1 = one.firstCol();
		int rangeRow2 = one.lastRow(), rangeCol2 = one.lastCol();

		// A cell already inside its own range on this sheet keeps the same instance; no copy is
		// made.
		if (row >= rangeRow1 && row <= rangeRow2 && col >= rangeCol1
				&& col <= rangeCol2 && cell.sheet == this) {
			return one;
		}
		// Clipping uses the destRange field, which must be set before this method is called.
		if (rangeRow1 < destRange.getFirstRow())
			rangeRow1 = destRange.getFirstRow();
		if (rangeRow2 > destRange.getLastRow())
			rangeRow2 = destRange.getLastRow();
		if (rangeCol1 < destRange.getFirstCol())
			rangeCol1 = destRange.getFirstCol();
		if (rangeCol2 > destRange.getLastCol())
			rangeCol2 = destRange.getLastCol();
		int dch = cell.getRow(), dcl = cell.getCol();
		// The source cell is the top-left of the clipped range, so a copy is moved to (row, col)
		// with the same size. Example: range rows 2..4, cols 1..3, pasted at (10,5), gives rows
		// 10..12, cols 5..7, then clamped to the MergeArea limits.
		if (dch == rangeRow1 && dcl == rangeCol1) {
			one = one.copy(b);
			int rr1 = row, rc1 = col, rr2 = row + (rangeRow2 - rangeRow1), rc2 = col
					+ (rangeCol2 - rangeCol1);
			if (rr1 < MergeArea.minRow())
				rr1 = MergeArea.minRow();
			if (rr2 > MergeArea.maxRow())
				rr2 = MergeArea.maxRow();
			if (rc1 < MergeArea.minCol())
				rc1 = MergeArea.minCol();
			if (rc2 > MergeArea.maxCol())
				rc2 = MergeArea.maxCol();

			one.setBounds(book.getCalcChain(), rr1, rc1, rr2, rc2);
			return one;
		} else {
			// Any other cell of the range returns the area of the cell at the matching top-left
			// position. Example: cell (3,2) in a range starting at (2,1), pasted at (11,6), looks
			// up (10,5).
			dch = row - (dch - rangeRow1);
			dcl = col - (dcl - rangeCol1);
			cell = getCell(dch, dcl);
		}
		return cell.getAux();
	}

	public void fillRange(int row1, int col1, int row2, int col2,
			CellFormat format) {
		int stamp = book.calcEngine.currentStamp();
		ensureRows(row2);
		for (int i = row1; i <= row2; i++) {
			RowData row = getOrCreateRow(i);
			// The row array is grown before indexing up to col2.
			row.grow(col2);
			Cell[] cells = row.cells;
			for (int j = col1; j <= col2; j++) {
				// Existing cells are kept. Each new cell gets the given format and the same stamp,
				// which is read once before the loop.
				if (cells[j] == null) {
					cells[j] = new Cell(this, format);
					cells[j].setStamp(stamp);
				}
			}
		}
	}

	void clearRow(int row) {
		// Rows past the last index are ignored.
		if (row > getLastRowIndex())
			return;
		if (getRow(row) != null)
			setRow(row, null);
	}

	boolean usesStyle(CellFormat fmt) {
		LayoutEntry x = colLayout.firstEntry();
		do {
			if (fmt != x.getFormat())
				return true;
		} while ((x = x.next) != null);
		return false;
	}

	public void setRecalcOptions(int rowType, int rowOffset, int colType,
			int colOffset, int byRow, int byCol, boolean bRecalcFormulas,
			boolean bGenCharts, boolean bConvFormula, boolean bOptimizeCS,
			int csMaxEntry) throws SXException {
		recalcState = new ShiftOperation(rowType, rowOffset, colType,
				colOffset, byRow, byCol, bRecalcFormulas, bGenCharts,
				bConvFormula, bOptimizeCS, csMaxEntry);
	}

	public void disposeRecalc() {
		if (recalcState != null) {
			recalcState.detachAll();
			recalcState = null;
		}
	}

	/*
	 * applies the pending recalc options and then discards them
	 */
	public void finishRecalc() throws SXException {
		// setRecalcOptions must be called first; after apply the options are discarded.
		recalcState.apply();
		this.disposeRecalc();
	}

	public void importCsv(ImportArea aggre, com.selnotia.tools.CharReader reader,
			boolean noFormat, boolean clearAll) throws SXException, IOException {
		char sepChar = '\t';
		char orgSepChar = this.book.separator;
		if (orgSepChar == 0) {
			//automatically select delimiter: tabs against commas

			int flag = 0;
			reader.reset();
			char ch = reader.read();
			// A zero char marks the end of input. A "\r\n" pair counts as one line break, as does
			// a lone '\r' or '\n'.
			while (ch != 0) {
				// parse rows
				while (ch != '\r' && ch != '\n') {
					if (ch == sepChar)
						flag++;
					if (ch == ',')
						flag--;
					ch = reader.read();
					if (ch == '\0')
						break;
				}
				if (ch == '\r' || ch == '\n') {
					// parse newline
					char oldch = ch;
					ch = reader.read();
					if (oldch == '\r' && ch == '\n') {
						ch = reader.read();
					}
				} else
					break;

			}
			if (flag < 0)
				sepChar = ',';
		} else {
			sepChar = orgSepChar;
		}

		reader.reset();

		// find area to draw imported rows
		int rowCount = 0, colCount = 1;

		char ch = reader.read();
		while (ch != 0) {
			// parse rows
			rowCount++;
			int nCells = 1;
			boolean quo = false;
			while (ch != '\r' && ch != '\n') {
				quo = (ch == '"') ? !quo : quo;
				if (ch == sepChar && !quo)
					nCells++;
				ch = reader.read();
				if (ch == 0)
					break;
			}
			if (nCells > colCount)
				colCount = nCells;

			if (ch == '\r' || ch == '\n') {
				// parse newline
				char oldch = ch;
				ch = reader.read();
				if (oldch == '\r' && ch == '\n') {
					ch = reader.read();
				}
			} else
				break;
		}
		// Example: 3 lines with at most 4 fields, starting at (5,2), give a last cell of (7,5).
		// Empty input leaves lastRow one below firstRow and returns before anything is cleared.
		aggre.setLastRow(aggre.getFirstRow() + rowCount - 1);
		aggre.setLastCol(aggre.getFirstCol() + colCount - 1);
		if (rowCount == 0)
			return;
		if (aggre.getLastRow() > 1073741823
				|| aggre.getLastCol() > 32767) {
			throwSXException((short) 28);
		}

		// A field may hold at most 32767 chars; reaching that limit throws error 25 before the
		// buffer could overflow.
		char[] buf = new char[32768];
		short[] ixfe = new short[1];
		clear(aggre.getFirstRow(), aggre.getFirstCol(), aggre.getLastRow(), aggre
				.getLastCol(), false, (short) 7,
				clearAll ? (short) 7 : (short) 6, noFormat);

		boolean finished = false;
		com.selnotia.util.TextBuffer part = this.getStringTable()
				.takeSpareText();
		final Workbook book = this.book;
		final int cellFlag = book.calcEngine
				.currentStamp();
		try {
			reader.reset();
			ensureRows(aggre.getLastRow());
			int posR = aggre.getFirstRow();
			ch = reader.read();
			while (ch != 0) {
				// parse rows
				RowData row = getOrCreateRow(posR);
				int posC = aggre.getFirstCol();
				while (ch != 0 && ch != '\r' && ch != '\n') {
					int readedChars = 0;
					boolean quo = false, quoMark = false;
					int quoCount = 0;
					// read one field; separators and line breaks inside quotes belong to the text
					while (true) {
						quoMark = (ch == '"');
						quo = quoMark ? !quo : quo;

						if (quoMark)
							quoCount++;
						else
							quoCount = 0;
						if (!quo && (ch == '\r' || ch == '\n'
								|| ch == sepChar))
							break;
						if (readedChars == 32767) {
							throwSXException((short) 25);
						}

						// Quotes that open or close a quoted section are dropped, and the second
						// quote of a doubled pair inside quotes is kept, so "a""b" is stored as
						// a"b.
						boolean ignore = (quo && quoCount == 1)
								|| (!quo && quoMark);
						if (!ignore)
							buf[readedChars++] = ch;

						ch = reader.read();
						if (ch == 0)
							break;
					}

					// An empty field leaves the cell as the earlier clear left it.
					if (readedChars != 0) {
						boolean isNumber = isNumericText(buf, readedChars);

						part.set(buf, 0, readedChars);
						// -1 means parseValue reported no number format; a reported format is
						// applied only when it differs from the cell's current one.
						ixfe[0] = -1;
						Cell cell;
						if (clearAll) {
							// With clearAll, a new cell is built directly from the row/column
							// style instead of going through getOrCreateCell.
							row.reserve(aggre.getLastCol());
							cell = new Cell(this, getStyleAt(posR, posC));
							cell.setStamp(cellFlag);
							// Text is kept when it is a leading-zero digit string, when the cell's
							// number format is of type 8, or when parsing fails.
							if (isNumber
									|| cell.format.numberFormat.getType() == 8
									|| !cell
											.parseValue(book.context, part,
													noFormat ? null : ixfe))
								cell.setText(part);
							row.setCell(posC, cell);
						} else {
							cell = getOrCreateCell(posR, posC, false,
									true, false);
							if (isNumber
									|| cell.format.numberFormat.getType() == 8
									|| !cell
											.parseValue(book.context, part,
													noFormat ? null : ixfe))
								cell.setText(part);
						}
						if (!noFormat && ixfe[0] >= 0) {
							com.selnotia.util.FormatPattern fmt = book
									.getFormatAt(ixfe[0]);
							if (fmt != cell.format.numberFormat) {
								applyNumberFormat(new CellRange(posR, posC), fmt);
							}
						}
					}
					if (ch == sepChar) {
						posC++;
						ch = reader.read();
					}

				}

				rowTable.rowUpdated(posR);
				if (ch == '\r' || ch == '\n') {
					// parse newline
					char oldch = ch;
					ch = reader.read();
					if (oldch == '\r' && ch == '\n') {
						ch = reader.read();
					}
					posR++;
				} else
					break;

			}
			finished = true;
		} finally {
			book.context.release(part);
			// On any exception the book is rolled back; the text buffer is always released.
			if (!finished)
				book.rollback();
		}
		super.shrink();
	}

	/** true for digit strings with a leading zero, which are imported as text */
	private boolean isNumericText(char[] buf, int readedChars) {
		boolean isNumber = false;
		if (readedChars > 1)
			isNumber = (buf[0] == '0');
		if (readedChars > 2 && (buf[1] == '.' || buf[1] == ','))
			isNumber = false;
		for (int i = 2; i < readedChars; i++) {
			if (buf[i] < '0' || buf[i] > '9')
				isNumber = false;
		}
		return isNumber;
	}

	public final com.selnotia.util.StringTable getStringTable() {
		return book.getStringTable();
	}

	void updateRows(int rowStart, int rowEnd) {
		// The end is clamped to the last existing row.
		if (rowEnd > getLastRowIndex())
			rowEnd = getLastRowIndex();
		int pos = rowStart;
		while (pos <= rowEnd) {
			rowTable.rowUpdated(pos++);
		}
		super.shrink();
	}

	/**
	 * merge sort of cell indices from src into dest, ordered by compareCells
	 */
	private void mergeSortIndices(int src[], int dest[], int low, int high) {
		int length = high - low;

		// Insertion sort on smallest arrays
		if (length < 7) {
			for (int i = low; i < high; i++)
				for (int j = i; j > low && compareCells(dest[j - 1], dest[j]) > 0; j--) {
					int t = dest[j];
					dest[j] = dest[j - 1];
					dest[j - 1] = t;
				}
			return;
		}

		// Recursively sort halves of dest into src
		int mid = (low + high) / 2;
		mergeSortIndices(dest, src, low, mid);
		mergeSortIndices(dest, src, mid, high);

		// If list is already sorted, just copy from src to dest. This is an
		// optimization that results in faster sorts for nearly ordered lists.
		if (compareCells(src[mid - 1], src[mid]) <= 0) {
			System.arraycopy(src, low, dest, low, length);
			return;
		}

		// Merge sorted halves (now in src) into dest
		int p = low, q = mid;
		for (int i = low; i < high; i++) {
			if (q < high && (p >= mid || compareCells(src[p], src[q]) > 0)) {
				dest[i] = src[q++];
			} else {
				dest[i] = src[p++];
			}
		}
	}

	void notifyModified() {
		// The book is not notified while suppressNotify is set.
		if (!suppressNotify)
			book.markModified();
	}

	void notifyFormulas() {
		if (!suppressNotify) {
			book.markFormulasChanged();
		}
	}

	void setDirtyFlag() {
		book.setFlag(32768);
	}

	void notifyRecalc() {
		if (!suppressNotify) {
			book.markRecalc();
		}
	}

	/** resolves the reference text to a single cell and stores its sheet, row and column */
	void setNamedTarget(String expr) throws SXException {
		ParsedReference tm = book.getCalcChain()
				.parseReference(expr, this, 0, 0, false, book.getStringTable().getParseOptions());
		// Only a single cell, or a one-by-one area, on a resolved sheet is accepted.
		if (!(tm.isCellRef() || (tm.isArea() && tm.getRowCount() == 1 && tm
				.getColCount() == 1))
				|| tm.getSheet() == null) {
			throwBadArgument();
		} else {
			activeSheet = tm.getSheet();
			targetRow = tm.getRow();
			targetCol = tm.getCol();
		}
	}

	void clearNamedTarget() {
		activeSheet = null;
	}

	public CellRange getMergedCell(int row, int col) {
		return (CellRange) regionIndex.find(row, col, RangeFragment.MERGED);
	}

	/** merges the given cell range */
	public void mergeRange(int row1, int col1, int row2, int col2,
			boolean refresh) {

		//don't do format adjustment if in full col/row range
		if (!((row2 - row1 == 1048575 || row2 - row1 == 1073741823
				|| col2 - col1 == 524287 || col2 - col1 == 255))) {
			for (int i = row1; i <= row2; i++) {
				for (int j = col1; j <= col2; j++) {
					Cell c = getCell(i, j);
					if (c == null)
						c = getOrCreateCell(i, j, false, true,
								false);
					c.format = book.cellStyles.toMerged(c.format, true);
				}
			}
		}
		new MergeRegion(this, row1, col1, row2, col2).apply(this,
				false);

		if (refresh)
			markDirtyRange(row1, col1, row2, col2, false, false);
	}

	public boolean hasMergedCells() {
		return hasMergedCellsIn(0, 0, 1073741823, 32767);
	}

	public boolean hasMergedCellsIn(int row1, int col1, int row2, int col2) {
		return regionIndex.findIn(row1, col1, row2, col2, RangeFragment.MERGED) != null;
	}

	public com.selnotia.draw.RangeTable.Cursor getMergedCellsInfo() {
		return regionIndex.listAll(RangeFragment.MERGED);
	}

	public com.selnotia.draw.RangeTable.Cursor getMergedCellsIn(int row1, int col1, int row2, int col2) {
		return regionIndex.listIn(RangeFragment.MERGED, row1, col1, row2, col2);
	}

	public com.selnotia.ss.links.LinkRecord addHyperlink(int row1, int col1, int row2, int col2, String cellRef, int linkType, String addr, boolean createCells, boolean refresh) throws SXException {
		RangeChecker.check(row1, col1, row2, col2);
		// Link types outside -1..5 are rejected. Types 3 and 4 also need a cellRef that resolves.
		if (linkType < -1 || linkType > 5)
			throw new IllegalArgumentException();
		if ((linkType == 3 || linkType == 4)
				&& com.selnotia.ss.links.LinkRecord.resolveTarget(cellRef) == null) {
			throw new SXException("InvalidArgument");
		}
		com.selnotia.ss.links.LinkRecord link = new com.selnotia.ss.links.LinkRecord(this, row1,
				col1, row2, col2, linkType, cellRef, addr);

		addLink(link, refresh);

		if (createCells)
			ensureCellArea(row1, col1, row2, col2);
		return link;
	}

	public com.selnotia.ss.links.LinkRecord addHyperlink(int row1, int col1, int row2, int col2, String cellRef, int linkType, String addr) throws SXException {
		return addHyperlink(row1, col1, row2, col2, cellRef, linkType, addr, true, false);
	}

	public int getHyperlinkCount() {
		return hyperlinks.size();
	}

	public com.selnotia.ss.links.LinkRecord getHyperlink(int index) {
		return (com.selnotia.ss.links.LinkRecord) hyperlinks.get(index);
	}

	public HyperLink[] getHyperlinks() {
		// Returns null, not an empty array, when the sheet has no links.
		HyperLink[] hl = null;
		int linkcount = this.getHyperlinkCount();
		if (linkcount > 0) {
			hl = new HyperLink[linkcount];
			for (int i = 0; i < linkcount; i++) {
				hl[i] = new HyperLink(this.getHyperlink(i));
			}
		}
		return hl;
	}

	public com.selnotia.ss.links.LinkArea getRangeOf(int row1, int col1, int row2, int col2) {
		return com.selnotia.ss.links.LinkArea.create(this, row1, col1, row2, col2);
	}

	public com.selnotia.ss.links.LinkArea getRangeOf(CellRange range) {
		return getRangeOf(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}

	private void removeHyperlinksIn(final boolean ignoreCoveredCell, final int row1, final int col1, final int row2, final int col2) {
		Iterator it = com.selnotia.tools.Filters.filter(hyperlinks.elements(), new com.selnotia.tools.Filters.Predicate() {
			public boolean accept(Object object) {
				return ((com.selnotia.ss.links.LinkRecord) object).getRange().intersects(row1, col1, row2, col2);
			}
		});
		CellRange unionRange = new CellRange(row1, col1, row2, col2);
		while (it.hasNext()) {
			com.selnotia.ss.links.LinkRecord link = (com.selnotia.ss.links.LinkRecord) it.next();
			removeLink(link);
			// The parts of each intersecting link outside the range are re-added as separate links
			// with createCells set. Without this option, the link's shape is removed as well.
			if (ignoreCoveredCell) {
				// re-add the parts of the link that lie outside the removed range
				RangeList rest = new RangeList(link.getRange());
				rest.subtract(unionRange);
				int spareRangeCount = rest.size();
				for (int i = 0; i < spareRangeCount; i++) {
					CellRange range = rest.get(i);
					try {
						addHyperlink(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), link.getTarget(), link.getType(), link.getAddress());
					} catch (SXException e) {
						// a part that cannot be re-added is dropped
					}
				}
			} else {
				link.getShape().remove(this, false);
			}
		}
	}

	public void removeHyperlinks(boolean ignoreCoveredCell, CellRange range) {
		removeHyperlinksIn(ignoreCoveredCell, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}

}

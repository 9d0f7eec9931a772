package com.selnotia.ss;
import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

/**
 * Internal implementation of the {@code Sheet} interface.
 */
public class WorksheetImpl extends com.selnotia.util.MutableObject implements Sheet {
	public CellRange selection;
	public com.selnotia.util.TextBuffer textBuffer;
	public com.selnotia.util.ComplexParser complexParser;
	public com.selnotia.font.ChartCollection charts;
	CellFormat[] cellRowRanges;
	CellFormat[] auxRecords;
	CellFormat[] backupRecords;
	int[] rowHeights;
	int[] colWidths;
	int rowCount;
	int colCount;
	public final Workbook book;
	int lastRowIndex;
	int lastColIndex;
	int sheetIndex;
	boolean dirty;
	private int cachedFlags;
	short defaultStyle;
	public short sheetType;
	String altName;
	public RangeInfoTable rowInfos;
	public RangeInfoTable colInfos;
	public RowData.RowIndex rowTable;
	public final FragmentIndex hiddenRows;

	public class SheetCopier extends com.selnotia.util.SharedConst {

		public final WorksheetImpl getSheet() {
			return WorksheetImpl.this;
		}

		@Override
		public Mutable createInstance(com.selnotia.util.CloneContext context) {
			return ((WorksheetImpl)getSheet().newInstance(context)).new SheetCopier(this, context);
		}

		@Override
		public void copyInto(Const other, com.selnotia.util.CloneContext context) {
			// A fresh CopyContext is built between the two sheets, and only the shallow flag is
			// carried over from the given context.
			CopyContext ctx = (CopyContext)context;
			SheetCopier source = (SheetCopier)other;
			CopyContext copy = new CopyContext(getSheet(), source.getSheet());
			if (ctx.isShallow()) {
				copy.setShallow();
			}
			getSheet().copy(((SheetCopier)other).getSheet(), copy);
		}

		@Override
		public int compare(Const other) {
			// Returns 0 only for the same instance and 1 otherwise, so it gives equality, not an
			// ordering.
			if (other != this)
				return 1;
			return 0;
		}

		SheetCopier() {}

		protected SheetCopier(SheetCopier source, com.selnotia.util.CloneContext context) {
			super(source, context);
		}

	}

	public static class RangeValidator {

		/**
		 * Erases the fragment's parts outside the cursor unless it already lies fully within it.
		 * Always returns true.
		 */
		protected boolean applyCopy(RangeFragment fragment, RangeFragment.FragmentCursor cursor) throws com.selnotia.util.XlsException {
			if (!fragment.liesWithin(cursor.startRow(), cursor.startCol(), cursor.endRow(), cursor.endCol()))
				fragment.erase(cursor);
			return true;
		}

	}

	private class ChangeNotifier extends RangeFragment.FragmentTask {

		@Override
		protected void flush() {
			// The size is read before super.flush, so the change event fires only when entries
			// were actually pending.
			boolean hadEntries = size() > 0;
			super.flush();
			if (hadEntries)
				WorksheetImpl.this.changeNotifier.fireChanged();
		}

	}

	public int activeCol;
	public byte[] rawData;

	/**
	 * Moves a block of cells by a row or column offset and updates every range fragment that touches it.
	 */
	private class ShiftOperation {

		private boolean empty;
		private int startRow;
		private int startCol;
		private int endRow;
		private int endCol;
		private int rowDelta;
		private int colDelta;
		private boolean insertMode;
		private boolean deleteMode;
		private boolean keepBlanks;
		private boolean clipRows;
		private int flagBits;
		private RangeFragment moveList;
		private RangeFragment shiftRightList;
		private RangeFragment shiftDownList;
		private RangeFragment copyList;
		private RangeFragment removeList;
		private RangeFragment spanList;
		private RangeFragment spanLeftList;
		private RangeFragment resizeList;
		private RangeFragment tailList;
		private RangeFragment.FragmentCursor cursor;
		private final RangeFragment.FragmentTask notifier;

		/**
		 * Valid only for insert or delete with exactly one non-zero delta. Both zero or both
		 * non-zero is an assertion failure.
		 */
		private ShiftDirection shiftKind() {
			if (!insertMode && !deleteMode)
				throw new AssertionError();
			if ((rowDelta != 0) == (colDelta != 0))
				throw new AssertionError();
			return rowDelta == 0 ? ShiftDirection.COLUMNS : ShiftDirection.ROWS;
		}

		private void releaseFragments() {
			if (moveList != null) {
				moveList.release();
				moveList = null;
			}
			if (shiftRightList != null) {
				shiftRightList.release();
				shiftRightList = null;
			}
			if (shiftDownList != null) {
				shiftDownList.release();
				shiftDownList = null;
			}
			if (copyList != null) {
				copyList.release();
				copyList = null;
			}
			if (removeList != null) {
				removeList.release();
				removeList = null;
			}
			if (spanList != null) {
				spanList.release();
				spanList = null;
			}
			if (spanLeftList != null) {
				spanLeftList.release();
				spanLeftList = null;
			}
			if (resizeList != null) {
				resizeList.release();
				resizeList = null;
			}
			if (tailList != null) {
				tailList.release();
				tailList = null;
			}
		}

		/**
		 * An emptied fragment is handed to the notifier rather than kept in any list.
		 */
		private void trimFragment(RangeFragment fragment) throws com.selnotia.util.XlsException {
			fragment.trim(cursor);
			if (fragment.isEmpty())
				notifier.add(fragment);
		}

		private void eraseFragment(RangeFragment fragment) throws com.selnotia.util.XlsException {
			fragment.erase(cursor);
			if (fragment.isEmpty())
				notifier.add(fragment);
		}

		void apply() throws com.selnotia.util.XlsException {
			if (empty)
				return;
			if (startRow > endRow || startCol > endCol)
				return;
			boolean rowsShift = rowDelta != 0;
			boolean colsShift = colDelta != 0;
			int origStartRow = startRow + 0;
			int origEndRow = endRow + 0;
			int origStartCol = startCol + 0;
			int origEndCol = endCol + 0;
			int movedStartRow = startRow + rowDelta;
			int movedEndRow = endRow + rowDelta;
			int movedStartCol = startCol + colDelta;
			int movedEndCol = endCol + colDelta;
			if (startRow < 0)
				startRow = 0;
			if (endRow > 1073741823)
				endRow = 1073741823;
			if (startCol < 0)
				startCol = 0;
			if (endCol > 32767)
				endCol = 32767;
			boolean completed = false;
			CellRange region = new CellRange(startRow, startCol, endRow, endCol);
			CellRange movedRegion = new CellRange(movedStartRow, movedStartCol, movedEndRow, movedEndCol);
			int sheetRows = getRowCount();
			// A block spanning all rows (0..1073741823) with a column shift, or all columns
			// (0..32767) with a row shift, counts as whole lines. Whole rows move as RowData
			// objects, and rowInfos/colInfos are moved too.
			boolean wholeColumns = (startRow == 0 && endRow == 1073741822 + 1) && colDelta != 0;
			boolean wholeRows = (startCol == 0 && endCol == 32767) && rowDelta != 0;
			try {
				// Anchors are saved against the pre-move coordinates before any offset. The
				// matching restores after the offsets (moveList, spanLeftList, tailList) depend on
				// this order.
				for (RangeFragment frag = tailList; frag != null; frag = frag.next()) {
					frag.saveAnchor(rowsShift, colsShift, rowDelta >= 0 ? startRow : startRow + rowDelta, colDelta >= 0 ? startCol : startCol + colDelta);
				}
				for (RangeFragment frag = spanLeftList; frag != null; frag = frag.next()) {
					if (frag.hasAnchor())
						frag.saveAnchor(rowsShift, colsShift, startRow + rowDelta, startCol + colDelta);
				}
				for (RangeFragment frag = moveList; frag != null; frag = frag.next()) {
					if (frag.hasAnchor() && ((rowsShift && !frag.isFullSpan(false)) || (colsShift && !frag.isFullSpan(true)))) {
						frag.saveAnchor(rowsShift, colsShift, startRow, startCol);
					}
				}
				// Target cells not covered by the source block are cleared before any cells move.
				// Otherwise stale content would survive where the block lands.
				CellRange[] regions = movedRegion.subtract(region);
				for (int idx = 0; idx < regions.length; idx++) {
					CellRange part = regions[idx];
					beginClear(part.firstRow(), part.firstCol(), part.lastRow(), part.lastCol(), part.kind(), (short)6, (short)7, false, false, true, false);
				}
				// Only rows that exist are moved. If the clamped region is empty, the cell loop is
				// skipped, but fragments are still updated.
				if (region.lastRow() >= sheetRows)
					region.setLastRow(sheetRows - 1);
				if (region.lastRow() >= region.firstRow()) { // rows to shift
					ensureRows(region.lastRow() + rowDelta);
					int rowStep = 1;
					int colStep = 1;
					// When a delta is positive, rows or columns are walked from the far end, so a
					// source cell is moved before anything lands on it. For example, rows 5..7
					// shifted down by 2 are handled as 7, 6, 5, so row 7 reaches 9 before row 5
					// overwrites 7.
					if (colDelta > 0) {
						region.reverseCols();
						colStep = -1;
					}
					if (rowDelta > 0) {
						region.reverseRows();
						rowStep = -1;
					}
					int row = region.firstRow();
					while (true) {
						RowData rowData = getRow(row);
						if (wholeRows) {
							setRow(row, (RowData)null);
							setRow(row + rowDelta, rowData);
						} else if (rowDelta == 0) {
							if (rowData != null) {
								rowData.moveCells(startCol, startCol + colDelta, endCol - startCol + 1);
								rowData.shrink();
							}
						} else {
							// endColumn stays -1 for a missing row and is capped at the row's last
							// column. When nothing lies in range, the target cells are cleared
							// instead of moved.
							int endColumn = -1;
							if (rowData != null) {
								endColumn = endCol;
								if (endColumn > rowData.lastColumn())
									endColumn = rowData.lastColumn();
							}
							if (endColumn >= startCol) {
								RowData targetRow = getOrCreateRow(row + rowDelta);
								targetRow.ensureColumns(endColumn + colDelta);
								int col = region.firstCol();
								int colEnd = region.lastCol();
								while (true) { // move the cells of the changed columns
									Cell cell = rowData.getCell(col);
									if (cell != null) {
										rowData.setCell(col, null);
										targetRow.setCell(col + colDelta, cell);
									} else {
										targetRow.clearCell(col + colDelta);
									}
									if (col == colEnd)
										break;
									col += colStep;
								}
							} else {
								RowData targetRow = getRow(row + rowDelta);
								if (targetRow != null) {
									targetRow.clearCells(startCol + colDelta, endCol - startCol + 1);
								}
							}
							// Both source and target rows are invalidated in the row index because
							// both changed.
							rowTable.invalidate(row);
							rowTable.invalidate(row + rowDelta);
						}
						if (row == region.lastRow()) {
							shrink();
							break;
						}
						row += rowStep;
					}
				}
				if (wholeRows)
					rowInfos.move(startRow + rowDelta, startRow, endRow - startRow + 1);
				if (wholeColumns)
					colInfos.move(startCol + colDelta, startCol, endCol - startCol + 1);
				region.set(startRow, startCol, endRow, endCol);
				// Insert copies the row or column in front of the block into every inserted line.
				// For example, inserting 3 rows at row 5 copies row 4 into rows 5..7. Nothing is
				// copied when the block starts at row or column 0.
				if (insertMode) {
					boolean needsAnchor = false;
					CellRange anchorRegion = new CellRange(startRow, startCol, endRow, endCol);
					CellRange anchorCopy = new CellRange(anchorRegion);
					if (rowDelta != 0) {
						if (startRow != 0) {
							anchorCopy.setRows(startRow - 1, startRow - 1);
							anchorRegion.setLastRow(startRow + rowDelta - 1);
							needsAnchor = true;
						}
					} else {
						if (startCol != 0) {
							anchorCopy.setCols(startCol - 1, startCol - 1);
							anchorRegion.setLastCol(startCol + colDelta - 1);
							needsAnchor = true;
						}
					}
					if (needsAnchor) {
						try { // copy the row or column in front of the inserted block
							copyRangeCommit(anchorRegion, WorksheetImpl.this, anchorCopy, null, (short)0, false, (short)4, false, true);
						} catch (com.selnotia.util.XlsException ex) {
							throw new com.selnotia.util.XlsRuntimeException(ex);
						}
						new ShiftNotifier(WorksheetImpl.this, anchorRegion, rowDelta != 0).run(false);
					}
				} else if (!deleteMode && dirty && clipRows) {
					// A plain move (neither insert nor delete) on a dirty sheet with clipRows
					// clears the vacated source area that the moved block does not cover.
					CellRange[] cleanRegions = region.subtract(movedRegion);
					for (int idx = 0; idx < cleanRegions.length; idx++) {
						CellRange part = cleanRegions[idx];
						beginClear(part.firstRow(), part.firstCol(), part.lastRow(), part.lastCol(), part.kind(), (short)0, (short)7, true, false, true, false);
					}
				}
				for (RangeFragment frag = moveList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, true);
					frag.offset(rowDelta, colDelta);
					if (frag.hasAnchor() && ((rowsShift && !frag.isFullSpan(false)) || (colsShift && !frag.isFullSpan(true)))) {
						frag.restoreAnchor(rowsShift, colsShift, movedStartRow, movedStartCol);
					}
					frag.register(WorksheetImpl.this, true);
				}
				for (RangeFragment frag = shiftRightList; frag != null; frag = frag.next()) {
					if (frag.isSplittable(shiftKind()))
						throw new AssertionError();
					frag.unregister(WorksheetImpl.this, true);
					if (deleteMode && colsShift ? frag.lastCol() < startCol : frag.lastRow() < startRow) {
						if (colsShift)
							frag.setLastCol(movedStartCol - 1);
						else
							frag.setLastRow(movedStartRow - 1);
					} else {
						frag.extend(rowDelta, colDelta);
					}
					frag.register(WorksheetImpl.this, true);
				}
				// shiftDownList and copyList are filled only for insert, so any entries otherwise
				// break that rule.
				if (shiftDownList != null && !insertMode)
					throw new AssertionError();
				for (RangeFragment frag = shiftDownList; frag != null; frag = frag.next()) {
					if ((colsShift ? frag.lastCol() != frag.firstCol() : frag.lastRow() != frag.firstRow()))
						throw new AssertionError();
					// Each single-row or single-column fragment is split once per inserted line,
					// with pieces at offsets delta..1. For example, delta 3 adds pieces at +3, +2
					// and +1.
					for (int idx = colsShift ? colDelta : rowDelta; idx > 0; idx--) {
						RangeFragment piece = frag.split(shiftKind(), false);
						piece.offset(colsShift ? 0 : idx, colsShift ? idx : 0);
						piece.register(WorksheetImpl.this, false);
					}
				}
				if (copyList != null && !insertMode)
					throw new AssertionError();
				for (RangeFragment frag = copyList; frag != null; frag = frag.next()) {
					if ((colsShift ? frag.lastCol() != frag.firstCol() : frag.lastRow() != frag.firstRow()))
						throw new AssertionError();
					if (frag.hasAnchor())
						throw new AssertionError();
					frag.offset(rowDelta, colDelta);
					// The fragment itself moves by the full delta, then pieces fill the gap behind
					// it. For example, rowDelta 2 moves a row-5 fragment to row 7 and adds pieces
					// at rows 5 and 6.
					for (int idx = colsShift ? -colDelta : -rowDelta; idx < 0; ++idx) {
						RangeFragment piece = frag.split(shiftKind(), true);
						piece.offset(colsShift ? 0 : idx, colsShift ? idx : 0);
						piece.register(WorksheetImpl.this, false);
					}
				}
				// Span fragments get a first edge of movedStart and a last edge of movedStart - 1,
				// which leaves them with zero extent along the shift axis.
				for (RangeFragment frag = spanList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, true);
					if (colsShift) {
						frag.setFirstCol(movedStartCol);
						frag.setLastCol(movedStartCol - 1);
					} else {
						frag.setFirstRow(movedStartRow);
						frag.setLastRow(movedStartRow - 1);
					}
					frag.register(WorksheetImpl.this, true);
				}
				for (RangeFragment frag = spanLeftList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, true);
					if (colsShift)
						frag.setFirstCol(movedStartCol);
					else
						frag.setFirstRow(movedStartRow);
					if (frag.hasAnchor())
						frag.restoreAnchor(rowsShift, colsShift, movedStartRow, movedStartCol);
					frag.register(WorksheetImpl.this, true);
				}
				for (RangeFragment frag = resizeList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, true);
					frag.offset(rowDelta, colDelta);
					if (colsShift)
						frag.setFirstCol(movedStartCol);
					else
						frag.setFirstRow(movedStartRow);
					frag.register(WorksheetImpl.this, true);
				}
				for (RangeFragment frag = tailList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, true);
					frag.restoreAnchor(rowsShift, colsShift, movedStartRow, movedStartCol);
					frag.register(WorksheetImpl.this, true);
				}
				for (RangeFragment frag = removeList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, false);
				}
				// The bit set in the flags sent to the workbook is 128 for insert and 1 for
				// delete, combined with the caller's flagBits.
				if (keepBlanks && (rowDelta | colDelta) != 0) {
					notifyWorkbook(book, sheetIndex, origStartRow, origStartCol, sheetIndex, origEndRow, origEndCol, book, sheetIndex,
							origStartRow + rowDelta, origStartCol + colDelta, sheetIndex, origEndRow + rowDelta, origEndCol + colDelta,
							(insertMode ? 128 : 0) | (deleteMode ? 1 : 0) | flagBits, true);
				}
				completed = true;
			} finally {
				notifier.flush();
				if (!completed) {
					detachAll();
					book.rollback();
				}
			}
			// Whole-line moves need a full layout update. Otherwise, only the rows of the old and
			// moved regions are marked dirty.
			if (wholeRows | wholeColumns)
				updateLayout(false, true);
			else {
				markDirtyCells(region.firstRow(), region.lastRow(), false, true);
				region.offset(rowDelta, colDelta);
				region.normalize();
				markDirtyCells(region.firstRow(), region.lastRow(), false, true);
			}
			notifyFormulas();
			book.calculator.update();
			book.endChange();
		}

		void detachAll() {
			FragmentIndex.releaseChain(moveList);
			FragmentIndex.releaseChain(shiftRightList);
			FragmentIndex.releaseChain(shiftDownList);
			FragmentIndex.releaseChain(copyList);
			FragmentIndex.releaseChain(removeList);
			FragmentIndex.releaseChain(spanList);
			FragmentIndex.releaseChain(spanLeftList);
			FragmentIndex.releaseChain(resizeList);
			FragmentIndex.releaseChain(tailList);
			cursor = null;
		}

		ShiftOperation(int startRow, int startCol, int endRow, int endCol, int rowDelta, int colDelta, boolean insertMode, boolean deleteMode,
				boolean keepBlanks, boolean clipRows, int flagBits) throws com.selnotia.util.XlsException {
			this.notifier = new ChangeNotifier();
			// Zero deltas mark the operation empty. The remaining fields keep their defaults, and
			// apply returns at once.
			this.empty = rowDelta == 0 && colDelta == 0;
			if (empty)
				return;
			this.startRow = startRow;
			this.startCol = startCol;
			this.endRow = endRow;
			this.endCol = endCol;
			this.rowDelta = rowDelta;
			this.colDelta = colDelta;
			this.insertMode = insertMode;
			this.deleteMode = deleteMode;
			this.keepBlanks = keepBlanks;
			this.clipRows = clipRows;
			this.flagBits = flagBits;
			int guard = 0;
			// Bit 16 forces fragments starting at the insert edge to grow or copy. Bit 32 turns
			// off the growsAtStart path and instead lets fragments ending just before the block
			// grow or copy.
			boolean flag16 = (flagBits & 16) != 0;
			boolean flag32 = (flagBits & 32) != 0;
			boolean colsShift = colDelta != 0;
			if (startRow < 0)
				startRow = 0;
			if (endRow > 1073741823)
				endRow = 1073741823;
			if (startCol < 0)
				startCol = 0;
			if (endCol > 32767)
				endCol = 32767;
			if (startRow <= endRow && startCol <= endCol) {
				int movedStartRow = startRow + rowDelta;
				int movedEndRow = endRow + rowDelta;
				int movedStartCol = startCol + colDelta;
				int movedEndCol = endCol + colDelta;
				CellRange region = new CellRange(startRow, startCol, endRow, endCol);
				CellRange movedRegion = new CellRange(movedStartRow, movedStartCol, movedEndRow, movedEndCol);
				cursor = RangeFragment.FragmentCursor.create(WorksheetImpl.this, startRow, startCol, endRow, endCol, WorksheetImpl.this, movedStartRow,
						movedStartCol, insertMode, deleteMode);
				// Classification repeats until notifier.drain reports nothing more for the two
				// regions. Each pass first releases every list, so no fragment is linked twice
				// across passes.
				do {
					releaseFragments();
					// The query covers both the old and moved regions, so fragments the shift
					// would overwrite are classified too.
					com.selnotia.font.RangeTree.Cursor iter = hiddenRows.query(null, region, movedRegion);
					while (iter.hasNext()) {
						RangeFragment fragment = (RangeFragment)iter.next();
						// A fragment can lie in the old block, the moved block, both, or neither.
						// Each case goes to a different list or is trimmed or erased on the spot.
						boolean inOld = fragment.liesWithin(startRow, startCol, endRow, endCol);
						boolean inMoved = fragment.liesWithin(movedStartRow, movedStartCol, movedEndRow, movedEndCol);
						if (insertMode) {
							if (inOld || inMoved) {
								if (fragment.liesWithin(startRow, startCol, colsShift ? movedEndRow : 1073741823, colsShift ? 32767 : movedEndCol)) {
									boolean shiftFlag = !flag32 && fragment.growsAtStart(colsShift);
									boolean anyFlag = flag16 || shiftFlag;
									boolean sameEdge = colsShift ? fragment.firstCol() == startCol : fragment.firstRow() == startRow;
									if (sameEdge && anyFlag && fragment.isSplittable(shiftKind())) {
										fragment.markCopied(cursor);
										fragment.link(copyList);
										copyList = fragment;
									} else if (sameEdge && anyFlag && fragment.canGrowAtStart(colsShift)) {
										fragment.markResized(cursor);
										fragment.link(shiftRightList);
										shiftRightList = fragment;
									} else if (fragment.canMove()) {
										fragment.markMoved(cursor);
										fragment.link(moveList);
										moveList = fragment;
									} else if (fragment.hasAnchor()) {
										fragment.link(tailList);
										tailList = fragment;
									}
								}
							} else if (colsShift ? fragment.firstCol() >= startCol : fragment.firstRow() >= startRow) {
								trimFragment(fragment);
							} else if (colsShift ? fragment.firstCol() < startCol && fragment.firstRow() >= startRow && fragment.lastRow() <= endRow
									: fragment.firstRow() < startRow && fragment.firstCol() >= startCol && fragment.lastCol() <= endCol) {
								if (fragment.isFullSpan(colsShift)) {
									if (fragment.isEmpty())
										notifier.add(fragment);
									else {
										fragment.markResized(cursor);
										fragment.link(shiftRightList);
										shiftRightList = fragment;
									}
								} else {
									eraseFragment(fragment);
									if (fragment.hasAnchor()) {
										fragment.link(tailList);
										tailList = fragment;
									}
								}
							} else {
								eraseFragment(fragment);
							}
							// This rejects an insert that would push a moved or grown fragment
							// past the sheet limit. For example, colDelta 10 with lastCol 32760
							// fails, since 32767 - 10 = 32757 < 32760.
							if ((moveList == fragment || shiftRightList == fragment)
									&& (colsShift ? 32767 - colDelta < fragment.lastCol() : 1073741823 - rowDelta < fragment.lastRow()))
								throw new com.selnotia.util.XlsException("InsertShiftOffWorkbook");
						} else if (deleteMode) {
							if (inOld || inMoved) {
								if (inOld) {
									if (fragment.canMove()) {
										fragment.markMoved(cursor);
										fragment.link(moveList);
										moveList = fragment;
									} else if (fragment.hasAnchor()) {
										fragment.link(tailList);
										tailList = fragment;
									}
								} else {
									if (colsShift ? fragment.lastCol() >= startCol : fragment.lastRow() >= startRow) {
										if (fragment.isFullSpan(colsShift)) {
											fragment.markResized(cursor);
											fragment.markMoved(cursor);
											fragment.link(resizeList);
											resizeList = fragment;
										} else if (!fragment.hasAnchor())
											eraseFragment(fragment);
										else if (fragment.canMove()) {
											fragment.markMoved(cursor);
											fragment.link(spanLeftList);
											spanLeftList = fragment;
										} else {
											fragment.link(tailList);
											tailList = fragment;
										}
									} else if (fragment.isSplittable(shiftKind())) {
										fragment.markRemoved(cursor);
										fragment.link(removeList);
										removeList = fragment;
									} else if (fragment.hasKind((short)7)) {
										fragment.markRemoved(cursor);
										fragment.link(removeList);
										removeList = fragment;
									} else if (fragment.isFullSpan(colsShift)) {
										fragment.markMoved(cursor);
										fragment.markResized(cursor);
										fragment.link(spanList);
										spanList = fragment;
									} else if (fragment.canMove()) {
										fragment.markMoved(cursor);
										fragment.link(spanLeftList);
										spanLeftList = fragment;
									} else if (fragment.hasAnchor()) {
										fragment.link(tailList);
										tailList = fragment;
									}
								}
							} else if (colsShift ? fragment.firstCol() >= movedStartCol : fragment.firstRow() >= movedStartRow) {
								trimFragment(fragment);
							} else if (colsShift ? fragment.firstCol() < movedStartCol && fragment.firstRow() >= movedStartRow && fragment.lastRow() <= movedEndRow
									: fragment.firstRow() < movedStartRow && fragment.firstCol() >= movedStartCol && fragment.lastCol() <= movedEndCol) {
								if (fragment.isFullSpan(colsShift)) {
									fragment.markResized(cursor);
									fragment.link(shiftRightList);
									shiftRightList = fragment;
								} else {
									eraseFragment(fragment);
									if (fragment.hasAnchor()) {
										fragment.link(tailList);
										tailList = fragment;
									}
								}
							} else {
								eraseFragment(fragment);
							}
						} else if (inOld) {
							if (!fragment.isFixed() && fragment.canMove()) {
								fragment.markMoved(cursor);
								fragment.link(moveList);
								moveList = fragment;
							}
						} else if (inMoved) {
							if (!fragment.isFixed() && fragment.hasKind((short)7)) {
								fragment.markRemoved(cursor);
								fragment.link(removeList);
								removeList = fragment;
							}
						} else {
							eraseFragment(fragment);
						}
					}
					iter.close();
					// Only fragments touching the single row or column just before the block are
					// considered here.
					if (insertMode) { // fragments ending right before the inserted block
						iter = colsShift ? hiddenRows.query(null, startRow, startCol - 1, endRow, startCol - 1)
								: hiddenRows.query(null, startRow - 1, startCol, startRow - 1, endCol);
						while (iter.hasNext()) {
							RangeFragment fragment = (RangeFragment)iter.next();
							if (colsShift ? fragment.liesWithin(startRow, 0, endRow, startCol - 1) : fragment.liesWithin(0, startCol, startRow - 1, endCol)) {
								boolean shiftFlag = !flag16 && fragment.growsAtEnd(colsShift);
								if (flag32 || shiftFlag) {
									if (fragment.isSplittable(shiftKind())) {
										fragment.markCopied(cursor);
										fragment.link(shiftDownList);
										shiftDownList = fragment;
									} else if (fragment.canGrowAtEnd(colsShift)) {
										fragment.markResized(cursor);
										fragment.link(shiftRightList);
										shiftRightList = fragment;
									}
								}
							}
						}
						iter.close();
					}
				} while (notifier.drain(region, movedRegion));
				guard = 1;
				if (guard == 0) {
					detachAll();
				}
				return;
			}
			if (guard == 0) {
				detachAll();
			}
		}

	}

}

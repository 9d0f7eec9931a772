package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.common.AreaIndex;
import com.selnotia.common.ChartList;
import com.selnotia.core.ShapeNode;
import com.selnotia.core.SheetModel;
import com.selnotia.events.DrawingEvent;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.Const;
import com.selnotia.util.CopyScope;
import com.selnotia.util.Copyable;
import com.selnotia.util.DrawingHolder;
import com.selnotia.util.Mutable;
import com.selnotia.util.SheetBase;
import com.selnotia.util.SpreadsheetException;
import com.selnotia.util.TextBuffer;

public class WorksheetImpl extends SheetBase implements Sheet {
	private SheetState sheetState;
	public final Workbook book;
	// models
	private final RangeUpdate eventsModel;
	int freezeRows, freezeCols;

	public CellRange selection;
	public TextBuffer textBuffer;
	public ComplexParser colInfo;
	public ChartList charts;
	CellFormat[] cellRowRanges;
	CellFormat[] auxRecords;
	CellFormat[] backupRecords;
	int backupRecordsLen;
	int backupRowsLen;

	int sparklineLen;
	int[] rowHeights;
	int[] colWidths;
	int rowCount;
	short[] cellFlags;
	public short sheetType;
	public LayoutTable rowInfos, colInfos;
	public RowData.RowListener rowTable;

	private CellRange cachedRange;
	private CellRange destRange;

	public final FragmentIndex copyPaste;
	private int activeCol;

	boolean dirty;
	int dirtyCount;
	short defaultFlags;
	public final ConditionalBlock.BlockList conditionalBlocks;
	private DrawingHolder drawingMain, drawingOverlay;
	PageSetup pageSetup;
	public Integer minCol;
	private byte[] rawBytes;

	public int lastRowIndex;

	public class SheetCopier extends Copyable {

		protected SheetCopier(SheetCopier m, CopyScope map) {
			super(m, map);
		}

		SheetCopier() {
		}

		final public WorksheetImpl getSheet() {
			return WorksheetImpl.this;
		}

		@Override
		public Mutable createInstance(CopyScope map) {
			return ((WorksheetImpl) getSheet().newInstance(map)).new SheetCopier(this, map);
		}

		@Override
		public void copyInto(Const src, CopyScope map) {
			CopyContext ctx = (CopyContext) map;
			SheetCopier source = (SheetCopier) src;
			// Builds a fresh context from target and source sheets and takes only the external
			// flag from the passed scope.
			final CopyContext copy = new CopyContext(getSheet(), source.getSheet());
			if (ctx.isExternal()) {
				copy.setExternal();
			}
			getSheet().copy(((SheetCopier) src).getSheet(), copy);
		}

		@Override
		public int compare(Const o) {
			// Returns 0 only for the same instance and 1 otherwise, so it gives no ordering.
			return o == this ? 0 : 1;
		}
	}

	public static class FragmentApplier {
		protected boolean apply(RangeFragment fragment, RangeFragment.FragmentCursor cursor) throws SpreadsheetException {
			// Fragments lying wholly inside the cursor bounds are left untouched; the result is
			// always true.
			if (!fragment.isInside(cursor.getRow1(), cursor.getCol1(), cursor.getRow2(), cursor.getCol2())) {
				fragment.apply(cursor);
			}
			return true;
		}
	}

	/**
	 * Clears or reformats a block of cells and keeps the range fragments over it up to date.
	 */
	private class ClearTask {
		int startRow, startCol, endRow, endCol;
		boolean clearRows;
		boolean updateLines;
		short flags;
		short mode;
		boolean skipSpecial;
		private final RangeFragment.FragmentTask task;
		boolean notifyFragments;
		RangeFragment head;
		RangeFragment.FragmentCursor cursor;

		ClearTask(int startRow, int startCol, int endRow, int endCol, boolean clearRows, short flags, short mode, boolean updateLines, boolean notifyFragments, boolean skip, boolean sort) throws SpreadsheetException {
			task = new ChangeNotifier();
			this.startRow = startRow;
			this.startCol = startCol;
			this.endRow = endRow;
			this.endCol = endCol;
			this.clearRows = clearRows;
			this.flags = flags;
			this.mode = mode;
			this.updateLines = updateLines;
			this.notifyFragments = notifyFragments;
			this.skipSpecial = skip;
			// Mode 1 also sets bit 0x4000 in this task's copy of the flags; checkLocked below
			// still receives the flags exactly as passed in.
			if (mode == 1) {
				this.flags |= 0x4000;
			}
			boolean rangeMoveError = false;

			if (notifyFragments) {
				cursor = RangeFragment.FragmentCursor.create(mode, WorksheetImpl.this, startRow, startCol, endRow, endCol);
				// Repeats the scan until the notifier reports nothing pending. The kept list is
				// dropped at the start of each pass, so only the last pass's list survives.
				do {
					if (head != null) {
						head.dispose();
						head = null;
					}
					for (AreaIndex.AreaIterator it = copyPaste.find(null, startRow, startCol, endRow, endCol); it.hasNext(); ) {
						RangeFragment fragment = (RangeFragment) it.next();
						if (skip && fragment.getKind() == RangeFragment.KIND_SPECIAL) {
							continue;
						}
						// Fragments lying wholly inside the block are kept on the head list and
						// updated after the format change. Fragments that only overlap the block
						// are applied to the cursor at once.
						if (fragment.isInside(startRow, startCol, endRow, endCol)) {
							// In sort mode only sortable fragments are kept, and they do not store
							// the cursor. Otherwise a fragment must support this mode and is
							// stored before it is kept.
							if (sort) {
								if (!fragment.isSortable()) continue;
							} else {
								if (!fragment.hasMode(mode)) {
									continue;
								} else {
									fragment.store(cursor);
								}
							}
							// save fragment in list
							fragment.setNext(head);
							head = fragment;
						} else {
							applyToCell(fragment);
						}
					}
					it.close();
				}
				while (task.processPending(startRow, startCol, endRow, endCol));
			}

			checkLocked(startRow, startCol, endRow, endCol, flags);

			if (rangeMoveError) {
				release();
			}
		}

		private void applyToCell(RangeFragment fragment) throws SpreadsheetException {
			fragment.apply(cursor);
			// Only fragments that ask for notification are queued; the queue drives the repeat of
			// the scan in the constructor.
			if (notifyFragments && fragment.needsNotify()) {
				task.add(fragment);
			}
		}

		void applyFormat() {
			// Rows past the last row index are not walked, whatever endRow is.
			int limit = endRow;
			if (limit > getLastRowIndex()) {
				limit = getLastRowIndex();
			}
			boolean rowMax = false;
			boolean colMax = false;
			final boolean PRESERVE = (mode & 1) != 0;
			CellFormat base;
			// With skipSpecial set on a dirty sheet, the cells get a style derived from the active
			// one, not the active style itself. That also keeps the fast clear below from being
			// taken when updateLines is set.
			if (skipSpecial && dirty) {
				base = book.cellStyles.derive(book.getActiveStyle());
			} else {
				base = book.getActiveStyle();
			}
			if (PRESERVE) {
				// A range from row 0 to 1073741823 sets the column formats directly; any other row
				// span leaves colMax set so the per-run fill below does the work.
				if ((startRow == 0) && (endRow == 1073741823)) {
					colInfos.setFormat(startCol, endCol, base);
				} else {
					colMax = true;
				}
				// Likewise a range from column 0 to 32767 sets the row formats; any other column
				// span leaves rowMax set.
				if ((startCol == 0) && (endCol == 32767)) {
					rowInfos.setFormat(startRow, endRow, base);
				} else {
					rowMax = true;
				}
			}
			int calc = book.calcEngine.begin();
			RowData row;
			Cell cell;
			int cTo;
			// loop rows
			for (int r = startRow; r <= limit; r++) {
				if (clearRows) {
					clearRow(r);
				} else {
					if ((row = rowTable.getRow(r)) != null) {

						// Both low mode bits set, with the plain active style or without line
						// updates: the whole column span is dropped in one call instead of cell by
						// cell.
						if (((mode & 3) == 3) && ((base == book.getActiveStyle()) || !updateLines)) {
							row.clearCells(startCol, endCol - startCol + 1);
						} else {
							// The cell loop stops at the row's last used column, so for a row
							// whose last column is 5 and endCol 100, only columns startCol..5 are
							// visited.
							cTo = row.getLastCol();
							if (cTo > endCol) {
								cTo = endCol;
							}
							for (int c = startCol; c <= cTo; c++) {
								if ((cell = row.cells[c]) != null) {
									cell.setCalcId(calc);
									if ((mode & 1) != 0) {
										cell.setFormat(base);
									} else {
										CellFormat old = cell.getFormat();
										// A cell whose format already equals the base is removed
										// rather than kept as a duplicate.
										if (old == base) {
											// remove duplicates
											row.removeCell(c);
										} else {
											// check for shared
											if (cell.isShared()) {
												// A shared cell is swapped for a new cell with the
												// old format, so resetting it does not touch the
												// shared instance.
												row.removeCell(c);
												row.setCell(c, cell = new Cell(WorksheetImpl.this, old));
											} else {
												cell.reset();
											}
										}
									}
									cell.setModified(false);
								}
							}
						}
						rowTable.rowChanged(r);
					}
				}
			}
			if (updateLines) {
				if (rowMax) {
					LineInfo li;
					int crt = startRow, step;
					// Walks the row layout run by run and fills only runs whose format differs
					// from the base. Example: rows 3..10 against runs 0..5 (other format) and
					// 6..20 (base) fill rows 3..5 and then jump past 10.
					for (; crt <= endRow; ) {
						li = getRowInfo(crt);

						if (li.getFormat() != base) {
							cTo = li.getEnd();
							if (cTo > endRow) {
								cTo = endRow;
							}
							// The next run starts after the clamped end, so the loop stops once
							// endRow is passed.
							step = cTo + 1;
							fillRange(crt, startCol, cTo, endCol, base);
						} else {
							step = li.getEnd() + 1;
						}
						crt = step;
					}
				}
				if (colMax) {
					LineInfo li;
					int crt = startCol, step;
					for (; crt <= endCol; ) {
						li = getColInfo(crt);
						if (li.getFormat() != base) {
							cTo = li.getEnd();
							if (cTo > endCol) {
								cTo = endCol;
							}
							step = cTo + 1;
							fillRange(startRow, crt, endRow, cTo, base);
						} else {
							step = li.getEnd() + 1;
						}
						crt = step;
					}
				}
			}
			// Runs after all cells are changed, so the kept fragments see the final state.
			RangeFragment crt = head;
			while (crt != null) {
				crt.update(WorksheetImpl.this, false);
				crt = crt.getNext();
			}
			// Clearing the notifier fires the conditional-format change event only if fragments
			// were queued.
			task.clear();
			shrink();
			// Closes the calc pass opened before the row loop; every cell touched above was
			// stamped with its id.
			book.calcEngine.end();
			notifyFormulas();
			book.refresh();
			markDirtyCells(startRow, endRow, false, true);
		}

		void release() {
			FragmentIndex.disposeAll(head);
			cursor = null;
		}
	}

	private class ChangeNotifier extends RangeFragment.FragmentTask {
		@Override
		protected void clear() {
			// Size is read before the base clear, which empties the queue.
			boolean notify = size() > 0;
			super.clear();
			if (notify) {
				conditionalBlocks.fireChanged();
			}
		}
	}

	public final SheetModel getModel() {
		return eventsModel;
	}

	public static WorksheetImpl fromHolder(SheetModel o) {
		return ((RangeUpdate) o).getSheet();
	}

	public static byte getMaxItems() {
		return 64;
	}

	/**
	 * @see Sheet
	 */
	public void addColPageBreak(int col) {
		pageSetup.getColBreaks().add(col);
	}

	public RowAccessor addGRObject(short type, double left, double top, double right, double bottom) throws SpreadsheetException {
		if (!RowAccessor.isSupportedType(type)) {
			throw new SpreadsheetException((short) 37);
		}
		ObjectBounds ab = new ObjectBounds();
		ab.setBounds(left, top, right, bottom);
		ShapeNode picture;
		switch (type) {
			case 0:
				// The type passed in and the object kind given to the drawing differ; the switch
				// maps one to the other.
				picture = getDrawingMain().addObject((short) 2, ab);
				break;
			case 1:
				picture = getDrawingMain().addObject((short) 0, ab);
				break;
			case 2:
				picture = getDrawingMain().addObject((short) 1, ab);
				break;
			case 4:
				picture = getDrawingMain().addObjectVariant((short) 5, ab);
				break;
			case 5:
				picture = getDrawingMain().addObject((short) 3, ab);
				break;
			case 7:
				picture = getDrawingMain().addDefault(ab);
				break;
			// Types that pass the support check but have no case here still fail.
			default:
				throw new SpreadsheetException("Unsupported");
		}
		return picture.shape.getIndex();
	}

	/**
	 * @see Sheet
	 */
	public void addRowPageBreak(int row) {
		pageSetup.getRowBreaks().add(row);
	}

	/**
	 * @see Sheet
	 */
	public void clearRange(int startRow, int startCol, int endRow, int endCol, short type) throws SpreadsheetException {
		clear(startRow, startCol, endRow, endCol, false, (short) 0, type, true);
	}

	/**
	 * @see Sheet
	 */
	public void copyDataFromArray(int startRow, int startCol, int endRow, int endCol, double[][] data) throws SpreadsheetException {
		// The data array is read relative to the start corner: cell (startRow, startCol) takes
		// data[0][0]. It needs endRow - startRow + 1 rows, each with endCol - startCol + 1 values.
		ensureRows(endRow);
		for (int row, col, r = startRow; r <= endRow; r++) {
			getOrCreateRow(row = r).ensureColumns(endCol);
			for (col = startCol; col <= endCol; col++) {
				setNumber(row, col, data[row - startRow][col - startCol]);
			}
		}
	}

	/**
	 * @see Sheet
	 */
	public void copyDataToArray(int startRow, int startCol, int endRow, int endCol, double[][] data) throws SpreadsheetException {
		for (int row = startRow, col; row <= endRow; row++) {
			for (col = startCol; col <= endCol; col++) {
				data[row - startRow][col - startCol] = getCellNumber(row, col, true);
			}
		}
	}

	/**
	 * @see Sheet
	 */
	public void copyRange(int startRow, int startCol, int endRow, int endCol, Sheet source, int sourceRow, int sourceCol, int sourceEndRow, int sourceEndCol, short type) throws SpreadsheetException {
		try {
			// destRange holds the source bounds and cachedRange the target bounds. Both are fields
			// reused on every call.
			destRange.setBounds(sourceRow, sourceCol, sourceEndRow, sourceEndCol);

			cachedRange.setBounds(startRow, startCol, endRow, endCol);
			copyRange(cachedRange, source, destRange, null, (short) 0, false, type, false);
		} catch (RuntimeException x) {
			// Runtime failures during the copy reach the caller as SpreadsheetException.
			throw new SpreadsheetException(x);
		}
	}

	/**
	 * @see Sheet
	 */
	public RangeView getActiveRange() {
		// Overwrites the selection field with the used bounds, and the returned view is built on
		// that same object.
		getUsedBounds(selection);
		return new RangeView(selection, this);
	}

	/**
	 * @see Sheet
	 */
	public RangeView getArrayFormulaRange(int row, int col) {
		RangeView view = null;
		Cell cell = getCell(row, col);
		if (cell != null) {
			CellValue rec = cell.getAux();
			if (rec != null && rec.isArrayFormula()) {
				view = new RangeView(rec.getRow1(), rec.getCol1(), rec.getRow2(), rec.getCol2(), this);
			}
		}
		return view;
	}

	/**
	 * @see Sheet
	 */
	public WorkbookLike getBook() {
		return book;
	}

	/**
	 * @see Sheet
	 */
	public int getColOutlineLevel(int col) {
		return colInfos.getOutlineLevel(col);
	}

	/**
	 * @see Sheet
	 */
	public short getColOutlineType(int col) {
		return colInfos.getOutlineType(col);
	}

	/**
	 * @see Sheet
	 */
	public int getColWidth(int col) {
		return colInfos.getWidth(col);
	}

	/**
	 * @see Sheet
	 */
	public ConditionalRule[] getConditionalFormats(int row, int col) {
		return getConditionalFormats(new CellRange[]{new CellRange(row, col)});
	}

	/**
	 * @see Sheet
	 */
	public ConditionalRule[] getConditionalFormats(CellRange[] ranges) {
		int fmtIndex = -1;
		for (int k, i = 0; i < ranges.length; i++) {
			CellRange rng = ranges[i];
			k = findFormatIndex(rng.getRow1(), rng.getCol1(), rng.getRow2(), rng.getCol2());
			// A -1 result for one range is skipped, so a mix of unformatted ranges and one block
			// still returns that block's rules.
			if (k == -2) {
				fmtIndex = -2;
				break;
			} else if (k != -1) {
				if (fmtIndex == -1) {
					fmtIndex = k;
				} else {
					if (k != fmtIndex) {
						fmtIndex = -2;
						break;
					}
				}
			}
		}
		if (fmtIndex >= 0) {
			ConditionalBlock fmt = getFormatSet(fmtIndex);
			return fmt.getRules(getBook().getFormulaContext());
		} else {
			if (fmtIndex == -1) {
				// no conditional format applies
				return new ConditionalRule[]{};
			} else {
				// Ranges that disagree get a single placeholder rule of type 0 and operator 0
				// instead of a merged list.
				ConditionalRule r = new ConditionalRule(this);
				r.setType((short) 0);
				r.setOperator((short) 0);
				return new ConditionalRule[]{r};
			}
		}
	}

	/**
	 * Returns the index of the single block holding the whole area, -1 when none applies, -2 when ambiguous.
	 */
	public int findFormatIndex(int startRow, int startCol, int endRow, int endCol) {
		int index = -1;
		// Blocks are scanned from the last one. The result is -1 when no range touches the area.
		// It is the block index when exactly one range touches it and holds both corners. It is -2
		// when a second block touches it, or when a touching range misses a corner.
		for (int i = getFormatSetCount(); i-- > 0; ) {
			ConditionalBlock c = getFormatSet(i);
			if (!c.covers(startRow, startCol, endRow, endCol)) {
				continue;
			}
			for (int j = c.getRangeCount(); j-- > 0; ) {
				CellRange r = c.getRange(j);
				if (!r.covers(startRow, startCol, endRow, endCol)) {
					continue;
				}
				if (index == -1 && r.contains(startRow, startCol) && r.contains(endRow, endCol)) {
					index = i;
					// Only the first matching range of a block counts; a later block that also
					// touches the area makes the result -2.
					break;
				} else {
					return -2;
				}
			}

		}
		return index;
	}

	public void addFormatSet(ConditionalBlock c) {
		conditionalBlocks.add((Object) c);
	}

	public ConditionalBlock getFormatSet(int index) {
		return conditionalBlocks.get(index);
	}

	public ConditionalBlock findFormatSet(CellRange r) {
		ConditionalBlock set;

		for (int i = 0, n = getFormatSetCount(); i < n; i++) {
			set = getFormatSet(i);
			if (set.matches(r)) {
				return set;
			}
		}
		return null;
	}

	public ConditionalBlock findFormatSetCovering(CellRange r) {
		ConditionalBlock set;
		for (int i = 0, n = getFormatSetCount(); i < n; i++) {
			set = getFormatSet(i);
			if (set.findRange(r) != null) {
				return set;
			}
		}
		return null;
	}

	public int getFormatSetCount() {
		return conditionalBlocks.size();
	}

	void removeFormatRanges(ConditionalBlock cf, boolean label) {
		for (int i = cf.getRangeCount(); i-- > 0; ) {
			CellRange rng = cf.getArea(i);
			markCellsDirty(rng.getRow1(), rng.getRow2(), false, false, label);
		}
	}

	/**
	 * @see Sheet
	 */
	public void setConditionalFormats(ConditionalRule[] rules, CellRange[] ranges) {
		// Old conditional formats over the ranges are removed before the new block is applied.
		clearRangesFormats(ranges);
		setFormatSet(rules, ranges);
	}

	/**
	 * @see Sheet
	 */
	public void setConditionalFormats(ConditionalRule[] rules, int row, int col) {
		setConditionalFormats(rules, new CellRange[]{new CellRange(row, col)});
	}

	public void setFormatSet(ConditionalRule[] rules, CellRange[] ranges) {

		// Null or empty rules, or null ranges, leave the blocks unchanged.
		if (rules == null || rules.length == 0 || ranges == null) {
			return;
		}

		ConditionalBlock cc = null;
		// find if any similar ConditionalBlock already exists
		for (int i = 0, n = getFormatSetCount(); i < n; i++) {
			ConditionalBlock set = getFormatSet(i);
			if (set.hasRules(rules)) {
				cc = set;
				break;
			}
		}
		if (cc == null) {
			cc = ConditionalBlock.create(this);
			for (int i = 0; i < rules.length; i++) {
				cc.addRule(rules[i]);
			}
			conditionalBlocks.add((Object) cc);
		}
		ClipboardSink b = new ClipboardSink();
		for (int i = 0; i < ranges.length; i++) {
			b.add(ranges[i]);
		}
		cc.addRanges(b);
	}

	public void addFormatSetForRanges(ConditionalRule[] rules, CellRange[] ranges) {

		if (rules == null || rules.length == 0 || ranges == null) {
			return;
		}

		ConditionalBlock cc;
		// Unlike setFormatSet, this always adds a new block, even when one with the same rules
		// exists.
		cc = ConditionalBlock.create(this);
		for (int i = 0; i < rules.length; i++) {
			cc.addRule(rules[i]);
		}
		conditionalBlocks.add((Object) cc);
		ClipboardSink b = new ClipboardSink();
		for (int i = 0; i < ranges.length; i++) {
			b.add(ranges[i]);
		}
		cc.addRanges(b);
	}

	public void removeFormatSet(ConditionalBlock c) {
		conditionalBlocks.remove(c);
	}

	public void clearRangesFormats(CellRange[] ranges) {

		for (int i = 0; i < ranges.length; i++) {
			clearRangeFormats(ranges[i]);
		}
	}

	public void clearRangeFormats(CellRange r) {
		clearFormatsInRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
	}

	public void clearFormatsInRange(int startRow, int startCol, int endRow, int endCol) {
		markDirtyCells(startRow, endRow, false, true);
		ConditionalBlock c;
		for (int n = getFormatSetCount() - 1; n >= 0; n--) {
			c = getFormatSet(n);
			if (c.covers(startRow, startCol, endRow, endCol)) {
				c.removeArea(startRow, startCol, endRow, endCol);
			}
		}
	}

	/**
	 * @see Sheet
	 */
	public void setColWidthAuto(int startRow, int startCol, int endRow, int endCol, boolean asRange) throws SpreadsheetException {
		// The first listener that handles the request ends the loop. If none handles it, nothing
		// changes.
		for (int i = 0, n = book.getListenerCount(); i < n; i++) {
			if (book.getListener(i).setColWidthAuto(this, startRow, startCol, endRow, endCol, asRange)) {
				return;
			}
		}
	}

	public void autoFitRange(int startRow, int startCol, int endRow, int endCol, boolean asRange) throws SpreadsheetException {
		for (int i = 0, n = book.getListenerCount(); i < n; i++) {
			if (book.getListener(i).autoFit(this, startRow, startCol, endRow, endCol, asRange)) {
				return;
			}
		}
	}

	/**
	 * @see Sheet
	 */
	public int getDefaultColWidth() {
		return colInfos.getDefaultSize();
	}

	/**
	 * @see Sheet
	 */
	public int getDefaultRowHeight() {
		return rowInfos.getDefaultSize();
	}

	/**
	 * @see Sheet
	 */
	public StyleRef getDrawing() {
		return getDrawingMain();
	}

	public final StyleRef getDrawingMain() {
		return (StyleRef) drawingMain.get();
	}

	public final StyleRef getDrawingOverlay() {
		return (StyleRef) drawingOverlay.get();
	}

	/**
	 * @see Sheet
	 */
	public boolean hasDrawing() {
		return drawingMain.isPresent();
	}

	public boolean hasOverlayDrawing() {
		return drawingOverlay.isPresent();
	}

	public void setDrawing(StyleRef drawings, DrawingEvent event) {
		drawingMain.set(drawings);
	}

	public final void clearDrawings() {
		drawingMain.reset();
		drawingOverlay.reset();
	}

	public class CellRule {
		private CellRule() {

		}

		public void setPageNumber(int page) {
			minCol = page;
		}

		public void setColInfoAt(int index) {
			colInfos.moveTo(index, false);
			LineInfo info = colInfos.getCurrent();
			info.update(index, info.value, info.getOptions());
		}

		public void setRowInfoAt(int index) {
			rowInfos.position = index;
			LineInfo info = rowInfos.getCurrent();
			info.update(index, info.value, info.getOptions());
		}


		public void setRowDefaultFlag(boolean set) {
			rowInfos.defaultFlag = set;
		}

		public void setColAttributes(int from, int to, boolean hidden, boolean outlined, int level, CellFormat base, int width, boolean custom, boolean asDefault) {
			book.touch(false);
			colInfos.setAttributes(from, to, hidden, outlined, level, base, width, custom, asDefault, false);
		}

		public void setRowAttributes(int from, int to, boolean hidden, boolean outlined, int level, CellFormat base, int height, boolean custom, boolean asDefault) {
			book.touch(false);
			rowInfos.setAttributes(from, to, hidden, outlined, level, base, height, custom, asDefault, false);
		}

		public boolean isOption1() {
			// Each option is stored inverted in its own bit of dirtyCount: a clear bit reads as
			// true, so a zero dirtyCount reads every option as true.
			return (dirtyCount & 0x1) == 0;
		}

		public void setOption1(boolean flag) {
			if (flag) {
				dirtyCount &= ~1;
			} else {
				dirtyCount |= 1;
			}
		}

		public boolean isOption2() {
			return (dirtyCount & 2) == 0;
		}

		public void setOption2(boolean flag) {
			if (flag) {
				dirtyCount &= ~2;
			} else {
				dirtyCount |= 2;
			}
		}

		public boolean isOption3() {
			return (dirtyCount & 0x1000) == 0;
		}

		public void setOption3(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x1000;
			} else {
				dirtyCount |= 0x1000;
			}
		}

		public boolean isOption4() {
			return (dirtyCount & 0x100) == 0;
		}

		public void setOption4(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x100;
			} else {
				dirtyCount |= 0x100;
			}
		}

		public boolean isOption5() {
			return (dirtyCount & 0x200) == 0;
		}

		public void setOption5(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x200;
			} else {
				dirtyCount |= 0x200;
			}
		}

		public boolean isOption6() {
			return (dirtyCount & 4) == 0;
		}

		public void setOption6(boolean flag) {
			if (flag) {
				dirtyCount &= ~4;
			} else {
				dirtyCount |= 4;
			}
		}

		public boolean isOption7() {
			return (dirtyCount & 8) == 0;
		}

		public void setOption7(boolean flag) {
			if (flag) {
				dirtyCount &= ~8;
			} else {
				dirtyCount |= 8;
			}
		}

		public boolean isOption8() {
			return (dirtyCount & 0x10) == 0;
		}

		public void setOption8(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x10;
			} else {
				dirtyCount |= 0x10;
			}
		}

		public boolean isOption9() {
			return (dirtyCount & 0x20) == 0;
		}

		public void setOption9(boolean flag) {
			if (flag) {
				dirtyCount &= ~32;
			} else {
				dirtyCount |= 32;
			}
		}

		public boolean isOption10() {
			return (dirtyCount & 0x80) == 0;
		}

		public void setOption10(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x80;
			} else {
				dirtyCount |= 0x80;
			}
		}

		public boolean isOption11() {
			return (dirtyCount & 0x40) == 0;
		}

		public void setOption11(boolean flag) {
			if (flag) {
				dirtyCount &= ~64;
			} else {
				dirtyCount |= 64;
			}
		}

		public boolean isOption12() {
			return (dirtyCount & 0x2000) == 0;
		}

		public void setOption12(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x2000;
			} else {
				dirtyCount |= 0x2000;
			}
		}

		public boolean isOption13() {
			return (dirtyCount & 0x400) == 0;
		}

		public void setOption13(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x400;
			} else {
				dirtyCount |= 0x400;
			}
		}

		public boolean isOption14() {
			return (dirtyCount & 0x4000) == 0;
		}

		public void setOption14(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x4000;
			} else {
				dirtyCount |= 0x4000;
			}
		}

		public boolean isDirty() {
			return dirty;
		}

		public void setDirty(boolean flag) {
			dirty = flag;
		}

		public boolean isOption15() {
			return (dirtyCount & 0x800) == 0;
		}

		public void setOption15(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x800;
			} else {
				dirtyCount |= 0x800;
			}
		}

		public short getDefaultFlags() {
			return defaultFlags;
		}

		public void setDefaultFlags(short flags) {
			defaultFlags = flags;
		}

		public boolean isChartSheet() {
			return WorksheetImpl.this.isChartSheet();
		}

		public boolean isRowFlag() {
			return rowInfos.hasCustomFlag();
		}

		public void setRowFlag(boolean flag) {
			rowInfos.customFlag = flag;
		}

		public boolean isColFlag() {
			return colInfos.hasCustomFlag();
		}

		public void setColFlag(boolean flag) {
			colInfos.customFlag = flag;
		}


	}

}

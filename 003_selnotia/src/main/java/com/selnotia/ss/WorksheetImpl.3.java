package com.selnotia.ss;
import com.selnotia.Sheet;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

/**
 * Implementation of Worksheet class.
 */

public class WorksheetImpl extends com.selnotia.util.CopyableObject implements Sheet
{

	CellFormat[] cellRowRanges;

	CellFormat[] backupRecords;

	private Cell cellFactory;

	private CellRange cachedRange;

	private CellRange destRange;

	public final Workbook book;

	public LayoutTable rowInfos;

	int colIndex;

	public LayoutTable colInfos;

	int defaultColWidth;

	int colOffset;

	int rowOffset;

	int cachedRowIndex;

	int[] rowHeights;

	int[] colWidths;

	int rowCount;

	public boolean active;

	boolean dirty;

	CellFormat[] auxRecords;

	public ComplexParser colInfo;

	public short defaultFlags;

	private int cachedFlags;

	/** Fragment task that notifies the sheet's listeners once pending fragments are done. */
	private class ChangeNotifier extends RangeFragment.FragmentTask
	{
		// Notifies listeners if fragments were pending
		@Override
		protected void complete()
		{
			// The count is read before super.complete(), so listeners are notified only if
			// fragments were pending on entry.
			boolean needUpdate = size() > 0;
			super.complete();
			if (needUpdate)
			{
				changeNotifier.fireChanged();
			}
		}
	}

	// inner class to copy cells
	private class CellLink {
		CellRange source;
		Sheet sourceSheet;
		CellRange target;
		Sheet targetSheet;
		short options;
		boolean autoFill;
		short mode;
		boolean keepSource;
		boolean keepDest;

		private final boolean valuesOnly;

		private final boolean keepCondFormat;
		private final RangeFragment.FragmentTask notifier;
		RangeFragment topList;
		RangeFragment midList;
		RangeFragment bottomList;
		RangeFragment.FragmentCursor copyRef;

		/**
		 * Unlinks each chain before dropping it, so a fragment is never left chained from an
		 * earlier pass.
		 */
		private void clearRefs() {
			if (topList != null) {
				topList.clearChain();
				topList = null;
			}
			if (midList != null) {
				midList.clearChain();
				midList = null;
			}
			if (bottomList != null) {
				bottomList.clearChain();
				bottomList = null;
			}
		}
		/**
		 * Relocates a fragment to the copy reference and queues it if it changed.
		 */
		private void applyToCell(RangeFragment frag) throws com.selnotia.util.SheetException {
			frag.relocate(copyRef);
			if (frag.isChanged()) {
				notifier.register(frag);
			}
		}

		/**
		 * Checks that an overlapping paste on the same sheet is aligned and splits no array formula.
		 */
		private void checkOverlap() throws com.selnotia.util.SheetException {
			// Checks only same-sheet pastes whose ranges intersect. A block of a different size
			// must be offset by a whole number of blocks. With 2 read rows at row 10, writing from
			// row 12 passes but writing from row 13 throws, since (13-10)%2 is 1. A misalignment
			// in either rows or columns throws.
			if (sourceSheet == WorksheetImpl.this && target.intersects(source)) {
				if ((target.getColumnCount() != source.getColumnCount() || target.getRowCount() != source.getRowCount())
						&& ((source.getFirstRow() - target.getFirstRow()) % target.getRowCount() != 0
								|| (source.getFirstColumn() - target.getFirstColumn()) % target.getColumnCount() != 0)) {
					throw new com.selnotia.util.SheetException("CopyPasteOverlap");
				}
				if (hasArrayFormulaInRange(target.getFirstRow(), target.getFirstColumn(), target.getLastRow(),
						target.getLastColumn())) {
					throw new com.selnotia.util.SheetException("PartialArrayFormula");
				}
			}
		}

		/**
		 * Pastes the cells, fragments and row/column layout of {@code target} on the source sheet into
		 * {@code source} on this sheet.
		 * @throws com.selnotia.util.SheetException
		 */
		private void copyRange2() throws com.selnotia.util.SheetException {

			WorksheetImpl srcBook = (WorksheetImpl) sourceSheet;
			WorksheetImpl destBook = (WorksheetImpl) targetSheet;

			com.selnotia.font.SharedStyle sharedStyle;
			boolean clearFormats = false;
			boolean dirtyFlag = false;
			Cell source_cell = null;
			Cell cell = null;
			Cell cell2 = null;

			// Bit 1 implies bit 2, so a paste with bit 1 set always copies values too.
			boolean hasFormat = (mode & 1) != 0;
			if (hasFormat) {
				mode |= 2;
			}
			boolean formulasFlag = (mode & 2) != 0;
			boolean formatFlag = (mode & 4) != 0;
			CopyContext context = new CopyContext(WorksheetImpl.this, srcBook);
			int calcMode = book.calcEngine.getGeneration();

			if (hasFormat) {
				if (context.isCrossWorkbook()) {
					srcBook.book.getCalcChain().invalidate();
				}
			}
			// A single destination cell with auto-fill grows to the size of the read block. Rows
			// are capped at 1073741823 and columns at 32767. For example, first row 5 and 3 read
			// rows give last row 7.
			if (source.getRowCount() == 1 && source.getColumnCount() == 1 && autoFill) {
				// a single destination cell grows to the size of the copied range
				int minValue = source.getFirstRow() + target.getRowCount() - 1;
				if (minValue > 1073741823) {
					minValue = 1073741823;
				}
				source.setLastRow(minValue);
				minValue = source.getFirstColumn() + target.getColumnCount() - 1;
				if (minValue > 32767) {
					minValue = 32767;
				}
				source.setLastColumn(minValue);
			}

			int rows = source.getRowCount();
			int cols = source.getColumnCount();
			int rowCount = target.getRowCount();
			int colCount = target.getColumnCount();

			RowData rw;
			RangeFragment fm;
			CellFormat style;
			CellFormat oldStyle;

			destRange.set(target);
			cachedRange.set(source);

			// 1. copy the fragments into every repetition of the copied block
			for (int f1 = source.getFirstRow(); f1 <= source.getLastRow(); f1 += target.getRowCount()) {
				for (int c1 = source.getFirstColumn(); c1 <= source.getLastColumn(); c1 += target.getColumnCount()) {
					context.begin();
					fm = midList;
					while (fm != null) {
						fm.copy(context, f1 - target.getFirstRow(), c1 - target.getFirstColumn())
								.addTo(WorksheetImpl.this, false);
						fm = fm.next();
					}
					context.end();
				}

			}
			// 2. move the fragments that cover both ranges
			fm = bottomList;
			while (fm != null) {
				fm.copy(context, source.getFirstRow() - target.getFirstRow(),
						source.getFirstColumn() - target.getFirstColumn()).addTo(WorksheetImpl.this, false);
				fm.removeFrom(srcBook, false);
				fm = fm.next();
			}

			fm = topList;
			while (fm != null) {
				fm.removeFrom(WorksheetImpl.this, false);
				fm = fm.next();
			}

			resetCache();
			updateExtent();
			markDirtyCells(source.getFirstRow(), source.getLastRow(), false, true);
			int targetCount = rows;
			// skip rows beyond the used area of both sheets
			if (targetCount == rowCount) {
				int min = Math.min(target.getLastRow() - srcBook.getLastRowIndex(), source.getLastRow()
						- WorksheetImpl.this.getLastRowIndex());
				if (min > targetCount) {
					targetCount = 0;
				} else if (min > 0) {
					targetCount -= min;
				}
			}
			if (targetCount > 0) {
				ensureRowCount(source.getFirstRow() + targetCount - 1, true);
			}
			CalcChain calcNode = book.getCalcChain();

			// iterate backwards when the ranges overlap on this sheet
			boolean reverseRow = sourceSheet == WorksheetImpl.this
					&& source.getFirstRow() <= target.getLastRow() && source.getLastRow() >= target.getLastRow();
			int rindex = reverseRow ? targetCount - 1 : 0;
			int rindexLimit = reverseRow ? -1 : targetCount;

			byte rindexMod = (byte) (reverseRow ? -1 : 1);

			for (; rindex != rindexLimit; rindex += rindexMod) {
				// The modulo wraps back into the read block for tiled pastes, so 2 read rows feed
				// written rows 0,1,0,1...
				rw = srcBook.getRow(target.getFirstRow() + rindex % rowCount);
				int rowNum = source.getFirstRow() + rindex;
				RowData row = WorksheetImpl.this.getOrCreateRow(rowNum);

				int colColumns = cols;
				if (colColumns == colCount) {
					// Uses rw.size()-1 and row.size()-1 as each row's last column to trim trailing
					// columns. This follows the same rule as the row trim.
					int min = Math.min(target.getLastColumn() - ((rw == null ? 0 : rw.size()) - 1),
							source.getLastColumn() - (row.size() - 1));
					if (min > colColumns) {
						colColumns = 0;
					} else if (min > 0) {
						colColumns -= min;
					}
				}
				if (colColumns > 0) {
					// row.cells is indexed directly below, so it must first be grown to the last
					// written column.
					row.ensureSize(source.getFirstColumn() + colColumns - 1, true);
				}

				// Same reasoning as the row direction: when written columns run right over the
				// read columns, walk right to left so no read column is overwritten first.
				boolean reverseColumn = sourceSheet == WorksheetImpl.this
						&& source.getFirstColumn() <= target.getLastColumn()
						&& source.getLastColumn() >= target.getLastColumn();
				int cindex = reverseColumn ? colColumns - 1 : 0;
				int cindexLimit = reverseColumn ? -1 : colColumns;
				byte cindexMod = (byte) (reverseColumn ? -1 : 1);

				for (; cindex != cindexLimit; cindex += cindexMod) {
					// 3. it is easier to locate source cell directly
					int index = target.getFirstColumn() + cindex % colCount;
					source_cell = rw == null ? null : rw.getCell(index);

					int targetCol = source.getFirstColumn() + cindex;
					cell = row.cells[targetCol];
					oldStyle = cell == null ? book.getActiveStyle() : cell.getFormat();
					style = oldStyle;
					sharedStyle = null;
					boolean prohibit = valuesOnly;
					if (formatFlag) {
						style = srcBook.book.getActiveStyle();

						if (source_cell != null) {
							style = source_cell.getFormat();
							if (formulasFlag) {
								sharedStyle = source_cell.getSharedStyle();
							}
						}
						if (context.mapsStyles()) {
							style = (CellFormat) style.mapTo(context);
						}
						if (prohibit) {
							style = book.cellStyles.resolve(style, false);
						}
						if (dirty && keepCondFormat) {
							style = book.cellStyles.resolve(style);
						}
					}
					boolean isSourceFormula = source_cell != null && source_cell.isFormula();
					boolean isTargetFormula = cell != null && cell.isFormula();

					boolean isSourceMerged = source_cell != null && source_cell.isMerged();
					boolean isTargetMerged = cell != null && cell.isMerged();

					// Overwriting a formula cell with bit 1 set forces a recalculation at the end.
					dirtyFlag |= isTargetFormula & hasFormat;
					boolean targetFormula;
					boolean targetMerge;
					if (hasFormat) {
						targetFormula = isSourceFormula;
						targetMerge = false;
					} else if (formulasFlag) {
						targetFormula = false;
						targetMerge = false;
					} else {
						targetFormula = isTargetFormula;
						targetMerge = isTargetMerged;
					}
					if ((hasFormat && isSourceFormula)
							|| (hasFormat && isSourceMerged)
							|| (isTargetFormula != targetFormula)
							|| (isTargetMerged != targetMerge)
							|| (formatFlag && oldStyle != style)
							|| (formulasFlag && source_cell != null && source_cell.hasValue())) {
						// An existing cell is reused only when its formula and merged kind already
						// match the required kind. Otherwise a new cell of the required kind
						// replaces it, keeping the old value unless values are being copied.
						if (cell != null && isTargetFormula == targetFormula
								&& isTargetMerged == targetMerge) {
							if (hasFormat && isSourceFormula) {
								cell.setFormula(findMergeArea(rowNum, targetCol, source_cell, context));
							} else if (hasFormat && isSourceMerged
									&& isTargetMerged) {
								// the merged target cell is left as it is
							}
							if (formatFlag) {
								cell.setFormat(style);
							}
							if (formulasFlag) {
								if (source_cell != null) {
									cell.copyValue(source_cell);
									if (sharedStyle != null) {
										cell.setSharedStyle(sharedStyle, context);
									}
								} else {
									cell.clearValue();
								}
							}
						} else {
							if (targetFormula) {
								cell2 = calcNode.createFormulaCell(
										WorksheetImpl.this, formatFlag ? style : oldStyle, rowNum, targetCol,
												findMergeArea(rowNum, targetCol, source_cell, context));
							} else {
								cell2 = new Cell(WorksheetImpl.this, formatFlag ? style : oldStyle);
							}

							if (formulasFlag) {
								 if (source_cell != null) {
									 cell2.copyValue(source_cell);
									 if (sharedStyle != null) {
										 cell2.setSharedStyle(sharedStyle, context);
									 }
								 }
							} else if (cell != null) {
								// keep the old value
								cell2.copyFrom((com.selnotia.util.ValueHolder) cell);
							}
							cell = row.cells[targetCol] = cell2;
						}

						// Every removal from row.cells is reported to the calc engine with
						// onCellRemoved. A cell left with no value, no attachment and the default
						// style is removed.
						if (cell != null) {
							cell.setGeneration(calcMode);
							// drop cells that hold nothing but the default style
							if (!cell.hasValue() && !cell.hasAttachment() && cell.getFormat() == book.getActiveStyle()) {
								row.cells[targetCol] = null;
								book.calcEngine.onCellRemoved();
							}
						}
					} else if (cell != null) {
						if (source_cell == null) {
							// With all three mode bits set, a destination cell with no source cell
							// is removed entirely.
							if (mode == 7) {
								row.cells[targetCol] = null;
								book.calcEngine.onCellRemoved();
								continue;
							} else if (formatFlag) {
								cell.setFormat(book.getActiveStyle());
							}
						}
						if (formulasFlag && cell.hasValue()) {
							cell.clearValue();
							cell.setGeneration(calcMode);
						}
						boolean isDefaultStyle = !cell.hasValue() && cell.getFormat() == book.getActiveStyle();
						// With bit 1 set, a formula or merged cell is replaced by a plain Cell
						// holding its value, unless it is empty and default-styled.
						if (cell.isFormula()) {
							if (hasFormat) {
								if (isDefaultStyle) {
									row.cells[targetCol] = null;
									book.calcEngine.onCellRemoved();
									continue;
								}
								Cell dup = new Cell(WorksheetImpl.this, cell.getFormat());
								dup.copyFrom((com.selnotia.util.ValueHolder) cell);
								row.cells[targetCol] = dup;
								dup.setGeneration(calcMode);
							} else {
								cell.setGeneration(calcMode);
							}
						} else if (cell.isMerged()) {
							if (hasFormat) {
								if (isDefaultStyle) {
									row.cells[targetCol] = null;
									book.calcEngine.onCellRemoved();
									continue;
								}
								Cell dup = new Cell(WorksheetImpl.this, cell.getFormat());
								dup.copyFrom((com.selnotia.util.ValueHolder) cell);
								row.cells[targetCol] = dup;
								dup.setGeneration(calcMode);
							} else {
								cell.setGeneration(calcMode);
							}
						} else if (isDefaultStyle) {
							row.cells[targetCol] = null;
							book.calcEngine.onCellRemoved();
						}
					}
					if (hasFormat && formulasFlag && formatFlag) {
						if (source_cell != null && source_cell.isFlagged() && cell != null) {
							cell.setFlagged(true);
						}
					}
				}
				rowTable.rowChanged(rowNum);
			}
			shrink();
			int c = 0;
			// sync row heights and column widths
			if (target.isFullRows() && source.isFullRows()) {
				if (formatFlag) {
					rowInfos.copyFrom(source.getFirstRow(), source.getRowCount(), target
							.getFirstRow(), target.getRowCount(), srcBook.rowInfos, valuesOnly, context);
				}
				c++;
			}
			if (target.isFullColumns() && source.isFullColumns()) {
				if (formatFlag) {
					colInfos.copyFrom(source.getFirstColumn(), source.getColumnCount(), target
							.getFirstColumn(), target.getColumnCount(), srcBook.colInfos, valuesOnly, context);
				}
				c++;
			}
			if (c != 0) {
				updateLayout(false, true);
			}
			if (formulasFlag || hasFormat) {
				boolean enabled = destBook != null || keepSource || valuesOnly;
				WorksheetImpl linkedBook = destBook == null ? srcBook : destBook;
			}
			boolean sel5 = true;
			notifier.complete();
			if (!sel5) {
				book.refreshAll();
			}
			updateExtent();
			if (dirtyFlag) {
				book.recalculate();
			}
		}
		void release() {
			FragmentIndex.release(topList);
			FragmentIndex.release(midList);
			FragmentIndex.release(bottomList);
			copyRef = null;
		}

		/**
		 * Collects the fragments touched by the paste; can cross books.
		 * @throws com.selnotia.util.SheetException
		 *             if the ranges overlap unaligned or the destination is locked.
		 */
		CellLink(CellRange range, Sheet fromSheet, CellRange toRange, Sheet toSheet, short options, boolean flag,
				short itValue, boolean autoSync, boolean valuesonly, boolean keepCondFormat)
				throws com.selnotia.util.SheetException {
			this.notifier = new ChangeNotifier();
			// The written range is copied because copyRange2 widens its last row and column on
			// auto-fill. The read range is kept by reference and never changed.
			this.source = new CellRange(range);
			this.sourceSheet = fromSheet;
			this.target = toRange;
			this.targetSheet = toSheet;
			this.options = options;
			this.autoFill = flag;
			this.mode = itValue;
			this.keepSource = autoSync;
			this.valuesOnly = valuesonly;
			this.keepCondFormat = keepCondFormat;
			if (this.mode == 4) {
				this.options |= 0x4000;
			}
			boolean flag2 = false;
			checkOverlap();
			checkLocked(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range
					.getLastColumn(), options);

			WorksheetImpl fromBook = (WorksheetImpl) fromSheet;
			short haveProps = 0;
			if ((mode & 4) != 0) {
				haveProps |= 0x0001;
				// If the written range is exactly one merged area, bit 4 of mode and bit 1 of
				// haveProps are cleared, so formats are not pasted.
				if (toRange.isSingleCell()) {
					// check merged cell at target for copy / paste merged cell
					Cell headCell1 = getCell(range.getFirstRow(), range.getFirstColumn());
					Cell endCell1 = getCell(range.getLastRow(), range
							.getLastColumn());
					if (headCell1 != null && endCell1 != null) {

						if (headCell1.format.merged && endCell1.format.merged) {
							com.selnotia.font.AreaIndex.Cursor ie = getMergedCellsIn(range.getFirstRow(), range
									.getFirstColumn(), range.getLastRow(), range.getLastColumn());
							ColumnInfo mergedCell = (ColumnInfo) (ie
									.current());
							// the destination is exactly one merged area: formats are not pasted
							if (mergedCell != null) {
								if (mergedCell.matches(range)) {
									mode = (short) (mode & 0xfffb);
									haveProps = (short) (haveProps & 0xfffe);
								}
							}
							ie.close();
						}
					}
				}
			}

			if ((mode & 3) != 0) {
				haveProps |= 0x0002;
				haveProps |= 0x0004;
			}
			// With valuesOnly no fragments are collected. The three lists stay null and the
			// fragment steps of copyRange2 do nothing.
			if (!valuesonly) {
				// 1. get new reference first
				copyRef = RangeFragment.FragmentCursor.create(mode, fromBook, toRange.getFirstRow(),
						toRange.getFirstColumn(), toRange.getLastRow(), toRange.getLastColumn(), WorksheetImpl.this,
						range.getFirstRow(), range.getFirstColumn(), keepSource);
				// Each pass rebuilds all three lists from scratch. The collection repeats while
				// the notifier reports that a retry is needed.
				do {
					// reset old references
					clearRefs();
					com.selnotia.font.AreaIndex.Cursor dc = hiddenRows.query(null, toRange, range);
					// On the same sheet, a fragment that only partly overlaps either range is
					// relocated. One wholly inside the read range goes to midList, and to
					// bottomList if it is also wholly inside the written range. One only inside
					// the written range goes to topList. Prepending reverses the query order.
					if (fromBook == WorksheetImpl.this) {
						while (dc.hasNext()) {
							RangeFragment fm = (RangeFragment) dc.next();
							boolean targetHit = fm.isInside(toRange.getFirstRow(), toRange
									.getFirstColumn(), toRange.getLastRow(), toRange.getLastColumn());
							boolean sourceHit = fm.isInside(range.getFirstRow(), range
									.getFirstColumn(), range.getLastRow(), range.getLastColumn());
							if ((!targetHit && fm.overlaps(toRange.getFirstRow(),
									toRange.getFirstColumn(), toRange.getLastRow(), toRange.getLastColumn()))
									|| (!sourceHit && fm.overlaps(range.getFirstRow(),
											range.getFirstColumn(), range.getLastRow(), range.getLastColumn()))) {
								applyToCell(fm);
							}
							if (fm.isMoved()) {
								continue;
							}
							boolean candidate = targetHit && fm.acceptsMode(mode);
							boolean candidate2 = fm.acceptsProps(haveProps)
									&& sourceHit;
							if (candidate) {
								fm.setSourceCursor(copyRef);
								if (candidate2) {
									fm.setTargetCursor(copyRef);
									fm.setNext(bottomList);
									bottomList = fm;
								} else {
									fm.setNext(midList);
									midList = fm;
								}
							} else if (candidate2) {
								fm.setTargetCursor(copyRef);
								fm.setNext(topList);
								topList = fm;
							}

						}
						dc.close();
					} else { // crossed books
						// Across books, source fragments inside the read range are copied; with
						// keepSource only linkable ones are copied and linked. Source fragments
						// outside the read range are relocated.
						dc = fromBook.hiddenRows.query(null, toRange);
						while (dc.hasNext()) {
							RangeFragment fps = (RangeFragment) dc.next();
							if (fps.isInside(toRange.getFirstRow(), toRange.getFirstColumn(), toRange
									.getLastRow(), toRange.getLastColumn())) {
								if (fps.isMoved()) {
									continue;
								}
								if (fps.acceptsMode(mode)) {
									if (this.keepSource) {
										if (!fps.isLinkable()) {
											continue;
										}
									}
									fps.setSourceCursor(copyRef);
									if (this.keepSource) {
										fps.linkCursor(copyRef);
									}
									fps.setNext(midList);
									midList = fps;
								}
							} else {
								applyToCell(fps);
							}
						}
						dc.close();

						// This sheet's fragments inside the written range are removed when they
						// accept the pasted properties. Others are relocated unless keepDest is
						// set.
						dc = hiddenRows.query(null, range);
						while (dc.hasNext()) {
							RangeFragment fps = (RangeFragment) dc.next();
							if (!fps.isMoved() && fps.isInside(range.getFirstRow(), range.getFirstColumn(), range
									.getLastRow(), range.getLastColumn())) {
								if (fps.acceptsProps(haveProps)) {
									fps.setTargetCursor(copyRef);
									fps.setNext(topList);
									topList = fps;
								}
								continue;
							}
							if (!keepDest) {
								applyToCell(fps);
							}
						}
						dc.close();
					}
				} while (notifier.needsRetry(toRange, range));
			}

			if (1 == 0) {
				release();
			}
		}
	}

	public final com.selnotia.util.EventSource eventSource;

	public com.selnotia.util.TextBuffer textBuffer;

	short defaultStyle;

	public com.selnotia.font.ChartCollection charts;

	public CellRange selection;

	public final FragmentIndex hiddenRows;

	private CellLink copyPaste;

	boolean hidden;

	short sheetType;

	public RowData.RowListener rowTable;

	String name;

	public class SheetCopier extends com.selnotia.util.AbstractMutable {

		public final WorksheetImpl getSheet() {
			return WorksheetImpl.this;
		}

		/**
		 * Create a new shallow instance.
		 */
		@Override
		public Mutable createInstance(com.selnotia.util.CopyState context) {
			// The copy gets a new sheet from newInstance and a copier bound to that sheet.
			SheetCopier that = ((WorksheetImpl) getSheet().newInstance(context)).new SheetCopier(
					this, context);
			return that;
		}

		/**
		 * Copies this sheet into the sheet of the given copier.
		 */
		@Override
		public void copyInto(Const other, com.selnotia.util.CopyState context) {
			CopyContext fromContext = (CopyContext) context;
			SheetCopier copyInto = (SheetCopier) other;
			// A fresh context maps from this sheet to the other; only the mark flag carries over.
			CopyContext newContext = new CopyContext(getSheet(), copyInto.getSheet());
			if (fromContext.isMarked()) {
				newContext.mark();
			}
			getSheet().copy(((SheetCopier) other).getSheet(), newContext);
		}

		@Override
		public int compare(Const other) {
			// Returns 0 only for the same copier object.
			return other != this ? 1 : 0;
		}

		SheetCopier() {
		}

		protected SheetCopier(SheetCopier copyFrom, com.selnotia.util.CopyState context) {
			super(copyFrom, context);
		}

	}

	public static class RangeValidator {
		protected boolean applyCopy(RangeFragment fm, RangeFragment.FragmentCursor ref)
				throws com.selnotia.util.SheetException {
			// Only fragments not wholly inside the reference are relocated; the method always
			// returns true.
			if (!fm.isInside(ref.getFirstRow(), ref
					.getFirstColumn(), ref.getLastRow(), ref.getLastColumn())) {
				fm.relocate(ref);
			}
			return true;
		}
	}

	public int lastRowIndex;

	public byte[] rawData;
}

/*
 * Implements one sheet of a workbook: cells live in rowTable as RowData rows, row and column
 * sizes, formats and outlines in the rowInfos and colInfos layout tables, merged areas, pivot keys
 * and indexed shapes as RangeFragments in fragmentIndex, and entry rules in cellWatchers.
 * Single-cell edits pass checkLocked first, then the range rules through applyValidation, and
 * finally write through getOrCreateCell, which touches the book. Structural edits run in two
 * phases: ShiftOperation, CellLink and ClearTask gather the affected fragments in their
 * constructors, which may throw before any cell changes, and then apply, commit or applyFormat
 * make the change and notify formulas. Several scratch fields (selection, textBuffer, formatTable,
 * cachedRange, destRange, cellCache and the sort fields) are reused across calls on the same
 * sheet. Copies run through copyFields with a CopyContext that maps this sheet to its source.
 */
package com.selnotia.ss;
import com.selnotia.HyperLink;
import com.selnotia.RangeArea;
import com.selnotia.Sheet;
import com.selnotia.SheetVarType;
import com.selnotia.collect.Iterators;
import com.selnotia.control.SheetModel;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.drawing.NoteShape;
import com.selnotia.drawing.Shape;
import com.selnotia.model.ColorRef;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.drawing.DrawingEvent;
import com.selnotia.font.Font2;
import com.selnotia.drawing.ShapeCache;
import com.selnotia.ss.chart.ChartObject;
import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.spreadsheet.ConditionalFormat;
import com.selnotia.spreadsheet.FormatCondition;
import com.selnotia.ss.pivot.FieldSet;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyStrategy;
import com.selnotia.util.DateUtil;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.NumFormat;
import com.selnotia.util.CellGrid;
import com.selnotia.ss.ref.CellRef;
import com.selnotia.util.ComplexCell;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Internal implementation of the {@code Sheet} interface.
 */
public class WorksheetImpl extends com.selnotia.util.SharedBase implements Sheet
{

	/**
	 * Only getSheetBytes and setSheetBytes read or write this array.
	 */
	private byte[] rawBytes;

	private ArrayList auxList;
	/**
	 * Made on the first call of getRangeAreas; getSheetVar hands out the same list for RANGEAREA.
	 */
	private ArrayList<RangeArea> rangeAreas;
	public CellRange activeRange;
	/**
	 * Scratch bounds reused by RangeUpdate.getSize, getSizeEmu, setSize and setSizeEmu instead of
	 * allocating one per call; its contents only mean something inside one of those calls.
	 */
	public com.selnotia.font.Bounds formatTable = new com.selnotia.font.Bounds();
	CellRange lastRange;
	boolean pendingUpdate;
	int[] rowOffsets;
	int[] colOffsets;
	int offsetCount;
	short[] styleIndexes;
	private CellRange anchorRange;
	private CellRange focusRange;
	WorksheetImpl linkedSheet;
	int topRow;
	int leftCol;
	private int splitPos;
	int splitRow;
	int splitCol;
	int rowCount;
	int colCount;
	int activeRow;
	int activeCol;
	int activeIndex;
	/**
	 * Position of the sheet in its book. CellTable's copier sets it to the slot index, createSheet
	 * gives -1, and markRangeDirty, updateLayout and setSheetName send no change notice while it
	 * is negative.
	 */
	int sheetIndex;
	public boolean selected;
	boolean hidden;
	int tabColor;
	boolean gridVisible;
	short zoomPercent;
	public short sheetType;
	String sheetName;
	String codeName;
	/**
	 * Highest shape id handed out or registered. assignId pre-increments it and register raises
	 * it, so new ids stay above every registered one; resetSheet sets it back to 0.
	 */
	int lastShapeId;
	private com.selnotia.util.LazyRef styleHolder;
	private com.selnotia.util.ObjectArray mergedItems;
	private com.selnotia.util.ObjectArray linkItems;
	private com.selnotia.util.LazyRef formatHolder;
	/**
	 * Shapes of the main drawing, stored at the index equal to their id (see register); slots of
	 * unregistered or never-used ids hold null.
	 */
	public final com.selnotia.util.ObjectArray objectList;
	/**
	 * True when the sheet is built while loading; the copy constructor takes the copied book's
	 * loading flag instead.
	 */
	boolean loading;

	/**
	 * Sheet array of the book; its SheetCopier strategy copies sheets element by element and keeps
	 * each copy's sheetIndex equal to its slot.
	 */
	public static class CellTable extends com.selnotia.util.ObjectArray
	{
		public static class SheetCopier extends com.selnotia.util.ObjectArray.DefaultArrayStrategy
		{
			/**
			 * Copies len sheets from src into dst. A slot already holding the context's copy of
			 * its source is left alone, an empty slot or one holding a sheet of another class gets
			 * a new instance, and any other target is overwritten in place through prepareCopy and
			 * finishCopy.
			 */
			@Override
			public void copyElements(Object[] src, Object[] dst, int len, com.selnotia.util.ObjectArray map, int offset, com.selnotia.util.CopyContext coli)
			{
				WorksheetImpl[] srcs = (WorksheetImpl[]) (WorksheetImpl[]) src;
				WorksheetImpl[] dests = (WorksheetImpl[]) (WorksheetImpl[]) dst;
				for (int i = 0; i < len; i++)
				{
					WorksheetImpl source = srcs[i];
					if (source == null)
					{
						dests[i] = null;
						continue;
					}
					WorksheetImpl target = dests[i];
					// getCopy(coli) is the copy this context already made of source, so nothing
					// more is needed for this slot.
					if (target == source.getCopy(coli))
					{
						continue;
					}
					// Copying in place needs a target of the same class, so a missing or
					// mismatched one is replaced by source.newInstance.
					if (target == null || target.getClass() != source.getClass())
					{
						target = (WorksheetImpl) (source.newInstance(coli));
						dests[i] = target;
					}
					else
					{
						source.prepareCopy(target, coli, false);
						target.finishCopy(source, coli);
					}
					// The index follows the slot, whichever way the target was obtained.
					target.sheetIndex = i;
				}
			}
		}

		/**
		 * Typed view of the array held by the superclass; setArray keeps the two in step.
		 */
		private WorksheetImpl[] sheets;

		@Override
		public Mutable newInstance(com.selnotia.util.CopyContext copyinfo)
		{
			return new CellTable();
		}

		/**
		 * Moves sheet ai to slot indices[ai] & 0x7fffffff. Example: with three sheets and indices
		 * {2, 0, 1}, sheet 0 goes to slot 2, sheet 1 to slot 0 and sheet 2 to slot 1. Each entry
		 * must name a distinct slot below sheets.length; any slot that no entry names ends up
		 * null.
		 */
		void reindex(int[] indices)
		{
			WorksheetImpl[] dst = new WorksheetImpl[sheets.length];
			for (int ai = 0; ai < indices.length; ai++)
			{
				// The top bit is masked off, so an entry of 0x80000002 still lands in slot 2.
				int bi = indices[ai] & 0x7fffffff;
				dst[bi] = sheets[ai];
			}
			// Copied back into the existing array rather than replacing the reference, because the
			// superclass holds that same array.
			System.arraycopy(dst, 0, sheets, 0, sheets.length);
		}

		@Override
		protected void setArray(Object[] vi)
		{
			super.setArray(vi);
			// Set after super.setArray so getSheet reads the array the superclass now holds.
			sheets = (WorksheetImpl[]) (WorksheetImpl[]) vi;
		}

		public WorksheetImpl getSheet(int index)
		{
			return sheets[index];
		}

		public CellTable()
		{
			// Elements are WorksheetImpl, and copies go through SheetCopier.
			super(WorksheetImpl.class, new SheetCopier());
		}
	}

	// Holds one SheetWindowView per workbook area; slot 0 belongs to the sheet itself.
	private final class WindowViewList extends com.selnotia.util.MutableConst
	{
		/**
		 * Views indexed by area key: slot 0 is the sheet's default view, the other slots are
		 * filled by addView as areas ask for them and may be null.
		 */
		private final com.selnotia.util.ObjectArray items;

		private WorksheetImpl getOwner()
		{
			return WorksheetImpl.this;
		}

		@Override
		public Mutable newInstance(com.selnotia.util.CopyContext mi)
		{
			// The new list belongs to the copy of the owning sheet, so its default view is built
			// for that sheet.
			return ((WorksheetImpl) WorksheetImpl.this.getCopy(mi)).new WindowViewList();
		}

		@Override
		public void copy(Const data, com.selnotia.util.CopyContext coli)
		{
			// Slot 0 is always copied into this list's default view. For the other slots the
			// source owner's book decides: in the same book slot numbers mean the same areas, so
			// views are cloned slot by slot; in another book a new view is made for each area of
			// this book.
			WindowViewList data1 = (WindowViewList) data;
			viewAt(0).copy(data1.viewAt(0), coli);
			if (data1.getOwner().book == book)
			{
				// Slot i of the source is cloned or, when empty, cleared here.
				for (int i = 1; i < data1.size(); i++)
				{
					SheetWindowView holder = data1.viewAt(i);
					items.set(i, holder != null ? holder.clone(coli) : null);
				}
				// Slots this list has beyond the source's size are emptied, so no view from an
				// earlier state stays behind.
				for (int i = data1.size(); i < size(); i++)
				{
					items.set(i, null);
				}
			}
			else
			{
				// Area keys of another book don't match this one, so each existing area of this
				// book gets a fresh view from createWindowView; a missing area leaves its slot
				// null.
				for (int i = 1; i < book.getAreaCount(); i++)
				{
					Area area = book.getArea(i);
					if (area == null)
					{
						items.set(i, null);
						continue;
					}
					createWindowView(area);
				}
			}
		}

		/**
		 * Stores h at its area's key and returns it so callers can use the result directly; a view
		 * already in that slot is replaced.
		 */
		SheetWindowView addView(SheetWindowView h)
		{
			// A holder's slot is its area's index, so viewAt(i) returns the holder for area i.
			items.set(h.getArea().getKey(), h);
			return h;
		}

		SheetWindowView viewAt(int i)
		{
			// Returns null for an empty slot.
			return (SheetWindowView) items.get(i);
		}

		SheetWindowView defaultView()
		{
			return viewAt(0);
		}

		int size()
		{
			return items.size();
		}

		/**
		 * Needs the outer sheet's book already set, because the default view takes book.selection;
		 * both sheet constructors therefore assign book before creating this list.
		 */
		WindowViewList()
		{
			items = new com.selnotia.util.ObjectArray(SheetWindowView.class);
			addView(new SheetWindowView(WorksheetImpl.this, WorksheetImpl.this.book.selection));
		}
	}

	/**
	 * The sheet as its drawings see it: SheetDrawing is built with this model and calls back for
	 * protection checks, anchor geometry, shape ids and registration. Sharing and copying are
	 * forwarded to the outer sheet, so each sheet copy has exactly one model.
	 */
	class RangeUpdate extends com.selnotia.util.MutableConst implements SheetModel, Shared
	{
		WorksheetImpl getWorksheet()
		{
			return WorksheetImpl.this;
		}

		public boolean hasCopy(com.selnotia.util.CopyContext coli)
		{
			// Sharing follows the outer sheet: the model counts as copied once its sheet is.
			return WorksheetImpl.this.hasCopy(coli);
		}

		public SharedConst getCopy(com.selnotia.util.CopyContext coli)
		{
			// When the sheet already has a copy in this context, that copy's model is returned so
			// sheet and model stay paired; otherwise the model itself is cloned.
			return WorksheetImpl.this.hasCopy(coli) ? ((WorksheetImpl) WorksheetImpl.this.getCopy(coli)).getModel() : (RangeUpdate) clone(coli);
		}

		public void applyShared(SharedConst data, com.selnotia.util.CopyContext coli)
		{
			// Sharing data between models means sharing it between their sheets.
			WorksheetImpl.this.applyShared(((RangeUpdate) data).getWorksheet(), coli);
		}

		@Override
		public Mutable newInstance(com.selnotia.util.CopyContext mi)
		{
			// A model is only made by making a sheet: a new sheet instance is created with a
			// context tied to this sheet's main drawing (mainDrawing.get() creates that drawing if
			// needed), and the new sheet's model is returned.
			WorksheetImpl sheet = (WorksheetImpl) WorksheetImpl.this.newInstance(CopyContext.create(mi, (SheetDrawing) mainDrawing.get()));
			return sheet.getModel();
		}

		@Override
		public void copy(Const absData, com.selnotia.util.CopyContext mi)
		{
			// Besides the base fields, the fragment index, the watchers, the object list and
			// lastShapeId come from the source sheet, so copied shapes keep their ids and ids
			// handed out later don't collide with them.
			super.copy(absData, mi);
			RangeUpdate data1 = (RangeUpdate) absData;
			WorksheetImpl sheet = data1.getWorksheet();
			fragmentIndex.copyFrom(sheet.fragmentIndex, mi);
			cellWatchers.copyFrom(sheet.cellWatchers, mi);
			objectList.copyFrom(sheet.objectList, mi);
			lastShapeId = sheet.lastShapeId;
		}

		public void checkEditable() throws com.selnotia.util.InvalidArgumentException
		{
			// Action 1 must be allowed; on an unprotected sheet isAllowed grants every action.
			if (!isAllowed(1))
				throw new com.selnotia.util.InvalidArgumentException("SheetIsProtected");
		}

		public void checkEdit(com.selnotia.control.DrawObject object, short setting) throws com.selnotia.util.InvalidArgumentException
		{
			com.selnotia.drawing.Shape shape = (com.selnotia.drawing.Shape) object;
			// Any setting other than 0 or 5 leaves allowed false and is refused.
			boolean allowed = false;
			switch (setting)
			{
				case 0:
				{
					// Setting 0 checks the shape's info: a read-only shape is refused even on an
					// unprotected sheet; otherwise the edit passes when action 1 is allowed or the
					// shape is unlocked.
					ObjectInfo info = shape.info;
					if (!info.readOnly)
					{
						allowed = isAllowed(1) || !info.locked;
					}
					break;
				}
				case 5:
					// Setting 5 checks the shape's options instead; a shape without options is
					// refused.
					if (shape.hasOptions())
					{
						ShapeOptions options = shape.options;
						allowed = isAllowed(1) || !options.locked;
					}
					break;
				default:
					break;
			}
			if (!allowed)
			{
				throw new com.selnotia.util.InvalidArgumentException("SheetIsProtected");
			}
		}

		public void checkShape(com.selnotia.drawing.Shape shape) throws com.selnotia.util.InvalidArgumentException
		{
		}

		public EmbeddedObject updateAnchor(EmbeddedObject model, com.selnotia.drawing.ObjectData config)
		{
			// A null model gets a new anchor built from config; an existing one is reset to config
			// and returned, so callers keep the same object.
			if (model == null)
			{
				return new EmbeddedObject(config);
			}
			model.reset(config);
			return model;
		}

		public com.selnotia.drawing.ObjectData createAnchorInfo(EmbeddedObject handle)
		{
			return new EmbeddedObject(handle);
		}

		public void getBounds(EmbeddedObject ref, com.selnotia.font.Bounds rect)
		{
			// Each edge is the layout offset of its row or column plus the anchor's offset inside
			// that line, read from rowInfos and colInfos.
			EmbeddedObject anchor = ref;
			rect.top = rowInfos.getOffset(anchor.getFirstRow(), anchor.firstRowOffset);
			rect.bottom = rowInfos.getOffset(anchor.getLastRow(), anchor.lastRowOffset);
			rect.left = colInfos.getOffset(anchor.getFirstColumn(), anchor.firstColumnOffset);
			rect.right = colInfos.getOffset(anchor.getLastColumn(), anchor.lastColumnOffset);
		}

		// Same as getBounds, converted from twips to EMUs.
		public void getBoundsEmu(EmbeddedObject ref, com.selnotia.font.Bounds rect)
		{
			EmbeddedObject anchor = ref;
			rect.top = rowInfos.getTwips(anchor.getFirstRow(), anchor.firstRowOffset) * 635L;
			rect.bottom = rowInfos.getTwips(anchor.getLastRow(), anchor.lastRowOffset) * 635L;
			rect.left = colInfos.getTwips(anchor.getFirstColumn(), anchor.firstColumnOffset) * 635L;
			rect.right = colInfos.getTwips(anchor.getLastColumn(), anchor.lastColumnOffset) * 635L;
		}

		public void getSize(EmbeddedObject ref, com.selnotia.geom.Size v)
		{
			// Works through the shared formatTable bounds, so width is right minus left and height
			// bottom minus top of the anchor's rectangle.
			getBounds(ref, formatTable);
			v.width = formatTable.getWidth();
			v.height = formatTable.getHeight();
		}

		public void getSizeEmu(EmbeddedObject ref, com.selnotia.geom.Size v)
		{
			// Same as getSize, with the rectangle in EMUs.
			getBoundsEmu(ref, formatTable);
			v.width = formatTable.getWidth();
			v.height = formatTable.getHeight();
		}

		public void setBounds(EmbeddedObject ref, com.selnotia.font.Bounds rect)
		{
			EmbeddedObject anchor = ref;
			// readAnchorEmus takes left, top, right and bottom in that order and finds each edge's
			// line and offset in the layout tables.
			WorksheetImpl.this.readAnchorEmus(anchor, rect.left, rect.top, rect.right, rect.bottom);
		}

		public void setBoundsEmu(EmbeddedObject ref, com.selnotia.font.Bounds rect)
		{
			EmbeddedObject anchor = ref;
			// writeAnchorEmus turns the EMUs back into twips before locating the lines.
			WorksheetImpl.this.writeAnchorEmus(anchor, rect.left, rect.top, rect.right, rect.bottom);
		}

		public void setSize(EmbeddedObject ref, long width, long height)
		{
			// Keeps the top-left corner and moves the bottom-right one. Example: left 100, top 40,
			// width 50 and height 20 give right 150 and bottom 60, which setBounds turns back into
			// lines and offsets.
			getBounds(ref, formatTable);
			formatTable.right = formatTable.left + width;
			formatTable.bottom = formatTable.top + height;
			setBounds(ref, formatTable);
		}

		public void setSizeEmu(EmbeddedObject ref, long width, long height)
		{
			// Same as setSize, with bounds and sizes in EMUs.
			getBoundsEmu(ref, formatTable);
			formatTable.right = formatTable.left + width;
			formatTable.bottom = formatTable.top + height;
			setBoundsEmu(ref, formatTable);
		}

		public void assignId(com.selnotia.drawing.Shape shape)
		{
			// A shape without info gets a new ObjectInfo of type 0 before its id is set.
			ObjectInfo info = shape.info;
			if (info == null)
			{
				shape.info = info = new ObjectInfo((short) 0);
			}
			// Ids count up from lastShapeId, so the first id is lastShapeId + 1.
			info.id = ++lastShapeId;
		}

		public void register(com.selnotia.drawing.Shape shape)
		{
			// Only shapes owned by mainDrawing.get() are tracked; others are ignored.
			if (shape.owner == mainDrawing.get())
			{
				ObjectInfo info = shape.info;
				// ensureSize(id + 1) makes index id valid, so objectList.get(id) later returns
				// this shape.
				objectList.ensureSize(info.id + 1);
				objectList.set(info.id, shape);
				// Raising lastShapeId to the highest registered id stops assignId from handing out
				// an id already in use.
				if (info.id > lastShapeId)
					lastShapeId = info.id;
				// Indexed shapes are also filed in fragmentIndex, where range queries such as
				// findChartAt find them.
				if (shape.isIndexed())
				{
					fragmentIndex.add((RangeFragment) info.getIndexEntry());
				}
			}
		}

		public void unregister(com.selnotia.drawing.Shape shape)
		{
			if (shape.owner == mainDrawing.get())
			{
				// The slot is cleared but lastShapeId is left as it is, so assignId keeps counting
				// past the freed id.
				ObjectInfo info = shape.info;
				objectList.set(info.id, null);
				if (shape.isIndexed())
				{
					fragmentIndex.remove(info.getIndexEntry());
				}
			}
		}

		public void removeFromIndex(com.selnotia.drawing.Shape shape)
		{
			// Takes an indexed shape of the main drawing out of fragmentIndex while keeping its
			// objectList slot; a shape without info is skipped. addToIndex files it again.
			if (shape.isIndexed() && shape.owner == mainDrawing.get())
			{
				ObjectInfo info = shape.info;
				if (info != null)
					fragmentIndex.remove(info.getIndexEntry());
			}
		}

		public void addToIndex(com.selnotia.drawing.Shape shape)
		{
			// Counterpart of removeFromIndex: files the shape's entry again under the same
			// conditions.
			if (shape.isIndexed() && shape.owner == mainDrawing.get())
			{
				ObjectInfo info = shape.info;
				if (info != null)
					fragmentIndex.add((RangeFragment) info.getIndexEntry());
			}
		}

		public void refresh()
		{
			// Only touches the book; see refreshLayout().
			refreshLayout();
		}

		public ShapeOptions createOptions()
		{
			// Options are bound to this sheet's book before they are returned.
			ShapeOptions options = new ShapeOptions();
			options.setBook(book);
			return options;
		}

		public SheetDrawing createLayer(com.selnotia.drawing.DrawingGroup config)
		{
			return new SheetDrawing(this, config);
		}
	}
	public com.selnotia.util.ComplexParser complexParser;
	CellFormat[] cellRowRanges;
	CellFormat[] auxRecords;
	CellFormat[] backupRecords;
	int[] rowHeights;
	int[] colWidths;
	int lastRowIndex;
	int lastColIndex;
	/**
	 * Set through SheetOptions.setDirty and copied with the sheet. A set flag changes
	 * ClearTask.applyFormat's base style when skipSpecial is set, lets CellLink resolve styles
	 * again with keepCondFormat, and lets a plain ShiftOperation with clipRows clear what the
	 * block leaves behind.
	 */
	boolean dirty;
	short defaultStyle;
	String altName;

	/**
	 * Fragment task used by the shift, copy and clear operations; after flushing it fires the
	 * conditional format list's change event, but only when something had been queued.
	 */
	private class ChangeNotifier extends RangeFragment.FragmentTask {

		@Override
		protected void flush() {
			// The count is read before super.flush runs, since it is what decides whether the
			// change event fires.
			boolean hadEntries = size() > 0;
			super.flush();
			if (hadEntries)
				WorksheetImpl.this.changeNotifier.fireChanged();
		}

	}
	public byte[] rawData;

	/**
	 * Moves a block of cells by a row or column offset and updates every range fragment that touches it.
	 */
	private class ShiftOperation {

		/**
		 * True when both deltas are 0; the constructor then collects nothing and apply returns at
		 * once.
		 */
		private boolean empty;
		/**
		 * Block bounds as given; apply clamps them to the sheet limits before use.
		 */
		private int startRow;
		private int startCol;
		private int endRow;
		private int endCol;
		/**
		 * Shift in rows and in columns; insert and delete need exactly one of them non-zero (see
		 * shiftKind).
		 */
		private int rowDelta;
		private int colDelta;
		private boolean insertMode;
		private boolean deleteMode;
		private boolean keepBlanks;
		private boolean clipRows;
		/**
		 * Caller bits: 16 and 32 steer whether edge fragments grow or are copied into inserted
		 * lines, and the whole value is passed on to notifyWorkbook.
		 */
		private int flagBits;
		/**
		 * Fragment lists built by the constructor, each singly linked through link and headed by
		 * the last fragment added: moveList moves with the block, shiftRightList grows or shrinks,
		 * shiftDownList and copyList are split into inserted lines, removeList is dropped,
		 * spanList and spanLeftList get an edge pulled to the moved start, resizeList is moved and
		 * resized, and tailList only keeps its anchor.
		 */
		private RangeFragment moveList;
		private RangeFragment shiftRightList;
		private RangeFragment shiftDownList;
		private RangeFragment copyList;
		private RangeFragment removeList;
		private RangeFragment spanList;
		private RangeFragment spanLeftList;
		private RangeFragment resizeList;
		private RangeFragment tailList;
		/**
		 * Cursor describing the old block and the moved start, passed to the mark, trim and clip
		 * calls on fragments.
		 */
		private RangeFragment.FragmentCursor cursor;
		/**
		 * Collects fragments that become empty or need notice; drained between collection passes
		 * and flushed at the end of apply.
		 */
		private final RangeFragment.FragmentTask notifier;

		private ShiftDirection shiftKind() {
			// Only valid for an insert or delete that shifts in exactly one direction; anything
			// else fails an assertion. A shift with rowDelta 0 moves columns.
			if (!insertMode && !deleteMode)
				throw new AssertionError();
			if ((rowDelta != 0) == (colDelta != 0))
				throw new AssertionError();
			return rowDelta == 0 ? ShiftDirection.COLUMNS : ShiftDirection.ROWS;
		}

		private void releaseFragments() {
			// Releases each list head and clears the field. The constructor calls this at the
			// start of every collection pass, so a repeated pass starts from empty lists.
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

		private void trimFragment(RangeFragment fragment) throws com.selnotia.util.InvalidArgumentException {
			// trim cuts the fragment by the cursor; a fragment left empty is queued so the
			// notifier deals with it.
			fragment.trim(cursor);
			if (fragment.isEmpty())
				notifier.add(fragment);
		}

		private void eraseFragment(RangeFragment fragment) throws com.selnotia.util.InvalidArgumentException {
			// Like trimFragment, but clips the fragment instead of trimming it.
			fragment.clip(cursor);
			if (fragment.isEmpty())
				notifier.add(fragment);
		}

		/**
		 * Runs the shift the constructor collected. Anchors are saved first, then the target area
		 * is cleared, cells and layout move, inserted lines are filled from their neighbour, each
		 * fragment list gets its own treatment, other areas follow in shiftAreas and formula
		 * references are moved. A failure part way releases the lists and marks the whole book
		 * dirty.
		 */
		void apply() throws com.selnotia.util.InvalidArgumentException {
			if (empty)
				return;
			// A block left empty by the constructor's clamps has nothing to move.
			if (startRow > endRow || startCol > endCol)
				return;
			boolean rowsShift = rowDelta != 0;
			boolean colsShift = colDelta != 0;
			// The unclamped bounds, used below for notifyWorkbook so references move by exactly
			// the requested block.
			int origStartRow = startRow + 0;
			int origEndRow = endRow + 0;
			int origStartCol = startCol + 0;
			int origEndCol = endCol + 0;
			// The moved bounds are taken before the clamps, so a block partly off the sheet keeps
			// its offset.
			int movedStartRow = startRow + rowDelta;
			int movedEndRow = endRow + rowDelta;
			int movedStartCol = startCol + colDelta;
			int movedEndCol = endCol + colDelta;
			// Clamped to rows 0..1073741823 and columns 0..32767.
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
			// Whole columns: the block covers every row and shifts sideways, so the column layout
			// moves with it. wholeRows is the row counterpart, in which whole RowData objects are
			// swapped.
			boolean wholeColumns = (startRow == 0 && endRow == 1073741822 + 1) && colDelta != 0;
			boolean wholeRows = (startCol == 0 && endCol == 32767) && rowDelta != 0;
			try {
				// Anchors are saved before anything moves. Tail fragments anchor at the lower of
				// the old and the new start; for example startRow 10 with rowDelta -3 saves at row
				// 7.
				for (RangeFragment frag = tailList; frag != null; frag = frag.next()) {
					frag.saveAnchor(rowsShift, colsShift, rowDelta >= 0 ? startRow : startRow + rowDelta, colDelta >= 0 ? startCol : startCol + colDelta);
				}
				// Span-left fragments anchor at the moved start.
				for (RangeFragment frag = spanLeftList; frag != null; frag = frag.next()) {
					if (frag.hasAnchor())
						frag.saveAnchor(rowsShift, colsShift, startRow + rowDelta, startCol + colDelta);
				}
				// Only anchored moving fragments that are not full-span for the shift's direction
				// save their anchor.
				for (RangeFragment frag = moveList; frag != null; frag = frag.next()) {
					if (frag.hasAnchor() && ((rowsShift && !frag.isFullSpan(false)) || (colsShift && !frag.isFullSpan(true)))) {
						frag.saveAnchor(rowsShift, colsShift, startRow, startCol);
					}
				}
				// Cells of the moved block that the old block does not cover are cleared first,
				// since they will be overwritten. Example: rows 5..9 moving down 3 give a moved
				// block 8..12, so rows 10..12 are cleared.
				CellRange[] regions = movedRegion.subtract(region);
				for (int idx = 0; idx < regions.length; idx++) {
					CellRange part = regions[idx];
					clearRangeAndRefresh(part.firstRow(), part.firstCol(), part.lastRow(), part.lastCol(), part.kind(), (short)2, (short)7, false, false, true, false);
				}
				// Rows past the row table hold no cells, so the row loop stops at the last
				// existing row.
				if (region.lastRow() >= sheetRows)
					region.setLastRow(sheetRows - 1);
				if (region.lastRow() >= region.firstRow()) { // rows to shift
					// Target rows must exist before cells are written into them.
					ensureRows(region.lastRow() + rowDelta);
					int rowStep = 1;
					int colStep = 1;
					// Moving right or down walks from the far end, so no cell is overwritten
					// before it has moved. Example: rows 5..9 moving down 3 are visited 9, 8, 7,
					// 6, 5, writing rows 12 down to 8.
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
						// A whole-row shift moves the RowData object itself, clearing the old slot
						// first.
						if (wholeRows) {
							setRow(row, (RowData)null);
							setRow(row + rowDelta, rowData);
						} else if (rowDelta == 0) {
							if (rowData != null) {
								rowData.moveCells(startCol, startCol + colDelta, endCol - startCol + 1);
								rowData.shrink();
							}
						} else {
							// endColumn is the last column with data to move, capped at the row's
							// last column, or -1 when the source row is missing.
							int endColumn = -1;
							if (rowData != null) {
								endColumn = endCol;
								if (endColumn > rowData.lastColumn())
									endColumn = rowData.lastColumn();
							}
							if (endColumn >= startCol) {
								// The target row is created and widened so the moved span fits.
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
								// Nothing to move from this row; any cells in the target span are
								// cleared.
								RowData targetRow = getRow(row + rowDelta);
								if (targetRow != null) {
									targetRow.clearCells(startCol + colDelta, endCol - startCol + 1);
								}
							}
							// Both rows are invalidated in the row table after a cross-row move.
							rowTable.invalidate(row);
							rowTable.invalidate(row + rowDelta);
						}
						if (row == region.lastRow()) {
							// Row storage is shrunk once, after the last row has moved.
							shrink();
							break;
						}
						row += rowStep;
					}
				}
				// Sizes and formats of whole rows or columns move along with their cells.
				if (wholeRows)
					rowInfos.move(startRow + rowDelta, startRow, endRow - startRow + 1);
				if (wholeColumns)
					colInfos.move(startCol + colDelta, startCol, endCol - startCol + 1);
				// region goes back to the clamped block; the rows marked dirty at the end are
				// based on it.
				region.set(startRow, startCol, endRow, endCol);
				if (insertMode) {
					// After an insertion, the line just before the block is copied into the
					// inserted lines. Example: inserting 3 rows at row 10 copies row 9 into rows
					// 10..12. Inserting at row or column 0 has no line before it, so nothing is
					// copied.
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
							// anchorRegion is the range written and anchorCopy the range read, in
							// the order copyRangeCommit takes them; copy mode 4 is used.
							copyRangeCommit(anchorRegion, WorksheetImpl.this, anchorCopy, null, (short)0, false, (short)4, false, true);
						} catch (com.selnotia.util.InvalidArgumentException ex) {
							throw new java.lang.reflect.UndeclaredThrowableException(ex);
						}
						new ShiftNotifier(WorksheetImpl.this, anchorRegion, rowDelta != 0).run(false);
					}
				} else if (!deleteMode && dirty && clipRows) {
					CellRange[] cleanRegions = region.subtract(movedRegion);
					for (int idx = 0; idx < cleanRegions.length; idx++) {
						CellRange part = cleanRegions[idx];
						clearRangeAndRefresh(part.firstRow(), part.firstCol(), part.lastRow(), part.lastCol(), part.kind(), (short)0, (short)7, true, false, true, false);
					}
				}
				// Moved fragments leave the index, shift by the deltas, get their saved anchor
				// back at the moved start, and are filed again so the index matches their new
				// place.
				for (RangeFragment frag = moveList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, true);
					frag.offset(rowDelta, colDelta);
					if (frag.hasAnchor() && ((rowsShift && !frag.isFullSpan(false)) || (colsShift && !frag.isFullSpan(true)))) {
						frag.restoreAnchor(rowsShift, colsShift, movedStartRow, movedStartCol);
					}
					frag.register(WorksheetImpl.this, true);
				}
				for (RangeFragment frag = shiftRightList; frag != null; frag = frag.next()) {
					// Splittable fragments belong in copyList or shiftDownList; finding one here
					// fails an assertion.
					if (frag.isSplittable(shiftKind()))
						throw new AssertionError();
					// Each fragment leaves the index while its end changes, either cut to end on
					// the line before the moved start or extended by the deltas, and is filed
					// again.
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
				// Only an insertion collects shiftDownList or copyList entries.
				if (shiftDownList != null && !insertMode)
					throw new AssertionError();
				for (RangeFragment frag = shiftDownList; frag != null; frag = frag.next()) {
					// Each must be one line thick in the shift direction.
					if ((colsShift ? frag.lastCol() != frag.firstCol() : frag.lastRow() != frag.firstRow()))
						throw new AssertionError();
					// A fragment ending just before an insertion is split once per inserted line;
					// the piece made at step idx is offset by idx. Example: rowDelta 3 places
					// pieces 3, 2 and 1 rows down.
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
					// The fragment moves with the block, then split copies fill the inserted lines
					// behind it. Example: rowDelta 3 moves it from row 10 to row 13, and pieces at
					// offsets -3, -2 and -1 land on rows 10, 11 and 12.
					frag.offset(rowDelta, colDelta);
					for (int idx = colsShift ? -colDelta : -rowDelta; idx < 0; ++idx) {
						RangeFragment piece = frag.split(shiftKind(), true);
						piece.offset(colsShift ? 0 : idx, colsShift ? idx : 0);
						piece.register(WorksheetImpl.this, false);
					}
				}
				// Full-span fragments lying in the deleted lines collapse to zero lines at the
				// moved start, their last line being the first minus one. Example: movedStartRow 7
				// leaves rows 7..6.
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
				// Their first edge is pulled to the moved start; the rest stays where it is.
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
				// Shifted by the deltas and then given the moved start as their first edge.
				for (RangeFragment frag = resizeList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, true);
					frag.offset(rowDelta, colDelta);
					if (colsShift)
						frag.setFirstCol(movedStartCol);
					else
						frag.setFirstRow(movedStartRow);
					frag.register(WorksheetImpl.this, true);
				}
				// Tail fragments keep their place and only get their saved anchor back at the
				// moved start.
				for (RangeFragment frag = tailList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, true);
					frag.restoreAnchor(rowsShift, colsShift, movedStartRow, movedStartCol);
					frag.register(WorksheetImpl.this, true);
				}
				// Removed fragments leave the index.
				for (RangeFragment frag = removeList; frag != null; frag = frag.next()) {
					frag.unregister(WorksheetImpl.this, false);
				}
				// Other areas such as hyperlinks and comments follow an insert or delete; see
				// shiftAreas.
				if (insertMode || deleteMode)
					shiftAreas();
				// Formula references across the book are moved from the old block to the moved
				// one. Flag 128 marks an insertion, 1 a deletion, and the caller's bits are added.
				if (keepBlanks && (rowDelta | colDelta) != 0) {
					notifyWorkbook(book, sheetIndex, origStartRow, origStartCol, sheetIndex, origEndRow, origEndCol, book, sheetIndex,
							origStartRow + rowDelta, origStartCol + colDelta, sheetIndex, origEndRow + rowDelta, origEndCol + colDelta,
							(insertMode ? 128 : 0) | (deleteMode ? 1 : 0) | flagBits, true);
				}
				// Set last, so the finally block can tell a run that stopped part way.
				completed = true;
			} finally {
				// The notifier is flushed either way. After a partial run the fragment lists are
				// released and the whole book is marked dirty, since cells and fragments may no
				// longer agree.
				notifier.flush();
				if (!completed) {
					detachAll();
					book.markAllDirty();
				}
			}
			// Whole-line shifts redraw the whole layout; otherwise only the old and the new row
			// spans are marked dirty.
			if (wholeRows | wholeColumns)
				updateLayout(false, true);
			else {
				markDirtyCells(region.firstRow(), region.lastRow(), false, true);
				// normalize keeps the offset region ordered before its rows are marked.
				region.offset(rowDelta, colDelta);
				region.normalize();
				markDirtyCells(region.firstRow(), region.lastRow(), false, true);
			}
			// The book then learns of changed formulas, invalidates its calculation state and is
			// notified.
			notifyFormulas();
			book.calcEngine.invalidate();
			book.notifyBook();
		}

		/**
		 * The areas of conditional formats, validations, tables and hyperlinks, and the cells of
		 * comments, go with the shifted lines: an area past the block moves, one reaching into it
		 * grows or shrinks, one wholly deleted leaves the sheet (a comment then stays).
		 */
		private void shiftAreas() {
			// Fixed chart-sheet nodes are collected before any is shifted, so detaching one does
			// not disturb the running search.
			java.util.ArrayList<com.selnotia.spreadsheet.ChartSheetNode> areas = new java.util.ArrayList<>();
			com.selnotia.format.RTree.PooledSearch search = spatialIndex.newSearch();
			while (search.hasNext())
				if (search.current() instanceof com.selnotia.spreadsheet.ChartSheetNode && ((com.selnotia.spreadsheet.ChartSheetNode) search.current()).isFixed())
					areas.add((com.selnotia.spreadsheet.ChartSheetNode) search.current());
			search.release();
			for (com.selnotia.spreadsheet.ChartSheetNode area : areas)
				if (!shiftArea(area))
					area.detach(WorksheetImpl.this, false);
			// Walked from the end so removing a link does not skip the next one.
			for (int i = hyperlinks.size(); --i >= 0;) {
				com.selnotia.ss.links.LinkRecord link = (com.selnotia.ss.links.LinkRecord) hyperlinks.get(i);
				if (!shiftArea(link.getRange()))
					hyperlinks.removeElement(link);
			}
			// Shapes are looked at by id; only comment objects follow their cell.
			for (int i = objectList.size(); --i >= 0;) {
				if (!(objectList.get(i) instanceof com.selnotia.drawing.CommentObject))
					continue;
				com.selnotia.drawing.CommentObject note = (com.selnotia.drawing.CommentObject) objectList.get(i);
				CellRange cell = new CellRange(note.getRow(), note.getCol(), note.getRow(), note.getCol());
				if (shiftArea(cell))
					note.setCell(cell.getFirstRow(), cell.getFirstCol());
			}
		}

		/** Moves or resizes an area beside the block along the shift; false when its lines are all deleted. */
		private boolean shiftArea(CellRange area) {
			// The area must lie within the block's span across the shift; otherwise it is left as
			// it is and true is returned. Example: a column shift of rows 5..9 leaves an area on
			// rows 3..7 alone.
			boolean cols = colDelta != 0;
			int at = cols ? startCol : startRow, delta = cols ? colDelta : rowDelta;
			if (cols ? area.getFirstRow() < startRow || area.getLastRow() > endRow : area.getFirstCol() < startCol || area.getLastCol() > endCol)
				return true;
			// Both edges go through shiftLine, the last one pulled before a deleted gap. Example:
			// deleting with at 10 and delta -3 (rows 7..9 gone): an area 7..9 gives first 7 and
			// last 6 and is dropped; 5..8 becomes 5..6; 12..15 becomes 9..12.
			int first = shiftLine(cols ? area.getFirstCol() : area.getFirstRow(), at, delta, false);
			int last = shiftLine(cols ? area.getLastCol() : area.getLastRow(), at, delta, true);
			if (last < first)
				return false;
			if (cols)
				area.setBounds(area.getFirstRow(), first, area.getLastRow(), last);
			else
				area.setBounds(first, area.getFirstCol(), last, area.getLastCol());
			return true;
		}

		/** Where a line lands: past the block it moves; a deleted one goes to the gap, as a last line just before it. */
		private int shiftLine(int line, int at, int delta, boolean last) {
			if (line >= at)
				return line + delta;
			if (delta < 0 && line >= at + delta)
				return last ? at + delta - 1 : at + delta;
			return line;
		}

		void detachAll() {
			// Releases all nine lists and drops the cursor; used when collection or apply fails
			// and by disposeRecalc.
			FragmentIndex.release(moveList);
			FragmentIndex.release(shiftRightList);
			FragmentIndex.release(shiftDownList);
			FragmentIndex.release(copyList);
			FragmentIndex.release(removeList);
			FragmentIndex.release(spanList);
			FragmentIndex.release(spanLeftList);
			FragmentIndex.release(resizeList);
			FragmentIndex.release(tailList);
			cursor = null;
		}

		ShiftOperation(int startRow, int startCol, int endRow, int endCol, int rowDelta, int colDelta, boolean insertMode, boolean deleteMode,
				boolean keepBlanks, boolean clipRows, int flagBits) throws com.selnotia.util.InvalidArgumentException {
			// The notifier exists even for an empty shift, since apply's callers may still reach
			// it.
			this.notifier = new ChangeNotifier();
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
			// guard becomes 1 only after collection finishes; until then the finally block
			// releases whatever was collected.
			int guard = 0;
			boolean flag16 = (flagBits & 16) != 0;
			boolean flag32 = (flagBits & 32) != 0;
			boolean colsShift = colDelta != 0;
			// These clamp the parameters, not the fields set above; apply clamps the fields
			// itself.
			if (startRow < 0)
				startRow = 0;
			if (endRow > 1073741823)
				endRow = 1073741823;
			if (startCol < 0)
				startCol = 0;
			if (endCol > 32767)
				endCol = 32767;
			if (startRow <= endRow && startCol <= endCol) {
				try {
				int movedStartRow = startRow + rowDelta;
				int movedEndRow = endRow + rowDelta;
				int movedStartCol = startCol + colDelta;
				int movedEndCol = endCol + colDelta;
				CellRange region = new CellRange(startRow, startCol, endRow, endCol);
				CellRange movedRegion = new CellRange(movedStartRow, movedStartCol, movedEndRow, movedEndCol);
				// The cursor carries the old block, the moved start and the mode; fragments are
				// marked against it.
				cursor = RangeFragment.FragmentCursor.create(WorksheetImpl.this, startRow, startCol, endRow, endCol, WorksheetImpl.this, movedStartRow,
						movedStartCol, insertMode, deleteMode);
				// notifier.drain decides whether another pass is needed; each pass starts from
				// empty lists and queries both blocks again.
				do {
					releaseFragments();
					FragmentIndex.Cursor iter = fragmentIndex.query(null, region, movedRegion);
					while (iter.hasNext()) {
						RangeFragment fragment = (RangeFragment)iter.next();
						// inOld and inMoved tell whether the fragment lies wholly within the old
						// or the moved block.
						boolean inOld = fragment.isWithin(startRow, startCol, endRow, endCol);
						boolean inMoved = fragment.isWithin(movedStartRow, movedStartCol, movedEndRow, movedEndCol);
						// Insertion: a fragment inside either block and within the strip from the
						// start to the sheet's end along the shift is copied, grown, moved or kept
						// for its anchor, tried in that order.
						if (insertMode) {
							if (inOld || inMoved) {
								if (fragment.isWithin(startRow, startCol, colsShift ? movedEndRow : 1073741823, colsShift ? 32767 : movedEndCol)) {
									boolean shiftFlag = !flag32 && fragment.growsAtStart(colsShift);
									boolean anyFlag = flag16 || shiftFlag;
									boolean sameEdge = colsShift ? fragment.firstCol() == startCol : fragment.firstRow() == startRow;
									// At the block's start edge, with flag 16 or when it grows at
									// its start and flag 32 is clear, a splittable fragment is
									// copied into the inserted lines; one that can grow at its
									// start is resized instead.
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
							// A moved or growing fragment whose end would pass the sheet limit
							// makes the insertion fail before anything moves. Example: colDelta 5
							// with lastCol 32765 exceeds 32767 - 5 = 32762.
							if ((moveList == fragment || shiftRightList == fragment)
									&& (colsShift ? 32767 - colDelta < fragment.lastCol() : 1073741823 - rowDelta < fragment.lastRow()))
								throw new com.selnotia.util.InvalidArgumentException("InsertShiftOffWorkbook");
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
									// Reaching past the start into the kept part: full-span ones
									// are moved and resized, unanchored ones clipped, movable
									// anchored ones pulled to the moved start, others kept for
									// their anchor.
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
					if (insertMode) { // fragments ending right before the inserted block
						// Only the line just before the block is queried; fragments wholly before
						// it may grow into the inserted lines when flag 32 is set, or when they
						// grow at their end and flag 16 is clear.
						iter = colsShift ? fragmentIndex.query(null, startRow, startCol - 1, endRow, startCol - 1)
								: fragmentIndex.query(null, startRow - 1, startCol, startRow - 1, endCol);
						while (iter.hasNext()) {
							RangeFragment fragment = (RangeFragment)iter.next();
							if (colsShift ? fragment.isWithin(startRow, 0, endRow, startCol - 1) : fragment.isWithin(0, startCol, startRow - 1, endCol)) {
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
				} finally {
				if (guard == 0) {
					detachAll();
				}
				}
				return;
			}
			// Reached only when clamping left an empty block; guard is still 0, so the empty lists
			// are released.
			if (guard == 0) {
				detachAll();
			}
		}

	}

	private Cell cellFactory;

	int colIndex;

	int colOffset;

	int rowOffset;

	int cachedRowIndex;

	public boolean active;

	public short defaultFlags;

	// inner class to copy cells
	private class CellLink {
		/**
		 * Range written on this sheet; target below is the range read on sourceSheet.
		 */
		CellRange source;
		Sheet sourceSheet;
		CellRange target;
		Sheet targetSheet;
		short options;
		/**
		 * With a single written cell, commit widens the written range to the size of the read one.
		 */
		boolean autoFill;
		/**
		 * Bit 1 brings the source's formula objects and turns on bit 2 in commit, bit 2 brings the
		 * cell contents through copyBaseFrom, and bit 4 brings formats. The exact value 7 also
		 * drops target cells that have no source cell.
		 */
		short mode;
		/**
		 * Across books, only linkable fragments are taken and each is linked to the copy cursor.
		 */
		boolean keepSource;
		boolean keepDest;

		/**
		 * When set, no fragments are collected and copied formats are resolved through
		 * book.cellStyles.resolve(style, false).
		 */
		private final boolean valuesOnly;

		/**
		 * On a dirty sheet, copied formats are resolved once more through book.cellStyles.resolve.
		 */
		private final boolean keepCondFormat;
		private final RangeFragment.FragmentTask notifier;
		/**
		 * topList holds fragments of the written range that take the copied properties, which
		 * commit unregisters; midList holds fragments of the read range, copied into every
		 * repetition of the block; bottomList holds fragments lying in both ranges, copied once
		 * and unregistered from the source sheet.
		 */
		RangeFragment topList;
		RangeFragment midList;
		RangeFragment bottomList;
		/**
		 * Cursor mapping the read range onto the written one; made once, before the collection
		 * passes.
		 */
		RangeFragment.FragmentCursor copyRef;

		private void clearRefs() {
			// Each collection pass starts with empty lists.
			if (topList != null) {
				topList.release();
				topList = null;
			}
			if (midList != null) {
				midList.release();
				midList = null;
			}
			if (bottomList != null) {
				bottomList.release();
				bottomList = null;
			}
		}
		/**
		 * Relocates a fragment to the copy reference and queues it if it changed.
		 */
		private void applyToCell(RangeFragment frag) throws com.selnotia.util.InvalidArgumentException {
			frag.relocate(copyRef);
			if (frag.isChanged()) {
				notifier.add(frag);
			}
		}

		/**
		 * Checks that an overlapping paste on the same sheet is aligned and splits no array formula.
		 */
		private void checkOverlap() throws com.selnotia.util.InvalidArgumentException {
			// Only an overlapping paste onto the same sheet can clash. The sizes may differ only
			// when the offset is a whole number of read blocks. Example: reading rows 8..9 (2
			// rows) and writing from row 10 gives (10 - 8) % 2 = 0 and passes; reading rows 9..10
			// gives 1 and fails.
			if (sourceSheet == WorksheetImpl.this && target.intersects(source)) {
				if ((target.getColumnCount() != source.getColumnCount() || target.getRowCount() != source.getRowCount())
						&& ((source.getFirstRow() - target.getFirstRow()) % target.getRowCount() != 0
								|| (source.getFirstColumn() - target.getFirstColumn()) % target.getColumnCount() != 0)) {
					throw new com.selnotia.util.InvalidArgumentException("CopyPasteOverlap");
				}
				// Any array formula cell in the read range refuses an overlapping paste.
				if (hasArrayFormula(target.getFirstRow(), target.getFirstColumn(), target.getLastRow(),
						target.getLastColumn())) {
					throw new com.selnotia.util.InvalidArgumentException("PartialArrayFormula");
				}
			}
		}

		/**
		 * Pastes the cells, fragments and row/column layout of {@code target} on the source sheet into
		 * {@code source} on this sheet.
		 * @throws com.selnotia.util.InvalidArgumentException
		 */
		private void commit() throws com.selnotia.util.InvalidArgumentException {

			// Fragments are copied into each repetition, both-range fragments moved and
			// written-range fragments dropped; then cells are written row by row, layout is copied
			// for whole lines, and formulas and fragments are notified. Rows and columns past the
			// used data of both sheets are skipped.
			WorksheetImpl srcBook = (WorksheetImpl) sourceSheet;
			WorksheetImpl destBook = (WorksheetImpl) targetSheet;

			com.selnotia.font.FontRuns sharedStyle;
			boolean clearFormats = false;
			boolean dirtyFlag = false;
			Cell source_cell = null;
			Cell cell = null;
			Cell cell2 = null;

			// Bit 1 implies bit 2, so formula objects never arrive without the cell contents.
			boolean hasFormat = (mode & 1) != 0;
			if (hasFormat) {
				mode |= 2;
			}
			boolean formulasFlag = (mode & 2) != 0;
			boolean formatFlag = (mode & 4) != 0;
			CopyContext context = new CopyContext(WorksheetImpl.this, srcBook);
			// Generation stamp given to every changed cell.
			int calcMode = book.calcEngine.getGeneration();

			if (hasFormat) {
				// A cross-book paste with bit 1 marks the source book's calculation chain dirty.
				if (context.isCrossWorkbook()) {
					srcBook.book.getCalcChain().markDirty();
				}
			}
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
								.register(WorksheetImpl.this, false);
						fm = fm.next();
					}
					context.end();
				}

			}
			// 2. move the fragments that cover both ranges
			fm = bottomList;
			while (fm != null) {
				fm.copy(context, source.getFirstRow() - target.getFirstRow(),
						source.getFirstColumn() - target.getFirstColumn()).register(WorksheetImpl.this, false);
				fm.unregister(srcBook, false);
				fm = fm.next();
			}

			fm = topList;
			while (fm != null) {
				fm.unregister(WorksheetImpl.this, false);
				fm = fm.next();
			}

			clearRefs();
			rowTable.trim();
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
			com.selnotia.formula.FormulaEngine calcNode = book.getCalcChain();

			// iterate backwards when the ranges overlap on this sheet
			boolean reverseRow = sourceSheet == WorksheetImpl.this
					&& source.getFirstRow() <= target.getLastRow() && source.getLastRow() >= target.getLastRow();
			int rindex = reverseRow ? targetCount - 1 : 0;
			int rindexLimit = reverseRow ? -1 : targetCount;

			byte rindexMod = (byte) (reverseRow ? -1 : 1);

			for (; rindex != rindexLimit; rindex += rindexMod) {
				rw = srcBook.getRow(target.getFirstRow() + rindex % rowCount);
				int rowNum = source.getFirstRow() + rindex;
				RowData row = WorksheetImpl.this.getOrCreateRow(rowNum);

				int colColumns = cols;
				if (colColumns == colCount) {
					int min = Math.min(target.getLastColumn() - ((rw == null ? 0 : rw.size()) - 1),
							source.getLastColumn() - (row.size() - 1));
					if (min > colColumns) {
						colColumns = 0;
					} else if (min > 0) {
						colColumns -= min;
					}
				}
				if (colColumns > 0) {
					row.ensureSize(source.getFirstColumn() + colColumns - 1, true);
				}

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
								sharedStyle = source_cell.getSharedRef();
							}
						}
						if (context.isDeepCopy()) {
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
						if (cell != null && isTargetFormula == targetFormula
								&& isTargetMerged == targetMerge) {
							if (hasFormat && isSourceFormula) {
								cell.setValue(findMergeArea(rowNum, targetCol, source_cell, context));
							} else if (hasFormat && isSourceMerged
									&& isTargetMerged) {
								// the merged target cell is left as it is
							}
							if (formatFlag) {
								cell.setFormat(style);
							}
							if (formulasFlag) {
								if (source_cell != null) {
									cell.copyBaseFrom(source_cell);
									if (sharedStyle != null) {
										cell.setSharedFormula(sharedStyle, context);
									}
								} else {
									cell.reset();
								}
							}
						} else {
							if (targetFormula) {
								cell2 = calcNode.createCell(
										WorksheetImpl.this, formatFlag ? style : oldStyle, rowNum, targetCol,
												findMergeArea(rowNum, targetCol, source_cell, context));
							} else {
								cell2 = new Cell(WorksheetImpl.this, formatFlag ? style : oldStyle);
							}

							if (formulasFlag) {
								 if (source_cell != null) {
									 cell2.copyBaseFrom(source_cell);
									 if (sharedStyle != null) {
										 cell2.setSharedFormula(sharedStyle, context);
									 }
								 }
							} else if (cell != null) {
								// keep the old value
								cell2.copyFrom((com.selnotia.util.ComplexCell) cell);
							}
							cell = row.cells[targetCol] = cell2;
						}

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
							if (mode == 7) {
								row.cells[targetCol] = null;
								book.calcEngine.onCellRemoved();
								continue;
							} else if (formatFlag) {
								cell.setFormat(book.getActiveStyle());
							}
						}
						if (formulasFlag && cell.hasValue()) {
							cell.reset();
							cell.setGeneration(calcMode);
						}
						boolean isDefaultStyle = !cell.hasValue() && cell.getFormat() == book.getActiveStyle();
						if (cell.isFormula()) {
							if (hasFormat) {
								if (isDefaultStyle) {
									row.cells[targetCol] = null;
									book.calcEngine.onCellRemoved();
									continue;
								}
								Cell dup = new Cell(WorksheetImpl.this, cell.getFormat());
								dup.copyFrom((com.selnotia.util.ComplexCell) cell);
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
								dup.copyFrom((com.selnotia.util.ComplexCell) cell);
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
					// A copied formula shows its text where the source shows it, formats copied or
					// not, except in an array formula's cells after its first (its fill copies the
					// first cell into them).
					CellValue shown = cell == null ? null : cell.getAux();
					if (hasFormat && (shown == null || !shown.isArrayFormula()
							|| shown.getFirstRow() == rowNum && shown.getFirstCol() == targetCol)) {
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
				notifyFormulas(); // the copied formulas and values join the book's next calculation
			}
			boolean sel5 = true;
			notifier.flush();
			if (!sel5) {
				book.refresh();
			}
			rowTable.trim();
			if (dirtyFlag) {
				book.getCalcChain().refreshBook(book);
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
		 * @throws com.selnotia.util.InvalidArgumentException
		 *             if the ranges overlap unaligned or the destination is locked.
		 */
		CellLink(CellRange range, Sheet fromSheet, CellRange toRange, Sheet toSheet, short options, boolean flag,
				short itValue, boolean autoSync, boolean valuesonly, boolean keepCondFormat)
				throws com.selnotia.util.InvalidArgumentException {
			this.notifier = new ChangeNotifier();
			// The written range is copied because commit widens its last row and column on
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
				if (toRange.isSingleCell()) {
					// check merged cell at target for copy / paste merged cell
					Cell headCell1 = getCell(range.getFirstRow(), range.getFirstColumn());
					Cell endCell1 = getCell(range.getLastRow(), range
							.getLastColumn());
					if (headCell1 != null && endCell1 != null) {

						if (headCell1.format.merged && endCell1.format.merged) {
							FragmentIndex.Cursor ie = getMergedCellsIn(range.getFirstRow(), range
									.getFirstColumn(), range.getLastRow(), range.getLastColumn());
							RangeFragment mergedCell = (RangeFragment) (ie
									.current());
							// the destination is exactly one merged area: formats are not pasted
							if (mergedCell != null) {
								if (mergedCell.equalsRange(range)) {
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
			// fragment steps of commit do nothing.
			if (!valuesonly) {
				// 1. get new reference first
				copyRef = RangeFragment.FragmentCursor.create(mode, fromBook, toRange.getFirstRow(),
						toRange.getFirstColumn(), toRange.getLastRow(), toRange.getLastColumn(), WorksheetImpl.this,
						range.getFirstRow(), range.getFirstColumn(), keepSource);
				do {
					// reset old references
					clearRefs();
					FragmentIndex.Cursor dc = fragmentIndex.query(null, toRange, range);
					if (fromBook == WorksheetImpl.this) {
						while (dc.hasNext()) {
							RangeFragment fm = (RangeFragment) dc.next();
							boolean targetHit = fm.isWithin(toRange.getFirstRow(), toRange
									.getFirstColumn(), toRange.getLastRow(), toRange.getLastColumn());
							boolean sourceHit = fm.isWithin(range.getFirstRow(), range
									.getFirstColumn(), range.getLastRow(), range.getLastColumn());
							if ((!targetHit && fm.intersects(toRange.getFirstRow(),
									toRange.getFirstColumn(), toRange.getLastRow(), toRange.getLastColumn()))
									|| (!sourceHit && fm.intersects(range.getFirstRow(),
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
									fm.link(bottomList);
									bottomList = fm;
								} else {
									fm.link(midList);
									midList = fm;
								}
							} else if (candidate2) {
								fm.setTargetCursor(copyRef);
								fm.link(topList);
								topList = fm;
							}

						}
						dc.close();
					} else { // crossed books
						dc = fromBook.fragmentIndex.query(null, toRange);
						while (dc.hasNext()) {
							RangeFragment fps = (RangeFragment) dc.next();
							if (fps.isWithin(toRange.getFirstRow(), toRange.getFirstColumn(), toRange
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
									fps.link(midList);
									midList = fps;
								}
							} else {
								applyToCell(fps);
							}
						}
						dc.close();

						dc = fragmentIndex.query(null, range);
						while (dc.hasNext()) {
							RangeFragment fps = (RangeFragment) dc.next();
							if (!fps.isMoved() && fps.isWithin(range.getFirstRow(), range.getFirstColumn(), range
									.getLastRow(), range.getLastColumn())) {
								if (fps.acceptsProps(haveProps)) {
									fps.setTargetCursor(copyRef);
									fps.link(topList);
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
				} while (notifier.drain(toRange, range));
			}

			if (1 == 0) {
				release();
			}
		}
	}


	String name;
	int freezeRows, freezeCols;
	int backupRecordsLen;
	int backupRowsLen;

	int sparklineLen;
	public LayoutTable rowInfos, colInfos;
	int dirtyCount;
	public Integer pageNumber;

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

		ClearTask(int startRow, int startCol, int endRow, int endCol, boolean clearRows, short flags, short mode, boolean updateLines, boolean notifyFragments, boolean skip, boolean sort) throws InvalidArgumentException {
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
			if (mode == 1) {
				this.flags |= 0x4000;
			}
			boolean rangeMoveError = false;

			if (notifyFragments) {
				cursor = RangeFragment.FragmentCursor.create(mode, WorksheetImpl.this, startRow, startCol, endRow, endCol);
				do {
					if (head != null) {
						head.release();
						head = null;
					}
					FragmentIndex.Cursor it = fragmentIndex.query(null, startRow, startCol, endRow, endCol); for (; it.hasNext(); ) {
						RangeFragment fragment = (RangeFragment) it.next();
						if (skip && fragment.getKind() == RangeFragment.KIND_SPECIAL) {
							continue;
						}
						if (fragment.isWithin(startRow, startCol, endRow, endCol)) {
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
							fragment.link(head);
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

		private void applyToCell(RangeFragment fragment) throws InvalidArgumentException {
			fragment.apply(cursor);
			if (notifyFragments && fragment.needsNotify()) {
				task.add(fragment);
			}
		}

		void applyFormat() {
			int limit = endRow;
			if (limit > getLastRowIndex()) {
				limit = getLastRowIndex();
			}
			boolean rowMax = false;
			boolean colMax = false;
			final boolean PRESERVE = (mode & 1) != 0;
			CellFormat base;
			if (skipSpecial && dirty) {
				base = book.cellStyles.derive(book.getActiveStyle());
			} else {
				base = book.getActiveStyle();
			}
			if (PRESERVE) {
				if ((startRow == 0) && (endRow == 1073741823)) {
					colInfos.setFormat(startCol, endCol, base);
				} else {
					colMax = true;
				}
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

						if (((mode & 3) == 3) && ((base == book.getActiveStyle()) || !updateLines)) {
							row.clearCells(startCol, endCol - startCol + 1);
						} else {
							cTo = row.getLastCol();
							if (cTo > endCol) {
								cTo = endCol;
							}
							for (int c = startCol; c <= cTo; c++) {
								if ((cell = row.cells[c]) != null) {
									cell.setGeneration(calc);
									if ((mode & 1) != 0) {
										cell.setFormat(base);
									} else {
										CellFormat old = cell.getFormat();
										if (old == base) {
											// remove duplicates
											row.removeCell(c);
										} else {
											// check for shared
											if (cell.hasAttachment()) {
												row.removeCell(c);
												row.setCell(c, cell = new Cell(WorksheetImpl.this, old));
											} else {
												cell.reset();
											}
										}
									}
									cell.setChanged(0);
								}
							}
						}
						rowTable.rowChanged(r);
					}
				}
			}
			if (updateLines) {
				if (rowMax) {
					LayoutEntry li;
					int crt = startRow, step;
					for (; crt <= endRow; ) {
						li = getRowInfo(crt);

						if (li.getFormat() != base) {
							cTo = li.getEnd();
							if (cTo > endRow) {
								cTo = endRow;
							}
							step = cTo + 1;
							fillRange(crt, startCol, cTo, endCol, base);
						} else {
							step = li.getEnd() + 1;
						}
						crt = step;
					}
				}
				if (colMax) {
					LayoutEntry li;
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
			RangeFragment crt = head;
			while (crt != null) {
				crt.update(WorksheetImpl.this, false);
				crt = crt.next();
			}
			task.flush();
			shrink();
			book.calcEngine.end();
			notifyFormulas();
			book.refresh();
			markDirtyCells(startRow, endRow, false, true);
		}

		void release() {
			FragmentIndex.release(head);
			cursor = null;
		}
	}

	public final RangeUpdate getModel() {
		return eventsModel;
	}

	public static WorksheetImpl fromHolder(SheetModel o) {
		return ((RangeUpdate) o).getWorksheet();
	}

	public static byte getMaxItems() {
		return 64;
	}

	/**
	 * @see Sheet
	 */
	public void addColPageBreak(int col) {
		printSettings.getColBreaks().add(col);
	}

	public RowAccessor addGRObject(short type, double left, double top, double right, double bottom) throws InvalidArgumentException {
		if (!RowAccessor.isSupportedType(type)) {
			throw new InvalidArgumentException((short) 37);
		}
		EmbeddedObject ab = new EmbeddedObject();
		ab.setBounds(left, top, right, bottom);
		Shape picture;
		switch (type) {
			case 0:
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
			default:
				throw new InvalidArgumentException("Unsupported");
		}
		return entryOf(picture);
	}

	/**
	 * @see Sheet
	 */
	public void addRowPageBreak(int row) {
		printSettings.getRowBreaks().add(row);
	}

	/**
	 * @see Sheet
	 */
	public void clearRange(int startRow, int startCol, int endRow, int endCol, short type) throws InvalidArgumentException {
		clear(startRow, startCol, endRow, endCol, false, (short) 0, type, true);
	}

	/**
	 * @see Sheet
	 */
	public void copyDataFromArray(int startRow, int startCol, int endRow, int endCol, double[][] data) throws InvalidArgumentException {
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
	public void copyDataToArray(int startRow, int startCol, int endRow, int endCol, double[][] data) throws InvalidArgumentException {
		for (int row = startRow, col; row <= endRow; row++) {
			for (col = startCol; col <= endCol; col++) {
				data[row - startRow][col - startCol] = getCellNumber(row, col, true);
			}
		}
	}

	/**
	 * @see Sheet
	 */
	public void copyRange(int startRow, int startCol, int endRow, int endCol, Sheet source, int sourceRow, int sourceCol, int sourceEndRow, int sourceEndCol, short type) throws InvalidArgumentException {
		try {
			destRange.setBounds(sourceRow, sourceCol, sourceEndRow, sourceEndCol);

			cachedRange.setBounds(startRow, startCol, endRow, endCol);
			copyRange(cachedRange, source, destRange, null, (short) 0, false, type, false);
		} catch (RuntimeException x) {
			// Runtime failures during the copy reach the caller as InvalidArgumentException.
			throw new InvalidArgumentException(x);
		}
	}

	/**
	 * @see Sheet
	 */
	public CellArea getActiveRange() {
		getUsedBounds(selection);
		return new CellArea(selection, this);
	}

	/**
	 * @see Sheet
	 */
	public CellArea getArrayFormulaRange(int row, int col) {
		CellArea view = null;
		Cell cell = getCell(row, col);
		if (cell != null) {
			CellValue rec = cell.getAux();
			if (rec != null && rec.isArrayFormula()) {
				view = new CellArea(rec.getRow1(), rec.getCol1(), rec.getRow2(), rec.getCol2(), this);
			}
		}
		return view;
	}

	/**
	 * @see Sheet
	 */
	public Workbook getBook() {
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
		return colInfos.getSize(col);
	}

	/**
	 * @see Sheet
	 */
	public FormatCondition[] getConditionalFormats(int row, int col) {
		return getConditionalFormats(new CellRange[]{new CellRange(row, col)});
	}

	/**
	 * @see Sheet
	 */
	public FormatCondition[] getConditionalFormats(CellRange[] ranges) {
		int fmtIndex = -1;
		for (int k, i = 0; i < ranges.length; i++) {
			CellRange rng = ranges[i];
			k = findFormatIndex(rng.getRow1(), rng.getCol1(), rng.getRow2(), rng.getCol2());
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
			ConditionalFormat fmt = getFormatSet(fmtIndex);
			return fmt.cloneRules(new CopyContext(this, this));
		} else {
			if (fmtIndex == -1) {
				// no conditional format applies
				return new FormatCondition[]{};
			} else {
				FormatCondition r = new FormatCondition(this);
				r.setType((short) 0);
				r.setOperator((short) 0);
				return new FormatCondition[]{r};
			}
		}
	}

	/**
	 * Returns the index of the single block holding the whole area, -1 when none applies, -2 when ambiguous.
	 */
	public int findFormatIndex(int startRow, int startCol, int endRow, int endCol) {
		int index = -1;
		for (int i = getFormatSetCount(); i-- > 0; ) {
			ConditionalFormat c = getFormatSet(i);
			if (!c.overlaps(startRow, startCol, endRow, endCol)) {
				continue;
			}
			for (int j = c.size(); j-- > 0; ) {
				CellRange r = c.getRange(j);
				if (!r.covers(startRow, startCol, endRow, endCol)) {
					continue;
				}
				if (index == -1 && r.contains(startRow, startCol) && r.contains(endRow, endCol)) {
					index = i;
					break;
				} else {
					return -2;
				}
			}

		}
		return index;
	}

	public void addFormatSet(ConditionalFormat c) {
		changeNotifier.add((Object) c);
	}

	/** the sheet's data validations, each with its areas in spatialIndex */
	private final com.selnotia.spreadsheet.DataValidation.DataValidationArray dataValidations = new com.selnotia.spreadsheet.DataValidation.DataValidationArray();

	public void addDataValidation(com.selnotia.spreadsheet.DataValidation dv) {
		if (dataValidations.indexOfIdentity(dv) < 0)
			dataValidations.add((Object) dv);
	}

	public void removeDataValidation(com.selnotia.spreadsheet.DataValidation dv) {
		if (dataValidations.indexOfIdentity(dv) >= 0)
			dataValidations.removeElement(dv);
	}

	/** Adds the validation to the sheet (once) and gives it the areas. */
	public void applyDataValidation(com.selnotia.spreadsheet.DataValidation dv, CellRange[] areas) {
		addDataValidation(dv);
		for (int i = 0; i < areas.length; i++)
			dv.addArea(areas[i].getRow1(), areas[i].getCol1(), areas[i].getRow2(), areas[i].getCol2());
	}

	public int getDataValidationCount() {
		return dataValidations.size();
	}

	public com.selnotia.spreadsheet.DataValidation getDataValidation(int index) {
		return dataValidations.getItem(index);
	}

	public ConditionalFormat getFormatSet(int index) {
		return changeNotifier.get(index);
	}

	public ConditionalFormat findFormatSet(CellRange r) {
		ConditionalFormat set;

		for (int i = 0, n = getFormatSetCount(); i < n; i++) {
			set = getFormatSet(i);
			if (set.findMatchingRange(new com.selnotia.spreadsheet.RowTarget(r)) != null) {
				return set;
			}
		}
		return null;
	}

	public ConditionalFormat findFormatSetCovering(CellRange r) {
		ConditionalFormat set;
		for (int i = 0, n = getFormatSetCount(); i < n; i++) {
			set = getFormatSet(i);
			if (set.findContainingRange(new com.selnotia.spreadsheet.RowTarget(r)) != null) {
				return set;
			}
		}
		return null;
	}

	public int getFormatSetCount() {
		return changeNotifier.size();
	}

	void removeFormatRanges(ConditionalFormat cf, boolean label) {
		for (int i = cf.size(); i-- > 0; ) {
			CellRange rng = cf.getRange(i);
			markCellsDirty(rng.getRow1(), rng.getRow2(), false, false, label);
		}
	}

	/**
	 * @see Sheet
	 */
	public void setConditionalFormats(FormatCondition[] rules, CellRange[] ranges) {
		clearRangesFormats(ranges);
		setFormatSet(rules, ranges);
	}

	/**
	 * @see Sheet
	 */
	public void setConditionalFormats(FormatCondition[] rules, int row, int col) {
		setConditionalFormats(rules, new CellRange[]{new CellRange(row, col)});
	}

	public void setFormatSet(FormatCondition[] rules, CellRange[] ranges) {

		if (rules == null || rules.length == 0 || ranges == null) {
			return;
		}

		ConditionalFormat cc = null;
		// find if any similar ConditionalFormat already exists
		for (int i = 0, n = getFormatSetCount(); i < n; i++) {
			ConditionalFormat set = getFormatSet(i);
			if (set.sameRules(rules)) {
				cc = set;
				break;
			}
		}
		if (cc == null) {
			cc = ConditionalFormat.create(this);
			for (int i = 0; i < rules.length; i++) {
				cc.addRule(rules[i]);
			}
			changeNotifier.add((Object) cc);
		}
		com.selnotia.spreadsheet.RangeCollection b = new com.selnotia.spreadsheet.RangeCollection();
		for (int i = 0; i < ranges.length; i++) {
			b.addRangeCopy(new com.selnotia.spreadsheet.RowTarget(ranges[i]));
		}
		cc.addAreas(b);
	}

	public void addFormatSetForRanges(FormatCondition[] rules, CellRange[] ranges) {

		if (rules == null || rules.length == 0 || ranges == null) {
			return;
		}

		ConditionalFormat cc;
		cc = ConditionalFormat.create(this);
		for (int i = 0; i < rules.length; i++) {
			cc.addRule(rules[i]);
		}
		changeNotifier.add((Object) cc);
		com.selnotia.spreadsheet.RangeCollection b = new com.selnotia.spreadsheet.RangeCollection();
		for (int i = 0; i < ranges.length; i++) {
			b.addRangeCopy(new com.selnotia.spreadsheet.RowTarget(ranges[i]));
		}
		cc.addAreas(b);
	}

	public void removeFormatSet(ConditionalFormat c) {
		if (changeNotifier.indexOfIdentity(c) >= 0) changeNotifier.removeElement(c);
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
		ConditionalFormat c;
		for (int n = getFormatSetCount() - 1; n >= 0; n--) {
			c = getFormatSet(n);
			if (c.overlaps(startRow, startCol, endRow, endCol)) {
				c.removeArea(startRow, startCol, endRow, endCol);
			}
		}
	}

	/**
	 * @see Sheet
	 */
	public void setColWidthAuto(int startRow, int startCol, int endRow, int endCol, boolean asRange) throws InvalidArgumentException {
		for (int i = 0, n = book.getListenerCount(); i < n; i++) {
			if (book.getListener(i).autoFitColumns(this, startRow, startCol, endRow, endCol, asRange)) {
				return;
			}
		}
	}

	public void autoFitRange(int startRow, int startCol, int endRow, int endCol, boolean asRange) throws InvalidArgumentException {
		for (int i = 0, n = book.getListenerCount(); i < n; i++) {
			if (book.getListener(i).autoFitRows(this, startRow, startCol, endRow, endCol, asRange)) {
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
	public SheetDrawing getDrawing() {
		return getDrawingMain();
	}

	public final SheetDrawing getDrawingMain() {
		return (SheetDrawing) mainDrawing.get();
	}

	/** The sheet's drawing as the book adds comments, auto shapes and controls to it. */
	public DrawingLayer getDrawingLayer() {
		return new DrawingLayer(this);
	}

	public final SheetDrawing getDrawingOverlay() {
		return (SheetDrawing) overlayDrawing.get();
	}

	/**
	 * @see Sheet
	 */
	public boolean hasDrawing() {
		return mainDrawing.isPresent();
	}

	public boolean hasOverlayDrawing() {
		return overlayDrawing.isPresent();
	}

	public void setDrawing(SheetDrawing drawings, DrawingEvent event) {
		mainDrawing.set(drawings);
	}

	public final void clearDrawings() {
		mainDrawing.clear();
		overlayDrawing.clear();
	}

	private SheetOptions options;

	/** Rows and columns a file reader marks as sized by their content, fitted once the sheet is read. */
	public final AutoFitLines autoHeightRows = new AutoFitLines(this, true);
	public final AutoFitLines autoWidthColumns = new AutoFitLines(this, false);


	/** The sheet's options as file readers set them: protection, allowed actions and outline summaries. */
	public SheetOptions getOptions() {
		if (options == null) {
			options = new SheetOptions();
		}
		return options;
	}

	public class SheetOptions {
		private SheetOptions() {

		}

		/** Summary rows above their detail rows, instead of below. */
		public void setSummaryRowsAbove(boolean above) {
			setRowSummaryFlag(above);
		}

		/** Summary columns left of their detail columns, instead of right. */
		public void setSummaryColumnsLeft(boolean left) {
			setColSummaryFlag(left);
		}

		public void setPasswordHash(short hash) {
			passwordHash = hash;
		}

		/**
		 * Protects the sheet or lifts its protection; a protected sheet allows the actions whose
		 * option bits are set.
		 */
		public void setProtected(boolean flag) {
			protectedSheet = flag;
			if (flag) {
				protectionFlags = (protectionFlags & ~0x7FFF) | (dirtyCount & 0x7FFF);
				protectionChanged = true;
			}
		}


		public void setPageNumber(int page) {
			pageNumber = page;
		}

		public void setColInfoAt(int index) {
			colInfos.moveTo(index, false);
			LayoutEntry info = colInfos.getCurrent();
			info.update(index, info.size, info.getOptions());
		}

		public void setRowInfoAt(int index) {
			rowInfos.position = index;
			LayoutEntry info = rowInfos.getCurrent();
			info.update(index, info.size, info.getOptions());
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

		public boolean isAllowObjects() {
			return (dirtyCount & 0x1) == 0;
		}

		public void setAllowObjects(boolean flag) {
			if (flag) {
				dirtyCount &= ~1;
			} else {
				dirtyCount |= 1;
			}
		}

		public boolean isAllowScenarios() {
			return (dirtyCount & 2) == 0;
		}

		public void setAllowScenarios(boolean flag) {
			if (flag) {
				dirtyCount &= ~2;
			} else {
				dirtyCount |= 2;
			}
		}

		public boolean isAllowAutoFilter() {
			return (dirtyCount & 0x1000) == 0;
		}

		public void setAllowAutoFilter(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x1000;
			} else {
				dirtyCount |= 0x1000;
			}
		}

		public boolean isAllowDeleteColumns() {
			return (dirtyCount & 0x100) == 0;
		}

		public void setAllowDeleteColumns(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x100;
			} else {
				dirtyCount |= 0x100;
			}
		}

		public boolean isAllowDeleteRows() {
			return (dirtyCount & 0x200) == 0;
		}

		public void setAllowDeleteRows(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x200;
			} else {
				dirtyCount |= 0x200;
			}
		}

		public boolean isAllowFormatCells() {
			return (dirtyCount & 4) == 0;
		}

		public void setAllowFormatCells(boolean flag) {
			if (flag) {
				dirtyCount &= ~4;
			} else {
				dirtyCount |= 4;
			}
		}

		public boolean isAllowFormatColumns() {
			return (dirtyCount & 8) == 0;
		}

		public void setAllowFormatColumns(boolean flag) {
			if (flag) {
				dirtyCount &= ~8;
			} else {
				dirtyCount |= 8;
			}
		}

		public boolean isAllowFormatRows() {
			return (dirtyCount & 0x10) == 0;
		}

		public void setAllowFormatRows(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x10;
			} else {
				dirtyCount |= 0x10;
			}
		}

		public boolean isAllowInsertColumns() {
			return (dirtyCount & 0x20) == 0;
		}

		public void setAllowInsertColumns(boolean flag) {
			if (flag) {
				dirtyCount &= ~32;
			} else {
				dirtyCount |= 32;
			}
		}

		public boolean isAllowInsertHyperlinks() {
			return (dirtyCount & 0x80) == 0;
		}

		public void setAllowInsertHyperlinks(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x80;
			} else {
				dirtyCount |= 0x80;
			}
		}

		public boolean isAllowInsertRows() {
			return (dirtyCount & 0x40) == 0;
		}

		public void setAllowInsertRows(boolean flag) {
			if (flag) {
				dirtyCount &= ~64;
			} else {
				dirtyCount |= 64;
			}
		}

		public boolean isAllowPivotTables() {
			return (dirtyCount & 0x2000) == 0;
		}

		public void setAllowPivotTables(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x2000;
			} else {
				dirtyCount |= 0x2000;
			}
		}

		public boolean isAllowSelectLocked() {
			return (dirtyCount & 0x400) == 0;
		}

		public void setAllowSelectLocked(boolean flag) {
			if (flag) {
				dirtyCount &= ~0x400;
			} else {
				dirtyCount |= 0x400;
			}
		}

		public boolean isAllowSelectUnlocked() {
			return (dirtyCount & 0x4000) == 0;
		}

		public void setAllowSelectUnlocked(boolean flag) {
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

		public boolean isAllowSort() {
			return (dirtyCount & 0x800) == 0;
		}

		public void setAllowSort(boolean flag) {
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
	/**
	 * Pending clear operation, run by {@link #releaseClearTask()}.
	 */
	private ClearTask clearTask;
	private CellRange workRange;
	/**
	 * Sheet, row and column resolved by setNamedTarget.
	 */
	WorksheetImpl activeSheet;
	int colLimit;
	int position;
	public boolean lotusEvaluation;
	boolean protectedSheet;
	int protectionFlags;
	boolean protectionChanged;
	short passwordHash;
	/** Stream offsets of the sheet's BOUNDSHEET record and of its BOF, kept while the book is written as xls. */
	int boundSheetPos, streamPos;
	short hiddenState;

	/**
	 * Sheet protection hash data used by the newer file formats.
	 */
	public String hashAlgorithm;
	public byte[] salt;
	public int spinCount;
	public byte[] hashValue;

	public final void registerDrawing(com.selnotia.drawing.ShapeGroup drawing,
			boolean registerControls) {
		getDrawingMain().addShape(drawing);
		com.selnotia.drawing.ShapeGroup shapes = drawing;
		if (registerControls && shapes != null) {
			for (int index = 0; index < shapes.size(); index++) {
				com.selnotia.drawing.Shape shape = shapes.get(index);
				if (shape instanceof com.selnotia.drawing.ControlShape) {
					com.selnotia.drawing.ControlShape control = (com.selnotia.drawing.ControlShape) shape;
					String controlName = control.getName();
					if (controlName != null) getModel().register(control);
				}
			}
		}
	}

	public String getEntry(int row, int col) {
		getDisplayText(row, col, true, (CharBuffer) textBuffer);
		return textBuffer.toString();
	}

	public String getEntry(String cellName) throws com.selnotia.util.InvalidArgumentException {
		setNamedTarget(cellName);
		// targetRow and targetCol hold the row and column resolved from the name.
		String entry = activeSheet.getEntry(targetRow, targetCol);
		clearNamedTarget();
		return entry;
	}

	/** The entry of a shape in the list of the sheet's objects; a chart's entry holds the chart. */
	private RowAccessor entryOf(com.selnotia.drawing.Shape shape) {
		return shape instanceof ChartModel ? new ChartHolder((ChartModel) shape) : new RowAccessor(this, shape);
	}

	/** The shape with the given id, or null when no shape has it. */
	com.selnotia.drawing.Shape getShape(int index) {
		return index < objectList.size() ? (com.selnotia.drawing.Shape) objectList.get(index) : null;
	}

	public RowAccessor getFirstGRObject() {
		for (int index = 0; index < objectList.size(); index++) {
			com.selnotia.drawing.Shape shape = getShape(index);
			if (shape != null && !shape.isDeleted()) {
				return entryOf(shape);
			}
		}
		return null;
	}

	RowAccessor getNextGRObject(int index) {
		com.selnotia.drawing.Shape shape;
		do {
			index++;
			if (index >= objectList.size()) {
				return null;
			}
			shape = getShape(index);
		} while (shape == null || shape.isDeleted());
		return entryOf(shape);
	}

	public String getFormattedText(int row, int col) throws com.selnotia.util.InvalidArgumentException {
		getDisplayText(row, col, true, textBuffer);
		return textBuffer.toString();
	}

	public String getFormula(int row, int col) throws com.selnotia.util.InvalidArgumentException {
		return getDisplayValue(row, col, getStringTable().getOptions(536870912));
	}

	public CellObject getCellObject(int row, int col) { return CellObject.at(this, row, col); }

	public RowAccessor getGRObject(int index) {
		if (index < objectList.size()) {
			com.selnotia.drawing.Shape shape = getShape(index);
			if (shape != null) {
				return entryOf(shape);
			}
		}
		return null;
	}

	public RowAccessor getGRObject(String objectName) {
		for (int index = 0; index < objectList.size(); index++) {
			com.selnotia.drawing.Shape shape = getShape(index);
			if (shape != null && objectName.equals(shape.getName())) {
				return entryOf(shape);
			}
		}
		return null;
	}

	public short getHiddenState() {
		return hiddenState;
	}

	public int getLastCol() {
		getUsedBounds(selection);
		return selection.getLastCol();
	}

	public int getLastColForRow(int rowno) {
		RowData row = getRow(rowno);
		return (row != null) ? row.getLastCol() : -1;
	}

	public int getLastRow() {
		getUsedBounds(selection);
		return selection.getLastRow();
	}

	public int getLastDataCol() {
		computeBounds(selection, true);
		return selection.getLastCol();
	}

	public int getLastDataColForRow(int rowno) {
		RowData row = getRow(rowno);
		return (row != null) ? row.getLastDataCol() : -1;
	}

	public int getLastDataRow() {
		computeBounds(selection, true);
		return selection.getLastRow();
	}

	public boolean getLogical(int row, int col) throws com.selnotia.util.InvalidArgumentException {
		return getCellLogical(row, col, true);
	}

	public String getName() {
		return name;
	}

	public String getCodeName() {
		return codeName;
	}

	public String getNextAvailableSheetName(boolean defaultName, boolean useAllSheetNames) {
		int number = defaultName ? 1 : sheetIndex + 1;
		String pattern = "Sheet%1";
		while (true) {
			String candidate = com.selnotia.util.Strings.substitute(pattern, Integer.toString(number));
			if (useAllSheetNames ? book.findSheetByCodeName(candidate) == null : book.findSheetByName(candidate) == null) {
				return candidate;
			}
			if (++number > 32768) {
				number = 1;
			}
		}
	}

	public double getNumber(int row, int col) {
		return getCellNumber(row, col, true);
	}

	public int getProtectionFlags() {
		return protectionFlags;
	}

	public int getRowHeight(int row) {
		return rowInfos.getSize(row);
	}

	public int getRowOutlineLevel(int row) {
		return rowInfos.getOutlineLevel(row);
	}

	public short getRowOutlineType(int row) {
		return rowInfos.getOutlineType(row);
	}

	public int getSheetNumber() {
		return sheetIndex;
	}

	public short getSheetType() {
		return sheetType;
	}

	public void setHiddenStateRaw(short hiddenStateRaw) {
		hiddenState = hiddenStateRaw;
	}

	public void setHiddenState(short state) throws com.selnotia.util.InvalidArgumentException {
		if (hiddenState != state) {
			if (state != 0) {
				if (state != 1 && state != 2) {
					throw new com.selnotia.util.InvalidArgumentException((short) 2);
				}
				// at least one other sheet has to stay visible
				int index = book.getSheetCount();
				WorksheetImpl other;
				do {
					int current = index;
					index = current - 1;
					if (current == 0) {
						throw new com.selnotia.util.InvalidArgumentException((short) 56);
					}
					other = book.getSheetAt(index);
				} while (other == this || other.getHiddenState() != 0);
			}
			hiddenState = state;
			book.notifyBook();
			updateLayout(false, false);
		}
	}

	public String getText(int row, int col) {
		getCellText(row, col, true, textBuffer);
		return textBuffer.toString();
	}

	/**
	 * Returns the cell type; negative when the cell holds a formula.
	 */
	public short getType(int row, int col) {
		Cell cell = getCell(row, col);
		short type = 0;
		if (cell != null) {
			if (cell.isDirty()) {
				book.notifyUpdate(true);
			}
			if (cell.isNumber()) {
				type = 1;
			} else if (cell.isText()) {
				type = 2;
			} else if (cell.isBoolean()) {
				type = 3;
			} else if (cell.isError()) {
				type = 4;
			}
			if (cell.isFormula()) {
				type = (short) -type;
			}
		}
		return type;
	}

	public boolean isAllowed(int act) {
		int allowed = act;
		if (protectedSheet) {
			allowed &= getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000;
		}
		return allowed == act;
	}

	public boolean isArrayFormula(int row, int col) {
		Cell cell = getCell(row, col);
		return cell == null ? false : cell.isArray();
	}

	private boolean hasArrayFormula(int row1, int col1, int row2, int col2) {
		for (int row = row1; row <= row2; row++) {
			for (int col = col1; col <= col2; col++) {
				Cell cell = getCell(row, col);
				if (cell != null && cell.isArray()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isChartSheet() {
		return sheetType == 1;
	}

	public boolean isEnableProtection() {
		return isProtected();
	}

	public boolean isProtected() {
		return protectedSheet;
	}

	public boolean isPasswordProtected() {
		return protectedSheet && passwordHash != 0;
	}

	/** The 16-bit hash of the sheet's password, 0 for none. */
	public int getPasswordHash() {
		return passwordHash & 0xffff;
	}

	public boolean isLotusEvaluation() {
		return lotusEvaluation;
	}

	public void removeGRObject(RowAccessor grobject) throws com.selnotia.util.InvalidArgumentException {
		if (isChartSheet() && grobject.getObjectType() == 4) {
			throwGeneralException();
		}
		getDrawing().remove(grobject.getShape());
	}

	public void setArrayFormula(int row1, int col1, int row2, int col2, String formula)
			throws com.selnotia.util.InvalidArgumentException {
		try {
			com.selnotia.util.ComplexParser parser = getStringTable().newTextFrom(formula);
			try {
				parser.acceptChar((short) '=');
				fillRangeWithText(row1, col1, row2, col2, parser, getStringTable().getOptions(536870912));
			} finally {
				getStringTable().recycleText(parser);
			}
			return;
		} catch (RuntimeException e1) {
			throw new com.selnotia.util.InvalidArgumentException(e1);
		}
	}

	public void setColSummaryFlag(boolean state) {
		colInfos.setSummaryFlag(state);
		updateLayout(false, true);
	}

	public void setColOutlineLevel(int col, int actual, int relative, boolean flag)
			throws com.selnotia.util.InvalidArgumentException {
		beginBatchUpdate(false, true, 0, col);
		colInfos.setOutlineLevel(col, actual, relative, flag);
		updateLayout(false, true);
		endBatchUpdate(false, true, 0, col);
	}

	public void setColOutlineCollapsed(int col, boolean forced) throws com.selnotia.util.InvalidArgumentException {
		if (getColInfo(col).isCollapsed() != forced) {
			colInfos.setCollapsed(col, forced);
		}
	}

	public void setEnableProtection(boolean bEnableProtection) {
		if (protectedSheet && passwordHash != 0) {
			// This overload declares no checked exception, so a password-protected sheet is
			// refused with the InvalidArgumentException wrapped in UndeclaredThrowableException.
			throw new UndeclaredThrowableException(new com.selnotia.util.InvalidArgumentException("InvalidPassword"));
		}
		if (protectedSheet && hashValue != null)
			throw new UndeclaredThrowableException(new com.selnotia.util.InvalidArgumentException("InvalidPassword"));
		protectedSheet = bEnableProtection;
		if (bEnableProtection) {
			protectionFlags = 17408;
			protectionChanged = true;
		}
		passwordHash = 0;
		book.touch(true);
		book.markDirty(131072);
	}

	public void setEnableProtection(boolean bEnableProtection, String password)
			throws com.selnotia.util.InvalidArgumentException {
		try {
			setProtection(bEnableProtection, password, 17408);
			return;
		} catch (RuntimeException e1) {
			throw new com.selnotia.util.InvalidArgumentException(e1);
		}
	}

	public void setProtection(boolean bEnableProtection, String password, int nFlags)
			throws com.selnotia.util.InvalidArgumentException {
		short hash = 0;
		// a sheet read with only the salted hash of its password takes no other password
		if (protectedSheet && passwordHash == 0 && hashValue != null && !java.util.Arrays.equals(hashValue,
				com.selnotia.crypto.Hashing.password(hashAlgorithm, salt, spinCount, password)))
			throw new com.selnotia.util.InvalidArgumentException("InvalidPassword");
		if (password != null && password.length() > 0) {
			com.selnotia.util.CharEncoder encoder = new com.selnotia.util.CharEncoder(book.codePage);
			CharBuffer text = new CharBuffer(password);
			byte[] encoded = new byte[password.length() * 2];
			hash = PasswordHash.compute(encoded, encoder.encode(encoded, text, 0, text.length), false);
			// a wrong password is refused before the salted hash of the protection is replaced
			if (protectedSheet && passwordHash != 0 && passwordHash != hash)
				throw new com.selnotia.util.InvalidArgumentException("InvalidPassword");
			if (book.fileFormat == com.selnotia.enums.FileFormat.Excel2013
					|| book.fileFormat == com.selnotia.enums.FileFormat.Excel2016) {
				// salted and iterated hash of the UTF-16LE password
				hashAlgorithm = "SHA-512";
				salt = com.selnotia.crypto.Bytes.random(16);
				spinCount = 100000;
				byte[] passwordBytes = new byte[password.length() * 2];
				for (int index = 0; index < password.length(); index++) {
					char charAt = password.charAt(index);
					passwordBytes[index * 2] = (byte) charAt;
					passwordBytes[index * 2 + 1] = (byte) (charAt >> 8);
				}
				byte[] salted = com.selnotia.crypto.Bytes.concat(salt, passwordBytes);
				byte[] digest = com.selnotia.crypto.Hashing.digest(hashAlgorithm, salted);
				for (int index = 0; index < spinCount; index++) {
					byte[] round = com.selnotia.crypto.Bytes.concat(digest,
							com.selnotia.crypto.IntBytes.toBytes(index));
					digest = com.selnotia.crypto.Hashing.digest(hashAlgorithm, round);
				}
				hashValue = digest;
			}
		}
		if (protectedSheet && passwordHash != 0 && passwordHash != hash) {
			throw new com.selnotia.util.InvalidArgumentException("InvalidPassword");
		}
		protectedSheet = bEnableProtection;
		if (protectedSheet) {
			protectionFlags = nFlags;
			protectionChanged = true;
		}
		passwordHash = protectedSheet ? hash : (short) 0;
		// the salted hash goes with the password it was drawn from
		if (!protectedSheet || hash == 0)
			hashValue = null;
		book.touch(true);
		book.markDirty(131072);
	}

	/**
	 * Returns the password hash with the protection state in the top bit and
	 * removes the protection.
	 */
	public int detachPasswordState() {
		int state = passwordHash & 0xffff;
		if (protectedSheet) {
			state |= 0x80000000;
		}
		protectedSheet = false;
		passwordHash = 0;
		return state;
	}

	/**
	 * Restores a state returned by {@link #detachPasswordState()}.
	 */
	public void restorePasswordState(long state) {
		passwordHash = (short) (int) (state & 0xffffL);
		protectedSheet = (state & ~0x7fffffffL) != 0L;
	}

	public void setEntry(int row, int col, String entry) throws com.selnotia.util.InvalidArgumentException {
		textBuffer.assign(entry); setFormula3(getStringTable().getOptions(536870912), row, col, textBuffer);
	}

	public void setEntry(String cellName, String entry) throws com.selnotia.util.InvalidArgumentException {
		setNamedTarget(cellName);
		activeSheet.setEntry(targetRow, targetCol, entry);
		clearNamedTarget();
	}

	public void setFormula(int row, int column, String formula) throws com.selnotia.util.InvalidArgumentException {
		setCellString(row, column, formula, getStringTable().getOptions(536870912));
	}

	public void setLogical(int row, int col, boolean logical) throws com.selnotia.util.InvalidArgumentException {
		checkLocked(row, col, row, col, (short) 8);
		if (hasValidationRules()) {
			CellEntry entry = getCellEntry();
			entry.text.setBoolean(logical);
			if (applyValidation(row, col, entry, true)) {
				return;
			}
		}
		getOrCreateCell(row, col, false, true, true).setBoolean(logical);
	}

	public void setLotusEvaluation(boolean flag) {
		if (lotusEvaluation != flag) {
			lotusEvaluation = flag;
			book.touch(true);
			notifyRecalc();
		}
	}

	public void storeNumber(int row, int col, double value) {
		Cell cell = getOrCreateCell(row, col, false, true, true);
		cell.setNumber(value);
		if (book.isRecalcOnLoad()) {
			fireRangeChanged(row, row);
		}
	}

	public void setNumber(int row, int col, double value) throws com.selnotia.util.InvalidArgumentException {
		checkLocked(row, col, row, col, (short) 8);
		if (hasValidationRules()) {
			CellEntry entry = getCellEntry();
			entry.text.setNumber(value);
			if (applyValidation(row, col, entry, true)) {
				return;
			}
		}
		storeNumber(row, col, value);
	}

	public void setRowSummaryFlag(boolean state) {
		rowInfos.setSummaryFlag(state);
		updateLayout(false, true);
	}

	public void setRowOutlineLevel(int row, int actual, int relative, boolean flag)
			throws com.selnotia.util.InvalidArgumentException {
		book.beginUpdate();
		beginBatchUpdate(true, false, row, 0);
		rowInfos.setOutlineLevel(row, actual, relative, flag);
		updateLayout(false, true);
		endBatchUpdate(true, false, row, 0);
		book.endUpdate(true, false);
	}

	public void setRowOutlineCollapsed(int row, boolean forced) throws com.selnotia.util.InvalidArgumentException {
		if (getRowInfo(row).isCollapsed() != forced) {
			rowInfos.setCollapsed(row, forced);
		}
	}

	/**
	 * Rejects names that are empty, longer than 31 characters, contain any of
	 * : \ / ? * [ ] or start or end with an apostrophe.
	 */
	public static void validateSheetName(String sheetName) throws com.selnotia.util.InvalidArgumentException {
		if (sheetName != null && (sheetName.length() < 1 || sheetName.length() > 31 || sheetName.indexOf(58) >= 0
				|| sheetName.indexOf(92) >= 0 || sheetName.indexOf(47) >= 0 || sheetName.indexOf(63) >= 0
				|| sheetName.indexOf(42) >= 0 || sheetName.indexOf(91) >= 0 || sheetName.indexOf(93) >= 0
				|| sheetName.startsWith("'") || sheetName.endsWith("'"))) {
			throw new com.selnotia.util.InvalidArgumentException("InvalidSheetName");
		}
	}

	private void checkDuplicateName(String sheetName) throws com.selnotia.util.InvalidArgumentException {
		int index = book.getSheetCount();
		WorksheetImpl other;
		do {
			int current = index;
			index = current - 1;
			if (current <= 0) {
				return;
			}
			other = book.getSheetAt(index);
		} while (other == this || other.getName() == null || !other.isNameTaken(sheetName));
		throw new com.selnotia.util.InvalidArgumentException("DuplicateSheetName");
	}

	private void checkSheetName(String sheetName) throws com.selnotia.util.InvalidArgumentException {
		validateSheetName(sheetName);
		checkDuplicateName(sheetName);
	}

	public void setName(String name) throws com.selnotia.util.InvalidArgumentException {
		checkSheetName(name);
		setSheetName(name, true, true);
	}

	public void setCodeName(String codeName) throws com.selnotia.util.InvalidArgumentException {
		book.checkCodeName(codeName, this);
		this.codeName = codeName;
	}

	public void setCodeNameRaw(String codeName) throws com.selnotia.util.InvalidArgumentException {
		this.codeName = codeName;
	}

	public void setSheetType(short type) {
		sheetType = type;
	}

	public void setText(int row, int col, String text) throws com.selnotia.util.InvalidArgumentException {
		checkLocked(row, col, row, col, (short) 8);
		if (text != null && text.length() > 32767) {
			throw new com.selnotia.util.InvalidArgumentException((short) 25);
		}
		if (hasValidationRules()) {
			CellEntry entry = getCellEntry();
			entry.text.setText(text);
			if (applyValidation(row, col, entry, true)) {
				return;
			}
		}
		Cell cell = getOrCreateCell(row, col, false, true, true);
		cell.reset();
		cell.setText(text);
	}

	public void setHeadlessSheetViewInfo(SheetWindowView sheetviewinfo) {
		getDefaultView().copyFrom(sheetviewinfo);
		book.touch(false);
	}

	public boolean isCellLocked(int row, int col) {
		Cell cell = getCell(row, col);
		CellFormat format;
		if (cell == null) {
			format = getRowInfo(row).getFormat();
			if (!format.isDefined()) {
				format = getColInfo(col).getFormat();
			}
		} else {
			format = cell.getFormat();
		}
		return format.isLocked();
	}

	/**
	 * Checks a range before it is changed. Bit 1 of what checks locked cells,
	 * bit 2 partial array formulas, bit 4 range fragments, bits 8, 0x10 and
	 * 0x20 notify the watchers of the range.
	 */
	public void checkLocked(int row1, int col1, int row2, int col2, short what)
			throws com.selnotia.util.InvalidArgumentException {
		int checkLock = (what & 1) != 0 && !isAllowed(268435456) ? 1 : 0;
		int checkArray = (what & 2) != 0 && !book.loading ? 1 : 0;
		boolean force = (what & 0x4000) != 0;
		if ((checkLock | checkArray) != 0) {
			if (checkLock != 0 && !isAllowed(536870912)) {
				throw new com.selnotia.util.InvalidArgumentException("LockedCells");
			}
			int lastCol = col2;
			int row = row1;
			int lastRow = row2;
			if (lastRow > getLastRowIndex()) {
				lastRow = getLastRowIndex();
			}
			for (; row <= lastRow; row++) {
				int col = col1;
				int endCol = col2;
				RowData rowData = rowTable.get(row);
				if (rowData != null) {
					if (endCol > rowData.getLastCol()) {
						endCol = rowData.getLastCol();
					}
					for (; col <= endCol; col++) {
						Cell cell = rowData.cells[col];
						if (checkLock != 0) {
							CellFormat format;
							if (cell == null) {
								format = getRowInfo(row).getFormat();
								if (!format.isDefined()) {
									format = getColInfo(col).getFormat();
								}
							} else {
								format = cell.getFormat();
							}
							if (format.isLocked()) {
								throw new com.selnotia.util.InvalidArgumentException("LockedCells");
							}
						}
						if (cell != null && checkArray != 0 && cell.isArray()) {
							CellValue range = cell.getAux();
							if (range.getRow1() < row1 || range.getRow2() > row2 || range.getCol1() < col1
									|| range.getCol2() > col2) {
								throw new com.selnotia.util.InvalidArgumentException("PartialArrayFormula");
							}
						}
					}
				}
				if (checkLock != 0 && col <= col2) {
					CellFormat format = getRowInfo(row).getFormat();
					if (format.isDefined()) {
						if (format.isLocked()) {
							throw new com.selnotia.util.InvalidArgumentException("LockedCells");
						}
					} else if (col <= lastCol) {
						int previousLastCol = lastCol;
						lastCol = col - 1;
						do {
							LayoutEntry colInfo = getColInfo(col);
							if (colInfo.getFormat().isLocked()) {
								throw new com.selnotia.util.InvalidArgumentException("LockedCells");
							}
							col = colInfo.getEnd() + 1;
						} while (col <= previousLastCol);
					}
				}
			}
			if (checkLock != 0) {
				LayoutEntry rowInfo;
				for (; row <= row2; row = rowInfo.getEnd() + 1) {
					rowInfo = getRowInfo(row);
					if (rowInfo.getFormat().isDefined()) {
						if (rowInfo.getFormat().isLocked()) {
							throw new com.selnotia.util.InvalidArgumentException("LockedCells");
						}
					} else if (col1 <= lastCol) {
						LayoutEntry colInfo;
						for (int col = col1; col <= lastCol; col = colInfo.getEnd() + 1) {
							colInfo = getColInfo(col);
							if (colInfo.getFormat().isLocked()) {
								throw new com.selnotia.util.InvalidArgumentException("LockedCells");
							}
						}
						lastCol = col1;
					}
				}
			}
		}
		if ((what & 4) != 0) {
			RangeFragment.FragmentCursor cursor = RangeFragment.FragmentCursor.create(this, row1, col1, row2, col2);
			FragmentIndex.Cursor fragments = fragmentIndex.query(null, row1, col1, row2, col2);
			while (fragments.hasNext()) {
				RangeFragment fragment = (RangeFragment) fragments.next();
				if (!fragment.isWithin(row1, col1, row2, col2)) {
					fragment.clip(cursor);
				}
			}
			fragments.close();
		}
		if ((what & 0x38) != 0) {
			int entryChange = (what & 8) != 0 ? 1 : 0;
			int formatChange = (what & 0x10) != 0 ? 1 : 0;
			int contentsChange = (what & 0x20) != 0 ? 1 : 0;
			FragmentIndex.Cursor watchers = cellWatchers.query(null, row1, col1, row2, col2);
			while (watchers.hasNext()) {
				CellWatcher watcher = (CellWatcher) watchers.next();
				if (entryChange != 0) {
					watcher.onEntryChange(row1, col1, row2, col2, force);
				}
				if (formatChange != 0) {
					watcher.onFormatChange(row1, col1, row2, col2);
				}
				if (contentsChange != 0) {
					watcher.onContentsChange(row1, col1, row2, col2);
				}
			}
			watchers.close();
			return;
		}
	}

	public void checkAllowed(int act) throws com.selnotia.util.InvalidArgumentException {
		if (!isAllowed(act)) {
			throw new com.selnotia.util.InvalidArgumentException("SheetIsProtected");
		}
	}

	public void clear(int row1, int col1, int row2, int col2, boolean deleterow, short options, short cleartype,
			boolean cecin) throws com.selnotia.util.InvalidArgumentException {
		clearRangeAndRefresh(row1, col1, row2, col2, deleterow, options, cleartype, cecin, true, false, false);
	}

	public void scheduleClear(int row1, int col1, int row2, int col2, boolean deleterow, short options,
			short cleartype, boolean cecin) throws com.selnotia.util.InvalidArgumentException {
		beginClear(row1, col1, row2, col2, deleterow, options, cleartype, cecin, true, false, false);
	}

	private void beginClear(int row1, int col1, int row2, int col2, boolean deleterow, short options,
			short cleartype, boolean cecin, boolean first, boolean second, boolean third)
			throws com.selnotia.util.InvalidArgumentException {
		clearTask = new ClearTask(row1, col1, row2, col2, deleterow, options, cleartype, cecin, first, second, third);
	}

	public void releaseClearTask() {
		if (clearTask != null) {
			clearTask.release();
			clearTask = null;
		}
	}
	private CellLink copyPaste;
	/** Range being sorted. */
	CellRange pendingRange;
	boolean fillByRow;
	int colLimit2;
	private int activeFlags;
	CellEntry cellCache;
	public boolean autoRecalc;
	private final WindowViewList windowViews;

	private void clearRangeAndRefresh(int r1,int c1,int r2,int c2,boolean bBlankCellStyle,short nDataOption,short nLayoutOption,boolean bBorderOnly,boolean bResizeRows,boolean bFormula,boolean bBreakAutomerge) throws InvalidArgumentException
	{
		beginClear(r1,c1,r2,c2, bBlankCellStyle, nDataOption, nLayoutOption,bBorderOnly, bResizeRows, bFormula, bBreakAutomerge);
		refreshLayout2();
	}

	public void refreshLayout2()
	{
		clearTask.applyFormat();
		releaseClearTask();
	}

	private void notifyWorkbook(Workbook fromBook,int fromSheet,int fromRow,int fromCol,int fromRow2,int fromCol2,int fromOpt,Workbook toBook,int toSheet,int toRow,int toCol,int toRow2,int toCol2,int toColOpt,int replaceActiveFlags,boolean bIndirectCutPaste)
	{
		if(book.getCalcChain() != null&&bIndirectCutPaste)
			book.getCalcChain().moveReferences(fromBook,fromSheet,fromRow,fromCol,fromRow2,fromCol2,fromOpt,toBook,toSheet,toRow,toCol,toRow2,toCol2,toColOpt,replaceActiveFlags);
	}

	public void beginCopy(CellRange pFromRange,Sheet pFromSheet,CellRange pToRange,Sheet fromSheet,short nDataOption,boolean bBlankCellStyle,short nLayoutOption,boolean bMoveMy,boolean bCheckMerge,boolean bProtectEx) throws InvalidArgumentException
	{
		copyPaste = new CellLink(pFromRange,pFromSheet,pToRange,fromSheet,nDataOption,bBlankCellStyle,nLayoutOption,bMoveMy,bCheckMerge,bProtectEx);
	}

	public void endCopy()
	{
		if(copyPaste!=null)
		{
			copyPaste.release();
			copyPaste=null;
		}
	}

	/**
	 * Copies a range between sheets and commits the copy at once.
	 */
	public void copyRange(CellRange tareaconst,Sheet sheet,CellRange tareaconst1,Sheet sheet1,short checkOptions,boolean bEnlargeCell,short what,boolean bCutPasteAcrossSheets) throws InvalidArgumentException
	{
		copyRangeCommit(tareaconst,sheet,tareaconst1,sheet1,checkOptions,bEnlargeCell,what,bCutPasteAcrossSheets,false);
	}

	public void copyRangeCommit(CellRange pFromRange,Sheet pFromSheet,CellRange pToRange,Sheet fromSheet,short nDataOption,boolean bBlankCellStyle,short nLayoutOption,boolean bMoveMy,boolean bEmptyFormula) throws InvalidArgumentException
	{
		beginCopy(pFromRange, pFromSheet, pToRange, fromSheet, nDataOption, bBlankCellStyle, nLayoutOption, bMoveMy,bEmptyFormula,false);
		commitCopy();
	}

	public void commitCopy() throws InvalidArgumentException
	{
		copyPaste.commit();
		endCopy();
	}

	public LayoutEntry getColInfo(int nIndex) {
		return colInfos.get(nIndex);
	}
	public LayoutEntry getRowInfo(int nIndex) 
	{
		return rowInfos.get(nIndex);
	}

	public CellFormat getTmpFormat(Cell cell,int nRow,int nCol,int nID)
	{
		return cell==null?getTmpFormat(nRow,nCol,nID):cell.format;
	}

	@Override
	public void clear() 
	{
		clearAll(false);
	}

	@Override
	protected Mutable createCopy(com.selnotia.util.CopyContext p1) {
		return new WorksheetImpl(this, p1);
	}

	/**
	 * Compares two rows (or columns) of the sort range by the sort keys.
	 * Non-empty cells come before empty ones.
	 *
	 * @return > 0, 0 or < 0; equal keys are ordered by index
	 */
	public int compareCells(int row1, int col1)
	{
		int sortkey = 0;
		CellRange fromRange = fillRange;
		Workbook dwb = book;
		byte base = (byte) (fillKeyCount<=1?1:3);
		
		Cell cellI,cellJ;
		compare:
		for (int nLevel=0;nLevel < base; ++nLevel) // use weight
		{
			for (int k=0; k<fillKeyCount; k++)
			{
				int key = fillKeys[k];
				// Make sort key non-negative.
				if (key < 0)
					key = -key;
				if (fillByRows)
				{
					int j = fromRange.getFirstCol() + key - 1;
					cellI = getCell(row1, j);
					cellJ = getCell(col1, j);
				}
				else
				{
					int i = fromRange.getFirstRow() + key - 1;
					cellI = getCell(i, row1);
					cellJ = getCell(i, col1);
				}
				if (cellI != null && !cellI.isEmpty())
				{
					if (cellJ == null || cellJ.isEmpty())
						return -1;
					// compare normal cells
					sortkey = cellI.compare(cellJ); // ComplexCell orders values as a sort does, at every level
				}
				else
				{
					if (cellJ != null && !cellJ.isEmpty())
						return 1;
					sortkey = 0;
				}
				if (sortkey != 0)
				{
					if (fillKeys[k] < 0)
						sortkey=-sortkey; // inverse it if the key is descending
					break compare;
				}
			}
		}
		return sortkey!=0?sortkey:(row1-col1);
	}

	/**
	 * Copies the given cell area into all other cell areas of this sheet.
	 * 
	 * @param fromSheet The source area
	 * @param context
	 */
	void copyTo(SheetWindowView fromSheet, CopyContext context) 
	{
		WorksheetImpl curr = fromSheet.getSheet();
		if(curr!=this)
			context.mapSheet(this,curr);
		for(int j=windowViews.size()-1;j>=0;--j)
		{
			SheetWindowView ch=windowViews.viewAt(j);
			if(ch==fromSheet)
				continue;
			context.pushState();
			ch.copy(fromSheet,context);
			context.popState();
		}
	}

	@Override
	protected void copyFields(Const src, com.selnotia.util.CopyContext settings, CopyStrategy id) 
	{
		WorksheetImpl source = (WorksheetImpl)src;
		CopyContext to = settings instanceof CopyContext?(CopyContext)settings:new CopyContext(settings);
		to.mapSheet(this,source);
		final boolean bClonedColumnsAndRows=!to.sharesLayout();
		boolean isCoppy=(to.getCache()==null);
		boolean shallowCopy = isCoppy||to.getCache()==ShapeCache.DEFAULT;
		CopyStrategy.Rule col;
		
		col=id.forBook();
		if(isCoppy)
			col.copyInto(source.book,book,settings);
		col=id.forView();
		if(isCoppy)
		{
			colIndex = col.copy(source.colIndex,colIndex,settings);
			colOffset = col.copy(source.colOffset,colOffset,settings);
			cellCache = (CellEntry)col.copy(source.cellCache, cellCache, settings);
		}
		sheetIndex = id.forIndex(settings).copy(source.sheetIndex,sheetIndex,settings);
		col=id.forProperties();
		if(isCoppy)
		{
			autoRecalc = col.copy(source.autoRecalc,autoRecalc,settings);
			dirty = col.copy(source.dirty,dirty,settings);
			dirtyCount = col.copy(source.dirtyCount,dirtyCount,settings);
			hidden = col.copy(source.hidden,hidden,settings);
			defaultFlags = col.copy(source.defaultFlags,defaultFlags,settings);
			cachedFlags = col.copy(source.cachedFlags,cachedFlags,settings);
			defaultStyle = col.copy(source.defaultStyle,defaultStyle,settings);
			sheetType = col.copy(source.sheetType,sheetType,settings);
			name = (String)col.copy(source.name,name,settings);
			altName = (String)col.copy(source.altName,altName,settings);
			if(bClonedColumnsAndRows)
			{
				rowInfos=(LayoutTable)col.copy(source.rowInfos,rowInfos,settings);
				colInfos=(LayoutTable)col.copy(source.colInfos,colInfos,settings);
			}
			// clone row data
			if(bClonedColumnsAndRows)
				col.copy(source.rowTable,rowTable,settings);
			lastShapeId   = col.copy(source.lastShapeId,lastShapeId,settings);
		}
		col.copy(source.changeNotifier,changeNotifier,settings);
		col.copy(source.mergeAreas,mergeAreas,settings);
		if(shallowCopy)
		{
			col.copy(source.mainDrawing,mainDrawing,settings);
			col.copy(source.overlayDrawing,overlayDrawing,settings);
		}
		if(isCoppy)
		{
			pivotTables.clear();
			for (int i = 0; i < source.getPivotRangeCount(); i++)
				addPivotTable(source.getPivotTable(i).copyTo(this, settings));
			printSettings = (PrintSettings) col.copy(source.printSettings,printSettings,settings);
			autoFilterHolder = source.autoFilterHolder == null ? null : source.autoFilterHolder.copyFor(this);
		}
		col.copy(source.chartObjects,chartObjects,settings);
		col.copyInto(source.windowViews,windowViews,settings);
		//resort to base
		super.copyFields(src,settings, id);
		col=id.forShared();
		if(isCoppy)
			cellFormatter = (CellFormatImpl) col.copy(source.cellFormatter,cellFormatter,settings);
		if(shallowCopy)
		{
			col.copy(source.objectList,objectList,settings);
			col.copy(source.fragmentIndex,fragmentIndex,settings);
			col.copy(source.cellWatchers,cellWatchers,settings);
		}
		// the shapes of the drawing copied with the sheet take the places of the source's shapes
		if(shallowCopy && mainDrawing.isPresent())
			((SheetDrawing) mainDrawing.get()).registerAll();
	}

	/**
	 * Fills the given table with the cells of the specified range;
	 * slots without a cell are set empty.
	 *
	 * @param startRow
	 * @param startCol
	 * @param endRow
	 * @param endCol
	 * @param siz the table to be filled
	 */
	public void fillTable(int startRow, int startCol, int endRow, int endCol, CellGrid siz) {
		int rows = endRow - startRow + 1;
		int cols = endCol - startCol + 1;
		siz.resize(rows,cols);
		for (int i=0; i<rows; i++) 
		{
			RowData els = getRow(startRow + i);
			ComplexCell[] refs=siz.row(i);
			for(int j=0;j<cols;++j)
			{
				Cell cell = els == null? null: els.getCell(startCol + j);
				if(cell!=null)
					refs[j].copyFrom(cell);
				else
					refs[j].setBlank();
			}
		}
	}
	public CellEntry parseFormula(String nFormulaString, int nRow, int nColumn, int nIndex,CellEntry tmpId,FormulaOptions context) throws InvalidArgumentException
	{
		return parseFormulaChecked(new CharBuffer(nFormulaString), nRow, nColumn, nIndex, tmpId,context);
	}

	public CellEntry parseFormulaChecked(CharBuffer nFormulaString,int nRow,int nColumn,int nIndex,CellEntry tmpId,FormulaOptions context) throws InvalidArgumentException
	{
		CellEntry result = null;
		try {
			result = parseFormulaInternal(nFormulaString, nRow, nColumn,
					nIndex, tmpId, context);
		} catch (RuntimeException ex) {
			throw new InvalidArgumentException(ex);
		}
		return result;
	}

	/**
	 * Parses the input at the specified position, either as a formula
	 * or as a constant value, into tmpId.
	 *
	 * @param nFormulaString
	 * @param nRow     Row index
	 * @param nColumn  Column index
	 * @param nIndex   Parse mode flags
	 * @return the parse result (tmpId, or a new one if tmpId is null)
	 */
	public CellEntry parseFormulaInternal(CharBuffer nFormulaString, int nRow, int nColumn, int nIndex,CellEntry tmpId,FormulaOptions context) throws InvalidArgumentException
	{
		ComplexParser source = getStringTable().newTextFromBuffer(nFormulaString);
		if(tmpId==null)
			tmpId=new CellEntry();
		else
			tmpId.clear();
		Workbook dwb=book;
		boolean textOnly = (nIndex & 0x1f)!=0;
		boolean requireEquals = (nIndex & 0x80000000) != 0;
		boolean allowText = (nIndex & 8) != 0;
		boolean setString = (nIndex & 0x10) != 0;
		boolean forceHtml = (nIndex & 0x10000000) != 0;
		boolean formulaMode = (nIndex & 0x50000000) == 0x40000000;
		boolean rangeFormula = (nIndex & 0x20000000) != 0;
		
		if(formulaMode&&!forceHtml&&(source.acceptChar((short)'=')||!requireEquals))
		{
			short[] formatId = {-1};
			tmpId.setFormula(dwb.getCalcChain().parseFormulaWith(source,dwb,this,nRow,nColumn,nIndex,formatId,context));
			tmpId.refs[0] = formatId[0]; // the number format id the formula gives its result, -1 for none
		}
		else 
		{
			if (textOnly&&setString) // try parsing as an array formula first
			{
				try
				{
					CharBuffer braced=new CharBuffer();
					braced.append('{');
					braced.appendText(nFormulaString);
					braced.append('}');
					source.setBuffer(braced);
					short[] formatId = {-1};
					tmpId.setFormula(dwb.getCalcChain().parseFormulaWith(source,dwb,this,nRow,nColumn,nIndex,formatId,context));
					tmpId.refs[0] = formatId[0]; // the number format id the formula gives its result, -1 for none
				}
				catch(RuntimeException ex)
				{
					tmpId.setFormula((CellValue)null);
				}
				if(tmpId.formula==null)
					source.setBuffer(nFormulaString);
			}
			// parse string
			if(tmpId.formula==null)
			{
				if(textOnly&&!allowText)
					throw new InvalidArgumentException("BadFormula");
				tmpId.quoted= source.acceptChar((short)'\'');
				if (source.end - source.start > 32767) 
				{
					throw new InvalidArgumentException("StringTooLong");
				}
				if(tmpId.quoted||forceHtml||!tmpId.text.parseValue(book.context,source,tmpId.refs))
				{
					tmpId.text.setText(source);
					tmpId.formatIndex=-1;
					source.skipSpaces();
					tmpId.multiLine = source.indexOfChar((short)10)>=0;
					tmpId.refs[0]=-1;
				}
			}
			if(rangeFormula&&tmpId.formula==null&&!tmpId.text.isEmpty())
				tmpId.setFormula(dwb.getCalcChain().evaluateComplex(tmpId.text));
		}
		dwb.context.recycleText(source);
		return tmpId;
	}

	/**
	 * Does current sheet contain range rules?
	 * 
	 * @return
	 */
	boolean hasValidationRules() 
	{
		return cellWatchers.size()!=0;
	}

	/**
	 * Lets the range rules at the cell handle the parsed input.
	 * 
	 * @param startRow Row index
	 * @param startCol Column index
	 * @param tmpId Temporary parsed  information
	 * @return true if a rule handled it
	 */
	boolean applyValidation(int startRow, int startCol, CellEntry tmpId,boolean limitScanRows) throws InvalidArgumentException 
	{
		for(FragmentIndex.Cursor cur=cellWatchers.query(null, startRow, startCol,startRow,startCol);;)
		{
			if(!cur.hasNext())
			{
				cur.close();
				return false;
			}
			CellWatcher fFormat = (CellWatcher)cur.next();
			if(fFormat.apply(startRow,startCol,tmpId,limitScanRows))
			{
				cur.close();
				return true;
			}
		}
	}


	/**
	 * set formula of a cell.
	 *
	 * @param row  Row index
	 * @param col  Column index
	 * @param formulaString
	 * @return state flags
	 */
	public int setFormula3(FormulaOptions ctx,int row, int col, CharBuffer formulaString) throws InvalidArgumentException 
	{
		checkLocked(row, col,row,col,(short)8);
		int state = 0;
		Workbook dwb=book;
		boolean isArrayATH = getCellFormatIndex(row, col)==8;
		CellEntry tmpId = cellCache = parseFormulaInternal(formulaString, row, col, 0xc0003000|(isArrayATH?0x10000000:0),cellCache,ctx);
		if(applyValidation(row, col, tmpId,false))
			return 0;

		if(state==0)
		{
			CellValidation tmpXF=getTmpFormat(getCell(row, col),row,col,0).validation;
			if(tmpId.isValue())// set-value format
			{
				if(tmpXF.value!=null)
				{
					if(tmpXF.errorText==null||tmpXF.errorText.length()==0)
						throw new InvalidArgumentException("NoFormulaWithRule");
					throw new InvalidArgumentException("BadValidationRule");
				}
				int result=state|setCellObjectWithFormat(row,col,tmpId.getValue(),tmpId.getFormatIndex());
				rowTable.getRow(row).cells[col].setSharedRef((com.selnotia.font.FontRuns)null);//flush cell to overwrite link
				return result;
			}
			// formula or string format
			boolean revalidate=true; // need re-validate this cell if true
			Cell refCell;
			validate:
			while(true)
			{
				int newState = state | 0x40; // formula state
				refCell = getOrCreateCell(row, col, true, true, true);
				// The cell replaced by getOrCreateCell is read and the field cleared. If validation
				// fails, that cell is put back into the row.
				Cell oldCell=replacedCell;// keep ref
				replacedCell=null;
				NumFormat oldFormat=refCell.format.numberFormat;
				tmpId.applyTo(refCell);
				if(tmpId.isForcedText())
				{
					CellFormat fs = (CellFormat) refCell.format.clone(book.getFormulaContext());
					fs.textFlag = true;
					refCell.format=dwb.findCellStyle(fs);
					newState |= 0x20;
				}
				else
				{
					short newIntlFormat = tmpId.getFormatIndex();
					if(newIntlFormat>=0)
					{
						NumFormat newFormat= dwb.getFormatAt(newIntlFormat);
						// Set cell format if prev format differs from it
						if(newFormat != oldFormat&&newFormat.getKind()!=oldFormat.getKind()&&oldFormat.getKind()!=1)
						{
							CellRange cellLoc=new CellRange(row, col, row, col);
							applyRangeFormat(cellLoc, newFormat);
							newState |= 0x20;
						}
					}
				}
				state = newState | refCell.setWrapFlag(tmpId.needsWrap());
				if(!revalidate||tmpXF.value==null)
					break;
				CharBuffer formula=new CharBuffer(tmpXF.errorText);
				EvalResult tt=dwb.getCalcChain().evaluate(tmpXF.value,this,row,col,false,true);
				boolean valid=false;
				if(tt.isError())
				{
					tt.format(formula, getStringTable());
				}
				else
					valid=tt.getBoolean();
				if(valid)
					break;
				// restore the previous cell before asking the user
				RowData els = getRow(row);
				els.clearCell(col);
				els.setCell(col, oldCell);
				CharBuffer tmpFC1=new CharBuffer(formulaString);
				short status=dwb.evaluate(this, row, col, (short)1, tmpFC1, formula);//set validation  failure message
				if(!tmpFC1.contentEquals(formulaString))
				{
					formulaString=tmpFC1;
					tmpId = cellCache= parseFormulaInternal(formulaString, row, col, 0x80000000|(isArrayATH?0x10000000:0),cellCache,ctx);
				}
				switch(status)
				{
				case 0:
					break;
				case 1:
					if(formula.length()==0)
						formula.appendText(Messages.format("ValidationRuleFailed",tmpXF.describe(this, row, col,dwb.getContext().getOptions(536870912))));
					break;
				case 2:
					revalidate=false;
					continue;
				case 3:
					continue;
				default:
					break validate;
				}
				if(tmpXF.errorText!=null&&tmpXF.errorText.length()!=0)
					throw new InvalidArgumentException("BadValidationRule");
				throw new InvalidArgumentException("Validation");
			}
			if(dwb.isSaveLinkValues())
			{
				refCell.format.getFormatter();
				state |= 0x20;
			}
			return state;
		}
		return state;
	}
	/**
	 * Fills the range with the given text if it starts with '='.
	 * @param startRow Starting row index to change
	 * @param startCol Starting column index to change
	 * @param endRow Ending row index to change
	 * @param endCol Ending column index to change
	 * @param formulaString The formula to be assigned  in this range.
	 */
	public void setFormulaRange(int startRow, int startCol, int endRow, int endCol, CharBuffer formulaString) throws InvalidArgumentException 
	{
		ComplexParser formulaSource=getStringTable().newTextFromBuffer(formulaString);
		if (formulaSource.acceptChar((short)'='))
		{
			fillRangeWithText(startRow, startCol, endRow, endCol, formulaSource,getStringTable().getOptions(536870912));
		}
		getStringTable().recycleText(formulaSource);
	}

	/**
	 * Initializes given range bounding box.
	 * @param dataBox  Data range to initialize
	 */
	public void getDataRange(CellRange dataBox) 
	{
		computeBounds(dataBox, false);
	}

	/** Sets bounds to the block that holds every cell and fragment of the sheet, hidden ones included. */
	public void getUsedBounds(CellRange bounds)
	{
		computeBounds(bounds, false);
	}

	/**
	 * Retrieves range box of the data in this worksheet.
	 * @param dataBox  Data range to initialize
	 * @param bVisibleOnly  Only visible data ?
	 */
	private void computeBounds(CellRange dataBox, boolean bVisibleOnly) 
	{
		dataBox.setBounds(1073741824,32768,-1,-1);
		
		FragmentIndex.Cursor it=fragmentIndex.cursor();
		while(it.hasNext())
		{
			RangeFragment fFragment = (RangeFragment)it.next();
			if(!fFragment.isActive())
				continue;
			dataBox.union(fFragment.getFirstRow(),fFragment.getFirstCol(),fFragment.getLastRow(),fFragment.getLastCol());
		}
		it.close();
		int lastRow = getLastRowIndex();
		if (lastRow>=0)
		{
			for (int row=getUsedRowCount(); row<=lastRow; row++)
			{
				RowData el = rowTable.getRow(row);
				if (el==null)
				{
					continue; // skip empty (no data in this) row
				}
				int firstDataCol, lastDataCol;
				if (!bVisibleOnly)
				{
					lastDataCol = el.getLastCol();
					if (lastDataCol== -1)
						continue;
					firstDataCol = el.getFirstCol();
				}
				else
				{
					lastDataCol = el.getLastVisibleCol();
					if (lastDataCol== -1)
						continue;
					firstDataCol = el.getFirstVisibleCol();
				}
				if(firstDataCol<dataBox.getFirstCol())
					dataBox.setFirstCol(firstDataCol);
				if(lastDataCol>dataBox.getLastCol())
					dataBox.setLastCol(lastDataCol);
				if(row<dataBox.getFirstRow())
					dataBox.setFirstRow(row);
				if(row>dataBox.getLastRow())
					dataBox.setLastRow(row);
			}
		}
		if(dataBox.getFirstCol()>dataBox.getLastCol())
			dataBox.setBounds(-1,-1,-1,-1);
	}

	public Cell getCell(int row1, int col1) 
	{
		if(row1 < rowTable.size())
		{
			RowData el1 = rowTable.getRow(row1);
			if(el1 != null && col1<el1.length())
			{
				return el1.cells[col1];
			}
		}
		return null;
	}

	public void getDisplayText(int row, int col, boolean modeFormula,CharBuffer buf) 
	{
		boolean rc=autoRecalc;
		autoRecalc=false;
		Cell cell = getCell(row, col);
		buf.clear();
		if(cell!=null) 
		{
			CellFormat 
				fs=cell.format;
			if(!fs.formulaHidden||!isProtected())
			{
				if(cell.isFlagged())
				{
					buf.append('=');
					buf.appendText(createCellView(cell, row, col,getStringTable().getOptions(536870912)));
					if(modeFormula&&cell.isVirtual())
					{
						buf.insert('{',0);
						buf.append('}');
					}
				}
				else if(cell.isText())
				{
					if(fs.hasQuotePrefix())
						buf.append('\''); // access prefix for text string
					buf.appendText(cell.text);
				}
				else
				{
					if(cell.isNumber())
					{
						NumFormat valueFormat=fs.numberFormat;
						if(valueFormat.isDate())
						{
							CharBuffer format=new CharBuffer();
							format.init();
							if(DateUtil.hasDate(cell.value))
							{
								book.getFormatAt(14).format(getStringTable(), cell, format);// date format
								buf.appendText(format);
							}
							if(valueFormat.hasTime()||DateUtil.hasTime(cell.value))
							{
								book.getFormatAt(getStringTable().getStyleFactory().getDefaultFormatIndex(true)).format(getStringTable(), cell, format);
								if(buf.length()!=0)
									buf.append(' ');
								buf.appendText(format);
							}
						}
						else if(valueFormat.getKind()==5) // percent
						{
							getStringTable().formatValue(cell.value*100.0, buf,getStringTable().getFormatFactory().decimalSeparator);
							buf.append('%');
						}
					}
					if(buf.length()==0)
						cell.formatText(buf, getStringTable());
				}
			}
		}
		autoRecalc=rc;
	}


	public AutoFilter getAutoFilterModel() 
	{
		return getFilterModel();
	}

	public boolean hasAutoFilterModel() {
		return hasFilterModel();
	}


	  public String getDisplayValue(int row, int col,FormulaOptions context) 
	{
		Cell cell = getCell(row, col);
		if(cell!=null&&cell.isFlagged())
			return createCellView(cell, row, col,context).toString();
		return "";
	}

	public int getHeaderHeight()
	{
		return rowInfos.getHeaderSize();
	}

	public int getHeaderWidth()
	{
		return colInfos.getHeaderSize();
	} //storing Row records
  public final ConditionalFormat.ConditionalFormatArray changeNotifier;

  public String getHyperlinkText(int row, int col)
    throws InvalidArgumentException
  {
    Cell cell = getCell(row, col);
    if (cell != null && cell.isFlagged())
    {
      CellValue cobj = cell.getAux();
      if (cobj != null && cobj.isImage())
      {
    	  EvalResult r = book.getCalcChain().evaluate(cobj, this, row, col, false, true);
      	com.selnotia.util.CharBuffer buf = new com.selnotia.util.CharBuffer();
      	r.format(buf, getStringTable());
      	return buf.toString();
      }
    }
    com.selnotia.ss.links.LinkArea ranges = getRangeOf(row, col, row, col);
    if (ranges != null && ranges.getCount() == 1)
      return ranges.get(0).getText();
    throwBadArgument();
    return null;
  }

  public String getHyperlinkToolTipText(int row, int col)
    throws InvalidArgumentException
  {
	  Cell cell = getCell(row, col);
	  if (cell != null && cell.isFlagged())
	  {
	    CellValue cobj = cell.getAux();
	    if (cobj != null && cobj.isImage())
	    {
	    	  EvalResult r = book.getCalcChain().evaluate(cobj, this, row, col, false, true);
	      	com.selnotia.util.CharBuffer buf = new com.selnotia.util.CharBuffer();
	      	r.format(buf, getStringTable());
	      	return buf.toString();
	    }
	  }

    com.selnotia.ss.links.LinkArea ranges = getRangeOf(row, col, row, col);
    if (ranges != null && ranges.getCount() == 1)
      return ranges.get(0).getToolTip();
    throwBadArgument();
    return null;
  }

  public int getHyperlinkType(int row, int col)
    throws InvalidArgumentException
  {
	  Cell cell = getCell(row, col);
    if (cell != null && cell.isFlagged())
    {
      CellValue cobj = cell.getAux();
      if (cobj != null && cobj.isImage())
        return -1;
    }
    com.selnotia.ss.links.LinkArea ranges = getRangeOf(row, col, row, col);
    if (ranges != null && ranges.getCount() == 1)
      return ranges.get(0).getType();
    throwBadArgument();
    return -1;
  }

  public void refreshBook()
  {
    book.refresh();
  }

  public boolean getCellLogical(int row, int col, boolean markDirty)
  {
    Cell cell = getCell(row, col);
    boolean res = false;
    if (cell != null)
    {
      if (markDirty && cell.isFlagged()) 
        book.notifyUpdate(true);
      res = cell.getBoolean();
    }
    return res;
  }

  public final int getRowCount()
  {
    return rowTable.size();
  }

  public double getCellNumber(int row, int col, boolean markDirty)
  {
    Cell cell = getCell(row, col);
    if (cell != null)
    {
      if (markDirty && cell.isFlagged()) 
        book.notifyUpdate(true);
      return cell.getNumber();
    }
    return 0;
  }

  public void setCellObject(int index, CellValue value)
    throws InvalidArgumentException
  {
    book.setCellObject(this, value, NameRecord.builtInName(index), false, index == 13);
  }

  public void setFormula2(int index, String formula)
    throws InvalidArgumentException
  {
	  CellValue aux = book.getCalcChain().parseFormula(formula, book, this, 0, 0, 
		    1085440, null, getStringTable().getOptions(536870912));
    setCellObject(index, aux);
  }

  private void renderTo(SheetAreas areas, int recType)
  {
    NameRecord rec = book.findName(NameRecord.builtInName(recType), this);

    if (rec != null) 
      rec.getAreas(this, areas);
	else
	  areas.clear();
  }

  public void saveSettings(SheetAreas areas)
  {
    renderTo(areas, 13);
  }

  public PrintSettings getPrintInfo()
  {
    return printSettings;
  }

  public void writePrintArea(SheetAreas areas, boolean keepExisting)
  {
    if (!keepExisting)
      getPrintAreaRanges(areas);
    if (areas.size() == 0)
    {
      CellRange used = new CellRange();
      getUsedBounds(used);
      CellRange drawBounds = new CellRange();
      if (hasDrawing())
      {
        DrawingContainer drawings = getDrawingMain();
        for (int i = 0; i < drawings.getCount(); i++)
        {
          com.selnotia.drawing.ObjectData sp = drawings.getShape(i).getAnchor();
          if (sp.getLastRow() > drawBounds.getLastRow())
            drawBounds.setLastRow(sp.getLastRow());
          if (sp.getLastColumn() > drawBounds.getLastCol())
            drawBounds.setLastCol(sp.getLastColumn());
        }
      }
      if (!drawBounds.isEmpty())
      {
        if (used.isEmpty()) used.copyFrom(drawBounds);
        else
        {
          if (drawBounds.getLastRow() > used.getLastRow())
            used.setLastRow(drawBounds.getLastRow());
          if (drawBounds.getLastCol() > used.getLastCol())
            used.setLastCol(drawBounds.getLastCol());
        }
      }
      if (!used.isEmpty())
      {
        used.setFirstRow(0);
        used.setFirstCol(0);
        areas.add(used);
      }
    }
  }

  public void getPrintAreaRanges(SheetAreas areas)
  {
    NameRecord rec = book.findName(NameRecord.builtInName(6), this);
    if (rec != null) rec.getAreas(this, areas);
    else
      areas.clear();
  }

  public void getPrintTitleRanges(SheetAreas areas)
  {
    NameRecord rec = book.findName(NameRecord.builtInName(7), this);
    if (rec != null) rec.getAreas(this, areas);
    else
      areas.clear();
  }

  /** A row's cell array now holds <code>length</code> columns; colCount keeps the widest. */
  public void columnCapacityChanged(int length)
  {
    if (length > colCount)
      colCount = length;
  }

  public final RowData getRow(int row)
  {
    return row >= rowTable.size() ? null : rowTable.get(row);
  }

  public final int getUsedRowCount()
  {
    return rowTable.usedCount();
  }

  /**
   * The first row that holds cells or has a layout of its own (size, visibility, outline or
   * format); the row count when there is none.
   */
  public int getFirstRow()
  {
    int first = rowTable.size();
    for (int i = 0; i < first; i++)
      if (rowTable.get(i) != null)
      {
        first = i;
        break;
      }
    for (LayoutEntry e = rowInfos.first; e != null && e.getStart() < first; e = e.next)
      if (!e.isDefault())
        return e.getStart();
    return first;
  }

  public final int getLastRowIndex()
  {
    return rowTable.size() - 1;
  }
  public SheetWindowView getDefaultView()
  {
	  return windowViews.defaultView();
  }
  public void getCellText(int row, int col, boolean markDirty, com.selnotia.util.CharBuffer buffer)
  {
    buffer.clear();
    Cell cell = getCell(row, col);
    if (cell != null)
    {
      if (markDirty && cell.isFlagged()) 
        book.notifyUpdate(true);
      cell.format(buffer, getStringTable());
    }
  }

  // merges the row and column formats into the k-th scratch format, reused while both stay the same
  public CellFormat getTmpFormat(int row1, int col1, int k)
  {
    CellFormat recs = rowInfos.get(row1).getFormat();
    CellFormat recs2 = colInfos.get(col1).getFormat();

    if (recs2 != book.getActiveStyle() && recs != book.getActiveStyle() && recs != recs2)
	{
      CellFormat ref = formats[k];

      if (tempFormats[k] != recs2 || savedFormats[k] != recs)
	  {
        tempFormats[k] = recs2;
		ref.copy(recs2, book.getFormulaContext());
		savedFormats[k] = recs;
		ref.merge(recs);
		ref.shared = false;
		ref.registered = false;
      }
      recs2 = ref;
    }
    if (recs2 != book.getActiveStyle()) recs = recs2;
    return recs;
  }

  public CellFormat findRuleFormat(Cell cell, int row, int col, CellFormat defaultFormat)
  {
    CellFormat rformat = defaultFormat;
    int count = getFormatSetCount();
    if (row ==18 && col == 8) {row++;row--;}

    while (count-- >  0)
    {
      ConditionalFormat block = changeNotifier.get(count);
      if (block.containsCell(row, col))
      {
        int rowCount = block.size();
        while (rowCount-- > 0)
        {
          if (block.getRange(rowCount).contains(row, col))
          {
            int rule = block.ruleCount();
            for (int i = 0; i < rule; i++)
            {
              FormatCondition cfr = block.getRule(i);
              if (cfr.matches(cell, row, col))
              {
                try 
                {
                  rformat = (CellFormat)defaultFormat.clone(book.getFormulaContext());
                  cfr.applyTo(rformat); //set rule format
                  return rformat;
                } catch (Throwable throwable) {
                  //ignore this
                }
                break;
              }
            } //end for
            break;
          } //end if
        }  //end while
      } //end if
    } //end while outer

    return rformat;
  }
  
  CellFormat findTableStyleFormat(Cell cell, int row, int col, CellFormat defaultFormat)
  {
	  if (tableList == null) 
		  return defaultFormat;
	  CellFormat rformat = defaultFormat;
	  int count = tableList.count();
	  if (count > 0 && book.pivotByName.size() == 0) {
		  tableList.loadStyles();
	  }

	  for (int i = 0; i < count; i++)
	  {
		  com.selnotia.spreadsheet.SmartTable cfr = tableList.getStyle(i);
		  if (cfr.containsCell(row, col))
		  {
			  TableStyle style = cfr.getCustomStyle();
			  if (style == null)
			  {
				  TableBuiltInStyles styles = cfr.getTableBuiltInStyles();
				  if (styles != null)
				  {
					  String name = styles.name()+" 2";
					  style = book.pivotByName.get(name);
				  }
			  }	
			  if (style==null || style.getElementCount()==0)
				  continue;
			  try 
	          {
				  rformat = (CellFormat)defaultFormat.clone(book.getFormulaContext());
				  cfr.applyTableStyle(rformat, row, col, style);
				  return rformat;
	          }catch (Throwable e)
	          {
	          }
		  }
	  }
	  return rformat;
  }

  public final RowData getRowData(int row)
  {
    return rowTable.get(row);
  }

  public void getCellValueInto(int row, int col, com.selnotia.util.ComplexCell complexCell)
  {
    if (row < rowTable.size())
    {
      RowData r = rowTable.get(row);
      if (r != null)
      {
        Cell cell = r.getCell(col);
        if (cell != null)
        {
          complexCell.copyBase(cell);
          return;
        }
      }
    }
    complexCell.clear();
  }

  public short getCellFormatIndex(int row, int col)
  {
    Cell cell = getCell(row, col);
    CellFormat recs;

    if (cell != null) recs = cell.format;
    else
	{
      recs = colInfos.get(col).getFormat();
      if (recs == book.getActiveStyle() || !recs.applied)
        recs = rowInfos.get(row).getFormat();
    }
    return (short) recs.numberFormat.code;
  }

  public final RowData getOrCreateRow(int row)
  {
    if (rowTable.size() <= row)
      rowTable.ensureSize(row + 1, true);

    RowData r = rowTable.get(row);
    if (r == null) //not exists
    {
	  r = new RowData(this);
      rowTable.set(row, r);
    }
    return r;
  }

  public boolean isColHidden(int col)
  {
    return colInfos.get(col).isHidden();
  }

  public boolean isDefaultRowHeightAutomatic()
  {
    return rowInfos.autoSize;
  }

  /** Rows without a height of their own take it from their content (true) or keep the default height. */
  public void setRowHeightAuto(boolean auto)
  {
    rowInfos.autoSize = auto;
    for (LayoutEntry e = rowInfos.first; e != null; e = e.next)
      if (!e.customSize)
        e.autoSize = auto;
  }

  /** The sheet's protection settings as a file reader sets them. */
  public SheetProtection getProtection()
  {
    return new SheetProtection(this);
  }

  /** Controls given in markup-compatibility blocks, kept as read for a writer to store again. */
  public boolean hasAlternateContent;

  public void setHasAlternateContent(boolean has)
  {
    hasAlternateContent = has;
  }

  /** The custom sheet views of a read file as XML text, kept for a writer to store again; null when none. */
  public String customSheetViewsXml;

  public void setCustomSheetViewsXml(String xml)
  {
    customSheetViewsXml = xml;
  }

  public boolean hasCellImage(int row, int col)
  {
	  Cell cell = getCell(row, col);
	  if (cell != null && cell.isFlagged())
	  {
		  CellValue cobj = cell.getAux();
		  if (cobj != null && cobj.isImage())
			  return true;
	  }
	  return false;
  }

  public boolean hasHyperlinkRange(int row, int col)
  {
    com.selnotia.ss.links.LinkArea ranges = getRangeOf(row, col, row, col);
    return ranges != null && ranges.getCount() == 1;
  }

  public boolean isHyperlink(int row, int col)
  {
    return hasHyperlinkRange(row, col) || hasCellImage(row, col);
  }

  public boolean isRowHeightAutomatic(int row)
  {
    return rowInfos.get(row).autoSize;
  }

  public boolean isRowHidden(int row)
  {
    return rowInfos.get(row).isHidden();
  }

  public boolean fillCellValue(int row, int col, com.selnotia.util.ComplexCell complexCell)
  {
    if (row < rowTable.size())
    {
      RowData r = rowTable.get(row);
      if (r != null)
      {
        Cell cell = r.getCell(col);
        if (cell != null)
        {
          if (cell.hasCachedValue())
          {
            complexCell.copyFrom(cell);
            return true;
          }
          if (cell.isEmpty())
          {
            complexCell.setBlank();
            return true;
          }
          return false;
        }
      }
    }
    complexCell.setBlank();
    return true;
  }

  public void flushCaches()
  {
    book.getCalcChain().flushIfDirty();
  }

  public void fillRangeWithText(int row, int col, int row2, int col2, com.selnotia.util.ComplexParser parser, com.selnotia.util.FormulaOptions context)
    throws InvalidArgumentException
  {
    checkLocked(row, col, row2, col2, (short)16);
    setCellCompiled(row, col, true, parser, false, context);
    Cell cell = getCell(row, col);
    cell.setPosition(row, col);
    ((com.selnotia.formula.CellReference) cell.getAux()).setBounds(book.getCalcChain(), row, col, row2, col2);

    CellRange range = new CellRange(row, col);
    CellRange range2 = new CellRange();

    if (col2 > col)
    {
      range2.setBounds(row, col + 1, row, col2);
      copyRange(range2, this, range, null, (short)0, false, (short)1, false);
    }
    if (row2 > row)
    {
      range2.setBounds(row + 1, col, row2, col2);
      copyRange(range2, this, range, null, (short)0, false, (short)1, false);
    }
  }

  public void setCellString(int row, int col, String text, com.selnotia.util.FormulaOptions context)
    throws InvalidArgumentException
  {
    setCellStringWith(row, col, false, text, context);
  }

  public void setCellStringWith(int row, int col, boolean noCalc, String text, com.selnotia.util.FormulaOptions context)
    throws InvalidArgumentException
  {
    com.selnotia.util.Workbook parserCache = book.getContext();
    com.selnotia.util.ComplexParser ps = parserCache.newTextFrom(text);

    setCellCompiled(row, col, noCalc, ps, false, context);

    parserCache.recycleText(ps);	//parser should return cache once used
  }

  public int setCellObjectAt(int row, int col, CellValue value)
    throws InvalidArgumentException
  {
    int result = 0;
    Cell cell = getCell(row, col);
    if (cell != null && cell.isFlagged())
	    {
    	cell.setValue(book.calcEngine.emptyValue());
		book.getCalcChain().markDirty();
	   }
	else
	    cell = getOrCreateCellStyled(row, col, false, true, false);

    if (value.isImage())
    {
      result |= 0x10;
      ensureCellArea(row, col, row, col);
    }
    cell.setValue(value);
    book.touch(false);
    notifyFormulas();
    if (!book.suspended)
    {
      fireRangeChanged(row, col);   
    }
   	return result;
  }

  private int setCellObjectWithFormat(int row, int col, CellValue value, int formatIndex)
     throws InvalidArgumentException
  {
	  int result = 64;
	  Cell cell = getCell(row, col);
	  if (cell != null && cell.isFlagged())
		    {
		    	cell.setValue(book.calcEngine.emptyValue());
				book.getCalcChain().markDirty();
			   }
	  else 
	  	  cell = getOrCreateCellStyled(row, col, false, true, false);
	  NumFormat oldfmt = cell.getNumberFormat();
	  if (formatIndex >= 0)
	  {
	     NumFormat newfmt = book.getFormatAt(formatIndex);
	     if (newfmt != oldfmt && newfmt.getKind() != oldfmt.getKind() 
	           && oldfmt.getKind() != 1)
	     {
	        applyRangeFormat(new CellRange(row, col, row, col), newfmt);
	        result |= 0x20;
	     }
	  }
 
	  if (value.isImage())
	  {
	    result |= 0x10;
           ensureCellArea(row, col, row, col);
	  }
	  cell.setValue(value);
      book.touch(false);
      notifyFormulas();
      if (!book.suspended)
      {
         fireRangeChanged(row, col);   
      }
	  return result;
	}

  public int setCellCompiled(int row, int col, boolean noCalc, com.selnotia.util.ComplexParser parser, boolean transferCellType, com.selnotia.util.FormulaOptions context)
    throws InvalidArgumentException
  {
     checkLocked(row, col, row, col, (short)8);

     cellFlags[0] = -1; //reset used format

    CellValue value = book.getCalcChain().parseFormulaWith(parser, book, this, row, col, 
    		0x3000 | (noCalc ? 16384 : 0), cellFlags, context);
    if (!noCalc && hasValidationRules())
    {
      CellEntry rentry = getCellEntry();
      rentry.setValue(value);
      if (applyValidation(row, col, rentry, true)) //rejected
        return 0; //rejected
    }
    return setCellObjectWithFormat(row, col, value, transferCellType ? cellFlags[0] : -1);
  }

  public final void setCellTextChecked(int row, int col, com.selnotia.util.CharBuffer text)
    throws InvalidArgumentException
  {
    if (text.length() > 32767)
      throwSXException((short)25);
    setCellText(row, col, text);
  }

  public void setCellText(int row, int col, com.selnotia.util.CharBuffer cb)
  {
    Cell cell = getOrCreateCell(row, col, false, true, true);
    cell.setText(cb);
  }

  public void setCellTextFormat(int row, int col, com.selnotia.util.CharBuffer text, CellFormat format, boolean styled)
  {
    Cell cell = getOrCreateCell(row, col, false, false, styled);

    if (text != null)
      cell.setText(new com.selnotia.util.CharBuffer(text));
    cell.setFormat(format);
  }

  public void setCellNumberFormat(int row, int col, double number, CellFormat format, boolean styled)
  {
    Cell cell = getOrCreateCell(row, col, false, false, styled);
    cell.setNumber(number);
    cell.setFormat(format);
  }

  public void setCellIntFormat(int row, int col, short code, CellFormat format, boolean styled)
  {
    Cell cell = getOrCreateCell(row, col, false, false, styled);
    cell.setError(code);
    cell.setFormat(format);
  }

  public void applyRangeFormat(CellRange range, NumFormat format)
  {
    new FormatRangeAction(this, range, format).apply(false);
  }

  @Override
  public void shrink()
  {
	  super.shrink();
	  rowTable.trim();
  }

  public void sort(int r1, int c1, int r2, int c2, boolean bRow, int[] keys)
    throws InvalidArgumentException
  {
    fillSeries(r1, c1, r2, c2, bRow, keys, keys.length);
  }

    public String label;

    public void fillSeries(
            int row1, int col1, int row2, int col2, boolean fillRows, int[] fillIndices, int indexCount)
            throws com.selnotia.util.InvalidArgumentException {
        this.fillKeyCount = indexCount;
        if (indexCount <= 0) {
            return;
        }
        checkLocked(row1, col1, row2, col2, (short) 3);
        this.fillKeys = fillIndices;
        CellRange range = this.fillRange = new CellRange(row1, col1, row2, col2);
        this.fillByRows = fillRows;
        boolean allColumns = range.isAllColumns();
        int seriesLength = fillRows ? range.getColCount() : range.getRowCount();
        int maxIndex = 1;
        for (int i = 0; i < indexCount; i++) {
            int index = fillIndices[i];
            if (index < 0) {
                index = -index;
            }
            if (index > maxIndex) {
                maxIndex = index;
            }
            if ((index < 1) || (index > seriesLength)) {
                throwBadArgument();
            }
        }
        if (allColumns) {
            CellRange bounds = new CellRange();
            getUsedBounds(bounds);
            if (fillRows) {
                if (maxIndex - 1 > bounds.getLastCol()) {
                    bounds.setLastCol(maxIndex - 1);
                }
            }
            range.setLastCol(bounds.getLastCol());
        }
        if (range.isAllRows()) {
            int last = getLastRowIndex();
            if ((!fillRows) && (maxIndex - 1 > last)) {
                last = maxIndex - 1;
            }
            range.setLastRow(last);
        }
        boolean markDirty = false;
        // Any merged cell in the range aborts the call before anything moves. So does a flagged
        // cell that is shared.
        CellIterator cursor = new CellIterator(this, range);
        if (cursor.first()) {
            do {
                if (cursor.cell.format.merged) {
                    throw new com.selnotia.util.InvalidArgumentException((short) 62);
                }
                if (cursor.cell.isFlagged()) {
                    if (cursor.cell.isArray()) {
                        throw new com.selnotia.util.InvalidArgumentException((short) 63);
                    }
                    if (!markDirty) {
                        int index = (fillRows ? cursor.col - col1 : cursor.row - row1);
                        index++;
                        for (int i = 0; i < indexCount; i++) {
                            if (Math.abs(fillIndices[i]) == index) {
                                markDirty = true;
                                break;
                            }
                        }
                    }
                }
            } while (cursor.next());
        }
        if (markDirty) {
            this.book.notifyUpdate(true);
        }
        int len = range.getRowCount(),
                len2 = range.getColCount();

        int topIndex = fillRows ? len : len2;
        try {
            this.fillOrder = new int[topIndex];

            Cell[] template = new Cell[topIndex];
            this.ensureRows(range.getLastRow());
            for (int j = range.getFirstRow(); j <= range.getLastRow(); j++) {
                RowData rowObj = this.getOrCreateRow(j);
                rowObj.grow(range.getLastCol());
            }
            int startIndex = fillRows ? range.getFirstRow() : range.getFirstCol();
            for (int i = 0; i < topIndex; i++) {
                this.fillOrder[i] = (startIndex + i);
            }
            if (topIndex > 1) {
                mergeSortIndices((int[]) this.fillOrder.clone(), this.fillOrder, 0, topIndex);
            }

            int mutURC = 0,
                    movedBlank = 0,
                    i,
                    j;
            BookState ich = this.book.calcEngine;
            com.selnotia.ss.chart.CellAttachments nd = com.selnotia.ss.chart.CellAttachments.find(this, range);
            HashMap links = com.selnotia.ss.chart.CellAttachments.collectLinks(this, range);
            int hAlign = ich.getGeneration();
            boolean isSingleView = ich.books.length <= 1;
            if (fillRows) {
                for (i = range.getFirstCol(); i <= range.getLastCol(); i++) {
                    j = 0;
                    while (j < topIndex) {
                        template[j] = getCell(this.fillOrder[j], i);
                        j++;
                    }
                    j = 0;
                    if (i < range.getLastCol()) {
                        while (j < topIndex) {
                            if (startIndex + j != this.fillOrder[j]) {
                                Cell cell = template[j];
                                if (cell != null) {
                                    if (cell.getIndex() <= 1) {
                                        mutURC = 1;
                                    }
                                    cell.setPosition(startIndex + j, i);
                                    cell.setGeneration(hAlign);
                                } else {
                                    movedBlank = 1;
                                    mutURC |= isSingleView ? 1 : 0;
                                }
                                this.setCell(startIndex + j, i, cell);
                                if (nd != null) {
                                    // Comments and collected hyperlinks are relocated to the
                                    // new position. A null cell is passed through as well.
                                    nd.relocate(cell, startIndex + j, i);
                                }
                                if (links != null) {
                                    com.selnotia.ss.chart.CellAttachments.relocateIn(links, cell, startIndex + j, i);
                                }
                            }
                            j++;
                        }
                    } else {
                        while (j < topIndex) {
                            if (startIndex + j != this.fillOrder[j]) {
                                Cell cell = template[j];
                                if (cell != null) {
                                    if (cell.getIndex() <= 1) {
                                        mutURC = 1;
                                    }
                                    cell.setPosition(startIndex + j, i);
                                    cell.setGeneration(hAlign);
                                } else {
                                    movedBlank = 1;
                                    mutURC |= isSingleView ? 1 : 0;
                                }
                                this.setCell(startIndex + j, i, cell);
                                if (cell == null) {
                                    RowData rd = this.getRow(startIndex + j);
                                    rd.shrink();
                                }
                                if (nd != null) {
                                    nd.relocate(cell, startIndex + j, i);
                                }
                                if (links != null) {
                                    com.selnotia.ss.chart.CellAttachments.relocateIn(links, cell, startIndex + j, i);
                                }
                            }
                            j++;
                        }
                    }
                }
            } else {
                for (i = range.getFirstRow(); i <= range.getLastRow(); i++) {
                    RowData rd = this.getRow(i);
                    j = 0;
                    while (j < topIndex) {
                        template[j] = rd.get(this.fillOrder[j]);
                        j++;
                    }
                    j = 0;
                    while (j < topIndex) {
                        if (startIndex + j != this.fillOrder[j]) {
                            Cell cell = template[j];
                            if (cell != null) {
                                if (cell.getIndex() <= 1) {
                                    mutURC = 1;
                                }
                                cell.setPosition(i, startIndex + j);
                                cell.setGeneration(hAlign);
                            } else {
                                movedBlank = 1;
                                mutURC |= isSingleView ? 1 : 0;
                            }
                            rd.set(startIndex + j, cell);
                            if (nd != null) {
                                nd.relocate(cell, i, startIndex + j);
                            }
                            if (links != null) {
                                com.selnotia.ss.chart.CellAttachments.relocateIn(links, cell, i, startIndex + j);
                            }
                        }
                        j++;
                    }
                    rd.shrink();
                }
            }
            super.shrink();
            this.markDirtyCells(range.getFirstRow(), range.getLastRow(), false, true);
            if (mutURC != 0) {
                ich.invalidate();
            }
            if (movedBlank != 0) {
                ich.onCellRemoved();
            }
        } catch (OutOfMemoryError er) {
            this.book.onPendingCleared();
            throw er;
        } finally {
            this.fillRange = null;
            this.fillKeys = null;
            this.fillOrder = null;
        }
    }

    public com.selnotia.util.CharBuffer createCellView(
            Cell cell, int row, int col, com.selnotia.util.FormulaOptions ctx) {
        return this.book.getCalcChain().formatValue(cell.getAux(), book, this, row, col, ctx);
    }

    public void markDirtyCells(int top, int bottom, boolean empty, boolean bookChanged) {
        this.markCellsDirty(top, bottom, empty, bookChanged, true);
    }

    public void markDirtyRange(int top, int bottom, int kind, int flags, boolean empty, boolean bookChanged) {
        this.markRangeDirty(top, bottom, kind, flags, empty, bookChanged, true);
    }

    public void markCellsDirty(int top, int bottom, boolean empty, boolean bookChanged, boolean titleChanged) {
        this.markRangeDirty(top, bottom, 32, 3, empty, bookChanged, titleChanged);
    }

    public void markRangeDirty(
            int top, int bottom, int kind, int flags, boolean empty, boolean bookChanged, boolean titleChanged) {
        if (bookChanged) {
            this.extendDirtyRange(top, bottom);
        }
        if (titleChanged) {
            this.book.touch(false);
        }
        if (this.sheetIndex >= 0) {
            if (empty) {
                flags |= 16;
            }
            this.book.notifyChange(kind, flags, this.sheetIndex, top, 0, this.sheetIndex, bottom, 32767);
        }
    }  // markRangeDirty

    public void exportText(
            int row1, int col1, int row2, int col2, boolean newLineSeparator, com.selnotia.io.WritableStream out, com.selnotia.util.CharBuffer strbuf, short charCodePage) throws Exception {
        char separator = ',';
        if (this.book.separator != 0) {
            separator = this.book.separator;
        }
        com.selnotia.util.CharBuffer sb = 
                new com.selnotia.util.CharBuffer();
        com.selnotia.util.CharEncoder charConv = 
                (strbuf != null ? null : new com.selnotia.util.CharEncoder(charCodePage));
        CellRange range = new CellRange(row1, col1, row2, col2);
        int length = 0;
        byte[] buffer = new byte[48];
        boolean allColumns = range.isAllColumns();
        boolean limitRows = range.isAllRows();
        int maxRow = rowTable.size() - 1;
        if (maxRow > range.getLastRow()) {
            maxRow = range.getLastRow();
        }
        if (allColumns) {
            if (limitRows) {
                getUsedBounds(range);
            } else {
                range.setCols(0, -1);
                for (int i = range.getFirstRow(); i <= maxRow; i++) {
                    RowData rd = this.getRow(i);
                    if (rd != null) {
                        int jmaxcol = rd.getLastCol();
                        if (jmaxcol > range.getLastCol()) {
                            range.setLastCol(jmaxcol);
                        }
                    }
                }
            }
        } else if (limitRows) {
            // Last row in range 
            int i = maxRow;
            while (i > range.getFirstRow()) {
                RowData rd = this.getRow(i);
                if (rd != null) {
                    Cell cell = null;
                    int j = range.getFirstCol();
                    while (j <= range.getLastCol()) {
                        cell = rd.get(j);
                        if (cell != null) {
                            break;
                        }
                        j++;
                    }
                    if (cell != null) {
                        break;
                    }
                }
                i--;
            }
            maxRow = i;
            range.setLastRow(maxRow);
        }
        if (range.isInvalid()) {
            range.set(0, 0, -1, -1);
        }
        length = charConv == null ? 0 : charConv.writeHeader(buffer, sb, 0, length);
        if (length < 0) { // buffer too small
            buffer = new byte[charConv.writeHeader(null, sb, 0, 0)];
            length = charConv.writeHeader(buffer, sb, 0, 0);
        }
        if (length > 0) {
            out.write(buffer, 0, length);
        }

        for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
            RowData rd = this.getRow(i);
            for (int j = range.getFirstCol(); j <= range.getLastCol(); j++) {
                Cell cell = (rd == null ? null : rd.get(j));

                if (cell != null) {
                    sb.clear();
                    if (newLineSeparator) {
                        cell.format((com.selnotia.util.CharBuffer) sb, this.getStringTable());
                    } else {
                        cell.formatText(sb, this.getStringTable());
                    }
                    // double every embedded quote
                    int idx = 0;
                    while (true) {
                        idx = sb.indexOf(idx, '"');
                        if (idx++ == -1) {
                            break;
                        }
                        sb.insert("\"", idx++);
                    }
                    idx = sb.indexOf(0, separator);
                    if (idx == -1) {
                        idx = sb.indexOf(0, '"');
                    }
                    if (idx == -1) {
                        idx = sb.indexOfQuotable(0);
                    }
                    if (idx != -1) {
                        sb.insert("\"", 0);
                        sb.appendString("\"");
                    }
                    if (strbuf != null) {
                        strbuf.ensureCapacity(strbuf.length + sb.length);
                        strbuf.appendText(sb);
                    } else {
                        int len = sb.size();
                        length = charConv.encode(buffer, sb, 0, len);
                        if (length < 0) {
                            buffer = new byte[charConv.encode(null, sb, 0, len)];
                            length = charConv.encode(buffer, sb, 0, len);
                        }
                        out.write(buffer, 0, length);
                    }
                }
                if (j == range.getLastCol()) {
                    if (strbuf != null) {
                        strbuf.appendChar((char) '\n');
                    } else {
                        sb.clear();
                        sb.appendChar('\r');
                        sb.appendChar('\n');
                        length = charConv.encode(buffer, sb, 0, 2);
                        out.write(buffer, 0, length);
                    }
                } else {
                    if (strbuf != null) {
                        strbuf.appendChar(separator);
                    } else {
                        sb.clear();
                        sb.appendChar(separator);
                        length = charConv.encode(buffer, sb, 0, 1);
                        out.write(buffer, 0, length);
                    }
                }
            }
        }

    }

    private void initTables() {
        this.colInfo = new com.selnotia.util.ComplexParser(this.book.getContext());

        this.formats = new CellFormat[3];
        this.savedFormats = new CellFormat[this.formats.length];
        this.tempFormats = new CellFormat[this.formats.length];
        for (int i = 0; i < this.formats.length; i++) {
            this.formats[i] = new CellFormat();
        }
    }
    public final Workbook book;
    /** The screen the sheet is shown on. */
    public final ScreenInfo screen = new ScreenInfo(this);
    public CellRange selection = new CellRange();
    public com.selnotia.util.CharBuffer textBuffer = new com.selnotia.util.CharBuffer();
    public com.selnotia.util.ComplexParser colInfo;
    CellFormat[] formats;
    CellFormat[] savedFormats;
    CellFormat[] tempFormats;
    CellRange fillRange;
    boolean fillByRows;
    int[] fillKeys;
    int[] fillOrder;
    int fillKeyCount;
    short[] cellFlags = new short[1];
    private CellRange cachedRange = new CellRange();
    private CellRange destRange = new CellRange();
    int charWidth = 7;
    int defaultRowHeight = 96;
    int defaultColWidth = 96;
    private final RangeUpdate eventsModel = new RangeUpdate();
    private int cachedFlags = 255;
    public RowData.RowListener rowTable = new RowData.RowListener();
    private final Cell.Factory defaultCellFactory = new Cell.Factory();
    /** The sheet's ranges of conditional formats, validations and tables, filed by kind. */
    public final com.selnotia.format.RTree spatialIndex = new com.selnotia.format.RTree();
    /**
     * Created on first use against the book's drawing group. overlayDrawing below uses the shared
     * drawing group instead.
     */
    private com.selnotia.util.LazyRef mainDrawing = new com.selnotia.util.LazyRef() {

        @Override
        protected com.selnotia.util.Shared create() {
            com.selnotia.drawing.DrawingGroup book = WorksheetImpl.this.book.getDrawingGroup();
            SheetDrawing ref = new SheetDrawing(WorksheetImpl.this.getModel(), book);
            if (WorksheetImpl.this.isChartSheet()) {
                ref.setChartSheet(true);
            }
            book.register(ref);
            return ref;
        }

        @Override
        protected SharedConst getOwner() {
            return WorksheetImpl.this.getModel();
        }

    };
    private com.selnotia.util.LazyRef overlayDrawing = new com.selnotia.util.LazyRef() {

        @Override
        protected com.selnotia.util.Shared create() {
            com.selnotia.drawing.DrawingGroup book = WorksheetImpl.this.book.getSharedDrawingGroup();
            SheetDrawing ref = new SheetDrawing(WorksheetImpl.this.getModel(), book);
            if (WorksheetImpl.this.isChartSheet()) {
                ref.setChartSheet(true);
            }
            book.register(ref);
            return ref;
        }

        @Override
        protected SharedConst getOwner() {
            return WorksheetImpl.this.getModel();
        }
    };
    private com.selnotia.util.ObjectArray chartObjects = new com.selnotia.ss.chart.objects.ChartObjectList();
    private com.selnotia.util.ObjectArray pivotTables = new com.selnotia.util.ObjectArray(PivotTable.class);
    PrintSettings printSettings;
    public final com.selnotia.util.ObjectArray drawingObjects = new com.selnotia.util.ObjectArray(com.selnotia.drawing.Shape.class);
    public final FragmentIndex fragmentIndex = new FragmentIndex();
    public final FragmentIndex cellWatchers = new FragmentIndex();

    /**
     * rowInfos and colInfos must exist before resetView, which initializes both. printSettings is
     * created after resetView.
     */
    protected WorksheetImpl(Workbook owner, int index, boolean loading) {
        this.book = owner;
        this.windowViews = new WindowViewList();
        this.objectList = new com.selnotia.util.ObjectArray(Object.class);
        this.changeNotifier = new ConditionalFormat.ConditionalFormatArray();
        this.mergeAreas = new MergeArea.MergeList();

        this.initTables();
        this.loading = loading;
        this.sheetIndex = index;
        this.altName = "";
        this.name = "";
        this.rowInfos = new LayoutTable(this, false);
        this.colInfos = new LayoutTable(this, true);
        this.resetView();
        this.printSettings = new PrintSettings(this);
        this.notifyRecalc();
        this.notifyFormulas();
    }

    protected WorksheetImpl(WorksheetImpl orig, com.selnotia.util.CopyContext context) {
        super(orig, context);
        this.book = (Workbook) ((orig).book.getCopy(context));
        this.windowViews = new WindowViewList();
        this.objectList = new com.selnotia.util.ObjectArray(Object.class);
        this.changeNotifier = new ConditionalFormat.ConditionalFormatArray();
        this.mergeAreas = new MergeArea.MergeList();
        this.initTables();
        this.loading = this.book.loading;
        this.name = (orig).name;
        this.altName = (orig).altName;
    }

    void refreshLayout(
            boolean unmark, boolean mark, boolean fireNotify, short changeFlags)
            throws InterruptedException {
        com.selnotia.util.Workbook env = this.book.getContext();
        if (env == null) {
            return;
        }
        int rowIndex, colIndex, cnt = this.getRowCount();
        for (rowIndex = 0; rowIndex < cnt; rowIndex++) {
            RowData rowObj = this.rowTable.get(rowIndex);

            if (rowObj == null) {
                continue;
            }
            if (fireNotify) {
                if (env != null) {
                    env.checkInterrupted();
                }
            }
            int cnt2 = rowObj.size();
            Cell[] cellArr = rowObj.cells;
            for (colIndex = 0; colIndex < cnt2; colIndex++) {
                Cell cellObj = cellArr[colIndex];
                if ((cellObj != null) && (cellObj.isFlagged())) {
                    cellObj.resetFlag8(unmark, mark);
                }
            }
        }

        if (unmark) {
            if (this.hasDrawing()) {
                com.selnotia.drawing.DrawingContainer drawings_sheet = getDrawingMain();
                com.selnotia.drawing.Shape drawings;
                for (int i = 0; i < drawings_sheet.getCount(); i++) {
                    drawings = drawings_sheet.getShape(i);
                    if (drawings != null) {
                        drawings.applyChange(changeFlags);
                        if (drawings instanceof ChartModel && ((ChartModel) drawings).getChartSource().hasChartBook())
                            ((ChartModel) drawings).getChartSource().getChartBook().markUsed();
                    }
                }
            }

            for (int i = this.getFormatSetCount(); i-- > 0;) {
                ConditionalFormat fs = this.getFormatSet(i);
                fs.setDirty(true);
            }

            for (int k = 0; k < this.getMergeAreaCount(); k++) {
                MergeArea mr = this.getMergeArea(k);
                mr.refresh();
            }
        }
    }

    public void refreshAll() {
        CellIterator cursor = new CellIterator(this);
        if (cursor.first()) {
            do {
                cursor.cell.markUsed();
            } while (cursor.next());
        }

        if (this.hasDrawing()) {
            com.selnotia.drawing.DrawingContainer drawings_sheet = getDrawingMain();
            for (int i = 0; i < drawings_sheet.getCount(); i++) {
                com.selnotia.drawing.Shape drawing = drawings_sheet.getShape(i);
                drawing.markUsed();
            }
        }

        this.rowInfos.rewind();
        do {
            this.rowInfos.current.getFormat().setUsedIndexFlag();
        } while (this.rowInfos.next());

        this.colInfos.rewind();
        do {
            this.colInfos.current.getFormat().setUsedIndexFlag();
        } while (this.colInfos.next());

        for (int i = 0; i < this.getPivotRangeCount(); i++) {
            com.selnotia.ss.pivot.FieldSet fs = this.getPivotRange(i);
            fs.markStylesUsed();
        }

        for (int k = 0; k < this.getMergeAreaCount(); k++) {
            MergeArea mr = this.getMergeArea(k);
            mr.refresh();
        }
    }

    void resetView() {
        this.rowInfos.init(1073741823, 255, 255, true);
        this.colInfos.init(32767, 2342, 1600, false);

        this.extendDirtyRange(0, 1073741823);
    }

    void resetSheet() {
        SheetWindowView defaultView = this.getDefaultView();
        this.resetView();

        this.lastShapeId = 0;
        this.defaultStyle = 0;
        this.dirty = false;
        this.dirtyCount = 17408;
        this.hidden = false;
        this.defaultFlags = 0;

        defaultView.resetDefaults();

        this.printSettings.setPaperSize(com.selnotia.util.LocaleUtil.getDefaultPaperSize(this.book.getContext()));

        this.altName = this.getNextAvailableSheetName(false, true);
        this.setSheetName(this.getNextAvailableSheetName(false, false), true, false);

        for (int i = 0; i < 4; i++) {
            if (defaultView.getPane(i).getSize() == 0) {
                defaultView.getPane(i).setSize(0, 0);
            }
        }
    }

    public void makeBlank() {
        this.setSheetType((short) 1);
        this.getDefaultView().initBlank();
    }

    private void clearAll(boolean word) {
        super.clear();
        if (word) {
            this.rowInfos.clear();
            this.colInfos.clear();
            this.resetView();
            this.getDefaultView().clear();
            this.printSettings.clear();
            this.altName = "";
            this.name = "";
            this.chartObjects.clear();
        }
    }

    void setRow(int index, RowData content) {
        this.rowTable.set(index, content);
    }

    void setCell(int row_idx, int col_idx, Cell cell) {
        this.rowTable.get(row_idx).cells[col_idx] = cell;
    }

    void ensureRows(int upToIndex) {
        if (upToIndex >= this.rowTable.size()) {
            this.rowTable.setSize(upToIndex + 1, true);
        }
    }

    void ensureRowCount(int row_cnt, boolean growByFactor) {
        if (row_cnt >= this.rowTable.size()) {
            this.rowTable.setSize(row_cnt + 1, growByFactor);
        }
    }

    void raiseMaxIndex(int rowIndex) {
        if (rowIndex > this.cachedFlags) {
            this.cachedFlags = rowIndex;
        }
    }

    boolean isNameTaken(String name) {
        return this.getBook().getContext().matchesNames(this.name, name);
    }

    boolean isAltNameTaken(String altName) {
        return this.getBook().getContext().matchesNames(this.altName, altName);
    }

    public void setSheetName(String name, boolean markChanged, boolean notify) {
        if ((this.name == null) != (name == null) || (name != null && !name.equals(this.name))) {
            this.name = name;
            if (markChanged) {
                this.book.touch(false);
                if (this.sheetIndex >= 0) {
                    this.book.notifyChange(4, 32, this.sheetIndex, 1073741823, 32767, this.sheetIndex, -2, -2);
                }
                if (notify) {
                    this.notifyRecalc();
                    this.notifyFormulas();
                }
            }
        }
    }  // setSheetName

    public class SheetCopier extends com.selnotia.util.IndexedObject {

        public final WorksheetImpl getSheet() {
            return WorksheetImpl.this;
        }

        @Override
        public Mutable createInstance(com.selnotia.util.CopyContext ctx) {
            WorksheetImpl sheet1 = (WorksheetImpl) this.getSheet().newInstance(ctx);
            return sheet1.new SheetCopier(this, ctx);
        }

        @Override
        public void copyFrom(Const copyFrom, com.selnotia.util.CopyContext ctx) {
            CopyContext context = (CopyContext) ctx;
            SheetCopier rhs = (SheetCopier) copyFrom;
            CopyContext sheetContext = new CopyContext(this.getSheet(), rhs.getSheet());
            if (context.isFullCopy()) {
                sheetContext.setFullCopy();
            }

            this.getSheet().copy(
                    ((SheetCopier) copyFrom).getSheet(), sheetContext);
        }

        @Override
        public int compare(Const rhs) {
            return (rhs != this ? 1 : 0);
        }

        SheetCopier() {
        }

        protected SheetCopier(SheetCopier orig, com.selnotia.util.CopyContext context) {
            super(orig, context);
        }
    }
	public CellRange sheetRange;
	CellFormat[] columnFormats;
	private Cell replacedCell;
	private ShiftOperation recalcState;
	int targetRow;
	int targetCol;
	int autoFitFirstRow;
	int autoFitLastRow;
	private com.selnotia.util.ObjectArray hyperlinks = new com.selnotia.util.ObjectArray(com.selnotia.ss.links.LinkRecord.class);
	boolean suppressNotify;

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
		return resolveStyle(rowInfos.get(row).getFormat(), colInfos.get(col).getFormat());
	}

	public Cell getOrCreateCell(int row, int col, boolean clearFormula,
			boolean currentStyle, boolean markDirty, Cell.Factory fact) {
		RowData rw = this.getOrCreateRow(row);
		Cell cex = rw.getCell(col), oldCell = cex;
		this.replacedCell = null;
		BookState tm = this.book.calcEngine;
		if ((cex == null ? tm.currentStamp() : cex.getIndex()) <= 1)
			tm.nextStamp();
		// When clearFormula is set, a cell whose format validates entries is replaced rather than
		// reused; replacedCell keeps it until the next call.
		if (cex != null && clearFormula && cex.hasValidation()) {
			this.replacedCell = cex;
			cex = null;
		}
		if (cex == null || !fact.isPlain(cex)) {
			cex = fact.createCell(this, oldCell == null ? (currentStyle ? this.getStyleAt(row, col) : book.getActiveStyle()) : oldCell.getFormat(), row, col);
			if (oldCell != null) {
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
		markDirtyCells(row1, row2, false, true);

	}

	CellEntry getCellEntry() {
		if (this.cellCache == null)
			this.cellCache = new CellEntry();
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
		if (layoutChanged)
			extendDirtyRange(0, 1073741823);
		if (touch)
			book.touch(false);
		int docf = 4, parts = 0;
		if (allParts) {
			docf |= 8;
			parts = 128;
		}
		if (sheetIndex >= 0)
			book.notifyChange(docf, parts, this.sheetIndex, 1073741823, 32767, sheetIndex, -2, -2);
	}

	void extendDirtyRange(int row1, int row2) {
		// Bounds may be given in either order. After clearAutoFit the range is empty (first
		// above last), so the first extend sets both ends.
		this.autoFitFirstRow = Math.min(autoFitFirstRow, Math.min(row1, row2));
		this.autoFitLastRow = Math.max(autoFitLastRow, Math.max(row1, row2));
	}

	void clearAutoFit() {
		this.autoFitFirstRow = 1073741823;
		this.autoFitLastRow = 0;
	}

	/* notifies the calculation chain that rows in this sheet have changed
	 */
	void fireRangeChanged(int row1, int row2) {
		book.getCalcChain().refreshBook(book);
	}

	public void setColumnAttributes(int col1, int col2, boolean setWidth, int width,
			CellFormat fmt, int numFormat, boolean setNumFormat,
			boolean bhidden) throws InvalidArgumentException {
		book.touch(false);
		colInfos.setAttributes(col1, col2, setWidth, false, width, fmt, numFormat,
				setNumFormat, bhidden);
	}

	public void setColWidth(int fc, int lc, int size, boolean bDef)
			throws InvalidArgumentException {
		beginBatchUpdate(false, true, 0, fc);
		colInfos.setSize(fc, lc, size, bDef, false);
		updateLayout(false, true);
		endBatchUpdate(false, true, 0, fc);
	}

	public void setDefaultColWidth(int width) throws InvalidArgumentException {
		beginBatchUpdate(false, true, 0, 0);
		colInfos.setDefaultSize(width, false);
		updateLayout(false, true);
		endBatchUpdate(false, true, 0, 0);
	}

	public void setColHidden(int col1, int col2, boolean bhidden) throws InvalidArgumentException {
		beginBatchUpdate(false, true, 0, col1);
		colInfos.setHidden(col1, col2, bhidden);
		updateLayout(false, true);
		endBatchUpdate(false, true, 0, col1);
	}

	public void setRowAttributes(int row1, int row2, boolean setHeight, boolean setHidden,
			int height, CellFormat fmt, int numFormat, boolean setNumFormat,
			boolean bhidden) throws InvalidArgumentException {
		book.touch(false);
		rowInfos.setAttributes(row1, row2, setHeight, setHidden, height, fmt, numFormat,
				setNumFormat, bhidden);
	}

	public void setRowHeight(int row1, int row2, int height, boolean bTwips,
			boolean bAdjustCols) throws InvalidArgumentException {
		beginBatchUpdate(true, false, row1, 0);
		rowInfos.setSize(row1, row2, height, bTwips, bAdjustCols);
		updateLayout(false, bAdjustCols);
		endBatchUpdate(true, false, row1, 0);
	}

	public void setDefaultRowHeight(int height) throws InvalidArgumentException {
		setDefaultRowHeight(height, true);
	}

	void setDefaultRowHeight(int height, boolean update) throws InvalidArgumentException {
		beginBatchUpdate(true, false, 0, 0);
		rowInfos.setDefaultSize(height, update);
		updateLayout(false, update);
		endBatchUpdate(true, false, 0, 0);
	}

	public void setRowHidden(int row1, int row2, boolean hidden) throws InvalidArgumentException {
		// Unhiding returns without effect while the auto filter is filtering; hiding always
		// proceeds.
		if (!hidden && hasAutoFilterModel()
				&& getAutoFilterModel().isFiltered())
			return;
		setRowHiddenUnchecked(row1, row2, hidden);
	}

	public void setRowHiddenUnchecked(int row1, int row2, boolean hidden)
			throws InvalidArgumentException {
		beginBatchUpdate(true, false, row1, 0);
		rowInfos.setHidden(row1, row2, hidden);
		updateLayout(false, !hidden);
		endBatchUpdate(true, false, row1, 0);
	}

	/* finds the merged range covering the specified cell, clipped to the destination range */
	private CellValue findMergeArea(int row, int col, Cell cell, CopyContext b) {
		CellValue one = cell.getAux();
		if (!one.isArrayFormula())
			return one.resolve(b);
		int rangeRow1 = one.getFirstRow(), rangeCol1 = one.getFirstCol();
		int rangeRow2 = one.getLastRow(), rangeCol2 = one.getLastCol();

		if (row >= rangeRow1 && row <= rangeRow2 && col >= rangeCol1
				&& col <= rangeCol2 && cell.sheet == this) {
			return one;
		}
		if (rangeRow1 < destRange.getFirstRow())
			rangeRow1 = destRange.getFirstRow();
		if (rangeRow2 > destRange.getLastRow())
			rangeRow2 = destRange.getLastRow();
		if (rangeCol1 < destRange.getFirstCol())
			rangeCol1 = destRange.getFirstCol();
		if (rangeCol2 > destRange.getLastCol())
			rangeCol2 = destRange.getLastCol();
		int dch = ((com.selnotia.formula.FormulaCell) cell).row, dcl = ((com.selnotia.formula.FormulaCell) cell).col;
		// The source cell is the top-left of the clipped range, so a copy is moved to (row, col)
		// with the same size. Example: range rows 2..4, cols 1..3, pasted at (10,5), gives rows
		// 10..12, cols 5..7, then clamped to the sheet limits.
		if (dch == rangeRow1 && dcl == rangeCol1) {
			one = one.resolve(b);
			int rr1 = row, rc1 = col, rr2 = row + (rangeRow2 - rangeRow1), rc2 = col
					+ (rangeCol2 - rangeCol1);
			if (rr1 < 0)
				rr1 = 0;
			if (rr2 > RangeChecker.LAST_ROW)
				rr2 = RangeChecker.LAST_ROW;
			if (rc1 < 0)
				rc1 = 0;
			if (rc2 > RangeChecker.LAST_COL)
				rc2 = RangeChecker.LAST_COL;

			((com.selnotia.formula.CellReference) one).setBounds(book.getCalcChain(), rr1, rc1, rr2, rc2);
			return one;
		} else {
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
			row.grow(col2);
			Cell[] cells = row.cells;
			for (int j = col1; j <= col2; j++) {
				if (cells[j] == null) {
					cells[j] = new Cell(this, format);
					cells[j].setStamp(stamp);
				}
			}
		}
	}

	void clearRow(int row) {
		if (row > getLastRowIndex())
			return;
		if (getRow(row) != null)
			setRow(row, null);
	}

	boolean usesStyle(CellFormat fmt) {
		LayoutEntry x = colInfos.first;
		do {
			if (fmt != x.getFormat())
				return true;
		} while ((x = x.next) != null);
		return false;
	}

	public void setRecalcOptions(int rowType, int rowOffset, int colType,
			int colOffset, int byRow, int byCol, boolean bRecalcFormulas,
			boolean bGenCharts, boolean bConvFormula, boolean bOptimizeCS,
			int csMaxEntry) throws InvalidArgumentException {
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
	public void finishRecalc() throws InvalidArgumentException {
		recalcState.apply();
		this.disposeRecalc();
	}

	public void importCsv(CellRange aggre, com.selnotia.io.TextReader reader,
			boolean noFormat, boolean clearAll) throws InvalidArgumentException, IOException {
		char sepChar = '\t';
		char orgSepChar = this.book.separator;
		if (orgSepChar == 0) {
			//automatically select delimiter: tabs against commas

			int flag = 0;
			reader.reset();
			char ch = reader.read();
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
		aggre.setLastRow(aggre.getFirstRow() + rowCount - 1);
		aggre.setLastCol(aggre.getFirstCol() + colCount - 1);
		if (rowCount == 0)
			return;
		if (aggre.getLastRow() > 1073741823
				|| aggre.getLastCol() > 32767) {
			throwSXException((short) 28);
		}

		char[] buf = new char[32768];
		int[] ixfe = new int[1];
		clear(aggre.getFirstRow(), aggre.getFirstCol(), aggre.getLastRow(), aggre
				.getLastCol(), false, (short) 7,
				clearAll ? (short) 7 : (short) 6, noFormat);

		boolean finished = false;
		com.selnotia.util.ComplexParser part = this.getStringTable()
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

						boolean ignore = (quo && quoCount == 1)
								|| (!quo && quoMark);
						if (!ignore)
							buf[readedChars++] = ch;

						ch = reader.read();
						if (ch == 0)
							break;
					}

					if (readedChars != 0) {
						boolean isNumber = isNumericText(buf, readedChars);

						part.setChars(buf, 0, readedChars);
						ixfe[0] = -1;
						Cell cell;
						if (clearAll) {
							row.reserve(aggre.getLastCol());
							cell = new Cell(this, getStyleAt(posR, posC));
							cell.setStamp(cellFlag);
							if (isNumber
									|| cell.format.numberFormat.getKind() == 8
									|| !cell
											.parseValue(book.context, part,
													noFormat ? null : ixfe))
								cell.setText(part);
							row.setCell(posC, cell);
						} else {
							cell = getOrCreateCell(posR, posC, false,
									true, false);
							if (isNumber
									|| cell.format.numberFormat.getKind() == 8
									|| !cell
											.parseValue(book.context, part,
													noFormat ? null : ixfe))
								cell.setText(part);
						}
						if (!noFormat && ixfe[0] >= 0) {
							NumFormat fmt = book
									.getFormatAt(ixfe[0]);
							if (fmt != cell.format.numberFormat) {
								applyRangeFormat(new CellRange(posR, posC), fmt);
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
			book.context.recycleText(part);
			if (!finished)
				book.markAllDirty();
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

	public final com.selnotia.util.Workbook getStringTable() {
		return book.getContext();
	}

	void updateRows(int rowStart, int rowEnd) {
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
		if (!suppressNotify)
			book.touch(true);
	}

	void notifyFormulas() {
		if (!suppressNotify) {
			book.notifyChanged();
		}
	}

	void setDirtyFlag() {
		book.markDirty(32768);
	}

	void notifyRecalc() {
		if (!suppressNotify) {
			book.notifyUpdate(true);
		}
	}

	/** resolves the reference text to a single cell and stores its sheet, row and column */
	void setNamedTarget(String expr) throws InvalidArgumentException {
		ParsedReference tm = book.getCalcChain()
				.parseReference(expr, this, 0, 0, false, book.getContext().getOptions(0x20000000));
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
		return (CellRange) fragmentIndex.find(row, col, RangeFragment.MERGED);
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
			markDirtyCells(row1, row2, false, false);
	}

	public boolean hasMergedCells() {
		return hasMergedCellsIn(0, 0, 1073741823, 32767);
	}

	public boolean hasMergedCellsIn(int row1, int col1, int row2, int col2) {
		return fragmentIndex.findIn(row1, col1, row2, col2, RangeFragment.MERGED) != null;
	}

	public FragmentIndex.Cursor getMergedCellsInfo() {
		return fragmentIndex.listAll(RangeFragment.MERGED);
	}

	public FragmentIndex.Cursor getMergedCellsIn(int row1, int col1, int row2, int col2) {
		return fragmentIndex.listIn(RangeFragment.MERGED, row1, col1, row2, col2);
	}

	public com.selnotia.ss.links.LinkRecord addHyperlink(int row1, int col1, int row2, int col2, String cellRef, int linkType, String addr, boolean createCells, boolean refresh) throws InvalidArgumentException {
		RangeChecker.check(row1, col1, row2, col2);
		if (linkType < -1 || linkType > 5)
			throw new IllegalArgumentException();
		if ((linkType == 3 || linkType == 4)
				&& com.selnotia.ss.links.LinkRecord.resolveTarget(cellRef) == null) {
			throw new InvalidArgumentException("InvalidArgument");
		}
		com.selnotia.ss.links.LinkRecord link = new com.selnotia.ss.links.LinkRecord(this, row1,
				col1, row2, col2, linkType, cellRef, addr);

		addLink(link, refresh);

		if (createCells)
			ensureCellArea(row1, col1, row2, col2);
		return link;
	}

	public com.selnotia.ss.links.LinkRecord addHyperlink(int row1, int col1, int row2, int col2, String cellRef, int linkType, String addr) throws InvalidArgumentException {
		return addHyperlink(row1, col1, row2, col2, cellRef, linkType, addr, true, false);
	}

	/** Adds a hyperlink to the sheet; with refresh its cells are marked for redrawing. */
	void addLink(com.selnotia.ss.links.LinkRecord link, boolean refresh) {
		hyperlinks.add(link);
		if (refresh) {
			CellRange r = link.getRange();
			markDirtyCells(r.getFirstRow(), r.getLastRow(), false, false);
		}
	}

	public int getHyperlinkCount() {
		return hyperlinks.size();
	}

	public com.selnotia.ss.links.LinkRecord getHyperlink(int index) {
		return (com.selnotia.ss.links.LinkRecord) hyperlinks.get(index);
	}

	public HyperLink[] getHyperlinks() {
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
		Iterator it = com.selnotia.collect.Iterators.filter(hyperlinks.iterator(), new com.selnotia.collect.Iterators.Predicate() {
			public boolean accept(Object object) {
				return ((com.selnotia.ss.links.LinkRecord) object).getRange().intersects(row1, col1, row2, col2);
			}
		});
		CellRange unionRange = new CellRange(row1, col1, row2, col2);
		while (it.hasNext()) {
			com.selnotia.ss.links.LinkRecord link = (com.selnotia.ss.links.LinkRecord) it.next();
			it.remove(); // through the iterator, which keeps its place in the list
			if (ignoreCoveredCell) {
				// re-add the parts of the link that lie outside the removed range
				RangeList rest = new RangeList(link.getRange());
				rest.subtract(unionRange);
				int spareRangeCount = rest.size();
				for (int i = 0; i < spareRangeCount; i++) {
					CellRange range = rest.get(i);
					try {
						addHyperlink(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), link.getTarget(), link.getType(), link.getAddress());
					} catch (InvalidArgumentException e) {
						// a part that cannot be re-added is dropped
					}
				}
			} else {
				markDirtyCells(link.getRange().getFirstRow(), link.getRange().getLastRow(), false, false);
			}
		}
	}

	public void removeHyperlinks(boolean ignoreCoveredCell, CellRange range) {
		removeHyperlinksIn(ignoreCoveredCell, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}
    int[] colTable;
    int tableSize;
    short[] tableFlags;
    int firstUsedRow;
    int lastUsedRow;
    int xpi;
    int ypi;
    CellFormatImpl cellFormatter;

    boolean layoutPending;

    public static class RangeValidator {
        protected boolean applyCopy(RangeFragment rangeFragment, RangeFragment.FragmentCursor fragmentCursor) throws InvalidArgumentException {
            if (!(rangeFragment.isWithin(fragmentCursor.getFirstRow(), fragmentCursor.getFirstCol(), fragmentCursor.getLastRow(), fragmentCursor.getLastCol()))) {
                rangeFragment.clip(fragmentCursor);
            }
            return true;
        }
    }

    public void detachChartObject(ChartObject chartObj) {
        if (this.chartObjects.indexOfIdentity(chartObj) >= 0) {
            this.chartObjects.removeElement(chartObj);
        }
    }

    private void insertChartObject(final ChartObject cVar, boolean flag) {
        ChartObject newRange = cVar;
        if (flag) {
            Iterator objects = Iterators.filter(this.chartObjects.iterator(), new Iterators.Predicate() {
                public boolean accept(Object para) {
                    return cVar.equals((ChartObject) para);
                }
            });
            RangeList ranges = new RangeList(cVar.getRange());
            RangeList merged = null;
            while (objects.hasNext()) {
                ranges.add(((ChartObject) objects.next()).getRange());
            }
            int index = ranges.size();
            merged = (RangeList) ranges.clone(new CopyContext());
            merged.normalize();
            if (index != merged.size()) {
                newRange = null;
                int i = 0;
                while (i < index) {
                    CellRange cellRange = ranges.get(i);
                    if (merged.contains(cellRange)) {
                        merged.remove(cellRange, true);
                    } else {
                        this.clearChartObjects(false, cellRange);
                    }
                    i++;
                }
                i = 0;
                for (int n = merged.size(); i < n; i++) {
                    CellRange rangeAt = merged.get(i);
                    try {
                        this.createChartObject(rangeAt.getFirstRow(), rangeAt.getFirstCol(), rangeAt.getLastRow(), rangeAt.getLastCol(), cVar.getType(), cVar.getStyle(), cVar.getFlags());
                    } catch (InvalidArgumentException ignored) {
                        ;
                    }
                }
            }
        }
        if (newRange != null) {
            this.clearChartObjects(false, newRange.getRange());
            this.chartObjects.add((Object) newRange);
        }
    }

    public void addChartObject(ChartObject chartObj) {
        this.insertChartObject(chartObj, false);
    }

    /** Adds a chart object of the given type, style and flags on a range of this sheet. */
    public ChartObject createChartObject(int row1, int col1, int row2, int col2, short type, short style, int flags) throws InvalidArgumentException {
        if (row1 < 0 || col1 < 0 || row1 > row2 || col1 > col2 || row2 > RangeChecker.LAST_ROW || col2 > RangeChecker.LAST_COL) {
            throw new InvalidArgumentException("InvalidArgument");
        }
        ChartObject chartObj = new ChartObject(new CellRange(row1, col1, row2, col2), type, style, flags);
        this.insertChartObject(chartObj, false);
        return chartObj;
    }

    /**
     * Removes the chart objects on range: with inside set only those lying wholly in it, else every
     * one that overlaps it.
     */
    public void clearChartObjects(boolean inside, CellRange range) {
        for (int i = this.chartObjects.size(); i-- > 0;) {
            ChartObject chartObj = (ChartObject) this.chartObjects.get(i);
            CellRange at = chartObj.getRange();
            if (inside ? at.isWithin(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()) : at.intersects(range)) {
                this.chartObjects.removeElement(chartObj);
            }
        }
    }

    private void ensureCellArea(int subRow, int subCol, int i, int row0) throws InvalidArgumentException {
        if (this.cellFormatter == null) {
            Font2 font = new Font2(this.book.getContext()); font.assignFontName(this.book.getDefaultFont().getFontName());
            font.setHeightCode((short) this.book.getDefaultFont().getHeight());
            com.selnotia.model.Palette sizeInfo = this.book.getPalette();
            font.setColor(new com.selnotia.font.FontColor(sizeInfo.getColorIndex(sizeInfo.getColor(64), 8)));
            font.outline = true;
            this.cellFormatter = new CellFormatImpl(this.book);
            this.cellFormatter.setLocked(false);
            this.cellFormatter.setFont(font);
        }
        this.cellFormatter.apply(this, subRow, subCol, i, row0);
    }

    public void setSizingInfo(int charWidth, int xpi, int ypi) {
        this.charWidth = charWidth;
        this.xpi = xpi;
        this.ypi = ypi;
    }

    public void resetCharWidth() {
        this.charWidth = this.book.getCharPixels();
    }

    void beginBatchUpdate(boolean para0, boolean para1, int para2, int para3) throws InvalidArgumentException {
        if (this.activeFlags == 0) {
            FragmentIndex.Cursor cursor0 = this.fragmentIndex.query(null, para2, para3, 1073741824, 32768);
            while (cursor0.hasNext()) {
                RangeFragment rangeFragment = (RangeFragment) cursor0.next();
                if (rangeFragment.isShiftable() && ((para0 && !rangeFragment.isFixed(false)) || (para1 && !rangeFragment.isFixed(true)))) {
                    rangeFragment.beginShift(para0, para1, para2, para3);
                }
            }
            cursor0.close();
        }
        activeFlags++;
    }

    void endBatchUpdate(boolean para0, boolean para1, int para2, int para3) {
        if (activeFlags == 1) {
            FragmentIndex.Cursor cursor0 = this.fragmentIndex.queryReverse(null, para3, para2, 32767L, 1073741823L);
            while (cursor0.hasNext()) {
                RangeFragment rangeFragment = (RangeFragment) cursor0.next();
                if (rangeFragment.isShiftable() && ((para0 && !rangeFragment.isFixed(false)) || (para1 && !rangeFragment.isFixed(true)))) {
                    this.fragmentIndex.remove(rangeFragment);
                    rangeFragment.endShift(para0, para1, para2, para3);
                    this.fragmentIndex.add(rangeFragment);
                }
            }
        }
        activeFlags--;
    }

    public long toPixels(long para0, boolean flip) {
        if (flip) {
            return (long) (((double) this.charWidth / 256.0 / ((double) this.xpi / 1440.0)) * para0 + 0.5);
        } else {
            return (long) (((double) this.xpi / 1440.0 / ((double) this.charWidth / 256.0)) * para0 + 0.5);
        }
    }

    public void readAnchorEmus(EmbeddedObject anchor, long offsetX0, long offsetY0, long offsetX1, long offsetY1) {
        this.rowInfos.locate(offsetY0);
        anchor.setFirstRow(this.rowInfos.index);
        anchor.firstRowOffset = (short) this.rowInfos.offset;
        this.rowInfos.locate(offsetY1);
        anchor.setLastRow(this.rowInfos.index);
        anchor.lastRowOffset = (short) this.rowInfos.offset;
        this.colInfos.locate(offsetX0);
        anchor.setFirstCol(this.colInfos.index);
        anchor.firstColumnOffset = (short) this.colInfos.offset;
        this.colInfos.locate(offsetX1);
        anchor.setLastCol(this.colInfos.index);
        anchor.lastColumnOffset = (short) this.colInfos.offset;
    }

    public void writeAnchorEmus(EmbeddedObject anchor, long l, long l1, long l2, long l3) {
        // EMUs to twips: 635 EMUs per twip
        long left = (long) (l / 635 + 0.5);
        long right = (long) (l2 / 635 + 0.5);
        long top = (long) (l1 / 635 + 0.5);
        long bottom = (long) (l3 / 635 + 0.5);
        this.rowInfos.locateTwips(top);
        anchor.setFirstRow(this.rowInfos.index);
        anchor.firstRowOffset = (short) this.rowInfos.offset;
        this.rowInfos.locateTwips(bottom);
        anchor.setLastRow(this.rowInfos.index);
        anchor.lastRowOffset = (short) this.rowInfos.offset;
        this.colInfos.locateTwips(left);
        anchor.setFirstCol(this.colInfos.index);
        anchor.firstColumnOffset = (short) this.colInfos.offset;
        this.colInfos.locateTwips(right);
        anchor.setLastCol(this.colInfos.index);
        anchor.lastColumnOffset = (short) this.colInfos.offset;
    }

    public Shape getChartObject(int index){
        return (Shape) this.drawingObjects.get(index);
    }

    public void refreshDrawings() {
        if (this.hasDrawing()) {
            DrawingContainer drawingMain = this.getDrawingMain();
            for (int i = 0; i < drawingMain.getCount(); i++) {
                Shape drawingShape = drawingMain.getShape(i);
                if (drawingShape instanceof AnchoredShape) {
                    ((AnchoredShape) drawingShape).refresh();
                }
            }
        }
    }

    public CellFormatImpl getCellFormat(int row0, int col0, int row1, int col1) throws InvalidArgumentException {
        return this.getCellFormat(new CellRange(row0, col0, row1, col1));
    }

    public CellFormatImpl getCellFormat(CellRange rangeAdr) throws InvalidArgumentException {
        return this.book.createRangeFormat(this.sheetIndex, rangeAdr.getFirstRow(), rangeAdr.getFirstCol(), this.sheetIndex, rangeAdr.getLastRow(), rangeAdr.getLastCol());
    }

    public ChartModel getChartSheetChart() {
        if (this.isChartSheet() && this.hasDrawing()) {
            try {
                return (ChartModel) getDrawingMain().getShape(0);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    public void addPivotTable(PivotTable pivotTable) {
        this.pivotTables.add((Object) pivotTable);
    }

    public void removePivotTable(PivotTable pivotTable) {
        this.pivotTables.removeElement(pivotTable);
    }

    public PivotTable getPivotTable(int index) {
        return (PivotTable) this.pivotTables.get(index);
    }

    public PivotTable findPivotTable(CharBuffer pivotName) {
        if (pivotName == null) {
            return null;
        }
        int index = this.pivotTables.size();
        while (--index >= 0) {
            PivotTable pivotTable = (PivotTable) this.pivotTables.get(index);
            if (pivotTable.getName().matches(pivotName)) {
                return pivotTable;
            }
        }
        return null;
    }

    public FieldSet getPivotRange(int i) {
        return getPivotTable(i).getPivotRange();
    }

    public int getPivotRangeCount() {
        return this.pivotTables.size();
    }

    /** The pivot table area that holds the first cell of range; null when none does. */
    public com.selnotia.ss.pivot.FieldSet getFieldSet(CellRange range) {
        for (int i = this.getPivotRangeCount(); i-- > 0; ) {
            com.selnotia.ss.pivot.FieldSet fs = this.getPivotRange(i);
            if (fs != null && fs.contains(range.getFirstRow(), range.getFirstCol())) {
                return fs;
            }
        }
        return null;
    }

    /** Whether the top-left cell of <code>cell</code> lies within the rows and columns of a sheet. */
    public boolean containsCell(CellRange cell) {
        return cell.getFirstRow() >= 0 && cell.getFirstRow() <= CellRange.MAX_ROW && cell.getFirstCol() >= 0 && cell.getFirstCol() <= CellRange.MAX_COL;
    }

    public PivotTable getPivotTableAt(CellRange range) {
        PivotTable found = PivotTable.fromFragment((RangeFragment) this.fragmentIndex.find(range, RangeFragment.PIVOT_KEY));
        if (found != null) {
            return found;
        }
        int index = this.pivotTables.size();
        while (--index >= 0) {
            PivotTable pivotTable = (PivotTable) this.pivotTables.get(index);
            if (pivotTable.overlaps(range)) {
                return pivotTable;
            }
        }
        return null;
    }

    public void collectPivotTables(ObjectArray target) {
        int index = this.pivotTables.size();
        while (--index >= 0) {
            target.add((Object) (PivotTable) this.pivotTables.get(index));
        }
    }

    // returns the given name if unused, else the first free "PivotRange<n>"
    public CharBuffer uniquePivotName(CharBuffer pivotName) {
        if (pivotName != null && findPivotTable(pivotName) == null) {
            return pivotName;
        }
        CharBuffer baseName = new CharBuffer("PivotRange");
        CharBuffer candidate = new CharBuffer(baseName);
        int number = 1;
        do {
            candidate.set(baseName);
            candidate.append(number++);
        } while (findPivotTable(candidate) != null);
        return candidate;
    }

    private boolean isAreaEmpty(CellRange rangeAdr, CellRef ignoreCell){

        int colLast = rangeAdr.getLastCol();

        for (int i = rangeAdr.getFirstRow(); i <= rangeAdr.getLastRow();i++) {
             for (int j = rangeAdr.getFirstCol(); j <= colLast; j++) {

                 if(ignoreCell!=null && i==ignoreCell.row && j==ignoreCell.col){
                     continue;
                 }

                 Cell cell = this.getCell(i, j);
                 if (cell != null && !cell.isEmpty()){
                     return false;
                 }
            }

        }
        return true;

    }

    public boolean isEmptyArea(CellRange rangeAdr) {
        return isAreaEmpty(rangeAdr,null);
    }

    // checks the cells around the given cell, the cell itself excluded
    public boolean isCellRangeEmpty(CellRef cellRef) {

        int startRow = (cellRef.row != 0) ? cellRef.row - 1 : cellRef.row;
        int startCol = (cellRef.col != 0) ? cellRef.col - 1 : cellRef.col;
        int endRow = (cellRef.row != 0x3FFFFFFF) ? cellRef.row + 1 : cellRef.row;
        int endCol = (cellRef.col != 0x7FFF) ? cellRef.col + 1 : cellRef.col;

        return isAreaEmpty(new CellRange(startRow,startCol,endRow,endCol),cellRef);
    }

    public void expandToData(CellRange rangeAdr, int mergeRow) {
        int lastRow = getLastRow();
        int lastCol = getLastCol();
        int adjustFirstRow = rangeAdr.getFirstRow();
        int adjustFirstCol = rangeAdr.getFirstCol();
        int adjullstRow = (rangeAdr.getLastRow() > lastRow && lastRow >= adjustFirstRow) ? (lastRow) : (rangeAdr.getLastRow());
        int adjullstCol = (rangeAdr.getLastCol() > lastCol && lastCol >= adjustFirstCol) ? (lastCol) : (rangeAdr.getLastCol());

        boolean change=false;
        do {
            change=false;
            int firstRow=adjustFirstRow;
            int firstCol=adjustFirstCol;
            int lastRowT=adjullstRow;
            int lastColT=adjullstCol;

            for (int i = (firstRow > mergeRow) ? (firstRow - 1) : (mergeRow); i <= lastRowT; i++) {
                for (int j = (firstCol > 0) ? (firstCol - 1) : (0); j <= lastColT; j++) {
                    if (i < adjustFirstRow || i > adjullstRow || j < adjustFirstCol || j > adjullstCol) {
                        Cell cell = getCell(i, j);
                        if (cell != null && !cell.isEmpty()) {
                            if (i < adjustFirstRow) {
                                change = true;
                                adjustFirstRow = i;
                            } else if (i > adjullstRow) {
                                change = true;
                                adjullstRow = i;
                            }
                            if (j < adjustFirstCol) {
                                change = true;
                                adjustFirstCol = j;
                            } else if (j > adjullstCol) {
                                change = true;
                                adjullstCol = j;
                            }
                        }
                    }
                }

            }

        } while (change);

        rangeAdr.setFirstRow(adjustFirstRow);
        rangeAdr.setFirstCol(adjustFirstCol);
        rangeAdr.setLastRow(adjullstRow);
        rangeAdr.setLastCol(adjullstCol);
    }

    public AutoFilter getAutoFilter(){
        if(hasFilterModel()){
            AutoFilter info = this.getFilterModel();
            return (info.size() !=0) ? info :null;
        }
        return null;
    }

    public boolean hasAutoFilter() {
        return this.getAutoFilter() != null;
    }

    public boolean isFiltering() {
        return hasFilterModel() && this.getFilterModel().isFiltered();
    }

    public void showAllData() throws InvalidArgumentException {
        if (hasFilterModel()) {
            this.getFilterModel().showAll();
        }
    }

    public AnchoredShape findChartAt(int row, int col) {
        FragmentIndex.Cursor cursor0 = this.fragmentIndex.query(null, row, col, row, col);
        while (cursor0.hasNext()) {
            AnchoredShape chart = ((RangeFragment) cursor0.next()).getShape();
            if (chart != null && chart.covers(row, col)) {
                cursor0.close();
                return chart;
            }
        }
        cursor0.close();
        return null;
    }

    public boolean isInMergedCell(int row, int column) {
        if (this.tableList == null) {
            return false;
        }
        int i = 0;
        for (int n = this.tableList.count(); i < n; i++) {
            com.selnotia.spreadsheet.SmartTable entry = this.tableList.getStyle(i);
            CellRange cellRange = entry.getFirstRegion();
            if (entry.getHeaderRow() && cellRange.getFirstRow() == row && cellRange.getFirstCol() <= column && column < cellRange.getLastCol()) {
                return true;
            }
        }
        return false;
    }

    public void clearRange3(int row0, int col0, int row1, int col1) throws InvalidArgumentException {
        this.visitRange(new RangeValidator(), row0, col0, row1, col1);
    }

    public void visitRange(WorksheetImpl.RangeValidator rangeVisitor, int i, int j, int k, int l) throws InvalidArgumentException {
        RangeFragment.FragmentCursor fragmentCursor = RangeFragment.FragmentCursor.create((short) 6, this, i, j, k, l);
        this.visitCells(rangeVisitor, fragmentCursor);
    }

    public void visitCells(WorksheetImpl.RangeValidator rangeVisitor, RangeFragment.FragmentCursor fragmentCursor) throws InvalidArgumentException {
        FragmentIndex.Cursor cursor0 = this.fragmentIndex.query(null, fragmentCursor.getFirstRow(), fragmentCursor.getFirstCol(), fragmentCursor.getLastRow(), fragmentCursor.getLastCol());
        while (cursor0.hasNext()) {
            RangeFragment rangeFragment = (RangeFragment) cursor0.next();
            boolean flag = rangeVisitor.applyCopy(rangeFragment, fragmentCursor);
            if (!flag) {
                break;
            }
        }
        cursor0.close();
    }

    public static SheetCopier createSheet(Workbook book) {
        SheetCopier sheet = (new WorksheetImpl(book, -1, true)).new SheetCopier();
        sheet.getSheet().resetSheet();
        sheet.getSheet().setSheetType((short) 3);
        return sheet;
    }

    public void copyFrom(WorksheetImpl ws, boolean insertSheet) {
        CopyContext copyContext = new CopyContext();
        this.book.definedNames.copySheetNames(ws, this, null);
        String sheetName = this.name;
        int index = this.sheetIndex;
        this.copy(ws, copyContext);
        this.name = sheetName;
        this.sheetIndex = index;
        this.book.refreshAreas();
        if (insertSheet) {
            this.book.getCalcChain().flushIfDirty();
            Workbook sourceBook = ws.book;
            WorksheetImpl[] workSheets = new WorksheetImpl[sourceBook.getSheetCount()];
            workSheets[ws.getSheetNumber()] = this;
            this.book.getCalcChain().setTargets(sourceBook, this.book, workSheets);
        }
    }

    public boolean isRowOutlineSummaryBeforeDetail() {
        return rowInfos.summaryBeforeDetail;
    }

    public boolean isColOutlineSummaryBeforeDetail() {
        return colInfos.summaryBeforeDetail;
    }

    SheetWindowView createWindowView(Area areaRef) {
        SheetWindowView cellInfo = new SheetWindowView(this, areaRef);
        cellInfo.setParent(this.getDefaultView());
        return windowViews.addView(cellInfo);
    }

    public SheetWindowView getView(Area areaRef) { SheetWindowView view = getWindowView(areaRef); return view != null ? view : createWindowView(areaRef); }
    public SheetWindowView getWindowView(Area areaRef) {
        return windowViews.viewAt(areaRef.getKey());
    }

    SheetWindowView findWindowView(Area areaRef) {
        SheetWindowView cellFormat = windowViews.viewAt(areaRef.getKey());
        // Falls back to the sheet default, unlike getWindowView, which can return null.
        return (cellFormat != null) ? cellFormat : this.getDefaultView();
    }

    void setDirtyFlag(boolean flag) {
        this.dirty = flag;
    }

    public MergeArea getMergeArea(int index){
        return mergeAreas.getArea(index);
    }

    /**
     * Removes a MergeArea
     * @param range
     */
    public void removeMergeArea(MergeArea range) {
        this.mergeAreas.remove(range);
    }

    /**
     * Finds the merged area at specified row and column
     * @param row
     * @param column
     * @return merged area, or null, if no merged area found at the specified cell position
     */
    public MergeArea findMergeArea(int row, int column) {
        int index = -1;
        for (int i = this.getMergeAreaCount(); i > 0; i--) {
            MergeArea range = this.getMergeArea(i - 1);
            if (range.contains(row, column)) {
                return range;
            }
        }
        return null;
    }

    /**
     * Adds a MergeArea
     * @param mergeArea
     */
    public void addMergeArea(MergeArea mergeArea) {
        this.mergeAreas.add((Object) mergeArea);
    }

    /**
     * Clears cells of the specified ranges.
     * @param ranges
     */
    public void clearRanges(CellRange[] ranges) {
        for (int i=0; i<ranges.length; i++){
            this.clearRange2(ranges[i]);
        }
    }

    /**
     * Clears a range
     * @param range
     */
    public void clearRange2(CellRange range){
        this.clearRangeCells(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    /** Drops the cells of rows firstRow..lastRow, columns firstCol..lastCol; the formulas are told. */
    private void clearCellBlock(int firstRow, int firstCol, int lastRow, int lastCol) {
        int last = Math.min(lastRow, getLastRowIndex());
        for (int r = firstRow; r <= last; r++) {
            RowData rd = getRow(r);
            if (rd != null) {
                rd.clearCells(firstCol, lastCol - firstCol + 1);
                rowTable.rowChanged(r);
            }
        }
        book.calcEngine.onCellRemoved();
        markDirtyCells(firstRow, lastRow, false, true);
    }

    /**
     * Clears the range cells and clips the merged areas that overlap the range.
     *
     * @param firstRow cell range first row index
     * @param firstCol cell range first column index
     * @param lastRow cell range last row index
     * @param lastCol cell range last column index
     */
    public void clearRangeCells(int firstRow, int firstCol, int lastRow, int lastCol) {
        this.clearCellBlock(firstRow, firstCol, lastRow, lastCol);
        //clear merge areas
        for (int i = this.getMergeAreaCount() - 1; i >= 0; i--) {
            MergeArea mergeArea = this.getMergeArea(i);
            if (mergeArea.intersects(firstRow, firstCol, lastRow, lastCol)) {
                mergeArea.clip(firstRow, firstCol, lastRow, lastCol);
            }
        }
        this.removeEmptyMerges();
    }

    /**
     * Removes the merged areas that are left empty.
     */
    public void removeEmptyMerges() {
        for (int i = this.getMergeAreaCount() - 1; i >= 0; i--) {
            MergeArea ma = this.getMergeArea(i);
            if (ma.getCellCount() == 0 || ma.getRangeCount() == 0) {
                this.mergeAreas.remove(ma);
                ma.dispose();
            }
        }
    }

    public void mergeRanges(MergeArea parentMergeCell, CellRange[] ranges) {
        this.clearRanges(ranges);
        if (parentMergeCell == null || ranges == null) {
            this.removeEmptyMerges();
            return;
        }

        // try to find matching MergeArea
        MergeArea mergeArea = null;
        for (int j = 0, n = getMergeAreaCount(); j < n; j++) {
            MergeArea ma = getMergeArea(j);
            if (ma.equals(parentMergeCell) &&
                ma.getCellCount() < 432) {
                mergeArea = ma;
                break;
            }
        }
        if (mergeArea == null) {
            mergeArea = parentMergeCell;
            this.mergeAreas.add((Object) parentMergeCell);
        }

        // then add merge ranges
        RangeList cellArea = new RangeList();
        for (int j = 0; j < ranges.length; j++) {
            cellArea.add(ranges[j]);
        }
        mergeArea.addRanges(cellArea);
        this.removeEmptyMerges();
    }

    /**
     * Merges a single cell into the specified MergeArea.
     * @param mergeArea MergeArea to which cell should be merged
     * @param row
     * @param column
     */
    public void mergeCell(MergeArea mergeArea, int row, int column) {
        this.mergeAreas.add((Object) mergeArea);
        RangeList cellArea = new RangeList();
        cellArea.add(new CellRange(row, column));
        mergeArea.addRanges(cellArea);
    }

    /**
     * Retuns the number of MergeArea in this sheet.
     * @return the number of MergeArea in this sheet
     */
    public int getMergeAreaCount() {
        return this.mergeAreas.size();
    }

    public MergeArea findMergeAt(CellRange range) {
        final int n = getMergeAreaCount();

        for (int j = 0; j < n; j++) {
            MergeArea mergeArea = getMergeArea(j);
            if (mergeArea.covers(range)) {
                return mergeArea;
            }
        }
        return null;
    }

    public void setOutlineRowLevel(int level) {
        this.rowInfos.outlineLevel = level;
    }

    public void setOutlineSummaryFlag(boolean aboveFlag) {
        this.rowInfos.summaryBeforeDetail = aboveFlag;
    }

    public void setOutlineColLevel(int level) {
        this.colInfos.setOutlineLevel(level, false);
    }

    public final MergeArea.MergeList mergeAreas;

    public PivotTable createBoundsRange() {
        return new PivotTable(this.book, this);
    }

    private ColorRef sheetTabColor = new ColorRef(0);
    private ArrayList pendingEdits;
    private AutoFilter autoFilterHolder;
    private com.selnotia.spreadsheet.StyleSheetLoader tableList;
    private boolean hidden2;
    private String password;
    public String displayName;
    public Integer minRow;

    public byte[] getSheetBytes(){
        return rawBytes;
    }

    public void setSheetBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public ColorRef getTabColor() {
        return sheetTabColor;
    }

    public void setTabColor(ColorRef color) {
        this.sheetTabColor = color;
    }

    public SheetOptions createSheetOptions() {
        return new SheetOptions();
    }

    public ArrayList getRangeList() {
        if (pendingEdits == null) {
            pendingEdits = new ArrayList();
        }
        return pendingEdits;
    }

    /** Whether the sheet has made its auto filter model yet. */
    boolean hasFilterModel() {
        return autoFilterHolder != null;
    }

    public AutoFilter getFilterModel() {
        if (autoFilterHolder == null) {
            autoFilterHolder = new AutoFilter(this);
        }
        return autoFilterHolder;
    }

    /**
     * Counts the number of note objects in this worksheet.
     * @return the number of note objects
     */
    public int countNotes(){
        int count = 0;
        for (int i = 0, n=getDrawingMain().getCount(); i < n; i++) {
            Shape object = getDrawingMain().getShape(i);
            if(object instanceof NoteShape && object.info.type==NoteShape.OBJECT_TYPE){
                count++;
            }
        }
        return count;
    }

    /**
     * Retrieves the note object at the specified index, counting from the last one.
     * @param index the index of note to retrieve
     * @return the note object at the specified index
     */
    public NoteShape getNoteAt(int index) {
        for (int i = getDrawingMain().getCount(); i > 0; i--) {
            Shape object = getDrawingMain().getShape(i - 1);
            if(object instanceof NoteShape && object.info.type==NoteShape.OBJECT_TYPE){
                 if (index-- <= 0) {
                     return (NoteShape) object;
                 }
            }
        }
        return null;
    }

    /**
     * Removes all Note objects from this worksheet.
     * @throws InvalidArgumentException
     */
    public void removeNotes() throws InvalidArgumentException {
        for (int i = getDrawingMain().getCount(); i > 0; i--) {
            Shape object = getDrawingMain().getShape(i - 1);
            if(object instanceof NoteShape && object.info.type==NoteShape.OBJECT_TYPE){
                getDrawingMain().removeShape(object);
            }
        }
    }

    public ArrayList<RangeArea> getRangeAreas() {
        if(rangeAreas==null){
            rangeAreas = new ArrayList<>();
        }
        return rangeAreas;
    }

    public Object getSheetVar(SheetVarType sheetVarType) {
        switch (sheetVarType) {
            case RANGEAREA:
                return this.getRangeAreas();
            default:
                break;
        }
        return null;
    }

    public com.selnotia.spreadsheet.StyleSheetLoader getTableList() {
        if (tableList==null){
            tableList = new com.selnotia.spreadsheet.StyleSheetLoader(this);
        }
        return tableList;
    }

    public void setHidden(boolean hidden) {
        this.hidden2 = hidden;
    }

    public boolean isHidden() {
        return hidden2;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public String getPassword(){
        return this.password;
    }

}

package com.selnotia.ss;
import com.selnotia.RangeArea;
import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;
import java.util.ArrayList;

public class WorksheetImpl extends com.selnotia.util.SharedBase implements Sheet
{
	// Tells the sheet's change listener when a fragment that still had entries gets updated.
	private class SheetFragmentTask extends RangeFragment.FragmentTask
	{
		@Override
		protected void update()
		{
			// Size is read before super.update() because the update can change it; a fragment that
			// was empty beforehand never notifies the listener.
			boolean hadEntries = size() > 0;
			super.update();
			if (hadEntries)
			{
				WorksheetImpl.this.changeListener.changed();
			}
		}
	}

	private byte[] rawBytes;

	private com.selnotia.geom.Region region = new com.selnotia.geom.Region(0);
	private ArrayList auxList;
	private SheetInfo sheetInfo;
	private ArrayList<RangeArea> rangeAreas;
	private RowHandler rowHandler;
	private ColumnHandler columnHandler;
	public RangeRef activeRange;
	public com.selnotia.util.Registry registry;
	public com.selnotia.util.Counter counter;
	public com.selnotia.geom.Rect formatTable;
	public com.selnotia.geom.Point tempPoint;
	RowRecord[] rowRecords;
	RowRecord[] colRecords;
	RowRecord[] cellRecords;
	RangeRef lastRange;
	boolean pendingUpdate;
	int[] rowOffsets;
	int[] colOffsets;
	int offsetCount;
	private CellCursor cursor;
	short[] styleIndexes;
	private RangeRef anchorRange;
	private RangeRef focusRange;
	private SelectionHandler selectionHandler;
	WorksheetImpl linkedSheet;
	int topRow;
	int leftCol;
	private int splitPos;
	int splitRow;
	int splitCol;
	public final Book book;
	int rowCount;
	int colCount;
	CellBuffer cellBuffer;
	int activeRow;
	int activeCol;
	int activeIndex;
	private final RangeUpdate drawingHost;
	int sheetIndex;
	public boolean selected;
	boolean hidden;
	int tabColor;
	boolean gridVisible;
	short defaultRowHeight;
	private int defaultColWidth;
	short zoomPercent;
	public short sheetType;
	String sheetName;
	String codeName;
	public HeaderInfo rowInfos;
	public HeaderInfo colInfos;
	public RowGroup.Settings groupSettings;
	private final CellCursor.Pool cursorPool;
	int pageNumber;
	public final RangeBlock.Listener changeListener;
	private com.selnotia.util.Holder dirtyMarkers;
	private com.selnotia.util.Holder styleHolder;
	private com.selnotia.util.ObjectArray mergedItems;
	private com.selnotia.util.ObjectArray linkItems;
	PageSetup pageSetup;
	private com.selnotia.util.Holder formatHolder;
	private final CellList cellList;
	AutoFilter autoFilter;
	public final com.selnotia.util.ObjectArray objectList;
	public final ShapeIndex hiddenRows;
	public final ShapeIndex hiddenCols;
	boolean loading;

	public static class CellTable extends com.selnotia.util.ObjectArray
	{
		public static class SheetCopier extends Shared.ElementCopier
		{
			@Override
			public void copyElements(Object[] src, Object[] dst, int len, com.selnotia.util.IndexMap map, int offset, com.selnotia.util.CopyInfo coli)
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
					// Skips the target when it is already the copy recorded for this source in
					// coli.
					if (target == source.getCopy(coli))
					{
						continue;
					}
					// Reuses an existing target of the same class and copies into it; any other
					// target is replaced by a fresh instance.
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
					// The sheet index always follows the sheet's position in the destination
					// array.
					target.sheetIndex = i;
				}
			}
		}

		private WorksheetImpl[] sheets;

		@Override
		public Mutable newInstance(com.selnotia.util.CopyInfo copyinfo)
		{
			return new CellTable();
		}

		void reindex(int[] indices)
		{
			WorksheetImpl[] dst = new WorksheetImpl[sheets.length];
			for (int ai = 0; ai < indices.length; ai++)
			{
				// The top bit of each entry is masked off, and the rest is the new slot for sheet
				// ai. For example, {2, 0, 1} moves sheet 0 to slot 2. Slots that no entry targets
				// end up null.
				int bi = indices[ai] & 0x7fffffff;
				dst[bi] = sheets[ai];
			}
			// Building into a separate array first keeps one move from overwriting a sheet that
			// has not moved yet.
			System.arraycopy(dst, 0, sheets, 0, sheets.length);
		}

		@Override
		protected void setElements(Object[] vi)
		{
			super.setElements(vi);
			sheets = (WorksheetImpl[]) (WorksheetImpl[]) vi;
		}

		public WorksheetImpl getSheet(int index)
		{
			return sheets[index];
		}

		public CellTable()
		{
			super(WorksheetImpl.class, new SheetCopier());
		}
	}

	public static class RangeValidator
	{
		protected boolean applyCopy(RangeFragment reference, RangeFragment.FragmentCursor ref) throws com.selnotia.util.SpreadsheetException
		{
			// A fragment is added only when the reference does not already cover its rows and
			// columns; the result is always true.
			if (!reference.contains(ref.getFirstRow(), ref.getFirstCol(), ref.getLastRow(), ref.getLastCol()))
			{
				reference.add(ref);
			}
			return true;
		}
	}

	public class SheetRef extends com.selnotia.util.SharedRef
	{
		public final WorksheetImpl getSheet()
		{
			return WorksheetImpl.this;
		}

		@Override
		public Mutable createInstance(com.selnotia.util.CopyInfo mi)
		{
			return ((WorksheetImpl) getSheet().newInstance(mi)).new SheetRef(this, mi);

		}

		@Override
		public void copyInto(Const copyFrom, com.selnotia.util.CopyInfo copyInto)
		{
			CopyContext ci = (CopyContext) copyInto;
			SheetRef sc = (SheetRef) copyFrom;
			// A fresh context between the two sheets is used, carrying over only the strict flag.
			CopyContext ci2 = new CopyContext(this.getSheet(), sc.getSheet());
			if (ci.isStrict())
				ci2.setStrict();
			this.getSheet().copy(((SheetRef) copyFrom).getSheet(), ci2);
		}

		@Override
		public int compare(Const absCompared)
		{
			// Only the same instance compares equal.
			return absCompared != this ? 1 : 0;
		}

		SheetRef()
		{
		}

		protected SheetRef(SheetRef absClone, com.selnotia.util.CopyInfo mi)
		{
			super(absClone, mi);
		}
	}

	// Holds one data holder per workbook area; slot 0 belongs to the sheet itself.
	private final class CellList extends com.selnotia.util.MutableBase
	{
		private final com.selnotia.util.ObjectArray items;

		private WorksheetImpl getOwner()
		{
			return WorksheetImpl.this;
		}

		@Override
		public Mutable newInstance(com.selnotia.util.CopyInfo mi)
		{
			return ((WorksheetImpl) WorksheetImpl.this.getCopy(mi)).new CellList();
		}

		@Override
		public void copy(Const data, com.selnotia.util.CopyInfo coli)
		{
			CellList data1 = (CellList) data;
			// Slot 0 is always copied from the source, whether or not the two sheets share a book.
			getRow(0).copy(data1.getRow(0), coli);
			if (data1.getOwner().book == book)
			{
				// Within one book, area indexes match, so holders are cloned slot for slot and
				// trailing slots past the source's size are cleared.
				for (int i = 1; i < data1.size(); i++)
				{
					DataHolder holder = data1.getRow(i);
					items.put(i, holder != null ? holder.clone(coli) : null);
				}
				for (int i = data1.size(); i < size(); i++)
				{
					items.set(i, null);
				}
			}
			else
			{
				// Across books, the source's holders do not apply, so layouts are rebuilt for each
				// area of this book, with null for missing areas.
				for (int i = 1; i < book.getAreaCount(); i++)
				{
					Area area = book.getArea(i);
					if (area == null)
					{
						items.put(i, null);
						continue;
					}
					createCellLayout(area);
				}
			}
		}

		DataHolder addRow(DataHolder h)
		{
			// A holder's slot is its area's index, so getRow(i) returns the holder for area i.
			items.put(h.getArea().getIndex(), h);
			return h;
		}

		DataHolder getRow(int i)
		{
			return (DataHolder) items.get(i);
		}

		DataHolder getFirstRow()
		{
			return getRow(0);
		}

		int size()
		{
			return items.size();
		}

		CellList()
		{
			items = new com.selnotia.util.ObjectArray(DataHolder.class);
			// Slot 0 holds the sheet's own holder, built on the book's selection.
			addRow(new DataHolder(WorksheetImpl.this, WorksheetImpl.this.book.selection));
		}
	}

	private class RangeUpdate extends com.selnotia.util.MutableBase implements com.selnotia.draw.DrawingHost
	{
		WorksheetImpl getWorksheet()
		{
			return WorksheetImpl.this;
		}

		public boolean hasCopy(com.selnotia.util.CopyInfo coli)
		{
			return WorksheetImpl.this.hasCopy(coli);
		}

		public SharedConst getCopy(com.selnotia.util.CopyInfo coli)
		{
			// When the sheet already has a copy in this context, that copy's model is returned, so
			// every shape copied with the sheet shares one host.
			return WorksheetImpl.this.hasCopy(coli) ? ((WorksheetImpl) WorksheetImpl.this.getCopy(coli)).getModel() : (RangeUpdate) clone(coli);
		}

		public void applyShared(SharedConst data, com.selnotia.util.CopyInfo coli)
		{
			WorksheetImpl.this.applyShared(((RangeUpdate) data).getWorksheet(), coli);
		}

		@Override
		public Mutable newInstance(com.selnotia.util.CopyInfo mi)
		{
			WorksheetImpl sheet = (WorksheetImpl) WorksheetImpl.this.newInstance(CopyContext.create(mi, (StyleRef) dirtyMarkers.get()));
			return sheet.getModel();
		}

		@Override
		public void copy(Const absData, com.selnotia.util.CopyInfo mi)
		{
			super.copy(absData, mi);
			RangeUpdate data1 = (RangeUpdate) absData;
			WorksheetImpl sheet = data1.getWorksheet();
			hiddenRows.copyFrom(sheet.hiddenRows, mi);
			hiddenCols.copyFrom(sheet.hiddenCols, mi);
			objectList.copyAll(sheet.objectList, mi);
			// Carrying the id counter over keeps ids assigned after the copy above the copied
			// shapes' ids.
			pageNumber = sheet.pageNumber;
		}

		public void checkEditable() throws com.selnotia.util.SpreadsheetException
		{
			if (!isAllowed(1))
				throw new com.selnotia.util.SpreadsheetException("SheetIsProtected");
		}

		public void checkEdit(com.selnotia.draw.Shape shape, short setting) throws com.selnotia.util.SpreadsheetException
		{
			boolean allowed = false;
			// Only settings 0 and 5 can pass; any other setting always throws.
			switch (setting)
			{
				case 0:
				{
					ShapeInfo info = shape.info;
					// A read-only shape is never editable; a locked one only when isAllowed(1)
					// holds.
					if (!info.readOnly)
					{
						allowed = isAllowed(1) || !info.locked;
					}
					break;
				}
				case 5:
					// Without options, setting 5 is denied.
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
				throw new com.selnotia.util.SpreadsheetException("SheetIsProtected");
			}
		}

		public void checkShape(com.selnotia.draw.Shape shape) throws com.selnotia.util.SpreadsheetException
		{
		}

		public com.selnotia.draw.DrawingPart createPart(com.selnotia.draw.ShapeKind config, int option, com.selnotia.util.Attributes entry)
		{
			return new StyleRef(this, config, option, entry);
		}

		public com.selnotia.draw.Anchor updateAnchor(com.selnotia.draw.Anchor model, com.selnotia.draw.AnchorInfo config)
		{
			if (model == null)
			{
				return new SheetAnchor((SheetAnchorInfo) config, WorksheetImpl.this);
			}
			((SheetAnchor) model).reset((SheetAnchorInfo) config, WorksheetImpl.this);
			return model;
		}

		public com.selnotia.draw.AnchorInfo createAnchorInfo(com.selnotia.draw.Anchor handle)
		{
			return new SheetAnchorInfo((SheetAnchor) handle, WorksheetImpl.this);
		}

		public void getBounds(com.selnotia.draw.Anchor ref, com.selnotia.geom.Rect rect)
		{
			SheetAnchor anchor = (SheetAnchor) ref;
			rect.top = rowInfos.getOffset(anchor.getRow1(), anchor.row1Offset);
			rect.bottom = rowInfos.getOffset(anchor.getRow2(), anchor.row2Offset);
			rect.left = colInfos.getOffset(anchor.getCol1(), anchor.col1Offset);
			rect.right = colInfos.getOffset(anchor.getCol2(), anchor.col2Offset);
		}

		// Same as getBounds, converted from twips to EMUs.
		public void getBoundsEmu(com.selnotia.draw.Anchor ref, com.selnotia.geom.Rect rect)
		{
			SheetAnchor anchor = (SheetAnchor) ref;
			// 635 EMUs per twip, since 1440 twips and 914400 EMUs both make one inch. Multiplying
			// by a long keeps large offsets from overflowing int.
			rect.top = rowInfos.getTwips(anchor.getRow1(), anchor.row1Offset) * 635L;
			rect.bottom = rowInfos.getTwips(anchor.getRow2(), anchor.row2Offset) * 635L;
			rect.left = colInfos.getTwips(anchor.getCol1(), anchor.col1Offset) * 635L;
			rect.right = colInfos.getTwips(anchor.getCol2(), anchor.col2Offset) * 635L;
		}

		public void getSize(com.selnotia.draw.Anchor ref, com.selnotia.geom.Size v)
		{
			// formatTable is shared scratch space and is overwritten by each size or bounds call.
			getBounds(ref, formatTable);
			v.width = formatTable.getWidth();
			v.height = formatTable.getHeight();
		}

		public void getSizeEmu(com.selnotia.draw.Anchor ref, com.selnotia.geom.Size v)
		{
			getBoundsEmu(ref, formatTable);
			v.width = formatTable.getWidth();
			v.height = formatTable.getHeight();
		}

		public void setBounds(com.selnotia.draw.Anchor ref, com.selnotia.geom.Rect rect)
		{
			SheetAnchor anchor = (SheetAnchor) ref;
			WorksheetImpl.this.setAnchor(anchor, rect.left, rect.top, rect.right, rect.bottom);
		}

		public void setBoundsEmu(com.selnotia.draw.Anchor ref, com.selnotia.geom.Rect rect)
		{
			SheetAnchor anchor = (SheetAnchor) ref;
			WorksheetImpl.this.setAnchorEmu(anchor, rect.left, rect.top, rect.right, rect.bottom);
		}

		public void setSize(com.selnotia.draw.Anchor ref, long width, long height)
		{
			getBounds(ref, formatTable);
			// Keeps the top-left corner and moves only the right and bottom edges. For example,
			// left 100 with width 50 gives right 150.
			formatTable.right = formatTable.left + width;
			formatTable.bottom = formatTable.top + height;
			setBounds(ref, formatTable);
		}

		public void setSizeEmu(com.selnotia.draw.Anchor ref, long width, long height)
		{
			getBoundsEmu(ref, formatTable);
			formatTable.right = formatTable.left + width;
			formatTable.bottom = formatTable.top + height;
			setBoundsEmu(ref, formatTable);
		}

		public void assignId(com.selnotia.draw.Shape shape)
		{
			ShapeInfo info = shape.info;
			if (info == null)
			{
				shape.info = info = new ShapeInfo(shape);
			}
			// Ids count up from pageNumber, so the first id is pageNumber + 1.
			info.id = ++pageNumber;
		}

		public void register(com.selnotia.draw.Shape shape)
		{
			// Only shapes owned by dirtyMarkers.get() are tracked; others are ignored.
			if (shape.owner == dirtyMarkers.get())
			{
				ShapeInfo info = shape.info;
				// objectList is indexed by shape id, so it grows to id + 1 before the store.
				objectList.ensureSize(info.id + 1);
				objectList.set(info.id, shape);
				// Raising pageNumber to the highest registered id stops assignId from handing out
				// an id already in use.
				if (info.id > pageNumber)
					pageNumber = info.id;
				if (shape.isIndexed())
				{
					hiddenRows.add((com.selnotia.geom.SpatialIndex.Entry) info.getIndexEntry());
				}
			}
		}

		public void unregister(com.selnotia.draw.Shape shape)
		{
			if (shape.owner == dirtyMarkers.get())
			{
				ShapeInfo info = shape.info;
				objectList.set(info.id, null);
				if (shape.isIndexed())
				{
					hiddenRows.remove(info.getIndexEntry());
				}
			}
		}

		public void removeFromIndex(com.selnotia.draw.Shape shape)
		{
			if (shape.isIndexed() && shape.owner == dirtyMarkers.get())
			{
				ShapeInfo info = shape.info;
				if (info != null)
					hiddenRows.remove(info.getIndexEntry());
			}
		}

		public void addToIndex(com.selnotia.draw.Shape shape)
		{
			if (shape.isIndexed() && shape.owner == dirtyMarkers.get())
			{
				ShapeInfo info = shape.info;
				if (info != null)
					hiddenRows.add((com.selnotia.geom.SpatialIndex.Entry) info.getIndexEntry());
			}
		}

		public void refresh()
		{
			refreshLayout();
		}

		public ShapeOptions createOptions()
		{
			ShapeOptions options = new ShapeOptions();
			options.setBook(book);
			return options;
		}

		public com.selnotia.draw.DrawingLayer createLayer(com.selnotia.draw.ShapeKind config)
		{
			return new SheetDrawingLayer(WorksheetImpl.this, config);
		}
	}

}

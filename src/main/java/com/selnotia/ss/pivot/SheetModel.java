/*
 * Keeps a pivot cache: a table of fields, each holding the items of one source column. It also
 * keeps calculated fields as formula operations in definedNames and calculated items as command
 * chains in cellChains, all bound to a book range or a cache source. Records are loaded in three
 * steps: setCellNames lays out the record fields and the cells list, the setCellX methods add one
 * value per column through that list, and refresh prunes, regroups and compacts items, then
 * notifies listeners. defineName adds calculated fields and rejects circular references, and
 * FormulaHolder builds calculated items. Listeners get shared, preallocated event objects through
 * SheetEventMulticaster.
 */
package com.selnotia.ss.pivot;

import com.selnotia.meta.ExtraInfo;
import com.selnotia.ss.BookSource;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.DataSource;
import com.selnotia.ss.FormulaFactory;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.SheetHost;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.pivot.PivotField2.FieldList;
import com.selnotia.ss.pivot.PivotOp.OpEntry;
import com.selnotia.ss.pivot.PivotOp.OpItem;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.CopyableModel;
import com.selnotia.util.NumFormat;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.ConstBase;
import com.selnotia.util.ConstComparison;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyContext;
import com.selnotia.util.DateFields;
import com.selnotia.util.EventMulticaster;
import com.selnotia.util.TextCollator;
import com.selnotia.util.DateUtil;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Several cache options are kept in generic flags: isSaveData reads autoCalc, isRefreshOnLoad
 * reads locked, and the record count is kept in revision.
 */
public class SheetModel extends CopyableModel implements SheetHost, PivotOwner, ConstComparison, PivotModel {
	/**
	 * Reused by setCellNumber for every date conversion instead of allocating one per value.
	 */
	private DateFields dateParts;

	/**
	 * SheetEvent is an abstract event class for sheet events.
	 */
	protected abstract static class SheetEvent extends EventObject {
		/**
		 * The field that cell events pass to their listeners through getCell; sheet events ignore
		 * it.
		 */
		private PivotField2 owner;

		/**
		 * Returns the sheet model that fired the event.
		 * @return the sheet model that fired the event.
		 */
		public SheetModel getSheet() {
			// The source given to the constructor is always the owning SheetModel, so the cast
			// holds.
			return (SheetModel) getSource();
		}

		protected abstract void fire(SheetListener owner);

		protected PivotField2 getCell() {
			return owner;
		}

		SheetEvent(SheetModel sheet) {
			super(sheet);
		}
	}

	public static class SheetEventMulticaster extends EventMulticaster {
		/**
		 * Lets each event object pick the SheetListener method to call, so the multicaster needs
		 * no switch on the event kind; it only accepts SheetEvent instances.
		 */
		@Override
		protected void dispatchEvent(EventListener obj, EventObject e) {
			((SheetEvent) e).fire((SheetListener) obj);
		}

		public SheetEventMulticaster() {
			// Registers SheetListener as the type this multicaster dispatches to.
			super(SheetListener.class);
		}
	}

	/**
	 * SheetListener is the listener interface for sheet events.
	 * 表格监听器
	 */
	public interface SheetListener extends EventListener {
		public void onSheetAdded(SheetModel sheet);

		public void onSheetRemoved(SheetModel sheet);

		public void onCleared();

		public void onCellAdded(PivotField2 cell);

		public void onCellRemoved(PivotField2 cell);

		public void onCellChanged(PivotField2 cell);
	}

	private TextCollator cachedFormatter;
	/**
	 * Fields in the column order of the records being loaded: setCellNames builds it, the setCellX
	 * methods index it, and refresh empties it at the end.
	 */
	private final FieldList cells = new FieldList();

	/**
	 * Set by markRecalc and cleared, together with the chains, by clearRecalc.
	 */
	private boolean recalcPending;
	private boolean autoCalc;
	private boolean locked;
	private boolean hidden;
	private boolean printable;
	private boolean selectable;
	private boolean editable;
	private boolean stale;
	/**
	 * Every field of the cache: after setCellNames the record fields sit at positions 0 to limit -
	 * 1, followed by grouped and calculated ones.
	 */
	private final FieldList cellTable;
	/**
	 * Calculated items; each chain's payload is an OpEntry that recalcAll applies.
	 */
	private final CellChains cellChains;
	/**
	 * Formula operations of calculated fields, each attached to the CalculatedField that owns it.
	 */
	private final PivotOp.OpList definedNames;
	/**
	 * 0 for a book range source, 3 for a cache source; setSource keeps it in step with the source.
	 */
	private short sourceType;
	/**
	 * Holds the record count: setRecordCount writes it, setCellNames resets it to 0 and checkFresh
	 * compares it with the source's count.
	 */
	private int revision;
	private int nameCount;
	/**
	 * Number of record columns laid out by the last setCellNames.
	 */
	private int limit;
	private CharBuffer userName;
	/**
	 * The refreshed date as a serial number; initialize stamps it with the current time.
	 */
	private double scale;
	/**
	 * The source again, typed, when it is a CacheSource; setSource and releaseRef reset it
	 * whenever they replace the source.
	 */
	private CacheSource sharedFormula;
	private final com.selnotia.ss.Workbook book;
	private DataSource source;

	/**
	 * Each event kind is a single preallocated object that is reused for every fire.
	 */
	private SheetEvent sheetAddedEvent = new SheetEvent(this) {
		@Override
		protected void fire(SheetListener owner) {
			owner.onSheetAdded(getSheet());
		}
	};
	private SheetEvent sheetRemovedEvent = new SheetEvent(this) {
		@Override
		protected void fire(SheetListener owner) {
			owner.onSheetRemoved(getSheet());
		}
	};
	private SheetEvent clearedEvent = new SheetEvent(this) {
		@Override
		protected void fire(SheetListener owner) {
			owner.onCleared();
		}
	};
	private SheetEvent cellAddedEvent = new SheetEvent(this) {
		@Override
		protected void fire(SheetListener owner) {
			owner.onCellAdded(getCell());
		}
	};
	private SheetEvent cellRemovedEvent = new SheetEvent(this) {
		@Override
		protected void fire(SheetListener owner) {
			owner.onCellRemoved(getCell());
		}
	};
	private SheetEvent cellChangedEvent = new SheetEvent(this) {
		@Override
		protected void fire(SheetListener owner) {
			owner.onCellChanged(getCell());
		}
	};
	private final SheetEventMulticaster listeners = new SheetEventMulticaster();

	/**
	 * Creates only empty containers; copyFrom fills them and the scalar state afterwards, and the
	 * book is mapped through the copy context so a copy refers to the copied workbook.
	 */
	protected SheetModel(SheetModel orig, CopyContext info) {
		super(orig, info);
		cellTable = new FieldList();
		cellChains = new CellChains();
		definedNames = new PivotOp.OpList();
		book = (Workbook) CopyHelper.resolve(orig.book, info);
	}

	/**
	 * A new cache starts with autoCalc and editable on and the other flags off.
	 */
	public SheetModel(Workbook workbook) {
		cellTable = new FieldList();
		cellChains = new CellChains();
		definedNames = new PivotOp.OpList();
		book = workbook;
		autoCalc = true;
		locked = false;
		hidden = false;
		printable = false;
		selectable = false;
		editable = true;
	}

	public SheetModel(Workbook workbook, BookSource source) {
		this(workbook);
		// Sets the type directly instead of going through setSource, so sharedFormula stays null.
		sourceType = (short) 0;
		this.source = source;
	}

	@Override
	public Mutable copy(CopyContext info) {
		return new SheetModel(this, info);
	}

	@Override
	protected void copyFrom(Const c, CopyContext info, CopyContext ctx) {
		SheetModel other = (SheetModel) c;
		// The book is copied as a reference and the rest by value; the source is copied last,
		// after super.copyFrom, through the source copier.
		ctx.getRefCopier().copyRef(other.book, book, info);
		CopyContext.Copier cop = ctx.getValueCopier();
		cop.copyList(other.listeners, listeners, info);
		autoCalc = cop.copy(other.autoCalc, autoCalc, info);
		locked = cop.copy(other.locked, locked, info);
		hidden = cop.copy(other.hidden, hidden, info);
		printable = cop.copy(other.printable, printable, info);
		selectable = cop.copy(other.selectable, selectable, info);
		editable = cop.copy(other.editable, editable, info);
		stale = cop.copy(other.stale, stale, info);
		sourceType = cop.copy(other.sourceType, sourceType, info);
		revision = cop.copy(other.revision, revision, info);
		nameCount = cop.copy(other.nameCount, nameCount, info);
		limit = cop.copy(other.limit, limit, info);
		// A new buffer is made so the two models do not share one mutable name.
		userName = other.userName != null ? new CharBuffer(other.userName) : null;
		scale = cop.copy(other.scale, scale, info);
		createdVersion = cop.copy(other.createdVersion, createdVersion, info);
		refreshedVersion = cop.copy(other.refreshedVersion, refreshedVersion, info);
		minRefreshableVersion = cop.copy(other.minRefreshableVersion, minRefreshableVersion, info);
		cop.copy(other.definedNames, definedNames, info);
		cop.copy(other.cellTable, cellTable, info);
		cop.copyList(other.cellChains, cellChains, info);
		sharedFormula = (CacheSource) cop.copy(other.sharedFormula, sharedFormula, info);
		super.copyFrom(c, info, ctx);
		source = (DataSource) ctx.getSourceCopier().copySource(other.source, source, info);
	}

	@Override
	public int compare(Const c, CopyContext info) {
		SheetModel other = (SheetModel) c;
		// Returns 0 only when all scalar state, the user name and the field table match and the
		// sources agree; any difference gives 1, so the result is an equality test, not an
		// ordering.
		if (this.scale == other.scale && this.revision == other.revision && this.stale == other.stale && this.nameCount == other.nameCount && this.limit == other.limit
				&& this.sourceType == other.sourceType && (this.userName != null ? this.userName.compareWith(getCalcContext(), other.userName, true) == 0
						: other.userName == null) && this.autoCalc == other.autoCalc && this.locked == other.locked && this.hidden == other.hidden
				&& this.printable == other.printable && this.selectable == other.selectable && this.editable == other.editable && this.cellTable.equals(other.cellTable)) {
			// A book source matches when isSameSource says so, and a cache source leaves the
			// answer to its own compare; any other source type never compares equal.
			switch (this.sourceType) {
				case 0 :
					if (((BookSource) this.source).isSameSource((BookSource) other.source)) {
						return 0;
					}
					break;
				case 3 :
					return ((CacheSource) this.source).compare((CacheSource) other.source, info);
				default :
					break;
			}
		}
		return 1;
	}

	/**
	 * Drops the source and its typed CacheSource alias together, and does nothing when no source
	 * is set.
	 */
	protected void releaseRef() {
		if (source != null) {
			source = null;
			sharedFormula = null;
		}
	}

	protected boolean hasListeners() {
		return listeners.size() > 0;
	}

	/**
	 * Source types other than 0 and 3 have no mode and give null.
	 */
	protected SourceKind.Mode getSourceKind() {
		switch (sourceType) {
			case 0 :
				return SourceKind.Mode.BOOK;
			case 3 :
				return SourceKind.Mode.CACHE;
		}
		return null;
	}

	protected final boolean isFresh() {
		return !stale;
	}

	protected final boolean isAutoCalc() {
		return autoCalc;
	}

	protected final boolean isLocked() {
		return locked;
	}

	protected final boolean isHidden() {
		return hidden;
	}

	protected final boolean isPrintable() {
		return printable;
	}

	protected final boolean isSelectable() {
		return selectable;
	}

	protected final boolean isEditable() {
		return editable;
	}

	protected final CellChains getCellChains() {
		return cellChains;
	}

	protected final void markRecalc() {
		recalcPending = true;
	}

	/**
	 * refresh calls this before firing sheetAddedEvent, so listeners then see an empty chain list.
	 */
	private void clearRecalc() {
		cellChains.clear();
		recalcPending = false;
	}

	protected final void setAutoCalc(boolean autoCalc) {
		this.autoCalc = autoCalc;
	}

	protected final void setLocked(boolean locked) {
		this.locked = locked;
	}

	protected final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	protected final void setPrintable(boolean printable) {
		this.printable = printable;
	}

	protected final void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	protected final void setEditable(boolean editable) {
		this.editable = editable;
	}

	protected final void setRevision(int revision) {
		this.revision = revision;
	}

	protected final void setNameCount(int nameCount) {
		this.nameCount = nameCount;
	}

	protected final void setLimit(int limit) {
		this.limit = limit;
	}

	protected final void setUserNameValue(CharBuffer userName) {
		this.userName = userName;
	}

	protected final void setScaleValue(double scaleValue) {
		this.scale = scaleValue;
	}

	public final void setSourceType(short sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * index is a position in the field table, not in cells.
	 */
	protected void removeRange(int index) {
		cellTable.removeAt(index);
	}

	protected DataSource getSource() {
		return source;
	}

	/**
	 * sharedFormula is reset first, so it is set only when v is a CacheSource; for a source of any
	 * other kind, sourceType keeps its old value.
	 */
	public void setSource(DataSource v) {
		this.source = v;
		sharedFormula = null;
		if (v instanceof BookSource) {
			setSourceType((short) 0);
		} else if (v instanceof CacheSource) {
			sharedFormula = (CacheSource) v;
			setSourceType((short) 3);
			((CacheSource) v).bindSheet(this);
		}
	}

	protected final Workbook getBook() {
		return book;
	}

	protected final com.selnotia.util.Workbook getCalcContext() {
		return getBook().getContext();
	}

	protected int getRevision() {
		return revision;
	}

	/**
	 * The record count is stored in revision.
	 */
	protected int getRecordCount() {
		return getRevision();
	}

	/** the number of fields: those holding records come first, then grouped and calculated ones */
	protected int getRowCount() {
		return getCellCount();
	}

	protected int getFieldCount() {
		return getCellCount();
	}

	protected PivotField2 getRow(int index) {
		return getCell(index);
	}

	/** the number of fields holding records of the source, neither grouped from another field nor calculated */
	protected int getHeaderCount() {
		// A field is counted unless it is a FormulaField or is grouped from a base field; for
		// example, fields Date, Region, a month group based on Date and a formula field Profit
		// give 2.
		int count = 0;
		for (int i = 0; i < getCellCount(); i++) {
			PivotField2 field = getCell(i);
			if (!(field instanceof FormulaField) && !(field.hasGroup() && field.getGroup().getBaseField() != null))
				count++;
		}
		return count;
	}

	protected int getCellCount() {
		return cellTable.size();
	}

	protected int getLimit() {
		return limit;
	}

	protected int getChainCount() {
		return cellChains.size();
	}

	protected PivotCommand getChain(int index) {
		return cellChains.get(index);
	}

	protected void addChain(PivotCommand chain) {
		cellChains.add(chain);
	}

	/** the number of calculated items */
	protected int getDataFieldCount() {
		return getChainCount();
	}

	/**
	 * The area of calculated item <code>index</code>: a selection the cache owns, holding the item's
	 * index, its formula and, as its conditions, the items of each field the item spans.
	 */
	protected PivotSelection getDataField(int index) {
		// A new selection is built on each call: every level of the chain becomes one
		// ItemCondition carrying that level's type and items, and the chain's payload becomes the
		// selection's extra data.
		PivotCommand item = getChain(index);
		PivotSelection area = PivotSelection.createRowSelection(this);
		area.setIndex(index);
		area.setExtra(item.getPayload());
		for (int i = 0; i < item.size(); i++) {
			PivotAction level = item.getAt(i);
			ItemCondition condition = new ItemCondition(area, (PivotField2) level.getField(), false);
			condition.setType(level.getType());
			for (int k = 0; k < level.getItemCount(); k++)
				condition.addItem(level.getItemAt(k));
			area.addSelection(condition);
		}
		return area;
	}

	protected int getDefinedNameCount() {
		return definedNames.size();
	}

	/** the number of formula operations of the cache: its calculated fields and items */
	public int getCount() {
		return getDefinedNameCount();
	}

	/** the number of fields of the cache */
	public int size() {
		return getCellCount();
	}

	public PivotField2 getField(int index) {
		return getCell(index);
	}

	/** the number of calculated fields: the formulas defined on the cache */
	public int getFormulaCount() {
		return getDefinedNameCount();
	}

	/** the number of fields holding values of their own, not calculated by a formula */
	public int getValueFieldCount() {
		// Null entries in the table are skipped and not counted.
		int n = 0;
		for (int i = 0; i < getCellCount(); i++)
			if (getCell(i) != null && !getCell(i).isFormula())
				n++;
		return n;
	}

	/** finds the calculated items of the cache that selections on <code>table</code> name */
	public SelectionCache.Resolver getResolver(PivotTable table) {
		// A fresh SelectionCache is built on every call.
		return new SelectionCache(this).getResolver(table);
	}

	protected OpItem getDefinedName(int index) {
		return (OpItem) definedNames.get(index);
	}

	protected void setDefinedName(OpItem op, int index) {
		// An index equal to the count appends op. A smaller index attaches op to the calculated
		// field that owns the operation now at that position.
		if (index == getDefinedNameCount()) {
			definedNames.add(op);
		} else {
			PivotField2 holder = ((OpItem) definedNames.get(index)).getOwner();
			op.setOwner(holder);
			((CalculatedField) holder).attachOp((OpItem) op);
		}
	}

	/** whether the records are saved with the file */
	protected boolean isSaveData() {
		// Kept in the autoCalc flag.
		return isAutoCalc();
	}

	/** whether the cache is marked out of date */
	protected boolean isInvalid() {
		return !isFresh();
	}

	/** whether the cache is read again from its source when the file is opened, so that its records are not saved */
	protected boolean isRefreshOnLoad() {
		// Kept in the locked flag.
		return isLocked();
	}

	/** whether the cache is kept small in memory */
	protected boolean isOptimizeMemory() {
		// Kept in the hidden flag.
		return isHidden();
	}

	/** whether the source is queried in the background */
	protected boolean isBackgroundQuery() {
		// Kept in the selectable flag.
		return isSelectable();
	}

	/** whether the cache can be refreshed: it has a source to read again */
	protected boolean isRefreshEnabled() {
		return getSource() != null;
	}

	/** the kind of source: 0 a range of the book, 1 external data, 2 a consolidation, 3 scenarios */
	protected short getSourceType() {
		return getSourceTypeValue();
	}

	/** the name of the user who refreshed the cache last */
	protected CharBuffer getRefreshedBy() {
		// Returns a copy of the current system user name, since getUserNameValue rewrites the
		// buffer from user.name before it is read.
		return new CharBuffer(getUserNameValue());
	}

	protected short getSourceTypeValue() {
		return sourceType;
	}

	protected double getScale() {
		return scale;
	}

	protected String getUserNameText() {
		if (userName == null) {
			userName = new CharBuffer();
		}
		// Every call overwrites userName with the user.name system property, replacing any value
		// stored by setUserName.
		userName.setText(System.getProperty("user.name"));
		return userName.toString();
	}

	protected final TextCollator getFormatter() {
		// Created on first use and then reused; it is built from the book's calculation context.
		if (cachedFormatter == null) {
			cachedFormatter = new TextCollator(getCalcContext());
		}
		return cachedFormatter;
	}

	protected PivotField2 getCell(int index) {
		return (PivotField2) cellTable.getAt(index);
	}

	protected PivotField2 newCell(boolean isHolder) {
		// A holder field is a CalculatedField; the table is compacted after each add.
		PivotField2 cell = isHolder ? new CalculatedField(this) : new PivotField2(this);
		cellTable.add(cell);
		cellTable.compact();
		return cell;
	}

	protected PivotField2 newNamedCell(CharBuffer name) {
		PivotField2 cell = new PivotField2(this, name);
		// The legacy index is the position the field takes at the end of the table, set before the
		// field is added.
		cell.setLegacyNewIndex(cellTable.size());
		cellTable.add(cell);
		return cell;
	}

	protected void removeCell(PivotField2 cell) {
		cellTable.remove(cell);
		cellTable.compact();
	}

	public EventMulticaster getListeners() {
		return listeners;
	}

	/**
	 * Calls onSheetAdded on this one listener directly, without going through the multicaster.
	 */
	protected void fireEvent(SheetListener listener) {
		sheetAddedEvent.fire(listener);
	}

	protected void prepareAll() {
		for (int i = 0; i < cellTable.size(); i++) {
			final PivotField2 cell = cellTable.itemAt(i);
			cell.finishGroup();
		}
	}

	protected void recalcAll() {
		// Field layouts are finalized and every formula operation is reset before the chains are
		// resolved; only then is each chain's OpEntry applied.
		for (int i = 0; i < cellTable.size(); i++) {
			final PivotField2 cur = cellTable.itemAt(i);
			cur.finalizeLayout();
		}
		for (int i = 0; i < getDefinedNameCount(); i++) {
			final OpItem n = getDefinedName(i);
			n.reset();
		}
		cellChains.resolveAll();
		// apply the entry of every chain, last chain first
		int k = getChainCount();
		while (k-- > 0) {
			final PivotCommand chain = (PivotCommand) cellChains.get(k);
			OpEntry e = (OpEntry) chain.getPayload();
			e.apply(this);
		}
	}

	protected void finalizeAll() {
		// After the table itself is compacted, each field's items are compacted from the last
		// field to the first.
		cellTable.compact();
		for (int i = getCellCount(); --i >= 0;) {
			PivotField2 cell = cellTable.itemAt(i);
			cell.compactItems();
		}
	}

	public void markUsed(boolean storage, boolean format, boolean jspSingle, boolean jspCollect, short useCount) throws InterruptedException {
		// Only a book source is marked used here; each calculated item's entry marks its own
		// source.
		if (source != null) {
			if (getSourceTypeValue() == 0) {
				((BookSource) source).setUsed();
			}
		}
		for (int i = 0; i < cellChains.size(); i++) {
			OpEntry e = (OpEntry) cellChains.get(i).getPayload();
			if (e != null && e.getSource() != null) {
				e.getSource().setUsed();
			}
		}
		definedNames.compact();
	}

	protected void initialize() throws InvalidArgumentException {
		// Needs a source to be set. The refreshed date becomes the current time as a serial
		// number, and refreshedVersion goes back to 3.
		source.bind(this);
		scale = DateUtil.toSerial(java.util.Calendar.getInstance());
		refreshedVersion = 3;
	}

	/**
	 * Matches each name to a reusable field, or makes a new one, and places it at position i, so
	 * cells and the first names.length table positions follow the column order. It clears stale,
	 * sets limit to names.length and resets the record count to 0. formats may be null; otherwise
	 * it needs one entry per name.
	 */
	public void setCellNames(CharBuffer[] names, NumFormat[] formats) {
		CharBuffer tmp;
		this.stale = false;
		PivotField2 element;
		getCalcContext();
		cellTable.clear();
		cells.clear();
		for (int i = 0; i < names.length; i++) {
			tmp = names[i];
			int aliasId = 0;
			// Repeats until element is set: the first pass tries the name as given, and later
			// passes append aliasId starting at 2, so columns A, B, A become A, B, A2.
			do {
				// a name already taken gets a numeric suffix
				if (aliasId++ > 0) {
					tmp = new CharBuffer(names[i]);
					tmp.appendNumber(aliasId);
				}
				int pos = cellTable.findNext(tmp, i - 1);
				element = pos >= 0 ? (PivotField2) cellTable.itemAt(pos) : null;
				// A found field is reused only when it has no group or a plain one and is not
				// blank. Otherwise a new field is made, unless an earlier column already took the
				// name; then element stays null and the next pass tries a suffix.
				if (element == null || element.hasGroup() && !element.getGroup().isPlain() || element.isBlank()) {
					int j = 0;
					for (; j < i && tmp.compareWith(getCalcContext(), getCell(j).getName(), true) != 0; j++) {
					}
					if (j < i) {
						element = null;
					} else {
						element = newNamedCell(tmp);
						element.setUsedIndexFlag();
						// newNamedCell appended the field at the end, so it is moved to position i
						// when it is not already there.
						if (cellTable.size() - 1 != i) {
							cellTable.removeItems(cellTable.size() - 1, 1);
							cellTable.insertAt(element, i);
						}
					}
				} else {
					// A reused field is moved to position i, then flagged as used and told to
					// propagate its index.
					if (i != pos) {
						cellTable.removeItems(pos, 1);
						cellTable.insertAt(element, i);
					}
					element.setUsedIndexFlag();
					element.propagateIndex();
				}
			} while (element == null);
			cells.add(element);
			// Items and cache are cleared so the setCellX calls that follow fill the field from
			// scratch.
			element.clearItems();
			element.clearCache();
			if (formats != null) element.setFormat(formats[i]);
		}
		// Blank fields get the used flag as well.
		for (int i = 0; i < cellTable.size(); i++) {
			PivotField2 cell = getCell(i);
			if (cell.isBlank()) {
				cell.setUsedIndexFlag();
			}
		}
		// A recalculation is marked only when truncate changes the table size.
		int lim = cellTable.size();
		cellTable.truncate(0);
		if (cellTable.size() != lim) {
			markRecalc();
		}
		cellTable.compact();
		setLimit(names.length);
		revision = 0;
	}

	public void setRowIndex(int rowIndex) {
		throw new UnsupportedOperationException();
	}

	public void onNameChange(CharBuffer v) {
	}

	/**
	 * Adds one to the record count kept in revision.
	 */
	public void incrementRevision() {
		this.revision++;
	}

	/**
	 * Prunes unused items from auto fields, or from all fields when force is set, and suspends
	 * groups. It then fires sheetRemovedEvent and cleans fields that are still not limited,
	 * resumes and rebuilds groups, clears unused flags on the record fields, compacts items, drops
	 * the chains and fires sheetAddedEvent. Run it after the setCellX calls, since it empties
	 * cells at the end.
	 */
	public void refresh(boolean force) {
		try {
			int len = cellTable.size();
			int i;
			for (i = 0; i < len; i++) {
				PivotField2 holder = cellTable.itemAt(i);
				if (force || holder.isAuto()) {
					holder.pruneUnused();
				}
			}
			for (i = len; --i >= 0;) {
				PivotField2 holder = cellTable.itemAt(i);
				holder.suspendGroup();
			}
			recalcFormulas();
			int sz = cellTable.size();
			for (i = 0; i < sz; i++) {
				PivotField2 holder = cellTable.itemAt(i);
				holder.resumeGroup();
			}
			for (i = 0; i < sz; i++) {
				PivotField2 holder = cellTable.itemAt(i);
				holder.rebuildGroup();
			}
			// Only the first limit fields, the record columns, have their unused flags cleared.
			for (i = 0; i < getLimit(); i++) {
				PivotField2 holder = cellTable.itemAt(i);
				holder.clearUnusedFlags();
			}
			for (i = 0; i < sz; i++) {
				PivotField2 holder = cellTable.itemAt(i);
				holder.compactItems();
			}
			clearRecalc();
			listeners.fire(sheetAddedEvent);
			// From the last field to the first, fields with a flagged item are reset and
			// refreshed, and every field's caches are reset.
			for (i = sz; --i >= 0;) {
				PivotField2 holder = cellTable.itemAt(i);
				if (holder.hasFlaggedItem()) {
					holder.resetAndRefresh();
				}
				holder.resetCaches();
			}
			cells.clear();
		} catch (InvalidArgumentException e) {
			// Checked errors from the passes above come out as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/** Reads the records again from the source when the cache no longer matches it. */
	public void loadRecords() throws InvalidArgumentException {
		// Nothing is read when the cache is fresh or has no source.
		if (!isFresh() && source != null)
			SourceReader.reload(this);
	}

	private void clearUsedFlags() {
		int len = cellTable.size();
		for (int i = 0; i < len; i++) {
			PivotField2 holder = cellTable.itemAt(i);
			holder.setLimited(false);
			holder.setGrouped(false);
		}
	}

	private void recalcFormulas() throws InvalidArgumentException {
		int i;
		// Limited and grouped flags are cleared before listeners get sheetRemovedEvent; after
		// that, only fields that are still not limited are cleaned.
		clearUsedFlags();
		listeners.fire(sheetRemovedEvent);
		int len = cellTable.size();
		for (i = 0; i < len; i++) {
			PivotField2 holder = cellTable.itemAt(i);
			if (!holder.isLimited()) {
				holder.cleanUnused();
			}
		}
	}

	public void setCellBoolean(int index, boolean v) {
		// index is a column position from the last setCellNames; each call adds one item to that
		// column's field.
		PivotField2 element = cells.itemAt(index);
		element.addBooleanItem(v, true);
	}

	public void setCellNumber(int index, double dateNumber) {
		PivotField2 element = cells.itemAt(index);
		// The serial is split into year, month, day and time parts before the date item is added.
		if (dateParts == null) dateParts = new DateFields();
		dateParts.setSerial(dateNumber, 0);
		element.addDateItem(dateParts.year, dateParts.month, dateParts.day, dateParts.hour, dateParts.minute, dateParts.second, true);
	}

	public void setCellValue(int index, double v) {
		PivotField2 element = cells.itemAt(index);
		element.addNumberItem(v, true);
	}

	public void setCellInt(int index, int v) {
		PivotField2 element = cells.itemAt(index);
		element.addIntItem(v, false, true);
	}

	public void setCellString(int index, CharBuffer v) {
		// item text is cut to 255 characters
		if (v.length > 255) {
			v = new CharBuffer(v.chars, 0, 255);
		}
		PivotField2 element = cells.itemAt(index);
		element.addNamedItem(v, true);
	}

	public void clearCell(int index) {
		// Adds a blank item for a missing value in that column.
		PivotField2 element = cells.itemAt(index);
		element.addBlankItem(true);
	}

	public boolean isTransient() {
		return false;
	}

	public boolean canUndo() {
		return true;
	}

	public boolean canRedo() {
		return true;
	}

	public boolean canSave() {
		return true;
	}

	protected void clearCache() {
		cellTable.compact();
	}

	/**
	 * Listeners learn of the change through onSheetAdded, because the sheet-added event is fired.
	 */
	protected void notifyChanged() throws InvalidArgumentException {
		listeners.fire(sheetAddedEvent);
	}

	/**
	 * Defines or redefines a calculated field. A name held by a non-blank field is rejected as
	 * DuplicateCalcName, a name on a blank field is redefined in place, and a new name creates a
	 * CalculatedField. A redefinition is checked for cycles before the old operation is replaced.
	 */
	void defineName(CharBuffer id, CharBuffer formula, FormulaParser base, FormulaOptions formatFactory) throws InvalidArgumentException {
		PivotField2 raw = findCell(id);
		CalculatedField holder = null;
		if (raw != null) {
			if (!raw.isBlank()) throw new InvalidArgumentException("DuplicateCalcName");
			holder = (CalculatedField) raw;
		}
		// A leading '=' is stripped, so "=A*2" and "A*2" parse the same.
		if (formula.charAt(0) == '=') {
			formula = new CharBuffer(formula.substring(1));
		}
		// The parser is reset and set up with names disallowed before parsing; its entries become
		// the references the new operation reads.
		base.clear();
		base.setShared(true);
		base.setUnsupported(false);
		base.setAllowNames(false);
		CellValue value = getBook().getCalcChain().parse(formula, getBook(), base, null, formatFactory);

		OpItem payload = new OpItem(null, value, base.cloneEntries());
		if (holder != null) {
			// stack for link cycles
			int[] cellIds = new int[getDefinedNameCount() + 1];
			int[] ids = new int[getDefinedNameCount() + 1];
			int pos = 0;
			// build a caller stack
			OpItem op = payload;
			cellIds[0] = holder.getLegacyNewIndex();
			ids[0] = 0;
			for (;;) {
				if (op.size() > 0) {
					for (int i = ids[pos]; i < op.size(); i++) {
						RangeRef src = op.getEntry(i);
						if (src.isError()) continue;

						PivotField2 orig = src.getSheet();
						// Only blank fields are followed. Meeting one whose index is already on
						// the path is a cycle: redefining P to use Q while Q uses P throws
						// CircularFields.
						if (orig.isBlank()) {
							int id2 = orig.getLegacyNewIndex();
							for (int p = 0; p <= pos; p++) {
								if (id2 == cellIds[p]) throw new InvalidArgumentException("CircularFields");
							}
							// Pushes a level: scanning resumes after entry i in this operation and
							// starts the new field at entry 0; pos ends one past the top so the
							// step below can read it.
							ids[pos] = i + 1;
							ids[++pos] = 0;
							cellIds[pos] = id2;
							pos++;
							break;
						}
					}
				}
				// Loads the operation of the field at the top of the path; at depth one this is
				// the new payload, not the old operation of the field being redefined.
				if (pos > 0) {
					holder = (CalculatedField) getCell(cellIds[pos - 1]);
					op = (pos == 1) ? payload : holder.updateGroupBounds();
				}
				// The walk stops once the path is empty, and holder is then the field being
				// redefined again.
				if (pos-- <= 0) {
					break;
				}
			}
		}

		if (holder == null) {
			holder = (CalculatedField) createCell(id, true);
			definedNames.add(payload);
		} else {
			// The new operation takes the old one's place in definedNames and keeps its position.
			int pos = definedNames.indexOf(holder.updateGroupBounds());
			definedNames.insertAt(pos, payload);
			definedNames.removeAt(pos + 1);
		}
		holder.attachOp(payload);
		payload.setOwner(holder);
		notifyChanged();
	}

	protected void checkFresh(int sourceRevision) {
		this.stale = false;
		// The cache is stale when it has no fields, no record columns, or a record count that
		// differs from the source's.
		if (getCellCount() <= 0 || this.limit <= 0 || this.revision != sourceRevision) {
			this.stale = true;
		}
	}

	public int indexOfRef(PivotSource ref) {
		return cellTable.indexOf(ref);
	}

	protected CellChains.ChainRef newChainRef(FieldSet op) {
		return cellChains.new ChainRef(op);
	}

	protected PivotField2 findCell(CharBuffer name) {
		// Returns null when no field has the name.
		int pos = cellTable.findNext(name, -1);
		return pos != -1 ? getCell(pos) : null;
	}

	public void onSave(boolean partial) {
	}

	public void setUserName(String value) {
		setUserNameValue(new CharBuffer(value));
	}

	public void setRefreshedDate(double value) {
		setScaleValue(value);
	}

	/**
	 * All three versions start at 3.
	 */
	private int createdVersion = 3, refreshedVersion = 3, minRefreshableVersion = 3;

	public void setCreatedVersion(int value) {
		createdVersion = value;
	}

	public void setRefreshedVersion(int value) {
		refreshedVersion = value;
	}

	public void setMinRefreshableVersion(int value) {
		minRefreshableVersion = value;
	}

	public void setRecordCount(int value) {
		setRevision(value);
	}

	public void setFormulaFromText(String value, CellRange ref) throws InvalidArgumentException {
		// Parses the text into a source and installs it through setSource, which also sets
		// sourceType.
		setSource(getBook().getCalcChain().parseSource(getBook(), value, ref));
	}

	public void setFormulaFromRef(NameRecord ref) throws InvalidArgumentException {
		FormulaFactory fct = getBook().getCalcChain();
		CellValue value = fct.resolveRef(ref);
		WorksheetImpl ws = ref.sheet;
		// A name without a sheet is bound to the first sheet of the book.
		if (ws == null) {
			ws = getBook().getSheetAt(0);
		}
		setSource(fct.bindSource(ws, value, true, false));
	}

	public PivotField2 getOrCreateCell(String name, boolean isHolder) {
		return createCell(new CharBuffer(name), isHolder);
	}

	/**
	 * Always appends, even when a field with this name exists; the field gets its end position as
	 * legacy index and the table is compacted.
	 */
	PivotField2 createCell(CharBuffer name, boolean isHolder) {
		PivotField2 result = isHolder ? new CalculatedField(this) : new PivotField2(this);
		result.setName(name);
		result.setLegacyNewIndex(cellTable.size());
		cellTable.add(result);
		cellTable.compact();
		return result;
	}

	int getCreatedVersion() {
		return createdVersion;
	}

	public int getCellIndex() {
		return getLegacyNewIndex();
	}

	public int getRevisionNumber() {
		return getRevision();
	}

	public int getChainSize() {
		return getChainCount();
	}

	boolean isTopAligned() {
		// Needs at least one field; true when the first field has cached as many values as there
		// are records.
		return getCell(0).getCachedCount() == getRevision();
	}

	public int getSourceTypeValue2() {
		return getSourceTypeValue();
	}

	public String getUserNameValue() {
		return getUserNameText();
	}

	public double getRefreshedDate() {
		return getScale();
	}

	public int getRefreshedVersion() {
		return refreshedVersion;
	}

	public int getMinRefreshableVersion() {
		return minRefreshableVersion;
	}

	public CellRange getTextFormat() {
		// The range stays empty unless the source is a book range.
		final CellRange result = new CellRange();
		if (getSourceTypeValue() == 0) {
			CellValue v = ((BookSource) getSource()).resolveCell(getBook());
			v.fillRange(result);
		}
		return result;
	}

	public NameRecord getFormulaRef() {
		if (getSourceTypeValue() == 0) {
			CellValue v = ((BookSource) getSource()).resolveCell(getBook());
			if (v != null) {
				return ((BookSource) getSource()).getNameRef();
			}
		}
		return null;
	}

	public String getSheetTitle() {
		String result;
		if (getSourceTypeValue() == 0) {
			CellValue v = ((BookSource) getSource()).resolveCell(getBook());
			// Falls back to the source's text when the reference does not resolve to a sheet; a
			// non-book source reports the name of the book's first sheet.
			result = v != null && v.getSheet() != null ? v.getSheet().getName() : ((BookSource) getSource()).getSourceText();
		} else {
			result = getBook().getSheet(0).getName();
		}
		return result;
	}

	int getShapeMode() {
		return minRefreshableVersion;
	}

	public void refreshAll() throws InvalidArgumentException {
		// Clears limited and grouped flags and fires sheetRemovedEvent, without the cleaning pass
		// that recalcFormulas does next.
		clearUsedFlags();
		listeners.fire(sheetRemovedEvent);
	}

	/**
	 * Presents one PivotAction of a chain as a one-level items list; its start index is the
	 * field's legacy index, and only offset 0 may be read.
	 */
	private abstract class NodeCursor implements PivotCacheItems {

		abstract PivotAction getNode();

		@Override
		public int getStartIndex() {
			return ((PivotField2) getNode().getField()).getLegacyNewIndex();
		}

		@Override
		public void setSlot(int p) {
		}

		@Override
		public int getCount() {
			return getNode().getItemCount();
		}

		public void setCount(int count) {
			getNode().setCount(count);
		}

		public boolean validate() {
			if (!getNode().isValid()) throw new AssertionError();
			return true;
		}

		@Override
		public int getIndexAt(int offset) {
			if (offset != 0) throw new AssertionError();
			return getNode().getItemAt(offset).getLegacyNewIndex();
		}

		public int getOffset() {
			return 0;
		}
	}

	/**
	 * Builds one calculated item: the definition from getHolder adds fields and levels to
	 * chainStore, and addParsed or addFormulaText attaches the entry and registers chainStore as a
	 * chain of the model.
	 */
	public class FormulaHolder {
		private class EntryList extends PivotCacheDefinition.Base {
			@Override
			public boolean isAvailable() {
				return true;
			}

			@Override
			public void setRequired(boolean v) {
			}

			@Override
			public boolean isCompact() {
				return false;
			}

			@Override
			public void setDepth(int v) {
				chainStore.setDepth(v);
			}

			@Override
			public void addField(int index) {
				chainStore.add(SheetModel.this.getCell(index));
			}

			@Override
			public void checkZero(int len) {
				if (len != 0) throw new AssertionError();
			}

			public int getCount() {
				return chainStore.size();
			}

			/**
			 * Needs chainStore to be ready; each level starts with a count of 1, and addValueAt
			 * adds the field's item at position p.
			 */
			public PivotCacheItems addLevel(int index, final boolean asc) {
				final PivotField2 field = SheetModel.this.getCell(index);
				final PivotAction action = new PivotAction(chainStore, field, asc);
				action.setBase(index);
				if (!chainStore.isReady()) throw new AssertionError();
				action.setCount(1);
				chainStore.addCursor(action);
				NodeCursor c = new NodeCursor() {
					@Override
					PivotAction getNode() {
						return action;
					}

					public void addValueAt(int p) {
						Value cache = field.getItemAt(p);
						action.addValue(cache);
					}
				};
				// Kept so getLevel can return the cursors in the order they were created.
				entries.add(c);
				return c;
			}

			public PivotCacheItems getLevel(int id) {
				return (PivotCacheItems) entries.get(id);
			}

			@Override
			public void setSorted(boolean v) {
			}

			private final List entries = new ArrayList();

		}

		private final PivotCommand chainStore;
		private final EntryList holder = new EntryList();

		public void addParsed(CellValue cv, ArrayList list) {
			FormulaParser stack = new FormulaParser(SheetModel.this, false);
			for (int i = 0; i < list.size(); i++) {
				RangeRef n = (RangeRef) list.get(i);
				stack.addEntry(n);
			}
			OpEntry e = new OpEntry(cv, stack.cloneEntries());
			chainStore.addEntry(e);
			// Each call appends chainStore to the model's chains.
			addChain(chainStore);
		}

		public void addFormulaText(String text) throws InvalidArgumentException {
			CharBuffer formula = new CharBuffer(text);
			FormulaOptions base = getCalcContext().getOptions(0);
			FormulaParser entries = new FormulaParser(SheetModel.this, false);
			// A null text gives an entry with no parsed result.
			CellValue result = text != null ? getBook().getCalcChain().parse(formula, getBook(), entries, null, base) : null;
			OpEntry e = new OpEntry(result, entries.cloneEntries());
			chainStore.addEntry(e);
			addChain(chainStore);
		}

		public PivotCacheDefinition getHolder() {
			return holder;
		}

		public FormulaHolder() {
			chainStore = PivotCommand.create(SheetModel.this);
		}

	}

	/**
	 * A read-only view of an existing chain as a cache definition; adding levels or values is not
	 * supported.
	 */
	public class IndexedView {
		private final int index;

		private PivotCommand getChain() {
			return SheetModel.this.getChain(index);
		}

		private class ViewIterator extends PivotCacheDefinition.Base {

			public PivotCacheItems addLevel(int index, boolean asc) {
				throw new UnsupportedOperationException();
			}

			public PivotCacheItems getLevel(int i) {
				final PivotCommand chain = IndexedView.this.getChain();
				return new NodeCursor() {

					@Override
					public int getIndexAt(int offset) {
						if (offset != 0) throw new AssertionError();
						PivotAction item = (PivotAction) chain.getAt(i);
						PivotField2 field = (PivotField2) item.getField();
						return item.getItemAt(offset).getLegacyNewIndex();
					}

					@Override
					PivotAction getNode() {
						PivotAction item = (PivotAction) chain.getAt(i);
						// Each level of a viewed chain must hold exactly one item.
						if (item.getItemCount() != 1) throw new AssertionError();
						return item;
					}

					public void addValueAt(int p) {
						throw new UnsupportedOperationException();
					}

				};
			}

			@Override
			public boolean isAvailable() {
				return true;
			}

			@Override
			public boolean isCompact() {
				return false;
			}

			@Override
			public int getDepth() {
				return 0;
			}

			public int getCount() {
				return IndexedView.this.getChain().size();
			}

		}

		public PivotCacheDefinition getIterator() {
			PivotCommand chain = getChain();
			// The chain must be ready before it can be viewed.
			if (!chain.isReady()) throw new AssertionError();
			return new ViewIterator();
		}

		private IndexedView(int index) {
			// index must be a current chain position.
			if (index < 0 || index >= getChainCount()) throw new AssertionError();
			this.index = index;
		}
	}

	public FormulaHolder newFormulaHolder() {
		return new FormulaHolder();
	}

	public IndexedView newView(int index) {
		return new IndexedView(index);
	}

	public boolean gridVisible = false;
	private String tag;

	/**
	 * 增加额外的信息
	 */
	public com.selnotia.xml.Relationship extraInfo;

	/**
	 * 设置tag
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return this.tag;
	}

	public String sheetName;
	public String description;
	public String author;
	public Integer sortOrder;
	public Boolean visibleFlag;

}

/*
 * Represents a pivot data field that summarizes a source item set, with a summary type, a number
 * format, optional grouping and sort settings, and a display label. buildLabel produces the label,
 * either resolving a name from the value axis or building one from the source field's label and a
 * caption template. Grouping state is split across itemIndex, groupField, groupItems and
 * sortIndex, and the setters keep these in step. Changes reach listeners through a multicaster
 * that dispatches one reusable change event, and undo records capture and restore the field's
 * state.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.EventMulticaster;
import com.selnotia.util.IndexedCollection;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumFormat;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextUtil;
import com.selnotia.util.Updatable;

import java.util.EventListener;
import java.util.EventObject;

public class PivotField extends Cell implements PivotNode, Updatable {
	
	private int rangeIndex;
	private final PivotFieldEventSender listeners = new PivotFieldEventSender();
	private short summaryType;
	private int itemIndex;
	private int sortIndex;
    private final ItemSet cache;
    private final PivotFieldInfo cacheInfo;
	private ItemSet groupField;
	private SortItem groupItems;
	private NumFormat valueRange;
	/**
	 * A single event object is reused for every notification; it calls onChange with this field on
	 * each listener.
	 */
	private final PivotField.PivotFieldEvent changeEvent = new PivotField.PivotFieldEvent(this) {
        @Override
        protected void dispatch(PivotFieldListener listener) {
            listener.onChange(getField());
        }
    };
	
	private static abstract class PivotFieldEvent extends EventObject {
        public PivotField getField() {
            return (PivotField)getSource();
        }

        protected abstract void dispatch(PivotFieldListener listener);
        
        PivotFieldEvent(PivotField field) {
            super(field);
        }
    }
	
	private static class PivotFieldEventSender extends EventMulticaster {
		@Override
		protected void dispatchEvent(EventListener listener, EventObject ev)
		{
			((PivotField.PivotFieldEvent)ev).dispatch((PivotField.PivotFieldListener)listener);
		}
	
		PivotFieldEventSender() {
			super(PivotField.PivotFieldListener.class);
		}
	}
	
	/**
	 * A typed list of fields, kept in step with the base collection's array through setArray.
	 */
	public static class PivotFieldArray extends IndexedCollection {
		private PivotField[] fields;
		
		@Override
		protected Mutable createCopy(CopyContext ctx)
		{
			return new PivotField.PivotFieldArray();
		}

		@Override
		protected void setArray(Object[] items)
		{
			super.setArray(items);
			fields = (PivotField[])items;
		}

		protected PivotField pivotFieldAt(int index)
		{
			return fields[index];
		}

		/**
		 * Searches from the last field back, so with duplicates the highest index is returned;
		 * returns -1 when nothing matches or the list is empty. The collator comes from the pivot
		 * table of the first field visited, and each field's label is built without a prefix
		 * before comparing.
		 */
		protected int indexOfField(CharBuffer label)
		{
			LockingContext lockCtx = null;
			for(int idx = size(); --idx >= 0;)
			{
				PivotField fld = pivotFieldAt(idx);
				if(lockCtx == null)
					lockCtx = fld.getCache().getPivotTable().getCollator();
				if(fld.buildLabel(true).compare(lockCtx, label, true) == 0)
					return idx;
			}

			return -1;
		}

		public PivotFieldArray()
		{
			super(PivotField.class);
		}
	}
	
	/**
	 * Primary item sets start with summary type 1 and all others with 0; the item index starts at
	 * 0 and there is no label.
	 */
	protected PivotField(ItemSet owner) {
		this(owner, (short) (owner.isPrimary() ? 1 : 0), 0, null);
		this.setInitialized(true);
	}
	
	protected PivotField(ItemSet cache, short summary, int index, CharBuffer label) {
		super(cache.getPivotTable(), label);
        this.cache = cache;
        this.cacheInfo = cache.getPivotTable().getValueAxis();
		summaryType = summary;
		itemIndex = index;
		// Linked sources take a value range resolved by the pivot table; others start with the
		// workbook's default number format.
		valueRange = cache.isLinked() ? getPivotTable().resolveValueRange(cache) : getPivotTable().getWorkbook().getDefaultNumberFormat();
	}
	
	@Override
	public Mutable createInstance(CopyContext ctx) {
		return new PivotField((ItemSet) cache.resolveCopy(ctx));
	}
	
	/**
	 * Scalar settings are copied before the base class. Object references are then resolved
	 * through the copy context so the copy points at copied objects; null references stay null.
	 */
	@Override
	public void copyFrom(Const source, CopyContext ctx) {
		PivotField other = (PivotField)source;
		listeners.copyListeners(other.listeners, ctx);
        summaryType=other.summaryType;
        itemIndex=other.itemIndex;
        sortIndex=other.sortIndex;
        super.copyFrom(source, ctx);
        groupField = other.groupField != null ? (ItemSet)other.groupField.resolveCopy(ctx) : null;
        groupItems = other.groupItems != null ? (SortItem)other.groupItems.resolveCopy(ctx) : null;
        valueRange = other.valueRange != null ? (NumFormat)other.valueRange.resolveCopy(ctx) : null;
	}
	
	/**
	 * With noPrefix, or when the table's option is enabled, an explicit label is kept and a
	 * missing one is resolved from the value axis. Otherwise a missing label falls back to the
	 * source field's label. When a label is set, the result is caption 0 formatted with the source
	 * field's name.
	 */
	protected CharBuffer buildLabel(boolean noPrefix) {
		CharBuffer label = super.getDisplayText();
		if(noPrefix || getPivotTable().getOptions().isEnabled()) {
			if (label == null)
				label = getPivotTable().getValueAxis().resolveLabel(getCache(), getSummaryType(), label);
		} else {
			CharBuffer fieldName = cache.getLabel();
			if (label == null) {
				label = fieldName;
			} else {
				String captions = getPivotTable().getCaption((short)0);
				String summarizedAs = TextUtil.format(captions, fieldName.toString());
				label = new CharBuffer(summarizedAs);
			}
		}
		
		return label;
	}
	
	@Override
	public CharBuffer getDisplayText() {
		return buildLabel(false);
	}
	
	protected short getSummaryType() {
		return summaryType;
	}

	/** the summary function of the field: getSummaryType */
	public int getFunction() {
		return getSummaryType();
	}
	
	/**
	 * Once the pivot sheet holds any entries, types 2 and 7 and above are refused and the old type
	 * stays in place.
	 */
	protected void setSummaryType(short type) throws InvalidArgumentException {
		if(cache.getPivotTable().getPivotSheet().getCount() > 0) {
			if (type == 2 || type >= 7)
				throw new InvalidArgumentException("NoComplexSummariesAndCalcItems");
		}
		summaryType = type;
	}
	
	protected int getItemIndex() {
		return itemIndex;
	}
	
	public void setItemIndex(int index) {
		itemIndex = index;
	}
	
	protected ItemSet getGroupField() {
		return groupField;
	}
	
	protected void setGroupField(ItemSet field) {
		groupField = field;
	}
	
	protected int getSortIndex() {
		return sortIndex;
	}
	
	/**
	 * A negative index clears the group items, keeping this pair consistent with setGroupItems.
	 */
	protected void setSortIndex(int index) {
		sortIndex = index;
		if(index < 0)
			groupItems = null;
	}
	
	protected SortItem getGroupItems() {
		return groupItems;
	}
	
	protected void setGroupItems(SortItem items) {
		groupItems = items;
		if(groupItems != null)
			sortIndex = 0;
	}
	
	@Override
	protected void onRefresh()
	{
		reloadValueRange();
	}

	protected final void setRangeIndex(int rangeIndex)
	{
		this.rangeIndex = rangeIndex;
	}

	/**
	 * Reads the workbook format at whatever rangeIndex was last set through setRangeIndex.
	 */
	private void reloadValueRange()
	{
		valueRange = getPivotTable().getWorkbook().getFormatAt(rangeIndex);
	}

	@Override
	protected final NumFormat getValueRange()
	{
		return valueRange;
	}

	protected final void setValueRange(NumFormat format)
	{
		valueRange = format;
	}
	
	protected ItemSet getCache(){
		return cache;
	}

	/** the field whose values the field summarizes: getCache */
	public ItemSet getSourceField() {
		return getCache();
	}
	
	@Override
	public boolean isDataField() {
		return true;
	}
	
	@Override
	protected boolean isVisible() {
		return true;
	}

	@Override
	protected boolean isGroupable() {
		return false;
	}

	@Override
	protected boolean isSortable() {
		return false;
	}

	@Override
	protected boolean isCompactable() {
		return false;
	}

	@Override
	protected boolean isDetailVisible() {
		return true;
	}

	@Override
	protected int compareOrder(PivotNode other) {
		return -1;
	}

	/**
	 * A nonzero item index is also treated as a workbook format index and flagged as used, and the
	 * value range is flagged as well.
	 */
	@Override
	protected void markUsed(PivotTable table) {
		if(itemIndex != 0)
			table.getWorkbook().getFormatAt(itemIndex).setUsedIndexFlag();
		if(valueRange != null)
			valueRange.setUsedIndexFlag();
	}
	
	/**
	 * If the group field is no longer one of the pivot table's fields, the grouping is dropped and
	 * the item index goes back to 0.
	 */
	protected void clearStaleGroup() {
		if(groupField != null) {
			for(int i = 0; i < getPivotTable().getFieldCount(); ++i)
				if(groupField == getPivotTable().getFieldAt(i))
					return;
			groupField = null;
			groupItems = null;
			itemIndex = 0;
		}
	}
	
	@Override
	public boolean isCalcItem()
	{
		return false;
	}

	@Override
	public boolean isCalculated() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isExpandable() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setExpanded(boolean b) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	void clearLinks() {		
	}
	
	@Override
	void releaseLinks() {
	}

	@Override
	boolean hasLinks() {
		return false;
	}
	
	@Override
	protected PivotUndoState createUndoState() {
		PivotUndoRecord record = new PivotUndoRecord(getUndoBase());
		record.attach(this);
		return record;
	}

	@Override
	protected void restoreState(PivotUndoState state) throws InvalidArgumentException {
		((PivotUndoRecord)state).apply(this);
		getPivotTable().markAllDirty();
	}
	
	/**
	 * A calculated source cannot take any summary change; only states of kind NONE pass.
	 */
	@Override
	protected void validateUndo(PivotUndoState state) throws InvalidArgumentException {
		if(cache.isCalculated() && state.getKind() != PivotChange.SummaryKind.NONE)
			throw new InvalidArgumentException("CannotSummarizeCalcField");
	}
	
	public EventMulticaster getListenerSet() {
		return listeners;
    }

	/**
	 * Fires the shared change event to every registered listener.
	 */
	protected void registerChangeListener() throws InvalidArgumentException {
		listeners.fire(changeEvent);
    }

    public interface PivotFieldListener extends EventListener
    {
        void onChange(PivotField field);
    }
    
    /**
     * A refused type is ignored, which leaves the previous summary type in place.
     */
    public void setSummaryTypeSafe(int i) {
		try {
			setSummaryType((short)i);
		} catch (InvalidArgumentException ex) {
		}
	}	
	
	public void setItemIndexValue(int i) {
		setItemIndex(i);
	}
	
	public void setGroupFieldAt(int i) {
		setGroupField(getPivotTable().getFieldAt(i));
	}
	
	/**
	 * A non-negative index only takes effect when the item index selects grouping (1 to 3). In
	 * that case the sort index becomes 0 and the group field's item at that position is stored.
	 */
	public void setSortIndexed(int i) {
		if(i < 0) {
			setSortIndex(i);
		} else if(usesGrouping()) {
			setSortIndex(0);
			setGroupItems(getGroupField().getItemAt(i));
		}
	}
	
	boolean usesGrouping() {
		int index = getItemIndex();
	  	return index == 1 || index==2 || index==3 ;
	}

	public int getSummaryTypeInt() {
		return getSummaryType();
	}
	
	public int getItemIndexInt() {
		return getItemIndex();
	}
	
	public int getGroupFieldIndex() {
		ItemSet gf = getGroupField();
		return gf != null ? gf.getLegacyNewIndex() : 0;
	}

	/**
	 * Under grouping, a non-negative sort index is reported as the group item's own index. The
	 * AssertionError guards the rule that such an index always has group items.
	 */
	public int getSortedIndex() {
		int  i = getSortIndex();
		
		if(i >= 0 && usesGrouping() && getGroupItems()==null) throw new AssertionError();
		
		
		return i >= 0 && usesGrouping() ? getGroupItems().getLegacyIndex() : i;
	}

	@Override
	public int getLegacyIndex() {
		return getCache().getLegacyNewIndex();
	}

	@Override
	public String describe() {
		return getDisplayText().toString();
	}
}

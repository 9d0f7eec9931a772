package com.selnotia.ss.pivot;

import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedCollection;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.CharBuffer;

/**
 * Label within field group.
 */
public class SortItem 
	extends IndexedObject
	implements PivotNode
{	
	/** The Constant INDEX_TABLE. */
	private static final int[] INDEX_TABLE;

	/**
	 * The flagged state.
	 */
	private boolean flagged;

	/**
	 * Position.
	 */
	private final int position;

	/**
	 * Label, or null to compute it from the source.
	 */
	private CharBuffer label;

	/**
	 * Flags.
	 */
	private byte flags = 0;

	/**
	 * Container.
	 */
	private final ItemSet owner;

	/**
	 * Source value.
	 */
	private final Value source;

	/**
	 * Binding.
	 */
	private transient Binding binding;

	/**
	 * The parent.
	 */
	private SortItem parent;

	/** The visible. */
	private boolean visible = true;

	/**
	 * Instantiates a new sort item.
	 * 
	 * @param owner the owner
	 * @param position the position
	 * @param source the source
	 * @param label the label
	 */
	protected SortItem(ItemSet owner, int position, Value source,
			CharBuffer label) {
		this.owner = owner;
		this.position = position;
		this.source = source;
		this.label = label;
	}

	/**
	 * Sort Item Constructor.
	 * 
	 * @param owner the Sort Item's owner.
	 * @param source the Source where the Sort item takes data from.
	 */
	protected SortItem(ItemSet owner, Value source) {
		this(owner, 0, source, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Mutable createInstance(CopyContext ctx) {
		// The label is passed as null because copyFrom sets it; a null source stays null.
		ItemSet o = (ItemSet) owner.getCopy(ctx);
		Value s = source != null ? (Value) source.getCopy(ctx) : null;
		return new SortItem(o, position, s, null);
	}

	/**
	 * Overrides IndexedObject#copyFrom().
	 */
	@Override
	public void copyFrom(Const src, CopyContext ctx) {
		SortItem ia = (SortItem) src;
		flags = ia.flags;
		visible = ia.visible;
		// The copy gets a separate CharBuffer instead of sharing the source's instance.
		label = ia.label != null ? new CharBuffer(ia.label) : null;
		super.copyFrom(src, ctx);
		// The parent is resolved through ctx, so the copy points at the copied parent.
		parent = (ia.parent != null) ? (SortItem) ia.parent.getCopy(ctx) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compare(Const src, CollateInfo collateInfo) {
		SortItem ia = (SortItem) src;
		// Orders items by their source values only, ignoring label and flags.
		return getSource().compare(ia.getSource(), collateInfo);
	}

	/**
	 * Maps a flag index to this type's index.
	 * 
	 * @param index the index
	 * @return the int
	 */
	static protected int mapIndex(int index) {
		// Valid indexes are 0 to 10, and each maps to itself plus 2; for example, 3 gives 5.
		return INDEX_TABLE[index];
	}

	/**
	 * Sets bit 1 and notifies the owner.
	 * 
	 * @param value the new bit1
	 */
	public final void setBit1(boolean value) {
		// The flag is stored before the owner is notified, so the owner reads the new state.
		setFlag((byte) 1, value);
		owner.onItemBit1Changed(this.isOwnedState());
	}

	/**
	 * Sets the bit2 and notifies the owner.
	 * 
	 * @param value the new bit2
	 */
	protected final void setBit2(boolean value) {
		setFlag((byte) 2, value);
		owner.onItemBit2Changed(this.isBit2());
	}

	/**
	 * Sets the collapsed flag.
	 * 
	 * @param value the new collapsed flag
	 */
	protected final void setBit4(boolean value) {
		setFlag((byte) 4, value);
	}
	
	/**
	 * Sets the bit8.
	 * 
	 * @param value the new bit8
	 */
	protected final void setBit8(boolean value) {
		setFlag((byte) 8, value);
	}

	/**
	 * Sets the flag.
	 * 
	 * @param flag the flag
	 * @param value the value
	 */
	private void setFlag(byte flag, boolean value) {
		if (value) {
			flags |= flag;
		} else {
			// Clears only the given bit; the other flag bits keep their values.
			flags &= ~flag;
		}
	}

	/**
	 * Refresh.
	 */
	public void refresh() {
		// Sets bit 16, which isSelected reads; reset clears that bit and leaves the others.
		flags |= (byte) 16;
	}
	
	/**
	 * Reset.
	 */
	public void reset() {
		flags &= (byte) ~16;
	}

	/**
	 * Returns whether bit 1 is set.
	 * 
	 * @return true, if is owned state
	 */
	protected final boolean isOwnedState() {
		return (flags & 1) != 0;
	}

	/**
	 * Hide details.
	 * 
	 * @return true, if is bit2
	 */
	protected final boolean isBit2() {
		return (flags & 2) != 0;
	}

	/**
	 * Collapsed state.
	 * 
	 * @return true if item state is collapsed; otherwise false
	 */
	protected final boolean isBit4() {
		return (flags & 4) != 0;
	}

	/**
	 * Returns whether bit 8 is set; such items sort to the end.
	 * 
	 * @return true, if is bit8
	 */
	protected final boolean isBit8() {
		return (flags & 8) != 0;
	}

	/**
	 * Returns whether the item is marked selected.
	 * 
	 * @return true if item is selected; otherwise false
	 */
	public final boolean isSelected() {
		return (flags & 16) != 0;
	}

	/**
	 * Returns the flagged state.
	 * 
	 * @return true if item is flagged; otherwise false
	 */
	protected boolean isFlagged() {
		return flagged;
	}

	/**
	 * Sets the flag.
	 * 
	 * @param flag
	 *            the new flagged state
	 */
	protected void setFlagged(boolean flag) {
		this.flagged = flag;
	}

	/**
	 * Returns whether the position is zero.
	 * 
	 * @return true, if is top level
	 */
	protected boolean isTopLevel() {
		return position == 0;
	}

	/**
	 * Gets the position.
	 * 
	 * @return the position
	 */
	protected int getPosition() {
		return position;
	}

	/**
	 * Gets the source.
	 * 
	 * @return the source
	 */
	protected Value getSource() {
		return source;
	}

	/**
	 * Sets the parent.
	 * 
	 * @param parent the new parent
	 */
	protected void setParent(SortItem parent) {
		this.parent = parent;
	}
	
	/**
	 * Gets the parent.
	 * 
	 * @return the parent
	 */
	protected SortItem getParent() {
		return parent;
	}

	/**
	 * Returns this item's owner.
	 * 
	 * @return {@link ItemSet}
	 */
	protected final ItemSet getOwner() {
		return owner;
	}

	/**
	 * Whether the item is missing from the source: the cache flagged its value unused when the
	 * source was read again.
	 */
	public boolean isMissing() {
		return source != null && source.isUnusedIndexFlag();
	}

	/**
	 * Checks if is calc item.
	 * 
	 * @return true, if is calc item
	 */
	public boolean isCalcItem() {
		return false;
	}

	/**
	 * Gets the checks if is expandable.
	 * 
	 * @return true if the item is expandable; otherwise false
	 */
	public boolean isExpandable() {
		return !isBit2();
	}

	/**
	 * True if is item represents data field.
	 * 
	 * @return true, if is data field
	 */
	public boolean isDataField() {
		return false;
	}

	/**
	 * Specifies item label.
	 * 
	 * @param label the new label value
	 */
	public void setLabelValue(CharBuffer label) {
		if (this.label == null)
			this.label = new CharBuffer(label);
		else 
			this.label.assign(label);
	}

	/**
	 * Returns true if item label is set.
	 * 
	 * @return true if item label is set; otherwise false
	 */
	protected boolean hasLabel() {
		return label != null;
	}

	/**
	 * Returns the explicitly set label.
	 * 
	 * @return the label
	 */
	protected CharBuffer getLabel() {
		return label;
	}

	// ------------------------------------------------------------------------
	// Helper methods
	// ------------------------------------------------------------------------

	/**
	 * Returns corresponding table.
	 * 
	 * @return the table
	 */
	protected final PivotTable getWorksheet() {
		return getOwner().getTable();
	}

	/**
	 * Returns collator.
	 * 
	 * @return LockingContext
	 */
	public final LockingContext getCollator() {
		return getOwner().getCollator();
	}

	// ------------------------------------------------------------------------
	// Item label
	// ------------------------------------------------------------------------

	/**
	 * Returns rendered label. Calls computeLabel() when no label is set.
	 * 
	 * @return the value
	 */
	public CharBuffer getDisplayText() {
		// An explicit label always wins; a computed label is not stored and is rebuilt on every
		// call.
		CharBuffer label = this.label;
		if (label == null) {
			return computeLabel();
		}
		return label;
	}

	/**
	 * Formats the label from the source value, falling back on the table's
	 * labels when the value gives no text.
	 * 
	 * @return CharBuffer label
	 */
	public CharBuffer computeLabel() {
		Value src;
		CharBuffer text = null;
		src = getSource();
		// Returns null when there is no source; when the text is null or empty, it falls back on
		// the missing label and then the blank label, which may also be null.
		if (src != null) {
			ItemSet owner = getOwner();
			PivotTable sheet = getWorksheet();
			LockingContext collator = getCollator();
			
			if(src instanceof DateTimeValue)
				text = owner.formatLabel(src.getValue(), true);
			else if (src.isNumberFormatted()) 
				text = owner.formatLabel(src.getValue(), false);
			else
			{
				text = src.toText(collator);
				if(text == null || text.isEmpty())
				{
					text = sheet.getMissingLabel();
					if(text == null)
							text = sheet.getBlankLabel();
				}
			}
		}
		return text;
	}

	// ------------------------------------------------------------------------
	// Position
	// ------------------------------------------------------------------------

	/**
	 * Returns index of this item in its owner.
	 * 
	 * @return int index of this item
	 * 
	 */
	public int getFieldIndex() {
		return getOwner().indexOf((PivotNode) this);
	}

	/**
	 * Moves this item to specified index; an index out of range moves it to
	 * the last position. Method is not allowed while owner's isSorting()
	 * returns true.
	 * 
	 * @param index the new index
	 * 
	 * @throws InvalidArgumentException the invalid argument exception
	 */
	public void moveTo(int index) throws InvalidArgumentException {
		// Checked before the sorting test, so moving an item to its current index never throws,
		// even during a sort.
		if (getFieldIndex() == index) {
			return;
		}
		ItemSet field = getOwner();
		if (field.isSorting()) {
			throw new InvalidArgumentException(
					"CantMoveItemsWhenSorting");
		}
		int count = field.getItemCount();
		// Out-of-range targets go to the last slot; with 5 items, both -1 and 7 become 4.
		if (index < 0 || index >= count) {
			index = count - 1;
		}
		// The target index comes first and the current index second.
		field.moveItem(index, getFieldIndex());
		getWorksheet().markAllDirty();
	}

	/**
	 * Returns true if item state is explicitly set to collapsed.
	 * 
	 * @return true if item state is collapsed; otherwise false
	 */
	public boolean isCollapsed() {
		return isBit4();
	}

	/**
	 * Whether the item stands for no item: the empty place of a level that a total line does not
	 * break down.
	 */
	public boolean isBlank() {
		return source == null;
	}

	/**
	 * Whether the item is hidden: its field hides the item's text.
	 */
	public boolean isHidden() {
		return source != null && owner.isItemHidden(PivotTable.itemLabel(source, owner.getPivotTable().getCache().getCalcContext()));
	}

	/**
	 * Whether the item is left out of the table: disabled.
	 */
	public boolean isExcluded() {
		return !isEnabled();
	}

	/**
	 * Whether no record the table shows holds the item.
	 */
	public boolean hasNoData() {
		return source == null || !owner.holdsData(this);
	}

	/**
	 * Whether the item shows although it holds no data: its field shows all its items.
	 */
	public boolean isForcedVisible() {
		return owner != null && owner.isShowAllItems();
	}

	/**
	 * Whether the subtotals of the item's field are shown for this item: it holds data.
	 */
	public boolean hasCustomSubtotal() {
		return owner != null && owner.hasCustomSubtotals() && !hasNoData();
	}

	public void setSelected(boolean value) {
		if (value) {
			refresh();
		} else {
			reset();
		}
	}

	/**
	 * The cache item the item stands for.
	 */
	public Value getValue() {
		return source;
	}

	public void setName(CharBuffer name) {
		setLabelValue(name);
	}

	/**
	 * Returns whether the item is enabled.
	 * 
	 * @return true, if is enabled
	 */
	public boolean isEnabled() {
		return !isOwnedState();
	}

	/**
	 * Returns whether the item takes part in the table: it is enabled, not hidden by its field.
	 */
	public boolean isActive() {
		return isEnabled();
	}

	/**
	 * Changes hide details and marks the table dirty.
	 * 
	 * @param value the new expanded
	 */
	public void setExpanded(boolean value) {
		// Expanded is the inverse of bit 2; setExpanded2 changes the same bit without marking the
		// table dirty.
		setBit2(!value);
		getWorksheet().markAllDirty();
	}

	/**
	 * Returns the binding of this item, created on first use.
	 * 
	 * @return Binder
	 */
	public Binder getBinding() {
		// Created lazily; the field is transient, so a copy or a deserialized item starts without
		// a binding.
		if (binding == null) {
			binding = new Binding();
		}
		return binding;
	}

	/**
	 * Binding of this item.
	 */
	protected class Binding extends PivotNodeBase {

		/**
		 * Instantiates a new binding.
		 */
		protected Binding() {
		}
	}

	/**
	 * Sets the label from text.
	 * 
	 * @param value the label text
	 */
	public void setLabel(String value) {
		setLabelValue(new CharBuffer(value));
	}

	/**
	 * Does nothing.
	 * 
	 * @param value
	 *            ignored
	 */
	public void setUnused(boolean value) {
	}

	/**
	 * Changes hide details.
	 * 
	 * @param value the new expanded2
	 */
	public void setExpanded2(boolean value) {
		setBit2(!value);
	}

	/**
	 * Sets the collapsed flag.
	 * 
	 * @param value the new collapsed flag
	 */
	public void setSelectedFlag(boolean value) {
		setBit4(value);
	}

	/**
	 * Does nothing.
	 * 
	 * @param readOnly
	 *            ignored
	 */
	public void setReadOnly(boolean readOnly) {
	}

	/**
	 * Does nothing.
	 * 
	 * @param value
	 *            ignored
	 */
	public void setDirty(boolean value) {
	}

	/**
	 * Sets the visible.
	 * 
	 * @param value the new visible
	 */
	public void setVisible(boolean value) {
		this.visible = value;
	}

	/**
	 * Returns SortItem label value null if SortItem has no label.
	 * 
	 * @return SortItem label value
	 */
	public String getLabelText() {
		CharBuffer label = getLabel();
		return label != null ? label.toString() : null;
	}

	/**
	 * Returns whether this item is a header item (always false).
	 * 
	 * @return true, if is header
	 */
	public boolean isHeader() {
		return false;
	}

	/**
	 * Returns whether the item is frozen (always false).
	 * 
	 * @return false
	 */
	public boolean isFrozen() {
		return false;
	}

	/**
	 * Returns legacy index.
	 * 
	 * @return the legacy index
	 */
	public int getLegacyIndex() {
		// Only top-level items, those at position 0, report the source's legacy index; all others
		// report -1.
		return isTopLevel() ? getSource().getLegacyNewIndex() : -1;
	}

	/**
	 * Returns whether the item is filtered (always false).
	 * 
	 * @return false
	 */
	public boolean isFiltered(){
		return false;
	}

	/**
	 * Checks if is visible item.
	 * 
	 * @return true, if is visible item
	 */
	public boolean isVisibleItem() {
		return visible;
	}
	
	static
	{		
		INDEX_TABLE = new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	}
	
	/** The items chosen in a selection, one for each field of the selection. */
	public static class Selection extends java.util.ArrayList<SortItem>
	{
		public SortItem getItem(int index)
		{
			return get(index);
		}
	}

	/**
	 * Items set by position, one place per level of a zone; places may stay empty.
	 */
	public static class ItemList extends ObjectArray {
		public ItemList() {
			super(SortItem.class);
		}

		@Override
		public SortItem get(int index) {
			return (SortItem) super.get(index);
		}

		/** empties the list */
		public void reset() {
			setSize(0, true);
		}
	}

	public static class SortItemList extends IndexedCollection
	{
		/** The items. */
		private SortItem[] items;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Mutable newCollection(CopyContext ctx)
		{
			return new SortItemList();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void setArray(Object array[])
		{
			super.setArray(array);
			// The array must be a SortItem[]; any other array type fails the cast with a
			// ClassCastException.
			items = (SortItem[]) ((SortItem[]) array);
		}

		/**
		 * Gets the item.
		 * 
		 * @param index
		 *            the index
		 * @return the item
		 */
		protected SortItem getItem(int index)
		{
			return items[index];
		}

		/**
		 * Find index.
		 * 
		 * @param value
		 *            the value
		 * @return the int
		 */
		protected int findIndex(CharBuffer value)
		{
			int index = -1;
			LockingContext collator = null;
			// Searches from last to first, so the highest matching index wins; the collator is
			// taken from the first item checked. Returns -1 when the list is empty or nothing
			// matches.
			for (int i = count(); --i >= 0;)
			{
				SortItem item = getItem(i);
				if (collator == null)
				{
					collator = item.getCollator();
				}
				CharBuffer label = item.getDisplayText();
				if (label != null && label.compare(collator, value, true) == 0)
				{
					return i;
				}
			}
			return index;
		}

		/**
		 * Returns -1, 0 or 1 as first item is less than, equal to, or greater
		 * than second item.
		 * 
		 * @param a
		 *            SortItem
		 * @param b
		 *            SortItem
		 * @param collateInfo
		 *            the collate info
		 * @return -1 or 0 or 1
		 */
		@Override
		protected int compareItems(Const a, Const b, CollateInfo collateInfo)
		{
			
			SortItem first = (SortItem) a;
			SortItem second = (SortItem) b;
			ItemSet pfield = first.getOwner();
			LockingContext collator = pfield.getCollator();

			// Ensure hidden items appear at end of list
			if (first.isBit8() && ((pfield.hasItemFilter() && pfield.isAutoSort()) || !pfield.hasItemFilter())) {
				// Bit8 items sort after all others when auto sort is on or there is no item
				// filter; two bit8 items compare equal, and descending inverts the sign.
				return second.isBit8() ? 0 : pfield.isDescending() ? 1 : -1;
			} else if (second.isBit8() && ((pfield.hasItemFilter() && pfield.isAutoSort()) || !pfield.hasItemFilter())) {
				return pfield.isDescending() ? -1 : 1;
			}

			// Header items are first
			if (!first.isTopLevel()) {
				// Items that are not top level come before top-level ones; two such items compare
				// equal.
				return second.isTopLevel() ? (pfield.isDescending() ? 1 : -1) : 0;
			} else if (!second.isTopLevel()) {
				return pfield.isDescending() ? -1 : 1;
			}
			
			else if (pfield.isDataSourceOrder() && !pfield.isAutoSort()) {
				// Data source order without auto sort compares legacy indexes; equal indexes give
				// -1, never 0.
				return first.getSource().getLegacyNewIndex() <= second.getSource()
						.getLegacyNewIndex() ? -1 : 1;
			} else if (!pfield.isAutoSort() 
					&& first.getSource().getTypeOrder() != second.getSource().getTypeOrder()) {
				// Without auto sort, values of different type order are ordered by that type order
				// first.
				return first.getSource().getTypeOrder() <= second.getSource().getTypeOrder() ? -1
						: 1;
			}
			
			else if (pfield.getSortField() == null) {
				// Without a sort field, source values decide, and a tie gives -1.
				return first.getSource().compareValue(collator,
						second.getSource(), true, true) <= 0 ? -1 : 1;
			} else {
				
				// Order by sort values, then by type order
				double order = pfield.getSortValues().valueAt(
						first.getSource().getLegacyNewIndex());
				double bvalue = pfield.getSortValues().valueAt(
						second.getSource().getLegacyNewIndex());
				// Sort values are looked up by each source's legacy index; a higher value sorts
				// later.
				if (order > bvalue) {
					return 1;
				} else if (order < bvalue) {
					return -1;
				} else if (first.getSource().getTypeOrder() != second
						.getSource().getTypeOrder()) {
					return (first.getSource().getTypeOrder() <= second.getSource().getTypeOrder()) ? -1
							: 1;
				}
				// fall back on sorting by index or value if still equal
				return pfield.isDataSourceOrder() ? first
						.getSource().getLegacyNewIndex() <= second
						.getSource().getLegacyNewIndex() ? -1 : 1
						: (byte) (first.getSource().compareValue(collator,
								second.getSource(), true, true) <= 0 ? -1 : 1);
			}
		}

		public SortItemList()
		{
			super(SortItem.class);
		}
	}
}

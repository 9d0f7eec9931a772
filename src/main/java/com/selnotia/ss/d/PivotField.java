package com.selnotia.ss.d;

import com.selnotia.util.CharBuffer;

import java.util.ArrayList;

/**
 * A field of a pivot table as a binary part gives it: the axes it may stand on, its subtotals, the
 * order of its items and its items, each pointing at an item of the cache field of the same
 * position; on the page axis, the item it filters by.
 */
public class PivotField extends FieldBase {

	/** the item that is no item: on the page axis, all items shown */
	static final int NO_ITEM = -1;

	private final int index;
	private int axis;
	private int subtotals;
	private int order;
	private boolean inUse;
	private int captionIndex = NO_ITEM;
	private int sortIndex = NO_ITEM;
	private CharBuffer selectedItems;
	private CharBuffer otherItems;
	/** the cache item of each item of the field, -1 for an item that is none (a subtotal) */
	private final ArrayList<Integer> items = new ArrayList<Integer>();
	private final ArrayList<Integer> hidden = new ArrayList<Integer>();

	PivotField(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The field as it stands for its cache field: a table has one field for each field of its
	 * cache, in the cache's order, so the cache field's use by the table is kept on it.
	 */
	public PivotField getCacheField() {
		return this;
	}

	/** marks the cache field as summarized by a data field of the table */
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public boolean isInUse() {
		return inUse;
	}

	/** the axes the field stands on, as ItemSet's ROW, COLUMN and PAGE bits, 8 for the data area */
	void setAxis(int axis) {
		this.axis = axis;
	}

	int getAxis() {
		return axis;
	}

	/** the subtotals: bit 0 automatic, bit n+1 the summary function n */
	void setSubtotals(int subtotals) {
		this.subtotals = subtotals;
	}

	int getSubtotals() {
		return subtotals;
	}

	/** ItemSet's ORDER_CACHE, ORDER_ASCENDING or ORDER_DESCENDING */
	void setOrder(int order) {
		this.order = order;
	}

	int getOrder() {
		return order;
	}

	/** adds the next item of the field: the cache item it shows (-1 for none) and whether it is hidden */
	void addItem(int cacheIndex, boolean hide) {
		items.add(Integer.valueOf(cacheIndex));
		if (hide && cacheIndex >= 0)
			hidden.add(Integer.valueOf(cacheIndex));
	}

	/** the cache items of the items hidden */
	ArrayList<Integer> getHiddenItems() {
		return hidden;
	}

	/** the cache item that item <code>item</code> of the field shows; the same number when the part lists no items */
	int toCacheIndex(int item) {
		if (items.isEmpty())
			return item;
		return item >= 0 && item < items.size() ? items.get(item).intValue() : NO_ITEM;
	}

	/** on the page axis, the item the table is filtered by */
	public void setCaptionIndex(int item) {
		captionIndex = item;
	}

	int getCaptionIndex() {
		return captionIndex;
	}

	/** the position of the field in the list of the page fields when they are sorted */
	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	/** the unique name of the item shown on the page axis, as a data source that names members gives it */
	public void setSelectedItems(CharBuffer name) {
		selectedItems = name;
	}

	/** the caption shown for that item */
	public void setOtherItems(CharBuffer caption) {
		otherItems = caption;
	}
}

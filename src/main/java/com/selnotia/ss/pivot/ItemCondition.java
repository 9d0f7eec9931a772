package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedArrays;
import com.selnotia.util.SharedConst;

/**
 * Filters cells or item list based upon presence of fixed item.
 */
class ItemCondition extends BaseCondition {
	
	/** The owner. */
	private final PivotSelection owner;
	
	/** The target. */
	private Filterable target; // Cell if not allowMulti
	
	/** The exclusive. */
	private final boolean exclusive;
	
	/** The index. */
	private int index;
	
	/** The count. */
	private int count = 0;
	
	/** The items. */
	private PivotNode[] items = new PivotNode[2]; // array to support allowMulti

	/**
	 * Ref index (only used for allowMulti version).
	 */
	private transient int refIndex;
	
	/** The saved count. */
	private transient int savedCount = 0;
	
	/** The saved indices. */
	private transient int[] savedIndices = null;
	
	/**
	 * Instantiates a new item condition.
	 * 
	 * @param owner
	 *            the owner
	 * @param cell
	 *            the cell
	 * @param exclusive
	 *            the exclusive
	 */
	ItemCondition(PivotSelection owner, Filterable cell, boolean exclusive) {
		// Only owner, target and exclusive are set here; index, count and items are filled in
		// afterwards by copy().
		this.owner = owner;
		this.target = cell;
		this.exclusive = exclusive;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Mutable newInstance(CopyContext ctx) {
		// The new instance holds the ctx copies of owner and target, so it points into the copied
		// graph rather than at the source's objects.
		PivotSelection o = (PivotSelection) owner.getCopy(ctx);
		Filterable c = (Filterable) target.getCopy(ctx);
		return new ItemCondition(o, c, exclusive);		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copy(Const src, CopyContext ctx) {

		ItemCondition c = (ItemCondition) src;
		this.index = c.index;
		super.copy(src, ctx);

		this.count = c.count;
		// The copy gets its own array of the source's length, so later setItem or removeItem calls
		// never touch the source's storage.
		items = new PivotNode[c.items.length];
		SharedArrays.copyElements((SharedConst[]) c.items, (SharedConst[]) items, ctx);
	}

	/**
	 * Checks if is active.
	 * 
	 * @return true, if is active
	 */
	@Override
	boolean isActive() {
		// A single-mode target is always treated as a Cell, so an area-less cell counts as active
		// even when it does not match the filter.
		return target != null
				&& (target.matchesFilter() || (!owner.isAllowMulti() && ((Cell) target).getArea() == null));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean apply(PivotTable table) {
		Cell c = resolve(table);
		CellFormat p = c != null ? c.getArea() : null;
		if (p != null) {
			// Area types 1 and 2 refresh every held item; type 3 refreshes only the cell's current
			// item, and only when it is held.
			switch (p.getAreaType()) {
			case 1:
			case 2:
				c.setFilterIndex(index);
				if (exclusive) {
					c.setFilterFlags((short) 31);
				}

				if (getCount() > 0) {
					c.enableItemFilter();
					int count = getCount();
					// Walks the held items from last to first; the order does not matter because
					// each item is only refreshed.
					while (count-- > 0) {
						getItem(count).refresh();
					}
				} else {
					c.clearItemFilter();
				}
				return true;
			case 3:
				c.setFilterIndex(index);
				if (exclusive) {
					c.setFilterFlags((short) 31);
				}

				if (getCount() > 0) {
					c.enableItemFilter();
					SortItem f = ((ItemSet) c).getCurrentItem();
					for (int i = 0; i < getCount(); i++) {
						if (f == getItem(i)) {
							f.refresh();
							return true;
						}
					}
				} else {
					c.clearItemFilter();
					return true;
				}
				// The current item is not among the held items, so nothing is refreshed and the
				// method returns false.
				break;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean containsItem(PivotTable ws, int rowIndex, int colIndex) {
		Cell c = resolve(ws);
		if (c != null) {
			CellFormat p = c.getArea();
			if (p != null) {
				PivotNode item = null;
				switch (p.getAreaType()) {
				case 1:
					// An index of -1 on the matching axis matches every item of that area.
					if (rowIndex == -1) {
						return true;
					}
					item = ((PivotDropZone) p).getNode(c, rowIndex);
					break;
				case 2:
					if (colIndex == -1) {
						return true;
					}
					item = ((PivotDropZone) p).getNode(c, colIndex);
					break;
				case 3:
					item = ((ItemSet) c).getCurrentItem();
					break;
				default:
					return false;
				}

				// In multi mode the held items are compared with the displayed item's source, so
				// items that are not SortItem never match; single mode compares by identity.
				for (int i = 0; i < getCount(); i++) {
					if (owner.isAllowMulti()) {
						if (item instanceof SortItem) {
							if (((SortItem) item).getSource() == getItem(i)) {
								return true;
							}
						}
					} else {
						if (item == getItem(i)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sets the index.
	 * 
	 * @param index
	 *            the new index
	 */
	protected void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Sets the ref index.
	 * 
	 * @param i
	 *            the new ref index
	 */
	protected void setRefIndex(int i) {
		this.refIndex = i;
	}
	
	/**
	 * Gets the index.
	 * 
	 * @return the index
	 */
	protected int getIndex() {
		return index;
	}
	
	/**
	 * Resolve.
	 * 
	 * @param table
	 *            the table
	 * @return the cell
	 */
	Cell resolve(PivotTable table) {
		// In multi mode the target is a PivotFieldList that is looked up in the given table on
		// every call; otherwise the target is the cell itself.
		if (owner.isAllowMulti()) {
			return table.findCell((PivotField2) target);
		}
		return (Cell) target;
	}

	/**
	 * Checks if is exclusive.
	 * 
	 * @return true, if is exclusive
	 */
	protected boolean isExclusive() {
		return exclusive;
	}

	/**
	 * Ensure item capacity.
	 * 
	 * @param cap
	 *            the cap
	 */
	public void ensureItemCapacity(int cap) {
		// Grows to exactly count + cap with no doubling; for example count 3, cap 4 and length 2
		// give a new length of 7.
		if (items == null || count + cap > items.length) {
			PivotNode[] a = new PivotNode[count + cap];
			if (items != null) {
				System.arraycopy(items, 0, a, 0, count);
			}
			items = a;
		}
	}

	/**
	 * Ensure saved capacity.
	 * 
	 * @param cap
	 *            the cap
	 */
	public void ensureSavedCapacity(int cap) {
		if (savedIndices == null || savedCount + cap > savedIndices.length) {
			int[] a = new int[savedCount + cap];
			if (savedIndices != null) {
				System.arraycopy(savedIndices, 0, a, 0, savedCount);
			}
			savedIndices = a;
		}
	}

	/**
	 * Gets the item.
	 * 
	 * @param index
	 *            the index
	 * @return the item
	 */
	public PivotNode getItem(int index) {
		return items[index];
	}

	/**
	 * Gets the count.
	 * 
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Sets the item.
	 * 
	 * @param index
	 *            the index
	 * @param item
	 *            the item
	 */
	public void setItem(int index, PivotNode item) {
		// The index must be at most count; an index equal to count appends, and a full array
		// doubles, so a length of 2 becomes 4.
		if (index >= count) {
			count++;
			if (count > items.length)
				growItems();
		}
		items[index] = item;
	}

	/**
	 * Sets the saved index at.
	 * 
	 * @param index
	 *            the index
	 * @param value
	 *            the value
	 */
	public void setSavedIndexAt(int index, int value) {
		if (index >= savedCount) {
			savedCount++;
			// savedIndices starts out null, so ensureSavedCapacity must run before the first call
			// here.
			if (savedCount > savedIndices.length)
				growSavedIndices();
		}
		savedIndices[index] = value;
	}

	/**
	 * Adds the item.
	 * 
	 * @param item
	 *            the item
	 */
	public void addItem(PivotNode item) {
		setItem(count, item);
	}

	/**
	 * Makes the item the only one the condition holds.
	 * 
	 * @param item
	 *            the item
	 */
	public void setValue(PivotNode item) {
		while (count > 0)
			items[--count] = null;
		addItem(item);
	}

	/**
	 * Adds the saved index.
	 * 
	 * @param value
	 *            the value
	 */
	public void addSavedIndex(int value) {
		setSavedIndexAt(savedCount, value);
	}

	/**
	 * Removes the item.
	 * 
	 * @param index
	 *            the index
	 */
	public void removeItem(int index) {
		// The index must be below count; with count 5 and index 1, three slots shift left and slot
		// 4 is cleared.
		System.arraycopy(items, index + 1, items, index, count - (index) - 1);
		items[--count] = null;
	}

	/**
	 * Grow items.
	 */
	protected void growItems() {
		PivotNode[] a = new PivotNode[items.length * 2];
		System.arraycopy(items, 0, a, 0, items.length);
		items = a;
	}

	/**
	 * Grow saved indices.
	 */
	protected void growSavedIndices() {
		int[] a = new int[savedIndices.length * 2];
		System.arraycopy(savedIndices, 0, a, 0, savedIndices.length);
		savedIndices = a;
	}

	/**
	 * Gets the target.
	 * 
	 * @return the target
	 */
	@Override
	Filterable getTarget() {
		return target;
	}

	/**
	 * Checks if is item based.
	 * 
	 * @return true, if is item based
	 */
	@Override
	protected boolean isItemBased() {
		return true;
	}

	/**
	 * Matches.
	 * 
	 * @param that
	 *            the that
	 * @return true, if successful
	 */
	@Override
	boolean matches(BaseCondition that) {
		if (that instanceof ItemCondition) {
			ItemCondition a = (ItemCondition) that;
			// Equal when target, exclusive, index and count match and every held item of this
			// condition occurs in the other's items by identity.
			if (target == a.target && exclusive == a.exclusive
					&& index == a.index && count == a.count) {
				int i = 0;
				for (; i < count; i++) {
					int j = 0;
					for (; j < count; j++) {
						// Only this side's items are searched for, so with duplicates {A, A}
						// matches {A, B}.
						if (items[i] == a.items[j]) {
							break;
						}
					}
					if (j == count) {
						break;
					}
				}

				if (i == count) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean referencesCell(PivotDropZone area, ItemChain.Comparer axis, int maxItemIndex) {

		Cell t = resolve(area.getTable());
		if (t != null) {
			CellFormat p = t.getArea();
			// The cell lies in the given area, so the axis node at the cell's position decides the
			// result.
			if (p == area) {
				int colIndex = area.getPosition(t);
				if (colIndex <= maxItemIndex) {
					PivotNode item = axis.get(colIndex);
					if (item instanceof SortItem) {
						for (int i = 0; i < getCount(); i++) {
							if (((SortItem) item).getSource() == getItem(i)) {
								return true;
							}
						}
					}
					return false;
				} else {
					return true; // position beyond the known items, assume referenced
				}
			} else if (p instanceof PivotDropZone) {
				// In any other drop zone, a held item is referenced when its entry in the target,
				// found by legacy index, is neither owned-state nor bit8 and has a source.
				for (int i = 0; i < getCount(); i++) {
					PivotNode field = getItem(i);
					int index = field.getLegacyNewIndex();
					
					ItemSet iss = (ItemSet) t;
					PivotNode pn = iss.getItemAt(index);
					SortItem si = (SortItem) pn;
					
					if (si.isOwnedState() || si.isBit8()) {
						continue;
					}
					else if (si.getSource() == null) {
						continue;
					}
					else {
						return true; // hit
					}
				}
				return false;
			} else if (p instanceof PageFieldArea) {

				// This is the Page filter 
				SortItem si = ((ItemSet) t).getCurrentItem();
				// With no current item, any held item that is not owned-state counts, and every
				// held item counts when the table includes hidden items; otherwise only the
				// current item counts.
				for (int i = 0; i < getCount(); i++) {
					PivotNode field = getItem(i);
					int index = field.getLegacyNewIndex();
					PivotNode pn = ((ItemSet) t).getItemAt(index);
					SortItem cmpSi = (SortItem) pn;
					if (si == null
							&& (!cmpSi.isOwnedState() || area.getTable().includesHiddenItems())
							|| (si != null && si == cmpSi)) {
						return true;
					}
				}
				return false;
			}
			return false;
		}

		// A target that cannot be resolved is always reported as referenced.
		return true;
	}

	/**
	 * Restore target.
	 */
	@Override
	void restoreTarget() {

		// Multi mode only: the target is rebound to the field list at refIndex, and each saved
		// index is appended after any items already held.
		if (owner.isAllowMulti()) {
			PivotField2 pfl = ((SheetModel) owner.getPivotCache())
					.getCell(refIndex);
			target = pfl;
			if (savedCount > 0) {
				ensureItemCapacity(savedCount);
				for (int i = 0; i < savedCount; i++) {
					addItem(pfl.getItemAt(savedIndices[i]));
				}
			}
		}

	}
}

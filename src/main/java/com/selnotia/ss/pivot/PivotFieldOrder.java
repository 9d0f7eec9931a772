/*
 * Links a grouping field (primary) to the field it groups (secondary) and keeps sortOrder, a map
 * from each secondary item's index to the position of the primary item that holds it. snapshot
 * builds that map from the current groups, and relink rebuilds group membership from it. Both then
 * re-append primary items in the secondary field's sorted order, one per sheet cell. collectNew
 * clones new secondary items into the primary, and unlinkAll detaches this link and removes the
 * primary from the sheet.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.ArrayUtil;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.RecordKey;

public class PivotFieldOrder extends PivotOrderBase {
	
	private transient int[] sortOrder;
	
	PivotFieldOrder(PivotField2 primary, PivotField2 secondary) {
        super(primary, secondary);
	}	

	@Override
	public Mutable createInstanceBase(CopyContext ctx)
	{
		return new PivotFieldOrder((PivotField2)getPrimary().resolveCopy(ctx),
			(PivotField2)getSecondary().resolveCopy(ctx));
	}

	@Override
	public void copyFromBase(Const c, CopyContext ctx)
    {
		sortOrder = ArrayUtil.copyOf(((PivotFieldOrder) c).sortOrder);
		super.copyFromBase(c, ctx);
	}
	
	@Override
	protected Value getSecondaryAt(int i) {
		return getSecondary().getItemAt(i);
	}
	
	@Override
	protected Value getSecondaryAtSorted(int i) {
		return getSecondary().itemAtSorted(i);
	}
	
	@Override
	protected int secondaryCount() {
		return getSecondary().getItemCount();
	}
	
	@Override
	protected Value getPrimaryAt(int i) {
		return getPrimary().getItemAt(i);
	}
	
	@Override
	protected Value getPrimaryAtSorted(int i) {
		return getPrimary().itemAtSorted(i);
	}
	
	@Override
	protected int primaryCount() {
		return getPrimary().getItemCount();
	}

	protected void setSortOrder(int[] order) {
		sortOrder = order;
	}

	protected int[] getSortOrder() {
		return sortOrder;
	}

	/** for each item of the grouped field, the position of the group item it belongs to */
	protected int[] getIndexes() {
		return getSortOrder();
	}
	
	@Override
	protected Value createEntry(RecordKey key, LockingContext lockCtx) {
		return null;
	}
	
	/**
	 * Needs sortOrder to be filled first by snapshot or by a copy. Each secondary item is added to
	 * the primary item at its mapped position when that item is a group; ungrouped items are left
	 * as they are.
	 */
	@Override
	protected void relink() {
		PivotField2 primary = getPrimary();
		int linkIndex = getLinkIndex();
		// A link index above zero names another field on the sheet; the link is re-made and the
		// primary is attached to that field's owner.
		if(linkIndex > 0) {
			PivotField2 linked = primary.getSheet().getCell(linkIndex);
			linkTo(linked);
			unlink(linked);
			linked.getOwner().attach(primary);
		}
		PivotField2 secondary = getSecondary();
		int count = secondary.getItemCount();
		for(int i1 = 0; i1 < count; i1++) {
			Value entry = primary.getItemAt(sortOrder[i1]);
			if(entry instanceof GroupItem) {
				Value child = secondary.getItemAt(i1);
				((GroupItem)entry).add(child);
			}
		}
	
		int containerCount = primary.getSheet().getCellCount();
		for(int i1 = 0; i1 < containerCount; i1++)
			primary.appendItem(primary.getItemAt(sortOrder[secondary.itemAtSorted(i1).getLegacyNewIndex()]));
	}

	@Override
	protected void collectNew(boolean flag) {
		PivotField2 primary = getPrimary();
        PivotField2 secondary = getSecondary();
		int count = secondaryCount();
        for(int i = 0; i < count; i++) {
        	Value entry = secondary.getItemAt(i);
        	if(entry.isNewState())
                    primary.cloneItem(entry);
        }
	}

	/**
	 * Example: secondary items a, x and y with indexes 0, 1 and 2, plus primary items a and a
	 * group holding x and y, give sortOrder [0, 1, 1]. The primary order is then reset and rebuilt
	 * by the append loop.
	 */
	@Override
	protected void snapshot(boolean flag) {
		sortOrder = new int[getSecondary().getItemCount()];
        PivotField2 primary = getPrimary();
        PivotField2 secondary = getSecondary();
        int count = primary.getItemCount();
        for(short i1 = 0; i1 < count; i1++) {
        	Value entry = primary.getItemAt(i1);
        	if(entry instanceof GroupItem) {
        		GroupItem group = (GroupItem)entry;
        		int children = group.size();
        		for(int i2 = 0; i2 < children; i2++) {
        			Value child = group.getItem(i2);
        			sortOrder[secondary.indexOf(child).getLegacyNewIndex()] = i1;
        		}
        	} else {
        		sortOrder[secondary.indexOf(entry).getLegacyNewIndex()] = i1;
        	}
        }
        primary.resetOrder();
	
        int containerCount = primary.getSheet().getCellCount();
        for(int i2 = 0; i2 < containerCount; i2++) {
        	Value sorted = secondary.itemAtSorted(i2);
        	primary.appendItem(primary.getItemAt(sortOrder[sorted.getLegacyNewIndex()]));
		}
	}

	/**
	 * When there is no alternate field and the target is the secondary, the target loses its
	 * owner. The primary is removed from the sheet in every case.
	 */
	@Override
	protected void unlinkAll() {
		PivotField2 primary = getPrimary();
        PivotField2 target = getTarget();
		PivotOrderBase owner = target.getOwner();
		PivotField2 alternate = getAlternate();
		owner.unlink(alternate);
		owner.linkTo(alternate);
		if(alternate != null)
			alternate.getOwner().attach(target);
		else if(target == getSecondary())
			target.setOwner(null);
		primary.getSheet().removeCell(primary);
	}
}

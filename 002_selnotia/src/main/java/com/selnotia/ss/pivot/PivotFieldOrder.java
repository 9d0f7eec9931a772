package com.selnotia.ss.pivot;

import com.selnotia.util.ArrayUtil;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.RecordKey;

/**
 * Maps entries of the secondary list onto positions in the primary list. A group field in the
 * primary stands for several secondary entries.
 */
public class PivotFieldOrder extends PivotOrderBase {
	
	/**
	 * Transient, so it is set only by snapshot, setSortOrder or copyFromBase; relink needs it set.
	 */
	private transient int[] sortOrder;
	
	PivotFieldOrder(PivotFieldList primary, PivotFieldList secondary) {
        super(primary, secondary);
	}	

	@Override
	public Mutable createInstanceBase(CopyContext ctx)
	{
		return new PivotFieldOrder((PivotFieldList)getPrimary().resolveCopy(ctx),
			(PivotFieldList)getSecondary().resolveCopy(ctx));
	}

	@Override
	public void copyFromBase(Const c, CopyContext ctx)
    {
		sortOrder = ArrayUtil.copyOf(((PivotFieldOrder) c).sortOrder);
		super.copyFromBase(c, ctx);
	}
	
	@Override
	protected PivotEntry getSecondaryAt(int i) {
		return getSecondary().itemAt(i);
	}
	
	@Override
	protected PivotEntry getSecondaryAtSorted(int i) {
		return getSecondary().itemAtSorted(i);
	}
	
	@Override
	protected int secondaryCount() {
		return getSecondary().count();
	}
	
	@Override
	protected PivotEntry getPrimaryAt(int i) {
		return getPrimary().itemAt(i);
	}
	
	@Override
	protected PivotEntry getPrimaryAtSorted(int i) {
		return getPrimary().itemAtSorted(i);
	}
	
	@Override
	protected int primaryCount() {
		return getPrimary().count();
	}

	protected void setSortOrder(int[] order) {
		sortOrder = order;
	}

	protected int[] getSortOrder() {
		return sortOrder;
	}
	
	@Override
	protected PivotEntry createEntry(RecordKey key, LockingContext lockCtx) {
		// This order creates no entries of its own.
		return null;
	}
	
	@Override
	protected void relink() {
		PivotFieldList primary = getPrimary();
		int linkIndex = getLinkIndex();
		// A positive link index recreates the linked list and attaches the primary to that list's
		// owner.
		if(linkIndex > 0) {
			PivotFieldList linked = primary.getContainer().create(linkIndex);
			linkTo(linked);
			unlink(linked);
			linked.getOwner().attach(primary);
		}
		PivotFieldList secondary = getSecondary();
		int count = secondary.size();
		// Reattaches each secondary entry as a child of the group field it was recorded under.
		for(int i1 = 0; i1 < count; i1++) {
			PivotEntry entry = primary.itemAt(sortOrder[i1]);
			if(entry instanceof PivotGroupField) {
				PivotEntry child = secondary.itemAt(i1);
				((PivotGroupField)entry).setChild(child);
			}
		}
	
		int containerCount = primary.getContainer().count();
		// Rebuilds the primary order following the secondary's sorted order, so sortOrder must
		// cover every legacy index reached here.
		for(int i1 = 0; i1 < containerCount; i1++)
			primary.appendItem(primary.itemAt(sortOrder[secondary.itemAtSorted(i1).getLegacyNewIndex()]));
	}

	@Override
	protected void collectNew(boolean flag) {
		PivotFieldList primary = getPrimary();
        PivotFieldList secondary = getSecondary();
		int count = secondaryCount();
        for(int i = 0; i < count; i++) {
        	PivotEntry entry = secondary.getItemAtPos(i);
        	if(entry.isNewState())
                    primary.addItem(entry);
        }
	}

	@Override
	protected void snapshot(boolean flag) {
		// sortOrder[k] holds the primary position of the secondary entry with legacy index k.
		// Every child of a group field maps to the group's position: primary [A, G], with A at
		// index 0 and G holding indexes 1 and 2, gives {0, 1, 1}.
		sortOrder = new int[getSecondary().size()];
        PivotFieldList primary = getPrimary();
        PivotFieldList secondary = getSecondary();
        int count = primary.length();
        for(short i1 = 0; i1 < count; i1++) {
        	PivotEntry entry = primary.getEntry(i1);
        	if(entry instanceof PivotGroupField) {
        		PivotGroupField group = (PivotGroupField)entry;
        		int children = group.childCount();
        		for(int i2 = 0; i2 < children; i2++) {
        			PivotEntry child = group.childAt(i2);
        			sortOrder[secondary.indexOf(child).getLegacyNewIndex()] = i1;
        		}
        	} else {
        		sortOrder[secondary.indexOf(entry).getLegacyNewIndex()] = i1;
        	}
        }
        // The order is reset, then rebuilt below in the secondary's sorted order.
        primary.resetOrder();
	
        int containerCount = primary.getContainer().count();
        for(int i2 = 0; i2 < containerCount; i2++) {
        	PivotEntry sorted = secondary.itemAtSorted(i2);
        	primary.appendItem(primary.itemAt(sortOrder[sorted.getLegacyNewIndex()]));
		}
	}

	@Override
	protected void unlinkAll() {
		PivotFieldList primary = getPrimary();
        PivotFieldList target = getTarget();
		PivotOrderBase owner = target.getOwner();
		PivotFieldList alternate = getAlternate();
		// The owner is unlinked from and then relinked to the alternate. With no alternate, a
		// target that is the secondary loses its owner. The primary leaves its container last.
		owner.unlink(alternate);
		owner.linkTo(alternate);
		if(alternate != null)
			alternate.getOwner().attach(target);
		else if(target == getSecondary())
			target.setOwner(null);
		primary.getContainer().remove(primary);
	}
}

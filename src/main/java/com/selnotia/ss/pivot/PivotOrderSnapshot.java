/*
 * Saves and restores the legacy indexes of a single field's items, with every primary and
 * secondary accessor reading the same field. snapshot records each item's index into rowOrder, and
 * restore writes them back in item order. restore therefore relies on an earlier snapshot over the
 * same item count.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.RecordKey;

public class PivotOrderSnapshot extends PivotOrderBase {
	
	/**
	 * Holds item legacy indexes by item position, filled by snapshot.
	 */
	transient int[] rowOrder;
	
	PivotOrderSnapshot(PivotField2 list) {
        super(list, null);
	}	

	@Override
	public Mutable createInstanceBase(CopyContext ctx)
	{
		return new PivotOrderSnapshot((PivotField2)getPrimary().resolveCopy(ctx));
	}

	@Override
	public void copyFromBase(Const c, CopyContext ctx)
    {
		super.copyFromBase(c, ctx);
	}
	
	@Override
	protected Value getSecondaryAt(int i) {
		return getPrimary().getItemAt(i);
	}
	
	@Override
	protected Value getSecondaryAtSorted(int i) {
		return getPrimary().itemAtSorted(i);
	}
	
	@Override
	protected int secondaryCount() {
		return getPrimary().getItemCount();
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

	@Override
	protected Value createEntry(RecordKey key, LockingContext lockCtx) {
		return null;
	}
	
	/**
	 * Re-makes the link to the field named by a positive link index, attaches this field to that
	 * field's owner, then refreshes the field's order.
	 */
	@Override
	protected void relink() {
		int linkIndex = getLinkIndex();
		if(linkIndex > 0) {
			PivotField2 extra = getPrimary().getSheet().getCell(linkIndex);
			linkTo(extra);
			unlink(extra);
			extra.getOwner().attach(getPrimary());
		}
		getPrimary().refreshOrder();
	}

	/**
	 * A single field has no new items or links to handle, so this method and unlinkAll do nothing.
	 */
	@Override
	protected void collectNew(boolean flag) {
	}


	@Override
	protected void snapshot(boolean flag) {
		PivotField2 primary = getPrimary();
		int count = secondaryCount();
		rowOrder = new int[count];
		for(int i = 0; i < count; i++)
			rowOrder[i] = primary.getItemAt(i).getLegacyNewIndex();
		primary.refreshOrder();
	}

	@Override
	protected void restore() {
		PivotField2 primary = getPrimary();
		int count = secondaryCount();
		for(int i1 = 0; i1 < count; i1++)
			primary.getItemAt(i1).setLegacyNewIndex(rowOrder[i1]);
	}

	@Override
	protected void unlinkAll() {
	}
}

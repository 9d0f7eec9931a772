/*
 * Models one selection inside a pivot table. Static factories fix a type code and initial flags: 1
 * for label, row and all, 2 for field, 3 for simple, 4 for column, 5 for area, 6 for data, 16 for
 * item and 17 for field item. The selection holds a growable list of conditions, an optional
 * filter area, an optional extra item and a cell range. appliesTo and matchesRow test pivot items
 * against every condition. copyFromBase deep-copies the conditions and extra data, and sameAs
 * compares selections without regard to condition order. createFromState turns a stored type tag
 * into the matching factory call.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedContainer;

public class PivotSelection extends SharedContainer
{
	/**
	 * Not serialized; restore reads it as a cell index in the owner to rebuild pivotArea.
	 */
	transient int index;
	private final boolean dataOnly;
	private final boolean labelOnly;
	private final short type;
	private final RowTarget range;
	private int selIndex;
	private short subType;
	private boolean showAll;
	private boolean hidden;
	private boolean dirty;
	private boolean visible;
	private boolean expanded;
	private boolean allowMulti;
	private boolean filtered;
	/**
	 * Number of used slots in selections; slots at count and beyond are unused capacity.
	 */
	private int count;
	/**
	 * Starts with capacity 2 and doubles in growSelections, so the capacity is never zero.
	 */
	private BaseCondition[] selections;
	private PivotSelectionItem extraData;
	private int seq;

	private final PivotModel owner;
	private Filterable pivotArea;
	
	/**
	 * Typed view of ObjectArray storage; setArray keeps the typed array in step with the base array.
	 */
	static class PivotSelectionArray extends ObjectArray
	{
		@Override
		public Mutable newInstance(CopyContext copyinfo)
		{
			return new PivotSelectionArray();
		}
	
		/**
		 * The cast throws ClassCastException unless the base hands over an array whose runtime
		 * type is PivotSelection[].
		 */
		@Override
		protected void setArray(Object[] array)
		{
			super.setArray(array);
			this.array = (PivotSelection[])(PivotSelection[])array;
		}
		
		protected PivotSelection getItem(int index)
		{	
			return this.array[index];
		}
		
		
		private PivotSelection[] array;
		public PivotSelectionArray()
		{
			super(PivotSelection.class);
		}
	}
	

	public static interface PivotSelectionItem extends Mutable
	{
		
	}
	
	public boolean changed = false;
	
	private PivotSelection(final PivotModel owner, final boolean labelOnly, final boolean allowMulti, short type)
	{
		this(owner, labelOnly, false, allowMulti, type);
	}
	/**
	 * All other constructors end here; the range starts as (-1,-1,-1,-1) until the setters fill
	 * it.
	 */
	private PivotSelection(final PivotModel owner, final boolean labelOnly, final boolean dataOnly, final boolean allowMulti, short type)
	{
		this.count = 0;
		this.selections = new BaseCondition[2];
		this.owner = owner;
		this.labelOnly = labelOnly;
		this.dataOnly = dataOnly;
		this.allowMulti = allowMulti;
		this.type = type;
		this.range = new RowTarget(-1, -1, -1, -1);
	}
	private PivotSelection(final PivotModel owner, final boolean allowMulti, short type)
	{
		this(owner, false, allowMulti, type);
	}

	public static PivotSelection createDataSelection(final PivotModel owner, final boolean labelOnly)
	{
		// Data selections use type 6 and start hidden, so appliesTo returns false for them until
		// they are unhidden.
		PivotSelection selection = new PivotSelection(owner, labelOnly, false, (short) 6);
		selection.setHidden(true);
		return selection;
	}
	public static PivotSelection createRowSelection(final PivotModel owner)
	{
		// Row selections always allow multiple areas, which turns on the source-area check in
		// appliesTo and the area rebuild in restore.
		PivotSelection selection = new PivotSelection(owner, false, true, (short) 1);
		selection.setShowAll(true);
		return selection;
	}

	public static PivotSelection createLabelSelection(final PivotModel owner, final boolean labelOnly, final boolean areaMulti)
	{
		PivotSelection selection = new PivotSelection(owner, labelOnly, areaMulti, (short) 1);
		selection.setShowAll(true);
		return selection;
	}

	/** a label selection; with <code>allowMulti</code> its conditions name cache fields, so it holds in every table over the cache */
	public static PivotSelection create(final PivotModel owner, final boolean labelOnly, final boolean allowMulti)
	{
		return createLabelSelection(owner, labelOnly, allowMulti);
	}

	public static PivotSelection createAllSelection(final PivotModel owner, final boolean labelOnly, boolean dataOnly, boolean areaMulti)
	{
		PivotSelection selection = new PivotSelection(owner, labelOnly, dataOnly, areaMulti, (short) 1);
		selection.setHidden(true);
		return selection;
	}

	public static PivotSelection createFieldSelection(final PivotModel owner, final boolean labelOnly)
	{
		PivotSelection selection = new PivotSelection(owner, labelOnly, false, false, (short) 2);
		selection.setHidden(true);
		return selection;
	}
	public static PivotSelection createAreaSelection(final PivotModel owner, final Cell area)
	{
		PivotSelection selection = new PivotSelection(owner, false, false, (short) 5);
		// Type 5 is the only type whose own pivotArea seeds getSelectedArea.
		selection.pivotArea = area;
		selection.setHidden(true);
		return selection;
	}
	
	public static PivotSelection createItemSelection(final PivotModel owner, final short subType, final int selIndex)
	{
		PivotSelection selection = new PivotSelection(owner, false, false, (short) 16);
		selection.subType = subType;
		selection.selIndex = selIndex;
		selection.setHidden(true);
		return selection;
	}
	public static PivotSelection createFieldItemSelection(final PivotModel owner, final short index)
	{
		PivotSelection selection = new PivotSelection(owner, false, false, (short) 17);
		selection.subType = index;
		selection.setHidden(true);
		return selection;
	}
	
	
	public static PivotSelection createColumnSelection(final PivotModel owner, boolean labelOnly)
	{
		PivotSelection selection = new PivotSelection(owner, labelOnly, false, (short) 4);
		selection.setHidden(true);
		return selection;
	}
	public static PivotSelection createSimpleSelection(final PivotModel owner)
	{
		// Simple selections are not hidden, so appliesTo accepts every item for them straight
		// away.
		return new PivotSelection(owner, false, (short) 3);
	}

	boolean hasSelectedChild()
	{
		// A matching filter area counts as selected even when there are no conditions; with no
		// area and count 0 the result is false.
		boolean selected = (pivotArea != null && pivotArea.matchesFilter());
		
		// Scans from the last used condition down and stops at the first selected one.
		for(int child = count; !selected && child-- > 0; )
		{
			selected = selections[child].isSelected();
		}
		return selected;
		
	}
	
	@Override
	public Mutable createInstanceBase(CopyContext copyinfo)
	{
		// Only the final fields are set here from this instance, with the owner copied through
		// copyinfo; copyFromBase must then fill the mutable state.
		return new PivotSelection((PivotModel)owner.copy(copyinfo), labelOnly, dataOnly, allowMulti, type);
	}
	
	@Override
	public void copyFromBase(Const peer, CopyContext copyinfo)
	{
		final PivotSelection other = (PivotSelection)peer;
		
		this.range.copyFrom(other.range);
		this.selIndex = other.selIndex;
		this.subType = other.subType;
		this.showAll = other.showAll;
		this.hidden = other.hidden;
		this.dirty = other.dirty;
		this.visible = other.visible;
		this.expanded = other.expanded;
		this.allowMulti = other.allowMulti;
		this.filtered = other.filtered;
		this.count = other.count;
		
		// Keeps the source capacity but clones only the first count conditions, so the unused
		// slots stay null.
		this.selections = new BaseCondition[other.selections.length];
		for(int ii = 0; ii < count; ii++) 
		{
			this.selections[ii] = (BaseCondition)other.selections[ii].clone(copyinfo);
		}
		this.extraData = (other.extraData == null) ? null : (PivotSelectionItem)other.extraData.clone(copyinfo);

		this.seq = other.seq;
		super.copyFromBase(peer, copyinfo);
		this.pivotArea = (other.pivotArea == null)?null:(Filterable)other.pivotArea.getCopy(copyinfo);
	}

	public boolean accepts(final PivotSelection another)
	{
		return false;
	}

	//testing if pivot item of (row, col) is included by this selection. 
	boolean appliesTo(final PivotTable pivot, final int row, final int col)
	{
		// A hidden selection never applies, whatever its type or conditions.
		if(isHidden())
		{
			return false;
		}

		switch(getType())
		{
		case 3:
			
			return true;
			
		case 2:
		case 1: 
			// For types 1 and 2 every condition must apply; an empty condition list passes this
			// loop.
			for(int ii = 0; ii < getSelectionCount(); ii++)
			{
				if(!getSelection(ii).appliesTo(pivot, row, col))
				{
					return false;
				}
			}
			// With multiple areas, the item's key field must come from the cache whose source area
			// is pivotArea, compared by identity.
			if(isAllowMulti() && pivotArea != null)
			{
				final int index;
				PivotDropZone area; 
				// The row zone wins when a row is given and that zone has a key; the column zone
				// is tried only after that.
				if(row != -1 && (area = pivot.getRowZone()).hasKey())
				{
					index = row;
				}else if(col != -1 && (area = pivot.getColumnZone()).hasKey())
				{
					index = col;
				}else
				{
					// With neither zone usable and exactly one value field, the check falls back
					// to that field's cache; with any other count it accepts.
					if(pivot.getValueAxis().getCount() == 1)
						return pivotArea == pivot.getValueAxis().get(0).getCache().getSourceArea();
					return true;
				}
				// For example, row 3 with a keyed row zone takes item 3 of that zone and reads the
				// node at the zone's key index.
				final ItemChain item = area.getItem(index);
				final PivotField key = (PivotField) item.getNode(area.getKeyIndex());
				if(pivotArea != key.getCache().getSourceArea())
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}	
	
	public Filterable getSelectedArea()
	{
		Filterable area = null;
		switch(type)
		{
		case 5:
			area = pivotArea;
			break;
		}
		
		for(int ii = 0; ii < getSelectionCount(); ii++ ) 
		{
			BaseCondition selection = getSelection(ii);
			// Only conditions that are not item conditions, or item conditions marked exclusive,
			// contribute an area.
			if(!selection.isItemCondition() || ((ItemCondition)selection).isExclusive())
			{
				if(area == null) {
					area =selection.getArea();
				}
				else if(area != selection.getArea() && type != 1)
				{
					throw new AssertionError("not multiple selections");
				}
			}
		}
		return area;
	}
	
	public PivotModel getPivotCache() {
		return owner;
	}

	public Filterable getPivotArea() {
		return pivotArea;
	}

	public int getIndex() 
	{
		return index;
	}

	public short getSubType()
	{
		return subType;
	}

	public int getSelIndex()
	{
		return selIndex;
	}
	public void setSelIndex(int index)
	{
		selIndex = index;
	}
	public short getType()
	{
		return type;
	}
	
	public boolean isAllowMulti()
	{
		return allowMulti;
	}
	
	public boolean isExpanded()
	{
		return expanded;
	}
	
	public boolean isFiltered()
	{
		return filtered;
	}
	
	public boolean isShowAll()
	{
		return showAll;
	}
	
	public boolean isHidden() 
	{
		return hidden;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
	
	public void setPivotFilter(Filterable filter)
	{
		this.pivotArea = filter;
	}
	public void setIndex(int index) 
	{
		this.index = index;
	}
	
	public void setFiltered(boolean filtered)
	{
		this.filtered = filtered;
	}
	public void setShowAll(boolean showAll)
	{
		this.showAll = showAll;
	}
	
	public void setHidden(boolean hidden) 
	{
		this.hidden = hidden;
	}
	
	 public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean hasAllSelected()
	{
		// Type 16 counts as all-selected without looking at its conditions.
		if(type == 16)
			return true;
		for(int ii = getSelectionCount(); ii-- > 0; )
		{
			if(getSelection(ii).selectsAll())
				return true;
		}
		return false;
	}
	
	boolean isDataOnly()
	{
		return dataOnly;
	}
	
	public boolean isLabelOnly()
	{
		return labelOnly;
	}
	
	public int getStartRow()
	{
		return range.getFirstRow();
	}
	
	public int getStartCol()
	{
		return range.getLastRow();
	}
	
	public int getEndRow()
	{
		return range.getFirstColumn();
	}
	
	public int getEndCol()
	{
		return range.getLastColumn();
	}

	public void setStartRow(int row)
	{
		range.setFirstRow(row);	
	}
	public void setStartCol(int col)
	{
		range.setLastRow(col);
	}
	
	public void setEndRow(int row)
	{
		range.setFirstColumn(row);
	}
	
	public void setEndCol(int col)
	{
		range.setLastColumn(col);
	}

	
	public BaseCondition getSelection(int index)
	{
		return selections[index];
	}
	
	public int getSelectionCount()
	{
		return count;
	}
	
	public void setSelection(int index, BaseCondition selection)
	{
		// Only an index at or past count grows the list, and by one slot; for example, with count
		// 2 and capacity 2 adding sets count 3, doubles the capacity to 4 and stores at slot 2.
		// Callers keep index at most count.
		if(index >= count)
		{
			if(++count > selections.length)growSelections();
		}
		
		selections[index] = selection;
	}

	public void addSelection(BaseCondition selection)
	{
		setSelection(count, selection);
	}

	public void add(BaseCondition selection)
	{
		addSelection(selection);
	}
	
	protected void growSelections()
	{
		BaseCondition[] newList = new BaseCondition[selections.length*2];
		System.arraycopy(selections, 0, newList, 0, selections.length);
		selections = newList;
	}
	
	public void setExtra(PivotSelectionItem extra) {
		this.extraData = extra;		
	}
	
	public PivotSelectionItem getExtra() {
		return this.extraData;
	}

	/** the formula of the calculated item the selection covers: the extra it holds */
	public PivotOp.OpEntry getFormats() {
		return (PivotOp.OpEntry) this.extraData;
	}

	protected void restore() {
		if(isAllowMulti())
		{
			// Only multi-area selections rebuild their area. An index of 0 or below clears it, and
			// otherwise the owner, taken as a SheetModel, supplies the cell.
			this.pivotArea = (index<=0?null:((SheetModel)owner).getCell(index));
			for(int ii = count; ii-- > 0; )
				selections[ii].restore();
		}
	}
	protected boolean sameAs(PivotSelection other) {
		boolean sameAs = false;

		// Owner and pivotArea are compared by identity and the range by compare returning 0.
		if(this.owner != other.owner ||
				this.labelOnly != other.labelOnly ||
				this.type != other.type ||
				range.compare(other.range, null)!=0 ||
				this.pivotArea != other.pivotArea ||
				this.showAll!= other.showAll ||
				this.hidden != other.hidden ||
				this.visible != other.visible ||
				this.expanded != other.expanded ||
				this.allowMulti != other.allowMulti ||
				this.filtered != other.filtered ||
				this.seq != other.seq ||
				this.count != other.count)
		{
			sameAs = false;
		}else {
			int ii = 0;
			// Each condition here must equal some condition of other at any position; one
			// condition of other may match more than one of these.
			for(ii = 0; ii < count; ii++) {
				int jj = 0;
				for(jj = 0; jj < count; jj++) {
					if(selections[ii].sameAs(other.selections[jj]))
					{
						break;
					}
				}
				if(jj == count) {
					break;
				}
			}
			if(ii == count) {
				sameAs = true;
			}
		}

		return sameAs;
	}

	

	protected boolean matchesRow(final PivotDropZone axis, final ItemChain.Comparer table, final int index) 
	{
		int ii = 0;
		// Stops at the first condition that does not match; an empty list matches every row.
		while(ii < count && selections[ii].matches(axis, table, index))
			ii++;
		return ii == count;
	}

	int getSeq()
	{
		return seq;
	}

	
	void setSeq(int seq)
	{
		this.seq=seq;
	}
	
	
	public static PivotSelection createFromState(PivotCacheDefinition.Base ps, PivotTable owner, int func, boolean isColAxis, SheetModel cache)
	{
		PivotSelection selection = null;
		int tag = ps.getType();		
		// tag 6 is handled like tag 0
		tag = ((tag==6)?1:tag+1);
		switch(tag)
		{
		case 0x1:
			selection = createDataSelection(owner, isColAxis);
			break;
			
		case 0x2:
			// With a cache given the row selection is built on the cache and takes func as its
			// index, and a column axis throws AssertionError.
			if(cache!=null){
				if(isColAxis)
					throw new AssertionError();
				selection = createRowSelection(cache);
				selection.setIndex(func);
			}else {
				selection = createLabelSelection(owner, isColAxis, false);
			}
			break;
		case 0x3:
			selection = createFieldSelection(owner, isColAxis);
			break;
		case 0x4:
			selection = createSimpleSelection(owner);
			break;
		case 0x5:
			selection = createColumnSelection(owner, isColAxis);
			break;				
		case 0x6:
			// 0xFF throws, 0xFE selects the owner's data item, and any other value is passed to
			// getCell as a cell index.
			if (func==0xff)
				throw new AssertionError();
			selection = createAreaSelection(owner, (func==0xFE)?(owner.getDataItem()):owner.getCell(func));
			break;

		}
		return selection;
	}
	
	
	
	
}

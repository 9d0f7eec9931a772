/*
 * Represents a rectangular cell-range node that keeps itself registered in its workbook's spatial
 * index while its geometry changes. Each method that changes row, column, size, parent or bounds
 * follows one order: remember whether the node is listening, detach it from the index, apply the
 * change through RowTarget, then reattach only if it had been listening, with notifying cleared
 * for the duration. splitRegion and finishUpdate bracket a split: the first replaces this node
 * with children from createRegion, and the second swaps listening children for their distinct
 * peers. Bit flags answer the query methods, and next forms a singly linked chain.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.RTree;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.ss.WorksheetImpl;

public class ChartSheetNode extends RowTarget implements SheetNode{
	/**
	 * Copies share the same reference, and both getFormatInfo and getFormat return it.
	 */
	private final SheetNode.Variant format;
	private final WorksheetImpl workbook; // immutable
	private transient boolean notifying;
	/**
	 * Successor in the chain walked by clearLinks; setNext never lets it point at this node.
	 */
	private transient SheetNode next;
	/**
	 * Holds the pieces made by splitRegion until finishUpdate sets it back to null.
	 */
	private transient RowList children;
	private transient boolean inactive;
	/**
	 * True only while workbook.spatialIndex is among the attached listeners; it is not transient,
	 * yet the copy constructor leaves it false.
	 */
	private boolean listening;
	/**
	 * Guards detach against a reentrant call while the node is being removed from the index.
	 */
	private transient boolean busy;
	/**
	 * Bit set read by the query methods: for bits 1 through 128 a set bit turns the property off,
	 * while for bit 256 a set bit makes isFixed true.
	 */
	private final int flags;

	/**
	 * A copy starts with listening false and with no chain or children, so it is in no spatial
	 * index until attach is called.
	 */
	protected ChartSheetNode(ChartSheetNode chartSheetNode, CopyContext copyContext) {
		super(chartSheetNode, copyContext);
		workbook = (WorksheetImpl) ObjectCopier.copy((SharedConst) chartSheetNode.workbook, copyContext);
		format = chartSheetNode.format;
		flags = chartSheetNode.flags;
	}
	public ChartSheetNode(WorksheetImpl workbook, int row1, int col1, int row2, int col2, SheetNode.Variant format, int flags) {
		super(row1, col1, row2, col2);
		this.workbook = workbook;
		this.format = format;
		this.flags = flags;
		notifying = true;
		listening = false;
		busy = false;
	}
	@Override
	public void copy(Const src, CopyContext copyContext) {
		super.copy(src, copyContext);
	}
	protected WorksheetImpl getWorkbook() {
		return workbook;
	}
	@Override
	public RTree.Item.Kind getFormatInfo() {
		return format;
	}
	public Variant getFormat() {
		return format;
	}
	/**
	 * The node must not sit in the spatial index while its geometry changes, so it is removed
	 * first and put back afterwards. detach with notifying true skips onDetached and leaves
	 * inactive as it was. The listening value is saved before detach, so reattachment depends on
	 * the state at entry.
	 */
	public void reparent(RowTarget parent) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		super.setParent(parent);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}

	@Override
	public void setParent(RowTarget parent) {
		reparent(parent);
	}
	@Override
	public Mutable newInstance(CopyContext copyinfo) {
		return new ChartSheetNode(this, copyinfo);
	}
	public SheetNode duplicate(CopyContext copyinfo) {
		return (SheetNode) clone(copyinfo);
	}
	public SheetNode duplicateWithSize(CopyContext copyinfo, int height, int width) {
		SheetNode child = (SheetNode) clone(copyinfo);
		child.setSize(height, width);
		return child;
	}
	public SheetBase getContainer() {
		return null;
	}
	public SheetNode locate(Query query, boolean all) {
		return null;
	}
	protected void onAttached() {
	}
	protected void onDetached() {
	}

	protected RowTarget.RowList createRegion(int startRow, int startColumn, int endRow, int endColumn) {
		return null;
	}
	protected SheetNode getPeer() {
		return null;
	}
	public boolean isListening() {
		return listening;
	}
	public boolean isInactive() {
		return inactive;
	}
	@Override
	public void attachListener(RTree listener) {
		super.attachListener(listener);
		// Identity comparison, so only the workbook's own index changes listening.
		if (listener == workbook.spatialIndex) {
			listening = true;
		}
	}
	@Override
	public void detachListener(RTree listener) {
		super.detachListener(listener);
		if (listener == workbook.spatialIndex) {
			listening = false;
		}
	}
	/**
	 * Same order as reparent, wrapped around RowTarget.resize.
	 */
	public void setSize(int width, int height) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		super.resize(width, height);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}
	/**
	 * Adds dx to the row and dy to the column: at row 3, column 4, moveBy(2, -1) stores row 5,
	 * column 3.
	 */
	public void moveBy(int dx, int dy) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		storeRow(getRow() + dx);

		storeColumn(getColumn() + dy);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}

	/**
	 * This setter and the three below use reparent's order; applyRow and applyColumn pass the
	 * value through RowTarget, while setRowIndex and setColumnIndex store it directly.
	 */
	public void setRow(int dx) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		applyRow(dx);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}

	public void setColumn(int dy) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		applyColumn(dy);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}
	public void setRowIndex(int row) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		storeRow(row);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}
	public void setColumnIndex(int column) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		storeColumn(column);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}

	@Override
	public void setBounds(int row1, int col1, int row2, int col2) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		super.setBounds(row1, col1, row2, col2);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}
	/**
	 * Collapses the range to one cell, so (5, 2) becomes bounds 5,2 to 5,2, and inherits
	 * setBounds' detach and reattach.
	 */
	@Override
	public void setCorner(int naturalRow, int naturalColumn) {
		setBounds(naturalRow, naturalColumn, naturalRow, naturalColumn);
	}
	@Override
	public void replaceWith(RowTarget target) {
		notifying = false;
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		super.replaceWith(target);
		if (sentinal) {
			attach(workbook, true);
		}
		notifying = true;
	}
	/**
	 * Marks this node inactive and replaces children with createRegion's result. If the node was
	 * listening, each child is attached in its place, from last to first. notifying is left
	 * untouched here, and finishUpdate must follow to end the split.
	 */
	public final void splitRegion(int startRow, int startColumn, int endRow, int endColumn) {
		boolean sentinal = listening;
		if (listening) {
			detach(workbook, true);
		}
		inactive = true;
		children = createRegion(startRow, startColumn, endRow, endColumn);
		if (sentinal) {
			int n = children.size();
			while (--n >= 0) {
				SheetNode rt = (SheetNode) children.get(n);
				rt.attach(workbook, true);
			}
		}
	}
	/**
	 * Runs in three passes. First it detaches every listening child and notes whether any was
	 * detached. Next it collects the peer of each active child, skipping null peers and duplicates
	 * through indexOf. Last, only if something was detached, it attaches each collected peer that
	 * is not already listening. children is cleared at the end.
	 */
	public void finishUpdate() {
		int n = children.size();
		boolean found = false;
		while (--n >= 0) {
			ChartSheetNode child = (ChartSheetNode) children.get(n);
			if (child.listening) {
				child.detach(workbook, true);
				found = true;
			}
		}
		RowList peers = new RowList();
		n = children.size();
		while (--n >= 0) {
			ChartSheetNode child = (ChartSheetNode) children.get(n);
			if (!child.inactive) {
				SheetNode peer = child.getPeer();
				if (peer != null && peers.indexOf(peer) == -1) {
					peers.add((Object) peer);
				}
			}
		}
		if (found) {
			n = peers.size();
			while (--n >= 0) {
				ChartSheetNode child = (ChartSheetNode) peers.get(n);
				if (!child.listening) {
					child.attach(workbook, true);
				}
			}
		}
		children = null;
	}
	public boolean canMerge(boolean up, boolean side, int row1, int row2) {
		return false;
	}


	public void onMerge(boolean up, boolean side, int row1, int row2) {
	}
	// query
	public boolean isEditable() {
		// A clear bit 1 means editable; flags 5 gives false here, true for isSelectable and false
		// for isPrintable.
		return (flags & 1) == 0;
	}
	public boolean isSelectable(boolean mode) {
		return (flags & 2) == 0;
	}
	public boolean isPrintable(boolean mode) {
		return (flags & 4) == 0;
	}
	public boolean isLocked(boolean mode) {
		return (flags & 8) == 0;
	}
	public boolean isHidden(boolean mode) {
		return (flags & 16) == 0;
	}
	public boolean isFloating(boolean mode) {
		return (flags & 32) == 0;
	}
	public boolean isGrouped(short type) {
		return (flags & 64) == 0;
	}
	public boolean isMerged() {
		return false;
	}
	public boolean isLinked(short type) {
		return (flags & 128) == 0;
	}
	/**
	 * Unlike the checks above, a set bit 256 yields true.
	 */
	public boolean isFixed() {
		return (flags & 256) != 0;
	}
	public boolean matches(Query query) {
		return false;
	}

	public boolean isEmpty2() {
		return false;
	}
	// events
	public void onAdded(Event event) throws InvalidArgumentException {
	}
	public void onRemoved(Event event) throws InvalidArgumentException {
	}
	public void onMoved(Event event) throws InvalidArgumentException {
	}
	public void onResized(Event event) throws InvalidArgumentException {
	}
	public void onCopied(Event event) throws InvalidArgumentException {
	}
	public void onCleared(Event event) throws InvalidArgumentException {
	}
	public void onChanged(Event event) throws InvalidArgumentException {
	}
	// chain

	public final void clearLinks() {
		// Walks the chain from next, cutting each link before stepping on, so every node reached
		// ends with no successor; then clears this node's own link.
		SheetNode rt = next;
		while (rt != null) {
			SheetNode nextrt = rt.getNext();
			rt.setNext(null);
			rt = nextrt;
		}
		next = null;
	}
	public void setNext(SheetNode rt) {
		if (rt == this) {
			return;
		}
		next = rt;
	}
	public SheetNode getNext() {
		return next;
	}

	/**
	 * Attach this node in this RTree
	 * @hidden
	 */
	public void attach(WorksheetImpl wb, boolean notifying) {
		// Clears inactive before adding the node to the index; onAttached runs only when notifying
		// is true.
		inactive = false;
		attachTo(wb);
		if (notifying) {
			onAttached();
		}
	}
	/**
	 *  Detach this node from this RTree
	 * @hidden
	 */
	public void detach(WorksheetImpl wb, boolean notifying) {
		// Skips inactive nodes and reentrant calls. With notifying false, onDetached runs and the
		// node is marked inactive before removal, so later detach calls return early until attach
		// clears inactive; with notifying true neither happens.
		if (isInactive() || busy) {
			return;
		}
		busy = true;
		if (!notifying) {
			onDetached();
			inactive = true;
		}
		detachFrom(wb);
		busy = false;
	}
	public void attachTo(WorksheetImpl wb) {
		wb.spatialIndex.add((RTree.Item) this);
	}
	public void detachFrom(WorksheetImpl wb) {
		wb.spatialIndex.remove(this);
	}
}

/*
 * Represents a rectangular cell area that keeps its edges ordered, can be copied through the
 * Mutable contract, and can be compared, combined, cut around another rectangle and filed as an
 * item of an RTree. For the tree it maps columns to x and rows to y as half-open spans, so the
 * geometry methods add 1 to the last row and column. A parent area and the tree the area sits in
 * are kept in two fields, the tree one set through onAdd and onRemove. RowList holds such areas
 * and looks them up either by identity or by area.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.RTree;
import com.selnotia.format.Rect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.ss.CellRange;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.ObjectArray;

/**
 * A rectangular cell area given by its first and last row and column (both inclusive). In an
 * RTree it lies between columns col1 and col2 + 1 on the x axis and rows row1 and row2 + 1 on the
 * y axis.
 */
public class RowTarget extends CellRange implements Mutable
{
	/** A list of areas. */
	public static class RowList extends ObjectArray
	{
		public RowList()
		{
			super(RowTarget.class);
		}

		@Override
		public Mutable newInstance(CopyContext ctx)
		{
			return new RowList();
		}

		@Override
		public RowTarget get(int index)
		{
			return (RowTarget) super.get(index);
		}

		public RowTarget getRange(int index)
		{
			return (RowTarget) super.get(index);
		}

		/**
		 * Looks up by identity, so a different RowTarget with the same area is not found; find
		 * compares areas instead.
		 */
		public int indexOf(Object range)
		{
			return indexOfIdentity(range);
		}

		public boolean contains(Object range)
		{
			return indexOfIdentity(range) >= 0;
		}

		/** Removes the entry that is <code>range</code> itself; an area not in the list is ignored. */
		public void remove(Object range)
		{
			int i = indexOfIdentity(range);
			if (i >= 0)
				removeRange(i, 1);
		}

		/** The index of the first entry with the same area as <code>range</code>, or -1. */
		public int find(RowTarget range)
		{
			int n = size();
			for (int i = 0; i < n; i++)
				if (getRange(i).sameArea(range))
					return i;
			return -1;
		}
	}

	/**
	 * The enclosing area, if any; only setParent, getParent and dispose touch it, and copies never
	 * carry it.
	 */
	private RowTarget parent;
	/**
	 * The RTree the area was last attached to, or null; only a detach from that same tree clears
	 * it.
	 */
	private RTree tree;

	/** The single cell A1. */
	public RowTarget()
	{
		super(0, 0, 0, 0);
	}

	/**
	 * Goes through setBounds, so swapped edges are put in order: (5, 3, 2, 1) gives rows 2 to 5
	 * and columns 1 to 3.
	 */
	public RowTarget(int row1, int col1, int row2, int col2)
	{
		setBounds(row1, col1, row2, col2);
	}

	public RowTarget(CellRange other)
	{
		super(other);
	}

	/**
	 * Copies only the area; ctx is not used.
	 */
	protected RowTarget(RowTarget src, CopyContext ctx)
	{
		super(src);
	}

	// Const and Mutable

	@Override
	public Const clone(CopyContext ctx)
	{
		// The kind of copy comes from newInstance and its area from copy, so the parent and tree
		// links are not copied.
		Mutable copy = newInstance(ctx);
		copy.copy(this, ctx);
		return copy;
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new RowTarget();
	}

	/**
	 * src must be a RowTarget, or the cast throws ClassCastException; only its area is taken.
	 */
	@Override
	public void copy(Const src, CopyContext ctx)
	{
		set((RowTarget) src);
	}

	/**
	 * Resets to the single cell A1, the same area the no-argument constructor gives.
	 */
	@Override
	public void clear()
	{
		set(0, 0, 0, 0);
	}

	@Override
	public void shrink()
	{
	}

	/**
	 * Drops only the parent link; the tree link stays until detachListener clears it.
	 */
	@Override
	public void dispose()
	{
		parent = null;
	}

	/** Orders areas by first row, then first column, last row and last column. */
	@Override
	public int compare(Const other)
	{
		// Example: rows 2..5 against rows 2..3 with the same first column tie on the first row and
		// first column, then 5 against 3 gives a positive result.
		RowTarget o = (RowTarget) other;
		int d = Integer.compare(getRow1(), o.getRow1());
		if (d == 0)
			d = Integer.compare(getCol1(), o.getCol1());
		if (d == 0)
			d = Integer.compare(getRow2(), o.getRow2());
		if (d == 0)
			d = Integer.compare(getCol2(), o.getCol2());
		return d;
	}

	@Override
	public int compare(Const other, CollateInfo collateinfo)
	{
		return compare(other);
	}

	@Override
	public boolean equals(Const other)
	{
		// Equality is by area alone; parent and tree are not compared.
		return other instanceof RowTarget && sameArea((RowTarget) other);
	}

	@Override
	public boolean equals(Const other, CopyContext ctx)
	{
		return equals(other);
	}

	// bounds

	/** Sets the area, putting each pair of edges in order. */
	@Override
	public void setBounds(int row1, int col1, int row2, int col2)
	{
		set(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
	}

	/** Collapses the area to one cell. */
	public void setCorner(int row, int col)
	{
		setCell(row, col);
	}

	public final void setTo(RowTarget other)
	{
		set(other);
	}

	public final void setRange(RowTarget other)
	{
		set(other);
	}

	/** Takes over the area of <code>target</code>. */
	public void replaceWith(RowTarget target)
	{
		set(target);
	}

	/** Keeps the first row and column and gives the area <code>rows</code> rows and <code>cols</code> columns. */
	public void setSize(int rows, int cols)
	{
		resize(rows, cols);
	}

	/**
	 * A count below 1 is taken as 1, so the area never goes empty: at B2 (row 1, column 1),
	 * resize(0, 3) gives rows 1..1 and columns 1..3, B2:D2.
	 */
	protected final void resize(int rows, int cols)
	{
		set(getRow1(), getCol1(), getRow1() + Math.max(rows, 1) - 1, getCol1() + Math.max(cols, 1) - 1);
	}

	public final int getRow()
	{
		return getRow1();
	}

	public final int getColumn()
	{
		return getCol1();
	}

	/** Moves the area so that it starts at <code>row</code>, keeping its height. */
	protected final void storeRow(int row)
	{
		set(row, getCol1(), getRow2() + row - getRow1(), getCol2());
	}

	/** Moves the area so that it starts at <code>col</code>, keeping its width. */
	protected final void storeColumn(int col)
	{
		set(getRow1(), col, getRow2(), getCol2() + col - getCol1());
	}

	/** Sets the top edge, keeping the bottom one. */
	protected final void applyRow(int row)
	{
		set(Math.min(row, getRow2()), getCol1(), Math.max(row, getRow2()), getCol2());
	}

	/** Sets the left edge, keeping the right one. */
	protected final void applyColumn(int col)
	{
		set(getRow1(), Math.min(col, getCol2()), getRow2(), Math.max(col, getCol2()));
	}

	public final int getMinRow() { return getRow1(); }
	public final int getMinColumn() { return getCol1(); }
	public final int getMaxColumn() { return getCol2(); }

	/** A copy of this node for another place of a copied sheet; a plain area copies itself. */
	protected Const duplicateNode(CopyContext ctx)
	{
		return clone(ctx);
	}

	/** The area of a sheet node is the node itself. */
	public RowTarget getRange()
	{
		return this;
	}

	// tests

	public final boolean contains(int r1, int c1, int r2, int c2)
	{
		return covers(r1, c1, r2, c2);
	}

	public final boolean containsRange(RowTarget other)
	{
		return covers(other);
	}

	public final boolean sameArea(RowTarget other)
	{
		// A null area is never the same area.
		return other != null && equalsRange(other);
	}

	// combining

	/** Widens this area to take in <code>other</code>. */
	public final void union(RowTarget other)
	{
		union(other.getRow1(), other.getCol1(), other.getRow2(), other.getCol2());
	}

	/** Sets this area to the overlap of <code>a</code> and <code>b</code>; false (area unchanged) when they do not meet. */
	public final boolean setIntersection(RowTarget a, RowTarget b)
	{
		// Example: rows 0..4, columns 0..4 with rows 3..8, columns 2..6 gives rows 3..4, columns
		// 2..4.
		if (!a.intersects(b))
			return false;
		set(Math.max(a.getRow1(), b.getRow1()), Math.max(a.getCol1(), b.getCol1()), Math.min(a.getRow2(), b.getRow2()), Math.min(a.getCol2(), b.getCol2()));
		return true;
	}

	/**
	 * Cuts this area by the given rectangle: the bands above and below it, the parts left and right
	 * of it, and the overlap itself. An area the rectangle misses comes back whole.
	 */
	public RowList split(int r1, int c1, int r2, int c2)
	{
		// The edges are read once up front; every part is a new RowTarget, so this area itself
		// never changes.
		int row1 = getRow1(), col1 = getCol1(), row2 = getRow2(), col2 = getCol2();
		RowList parts = new RowList();
		if (!intersects(r1, c1, r2, c2)) {
			parts.add(new RowTarget(row1, col1, row2, col2));
			return parts;
		}
		// Example: rows 0..9, columns 0..9 cut by rows 3..5, columns 2..4 gives top rows 0..2 full
		// width, left rows 3..5 columns 0..1, the overlap, right rows 3..5 columns 5..9 and bottom
		// rows 6..9 full width; the parts never overlap and together cover the area.
		int top = Math.max(row1, r1), bottom = Math.min(row2, r2);
		int left = Math.max(col1, c1), right = Math.min(col2, c2);
		if (row1 < top)
			parts.add(new RowTarget(row1, col1, top - 1, col2));
		if (col1 < left)
			parts.add(new RowTarget(top, col1, bottom, left - 1));
		parts.add(new RowTarget(top, left, bottom, right));
		if (right < col2)
			parts.add(new RowTarget(top, right + 1, bottom, col2));
		if (bottom < row2)
			parts.add(new RowTarget(bottom + 1, col1, row2, col2));
		return parts;
	}

	// parent and tree

	public void setParent(RowTarget parent)
	{
		this.parent = parent;
	}

	public final RowTarget getParent()
	{
		return parent;
	}

	/** Called when the area is put into <code>listener</code>; the area remembers the tree. */
	public void attachListener(RTree listener)
	{
		tree = listener;
	}

	/** Called when the area is taken out of <code>listener</code>. */
	public void detachListener(RTree listener)
	{
		// Only the tree the area is attached to can clear the link; a detach from another tree
		// leaves it as it is.
		if (tree == listener)
			tree = null;
	}

	public void onAdd(RTree from)
	{
		attachListener(from);
	}

	public void onRemove(RTree from)
	{
		detachListener(from);
	}

	// RTree item geometry

	/** The number of cells. */
	public long getArea()
	{
		// Multiplied in long: 100000 rows by 100000 columns is 10^10 cells, past the int range.
		return (long) getRowCount() * getColumnCount();
	}

	/**
	 * Cells of the bounding box of both areas: A1 with C3 gives 3 columns by 3 rows, 9.
	 */
	public long getUnionArea(RTree.Item item)
	{
		RowTarget o = (RowTarget) item;
		long w = Math.max(getCol2(), o.getCol2()) - Math.min(getCol1(), o.getCol1()) + 1L;
		long h = Math.max(getRow2(), o.getRow2()) - Math.min(getRow1(), o.getRow1()) + 1L;
		return w * h;
	}

	public long getOverlapArea(RTree.Item item)
	{
		RowTarget o = (RowTarget) item;
		// Areas that don't meet return 0 here, since the widths below would come out zero or
		// negative for them.
		if (!intersects(o))
			return 0;
		long w = Math.min(getCol2(), o.getCol2()) - Math.max(getCol1(), o.getCol1()) + 1L;
		long h = Math.min(getRow2(), o.getRow2()) - Math.max(getRow1(), o.getRow1()) + 1L;
		return w * h;
	}

	public void attachTo(Rect rect)
	{
		// The tree box is half-open: cell A1 becomes x 0 to 1 and y 0 to 1.
		rect.set(getCol1(), getRow1(), getCol2() + 1L, getRow2() + 1L);
	}

	public long unionAreaWith(Rect rect)
	{
		// Measured in the tree's half-open units, so the last edges get +1 as in attachTo.
		long w = Math.max(getCol2() + 1L, rect.maxX) - Math.min(getCol1(), rect.minX);
		long h = Math.max(getRow2() + 1L, rect.maxY) - Math.min(getRow1(), rect.minY);
		return w * h;
	}

	public void attachAfter(Rect rect)
	{
		// Grows rect to take in this area while keeping whatever rect already covered.
		rect.minX = Math.min(rect.minX, getCol1());
		rect.minY = Math.min(rect.minY, getRow1());
		rect.maxX = Math.max(rect.maxX, getCol2() + 1L);
		rect.maxY = Math.max(rect.maxY, getRow2() + 1L);
	}

	public boolean intersects(Rect rect)
	{
		// The area's last column counts as inside and the rect's max edge as outside: column 5
		// meets a box with minX 5 but not one with maxX 5.
		return getCol1() < rect.maxX && rect.minX <= getCol2() && getRow1() < rect.maxY && rect.minY <= getRow2();
	}

	/** Whether <code>rect</code> (a tree node's box) holds this whole area. */
	public boolean contains(Rect rect)
	{
		// maxX > col2 means the box reaches past the last column: columns 2..4 fit in a box whose
		// maxX is 5.
		return rect.minX <= getCol1() && rect.minY <= getRow1() && rect.maxX > getCol2() && rect.maxY > getRow2();
	}

}

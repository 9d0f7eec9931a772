package com.selnotia.spreadsheet;

import com.selnotia.format.RTree;
import com.selnotia.format.Rect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.ObjectArray;

/**
 * A rectangular cell area given by its first and last row and column (both inclusive). In an
 * RTree it lies between columns col1 and col2 + 1 on the x axis and rows row1 and row2 + 1 on the
 * y axis.
 */
public class RowTarget extends MutableConst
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

		public int count()
		{
			return size();
		}

		public int indexOf(Object range)
		{
			return indexOfIdentity(range);
		}

		public boolean contains(Object range)
		{
			return indexOfIdentity(range) >= 0;
		}

		public void remove(Object range)
		{
			removeElement(range);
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

	protected int row1;
	protected int col1;
	protected int row2;
	protected int col2;
	private RowTarget parent;
	private RTree tree;

	public RowTarget()
	{
	}

	public RowTarget(int row1, int col1, int row2, int col2)
	{
		setBounds(row1, col1, row2, col2);
	}

	protected RowTarget(RowTarget src, CopyContext ctx)
	{
		super(src, ctx);
		setBounds(src.row1, src.col1, src.row2, src.col2);
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new RowTarget();
	}

	@Override
	public void copy(Const src, CopyContext ctx)
	{
		RowTarget r = (RowTarget) src;
		setBounds(r.row1, r.col1, r.row2, r.col2);
	}

	// bounds

	/** Sets the area, putting each pair of edges in order. */
	public void setBounds(int row1, int col1, int row2, int col2)
	{
		this.row1 = Math.min(row1, row2);
		this.row2 = Math.max(row1, row2);
		this.col1 = Math.min(col1, col2);
		this.col2 = Math.max(col1, col2);
	}

	/** Collapses the area to one cell. */
	public void setCorner(int row, int col)
	{
		setBounds(row, col, row, col);
	}

	public final void setCell(int row, int col)
	{
		setCorner(row, col);
	}

	public final void set(RowTarget other)
	{
		setBounds(other.row1, other.col1, other.row2, other.col2);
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

	protected final void resize(int rows, int cols)
	{
		row2 = row1 + Math.max(rows, 1) - 1;
		col2 = col1 + Math.max(cols, 1) - 1;
	}

	public final int getRow()
	{
		return row1;
	}

	public final int getColumn()
	{
		return col1;
	}

	/** Moves the area so that it starts at <code>row</code>, keeping its height. */
	protected final void storeRow(int row)
	{
		row2 += row - row1;
		row1 = row;
	}

	/** Moves the area so that it starts at <code>col</code>, keeping its width. */
	protected final void storeColumn(int col)
	{
		col2 += col - col1;
		col1 = col;
	}

	/** Sets the top edge, keeping the bottom one. */
	protected final void applyRow(int row)
	{
		setBounds(row, col1, row2, col2);
	}

	/** Sets the left edge, keeping the right one. */
	protected final void applyColumn(int col)
	{
		setBounds(row1, col, row2, col2);
	}

	public final int getRow1() { return row1; }
	public final int getCol1() { return col1; }
	public final int getRow2() { return row2; }
	public final int getCol2() { return col2; }
	public final int getFirstRow() { return row1; }
	public final int getFirstCol() { return col1; }
	public final int getLastRow() { return row2; }
	public final int getLastCol() { return col2; }
	public final int getMinRow() { return row1; }
	public final int getMinColumn() { return col1; }
	public final int getMaxRow() { return row2; }
	public final int getMaxColumn() { return col2; }

	/** The area of a sheet node is the node itself. */
	public RowTarget getRange()
	{
		return this;
	}

	public final int getRowCount()
	{
		return row2 - row1 + 1;
	}

	public final int getColumnCount()
	{
		return col2 - col1 + 1;
	}

	// tests

	public final boolean contains(int r1, int c1, int r2, int c2)
	{
		return row1 <= r1 && col1 <= c1 && row2 >= r2 && col2 >= c2;
	}

	public final boolean contains(int row, int col)
	{
		return contains(row, col, row, col);
	}

	public final boolean containsRange(RowTarget other)
	{
		return contains(other.row1, other.col1, other.row2, other.col2);
	}

	public final boolean intersects(int r1, int c1, int r2, int c2)
	{
		return row1 <= r2 && r1 <= row2 && col1 <= c2 && c1 <= col2;
	}

	public final boolean intersects(RowTarget other)
	{
		return intersects(other.row1, other.col1, other.row2, other.col2);
	}

	public final boolean sameArea(RowTarget other)
	{
		return other != null && row1 == other.row1 && col1 == other.col1 && row2 == other.row2 && col2 == other.col2;
	}

	// combining

	/** Widens this area to take in <code>other</code>. */
	public final void union(RowTarget other)
	{
		setBounds(Math.min(row1, other.row1), Math.min(col1, other.col1), Math.max(row2, other.row2), Math.max(col2, other.col2));
	}

	/** Sets this area to the overlap of <code>a</code> and <code>b</code>; false (area unchanged) when they do not meet. */
	public final boolean setIntersection(RowTarget a, RowTarget b)
	{
		if (!a.intersects(b))
			return false;
		setBounds(Math.max(a.row1, b.row1), Math.max(a.col1, b.col1), Math.min(a.row2, b.row2), Math.min(a.col2, b.col2));
		return true;
	}

	/**
	 * Cuts this area by the given rectangle: the bands above and below it, the parts left and right
	 * of it, and the overlap itself. An area the rectangle misses comes back whole.
	 */
	public RowList split(int r1, int c1, int r2, int c2)
	{
		RowList parts = new RowList();
		if (!intersects(r1, c1, r2, c2)) {
			parts.add(new RowTarget(row1, col1, row2, col2));
			return parts;
		}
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
		return (long) getRowCount() * getColumnCount();
	}

	public long getUnionArea(RTree.Item item)
	{
		RowTarget o = (RowTarget) item;
		long w = Math.max(col2, o.col2) - Math.min(col1, o.col1) + 1L;
		long h = Math.max(row2, o.row2) - Math.min(row1, o.row1) + 1L;
		return w * h;
	}

	public long getOverlapArea(RTree.Item item)
	{
		RowTarget o = (RowTarget) item;
		if (!intersects(o))
			return 0;
		long w = Math.min(col2, o.col2) - Math.max(col1, o.col1) + 1L;
		long h = Math.min(row2, o.row2) - Math.max(row1, o.row1) + 1L;
		return w * h;
	}

	public void attachTo(Rect rect)
	{
		rect.set(col1, row1, col2 + 1L, row2 + 1L);
	}

	public long unionAreaWith(Rect rect)
	{
		long w = Math.max(col2 + 1L, rect.maxX) - Math.min(col1, rect.minX);
		long h = Math.max(row2 + 1L, rect.maxY) - Math.min(row1, rect.minY);
		return w * h;
	}

	public void attachAfter(Rect rect)
	{
		rect.minX = Math.min(rect.minX, col1);
		rect.minY = Math.min(rect.minY, row1);
		rect.maxX = Math.max(rect.maxX, col2 + 1L);
		rect.maxY = Math.max(rect.maxY, row2 + 1L);
	}

	public boolean intersects(Rect rect)
	{
		return col1 < rect.maxX && rect.minX <= col2 && row1 < rect.maxY && rect.minY <= row2;
	}

	/** Whether <code>rect</code> (a tree node's box) holds this whole area. */
	public boolean contains(Rect rect)
	{
		return rect.minX <= col1 && rect.minY <= row1 && rect.maxX > col2 && rect.maxY > row2;
	}

	// text

	static void appendColumn(StringBuilder sb, int col)
	{
		int start = sb.length();
		col++;
		while (col > 0) {
			int d = (col - 1) % 26;
			sb.insert(start, (char) ('A' + d));
			col = (col - 1) / 26;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		appendColumn(sb, col1);
		sb.append(row1 + 1);
		if (row1 != row2 || col1 != col2) {
			sb.append(':');
			appendColumn(sb, col2);
			sb.append(row2 + 1);
		}
		return sb.toString();
	}
}

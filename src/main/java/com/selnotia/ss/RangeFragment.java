/*
 * Stores a kind bit set and, once in the constructor, derives three masks from it: traits for how
 * the fragment reacts to shifted cells, clearMask for which clear types remove it, and pasteMask
 * for which paste modes carry or replace it. The query methods read only these masks, while state
 * holds the removed mark and the marks of a running operation. An operation builds a
 * FragmentCursor for its block, marks fragments and cuts them through trim, clip, relocate or
 * apply. It then hands emptied or changed fragments to a FragmentTask to settle, and calls release
 * on the chain it linked.
 */
package com.selnotia.ss;

/**
 * A rectangular piece of sheet content that travels with its cells: a merged area, a validation or
 * conditional-format area, a table or pivot range, or the anchor of a shape. The sheet keeps its
 * fragments in a {@link FragmentIndex}; while an insert, delete, move, paste or clear sorts them,
 * they are chained through {@link #next()} and marked with the cursor of the operation.
 */
public class RangeFragment extends CellRange
{
	/** A merged cell area. */
	public static final short MERGED = 1;
	/** A data-validation area. */
	public static final short VALIDATION = 2;
	/** A conditional-format area. */
	public static final short FORMAT = 4;
	/** The range of a pivot table. */
	public static final short PIVOT_KEY = 8;
	/** The range of a table. */
	public static final short TABLE = 16;
	/** The cell anchor of a shape. */
	public static final short SHAPE = 32;
	/** Content that stays where it is when cells around it move. */
	public static final short KIND_SPECIAL = 64;

	// What a kind does when cells move; see traitsOf.
	private static final int MOVES = 0x01;
	private static final int STRETCHES = 0x02;
	private static final int SPLITS = 0x04;
	private static final int GROWS_AT_END = 0x08;
	private static final int ANCHORED = 0x10;
	private static final int LINKABLE = 0x20;
	private static final int FIXED = 0x40;

	// Marks set while an operation sorts the fragments; release() clears them.
	private static final int MOVED = 0x01;
	private static final int RESIZED = 0x02;
	private static final int COPIED = 0x04;
	private static final int REMOVED = 0x08;
	private static final int CHANGED = 0x10;

	private final short kind;
	/**
	 * Kind bits may be combined; traits and both masks then take the union of each bit's
	 * behaviour.
	 */
	private final int traits;
	/** Clear types (bit 1 formats, 2 contents, 4 the rest) that remove this kind. */
	private final int clearMask;
	/** Paste modes and pasted properties that replace this kind. */
	private final int pasteMask;
	/** What the fragment belongs to: a shape, a validation rule, a format block, a table. */
	protected Object owner;

	/**
	 * The index the fragment is filed in; relocate compares it with the target sheet's index, and
	 * flush removes the fragment from it once emptied.
	 */
	FragmentIndex index;
	private RangeFragment next;
	/**
	 * REMOVED survives release; the other marks last for one operation only.
	 */
	private int state;
	/**
	 * Each mark, store or cursor setter overwrites this, so only the last operation's cursor is
	 * kept.
	 */
	private FragmentCursor cursor;
	/**
	 * Set by linkCursor and carried to copies; release resets it.
	 */
	private boolean linked;
	/**
	 * Offsets from a reference line saved by saveAnchor; they mean something only until the
	 * matching restoreAnchor.
	 */
	private int anchorRow;
	private int anchorCol;

	public RangeFragment(short kind, int row1, int col1, int row2, int col2, Object owner)
	{
		super(row1, col1, row2, col2);
		this.kind = kind;
		this.traits = traitsOf(kind);
		this.clearMask = clearMaskOf(kind);
		this.pasteMask = pasteMaskOf(kind);
		this.owner = owner;
	}

	private static int traitsOf(short kind)
	{
		// Example: VALIDATION gives MOVES, STRETCHES, SPLITS and LINKABLE, and MERGED|SHAPE gives
		// MOVES, STRETCHES and ANCHORED.
		int t = 0;
		if ((kind & MERGED) != 0)
			t |= MOVES | STRETCHES;
		if ((kind & (VALIDATION | FORMAT)) != 0)
			t |= MOVES | STRETCHES | SPLITS | LINKABLE;
		if ((kind & PIVOT_KEY) != 0)
			t |= MOVES | FIXED;
		if ((kind & TABLE) != 0)
			t |= MOVES | STRETCHES | GROWS_AT_END;
		if ((kind & SHAPE) != 0)
			t |= MOVES | ANCHORED;
		if ((kind & KIND_SPECIAL) != 0)
			t |= FIXED;
		return t;
	}

	private static int clearMaskOf(short kind)
	{
		int m = 0;
		// A clear of mode 7 therefore removes every kind except SHAPE, whose mask stays 0.
		if ((kind & (MERGED | FORMAT)) != 0)
			m |= 1;
		if ((kind & (TABLE | PIVOT_KEY)) != 0)
			m |= 2;
		if ((kind & (VALIDATION | KIND_SPECIAL)) != 0)
			m |= 4;
		return m;
	}

	private static int pasteMaskOf(short kind)
	{
		// Shapes, tables, pivot ranges and KIND_SPECIAL get 0, so no paste mode or property
		// reaches them.
		int m = 0;
		if ((kind & MERGED) != 0)
			m |= 1 | 4;
		if ((kind & FORMAT) != 0)
			m |= 4;
		if ((kind & VALIDATION) != 0)
			m |= 2;
		return m;
	}

	public final short getKind()
	{
		return kind;
	}

	/** Whether the fragment is of any of the kinds in the mask. */
	public final boolean hasKind(short mask)
	{
		return (kind & mask) != 0;
	}

	/** Whether a clear of the given type removes the fragment. */
	public final boolean hasMode(short mode)
	{
		return (clearMask & mode) != 0;
	}

	/** Whether a paste in the given mode carries the fragment along. */
	public final boolean acceptsMode(short mode)
	{
		return (pasteMask & mode) != 0;
	}

	/** Whether pasting the given properties over the fragment replaces it. */
	public final boolean acceptsProps(short props)
	{
		// Reads the same mask as acceptsMode, so paste modes and pasted properties share its bits.
		return (pasteMask & props) != 0;
	}

	/** The shape anchored by the fragment, or null when it anchors none. */
	public final AnchoredShape getShape()
	{
		return owner instanceof AnchoredShape ? (AnchoredShape) owner : null;
	}

	// ---- how the kind reacts to moving cells

	public final boolean canMove()
	{
		// A removed fragment no longer moves, even when its kind would.
		return (traits & MOVES) != 0 && (state & REMOVED) == 0;
	}

	/** Whether the fragment stays where it is when a block of cells is moved over it. */
	public final boolean isFixed()
	{
		return (traits & FIXED) != 0;
	}

	/** Whether the fragment keeps its place along the given axis while rows or columns change size. */
	public final boolean isFixed(boolean cols)
	{
		// The axis is not consulted: the answer is the same for rows and columns.
		return (traits & FIXED) != 0;
	}

	/** Whether the fragment grows and shrinks with lines inserted into or deleted from it. */
	public final boolean isFullSpan(boolean cols)
	{
		return (traits & STRETCHES) != 0;
	}

	/** Whether the fragment can be cut into per-line pieces, as a per-cell property can. */
	public final boolean isSplittable(ShiftDirection direction)
	{
		return (traits & SPLITS) != 0;
	}

	/**
	 * Whether lines inserted at the fragment's first line join it. That holds for a per-cell
	 * property that starts at the sheet's first line, where no earlier line can be copied.
	 */
	public final boolean growsAtStart(boolean cols)
	{
		// A validation or format area starting at row 0 answers true for rows; one starting at row
		// 3 answers false.
		return (traits & SPLITS) != 0 && (cols ? col1 == 0 : row1 == 0);
	}

	/** Whether lines inserted right after the fragment join it, as a table takes in new rows. */
	public final boolean growsAtEnd(boolean cols)
	{
		return (traits & GROWS_AT_END) != 0;
	}

	public final boolean canGrowAtStart(boolean cols)
	{
		return (traits & STRETCHES) != 0;
	}

	public final boolean canGrowAtEnd(boolean cols)
	{
		return (traits & STRETCHES) != 0;
	}

	public final boolean hasAnchor()
	{
		return (traits & ANCHORED) != 0;
	}

	/** Whether the fragment takes part in a batch of row or column size changes. */
	public final boolean isShiftable()
	{
		return (traits & ANCHORED) != 0;
	}

	/** Whether the fragment goes along with its cells when a range is sorted. */
	public final boolean isSortable()
	{
		return (traits & SPLITS) != 0;
	}

	/** Whether the fragment may keep pointing at the book it was copied from. */
	public final boolean isLinkable()
	{
		return (traits & LINKABLE) != 0;
	}

	/** Whether a change of the fragment has to be reported once the operation ends. */
	public final boolean needsNotify()
	{
		return (kind & (VALIDATION | FORMAT | TABLE | PIVOT_KEY)) != 0;
	}

	/**
	 * Whether the fragment still covers cells of the sheet's data and has not been taken out; the
	 * anchor of a shape lies over the cells and holds none of their data.
	 */
	public final boolean isActive()
	{
		return (state & REMOVED) == 0 && !isEmpty() && (kind & SHAPE) == 0;
	}

	public final boolean isMoved()
	{
		return (state & MOVED) != 0;
	}

	public final boolean isChanged()
	{
		return (state & CHANGED) != 0;
	}

	// ---- chain and marks

	public final RangeFragment next()
	{
		return next;
	}

	public final void link(RangeFragment nextFragment)
	{
		next = nextFragment;
	}

	/** Unlinks the chain that starts here and clears the marks of the operation that built it. */
	public final void release()
	{
		RangeFragment f = this;
		while (f != null)
		{
			// The next link is read before it is cleared; otherwise the walk would stop after the
			// first fragment.
			RangeFragment n = f.next;
			f.next = null;
			// REMOVED stays, so a fragment taken out during the operation keeps answering false
			// from canMove and isActive.
			f.state &= ~(MOVED | RESIZED | COPIED | CHANGED);
			f.cursor = null;
			f.linked = false;
			f = n;
		}
	}

	public final void markMoved(FragmentCursor c)
	{
		state |= MOVED;
		cursor = c;
	}

	public final void markResized(FragmentCursor c)
	{
		state |= RESIZED;
		cursor = c;
	}

	public final void markCopied(FragmentCursor c)
	{
		state |= COPIED;
		cursor = c;
	}

	public final void markRemoved(FragmentCursor c)
	{
		state |= REMOVED;
		cursor = c;
	}

	/** Keeps the cursor of a clear for {@link #update}. */
	public final void store(FragmentCursor c)
	{
		cursor = c;
	}

	/** The paste that copies this fragment to its written area. */
	public final void setSourceCursor(FragmentCursor c)
	{
		state |= COPIED;
		cursor = c;
	}

	/** The paste that writes over this fragment. */
	public final void setTargetCursor(FragmentCursor c)
	{
		cursor = c;
	}

	/** Copies made through the cursor keep pointing at this fragment's book. */
	public final void linkCursor(FragmentCursor c)
	{
		cursor = c;
		linked = true;
	}

	// ---- sheet index

	/** Files the fragment in the sheet's index; with notify, the sheet is marked modified. */
	public final void register(WorksheetImpl sheet, boolean notify)
	{
		// REMOVED is cleared first, so a fragment that was taken out moves and counts as active
		// again once it is filed.
		state &= ~REMOVED;
		sheet.fragmentIndex.add(this);
		if (notify)
			sheet.notifyModified();
	}

	public final void unregister(WorksheetImpl sheet, boolean notify)
	{
		sheet.fragmentIndex.remove(this);
		state |= REMOVED;
		if (notify)
			sheet.notifyModified();
	}

	/**
	 * Settles the fragment after a clear: a fragment whose clear type matched the stored cursor
	 * lies wholly inside the cleared block and leaves the sheet; any other is filed again.
	 */
	public final void update(WorksheetImpl sheet, boolean notify)
	{
		// Example: a clear of mode 2 over rows 0..20 takes out a TABLE fragment at rows 5..9 but
		// files again a MERGED one there, whose clear mask lacks bit 2. Without a stored cursor
		// the fragment is always filed again.
		if (cursor != null && hasMode(cursor.mode) && isWithin(cursor.row1, cursor.col1, cursor.row2, cursor.col2))
			unregister(sheet, notify);
		else
			register(sheet, notify);
	}

	// ---- geometry

	/** Moves the last row and column by the deltas, growing or shrinking the fragment. */
	public final void extend(int rows, int cols)
	{
		// A negative delta larger than the size takes row2 or col2 below the first line, which
		// leaves the fragment empty.
		row2 += rows;
		col2 += cols;
		state |= CHANGED;
	}

	/** Cuts the fragment off at the first line of the cursor's block along the cursor's axis. */
	public final void trim(FragmentCursor c)
	{
		if (c.direction() == ShiftDirection.COLUMNS)
		{
			// Only a fragment reaching the cursor's first column changes; one that ends before it
			// is left alone.
			if (col2 >= c.col1)
			{
				col2 = Math.max(col1 - 1, c.col1 - 1);
				state |= CHANGED;
			}
		}
		else if (row2 >= c.row1)
		{
			// Example: a fragment of rows 5..10 with a cursor from row 8 ends at row 7; a cursor
			// from row 3 gives max(4, 2) = 4, just before row1, so the fragment is empty.
			row2 = Math.max(row1 - 1, c.row1 - 1);
			state |= CHANGED;
		}
	}

	/** Removes the part inside the cursor's block. */
	public final void clip(FragmentCursor c)
	{
		cut(c.row1, c.col1, c.row2, c.col2);
	}

	/** Removes the part that a paste through the cursor writes over, when the fragment is on that sheet. */
	public final void relocate(FragmentCursor c)
	{
		// The source block is moved by the cursor's offsets onto the written area; when a target
		// sheet is set, a fragment filed in another sheet's index is left as it is.
		if (c.targetSheet == null || index == c.targetSheet.fragmentIndex)
			cut(c.row1 + c.rowOffset, c.col1 + c.colOffset, c.row2 + c.rowOffset, c.col2 + c.colOffset);
	}

	/** Applies a clear through the cursor: the fragment loses the cleared part when the clear type removes its kind. */
	public final void apply(FragmentCursor c)
	{
		// A cursor from the insert, delete or move create has mode 0, so apply never cuts through
		// it.
		if (hasMode(c.mode))
			cut(c.row1, c.col1, c.row2, c.col2);
	}

	/**
	 * Takes the block out of the fragment. The rest is kept when it is one rectangle; when the
	 * block cuts a hole or a notch, the largest rectangle of the rest is kept.
	 */
	private void cut(int r1, int c1, int r2, int c2)
	{
		if (!intersects(r1, c1, r2, c2))
			return;
		state |= CHANGED;
		if (isWithin(r1, c1, r2, c2))
		{
			// Emptied by putting the last row just before the first; the columns are left as they
			// are.
			row2 = row1 - 1;
			return;
		}
		CellRange[] rest = subtract(new CellRange(r1, c1, r2, c2));
		CellRange best = rest[0];
		for (int i = 1; i < rest.length; i++)
		{
			// Sizes are compared as long, because up to 1073741824 rows times 32768 columns does
			// not fit in an int. Example: rows 0..9 minus rows 3..4 over all columns leaves pieces
			// of 3 and 5 rows, and the 5-row piece is kept; on a tie the earlier piece stays.
			if ((long) rest[i].getRowCount() * rest[i].getColCount() > (long) best.getRowCount() * best.getColCount())
				best = rest[i];
		}
		set(best);
	}

	/**
	 * A new fragment of the same kind and owner, one line thick, for the lines an insert adds
	 * next to this one: its first line when the piece goes after it, its last line otherwise.
	 */
	public final RangeFragment split(ShiftDirection direction, boolean after)
	{
		// createCopy shares the owner, so the piece belongs to the same rule, format or table.
		RangeFragment piece = createCopy();
		if (direction == ShiftDirection.ROWS)
			piece.setRows(after ? row1 : row2, after ? row1 : row2);
		else
			piece.setCols(after ? col1 : col2, after ? col1 : col2);
		return piece;
	}

	/** A copy of the fragment moved by the offsets, for a paste; copies of a linked fragment stay linked. */
	public final RangeFragment copy(CopyContext context, int rows, int cols)
	{
		RangeFragment copy = createCopy();
		copy.offset(rows, cols);
		// The copy comes from the constructor with no marks and no chain; only linked is carried
		// over.
		copy.linked = linked;
		return copy;
	}

	/** The copy that split and copy start from; a fragment class with its own data copies it here. */
	protected RangeFragment createCopy()
	{
		return new RangeFragment(kind, row1, col1, row2, col2, owner);
	}

	// ---- anchors

	/** Remembers the fragment's offset from (row, col) on the axes that are shifted. */
	public final void saveAnchor(boolean rows, boolean cols, int row, int col)
	{
		if (rows)
			anchorRow = row1 - row;
		if (cols)
			anchorCol = col1 - col;
	}

	/** Puts the fragment back at its saved offset from (row, col), keeping its size. */
	public final void restoreAnchor(boolean rows, boolean cols, int row, int col)
	{
		if (rows)
			setRows(row + anchorRow, row + anchorRow + row2 - row1);
		if (cols)
			setCols(col + anchorCol, col + anchorCol + col2 - col1);
	}

	/** Starts a batch of size changes: the anchor is saved against the first changed line. */
	public final void beginShift(boolean rows, boolean cols, int row, int col)
	{
		saveAnchor(rows, cols, row, col);
	}

	/** Ends a batch of size changes: the anchor is restored and the anchored shape placed again. */
	public final void endShift(boolean rows, boolean cols, int row, int col)
	{
		restoreAnchor(rows, cols, row, col);
		AnchoredShape shape = getShape();
		// Only a fragment owned by an AnchoredShape has a shape to refresh.
		if (shape != null)
			shape.refresh();
	}

	/**
	 * The block an operation works on: its source cells, the offset to where they go, the sheet
	 * they go to, and the paste or clear mode.
	 */
	public static class FragmentCursor extends CellRange
	{
		final short mode;
		final WorksheetImpl targetSheet;
		final int rowOffset;
		final int colOffset;

		private FragmentCursor(short mode, int row1, int col1, int row2, int col2, WorksheetImpl targetSheet, int rowOffset, int colOffset)
		{
			super(row1, col1, row2, col2);
			this.mode = mode;
			this.targetSheet = targetSheet;
			this.rowOffset = rowOffset;
			this.colOffset = colOffset;
		}

		/** A block of the sheet that is checked or cut in place, with every clear type. */
		public static FragmentCursor create(WorksheetImpl sheet, int row1, int col1, int row2, int col2)
		{
			// Mode 7 sets all three clear bits, so hasMode is true for any kind with a clear mask.
			return new FragmentCursor((short) 7, row1, col1, row2, col2, sheet, 0, 0);
		}

		/** A block of the sheet that is cleared with the given clear type. */
		public static FragmentCursor create(short mode, WorksheetImpl sheet, int row1, int col1, int row2, int col2)
		{
			return new FragmentCursor(mode, row1, col1, row2, col2, sheet, 0, 0);
		}

		/** A block that an insert, delete or move shifts so that its first cell lands on (toRow, toCol). */
		public static FragmentCursor create(WorksheetImpl sheet, int row1, int col1, int row2, int col2, WorksheetImpl target,
				int toRow, int toCol, boolean insert, boolean delete)
		{
			// Mode 0 matches no clear or paste mask. The offsets carry the first cell to (toRow,
			// toCol): rows 5..9 moved to row 8 give rowOffset 3. Only the target sheet is kept.
			return new FragmentCursor((short) 0, row1, col1, row2, col2, target, toRow - row1, toCol - col1);
		}

		/** A block of the source sheet pasted in the given mode so that its first cell lands on (toRow, toCol) of target. */
		public static FragmentCursor create(short mode, WorksheetImpl source, int row1, int col1, int row2, int col2, WorksheetImpl target,
				int toRow, int toCol, boolean keepSource)
		{
			return new FragmentCursor(mode, row1, col1, row2, col2, target, toRow - row1, toCol - col1);
		}

		/** The axis of a shift: columns when the block moves sideways only. */
		ShiftDirection direction()
		{
			// Offsets (0, 3) give COLUMNS; (2, 0) and (2, 3) give ROWS, so a diagonal move is
			// treated as a row shift.
			return rowOffset == 0 && colOffset != 0 ? ShiftDirection.COLUMNS : ShiftDirection.ROWS;
		}
	}

	/**
	 * Collects the fragments that an operation emptied or changed and settles them when it is
	 * flushed: emptied fragments leave their index, changed ones stay filed.
	 */
	public static class FragmentTask
	{
		private RangeFragment[] queue = new RangeFragment[8];
		private int count;

		public void add(RangeFragment fragment)
		{
			// The identity check keeps a fragment from being queued twice; the scan is linear in
			// the queue size.
			for (int i = 0; i < count; i++)
			{
				if (queue[i] == fragment)
					return;
			}
			if (count == queue.length)
				queue = java.util.Arrays.copyOf(queue, count * 2);
			queue[count++] = fragment;
		}

		/** The number of fragments waiting to be settled. */
		protected int size()
		{
			return count;
		}

		/** Takes emptied fragments out of their index and forgets the waiting ones. */
		protected void flush()
		{
			for (int i = 0; i < count; i++)
			{
				RangeFragment f = queue[i];
				// Slots are nulled, so the queue keeps no reference after flush.
				queue[i] = null;
				if (f.isEmpty())
				{
					if (f.index != null)
						f.index.remove(f);
					// Marked REMOVED even when it was in no index, so canMove and isActive report
					// it gone.
					f.state |= REMOVED;
				}
				f.state &= ~CHANGED;
			}
			count = 0;
		}

		/**
		 * Settles the waiting fragments; true when one left the index or still meets either block,
		 * so that the caller has to look at the blocks again. other may be null.
		 */
		boolean drain(CellRange area, CellRange other)
		{
			if (count == 0)
				return false;
			boolean again = false;
			for (int i = 0; i < count; i++)
			{
				RangeFragment f = queue[i];
				// Tested before flush, which removes emptied fragments: an emptied one counts
				// while it is still filed, and a live one counts when it meets either block.
				if (f.isEmpty() ? f.index != null : f.intersects(area) || (other != null && f.intersects(other)))
					again = true;
			}
			flush();
			return again;
		}

		/** Same as drain for a single block. */
		boolean processPending(int row1, int col1, int row2, int col2)
		{
			return drain(new CellRange(row1, col1, row2, col2), null);
		}
	}
}

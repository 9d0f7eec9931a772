/*
 * Keeps the recalculation state shared by linked books. Every edit goes through nextStamp, which
 * raises calcLevel by one and records it as pendingChange, so the calc level also serves as a
 * rising edit stamp. invalidate and onCellRemoved also set structureChanged, so a running
 * calculation restarts its chain. begin and end count open edit passes, each of which gets a fresh
 * stamp. Stamps are handed out under the state's own lock.
 */
package com.selnotia.ss;

/**
 * The recalculation state shared by books whose formulas refer to each other: the books that are
 * calculated together, the calc level the last run reached, and the stamps that mark edits so a
 * run can tell which cells changed since it last completed.
 */
public abstract class BookState
{
	/**
	 * the aux value of a cell whose array or table formula was removed: an empty block
	 */
	private static final CellValue EMPTY = new CellValue()
	{
		// An empty block: it has no sheet, all its bounds are 0 and it is not an array formula.
		// emptyValue hands out this one shared instance.
		public WorksheetImpl getSheet()
		{
			return null;
		}

		public void setUsed()
		{
		}

		public int getLeft()
		{
			return 0;
		}

		public int getRight()
		{
			return 0;
		}

		public int getTop()
		{
			return 0;
		}

		public int getBottom()
		{
			return 0;
		}

		public boolean isArrayFormula()
		{
			return false;
		}
	};

	/** the books calculated together; the owning book is the first */
	public Workbook[] books;

	/** false once the books are closing: nothing is calculated any more */
	public boolean active = true;

	/**
	 * the calc level the current or last run works at; formula cells calculated below it are due.
	 * Every edit raises it (see nextStamp), so it also serves as the edit stamp
	 */
	public int calcLevel;

	/** the stamp of the last edit that no run has taken in yet, 0 when none */
	public int pendingChange;

	/** cells were removed or moved: a running calculation must restart its chain */
	public boolean structureChanged;

	/** the last run stopped before it completed */
	public boolean wasInterrupted;

	/** number of edit passes that are open (begin without end yet) */
	public int pendingCount;

	protected BookState(Workbook book)
	{
		// The owning book is always element 0; a new state starts with no other books.
		books = new Workbook[] { book };
	}

	/**
	 * marks the formulas of all books as changed, so the next run recalculates them all
	 */
	public void invalidate()
	{
		for(int i = 0; i < books.length; i++)
			books[i].calcModified = true;
		structureChanged = true;
		pendingChange = nextStamp();
	}

	/**
	 * whether book is calculated together with this state's books
	 */
	public boolean dependsOn(Workbook book)
	{
		for(int i = 0; i < books.length; i++)
			if(books[i] == book)
				return true;
		return false;
	}

	/**
	 * a new edit stamp: the calc level is raised, so that the cells stamped with it count as
	 * changed since the last completed run and every formula is due again; the edit is pending
	 */
	public synchronized int nextStamp()
	{
		// The increment comes first, so the stamp handed out is the new level: with calcLevel 5,
		// the edit gets 6 and pendingChange becomes 6.
		pendingChange = ++calcLevel;
		return calcLevel;
	}

	/**
	 * the stamp of the latest edit
	 */
	public synchronized int currentStamp()
	{
		return calcLevel;
	}

	/**
	 * the stamp that cells written now carry
	 */
	public int getGeneration()
	{
		return currentStamp();
	}

	/**
	 * opens an edit pass; every cell the pass writes is stamped with the returned stamp
	 */
	public int begin()
	{
		// Each pass takes a fresh stamp, so two passes opened one after the other stamp their
		// cells 7 and 8, say.
		pendingCount++;
		return nextStamp();
	}

	/**
	 * closes the pass opened by begin
	 */
	public void end()
	{
		// An end without a matching begin leaves the count at 0 instead of going negative.
		if(pendingCount > 0)
			pendingCount--;
	}

	/**
	 * a cell left its row: the calculation chain no longer matches the cells
	 */
	public void onCellRemoved()
	{
		structureChanged = true;
		pendingChange = nextStamp();
	}

	/**
	 * the value a cell keeps as aux once the block formula it belonged to is removed
	 */
	public CellValue emptyValue()
	{
		return EMPTY;
	}
}

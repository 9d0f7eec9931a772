/*
 * Describes a value placed on a block through four abstract corner getters and derives every other
 * accessor from them with default methods. Each getRow and getCol alias passes through getFirstRow
 * to getLastCol down to getLeft, getRight, getTop and getBottom. An implementation therefore
 * supplies only those four, plus getSheet, setUsed and isArrayFormula.
 */
package com.selnotia.ss;

/**
 * What a cell holds besides its plain value: a compiled formula or the area the cell belongs to,
 * placed on a block of cells of a sheet.
 */
public interface CellValue
{
	/** The sheet the value refers to, or null when it refers to the sheet of its cell. */
	WorksheetImpl getSheet();

	/** Marks the value as in use, so that it is kept when unused ones are dropped. */
	void setUsed();

	/** First row of the block. */
	int getLeft();

	/** Last row of the block. */
	int getRight();

	/** First column of the block. */
	int getTop();

	/** Last column of the block. */
	int getBottom();

	default int getFirstRow()
	{
		return getLeft();
	}

	default int getLastRow()
	{
		return getRight();
	}

	default int getFirstCol()
	{
		return getTop();
	}

	default int getLastCol()
	{
		return getBottom();
	}

	default int getRow1()
	{
		return getFirstRow();
	}

	default int getRow2()
	{
		return getLastRow();
	}

	default int getCol1()
	{
		return getFirstCol();
	}

	default int getCol2()
	{
		return getLastCol();
	}

	/** Whether this is the formula of an array formula block. */
	boolean isArrayFormula();
	/** Whether the value is calculated on every run (NOW, RAND); a plain block never is. */
	default boolean alwaysRecalc()
	{
		return false;
	}
	/**
	 * Whether the value cannot be stored once for a block of cells as a shared formula: an array
	 * formula keeps its own block.
	 */
	default boolean isUnshareable()
	{
		// Overriding isArrayFormula changes this result too, unless isUnshareable is overridden as
		// well.
		return isArrayFormula();
	}

	/**
	 * Whether the value is a formula calling HYPERLINK: the cell's link text and tip come from
	 * evaluating it. A plain block is none.
	 */
	default boolean isImage()
	{
		return false;
	}

	/** Whether the block is a merged area; a formula never is. */
	default boolean isMerged()
	{
		return false;
	}

	/** Puts the block into <code>range</code>. */
	default void fillRange(CellRange range)
	{
		// Arguments go in CellRange.set order (first row, first column, last row, last column), so
		// the range matches the value's block.
		range.set(getFirstRow(), getFirstCol(), getLastRow(), getLastCol());
	}

	default void getBounds(CellRange range)
	{
		fillRange(range);
	}

	/**
	 * The value as a copy made in <code>context</code> holds it. A plain block does not change
	 * when copied; a formula rebuilds the references that the copy moves.
	 */
	default CellValue resolve(CopyContext context)
	{
		// Returning the same object means the copy shares this value.
		return this;
	}
}

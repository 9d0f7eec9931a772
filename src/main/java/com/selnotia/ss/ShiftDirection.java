package com.selnotia.ss;

/**
 * The axis along which cells move when rows or columns are inserted or deleted.
 */
public enum ShiftDirection
{
	/** Whole rows move up or down. */
	ROWS,
	/** Whole columns move left or right. */
	COLUMNS
}

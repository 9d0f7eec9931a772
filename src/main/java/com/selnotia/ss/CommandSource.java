/*
 * Holds the worksheet given at construction and hands it back unchanged; the reference is final.
 */
package com.selnotia.ss;

/**
 * The sheet whose conditional format rules the conditional formats of a pivot table name by
 * priority.
 */
public class CommandSource
{
	private final WorksheetImpl sheet;

	public CommandSource(WorksheetImpl sheet)
	{
		this.sheet = sheet;
	}

	public WorksheetImpl getSheet()
	{
		return sheet;
	}
}

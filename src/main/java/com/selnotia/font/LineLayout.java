/*
 * Carries one line through layout: the source text, its runs of one direction added in order, the
 * locale's digit and separator settings, and the result. result starts as the source, and output
 * stays null until display-order text is made.
 */
package com.selnotia.font;

import java.util.ArrayList;

/**
 * A line of text being laid out: the text it shows, its runs of one direction, the number settings
 * of its locale, and the text put out in display order.
 */
public class LineLayout
{
	/** a run of characters start to end (inclusive) of one direction */
	public static class Run
	{
		public int start;
		/**
		 * end is inclusive, so a run of one character has start equal to end.
		 */
		public int end;

		public Run(int start, int end)
		{
			this.start = start;
			this.end = end;
		}
	}

	public StyledText source;
	/** the text in display order, and the one the line shows (the source when nothing changed) */
	public StyledText output;
	public StyledText result;
	public int localeId;
	/** whether digits take the shapes of the script around them */
	public boolean numericShaping;
	/** 0 keeps digits, 1 always substitutes national digits, 2 by context */
	public int digitSubstitution;
	/**
	 * The separators are '.' and ',' until they are set for the locale.
	 */
	public char decimalSeparator = '.';
	public char groupSeparator = ',';
	private final ArrayList<Run> runs = new ArrayList<Run>();

	public LineLayout(StyledText source, int localeId)
	{
		this.source = source;
		this.result = source;
		this.localeId = localeId;
	}

	public void addRun(int start, int end)
	{
		runs.add(new Run(start, end));
	}

	public int getRunCount()
	{
		return runs.size();
	}

	public Run getRun(int index)
	{
		return runs.get(index);
	}
}

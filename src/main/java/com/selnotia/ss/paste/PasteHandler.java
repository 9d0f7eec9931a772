package com.selnotia.ss.paste;

import com.selnotia.util.InvalidArgumentException;

/**
 * Picks the rows of a data range that meet the criteria of a paste and hands them to the paster.
 */
public interface PasteHandler
{
	/**
	 * Finds the data rows of <code>info</code> that meet its criteria and passes them to
	 * <code>target</code>.
	 */
	void calculate(RangePaster target, PasteInfo info) throws InvalidArgumentException;
}

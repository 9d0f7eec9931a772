/*
 * Collects the hyperlinks of a sheet whose cell range intersects a block, keeping the sheet's
 * order, and offers them by index.
 */
package com.selnotia.ss.links;

import com.selnotia.ss.WorksheetImpl;

/**
 * The hyperlinks of a sheet that lie on a given block of cells, in the order the sheet holds them.
 */
public class LinkArea
{
	private final LinkRecord[] links;

	private LinkArea(LinkRecord[] links)
	{
		this.links = links;
	}

	/** The links of <code>sheet</code> that cover at least one cell of the block. */
	public static LinkArea create(WorksheetImpl sheet, int row1, int col1, int row2, int col2)
	{
		int n = sheet.getHyperlinkCount();
		// Sized for every hyperlink and trimmed to the matches afterwards, so getCount is the
		// number found.
		LinkRecord[] found = new LinkRecord[n];
		int count = 0;
		for (int i = 0; i < n; i++) {
			LinkRecord link = sheet.getHyperlink(i);
			if (link.getRange().intersects(row1, col1, row2, col2))
				found[count++] = link;
		}
		return new LinkArea(java.util.Arrays.copyOf(found, count));
	}

	public final int getCount()
	{
		return links.length;
	}

	public final LinkRecord get(int i)
	{
		return links[i];
	}
}

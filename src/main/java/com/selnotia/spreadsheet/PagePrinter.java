/*
 * Declares how one sheet is printed: beginPrint is called once on the output before any page, then
 * print is called for each page index, counted from 0.
 */
package com.selnotia.spreadsheet;

import com.selnotia.render.CanvasContext;

/**
 * Prints the pages of one sheet onto canvases, one page at a time.
 */
public interface PagePrinter
{
	/** Called once before the first page is printed on output. */
	void beginPrint(CanvasContext output);

	int getPageCount();

	/** Prints page pageIndex (from 0) on canvas; wrapPolicy tells how content wider than the page continues. */
	int print(CanvasContext canvas, int pageIndex, int wrapPolicy);
}

/*
 * Sets print options on a new WorkBook and reads them straight back: page breaks added and removed
 * by position, then paper, scale, fit-to-page, copies, start page and grid lines.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * Print setup of a new WorkBook beyond margins and headers: breaks, paper, scale and copies.
 */
class PrintJobsTest
{
	@Test
	void pageBreaksAreAddedAndRemoved() throws Exception
	{
		WorkBook book = new WorkBook();
		book.addColPageBreak(3);
		book.addColPageBreak(7);
		book.addRowPageBreak(10);
		// Breaks come back as int arrays in the order added here. After the only row break is
		// removed, the array has length 0 rather than being null.
		assertArrayEquals(new int[] {3, 7}, book.getColPageBreaks());
		assertArrayEquals(new int[] {10}, book.getRowPageBreaks());
		book.removeColPageBreak(3);
		book.removeRowPageBreak(10);
		assertArrayEquals(new int[] {7}, book.getColPageBreaks());
		assertEquals(0, book.getRowPageBreaks().length);
	}

	@Test
	void paperScaleAndCopies() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setPrintPaperSize((short) 9);
		book.setPrintScale(80);
		// Fit-to-page is switched on after the scale, yet the scale of 80 still reads back
		// unchanged.
		book.setPrintScaleFitToPage(true);
		book.setPrintScaleFitHPages(2);
		book.setPrintScaleFitVPages(3);
		book.setPrintNumberOfCopies(4);
		book.setPrintStartPageNumber(5);
		book.setPrintGridLines(true);
		assertEquals(9, book.getPrintPaperSize());
		assertEquals(80, book.getPrintScale());
		assertTrue(book.isPrintScaleFitToPage());
		assertEquals(2, book.getPrintScaleFitHPages());
		assertEquals(3, book.getPrintScaleFitVPages());
		assertEquals(4, book.getPrintNumberOfCopies());
		assertEquals(5, book.getPrintStartPageNumber());
		assertTrue(book.isPrintGridLines());
		// A scale of 5 is refused with an exception.
		assertThrows(Exception.class, () -> book.setPrintScale(5));
	}
}

/*
 * Checks frozen panes in the saved sheet XML, the selection set by an A1 reference or by indexes,
 * and the show flags of the book's view. Calls with bad input must throw. Each test uses a new
 * book.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.selnotia.RangeArea;
import com.selnotia.WorkBook;

/**
 * The view of a new WorkBook: panes, selection and what is shown.
 */
class ViewJobsTest
{
	/**
	 * This is the path of the first worksheet in the .xlsx package, read through Parts.xlsxPart.
	 */
	private static final String SHEET = "xl/worksheets/sheet1.xml";

	@Test
	void frozenPanesAreSavedAndUnfrozen() throws Exception
	{
		WorkBook book = new WorkBook();
		// The freeze must appear in the sheet XML as a frozen pane split two rows down, and
		// unfreezing must remove it.
		book.freezePanes(0, 0, 2, 1, true);
		String xml = Parts.xlsxPart(book, SHEET);
		assertTrue(xml.contains("state=\"frozen\""), xml);
		assertTrue(xml.contains("ySplit=\"2\""), xml);
		book.unfreezePanes();
		assertFalse(Parts.xlsxPart(book, SHEET).contains("frozen"));
	}

	@Test
	void selectionFollowsItsReference() throws Exception
	{
		WorkBook book = new WorkBook();
		// A1 references map to zero-based indexes, so B2:C4 is rows 1 to 3 and columns 1 to 2.
		book.setSelection("B2:C4");
		RangeArea sel = book.getSelection();
		assertEquals(1, sel.getRow1());
		assertEquals(1, sel.getCol1());
		assertEquals(3, sel.getRow2());
		assertEquals(2, sel.getCol2());
		book.setSelection(5, 0, 6, 3);
		assertEquals(6, book.getSelection().getRow2());
		// An unreadable reference and a negative last row are both rejected with an exception.
		assertThrows(Exception.class, () -> book.setSelection("B2:?"));
		assertThrows(Exception.class, () -> book.setSelection(3, 0, -1, 0));
	}

	@Test
	void showFlagsAreKept() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setShowRowColHeader(false);
		book.setShowTabs(WorkBook.TabsTop);
		book.setShowVScrollBar(WorkBook.ShowOff);
		book.setShowHScrollBar(WorkBook.ShowAutomatic);
		book.setShowZeroValues(false);
		assertFalse(book.isShowRowColHeader());
		assertEquals(WorkBook.TabsTop, book.getShowTabs());
		assertEquals(WorkBook.ShowOff, book.getShowVScrollBar());
		assertEquals(WorkBook.ShowAutomatic, book.getShowHScrollBar());
		assertFalse(book.isShowZeroValues());
		assertThrows(Exception.class, () -> book.setShowTabs((short) 3));
	}
}

package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;

/**
 * SUBTOTAL over subtotal rows and hidden rows, and GETPIVOTDATA over a pivot table of a WorkBook.
 */
class SubtotalPivotDataTest
{
	@Test
	void subtotalLeavesOutSubtotalsAndWithFunctionsFrom101HiddenRows() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setFormula(1, 0, "SUBTOTAL(9,A1)");
		book.setNumber(2, 0, 2);
		book.setFormula(3, 0, "SUBTOTAL(9,A1:A3)");
		book.setFormula(4, 0, "SUBTOTAL(109,A1:A3)");
		book.setRowHidden(2, true);
		book.recalc();
		assertEquals(3, book.getNumber(3, 0));
		assertEquals(1, book.getNumber(4, 0));
		book.setCSVString("Name,Dept,Sales,Cost\nAnn,A,10,1\nBob,A,20,2\nCid,B,30,3\nDan,B,40,4\nEve,C,50,5\nFay,C,35,6");
		book.subTotal(1, 0, 6, 3, 1, new int[] {2, 3});
		book.recalc();
		assertEquals("Grand Total", book.getText(10, 1));
		assertEquals(185, book.getNumber(10, 2));
		assertEquals(21, book.getNumber(10, 3));
	}
}

/*
 * Checks how SUBTOTAL treats nested subtotal cells and hidden rows, and the totals that subTotal
 * inserts into CSV data. It then builds a pivot table on a second sheet and checks GETPIVOTDATA by
 * field name and by caption. The pivot lookups are repeated on books read back from .xls and .xlsx
 * files.
 */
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
		// A2 holds a SUBTOTAL, so A4 leaves it out and adds only 1+2=3.
		book.setFormula(3, 0, "SUBTOTAL(9,A1:A3)");
		// Function 109 is a SUM that also skips hidden rows, so with A3 hidden only A1=1 is left.
		book.setFormula(4, 0, "SUBTOTAL(109,A1:A3)");
		book.setRowHidden(2, true);
		book.recalc();
		assertEquals(3, book.getNumber(3, 0));
		assertEquals(1, book.getNumber(4, 0));
		book.setCSVString("Name,Dept,Sales,Cost\nAnn,A,10,1\nBob,A,20,2\nCid,B,30,3\nDan,B,40,4\nEve,C,50,5\nFay,C,35,6");
		// Three departments add three subtotal rows under the header and six data rows, so the
		// grand total lands on row 10: Sales 185 and Cost 1+2+3+4+5+6=21.
		book.subTotal(1, 0, 6, 3, 1, new int[] {2, 3});
		book.recalc();
		assertEquals("Grand Total", book.getText(10, 1));
		assertEquals(185, book.getNumber(10, 2));
		assertEquals(21, book.getNumber(10, 3));
	}

	@Test
	void pivotDataIsFoundOnTheReferencedSheetByFieldOrCaptionAlsoAfterAFileIsRead() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("Region,Amount\nEast,1\nWest,2\nEast,4");
		book.setNumSheets(2);
		// The pivot goes on the second sheet, where its data caption shows at B3, which is sheet
		// 1, row 2, column 1.
		book.addPivotRange(0, 0, 0, 3, 1, 1, 2, 1);
		com.selnotia.ss.pivot.FieldSet fields = Parts.model(book).getSheetAt(1).getPivotRange(0);
		fields.addField(0, com.selnotia.ss.pivot.ItemSet.ROW);
		fields.addDataField(1, null, com.selnotia.ss.pivot.FieldSet.SUM);
		Parts.model(book).getSheetAt(1).getPivotTable(0).update();
		assertEquals("Sum of Amount", book.getText(1, 2, 1));
		// The first formula asks by field name for the grand total 1+2+4=7. The second asks by
		// caption, filtered to Region East, for 1+4=5.
		String[] formulas = {"GETPIVOTDATA(\"Amount\",Sheet2!B3)", "GETPIVOTDATA(\"Sum of Amount\",Sheet2!B3,\"Region\",\"East\")"};
		for (int i = 0; i < formulas.length; i++)
			book.setFormula(0, i, 3, formulas[i]);
		assertEquals("7 5", book.getText(0, 0, 3) + " " + book.getText(0, 1, 3));
		ByteArrayOutputStream xls = new ByteArrayOutputStream(), xlsx = new ByteArrayOutputStream();
		book.write(xls);
		book.writeXLSX(xlsx);
		WorkBook fromXls = new WorkBook(), fromXlsx = new WorkBook();
		fromXls.read(new ByteArrayInputStream(xls.toByteArray()));
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		// The formulas are set again on each read book, so they are worked out against the pivot
		// as it was read from the file.
		for (WorkBook back : new WorkBook[] {fromXls, fromXlsx})
		{
			for (int i = 0; i < formulas.length; i++)
				back.setFormula(0, i, 3, formulas[i]);
			assertEquals("7 5", back.getText(0, 0, 3) + " " + back.getText(0, 1, 3));
		}
	}
}

/*
 * Uses the public WorkBook with 1 to 5 in A1:A5, C1 = A1*2 and C7 = SUM(A1:A5). It then inserts or
 * deletes rows and columns and checks that formula text, results and a defined name follow the
 * moved cells. @Timeout fails any test that takes longer than five seconds.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.selnotia.WorkBook;

/**
 * Inserting and deleting rows and columns rewrites the references of formulas and names.
 */
@Timeout(5)
class ShiftedReferencesTest
{
	private WorkBook book;

	@BeforeEach
	void fillColumnA() throws Exception
	{
		book = new WorkBook();
		for (int r = 0; r < 5; r++)
			book.setNumber(r, 0, r + 1);
		book.setFormula(0, 2, "A1*2");
		book.setFormula(6, 2, "SUM(A1:A5)");
	}

	@Test
	void insertedRowsInsideARangeGrowIt() throws Exception
	{
		book.setDefinedName("Data", "Sheet1!$A$1:$A$5");
		// Inserting rows 2 and 3 inside A1:A5 grows the range to A1:A7. The SUM moves from row 7
		// to row 9 and still totals 15.
		book.insertRange(1, 0, 2, 0, WorkBook.ShiftRows);
		assertEquals("A1*2", book.getFormula(0, 2));
		assertEquals(2, book.getNumber(0, 2));
		assertEquals("SUM(A1:A7)", book.getFormula(8, 2));
		assertEquals(15, book.getNumber(8, 2));
		assertEquals("Sheet1!$A$1:$A$7", book.getDefinedName("Data"));
	}

	@Test
	void deletedRowsShrinkARangeAndADeletedReferenceIsRefError() throws Exception
	{
		book.setFormula(0, 3, "A2*2");
		// Deleting rows 2 and 3 removes the values 2 and 3, so SUM(A1:A3) gives 1+4+5 = 10. The
		// formula moves up to row 5, and the reference to the deleted A2 becomes #REF!.
		book.deleteRange(1, 0, 2, 0, WorkBook.ShiftRows);
		assertEquals("SUM(A1:A3)", book.getFormula(4, 2));
		assertEquals(10, book.getNumber(4, 2));
		assertEquals("#REF!*2", book.getFormula(0, 3));
		assertEquals("#REF!", book.getText(0, 3));
	}

	@Test
	void anInsertedColumnMovesTheReferencesAndADeletedOneBreaksThem() throws Exception
	{
		// Inserting column A pushes the data into column B and the formulas from column C into
		// column D.
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftColumns);
		assertEquals("B1*2", book.getFormula(0, 3));
		assertEquals("SUM(B1:B5)", book.getFormula(6, 3));
		assertEquals(15, book.getNumber(6, 3));
		// Deleting column B, which now holds the data, breaks every reference to it. The formulas
		// move back to column C.
		book.deleteRange(0, 1, 0, 1, WorkBook.ShiftColumns);
		assertEquals("#REF!*2", book.getFormula(0, 2));
		assertEquals("SUM(#REF!)", book.getFormula(6, 2));
	}
}

/*
 * Fills sheet P with D2 = 4, D3 = 6 and D4 = SUM = 10, then on the second sheet follows P!D4 with
 * an operator and an operand. The expected 20, 11 and 5 equal 10 only if the operand were dropped.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.selnotia.WorkBook;

/**
 * A sheet-qualified reference to a formula cell keeps the operand that follows it.
 */
class FormulaReferenceOperandTest
{
	@Test
	@Timeout(5)
	void anOperandAfterAReferenceToAFormulaCellOnAnotherSheetCounts() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheetName(0, "P");
		book.setNumber(0, 1, 3, 4);
		book.setNumber(0, 2, 3, 6);
		book.setFormula(0, 3, 3, "SUM(D2:D3)");
		book.setFormula(1, 0, 0, "P!D4*2");
		book.setFormula(1, 1, 0, "P!D4+1");
		book.setFormula(1, 2, 0, "P!D4/2");
		assertEquals(20, book.getNumber(1, 0, 0));
		assertEquals(11, book.getNumber(1, 1, 0));
		assertEquals(5, book.getNumber(1, 2, 0));
	}
}

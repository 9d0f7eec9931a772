/*
 * Checks that deleting a cell named by a formula turns the reference into #REF!, in both the
 * calculated value and the formula text.
 */
package com.selnotia.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.selnotia.ss.CellRange;

/**
 * References moved when cells are shifted over the cells they name.
 */
class MovedReferencesTest
{
	@Test
	void aReferenceToADeletedCellBecomesRefError() throws Exception
	{
		CalcSheet book = new CalcSheet();
		book.setNumber(0, 0, 1);
		book.setNumber(1, 0, 2);
		book.setFormula(0, 1, "A2*3");
		assertEquals(6, book.getNumber(0, 1));
		// A2 is deleted: the cells below it move up one row and formulas follow
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			book.sheet.setRecalcOptions(2, 0, CellRange.MAX_ROW, 0, -1, 0, false, true, true, false, 0);
			book.sheet.finishRecalc();
		});
		assertEquals("#REF!", book.getText(0, 1));
		// The formula text itself is rewritten, not only its value.
		assertEquals("#REF!*3", book.sheet.getFormula(0, 1));
	}
}

/*
 * Writes array formulas across a block of cells and a HYPERLINK formula through WorksheetImpl,
 * then reads back the cells and their shared aux data. Every test starts from a fresh internal
 * Workbook that setUp resets, using its sheet 0.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.util.InvalidArgumentException;

/**
 * Array formulas entered on a block of cells, and HYPERLINK formulas, as WorksheetImpl stores
 * and reads them.
 */
class FormulaBlockTest
{
	private Workbook book;
	private WorksheetImpl sheet;

	@BeforeEach
	void setUp()
	{
		book = new Workbook(new com.selnotia.util.Workbook());
		// reset must run before getSheetAt, so that sheet 0 exists.
		book.reset(true);
		sheet = book.getSheetAt(0);
	}

	@Test
	void arrayFormulaFillsItsBlockWithOneFormula() throws Exception
	{
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(1, 0, 2);
		// The block is rows 0 to 1 in column 2, which is C1:C2, and it holds one formula.
		sheet.setArrayFormula(0, 2, 1, 2, "=A1:A2*10");
		// Values appear only after recalculation, so the number checks depend on this call.
		book.getCalcChain().recalcBook(book, true, false);
		assertEquals(10, sheet.getNumber(0, 2));
		assertEquals(20, sheet.getNumber(1, 2));
		Cell top = sheet.getCell(0, 2), bottom = sheet.getCell(1, 2);
		assertTrue(top.isArray());
		// Both cells hold the same aux object, whose last row, 1, is the bottom of the block.
		assertEquals(top.getAux(), bottom.getAux());
		assertEquals(1, top.getAux().getLastRow());
	}

	@Test
	void partOfAnArrayFormulaCannotBeSorted() throws Exception
	{
		sheet.setArrayFormula(0, 0, 1, 0, "{1;2}");
		// Sorting cells that belong to the array block throws instead of reordering them.
		assertThrows(InvalidArgumentException.class, () -> sheet.sort(0, 0, 1, 0, false, new int[] { 1 }));
	}

	@Test
	void hyperlinkFormulaIsNoArrayAndGivesTheLinkText() throws Exception
	{
		sheet.setFormula(0, 0, "HYPERLINK(\"http://example.com\",\"site\")");
		Cell cell = sheet.getCell(0, 0);
		assertTrue(cell.getAux().isImage());
		assertFalse(cell.isArray());
		// -1 is the hyperlink type that getHyperlinkType reports for a link made by a formula.
		assertEquals(-1, sheet.getHyperlinkType(0, 0));
		assertEquals("site", sheet.getHyperlinkText(0, 0));
	}
}

/*
 * Builds a bare ss.Workbook over a util.Workbook and wraps its range formats in RangeStyle. It
 * checks that font, fill and alignment set on one range reach each cell of that range after
 * apply(), and that an alignment value the format refuses is dropped.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.ss.Workbook;

/**
 * A RangeStyle changes the format of the cells of its range when the range format is applied,
 * as WorkBook.setRangeStyle applies it.
 */
class RangeStyleTest
{
	private Workbook book;

	@BeforeEach
	void newBook()
	{
		book = new Workbook(new com.selnotia.util.Workbook());
		// Each test gets a fresh model, so formats applied in one test cannot show up in another.
		book.reset(true);
	}

	private RangeStyle style(int row1, int col1, int row2, int col2) throws Exception
	{
		// The sheet index is 0 at both corners, so every style covers one rectangle on the first
		// sheet. Reading a style over a single cell is how the tests see what apply() wrote.
		return new RangeStyle(book.createRangeFormat(0, row1, col1, 0, row2, col2));
	}

	@Test
	void fontFillAndAlignmentReachTheCellsOfTheRange() throws Exception
	{
		RangeStyle rs = style(0, 0, 1, 1);
		rs.setFontBold(true);
		rs.setPattern(RangeStyle.PatternSolid);
		rs.setPatternFG(0xFF0000);
		rs.setHorizontalAlignment(RangeStyle.HorizontalAlignmentCenter);
		rs.getFormat().apply();

		RangeStyle b2 = style(1, 1, 1, 1);
		assertTrue(b2.getFontBold());
		assertEquals(RangeStyle.PatternSolid, b2.getPattern());
		assertEquals(0xFF0000, b2.getPatternFG());
		assertEquals(RangeStyle.HorizontalAlignmentCenter, b2.getHorizontalAlignment());
		// C3 lies outside A1:B2 and keeps the default non-bold font.
		assertFalse(style(2, 2, 2, 2).getFontBold());
	}

	@Test
	void aRefusedAlignmentLeavesTheFormatAsItWas() throws Exception
	{
		RangeStyle rs = style(0, 0, 0, 0);
		// 7 is refused, so the getter still reports General instead of the value just passed.
		rs.setHorizontalAlignment((short) 7);
		assertEquals(RangeStyle.HorizontalAlignmentGeneral, rs.getHorizontalAlignment());
	}
}

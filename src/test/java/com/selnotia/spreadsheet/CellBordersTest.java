/*
 * Tests CellBorders, built from a Palette supplier with default edges. It checks how numeric style
 * codes set line styles and which edges are specified, and how compare weighs border colours
 * against line styles.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.format.Color2;
import com.selnotia.model.Palette;
import com.selnotia.util.InvalidArgumentException;

import org.junit.jupiter.api.Test;

/**
 * The borders of a cell: style codes, the edges set, and comparing two sets of borders.
 */
class CellBordersTest
{
	private static CellBorders borders()
	{
		CellBorders b = new CellBorders(Palette::new);
		b.initDefaults();
		return b;
	}

	@Test
	void styleCodesMapToLineStylesAndOthersAreRefused() throws Exception
	{
		CellBorders b = borders();
		// Code 13 sets the top edge to LINE_STYLE_DOUBLE and marks only that edge as specified.
		// Code 14 is refused with InvalidArgumentException.
		b.setBorderStyleIndex(BorderFormat.Edge.TOP, (short) 13);
		assertEquals(BorderFormat.LINE_STYLE_DOUBLE, b.getBorderStyle(BorderFormat.Edge.TOP));
		assertTrue(b.hasBorderStyle(BorderFormat.Edge.TOP, (short) 13));
		assertFalse(b.hasBorderStyle(BorderFormat.Edge.TOP, (short) 14));
		assertTrue(b.isSpecified(BorderFormat.Edge.TOP));
		assertFalse(b.isSpecified(BorderFormat.Edge.LEFT));
		assertThrows(InvalidArgumentException.class, () -> b.setBorderStyleIndex(BorderFormat.Edge.LEFT, (short) 14));
	}

	@Test
	void bordersDifferOnlyInTheColoursOfEdgesThatAreDrawn() throws Exception
	{
		CellBorders a = borders(), b = borders();
		a.setBorderColor(BorderFormat.Edge.LEFT, new Color2(0xFF0000, 10));
		b.setBorderColor(BorderFormat.Edge.LEFT, new Color2(0x00FF00, 11));
		// With both left edges set to LINE_STYLE_NONE, the differing colours are ignored and
		// compare gives 0. Once both edges get style code 1, the same colours make compare give 1.
		a.setBorderStyle(BorderFormat.Edge.LEFT, BorderFormat.LINE_STYLE_NONE);
		b.setBorderStyle(BorderFormat.Edge.LEFT, BorderFormat.LINE_STYLE_NONE);
		assertEquals(0, a.compare(b, (com.selnotia.util.CopyContext) null));
		a.setBorderStyleIndex(BorderFormat.Edge.LEFT, (short) 1);
		b.setBorderStyleIndex(BorderFormat.Edge.LEFT, (short) 1);
		assertEquals(1, a.compare(b, (com.selnotia.util.CopyContext) null));
	}
}

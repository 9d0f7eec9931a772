/*
 * Adds drawing objects to a new sheet with addGRObject and checks how fractional positions become
 * anchor cells and offsets. It also walks the object list from getFirstGRObject through next and
 * removes an object with removeGRObject. Each test starts from a fresh book holding at least one
 * sheet.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.selnotia.util.InvalidArgumentException;

/**
 * Objects added to a sheet land in its drawing at the cells their positions name, are listed by
 * the sheet in id order and leave both when removed.
 */
class SheetDrawingTest
{
	private WorksheetImpl sheet;

	@BeforeEach
	void newSheet() throws Exception
	{
		Workbook book = new Workbook();
		// A new Workbook may have no sheets, so one is added when the count is zero.
		if (book.getSheetCount() == 0)
			book.addSheets(0, 1);
		sheet = (WorksheetImpl) book.getSheet(0);
	}

	@Test
	void pictureIsAnchoredListedAndRemoved() throws Exception
	{
		// The arguments run column, row, column, row. The whole part of each number picks the cell
		// and the fraction becomes an offset: 1024ths of a column and 256ths of a row. So 1.5
		// gives column 1 offset 512, 3.25 gives column 3 offset 256, 4.75 gives row 4 offset 192,
		// and 2.0 gives row 2 offset 0.
		RowAccessor picture = sheet.addGRObject((short) 7, 1.5, 2.0, 3.25, 4.75);
		assertEquals(7, picture.getObjectType());
		assertTrue(sheet.hasDrawing());
		assertEquals(1, sheet.getDrawingMain().getCount());

		EmbeddedObject anchor = (EmbeddedObject) picture.getShape().getAnchor();
		assertEquals(1, anchor.getFirstColumn());
		assertEquals(512, anchor.getFirstColumnOffset());
		assertEquals(2, anchor.getFirstRow());
		assertEquals(0, anchor.getFirstRowOffset());
		assertEquals(3, anchor.getLastColumn());
		assertEquals(256, anchor.getLastColumnOffset());
		assertEquals(4, anchor.getLastRow());
		assertEquals(192, anchor.getLastRowOffset());

		// Type 4 makes the sheet create a ChartModel as the object's shape.
		RowAccessor chart = sheet.addGRObject((short) 4, 0, 0, 2, 2);
		assertEquals(4, chart.getObjectType());
		assertTrue(chart.getShape() instanceof ChartModel);
		assertSame(picture.getShape(), sheet.getFirstGRObject().getShape());
		assertSame(chart.getShape(), sheet.getFirstGRObject().next().getShape());

		// Removing the picture leaves the chart first and alone in the list, and the drawing's
		// count drops back to one.
		sheet.removeGRObject(picture);
		assertEquals(1, sheet.getDrawingMain().getCount());
		assertSame(chart.getShape(), sheet.getFirstGRObject().getShape());
		assertNull(sheet.getFirstGRObject().next());
		assertFalse(picture.getShape().isIndexed() && picture.getShape().owner != null);
	}

	@Test
	void typesOutsideTheSheetsKindsAreRejected()
	{
		assertThrows(InvalidArgumentException.class, () -> sheet.addGRObject((short) 9, 0, 0, 1, 1));
		// type 3 passes the type check but the sheet makes no object of it
		assertThrows(InvalidArgumentException.class, () -> sheet.addGRObject((short) 3, 0, 0, 1, 1));
		// A rejected type leaves no object in the drawing, whether or not a drawing was created.
		assertFalse(sheet.hasDrawing() && sheet.getDrawingMain().getCount() > 0);
	}
}

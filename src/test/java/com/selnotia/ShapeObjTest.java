/*
 * Checks the shape wrappers over objects a sheet hands out. Position is read and written through
 * the wrapped object. Format changes made on a ShapeFormat stay there until setFormat writes them
 * back. A comment with no anchor takes a place derived from its cell, and a chart sheet keeps only
 * the newest chart.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.selnotia.drawing.CommentObject;
import com.selnotia.drawing.ShapeTypes;
import com.selnotia.ss.DrawingLayer;
import com.selnotia.ss.RowAccessor;
import com.selnotia.ss.Workbook;

/** Shapes handed out by the book: their place on the sheet and their format. */
class ShapeObjTest
{
	@Test
	void pictureIsPlacedAndFormattedThroughTheShapeItWraps() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		// The wrapper reports left 1.5 and bottom 4.75, the second and last of the numbers given
		// to addGRObject.
		RowAccessor added = book.getSheetAt(0).addGRObject((short) 7, 1.5, 2.0, 3.25, 4.75);
		PictureShape picture = new PictureShape(added, (short) 3);
		assertEquals(1.5, picture.getLeft());
		assertEquals(4.75, picture.getBottom());

		picture.setPosition(2, 3, 5.5, 6.25);
		ShapePos pos = picture.getPos();
		assertEquals(2, pos.getX1());
		assertEquals(3, pos.getY1());
		assertEquals(5.5, pos.getX2());
		assertEquals(6.25, pos.getY2());
		assertEquals(picture.getPos().getX2(), picture.getRight());

		ShapeFormat format = picture.getFormat();
		format.setFillColor(0x336699);
		// A fresh read of the format record still gives -1, so the colour set on the ShapeFormat
		// has not reached the shape yet.
		assertEquals(-1, new ShapeFormat(new RowAccessor(added.getShape()).getFormatRecord(), (short) 3).getFillColor());
		picture.setFormat();
		assertEquals(0x336699, new ShapeFormat(new RowAccessor(added.getShape()).getFormatRecord(), (short) 3).getFillColor());
		// Property 0x181 holds the colour with its first and last bytes swapped: 0x336699 is
		// stored as 0x996633.
		assertEquals(0x996633, added.getShape().getProperty(0x181));
	}

	@Test
	void commentWithoutAnAnchorIsPlacedBesideItsCell() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		DrawingLayer layer = book.getSheetAt(0).getDrawingLayer();
		CommentObject comment = (CommentObject) layer.addObject(ShapeTypes.COMMENT, layer.createAnchor(0, 0, 1, 1));
		comment.setCell(2, 3);
		// With the anchor cleared, the bounds come from the cell passed to setCell; 4.5, 2.5, 7
		// and 7 are that derived box.
		comment.setAnchor(null);
		AutoShape shape = new AutoShape(new RowAccessor(comment), (short) 202);
		assertEquals(4.5, shape.getLeft());
		assertEquals(2.5, shape.getTop());
		assertEquals(7, shape.getRight());
		assertEquals(7, shape.getBottom());
	}

	@Test
	void chartSheetKeepsOnlyItsLatestChart() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		com.selnotia.ss.WorksheetImpl sheet = book.getSheetAt(0);
		// Sheet type 1; both charts get the same anchor.
		sheet.setSheetType((short) 1);
		DrawingLayer layer = sheet.getDrawingLayer();
		layer.addChart(layer.createAnchor(0, 19, 6, 29));
		com.selnotia.ss.ChartModel latest = layer.addChart(layer.createAnchor(0, 19, 6, 29));
		// The first chart is gone: the drawing holds one shape, the one returned last.
		assertEquals(1, sheet.getDrawingMain().getCount());
		assertEquals(latest, sheet.getDrawingMain().getShape(0));
	}
}

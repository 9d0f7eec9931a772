/*
 * Checks SheetPainter.getCellStyle. It turns a Shape's properties into a CellStyle and keeps the
 * result for each pair of shape and bounds. Equal bounds give back the same object and other
 * bounds give a new one. An ellipse that sets nothing of its own takes the values set on its base
 * shape.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selnotia.drawing.Shape;
import com.selnotia.format.ShapeStyle;
import com.selnotia.render.CellStyle;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/**
 * The sheet painter derives a drawing object's graphics state once for each bounds it is painted in.
 */
class SheetPainterTest
{
	@Test
	void aShapesStyleIsCachedByItsBoundsAndTakesItsFillAndLine()
	{
		SheetPainter painter = new SheetPainter();
		Shape shape = new Shape((short) 2, 1, null);
		// 0x0000FF in property 0x181 comes out as Color.RED, so the stored value's bytes run
		// opposite to the RGB order of java.awt.Color.
		shape.setInt((short) 0x181, 0x0000FF);
		shape.setFlag((short) 508, false);
		CellStyle style = painter.getCellStyle(shape, new ShapeStyle(0, 0, 40, 20));
		// A new but equal ShapeStyle must hit the cache, so bounds are compared by value, not by
		// identity.
		assertSame(style, painter.getCellStyle(shape, new ShapeStyle(0, 0, 40, 20)));
		assertNotSame(style, painter.getCellStyle(shape, new ShapeStyle(0, 0, 50, 20)));
		assertEquals(Color.RED, style.fill);
		assertNull(style.lineColor);
	}

	@Test
	void anEllipseTakesWhatItsBaseSets()
	{
		SheetPainter painter = new SheetPainter();
		Shape base = new Shape((short) 2, 1, null);
		base.setInt((short) 0x181, 0x00FF00);
		Shape shape = new Shape((short) 3, 3, null);
		shape.kind = 1;
		shape.base = base;
		CellStyle style = painter.getCellStyle(shape, new ShapeStyle(0, 0, 40, 20));
		assertEquals(Color.GREEN, style.fill);
		// The line colour is black here, where flag 508 is left unset; in the first test, with the
		// flag cleared, it was null.
		assertEquals(Color.BLACK, style.lineColor);
	}
}

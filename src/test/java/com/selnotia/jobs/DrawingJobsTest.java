/*
 * Adds drawn objects to a new WorkBook and checks how each kind is counted, looked up by index or
 * cell, and removed. The lookups do not behave alike: a missing chart, picture or comment throws,
 * while a missing hyperlink or form control gives null. The last test writes a book with a
 * picture, a chart and two shapes to XLS, reads it back, and walks the sheet's graphic-object
 * chain through Parts.model.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.AutoShape;
import com.selnotia.ChartShape;
import com.selnotia.CommentShape;
import com.selnotia.HyperLink;
import com.selnotia.WorkBook;
import com.selnotia.ss.RowAccessor;

/**
 * What a user draws on a new WorkBook: charts, chart sheets, pictures, comments, links, shapes
 * and form controls.
 */
class DrawingJobsTest
{
	@Test
	void chartKeepsItsDataAndIsRemoved() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("m,u\nJan,1\nFeb,3");
		ChartShape chart = book.addChart(100, 10, 300, 150);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		chart.setTitle("Units");
		assertEquals(1, book.getChartCount());
		assertEquals("Units", book.getChart(0).getTitle());
		assertEquals("Sheet1!$A$1:$B$3", book.getChart(0).getLinkRange());
		book.removeChart(0);
		assertEquals(0, book.getChartCount());
		// After removal, index 0 is out of range and throws instead of returning null.
		assertThrows(Exception.class, () -> book.getChart(0));
	}

	@Test
	void chartSheetHoldsItsChart() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		// addChartSheet makes sheet 1 the current sheet, and chart counts are taken for the
		// current sheet, so switching to sheet 0 shows none.
		book.addChartSheet(1).setTitle("Sheet chart");
		assertEquals(1, book.getSheet());
		assertEquals(1, book.getChartCount());
		book.setSheet(0);
		assertEquals(0, book.getChartCount());
	}

	@Test
	void picturesAreCountedAndRemoved() throws Exception
	{
		WorkBook book = new WorkBook();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		book.addPicture(10, 10, 40, 40, png.toByteArray());
		book.addPicture(50, 10, 80, 40, png.toByteArray());
		assertNotNull(book.getPictureShape(1));
		book.removePicture(0);
		assertEquals(1, book.getPictureCount());
		// Removing picture 0 moves the other picture down to index 0, so index 1 no longer exists.
		assertThrows(Exception.class, () -> book.getPictureShape(1));
	}

	@Test
	void commentStaysOnItsCell() throws Exception
	{
		WorkBook book = new WorkBook();
		book.addComment(2, 3, "check this", "me");
		CommentShape comment = book.getComment(2, 3);
		assertNotNull(comment);
		// A cell without a comment throws here, unlike getHyperlink, which answers null for an
		// empty cell.
		assertThrows(Exception.class, () -> book.getComment(0, 0));
		book.removeComment(comment);
		assertEquals(0, book.getCommentCount());
	}

	@Test
	void hyperlinkIsFoundOnItsCell() throws Exception
	{
		WorkBook book = new WorkBook();
		// The link covers row 1, columns 1 to 2, so it is found from column 2 and is gone from
		// column 1 after removal.
		book.addHyperlink(1, 1, 1, 2, "http://example.org/", 0, "site");
		HyperLink link = book.getHyperlink(1, 2);
		assertEquals("http://example.org/", link.getHyperlinkImpl().getTarget());
		assertNull(book.getHyperlink(4, 4));
		// The lookup by index answers null past the end of the list rather than throwing.
		assertNull(book.getHyperlink(3));
		book.removeHyperlink(link);
		assertNull(book.getHyperlink(1, 1));
	}

	@Test
	void autoShapeAndFormControlsAreAdded() throws Exception
	{
		WorkBook book = new WorkBook();
		AutoShape shape = book.addAutoShape(1, 2, 4, 6, (short) 1);
		assertEquals(1, shape.getLeft(), 1e-6);
		assertEquals(6, shape.getBottom(), 1e-6);
		// Two controls of type 11 and one of type 7; getFormControl and removeFormControl take a
		// type and an index counted within that type.
		book.addFormControl(1, 8, 3, 9, 11);
		book.addFormControl(4, 8, 6, 9, 11);
		book.addFormControl(1, 10, 3, 11, 7);
		assertNotNull(book.getFormControl(11, 1));
		assertNull(book.getFormControl(11, 2));
		book.removeFormControl(11, 0);
		// After index 0 of type 11 is removed, only one control of that type is left, so index 1
		// is null.
		assertNull(book.getFormControl(11, 1));
		assertNotNull(book.getFormControl(7, 0));
		// Type 7 has only index 0, so removing index 1 throws.
		assertThrows(Exception.class, () -> book.removeFormControl(7, 1));
	}

	@Test
	void anXlsKeepsTheAutoShapesDrawnAfterAChart() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setCSVString("1\n2\n3");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		book.addPicture(1, 1, 3, 4, png.toByteArray());
		book.addChart(4, 1, 8, 10).setLinkRange("Sheet1!$A$1:$A$3", false);
		book.addAutoShape(9, 1, 11, 4, (short) 1);
		book.addAutoShape(12, 1, 14, 4, (short) 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook back = new WorkBook();
		back.read(new ByteArrayInputStream(out.toByteArray()));
		// the chart's BOF..EOF follows its OBJ inside the drawing, as MS-XLS lays it out; POI's
		// HSSFPatriarch stops reading the drawing there, so it is not asked here
		List<Integer> types = new ArrayList<>();
		// Walks the read-back sheet's graphic objects in drawing order and records each shape's
		// type number.
		for (RowAccessor o = Parts.model(back).getSheetAt(0).getFirstGRObject(); o != null; o = o.next())
			types.add((int) o.getShape().info.type);
		// Four entries, one per object in the order added; the last two show that the shapes drawn
		// after the chart were still read back.
		assertEquals(List.of(8, 5, 2, 3), types);
	}
}

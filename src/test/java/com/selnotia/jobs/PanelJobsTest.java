package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.SheetPanel;
import com.selnotia.WorkBook;

/**
 * A book written by a new WorkBook shown in a sheet panel, painted off screen.
 */
class PanelJobsTest
{
	private static BufferedImage painted(SheetPanel panel) throws Exception
	{
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		panel.setSize(300, 200);
		panel.doLayout();
		java.awt.Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 300, 200);
		javax.swing.SwingUtilities.invokeAndWait(() -> panel.paint(g));
		g.dispose();
		return image;
	}

	@Test
	void sheetPanelShowsAReadBook() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Hello");
		book.setNumber(1, 1, 42);
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		book.write(xls);
		SheetPanel panel = new SheetPanel();
		panel.getEngine().getBook().loadStream(new ByteArrayInputStream(xls.toByteArray()));
		assertTrue(OutputJobsTest.inkedPixels(painted(panel)) > OutputJobsTest.inkedPixels(painted(new SheetPanel())));
	}
}

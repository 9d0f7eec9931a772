/*
 * Opens chart image panels that have no chart and paints them into an image, then runs books
 * through files and cut-off streams. One test reads an XLSX file and writes it as XLS, and another
 * checks that a truncated book is refused. Only an IOException or the library's
 * InvalidArgumentException counts as a proper refusal.
 */
package com.selnotia.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.selnotia.WorkBook;
import com.selnotia.WorkbookImagePanel;

/**
 * A chart image panel opened with no chart, and books read from files or cut off, through WorkBook.
 */
class PanelAndStorageTest
{
	@Test
	void anImagePanelOpensAndPaintsWithNoChart() throws Exception
	{
		// Both constructors are tried, and neither panel is ever given a chart.
		for (WorkbookImagePanel panel : new WorkbookImagePanel[] { new WorkbookImagePanel(), new WorkbookImagePanel(new com.selnotia.util.LockingContext()) })
		{
			BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
			panel.setSize(300, 200);
			panel.doLayout();
			java.awt.Graphics2D g = image.createGraphics();
			g.setClip(0, 0, 300, 200);
			// Swing painting is done on the event dispatch thread, and invokeAndWait blocks until
			// the paint has finished.
			javax.swing.SwingUtilities.invokeAndWait(() -> panel.paint(g));
			// paintAt with no graphics and the panel's size must still answer true.
			assertEquals(true, panel.paintAt(null, 300, 200));
		}
	}

	@Test
	void aBookReadFromAnXlsxFileWritesXls(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Hello");
		String xlsx = dir.resolve("a.xlsx").toString(), xls = dir.resolve("a.xls").toString();
		book.writeXLSX(xlsx);
		WorkBook read = new WorkBook();
		read.readXLSX(xlsx);
		// A book read from XLSX is written straight to XLS, so what the XLSX reader builds must be
		// something the XLS writer accepts.
		read.write(xls);
		WorkBook back = new WorkBook();
		back.read(xls);
		assertEquals("Hello", back.getText(0, 0));
	}

	@Test
	void aCutOffFileIsRefusedAsOtherBadFilesAre() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Hello");
		java.io.ByteArrayOutputStream xls = new java.io.ByteArrayOutputStream(), xlsx = new java.io.ByteArrayOutputStream();
		book.write(xls);
		book.writeXLSX(xlsx, "secret");
		byte[] x = xls.toByteArray(), e = xlsx.toByteArray();
		// The first 3000 bytes of the XLS, and half of the encrypted XLSX read both with its
		// password and without one.
		org.junit.jupiter.api.function.Executable[] reads = {
			() -> new WorkBook().read(new java.io.ByteArrayInputStream(x, 0, 3000)),
			() -> new WorkBook().readXLSX(new java.io.ByteArrayInputStream(e, 0, e.length / 2), "secret"),
			() -> new WorkBook().readXLSX(new java.io.ByteArrayInputStream(e, 0, e.length / 2)) };
		for (org.junit.jupiter.api.function.Executable read : reads)
		{
			Exception refused = assertThrows(Exception.class, read);
			// Each cut-off read must fail with an IOException or InvalidArgumentException, as
			// other bad files do, not with some other runtime error.
			assertTrue(refused instanceof java.io.IOException || refused instanceof com.selnotia.util.InvalidArgumentException, refused.toString());
		}
	}
}

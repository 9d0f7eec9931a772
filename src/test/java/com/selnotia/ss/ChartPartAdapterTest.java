/*
 * Writes a chart as the XML text of its chart part with ChartWriter, wraps that text in an
 * in-memory zip opened as a package, and reads it with ChartReader into a second chart frame on
 * the same sheet. The chart is a pie over A1:B4, with North in B1, labels M1 to M3 in A2:A4 and
 * values 10, 20, 30 in column B. Type, title and the series value range must survive without
 * passing through the sheet's own chart.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.xml.ZipPackage;

/** A graphic frame's chart written as the text of its chart part and read back from a package into another frame. */
class ChartPartAdapterTest
{
	@Test
	void aChartPartWrittenForAFrameReadsBackIntoAnother() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setText(0, 1, "North");
		for (int r = 1; r <= 3; r++) {
			sheet.setText(r, 0, "M" + r);
			sheet.setNumber(r, 1, 10 * r);
		}
		ChartModel chart = (ChartModel) sheet.addGRObject((short) 4, 4, 0, 9, 10).getShape();
		chart.getChartSource().chart.setType((short) 6, false, true);
		chart.setLinkRange("A1:B4", false);
		chart.setTitle("Share");

		StringWriter part = new StringWriter();
		// The part is written to a StringWriter, so its text is encoded, as UTF-8, only when it
		// goes into the zip.
		new ChartWriter().write(part, chart);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The entry name has no leading slash while the reader asks for /xl/charts/chart1.xml,
			// so the test relies on the package resolving the absolute part name to this entry.
			out.putNextEntry(new ZipEntry("xl/charts/chart1.xml"));
			out.write(part.toString().getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		// The ZipOutputStream was closed by try-with-resources, which finishes the archive before
		// its bytes are taken.
		ZipPackage pkg = new ZipPackage(new ByteArrayInputStream(zip.toByteArray()));

		ChartModel frame = (ChartModel) sheet.addGRObject((short) 4, 4, 12, 9, 22).getShape();
		new ChartReader().read(new PackageContext(pkg), frame, pkg, "/xl/charts/chart1.xml");
		assertEquals(6, frame.getChartType());
		assertEquals("Share", frame.getTitle());
		// The series formula names Sheet1 with absolute references though the link range was given
		// as A1:B4.
		assertEquals("Sheet1!$B$2:$B$4", frame.getSeriesYValueFormula(0));
	}
}

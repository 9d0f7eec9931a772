package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** A chart sheet of a WorkBook saved as .xlsb and read into a new WorkBook. */
class WorkBookXlsbChartSheetTest
{
	@Test
	void chartSheetStaysAChartSheetInXlsb() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setCSVString("m,u,v\nJan,1,2\nFeb,3,4");
		book.addChartSheet(1).setLinkRange("Sheet1!$A$1:$C$3", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		WorkBook back = new WorkBook();
		back.readXLSB(new ByteArrayInputStream(out.toByteArray()));

		back.setSheet(1);
		assertEquals(book.getChart(0).getChartType(), back.getChart(0).getChartType());
		assertEquals(2, back.getChart(0).getSeriesCount());
		back.addChart(1, 1, 4, 4);
		assertEquals(1, back.getChartCount());
	}
}

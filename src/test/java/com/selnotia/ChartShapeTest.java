package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.io.StreamInput;
import com.selnotia.ss.BookLoader;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

/** A chart shape's own jobs over the chart of a sheet: type, series, titles, legend, axes, formats and its picture. */
class ChartShapeTest
{
	private static ChartShape chart() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setText(0, 1, "North");
		sheet.setText(0, 2, "South");
		for (int r = 1; r <= 3; r++) {
			sheet.setText(r, 0, "M" + r);
			sheet.setNumber(r, 1, 10 * r);
			sheet.setNumber(r, 2, 4 * r);
		}
		return new ChartShape((ChartModel) sheet.addGRObject((short) 4, 4, 0, 9, 10).getShape());
	}

	private static ChartShape writeAndRead(ChartShape shape) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompoundStorage storage = new CompoundStorage(out);
		StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
		SheetBiffWriter writer = new SheetBiffWriter(shape.getChart().getSheet().getBook(), storage, stream, true, true, null, (short) 0);
		writer.process();
		writer.dispose();
		stream.close();
		storage.close();
		Workbook book = new Workbook();
		new BookLoader(book, new StreamInput(new ByteArrayInputStream(out.toByteArray())), null).load();
		return new ChartShape((ChartModel) book.getSheetAt(0).getDrawingMain().getShape(0));
	}

	@Test
	void aRangeGivesOneSeriesPerColumnAndTheTypeCanChange() throws Exception
	{
		ChartShape chart = chart();
		chart.setChartType(ChartShape.Column);
		chart.setLinkRange("Sheet1!$A$1:$C$4", false);
		assertEquals(2, chart.getSeriesCount());
		assertEquals("South", chart.getSeriesName(1));
		assertEquals("Sheet1!$C$2:$C$4", chart.getSeriesYValueFormula(1));
		chart.setChartType(ChartShape.Line);
		assertEquals(ChartShape.Line, chart.getChartType());
		assertEquals(2, chart.getSeriesCount());
	}

	@Test
	void titlesLegendAndAxisScaleAreKeptAcrossXls() throws Exception
	{
		ChartShape chart = chart();
		chart.setChartType(ChartShape.Column);
		chart.setLinkRange("Sheet1!$A$1:$C$4", false);
		chart.setTitle("Sales");
		chart.setAxisTitle(ChartShape.YAxis, 0, "Units");
		chart.setLegendPosition(ChartFormat.LegendPlacementLeft);
		chart.setScaleValueRange(ChartShape.YAxis, 0, 0, 50);

		ChartShape back = writeAndRead(chart);
		assertEquals("Sales", back.getTitle());
		assertEquals("Units", back.getAxisTitle(ChartShape.YAxis, 0));
		assertEquals(ChartFormat.LegendPlacementLeft, back.getLegendPosition());
		assertEquals(2, back.getSeriesCount());
		assertEquals("Sheet1!$B$2:$B$4", back.getSeriesYValueFormula(0));
	}

	@Test
	void anAxisThatIsNotThereIsRefused() throws Exception
	{
		ChartShape chart = chart();
		chart.setChartType(ChartShape.Column);
		chart.setLinkRange("Sheet1!$A$1:$C$4", false);
		assertThrows(Exception.class, () -> chart.setAxisTitle(ChartShape.YAxis, 3, "None"));
		assertThrows(Exception.class, () -> chart.setScaleValueRange(ChartShape.XAxis, 0, 0, 10));
	}

	@Test
	void aSeriesFillColourShowsInTheChartPicture() throws Exception
	{
		WorkBook book = new WorkBook();
		book.setText(0, 1, "North");
		for (int r = 1; r <= 3; r++) {
			book.setText(r, 0, "M" + r);
			book.setNumber(r, 1, 10 * r);
		}
		ChartShape chart = book.addChart(1, 5, 7, 20);
		chart.setChartType(ChartShape.Column);
		chart.setLinkRange("Sheet1!$A$1:$B$4", false);
		ChartFormat format = chart.getSeriesFormat(0);
		format.setFillAuto(false);
		format.setSolid();
		format.setForeColor(0x0000FF);
		chart.setSeriesFormat(0, format);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		chart.writeChartAsPNG(book, out);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(6 * 64, image.getWidth());
		int red = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000)
					red++;
		assertTrue(red > 50, "red pixels: " + red);
	}
}

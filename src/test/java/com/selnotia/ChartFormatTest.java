package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.chart.ChartProperties;
import com.selnotia.chart.ChartSeries;
import com.selnotia.chart.FormatState;
import com.selnotia.io.StreamInput;
import com.selnotia.ss.BookLoader;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

/** The format of a chart element taken out, changed and given back, as a chart shape does it. */
class ChartFormatTest
{
	private static ChartModel chart() throws Exception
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
		chart.getChartSource().chart.setType((short) 1, false, true);
		chart.setLinkRange("A1:B4", false);
		return chart;
	}

	private static ChartModel writeAndRead(ChartModel chart) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompoundStorage storage = new CompoundStorage(out);
		StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
		SheetBiffWriter writer = new SheetBiffWriter(chart.getSheet().getBook(), storage, stream, true, true, null, (short) 0);
		writer.process();
		writer.dispose();
		stream.close();
		storage.close();
		Workbook book = new Workbook();
		new BookLoader(book, new StreamInput(new ByteArrayInputStream(out.toByteArray())), null).load();
		return (ChartModel) book.getSheetAt(0).getDrawingMain().getShape(0);
	}

	@Test
	void aTitleFontIsChangedAndKeptAcrossTheFile() throws Exception
	{
		ChartModel chart = chart();
		chart.setTitle("Sales");
		ChartProperties props = chart.getChartProperties();
		ChartFormat format = new ChartFormat(props.getTitleModel());
		format.setFontBold(true);
		format.setFontSizeInPoints(14);
		props.setTitleModel(format.getModel());

		ChartFormat back = new ChartFormat(writeAndRead(chart).getChartProperties().getTitleModel());
		assertTrue(back.getFontBold());
		assertEquals(280, back.getFontSize());
		assertEquals("Arial", back.getFontName());
		assertFalse(back.getFontItalic());
	}

	@Test
	void aSeriesLineTakesItsStyleWeightAndColour() throws Exception
	{
		ChartModel chart = chart();
		ChartProperties props = chart.getChartProperties();
		ChartFormat format = new ChartFormat(props.getSeriesModel(0));
		format.setLineCustom();
		format.setLineStyle(ChartFormat.LineDash);
		format.setLineWeight(ChartFormat.Wide);
		format.setLineColor(0x0000FF);
		props.setSeriesModel(0, format.getModel());

		FormatState line = chart.getChartSource().chart.plot.getSeries(0).style.line;
		assertFalse(line.isNone());
		assertEquals(0xFF0000, line.getColor().getRgb() & 0xFFFFFF);
		ChartFormat back = new ChartFormat(props.getSeriesModel(0));
		assertEquals(ChartFormat.LineDash, back.getLineStyle());
		assertEquals(ChartFormat.Wide, back.getLineWeight());
		assertFalse(back.isLineAuto());
		assertEquals(0x0000FF, back.getLineColor() & 0xFFFFFF);
	}

	@Test
	void aLineSetToNoneHidesTheSeriesLine() throws Exception
	{
		ChartModel chart = chart();
		ChartProperties props = chart.getChartProperties();
		ChartFormat format = new ChartFormat(props.getSeriesModel(0));
		format.setLineNone();
		props.setSeriesModel(0, format.getModel());
		assertTrue(chart.getChartSource().chart.plot.getSeries(0).style.line.isNone());
		assertTrue(new ChartFormat(props.getSeriesModel(0)).isLineNone());
	}

	@Test
	void thePlotDataLabelTypeLabelsEverySeries() throws Exception
	{
		ChartModel chart = chart();
		ChartProperties props = chart.getChartProperties();
		ChartFormat format = new ChartFormat(props.getPlotModel());
		format.setDataLabelType(ChartFormat.DataLabelCategoryAndPercent);
		props.setPlotModel(format.getModel());

		ChartSeries series = chart.getChartSource().chart.plot.getSeries(0);
		assertEquals(ChartFormat.DataLabelXValueMask | ChartFormat.DataLabelPercentageMask,
			series.format.getLabelOptions().showFlags);
		assertEquals(ChartFormat.DataLabelCategoryAndPercent, new ChartFormat(props.getPlotModel()).getDataLabelType());
		assertThrows(Exception.class, () -> format.setDataLabelType((short) 6));
	}

	@Test
	void aSeriesMarkerTakesItsStyleAndSizeWithinTheirRanges() throws Exception
	{
		ChartModel chart = chart();
		ChartProperties props = chart.getChartProperties();
		ChartFormat format = new ChartFormat(props.getSeriesModel(0));
		format.setMarkerStyle(ChartFormat.MarkerCircle);
		format.setMarkerSize(9);
		props.setSeriesModel(0, format.getModel());

		ChartSeries series = chart.getChartSource().chart.plot.getSeries(0);
		assertEquals(ChartFormat.MarkerCircle, series.marker.markerType);
		assertEquals(180, series.marker.size);
		assertFalse(series.marker.auto);
		assertThrows(Exception.class, () -> format.setMarkerStyle((short) 12));
		assertThrows(Exception.class, () -> format.setMarkerSize(100));
	}

	@Test
	void aPatternFillOfThePlotAreaTakesItsPatternAndColour() throws Exception
	{
		ChartModel chart = chart();
		ChartProperties props = chart.getChartProperties();
		ChartFormat format = new ChartFormat(props.getPlotModel());
		format.setFillAuto(false);
		format.setPattern((short) 5);
		format.setPatternFG(0x0000FF);
		props.setPlotModel(format.getModel());

		com.selnotia.chart.AreaFormat area = chart.getChartSource().chart.plot.frame.fill;
		assertFalse(area.isAuto());
		assertEquals(5, area.getPattern());
		assertEquals(0xFF0000, area.getForeground().getRgb() & 0xFFFFFF);
		assertThrows(Exception.class, () -> format.setPattern((short) 40));
	}

	@Test
	void formattingTheMajorGridlinesShowsThem() throws Exception
	{
		ChartModel chart = chart();
		ChartProperties props = chart.getChartProperties();
		ChartFormat format = new ChartFormat(props.getMajorGridModel((short) 1, 0));
		format.setLineCustom();
		format.setLineColor(0x00FF00);
		props.setMajorGridModel((short) 1, 0, format.getModel());
		assertTrue(chart.getChartSource().chart.plot.getAxisGroup(0).getYAxis().majorGrid.isVisible());
	}
}

package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.selnotia.io.StreamInput;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

/** Charts made from the cells of a sheet: their series follow the cells and are written with their ranges. */
class ChartLinkTest
{
	private static WorksheetImpl salesSheet() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setText(0, 1, "North");
		sheet.setText(0, 2, "South");
		String[] months = {"Jan", "Feb", "Mar"};
		for (int r = 0; r < 3; r++) {
			sheet.setText(r + 1, 0, months[r]);
			sheet.setNumber(r + 1, 1, 10 * (r + 1));
			sheet.setNumber(r + 1, 2, 5 + r);
		}
		return sheet;
	}

	private static ChartModel chartOf(WorksheetImpl sheet, short type) throws Exception
	{
		ChartModel chart = (ChartModel) sheet.addGRObject((short) 4, 4, 0, 9, 10).getShape();
		chart.getChartSource().chart.setType(type, false, true);
		chart.setLinkRange("A1:C4", false);
		return chart;
	}

	private static byte[] write(Workbook book) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompoundStorage storage = new CompoundStorage(out);
		StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
		SheetBiffWriter writer = new SheetBiffWriter(book, storage, stream, true, true, null, (short) 0);
		writer.process();
		writer.dispose();
		stream.close();
		storage.close();
		return out.toByteArray();
	}

	@Test
	void aRangeWithHeadersGivesOneNamedSeriesPerColumnOverTheCategories() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel chart = chartOf(sheet, (short) 4);
		assertEquals(4, chart.getChartType());
		assertEquals(2, chart.getChartSource().chart.plot.getSeriesCount());
		assertEquals("North", chart.getSeriesName(0));
		assertEquals("South", chart.getSeriesName(1));
		assertEquals("Sheet1!$C$2:$C$4", chart.getSeriesYValueFormula(1));
		assertEquals("Sheet1!$A$2:$A$4", chart.getCategoryFormula());
		assertEquals(3, chart.getChartSource().chart.plot.getSeries(0).getPointCount());
	}

	@Test
	void aSeriesChangesWhenItsCellsChange() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel chart = chartOf(sheet, (short) 1);
		assertArrayEquals(new double[] {10, 20, 30}, chart.getSeriesValues(0));
		sheet.setNumber(2, 1, 99);
		assertArrayEquals(new double[] {10, 99, 30}, chart.getSeriesValues(0));
	}

	@Test
	void barLineAndPieChartsAreWrittenWithTheirTypesAndRanges() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		chartOf(sheet, (short) 4);
		chartOf(sheet, (short) 1);
		chartOf(sheet, (short) 6);
		HSSFWorkbook read = new HSSFWorkbook(new ByteArrayInputStream(write(sheet.getBook())));
		HSSFChart[] charts = HSSFChart.getSheetCharts(read.getSheetAt(0));
		assertEquals(3, charts.length);
		assertEquals(HSSFChart.HSSFChartType.Bar, charts[0].getType());
		assertEquals(HSSFChart.HSSFChartType.Line, charts[1].getType());
		assertEquals(HSSFChart.HSSFChartType.Pie, charts[2].getType());
		HSSFChart.HSSFSeries south = charts[0].getSeries()[1];
		assertEquals("C2:C4", ((org.apache.poi.ss.util.CellRangeAddress) south.getValuesCellRange()).formatAsString());
		assertEquals("A2:A4", ((org.apache.poi.ss.util.CellRangeAddress) south.getCategoryLabelsCellRange()).formatAsString());
	}

	private static Workbook read(byte[] file) throws Exception
	{
		Workbook book = new Workbook();
		BookLoader loader = new BookLoader(book, new StreamInput(new ByteArrayInputStream(file)), null);
		loader.load();
		return book;
	}

	private static ChartModel chartAt(WorksheetImpl sheet, int index)
	{
		return (ChartModel) sheet.getDrawingMain().getShape(index);
	}

	@Test
	void chartsReadBackWithTheirTypesAndSeriesRanges() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		chartOf(sheet, (short) 4);
		chartOf(sheet, (short) 1);
		chartOf(sheet, (short) 6);
		WorksheetImpl read = read(write(sheet.getBook())).getSheetAt(0);
		assertEquals(3, read.getDrawingMain().getCount());
		short[] types = {4, 1, 6};
		for (int i = 0; i < 3; i++) {
			ChartModel chart = chartAt(read, i);
			assertEquals(types[i], chart.getChartType());
			assertEquals(2, chart.getChartSource().chart.plot.getSeriesCount());
			assertEquals("Sheet1!$B$2:$B$4", chart.getSeriesYValueFormula(0));
			assertEquals("Sheet1!$A$2:$A$4", chart.getSeriesXValueFormula(1));
		}
		assertArrayEquals(new double[] {5, 6, 7}, chartAt(read, 0).getSeriesValues(1));
	}

	@Test
	void aChartSheetKeepsItsChartAcrossTheFile() throws Exception
	{
		WorksheetImpl data = salesSheet();
		Workbook book = data.getBook();
		book.addSheets(1, 1);
		WorksheetImpl chartSheet = book.getSheetAt(1);
		chartSheet.setSheetType((short) 1);
		ChartModel chart = (ChartModel) chartSheet.addGRObject((short) 4, 0, 0, 6, 19).getShape();
		chart.getChartSource().chart.setType((short) 0, false, true);
		chart.setLinkRange("Sheet1!A1:C4", true);
		chart.setTitle("Sales");

		WorksheetImpl read = read(write(book)).getSheetAt(1);
		assertEquals(true, read.isChartSheet());
		ChartModel back = read.getChartSheetChart();
		assertEquals(0, back.getChartType());
		assertEquals(3, back.getChartSource().chart.plot.getSeriesCount());
		assertEquals("Sheet1!$B$2:$C$2", back.getSeriesYValueFormula(0));
		assertEquals("Sales", back.getTitle());
	}

	@Test
	void groupAxisAndLegendSettingsAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		com.selnotia.chart.ChartProperties props = chartOf(sheet, (short) 0).getChartProperties();
		props.setBarGapRatio(80);
		props.setPlotStacked(true);
		props.setLegendPosition((short) 4);
		props.setScaleValueRange(1, 0, 0, 50);
		props.setMajorGridVisible(1, 0, true);
		props.setAxisScaleReversed(0, 0, true);

		ChartModel backChart = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0);
		com.selnotia.chart.ChartProperties back = backChart.getChartProperties();
		assertEquals(80, back.getBarGapRatio());
		assertEquals(true, back.isPlotStacked());
		assertEquals(4, back.getLegendPosition());
		com.selnotia.chart.ValueScale scale = backChart.getChartSource().chart.plot.getAxisGroup(0).getYAxis().getValueScale();
		assertEquals(false, scale.autoMax);
		assertEquals(50.0, scale.max);
		assertEquals(true, back.isMajorGridVisible(1, 0));
		assertEquals(true, back.isAxisScaleReversed(0, 0));
	}

	@Test
	void aSeriesMovedToTheSecondaryAxesComesBackWithOneValueAxis() throws Exception
	{
		ChartModel chart = chartOf(salesSheet(), (short) 1);
		com.selnotia.chart.ChartProperties props = chart.getChartProperties();
		props.setSeriesType(1, (short) 0);
		props.setSeriesYAxisIndex(1, 1);
		assertEquals(2, props.getYAxisCount());
		assertEquals(5, chart.getChartType());
		assertEquals(0, props.getSeriesType(1));

		props.setYAxisCount(1);
		assertEquals(0, chart.getChartSource().chart.plot.getAxisGroup(1).getFormatCount());
		assertEquals(0, props.getSeriesType(1));
		assertEquals(1, props.getSeriesType(0));
		org.junit.jupiter.api.Assertions.assertThrows(com.selnotia.util.InvalidArgumentException.class,
				() -> props.setScaleValueRange(0, 0, 0, 10));
	}

	@Test
	void titlesTrendLinesLabelsAndThe3DViewAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel chart = chartOf(sheet, (short) 0);
		chart.setAxisTitle((short) 1, 0, "Units");
		chart.setAxisTitle((short) 0, 0, "Month");
		com.selnotia.chart.ChartProperties props = chart.getChartProperties();
		int line = props.addTrendLine(0);
		props.setTrendLineType(0, line, (short) 4);
		props.setTrendLinePeriod(0, line, (short) 2);
		props.setTrendLineDisplayEquation(0, line, true);
		props.setThreeDimensional(true);
		props.getThreeD().rotation = 40;
		chart.getChartSource().chart.plot.getSeries(1).format.getLabelOptions().showFlags = 4;

		ChartModel back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0);
		assertEquals("Units", back.getAxisTitle((short) 1, 0));
		assertEquals("Month", back.getAxisTitle((short) 0, 0));
		com.selnotia.chart.ChartProperties read = back.getChartProperties();
		assertEquals(1, read.getTrendLineCount(0));
		assertEquals(4, read.getTrendLineType(0, 0));
		assertEquals(2, read.getTrendLinePeriod(0, 0));
		assertEquals(true, read.isTrendLineDisplayEquation(0, 0));
		assertEquals(true, read.isThreeDimensional());
		assertEquals(40, read.getThreeD().rotation);
		assertEquals(4, back.getChartSource().chart.plot.getSeries(1).format.getLabelOptions().showFlags);
		assertEquals(2, back.getChartSource().chart.plot.getSeriesCount());
	}

	@Test
	void aChartEntryHoldsItsChartAnchorAndStackingPlace() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		sheet.addGRObject((short) 7, 0, 0, 2, 2);
		RowAccessor entry = sheet.addGRObject((short) 4, 1.5, 2, 6, 12);
		ChartHolder holder = (ChartHolder) entry;
		ChartAnchor anchor = (ChartAnchor) holder.getChart().getAnchor();
		assertEquals(1.5, anchor.getLeft(), 0.01);
		assertEquals(12.0, anchor.getBottom(), 0.01);
		assertEquals(1, holder.getOrder());
		holder.setOrder(0);
		assertEquals(0, holder.getOrder());
		assertEquals(holder.getChart(), sheet.getDrawingMain().getShape(0));
	}

	@Test
	void namesGivenByHandSlicesAndAHiddenLegendAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel pie = chartOf(sheet, (short) 6);
		pie.setSeriesName(0, "Northern sales");
		com.selnotia.chart.ChartProperties props = pie.getChartProperties();
		props.setPieExplosion(0, 1, 25);
		props.setLegendVisible(false);
		props.setStartAngle(90);

		ChartModel back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0);
		assertEquals("Northern sales", back.getSeriesName(0));
		assertEquals("South", back.getSeriesName(1));
		com.selnotia.chart.ChartProperties read = back.getChartProperties();
		assertEquals(25, read.getPieExplosion(0, 1));
		assertEquals(false, read.isLegendVisible());
		assertEquals(90, read.getStartAngle());
	}
}

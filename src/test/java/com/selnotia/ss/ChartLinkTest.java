/*
 * Checks that charts linked to a block of sheet cells build their series from those cells and keep
 * their settings when the book is saved to the binary format and loaded again. salesSheet fills
 * A1:C4 with two named columns of numbers under month labels, and chartOf adds a chart object and
 * links it to that block. write and read carry a whole book through a compound storage stream
 * named Workbook and back through BookLoader. Some tests also open the written bytes with Apache
 * POI's HSSF reader to see the charts as another reader does, and every test builds its own book.
 */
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
	/**
	 * Builds A1:C4 with rows and columns counted from zero: B1 and C1 hold North and South, A2:A4
	 * hold Jan to Mar, column B holds 10*(r+1), giving 10, 20, 30, and column C holds 5+r, giving
	 * 5, 6, 7.
	 */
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
		// Object type 4 is the kind whose shape is a ChartModel, as the cast shows; the other
		// numbers are its placement, which aChartEntryHoldsItsChartAnchorAndStackingPlace reads
		// back as left and bottom.
		ChartModel chart = (ChartModel) sheet.addGRObject((short) 4, 4, 0, 9, 10).getShape();
		chart.getChartSource().chart.setType(type, false, true);
		// False makes each column a series, so A1:C4 gives two series, B2:B4 and C2:C4, named from
		// B1 and C1, with A2:A4 as categories; the chart-sheet test passes true and gets one
		// series per row instead.
		chart.setLinkRange("A1:C4", false);
		return chart;
	}

	private static byte[] write(Workbook book) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompoundStorage storage = new CompoundStorage(out);
		// The book is written as a stream named Workbook inside a compound storage, the layout
		// POI's HSSFWorkbook opens in the tests below.
		StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
		SheetBiffWriter writer = new SheetBiffWriter(book, storage, stream, true, true, null, (short) 0);
		writer.process();
		// The bytes are taken only after the writer is disposed and the stream and storage are
		// closed, inner before outer.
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
		// The type given to setType comes back from getChartType, and the two data columns of
		// A1:C4 give two series.
		assertEquals(4, chart.getChartType());
		assertEquals(2, chart.getChartSource().chart.plot.getSeriesCount());
		assertEquals("North", chart.getSeriesName(0));
		assertEquals("South", chart.getSeriesName(1));
		// Formulas come back absolute and qualified with the sheet name, even though the link
		// range was given as plain A1:C4.
		assertEquals("Sheet1!$C$2:$C$4", chart.getSeriesYValueFormula(1));
		assertEquals("Sheet1!$A$2:$A$4", chart.getCategoryFormula());
		// Three points, one for each month row in A2:A4.
		assertEquals(3, chart.getChartSource().chart.plot.getSeries(0).getPointCount());
	}

	@Test
	void aSeriesChangesWhenItsCellsChange() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel chart = chartOf(sheet, (short) 1);
		// Series 0 reads column B, so its values are 10, 20, 30.
		assertArrayEquals(new double[] {10, 20, 30}, chart.getSeriesValues(0));
		// Row 2, column 1 is B3, the second point of series 0, so only the middle value turns into
		// 99, with no explicit refresh of the chart.
		sheet.setNumber(2, 1, 99);
		assertArrayEquals(new double[] {10, 99, 30}, chart.getSeriesValues(0));
	}

	@Test
	void barLineAndPieChartsAreWrittenWithTheirTypesAndRanges() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		// Types 4, 1 and 6 are added in this order, and the POI reader below must report them in
		// the same order as bar, line and pie.
		chartOf(sheet, (short) 4);
		chartOf(sheet, (short) 1);
		chartOf(sheet, (short) 6);
		// The written bytes are opened with POI's HSSFWorkbook, a reader independent of
		// BookLoader.
		HSSFWorkbook read = new HSSFWorkbook(new ByteArrayInputStream(write(sheet.getBook())));
		HSSFChart[] charts = HSSFChart.getSheetCharts(read.getSheetAt(0));
		assertEquals(3, charts.length);
		assertEquals(HSSFChart.HSSFChartType.Bar, charts[0].getType());
		assertEquals(HSSFChart.HSSFChartType.Line, charts[1].getType());
		assertEquals(HSSFChart.HSSFChartType.Pie, charts[2].getType());
		// Series 1 is the South column; POI gives its ranges without sheet name or dollar signs,
		// so C2:C4 and A2:A4 match the formulas ChartModel reports.
		HSSFChart.HSSFSeries south = charts[0].getSeries()[1];
		assertEquals("C2:C4", ((org.apache.poi.ss.util.CellRangeAddress) south.getValuesCellRange()).formatAsString());
		assertEquals("A2:A4", ((org.apache.poi.ss.util.CellRangeAddress) south.getCategoryLabelsCellRange()).formatAsString());
	}

	/**
	 * Loads bytes produced by write into a fresh Workbook that never had initDefaults called, the
	 * reverse of write's path.
	 */
	private static Workbook read(byte[] file) throws Exception
	{
		Workbook book = new Workbook();
		BookLoader loader = new BookLoader(book, new StreamInput(new ByteArrayInputStream(file)), null);
		loader.load();
		return book;
	}

	private static ChartModel chartAt(WorksheetImpl sheet, int index)
	{
		// Charts are fetched by their index in the sheet's main drawing, which follows the order
		// chartOf added them in, as the type checks after reading show.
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
			// Every chart links the same block, so each has series 0 on B2:B4 and reports the
			// category range A2:A4 as the X values of series 1.
			assertEquals("Sheet1!$B$2:$B$4", chart.getSeriesYValueFormula(0));
			assertEquals("Sheet1!$A$2:$A$4", chart.getSeriesXValueFormula(1));
		}
		// Series 1 of the first chart, the bar chart, is column C, so its loaded values are 5, 6,
		// 7.
		assertArrayEquals(new double[] {5, 6, 7}, chartAt(read, 0).getSeriesValues(1));
	}

	@Test
	void aChartSheetKeepsItsChartAcrossTheFile() throws Exception
	{
		WorksheetImpl data = salesSheet();
		Workbook book = data.getBook();
		book.addSheets(1, 1);
		WorksheetImpl chartSheet = book.getSheetAt(1);
		// Sheet type 1 is the one the loaded sheet reports as a chart sheet through isChartSheet.
		chartSheet.setSheetType((short) 1);
		ChartModel chart = (ChartModel) chartSheet.addGRObject((short) 4, 0, 0, 6, 19).getShape();
		chart.getChartSource().chart.setType((short) 0, false, true);
		// The range names Sheet1 because the data is on another sheet; true takes one series per
		// row, so A1:C4 gives three series, Jan, Feb and Mar, the first over B2:C2.
		chart.setLinkRange("Sheet1!A1:C4", true);
		chart.setTitle("Sales");

		WorksheetImpl read = read(write(book)).getSheetAt(1);
		assertEquals(true, read.isChartSheet());
		// A chart sheet's chart is fetched with getChartSheetChart instead of through the drawing
		// index.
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
		// The properties object edits the chart in place, so the settings made through it are part
		// of what write saves.
		com.selnotia.chart.ChartProperties props = chartOf(sheet, (short) 0).getChartProperties();
		props.setBarGapRatio(80);
		props.setPlotStacked(true);
		props.setLegendPosition((short) 4);
		// After reading, the value axis of axis group 0 has a fixed maximum of 50 with autoMax
		// off, which is what this call is checked against below.
		props.setScaleValueRange(1, 0, 0, 50);
		props.setMajorGridVisible(1, 0, true);
		props.setAxisScaleReversed(0, 0, true);

		ChartModel backChart = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0);
		com.selnotia.chart.ChartProperties back = backChart.getChartProperties();
		assertEquals(80, back.getBarGapRatio());
		assertEquals(true, back.isPlotStacked());
		assertEquals(4, back.getLegendPosition());
		// The scale is read straight from the model instead of through ChartProperties, to check
		// both the fixed flag and the number.
		com.selnotia.chart.ValueScale scale = backChart.getChartSource().chart.plot.getAxisGroup(0).getYAxis().getValueScale();
		assertEquals(false, scale.autoMax);
		assertEquals(50.0, scale.max);
		assertEquals(true, back.isMajorGridVisible(1, 0));
		assertEquals(true, back.isAxisScaleReversed(0, 0));
	}

	@Test
	void aSeriesMovedToTheSecondaryAxesComesBackWithOneValueAxis() throws Exception
	{
		// A line chart of two series; series 1 then gets its own type and moves to a second value
		// axis.
		ChartModel chart = chartOf(salesSheet(), (short) 1);
		com.selnotia.chart.ChartProperties props = chart.getChartProperties();
		props.setSeriesType(1, (short) 0);
		props.setSeriesYAxisIndex(1, 1);
		// Moving one series to axis index 1 adds a second Y axis, and a chart whose series differ
		// in type reports type 5.
		assertEquals(2, props.getYAxisCount());
		assertEquals(5, chart.getChartType());
		assertEquals(0, props.getSeriesType(1));

		// Dropping back to one Y axis empties axis group 1 of formats, while each series keeps the
		// type it had: 0 for series 1 and 1 for series 0.
		props.setYAxisCount(1);
		assertEquals(0, chart.getChartSource().chart.plot.getAxisGroup(1).getFormatCount());
		assertEquals(0, props.getSeriesType(1));
		assertEquals(1, props.getSeriesType(0));
		// With a single value axis left, this scale call is expected to fail with
		// InvalidArgumentException.
		org.junit.jupiter.api.Assertions.assertThrows(com.selnotia.util.InvalidArgumentException.class,
				() -> props.setScaleValueRange(0, 0, 0, 10));
	}

	@Test
	void titlesTrendLinesLabelsAndThe3DViewAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel chart = chartOf(sheet, (short) 0);
		// Axis titles are keyed by an axis kind and a group index; kind 1 gets Units and kind 0
		// gets Month, and both must come back under the same keys.
		chart.setAxisTitle((short) 1, 0, "Units");
		chart.setAxisTitle((short) 0, 0, "Month");
		com.selnotia.chart.ChartProperties props = chart.getChartProperties();
		// addTrendLine returns the new line's index within series 0, which the setters then use;
		// after reading, that line is index 0 of a count of 1.
		int line = props.addTrendLine(0);
		props.setTrendLineType(0, line, (short) 4);
		props.setTrendLinePeriod(0, line, (short) 2);
		props.setTrendLineDisplayEquation(0, line, true);
		props.setThreeDimensional(true);
		// The assertion after reading expects this field write on getThreeD's result to reach the
		// saved chart.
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
		// A trend line on series 0 must not add a series, so the count stays at the two data
		// columns.
		assertEquals(2, back.getChartSource().chart.plot.getSeriesCount());
	}

	@Test
	void aChartEntryHoldsItsChartAnchorAndStackingPlace() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		// A picture, type 7, is added first, so it holds stacking place 0 and the chart added next
		// gets place 1.
		sheet.addGRObject((short) 7, 0, 0, 2, 2);
		// The chart's placement arguments come back through its anchor: left 1.5 from the first
		// number and bottom 12 from the last.
		RowAccessor entry = sheet.addGRObject((short) 4, 1.5, 2, 6, 12);
		ChartHolder holder = (ChartHolder) entry;
		ChartAnchor anchor = (ChartAnchor) holder.getChart().getAnchor();
		assertEquals(1.5, anchor.getLeft(), 0.01);
		assertEquals(12.0, anchor.getBottom(), 0.01);
		assertEquals(1, holder.getOrder());
		// Moving the chart to place 0 puts it ahead of the picture, so shape 0 of the main drawing
		// becomes the chart.
		holder.setOrder(0);
		assertEquals(0, holder.getOrder());
		assertEquals(holder.getChart(), sheet.getDrawingMain().getShape(0));
	}

	@Test
	void namesGivenByHandSlicesAndAHiddenLegendAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel pie = chartOf(sheet, (short) 6);
		// A name set by hand replaces the one from B1 for series 0 only; series 1 keeps South from
		// C1.
		pie.setSeriesName(0, "Northern sales");
		com.selnotia.chart.ChartProperties props = pie.getChartProperties();
		// Explosion 25 is set for series 0, point 1, which is the Feb slice.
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

	@Test
	void aCombinationOnTwoValueAxesIsKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel chart = chartOf(sheet, (short) 0);
		com.selnotia.chart.ChartProperties props = chart.getChartProperties();
		// Series 1 becomes type 1 on value axis 1 while series 0 stays type 0.
		props.setSeriesType(1, (short) 1);
		props.setSeriesYAxisIndex(1, 1);

		ChartModel back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0);
		com.selnotia.chart.ChartProperties read = back.getChartProperties();
		// Mixed series types read back as chart type 5 with two Y axes, and the format of series 1
		// belongs to group 1.
		assertEquals(5, back.getChartType());
		assertEquals(2, read.getYAxisCount());
		assertEquals(0, read.getSeriesType(0));
		assertEquals(1, read.getSeriesType(1));
		assertEquals(1, back.getChartSource().chart.plot.getSeries(1).getChartFormat().getGroupIndex());
		// Moving the series to another axis group leaves its value range unchanged.
		assertEquals("Sheet1!$C$2:$C$4", back.getSeriesYValueFormula(1));
	}

	@Test
	void scatterPointsMarkersAndSmoothedLinesAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel chart = chartOf(sheet, (short) 8);
		// Series 0 of the type 8 chart takes its X values from column C instead of the A2:A4
		// category range the link gave it.
		chart.setSeriesXValueFormula(0, "Sheet1!$C$2:$C$4");
		com.selnotia.chart.ChartSeries first = chart.getChartSource().chart.plot.getSeries(0);
		first.setSmoothed(true);
		// Marker type and size are set with auto cleared; only type and size are checked after
		// reading.
		first.marker.markerType = 2;
		first.marker.auto = false;
		first.marker.size = 140;

		ChartModel back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0);
		assertEquals(8, back.getChartType());
		assertEquals("Sheet1!$C$2:$C$4", back.getSeriesXValueFormula(0));
		com.selnotia.chart.ChartSeries read = back.getChartSource().chart.plot.getSeries(0);
		assertEquals(true, read.isSmoothed());
		assertEquals(2, read.marker.markerType);
		assertEquals(140, read.marker.size);
	}

	@Test
	void errorBarsAreKeptAcrossTheFileAndHiddenOnesAreNotWritten() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel chart = chartOf(sheet, (short) 1);
		// The chart is made as a line chart and switched to type 0 before its error bars are
		// touched.
		chart.setChartType((short) 0);
		// getErrorBar is asked for kinds 3 and 4 of series 0; kind 3 gets type 2 and amount 1.5,
		// and kind 4 is hidden.
		com.selnotia.chart.ErrorBar plus = chart.getErrorBar(0, (short) 3);
		plus.setType((short) 2);
		plus.setAmount(1.5);
		chart.getErrorBar(0, (short) 4).setVisible(false);

		ChartModel back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0);
		assertEquals(0, back.getChartType());
		assertEquals(2, back.getChartSource().chart.plot.getSeriesCount());
		// Only the visible error bar is written, so the loaded series holds one, and the values
		// from setType and setAmount come back in the fields source and value.
		assertEquals(1, back.getSeries(0).getErrorBars().size());
		com.selnotia.chart.ErrorBar read = back.getErrorBar(0, (short) 3);
		assertEquals(2, read.source);
		assertEquals(1.5, read.value);
	}

	@Test
	void aSeriesOfConstantsKeepsItsValuesAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		// Made without a link range, so addSeries starts the chart's only series and its data
		// comes from constants instead of cells.
		ChartModel chart = (ChartModel) sheet.addGRObject((short) 4, 4, 0, 9, 10).getShape();
		chart.addSeries();
		// An array constant gives the values straight from the formula text: 5, 7.5 and 9.
		chart.setSeriesYValueFormula(0, "{5,7.5,9}");
		chart.setCategoryFormula("{\"East\",\"West\",\"North\"}");
		assertArrayEquals(new double[] {5, 7.5, 9}, chart.getSeriesValues(0));
		// An array with an unclosed string is refused with InvalidArgumentException.
		org.junit.jupiter.api.Assertions.assertThrows(com.selnotia.util.InvalidArgumentException.class,
				() -> chart.setSeriesYValueFormula(0, "{1,\"a}"));

		ChartModel back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0);
		// Constant formulas are written and read back as the same text.
		assertEquals("{5,7.5,9}", back.getSeriesYValueFormula(0));
		assertEquals("{\"East\",\"West\",\"North\"}", back.getCategoryFormula());
	}

	@Test
	void seriesColoursAndGroupShapesAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel doughnut = chartOf(sheet, (short) 7);
		// The format of the chart's first group is where the donut hole size is kept.
		com.selnotia.chart.ChartFormat ring = doughnut.getChartSource().chart.plot.getFirstGroup();
		ring.donutHoleSize = 35;
		com.selnotia.chart.ChartSeries first = doughnut.getSeries(0);
		// Two colour indexes are given to the fill of series 0; the first is what getForeground
		// returns after reading, and giving colours turns the fill's automatic flag off.
		first.style.fill.setColors(new com.selnotia.format.Color2(10), new com.selnotia.format.Color2(9));
		// The line gets colour 12 and weight 30; the first and last arguments aren't checked here.
		first.style.line.set(1, new com.selnotia.format.Color2(12), 30, false);
		ChartModel bubbles = chartOf(sheet, (short) 9);
		// Series 0 of the bubble chart, type 9, takes its sizes from column C.
		bubbles.setSeriesSizeValueFormula(0, "Sheet1!$C$2:$C$4");
		com.selnotia.chart.ChartModel lineChart = chartOf(sheet, (short) 1).getChartSource().chart;
		lineChart.plot.getFirstGroup().dropBarSet.hasDropBars = true;
		lineChart.plot.getFirstGroup().dropBarSet.hiLowLines.setVisible(true);

		WorksheetImpl read = read(write(sheet.getBook())).getSheetAt(0);
		ChartModel ringBack = chartAt(read, 0);
		assertEquals(7, ringBack.getChartType());
		assertEquals(35, ringBack.getChartSource().chart.plot.getFirstGroup().donutHoleSize);
		com.selnotia.chart.ChartSeries firstBack = ringBack.getSeries(0);
		// Only the low byte of the loaded index is compared, 10 & 0xFF being 10, so higher bits in
		// the loaded index don't affect the check.
		assertEquals(10, firstBack.style.fill.getForeground().getIndex() & 0xFF);
		assertEquals(false, firstBack.style.fill.isAuto());
		assertEquals(12, firstBack.style.line.getColor().getIndex() & 0xFF);
		assertEquals(30, firstBack.style.line.getWeight());
		ChartModel bubblesBack = chartAt(read, 1);
		assertEquals(9, bubblesBack.getChartType());
		assertEquals("Sheet1!$C$2:$C$4", bubblesBack.getSeriesSizeValueFormula(0));
		// The third chart, the line chart, must keep both its drop bars and its high-low lines.
		com.selnotia.chart.DropBarSet bars = chartAt(read, 2).getChartSource().chart.plot.getFirstGroup().dropBarSet;
		assertEquals(true, bars.hasDropBars);
		assertEquals(true, bars.hiLowLines.isVisible());
	}

	@Test
	void wallsAndFloorOfA3DChartAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		com.selnotia.chart.ChartConfig plot = chartOf(sheet, (short) 0).getChartSource().chart.plot;
		// The plot is made three-dimensional before its walls and floor are coloured; foreground
		// indexes 22 and 15 are checked after reading.
		plot.set3D(true);
		plot.wallFormat.fill.setColors(new com.selnotia.format.Color2(22), new com.selnotia.format.Color2(9));
		plot.floorFormat.fill.setColors(new com.selnotia.format.Color2(15), new com.selnotia.format.Color2(9));

		com.selnotia.chart.ChartConfig back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0).getChartSource().chart.plot;
		assertEquals(true, back.is3D());
		assertEquals(22, back.wallFormat.fill.getForeground().getIndex() & 0xFF);
		assertEquals(15, back.floorFormat.fill.getForeground().getIndex() & 0xFF);
	}

	@Test
	void aCopiedChartHasTheSettingsAndLinksOfItsSourceButChangesAlone() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		ChartModel source = chartOf(sheet, (short) 4);
		source.setTitle("Sales");
		source.getChartProperties().setBarGapRatio(60);
		ChartModel copy = (ChartModel) sheet.addGRObject((short) 4, 12, 0, 18, 10).getShape();
		// copyFrom is called on a chart that already has its own place on the sheet, and it takes
		// the source's type, title, properties and series.
		copy.copyFrom(source);

		assertEquals(4, copy.getChartType());
		assertEquals("Sales", copy.getTitle());
		assertEquals(60, copy.getChartProperties().getBarGapRatio());
		assertEquals("North", copy.getSeriesName(0));
		assertEquals("Sheet1!$C$2:$C$4", copy.getSeriesYValueFormula(1));
		// The copy's series still point at B2:B4, so its values are the cells' 10, 20, 30.
		assertArrayEquals(new double[] {10, 20, 30}, copy.getSeriesValues(0));
		// Changes to the copy must not reach the source, which keeps gap 60 and the title Sales.
		copy.getChartProperties().setBarGapRatio(200);
		copy.setTitle("Copy");
		assertEquals(60, source.getChartProperties().getBarGapRatio());
		assertEquals("Sales", source.getTitle());
	}

	@Test
	void axisLabelsDataLabelsAndLegendEntriesKeepTheirSettingsAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		com.selnotia.chart.ChartModel chart = chartOf(sheet, (short) 1).getChartSource().chart;
		// The value axis is the Y axis of axis group 0; it gets rotation 45 with auto rotation off
		// and major tick mark 3.
		com.selnotia.chart.ChartAxis values = chart.plot.getAxisGroup(0).getYAxis();
		values.labels.format.setRotation(45);
		values.labels.format.setAutoRotate(false);
		values.majorTicks.setMark(3);
		com.selnotia.chart.ChartSeries south = chart.plot.getSeries(1);
		south.format.getLabelOptions().showFlags = 4;
		// Hiding the legend entry of series 1 must not hide that of series 0, as the last
		// assertion checks.
		south.legendEntry.setShown(false);

		com.selnotia.chart.ChartModel back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0).getChartSource().chart;
		com.selnotia.chart.ChartAxis valuesBack = back.plot.getAxisGroup(0).getYAxis();
		assertEquals(45, valuesBack.labels.format.getRotation());
		assertEquals(3, valuesBack.majorTicks.getMark());
		assertEquals(4, back.plot.getSeries(1).format.getLabelOptions().showFlags);
		assertEquals(false, back.plot.getSeries(1).legendEntry.isShown());
		assertEquals(true, back.plot.getSeries(0).legendEntry.isShown());
	}

	@Test
	void pieOfPieRadarAndDateAxesAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		// Chart type 10 keeps its split settings in popSettings of the first group.
		com.selnotia.chart.ChartFormat bars = chartOf(sheet, (short) 10).getChartSource().chart.plot.getFirstGroup();
		bars.popSettings.barOfPie = true;
		bars.popSettings.splitType = 1;
		bars.popSettings.secondPieSize = 60;
		chartOf(sheet, (short) 11).getChartSource().chart.plot.getFirstGroup().radarLabels = false;
		ChartModel dated = chartOf(sheet, (short) 0);
		com.selnotia.chart.ChartProperties props = dated.getChartProperties();
		// Axis 0 of group 0 gets scale type 2 and base unit 5 with interval 2; after reading, the
		// base unit is no longer automatic and the X axis date scale holds 5.
		props.setAxisScaleType(0, 0, 2);
		props.setTimeScaleBaseUnitAndInterval((short) 0, 0, (short) 5, 2);

		WorksheetImpl read = read(write(sheet.getBook())).getSheetAt(0);
		com.selnotia.chart.ChartFormat barsBack = chartAt(read, 0).getChartSource().chart.plot.getFirstGroup();
		assertEquals(10, barsBack.getChartType());
		assertEquals(true, barsBack.popSettings.barOfPie);
		assertEquals(1, barsBack.popSettings.splitType);
		assertEquals(60, barsBack.popSettings.secondPieSize);
		com.selnotia.chart.ChartFormat radar = chartAt(read, 1).getChartSource().chart.plot.getFirstGroup();
		assertEquals(11, radar.getChartType());
		assertEquals(false, radar.radarLabels);
		com.selnotia.chart.ChartProperties datedBack = chartAt(read, 2).getChartProperties();
		assertEquals(2, datedBack.getScaleType(0, 0));
		assertEquals(false, datedBack.isTimeScaleBaseUnitAuto(0, 0));
		com.selnotia.chart.DateScale scale = chartAt(read, 2).getChartSource().chart.plot.getAxisGroup(0).getXAxis().getDateScale();
		assertEquals(5, scale.baseUnit);
	}

	@Test
	void chartAreaAndPlotAreaFillsAreKeptAcrossTheFile() throws Exception
	{
		WorksheetImpl sheet = salesSheet();
		com.selnotia.chart.ChartModel chart = chartOf(sheet, (short) 0).getChartSource().chart;
		// The chart's own frame and the plot's frame are filled separately, with 13 and 42, so a
		// mix-up between the two would show in the loaded indexes.
		chart.frame.fill.setColors(new com.selnotia.format.Color2(13), new com.selnotia.format.Color2(9));
		chart.plot.frame.fill.setColors(new com.selnotia.format.Color2(42), new com.selnotia.format.Color2(9));

		com.selnotia.chart.ChartModel back = chartAt(read(write(sheet.getBook())).getSheetAt(0), 0).getChartSource().chart;
		assertEquals(13, back.frame.fill.getForeground().getIndex() & 0xFF);
		assertEquals(42, back.plot.frame.fill.getForeground().getIndex() & 0xFF);
	}
}

/*
 * Round-trips charts through xlsx packages and checks what the model keeps. salesSheet and chartOf
 * build a small data sheet and attach charts linked to it. write serialises a workbook with
 * XmlWriter, and read parses the bytes into a fresh workbook with StyleReader and collects the
 * charts drawn on its first sheet. partOf and replacePart inspect or swap one zip entry, so tests
 * can examine written parts or feed in chart XML written by hand. ChartFillPartTest uses the same
 * helpers.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.chart.ChartAxis;
import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ChartSeries;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.format.Color2;
import com.selnotia.io.StreamInput;
import com.selnotia.ss.BookLoader;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.ZipPackage;

/** Charts of a sheet written as chart parts of an xlsx package and read back. */
class ChartPartTest {

    static WorksheetImpl salesSheet() throws Exception {
        // Headers North and South sit in B1 and C1, and months Jan to Mar in A2:A4. North holds
        // 10, 20 and 30 in B2:B4, and South holds 5, 6 and 7 in C2:C4, so A1:C4 gives two series
        // of three points.
        Workbook book = new Workbook();
        book.initDefaults();
        WorksheetImpl sheet = book.getSheetAt(0);
        sheet.setText(0, 1, "North");
        sheet.setText(0, 2, "South");
        String[] months = {"Jan", "Feb", "Mar"};
        for(int r = 0; r < 3; r++) {
            sheet.setText(r + 1, 0, months[r]);
            sheet.setNumber(r + 1, 1, 10 * (r + 1));
            sheet.setNumber(r + 1, 2, 5 + r);
        }
        return sheet;
    }

    static ChartModel chartOf(WorksheetImpl sheet, short type) throws Exception {
        // The drawn object's shape is cast to ChartModel and its type is set first. It is then
        // linked to A1:C4 with false as the link flag, which gives one series per value column.
        ChartModel chart = (ChartModel) sheet.addGRObject((short) 4, 4, 0, 9, 10).getShape();
        chart.getChartSource().chart.setType(type, false, true);
        chart.setLinkRange("A1:C4", false);
        return chart;
    }

    static byte[] write(Workbook book) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        // The package is flushed before its bytes are taken, so the zip is complete when it is
        // read back.
        zip.flush();
        return out.toByteArray();
    }

    private static List<ChartModel> writeAndRead(Workbook book, int mode) throws Exception {
        return read(write(book), mode);
    }

    static List<ChartModel> read(byte[] file, int mode) throws Exception {
        Workbook back = new Workbook();
        // A fresh workbook with defaults receives what StyleReader reads in the given mode. The
        // package is closed before the charts are gathered.
        back.initDefaults();
        ZipPackage in = new ZipPackage(new ByteArrayInputStream(file));
        StyleReader.create(in, back, mode).read();
        in.close();
        List<ChartModel> charts = new ArrayList<>();
        DrawingContainer drawing = back.getSheetAt(0).getDrawingMain();
        // Charts are collected from the first sheet's main drawing in drawing order, so list index
        // i matches the i-th chart created there. Other shapes are skipped.
        for(int i = 0; i < drawing.getCount(); i++) {
            if(drawing.getShape(i) instanceof ChartModel) {
                charts.add((ChartModel) drawing.getShape(i));
            }
        }
        return charts;
    }

    @Test
    void barLineAndPieChartsKeepTheirTypesAndSeriesRanges() throws Exception {
        WorksheetImpl sheet = salesSheet();
        chartOf(sheet, (short) 4);
        chartOf(sheet, (short) 1);
        chartOf(sheet, (short) 6);
        // Every check runs for reader modes 0 and 2, so both reading paths must give the same
        // result.
        for(int mode : new int[] {0, 2}) {
            List<ChartModel> charts = writeAndRead(sheet.getBook(), mode);
            assertEquals(3, charts.size());
            assertEquals(4, charts.get(0).getChartType());
            assertEquals(1, charts.get(1).getChartType());
            assertEquals(6, charts.get(2).getChartType());
            for(ChartModel chart : charts) {
                // Each chart keeps two series, one per value column. The first is named from B1
                // and the second reads C2:C4, both with categories A2:A4 and three points.
                assertEquals(2, chart.getChartSource().chart.plot.getSeriesCount());
                assertEquals("North", chart.getSeriesName(0));
                assertEquals("Sheet1!$C$2:$C$4", chart.getSeriesYValueFormula(1));
                assertEquals("Sheet1!$A$2:$A$4", chart.getCategoryFormula());
                assertEquals(3, chart.getChartSource().chart.plot.getSeries(0).getPointCount());
            }
            // the series read back follow their cells
            assertArrayEquals(new double[] {10, 20, 30}, charts.get(1).getSeriesValues(0));
        }
    }

    @Test
    void titlesLegendAndAxisScaleAreKept() throws Exception {
        WorksheetImpl sheet = salesSheet();
        ChartModel chart = chartOf(sheet, (short) 0);
        // The test sets a title, an axis title, plot area fill type 0 and a stacked group with gap
        // 80. It also fixes the value axis maximum at 50, shows major gridlines, rotates labels 45
        // and gives series 0 label flags 4 with format 0.0. Each setting must survive writing and
        // reading.
        chart.setTitle("Sales");
        chart.setAxisTitle((short) 1, 0, "Units");
        com.selnotia.chart.ChartModel model = chart.getChartSource().chart;
        model.plotArea.setFillType((short) 0);
        ChartFormat columns = model.plot.getFirstGroup();
        columns.stacked = true;
        columns.gap = 80;
        ChartAxis values = model.plot.getAxisGroup(0).getYAxis();
        values.getValueScale().autoMax = false;
        values.getValueScale().max = 50;
        values.majorGrid.setVisible(true);
        values.labels.format.setRotation(45);
        model.plot.getSeries(0).format.getLabelOptions().showFlags = 4;
        model.plot.getSeries(0).format.getLabelFrame().numberFormat = "0.0";

        ChartModel back = writeAndRead(sheet.getBook(), 0).get(0);
        com.selnotia.chart.ChartModel read = back.getChartSource().chart;
        assertEquals("Sales", back.getTitle());
        assertEquals("Units", back.getAxisTitle((short) 1, 0));
        assertEquals(0, read.plotArea.getFillType());
        ChartFormat group = read.plot.getFirstGroup();
        assertEquals(0, group.getChartType());
        assertTrue(group.stacked);
        // Stacking alone must not come back as a percent stack.
        assertFalse(group.percent);
        assertEquals(80, group.gap);
        ChartAxis axis = read.plot.getAxisGroup(0).getYAxis();
        assertFalse(axis.getValueScale().autoMax);
        assertEquals(50, axis.getValueScale().max);
        assertTrue(axis.majorGrid.isVisible());
        assertEquals(45, axis.labels.format.getRotation());
        assertEquals(4, read.plot.getSeries(0).format.getLabelOptions().showFlags);
        assertEquals("0.0", read.plot.getSeries(0).format.getLabelFrame().numberFormat);
        assertTrue(read.plot.getAxisGroup(0).getXAxis().isCategory());
    }

    @Test
    void scatterXValuesAndASecondaryChartGroupAreKept() throws Exception {
        WorksheetImpl sheet = salesSheet();
        ChartModel scatter = chartOf(sheet, (short) 8);
        // The scatter chart takes its X values from column C, while its Y values stay on column B.
        scatter.setSeriesXValueFormula(0, "Sheet1!$C$2:$C$4");
        ChartModel combined = chartOf(sheet, (short) 0);
        com.selnotia.chart.ChartConfig plot = combined.getChartSource().chart.plot;
        // A second chart format on axis group 1 takes series 1. After reading, each axis group
        // must keep its own format, and series 1 must stay on group index 1 with its C2:C4 values.
        plot.addChartFormat(1, 1).addSeries(plot.getSeries(1));

        List<ChartModel> charts = writeAndRead(sheet.getBook(), 0);
        assertEquals(8, charts.get(0).getChartType());
        assertEquals("Sheet1!$C$2:$C$4", charts.get(0).getSeriesXValueFormula(0));
        assertEquals("Sheet1!$B$2:$B$4", charts.get(0).getSeriesYValueFormula(0));
        assertTrue(charts.get(0).getChartSource().chart.plot.getAxisGroup(0).getXAxis().isValue());
        com.selnotia.chart.ChartConfig read = charts.get(1).getChartSource().chart.plot;
        assertEquals(5, charts.get(1).getChartType());
        assertEquals(0, read.getAxisGroup(0).getFirstFormat().getChartType());
        assertEquals(1, read.getAxisGroup(1).getFirstFormat().getChartType());
        assertEquals(1, read.getSeries(1).getChartFormat().getGroupIndex());
        assertEquals("Sheet1!$C$2:$C$4", charts.get(1).getSeriesYValueFormula(1));
    }

    @Test
    void aChartSheetIsWrittenAsAChartSheetPartAndReadBack() throws Exception {
        WorksheetImpl data = salesSheet();
        Workbook book = data.getBook();
        // setSheetType makes the second sheet a chart sheet. Its chart links Sheet1!A1:C4 with
        // true as the flag, which runs series along rows: three series, the first reading B2:C2.
        book.addSheets(1, 1);
        WorksheetImpl chartSheet = book.getSheetAt(1);
        chartSheet.setSheetType((short) 1);
        ChartModel chart = (ChartModel) chartSheet.addGRObject((short) 4, 0, 0, 6, 19).getShape();
        chart.getChartSource().chart.setType((short) 0, false, true);
        chart.setLinkRange("Sheet1!A1:C4", true);
        chart.setTitle("Sales");
        byte[] file = write(book);
        // The chart sheet must be written as its own part under xl/chartsheets.
        assertTrue(partOf(file, "xl/chartsheets/sheet2.xml") != null);
        for(int mode : new int[] {0, 2}) {
            Workbook back = new Workbook();
            back.initDefaults();
            ZipPackage in = new ZipPackage(new ByteArrayInputStream(file));
            StyleReader.create(in, back, mode).read();
            in.close();
            // Sheet 1 must be read back as a chart sheet, with its chart reached through
            // getChartSheetChart rather than through the drawing that read scans.
            WorksheetImpl read = back.getSheetAt(1);
            assertTrue(read.isChartSheet());
            ChartModel readChart = read.getChartSheetChart();
            assertEquals(0, readChart.getChartType());
            assertEquals(3, readChart.getChartSource().chart.plot.getSeriesCount());
            assertEquals("Sheet1!$B$2:$C$2", readChart.getSeriesYValueFormula(0));
            assertEquals("Sales", readChart.getTitle());
        }
    }

    @Test
    void aChartReadFromXlsIsWrittenToXlsxWithItsSeriesAndPointFormats() throws Exception {
        WorksheetImpl sheet = salesSheet();
        ChartModel chart = chartOf(sheet, (short) 6);
        chart.setTitle("Share");
        com.selnotia.chart.DataPoint slice = chart.getChartSource().chart.plot.getSeries(0).getPoint(1);
        // Only point 1 of series 0 gets a custom red fill and label flags 8. This lets the test
        // check that point settings do not spread to other points.
        slice.setFillCustom();
        slice.getStyle().fill.setColors(new Color2(0xFF0000, 10), new Color2(0xFF0000, 10));
        slice.format.getLabelOptions().showFlags = 8;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CompoundStorage storage = new CompoundStorage(out);
        StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
        SheetBiffWriter writer = new SheetBiffWriter(sheet.getBook(), storage, stream, true, true, null, (short) 0);
        // The workbook is written in binary form. process writes it, then the writer, stream and
        // storage are released in that order, so out holds the whole file before it is loaded.
        writer.process();
        writer.dispose();
        stream.close();
        storage.close();
        Workbook fromXls = new Workbook();
        // BookLoader reads that binary file into a new workbook, whose chart then goes through the
        // xlsx round trip.
        new BookLoader(fromXls, new StreamInput(new ByteArrayInputStream(out.toByteArray())), null).load();

        ChartModel back = writeAndRead(fromXls, 0).get(0);
        assertEquals(6, back.getChartType());
        assertEquals("Share", back.getTitle());
        assertEquals("Sheet1!$C$2:$C$4", back.getSeriesYValueFormula(1));
        com.selnotia.chart.DataPoint point = back.getChartSource().chart.plot.getSeries(0).getPoint(1);
        assertTrue(point.hasCustomFill());
        // Only the low 24 bits are compared, so whatever getRgb holds above them does not matter.
        assertEquals(0xFF0000, point.getStyle().fill.getForeground().getRgb() & 0xFFFFFF);
        assertEquals(8, point.format.getLabelOptions().showFlags);
        assertEquals(0, back.getChartSource().chart.plot.getSeries(0).getPoint(0).format.getLabelOptions().showFlags);
    }

    /** A line chart part as a spreadsheet application writes it, with scheme colours, extensions and rich text. */
    private static final String EXCEL_CHART = "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\""
            + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><c:date1904 val=\"0\"/><c:roundedCorners val=\"0\"/>"
            + "<c:chart><c:title><c:tx><c:rich><a:bodyPr rot=\"0\"/><a:lstStyle/><a:p><a:pPr><a:defRPr sz=\"1400\" b=\"0\">"
            + "<a:solidFill><a:schemeClr val=\"tx1\"><a:lumMod val=\"65000\"/></a:schemeClr></a:solidFill><a:latin typeface=\"+mn-lt\"/>"
            + "</a:defRPr></a:pPr><a:r><a:rPr lang=\"en-US\"/><a:t>Quarterly</a:t></a:r><a:r><a:rPr b=\"1\"/><a:t> Sales</a:t></a:r></a:p>"
            + "</c:rich></c:tx><c:overlay val=\"0\"/></c:title><c:autoTitleDeleted val=\"0\"/><c:plotArea><c:layout/><c:lineChart>"
            + "<c:grouping val=\"standard\"/><c:varyColors val=\"0\"/><c:ser><c:idx val=\"0\"/><c:order val=\"0\"/><c:tx><c:strRef>"
            + "<c:f>Sheet1!$B$1</c:f></c:strRef></c:tx><c:spPr><a:ln w=\"28575\" cap=\"rnd\"><a:solidFill><a:schemeClr val=\"accent1\"/>"
            + "</a:solidFill></a:ln></c:spPr><c:marker><c:symbol val=\"circle\"/><c:size val=\"5\"/></c:marker><c:dLbls><c:dLblPos val=\"t\"/>"
            + "<c:showLegendKey val=\"0\"/><c:showVal val=\"1\"/><c:showCatName val=\"0\"/><c:extLst><c:ext uri=\"{CE6537A1}\"/></c:extLst>"
            + "</c:dLbls><c:trendline><c:trendlineType val=\"linear\"/><c:dispRSqr val=\"0\"/><c:dispEq val=\"1\"/></c:trendline>"
            + "<c:cat><c:strRef><c:f>Sheet1!$A$2:$A$4</c:f></c:strRef></c:cat><c:val><c:numRef><c:f>Sheet1!$B$2:$B$4</c:f><c:numCache>"
            + "<c:ptCount val=\"3\"/><c:pt idx=\"0\"><c:v>10</c:v></c:pt></c:numCache></c:numRef></c:val><c:smooth val=\"0\"/>"
            + "<c:extLst><c:ext uri=\"{C3380CC4}\"/></c:extLst></c:ser><c:marker val=\"1\"/><c:axId val=\"51\"/><c:axId val=\"52\"/></c:lineChart>"
            + "<c:catAx><c:axId val=\"51\"/><c:scaling><c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"0\"/><c:axPos val=\"b\"/>"
            + "<c:majorTickMark val=\"none\"/><c:tickLblPos val=\"nextTo\"/><c:crossAx val=\"52\"/><c:crosses val=\"autoZero\"/></c:catAx>"
            + "<c:valAx><c:axId val=\"52\"/><c:scaling><c:orientation val=\"minMax\"/><c:max val=\"40\"/></c:scaling><c:delete val=\"0\"/>"
            + "<c:axPos val=\"l\"/><c:title><c:tx><c:rich><a:bodyPr rot=\"-5400000\"/><a:p><a:r><a:t>Units</a:t></a:r></a:p></c:rich></c:tx>"
            + "</c:title><c:crossAx val=\"51\"/><c:crosses val=\"max\"/><c:majorUnit val=\"10\"/></c:valAx></c:plotArea><c:legend>"
            + "<c:legendPos val=\"b\"/></c:legend><c:plotVisOnly val=\"1\"/></c:chart></c:chartSpace>";

    /** The package with the part name given other content, every other part as it was. */
    private static byte[] replacePart(byte[] file, String name, String content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only an existing entry with the given name is replaced, and the other entries are copied
        // in order. If no entry matches, the package is copied unchanged and nothing is added.
        try(ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(file)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for(ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                // The ternary evaluates one branch, so a replaced entry's bytes are never read.
                // getNextEntry then moves past them.
                zip.write(entry.getName().equals(name) ? content.getBytes("UTF-8") : in.readAllBytes());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Test
    void aChartPartAsSpreadsheetApplicationsWriteItIsReadAndWrittenBack() throws Exception {
        WorksheetImpl sheet = salesSheet();
        chartOf(sheet, (short) 0);
        // The chart part written for a type 0 chart is swapped for EXCEL_CHART. The sheet, drawing
        // and relationship parts written here are kept.
        byte[] file = replacePart(write(sheet.getBook()), "xl/charts/chart1.xml", EXCEL_CHART);
        ChartModel chart = read(file, 0).get(0);
        com.selnotia.chart.ChartModel model = chart.getChartSource().chart;
        // The lineChart element is read as chart type 1, and the title's two runs, Quarterly and "
        // Sales", join into one string.
        assertEquals(1, chart.getChartType());
        assertEquals("Quarterly Sales", chart.getTitle());
        // The sz of 1400 is in hundredths of a point, which is 14 points. That is read as 280, in
        // twentieths of a point.
        assertEquals(280, model.title.getFont().getFontSize());
        assertEquals("Units", chart.getAxisTitle((short) 1, 0));
        assertEquals("North", chart.getSeriesName(0));
        assertEquals("Sheet1!$B$2:$B$4", chart.getSeriesYValueFormula(0));
        ChartSeries series = model.plot.getSeries(0);
        // The line colour given as scheme colour accent1 is resolved to 0x4F81BD. The circle
        // symbol is read as markerType 8 and showVal as label flags 4.
        assertEquals(0x4F81BD, series.style.line.getColor().getRgb() & 0xFFFFFF);
        assertEquals(8, series.marker.markerType);
        assertEquals(4, series.format.getLabelOptions().showFlags);
        // dispEq becomes showEquation, and a plot area without spPr has fill type 0. c:crosses max
        // on the value axis becomes crossAtMax on the category scale, and c:max 40 sets the value
        // maximum.
        assertTrue(series.getTrendline(0).showEquation);
        assertEquals(0, model.plotArea.getFillType());
        assertTrue(model.plot.getAxisGroup(0).getXAxis().getCategoryScale().crossAtMax);
        assertEquals(40, model.plot.getAxisGroup(0).getYAxis().getValueScale().max);

        // written again, the parts the model does not hold come back as they were read
        String part = new String(partOf(write(chart.getSheet().getBook()), "xl/charts/chart1.xml"), "UTF-8");
        assertTrue(part.contains("{C3380CC4}"));
        assertTrue(part.contains("<c:roundedCorners val=\"0\"/>"));
        assertEquals("Quarterly Sales", read(write(chart.getSheet().getBook()), 0).get(0).getTitle());
    }

    static byte[] partOf(byte[] file, String name) throws Exception {
        // Scans entries in order and returns the bytes of the first one with the given name, or
        // null when none matches; callers use the null to check whether a part exists.
        try(ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(file))) {
            for(ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                if(entry.getName().equals(name)) {
                    return in.readAllBytes();
                }
            }
        }
        return null;
    }
}

package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.selnotia.chart.ChartAxis;
import com.selnotia.chart.ChartFormat;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.ZipPackage;

/** Charts of a sheet written as chart parts of an xlsx package and read back. */
class ChartPartTest {

    private static WorksheetImpl salesSheet() throws Exception {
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

    private static ChartModel chartOf(WorksheetImpl sheet, short type) throws Exception {
        ChartModel chart = (ChartModel) sheet.addGRObject((short) 4, 4, 0, 9, 10).getShape();
        chart.getChartSource().chart.setType(type, false, true);
        chart.setLinkRange("A1:C4", false);
        return chart;
    }

    private static List<ChartModel> writeAndRead(Workbook book, int mode) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        zip.flush();
        Workbook back = new Workbook();
        back.initDefaults();
        ZipPackage in = new ZipPackage(new ByteArrayInputStream(out.toByteArray()));
        StyleReader.create(in, back, mode).read();
        in.close();
        List<ChartModel> charts = new ArrayList<>();
        DrawingContainer drawing = back.getSheetAt(0).getDrawingMain();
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
        for(int mode : new int[] {0, 2}) {
            List<ChartModel> charts = writeAndRead(sheet.getBook(), mode);
            assertEquals(3, charts.size());
            assertEquals(4, charts.get(0).getChartType());
            assertEquals(1, charts.get(1).getChartType());
            assertEquals(6, charts.get(2).getChartType());
            for(ChartModel chart : charts) {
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
        chart.setTitle("Sales");
        chart.setAxisTitle((short) 1, 0, "Units");
        com.selnotia.chart.ChartModel model = chart.getChartSource().chart;
        model.plotArea.setShapeType(0);
        ChartFormat columns = model.plot.getFirstGroup();
        columns.stacked = true;
        columns.gap = 80;
        ChartAxis values = model.plot.getAxisGroup(0).getYAxis();
        values.getValueScale().autoMax = false;
        values.getValueScale().max = 50;
        values.majorGrid.setVisible(true);

        ChartModel back = writeAndRead(sheet.getBook(), 0).get(0);
        com.selnotia.chart.ChartModel read = back.getChartSource().chart;
        assertEquals("Sales", back.getTitle());
        assertEquals("Units", back.getAxisTitle((short) 1, 0));
        assertEquals(0, read.plotArea.getShapeType());
        ChartFormat group = read.plot.getFirstGroup();
        assertEquals(0, group.getChartType());
        assertTrue(group.stacked);
        assertFalse(group.percent);
        assertEquals(80, group.gap);
        ChartAxis axis = read.plot.getAxisGroup(0).getYAxis();
        assertFalse(axis.getValueScale().autoMax);
        assertEquals(50, axis.getValueScale().max);
        assertTrue(axis.majorGrid.isVisible());
        assertTrue(read.plot.getAxisGroup(0).getXAxis().isCategory());
    }
}

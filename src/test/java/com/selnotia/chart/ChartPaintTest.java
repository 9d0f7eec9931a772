package com.selnotia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.render.CanvasContext;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Charts made from the cells of a sheet, painted into an image: their series show in the colours the chart gives them. */
class ChartPaintTest {
    private static final int FILL_1 = 0x9999FF, FILL_2 = 0x993366, FILL_3 = 0xFFFFCC;
    private static final int LINE_1 = 0x000080, LINE_2 = 0xFF00FF;

    private static WorksheetImpl salesSheet() throws Exception {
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

    private static com.selnotia.ss.ChartModel chartOf(WorksheetImpl sheet, short type) throws Exception {
        com.selnotia.ss.ChartModel chart = (com.selnotia.ss.ChartModel) sheet.addGRObject((short) 4, 4, 0, 9, 10).getShape();
        chart.getChartSource().chart.setType(type, false, true);
        chart.setLinkRange("A1:C4", false);
        return chart;
    }

    private static BufferedImage paint(com.selnotia.ss.ChartModel chart) throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        DataSource source = new DataSource(chart.getChartSource().chart, null);
        source.setQuality(0);
        source.render(new CanvasContext(g), 400, 300);
        g.dispose();
        return image;
    }

    private static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void columnsOfEachSeriesAreFilledInTheSeriesColourAndGrowWithTheirCells() throws Exception {
        WorksheetImpl sheet = salesSheet();
        com.selnotia.ss.ChartModel chart = chartOf(sheet, (short) 0);
        BufferedImage image = paint(chart);
        int north = count(image, FILL_1);
        int south = count(image, FILL_2);
        assertTrue(north > 500, "north columns: " + north);
        assertTrue(south > 200, "south columns: " + south);
        // North (10, 20, 30) stands higher than South (5, 6, 7)
        assertTrue(north > south * 2);

        sheet.setNumber(1, 2, 60);
        assertTrue(count(paint(chart), FILL_2) > south * 2);
    }

    @Test
    void aLegendListsEverySeriesWithItsKeyBesideThePlot() throws Exception {
        com.selnotia.ss.ChartModel chart = chartOf(salesSheet(), (short) 0);
        chart.getChartSource().chart.plotArea.setVisible(false);
        BufferedImage without = paint(chart);
        chart.getChartSource().chart.plotArea.setVisible(true);
        BufferedImage with = paint(chart);
        BufferedImage right = with.getSubimage(320, 0, 80, 300);
        assertTrue(count(right, FILL_1) > 0);
        assertTrue(count(right, FILL_2) > 0);
        BufferedImage plotOnly = without.getSubimage(320, 0, 80, 300);
        // one key per series, of the same size, where the columns stood without the legend
        assertEquals(count(right, FILL_1), count(right, FILL_2));
        assertTrue(count(right, FILL_1) < count(plotOnly, FILL_1));
        // the plot makes room for the legend, so its columns cover less of the chart
        assertTrue(count(with, FILL_1) < count(without, FILL_1));
    }

    @Test
    void barAndLineChartsDrawEverySeries() throws Exception {
        WorksheetImpl sheet = salesSheet();
        BufferedImage bars = paint(chartOf(sheet, (short) 4));
        assertTrue(count(bars, FILL_1) > 500);
        assertTrue(count(bars, FILL_2) > 200);
        BufferedImage lines = paint(chartOf(sheet, (short) 1));
        assertTrue(count(lines, LINE_1) > 100);
        assertTrue(count(lines, LINE_2) > 100);
        assertEquals(0, count(lines, FILL_1));
    }

    @Test
    void aThreeDimensionalChartDrawsItsColumnsAsBlocksWithLighterTops() throws Exception {
        WorksheetImpl sheet = salesSheet();
        com.selnotia.ss.ChartModel chart = chartOf(sheet, (short) 0);
        int top = new java.awt.Color(FILL_1).brighter().getRGB() & 0xFFFFFF;
        assertEquals(0, count(paint(chart), top));
        chart.getChartSource().chart.plot.set3D(true);
        assertTrue(count(paint(chart), top) > 50);
    }

    @Test
    void aPieShowsTheFirstSeriesWithASliceColourPerCategory() throws Exception {
        WorksheetImpl sheet = salesSheet();
        com.selnotia.ss.ChartModel chart = chartOf(sheet, (short) 6);
        chart.getChartSource().chart.plot.getFirstGroup().varyColors = true;
        BufferedImage image = paint(chart);
        int jan = count(image, FILL_1), feb = count(image, FILL_2), mar = count(image, FILL_3);
        // the slices share 10 : 20 : 30 of the circle
        assertTrue(jan > 500 && feb > jan * 3 / 2 && mar > feb * 5 / 4, jan + " " + feb + " " + mar);
    }
}

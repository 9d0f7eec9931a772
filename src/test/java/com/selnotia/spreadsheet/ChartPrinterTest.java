/*
 * Builds a workbook with one chart linked to A1:B4, prints it through ChartPrinter onto an
 * in-memory image whose page has margins, and scans the pixels to check that every pixel of the
 * series fill lies inside the imageable area. chartOnSheet supplies the chart context and page
 * turns inch sizes into a PageFormat. A second test gives a page whose margins use it all up and
 * expects print to fail with an AssertionError.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.render.Anchor;
import com.selnotia.render.CanvasContext;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;

import org.junit.jupiter.api.Test;

/** A chart printed on a page through ChartPrinter: the series show where the margins leave room. */
class ChartPrinterTest {
    /**
     * The RGB the series fill is expected in; pixels are compared after masking off the alpha
     * byte.
     */
    private static final int FILL_1 = 0x9999FF;

    private static ChartContext chartOnSheet() throws Exception {
        Workbook book = new Workbook();
        book.initDefaults();
        WorksheetImpl sheet = book.getSheetAt(0);
        sheet.setText(0, 1, "North");
        // Header North in B1, labels M0..M2 in A2:A4 and values 10, 20, 30 in B2:B4.
        for (int r = 0; r < 3; r++) {
            sheet.setText(r + 1, 0, "M" + r);
            sheet.setNumber(r + 1, 1, 10 * (r + 1));
        }
        ChartContext context = new ChartContext(sheet, new Anchor(4, 0, 14, 6));
        com.selnotia.ss.ChartModel chart = (com.selnotia.ss.ChartModel) context.getChartHost().getReader();
        chart.getChartSource().chart.setType((short) 0, false, true);
        // The sheet name prefix ties the linked range to this sheet, so the chart reads the header
        // row and the three labelled values.
        chart.setLinkRange(sheet.getName() + "!A1:B4", false);
        return context;
    }

    /**
     * Sizes are in inches and Paper takes points, 72 per inch, so each is multiplied by 72; the
     * imageable area is the page less the same margin on all four sides.
     */
    private static PageSetup page(double width, double height, double margin) {
        Paper paper = new Paper();
        paper.setSize(width * 72, height * 72);
        paper.setImageableArea(margin * 72, margin * 72, (width - 2 * margin) * 72, (height - 2 * margin) * 72);
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        return new PageSetup(format);
    }

    @Test
    void theSeriesIsPrintedInsideTheMargins() throws Exception {
        ChartContext context = chartOnSheet();
        context.getChartHost().getChartInfo().printSize = 3;
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        CanvasContext canvas = new CanvasContext(g);
        // Dividing the image's pixel sizes by the canvas dpi makes the page map one to one onto
        // the 400 by 300 image, so the 50-pixel margin (50 / dpiX for both axes) leaves an area
        // from 50 to 350 across and 50 to 250 down.
        ChartPrinter printer = new ChartPrinter(page(400.0 / canvas.getDpiX(), 300.0 / canvas.getDpiY(), 50.0 / canvas.getDpiX()), context);
        assertEquals(1, printer.getPageCount());
        printer.print(canvas, 0, 0);
        g.dispose();
        int inside = 0;
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 400; x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != FILL_1)
                    continue;
                // The bounds leave two pixels of slack around that 50..350 by 50..250 area.
                assertTrue(x >= 48 && y >= 48 && x < 352 && y < 252, x + "," + y);
                inside++;
            }
        // Requiring more than 300 fill pixels proves the series was drawn, so the bounds check
        // above did not pass on an empty image.
        assertTrue(inside > 300, "series pixels: " + inside);
    }

    @Test
    void aPageWithoutRoomIsRefused() throws Exception {
        // A 1 by 1 inch page with half-inch margins leaves an imageable area of zero width and
        // height.
        ChartPrinter printer = new ChartPrinter(page(1, 1, 0.5), chartOnSheet());
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // Construction succeeds; it is printing that refuses the empty area.
        assertThrows(AssertionError.class, () -> printer.print(new CanvasContext(image.createGraphics()), 0, 0));
    }
}

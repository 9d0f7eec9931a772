/*
 * Paints the top-left block of a book whose A1 holds "Hello" into a 400 by 120 image through
 * WorkbookSheet.paintRange. It then checks that A1's box has dark pixels and B2's box has none.
 */
package com.selnotia.ss;

import com.selnotia.graphics.GraphicsContext;
import com.selnotia.util.CharBuffer;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorkbookSheetTest {

    /**
     * The box is half-open. A pixel counts as dark when its blue channel is below 0x60.
     */
    private static boolean hasDarkPixel(BufferedImage img, int x1, int y1, int x2, int y2) {
        for (int y = y1; y < y2; y++)
            for (int x = x1; x < x2; x++)
                if ((img.getRGB(x, y) & 0xFF) < 0x60)
                    return true;
        return false;
    }

    @Test
    void aPrintedRangeShowsItsCellTextAndNothingElse() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        CharBuffer text = new CharBuffer();
        text.set("Hello");
        book.getSheetAt(0).setCellText(0, 0, text);
        WorkbookSheet view = new WorkbookSheet(book, null);

        BufferedImage img = new BufferedImage(400, 120, BufferedImage.TYPE_INT_RGB);
        GraphicsContext g = new GraphicsContext(img.createGraphics(), 96, 96);
        // The one-element row and column arrays are passed into paintRange and read again
        // afterwards, where each still holds 2.
        int[] rows = { 2 }, cols = { 2 };
        view.paintRange(g, 0, 0, 400, 120, 0, 0, rows, cols, 0, -1, 0, -1, true, false, false, 100, false, false, false);

        assertEquals(2, rows[0]);
        assertEquals(2, cols[0]);
        // The default column width and row height of a new GridPainter place A1 and B2 in pixels.
        int colWidth = new GridPainter().colSizes.getCurrentSize(), rowHeight = new GridPainter().rowSizes.getCurrentSize();
        assertTrue(hasDarkPixel(img, 0, 0, colWidth, rowHeight), "text of A1");
        assertFalse(hasDarkPixel(img, colWidth, rowHeight, 2 * colWidth, 2 * rowHeight), "B2 is empty and no gridlines are printed");
    }
}

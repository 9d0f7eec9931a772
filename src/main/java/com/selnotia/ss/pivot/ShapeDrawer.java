/*
 * Draws a text label sized to the drawn bounds of a sheet range. drawShape calls encodeFits, which
 * measures the range, swaps width and height for a wide box, and shrinks the font until the text
 * fits. The text is then drawn only when those bounds meet the rectangle built from drawShape's
 * arguments. The rectangles, format record and font are fields reused across calls. shapeData
 * keeps the last font, so an unchanged first size does not create a new one.
 */
package com.selnotia.ss.pivot;

import com.selnotia.format.Color2;
import com.selnotia.format.DrawTarget;
import com.selnotia.format.FontFormat;
import com.selnotia.format.FormatRecord;
import com.selnotia.format.ShapeStyle;
import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.spreadsheet.SheetGrid;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.util.CharBuffer;

/**
 * The shape drawer for a spreadsheet.
 *
 */
public class ShapeDrawer {

    private final PivotAreaRenderer sheet;
    private final int sheetIndex;
    private final ShapeStyle sizeRect = new ShapeStyle();
    private final ShapeStyle cellRect = new ShapeStyle();
    private final FormatRecord drawParams = new FormatRecord();
    private FontFormat shapeData;
    private int shapeId;

    ShapeDrawer(PivotAreaRenderer sheet, int index) {
        this.sheet = sheet;
        this.sheetIndex = index;
    }

    private SheetPainter getSheet() {
        return this.sheet.getSheet();
    }

    private SheetGrid getSheetData() {
        return getSheet().getGrid(sheetIndex);
    }

    /**
     * Bounds run from the top-left of the range's first cell to the top-left of the cell past its
     * last row and column, so they cover the whole range.
     */
    private void writeRect(RowTarget area, ShapeStyle rect) {
        getSheetData().getRangeBounds(area.getFirstRow(), (short) 0,
            area.getFirstCol(), (short) 0,
            area.getLastRow() + 1, (short) 0,
            area.getLastCol() + 1, (short) 0, rect);
    }

    private void encodeText(DrawTarget drawer, CharBuffer text) {
        boolean first = true;
        int shapeSize = sizeRect.getWidth();
        // The first font size comes from the box width. Each retry takes 5 off the width until the
        // measured text fits inside sizeRect, or until the width cannot shrink by 5 and stay positive.
        shapeId = drawer.computeFontSize(shapeSize);
        // The cached font is replaced only when the first computed size differs from it; every
        // retry creates a new font.
        if (shapeData == null || shapeData.getFontSize() != shapeId) {
            shapeData = FontFormat.createArialFont(drawer.getGraphics(), shapeId, true, false);
        }
        do {
            if (first) {
                first = false;
            } else {
                shapeSize -= 5;
                shapeId = drawer.computeFontSize(shapeSize);
                shapeData = FontFormat.createArialFont(drawer.getGraphics(), shapeId, true, false);
            }
            drawParams.setFont(shapeData);
            drawer.drawText(text, cellRect, drawParams, 32768L);
        } while ((cellRect.getWidth() > sizeRect.getWidth()
            || cellRect.getHeight() > sizeRect.getHeight()) && shapeSize > 5);
    }

    // Swaps the width and the height.
    private static void resetRect(ShapeStyle rect) {
        rect.setRect(rect.left, rect.top, rect.height(), rect.width());
    }

    private boolean encodeFits(DrawTarget drawer, RowTarget area, CharBuffer text) {
        sizeRect.setBounds(0, 0, 0, 0);
        writeRect(area, sizeRect);
        // A box wider than 5/4 of its height is swapped before fitting: 100 by 40 qualifies since
        // 100 > 50 and becomes 40 by 100. The real bounds are read again afterward for drawing.
        boolean fits = sizeRect.getWidth() > 5 * sizeRect.getHeight() / 4;
        if (fits) {
            resetRect(sizeRect);
        }
        encodeText(drawer, text);
        writeRect(area, sizeRect);
        return fits;
    }

    protected void drawShape(DrawTarget drawer, int rowpos, int colpos, int width, int height, RowTarget area, CharBuffer text) {
        // Drawing is skipped unless the current sheet allows flag 8192. The caller's text mode is
        // saved and restored at the end.
        if (!getSheet().getCurrentSheet().isAllowed(8192)) {
            return;
        }
        short oldenc = drawer.getTextMode();
        drawer.setTextMode((short) 1);
        drawParams.setOrientationCode(0);
        drawParams.setHorizontalAlignmentCode(2);
        drawParams.setVerticalAlignmentCode(1);
        boolean fits = encodeFits(drawer, area, text);
        if (sizeRect.intersects(rowpos, colpos, rowpos + width, colpos + height)) {
            // When the box was swapped, drawing uses orientation code 3.
            if (fits) {
                drawParams.setOrientationCode(3);
            }
            drawer.setColorIndex(0x42);
            shapeData.setFontColor(new Color2(0x42));
            drawer.drawText(text, sizeRect, drawParams, 34L);
        }
        drawer.setTextMode(oldenc);
    }

}

/*
 * Holds what one sheet view shows and turns the cell anchors of drawing objects into pixel
 * rectangles. map adds up column widths and row heights from the worksheet, or the defaults when
 * there is none, and adds the anchor offsets as fractions of the anchor's cell. A copy shares the
 * worksheet, canvas and page objects but gets its own copy of the drawing and its own layer flags.
 * ChartView picks the paint engine of a chart object, and ObjectEngine serves any cell that is not
 * a ChartContext.
 */
package com.selnotia.render;

import com.selnotia.drawing.ObjectData;
import com.selnotia.format.Rect;
import com.selnotia.paint.Graphics2;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CopyContext;
import com.selnotia.view.PaintEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * What a sheet view shows: the drawing of a sheet, the sizes of the sheet's columns and rows that
 * place its objects, the layers shown, the render mode and the pages the sheet is printed on.
 */
public class SheetData implements SheetLayer.AnchorMapper {

    /** the width of a column that sets none, and the height of a row, in pixels */
    static final int DEFAULT_COLUMN = 64, DEFAULT_ROW = 20;

    private Workbook drawing;
    private WorksheetImpl sheet;
    /**
     * Indexed by layer number 0 to 3; an index outside that range throws.
     */
    private boolean[] visible = {true, true, true, true};
    private int mode;
    private Canvas canvas;
    private final List<SheetPage> pages = new ArrayList<SheetPage>();

    /** the data of a view of drawing, placed on the cells of sheet (default sizes when null) */
    public SheetData(Workbook drawing, WorksheetImpl sheet) {
        this.drawing = drawing;
        this.sheet = sheet;
    }

    /** the drawing whose top group the views show */
    public SheetData getContainer() {
        return this;
    }

    /** the top group of the drawing */
    public CellModel getRootCell() {
        // Null when no drawing is set, so callers must test the result.
        return drawing != null ? drawing.getTable() : null;
    }

    public SheetData getCopy(CopyContext cc) {
        SheetData copy = new SheetData(null, null);
        copy.copyFrom(this, cc);
        return copy;
    }

    public void copyFrom(SheetData that, CopyContext cc) {
        // The drawing is copied through the copy context while the worksheet and canvas are
        // shared; visible is cloned so that toggling a layer on the copy leaves this one alone,
        // and the page list is refilled with the same page objects.
        drawing = (Workbook) CopySupport.copy(that.drawing, cc);
        sheet = that.sheet;
        visible = that.visible.clone();
        mode = that.mode;
        canvas = that.canvas;
        pages.clear();
        pages.addAll(that.pages);
    }

    /** the page numbered index the sheet is printed on, or null */
    public SheetPage getPage(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public void addPage(SheetPage page) {
        pages.add(page);
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /** the render mode of draw targets: 0 colour, 1 black and white */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isLayerVisible(int layer) {
        return visible[layer];
    }

    public void setLayerVisible(int layer, boolean show) {
        visible[layer] = show;
    }

    /** the width of a column in pixels: its width in 1/256 of a character of 7 pixels */
    int columnWidth(int col) {
        // Without a worksheet, or for a width of zero or less, the default of 64 pixels is used;
        // e.g. 2560 gives 2560 * 7 / 256 = 70 pixels.
        int w = sheet != null ? sheet.getColWidth(col) : -1;
        return w > 0 ? Math.round(w * 7 / 256f) : DEFAULT_COLUMN;
    }

    /** the height of a row in pixels: its height in twips at 96 dpi */
    int rowHeight(int row) {
        // e.g. 300 twips give 300 / 15 = 20 pixels; the division truncates, so 310 twips give 20
        // too.
        int h = sheet != null ? sheet.getRowHeight(row) : -1;
        return h > 0 ? h / 15 : DEFAULT_ROW;
    }

    private int columnStart(int col) {
        // Sums the widths of all columns before col, so each call costs time linear in col; column
        // 0 starts at 0.
        int x = 0;
        for (int c = 0; c < col; c++)
            x += columnWidth(c);
        return x;
    }

    private int rowStart(int row) {
        int y = 0;
        for (int r = 0; r < row; r++)
            y += rowHeight(r);
        return y;
    }

    /** the place of a client anchor on the sheet: offsets are 1/1024 of a column and 1/256 of a row */
    @Override
    public void map(ObjectData anchor, Rect output) {
        // Any other anchor gives an empty rectangle at the origin.
        if (!(anchor instanceof Anchor)) {
            output.set(0, 0, 0, 0);
            return;
        }
        Anchor a = (Anchor) anchor;
        // e.g. with default widths, column 2 and offset 512 give 128 + 512 * 64 / 1024 = 160;
        // integer division drops any remainder.
        int left = columnStart(a.firstColumn) + a.firstColumnOffset * columnWidth(a.firstColumn) / 1024;
        int top = rowStart(a.firstRow) + a.firstRowOffset * rowHeight(a.firstRow) / 256;
        // The last cell and its offsets give the right and bottom edges the same way, so the
        // rectangle ends inside the last cell.
        int right = columnStart(a.lastColumn) + a.lastColumnOffset * columnWidth(a.lastColumn) / 1024;
        int bottom = rowStart(a.lastRow) + a.lastRowOffset * rowHeight(a.lastRow) / 256;
        output.set(left, top, right, bottom);
    }

    /** a view of a chart, drawn by the chart's engine through delegate, which places it in the view */
    public CellView createChartView(CellModel cell, Graphics2 delegate) {
        return new ChartView(cell, delegate);
    }

    /** the view of a chart object: its engine paints the chart of the object */
    static final class ChartView extends CellView {
        private final PaintEngine engine;

        ChartView(CellModel cell, Graphics2 delegate) {
            // A cell that implements ChartContext makes its own engine on delegate; every other
            // cell gets an ObjectEngine that paints it as a framed box.
            engine = cell instanceof com.selnotia.spreadsheet.ChartContext
                    ? ((com.selnotia.spreadsheet.ChartContext) cell).createEngine(delegate) : new ObjectEngine(cell, delegate);
        }

        @Override
        public PaintEngine getShape() {
            return engine;
        }
    }

    /** paints an object of an OBJ record that is not a chart, a form control: a framed box with its text and a drop button */
    static final class ObjectEngine extends PaintEngine {
        private final CellModel cell;
        private String[] lines = new String[0];

        ObjectEngine(CellModel cell, Graphics2 delegate) {
            super(null);
            this.delegate = delegate;
            this.cell = cell;
        }

        @Override
        protected void layout() {
            String text = cell.getText();
            // Splits on CR LF, CR or LF, giving one entry per text line whatever the line ends; no
            // text gives no lines.
            lines = text == null ? new String[0] : text.split("\r\n|\r|\n");
        }

        @Override
        public void paint(com.selnotia.format.DrawTarget target, int x, int y, int w, int h) {
            validate();
            target.setFillColor(java.awt.Color.WHITE);
            target.fillRect(x, y, w, h);
            target.setLineColor(java.awt.Color.GRAY);
            target.beginStroke();
            target.drawRectangle(x, y, w - 1, h - 1);
            // The drop button is a box at the right edge, 17 pixels wide or the full height when
            // that is less: a height of 12 gives a 12-wide box.
            int button = Math.min(h, 17);
            target.drawRectangle(x + w - button, y, button - 1, h - 1);
            // The first baseline sits the ascent plus 2 pixels below the top; each further line
            // moves down by ascent plus descent.
            int ty = y + target.getAscent() + 2;
            for (String line : lines) {
                target.drawText(line, x + 3, ty);
                ty += target.getAscent() + target.getDescent();
            }
        }

        @Override
        public void print(com.selnotia.format.DrawTarget target, int x, int y, int w, int h) {
            paint(target, x, y, w, h);
        }
    }
}

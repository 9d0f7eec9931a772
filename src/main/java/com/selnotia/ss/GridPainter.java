/*
 * Paints one pane of a sheet view. attach binds the pane to a sheet and its window view and takes
 * the zoom, the first row and column, and the freeze counts. relayout turns the row and column
 * size tables into pixels and has the two HeaderModels size their header strips and find the last
 * line that fits. paint then clears the pane, draws the cells in two passes (fills and gridlines
 * first, then borders and text) and draws the headers last. setBounds and refreshLayout invalidate
 * the header models, which are rebuilt lazily before painting or measuring.
 */
package com.selnotia.ss;

import com.selnotia.control.Pane;
import com.selnotia.font.Rect;
import com.selnotia.graphics.Box;
import com.selnotia.graphics.GraphicsContext;
import com.selnotia.graphics.RenderSettings;
import com.selnotia.model.ColorRef;
import com.selnotia.util.CellFormatter;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.TextRuns;
import com.selnotia.view.ViewHost;

/**
 * Paints one pane of a sheet view: the row and column headers it shows, the cells from its first
 * row and column to the last that fit, with their fill, gridlines and text, through Java2D.
 * Pane 3 is the top left one; bit 1 of the index marks the top row band, bit 2 the left column
 * band, and only panes on the top and left edges show headers.
 */
public class GridPainter implements Pane
{
    /**
     * Colours packed as 0xRRGGBB for the header fill, the header separator lines, the gridlines
     * and the default text.
     */
    private static final int HEADER_FILL = 0xF0F0F0, HEADER_LINE = 0xC0C0C0, GRID_LINE = 0xD4D4D4, TEXT = 0x000000;

    public final int index;
    /**
     * The header models measure through these tables, so re-attaching sheet data to them changes
     * what the models see.
     */
    public final SizeTable rowSizes = new SizeTable(false);
    public final SizeTable colSizes = new SizeTable(true);
    public final HeaderModel rowHeaderModel = new HeaderModel(rowSizes);
    public final HeaderModel colHeaderModel = new HeaderModel(colSizes);
    /** The pixels of the pane in its view. */
    public final Box viewBox = new Box();
    /**
     * A percentage; together with dpi it scales both sizes and fonts.
     */
    public int zoom = 100;
    /** 0 until prepared for painting. */
    public int state;
    /** Something drawn over the grid, such as a dragged range; null for none. */
    public Object overlay;
    public Workbook book;
    public RenderSettings renderSettings;
    public WorksheetImpl sheet;
    /** Printed with row and column headings. */
    public boolean printMode;
    /** The default row height of the sheet in twips, the size controls on the pane are drawn at. */
    public int height = 255;
    public int lineWidth = 1;
    public int lineHeight = 1;

    private Area viewInfo;
    private WorkbookSheet owner;
    private ViewHost host;
    private boolean printing;
    private boolean gridlines = true;
    private GraphicsContext graphics;
    /**
     * The resolution that sizes are converted at; setGraphics replaces it with the device's
     * resolution.
     */
    private int dpi = 96;

    public GridPainter()
    {
        this(3);
    }

    public GridPainter(int index)
    {
        this.index = index;
    }

    /** Shows <code>sheet</code> as the window <code>viewInfo</code> shows it. */
    public void attach(WorksheetImpl sheet, Area viewInfo, WorkbookSheet owner, ViewHost host, boolean printing,
            boolean gridlines)
    {
        this.sheet = sheet;
        this.viewInfo = viewInfo;
        this.owner = owner;
        this.host = host;
        this.printing = printing;
        this.gridlines = gridlines;
        // The book comes from the sheet when there is one, otherwise from the owner, and stays
        // null when both are null.
        book = sheet != null ? sheet.book : owner != null ? owner.getBook() : null;
        if (book != null)
            renderSettings = book.getCacheTable();
        if (sheet != null)
        {
            SheetWindowView view = sheet.getView(viewInfo);
            zoom = view.getZoom();
            // The view keeps a first row and a first column for each pane, picked by this pane's
            // index; setStart clamps them to the lines the model may show.
            rowHeaderModel.setStart(view.getRowHeight(index));
            colHeaderModel.setStart(view.getColumnWidth(index));
            // Without freezing no lines count as frozen; otherwise the freeze point gives the
            // frozen rows as y and the frozen columns as x.
            rowHeaderModel.frozenCount = view.isFrozen() ? view.getFreezePoint().y : 0;
            colHeaderModel.frozenCount = view.isFrozen() ? view.getFreezePoint().x : 0;
            rowSizes.attach(sheet.rowInfos, zoom, dpi);
            colSizes.attach(sheet.colInfos, zoom, dpi);
            height = sheet.getDefaultRowHeight();
        }
        // Back to unprepared, so setBounds only invalidates the header models until prepare runs.
        state = 0;
    }

    public void setGraphics(GraphicsContext graphics)
    {
        this.graphics = graphics;
        // Pixel sizes depend on the dpi, so a device with another resolution needs a fresh layout;
        // the same resolution keeps the current one.
        if (dpi != graphics.getVerticalDpi())
        {
            dpi = graphics.getVerticalDpi();
            relayout();
        }
    }

    public void detachGraphics()
    {
        graphics = null;
    }

    /** Sizes, headers and the lines that fit are worked out for the current zoom and bounds. */
    public void prepare(int flags)
    {
        // Lays out before marking the pane prepared; after that, setBounds relayouts at once.
        relayout();
        state = 1;
    }

    public boolean needsUpdate(int flags)
    {
        // True while either axis has not been measured since its last change or has been marked
        // dirty.
        return !rowHeaderModel.valid || !colHeaderModel.valid || rowHeaderModel.isDirty() || colHeaderModel.isDirty();
    }

    public void relayout()
    {
        if (sheet != null)
        {
            // The size tables are attached again every time, so heights and widths changed on the
            // sheet since the last layout are picked up.
            rowSizes.attach(sheet.rowInfos, zoom, dpi);
            colSizes.attach(sheet.colInfos, zoom, dpi);
        }
        SheetWindowView view = sheet != null && viewInfo != null ? sheet.getView(viewInfo) : null;
        // printed, the headings follow printMode; on screen, the view's settings
        boolean rowHeaders = (index & 2) != 0 && (printing ? printMode : view == null || view.isShowRowHeaders());
        boolean colHeaders = (index & 1) != 0 && (printing ? printMode : view == null || view.isShowColumnHeaders());
        // The row axis reserves the height of the column header strip at its top. The column axis
        // reserves the width of the row header strip at its left: five column units scaled by
        // zoom, so a unit of 7 at 150% gives 7 * 5 * 150 / 100 = 52 pixels. With no headers the
        // size is 0.
        rowHeaderModel.setHeader(viewBox.top, colHeaders ? rowSizes.toPixels(300) : 0);
        colHeaderModel.setHeader(viewBox.left, rowHeaders ? colSizes.unitSize * 5 * zoom / 100 : 0);
        // The models are updated only after their strips are set, because the room left for lines
        // is the extent less the strip.
        rowHeaderModel.update();
        colHeaderModel.update();
    }

    public void resetState()
    {
        state = 0;
        // Drops both scroll positions and marks both axes dirty before the layout is rebuilt.
        rowHeaderModel.reset();
        colHeaderModel.reset();
        relayout();
    }

    public void refresh()
    {
        // Marks both axes dirty without invalidating them, so needsUpdate reports true while
        // getCellBox and paint keep the current layout.
        rowHeaderModel.dirty = true;
        colHeaderModel.dirty = true;
    }

    public void refreshLayout()
    {
        // With both axes invalid, the next paint or getCellBox lays out again; with state 0,
        // setBounds defers layout until prepare.
        rowHeaderModel.valid = false;
        colHeaderModel.valid = false;
        state = 0;
    }

    public void setBounds(Rect rect)
    {
        viewBox.set(rect.left, rect.top, rect.getRight(), rect.getBottom());
        // The height bounds the row axis and the width bounds the column axis.
        rowHeaderModel.extent = rect.height;
        colHeaderModel.extent = rect.width;
        // A prepared pane relayouts at once; before prepare the models are only invalidated and
        // get measured lazily.
        if (state != 0)
            relayout();
        else
        {
            rowHeaderModel.valid = false;
            colHeaderModel.valid = false;
        }
    }

    @Override
    public int getRowsSize()
    {
        // Gives the number of the first row shown, not a pixel size.
        return rowHeaderModel.first.value();
    }

    @Override
    public int getColsSize()
    {
        return colHeaderModel.first.value();
    }

    /** The pane shows cells: it has a sheet and an area to show it in. */
    public boolean isChartSheet()
    {
        return sheet != null && viewBox.width() > 0 && viewBox.height() > 0;
    }

    public boolean hasGridOverlay()
    {
        return overlay != null;
    }

    /**
     * The pixels in the pane of cells (row1, col1) to (row2, col2), clipped to the cells shown;
     * false when none of them is shown. Without <code>includeRows</code> or <code>includeCols</code>
     * the box spans every row or column shown.
     */
    public boolean getCellBox(int row1, int col1, int row2, int col2, Box box, boolean includeRows, boolean includeCols)
    {
        // Lays out lazily first, so lastVisible and the first lines are current.
        if (!rowHeaderModel.valid || !colHeaderModel.valid)
            relayout();
        int firstRow = rowHeaderModel.first.value(), firstCol = colHeaderModel.first.value();
        // Spanning every row shown leaves only the columns to clip; the column case works the same
        // way.
        if (!includeRows)
        {
            row1 = firstRow;
            row2 = rowHeaderModel.lastVisible;
        }
        if (!includeCols)
        {
            col1 = firstCol;
            col2 = colHeaderModel.lastVisible;
        }
        // No line of the block falls between the first line shown and the last one that fits.
        if (row2 < firstRow || row1 > rowHeaderModel.lastVisible || col2 < firstCol || col1 > colHeaderModel.lastVisible)
            return false;
        // Clipped to the lines shown: with rows 10 to 30 shown, a block of rows 2 to 40 gives rows
        // 10 to 30.
        int r1 = Math.max(row1, firstRow), c1 = Math.max(col1, firstCol);
        int r2 = Math.min(row2, rowHeaderModel.lastVisible), c2 = Math.min(col2, colHeaderModel.lastVisible);
        box.left = colHeaderModel.pixelOf(c1);
        box.top = rowHeaderModel.pixelOf(r1);
        // The right and bottom edges are one past the last pixel of the last cell, that is, its
        // start plus its size.
        box.right = colHeaderModel.pixelOf(c2) + colSizes.getSize(c2);
        box.bottom = rowHeaderModel.pixelOf(r2) + rowSizes.getSize(r2);
        return true;
    }

    /**
     * The pixels of cells (row1, col1) to (row2, col2) counted from cell A1, as if nothing were
     * scrolled; gives the width.
     */
    public int computeSize(int row1, int col1, int row2, int col2, Box box, boolean includeRows, boolean includeCols)
    {
        if (sheet != null)
        {
            rowSizes.attach(sheet.rowInfos, zoom, dpi);
            colSizes.attach(sheet.colInfos, zoom, dpi);
        }
        box.left = includeCols ? (int) colSizes.getOffset(0, col1) : 0;
        box.top = includeRows ? (int) rowSizes.getOffset(0, row1) : 0;
        // The end index col2 + 1 makes the span include col2, because the offset runs up to the
        // start of the end line.
        box.right = box.left + (int) colSizes.getOffset(col1, col2 + 1);
        box.bottom = box.top + (int) rowSizes.getOffset(row1, row2 + 1);
        return box.width();
    }

    /** Points to pixels at the pane's zoom; gives the width. */
    public int computeRectSize(ScaledRect rect, Box box)
    {
        // A point is 1/72 inch, so at 96 dpi and zoom 100 the scale is 96/72 = 1.333 and 72 points
        // map to 96 pixels; at zoom 200 they map to 192.
        double scale = dpi / 72.0 * zoom / 100.0;
        box.set((int) Math.round(rect.x1 * scale), (int) Math.round(rect.y1 * scale), (int) Math.round(rect.x2 * scale),
                (int) Math.round(rect.y2 * scale));
        return box.width();
    }

    /**
     * Repaints the lines along the frozen split of this pane: the top rows with
     * <code>rows</code> unset, the left columns with <code>cols</code> unset.
     */
    public void drawBorders(WorkbookSheet owner, boolean locked, boolean rows, boolean cols)
    {
        Box line = new Box();
        if (!rows && rowHeaderModel.frozenCount > 0)
        {
            // The frozen rows end where line first + frozenCount starts; a band lineHeight pixels
            // to either side of that pixel is repainted.
            int y = rowHeaderModel.pixelOf(rowHeaderModel.first.value() + rowHeaderModel.frozenCount);
            line.set(viewBox.left, y - lineHeight, viewBox.right, y + lineHeight);
            owner.repaintBox(line);
        }
        if (!cols && colHeaderModel.frozenCount > 0)
        {
            // The same for columns, with a band lineWidth pixels to either side.
            int x = colHeaderModel.pixelOf(colHeaderModel.first.value() + colHeaderModel.frozenCount);
            line.set(x - lineWidth, viewBox.top, x + lineWidth, viewBox.bottom);
            owner.repaintBox(line);
        }
    }

    /** Paints the part (x, y, width, height) of the pane. */
    public void paint(int x, int y, int width, int height)
    {
        // Nothing is painted without a device or a sheet.
        if (graphics == null || sheet == null)
            return;
        if (!rowHeaderModel.valid || !colHeaderModel.valid)
            relayout();
        SheetWindowView view = viewInfo != null ? sheet.getView(viewInfo) : null;
        // printed, gridlines are drawn when asked for; on screen, when the view shows them
        boolean grid = printing ? gridlines : view == null || view.isShowGrid();
        // Cells start right after the header strips. With no strip, headerEnd is start - 1, so
        // cells start at the pane's edge; a top of 0 with a 20-pixel strip gives headerEnd 19 and
        // cellTop 20.
        int cellTop = rowHeaderModel.headerEnd + 1, cellLeft = colHeaderModel.headerEnd + 1;
        // on screen the line cut by the pane's edge is shown too; a printed block ends at the last whole line
        int lastRow = Math.min(rowHeaderModel.lastVisible + (printing ? 0 : 1), rowHeaderModel.lastIndex);
        int lastCol = Math.min(colHeaderModel.lastVisible + (printing ? 0 : 1), colHeaderModel.lastIndex);
        // Painting is clipped to the pane, and the pane is cleared to white first so that cells
        // without a fill show blank.
        graphics.setClip(viewBox);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(viewBox.left, viewBox.top, viewBox.width(), viewBox.height());
        int firstRow = rowHeaderModel.first.value(), firstCol = colHeaderModel.first.value();
        TextRuns runs = new TextRuns();
        // fills and gridlines first, so that borders and text of every cell lie on top of them
        for (int pass = 0; pass < 2; pass++)
        {
            // Each pass restarts at the first row shown, and px goes back to cellLeft for every
            // row.
            int py = cellTop;
            for (int r = firstRow; r <= lastRow; r++)
            {
                int h = rowSizes.getSize(r);
                // Hidden rows have size 0; they take no pixels and are skipped without advancing
                // py, and hidden columns are skipped the same way.
                if (h == 0)
                    continue;
                int px = cellLeft;
                for (int c = firstCol; c <= lastCol; c++)
                {
                    int w = colSizes.getSize(c);
                    if (w == 0)
                        continue;
                    paintCell(r, c, px, py, w, h, runs, pass == 0, grid);
                    px += w;
                }
                py += h;
            }
        }
        // Headers come last, over the white the pane was cleared to.
        paintHeaders(firstRow, firstCol, lastRow, lastCol, cellTop, cellLeft);
        graphics.restoreClip();
    }

    /** Paints the fill and the gridlines of a cell, or else its borders and text. */
    private void paintCell(int row, int col, int x, int y, int w, int h, TextRuns runs, boolean background, boolean grid)
    {
        Cell cell = sheet.getCell(row, col);
        // An empty slot still gets a format from the sheet, so its fill and borders are painted;
        // when there is no format at all, the cell is skipped in both passes.
        CellFormat format = cell != null ? cell.getFormat() : sheet.getTmpFormat(row, col, 0);
        if (format == null)
            return;
        if (background)
        {
            // Pattern 1 fills the whole cell with the foreground colour (white when none is set)
            // and takes the place of the gridlines, which are drawn only for cells without that
            // fill.
            if (format.pattern == 1)
            {
                graphics.setColor(rgbOf(format.foreground, 0xFFFFFF));
                graphics.fillRect(x, y, w, h);
            } else if (grid)
            {
                graphics.setColor(GRID_LINE);
                // The gridlines are the cell's right and bottom edges, lineWidth and lineHeight
                // pixels thick, so each line between two cells is drawn once.
                graphics.fillRect(x + w - lineWidth, y, lineWidth, h);
                graphics.fillRect(x, y + h - lineHeight, w, lineHeight);
            }
            return;
        }
        com.selnotia.model.BorderStyle b = format.border;
        if (b != null)
        {
            // Borders run along the cell's edge pixels, x + w - 1 and y + h - 1 on the far sides;
            // a side without a colour is drawn in the text colour.
            graphics.drawBorderLine(x, y, x + w - 1, y, b.topStyle, rgbOf(b.topColor, TEXT));
            graphics.drawBorderLine(x, y + h - 1, x + w - 1, y + h - 1, b.bottomStyle, rgbOf(b.bottomColor, TEXT));
            graphics.drawBorderLine(x, y, x, y + h - 1, b.leftStyle, rgbOf(b.leftColor, TEXT));
            graphics.drawBorderLine(x + w - 1, y, x + w - 1, y + h - 1, b.rightStyle, rgbOf(b.rightColor, TEXT));
        }
        if (cell == null || cell.isEmpty())
            return;
        // Text is drawn only when the number format renders the value into runs; a false result
        // leaves just the fill and borders.
        if (!new CellFormatter(format.numberFormat).format(book.getContext(), cell, runs))
            return;
        graphics.setFont(format.font, zoom, dpi);
        graphics.setColor(format.font != null && format.font.getColor() != null ? format.font.getColor().getRgb() : TEXT);
        String text = runs.toString();
        int textWidth = graphics.measure(text);
        int margin = graphics.getCellMargin();
        int align = format.horizontalAlign;
        // General alignment puts text on the left and every other value on the right.
        if (align == CellFormat.ALIGN_GENERAL)
            align = cell.isText() ? CellFormat.ALIGN_LEFT : CellFormat.ALIGN_RIGHT;
        // For x 100, width 64, margin 2 and text 30 pixels wide: right alignment gives 100 + 64 -
        // 2 - 30 = 132, centred gives 100 + 17 = 117, and left gives 102 plus the indent in column
        // units.
        int tx = align == CellFormat.ALIGN_RIGHT ? x + w - margin - textWidth
                : align == CellFormat.ALIGN_CENTER || align == CellFormat.ALIGN_CENTER_ACROSS ? x + (w - textWidth) / 2
                        : x + margin + format.indent * colSizes.unitSize;
        // Vertical align 0 sets the baseline one ascent below the top, 1 sets it about halfway
        // down, and any other value puts it a margin above the bottom.
        int ty = format.verticalAlign == 0 ? y + graphics.getAscent()
                : format.verticalAlign == 1 ? y + (h + graphics.getAscent()) / 2 - 1 : y + h - margin - 1;
        // Clipping to the cell keeps long text from running into its neighbours.
        graphics.setClip(new Box(x, y, x + w, y + h));
        graphics.drawText(text, tx, ty);
        graphics.restoreClip();
    }

    private void paintHeaders(int firstRow, int firstCol, int lastRow, int lastCol, int cellTop, int cellLeft)
    {
        // Strip sizes come from the header models: the row axis holds the column header's height
        // and the column axis holds the row header's width.
        int headerHeight = rowHeaderModel.headerEnd + 1 - rowHeaderModel.headerStart;
        int headerWidth = colHeaderModel.headerEnd + 1 - colHeaderModel.headerStart;
        // Header labels use the book's default font at the pane's zoom.
        graphics.setFont(book.getDefaultFont(), zoom, dpi);
        if (headerHeight > 0)
        {
            graphics.setColor(HEADER_FILL);
            graphics.fillRect(viewBox.left, viewBox.top, viewBox.width(), headerHeight);
            CharBuffer name = new CharBuffer();
            int px = cellLeft;
            for (int c = firstCol; c <= lastCol; c++)
            {
                // Labels step across the same columns as the cells and skip hidden ones, so each
                // label stays over its column.
                int w = colSizes.getSize(c);
                if (w == 0)
                    continue;
                // One buffer is reused for the labels and cleared for each column.
                name.clear();
                CellAddress.appendColumn(c, name);
                String text = name.toString();
                graphics.setColor(TEXT);
                graphics.drawText(text, px + (w - graphics.measure(text)) / 2, viewBox.top + headerHeight - graphics.getCellMargin() - 1);
                graphics.setColor(HEADER_LINE);
                graphics.fillRect(px + w - 1, viewBox.top, 1, headerHeight);
                px += w;
            }
            // The line along the bottom of the strip, separating it from the cells.
            graphics.fillRect(viewBox.left, viewBox.top + headerHeight - 1, viewBox.width(), 1);
        }
        if (headerWidth > 0)
        {
            graphics.setColor(HEADER_FILL);
            graphics.fillRect(viewBox.left, viewBox.top, headerWidth, viewBox.height());
            int py = cellTop;
            for (int r = firstRow; r <= lastRow; r++)
            {
                int h = rowSizes.getSize(r);
                if (h == 0)
                    continue;
                // Rows are counted from 0, so row 0 is labelled 1.
                String text = Integer.toString(r + 1);
                graphics.setColor(TEXT);
                graphics.drawText(text, viewBox.left + (headerWidth - graphics.measure(text)) / 2, py + h - graphics.getCellMargin() - 1);
                graphics.setColor(HEADER_LINE);
                graphics.fillRect(viewBox.left, py + h - 1, headerWidth, 1);
                py += h;
            }
            // The line along the right edge of the row header strip.
            graphics.fillRect(viewBox.left + headerWidth - 1, viewBox.top, 1, viewBox.height());
        }
    }

    private static int rgbOf(ColorRef color, int fallback)
    {
        return color != null ? color.getRgb() : fallback;
    }
}

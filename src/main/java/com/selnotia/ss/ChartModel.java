/*
 * Binds a sheet's chart shape to the chart engine. It creates or accepts the chart source and
 * wires that source back to this shape for series names, numbers, categories and book font
 * indices. It also turns series, category and title edits given as formula text into data links in
 * the source's chart book. Series live in two parallel lists, the plot's series and the chart
 * book's links, and every add or remove changes both at the same index. Formulas are parsed and
 * written against the sheet from getSheet, and calls that need that sheet throw when there is
 * none.
 */
package com.selnotia.ss;

import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.Shape;
import com.selnotia.format.FontFormat;
import com.selnotia.model.Palette;
import com.selnotia.chart.AxisTitle;
import com.selnotia.chart.ChartAxis;
import com.selnotia.chart.ChartConfig;
import com.selnotia.chart.ChartContext;
import com.selnotia.chart.ChartFormat;
import com.selnotia.spreadsheet.ChartBook;
import com.selnotia.chart.ChartStyles;
import com.selnotia.chart.engine.SeriesReader;
import com.selnotia.spreadsheet.ChartOwner;
import com.selnotia.spreadsheet.ChartSource;
import com.selnotia.spreadsheet.Formula;
import com.selnotia.util.InvalidArgumentException;

/**
 * A chart on a sheet: the shape of OBJ type 5 that holds it, drawn by the host control shape
 * type. A chart sheet has one, as the first shape of its drawing.
 */
public class ChartModel extends Shape implements ChartOwner, SeriesReader {

    /** the OBJ type of a chart */
    public static final short OBJECT_TYPE = 5;

    /**
     * Created lazily by getChartSource and replaced only through setChartSource, which also wires
     * it to this shape.
     */
    private ChartSource source;
    /**
     * The range text last given to setLinkRange, kept as passed; clearData resets it and copyFrom
     * copies it.
     */
    private String linkRange;
    /**
     * Set together with linkRange by setLinkRange and copied by copyFrom.
     */
    private boolean seriesInRows;

    /** set when the chart frame of a drawing part may not be grouped */
    public Boolean noGroup;
    /** the chart's document in a package: the relationships of its chart part and user shapes, its pictures */
    private com.selnotia.model.Worksheet document;

    /** a chart frame of a drawing part, at the cells of anchor until its layout places it */
    public ChartModel(WorksheetImpl sheet, ClientAnchor anchor) {
        // The frame starts as an embedded object spanning the anchor's from and to cells. placedOn
        // lets getSheet find the sheet before any drawing owns the shape.
        this(new EmbeddedObject(anchor.getFromRow(), anchor.getFromColumn(), anchor.getToRow(), anchor.getToColumn()));
        placedOn = sheet;
    }

    /** the sheet the chart was made for, while no sheet's drawing holds it */
    private WorksheetImpl placedOn;

    public com.selnotia.model.Worksheet getWorksheet() {
        // Made on first use, so a chart that never asks for its package document never allocates
        // one.
        if (document == null)
            document = new com.selnotia.model.Worksheet();
        return document;
    }

    /** the key the chart's style parts are kept under, from the id a drawing part gives it */
    public String getChartKey(int id) {
        return "chart" + id;
    }

    public ChartModel(ObjectData anchor) {
        // Plain object data is wrapped in a ChartAnchor so it can be read as chart corners; null
        // and an existing ChartAnchor pass through unchanged.
        super(OBJECT_TYPE, Shape.shapeTypeOf(OBJECT_TYPE), anchor == null || anchor instanceof ChartAnchor ? anchor : new ChartAnchor(anchor));
    }

    /**
     * The chart this shape shows. A chart not given one yet gets an empty chart drawn in the
     * book's default font (font 0) with the palette of the shape's book; the chart of a chart
     * sheet is written in that sheet.
     */
    public ChartSource getChartSource() {
        if (source == null) {
            WorksheetImpl sheet = getSheet();
            // Without a sheet or book, the chart gets an unnamed default font and a fresh palette.
            // With them, it copies the name, height, bold and italic of the book's font 0.
            com.selnotia.font.Font2 first = sheet != null && sheet.getBook() != null ? sheet.getBook().getFont(0) : null;
            FontFormat font = first == null ? new FontFormat(null)
                : new FontFormat((com.selnotia.util.LockingContext) null, first.getFontName(), first.getHeight(), first.isBold(), first.isItalic());
            // Index 0 is what fontIndex returns for this font while no book can register it.
            font.setLegacyNewIndex(0);
            Palette palette = sheet != null && sheet.getBook() != null ? sheet.getBook().getPalette() : new Palette();
            // Going through setChartSource wires the new chart exactly as a chart set from
            // outside.
            setChartSource(new ChartSource(new com.selnotia.chart.ChartModel(font), palette));
        }
        return source;
    }

    public void setChartSource(ChartSource source) {
        this.source = source;
        // From here on, the engine asks this shape for series names, numbers and categories, and
        // maps its fonts to book indices through fontIndex.
        source.chart.setReader(this);
        source.chart.setFontIndex(this::fontIndex);
        source.chart.setStyles(new ChartStyles(source.palette));
        WorksheetImpl sheet = getSheet();
        // With no sheet yet, the chart is left without a workbook; a chart on a chart sheet also
        // records that sheet as its embedded book.
        if (sheet != null)
            source.chart.setWorkbook(sheet.getBook());
        if (sheet != null && sheet.isChartSheet())
            source.embeddedBook = sheet;
    }

    /** The index of the book's font equal to <code>font</code>, which the book takes when it has none. */
    private int fontIndex(FontFormat font) {
        WorksheetImpl sheet = getSheet();
        // A font without a name, or one seen while no book is reachable, keeps its legacy index,
        // for example 0 for the default font getChartSource makes. Otherwise the book registers
        // the font, and the position of that registered instance in the font table is returned.
        if (sheet == null || sheet.getBook() == null || font.fontName == null)
            return font.getLegacyNewIndex();
        Workbook book = sheet.getBook();
        return book.getFontTable().indexOfIdentity(book.registerFont(font));
    }

    /** Marks the chart in use with the fonts of its texts, so that the book keeps them. */
    @Override
    public void markUsed() {
        super.markUsed();
        WorksheetImpl sheet = getSheet();
        if (sheet == null || sheet.getBook() == null)
            return;
        com.selnotia.chart.ChartModel c = chart();
        c.prepare();
        // Entry 0 of the chart's font list is skipped, and fonts without a name are not
        // registered.
        for (int i = 1; i < c.getFonts().size(); i++) {
            FontFormat font = (FontFormat) c.getFonts().get(i);
            if (font.fontName != null)
                sheet.getBook().registerFont(font).setUsedIndexFlag();
        }
    }

    /** The sheet whose drawing holds the chart, or null. */
    public WorksheetImpl getSheet() {
        // A drawing owner wins over placedOn, so once a sheet's drawing holds the shape, the sheet
        // it was made for no longer counts; any other owner falls back to placedOn.
        return owner instanceof SheetDrawing ? ((SheetDrawing) owner).getSheet() : placedOn;
    }

    private com.selnotia.chart.ChartModel chart() {
        return getChartSource().chart;
    }

    /** The sheet the chart's formulas refer to unless they name one. */
    private WorksheetImpl home() throws InvalidArgumentException {
        // Every formula parse and format goes through here, so all of them fail with
        // InvalidArgumentException while the chart has no sheet.
        WorksheetImpl sheet = getSheet();
        if (sheet == null)
            throw new InvalidArgumentException("InvalidArgument");
        return sheet;
    }

    private ChartBook.SeriesLinks links(int series) throws InvalidArgumentException {
        // Asks the chart book, created if missing, for the series' links; a negative index or a
        // series the book does not hold is rejected.
        ChartBook.SeriesLinks links = getChartSource().ensureChartBook().getSeriesLinks(series);
        if (series < 0 || links == null)
            throw new InvalidArgumentException("InvalidArgument");
        return links;
    }

    /** The formula of <code>text</code> on the chart's sheet, null for empty text. */
    private Formula parse(String text) throws InvalidArgumentException {
        // Null or empty text gives null rather than an error, and setLink relies on this to clear
        // a link's formula.
        if (text == null || text.length() == 0)
            return null;
        WorksheetImpl sheet = home();
        // A leading '=' is dropped, so text with or without it parses the same way; a parse that
        // yields no value also gives null.
        if (text.charAt(0) == '=')
            text = text.substring(1);
        CellValue value = sheet.getBook().getCalcChain().parseFormula(text, sheet.getBook(), sheet, 0, 0, 0, null, sheet.getStringTable().getOptions(536870912));
        return value == null ? null : new Formula(value);
    }

    /** The formula of the cells of <code>area</code> on <code>sheet</code>. */
    private static Formula formulaOf(WorksheetImpl sheet, int row1, int col1, int row2, int col2) {
        // Builds the reference from the bounds through the calc chain instead of from text.
        CellRange area = new CellRange();
        area.set(row1, col1, row2, col2);
        return new Formula(sheet.getBook().getCalcChain().evaluateRangeOf(sheet, sheet.getBook(), area));
    }

    /**
     * Gives <code>link</code> the cells of the formula <code>text</code>, or the values of an
     * array constant such as {1,2.5,"a"}, which the chart then keeps itself.
     */
    private void setLink(ChartBook.DataLink link, String text) throws InvalidArgumentException {
        // Trims the text and drops one '=' before looking for a brace, so " = {1,2} " still counts
        // as an array constant.
        String t = text == null ? "" : text.trim();
        if (t.startsWith("="))
            t = t.substring(1).trim();
        if (!t.startsWith("{")) {
            // A formula, or null for empty text, replaces the link's formula, and any values the
            // link kept are cleared.
            link.formula = parse(t);
            link.data.setValues(null);
            return;
        }
        if (!t.endsWith("}"))
            throw new InvalidArgumentException("InvalidArgument");
        java.util.List<String> items = new java.util.ArrayList<String>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        // Splits the text inside the braces at commas and semicolons that are outside quotes. A
        // doubled quote inside text toggles quoted twice, so it stays within one item. Example:
        // {1;"a,b"} gives the items 1 and "a,b".
        for (int i = 1; i < t.length() - 1; i++) {
            char c = t.charAt(i);
            if (c == '"')
                quoted = !quoted;
            if (!quoted && (c == ',' || c == ';')) {
                items.add(item.toString().trim());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        // An odd number of quotes leaves quoted set, and the text is rejected.
        if (quoted)
            throw new InvalidArgumentException("InvalidArgument");
        // Empty braces give no items, so {} keeps a 1 by 0 grid. Otherwise the last item is added
        // even when empty, so {1,} fails when its empty item is parsed as a number.
        if (item.length() > 0 || !items.isEmpty())
            items.add(item.toString().trim());
        com.selnotia.util.ValueGrid values = new com.selnotia.util.ValueGrid();
        values.resize(1, items.size());
        boolean texts = false;
        for (int i = 0; i < items.size(); i++) {
            String v = items.get(i);
            // A quoted item becomes text with its doubled quotes undone. Anything else must parse
            // as a double, or the whole constant is rejected.
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                values.cells[0][i].setText(v.substring(1, v.length() - 1).replace("\"\"", "\""));
                texts = true;
            } else {
                try {
                    values.cells[0][i].setNumber(Double.parseDouble(v));
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException("InvalidArgument");
                }
            }
        }
        link.formula = null;
        link.data.setValues(values);
        // Kind 3 is stored when any item is text, 1 when all items are numbers.
        link.kind = (short) (texts ? 3 : 1);
    }

    /** The formula of a link as text, or its kept values as an array constant; null for neither. */
    private String linkText(ChartBook.DataLink link) throws InvalidArgumentException {
        // A formula takes precedence; with neither a formula nor values, text(null) gives null.
        if (link.formula != null || !link.data.hasValues())
            return text(link.formula);
        StringBuilder out = new StringBuilder("{");
        com.selnotia.util.ComplexCell[] cells = link.data.getValues().cells[0];
        for (int i = 0; i < cells.length; i++) {
            if (i > 0)
                out.append(',');
            if (cells[i].isNumber()) {
                double v = cells[i].getNumber();
                // Whole numbers below 1e15 in size print without a decimal point, so 2.0 becomes 2
                // and 2.5 stays 2.5. Text is quoted with its quotes doubled, so the output reads
                // back through setLink.
                out.append(v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v));
            } else {
                out.append('"').append(cells[i].text == null ? "" : cells[i].text.toString().replace("\"", "\"\"")).append('"');
            }
        }
        return out.append('}').toString();
    }

    private String text(Formula formula) throws InvalidArgumentException {
        if (formula == null || formula.expression == null)
            return null;
        WorksheetImpl sheet = home();
        return sheet.getBook().getCalcChain().formatValue(formula.expression, sheet.getBook(), sheet, 0, 0, sheet.getStringTable().getOptions(536870912)).toString();
    }

    /** The settings of the chart: groups, series, trend lines, axes and scales, legend, 3-D view. */
    public com.selnotia.chart.ChartProperties getChartProperties() {
        WorksheetImpl sheet = getSheet();
        // A new properties view is built on every call; without a sheet it gets no book.
        return new com.selnotia.chart.ChartProperties(getChartSource(), sheet != null ? sheet.getBook() : null);
    }

    /** The chart type (ChartShape.Column, Line, Bar, Pie, ...). */
    public short getChartType() {
        return chart().getChartType();
    }

    /**
     * Makes the chart one of type <code>type</code> (ChartShape.Column, Line, ...): one chart
     * group of that type draws every series; 3-D stays as it is.
     */
    public void setChartType(short type) throws InvalidArgumentException {
        // Types outside 0 to 13 are rejected before the chart is touched, and the current 3-D
        // setting is passed through unchanged.
        if (type < 0 || type > 13)
            throw new InvalidArgumentException("InvalidArgument");
        chart().setType(type, chart().plot.is3D(), true);
    }

    /** Series <code>series</code> of the chart. */
    public com.selnotia.chart.ChartSeries getSeries(int series) throws InvalidArgumentException {
        com.selnotia.chart.ChartSeries s = chart().plot.getSeries(series);
        // The plot is asked first, so a missing series comes back as null and is turned into an
        // exception, as a negative index is.
        if (series < 0 || s == null)
            throw new InvalidArgumentException("InvalidArgument");
        return s;
    }

    /** The error bar of <code>type</code> (1 x plus, 2 x minus, 3 y plus, 4 y minus) of a series, made on first use. */
    public com.selnotia.chart.ErrorBar getErrorBar(int series, short type) throws InvalidArgumentException {
        if (type < 1 || type > 4)
            throw new InvalidArgumentException("InvalidArgument");
        return getSeries(series).getErrorBar(type);
    }

    /** Removes the data of the chart: with <code>what</code> 0 every series and its links. */
    public void clearData(short what) throws InvalidArgumentException {
        if (what != 0)
            throw new InvalidArgumentException("InvalidArgument");
        // Series are removed from the last down so each index stays valid while removeSeries
        // shifts the rest; both the plot and the chart book lose them.
        while (chart().plot.getSeriesCount() > 0)
            removeSeries(chart().plot.getSeriesCount() - 1);
        linkRange = null;
    }

    /**
     * Makes this chart a copy of <code>other</code>: its type, groups, series, axes, legend,
     * titles and formats are copied by way of the records a binary file keeps of them; its
     * series, titles and axis titles link to the same cells.
     */
    public void copyFrom(ChartModel other) throws Exception {
        // Needs a sheet from either chart for its book, and rejects copying a chart onto itself.
        // The other chart is written as binary chart records into an in-memory compound file.
        // Those records are read back into a fresh source with the other chart's default font and
        // palette. The copy then takes the other chart's visible-only setting, its links to the
        // same cells and its link range.
        WorksheetImpl sheet = getSheet() != null ? getSheet() : other.getSheet();
        if (sheet == null || other == this)
            throw new InvalidArgumentException("InvalidArgument");
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        com.selnotia.storage.CompoundStorage storage = new com.selnotia.storage.CompoundStorage(buffer);
        com.selnotia.storage.StorageStream stream = storage.createStream("Workbook", com.selnotia.storage.CompoundStorage.READ_WRITE);
        SheetBiffWriter writer = new SheetBiffWriter(sheet.getBook(), storage, stream, true, true, null, (short) 0);
        int start = writer.getPosition();
        new com.selnotia.spreadsheet.BiffChartWriter(other, writer, false).write();
        byte[] records = new byte[writer.getPosition() - start];
        stream.seek(start);
        stream.read(records, 0, records.length);
        ChartSource from = other.getChartSource();
        setChartSource(new ChartSource(new com.selnotia.chart.ChartModel(from.chart.getDefaultFont()), from.palette));
        // the records start with the BOF of the chart, which the reader does not take
        int first = 4 + ((records[2] & 0xFF) | (records[3] & 0xFF) << 8);
        com.selnotia.spreadsheet.BiffReader reader = new com.selnotia.spreadsheet.BiffReader(records, first, records.length, sheet, null,
                new com.selnotia.spreadsheet.BiffReader.Styles(sheet.getBook(), new java.util.HashMap<Integer, String>()));
        reader.readChart(this, false);
        ChartSource to = getChartSource();
        to.plotVisibleOnly = from.plotVisibleOnly;
        // Cell links are shared through linkTo only when the other chart has a chart book; refresh
        // then brings the new chart up to date.
        if (from.hasChartBook())
            to.ensureChartBook().linkTo(from.getChartBook());
        to.refresh();
        linkRange = other.linkRange;
        seriesInRows = other.seriesInRows;
    }

    /** The range the series were made from by setLinkRange, null when they were not. */
    public String getLinkRange() {
        return linkRange;
    }

    public boolean isSeriesInRows() {
        return seriesInRows;
    }

    /**
     * Makes the series of the chart from the cells of <code>range</code>: one series per column,
     * or per row with <code>inRows</code>. A first row (column) holding text names the series
     * and a first column (row) holding text gives the categories.
     */
    public void setLinkRange(String range, boolean inRows) throws InvalidArgumentException {
        Formula area = parse(range);
        if (area == null)
            throw new InvalidArgumentException("InvalidArgument");
        CellValue block = area.expression;
        // A range that names a sheet is read on that sheet; otherwise it is read on the chart's
        // own sheet.
        WorksheetImpl sheet = block.getSheet() != null ? block.getSheet() : home();
        int r1 = block.getFirstRow(), r2 = block.getLastRow();
        int c1 = block.getFirstCol(), c2 = block.getLastCol();
        // across: the cells along one series; down: one series after the other
        int lines = inRows ? r2 - r1 + 1 : c2 - c1 + 1;
        int points = inRows ? c2 - c1 + 1 : r2 - r1 + 1;
        // Example with series in columns over A1:C4, where A2 and B1 hold text: lines is 3, points
        // is 4, and both names and categories are found. Column A then gives categories only, and
        // B and C become series with values in rows 2 to 4 and names in row 1. Names need at least
        // two cells along a line, and categories need at least two lines.
        boolean names = lines > 0 && points > 1 && hasText(sheet, inRows, r1, c1, r2, c2, true);
        boolean categories = lines > 1 && hasText(sheet, inRows, r1 + (inRows || !names ? 0 : 1), c1 + (inRows && names ? 1 : 0), r2, c2, false);
        ChartSource chartSource = getChartSource();
        ChartBook book = chartSource.ensureChartBook();
        ChartConfig plot = chart().plot;
        // All existing series are removed first, so the result holds only the series built from
        // this range.
        while (plot.getSeriesCount() > 0)
            removeSeries(plot.getSeriesCount() - 1);
        int first = categories ? 1 : 0;
        int start = names ? 1 : 0;
        for (int line = first; line < lines; line++) {
            int s = addSeriesLinks();
            ChartBook.SeriesLinks links = book.getSeriesLinks(s);
            if (inRows) {
                int row = r1 + line;
                // Link 1 takes the values, link 0 the name cell and link 2 the categories, the
                // same indices the series getters and getSeriesName use.
                links.getLink(1).formula = formulaOf(sheet, row, c1 + start, row, c2);
                if (names)
                    links.getLink(0).formula = formulaOf(sheet, row, c1, row, c1);
                if (categories)
                    links.getLink(2).formula = formulaOf(sheet, r1, c1 + start, r1, c2);
            } else {
                int col = c1 + line;
                links.getLink(1).formula = formulaOf(sheet, r1 + start, col, r2, col);
                if (names)
                    links.getLink(0).formula = formulaOf(sheet, r1, col, r1, col);
                if (categories)
                    links.getLink(2).formula = formulaOf(sheet, r1 + start, c1, r2, c1);
            }
        }
        linkRange = range;
        seriesInRows = inRows;
        chartSource.refresh();
    }

    /**
     * True when the first row (<code>header</code>, across the series) or the first column (down
     * the series) of the block holds text, for series in columns; the other way for series in rows.
     */
    private static boolean hasText(WorksheetImpl sheet, boolean inRows, int r1, int c1, int r2, int c2, boolean header) {
        // alongRow is true when exactly one of inRows and header is set. The names of column
        // series and the categories of row series therefore scan row r1 from c1 to c2. The other
        // two cases scan column c1 from r1 to r2. Empty cells do not count as text.
        boolean alongRow = inRows != header;
        int last = alongRow ? c2 : r2;
        for (int i = alongRow ? c1 : r1; i <= last; i++) {
            Cell cell = alongRow ? sheet.getCell(r1, i) : sheet.getCell(i, c1);
            if (cell != null && cell.isText())
                return true;
        }
        return false;
    }

    /** Adds a series drawn by the first chart group, made for the chart type when there is none. */
    private int addSeriesLinks() {
        // When axis group 0 has no chart format, one is added for the current chart type, with
        // type 5 mapped to 0. The chart book then gains entries until it holds as many series as
        // the plot, and the new series' index is returned.
        ChartConfig plot = chart().plot;
        ChartContext group = plot.getAxisGroup(0);
        ChartFormat format = group.getFirstFormat();
        if (format == null)
            format = plot.addChartFormat(chart().getChartType() == 5 ? 0 : chart().getChartType(), 0);
        plot.addSeries(format);
        ChartBook book = getChartSource().ensureChartBook();
        while (book.getSeriesCount() < plot.getSeriesCount())
            book.addSeries();
        return plot.getSeriesCount() - 1;
    }

    public void addSeries() {
        addSeriesLinks();
    }

    /**
     * Checks the index against the plot's count, then removes it from the plot and the chart book,
     * so later series shift the same way in both.
     */
    public void removeSeries(int series) throws InvalidArgumentException {
        ChartConfig plot = chart().plot;
        if (series < 0 || series >= plot.getSeriesCount())
            throw new InvalidArgumentException("InvalidArgument");
        plot.removeSeries(series);
        getChartSource().ensureChartBook().removeSeries(series);
    }

    /** The name of a series: its own, the text of its name cell, or "Series n". */
    public String getSeriesName(int series) throws InvalidArgumentException {
        // An explicit name wins. Next comes the text of the first cell of the name link, read
        // against the chart's sheet. A name cell holding a number or nothing falls through to the
        // default, for example Series1 for index 0.
        ChartBook.SeriesLinks links = links(series);
        if (links.getName() != null)
            return links.getName();
        ChartBook.DataLink name = links.getLink(0);
        if (name.formula != null) {
            com.selnotia.util.ValueGrid cells = getChartSource().readValues(name, home());
            if (cells != null && cells.cells[0].length > 0 && cells.cells[0][0].text != null)
                return cells.cells[0][0].text.toString();
        }
        return "Series" + (series + 1);
    }

    public void setSeriesName(int series, String name) throws InvalidArgumentException {
        ChartBook.SeriesLinks links = links(series);
        links.setName(name);
        // Clearing the name link leaves the explicit name as the only source, so a later null name
        // shows the default.
        links.getLink(0).formula = null;
    }

    public String getSeriesYValueFormula(int series) throws InvalidArgumentException {
        return linkText(links(series).getLink(1));
    }

    public void setSeriesYValueFormula(int series, String formula) throws InvalidArgumentException {
        // The index is checked, the link is rewritten from the text, and the chart source is
        // refreshed.
        setLink(links(series).getLink(1), formula);
        getChartSource().refresh();
    }

    public String getSeriesXValueFormula(int series) throws InvalidArgumentException {
        return linkText(links(series).getLink(2));
    }

    public void setSeriesXValueFormula(int series, String formula) throws InvalidArgumentException {
        setLink(links(series).getLink(2), formula);
    }

    public String getSeriesSizeValueFormula(int series) throws InvalidArgumentException {
        return linkText(links(series).getLink(3));
    }

    public void setSeriesSizeValueFormula(int series, String formula) throws InvalidArgumentException {
        setLink(links(series).getLink(3), formula);
    }

    /** The categories of the chart: those of its first series, null when it has none. */
    public String getCategoryFormula() throws InvalidArgumentException {
        // Only series 0 is consulted.
        return chart().plot.getSeriesCount() == 0 ? null : getSeriesXValueFormula(0);
    }

    /** Gives every series the categories of <code>formula</code>. */
    public void setCategoryFormula(String formula) throws InvalidArgumentException {
        // Each series parses the formula anew; a bad formula throws at the first series, before
        // any link has changed.
        for (int i = 0; i < chart().plot.getSeriesCount(); i++)
            setLink(links(i).getLink(2), formula);
    }

    public String getTitle() {
        return chart().title.getText();
    }

    public void setTitle(String title) {
        // Empty text is stored as null, the same as no title.
        chart().title.setText(title == null || title.length() == 0 ? null : title);
    }

    private AxisTitle axisTitle(short axisType, int axisIndex) throws InvalidArgumentException {
        // Only axis groups 0 and 1 and axis types 0 to 2 are accepted. The returned title belongs
        // to the axis, so setting its text changes the chart.
        if (axisIndex < 0 || axisIndex > 1 || axisType < 0 || axisType > 2)
            throw new InvalidArgumentException("InvalidArgument");
        ChartContext group = chart().plot.getAxisGroup(axisIndex);
        ChartAxis axis = axisType == 0 ? group.getXAxis() : axisType == 1 ? group.getYAxis() : group.getZAxis();
        return axis.title;
    }

    /** The title of axis <code>axisType</code> (0 x, 1 y, 2 z) of axis group <code>axisIndex</code>. */
    public String getAxisTitle(short axisType, int axisIndex) throws InvalidArgumentException {
        return axisTitle(axisType, axisIndex).getText();
    }

    public void setAxisTitle(short axisType, int axisIndex, String title) throws InvalidArgumentException {
        axisTitle(axisType, axisIndex).setText(title == null || title.length() == 0 ? null : title);
    }

    /** The name of a series as the chart's painter shows it; null for a series the chart does not have. */
    public String readName(int series) {
        // Series errors become null here, so the painter never sees an exception.
        try {
            return getSeriesName(series);
        } catch (InvalidArgumentException e) {
            return null;
        }
    }

    public double[] readNumbers(int series, int type) {
        // Values are read against the sheet that getSheet gives now, which may be null.
        return getChartSource().readNumbers(series, type, getSheet());
    }

    /** The category texts of a series: the text of each category cell, a number as it is written without a format. */
    public String[] readCategories(int series) {
        // With no chart book or no category values, the result is an empty array. Numbers print
        // the way linkText prints them, so 3.0 becomes 3, and other cells give empty strings.
        ChartBook.SeriesLinks links = getChartSource().hasChartBook() ? getChartSource().getChartBook().getSeriesLinks(series) : null;
        com.selnotia.util.ValueGrid grid = links == null ? null : getChartSource().readValues(links.getLink(2), getSheet());
        if (grid == null)
            return new String[0];
        com.selnotia.util.ComplexCell[] cells = grid.cells[0];
        String[] texts = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].text != null)
                texts[i] = cells[i].text.toString();
            else if (cells[i].isNumber()) {
                double v = cells[i].getNumber();
                texts[i] = v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
            } else
                texts[i] = "";
        }
        return texts;
    }

    /** The numbers of the values of a series as its cells hold them now. */
    public double[] getSeriesValues(int series) throws InvalidArgumentException {
        // Called only to reject a bad series index; the numbers come from link type 1 on the
        // chart's sheet.
        links(series);
        return getChartSource().readNumbers(series, 1, home());
    }
}

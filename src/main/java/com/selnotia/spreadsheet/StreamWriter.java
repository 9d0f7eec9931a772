/*
 * Turns a Workbook into the parts of a zip package: relationship XML, core properties and an
 * optional theme, then binary record streams for the book, styles, shared strings and each sheet,
 * plus per-sheet comments, tables and pivot tables. write() must run first through collect(),
 * which fills the shared tables (fonts, cell formats, fills, borders, strings, conditional-format
 * rules); the style, string and sheet writers look indices up in those tables. Records go through
 * an OutputBuffer: begin() sets a record type, the following writes form its data, and
 * flushBuffer() emits it, while record() emits a type with nothing buffered. Per sheet,
 * drawingPart and sheetRelCount carry state between write(), writeSheet() and the helpers that add
 * relationships.
 */
package com.selnotia.spreadsheet;

import com.selnotia.font.Font2;
import com.selnotia.model.ColorRef;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.FragmentIndex;
import com.selnotia.ss.LayoutEntry;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.OutputBuffer;
import com.selnotia.ss.RowData;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.ss.filter.FilterColumn;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.NumFormat;
import com.selnotia.xml.ZipPackage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a book as a binary workbook package (xlsb): the book part with its sheets, book view and
 * defined names, the styles part (number formats, fonts, fills, borders, cell formats), the shared
 * strings and one part per sheet with its columns, rows, cells, formulas and merged cells; the
 * parts are the records that WorkbookReader reads.
 */
public class StreamWriter {
    /**
     * Base URI of every relationship type written here; each type is this plus "/" and a kind such
     * as "worksheet" or "styles".
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    /**
     * Highest zero-based row and column indexes written; larger row, column and break positions
     * are clipped to these, so each emitted index lies in 0..LAST_ROW or 0..LAST_COL.
     */
    private static final int LAST_ROW = 1048575, LAST_COL = 16383;

    private final ZipPackage zip;
    private final Workbook book;
    private boolean indent;
    /**
     * Created in write() before writeBook runs, because writeBook calls writeCacheIds on it; it
     * stays null until then.
     */
    private com.selnotia.ss.pivot.PivotStreamWriter pivots;

    /**
     * Shared-string key (text plus run starts and fonts, see stringKey) to its index; insertion
     * order is index order, so keySet() iterates in the order writeStrings must emit.
     */
    private final Map<String, Integer> strings = new LinkedHashMap<>();
    /**
     * Parallel to strings: entry i holds the font runs of the i-th distinct key, or null for plain
     * text.
     */
    private final List<com.selnotia.font.FontRuns> stringRuns = new ArrayList<>();
    /**
     * Every non-formula text cell counted, duplicates included, whereas strings.size() counts
     * distinct keys.
     */
    private int stringCount;
    /**
     * Cell formats in index order; index 0 is the first book style, because collect adds styles
     * before cell formats.
     */
    private final List<CellFormat> formats = new ArrayList<>();
    /**
     * Keyed by identity, so two distinct but equal CellFormat objects get separate indices and
     * separate xf records.
     */
    private final Map<CellFormat, Integer> formatIndex = new IdentityHashMap<>();
    /**
     * Font to font index, also by identity; new fonts get the next number through computeIfAbsent
     * with size().
     */
    private final Map<Font2, Integer> fontIndex = new IdentityHashMap<>();
    /**
     * Distinct fills as keys from fill(); slots 0 and 1 are fixed by collect, and a format's fill
     * index is its position here.
     */
    private final List<String> fills = new ArrayList<>();
    private final List<String> borders = new ArrayList<>();
    /**
     * For each collected format its {font, fill, border} indices, read back by writeXf and owners.
     */
    private final Map<CellFormat, int[]> parts = new IdentityHashMap<>();
    /**
     * Conditional-format rules in collect order; a rule's position here is the differential-format
     * index its rule record refers to.
     */
    private final List<FormatCondition> dxfs = new ArrayList<>();

    public StreamWriter(ZipPackage zip, Workbook book) {
        this.zip = zip;
        this.book = book;
        // One XmlWriter serves all sheets; write() asks it for each sheet's drawing part before
        // writing that sheet.
        this.drawings = new XmlWriter(zip, book);
    }

    /** Whether the XML parts (relationships) are written with line breaks and indentation. */
    public void setIndent(boolean indent) {
        // Only affects the relationship XML built by relationship and relationships, not the
        // binary parts.
        this.indent = indent;
    }

    public void write() throws IOException, com.selnotia.util.InvalidArgumentException {
        // Must come first: the book, style, string and sheet writers below only look up indices
        // that collect assigned.
        collect();
        int sheets = book.getSheetCount();
        StringBuilder rels = new StringBuilder();
        for (int i = 0; i < sheets; i++) {
            String kind = book.getSheetAt(i).isChartSheet() ? "chartsheet" : "worksheet";
            // Sheet i gets id "rId(i+1)" and part path with the same number; writeBook writes the
            // same id into each sheet's record, so the two must stay in step.
            relationship(rels, "rId" + (i + 1), REL + "/" + kind, kind + "s/sheet" + (i + 1) + ".bin");
        }
        // Ids after the sheets are fixed by count: with 3 sheets styles is rId4, sharedStrings
        // rId5, theme rId6.
        relationship(rels, "rId" + (sheets + 1), REL + "/styles", "styles.bin");
        relationship(rels, "rId" + (sheets + 2), REL + "/sharedStrings", "sharedStrings.bin");
        // A theme part is written only when the book holds non-empty theme XML.
        boolean theme = book.themeXml != null && !book.themeXml.isEmpty();
        if (theme) {
            relationship(rels, "rId" + (sheets + 3), REL + "/theme", "theme/theme1.xml");
        }
        // Pivot relationships start at sheets+4, so the theme's id sheets+3 is left free even when
        // no theme is written.
        pivots = new com.selnotia.ss.pivot.PivotStreamWriter(book, zip, sheets + 4);
        rels.append(pivots.bookRelationships());
        StringBuilder root = new StringBuilder();
        // Package-level relationships: rId1 to the book part, rId2 to the core properties.
        relationship(root, "rId1", REL + "/officeDocument", "xl/workbook.bin");
        relationship(root, "rId2", XmlWriter.CORE_PROPERTIES, "docProps/core.xml");
        try (OutputStream os = zip.openPart("/docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml")) {
            os.write(XmlWriter.coreProperties(book.getEncryptionSettings()).getBytes(StandardCharsets.UTF_8));
        }
        // Relationship parts go through writeXml, which passes no content type to openPart.
        writeXml("/_rels/.rels", relationships(root));
        writeXml("/xl/_rels/workbook.bin.rels", relationships(rels));
        if (theme) {
            try (OutputStream os = zip.openPart("/xl/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml")) {
                // Theme XML without its own declaration gets a standalone UTF-8 declaration in
                // front.
                String xml = book.themeXml.startsWith("<?xml") ? book.themeXml
                    : "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + book.themeXml;
                os.write(xml.getBytes(StandardCharsets.UTF_8));
            }
        }

        // Book, styles and strings are written before any sheet; each part is opened, filled and
        // closed in turn because open and close share the single part field.
        OutputBuffer out = open("/xl/workbook.bin", "application/vnd.ms-excel.sheet.binary.macroEnabled.main", null);
        writeBook(out);
        close(out);
        out = open("/xl/styles.bin", "application/vnd.ms-excel.styles", null);
        writeStyles(out);
        close(out);
        out = open("/xl/sharedStrings.bin", "application/vnd.ms-excel.sharedStrings", null);
        writeStrings(out);
        close(out);
        // Pivot caches are written after the book part, whose pivot cache ids came from
        // writeCacheIds in writeBook.
        pivots.writeCaches();
        for (int i = 0; i < sheets; i++) {
            WorksheetImpl sheet = book.getSheetAt(i);
            // Set before writeSheet, which adds the drawing relationship and record when this is
            // non-null.
            drawingPart = drawings.drawingPart(sheet);
            String kind = sheet.isChartSheet() ? "chartsheet" : "worksheet";
            // Path built the same way as the relationship target in the loop above.
            out = open("/xl/" + kind + "s/sheet" + (i + 1) + ".bin", "application/vnd.ms-excel." + kind, sheet);
            StringBuilder sheetRels = new StringBuilder();
            List<SmartTable> tables = new ArrayList<>();
            // writeSheet collects the sheet's relationships into sheetRels and the tables it
            // referenced into tables, both used after the part is closed.
            writeSheet(out, sheet, sheetRels, tables);
            close(out);
            // Comments part and VML drawing are written only when the sheet has notes, matching
            // the relationships writeSheet adds in that case.
            if (sheet.countNotes() > 0) {
                writeComments(sheet, i + 1);
            }
            // Each table part is written at the index writeSheet gave it, so the part path matches
            // the relationship target "../tables/tableN.bin".
            TableXmlWriter tableWriter = new TableXmlWriter();
            for (SmartTable table : tables) {
                BiffStream tableOut = new BiffStream(book, sheet);
                tableWriter.writeTableBiff(zip, sheet, table, "/xl/tables/table" + table.getIndex() + ".bin", tableOut);
                zip.addContentType("/xl/tables/table" + table.getIndex() + ".bin", "application/vnd.ms-excel.table");
            }
            // Pivot table relationships continue numbering after the ids writeSheet used, since
            // sheetRelCount is not reset in between.
            for (String target : pivots.writeTables(sheet)) {
                relationship(sheetRels, "rId" + ++sheetRelCount, REL + "/pivotTable", target);
            }
            // A sheet with no relationships gets no rels part.
            if (sheetRels.length() > 0) {
                writeXml("/xl/" + kind + "s/_rels/sheet" + (i + 1) + ".bin.rels", relationships(sheetRels));
            }
        }
    }

    // ---- tables ----

    /** Numbers the fonts, cell formats, fills, borders and shared strings the book uses. */
    private void collect() {
        // Resets the encoder of the book's calculation chain before any formula is encoded; the
        // arguments are passed as they stand.
        book.getCalcChain().createEncoder(book, (short) 3, false).reset();
        // Book fonts keep their own index; putIfAbsent keeps the first index when the same font
        // object appears twice.
        for (int i = 0; i < book.getFontCount(); i++) {
            fontIndex.putIfAbsent(book.getFont(i), i);
        }
        // Fill 0 is the key that addFormat builds for pattern 0, and fill 1 is pattern 17;
        // writeStyles writes both with no colors.
        fills.add(fill(0, null, null));
        fills.add(fill(17, null, null));
        // Border 0 is the border of a fresh CellFormat, so formats with that border share index 0.
        borders.add(border(new CellFormat()));
        // Styles are numbered before any cell format, so style formats get the lowest xf indices.
        for (int i = 0; i < book.getCellStyleCount(); i++) {
            addFormat(book.getStyleAt(i));
        }
        for (int s = 0; s < book.getSheetCount(); s++) {
            WorksheetImpl sheet = book.getSheetAt(s);
            for (int r = 0; r < sheet.getRowCount(); r++) {
                RowData row = sheet.getRow(r);
                // Rows that are absent or have no first column hold no cells and are skipped.
                if (row == null || row.getFirstCol() < 0) {
                    continue;
                }
                for (int c = row.getFirstCol(); c <= row.getLastColumn(); c++) {
                    Cell cell = row.getCell(c);
                    if (cell == null) {
                        continue;
                    }
                    // Registered even for formats with a null format object, which addFormat maps
                    // to 0.
                    addFormat(cell.format);
                    // Only plain text cells become shared strings; writeCell writes formula text
                    // inline instead.
                    if (!cell.isFormula() && cell.isText()) {
                        stringCount++;
                        com.selnotia.font.FontRuns runs = cell.getSharedRef();
                        // Run fonts are numbered before stringKey is built, because stringKey
                        // reads their indices from fontIndex.
                        for (int k = 0; runs != null && k < runs.getCount(); k++) {
                            fontIndex.computeIfAbsent(runs.getFont(k), f -> fontIndex.size());
                        }
                        // putIfAbsent returns null only for a new key, so stringRuns gains exactly
                        // one entry per distinct key and stays parallel to strings.
                        if (strings.putIfAbsent(stringKey(cell), strings.size()) == null) {
                            stringRuns.add(runs);
                        }
                    }
                }
            }
            // Column and row layout entries may carry formats of their own; writeSheet looks their
            // indices up later.
            for (LayoutEntry e = sheet.colInfos.first; e != null; e = e.next) {
                addFormat(e.getFormat());
            }
            for (int i = 0; i < sheet.getFormatSetCount(); i++) {
                ConditionalFormat set = sheet.getFormatSet(i);
                // Every rule of every conditional format set is kept, one differential format per
                // rule, without merging equal ones.
                for (int k = 0; set != null && k < set.ruleCount(); k++) {
                    dxfs.add(set.getRule(k));
                }
            }
            for (LayoutEntry e = sheet.rowInfos.first; e != null; e = e.next) {
                addFormat(e.getFormat());
            }
        }
    }

    /**
     * Returns the format's xf index, adding it with its font, fill and border indices on first
     * sight; a null format maps to 0.
     */
    private int addFormat(CellFormat format) {
        if (format == null) {
            return 0;
        }
        Integer index = formatIndex.get(format);
        if (index != null) {
            return index;
        }
        // A format without its own font uses font 0.
        int font = 0;
        if (format.font != null) {
            font = fontIndex.computeIfAbsent(format.font, f -> fontIndex.size());
        }
        // Pattern 0 always yields the key "0:-:-", so it lands on reserved fill 0 whatever colors
        // the format holds.
        int fill = indexOf(fills, format.pattern == 0 ? fill(0, null, null) : fill(format.pattern, format.foreground, format.background));
        // Equal border keys resolve to the same index, so borders are shared across formats.
        int border = indexOf(borders, border(format));
        parts.put(format, new int[] {font, fill, border});
        // The index is the list position before the add, so formatIndex and formats stay aligned.
        formatIndex.put(format, formats.size());
        formats.add(format);
        return formats.size() - 1;
    }

    /**
     * Returns the key's position, appending it when absent; a list of n keys thus yields 0..n for
     * a new key.
     */
    private static int indexOf(List<String> list, String key) {
        int i = list.indexOf(key);
        if (i < 0) {
            list.add(key);
            i = list.size() - 1;
        }
        return i;
    }

    /** The text of a cell with the start and font of each of its runs, which tell shared strings apart. */
    private String stringKey(Cell cell) {
        // Example: "Total" with runs at 0 (font 2) and 3 (font 5) becomes "Total\0" + "0:2" + "\0"
        // + "3:5"; plain text is the text alone.
        StringBuilder key = new StringBuilder(text(cell));
        com.selnotia.font.FontRuns runs = cell.getSharedRef();
        for (int k = 0; runs != null && k < runs.getCount(); k++) {
            // Every font here must already be in fontIndex, or the lookup yields null and the key
            // holds "null".
            key.append('\0').append(runs.getStart(k)).append(':').append(fontIndex.get(runs.getFont(k)));
        }
        return key.toString();
    }

    /**
     * Cells with no text count as the empty string.
     */
    private static String text(Cell cell) {
        return cell.text == null ? "" : cell.text.toString();
    }

    // A fill or border is kept as the string of its parts, so that equal ones are written once.
    private static String fill(int pattern, ColorRef fg, ColorRef bg) {
        // Example: pattern 1 with no colors gives "1:-:-".
        return pattern + ":" + color(fg) + ":" + color(bg);
    }

    private static String border(CellFormat format) {
        com.selnotia.model.BorderStyle b = format.border;
        // Five sides each as style and color, then a final digit pair from the two diagonal flags.
        return b.topStyle + ":" + color(b.topColor) + ":" + b.bottomStyle + ":" + color(b.bottomColor) + ":"
            + b.leftStyle + ":" + color(b.leftColor) + ":" + b.rightStyle + ":" + color(b.rightColor) + ":"
            + b.diagonalStyle + ":" + color(b.diagonalColor) + ":" + (b.diagonalDown ? 1 : 0) + (b.diagonalUp ? 2 : 0);
    }

    private static String color(ColorRef c) {
        // The palette index is masked to one byte; the RGB value in hex separates colors that
        // share an index.
        return c == null ? "-" : (c.getIndex() & 0xFF) + "/" + Integer.toHexString(c.getRgb());
    }

    // ---- parts ----

    private OutputStream part;

    /**
     * A record buffer that holds a whole record however long it is: a record of this format is
     * never continued in a next one, so it is written only when it ends.
     */
    private static final class RecordBuffer extends OutputBuffer {
        /**
         * Book and sheet are passed on to OutputBuffer as they stand.
         */
        RecordBuffer(Workbook book, WorksheetImpl sheet) {
            super(book, sheet);
        }

        @Override
        public void writeBytes(byte[] bytes, int offset, int length) {
            // Grows to the larger of double the size and the exact need, so one long write never
            // falls short: 8192 bytes with 8000 used and 500 more gives 16384.
            if (bufferUsed + length > buffer.length) {
                // Copies the bytes already buffered, so a record's earlier data survives the
                // growth.
                buffer = java.util.Arrays.copyOf(buffer, Math.max(buffer.length * 2, bufferUsed + length));
            }
            System.arraycopy(bytes, offset, buffer, bufferUsed, length);
            bufferUsed += length;
        }
    }

    /**
     * Opens the zip part and returns a fresh record buffer writing into it; the stream is kept in
     * the part field until close.
     */
    private OutputBuffer open(String name, String contentType, WorksheetImpl sheet) throws IOException {
        OutputBuffer out = new RecordBuffer(book, sheet);
        // Only one part may be open at a time, since a second open would replace the stream held
        // in part.
        part = zip.openPart(name, contentType);
        out.setOutput(part);
        return out;
    }

    /**
     * Closes the stream opened by the last open; the buffer itself is left alone.
     */
    private void close(OutputBuffer out) throws IOException {
        part.close();
        part = null;
    }

    /**
     * Writes a record of this type with nothing buffered after it.
     */
    private static void record(OutputBuffer out, int type) throws IOException {
        out.setPendingCount(type);
        out.flushBuffer();
    }

    /**
     * Only sets the type; the caller writes the data and calls flushBuffer to emit the record.
     */
    private static void begin(OutputBuffer out, int type) {
        out.setPendingCount(type);
    }

    private void relationship(StringBuilder sb, String id, String type, String target) {
        // With indentation each relationship starts on its own line, indented two spaces.
        if (indent) {
            sb.append("\n  ");
        }
        // Only the target is escaped; ids and types built here hold no characters that need it.
        sb.append("<Relationship Id=\"").append(id).append("\" Type=\"").append(type)
            .append("\" Target=\"").append(escape(target)).append("\"/>");
    }

    /**
     * Wraps the collected Relationship elements in the XML declaration and the Relationships root.
     */
    private String relationships(StringBuilder body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + (indent ? "\n" : "")
            + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
            + body + (indent ? "\n" : "") + "</Relationships>";
    }

    /**
     * Writes the XML as UTF-8 into a new part, closed by try-with-resources even when the write
     * fails.
     */
    private void writeXml(String name, String xml) throws IOException {
        try (OutputStream os = zip.openPart(name, null)) {
            os.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- book ----

    private void writeBook(OutputBuffer out) throws IOException {
        // A data-less record of type 131; the type-132 record at the end of this method comes last
        // in the part.
        record(out, 131);
        // The protection record is written only for a protected book.
        if (book.isProtected()) {
            int bits = book.getProtectionFlags();
            begin(out, 534);
            // The password key, then a zero short, then the flags.
            out.writeShort(book.passwordKey);
            out.writeShort((short) 0);
            // Bit 31 of the protection flags maps to 1 and bit 30 to 2, so flags 0xC0000000 give
            // 3.
            out.writeShort((short) (((bits & Integer.MIN_VALUE) != 0 ? 1 : 0) | ((bits & 0x40000000) != 0 ? 2 : 0)));
            out.flushBuffer();
        }
        // The book view comes from the book's selection area: window position and size, tab ratio,
        // first visible tab and active sheet.
        com.selnotia.ss.Area view = book.getSelection();
        com.selnotia.model.Bounds bounds = view.getBounds();
        WorksheetImpl active = view.getActiveSheet();
        record(out, 135);
        begin(out, 158);
        out.writeInt(bounds.left);
        out.writeInt(bounds.top);
        // Width and height are written as differences of the bounds: left 100 and right 900 give
        // 800.
        out.writeInt(bounds.right - bounds.left);
        out.writeInt(bounds.bottom - bounds.top);
        // Tab ratio scaled by 1000 and rounded: 0.6 gives 600.
        out.writeInt((int) Math.round(view.getTabRatio() * 1000));
        out.writeInt(view.getFirstVisibleTab());
        // An active sheet missing from the book gives index -1, clipped to 0, as is a null active
        // sheet.
        out.writeInt(active == null ? 0 : Math.max(0, book.indexOfSheet(active)));
        // Bits 0x38 are always set; 0x4 is added for a hidden view.
        out.writeByte((byte) ((view.isHidden() ? 0x4 : 0) | 0x38));
        out.flushBuffer();
        record(out, 136);

        // One record per sheet between types 143 and 144, in book order.
        record(out, 143);
        for (int i = 0; i < book.getSheetCount(); i++) {
            WorksheetImpl sheet = book.getSheetAt(i);
            begin(out, 156);
            // Each sheet record holds its hidden state, its sheet id i+1 and its relationship id,
            // which must match the ids write() gave the sheet parts.
            out.writeInt(sheet.getHiddenState());
            out.writeInt(i + 1);
            out.writeUnicodeString("rId" + (i + 1));
            out.writeUnicodeString(sheet.getName());
            out.flushBuffer();
        }
        record(out, 144);
        // Written only when the formula engine defines linked ranges; otherwise nothing is emitted
        // here.
        writeExternals(out);

        for (int i = 0; i < book.getNameCount(); i++) {
            NameRecord name = book.getNameAt(i);
            // Names without a value are left out.
            if (name.value == null) {
                continue;
            }
            // Four flag bits, then the category in five bits from bit 6: hidden, function,
            // category 3 gives 1|2|192 = 195.
            int flags = (name.hidden ? 1 : 0) | (name.function ? 2 : 0) | (name.command ? 4 : 0)
                | (name.macro ? 8 : 0) | (name.category & 0x1F) << 6;
            begin(out, 39);
            out.writeInt(flags);
            out.writeByte(name.shortcut);
            // -1 marks a name for the whole book; otherwise the index of its sheet.
            out.writeInt(name.sheet == null ? -1 : book.indexOfSheet(name.sheet));
            // Built-in names are written with the "_xlnm." prefix in front of their name.
            out.writeUnicodeString(name.isBuiltIn() ? "_xlnm." + name.getName() : name.getName());
            // The name's formula is encoded with no base cell (row 0, column 0) and mode 0.
            writeFormula(out, name.value, 0, 0, 0);
            // An empty string closes each name record.
            out.writeUnicodeString("");
            out.flushBuffer();
        }
        // how the book calculates: automatically or by hand, the iteration, saving with values
        begin(out, 157);
        // Fixed value written as it stands.
        out.writeInt(191029);
        out.writeInt(book.isRecalcOnLoad() ? 1 : 0);
        out.writeInt(book.getMaxRows());
        out.writeDouble(book.getPrecision());
        out.writeInt(0);
        // 0x2 is always set; 0x4 for iteration, 0x8 when precision is not as displayed, 0x20 for
        // calculate on save.
        out.writeShort((short) (0x2 | (book.isIterative() ? 0x4 : 0) | (book.getContext().getSettings().isPrecisionAsDisplayed() ? 0 : 0x8)
            | (book.calcOnSave ? 0x20 : 0)));
        out.flushBuffer();
        // Needs the pivot writer that write() created before calling writeBook.
        pivots.writeCacheIds(out);
        record(out, 132);
    }

    /**
     * The sheet ranges that formulas refer to by index: this book as the one linked book, then each
     * range used, at its index, as the book's first and last sheet.
     */
    private void writeExternals(OutputBuffer out) throws IOException {
        // Collects the engine's areas that carry a legacy index, placing each at that index; the
        // array grows as far as the largest index.
        com.selnotia.formula.FormulaEngine engine = book.getCalcChain();
        com.selnotia.formula.RefInfo[] ranges = new com.selnotia.formula.RefInfo[0];
        for (int i = 0; i < engine.getAreaCount(); i++) {
            com.selnotia.formula.RefInfo range = engine.getArea(i);
            if (range.isLegacyNewIndexDefined()) {
                int at = range.getLegacyNewIndex();
                if (at >= ranges.length) {
                    // Areas with indices 0 and 2 give an array of length 3 whose slot 1 stays
                    // null.
                    ranges = java.util.Arrays.copyOf(ranges, at + 1);
                }
                ranges[at] = range;
            }
        }
        // No indexed area means no linked-book block at all.
        if (ranges.length == 0) {
            return;
        }
        record(out, 353);
        record(out, 357);
        begin(out, 362);
        // The count includes null gaps, so record positions equal the indices formulas use.
        out.writeInt(ranges.length);
        for (com.selnotia.formula.RefInfo range : ranges) {
            // Gaps and areas of another book are written with -1 as first and last sheet.
            boolean own = range != null && range.getBook() == book;
            out.writeInt(0);
            out.writeInt(own ? range.firstSheet : -1);
            out.writeInt(own ? range.lastSheet : -1);
        }
        out.flushBuffer();
        record(out, 354);
    }

    /** The formula's token length, its tokens, then the length and data of its array constants. */
    private static void writeFormula(OutputBuffer out, CellValue formula, int row, int col, int mode) {
        // Encodes into a separate byte array first, then copies it into the current record.
        byte[] b = formulaBytes(out, formula, row, col, mode);
        out.writeBytes(b, 0, b.length);
    }

    /**
     * Returns the token length as a four-byte int, the tokens, then the rest of the encoder's data
     * or a four-byte zero when there is none.
     */
    private static byte[] formulaBytes(OutputBuffer out, CellValue formula, int row, int col, int mode) {
        com.selnotia.storage.ByteArrayWriter b = new com.selnotia.storage.ByteArrayWriter();
        // A missing formula becomes two zero ints: no tokens and no extra data.
        if (formula == null) {
            b.writeInt(0);
            b.writeInt(0);
            return b.getBytes();
        }
        // The buffer's encoder is shared, so its buffer is read right after applyFormula and
        // before any other encoding.
        com.selnotia.ss.FormulaCodec codec = out.getEncoder();
        // Row and column are the base cell for relative references; mode and the limit are passed
        // as they stand.
        codec.applyFormula(formula, row, col, mode, 2048);
        byte[] tokens = codec.getBuffer();
        int end = codec.getEnd();
        int size = codec.getSize();
        // writeCell reads these four bytes back little-endian to find the token length.
        b.writeInt(end);
        b.writeBytes(tokens, 0, end);
        // Bytes past the token end are copied as they stand; no length is written in front of them
        // here.
        if (size > end) {
            b.writeBytes(tokens, end, size - end);
        } else {
            b.writeInt(0);
        }
        return b.getBytes();
    }

    // ---- styles ----

    private void writeStyles(OutputBuffer out) throws IOException {
        // The styles part: number formats, fonts, fills, borders, style xf, cell xfs and
        // differential formats, then the palette when changed.
        record(out, 278);
        // The format table passed to appendCode when rendering each format's code.
        com.selnotia.util.FormatTable table = book.getContext().getFormatById(1073741825);
        List<NumFormat> custom = new ArrayList<>();
        // Custom number formats in first-use order; contains compares by equals, so equal formats
        // are written once.
        for (CellFormat f : formats) {
            NumFormat nf = f.numberFormat;
            // Built-in formats are skipped; only custom codes need a record.
            if (nf != null && !nf.builtIn && !custom.contains(nf)) {
                custom.add(nf);
            }
        }
        begin(out, 615);
        out.writeInt(custom.size());
        out.flushBuffer();
        CharBuffer code = new CharBuffer();
        for (NumFormat nf : custom) {
            code.clear();
            // Renders the code into a buffer cleared for each format.
            nf.appendCode(book.getContext(), table, code);
            begin(out, 44);
            // The format is written with its index in the book and its rendered code.
            out.writeShort((short) book.indexOfFormat(nf));
            out.writeUnicodeString(code.toString());
            out.flushBuffer();
        }
        record(out, 616);

        // Fonts go to the array slot given by their index, so records come out in index order.
        Font2[] fonts = new Font2[fontIndex.size()];
        for (Map.Entry<Font2, Integer> e : fontIndex.entrySet()) {
            fonts[e.getValue()] = e.getKey();
        }
        begin(out, 611);
        out.writeInt(fonts.length);
        out.flushBuffer();
        for (Font2 font : fonts) {
            writeFont(out, font);
        }
        record(out, 612);

        // Fill records follow in list order, so a format's fill index selects its record.
        begin(out, 603);
        out.writeInt(fills.size());
        out.flushBuffer();
        // The first format holding each fill from index 2 on; reserved fills 0 and 1 have no
        // owner.
        List<CellFormat> fillOwners = owners(fills, 1, 2);
        for (int i = 0; i < fills.size(); i++) {
            CellFormat f = fillOwners.get(i);
            begin(out, 45);
            // Reserved fill 0 writes pattern 0 and fill 1 pattern 17; others write the owner's
            // pattern.
            out.writeInt(i == 0 ? 0 : i == 1 ? 17 : f.pattern);
            writeColor(out, f == null ? null : f.foreground);
            writeColor(out, f == null ? null : f.background);
            // An int and five doubles of zero, then a zero int, follow the colors in every fill.
            out.writeInt(0);
            for (int k = 0; k < 5; k++) {
                out.writeDouble(0);
            }
            out.writeInt(0);
            out.flushBuffer();
        }
        record(out, 604);

        begin(out, 613);
        out.writeInt(borders.size());
        out.flushBuffer();
        // Owners from index 1; border 0 has none and is written from a fresh BorderStyle.
        List<CellFormat> borderOwners = owners(borders, 2, 1);
        for (int i = 0; i < borders.size(); i++) {
            CellFormat f = borderOwners.get(i);
            com.selnotia.model.BorderStyle b = f == null ? new com.selnotia.model.BorderStyle() : f.border;
            begin(out, 46);
            // Diagonal down is bit 1 and diagonal up bit 2, as in border().
            out.writeByte((byte) ((b.diagonalDown ? 1 : 0) | (b.diagonalUp ? 2 : 0)));
            writeBorderLine(out, b.topStyle, b.topColor);
            writeBorderLine(out, b.bottomStyle, b.bottomColor);
            writeBorderLine(out, b.leftStyle, b.leftColor);
            writeBorderLine(out, b.rightStyle, b.rightColor);
            writeBorderLine(out, b.diagonalStyle, b.diagonalColor);
            out.flushBuffer();
        }
        record(out, 614);

        // A single style xf built from format 0, which is the first book style when there is one.
        begin(out, 626);
        out.writeInt(1);
        out.flushBuffer();
        // 0xFFFF as parent marks the style xf itself; an empty format list uses a fresh
        // CellFormat.
        writeXf(out, formats.isEmpty() ? new CellFormat() : formats.get(0), 0xFFFF);
        record(out, 627);

        // One cell xf per collected format, each with parent 0, so record position equals
        // formatIndex.
        begin(out, 617);
        out.writeInt(formats.size());
        out.flushBuffer();
        for (CellFormat f : formats) {
            writeXf(out, f, 0);
        }
        record(out, 618);

        // The differential formats in the order dxfs holds, which rule records refer to by
        // position.
        begin(out, 505);
        out.writeInt(dxfs.size());
        out.flushBuffer();
        for (FormatCondition dxf : dxfs) {
            writeDxf(out, dxf);
        }
        record(out, 506);
        // The palette block appears only when the book's palette differs from the default.
        if (!book.getPalette().isDefault()) {
            // the palette, when the book changed any of its colours
            record(out, 219);
            record(out, 565);
            // All 64 entries are written, each as red, green, blue and a zero byte.
            for (int i = 0; i < 64; i++) {
                int rgb = book.getPalette().getRgb(i);
                begin(out, 475);
                out.writeByte((byte) (rgb >> 16));
                out.writeByte((byte) (rgb >> 8));
                out.writeByte((byte) rgb);
                out.writeByte((byte) 0);
                out.flushBuffer();
            }
            record(out, 566);
            record(out, 220);
        }
        // A data-less record of type 279, pairing with the 278 that opened the part.
        record(out, 279);
    }

    /** For each fill or border, in the order of the list, a cell format that has it. */
    private List<CellFormat> owners(List<String> list, int part, int first) {
        // Starts with a null slot per entry so set(i, ...) below works at any index.
        List<CellFormat> owners = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            owners.add(null);
        }
        // Walks formats in index order, so the owner of each entry is the lowest-indexed format
        // using it.
        for (CellFormat f : formats) {
            int i = parts.get(f)[part];
            // Entries below first keep null and are written from defaults by the caller.
            if (owners.get(i) == null && i >= first) {
                owners.set(i, f);
            }
        }
        return owners;
    }

    /**
     * One font record: height, style flags, weight, script, underline, family, charset, color and
     * name.
     */
    private void writeFont(OutputBuffer out, Font2 font) throws IOException {
        begin(out, 43);
        out.writeShort((short) font.height);
        // Italic 0x2, strikeout 0x8, outline 0x10, shadow 0x20.
        out.writeShort((short) ((font.italic ? 0x2 : 0) | (font.strikeout ? 0x8 : 0) | (font.outline ? 0x10 : 0) | (font.shadow ? 0x20 : 0)));
        // Bold maps to weight 700 and regular to 400.
        out.writeShort((short) (font.bold ? 700 : 400));
        // Superscript wins over subscript when both are set: 1 or 2, else 0.
        out.writeShort((short) (font.superscript ? 1 : font.subscript ? 2 : 0));
        out.writeByte((byte) (font.underline ? 1 : 0));
        out.writeByte((byte) font.family);
        out.writeByte((byte) font.charset);
        out.writeByte((byte) 0);
        writeColor(out, font.getColor());
        out.writeByte((byte) 0);
        // A missing font name is written as an empty string.
        out.writeUnicodeString(font.getFontName() == null ? "" : font.getFontName());
        out.flushBuffer();
    }

    /**
     * A border side: style byte, a zero byte, then the color as writeColor writes it.
     */
    private static void writeBorderLine(OutputBuffer out, int style, ColorRef color) {
        out.writeByte((byte) style);
        out.writeByte((byte) 0);
        writeColor(out, color);
    }

    /**
     * A color: a palette color by its index, an automatic one as such, any other by its RGB value
     * (red, green, blue, then an opaque alpha).
     */
    private static void writeColor(OutputBuffer out, ColorRef color) {
        // A null color counts as automatic foreground; only the low byte of the index is used.
        int index = color == null ? ColorRef.AUTO_FOREGROUND : color.getIndex() & 0xFF;
        // Both automatic indices take the automatic branch.
        boolean auto = index == ColorRef.AUTO_FOREGROUND || index == ColorRef.AUTO_BACKGROUND;
        // Every branch writes eight bytes: a kind byte, an index byte, a short and four bytes;
        // colorBytes relies on this size.
        if (color == null || auto) {
            out.writeByte((byte) 1);
            out.writeByte((byte) 0);
            out.writeShort((short) 0);
            out.writeInt(0);
        } else if (index < 64 && color.getRgb() == ColorRef.defaultRgb(index)) {
            out.writeByte((byte) (1 << 1));
            out.writeByte((byte) index);
            out.writeShort((short) 0);
            out.writeInt(0);
        } else {
            int rgb = color.getRgb();
            out.writeByte((byte) (2 << 1));
            out.writeByte((byte) 0);
            out.writeShort((short) 0);
            out.writeByte((byte) (rgb >> 16));
            out.writeByte((byte) (rgb >> 8));
            out.writeByte((byte) rgb);
            out.writeByte((byte) 0xFF);
        }
    }

    /**
     * One xf record: parent, number format index, font, fill and border indices, then alignment
     * and protection bytes.
     */
    private void writeXf(OutputBuffer out, CellFormat f, int parent) throws IOException {
        int[] p = parts.get(f);
        int rotation = f.rotation;
        // Rotation 91 is written as 255, and negative angles as 90 minus the angle: -45 gives 135.
        if (rotation == 91) {
            rotation = 255;
        } else if (rotation < 0) {
            rotation = 90 - rotation;
        }
        NumFormat nf = f.numberFormat;
        begin(out, 47);
        out.writeShort((short) parent);
        // Formats without a number format use index 0.
        out.writeShort((short) (nf == null ? 0 : book.indexOfFormat(nf)));
        // p is null for a format never collected; its font, fill and border are then written as 0.
        out.writeShort((short) (p == null ? 0 : p[0]));
        out.writeShort((short) (p == null ? 0 : p[1]));
        out.writeShort((short) (p == null ? 0 : p[2]));
        out.writeByte((byte) rotation);
        out.writeByte((byte) f.getIndent());
        // Horizontal align in bits 0-2, vertical in bits 3-5, wrap in bit 6: horizontal 2 and
        // vertical 1 give 2|8 = 10.
        out.writeByte((byte) ((f.getHorizontalAlign() & 0x7) | (f.verticalAlign & 0x7) << 3 | (f.wrapped ? 0x40 : 0)));
        // Shrink bit 0, reading order in bits 2-3, locked 0x10, formula hidden 0x20, quote prefix
        // 0x80.
        out.writeByte((byte) ((f.shrinkToFit ? 1 : 0) | (f.readingOrder & 0x3) << 2 | (f.locked ? 0x10 : 0) | (f.formulaHidden ? 0x20 : 0)
            | (f.hasQuotePrefix() ? 0x80 : 0)));
        out.writeByte((byte) 0);
        out.flushBuffer();
    }

    /**
     * A differential format: the parts of a style that a conditional format sets, each as its
     * property type, size and value.
     */
    private void writeDxf(OutputBuffer out, CellStyle style) throws IOException {
        // Properties are gathered in a separate buffer so their count can be written before them.
        com.selnotia.storage.ByteArrayWriter props = new com.selnotia.storage.ByteArrayWriter();
        int count = 0;
        // Fill properties are written only when the style sets a fill as well as the part itself.
        if (style.hasFill() && style.hasPattern()) {
            count += property(props, 0, new byte[] {style.getPattern()});
        }
        if (style.hasFill() && style.hasPatternColor()) {
            count += property(props, 1, colorBytes(style.getPatternColor()));
        }
        if (style.hasFill() && style.hasBackgroundColor()) {
            count += property(props, 2, colorBytes(style.getBackgroundColor()));
        }
        if (style.hasFontColor()) {
            count += property(props, 5, colorBytes(style.getFontColor()));
        }
        // The four sides are handled alike; each is written only when the style sets borders and
        // that side.
        com.selnotia.model.BorderStyle b = style.getBorder();
        boolean[] sides = {style.hasTopBorder(), style.hasBottomBorder(), style.hasLeftBorder(), style.hasRightBorder()};
        int[] styles = {b.topStyle, b.bottomStyle, b.leftStyle, b.rightStyle};
        ColorRef[] colors = {b.topColor, b.bottomColor, b.leftColor, b.rightColor};
        for (int i = 0; i < 4; i++) {
            if (style.hasBorder() && sides[i]) {
                // The eight color bytes padded to ten, with the line style at byte 8 and byte 9
                // left zero.
                byte[] line = java.util.Arrays.copyOf(colorBytes(colors[i]), 10);
                line[8] = (byte) styles[i];
                count += property(props, 6 + i, line);
            }
        }
        if (style.hasHorizontal()) {
            count += property(props, 15, new byte[] {(byte) style.getHorizontal()});
        }
        if (style.hasVertical()) {
            count += property(props, 16, new byte[] {(byte) style.getVertical()});
        }
        if (style.hasWrap() && style.isWrap()) {
            count += property(props, 20, new byte[] {1});
        }
        // Bold counts when set directly or through the font style; it is written as weight 700 in
        // two little-endian bytes.
        if ((style.hasBold() || style.hasFontStyle()) && style.isBold()) {
            count += property(props, 25, new byte[] {(byte) 700, (byte) (700 >> 8)});
        }
        // Any non-zero underline is written as a single underline.
        if (style.hasUnderline() && style.getUnderline() != 0) {
            count += property(props, 26, new byte[] {1, 0});
        }
        if ((style.hasItalic() || style.hasFontStyle()) && style.isItalic()) {
            count += property(props, 28, new byte[] {1});
        }
        if (style.hasStrikeout() && style.isStrikeout()) {
            count += property(props, 29, new byte[] {1});
        }
        // A number format is written twice: by index (type 41) and by its rendered code (type 38).
        NumFormat nf = style.hasNumberFormat() ? style.getNumberFormat() : null;
        if (nf != null) {
            int index = book.indexOfFormat(nf);
            count += property(props, 41, new byte[] {(byte) index, (byte) (index >> 8)});
            CharBuffer code = new CharBuffer();
            nf.appendCode(book.getContext(), book.getContext().getFormatById(1073741825), code);
            com.selnotia.storage.ByteArrayWriter text = new com.selnotia.storage.ByteArrayWriter();
            // The code is prefixed with its length in characters, taken before writing the
            // characters.
            text.writeShort(code.length());
            text.writeChars(code.toString());
            count += property(props, 38, text.getBytes());
        }
        // Header of three shorts: two zeros and the property count.
        begin(out, 507);
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        out.writeShort((short) count);
        byte[] data = props.getBytes();
        out.writeBytes(data, 0, data.length);
        out.flushBuffer();
    }

    /**
     * Writes a property as type, total size and value, and returns 1 so callers can add to their
     * count.
     */
    private static int property(com.selnotia.storage.ByteArrayWriter props, int type, byte[] value) {
        props.writeShort(type);
        // The size includes the four header bytes: a one-byte value gives 5.
        props.writeShort(value.length + 4);
        props.writeBytes(value, 0, value.length);
        return 1;
    }

    /**
     * Returns writeColor's eight bytes by writing into a scratch buffer and copying what it holds.
     */
    private static byte[] colorBytes(ColorRef color) {
        OutputBuffer buffer = new OutputBuffer(null, null);
        writeColor(buffer, color);
        return java.util.Arrays.copyOf(buffer.buffer, buffer.bufferUsed);
    }

    // ---- shared strings ----

    private void writeStrings(OutputBuffer out) throws IOException {
        // Header: total text-cell uses, then distinct strings; cells "a", "a", "b" give 3 and 2.
        begin(out, 159);
        out.writeInt(stringCount);
        out.writeInt(strings.size());
        out.flushBuffer();
        int i = 0;
        // Keys come out in index order, matching the indices writeCell looked up.
        for (String key : strings.keySet()) {
            com.selnotia.font.FontRuns runs = stringRuns.get(i++);
            // The key's text ends at the first '\0'; a key without runs is all text.
            int end = key.indexOf('\0');
            begin(out, 19);
            // Flag byte 1 marks a string followed by font runs.
            out.writeByte((byte) (runs != null ? 1 : 0));
            out.writeUnicodeString(end < 0 ? key : key.substring(0, end));
            if (runs != null) {
                // Run count, then each run's start and font index as shorts.
                out.writeInt(runs.getCount());
                for (int k = 0; k < runs.getCount(); k++) {
                    out.writeShort((short) runs.getStart(k));
                    out.writeShort((short) (int) fontIndex.get(runs.getFont(k)));
                }
            }
            out.flushBuffer();
        }
        record(out, 160);
    }

    // ---- sheets ----

    private int sheetRelCount;
    /** writes the drawing, chart and media parts of the sheets */
    private final XmlWriter drawings;
    /** the path of the drawing part of the sheet being written, or null */
    private String drawingPart;
    /**
     * Advances for every table written across all sheets; a table without a positive index takes
     * the new value.
     */
    private int tableCount;

    /**
     * One sheet part: properties, dimension, view, format defaults, columns, rows and cells, then
     * protection, filter, merges, conditional formats, validations, links, print setup, drawings
     * and tables in that order.
     */
    private void writeSheet(OutputBuffer out, WorksheetImpl sheet, StringBuilder rels, List<SmartTable> tables) throws IOException {
        // Relationship ids restart at rId1 for each sheet.
        sheetRelCount = 0;
        record(out, 129);
        begin(out, 147);
        // 0x40 when summary rows do not come before detail, 0x80 likewise for columns, 0x100 for
        // fit to page.
        out.writeShort((short) ((sheet.rowInfos.summaryBeforeDetail ? 0 : 0x40) | (sheet.colInfos.summaryBeforeDetail ? 0 : 0x80)
            | (sheet.getPrintInfo().fitToPage ? 0x100 : 0)));
        out.writeByte((byte) 0);
        // The tab color uses the shared eight-byte color layout; a null color is written as
        // automatic.
        writeColor(out, sheet.getTabColor());
        out.writeInt(-1);
        out.writeInt(-1);
        out.writeString(sheet.getCodeName());
        out.flushBuffer();
        // An empty sheet gives lastRow -1, written below as 0.
        int lastRow = Math.min(sheet.getRowCount() - 1, LAST_ROW);
        int lastCol = 0;
        // The widest used column over all rows with cells, clipped to LAST_COL; 0 when there are
        // none.
        for (int r = 0; r <= lastRow; r++) {
            RowData row = sheet.getRow(r);
            if (row != null && row.getFirstCol() >= 0) {
                lastCol = Math.max(lastCol, Math.min(row.getLastColumn(), LAST_COL));
            }
        }
        // Dimension from row 0, column 0 to the last used row and column.
        begin(out, 148);
        out.writeInt(0);
        out.writeInt(Math.max(lastRow, 0));
        out.writeInt(0);
        out.writeInt(lastCol);
        out.flushBuffer();
        // The sheet view sits between the dimension and the format defaults.
        writeView(out, sheet);

        begin(out, 485);
        out.writeInt(sheet.getDefaultColWidth());
        // Width in units of 256 rounded: 2304 gives 9.
        out.writeShort((short) Math.round(sheet.getDefaultColWidth() / 256.0));
        out.writeShort((short) sheet.getDefaultRowHeight());
        // 1 when the row layout has its custom flag set.
        out.writeShort((short) (sheet.rowInfos.hasCustomFlag() ? 1 : 0));
        out.writeByte((byte) 0);
        out.writeByte((byte) 0);
        out.flushBuffer();

        boolean columns = false;
        // Entries starting beyond LAST_COL are not written, and the loop stops at the first one.
        for (LayoutEntry e = sheet.colInfos.first; e != null && e.getStart() <= LAST_COL; e = e.next) {
            // Hidden bit 0, outline level in bits 8-10, collapsed 0x1000.
            int flags = (e.isHidden() ? 1 : 0) | (e.outlineLevel & 0x7) << 8 | (e.collapsed ? 0x1000 : 0);
            // A column entry with default size, no flags and format 0 adds nothing and is skipped.
            if (e.isDefault() && flags == 0 && formatIndex.getOrDefault(e.getFormat(), 0) == 0) {
                continue;
            }
            // The column group opens only before the first written entry and closes only if it
            // opened.
            if (!columns) {
                record(out, 390);
                columns = true;
            }
            begin(out, 60);
            out.writeInt(e.getStart());
            // The entry's end is clipped to LAST_COL.
            out.writeInt(Math.min(e.getEnd(), LAST_COL));
            out.writeInt(e.size);
            out.writeInt(formatIndex.getOrDefault(e.getFormat(), 0));
            out.writeShort((short) flags);
            out.flushBuffer();
        }
        if (columns) {
            record(out, 391);
        }

        record(out, 145);
        // Rows past the last one with cells are still visited when a layout entry changes them: a
        // hidden row 500 on a sheet whose cells end at row 10 extends the loop to 500.
        int lastLine = lastRow;
        for (LayoutEntry e = sheet.rowInfos.first; e != null && e.getStart() <= LAST_ROW; e = e.next) {
            // Only entries that differ from the default can extend the range.
            if (!e.isDefault() || e.isHidden() || e.outlineLevel > 0) {
                lastLine = Math.max(lastLine, Math.min(e.getEnd(), LAST_ROW));
            }
        }
        for (int r = 0; r <= lastLine; r++) {
            // Rows beyond lastRow have no cell data and are written only for their layout.
            RowData row = r <= lastRow ? sheet.getRow(r) : null;
            boolean cells = row != null && row.getFirstCol() >= 0;
            LayoutEntry info = sheet.rowInfos.get(r);
            // Outline level in bits 0-2, collapsed 0x8, hidden 0x10, 0x20 when the height is not
            // automatic.
            int flags = (info.outlineLevel & 0x7) | (info.collapsed ? 0x8 : 0) | (info.isHidden() ? 0x10 : 0) | (info.autoSize ? 0 : 0x20);
            // Rows with no cells and default layout are skipped, so only rows with content or
            // changes get a record.
            if (!cells && info.isDefault() && !info.isHidden() && info.outlineLevel == 0) {
                continue;
            }
            // Cell records for a row follow its row record.
            begin(out, 0);
            out.writeInt(r);
            out.writeInt(formatIndex.getOrDefault(info.getFormat(), 0));
            out.writeShort((short) info.size);
            out.writeByte((byte) 0);
            out.writeByte((byte) flags);
            out.writeByte((byte) 0);
            // 1 with first and last column for a row with cells, 0 without.
            out.writeInt(cells ? 1 : 0);
            if (cells) {
                out.writeInt(row.getFirstCol());
                out.writeInt(Math.min(row.getLastColumn(), LAST_COL));
            }
            out.flushBuffer();
            if (cells) {
                // Cells are written in column order up to LAST_COL; empty slots are skipped.
                for (int c = row.getFirstCol(); c <= Math.min(row.getLastColumn(), LAST_COL); c++) {
                    Cell cell = row.getCell(c);
                    if (cell != null) {
                        writeCell(out, cell, r, c);
                    }
                }
            }
        }
        record(out, 146);
        if (sheet.isProtected()) {
            writeProtection(out, sheet);
        }
        // The filter block is written only when the sheet has an autofilter with a range.
        CellRange filtered = sheet.hasAutoFilter() ? sheet.getFilterModel().getRange() : null;
        if (filtered != null) {
            begin(out, 161);
            out.writeInt(filtered.getFirstRow());
            out.writeInt(filtered.getLastRow());
            out.writeInt(filtered.getFirstColumn());
            out.writeInt(filtered.getLastColumn());
            out.flushBuffer();
            // Column criteria come inside the filter block, before its closing record.
            writeFilterColumns(out, sheet.getFilterModel());
            record(out, 162);
        }

        List<CellRange> merged = new ArrayList<>();
        // The cursor is drained into a list first, so the count can be written before the ranges.
        FragmentIndex.Cursor cursor = sheet.getMergedCellsInfo();
        while (cursor.hasNext()) {
            merged.add((CellRange) cursor.next());
        }
        // Closed once all ranges are read.
        cursor.close();
        // No merged cells means no merge block.
        if (!merged.isEmpty()) {
            begin(out, 177);
            out.writeInt(merged.size());
            out.flushBuffer();
            for (CellRange m : merged) {
                begin(out, 176);
                out.writeInt(m.getFirstRow());
                out.writeInt(m.getLastRow());
                out.writeInt(m.getFirstColumn());
                out.writeInt(m.getLastColumn());
                out.flushBuffer();
            }
            record(out, 178);
        }
        // Each set writes its own block; empty sets write nothing.
        for (int i = 0; i < sheet.getFormatSetCount(); i++) {
            writeConditionalFormat(out, sheet.getFormatSet(i));
        }
        writeValidations(out, sheet);
        for (int i = 0; i < sheet.getHyperlinkCount(); i++) {
            writeHyperlink(out, sheet.getHyperlink(i), rels);
        }
        writePrintSetup(out, sheet.getPrintInfo());
        // The drawing relationship takes the next id, and the record refers to it by that id.
        if (drawingPart != null) {
            String id = "rId" + ++sheetRelCount;
            relationship(rels, id, REL + "/drawing", drawingPart);
            begin(out, 550);
            out.writeUnicodeString(id);
            out.flushBuffer();
        }
        // Notes add two relationships, VML drawing and comments part, numbered by the sheet's
        // position in the book like the parts writeComments writes.
        if (sheet.countNotes() > 0) {
            int n = book.indexOfSheet(sheet) + 1;
            String vml = "rId" + ++sheetRelCount;
            relationship(rels, vml, REL + "/vmlDrawing", "../drawings/vmlDrawing" + n + ".vml");
            // Only the VML drawing's id goes into the record; the comments part is reached through
            // the relationship alone.
            relationship(rels, "rId" + ++sheetRelCount, REL + "/comments", "../comments" + n + ".bin");
            begin(out, 551);
            out.writeUnicodeString(vml);
            out.flushBuffer();
        }
        // The sheet's table list; each table gets a relationship and a record naming it by id.
        StyleSheetLoader holder = sheet.getTableList();
        if (holder.count() > 0) {
            begin(out, 660);
            out.writeInt(holder.count());
            out.flushBuffer();
            for (int i = 0; i < holder.count(); i++) {
                SmartTable table = holder.getStyle(i);
                // The counter advances for every table, whether or not the table already has an
                // index.
                int n = ++tableCount;
                // A table keeps an index it already has; only tables without one take the
                // counter's value.
                if (table.getIndex() <= 0) {
                    table.setIndex(n);
                }
                String id = "rId" + ++sheetRelCount;
                relationship(rels, id, REL + "/table", "../tables/table" + table.getIndex() + ".bin");
                begin(out, 661);
                out.writeUnicodeString(id);
                out.flushBuffer();
                // write() writes each collected table's own part after this sheet part is closed.
                tables.add(table);
            }
            record(out, 662);
        }
        record(out, 130);
    }

    /**
     * The comments of a sheet: the comments part (authors, then each comment's author, cell and
     * text) and the VML drawing whose shapes place the comments' boxes.
     */
    private void writeComments(WorksheetImpl sheet, int n) throws IOException {
        // Authors in first-seen order; a comment refers to its author by position in this list.
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < sheet.countNotes(); i++) {
            // A note without an author counts as the empty-string author.
            String author = sheet.getNoteAt(i).getAuthor() == null ? "" : sheet.getNoteAt(i).getAuthor();
            if (!authors.contains(author)) {
                authors.add(author);
            }
        }
        // Written to the same path that writeSheet's comments relationship names.
        OutputBuffer out = open("/xl/comments" + n + ".bin", "application/vnd.ms-excel.comments", sheet);
        record(out, 628);
        record(out, 629);
        for (String author : authors) {
            begin(out, 632);
            out.writeUnicodeString(author);
            out.flushBuffer();
        }
        record(out, 630);
        record(out, 631);
        List<com.selnotia.drawing.NoteShape> notes = new ArrayList<>();
        for (int i = 0; i < sheet.countNotes(); i++) {
            com.selnotia.drawing.NoteShape note = sheet.getNoteAt(i);
            notes.add(note);
            String author = note.getAuthor() == null ? "" : note.getAuthor();
            // Each comment refers to a single cell: its row and column are both written as first
            // and last.
            begin(out, 635);
            out.writeInt(authors.indexOf(author));
            out.writeInt(note.getRow());
            out.writeInt(note.getRow());
            out.writeInt(note.getColumn());
            out.writeInt(note.getColumn());
            // Sixteen zero bytes follow the cell reference.
            out.writeBytes(new byte[16], 0, 16);
            out.flushBuffer();
            // The text record: a zero byte, then the note's content as a string.
            begin(out, 637);
            out.writeByte((byte) 0);
            out.writeUnicodeString(note.text.content.toString());
            out.flushBuffer();
            record(out, 636);
        }
        record(out, 634);
        record(out, 633);
        close(out);
        // Registers the VML content type by extension, since the VML part is opened with none.
        zip.addDefaultContentType("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
        try (OutputStream os = zip.openPart("/xl/drawings/vmlDrawing" + n + ".vml", null)) {
            // The VML shapes are built from the same notes list, in the same order as the comment
            // records.
            os.write(new XmlWriter(zip, book).vml(sheet, notes, new ArrayList<>()));
        }
    }

    /**
     * The print setup: centering, headings and grid lines, the margins, the page setup, the header
     * and footer, then the manual row and column page breaks.
     */
    private static void writePrintSetup(OutputBuffer out, com.selnotia.ss.PrintSettings p) throws IOException {
        begin(out, 477);
        // Row or column headings alone are enough to set the headings flag.
        out.writeShort((short) ((p.centerHorizontally ? 1 : 0) | (p.centerVertically ? 2 : 0)
            | (p.printRowHeaders || p.printColumnHeaders ? 4 : 0) | (p.printGridlines ? 8 : 0)));
        out.flushBuffer();
        begin(out, 476);
        // Margins in the order left, right, top, bottom, header, footer.
        for (double margin : new double[] {p.leftMargin, p.rightMargin, p.topMargin, p.bottomMargin, p.headerMargin, p.footerMargin}) {
            out.writeDouble(margin);
        }
        out.flushBuffer();
        begin(out, 478);
        out.writeInt(p.paperSize);
        out.writeInt(p.scale);
        out.writeInt(p.horizontalResolution);
        out.writeInt(p.verticalResolution);
        out.writeInt(p.copies);
        out.writeInt(p.pageStart);
        out.writeInt(p.fitWidth);
        out.writeInt(p.fitHeight);
        // Left-to-right 1, landscape 2, black and white 8, and 0x80 when page numbers are not
        // automatic.
        out.writeShort((short) ((p.leftToRight ? 1 : 0) | (p.landscape ? 2 : 0) | (p.blackAndWhite ? 8 : 0) | (p.autoPageNumbers ? 0 : 0x80)));
        // The string after the flags is written as null.
        out.writeString(null);
        out.flushBuffer();
        com.selnotia.ss.PrintSettings.HeaderFooter hf = p.getHeaderFooter();
        begin(out, 479);
        out.writeShort((short) ((hf.differentOddEven ? 1 : 0) | (hf.differentFirst ? 2 : 0)));
        // Odd header and footer, even ones, then first-page ones, in that order.
        for (String text : new String[] {p.header, p.footer, hf.evenHeader, hf.evenFooter, hf.firstHeader, hf.firstFooter}) {
            out.writeString(text);
        }
        out.flushBuffer();
        // Row breaks run across to the last column, column breaks down to the last row.
        writeBreaks(out, p.getRowBreaks(), 392, LAST_COL);
        writeBreaks(out, p.getColBreaks(), 394, LAST_ROW);
    }

    /**
     * A break block: the count twice, one record per break, then a closing record of type+1 (392
     * gives 393).
     */
    private static void writeBreaks(OutputBuffer out, com.selnotia.ss.PageBreaks breaks, int type, int max) throws IOException {
        // No breaks means no block.
        if (breaks.size() == 0) {
            return;
        }
        begin(out, type);
        out.writeInt(breaks.size());
        out.writeInt(breaks.size());
        out.flushBuffer();
        for (int i = 0; i < breaks.size(); i++) {
            begin(out, 396);
            // Each break: its position, a zero, the last index it spans, then 1 and 0.
            out.writeInt(breaks.ids[i]);
            out.writeInt(0);
            out.writeInt(max);
            out.writeInt(1);
            out.writeInt(0);
            out.flushBuffer();
        }
        record(out, type + 1);
    }

    /**
     * A conditional format: its ranges, then each rule with its type, differential format,
     * priority, operator, text and formulas, which are relative to the first cell of the first
     * range.
     */
    private void writeConditionalFormat(OutputBuffer out, ConditionalFormat set) throws IOException {
        // Sets without ranges or rules are skipped entirely.
        if (set == null || set.size() == 0 || set.ruleCount() == 0) {
            return;
        }
        begin(out, 461);
        out.writeInt(set.ruleCount());
        out.writeInt(set.pivot ? 1 : 0);
        out.writeInt(set.size());
        // Every range as first row, last row, first column, last column.
        for (int j = 0; j < set.size(); j++) {
            RowTarget r = set.getRange(j);
            out.writeInt(r.getRow1());
            out.writeInt(r.getRow2());
            out.writeInt(r.getCol1());
            out.writeInt(r.getCol2());
        }
        out.flushBuffer();
        // Both formulas are encoded relative to the top-left cell of the first range.
        RowTarget first = set.getRange(0);
        for (int k = 0; k < set.ruleCount(); k++) {
            FormatCondition rule = set.getRule(k);
            // A missing formula or formula value gives no bytes and length 0.
            byte[] f1 = rule.formula1 == null || rule.formula1.value == null ? null
                : formulaBytes(out, rule.formula1.value, first.getRow1(), first.getCol1(), 0);
            byte[] f2 = rule.formula2 == null || rule.formula2.value == null ? null
                : formulaBytes(out, rule.formula2.value, first.getRow1(), first.getCol1(), 0);
            begin(out, 463);
            out.writeInt(rule.getType());
            out.writeInt(0);
            // The rule's position in dxfs, which is also the position of its differential format
            // in the styles part.
            out.writeInt(dxfs.indexOf(rule));
            // A rule without a positive priority takes its position in the set, counted from 1.
            out.writeInt(rule.priority > 0 ? rule.priority : k + 1);
            out.writeInt(rule.getOperator());
            out.writeInt(0);
            out.writeInt(0);
            out.writeShort((short) (rule.stopIfTrue ? 0x2 : 0));
            // Both lengths are written before the text, and the formula bytes follow it in order.
            out.writeInt(f1 == null ? 0 : f1.length);
            out.writeInt(f2 == null ? 0 : f2.length);
            out.writeInt(0);
            out.writeString(rule.getText());
            for (byte[] f : new byte[][] {f1, f2}) {
                if (f != null) {
                    out.writeBytes(f, 0, f.length);
                }
            }
            out.flushBuffer();
            // Color scales, data bars and icon sets add their own nested records before the rule
            // closes.
            writeScale(out, rule);
            record(out, 464);
        }
        record(out, 462);
    }

    /**
     * The color scale, data bar or icon set of a rule: its settings, its thresholds in order, then
     * the colors of a color scale's thresholds or of a data bar.
     */
    private static void writeScale(OutputBuffer out, FormatCondition rule) throws IOException {
        // Type 3 with a scale, type 4 with a bar and type 6 with an icon set are written; other
        // rules get nothing here.
        if (rule.getType() == 3 && rule.getColorScale() != null) {
            record(out, 469);
            // All thresholds first, then all colors, in the same entry order.
            for (Object entry : rule.getColorScale().getEntries()) {
                writeThreshold(out, (Threshold) entry);
            }
            for (Object entry : rule.getColorScale().getEntries()) {
                begin(out, 564);
                // Entries that are not ColorScaleEntry get the automatic color.
                writeColor(out, entry instanceof ColorScaleEntry ? ((ColorScaleEntry) entry).getColor() : null);
                out.flushBuffer();
            }
            record(out, 470);
        } else if (rule.getType() == 4 && rule.dataBar != null) {
            DataBar bar = rule.dataBar;
            begin(out, 467);
            out.writeByte((byte) bar.getMinLength());
            out.writeByte((byte) bar.getMaxLength());
            out.writeByte((byte) (bar.isShowValue() ? 1 : 0));
            out.flushBuffer();
            writeThreshold(out, bar.getMinThreshold());
            writeThreshold(out, bar.getMaxThreshold());
            begin(out, 564);
            writeColor(out, bar.getColor());
            out.flushBuffer();
            record(out, 468);
        } else if (rule.getType() == 6 && rule.getIconSet() != null) {
            IconSet icons = rule.getIconSet();
            begin(out, 465);
            out.writeInt(icons.getIconType());
            // Show value gives 2 and reverse 4.
            out.writeShort((short) ((icons.isShowValue() ? 2 : 0) | (icons.isReverse() ? 4 : 0)));
            out.flushBuffer();
            for (Threshold t : icons.getThresholds()) {
                writeThreshold(out, t);
            }
            record(out, 466);
        }
    }

    /** A threshold: how its value is given and the value as a number; a missing one is the number 0. */
    private static void writeThreshold(OutputBuffer out, Threshold t) throws IOException {
        // A threshold value that is not a number is written as 0.
        Double value = t == null ? null : number(t.getValue());
        begin(out, 471);
        // How the value is given is written as the type's enum ordinal; a missing threshold writes
        // 0.
        out.writeInt(t == null ? 0 : t.getType().ordinal());
        out.writeDouble(value == null ? 0 : value);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(0);
        out.flushBuffer();
    }

    /**
     * Parses a trimmed number: " 42 " gives 42.0; null or non-numeric text gives null.
     */
    private static Double number(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The criteria of each filtered column: the values shown (whether blank cells are, then each
     * other value), two comparisons joined by AND or OR, or the top (bottom) items with the bound
     * that the last shown one reaches.
     */
    private static void writeFilterColumns(OutputBuffer out, AutoFilter filter) throws IOException {
        for (int i = 0; i < filter.size(); i++) {
            FilterColumn column = filter.getColumn(i);
            // Inactive columns have no criteria and get no record.
            if (!column.isActive()) {
                continue;
            }
            begin(out, 163);
            out.writeInt(column.getIndex());
            out.writeShort((short) 0);
            out.flushBuffer();
            // Top/bottom items take precedence over listed values and comparisons.
            if (column.isTop10()) {
                begin(out, 170);
                // Top 1, percent 2; then the item count and the bound the filter computes for the
                // column.
                out.writeByte((byte) ((column.isTop() ? 1 : 0) | (column.isPercent() ? 2 : 0)));
                out.writeDouble(column.getCount());
                out.writeDouble(filter.getLimit(column));
                out.flushBuffer();
            } else if (column.getValueCount() > 0) {
                // A null entry among the values stands for blank cells and sets the flag instead
                // of getting a record.
                boolean blank = false;
                for (int k = 0; k < column.getValueCount(); k++) {
                    blank |= column.getValue(k) == null;
                }
                begin(out, 165);
                out.writeInt(blank ? 1 : 0);
                out.writeInt(0);
                out.flushBuffer();
                // Only non-null values get a record of their own.
                for (int k = 0; k < column.getValueCount(); k++) {
                    if (column.getValue(k) != null) {
                        begin(out, 167);
                        out.writeUnicodeString(column.getValue(k));
                        out.flushBuffer();
                    }
                }
                record(out, 166);
            } else {
                // Custom filter: the AND flag, then exactly two comparisons, whether or not both
                // are set.
                begin(out, 172);
                out.writeInt(column.isAnd() ? 1 : 0);
                out.flushBuffer();
                for (int k = 0; k < 2; k++) {
                    writeComparison(out, column.getOperator(k), column.getOperand(k));
                }
                record(out, 173);
            }
            record(out, 164);
        }
    }

    /**
     * One comparison of a column: the kind of its operand (a number, a text, blank or non-blank
     * cells, or none), its operator, then the number or the text.
     */
    private static void writeComparison(OutputBuffer out, int operator, String operand) throws IOException {
        // The operand is written as a number when it parses, otherwise as text.
        Double value = number(operand);
        begin(out, 174);
        // A set operator with a non-numeric operand writes kind 6 and the text: ">" with "abc".
        if (operator != FilterColumn.NONE && operand != null && value == null) {
            out.writeByte((byte) 6);
            out.writeByte((byte) operator);
            out.writeShort((short) 0);
            out.writeUnicodeString(operand);
        } else {
            // Otherwise kind 0 for no operator, 4 for a numeric operand ("10" gives 10.0), 14 for
            // not-equal with no operand, 12 for any other operator with no operand.
            int kind = operator == FilterColumn.NONE ? 0 : operand != null ? 4 : operator == FilterColumn.NOT_EQUAL ? 14 : 12;
            out.writeByte((byte) kind);
            out.writeByte((byte) operator);
            out.writeDouble(value == null ? 0 : value);
        }
        out.flushBuffer();
    }

    /**
     * The data validations: for each its type, error style and operator, its ranges, its error
     * and prompt texts, then its two formulas, relative to the first cell of the sheet.
     */
    private static void writeValidations(OutputBuffer out, WorksheetImpl sheet) throws IOException {
        // A sheet without validations gets no block.
        if (sheet.getDataValidationCount() == 0) {
            return;
        }
        begin(out, 573);
        out.writeShort((short) 0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        // The header's last int is the validation count.
        out.writeInt(sheet.getDataValidationCount());
        out.flushBuffer();
        for (int i = 0; i < sheet.getDataValidationCount(); i++) {
            DataValidation dv = sheet.getDataValidation(i);
            begin(out, 64);
            // Type in bits 0-3, error style in bits 4-6, operator in bits 20-23: type 1, style 2,
            // operator 3 give 1 | 32 | 3145728 = 3145761.
            out.writeInt(dv.getValidationType() & 0xF | (dv.getErrorStyle() & 0x7) << 4 | (dv.getOperator() & 0xF) << 20);
            out.writeInt(dv.getAreaCount());
            for (int k = 0; k < dv.getAreaCount(); k++) {
                RowTarget r = dv.getArea(k);
                out.writeInt(r.getRow1());
                out.writeInt(r.getRow2());
                out.writeInt(r.getCol1());
                out.writeInt(r.getCol2());
            }
            out.writeString(dv.getErrorTitle());
            out.writeString(dv.getErrorMessage());
            out.writeString(dv.getPromptTitle());
            out.writeString(dv.getPrompt());
            // Both formulas are encoded relative to row 0, column 0, whatever ranges the
            // validation covers.
            writeFormula(out, dv.formula1, 0, 0, 0);
            writeFormula(out, dv.formula2, 0, 0, 0);
            out.flushBuffer();
        }
        record(out, 574);
    }

    /**
     * The sheet's view: what it shows, its zoom and first visible cell, its panes and the
     * selection of the active pane.
     */
    private static void writeView(OutputBuffer out, WorksheetImpl sheet) throws IOException {
        // Only the sheet's default view is written.
        com.selnotia.ss.SheetWindowView view = sheet.getDefaultView();
        record(out, 133);
        begin(out, 137);
        // Display options as bits from 0x2 (formulas) to 0x200 (default grid color).
        out.writeShort((short) ((view.isShowFormulas() ? 0x2 : 0) | (view.isShowGrid() ? 0x4 : 0)
            | (view.isShowRowHeaders() ? 0x8 : 0) | (view.isShowZeros() ? 0x10 : 0) | (view.isRightToLeft() ? 0x20 : 0)
            | (view.isSelected() ? 0x40 : 0) | (view.isShowOutline() ? 0x100 : 0) | (view.isDefaultGridColor() ? 0x200 : 0)));
        // 1 for page layout view, 2 for page break preview, 0 for normal.
        out.writeInt(view.isPageLayoutView() ? 1 : view.isPageBreakPreview() ? 2 : 0);
        out.writeInt(view.getTopRow());
        out.writeInt(view.getLeftColumn());
        // Fixed value written as it stands.
        out.writeInt(64);
        out.writeShort((short) view.getZoom());
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        // The page layout zoom is written in page layout view or when it differs from 100;
        // otherwise 0.
        out.writeShort((short) (view.isPageLayoutView() || view.getPageLayoutZoom() != 100 ? view.getPageLayoutZoom() : 0));
        out.writeInt(0);
        out.flushBuffer();
        // The pane record appears only when the view has panes.
        if (view.hasPanes()) {
            begin(out, 151);
            out.writeDouble(view.getSplitX());
            out.writeDouble(view.getSplitY());
            out.writeInt(view.getPaneTopRow());
            out.writeInt(view.getPaneLeftColumn());
            out.writeInt(view.getActivePane());
            out.writeByte((byte) ((view.isFrozen() ? 1 : 0) | (view.isFrozenNoSplit() ? 2 : 0)));
            out.flushBuffer();
        }
        // Only the active pane's selection is written, with its active cell, active range index
        // and every range.
        com.selnotia.ss.Selection selection = view.getPaneSelection(view.getActivePane());
        begin(out, 152);
        out.writeInt(view.getActivePane());
        out.writeInt(selection.getActiveRow());
        out.writeInt(selection.getActiveColumn());
        out.writeInt(selection.getActiveRangeIndex());
        out.writeInt(selection.getRangeCount());
        for (int i = 0; i < selection.getRangeCount(); i++) {
            CellRange r = selection.getRange(i);
            out.writeInt(r.getFirstRow());
            out.writeInt(r.getLastRow());
            out.writeInt(r.getFirstColumn());
            out.writeInt(r.getLastColumn());
        }
        out.flushBuffer();
        record(out, 138);
        record(out, 134);
    }

    /**
     * The password hash, the protection flag, then for each action (objects, scenarios, format
     * cells, columns and rows, insert columns, rows and hyperlinks, delete columns and rows, select
     * locked cells, sort, filter, pivot tables, select unlocked cells) 1 where it is protected; the
     * sheet keeps a bit for each action it allows, in that order.
     */
    private static void writeProtection(OutputBuffer out, WorksheetImpl sheet) throws IOException {
        // The sheet's flags mark allowed actions; the record stores their inverse.
        int allowed = sheet.getProtectionFlags();
        begin(out, 535);
        out.writeShort((short) sheet.getPasswordHash());
        out.writeInt(1);
        // Fifteen ints, one per action bit 0..14: allowed flags 0b101 write 0 for bits 0 and 2 and
        // 1 for the rest.
        for (int bit = 0; bit < 15; bit++) {
            out.writeInt((allowed & 1 << bit) != 0 ? 0 : 1);
        }
        out.flushBuffer();
    }

    /**
     * A hyperlink: its cells, then a relationship to an address outside the book (none for a
     * place in the book), the place, the tool tip and the text shown.
     */
    private void writeHyperlink(OutputBuffer out, com.selnotia.ss.links.LinkRecord link, StringBuilder rels) throws IOException {
        // The record gives the link's cells, then either a relationship id or a place in the book,
        // never both.
        CellRange r = link.getRange();
        String target = link.getTarget() == null ? "" : link.getTarget();
        String id = null;
        // Non-null for a link to an address outside the book; such links get a relationship.
        String uri = com.selnotia.ss.links.LinkRecord.packageTarget(link);
        if (uri != null) {
            id = "rId" + ++sheetRelCount;
            // Spaces in the address are written as %20.
            relationship(rels, id, REL + "/hyperlink", uri.replace(" ", "%20"));
            // Inserted before the closing "/>" of the relationship just appended, which is always
            // the last two characters of rels.
            rels.insert(rels.length() - 2, " TargetMode=\"External\"");
        }
        begin(out, 494);
        out.writeInt(r.getFirstRow());
        out.writeInt(r.getLastRow());
        out.writeInt(r.getFirstColumn());
        out.writeInt(r.getLastColumn());
        // The id is null for links inside the book.
        out.writeString(id);
        // The place is written only when there is no relationship.
        out.writeString(id == null ? target : null);
        out.writeString(link.getToolTip());
        out.writeString(link.getText());
        out.flushBuffer();
    }

    /**
     * Escapes for an XML attribute value; "&" goes first so the entities added after it are not
     * escaped again.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * A cell record: blank, number, boolean, error or shared string; a formula cell holds its last
     * value and then its tokens.
     */
    private void writeCell(OutputBuffer out, Cell cell, int row, int col) throws IOException {
        // The record type follows the cell's value kind and whether it has a formula; its data is
        // the column, the xf index, then the value.
        CellValue formula = cell.getFormula();
        int type;
        // Number 5 (formula 9), text 7 (8), boolean 4 (10), error 3 (11).
        if (cell.isNumber()) {
            type = formula != null ? 9 : 5;
        } else if (cell.isText()) {
            type = formula != null ? 8 : 7;
        } else if (cell.isBoolean()) {
            type = formula != null ? 10 : 4;
        } else if (cell.isError()) {
            type = formula != null ? 11 : 3;
        } else {
            // A blank cell is type 1; a formula with no typed value is written as a number formula
            // with value 0.
            type = formula != null ? 9 : 1;
        }
        begin(out, type);
        out.writeInt(col);
        // The row is not repeated; the cell belongs to the row record written just before.
        out.writeInt(formatIndex.getOrDefault(cell.format, 0));
        switch (type) {
            case 5:
            case 9:
                out.writeDouble(cell.isNumber() ? cell.getNumber() : 0);
                break;
            case 7:
                // Plain text refers to the shared string by the same key collect built, so fonts
                // and runs must be unchanged since collect.
                out.writeInt(strings.get(stringKey(cell)));
                break;
            case 8:
                // Formula text is written inline, since collect did not add it to the shared
                // strings.
                out.writeUnicodeString(text(cell));
                break;
            case 4:
            case 10:
                out.writeByte((byte) (cell.getBoolean() ? 1 : 0));
                break;
            case 3:
            case 11:
                // The error code is mapped to the file's code for it.
                out.writeByte((byte) com.selnotia.ss.BookLoader.fileErrorCode(cell.getErrorCode()));
                break;
            default:
                break;
        }
        if (formula != null && formula.isArrayFormula()) {
            // each cell of an array formula refers to its block; the block's formula follows its
            // first cell
            out.writeShort((short) (formula.alwaysRecalc() ? 1 : 0));
            // Token length 5: one byte 1 and the four-byte first row of the block, then a zero int
            // for no extra data.
            out.writeInt(5);
            out.writeByte((byte) 1);
            out.writeInt(formula.getFirstRow());
            out.writeInt(0);
            out.flushBuffer();
            // Only the block's top-left cell writes the block record with its range and formula.
            if (row == formula.getFirstRow() && col == formula.getFirstCol()) {
                begin(out, 426);
                out.writeInt(formula.getFirstRow());
                out.writeInt(formula.getLastRow());
                out.writeInt(formula.getFirstCol());
                out.writeInt(formula.getLastCol());
                out.writeByte((byte) (formula.alwaysRecalc() ? 1 : 0));
                // the block's own formula, without the reference to the block that heads it in the cells
                byte[] f = formulaBytes(out, formula, row, col, 8192);
                // The token length from the first four bytes, little-endian as formulaBytes wrote
                // it.
                int cce = (f[0] & 0xFF) | (f[1] & 0xFF) << 8 | (f[2] & 0xFF) << 16 | (f[3] & 0xFF) << 24;
                // Seven token bytes are dropped when the formula starts with token byte 1 and is
                // long enough: length 20 becomes 13, copied from byte 11.
                int head = cce >= 7 && f[4] == 1 ? 7 : 0;
                // The shortened length is written, then the rest of the formula data.
                out.writeInt(cce - head);
                out.writeBytes(f, 4 + head, f.length - 4 - head);
                out.flushBuffer();
            }
            return;
        }
        // A plain formula writes its recalc flag, then its encoded tokens relative to this cell.
        if (formula != null) {
            out.writeShort((short) (formula.alwaysRecalc() ? 1 : 0));
            // Encoded with the cell as base, so relative references are kept relative to it.
            writeFormula(out, formula, row, col, 8192);
        }
        out.flushBuffer();
    }
}

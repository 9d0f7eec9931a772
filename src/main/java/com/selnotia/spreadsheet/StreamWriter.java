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
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final int LAST_ROW = 1048575, LAST_COL = 16383;

    private final ZipPackage zip;
    private final Workbook book;
    private boolean indent;

    private final Map<String, Integer> strings = new LinkedHashMap<>();
    private int stringCount;
    private final List<CellFormat> formats = new ArrayList<>();
    private final Map<CellFormat, Integer> formatIndex = new IdentityHashMap<>();
    private final Map<Font2, Integer> fontIndex = new IdentityHashMap<>();
    private final List<String> fills = new ArrayList<>();
    private final List<String> borders = new ArrayList<>();
    private final Map<CellFormat, int[]> parts = new IdentityHashMap<>();

    public StreamWriter(ZipPackage zip, Workbook book) {
        this.zip = zip;
        this.book = book;
    }

    /** Whether the XML parts (relationships) are written with line breaks and indentation. */
    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public void write() throws IOException {
        collect();
        int sheets = book.getSheetCount();
        StringBuilder rels = new StringBuilder();
        for (int i = 0; i < sheets; i++) {
            relationship(rels, "rId" + (i + 1), REL + "/worksheet", "worksheets/sheet" + (i + 1) + ".bin");
        }
        relationship(rels, "rId" + (sheets + 1), REL + "/styles", "styles.bin");
        relationship(rels, "rId" + (sheets + 2), REL + "/sharedStrings", "sharedStrings.bin");
        StringBuilder root = new StringBuilder();
        relationship(root, "rId1", REL + "/officeDocument", "xl/workbook.bin");
        writeXml("/_rels/.rels", relationships(root));
        writeXml("/xl/_rels/workbook.bin.rels", relationships(rels));

        OutputBuffer out = open("/xl/workbook.bin", "application/vnd.ms-excel.sheet.binary.macroEnabled.main", null);
        writeBook(out);
        close(out);
        out = open("/xl/styles.bin", "application/vnd.ms-excel.styles", null);
        writeStyles(out);
        close(out);
        out = open("/xl/sharedStrings.bin", "application/vnd.ms-excel.sharedStrings", null);
        writeStrings(out);
        close(out);
        for (int i = 0; i < sheets; i++) {
            WorksheetImpl sheet = book.getSheetAt(i);
            out = open("/xl/worksheets/sheet" + (i + 1) + ".bin", "application/vnd.ms-excel.worksheet", sheet);
            writeSheet(out, sheet);
            close(out);
        }
    }

    // ---- tables ----

    /** Numbers the fonts, cell formats, fills, borders and shared strings the book uses. */
    private void collect() {
        // the formulas of names count their sheet ranges as used only when they start out unused
        for (int i = 0; i < book.getNameCount(); i++) {
            if (book.getNameAt(i).value instanceof com.selnotia.formula.FuncBase) {
                ((com.selnotia.formula.FuncBase) book.getNameAt(i).value).setUnusedIndexFlag();
            }
        }
        book.getCalcChain().createEncoder(book, (short) 3, false).reset();
        for (int i = 0; i < book.getFontCount(); i++) {
            fontIndex.putIfAbsent(book.getFont(i), i);
        }
        fills.add(fill(0, null, null));
        fills.add(fill(17, null, null));
        borders.add(border(new CellFormat()));
        for (int i = 0; i < book.getCellStyleCount(); i++) {
            addFormat(book.getStyleAt(i));
        }
        for (int s = 0; s < book.getSheetCount(); s++) {
            WorksheetImpl sheet = book.getSheetAt(s);
            for (int r = 0; r < sheet.getRowCount(); r++) {
                RowData row = sheet.getRow(r);
                if (row == null || row.getFirstCol() < 0) {
                    continue;
                }
                for (int c = row.getFirstCol(); c <= row.getLastColumn(); c++) {
                    Cell cell = row.getCell(c);
                    if (cell == null) {
                        continue;
                    }
                    addFormat(cell.format);
                    if (!cell.isFormula() && cell.isText()) {
                        stringCount++;
                        strings.putIfAbsent(text(cell), strings.size());
                    }
                }
            }
            for (LayoutEntry e = sheet.colInfos.first; e != null; e = e.next) {
                addFormat(e.getFormat());
            }
            for (LayoutEntry e = sheet.rowInfos.first; e != null; e = e.next) {
                addFormat(e.getFormat());
            }
        }
    }

    private int addFormat(CellFormat format) {
        if (format == null) {
            return 0;
        }
        Integer index = formatIndex.get(format);
        if (index != null) {
            return index;
        }
        int font = 0;
        if (format.font != null) {
            font = fontIndex.computeIfAbsent(format.font, f -> fontIndex.size());
        }
        int fill = indexOf(fills, format.pattern == 0 ? fill(0, null, null) : fill(format.pattern, format.foreground, format.background));
        int border = indexOf(borders, border(format));
        parts.put(format, new int[] {font, fill, border});
        formatIndex.put(format, formats.size());
        formats.add(format);
        return formats.size() - 1;
    }

    private static int indexOf(List<String> list, String key) {
        int i = list.indexOf(key);
        if (i < 0) {
            list.add(key);
            i = list.size() - 1;
        }
        return i;
    }

    private static String text(Cell cell) {
        return cell.text == null ? "" : cell.text.toString();
    }

    // A fill or border is kept as the string of its parts, so that equal ones are written once.
    private static String fill(int pattern, ColorRef fg, ColorRef bg) {
        return pattern + ":" + color(fg) + ":" + color(bg);
    }

    private static String border(CellFormat format) {
        com.selnotia.model.BorderStyle b = format.border;
        return b.topStyle + ":" + color(b.topColor) + ":" + b.bottomStyle + ":" + color(b.bottomColor) + ":"
            + b.leftStyle + ":" + color(b.leftColor) + ":" + b.rightStyle + ":" + color(b.rightColor) + ":"
            + b.diagonalStyle + ":" + color(b.diagonalColor) + ":" + (b.diagonalDown ? 1 : 0) + (b.diagonalUp ? 2 : 0);
    }

    private static String color(ColorRef c) {
        return c == null ? "-" : (c.getIndex() & 0xFF) + "/" + Integer.toHexString(c.getRgb());
    }

    // ---- parts ----

    private OutputStream part;

    private OutputBuffer open(String name, String contentType, WorksheetImpl sheet) throws IOException {
        OutputBuffer out = new OutputBuffer(book, sheet);
        part = zip.openPart(name, contentType);
        out.setOutput(part);
        return out;
    }

    private void close(OutputBuffer out) throws IOException {
        part.close();
        part = null;
    }

    private static void record(OutputBuffer out, int type) throws IOException {
        out.setPendingCount(type);
        out.flushBuffer();
    }

    private static void begin(OutputBuffer out, int type) {
        out.setPendingCount(type);
    }

    private void relationship(StringBuilder sb, String id, String type, String target) {
        if (indent) {
            sb.append("\n  ");
        }
        sb.append("<Relationship Id=\"").append(id).append("\" Type=\"").append(type)
            .append("\" Target=\"").append(target).append("\"/>");
    }

    private String relationships(StringBuilder body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + (indent ? "\n" : "")
            + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
            + body + (indent ? "\n" : "") + "</Relationships>";
    }

    private void writeXml(String name, String xml) throws IOException {
        try (OutputStream os = zip.openPart(name, null)) {
            os.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- book ----

    private void writeBook(OutputBuffer out) throws IOException {
        record(out, 131);
        com.selnotia.ss.Area view = book.getSelection();
        com.selnotia.model.Bounds bounds = view.getBounds();
        WorksheetImpl active = view.getActiveSheet();
        record(out, 135);
        begin(out, 158);
        out.writeInt(bounds.left);
        out.writeInt(bounds.top);
        out.writeInt(bounds.right - bounds.left);
        out.writeInt(bounds.bottom - bounds.top);
        out.writeInt((int) Math.round(view.getTabRatio() * 1000));
        out.writeInt(view.getFirstVisibleTab());
        out.writeInt(active == null ? 0 : Math.max(0, book.indexOfSheet(active)));
        out.writeByte((byte) ((view.isHidden() ? 0x4 : 0) | 0x38));
        out.flushBuffer();
        record(out, 136);

        record(out, 143);
        for (int i = 0; i < book.getSheetCount(); i++) {
            WorksheetImpl sheet = book.getSheetAt(i);
            begin(out, 156);
            out.writeInt(sheet.getHiddenState());
            out.writeInt(i + 1);
            out.writeUnicodeString("rId" + (i + 1));
            out.writeUnicodeString(sheet.getName());
            out.flushBuffer();
        }
        record(out, 144);
        writeExternals(out);

        for (int i = 0; i < book.getNameCount(); i++) {
            NameRecord name = book.getNameAt(i);
            if (name.value == null) {
                continue;
            }
            int flags = (name.hidden ? 1 : 0) | (name.function ? 2 : 0) | (name.command ? 4 : 0)
                | (name.macro ? 8 : 0) | (name.category & 0x1F) << 6;
            begin(out, 39);
            out.writeInt(flags);
            out.writeByte(name.shortcut);
            out.writeInt(name.sheet == null ? -1 : book.indexOfSheet(name.sheet));
            out.writeUnicodeString(name.isBuiltIn() ? "_xlnm." + name.getName() : name.getName());
            writeFormula(out, name.value, 0, 0, 0);
            out.writeUnicodeString("");
            out.flushBuffer();
        }
        record(out, 132);
    }

    /**
     * The sheet ranges that formulas refer to by index: this book as the one linked book, then each
     * range used, at its index, as the book's first and last sheet.
     */
    private void writeExternals(OutputBuffer out) throws IOException {
        com.selnotia.formula.FormulaEngine engine = book.getCalcChain();
        com.selnotia.formula.RefInfo[] ranges = new com.selnotia.formula.RefInfo[0];
        for (int i = 0; i < engine.getAreaCount(); i++) {
            com.selnotia.formula.RefInfo range = engine.getArea(i);
            if (range.isLegacyNewIndexDefined()) {
                int at = range.getLegacyNewIndex();
                if (at >= ranges.length) {
                    ranges = java.util.Arrays.copyOf(ranges, at + 1);
                }
                ranges[at] = range;
            }
        }
        if (ranges.length == 0) {
            return;
        }
        record(out, 353);
        record(out, 357);
        begin(out, 362);
        out.writeInt(ranges.length);
        for (com.selnotia.formula.RefInfo range : ranges) {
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
        com.selnotia.ss.FormulaCodec codec = out.getEncoder();
        codec.applyFormula(formula, row, col, mode, 2048);
        byte[] tokens = codec.getBuffer();
        int end = codec.getEnd();
        int size = codec.getSize();
        out.writeInt(end);
        out.writeBytes(tokens, 0, end);
        if (size > end) {
            out.writeBytes(tokens, end, size - end);
        } else {
            out.writeInt(0);
        }
    }

    // ---- styles ----

    private void writeStyles(OutputBuffer out) throws IOException {
        record(out, 278);
        com.selnotia.util.FormatTable table = book.getContext().getFormatById(1073741825);
        List<NumFormat> custom = new ArrayList<>();
        for (CellFormat f : formats) {
            NumFormat nf = f.numberFormat;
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
            nf.appendCode(book.getContext(), table, code);
            begin(out, 44);
            out.writeShort((short) book.indexOfFormat(nf));
            out.writeUnicodeString(code.toString());
            out.flushBuffer();
        }
        record(out, 616);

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

        begin(out, 603);
        out.writeInt(fills.size());
        out.flushBuffer();
        List<CellFormat> fillOwners = owners(fills, 1, 2);
        for (int i = 0; i < fills.size(); i++) {
            CellFormat f = fillOwners.get(i);
            begin(out, 45);
            out.writeInt(i == 0 ? 0 : i == 1 ? 17 : f.pattern);
            writeColor(out, f == null ? null : f.foreground);
            writeColor(out, f == null ? null : f.background);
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
        List<CellFormat> borderOwners = owners(borders, 2, 1);
        for (int i = 0; i < borders.size(); i++) {
            CellFormat f = borderOwners.get(i);
            com.selnotia.model.BorderStyle b = f == null ? new com.selnotia.model.BorderStyle() : f.border;
            begin(out, 46);
            out.writeByte((byte) ((b.diagonalDown ? 1 : 0) | (b.diagonalUp ? 2 : 0)));
            writeBorderLine(out, b.topStyle, b.topColor);
            writeBorderLine(out, b.bottomStyle, b.bottomColor);
            writeBorderLine(out, b.leftStyle, b.leftColor);
            writeBorderLine(out, b.rightStyle, b.rightColor);
            writeBorderLine(out, b.diagonalStyle, b.diagonalColor);
            out.flushBuffer();
        }
        record(out, 614);

        begin(out, 626);
        out.writeInt(1);
        out.flushBuffer();
        writeXf(out, formats.isEmpty() ? new CellFormat() : formats.get(0), 0xFFFF);
        record(out, 627);

        begin(out, 617);
        out.writeInt(formats.size());
        out.flushBuffer();
        for (CellFormat f : formats) {
            writeXf(out, f, 0);
        }
        record(out, 618);
        record(out, 279);
    }

    /** For each fill or border, in the order of the list, a cell format that has it. */
    private List<CellFormat> owners(List<String> list, int part, int first) {
        List<CellFormat> owners = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            owners.add(null);
        }
        for (CellFormat f : formats) {
            int i = parts.get(f)[part];
            if (owners.get(i) == null && i >= first) {
                owners.set(i, f);
            }
        }
        return owners;
    }

    private void writeFont(OutputBuffer out, Font2 font) {
        begin(out, 43);
        out.writeShort((short) font.height);
        out.writeShort((short) ((font.outline ? 0x2 : 0) | (font.strikeout ? 0x8 : 0) | (font.shadow ? 0x20 : 0)));
        out.writeShort((short) (font.bold ? 700 : 400));
        out.writeShort((short) ((font.italic ? 1 : 0) | (font.subscript ? 2 : 0)));
        out.writeByte((byte) (font.underline ? 1 : 0));
        out.writeByte((byte) (font.underline ? 1 : 0));
        out.writeByte((byte) font.charset);
        out.writeByte((byte) 0);
        writeColor(out, font.getColor());
        out.writeByte((byte) font.family);
        out.writeUnicodeString(font.getFontName() == null ? "" : font.getFontName());
        try {
            out.flushBuffer();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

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
        int index = color == null ? ColorRef.AUTO_FOREGROUND : color.getIndex() & 0xFF;
        boolean auto = index == ColorRef.AUTO_FOREGROUND || index == ColorRef.AUTO_BACKGROUND;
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

    private void writeXf(OutputBuffer out, CellFormat f, int parent) {
        int[] p = parts.get(f);
        int rotation = f.rotation;
        if (rotation == 91) {
            rotation = 255;
        } else if (rotation < 0) {
            rotation = 90 - rotation;
        }
        NumFormat nf = f.numberFormat;
        begin(out, 47);
        out.writeShort((short) parent);
        out.writeShort((short) (nf == null ? 0 : book.indexOfFormat(nf)));
        out.writeShort((short) (p == null ? 0 : p[0]));
        out.writeShort((short) (p == null ? 0 : p[1]));
        out.writeShort((short) (p == null ? 0 : p[2]));
        out.writeByte((byte) rotation);
        out.writeByte((byte) f.getIndent());
        out.writeByte((byte) ((f.getHorizontalAlign() & 0x7) | (f.verticalAlign & 0x7) << 3 | (f.wrapped ? 0x40 : 0)));
        out.writeByte((byte) ((f.shrinkToFit ? 1 : 0) | (f.readingOrder & 0x3) << 2 | (f.locked ? 0x10 : 0) | (f.formulaHidden ? 0x20 : 0)));
        out.writeByte((byte) 0);
        try {
            out.flushBuffer();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // ---- shared strings ----

    private void writeStrings(OutputBuffer out) throws IOException {
        begin(out, 159);
        out.writeInt(stringCount);
        out.writeInt(strings.size());
        out.flushBuffer();
        for (String s : strings.keySet()) {
            begin(out, 19);
            out.writeByte((byte) 0);
            out.writeUnicodeString(s);
            out.flushBuffer();
        }
        record(out, 160);
    }

    // ---- sheets ----

    private void writeSheet(OutputBuffer out, WorksheetImpl sheet) throws IOException {
        record(out, 129);
        int lastRow = Math.min(sheet.getRowCount() - 1, LAST_ROW);
        int lastCol = 0;
        for (int r = 0; r <= lastRow; r++) {
            RowData row = sheet.getRow(r);
            if (row != null && row.getFirstCol() >= 0) {
                lastCol = Math.max(lastCol, Math.min(row.getLastColumn(), LAST_COL));
            }
        }
        begin(out, 148);
        out.writeInt(0);
        out.writeInt(Math.max(lastRow, 0));
        out.writeInt(0);
        out.writeInt(lastCol);
        out.flushBuffer();

        boolean columns = false;
        for (LayoutEntry e = sheet.colInfos.first; e != null && e.getStart() <= LAST_COL; e = e.next) {
            int flags = (e.isHidden() ? 1 : 0) | (e.outlineLevel & 0x7) << 8 | (e.collapsed ? 0x1000 : 0);
            if (e.isDefault() && flags == 0 && formatIndex.getOrDefault(e.getFormat(), 0) == 0) {
                continue;
            }
            if (!columns) {
                record(out, 390);
                columns = true;
            }
            begin(out, 60);
            out.writeInt(e.getStart());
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
        for (int r = 0; r <= lastRow; r++) {
            RowData row = sheet.getRow(r);
            boolean cells = row != null && row.getFirstCol() >= 0;
            LayoutEntry info = sheet.rowInfos.get(r);
            int flags = (info.outlineLevel & 0x7) | (info.isHidden() ? 0x8 : 0) | (info.autoSize ? 0 : 0x10);
            if (!cells && info.isDefault() && !info.isHidden() && info.outlineLevel == 0) {
                continue;
            }
            begin(out, 0);
            out.writeInt(r);
            out.writeInt(formatIndex.getOrDefault(info.getFormat(), 0));
            out.writeShort((short) info.size);
            out.writeByte((byte) 0);
            out.writeByte((byte) flags);
            out.writeByte((byte) 0);
            out.writeInt(cells ? 1 : 0);
            if (cells) {
                out.writeInt(row.getFirstCol());
                out.writeInt(Math.min(row.getLastColumn(), LAST_COL));
            }
            out.flushBuffer();
            if (cells) {
                for (int c = row.getFirstCol(); c <= Math.min(row.getLastColumn(), LAST_COL); c++) {
                    Cell cell = row.getCell(c);
                    if (cell != null) {
                        writeCell(out, cell, r, c);
                    }
                }
            }
        }
        record(out, 146);

        List<CellRange> merged = new ArrayList<>();
        FragmentIndex.Cursor cursor = sheet.getMergedCellsInfo();
        while (cursor.hasNext()) {
            merged.add((CellRange) cursor.next());
        }
        cursor.close();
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
        record(out, 130);
    }

    /**
     * A cell record: blank, number, boolean, error or shared string; a formula cell holds its last
     * value and then its tokens.
     */
    private void writeCell(OutputBuffer out, Cell cell, int row, int col) throws IOException {
        CellValue formula = cell.getFormula();
        int type;
        if (cell.isNumber()) {
            type = formula != null ? 9 : 5;
        } else if (cell.isText()) {
            type = formula != null ? 8 : 7;
        } else if (cell.isBoolean()) {
            type = formula != null ? 10 : 4;
        } else if (cell.isError()) {
            type = formula != null ? 11 : 3;
        } else {
            type = formula != null ? 9 : 1;
        }
        begin(out, type);
        out.writeInt(col);
        out.writeInt(formatIndex.getOrDefault(cell.format, 0));
        switch (type) {
            case 5:
            case 9:
                out.writeDouble(cell.isNumber() ? cell.getNumber() : 0);
                break;
            case 7:
                out.writeInt(strings.get(text(cell)));
                break;
            case 8:
                out.writeUnicodeString(text(cell));
                break;
            case 4:
            case 10:
                out.writeByte((byte) (cell.getBoolean() ? 1 : 0));
                break;
            case 3:
            case 11:
                out.writeByte((byte) com.selnotia.ss.BookLoader.fileErrorCode(cell.getErrorCode()));
                break;
            default:
                break;
        }
        if (formula != null) {
            out.writeShort((short) (formula.alwaysRecalc() ? 1 : 0));
            writeFormula(out, formula, row, col, 8192);
        }
        out.flushBuffer();
    }
}

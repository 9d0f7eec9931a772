package com.selnotia.spreadsheet;

import com.selnotia.WorkBook;
import com.selnotia.util.InvalidArgumentException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Binary workbooks (xlsb) built record by record and read through WorkBook.readXLSB. */
class WorkbookReaderTest {

    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /** Records: type and size as 7-bit variable-length integers, then little-endian data. */
    private static final class Part {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private void varint(int v) {
            do {
                out.write(v >>> 7 != 0 ? v & 0x7F | 0x80 : v & 0x7F);
                v >>>= 7;
            } while(v != 0);
        }

        /** data: each int is one byte, or -1 before a string */
        Part add(int type, Object... data) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for(Object o : data) {
                if(o instanceof String) {
                    String t = (String) o;
                    for(int n : new int[] {t.length(), 0, 0, 0}) b.write(n);
                    for(char c : t.toCharArray()) { b.write(c); b.write(0); }
                } else {
                    b.write((Integer) o);
                }
            }
            varint(type);
            varint(b.size());
            out.write(b.toByteArray(), 0, b.size());
            return this;
        }
    }

    @Test
    void aNameFormulaOfAnExternalLinkLeavesTheRestOfTheBookPartToBeRead() throws Exception {
        Part book = new Part().add(131)
            .add(156, 0, 0, 0, 0, 1, 0, 0, 0, "rId1", "Data")
            .add(144)
            .add(353)
            .add(355, "rId2")
            .add(362, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
            .add(354)
            // calculation settings: 50 iterations, iteration on
            .add(157, 0, 0, 0, 0, 1, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xF0, 0x3F, 1, 0, 0, 0, 0x4, 0)
            .add(132);
        // the linked book other.xlsb, its sheet Rates, its name Rate and a name formula Rates!A1:B10 (PtgArea3d) with no extra data
        Part link = new Part().add(360, 0, 0, "rId1", "").add(359, 1, 0, 0, 0, "Rates").add(577, "Rate")
            .add(585, 15, 0, 0, 0, 0x3B, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0).add(587);
        Part sheet = new Part().add(129).add(145).add(146).add(130);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/_rels/workbook.bin.rels"));
            zip.write(("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId1\" Type=\"" + REL + "/worksheet\" Target=\"worksheets/sheet1.bin\"/>"
                + "<Relationship Id=\"rId2\" Type=\"" + REL + "/externalLink\" Target=\"externalLinks/externalLink1.bin\"/>"
                + "</Relationships>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/externalLinks/_rels/externalLink1.bin.rels"));
            zip.write(("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId1\" Type=\"" + REL + "/externalLinkPath\" Target=\"other.xlsb\" TargetMode=\"External\"/>"
                + "</Relationships>").getBytes(StandardCharsets.UTF_8));
            Object[][] bin = {{"xl/workbook.bin", book}, {"xl/worksheets/sheet1.bin", sheet}, {"xl/externalLinks/externalLink1.bin", link}};
            for(Object[] part : bin) {
                zip.putNextEntry(new ZipEntry((String) part[0]));
                zip.write(((Part) part[1]).out.toByteArray());
            }
        }
        WorkBook back = new WorkBook();
        back.readXLSB(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("Data", back.getSheetName(0));
        assertTrue(back.isIterationEnabled());
        assertEquals(50, back.getIterationMax());
    }

    /** A book part naming one sheet, Data, whose part is rId1. */
    private static Part book() {
        return new Part().add(131).add(156, 0, 0, 0, 0, 1, 0, 0, 0, "rId1", "Data").add(144).add(132);
    }

    /** Reads through WorkBook a package of the book part, its one sheet part and a style part if given. */
    private static WorkBook read(Part book, Part sheet, Part... styles) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/_rels/workbook.bin.rels"));
            zip.write(("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"rId1\" Type=\"" + REL + "/worksheet\" Target=\"worksheets/sheet1.bin\"/>"
                + "</Relationships>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xl/workbook.bin"));
            zip.write(book.out.toByteArray());
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.bin"));
            zip.write(sheet.out.toByteArray());
            for(Part part : styles) {
                zip.putNextEntry(new ZipEntry("xl/styles.bin"));
                zip.write(part.out.toByteArray());
            }
        }
        WorkBook back = new WorkBook();
        back.readXLSB(new ByteArrayInputStream(bytes.toByteArray()));
        return back;
    }

    @Test
    void aThemeColorReadsAsItsThemeSlot() throws Exception {
        // sheet properties whose tab color is of theme type (3 in bits 1..7) at theme index 4, accent 1
        Part sheet = new Part().add(129).add(147, 0xC0, 0, 0, 3 << 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "Sheet1")
            .add(145).add(146).add(130);
        WorkBook back = read(book(), sheet);
        assertEquals(new StyleFormatter().getColor(4).getRGB() & 0xFFFFFF, back.getSheetTabColor() & 0xFFFFFF);
    }

    @Test
    void aBookPartThatCannotBeReadFailsTheRead() throws Exception {
        Part sheet = new Part().add(129).add(145).add(146).add(130);
        // no list of sheets, and a sheet whose relationship the book lacks
        assertThrows(InvalidArgumentException.class, () -> read(new Part().add(131).add(132), sheet));
        assertThrows(InvalidArgumentException.class,
            () -> read(new Part().add(131).add(156, 0, 0, 0, 0, 1, 0, 0, 0, "rId7", "Data").add(144).add(132), sheet));
    }

    /** A style part of two fonts and two cell formats, the second with font 1. */
    private static Part styles() {
        // 10 points, regular, underlined (byte 8), family 2 (byte 9), an automatic color, no font scheme (byte 20), Arial
        Object[] font = {200, 0, 0, 0, 0x90, 1, 0, 0, 1, 2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, "Arial"};
        Object[] xf = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return new Part().add(278).add(611, 2, 0, 0, 0).add(43, font).add(43, font).add(612)
            .add(617, 2, 0, 0, 0).add(47, xf).add(47, xf).add(618).add(279);
    }

    @Test
    void aSheetWithoutACodeNameKeepsItsCells() throws Exception {
        // sheet properties with an empty code name, then a row holding the text "x" in A1
        Part sheet = new Part().add(129).add(147, 0xC0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "")
            .add(145).add(0, 0, 0, 0, 0, 0, 0, 0, 0, 0x2C, 1, 0, 0, 0, 0, 0, 0, 0).add(6, 0, 0, 0, 0, 0, 0, 0, 0, "x")
            .add(146).add(130);
        assertEquals("x", read(book(), sheet, styles()).getText(0, 0));
    }

    /** The bytes of the named part of a written package, or null. */
    private static byte[] part(ByteArrayOutputStream file, String name) throws Exception {
        byte[] part = null;
        try(java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(file.toByteArray()))) {
            for(ZipEntry e; (e = zip.getNextEntry()) != null;) {
                if(e.getName().equals(name)) part = zip.readAllBytes();
            }
        }
        return part;
    }

    /** The data of each record of the type in the part of the xlsb package that a book writes. */
    private static java.util.List<byte[]> written(WorkBook book, String name, int type) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        book.writeXLSB(file);
        byte[] part = part(file, name);
        java.util.List<byte[]> records = new java.util.ArrayList<>();
        for(int at = 0; at < part.length;) {
            int[] typeAndSize = new int[2];
            for(int k = 0; k < 2; k++) {
                for(int shift = 0; ; shift += 7) {
                    typeAndSize[k] |= (part[at] & 0x7F) << shift;
                    if((part[at++] & 0x80) == 0) break;
                }
            }
            if(typeAndSize[0] == type) records.add(java.util.Arrays.copyOfRange(part, at, at + typeAndSize[1]));
            at += typeAndSize[1];
        }
        return records;
    }

    @Test
    void aFontKeepsItsUnderlineFamilyAndSchemeInTheirOwnFields() throws Exception {
        // A1 holds "x" in the cell format with font 1
        Part sheet = new Part().add(129).add(145).add(0, 0, 0, 0, 0, 0, 0, 0, 0, 0x2C, 1, 0, 0, 0, 0, 0, 0, 0)
            .add(6, 0, 0, 0, 0, 1, 0, 0, 0, "x").add(146).add(130);
        WorkBook book = read(book(), sheet, styles());
        for(int pass = 0; pass < 2; pass++) {
            assertEquals(com.selnotia.RangeStyle.UnderlineSingle, book.getRangeStyle(0, 0, 0, 0).getFontUnderline());
            boolean written = false;
            for(byte[] f : written(book, "xl/styles.bin", 43)) {
                if(f[8] == 1) {
                    written = true;
                    assertEquals(2, f[9]);
                    assertEquals(0, f[20]);
                }
            }
            assertTrue(written);
            ByteArrayOutputStream again = new ByteArrayOutputStream();
            book.writeXLSB(again);
            book = new WorkBook();
            book.readXLSB(new ByteArrayInputStream(again.toByteArray()));
        }
    }

    @Test
    void paneFlagsReadAndWriteFrozenAndNoSplitInTheirOwnBits() throws Exception {
        // a pane record: two rows split off, the bottom pane from row 2 active, then the flags byte
        Object[] pane = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x40, 2, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0};
        // a plain split (no flag) is not frozen
        WorkBook split = read(book(), new Part().add(129).add(151, pane).add(145).add(146).add(130));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        split.writeXLSX(xlsx);
        assertFalse(new String(part(xlsx, "xl/worksheets/sheet1.xml"), StandardCharsets.UTF_8).contains("frozen"));
        // frozen (bit 0) without a split to return to (bit 1) is written back with both bits
        pane[28] = 3;
        WorkBook frozen = read(book(), new Part().add(129).add(151, pane).add(145).add(146).add(130));
        assertEquals(3, written(frozen, "xl/worksheets/sheet1.bin", 151).get(0)[28]);
    }
}

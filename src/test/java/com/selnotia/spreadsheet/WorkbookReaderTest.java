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
}

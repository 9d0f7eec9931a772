/*
 * Builds an xlsb package by hand and reads it back to check how the pivot tables in it are loaded.
 * A plain book is first written through StreamWriter and its zip entries are gathered into a map.
 * Records that list a cache are then appended to the workbook part, and relationship parts are
 * extended to reach a cache definition, cache records and a table part. The package is zipped
 * again and read into a fresh book with StyleReader. The tests vary the cache id, the page item
 * and the row field to cover a normal table, a page filter, an unlisted cache and a field the
 * table lacks.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnotia.spreadsheet.StreamWriter;
import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.ZipPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Pivot tables of a binary workbook (xlsb) read with the book: the table part of a sheet read
 * record by record into a table over the cache that the book lists.
 */
class PivotStreamReaderTest {
    /**
     * Prefix that addRelationship joins with a type name, separated by a slash, to form each
     * relationship's Type attribute.
     */
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /**
     * Both the book that is written and the book that is read are made here, so the two start from
     * the same state.
     */
    private static Workbook newBook() {
        Workbook wb = new Workbook(new com.selnotia.util.Workbook());
        wb.reset(true);
        return wb;
    }

    /**
     * A table over cache 1 (Region with East and West, Sales): Region on rows or, with a page
     * item, on the page axis filtering by it; Sales summed as "Total Sales" at E3.
     */
    private static byte[] table(int cacheId, int pageItem, int rowField) {
        // Records is PivotTableReaderTest's record builder; its out stream collects the bytes that
        // begin, i, b, s, text, end and record emit.
        PivotTableReaderTest.Records r = new PivotTableReaderTest.Records();
        // options: row and column grand totals, no error or missing caption
        r.begin(280).i(0).i(0x2000 | 0x4000).i(0x40 | 0x80).b(0).b(0).b(0).b(0).i(0).i(0).i(0).i(cacheId);
        r.text("Sales");
        r.end();
        r.begin(287).i(2).end();
        r.begin(285).i(pageItem < 0 ? 1 : 4).i(0).i(1).i(0x1 | 0x2).end();
        r.begin(282).s(0).s(0).i(1).end();
        r.begin(282).s(0).s(0).i(0).end();
        r.begin(282).s(1).s(0).i(-1).end();
        r.record(286);
        r.begin(285).i(8).i(0).i(0).i(0).end();
        r.record(286);
        r.record(288);
        // With no page item, Region is placed by a record naming rowField, so a rowField of 5
        // names a field the table lacks. Otherwise Region goes into a page record that carries the
        // part's item index pageItem.
        if (pageItem < 0) {
            r.begin(309).i(1).i(rowField).end();
        } else {
            r.begin(291).i(1).end();
            r.begin(289).i(0).i(pageItem).i(-1).b(0).end();
            r.record(292);
        }
        r.begin(295).i(1).end();
        r.begin(293).i(1).i(0).i(0).i(-1).i(0x100100).i(0).b(1);
        r.text("Total Sales");
        r.end();
        r.record(296);
        // The tests read this table's destination back as row 2, column 4.
        r.begin(314).i(2).i(5).i(4).i(5).i(0).i(1).i(1).i(0).i(0).end();
        return r.out.toByteArray();
    }

    /** the book written as xlsb with its cache and a table on its sheet added to the package */
    private static Workbook load(int cacheId, int pageItem, int rowField) throws Exception {
        Workbook wb = newBook();
        wb.getSheetAt(0).setText(0, 0, "Region");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        // Writing a real book first gives the package every part a readable book needs; only the
        // pivot parts are added afterwards.
        new StreamWriter(zip, wb).write();
        zip.flush();

        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        // Entries are kept by name in a LinkedHashMap, so the rezipped package keeps the original
        // order, with the new parts last.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;)
                parts.put(e.getName(), in.readAllBytes());
        }
        // These records are appended to the workbook part and list cache 1 under relationship id
        // rIdP. The workbook relationship added below resolves rIdP to the cache definition.
        PivotTableReaderTest.Records ids = new PivotTableReaderTest.Records();
        ids.record(384);
        ids.begin(386).i(1).text("rIdP").end();
        ids.record(385);
        ByteArrayOutputStream book = new ByteArrayOutputStream();
        book.write(parts.get("xl/workbook.bin"));
        book.write(ids.out.toByteArray());
        parts.put("xl/workbook.bin", book.toByteArray());
        addRelationship(parts, "xl/_rels/workbook.bin.rels", "rIdP", "pivotCacheDefinition", "pivotCache/pivotCacheDefinition1.bin");
        // The sheet's relationship to the table part is what leads the reader from sheet 1 to its
        // table.
        addRelationship(parts, "xl/worksheets/_rels/sheet1.bin.rels", "rIdT", "pivotTable", "../pivotTables/pivotTable1.bin");
        addRelationship(parts, "xl/pivotCache/_rels/pivotCacheDefinition1.bin.rels", "rId1", "pivotCacheRecords", "pivotCacheRecords1.bin");
        // The cache definition and records come from PivotTableReaderTest with argument 3. Read
        // back, they give Region with East and West, whose sums are 2 and 7.
        parts.put("xl/pivotCache/pivotCacheDefinition1.bin", PivotTableReaderTest.definition(3));
        parts.put("xl/pivotCache/pivotCacheRecords1.bin", PivotTableReaderTest.records(3));
        parts.put("xl/pivotTables/pivotTable1.bin", table(cacheId, pageItem, rowField));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (ZipOutputStream zout = new ZipOutputStream(file)) {
            for (Map.Entry<String, byte[]> p : parts.entrySet()) {
                zout.putNextEntry(new ZipEntry(p.getKey()));
                zout.write(p.getValue());
                zout.closeEntry();
            }
        }
        Workbook read = newBook();
        ZipPackage in = new ZipPackage(new ByteArrayInputStream(file.toByteArray()));
        // The third argument is 1 for these xlsb packages, where the xlsx round trips elsewhere
        // pass 0.
        StyleReader.create(in, read, 1).read();
        in.close();
        return read;
    }

    /**
     * Adds one Relationship element to a relationships part, creating an empty part when none
     * exists by that name. It splices the element in front of the literal closing tag, so an
     * existing part must end with that exact tag. An id already present is not checked for, so a
     * duplicate is written as given.
     */
    private static void addRelationship(Map<String, byte[]> parts, String name, String id, String type, String target) {
        byte[] old = parts.get(name);
        String xml = old != null ? new String(old, StandardCharsets.UTF_8)
                : "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"></Relationships>";
        xml = xml.replace("</Relationships>", "<Relationship Id=\"" + id + "\" Type=\"" + REL + "/" + type + "\" Target=\""
                + target + "\"/></Relationships>");
        parts.put(name, xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aTablePartOfTheSheetIsReadIntoATableThatLaysOutItsTotals() throws Exception {
        // Cache 1, no page item, and Region on rows as field 0.
        WorksheetImpl sheet = load(1, -1, 0).getSheetAt(0);
        assertEquals(1, sheet.getPivotRangeCount());
        assertEquals("Sales", sheet.getPivotTable(0).getName().toString());
        FieldSet fs = sheet.getPivotRange(0);
        // Row 2 and column 4, counted from zero, are E3, where the data caption lands.
        assertEquals(2, fs.getDestinationRow());
        assertEquals(4, fs.getDestinationColumn());
        assertEquals(ItemSet.ORDER_ASCENDING, fs.getAxisField(0).getOrder());
        assertEquals(FieldSet.SUM, fs.getDataFieldFunction(0));

        sheet.getPivotTable(0).update();
        // The cells are checked after update lays the read table out from its cache.
        assertEquals("Total Sales", sheet.getText(2, 4));
        assertEquals("East", sheet.getText(4, 4));
        // East sums to 2 and West to 7 in the cache records, so the grand total on row 6 is 9.
        assertEquals(2, sheet.getNumber(4, 5));
        assertEquals("West", sheet.getText(5, 4));
        assertEquals(7, sheet.getNumber(5, 5));
        assertEquals("Grand Total", sheet.getText(6, 4));
        assertEquals(9, sheet.getNumber(6, 5));
    }

    @Test
    void aPageFieldFiltersByTheItemThePartSelects() throws Exception {
        // A pageItem of 0 puts Region on the page axis, filtered to the part's item 0.
        WorksheetImpl sheet = load(1, 0, 0).getSheetAt(0);
        FieldSet fs = sheet.getPivotRange(0);
        // the part's item 0 stands for the cache's second item
        assertEquals("West", fs.getAxisField(0).getPageItem());
        assertEquals(ItemSet.PAGE, fs.getAxisField(0).getAxis());
        sheet.getPivotTable(0).update();
        // The page field takes row 0, with its caption in column 4 and the chosen item in column
        // 5. The body then shows only West, whose sum of 7 lands on row 4.
        assertEquals("Region", sheet.getText(0, 4));
        assertEquals("West", sheet.getText(0, 5));
        assertEquals(7, sheet.getNumber(4, 5));
    }

    @Test
    void aTableOverACacheTheBookDoesNotListIsLeftOut() throws Exception {
        // Cache 9 is not among the caches the workbook part lists, so no table is attached to the
        // sheet.
        WorksheetImpl sheet = load(9, -1, 0).getSheetAt(0);
        assertEquals(0, sheet.getPivotRangeCount());
    }

    @Test
    void aTablePartNamingAFieldTheTableDoesNotHaveIsDroppedWithTheSheetKept() throws Exception {
        // the part is refused as an invalid file; the book reports it and keeps the sheet read so far
        WorksheetImpl sheet = load(1, -1, 5).getSheetAt(0);
        assertEquals(0, sheet.getPivotRangeCount());
        // The cell written before the package was built is still there, so the rest of the sheet's
        // read survives the refused part.
        assertEquals("Region", sheet.getText(0, 0));
    }
}

/*
 * Builds a pivot cache definition as an XML string and packs a records part into an in-memory zip.
 * Both are read through PivotCacheReader with a relationship rId1 that leads from the definition
 * to the records entry. Two readers serve as the context, XlsxWorkbookReader and the streaming
 * StaxStyleParser. The tests check fields, shared items and per-record values. Other tests change
 * one piece of the XML so the read must throw InvalidArgumentException, and the last adds a
 * grouped third field whose mapping must survive a clone.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.spreadsheet.StaxStyleParser;
import com.selnotia.spreadsheet.XlsxWorkbookReader;
import com.selnotia.ss.Workbook;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Reading a pivot cache definition and its records part from an XLSX package.
 */
public class PivotCacheReaderTest {
    /**
     * Both namespaces are declared on each root, which lets the r:id attribute resolve.
     */
    private static final String NS = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
            + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";

    /**
     * refreshedBy is left out when null, and recordCount is checked against the records part.
     * Region carries two shared strings, East and West. Sales has no items, only numeric range
     * attributes, so its record values must be inline.
     */
    private static String definition(String refreshedBy, int recordCount) {
        return "<pivotCacheDefinition " + NS + " r:id=\"rId1\"" + (refreshedBy != null ? " refreshedBy=\"" + refreshedBy + "\"" : "")
                + " refreshedDate=\"45000.5\" createdVersion=\"6\" refreshedVersion=\"6\" minRefreshableVersion=\"3\" recordCount=\""
                + recordCount + "\"><cacheFields count=\"2\">"
                + "<cacheField name=\"Region\" numFmtId=\"0\"><sharedItems count=\"2\"><s v=\"East\"/><s v=\"West\"/></sharedItems></cacheField>"
                + "<cacheField name=\"Sales\" numFmtId=\"0\"><sharedItems containsSemiMixedTypes=\"0\" containsString=\"0\""
                + " containsNumber=\"1\" minValue=\"1\" maxValue=\"7\"/></cacheField></cacheFields></pivotCacheDefinition>";
    }

    /**
     * Three records in which x indexes Region's shared items (0 East, 1 West) and n carries Sales
     * inline, giving East 1, West 7 and East 1.
     */
    private static final String RECORDS = "<pivotCacheRecords " + NS + " count=\"3\">"
            + "<r><x v=\"0\"/><n v=\"1\"/></r><r><x v=\"1\"/><n v=\"7\"/></r><r><x v=\"0\"/><n v=\"1\"/></r></pivotCacheRecords>";

    private static ZipPackage pack(String records) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Zips the records text as the single entry xl/pivotCache/pivotCacheRecords1.xml and
        // reopens the bytes as a ZipPackage.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("xl/pivotCache/pivotCacheRecords1.xml"));
            zip.write(records.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new ZipPackage(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static RelationshipSet rels() {
        RelationshipSet rels = new RelationshipSet();
        // One relationship of the pivotCacheRecords type targets pivotCacheRecords1.xml. Its id
        // rId1 is the same one named by the definition's r:id and by the last argument to
        // readPivotCache.
        rels.put("rId1", new Relationship("pivotCacheRecords1.xml",
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords", "rId1", false));
        return rels;
    }

    private static Element parse(String xml) throws Exception {
        return XmlUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static String text(Value v) {
        // Numbers are printed with String.valueOf, so 7 reads as 7.0.
        return v.isNumber() ? String.valueOf(v.numberValue()) : v.stringValue();
    }

    private static SheetModel read(StyleReader context, Workbook book, String definition, String records) throws Exception {
        // The cache starts as a new PivotManager's default model, and the tests work with the
        // model that readPivotCache returns.
        SheetModel cache = new PivotManager(book).getDefaultModel();
        ZipPackage zip = pack(records);
        return new PivotCacheReader(context, book).readPivotCache(cache, parse(definition), rels(), zip, "rId1");
    }

    @Test
    public void readsSharedItemsAndRecordsOfEachField() throws Exception {
        Workbook book = new Workbook();
        SheetModel cache = read(new XlsxWorkbookReader(pack(RECORDS), book), book, definition("me", 3), RECORDS);
        assertNotNull(cache);
        assertEquals(2, cache.getCellCount());
        assertEquals(3, cache.getRevision());
        PivotField2 region = cache.getCell(0);
        // Region has two shared items, but getCachedItem walks the three records and resolves
        // their x indices to East, West and East.
        assertEquals(2, region.getItemCount());
        assertEquals("East West East", text(region.getCachedItem(0)) + " " + text(region.getCachedItem(1)) + " "
                + text(region.getCachedItem(2)));
        PivotField2 sales = cache.getCell(1);
        // inline values stay in the records and do not become shared items
        assertEquals(0, sales.getItemCount());
        // The second record's Sales value is 7.
        assertEquals(7.0, sales.getCachedItem(1).numberValue(), 0);
    }

    @Test
    public void streamedRecordsSkipElementsNestedInAValue() throws Exception {
        Workbook book = new Workbook();
        // the x inside n is a member property index of the value, not a value of the record
        String records = RECORDS.replace("<n v=\"7\"/>", "<n v=\"7\"><x v=\"0\"/></n>");
        // The streaming parser must step over the nested x so each record keeps two values. Record
        // 1 still reads West, and record 2's Sales stays 1.
        SheetModel cache = read(new StaxStyleParser(pack(records), book), book, definition("me", 3), records);
        assertEquals("West", cache.getCell(0).getCachedItem(1).stringValue());
        assertEquals(1.0, cache.getCell(1).getCachedItem(2).numberValue(), 0);
    }

    @Test
    public void definitionWithoutRefreshedByIsInvalid() throws Exception {
        Workbook book = new Workbook();
        // Without refreshedBy the definition is rejected.
        assertThrows(InvalidArgumentException.class,
                () -> read(new XlsxWorkbookReader(pack(RECORDS), book), book, definition(null, 3), RECORDS));
    }

    @Test
    public void recordCountMustMatchTheDefinition() throws Exception {
        Workbook book = new Workbook();
        // The definition claims 4 records while the part holds 3.
        assertThrows(InvalidArgumentException.class,
                () -> read(new XlsxWorkbookReader(pack(RECORDS), book), book, definition("me", 4), RECORDS));
    }

    @Test
    public void calculatedItemReferenceMustHoldItsCountOfItems() throws Exception {
        Workbook book = new Workbook();
        // The reference declares count 2 but lists only one x element.
        String definition = definition("me", 3).replace("</cacheFields>", "</cacheFields><calculatedItems count=\"1\">"
                + "<calculatedItem formula=\"Region[East]*2\"><pivotArea cacheIndex=\"1\" outline=\"0\" fieldPosition=\"0\">"
                + "<references count=\"1\"><reference field=\"0\" count=\"2\"><x v=\"0\"/></reference></references>"
                + "</pivotArea></calculatedItem></calculatedItems>");
        assertThrows(InvalidArgumentException.class,
                () -> read(new XlsxWorkbookReader(pack(RECORDS), book), book, definition, RECORDS));
    }

    @Test
    public void itemIndexOutsideTheSharedItemsIsInvalid() throws Exception {
        Workbook book = new Workbook();
        // Index 2 points past Region's two shared items, 0 and 1.
        String records = RECORDS.replace("<x v=\"1\"/>", "<x v=\"2\"/>");
        assertThrows(InvalidArgumentException.class,
                () -> read(new XlsxWorkbookReader(pack(records), book), book, definition("me", 3), records));
    }

    @Test
    public void textGroupFilesEachRecordUnderTheGroupOfItsItemAndKeepsItInACopy() throws Exception {
        Workbook book = new Workbook();
        // Side is not a database field and groups field 0 through discretePr, which lists one
        // group index per base item. East, item 0, goes to group 1 (EastSide), and West, item 1,
        // goes to group 0 (WestSide).
        String definition = definition("me", 3).replace("<cacheFields count=\"2\">", "<cacheFields count=\"3\">")
                .replace("</cacheFields>", "<cacheField name=\"Side\" numFmtId=\"0\" databaseField=\"0\"><fieldGroup base=\"0\">"
                        + "<discretePr count=\"2\"><x v=\"1\"/><x v=\"0\"/></discretePr><groupItems count=\"2\">"
                        + "<s v=\"WestSide\"/><s v=\"EastSide\"/></groupItems></fieldGroup></cacheField></cacheFields>");
        SheetModel cache = read(new XlsxWorkbookReader(pack(RECORDS), book), book, definition, RECORDS);
        PivotField2 side = cache.getCell(2);
        // The records East, West and East therefore read EastSide, WestSide and EastSide.
        assertEquals("EastSide WestSide EastSide", text(side.getVisibleItem(0)) + " " + text(side.getVisibleItem(1)) + " "
                + text(side.getVisibleItem(2)));
        com.selnotia.util.CopyContext ctx = com.selnotia.util.CopyContext.begin();
        // The clone is taken inside a CopyContext. It keeps the TextGroup mapping {1, 0} and still
        // labels the West record WestSide.
        SheetModel copy = (SheetModel) cache.clone(ctx);
        ctx.end();
        PivotField2 copied = copy.getCell(2);
        assertArrayEquals(new int[] { 1, 0 }, ((TextGroup) copied.getGroup()).getMapping());
        assertEquals("WestSide", text(copied.getVisibleItem(1)));
    }
}

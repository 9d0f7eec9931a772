/*
 * Builds a binary pivot cache definition and its records part in memory, zips both under
 * xl/pivotCache, and reads them back through PivotTableReader. Records writes each record as a
 * variable-length type, a variable-length size and then the payload. definition and records use it
 * to lay out two fields, Region with items East and West and Sales with none, plus three rows.
 * read wires the package, a relationship from rId1 to the records part and a default cache model
 * together, then readPivotTable fills the model. The tests check fields, items and row values, and
 * that a records revision unlike the definition's makes reading fail.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selnotia.spreadsheet.WorkbookReader;
import com.selnotia.ss.Workbook;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.ZipPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Reading a binary (xlsb) pivot cache definition and the records part it names.
 */
public class PivotTableReaderTest {

    /** One binary record: the type and size as 7-bit variable-length numbers, then the data. */
    static final class Records {
        /**
         * Finished records collect here. data holds only the payload of the record opened by the
         * latest begin, so records cannot nest.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private ByteArrayOutputStream data;

        /**
         * The type is written at once, but the size is known only at end, so the payload is
         * buffered in a fresh data.
         */
        Records begin(int type) {
            data = new ByteArrayOutputStream();
            varInt(out, type);
            return this;
        }

        Records end() {
            // The size comes after the type and before the payload; a 4-byte payload adds the
            // single size byte 0x04.
            varInt(out, data.size());
            out.write(data.toByteArray(), 0, data.size());
            return this;
        }

        /**
         * An empty record: its type and then a size of 0.
         */
        Records record(int type) {
            return begin(type).end();
        }

        Records b(int v) {
            data.write(v);
            return this;
        }

        /**
         * Low byte first: 0x1234 writes 0x34 then 0x12.
         */
        Records s(int v) {
            return b(v & 0xFF).b(v >> 8 & 0xFF);
        }

        Records i(int v) {
            // The unsigned shift keeps the high half within 16 bits, so -1 writes four 0xFF bytes.
            return s(v & 0xFFFF).s(v >>> 16);
        }

        /**
         * The double's IEEE bits, low 32 bits first, give eight little-endian bytes.
         */
        Records d(double v) {
            long bits = Double.doubleToLongBits(v);
            return i((int) bits).i((int) (bits >>> 32));
        }

        /**
         * A 32-bit character count, then two bytes per UTF-16 unit: "me" writes 02 00 00 00 6D 00
         * 65 00.
         */
        Records text(String t) {
            i(t.length());
            for (char c : t.toCharArray())
                s(c);
            return this;
        }

        /**
         * Seven bits per byte, lowest first, with 0x80 set on every byte but the last: 183 writes
         * 0xB7 0x01. Because of the do-while, 0 still writes one 0 byte.
         */
        private static void varInt(ByteArrayOutputStream out, int v) {
            do {
                int b = v & 0x7F;
                v >>>= 7;
                out.write(v != 0 ? b | 0x80 : b);
            } while (v != 0);
        }
    }

    private static void field(Records r, String name) {
        // in-source field, general format, no formula
        r.begin(183).b(0x04).b(0).i(0).s(0).i(0).i(0).i(0).text(name).end();
    }

    static byte[] definition(int recordCount) {
        Records r = new Records();
        // The text rId1 must match the key read puts in the relationship set, and recordCount is
        // whatever read's first argument is.
        r.begin(179).i(0x01060306).i(0).d(45000.5).b(0).i(recordCount).text("me").text("rId1").end();
        r.begin(181).i(2).end();
        field(r, "Region");
        // Region's field is followed by exactly two item records, which the test reads back as
        // getItemCount 2.
        r.begin(189).s(0x0008).i(2).end();
        r.begin(24).text("East").end();
        r.begin(24).text("West").end();
        r.record(190);
        r.record(184);
        field(r, "Sales");
        // Sales gets this record with 0 and no item records after it.
        r.begin(189).s(0x0040).i(0).end();
        r.record(190);
        r.record(184);
        r.record(182);
        r.record(180);
        return r.out.toByteArray();
    }

    /** three rows: the region as an index into its items, the sales number itself */
    static byte[] records(int revision) {
        Records r = new Records();
        // The value that leads the stream is the revision recordRevisionMustMatchTheDefinition
        // moves away from 3.
        r.begin(193).i(revision).end();
        // Each row gives the Region item index and then the Sales number, so the rows are East 1,
        // West 7, East 1.
        r.begin(33).i(0).d(1).end();
        r.begin(33).i(1).d(7).end();
        r.begin(33).i(0).d(1).end();
        r.record(194);
        return r.out.toByteArray();
    }

    /**
     * The entries have no leading slash, unlike the path read passes. The relationship target
     * names the records entry in the same folder as the definition.
     */
    private static ZipPackage pack(byte[] definition, byte[] records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("xl/pivotCache/pivotCacheDefinition1.bin"));
            zip.write(definition);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("xl/pivotCache/pivotCacheRecords1.bin"));
            zip.write(records);
            zip.closeEntry();
        }
        return new ZipPackage(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * The cache is registered under 1 with addPivotTable before readPivotTable fills it and
     * returns it.
     */
    private static SheetModel read(int recordCount, int revision) throws Exception {
        Workbook book = new Workbook();
        ZipPackage zip = pack(definition(recordCount), records(revision));
        RelationshipSet rels = new RelationshipSet();
        rels.put("rId1", new Relationship("pivotCacheRecords1.bin",
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords", "rId1", false));
        PivotTableReader reader = new PivotTableReader(book, new WorkbookReader(zip, book));
        SheetModel cache = new PivotManager(book).getDefaultModel();
        reader.addPivotTable(1, cache);
        return reader.readPivotTable(cache, rels, zip, "/xl/pivotCache/pivotCacheDefinition1.bin");
    }

    @Test
    public void readsFieldsItemsAndRecords() throws Exception {
        SheetModel cache = read(3, 3);
        assertNotNull(cache);
        assertEquals(2, cache.getCellCount());
        PivotField2 region = cache.getCell(0);
        assertEquals("Region", region.getName().toString());
        assertEquals(2, region.getItemCount());
        // getCachedItem counts rows from 0. Row 1 holds index 1, which is West, and row 2 holds
        // index 0, which is East.
        assertEquals("West", region.getCachedItem(1).stringValue());
        assertEquals("East", region.getCachedItem(2).stringValue());
        PivotField2 sales = cache.getCell(1);
        // a field without shared items keeps each row's number in the records only
        assertEquals(0, sales.getItemCount());
        assertEquals(7.0, sales.getCachedItem(1).numberValue(), 0);
        assertEquals(1.0, sales.getCachedItem(2).numberValue(), 0);
    }

    @Test
    public void recordRevisionMustMatchTheDefinition() {
        // The definition is built for 3 records, but the records part carries revision 2.
        assertThrows(AssertionError.class, () -> read(3, 2));
    }
}

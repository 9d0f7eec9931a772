/*
 * Builds a sheet with two headers and one number, puts a table named Stock over it, writes the
 * book as a zip package with XmlWriter and reads the table part back into a fresh copy of the same
 * book. Each test reads the part twice, once with loadTablePart and once with readTableStream, and
 * both readers must yield the same table. The second test edits the written XML before either
 * reader sees it.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.SmartTable;
import com.selnotia.spreadsheet.XmlWriter;
import com.selnotia.xml.ZipPackage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;

import static org.junit.jupiter.api.Assertions.*;

/** Table parts written by the package writer, read by the DOM and the streaming table reader. */
class TableXmlReaderTest {

    /**
     * Row 1 holds the headers Name and Qty and row 2 one number under Qty, so a table over rows 1
     * to 3 and columns 1 to 2 gets two named columns.
     */
    private static Workbook book() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        WorksheetImpl sheet = book.getSheetAt(0);
        sheet.setText(1, 1, "Name");
        sheet.setText(1, 2, "Qty");
        sheet.setNumber(2, 2, 4);
        return book;
    }

    private static ZipPackage written() throws Exception {
        Workbook book = book();
        SmartTable table = book.getSheetAt(0).getTableList().addTable("Stock", new CellArea(1, 1, 3, 2, book.getSheetAt(0)));
        // With row stripes off and column stripes on, check can tell if a reader swaps the two
        // flags.
        table.setRowStripes(false);
        table.setColumnStripes(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        zip.flush();
        // The bytes are taken only after flush, so every call writes a fresh book and each reader
        // gets a package of its own.
        return new ZipPackage(new ByteArrayInputStream(out.toByteArray()));
    }

    private static void check(SmartTable table) {
        assertEquals("Stock", table.getName());
        assertEquals(3, table.getFirstRegion().getLastRow());
        assertEquals("Qty", table.getColumns().get(1).getName());
        assertFalse(table.isRowStripes());
        assertTrue(table.isColumnStripes());
        assertNotNull(table.autoFilterXml);
    }

    @Test
    void theDomAndTheStreamingPassReadTheWrittenTable() throws Exception {
        Workbook dom = book();
        // The DOM pass gets the package and the part path as a sheet's relationship gives it; the
        // streaming pass gets only the entry stream and two empty maps.
        new TableXmlReader().loadTablePart(written(), dom, dom.getSheetAt(0), "../tables/table1.xml");
        check(dom.getSheetAt(0).getTableList().getStyle(0));

        Workbook stream = book();
        new TableXmlReader().readTableStream(written().getEntry("/xl/tables/table1.xml"), stream, stream.getSheetAt(0),
                new Hashtable(), new HashMap());
        check(stream.getSheetAt(0).getTableList().getStyle(0));
    }

    @Test
    void aColumnKeepsItsCalculatedFormulaBesideATotalsRowFormula() throws Exception {
        Workbook book = book();
        book.getSheetAt(0).getTableList().addTable("Stock", new CellArea(1, 1, 3, 2, book.getSheetAt(0))).addCalculatedColumn("Twice", "C3*2");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        zip.flush();
        // The totalsRowFormula lands right after the calculatedColumnFormula of Twice, the column
        // at index 2, so a reader that took the later formula would yield SUM(D2:D3) instead of
        // C3*2.
        byte[] part = new String(new ZipPackage(new ByteArrayInputStream(out.toByteArray())).getEntry("/xl/tables/table1.xml").readAllBytes(), "UTF-8")
                .replace("</calculatedColumnFormula>", "</calculatedColumnFormula><totalsRowFormula>SUM(D2:D3)</totalsRowFormula>").getBytes("UTF-8");
        ByteArrayOutputStream edited = new ByteArrayOutputStream();
        // A package holding only the edited part, under the path loadTablePart is given.
        ZipPackage one = new ZipPackage(edited);
        one.openPart("/xl/tables/table1.xml", null).write(part);
        one.flush();

        Workbook dom = book();
        new TableXmlReader().loadTablePart(new ZipPackage(new ByteArrayInputStream(edited.toByteArray())), dom, dom.getSheetAt(0), "../tables/table1.xml");
        assertEquals("C3*2", dom.getSheetAt(0).getTableList().getStyle(0).getColumns().get(2).getCalculatedFormula());
        Workbook stream = book();
        new TableXmlReader().readTableStream(new ByteArrayInputStream(part), stream, stream.getSheetAt(0), new Hashtable(), new HashMap());
        assertEquals("C3*2", stream.getSheetAt(0).getTableList().getStyle(0).getColumns().get(2).getCalculatedFormula());
    }
}

package com.selnotia.spreadsheet;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** The active sheet written as a worksheet-only XML file and read back into a new book. */
class WorksheetXmlTest {

    private static Workbook newBook() {
        Workbook wb = new Workbook(new com.selnotia.util.Workbook());
        wb.reset(true);
        return wb;
    }

    @Test
    void theActiveSheetReadsBackWithItsCellsLayoutAndMerges() throws Exception {
        Workbook wb = newBook();
        wb.insertSheets(1, 1);
        WorksheetImpl sheet = wb.getSheetAt(1);
        sheet.setName("Report");
        wb.getSelection().setActiveSheet(1);
        sheet.setText(0, 0, "a <b> & \"c\"");
        sheet.setNumber(1, 0, 2.5);
        sheet.setFormula(2, 0, "A2*4");
        sheet.setEntry(3, 1, "TRUE");
        sheet.setEntry(4, 1, "#DIV/0!");
        sheet.setColWidth(2, 2, 5120, false);
        sheet.setRowHeight(5, 5, 600, false, true);
        sheet.mergeRange(6, 0, 7, 2, false);
        wb.getCalcChain().recalcBook(wb, true, false);

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new BinaryWriter(wb).write(xml);
        assertTrue(xml.toString(StandardCharsets.UTF_8).contains("<worksheet"));

        Workbook back = newBook();
        new XmlLoader(back).read(new ByteArrayInputStream(xml.toByteArray()));
        back.getCalcChain().recalcBook(back, true, false);
        WorksheetImpl s = back.getSheetAt(0);
        assertEquals("Report", s.getName());
        assertEquals("a <b> & \"c\"", s.getText(0, 0));
        assertEquals(2.5, s.getNumber(1, 0));
        assertEquals("A2*4", s.getFormula(2, 0));
        assertEquals(10.0, s.getNumber(2, 0));
        assertTrue(s.getCell(3, 1).getBoolean());
        assertEquals(2, s.getCell(4, 1).getErrorCode());
        assertEquals(5120, s.colInfos.get(2).getSize());
        assertEquals(600, s.rowInfos.get(5).getSize());
        CellRange merged = s.getMergedCell(7, 2);
        assertNotNull(merged);
        assertEquals(6, merged.getFirstRow());
        assertEquals(0, merged.getFirstColumn());
    }

    @Test
    void anotherDocumentIsRefused() {
        byte[] other = "<workbook xmlns=\"x\"/>".getBytes(StandardCharsets.UTF_8);
        assertThrows(InvalidArgumentException.class, () -> new XmlLoader(newBook()).read(new ByteArrayInputStream(other)));
    }
}

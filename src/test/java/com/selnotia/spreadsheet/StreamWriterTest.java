package com.selnotia.spreadsheet;

import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.ZipPackage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Books written as binary workbook packages and read back by the binary workbook reader. */
class StreamWriterTest {

    static Workbook newBook() {
        Workbook wb = new Workbook(new com.selnotia.util.Workbook());
        wb.reset(true);
        return wb;
    }

    static byte[] write(Workbook wb) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(bytes);
        StreamWriter writer = new StreamWriter(zip, wb);
        writer.write();
        zip.flush();
        return bytes.toByteArray();
    }

    static Workbook read(byte[] file) throws Exception {
        Workbook wb = newBook();
        ZipPackage zip = new ZipPackage(new ByteArrayInputStream(file));
        StyleReader.create(zip, wb, 1).read();
        zip.close();
        return wb;
    }

    @Test
    void aBookReadsBackWithItsValuesFormulasStylesMergesAndNames() throws Exception {
        Workbook wb = newBook();
        wb.insertSheets(1, 1);
        wb.getSheetAt(1).setName("Data");
        WorksheetImpl sheet = wb.getSheetAt(0);
        sheet.setText(0, 0, "East");
        sheet.setNumber(1, 0, 2.5);
        sheet.setFormula(2, 0, "A2*4+SUM(C1:C2)");
        sheet.setEntry(3, 0, "TRUE");
        sheet.setEntry(4, 0, "#N/A");
        sheet.setText(5, 0, "East");
        wb.getSheetAt(1).setNumber(2, 2, 7);
        sheet.setFormula(6, 0, "Data!C3*2");
        CellFormatImpl f = wb.addChart(0, 0, 0, 0, 0, 1);
        f.setFontBold(true);
        f.setFontSize(14);
        f.setHorizontalAlignment((short) 2);
        f.setPattern((short) 1);
        f.setPatternForeground(new com.selnotia.format.Color2(0x336699, 0));
        f.setTopBorder((short) 2);
        f.apply();
        sheet.mergeRange(0, 0, 0, 1, false);
        wb.writeCells("Region", "Sheet1!$A$1:$A$2", sheet, 0, 0);
        wb.getCalcChain().recalcBook(wb, true, false);

        Workbook back = read(write(wb));
        assertEquals(2, back.getSheetCount());
        assertEquals("Data", back.getSheetAt(1).getName());
        WorksheetImpl s = back.getSheetAt(0);
        assertEquals("East", s.getText(0, 0));
        assertEquals("East", s.getText(5, 0));
        assertEquals(2.5, s.getNumber(1, 0));
        assertEquals("A2*4+SUM(C1:C2)", s.getFormula(2, 0));
        assertEquals(10.0, s.getNumber(2, 0));
        assertTrue(s.getCell(3, 0).getBoolean());
        assertEquals(7, s.getCell(4, 0).getErrorCode());
        assertEquals("Data!C3*2", s.getFormula(6, 0));

        CellFormat a1 = s.getCell(0, 0).format;
        assertTrue(a1.font.bold);
        assertEquals(sheet.getCell(0, 0).format.font.height, a1.font.height);
        assertEquals(2, a1.getHorizontalAlign());
        assertEquals(1, a1.pattern);
        assertEquals(sheet.getCell(0, 0).format.foreground.getRgb() & 0xFFFFFF, a1.foreground.getRgb() & 0xFFFFFF);
        assertEquals(2, a1.border.topStyle);
        assertFalse(s.getCell(1, 0).format.font.bold);

        CellRange merged = s.getMergedCell(0, 1);
        assertNotNull(merged);
        assertEquals(0, merged.getFirstColumn());
        assertEquals(1, merged.getLastColumn());

        NameRecord region = back.findName("Region", null);
        assertNotNull(region);
        assertEquals(-1, region.getSheetIndex());
        assertEquals("Sheet1!$A$1:$A$2", region.format(back, 0, 0, back.getContext().getOptions(0x20000000)));
    }
}

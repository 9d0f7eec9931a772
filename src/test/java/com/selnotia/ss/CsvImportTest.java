/*
 * Imports a CSV file into sheet 0 from a chosen cell, checks what each quoted or plain field
 * became, writes the sheet back out as CSV and imports that output again. importCsv opens the file
 * with RandomFile, hands the stream to a TextReader and passes the reader to the sheet's importCsv
 * along with a one-cell range giving the top-left target. The reader is closed before the stream
 * it reads from. The round trip shows that quoting, doubled quotes and line breaks inside quotes
 * survive in both directions.
 */
package com.selnotia.ss;

import com.selnotia.io.RandomFile;
import com.selnotia.io.ReadableStream;
import com.selnotia.io.StreamOutput;
import com.selnotia.io.TextReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A CSV file read into a sheet from the active cell the way the book's readCSV does it (the file
 * opened for reading, its text read by the importer, imported into the sheet), then written back.
 */
class CsvImportTest {

    private static void importCsv(Workbook wb, String path, int row, int col) throws Exception {
        ReadableStream fin = RandomFile.open(path, "r");
        TextReader importer = new TextReader();
        importer.open(fin, (short) 0);
        // The one-cell range only marks where the import starts; the file's own records and fields
        // decide how many rows and columns it fills.
        wb.getSheetAt(0).importCsv(new CellRange(row, col), importer, false, true);
        importer.close();
        fin.closeStream();
    }

    @Test
    void quotedFieldsKeepTheirSeparatorsQuotesAndLineBreaks(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("in.csv");
        // The input holds a quoted field with a comma, one with doubled quotes, one with a bare
        // line feed, an empty field and two numbers, with CRLF ending each record.
        Files.write(csv, ("name,note,amount\r\n"
            + "\"Smith, John\",\"said \"\"hi\"\"\",12.5\r\n"
            + "\"two\nlines\",,7\r\n").getBytes(StandardCharsets.UTF_8));
        Workbook wb = new Workbook(new com.selnotia.util.Workbook());
        wb.reset(true);

        // The import starts at row 1, column 1, so the header lands in (1,1) and the two records
        // in rows 2 and 3, columns 1 to 3.
        importCsv(wb, csv.toString(), 1, 1);
        WorksheetImpl sheet = wb.getSheetAt(0);
        assertEquals("name", sheet.getText(1, 1));
        assertEquals("Smith, John", sheet.getText(2, 1));
        // Each pair of doubled quotes inside a quoted field becomes a single quote.
        assertEquals("said \"hi\"", sheet.getText(2, 2));
        // 12.5 and 7 become number cells, read with getNumber instead of getText.
        assertEquals(12.5, sheet.getNumber(2, 3));
        assertEquals("two\nlines", sheet.getText(3, 1));
        // An empty field between two commas makes no cell at all, not an empty text cell.
        assertNull(sheet.getCell(3, 2));
        assertEquals(7.0, sheet.getNumber(3, 3));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output starts at the first used cell, with no empty leading row or column, and
        // repeats the input exactly: quotes return around the comma, the doubled quotes and the
        // line feed, and records end in CRLF while the inner line feed stays bare.
        wb.writeSheet(sheet, new StreamOutput(out), 3, null, (short) 0);
        assertEquals("name,note,amount\r\n\"Smith, John\",\"said \"\"hi\"\"\",12.5\r\n\"two\nlines\",,7\r\n",
            out.toString(StandardCharsets.UTF_8));
        Path back = dir.resolve("back.csv");
        Files.write(back, out.toByteArray());
        Workbook again = new Workbook(new com.selnotia.util.Workbook());
        again.reset(true);
        // Reading the output again gives the same cell values, so export and import agree on
        // quoting.
        importCsv(again, back.toString(), 1, 1);
        WorksheetImpl read = again.getSheetAt(0);
        assertEquals("Smith, John", read.getText(2, 1));
        assertEquals("said \"hi\"", read.getText(2, 2));
        assertEquals("two\nlines", read.getText(3, 1));
        assertEquals(12.5, read.getNumber(2, 3));
    }
}

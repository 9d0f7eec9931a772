/*
 * Writes a book holding a pivot table to xlsb and reads it back twice over. This shows that a
 * table, its cache and its laid-out cells survive even when the book itself came from xlsb.
 * writtenAndRead writes through StreamWriter into a ZipPackage over a memory buffer and reads the
 * bytes into a fresh book with StyleReader. One test covers hidden items, page fields and their
 * layout, two data fields and refresh. The other covers a date field grouped by month, plus a
 * second cache field that groups the same dates by year.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.ZipPackage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** A pivot table written with its cache into a binary workbook (xlsb) and read back with the book. */
class PivotStreamWriterTest {

  /** the book written as xlsb and read back */
  private static Workbook writtenAndRead(Workbook book) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipPackage zip = new ZipPackage(out);
    // The same pair of calls, write then flush, is used by every xlsb writer in these tests before
    // the bytes are taken.
    new com.selnotia.spreadsheet.StreamWriter(zip, book).write();
    zip.flush();
    Workbook back = new Workbook(new com.selnotia.util.Workbook());
    back.reset(true);
    ZipPackage in = new ZipPackage(new ByteArrayInputStream(out.toByteArray()));
    // The third argument 1 reads the package as xlsb, as in the reader test.
    com.selnotia.spreadsheet.StyleReader.create(in, back, 1).read();
    in.close();
    return back;
  }

  @Test
  void aTableWrittenAsXlsbReadsBackWithItsFieldsAndResults() throws Exception {
    Workbook book = new Workbook();
    book.initDefaults();
    WorksheetImpl sheet = book.getSheetAt(0);
    // Six rows including the header. Amounts are ten times the row number, and the year is 2024 on
    // odd rows and 2023 on even ones.
    String[] regions = { "Region", "East", "West", "East", "North", "West" }, products = { "Product", "A", "B", "B", "A", "A" };
    sheet.setText(0, 2, "Amount");
    sheet.setText(0, 3, "Year");
    for (int r = 0; r < regions.length; r++) {
      sheet.setText(r, 0, regions[r]);
      sheet.setText(r, 1, products[r]);
      if (r > 0) {
        sheet.setNumber(r, 2, r * 10);
        sheet.setNumber(r, 3, 2023 + r % 2);
      }
    }
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    def.getSource().setRange(sheet, 0, 0, regions.length - 1, 3);
    def.setDestination(sheet, 3, 6);
    PivotTable table = pivots.apply(def);
    FieldSet fs = table.getPivotRange();
    // North is hidden on rows and Product filters to A. Year is a page field with no item chosen.
    fs.addField(0, ItemSet.ROW).setItemHidden("North", true);
    fs.addField(1, ItemSet.PAGE).setPageItem("A");
    fs.addField(3, ItemSet.PAGE);
    // Two page fields per group, over then down; the read book must report the same wrap of 2 and
    // the same order.
    fs.setPageLayout(2, true);
    fs.addDataField(2, "Total", FieldSet.SUM);
    fs.addDataField(2, "Mean", FieldSet.AVERAGE);
    table.update();

    // written, read, written again and read: a book read from xlsb keeps its tables when saved
    WorksheetImpl read = writtenAndRead(writtenAndRead(book)).getSheetAt(0);
    assertEquals(1, read.getPivotRangeCount());
    FieldSet got = read.getPivotRange(0);
    assertEquals(table.getName().toString(), read.getPivotTable(0).getName().toString());
    assertEquals(5, got.getCache().getRevision());
    assertTrue(got.getAxisField(0).isItemHidden("North"));
    assertEquals("A", got.getAxisField(1).getPageItem());
    assertEquals(2, got.getPageWrap());
    assertTrue(got.isPageOverThenDown());
    assertEquals("Mean", got.getDataFieldName(1));
    assertEquals(FieldSet.AVERAGE, got.getDataFieldFunction(1));
    // the cells read back, and the same cells when the read table is refreshed from its source
    for (int pass = 0; pass < 2; pass++) {
      for (int r = 0; r < 12; r++)
        for (int c = 6; c < 12; c++)
          assertEquals(sheet.getText(r, c), read.getText(r, c), "row " + r + " col " + c);
      read.getPivotTable(0).refresh();
    }
  }

  @Test
  void datesGroupedByMonthAndByYearInAFieldOfTheirOwnReadBack() throws Exception {
    Workbook book = new Workbook();
    book.initDefaults();
    WorksheetImpl sheet = book.getSheetAt(0);
    // Entered through setEntry, the day strings become the values the cache groups by date.
    String[] days = { "Day", "2023-03-01", "2024-07-09", "2023-12-31", "2024-03-05" };
    for (int i = 0; i < days.length; i++) {
      sheet.setEntry(i, 0, days[i]);
      sheet.setNumber(i, 1, 10 * i);
    }
    sheet.setText(0, 1, "Sum");
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    def.getSource().setRange(sheet, 0, 0, 4, 1);
    def.setDestination(sheet, 0, 4);
    PivotTable table = pivots.apply(def);
    FieldSet fs = table.getPivotRange();
    PivotField2 day = fs.getCache().getCell(0);
    day.setManual(false);
    day.createGroup(-1, -1);
    day.setDateUnit(5);
    // The start and end are fixed rather than taken from the data. GregorianCalendar counts months
    // from 0, so (2024, 11, 31) is December 31.
    day.setGroupAutoStart(false);
    day.setGroupAutoEnd(false);
    day.setGroupStartDate(new java.util.GregorianCalendar(2023, 0, 1));
    day.setGroupEndDate(new java.util.GregorianCalendar(2024, 11, 31));
    // Years is added as a new cache field at index 2, after Day and Sum. The row field added below
    // and the cell count of 3 both rely on that index.
    PivotField2 years = fs.getCache().getOrCreateCell("Years", false);
    years.setManual(false);
    years.createGroup(-1, 0);
    years.setDateUnit(7);
    // The cache is refreshed and recalculated after the grouping is set, so the grouped items
    // exist before any field is placed on the table.
    fs.getCache().refresh(true);
    fs.getCache().recalcAll();
    // Years, field 2, goes outside Day, so the rows show each year's months followed by a total
    // for that year.
    fs.addField(2, ItemSet.ROW);
    fs.addField(0, ItemSet.ROW);
    fs.addDataField(1, null, FieldSet.SUM);
    table.update();

    // written, read, written again and read: a book read from xlsb keeps its tables when saved
    WorksheetImpl read = writtenAndRead(writtenAndRead(book)).getSheetAt(0);
    SheetModel got = read.getPivotRange(0).getCache();
    assertEquals(3, got.getCellCount());
    // The fixed start date survives both round trips, and its year reads back as 2023.
    assertEquals(2023, got.getCell(0).getGroupStartDate().get(java.util.Calendar.YEAR));
    assertEquals(7, got.getCell(2).getDateUnit());
    // laid out again from the cache read: the months of each year and the yearly totals
    read.getPivotTable(0).update();
    // Rows 0 to 9 and columns 4 to 6 span the whole laid-out table.
    for (int r = 0; r < 10; r++)
      for (int c = 4; c < 7; c++)
        assertEquals(sheet.getText(r, c), read.getText(r, c), "row " + r + " col " + c);
  }
}

/*
 * Fills the top left of the first sheet with six sales records and builds pivot tables over them
 * through BookPivotCache, mostly with Region on rows, Product on columns and one data field at G1.
 * Each test changes fields, functions, grouping, sorting or display modes, then calls update or
 * refresh, and checks either the cells written into the sheet or the lines of the row and column
 * zones. Round-trip tests write the book as xls through SheetBiffWriter or as xlsx through
 * XmlWriter, read it into a new book and compare fields and cells, often again after the read
 * table is laid out anew. Expected numbers come from SALES: East A 17, East B 30, North B 1, West
 * A 5, West B 20, all 73.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pivot tables made through the book's pivot handler and laid out into the cells of a sheet. */
class PivotTableLayoutTest {

  /**
   * Row 0 holds the field names; every other value is a String or a Double, because fill casts
   * each non-string to Double. Years are numbers, yet page items are chosen by their text, such as
   * 2024.
   */
  private static final Object[][] SALES = {
      { "Region", "Product", "Amount", "Year" },
      { "East", "A", 10.0, 2023.0 },
      { "West", "B", 20.0, 2024.0 },
      { "East", "B", 30.0, 2024.0 },
      { "West", "A", 5.0, 2023.0 },
      { "East", "A", 7.0, 2024.0 },
      { "North", "B", 1.0, 2024.0 },
  };

  private Workbook book;
  private WorksheetImpl sheet;

  /**
   * Runs before each test, so every test starts from a new book whose first sheet holds SALES at
   * A1; tests needing more data write it below these rows.
   */
  @BeforeEach
  void fill() throws Exception {
    book = new Workbook();
    book.initDefaults();
    sheet = book.getSheetAt(0);
    for (int r = 0; r < SALES.length; r++)
      for (int c = 0; c < SALES[r].length; c++)
        if (SALES[r][c] instanceof String)
          sheet.setText(r, c, (String) SALES[r][c]);
        else
          sheet.setNumber(r, c, (Double) SALES[r][c]);
  }

  /** a table over the sales at G1 (row 0, column 6) with Region on rows and Product on columns */
  private PivotTable regionByProduct(int function) throws Exception {
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    // The source is rows 0 to 6 and columns 0 to 3; fields are added by their place in it: 0
    // Region, 1 Product, 2 Amount, 3 Year.
    def.getSource().setRange(sheet, 0, 0, SALES.length - 1, 3);
    def.setDestination(sheet, 0, 6);
    PivotTable table = pivots.apply(def);
    FieldSet fs = table.getPivotRange();
    fs.addField(0, ItemSet.ROW);
    fs.addField(1, ItemSet.COLUMN);
    fs.addDataField(2, null, function);
    table.update();
    return table;
  }

  @Test
  void regionsInRowsAndProductsInColumnsGiveTotalsAndGrandTotals() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    // East A is 10 + 7 = 17 and East's row total 17 + 30 = 47; North has no A record, so its cell
    // stays empty (type 0); the grand total row sums each column, A 22, B 51, all 73, and only
    // that row gets bold text with a top border.
    assertEquals("Sum of Amount", sheet.getText(0, 6));
    assertEquals("Product", sheet.getText(0, 7));
    assertEquals("Region", sheet.getText(1, 6));
    assertEquals("A", sheet.getText(1, 7));
    assertEquals("B", sheet.getText(1, 8));
    assertEquals("Grand Total", sheet.getText(1, 9));
    assertEquals("East", sheet.getText(2, 6));
    assertEquals(17, sheet.getNumber(2, 7));
    assertEquals(30, sheet.getNumber(2, 8));
    assertEquals(47, sheet.getNumber(2, 9));
    assertEquals("North", sheet.getText(3, 6));
    assertEquals(0, sheet.getType(3, 7));
    assertEquals(1, sheet.getNumber(3, 9));
    assertEquals("West", sheet.getText(4, 6));
    assertEquals(25, sheet.getNumber(4, 9));
    assertEquals("Grand Total", sheet.getText(5, 6));
    assertEquals(22, sheet.getNumber(5, 7));
    assertEquals(51, sheet.getNumber(5, 8));
    assertEquals(73, sheet.getNumber(5, 9));
    assertTrue(sheet.getCellFormat(5, 8, 5, 8).isFontBold());
    assertEquals(1, sheet.getCellFormat(5, 8, 5, 8).getTopBorder());
    assertFalse(sheet.getCellFormat(4, 8, 4, 8).isFontBold());
    assertEquals(5, table.getPivotRange().getArea().getLastRow());
    assertEquals(9, table.getPivotRange().getArea().getLastCol());
  }

  @Test
  void aPageFieldKeepsOnlyTheRecordsOfItsItem() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    table.getPivotRange().addField(3, ItemSet.PAGE).setPageItem("2024");
    // Only 2024 records stay: West B 20, East B 30, East A 7, North B 1; East gives 7 and 37, West
    // has no A, and the grand total is 20 + 30 + 7 + 1 = 58 on row 7.
    table.update();
    assertEquals("Year", sheet.getText(0, 6));
    assertEquals("2024", sheet.getText(0, 7));
    // the table moves below the page field and a blank row
    assertEquals("Sum of Amount", sheet.getText(2, 6));
    assertEquals("East", sheet.getText(4, 6));
    assertEquals(7, sheet.getNumber(4, 7));
    assertEquals(37, sheet.getNumber(4, 9));
    assertEquals("West", sheet.getText(6, 6));
    assertEquals(0, sheet.getType(6, 7));
    assertEquals(58, sheet.getNumber(7, 9));
  }

  @Test
  void wrappedPageFieldsStandSideBySideAndSeveralChosenItemsShowAsMultiple() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    fs.addField(3, ItemSet.PAGE).setPageItem("2024");
    // Product is filtered by hiding B rather than by a chosen page item, and its value cell then
    // reads (Multiple Items).
    fs.addField(1, ItemSet.PAGE).setItemHidden("B", true);
    fs.setPageLayout(1, false);
    table.update();
    // one page field to a column: each takes a caption, a value and a gap column
    assertEquals("Year", sheet.getText(0, 6));
    assertEquals("2024", sheet.getText(0, 7));
    assertEquals("Product", sheet.getText(0, 9));
    assertEquals("(Multiple Items)", sheet.getText(0, 10));
    assertTrue(sheet.getCellFormat(0, 9, 0, 9).isFontBold());
    // the table starts below the one row of page fields and a blank row; 2024 without B leaves East's A
    assertEquals("Sum of Amount", sheet.getText(2, 6));
    assertEquals("East", sheet.getText(4, 6));
    assertEquals(7, sheet.getNumber(4, 7));
  }

  @Test
  void pageFieldsSideBySideReadBackFromXlsAboveTheTable() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    fs.addField(3, ItemSet.PAGE).setPageItem("2024");
    fs.addField(1, ItemSet.PAGE);
    fs.setPageLayout(1, false);
    table.update();
    // two page fields in one row: the table starts at row 0, not two page rows above its body
    FieldSet got = writtenAndRead(book).getSheetAt(0).getPivotRange(0);
    assertEquals(0, got.getArea().getFirstRow());
    assertEquals(fs.getFirstBodyRow(), got.getFirstBodyRow());
  }

  @Test
  void countAndAverageSummarizeTheSameRecords() throws Exception {
    // Counts: East A has two records, East three, all six. Averages: 17 / 2 = 8.5 for East A, 47 /
    // 3 for East and 73 / 6 overall, after the function of the same data field is changed.
    PivotTable table = regionByProduct(FieldSet.COUNT);
    assertEquals("Count of Amount", sheet.getText(0, 6));
    assertEquals(2, sheet.getNumber(2, 7));
    assertEquals(3, sheet.getNumber(2, 9));
    assertEquals(6, sheet.getNumber(5, 9));
    table.getPivotRange().setDataFieldFunction(0, FieldSet.AVERAGE);
    table.update();
    assertEquals("Average of Amount", sheet.getText(0, 6));
    assertEquals(8.5, sheet.getNumber(2, 7));
    assertEquals(47 / 3.0, sheet.getNumber(2, 9), 1e-12);
    assertEquals(73 / 6.0, sheet.getNumber(5, 9), 1e-12);
  }

  @Test
  void aRefreshReadsTheChangedSource() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    // Row 1 column 2 is the first record's amount, 10 becoming 110, and row 6 column 0 turns
    // North's only record into East B 1. The cells still show 47 until refresh reads the source:
    // East A 117, East B 31, East 148, all 173.
    sheet.setNumber(1, 2, 110);
    sheet.setText(6, 0, "East");
    assertEquals(47, sheet.getNumber(2, 9));
    table.refresh();
    assertEquals(148, sheet.getNumber(2, 9));
    assertEquals(31, sheet.getNumber(2, 8));
    // North is gone: West follows East, then the grand total
    assertEquals("West", sheet.getText(3, 6));
    assertEquals("Grand Total", sheet.getText(4, 6));
    assertEquals(173, sheet.getNumber(4, 9));
    // With North gone the table is one row shorter, and refresh must blank the row 5 left from the
    // old layout.
    assertEquals("", sheet.getText(5, 6));
  }

  @Test
  void aNewSourceRangeAppliedAtTheTableRefreshesItWithItsFields() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    sheet.setText(7, 0, "South");
    sheet.setText(7, 1, "A");
    sheet.setNumber(7, 2, 4);
    // A definition applied at the same cell as table updates that table instead of adding a second
    // one, keeps its fields and reads the new row 7: South sorts between North and West, and the
    // grand total is 73 + 4 = 77 on row 6.
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    def.getSource().setRange(sheet, 0, 0, 7, 3);
    def.setDestination(sheet, 0, 6);
    assertSame(table, pivots.apply(def));
    assertEquals(1, sheet.getPivotRangeCount());
    assertEquals("South", sheet.getText(4, 6));
    assertEquals(4, sheet.getNumber(4, 7));
    assertEquals("West", sheet.getText(5, 6));
    assertEquals(77, sheet.getNumber(6, 9));
  }

  @Test
  void runningTotalsAndIndexesFollowTheirBase() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    fs.setDataFieldShowAs(0, FieldSet.SHOW_RUNNING_TOTAL, 0, 0);
    table.update();
    // down the regions East, North, West: A 17, (none), 22; B 30, 31, 51
    assertEquals(0, sheet.getType(3, 7));
    assertEquals(31, sheet.getNumber(3, 8));
    assertEquals(22, sheet.getNumber(4, 7));
    assertEquals(51, sheet.getNumber(4, 8));
    // The index is value × grand total ÷ (row total × column total), so the grand total cell
    // itself gives 73 × 73 ÷ (73 × 73) = 1.
    fs.setDataFieldShowAs(0, FieldSet.SHOW_INDEX, -1, 0);
    table.update();
    // East and A: 17 * 73 / (47 * 22)
    assertEquals(17 * 73 / (47.0 * 22), sheet.getNumber(2, 7), 1e-12);
    assertEquals(1, sheet.getNumber(5, 9), 1e-12);
  }

  /** the count of the amounts by ranges of ten from 0 to 30 */
  private PivotTable amountsInTens() throws Exception {
    // Amount becomes the only row field, counted, and its cache field is regrouped with fixed
    // bounds 0 and 30 in steps of 10; refresh(true) and recalcAll rebuild the cache items and
    // their results before update lays out the groups.
    PivotTable table = regionByProduct(FieldSet.COUNT);
    FieldSet fs = table.getPivotRange();
    fs.removeField(0);
    fs.removeField(1);
    fs.addField(2, ItemSet.ROW);
    PivotField2 amount = fs.getCache().getCell(2);
    amount.setManual(false);
    amount.createGroup(-1, -1);
    amount.setGroupAutoStart(false);
    amount.setGroupAutoEnd(false);
    amount.setGroupInterval(10);
    amount.setGroupStart(0);
    amount.setGroupEnd(30);
    fs.getCache().refresh(true);
    fs.getCache().recalcAll();
    table.update();
    return table;
  }

  @Test
  void itemsGroupedByTheCacheShowAsTheirGroups() throws Exception {
    amountsInTens();
    // 1, 5 and 7; 10; 20 and 30 (the last range runs to its end)
    assertEquals("0-9", sheet.getText(2, 6));
    assertEquals(3, sheet.getNumber(2, 7));
    assertEquals("10-19", sheet.getText(3, 6));
    assertEquals("20-30", sheet.getText(4, 6));
    assertEquals(2, sheet.getNumber(4, 7));
    // Row 5 holds the grand count of all six records.
    assertEquals(6, sheet.getNumber(5, 7));
  }

  @Test
  void aRefreshGroupsTheFreshRecordsAsBefore() throws Exception {
    PivotTable table = amountsInTens();
    // North's 1 becomes 25: one record moves from the first range to the last
    sheet.setNumber(6, 2, 25);
    table.refresh();
    assertEquals("0-9", sheet.getText(2, 6));
    // 0-9 keeps 5 and 7, and 20-30 now holds 20, 25 and 30.
    assertEquals(2, sheet.getNumber(2, 7));
    assertEquals("20-30", sheet.getText(4, 6));
    assertEquals(3, sheet.getNumber(4, 7));
  }

  @Test
  void numberRangesWrittenAsXlsReadBackAsTheSameGroups() throws Exception {
    // Region stays on rows and only the start is fixed; the end is left automatic and comes back
    // as 30, the largest amount. Amount goes to the columns only after the cache is regrouped.
    PivotTable table = regionByProduct(FieldSet.COUNT);
    FieldSet fs = table.getPivotRange();
    fs.removeField(1);
    PivotField2 amount = fs.getCache().getCell(2);
    amount.setManual(false);
    amount.createGroup(-1, -1);
    amount.setGroupAutoStart(false);
    amount.setGroupInterval(10);
    amount.setGroupStart(0);
    fs.getCache().refresh(true);
    fs.getCache().recalcAll();
    fs.addField(2, ItemSet.COLUMN);
    table.update();

    WorksheetImpl read = writtenAndRead(book).getSheetAt(0);
    PivotField2 got = read.getPivotRange(0).getCache().getCell(2);
    assertFalse(got.isGroupAutoStart());
    assertTrue(got.isGroupAutoEnd());
    assertEquals(10, got.getGroupInterval());
    assertEquals(30, got.getGroupEnd());
    assertEquals(amount.getGroupItemCount(), got.getGroupItemCount());
    for (int i = 0; i < got.getGroupItemCount(); i++)
      assertEquals(amount.getNumberGroupItem(i).getValue().toString(), got.getNumberGroupItem(i).getValue().toString());
    // laid out again from the cache read: East counts 7, 10 and 30 in 0-9, 10-19 and 20-30
    read.getPivotTable(0).update();
    for (int r = 0; r < 6; r++)
      for (int c = 6; c < 11; c++)
        assertEquals(sheet.getText(r, c), read.getText(r, c), "row " + r + " col " + c);
    // Columns 7 to 9 hold 0-9, 10-19 and 20-30; East's 30 gives a count of 1 in 20-30.
    assertEquals("20-30", read.getText(1, 9));
    assertEquals(1, read.getNumber(2, 9));
  }

  @Test
  void datesByMonthAndAFieldOfTheirYearsReadBackFromXls() throws Exception {
    String[] days = { "2023-03-01", "2024-07-09", "2023-12-31", "2024-03-05" };
    // Four dated records at rows 21 to 24 under headers on row 20. Day gets date unit 5, and a new
    // cache field Years, grouped with createGroup(-1, 0), gets unit 7; Years is cache field 2 and
    // the outer row field, Day the inner one.
    sheet.setText(20, 0, "Day");
    sheet.setText(20, 1, "Sum");
    for (int i = 0; i < days.length; i++) {
      sheet.setEntry(21 + i, 0, days[i]);
      sheet.setNumber(21 + i, 1, 10 * (i + 1));
    }
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    def.getSource().setRange(sheet, 20, 0, 24, 1);
    def.setDestination(sheet, 20, 6);
    PivotTable table = pivots.apply(def);
    FieldSet fs = table.getPivotRange();
    PivotField2 day = fs.getCache().getCell(0);
    day.setManual(false);
    day.createGroup(-1, -1);
    day.setDateUnit(5);
    PivotField2 years = fs.getCache().getOrCreateCell("Years", false);
    years.setManual(false);
    years.createGroup(-1, 0);
    years.setDateUnit(7);
    fs.getCache().refresh(true);
    fs.getCache().recalcAll();
    fs.addField(2, ItemSet.ROW);
    fs.addField(0, ItemSet.ROW);
    fs.addDataField(1, null, FieldSet.SUM);
    table.update();
    // The 2023 records are 10 on March 1 and 30 on December 31, so the 2023 subtotal is 40.
    assertEquals("2023 Total", sheet.getText(24, 6));
    assertEquals(40, sheet.getNumber(24, 8));

    WorksheetImpl read = writtenAndRead(book).getSheetAt(0);
    FieldSet got = read.getPivotRange(0);
    assertEquals(3, got.getCache().getCellCount());
    // f takes 0 and 2 only, the grouped Day and Years; field 1, Sum, has no groups.
    for (int f = 0; f < 3; f += 2) {
      PivotField2 was = fs.getCache().getCell(f), is = got.getCache().getCell(f);
      assertEquals(was.getName().toString(), is.getName().toString());
      assertEquals(was.getDateUnit(), is.getDateUnit());
      assertEquals(was.getGroupItemCount(), is.getGroupItemCount());
      for (int i = 0; i < was.getGroupItemCount(); i++)
        assertEquals(was.getNumberGroupItem(i).getValue().toString(), is.getNumberGroupItem(i).getValue().toString());
    }
    assertTrue(got.getCache().getCell(0).isGroupAutoEnd());
    // The start read back falls in 2023, the year of the earliest date.
    assertEquals(2023, got.getCache().getCell(0).getGroupStartDate().get(java.util.Calendar.YEAR));
    // laid out again from the cache read: the months of each year and the yearly totals
    read.getPivotTable(0).update();
    for (int r = 20; r < 29; r++)
      for (int c = 6; c < 9; c++)
        assertEquals(sheet.getText(r, c), read.getText(r, c), "row " + r + " col " + c);
  }

  @Test
  void theActiveTableIsTheOneAtTheActiveCell() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    PivotCache pivots = new BookPivotCache(book);
    book.getSelection().setActiveSheet(0);
    // Active cell (3, 8) lies inside the table's area G1:J6 on the active sheet, while (3, 2) lies
    // in the source data, where no table is.
    sheet.getDefaultView().getSelection().setActiveCell(3, 8);
    assertSame(table, pivots.getActivePivotTable());
    sheet.getDefaultView().getSelection().setActiveCell(3, 2);
    assertNull(pivots.getActivePivotTable());
  }

  @Test
  void outerRowItemsCloseWithSubtotalsAndHiddenItemsDropTheirRecords() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    // Product moves from the columns to the rows inside Region; Region sorts descending and hides
    // North, so West comes first and the grand total drops North's 1: 73 − 1 = 72.
    fs.removeField(1);
    ItemSet region = fs.getAxisField(0);
    region.setOrder(ItemSet.ORDER_DESCENDING);
    region.setItemHidden("North", true);
    fs.addField(1, ItemSet.ROW);
    table.update();
    assertEquals("Region", sheet.getText(1, 6));
    assertEquals("Product", sheet.getText(1, 7));
    assertEquals("Total", sheet.getText(1, 8));
    assertEquals("West", sheet.getText(2, 6));
    assertEquals("A", sheet.getText(2, 7));
    assertEquals(5, sheet.getNumber(2, 8));
    assertEquals("", sheet.getText(3, 6));
    assertEquals(20, sheet.getNumber(3, 8));
    assertEquals("West Total", sheet.getText(4, 6));
    assertEquals(25, sheet.getNumber(4, 8));
    assertEquals("East", sheet.getText(5, 6));
    assertEquals("East Total", sheet.getText(7, 6));
    assertEquals("Grand Total", sheet.getText(8, 6));
    assertEquals(72, sheet.getNumber(8, 8));

    // Replacing the automatic subtotal by Max and StdDevp gives West two subtotal rows over 5 and
    // 20: max 20, and population deviation 7.5 around the mean 12.5.
    region.setSubtotals(ItemSet.SUBTOTAL_NONE);
    region.setSubtotal(FieldSet.MAX, true);
    region.setSubtotal(FieldSet.STDDEVP, true);
    table.update();
    assertEquals("West Max", sheet.getText(4, 6));
    assertEquals(20, sheet.getNumber(4, 8));
    assertEquals("West StdDevp", sheet.getText(5, 6));
    assertEquals(7.5, sheet.getNumber(5, 8), 1e-12);
  }

  @Test
  void rowItemsSortByTheTotalsOfADataFieldAndMoveWhereTheyAreDropped() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    ItemSet region = table.getPivotRange().getAxisField(0);
    // Sorting by data field 0 orders the regions by their sums: North 1, West 25, East 47.
    region.setSortField(0);
    table.update();
    assertEquals("North", sheet.getText(2, 6));
    assertEquals("West", sheet.getText(3, 6));
    assertEquals("East", sheet.getText(4, 6));
    assertEquals(47, sheet.getNumber(4, 9));

    // getItem follows the shown order, so index 1 is West; moving it to place 7, past the last
    // item, puts it at the end and marks the table dirty until update.
    SortItem west = region.getItem(1);
    assertEquals("West", west.getDisplayText().toString());
    west.moveTo(7);
    assertTrue(table.getPivotRange().isDirty());
    table.update();
    assertEquals("North", sheet.getText(2, 6));
    assertEquals("East", sheet.getText(3, 6));
    assertEquals("West", sheet.getText(4, 6));
    assertEquals(25, sheet.getNumber(4, 9));

    table.getPivotRange().addField(3, ItemSet.COLUMN);
    table.update();
    // Year's first item, 2023, comes before 2024 in the new column field.
    assertEquals("2023", table.getPivotRange().getAxisField(3).getItem(0).getDisplayText().toString());
  }

  @Test
  void valuesShownAgainstTheirColumnAndThePreviousItem() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    // Percent of column divides each value by its column total: East A 17 of 22, and the grand
    // total 73 of 73 gives 1.
    fs.setDataFieldShowAs(0, FieldSet.SHOW_PERCENT_OF_COLUMN, -1, 0);
    table.update();
    assertEquals(17 / 22.0, sheet.getNumber(2, 7), 1e-12);
    assertEquals("0.00%", sheet.getCellFormat(2, 7, 2, 7).getNumberFormat().getFormatString());
    assertEquals(1, sheet.getNumber(5, 9), 1e-12);
    // Difference against base field 1, Product, and its previous item: East B 30 − 17 = 13, West B
    // 20 − 5 = 15.
    fs.setDataFieldShowAs(0, FieldSet.SHOW_DIFFERENCE, 1, FieldSet.BASE_PREVIOUS);
    table.update();
    // B less A within each region; A has no previous item, and totals over products show none
    assertEquals(13, sheet.getNumber(2, 8));
    assertNotEquals("0.00%", sheet.getCellFormat(2, 8, 2, 8).getNumberFormat().getFormatString());
    assertEquals(0, sheet.getType(2, 7));
    assertEquals(0, sheet.getType(2, 9));
    assertEquals(15, sheet.getNumber(4, 8));
  }

  /**
   * Writes the book as a Workbook stream in compound storage; stream and storage are closed before
   * the bytes are taken, then a new book with defaults loads them.
   */
  private static Workbook writtenAndRead(Workbook book) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CompoundStorage storage = new CompoundStorage(out);
    StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
    SheetBiffWriter writer = new SheetBiffWriter(book, storage, stream, true, true, null, (short) 0);
    writer.process();
    writer.dispose();
    stream.close();
    storage.close();
    Workbook back = new Workbook();
    back.initDefaults();
    back.loadStream(new ByteArrayInputStream(out.toByteArray()));
    return back;
  }

  @Test
  void aTableWrittenAsXlsReadsBackWithItsFieldsAndResults() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    // The table gets a 2024 page field laid out with wrap 1 over then down, North hidden, Product
    // descending and a second data field Mean; each of these must survive the xls round trip.
    fs.addField(3, ItemSet.PAGE).setPageItem("2024");
    fs.getAxisField(0).setItemHidden("North", true);
    fs.getAxisField(1).setOrder(ItemSet.ORDER_DESCENDING);
    fs.addDataField(2, "Mean", FieldSet.AVERAGE);
    fs.setPageLayout(1, true);
    table.update();

    Workbook back = writtenAndRead(book);
    WorksheetImpl read = back.getSheetAt(0);
    assertEquals(1, read.getPivotRangeCount());
    FieldSet got = read.getPivotRange(0);
    assertEquals(fs.getArea().getLastRow(), got.getArea().getLastRow());
    assertEquals(fs.getArea().getLastCol(), got.getArea().getLastCol());
    assertEquals(6, got.getCache().getRevision());
    assertEquals("Region", got.getCache().getCell(0).getName().toString());
    assertEquals(ItemSet.ROW, got.getAxisField(0).getAxis());
    assertTrue(got.getAxisField(0).isItemHidden("North"));
    assertEquals(ItemSet.ORDER_DESCENDING, got.getAxisField(1).getOrder());
    assertEquals("2024", got.getAxisField(3).getPageItem());
    assertEquals(1, got.getPageWrap());
    assertTrue(got.isPageOverThenDown());
    assertEquals(2, got.getDataFieldCount());
    assertEquals("Mean", got.getDataFieldName(1));
    assertEquals(FieldSet.AVERAGE, got.getDataFieldFunction(1));

    // the cells read back, and the same cells when the read table is laid out again
    String[][] cells = new String[12][6];
    for (int r = 0; r < cells.length; r++)
      for (int c = 0; c < 6; c++)
        cells[r][c] = sheet.getText(r, 6 + c);
    for (int pass = 0; pass < 2; pass++) {
      for (int r = 0; r < cells.length; r++)
        for (int c = 0; c < 6; c++)
          assertEquals(cells[r][c], read.getText(r, 6 + c), "row " + r + " col " + c);
      read.getPivotTable(0).refresh();
    }
  }

  @Test
  void aCopiedSheetHoldsATableOfItsOwnAndBothAreWrittenAndReadBack() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    // Inserting at sheet 1 with the book's selection copies the first sheet with its table. Hiding
    // North in the copy must not reach the original, and each sheet keeps its own state through
    // both the xls and the xlsx round trip.
    book.insertRange(1, book.getSelection());
    WorksheetImpl copy = book.getSheetAt(1);
    PivotTable copied = copy.getPivotTable(0);
    assertNotSame(table, copied);
    assertSame(copy, copied.getSheet());
    assertEquals("North", copy.getText(3, 6));
    copied.getPivotRange().getAxisField(0).setItemHidden("North", true);
    copied.refresh();
    // Without North the copy's row 3 shows West, while the original still shows North.
    assertEquals("West", copy.getText(3, 6));
    assertEquals("North", sheet.getText(3, 6));
    assertFalse(table.getPivotRange().getAxisField(0).isItemHidden("North"));

    Workbook back = writtenAndRead(book);
    assertEquals(1, back.getSheetAt(0).getPivotRangeCount());
    assertEquals(1, back.getSheetAt(1).getPivotRangeCount());
    assertFalse(back.getSheetAt(0).getPivotRange(0).getAxisField(0).isItemHidden("North"));
    assertTrue(back.getSheetAt(1).getPivotRange(0).getAxisField(0).isItemHidden("North"));
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    com.selnotia.xml.ZipPackage zip = new com.selnotia.xml.ZipPackage(out);
    new com.selnotia.spreadsheet.XmlWriter(zip, book).write();
    zip.flush();
    Workbook x = new Workbook(new com.selnotia.util.Workbook());
    x.reset(true);
    com.selnotia.xml.ZipPackage in = new com.selnotia.xml.ZipPackage(new ByteArrayInputStream(out.toByteArray()));
    com.selnotia.spreadsheet.StyleReader.create(in, x, 0).read();
    in.close();
    assertFalse(x.getSheetAt(0).getPivotRange(0).getAxisField(0).isItemHidden("North"));
    assertTrue(x.getSheetAt(1).getPivotRange(0).getAxisField(0).isItemHidden("North"));
    for (int r = 0; r < 6; r++)
      for (int c = 6; c < 10; c++)
        assertEquals(copy.getText(r, c), x.getSheetAt(1).getText(r, c));
  }

  /**
   * The xlsx counterpart of writtenAndRead: XmlWriter into a zip package, flushed, then
   * StyleReader reads the package into a fresh, reset book before the input is closed.
   */
  private static Workbook xlsxWrittenAndRead(Workbook book) throws Exception {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    com.selnotia.xml.ZipPackage zip = new com.selnotia.xml.ZipPackage(out);
    new com.selnotia.spreadsheet.XmlWriter(zip, book).write();
    zip.flush();
    Workbook back = new Workbook(new com.selnotia.util.Workbook());
    back.reset(true);
    com.selnotia.xml.ZipPackage in = new com.selnotia.xml.ZipPackage(new ByteArrayInputStream(out.toByteArray()));
    com.selnotia.spreadsheet.StyleReader.create(in, back, 0).read();
    in.close();
    return back;
  }

  @Test
  void datesInRunsOfSevenDaysReadBackFromXlsxWithTheirRuns() throws Exception {
    // Three dates grouped with unit 4 and an interval of 7; only the cache is rebuilt, no field is
    // placed and update is never called, since only the groups are compared after the xlsx round
    // trip.
    String[] days = { "2024-01-01", "2024-01-08", "2024-01-20" };
    sheet.setText(20, 0, "Day");
    for (int i = 0; i < days.length; i++)
      sheet.setEntry(21 + i, 0, days[i]);
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    def.getSource().setRange(sheet, 20, 0, 23, 0);
    def.setDestination(sheet, 20, 6);
    FieldSet fs = pivots.apply(def).getPivotRange();
    PivotField2 day = fs.getCache().getCell(0);
    day.setManual(false);
    day.createGroup(-1, -1);
    day.setDateUnit(4);
    day.setGroupInterval(7);
    fs.getCache().refresh(true);
    fs.getCache().recalcAll();

    PivotField2 got = xlsxWrittenAndRead(book).getSheetAt(0).getPivotRange(0).getCache().getCell(0);
    assertEquals(4, got.getDateUnit());
    assertEquals(7, got.getGroupInterval());
    assertEquals(day.getGroupItemCount(), got.getGroupItemCount());
    for (int i = 0; i < got.getGroupItemCount(); i++)
      assertEquals(day.getNumberGroupItem(i).getValue().toString(), got.getNumberGroupItem(i).getValue().toString());
  }

  @Test
  void aTableReadFromXlsxIsWrittenAgainOverTheSameSource() throws Exception {
    // the sales again from row 21 on
    for (int r = 0; r < SALES.length; r++)
      for (int c = 0; c < 3; c++)
        if (SALES[r][c] instanceof String)
          sheet.setText(20 + r, c, (String) SALES[r][c]);
        else
          sheet.setNumber(20 + r, c, (Double) SALES[r][c]);
    // The records fill rows 20 to 26 and columns 0 to 2, which in A1 notation is A21:C27; the
    // table still sits at G1, away from its source.
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    def.getSource().setRange(sheet, 20, 0, 20 + SALES.length - 1, 2);
    def.setDestination(sheet, 0, 6);
    PivotTable table = pivots.apply(def);
    table.getPivotRange().addField(0, ItemSet.ROW);
    table.getPivotRange().addDataField(2, null, FieldSet.SUM);
    table.update();

    // Two round trips: the range read from the first must be written again unchanged.
    WorksheetImpl twice = xlsxWrittenAndRead(xlsxWrittenAndRead(book)).getSheetAt(0);
    assertEquals("A21:C27", PivotDefinition.cells(twice.getPivotRange(0).getCache().getTextFormat()));
    // Row 21 column 2 is the first record's amount, 10 becoming 11, so East sums 47 + 1 = 48 after
    // refresh.
    twice.setNumber(21, 2, 11);
    twice.getPivotTable(0).refresh();
    assertEquals("East", twice.getText(2, 6));
    assertEquals(48, twice.getNumber(2, 7));
  }

  @Test
  void aTableWrittenAsXlsxReadsBackWithItsFieldsAndResults() throws Exception {
    // The xlsx form of the xls test with the same table; here the destination row is compared, and
    // rows 0 to 11, columns 6 to 13 are checked as read and after a refresh from the source.
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    fs.addField(3, ItemSet.PAGE).setPageItem("2024");
    fs.getAxisField(0).setItemHidden("North", true);
    fs.getAxisField(1).setOrder(ItemSet.ORDER_DESCENDING);
    fs.addDataField(2, "Mean", FieldSet.AVERAGE);
    fs.setPageLayout(1, true);
    table.update();

    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    com.selnotia.xml.ZipPackage zip = new com.selnotia.xml.ZipPackage(out);
    new com.selnotia.spreadsheet.XmlWriter(zip, book).write();
    zip.flush();
    Workbook back = new Workbook(new com.selnotia.util.Workbook());
    back.reset(true);
    com.selnotia.xml.ZipPackage in = new com.selnotia.xml.ZipPackage(new ByteArrayInputStream(out.toByteArray()));
    com.selnotia.spreadsheet.StyleReader.create(in, back, 0).read();
    in.close();

    WorksheetImpl read = back.getSheetAt(0);
    assertEquals(1, read.getPivotRangeCount());
    FieldSet got = read.getPivotRange(0);
    assertEquals(fs.getArea().getFirstRow(), got.getDestinationRow());
    assertEquals(6, got.getCache().getRevision());
    assertEquals("Product", got.getCache().getCell(1).getName().toString());
    assertTrue(got.getAxisField(0).isItemHidden("North"));
    assertEquals(ItemSet.ORDER_DESCENDING, got.getAxisField(1).getOrder());
    assertEquals("2024", got.getAxisField(3).getPageItem());
    assertEquals(1, got.getPageWrap());
    assertTrue(got.isPageOverThenDown());
    assertEquals("Mean", got.getDataFieldName(1));
    assertEquals(FieldSet.AVERAGE, got.getDataFieldFunction(1));

    // the cells read back, and the same cells when the read table is refreshed from its source
    for (int pass = 0; pass < 2; pass++) {
      for (int r = 0; r < 12; r++)
        for (int c = 6; c < 14; c++)
          assertEquals(sheet.getText(r, c), read.getText(r, c), "row " + r + " col " + c);
      read.getPivotTable(0).refresh();
    }
  }

  @Test
  void theZonesFindTheFieldsOfTheCellsTheTableWrites() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    // Year as a page field with no item pushes the table down two rows: the Product header to (2,
    // 7), the B item to (3, 8), the grand total column to 9 and the grand total row to 7. The
    // zones map such cells back to their fields, and the grand totals to the data field.
    fs.addField(3, ItemSet.PAGE);
    table.update();
    PivotDropZone rows = fs.getRowZone(), cols = fs.getColumnZone();
    assertEquals("Product", sheet.getText(2, 7));
    assertSame(fs.getAxisField(1), cols.getFieldAt(2, 7));
    assertTrue(cols.getFieldRanges().getRangeAtIndex(0).contains(2, 7));
    assertTrue(rows.getFieldRanges().getRangeAtIndex(0).contains(3, 6));
    assertEquals("B", sheet.getText(3, 8));
    assertSame(fs.getAxisField(1), cols.getFieldAt(3, 8));
    assertTrue(cols.getFieldAt(3, 9).isDataField());
    assertEquals("West", sheet.getText(6, 6));
    assertSame(fs.getAxisField(0), rows.getFieldAt(6, 6));
    assertEquals("Grand Total", sheet.getText(7, 6));
    assertTrue(rows.getFieldAt(7, 6).isDataField());
  }

  @Test
  void rowZoneLinesRunItemsThenTheirSubtotalThenTheGrandTotalWithTheirSums() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    fs.removeField(1);
    fs.addField(1, ItemSet.ROW);
    table.update();
    PivotDropZone rows = fs.getRowZone();
    // With both fields on rows, each region's items come before its subtotal line, then the grand
    // total; text joins the outer and inner item names, keeps only the outer on a subtotal and is
    // empty on the grand total.
    String[] shown = { "East A", "East B", "East", "North B", "North", "West A", "West B", "West", "" };
    double[] sums = { 17, 30, 47, 1, 1, 5, 20, 25, 73 };
    assertEquals(shown.length, rows.getItemCount());
    for (int i = 0; i < shown.length; i++) {
      ItemChain line = rows.getItem(i);
      String text = line.isGrandTotal() ? "" : line.getNode(0).getDisplayText() + (line.isSubtotal() ? "" : " " + line.getNode(1).getDisplayText());
      assertEquals(shown[i], text);
      assertEquals(sums[i], fs.getDataFields().getTotal(line, 0));
    }
    assertTrue(rows.getItem(2).isSubtotal());
    assertTrue(rows.getItem(8).isGrandTotal());
    assertEquals(1, rows.getItem(1).getMergeLevel());
  }

  @Test
  @org.junit.jupiter.api.Timeout(value = 20, threadMode = org.junit.jupiter.api.Timeout.ThreadMode.SEPARATE_THREAD)
  void rowZoneKeepsOnlyTheTopProductByItsSumInEachRegion() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    fs.removeField(1);
    // Product descending by data field 0 with a top count of 1 keeps B in every region: 30 over 17
    // in East, 20 over 5 in West, and North has only B. The grand total is then 30 + 1 + 20 = 51,
    // not 73, as the dropped A items leave the totals.
    ItemSet product = fs.addField(1, ItemSet.ROW);
    product.setOrder(ItemSet.ORDER_DESCENDING);
    product.setSortField(0);
    product.setTopCount(1);
    table.update();
    PivotDropZone rows = fs.getRowZone();
    // East B 30, East Total, North B 1, North Total, West B 20, West Total, Grand Total
    assertEquals(7, rows.getItemCount());
    double[] sums = { 30, 30, 1, 1, 20, 20, 51 };
    for (int i = 0; i < sums.length; i++)
      assertEquals(sums[i], fs.getDataFields().getTotal(rows.getItem(i), 0));
    assertEquals("B", rows.getItem(0).getNode(1).getDisplayText().toString());
    assertEquals("B", rows.getItem(4).getNode(1).getDisplayText().toString());
  }

  @Test
  void twoDataFieldsSplitEachColumnItemIntoALinePerDataFieldSharingItsSequence() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    // A second data field sits at place 1 in the column zone, so each column item splits into one
    // line per data field, sum then mean, both carrying the same item and sequence.
    fs.addDataField(2, "Mean", FieldSet.AVERAGE);
    table.update();
    PivotDropZone cols = fs.getColumnZone();
    assertEquals(1, cols.getDataFieldPosition());
    // A, B and the grand total, each once per data field
    assertEquals(6, cols.getItemCount());
    for (int i = 0; i < 6; i += 2) {
      assertEquals(0, cols.getItem(i).getDataIndex());
      assertEquals(1, cols.getItem(i + 1).getDataIndex());
      assertEquals(cols.getItem(i).getSequence(), cols.getItem(i + 1).getSequence());
      assertEquals(cols.getItem(i).getNode(0), cols.getItem(i + 1).getNode(0));
    }
    assertTrue(cols.getItem(4).isGrandTotal());
    assertEquals("B", cols.getItem(2).getNode(0).getDisplayText().toString());
  }

  @Test
  void aProductShowingAllItemsGetsALineInEveryRegionEvenWithoutRecords() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    fs.removeField(1);
    // Showing all items gives North an A line with no records, whose total is NaN, beside North B
    // with 1.
    fs.addField(1, ItemSet.ROW).setShowAllItems(true);
    table.update();
    PivotDropZone rows = fs.getRowZone();
    // East A, East B, East Total, North A, North B, North Total, West A, West B, West Total, Grand Total
    assertEquals(10, rows.getItemCount());
    ItemChain northA = rows.getItem(3);
    assertEquals("North", northA.getNode(0).getDisplayText().toString());
    assertEquals("A", northA.getNode(1).getDisplayText().toString());
    assertTrue(Double.isNaN(fs.getDataFields().getTotal(northA, 0)));
    assertEquals(1, fs.getDataFields().getTotal(rows.getItem(4), 0));
  }

  @Test
  void customSubtotalsOfTheInnerFieldAddALinePerItemAndFunction() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    fs.removeField(1);
    ItemSet product = fs.addField(1, ItemSet.ROW);
    // Custom subtotals on the inner field add lines after the eight region lines: A over 10, 7 and
    // 5 gives sum 22 and count 3; B over 20, 30 and 1 gives 51 and 3. These lines carry a blank
    // outer node.
    product.setSubtotal(FieldSet.SUM, true);
    product.setSubtotal(FieldSet.COUNT, true);
    table.update();
    PivotDropZone rows = fs.getRowZone();
    // the eight region lines, then A Sum, A Count, B Sum, B Count, then the grand total
    assertEquals(13, rows.getItemCount());
    double[] values = { 22, 3, 51, 3 };
    for (int i = 0; i < 4; i++) {
      ItemChain line = rows.getItem(8 + i);
      assertTrue(line.getNode(0).isBlank());
      assertEquals(i % 2 == 0 ? FieldSet.SUM : FieldSet.COUNT, line.getFunction());
      assertEquals(values[i], fs.getDataFields().getTotal(line, 0));
    }
  }

  @Test
  void areaTypeFollowsTheAxisOfItsFields() throws Exception {
    FieldSet fs = regionByProduct(FieldSet.SUM).getPivotRange();
    // Zones and the item filter are checked without an update. The Year page field has no place in
    // the row zone, so getPosition gives -1; enabling the filter on index 1 makes Region match it,
    // and clearing it does not.
    fs.addField(3, ItemSet.PAGE);
    CellFormat rows = fs.getRowZone();
    assertEquals(CellFormat.ROW_AREA, rows.getAreaType());
    assertEquals(CellFormat.COLUMN_AREA, fs.getColumnZone().getAreaType());
    assertEquals(-1, rows.getPosition(fs.getAxisField(3)));

    ItemSet region = fs.getAxisField(0);
    region.setFilterIndex(1);
    region.enableItemFilter();
    assertTrue(region.matchesFilter());
    region.clearItemFilter();
    assertFalse(region.matchesFilter());
  }

  @Test
  void itemsFoundByCachePlaceAndPageItem() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
    FieldSet fs = table.getPivotRange();
    // A page field with no chosen item has no current item until setPageItem and update.
    ItemSet year = fs.addField(3, ItemSet.PAGE);
    table.update();
    assertNull(year.getCurrentItem());
    year.setPageItem("2024");
    table.update();
    assertEquals("2024", year.getCurrentItem().getDisplayText().toString());

    ItemSet region = fs.getAxisField(0);
    // getItem follows the sorted order East, North, West, while getItemAt follows the order of
    // first appearance in SALES, East, West, North, and gives null past the third item.
    assertEquals("West", region.getItem(2).getDisplayText().toString());
    assertEquals("North", region.getItemAt(2).getDisplayText().toString());
    assertNull(region.getItemAt(3));
  }
}

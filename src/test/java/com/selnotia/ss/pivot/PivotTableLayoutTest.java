package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pivot tables made through the book's pivot handler and laid out into the cells of a sheet. */
class PivotTableLayoutTest {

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
    def.getSource().setRange(sheet, 0, 0, SALES.length - 1, 3);
    def.setDestination(sheet, 0, 6);
    PivotTable table = pivots.apply(def);
    FieldSet fs = table.getPivotRange();
    fs.addField(0, AxisField.ROW);
    fs.addField(1, AxisField.COLUMN);
    fs.addDataField(2, null, function);
    table.update();
    return table;
  }

  @Test
  void regionsInRowsAndProductsInColumnsGiveTotalsAndGrandTotals() throws Exception {
    PivotTable table = regionByProduct(FieldSet.SUM);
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
    assertEquals(5, table.getPivotRange().getArea().getLastRow());
    assertEquals(9, table.getPivotRange().getArea().getLastCol());
  }
}

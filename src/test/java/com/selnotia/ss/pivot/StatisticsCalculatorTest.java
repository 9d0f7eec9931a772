/*
 * Builds a small sheet of regions and amounts and turns it into a pivot table, with Region on rows
 * and Amount as the only data field. It then checks the sample standard deviation reported for
 * each row line. The helper returns the field set after update, so each test reads totals by a row
 * item's sequence and data index 0.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import org.junit.jupiter.api.Test;

/** The totals of the row lines of a pivot table, computed by its value axis's calculator. */
class StatisticsCalculatorTest {

  /** Region on rows, East 10, 30, 7; North 1; West 20, "n/a", 5 */
  private FieldSet regions(int function) throws Exception {
    Workbook book = new Workbook();
    book.initDefaults();
    WorksheetImpl sheet = book.getSheetAt(0);
    // Row 0 is the header, and West has one text amount among its numbers, so the deviation must
    // skip values that are not numbers.
    Object[][] rows = { { "Region", "Amount" }, { "East", 10.0 }, { "North", 1.0 }, { "West", 20.0 },
        { "East", 30.0 }, { "West", "n/a" }, { "East", 7.0 }, { "West", 5.0 } };
    for (int r = 0; r < rows.length; r++) {
      sheet.setText(r, 0, (String) rows[r][0]);
      if (rows[r][1] instanceof String)
        sheet.setText(r, 1, (String) rows[r][1]);
      else
        sheet.setNumber(r, 1, (Double) rows[r][1]);
    }
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    // The source spans rows 0 to 7 and columns 0 to 1, header included, so row 0 gives the field
    // names.
    def.getSource().setRange(sheet, 0, 0, rows.length - 1, 1);
    def.setDestination(sheet, 0, 4);
    com.selnotia.ss.PivotTable table = pivots.apply(def);
    FieldSet fs = table.getPivotRange();
    fs.addField(0, ItemSet.ROW);
    fs.addDataField(1, null, function);
    table.update();
    return fs;
  }

  @Test
  void sampleDeviationOfEachLineLeavesTextOut() throws Exception {
    FieldSet fs = regions(FieldSet.STDDEV);
    PivotDropZone rows = fs.getRowZone();
    // East's three numbers give a sample variance of 938 / 6. North's single number leaves n - 1 =
    // 0, so its total is NaN. West drops its text and keeps 20 and 5: mean 12.5, variance (7.5 *
    // 7.5 * 2) / 1 = 112.5.
    PivotFieldInfo values = fs.getDataFields();
    // East 10, 30, 7: (3 * 1049 - 47 * 47) / (3 * 2)
    assertEquals(Math.sqrt(938.0 / 6), values.getTotal(rows.getItem(0).getSequence(), 0), 1e-9);
    // North has one number only
    assertTrue(Double.isNaN(values.getTotal(rows.getItem(1).getSequence(), 0)));
    // West 20 and 5, the text left out of the count
    assertEquals(Math.sqrt(112.5), values.getTotal(rows.getItem(2).getSequence(), 0), 1e-9);
  }
}

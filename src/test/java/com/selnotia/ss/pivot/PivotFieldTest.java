/*
 * Makes a pivot table from a four-row sheet range through BookPivotCache, with Region as a row
 * field and a sum of Amount as data. Fields of the resulting FieldSet are wrapped in PivotField to
 * test their default summary, the base field and item of a show-as calculation, and undo states.
 * The setup stores the headers and regions as text and the amounts as numbers, and the tests show
 * a text field defaults to a count and a number field to a sum.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data field of a pivot table made through the book: its summary, show-as base and undo. */
class PivotFieldTest {

  private FieldSet fs;

  @BeforeEach
  void table() throws Exception {
    Workbook book = new Workbook();
    book.initDefaults();
    WorksheetImpl sheet = book.getSheetAt(0);
    String[][] rows = { { "Region", "Amount" }, { "East", "10" }, { "West", "20" }, { "East", "5" } };
    for (int r = 0; r < rows.length; r++) {
      sheet.setText(r, 0, rows[r][0]);
      // Row 0 holds the headers, so only rows 1 to 3 get numbers in column 1.
      if (r == 0)
        sheet.setText(r, 1, rows[r][1]);
      else
        sheet.setNumber(r, 1, Double.parseDouble(rows[r][1]));
    }
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    def.getSource().setRange(sheet, 0, 0, rows.length - 1, 1);
    def.setDestination(sheet, 0, 4);
    fs = pivots.apply(def).getPivotRange();
    fs.addField(0, ItemSet.ROW);
    fs.addDataField(1, null, FieldSet.SUM);
    fs.getOptions().setEnabled(true);
  }

  @Test
  void aTextFieldIsCountedAndANumberFieldSummed() {
    // ItemSet index 0 is Region and index 1 is Amount, matching the source columns.
    PivotField region = new PivotField(new ItemSet(fs, 0, 0));
    PivotField amount = new PivotField(new ItemSet(fs, 1, 0));
    assertEquals(PivotTable.COUNT, region.getSummaryTypeInt());
    assertEquals("Count of Region", region.describe());
    assertEquals(PivotTable.SUM, amount.getSummaryTypeInt());
    assertEquals("Sum of Amount", amount.describe());
    // Amount's legacy index is 1.
    assertEquals(1, amount.getLegacyIndex());
  }

  @Test
  void percentOfABaseItemNeedsTheBaseFieldsItem() {
    PivotField amount = new PivotField(new ItemSet(fs, 1, 0));
    amount.setItemIndexValue(PivotTable.SHOW_PERCENT);
    amount.setGroupFieldAt(0);
    assertEquals(0, amount.getGroupFieldIndex());
    // Region is refreshed so its items exist before item 1 is chosen as the base, and the group
    // items then return that same item object.
    fs.getFieldAt(0).refresh();
    amount.setSortIndexed(1);
    assertSame(fs.getFieldAt(0).getItemAt(1), amount.getGroupItems());
    assertEquals(1, amount.getSortedIndex());
    // BASE_PREVIOUS is stored as the sorted index as it is given.
    amount.setSortIndexed(PivotTable.BASE_PREVIOUS);
    assertEquals(PivotTable.BASE_PREVIOUS, amount.getSortedIndex());
  }

  @Test
  void anUndoBringsBackTheSummaryAndAStaleBaseIsDropped() throws Exception {
    PivotField amount = new PivotField(new ItemSet(fs, 1, 0));
    // before holds the sum with no show-as. after holds average, SHOW_DIFFERENCE and base field 0,
    // recorded as a FUNCTION change.
    PivotUndoState before = amount.createUndoState();
    amount.setSummaryTypeSafe(PivotTable.AVERAGE);
    amount.setItemIndexValue(PivotTable.SHOW_DIFFERENCE);
    amount.setGroupFieldAt(0);
    PivotUndoState after = amount.createUndoState();
    assertEquals(PivotChange.SummaryKind.FUNCTION, after.getKind());
    // Restoring before brings back SUM and show-as index 0.
    amount.restoreState(before);
    assertEquals(PivotTable.SUM, amount.getSummaryTypeInt());
    assertEquals(0, amount.getItemIndexInt());
    amount.restoreState(after);
    // With after restored, removing field 0 leaves the base on a field that is gone, and
    // clearStaleGroup resets both the base field and the show-as index to 0.
    fs.removeField(0);
    amount.clearStaleGroup();
    assertEquals(0, amount.getGroupFieldIndex());
    assertEquals(0, amount.getItemIndexInt());
  }
}

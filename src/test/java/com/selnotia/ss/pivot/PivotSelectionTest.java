/*
 * Lays out a pivot table with Region on rows and summed Amount over a small sheet, then checks a
 * label selection that holds one item condition. The selection matches only the row-zone lines of
 * East. The condition restricts nothing until apply runs, and after that the region field reports
 * a filter. The same condition built over the cache, from the cache field and the item's source,
 * gives the same answers.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

import org.junit.jupiter.api.Test;

/** Selections of the items of a laid-out pivot table, as its row zone shows them. */
class PivotSelectionTest {

  @Test
  void anItemSelectionCoversOnlyTheLinesOfItsItem() throws Exception {
    Workbook book = new Workbook();
    book.initDefaults();
    WorksheetImpl sheet = book.getSheetAt(0);
    // Row 0 is the header. East appears on rows 1 and 3, so its item gathers the amounts 1 and 3,
    // because each record's amount is its row number.
    String[] regions = { "Region", "East", "West", "East", "North" };
    for (int r = 0; r < regions.length; r++) {
      sheet.setText(r, 0, regions[r]);
      if (r > 0)
        sheet.setNumber(r, 1, r);
    }
    sheet.setText(0, 1, "Amount");
    PivotCache pivots = new BookPivotCache(book);
    PivotDefinition def = pivots.createDefinition();
    def.getSource().setRange(sheet, 0, 0, regions.length - 1, 1);
    def.setDestination(sheet, 0, 4);
    PivotTable table = pivots.apply(def);
    FieldSet fs = table.getPivotRange();
    ItemSet region = fs.addField(0, ItemSet.ROW);
    fs.addDataField(1, null, FieldSet.SUM);
    table.update();

    PivotDropZone rows = fs.getRowZone();
    // Node 0 of the region field in the row zone is East, the first item in the zone's ascending
    // order.
    PivotNode east = rows.getNode(region, 0);
    assertEquals("East", east.getDisplayText().toString());
    PivotSelection selection = PivotSelection.createLabelSelection(fs, false, false);
    ItemCondition condition = new ItemCondition(selection, region, false);
    condition.addItem(east);
    selection.addSelection(condition);
    // not applied yet, the condition restricts nothing
    assertTrue(selection.appliesTo(fs, 1, -1));
    assertTrue(condition.apply(fs));
    assertTrue(region.matchesFilter());
    assertTrue(selection.appliesTo(fs, 0, -1));
    assertFalse(selection.appliesTo(fs, 1, -1));
    assertTrue(selection.appliesTo(fs, -1, 0));

    // over the cache, the condition names the cache field and its item, and holds the same way
    PivotSelection overCache = PivotSelection.createLabelSelection(fs.getCache(), false, true);
    // Here the condition is built from the region's source area and East's source item, not from
    // the table's field and node.
    ItemCondition byValue = new ItemCondition(overCache, region.getSourceArea(), false);
    byValue.addItem(((SortItem) east).getSource());
    overCache.addSelection(byValue);
    assertTrue(overCache.appliesTo(fs, 0, -1));
    assertFalse(overCache.appliesTo(fs, 1, -1));
  }
}

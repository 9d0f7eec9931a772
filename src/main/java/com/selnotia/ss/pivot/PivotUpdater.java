/*
 * Carries one change to a painter's current sheet. apply removes the table at a location and
 * clears those cells, and place adds a table to its sheet unless it is already there. finish
 * resets the painter's layout when either a location or a table was given. A null location means
 * nothing is removed or cleared.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotTable;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;

/**
 * One change of the pivot tables shown by a sheet painter: the cells a table covered are cleared
 * (with the table) or a table is placed, and the painter repaints when the change is finished.
 */
public class PivotUpdater
{
   private final CellRange location;
   private final SheetPainter painter;
   private final WorksheetImpl sheet;
   private PivotTable placed;

   private PivotUpdater(CellRange location, SheetPainter painter)
   {
      this.location = location;
      this.painter = painter;
      // The sheet is taken once, at creation, and apply works on it even if the painter later
      // shows another sheet.
      this.sheet = painter.getCurrentSheet();
   }

   /** an update of the cells <code>location</code> of the painter's current sheet; null when a new table is placed */
   public static PivotUpdater create(CellRange location, SheetPainter painter)
   {
      return new PivotUpdater(location, painter);
   }

   /** the table that the update places on its sheet */
   public void place(PivotTable table)
   {
      placed = table;
      // The table is added only when its sheet does not already give this table at its location,
      // so placing it twice adds it once.
      if (table.getSheet().getPivotTableAt(table.getLocation()) != table)
         table.getSheet().addPivotTable(table);
   }

   /** takes the table at the location off the sheet and clears its cells */
   public void apply() throws InvalidArgumentException
   {
      if (location == null)
         return;
      // The table is removed first, and then the whole location range is cleared whether or not a
      // table was found.
      PivotTable table = sheet.getPivotTableAt(location);
      if (table != null)
         sheet.removePivotTable(table);
      sheet.clearRangeCells(location.getFirstRow(), location.getFirstCol(), location.getLastRow(), location.getLastCol());
   }

   /** shows the change: the painter lays out and paints again */
   public void finish()
   {
      // When neither a location nor a table was given there is nothing to show, so the layout is
      // left alone.
      if (location != null || placed != null)
         painter.resetLayout();
   }
}

/*
 * Holds one pivot table and hands it out wrapped in a PivotTableRef.
 */
package com.selnotia;

import com.selnotia.ss.PivotTable;
import com.selnotia.ss.pivot.PivotTableRef;

/**
 * A pivot table of a workbook as the workbook hands it out: the table and the cells it covers.
 */
public class BookPivotRange
{
   private final PivotTable table;

   public BookPivotRange(PivotTable table)
   {
      this.table = table;
   }

   /** the table as a chart names it (its sheet and name) and reads it (its cells and fields) */
   public PivotTableRef getPivotRange()
   {
      // A new PivotTableRef wraps the table on every call, so two calls return distinct objects.
      return new PivotTableRef(table);
   }
}

package com.selnotia;

import com.selnotia.ss.PivotTable;
import com.selnotia.ss.pivot.PivotRange;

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

   /** the cells the table covers, with its fields */
   public PivotRange getPivotRange()
   {
      return table.getPivotRange();
   }
}

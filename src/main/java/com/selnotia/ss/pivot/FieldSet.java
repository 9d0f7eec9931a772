/*
 * Binds a pivot cache to the cell area it covers; every behavior is inherited from PivotTable.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;

/**
 * The pivot table as the sheet and the formulas hold it: a PivotTable showing a cache over the
 * cells it covers.
 */
public class FieldSet extends PivotTable
{
   public FieldSet(SheetModel cache, CellRange area)
   {
      super(cache, area);
   }
}

/*
 * Identifies a pivot table by its sheet's name and its own name, which go to PivotReference, and
 * answers the cells it covers and the field count of each axis by asking the FieldSet that the
 * table returned when this reference was made.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotTable;

/**
 * A pivot table as a chart that shows it names and reads it: by its sheet and name, and through
 * the cells it covers and the fields on its axes.
 */
public class PivotTableRef extends PivotReference implements PivotRange
{
   private final FieldSet range;

   public PivotTableRef(PivotTable table)
   {
      super(table.getSheet().getName(), table.getName().toString());
      range = table.getPivotRange();
   }

   public CellRange getArea()
   {
      return range.getArea();
   }

   public int getFieldCount(Axis axis)
   {
      return range.getFieldCount(axis);
   }
}

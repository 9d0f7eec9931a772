/*
 * Read-only view of a pivot table's cells and its number of fields on each of the four axes.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;

/**
 * The cells of a pivot table on its sheet, as a chart that shows the table reads them.
 */
public interface PivotRange
{
   /** the axes of a pivot table */
   enum Axis
   {
      ROW, COLUMN, PAGE, DATA
   }

   /** the cells the table covers */
   CellRange getArea();

   /** the number of fields on an axis */
   int getFieldCount(Axis axis);
}

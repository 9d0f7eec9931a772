/*
 * Supplies the cell formats ItemChain.write uses when it puts a zone's labels on the sheet, one
 * request per cell, for the table it was built for. Labels of an ItemSet defer to the table's
 * style resolver, any other label gets a new bold format, and the protection of the table's sheet
 * decides whether labels may be merged.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.WorksheetImpl;

/**
 * The cell formats the row and column zones of a pivot table write their cells in: field and
 * item labels bold (in their field's number format), other cells in the book's default format.
 */
public class FormatProvider
{
   private final PivotTable table;

   public FormatProvider(PivotTable table)
   {
      this.table = table;
   }

   /** the format of the label of <code>field</code> (or of one of its items) at (row, col) */
   public CellFormat getStyle(int row, int col, Cell field)
   {
      if (field instanceof ItemSet)
         return table.getStyleResolver().getLabelStyle(row, col, (ItemSet) field);
      CellFormatImpl f = new CellFormatImpl(table.getWorkbook());
      f.setFontBold(true);
      return f.toCellFormat();
   }

   /** the format of a cell of the zone that shows no label */
   public CellFormat getDefaultStyle(int row, int col)
   {
      return new CellFormatImpl(table.getWorkbook()).toCellFormat();
   }

   /** whether labels may not be merged: the table's sheet is protected */
   public boolean isMergeDisabled()
   {
      WorksheetImpl sheet = table.getSheet();
      // A table with no sheet yet allows merging.
      return sheet != null && sheet.isProtected();
   }
}

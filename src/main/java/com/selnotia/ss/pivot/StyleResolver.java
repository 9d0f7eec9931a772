/*
 * Makes a new cell format from the table's workbook on every call, so no format object is shared
 * between cells; captions get only bold type, and values get only a number format.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.util.NumFormat;

/**
 * The cell formats a pivot table writes its cells in: field captions bold, values in the number
 * format asked for, or else in their field's, over the book's default format.
 */
public class StyleResolver
{
   private final PivotTable table;

   StyleResolver(PivotTable table)
   {
      this.table = table;
   }

   /** the format of the caption of <code>field</code> at (row, col) */
   public CellFormat getLabelStyle(int row, int col, ItemSet field)
   {
      // The row, column and field are not read, so every caption gets the same bold format.
      CellFormatImpl f = new CellFormatImpl(table.getWorkbook());
      f.setFontBold(true);
      return f.toCellFormat();
   }

   /** the format of a value of <code>field</code> at (row, col): in <code>format</code>, or the field's number format when null */
   public CellFormat getValueStyle(int row, int col, ItemSet field, NumFormat format)
   {
      CellFormatImpl f = new CellFormatImpl(table.getWorkbook());
      // A format passed in wins; otherwise the field's format from getValueRange is used, and when
      // that is null too the cell keeps the default number format.
      NumFormat nf = format != null ? format : field.getValueRange();
      if (nf != null)
         f.setNumFormat(nf);
      return f.toCellFormat();
   }
}

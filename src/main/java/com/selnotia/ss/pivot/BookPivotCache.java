/*
 * Creates pivot definitions bound to one workbook and applies them to produce pivot tables. It
 * also finds the pivot table that lies under the active cell of the book's active sheet.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Selection;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;

/**
 * The pivot tables of one book, made from definitions and found at the book's active cell.
 */
public class BookPivotCache implements PivotCache
{
   private final Workbook book;

   public BookPivotCache(Workbook book)
   {
      this.book = book;
   }

   public PivotDefinition createDefinition()
   {
      return new PivotDefinition(book);
   }

   public PivotTable apply(PivotDefinition definition) throws InvalidArgumentException
   {
      if (definition == null)
         throw new InvalidArgumentException("InvalidArgument");
      return definition.apply();
   }

   public PivotTable getActivePivotTable()
   {
      WorksheetImpl sheet = book.getSelection().getActiveSheet();
      // With no active sheet there is no active cell, so no table can be found.
      if (sheet == null)
         return null;
      // the selection of the sheet's own view, which the painter and the files keep
      Selection cell = sheet.getDefaultView().getSelection();
      // The active cell is wrapped as a one-cell range for the lookup.
      return sheet.getPivotTableAt(new CellRange(cell.getActiveRow(), cell.getActiveColumn()));
   }
}

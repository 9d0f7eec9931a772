/*
 * Stores the worksheet and pivot cache given at construction, both fixed for the object's life.
 */
package com.selnotia;

import com.selnotia.spreadsheet.Worksheet;
import com.selnotia.ss.pivot.PivotCache;

/**
 * The pivot tables of a workbook: the book they stand in and the handler that makes and finds them.
 */
public class BookPivotRangeModel
{
   private final Worksheet book;
   private final PivotCache cache;

   public BookPivotRangeModel(Worksheet book, PivotCache cache)
   {
      this.book = book;
      this.cache = cache;
   }
}

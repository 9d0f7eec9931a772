package com.selnotia;

import com.selnotia.ss.BookModel;
import com.selnotia.ss.pivot.PivotCache;

/**
 * The pivot tables of a workbook: the book they stand in and the handler that makes and finds them.
 */
public class BookPivotRangeModel
{
   private final BookModel book;
   private final PivotCache cache;

   public BookPivotRangeModel(BookModel book, PivotCache cache)
   {
      this.book = book;
      this.cache = cache;
   }
}

/*
 * Names the two places a pivot cache's records can come from; the class cannot be instantiated.
 */
package com.selnotia.ss.pivot;

/**
 * The kinds of source a pivot cache reads its records from.
 */
public final class SourceKind
{
   private SourceKind()
   {
   }

   /** BOOK: a range or name of the book (source type 0); CACHE: another cache (source type 3) */
   public enum Mode
   {
      BOOK, CACHE
   }
}

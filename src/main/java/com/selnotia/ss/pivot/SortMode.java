/*
 * Holds the three default sort choices for a pivot table's row and column fields.
 */
package com.selnotia.ss.pivot;

/**
 * How a pivot table sorts the items of its row and column fields by default.
 */
public interface SortMode
{
   /** no field sorted, every field sorted, or only the outermost field of a zone with several */
   enum Kind
   {
      NONE, ALL, FIRST
   }
}

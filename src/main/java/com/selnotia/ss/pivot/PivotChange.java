/*
 * Serves only as a holder for the nested SummaryKind enum; the private constructor means no
 * instance of it is ever made.
 */
package com.selnotia.ss.pivot;

/**
 * The kinds of change a pivot table's fields go through.
 */
public final class PivotChange
{
   /** what a data field's change does to the way it summarizes its records */
   public enum SummaryKind
   {
      /** the values are summed as they are */
      NONE,
      /** they are summarized with another function, or shown against a base item */
      FUNCTION
   }

   private PivotChange()
   {
   }
}

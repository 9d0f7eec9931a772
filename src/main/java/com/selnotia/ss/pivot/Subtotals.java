/*
 * Names the three ways a row or column field can show subtotals for its items.
 */
package com.selnotia.ss.pivot;

/**
 * The subtotals a row or column field of a pivot table shows for its items.
 */
public interface Subtotals
{
   /** none, one automatic subtotal (each data field with its own function), or one per chosen function */
   enum Mode
   {
      NONE, AUTOMATIC, CUSTOM
   }
}

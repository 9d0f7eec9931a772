/*
 * Static helper only; the private constructor keeps the class from being instantiated.
 */
package com.selnotia.util;

/**
 * Helpers for primitive arrays.
 */
public final class ArrayUtil
{
   private ArrayUtil()
   {
   }

   /** a copy of <code>a</code>, or null when <code>a</code> is null */
   public static int[] copyOf(int[] a)
   {
      return a == null ? null : a.clone();
   }
}

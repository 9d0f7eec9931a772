/*
 * A static helper with no instances. copyElements walks the shorter of the two arrays and stores
 * in each target slot what copyOf gets from the source element's own lookup of its registered
 * copy.
 */
package com.selnotia.util;

/**
 * Copies arrays of shared values: each element of the copy is the element's counterpart in the
 * copy context, or the element itself when the context holds no copy of it.
 */
public final class SharedArrays
{
   private SharedArrays()
   {
   }

   /** fills <code>target</code> with the copies of the elements of <code>source</code>, as many as both hold */
   public static void copyElements(SharedConst[] source, SharedConst[] target, CopyContext copyinfo)
   {
      // Extra target slots are left as they are and extra source elements are ignored; 3 source
      // and 5 target elements copy 3.
      int n = Math.min(source.length, target.length);
      for (int i = 0; i < n; i++)
         target[i] = copyOf(source[i], copyinfo);
   }

   private static SharedConst copyOf(SharedConst item, CopyContext copyinfo)
   {
      // Tried in this order, so an element of several of these types uses the first that matches.
      // A null element matches none and is stored as null.
      if (item instanceof SharedIndexed)
         return ((SharedIndexed) item).resolveCopy(copyinfo);
      if (item instanceof SharedLink)
         return ((SharedLink) item).getCopy(copyinfo);
      if (item instanceof SharedBase)
         return ((SharedBase) item).getCopy(copyinfo);
      return item;
   }
}

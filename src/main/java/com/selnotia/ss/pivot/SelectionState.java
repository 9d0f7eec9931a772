package com.selnotia.ss.pivot;

/**
 * A pivot selection as a file record states it: the kind of area it selects (its tag: data,
 * labels, a field, the whole table, the column headers or a field button).
 */
public class SelectionState
{
   private final int tag;

   public SelectionState(int tag)
   {
      this.tag = tag;
   }

   public int getTag()
   {
      return tag;
   }
}

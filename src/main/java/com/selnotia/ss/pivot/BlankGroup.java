/*
 * Implements a grouping that groups nothing. Every hook that can change the data (initialize,
 * resume, rebuild) only redoes the record mapping, so each record maps to the item its field's
 * cache already holds. suspend and finish do nothing, and isPlain reports true.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;

/**
 * The grouping of a field whose items cannot be grouped (numbers, dates or blanks mixed in a
 * way no range fits): the field keeps showing its own items and every record its own item.
 */
public class BlankGroup extends ItemGroup
{
   public BlankGroup(PivotField2 field)
   {
      super(field, null);
   }

   @Override
   public boolean isPlain()
   {
      return true;
   }

   @Override
   public void initialize(int level)
   {
      updateLayout();
   }

   @Override
   public void suspend(boolean full) throws InvalidArgumentException
   {
   }

   @Override
   public void resume(boolean full) throws InvalidArgumentException
   {
      updateLayout();
   }

   @Override
   public void rebuild()
   {
      updateLayout();
   }

   @Override
   public void finish()
   {
   }

   /** every record keeps the field's own item */
   @Override
   public void updateLayout()
   {
      // The sheet's revision is taken as the record count, and the mapping is resized to it before
      // it is filled.
      int records = getField().getSheet().getRevision();
      setMappedCount(records);
      for (int r = 0; r < records; r++)
         setMappedItem(r, getField().getCachedItem(r));
   }

   @Override
   public Mutable copy(CopyContext ca)
   {
      return new BlankGroup(copyOf(getField(), ca));
   }
}

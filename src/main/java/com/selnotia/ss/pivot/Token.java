/*
 * Marks pivot items by their cache index and supplies the array strategy that item lists use when
 * they are copied. Assigning a list from another copies every element through CopyHelper with the
 * shared copy context, while copyElements only copies the references.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.ObjectArray;

/**
 * An entry of a pivot field's item list, known by its position in the cache field. Lists of
 * items copy their items: a copy of a list holds the copies of the items made in the context.
 */
public interface Token
{
   int getIndex();

   /** Copies lists of items: every item is taken as its copy in the context, made when it has none yet. */
   class ItemStrategy implements ObjectArray.ArrayStrategy
   {
      public ObjectArray.ArrayStrategy copyStrategy()
      {
         // The same strategy governs the copies, so copied lists copy their items too.
         return this;
      }

      public int growCapacity(int nIncoming, int nOutgoing, CopyContext copyinfo)
      {
         // Capacity is exactly the incoming count, with no spare room.
         return nIncoming;
      }

      public void assignElements(Object[] other, Object[] target, int copyIncoming, ObjectArray thisOutgoing, int copyThisOutgoing, CopyContext copyinfo)
      {
         for (int i = 0; i < copyIncoming; i++)
            target[i] = CopyHelper.copyOf(other[i], copyinfo);
      }

      public void copyElements(Object[] other, Object[] target, int copyIncoming, ObjectArray thisOutgoing, int copyThisOutgoing, CopyContext copyinfo)
      {
         System.arraycopy(other, 0, target, 0, copyIncoming);
      }
   }

   /**
    * One shared instance serves every list, since ItemStrategy has no fields.
    */
   ObjectArray.ArrayStrategy s_arrayStrategy = new ItemStrategy();
}

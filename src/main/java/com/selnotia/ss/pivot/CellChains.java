package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.TypedArrayList;

/**
 * The calculated items of a pivot cache.
 */
public class CellChains extends TypedArrayList
{
   /**
    * The calculated item that a set of fields and items names: the one whose levels are the
    * set's fields, each with the set's item of it.
    */
   public class ChainRef
   {
      private final FieldSet set;

      public ChainRef(FieldSet set)
      {
         this.set = set;
      }

      public FieldSet getFieldSet()
      {
         return set;
      }

      /** the position of the calculated item, or -1 when none matches */
      public int getIndex()
      {
         for (int i = 0; i < size(); i++)
            if (matches(get(i)))
               return i;
         return -1;
      }

      public PivotCommand getChain()
      {
         int i = getIndex();
         return i >= 0 ? get(i) : null;
      }

      private boolean matches(PivotCommand c)
      {
         if (c == null || c.size() != set.size())
            return false;
         for (int i = 0; i < c.size(); i++)
         {
            PivotAction a = c.getAt(i);
            Value wanted = set.getItemOf(a.getField());
            if (wanted == null || a.getItemCount() != 1 || a.getItemAt(0) != wanted)
               return false;
         }
         return true;
      }
   }

   public CellChains()
   {
      super(PivotCommand.class);
   }

   @Override
   protected Mutable createInstance(CopyContext copyInfo)
   {
      return new CellChains();
   }

   @Override
   public PivotCommand get(int i)
   {
      return (PivotCommand)super.get(i);
   }

   /** links the formula and source range of every calculated item to the fields of its cache */
   public void resolveAll()
   {
      for (int i = 0; i < size(); i++)
      {
         PivotCommand c = get(i);
         if (c != null)
            c.resolve();
      }
   }
}

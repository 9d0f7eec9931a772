/*
 * Keeps the PivotCommand entries of a cache in a typed list and lets each pivot table read that
 * same list through a ChainRef. A ChainRef holds no copy of the entries: it reads the outer list
 * when it is asked, so an entry added or removed shows at once in every ChainRef. Null slots are
 * allowed, and resolveAll and indexOf both pass over them.
 */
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
    * The calculated items of the cache as a pivot table on a sheet uses them.
    */
   public class ChainRef
   {
      private final FieldSet table;

      public ChainRef(FieldSet table)
      {
         this.table = table;
      }

      public FieldSet getTable()
      {
         return table;
      }

      public int getChainCount()
      {
         return size();
      }

      public PivotCommand getChain(int i)
      {
         return get(i);
      }

      /** the position of the calculated item that spans exactly the given fields, or -1 */
      public int indexOf(PivotField2[] fields)
      {
         // A match needs the same length and the very same field objects (compared by identity) in
         // the same order, so fields {a, b} do not match an entry over {b, a}; the first entry
         // that matches wins.
         for (int i = 0; i < size(); i++)
         {
            PivotCommand c = get(i);
            if (c == null || c.size() != fields.length)
               continue;
            int k = 0;
            while (k < fields.length && c.getAt(k).getField() == fields[k])
               k++;
            if (k == fields.length)
               return i;
         }
         return -1;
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

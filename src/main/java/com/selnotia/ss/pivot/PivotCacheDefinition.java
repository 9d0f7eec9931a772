package com.selnotia.ss.pivot;

/**
 * The calculated items of a pivot cache as a reader fills them or a writer reads them: levels of
 * fields and items that a formula applies to.
 */
public interface PivotCacheDefinition
{
   boolean isAvailable();

   void setRequired(boolean required);

   boolean isCompact();

   int getDepth();

   void setDepth(int depth);

   /** adds the field at position <code>index</code> of the cache to the fields the items span */
   void addField(int index);

   /** checks that no data follows where none is expected */
   void checkZero(int len);

   void setSorted(boolean sorted);

   int getCount();

   /** adds a level for the field at position <code>index</code>, its items sorted ascending or not */
   PivotCacheItems addLevel(int index, boolean asc);

   PivotCacheItems getLevel(int id);

   /**
    * The settings every definition keeps the same way: whether it is required and sorted, and the
    * number of fields it spans.
    */
   abstract class Base implements PivotCacheDefinition
   {
      private boolean required;
      private boolean sorted;
      private int depth;

      public boolean isAvailable()
      {
         return true;
      }

      public void setRequired(boolean required)
      {
         this.required = required;
      }

      public boolean isRequired()
      {
         return required;
      }

      public boolean isCompact()
      {
         return false;
      }

      public int getDepth()
      {
         return depth;
      }

      public void setDepth(int depth)
      {
         this.depth = depth;
      }

      /** a definition that is only read holds no fields to add to */
      public void addField(int index)
      {
         throw new UnsupportedOperationException();
      }

      public void checkZero(int len)
      {
         if (len != 0)
            throw new AssertionError();
      }

      public void setSorted(boolean sorted)
      {
         this.sorted = sorted;
      }

      public boolean isSorted()
      {
         return sorted;
      }
   }
}

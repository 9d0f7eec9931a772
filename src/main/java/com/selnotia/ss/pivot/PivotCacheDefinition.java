/*
 * Lets a reader record the settings it finds for a calculated item or pivot area, and lets a
 * writer read them back: the depth, the fields and levels of items, and the flags of the area.
 * Base keeps the plain flags in fields with their defaults and leaves the levels and count to
 * subclasses. It rejects addField and accepts checkZero only for zero.
 */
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

   /**
    * PivotAreaReader stores a pivotArea's fieldPosition attribute here.
    */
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

   /** the kind of area: 0 none, 1 normal, 2 data, 3 all, 4 origin, 5 button, 6 top right */
   void setType(int type);

   void setDataOnly(boolean dataOnly);

   void setLabelOnly(boolean labelOnly);

   void setGrandRow(boolean grandRow);

   void setGrandCol(boolean grandCol);

   /** whether item positions index the cache items rather than the pivot field items */
   void setCacheIndex(boolean cacheIndex);

   void setOutline(boolean outline);

   /** the axis the area lies on */
   void setAxis(int axis);

   /**
    * The settings every definition keeps the same way: whether it is required and sorted, and the
    * number of fields it spans.
    */
   abstract class Base implements PivotCacheDefinition
   {
      /**
       * Defaults differ by flag: type starts at 1 (normal), data only and outline start true, axis
       * at -1, and the rest at false or 0.
       */
      private boolean required;
      private boolean sorted;
      private int depth;
      private int type = 1;
      private boolean dataOnly = true;
      private boolean labelOnly;
      private boolean grandRow;
      private boolean grandCol;
      private boolean cacheIndex;
      private boolean outline = true;
      private int axis = -1;

      public boolean isAvailable()
      {
         // Base always reports itself as available and never as compact.
         return true;
      }

      public void setRequired(boolean required)
      {
         this.required = required;
      }

      /**
       * Getters such as isRequired, isSorted and getAxis exist only on Base, not on the interface.
       */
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
         // PivotAreaReader calls addField for every pivotArea with a field of 0 or more, so such
         // reads need a subclass that overrides this.
         throw new UnsupportedOperationException();
      }

      public void checkZero(int len)
      {
         // A nonzero length throws AssertionError, an Error that code catching
         // InvalidArgumentException does not catch.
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

      public void setType(int type)
      {
         this.type = type;
      }

      public int getType()
      {
         return type;
      }

      public void setDataOnly(boolean dataOnly)
      {
         this.dataOnly = dataOnly;
      }

      public boolean isDataOnly()
      {
         return dataOnly;
      }

      public void setLabelOnly(boolean labelOnly)
      {
         this.labelOnly = labelOnly;
      }

      public boolean isLabelOnly()
      {
         return labelOnly;
      }

      public void setGrandRow(boolean grandRow)
      {
         this.grandRow = grandRow;
      }

      public boolean isGrandRow()
      {
         return grandRow;
      }

      public void setGrandCol(boolean grandCol)
      {
         this.grandCol = grandCol;
      }

      public boolean isGrandCol()
      {
         return grandCol;
      }

      public void setCacheIndex(boolean cacheIndex)
      {
         this.cacheIndex = cacheIndex;
      }

      public boolean isCacheIndex()
      {
         return cacheIndex;
      }

      public void setOutline(boolean outline)
      {
         this.outline = outline;
      }

      public boolean isOutline()
      {
         return outline;
      }

      public void setAxis(int axis)
      {
         this.axis = axis;
      }

      public int getAxis()
      {
         return axis;
      }
   }
}

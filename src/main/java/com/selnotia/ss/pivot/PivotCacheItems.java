/*
 * Gives index access to one level. Positions are appended with addValueAt and read back by offset
 * with getIndexAt, for offsets 0 to getCount() - 1. PivotAreaReader adds one position per x
 * element.
 */
package com.selnotia.ss.pivot;

/**
 * One level of a calculated item as a cache reader or writer walks it: the field it belongs to
 * (its start index) and the positions of the field's items it names.
 */
public interface PivotCacheItems
{
   /** the position of the field in the cache */
   int getStartIndex();

   void setSlot(int slot);

   /** the number of items the level names */
   int getCount();

   /** sets the number of items the level is to hold */
   void setCount(int count);

   /** the position among the field's items of item <code>offset</code> of the level */
   int getIndexAt(int offset);

   /** adds the field's item at position <code>p</code> to the level */
   void addValueAt(int p);
}

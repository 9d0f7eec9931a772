/*
 * Base for compact stores of one field's records while a cache loads. It keeps the owning field
 * and the number of records announced ahead. setPendingCount makes room at once, and applyPending
 * gives back what went unused when fewer records came. Subclasses keep the records and turn them
 * into items on request or by flushTo.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.MutableConst;

/**
 * The records of a field held in a compact form while a cache is loaded, before the field makes
 * an item for each distinct value: getItem gives the item of a record, and flushTo hands the
 * records to the field, which then makes its items.
 */
public abstract class FieldHolder extends MutableConst
{
   private PivotField2 owner;
   private int pendingCount;

   /** binds the holder to the field whose records it holds */
   public void attach(PivotField2 field)
   {
      owner = field;
   }

   protected final PivotField2 getOwner()
   {
      return owner;
   }

   /** the number of records expected, so that room is made for them at once */
   public void setPendingCount(int count)
   {
      pendingCount = count;
      // Room is made as soon as the count is known; in DoubleCache the array grows to hold that
      // many records.
      reserve(count);
   }

   protected final int getPendingCount()
   {
      return pendingCount;
   }

   /** gives back the room made for expected records that did not come */
   public void applyPending()
   {
      // Trims only when fewer records came than were announced: with 100 expected and 80 added,
      // the store shrinks to 80. The count is then reset, so a second call does nothing.
      if (pendingCount > size())
         trim();
      pendingCount = 0;
   }

   /** the number of records held */
   public abstract int size();

   /** the item of record <code>index</code> */
   public abstract Value getItem(int index);

   /** adds an empty record */
   public abstract void addBlank();

   protected abstract void reserve(int count);

   protected abstract void trim();

   /**
    * Hands the records to <code>field</code>, which adds an item for each and lists the records
    * by item. A partial flush hands only a small holder over. True when the records were handed
    * over, so that the holder can be dropped.
    */
   public abstract boolean flushTo(PivotField2 field, boolean full);

   @Override
   public boolean equals(Const other)
   {
      // Equality rests on the subclass's compare giving 0 for the same records.
      return compare(other) == 0;
   }
}

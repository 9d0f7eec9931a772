/*
 * Groups the items of a base field under the items of this field, which serve as the groups. The
 * mapping is kept as the sort order inherited from PivotFieldOrder and holds one group position
 * per base item. Every setMapping call and every lifecycle callback (initialize, suspend, resume,
 * rebuild, finish) reruns updateLayout, which turns that per-item mapping into a mapped item per
 * record. Copies are built from the copies of both fields in the copy context.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

import java.util.IdentityHashMap;

/**
 * The grouping of a base field's items into named groups: the field's own items are the groups,
 * and the mapping tells for every item of the base field the group it belongs to.
 */
public class TextGroup extends PivotFieldOrder
{
   public TextGroup(PivotField2 field, PivotField2 base)
   {
      super(field, base);
      // the groups are the field's items, which the xls cache lists and the mapping refers to
      field.setIndexed(true);
   }

   /** the groups: the field's own items */
   @Override
   public int getGroupEntryCount()
   {
      return getField().getItemCount();
   }

   @Override
   public Value getGroupEntry(int index)
   {
      return getField().getItemAt(index);
   }

   /** for every item of the base field, the position of its group among the field's items */
   public int[] getMapping()
   {
      int[] mapping = getSortOrder();
      // An absent sort order reads as an empty mapping, so updateLayout then maps no record.
      return mapping != null ? mapping : new int[0];
   }

   /** takes the mapping and files the base field's items under the groups that are group items */
   public void setMapping(int[] mapping)
   {
      // The array is cloned, so later changes to the caller's array do not alter the stored
      // mapping.
      setSortOrder(mapping != null ? mapping.clone() : new int[0]);
      updateLayout();
   }

   @Override
   public void initialize(int level)
   {
      updateLayout();
   }

   @Override
   public void suspend(boolean full)
   {
      updateLayout();
   }

   @Override
   public void resume(boolean full)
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
      updateLayout();
   }

   /** maps every record of the base field to the group of its item */
   @Override
   public void updateLayout()
   {
      PivotField2 base = getBaseField();
      if (base == null)
         return;
      int[] mapping = getMapping();
      // Keyed by identity: a record's cached item is found only when it is the very instance the
      // base field lists.
      IdentityHashMap<Value, Integer> positions = new IdentityHashMap<Value, Integer>();
      int n = base.getItemCount();
      for (int i = 0; i < n; i++)
         positions.put(base.getItemAt(i), i);
      // The sheet revision serves as the record count, and every record from 0 up to it is looked
      // up.
      int records = getField().getSheet().getRevision();
      setMappedCount(records);
      for (int r = 0; r < records; r++)
      {
         // Example: base items A, B, C and mapping {1, 0, 1}. A record whose cached item is C
         // finds position 2 and gets the field's item 1. Records with an unknown item, or a
         // position past the end of the mapping, are skipped here.
         Integer pos = positions.get(base.getCachedItem(r));
         if (pos != null && pos < mapping.length)
            setMappedItem(r, getField().getItemAt(mapping[pos]));
      }
   }

   @Override
   public Mutable createInstanceBase(CopyContext ca)
   {
      return new TextGroup(copyOf(getField(), ca), copyOf(getBaseField(), ca));
   }
}

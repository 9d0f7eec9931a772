/*
 * Holds a cache field's grouping. It keeps a list of group items and a per-record list that maps
 * each source record to one of those items, plus links to the base field, to the next field in the
 * chain and to the fields registered as grouped from it. Subclasses fill both lists through
 * initialize, rebuild and updateLayout, using reserveEntries, addEntry and setMappedCount before
 * setMappedItem. Readers then ask getGroupItem by position or getCellEntry by record. Copying goes
 * through newInstance, which makes a new group with copy(ca), and copyFrom, which resolves every
 * field reference to its copy in the same CopyContext.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

import java.util.ArrayList;

/**
 * The grouping of a pivot cache field: the group items the field shows instead of its own items,
 * and for every source record the group item the record falls in. A field grouped from another
 * one (its base field) reads the records of that field; the fields grouped further from this one
 * follow each other in a chain through getNext.
 */
public abstract class ItemGroup extends MutableConst
{
   /**
    * Only the constructor sets field and base; copyFrom does not take them from the other group.
    */
   private PivotField2 field;
   private PivotField2 base;
   /**
    * Only setNext and copyFrom change it, and getNext, getOuterField and getParentField all return
    * it.
    */
   private PivotField2 next;
   /**
    * addField keeps it free of duplicates, only its size is read here, and copyFrom replaces it
    * with the resolved copies.
    */
   private final ArrayList<PivotField2> members = new ArrayList<PivotField2>();
   private final Value.ValueList entries = new Value.ValueList();
   /**
    * One slot per source record, indexed by record number, with every slot starting as null from
    * setMappedCount; unlike entries, it reports isCacheList as true.
    */
   private final Value.ValueList mapped = new Value.ValueList()
   {
      @Override
      public boolean isCacheList()
      {
         return true;
      }
   };

   protected ItemGroup(PivotField2 field, PivotField2 base)
   {
      this.field = field;
      this.base = base;
   }

   /** the field this group belongs to */
   protected final PivotField2 getField()
   {
      return field;
   }

   /** the field whose records are grouped, or null when the field groups its own records */
   public final PivotField2 getBaseField()
   {
      return base;
   }

   /** the next field grouped from the same records, or null at the end of the chain */
   public final PivotField2 getNext()
   {
      return next;
   }

   public final void setNext(PivotField2 f)
   {
      next = f;
   }

   /** the next, outer level of grouping of the same records */
   public final PivotField2 getOuterField()
   {
      return next;
   }

   /** the last field of the chain that starts after this group's field */
   public final PivotField2 getLast()
   {
      PivotField2 f = next;
      // Walks from next along each field's own group link until a field has no group or its group
      // has no next: for a chain A, B, C seen from A's group, the loop stops on C, and the result
      // is null when this group has no next.
      while (f != null && f.hasGroup() && f.getGroup().getNext() != null)
         f = f.getGroup().getNext();
      return f;
   }

   /** registers a field grouped from this group's records */
   public final void addField(PivotField2 f)
   {
      // contains is an equals-based linear scan, so registering the same field again is ignored.
      if (!members.contains(f))
         members.add(f);
   }

   public final int getFieldCount()
   {
      return members.size();
   }

   /** the field that shows the group items */
   public final PivotField2 getOwnerField()
   {
      return field;
   }

   /** the field of the next, outer level of grouping, or null */
   public final PivotField2 getParentField()
   {
      return next;
   }

   /** the number of items of the field whose records are grouped */
   public int getBaseItemCount()
   {
      // With no base the field groups its own records, so the field's own item count is used.
      return (base != null ? base : field).getItemCount();
   }

   /**
    * whether the group items are ranges of the numbers or dates of the records, so that the field
    * keeps the type flags of those values
    */
   public boolean hasItemFlags()
   {
      return this instanceof CellRecord || this instanceof CellBase;
   }

   /** true for a group without items of its own, whose field keeps showing its own items */
   public boolean isPlain()
   {
      return false;
   }

   // ---- group items

   public int getGroupEntryCount()
   {
      return entries.size();
   }

   public Value getGroupEntry(int index)
   {
      // A negative index, used for no item, gives null without touching the list.
      return index < 0 ? null : (Value)entries.get(index);
   }

   public int getGroupItemCount()
   {
      return getGroupEntryCount();
   }

   public Value getGroupItem(int index)
   {
      return getGroupEntry(index);
   }

   public final int getEntryCount()
   {
      return getGroupEntryCount();
   }

   public final Value getEntry(int index)
   {
      return getGroupEntry(index);
   }

   public void addEntry(Value v)
   {
      entries.add((Object)v);
   }

   public void setEntry(Value v, int index)
   {
      entries.set(index, v);
   }

   public void insertEntry(Value v, int index)
   {
      entries.insertAt(v, index);
   }

   /** makes room for <code>count</code> group items */
   protected final void reserveEntries(int count)
   {
      entries.setCapacity(count);
   }

   protected void clearEntries()
   {
      entries.clear();
   }

   /** the group item equal to <code>v</code> (same kind and text or value), or null */
   public final Value findEntry(Value v)
   {
      int n = getGroupEntryCount();
      for (int i = 0; i < n; i++)
      {
         Value e = getGroupEntry(i);
         // A match needs the same runtime class as well as compare returning 0, so values of
         // different kinds never match; v must not be null because its class is read.
         if (e != null && e.getClass() == v.getClass() && e.compare(v) == 0)
            return e;
      }
      return null;
   }

   /** drops the emptied slots of the group items and of the record mapping */
   public void compact()
   {
      entries.compact();
   }

   // ---- record mapping

   /** makes the mapping hold <code>count</code> records, none of them mapped yet */
   protected final void setMappedCount(int count)
   {
      // Clearing first and then adding count nulls makes size() equal count, so setMappedItem can
      // set any record below count and getCellEntry gives null for records not yet mapped.
      mapped.clear();
      mapped.setCapacity(count);
      for (int i = 0; i < count; i++)
         mapped.add(null);
   }

   protected final int getMappedCount()
   {
      return mapped.size();
   }

   protected final void setMappedItem(int record, Value v)
   {
      mapped.set(record, v);
   }

   /** the group item record <code>record</code> falls in */
   public Value getCellEntry(int record)
   {
      return record < 0 ? null : (Value)mapped.get(record);
   }

   public final Value getCachedEntry(int record)
   {
      return getCellEntry(record);
   }

   // ---- life cycle, driven by the field and the cache

   /** builds the group items and the record mapping for a group that was just made */
   public abstract void initialize(int level);

   /** called before the items of the fields are cleaned up */
   public abstract void suspend(boolean full) throws InvalidArgumentException;

   /** called after the items of the fields are cleaned up */
   public abstract void resume(boolean full) throws InvalidArgumentException;

   /** rebuilds the group items from the field's items */
   public abstract void rebuild();

   /** finishes work that had to wait, such as items whose labels could not be made yet */
   public abstract void finish();

   /** maps every record to its group item again */
   public abstract void updateLayout();

   // ---- copying

   @Override
   public Mutable newInstance(CopyContext ca)
   {
      // A copy is made as a fresh group through the subclass's copy rather than by cloning this
      // one.
      return copy(ca);
   }

   /** a new group of the same kind for the copies of the fields in <code>ca</code> */
   public abstract Mutable copy(CopyContext ca);

   @Override
   public void copy(Const that, CopyContext ca)
   {
      copyFrom(that, ca);
   }

   /** takes the items, mapping and chain of <code>that</code>, resolved to their copies in <code>ca</code> */
   public void copyFrom(Const that, CopyContext ca)
   {
      ItemGroup g = (ItemGroup)that;
      // Both lists are filled from the other group's lists with ca passed along, so their items
      // follow the same copy context as the fields.
      entries.copyItems(g.entries, ca);
      mapped.copyItems(g.mapped, ca);
      next = (PivotField2)CopyHelper.resolve(g.next, ca);
      // members is cleared before it is refilled, so this group's earlier registrations are
      // dropped; a field with no copy in ca stays as the original, as copyOf states.
      members.clear();
      for (PivotField2 f : g.members)
         members.add((PivotField2)CopyHelper.resolve(f, ca));
   }

   /** the copy of <code>f</code> made in <code>ca</code>, or <code>f</code> when there is none */
   protected static PivotField2 copyOf(PivotField2 f, CopyContext ca)
   {
      return (PivotField2)CopyHelper.resolve(f, ca);
   }
}

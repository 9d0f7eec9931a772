/*
 * Keeps a cache field's item order in step with the field it is made from, by driving abstract
 * list operations from the field's life-cycle callbacks. suspend takes a snapshot. resume relinks
 * and then restores. initialize and rebuild collect the secondary's new entries. finish and
 * updateLayout ask the primary to refresh its order. Besides the primary and secondary held by
 * ItemGroup, it tracks a target (the list it currently works on) and an optional alternate with
 * that field's index. Copies come from createInstanceBase followed by copyFromBase.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.RecordKey;

/**
 * The order of a pivot cache field's items (the primary list) over the items of the field they
 * are made from (the secondary list). Before the fields' items are cleaned up the order is taken
 * down (snapshot) and afterwards put back (relink, restore); new entries of the secondary are
 * taken into the primary on rebuild. An order may be linked to a further field of the cache, the
 * alternate, which takes over the lists it orders when it is given up.
 */
public abstract class PivotOrderBase extends ItemGroup
{
   /**
    * Starts as the primary. attach moves it to another list, and unlink moves it back to the
    * primary.
    */
   private PivotField2 target;
   private PivotField2 alternate;
   private int linkIndex;

   protected PivotOrderBase(PivotField2 primary, PivotField2 secondary)
   {
      super(primary, secondary);
      target = primary;
   }

   protected final PivotField2 getPrimary()
   {
      return getField();
   }

   protected final PivotField2 getSecondary()
   {
      return getBaseField();
   }

   // ---- the lists, read by the subclass

   protected abstract Value getSecondaryAt(int i);

   protected abstract Value getSecondaryAtSorted(int i);

   protected abstract int secondaryCount();

   protected abstract Value getPrimaryAt(int i);

   protected abstract Value getPrimaryAtSorted(int i);

   protected abstract int primaryCount();

   /** the entry the order makes for a source record, or null when it makes none of its own */
   protected abstract Value createEntry(RecordKey key, LockingContext lockCtx);

   // ---- taking the order down and putting it back

   /** puts the entries back under the places the snapshot recorded */
   protected abstract void relink();

   /** takes the secondary's new entries into the primary */
   protected abstract void collectNew(boolean flag);

   /** records where every entry stands */
   protected abstract void snapshot(boolean flag);

   /** puts back what the snapshot recorded beyond the links */
   protected void restore()
   {
   }

   /** hands the lists the order holds over to its alternate */
   protected abstract void unlinkAll();

   // ---- links

   /** the position of the alternate among the cache's fields, 0 when there is none */
   protected final int getLinkIndex()
   {
      return linkIndex;
   }

   /** makes <code>list</code> the alternate of this order */
   protected final void linkTo(PivotField2 list)
   {
      alternate = list;
      // For example, linking to the field at index 3 gives linkIndex 3, and linking to null gives
      // 0. A non-null list is also added as a field of the group. unlink does not clear the
      // alternate.
      linkIndex = list == null ? 0 : list.getIndex();
      if (list != null)
         addField(list);
   }

   /** gives <code>list</code> up as the list this order works on; the primary takes its place */
   protected final void unlink(PivotField2 list)
   {
      // Acts only when list is the current target; any other list, or null, leaves the target as
      // it is.
      if (list != null && target == list)
         target = getPrimary();
   }

   /** makes this order the owner of <code>list</code> and the list it works on */
   protected final void attach(PivotField2 list)
   {
      // The list's owner also becomes this order, not only the target.
      list.setOwner(this);
      target = list;
   }

   /** the list the order works on */
   protected final PivotField2 getTarget()
   {
      return target;
   }

   protected final PivotField2 getAlternate()
   {
      return alternate;
   }

   // ---- life cycle, driven by the field

   @Override
   public void initialize(int level)
   {
      // The flag passed to collectNew is true only for a level above 0; rebuild always passes
      // true.
      collectNew(level > 0);
   }

   @Override
   public void suspend(boolean full)
   {
      snapshot(full);
   }

   @Override
   public void resume(boolean full)
   {
      // relink runs before restore, because restore puts back only what lies beyond the links that
      // the snapshot recorded.
      relink();
      restore();
   }

   @Override
   public void rebuild()
   {
      collectNew(true);
   }

   @Override
   public void finish()
   {
      // finish and updateLayout do the same thing: they refresh the primary's order.
      getPrimary().refreshOrder();
   }

   @Override
   public void updateLayout()
   {
      getPrimary().refreshOrder();
   }

   // ---- copying

   @Override
   public Mutable copy(CopyContext ca)
   {
      // The subclass creates the instance and copyFromBase fills in its links. The cast expects
      // createInstanceBase to return a PivotOrderBase.
      Mutable m = createInstanceBase(ca);
      ((PivotOrderBase)m).copyFromBase(this, ca);
      return m;
   }

   /** a new order of this kind over the copies of the lists in <code>ctx</code> */
   public abstract Mutable createInstanceBase(CopyContext ctx);

   /** takes the links of <code>c</code>, resolved to their copies in <code>ctx</code> */
   public void copyFromBase(Const c, CopyContext ctx)
   {
      PivotOrderBase o = (PivotOrderBase)c;
      super.copyFrom(c, ctx);
      alternate = copyOf(o.alternate, ctx);
      linkIndex = o.linkIndex;
      // A target that was the original's primary becomes this order's own primary instead of going
      // through copyOf. Any other target is mapped through ctx, the same way as the alternate.
      target = o.target == o.getPrimary() ? getPrimary() : copyOf(o.target, ctx);
   }
}

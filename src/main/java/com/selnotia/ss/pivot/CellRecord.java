/*
 * Puts a grouping held as ticks behind the ItemGroup interface. Group entries map to major ticks
 * and each record's entry to its minor tick, and indexes are checked here before the subclass is
 * asked. Building always runs in the order of applyState: the field first takes in its pending
 * records, then the labels are cleared, the ticks built and the records mapped to them. rebuild,
 * finish and updateLayout choose between a full build and a new mapping only. Between suspend and
 * resume, rebuild and updateLayout do nothing.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;

/**
 * The grouping record of a cache field kept as ticks: the group items (major ticks) and, for
 * every record of the grouped field, the group item it falls in (minor ticks). Subclasses hold
 * the ticks; the field reads its group items and record mapping through them.
 */
public abstract class CellRecord extends ItemGroup
{
   /**
    * Set by suspend and cleared by resume. Only rebuild and updateLayout check it, so initialize,
    * refresh and applyState still run while it is set.
    */
   private boolean suspended;

   /**
    * @param field the field that shows the group items
    * @param base the field whose records are grouped, or null for the field's own records
    */
   protected CellRecord(PivotField2 field, PivotField2 base)
   {
      super(field, base);
   }

   /** the field that shows the group items */
   protected final PivotField2 getPrimary()
   {
      return getField();
   }

   /** the field whose records are grouped, or null when the field groups its own records */
   protected final PivotField2 getSecondary()
   {
      return getBaseField();
   }

   /** whether the ticks are read from the field's own records */
   protected final boolean isPrimary()
   {
      return getBaseField() == null;
   }

   protected final PivotField2 getFieldList()
   {
      return getField();
   }

   protected final PivotField2 getBaseFieldList()
   {
      // The field itself when it groups its own records, otherwise the base field.
      return isOwnFieldList() ? getField() : getBaseField();
   }

   protected final boolean isOwnFieldList()
   {
      return getBaseField() == null;
   }

   // ---- ticks, held by the subclass

   public abstract void addMajorTick(Value item);

   protected abstract void insertMajorTickAt(Value item, int pos);

   protected abstract void setMajorTick(Value item, int pos);

   protected abstract void resetMajorTicks();

   /** the item at <code>pos</code> of the field the ticks are read from */
   protected abstract Value getTick(int pos);

   /** the item of record <code>pos</code> of the field the ticks are read from */
   protected abstract Value getAlternateTick(int pos);

   protected abstract int tickCount();

   protected abstract Value getMajorTick(int pos);

   /** the group item of record <code>pos</code> */
   protected abstract Value getMinorTick(int pos);

   protected abstract int getMajorTickCount();

   protected int getMajorCount()
   {
      return getMajorTickCount();
   }

   /** the number of items of the field that shows the groups */
   protected int primaryCount()
   {
      return getMajorTickCount();
   }

   // ---- the group items and mapping of ItemGroup are the ticks

   @Override
   public int getGroupEntryCount()
   {
      return getMajorTickCount();
   }

   @Override
   public Value getGroupEntry(int index)
   {
      // An index outside the ticks gives null without reaching the subclass: with 3 major ticks,
      // -1 and 3 both give null.
      return index < 0 || index >= getMajorTickCount() ? null : getMajorTick(index);
   }

   @Override
   public void addEntry(Value v)
   {
      addMajorTick(v);
   }

   @Override
   public void setEntry(Value v, int index)
   {
      setMajorTick(v, index);
   }

   @Override
   public void insertEntry(Value v, int index)
   {
      insertMajorTickAt(v, index);
   }

   @Override
   protected void clearEntries()
   {
      resetMajorTicks();
   }

   @Override
   public Value getCellEntry(int record)
   {
      // Only a negative record is turned away here; a record at or past the end is passed to the
      // subclass as it is.
      return record < 0 ? null : getMinorTick(record);
   }

   // ---- building, done by the subclass

   /** the group item of a value typed in, or null when it falls in none */
   protected abstract Value findItem(ComplexCell text, LockingContext cxt);

   /** drops the labels of the group items before they are made again */
   protected abstract void clearLabels(boolean imm) throws InvalidArgumentException;

   /** makes the group items: all of them with <code>imm</code>, otherwise those that changed */
   protected abstract void buildTicks(boolean imm) throws InvalidArgumentException;

   /** maps every record to its group item */
   protected abstract void updateItems();

   /** drops the grouping, when the field cannot be grouped */
   protected abstract void disableAxis();

   /** builds the group items and maps the records to them */
   protected void applyState(boolean imm) throws InvalidArgumentException
   {
      // the records the field still holds apart are taken into its items first, so that it reads
      // its records through the group items
      getFieldList().getItemCount();
      // Labels are dropped before the ticks are built, and the records are mapped last, against
      // the ticks just built.
      clearLabels(imm);
      buildTicks(imm);
      updateItems();
   }

   /** maps the records to the group items again, which stay as they are */
   public void refresh()
   {
      updateItems();
   }

   // ---- life cycle, driven by the field

   /** a group read from a file comes with its items: only the records are mapped */
   @Override
   public void initialize(int level)
   {
      // A group with no items is left alone here; its items are made by a later rebuild. The level
      // is not used.
      if (getMajorTickCount() > 0)
         refresh();
   }

   @Override
   public void suspend(boolean full) throws InvalidArgumentException
   {
      suspended = true;
   }

   @Override
   public void resume(boolean full) throws InvalidArgumentException
   {
      suspended = false;
   }

   /** makes all the items when there are none yet, and otherwise updates the ones there are */
   @Override
   public void rebuild()
   {
      if (suspended)
         return;
      try
      {
         // A full build only when there are no major ticks yet; otherwise only the ticks that
         // changed are built again.
         applyState(getMajorTickCount() == 0);
      }
      catch (InvalidArgumentException e)
      {
         // the axis has dropped the grouping (end before start, too many items)
      }
   }

   @Override
   public void finish()
   {
      updateLayout();
   }

   @Override
   public void updateLayout()
   {
      // Nothing to remap while suspended or before any ticks exist.
      if (!suspended && getMajorTickCount() > 0)
         refresh();
   }

   // ---- copying

   @Override
   public Mutable copy(CopyContext ca)
   {
      return newCopy(ca);
   }

   /** a new record of this kind for the copies of the fields in <code>cxt</code> */
   public abstract Mutable newCopy(CopyContext cxt);

   @Override
   public void copyFrom(Const that, CopyContext ca)
   {
      copyFromBase(that, ca);
   }

   /** takes the chain of fields of <code>that</code>; subclasses take their ticks and settings first */
   public void copyFromBase(Const that, CopyContext ca)
   {
      super.copyFrom(that, ca);
   }
}

/*
 * Carries the state and lifecycle shared by range groupings. That state is the bounds, the step
 * and the automatic-end flags, plus the expected item count and record count fixed at
 * construction, and whether the items were built or modified. rebuild makes all the items on its
 * first call or when none exist, and after that only updates them. If the check or the build
 * fails, the group is dropped from its field. While the group is suspended, rebuild and
 * updateLayout do nothing. refresh maps records by sending each number or date through toValue,
 * and keeps blank items as they are.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.Workbook;

/**
 * The grouping of a field's numbers or dates into ranges: from a start to an end in steps of an
 * interval, with one item for the values below the start and one for those past the end. Either
 * end can follow the smallest or largest value of the field (automatic start and end).
 * Subclasses build the group items (rebuild, or onUpdate) and map every record to its item
 * (rebuildItems, or refresh).
 */
public abstract class CellBase extends ItemGroup
{
   private final PivotField2 page;
   private final int type;
   /**
    * Fixed at construction and returned by getRecordCount; refresh reads the sheet's current
    * revision instead.
    */
   private final int revision;
   private double minimum;
   private double maximum;
   /**
    * Starts at 1, and storeStep replaces any step of 0 or less with 1, so the division in toValue
    * is not by zero.
    */
   private double interval = 1;
   /**
    * Both ends start out automatic. isAutoStart, hasMin and hasFlag0001 all read autoStart, while
    * isAutoEnd, hasMax and hasFlag0002 all read autoEnd.
    */
   private boolean autoStart = true;
   private boolean autoEnd = true;
   private PivotField2 linkedField;
   private boolean modified;
   private boolean suspended;
   /** whether the group made its items itself, rather than taking them from a file */
   private boolean built;

   /**
    * @param field the field that shows the groups
    * @param page the field whose records are grouped, or null for the field's own records
    * @param type the number of group items expected
    * @param revision the number of records
    */
   protected CellBase(PivotField2 field, PivotField2 page, int type, int revision)
   {
      super(field, page);
      this.page = page;
      this.type = type;
      this.revision = revision;
      // A negative expected count reserves nothing.
      reserveEntries(Math.max(0, type));
   }

   /** the field whose records are grouped, or null when the field groups its own records */
   protected final PivotField2 getPage()
   {
      return page;
   }

   protected final boolean usesOwnField()
   {
      return page == null;
   }

   protected final boolean isColumn()
   {
      return usesOwnField();
   }

   /** the field whose records and items are grouped */
   protected final PivotField2 getSourceField()
   {
      return page != null ? page : getField();
   }

   /** the item of record <code>record</code> in the field whose records are grouped */
   protected final Value getSourceItem(int record)
   {
      return getSourceField().getCachedItem(record);
   }

   protected final int getType()
   {
      return type;
   }

   protected final int getRecordCount()
   {
      return revision;
   }

   protected final PivotField2 getLinkedField()
   {
      return linkedField;
   }

   protected final void setLinkedField(PivotField2 f)
   {
      linkedField = f;
   }

   // ---- bounds. getMinimum/getMaximum hold them; the other names read and write the same values.

   public double getMinimum()
   {
      return minimum;
   }

   public void setMinimum(double v)
   {
      minimum = v;
   }

   public double getMaximum()
   {
      return maximum;
   }

   public void setMaximum(double v)
   {
      maximum = v;
   }

   public final double getStart()
   {
      return getMinimum();
   }

   public final void setStart(double v)
   {
      setMinimum(v);
   }

   public final double getEnd()
   {
      return getMaximum();
   }

   public final void setEnd(double v)
   {
      setMaximum(v);
   }

   public double getMin()
   {
      return getMinimum();
   }

   public void setMin(double v)
   {
      setMinimum(v);
   }

   public double getMax()
   {
      return getMaximum();
   }

   public void setMax(double v)
   {
      setMaximum(v);
   }

   public final double getInterval()
   {
      return getStep();
   }

   /** a step of 0 or less is taken as 1 */
   public final void setInterval(double v)
   {
      setStep(v);
   }

   public double getStep()
   {
      return interval;
   }

   public void setStep(double v)
   {
      storeStep(v);
   }

   /** keeps <code>v</code> as the step; a step of 0 or less is taken as 1 */
   protected final void storeStep(double v)
   {
      // For example, 0 or -5 becomes 1, while 0.5 stays 0.5.
      interval = v > 0 ? v : 1;
   }

   public final boolean isAutoStart()
   {
      return hasMin();
   }

   public final void setAutoStart(boolean f)
   {
      setHasMin(f);
   }

   public final boolean isAutoEnd()
   {
      return hasMax();
   }

   public final void setAutoEnd(boolean f)
   {
      setHasMax(f);
   }

   /** whether the start follows the smallest value: the first flag of the range record */
   public final boolean hasFlag0001()
   {
      return isAutoStart();
   }

   /** whether the end follows the largest value: the second flag of the range record */
   public final boolean hasFlag0002()
   {
      return isAutoEnd();
   }

   public boolean hasMin()
   {
      return autoStart;
   }

   public void setHasMin(boolean f)
   {
      autoStart = f;
   }

   public boolean hasMax()
   {
      return autoEnd;
   }

   public void setHasMax(boolean f)
   {
      autoEnd = f;
   }

   // ---- group items

   public final int getGroupItemCount()
   {
      return getGroupEntryCount();
   }

   public final int getSize()
   {
      return getGroupEntryCount();
   }

   public final Value getGroupItem(int index)
   {
      return getGroupEntry(index);
   }

   public final Value getCellItem(int index)
   {
      return getGroupEntry(index);
   }

   protected final void reserveItems(int count)
   {
      reserveEntries(count);
   }

   /** starts a new layout: the group items are made again from nothing */
   protected final void beginFullUpdate()
   {
      clearEntries();
   }

   /** starts an update that keeps the group items, which are taken up again where they still fit */
   protected final void beginPartialUpdate()
   {
      // Only the modified flag is reset and the items stay, so isModified reports only the changes
      // made during this update.
      modified = false;
   }

   /** before a full grouping the group items are dropped, so that they are made in order */
   protected final void prepareGrouping()
   {
      beginFullUpdate();
   }

   /** notes that group items were added or dropped, so that the records are mapped again */
   protected final void markModified()
   {
      modified = true;
   }

   protected final boolean isModified()
   {
      return modified;
   }

   // ---- record mapping

   protected final void resetMapping(int count)
   {
      setMappedCount(count);
   }

   protected final void refreshItems()
   {
      rebuildItems();
   }

   /** maps every record to its group item */
   protected void rebuildItems()
   {
      refresh();
   }

   /** maps every record to the group item of its value, as toValue finds it */
   protected void refresh()
   {
      // Uses the sheet's current revision rather than the count fixed at construction, so records
      // added since construction are mapped too.
      int n = getField().getSheet().getRevision();
      setMappedCount(n);
      // One ComplexCell is reused for every record, and only its value changes between records.
      ComplexCell c = new ComplexCell((byte)1, 0.0);
      Workbook book = getField().getSheet().getCalcContext();
      for (int i = 0; i < n; i++)
      {
         Value v = getSourceItem(i);
         // A missing or blank source item maps to itself (null or the blank item) rather than to a
         // range.
         if (v == null || v.isBlank())
            setMappedItem(i, v);
         else if (v.isNumber() || v.isDate())
         {
            c.setValue(v.getNumber());
            setMappedItem(i, cellAt(c, book));
         }
      }
      modified = false;
   }

   /** the group item of the value of <code>c</code> */
   protected Value cellAt(ComplexCell c, Workbook workbook)
   {
      return toValue(c, workbook);
   }

   /**
    * the group item of a number: the first item below the start, the last one past the end,
    * otherwise the item of its step
    */
   protected Value toValue(ComplexCell c, Workbook workbook)
   {
      int n = getGroupEntryCount();
      // With fewer than three entries there is no room for the below-start item, at least one
      // range and the past-end item, so the value maps to nothing.
      if (!c.isNumber() || n < 3)
         return null;
      double d = c.value;
      if (d < getMinimum())
         return getGroupEntry(0);
      if (d > getMaximum())
         return getGroupEntry(n - 1);
      // Entry 0 holds the values below the start, so range k sits at entry k+1. For example, with
      // start 0 and step 10, the value 25 gives floor(2.5)+1 = 3. With end 30 and 5 entries, the
      // value 30 gives 4 = n-1, and the clamp moves it back to the last range at entry 3.
      int i = (int)Math.floor((d - getMinimum()) / getStep()) + 1;
      return getGroupEntry(Math.min(i, n - 2));
   }

   // ---- building

   /** checks that the group can be built; called before every rebuild */
   protected void checkRebuild(boolean grouping) throws InvalidArgumentException
   {
      // Subclasses put their checks in onEnter; an exception thrown there stops the build before
      // any item is made.
      onEnter(grouping);
   }

   protected void onEnter(boolean grouping) throws InvalidArgumentException
   {
   }

   /** makes the group items, all of them when <code>grouping</code> is set */
   protected void rebuild(boolean grouping) throws InvalidArgumentException
   {
      onUpdate(grouping);
   }

   /** makes the group items; this base makes none of its own and only maps the records */
   protected void onUpdate(boolean layout) throws InvalidArgumentException
   {
      rebuildItems();
   }

   /** drops the grouping: the field shows its own items again */
   protected void resetItems()
   {
      clearSeries();
   }

   protected void clearSeries()
   {
      PivotField2 f = getField();
      f.incrementDepth();
      f.setAuto(false);
      f.setGroup((ItemGroup)null);
   }

   protected void flushPending()
   {
   }

   private void build(boolean grouping)
   {
      try
      {
         checkRebuild(grouping);
         rebuild(grouping);
      }
      catch (InvalidArgumentException e)
      {
         // a group that cannot be built (end before start, too many items) is dropped
         if (getField().getGroup() == this)
            resetItems();
      }
   }

   /**
    * A new group has no items yet: its start, end and step are set after it is made, and the
    * items are made by the first rebuild (or added by a reader of a file).
    */
   @Override
   public void initialize(int level)
   {
      // A group without items, such as one just made, maps no records until its first rebuild.
      if (getGroupEntryCount() > 0)
         rebuildItems();
   }

   @Override
   public void suspend(boolean full) throws InvalidArgumentException
   {
      // Suspending blocks rebuild and updateLayout until resume is called; full is not used.
      suspended = true;
   }

   @Override
   public void resume(boolean full) throws InvalidArgumentException
   {
      // Resuming does not rebuild anything; the next call to rebuild or updateLayout does the
      // work.
      suspended = false;
   }

   /**
    * makes all the items when the group has none yet or took them from a file, and otherwise
    * updates the ones it has
    */
   @Override
   public void rebuild()
   {
      if (!suspended)
      {
         // For example, on the first rebuild after a file load built is false, so all the items
         // are remade even though the file supplied some.
         boolean full = !built || getGroupEntryCount() == 0;
         // built is set before the build runs, so even a failed build counts: the next rebuild
         // only updates, unless no items remain.
         built = true;
         build(full);
      }
   }

   @Override
   public void finish()
   {
      flushPending();
   }

   @Override
   public void updateLayout()
   {
      // The first layout of a group that was never built makes its items, and later layouts only
      // map the records again.
      if (!suspended && !built)
         rebuild();
      else if (!suspended)
         rebuildItems();
   }

   // ---- copying

   @Override
   public Mutable copy(CopyContext ca)
   {
      return createCopy(ca);
   }

   /** a new group of this kind for the copy of the field in <code>ca</code> */
   public Mutable createCopy(CopyContext ca)
   {
      // A group that can be copied must override this; the base refuses, with the class name in
      // the message.
      throw new UnsupportedOperationException(getClass().getName());
   }

   @Override
   public void copyFrom(Const that, CopyContext ca)
   {
      copyContents(that, ca);
   }

   /** takes the bounds, step, automatic ends and items of <code>that</code> */
   public void copyContents(Const that, CopyContext ca)
   {
      CellBase b = (CellBase)that;
      minimum = b.minimum;
      maximum = b.maximum;
      interval = b.interval;
      autoStart = b.autoStart;
      autoEnd = b.autoEnd;
      // modified and built are copied too, so the copy goes on in the same phase (full or partial
      // rebuild) as the original.
      modified = b.modified;
      built = b.built;
      // The linked field goes through copyOf with the same context, in the same way that
      // BlankGroup copies its field.
      linkedField = copyOf(b.linkedField, ca);
      super.copyFrom(that, ca);
   }
}

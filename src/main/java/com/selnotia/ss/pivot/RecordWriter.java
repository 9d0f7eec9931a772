package com.selnotia.ss.pivot;

import com.selnotia.util.IndexedObject;

/**
 * The base of the writers of pivot records in the xls format: a subclass writes its records
 * through the record writer attached to it, which is let go of when writing ends; the area of a
 * pivot a selection covers is written as a rule record.
 */
public abstract class RecordWriter
{
   private static final int SXRULE = 0xF0, SXFILT = 0xF2, SXITM = 0xF5;

   private com.selnotia.ss.RecordWriter writer;

   protected RecordWriter()
   {
   }

   /** the writer the records go to from now on */
   protected final void attach(com.selnotia.ss.RecordWriter writer)
   {
      this.writer = writer;
   }

   protected final com.selnotia.ss.RecordWriter writer()
   {
      return writer;
   }

   /** writes the records */
   protected abstract void writeSheet() throws Exception;

   /** lets go of the writer once the records are written */
   protected void release() throws Exception
   {
      writer.close();
   }

   /** writes the records, then lets go of the writer, also when writing failed */
   public final void write() throws Exception
   {
      try
      {
         writeSheet();
      }
      finally
      {
         release();
      }
   }

   /**
    * The rule of a selection: its item kind, the field (or, for a selection a cache owns, the
    * calculated item) it lies on, its kind and how it covers labels and data, and the number of
    * its item conditions; then each item condition with the items it picks.
    */
   protected void writeRecord(PivotSelection selection) throws Exception
   {
      int conditions = 0;
      for (int i = 0; i < selection.getSelectionCount(); i++)
         if (selection.getSelection(i) instanceof ItemCondition)
            conditions++;
      writer.beginRecord(SXRULE);
      writer.writeByte((byte)selection.getSubType());
      writer.writeByte((byte)(selection.getIndex() > 0 ? selection.getIndex() : selection.getSelIndex()));
      int flags = (selection.getType() & 0xF) << 4;
      if (selection.isDataOnly())
         flags |= 0x0200;
      if (selection.isLabelOnly())
         flags |= 0x0400;
      if (selection.isShowAll())
         flags |= 0x0800;
      if (selection.isAllowMulti())
         flags |= 0x1000;
      writer.writeWord(flags);
      writer.writeWord(0);
      writer.writeWord(conditions);
      writer.endRecord();
      for (int i = 0; i < selection.getSelectionCount(); i++)
         if (selection.getSelection(i) instanceof ItemCondition)
            writeCondition((ItemCondition)selection.getSelection(i));
   }

   /**
    * An item condition: whether it leaves its items out, the field it is on, the filter index it
    * sets on that field, and the items.
    */
   private void writeCondition(ItemCondition condition) throws Exception
   {
      Filterable target = condition.getTarget();
      // the items are written by their position in the field
      if (target instanceof PivotField2)
         ((PivotField2)target).prepare();
      writer.beginRecord(SXFILT);
      writer.writeWord(condition.isExclusive() ? 0x1 : 0);
      writer.writeWord(target instanceof IndexedObject ? ((IndexedObject)target).getLegacyNewIndex() : -1);
      writer.writeWord(condition.getIndex());
      writer.writeWord(condition.getCount());
      writer.endRecord();
      writer.beginRecord(SXITM);
      for (int i = 0; i < condition.getCount(); i++)
      {
         PivotNode item = condition.getItem(i);
         writer.writeWord(item != null ? item.getLegacyNewIndex() : -1);
      }
      writer.endRecord();
   }
}

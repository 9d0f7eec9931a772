package com.selnotia.ss.pivot;

/**
 * The base of the writers of pivot records in the xls format: a subclass writes its records
 * through the record writer attached to it, which is let go of when writing ends; the area of a
 * pivot a selection covers is written as a rule record.
 */
public abstract class RecordWriter
{
   private static final int SXRULE = 0xF0;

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
    * calculated item) it lies on, its kind and how it covers labels and data, then the number of
    * its conditions.
    */
   protected void writeRecord(PivotSelection selection) throws Exception
   {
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
      writer.writeWord(selection.getSelectionCount());
      writer.endRecord();
   }
}

package com.selnotia.ss.pivot;

import com.selnotia.ss.BookSource;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.storage.CompoundStorage;

/**
 * Writes the pivot caches and pivot tables of a book to an xls file: the records that name each
 * cache and its source in the book stream, each cache's fields, items and records in its own
 * stream of the _SX_DB_CUR storage, and the view records of each table in its sheet.
 */
public class PivotWriter
{
   /** the storage that holds one stream per cache */
   public static final String CACHE_STORAGE = "_SX_DB_CUR";

   private static final int SXVIEW = 0xB0, SXVD = 0xB1, SXVI = 0xB2, SXIVD = 0xB4, SXDI = 0xC5, SXSTREAMID = 0xD5,
         SXVS = 0xE3, SXEX = 0xF1, SXVDEX = 0x100, DCONREF = 0x51, DCONNAME = 0x52;

   /** the axis of a field that is summarized in the data area */
   private static final int AXIS_DATA = 0x8;
   /** the page item index that shows all items, and the base items before and after the one shown */
   static final int PAGE_ALL = 0x7FFD, BASE_PREVIOUS = 0x7FFB, BASE_NEXT = 0x7FFC;
   static final int SXPI = 0xB6;

   private final SheetBiffWriter writer;
   private int tableCount;

   public PivotWriter(SheetBiffWriter writer)
   {
      this.writer = writer;
   }

   /**
    * Writes, for every cache of the book, its stream id, its source kind and its source range to
    * the book stream, and its data to a stream of the cache storage named after that id.
    */
   public void writeCaches() throws Exception
   {
      PivotManager caches = writer.getWorkbook().getPivotCache();
      CompoundStorage storage = writer.getStorage().createStorage(CACHE_STORAGE, CompoundStorage.READ_WRITE);
      try
      {
         for (int i = 0; i < caches.getTableCount(); i++)
         {
            SheetModel cache = caches.getModel(i);
            int id = cache.getLegacyNewIndex() + 1;
            writer.beginRecord(SXSTREAMID);
            writer.writeShort((short)id);
            writer.endRecord();
            writer.beginRecord(SXVS);
            writer.writeShort((short)sourceKind(cache));
            writer.endRecord();
            writeSource(cache);
            writeCacheStream(storage, cache, id);
         }
      }
      finally
      {
         storage.close();
      }
   }

   /** the SXVS kind of the cache's source: a range of the book, another source, or a consolidation */
   private static int sourceKind(SheetModel cache)
   {
      switch (cache.getSourceTypeValue())
      {
         case 1:
            return 0x2;
         case 2:
            return 0x4;
         default:
            return 0x1;
      }
   }

   /** the book source a cache reads, following caches that share another cache's source */
   private static BookSource bookSource(SheetModel cache)
   {
      for (int depth = 0; cache != null && depth < 64; depth++)
      {
         if (cache.getSource() instanceof BookSource)
            return (BookSource)cache.getSource();
         if (!(cache.getSource() instanceof CacheSource))
            return null;
         cache = ((CacheSource)cache.getSource()).getSourceCache();
      }
      return null;
   }

   /** DCONNAME for a source given by a defined name, DCONREF for a range of a sheet of the book */
   private void writeSource(SheetModel cache) throws Exception
   {
      BookSource source = bookSource(cache);
      if (source == null)
         return;
      if (source.getNameRef() != null)
      {
         writer.beginRecord(DCONNAME);
         writer.writeShort((short)writer.stageString(source.getNameRef().getName(), 255));
         writer.writeTrailer();
         writer.writeShort((short)0);
         writer.endRecord();
         return;
      }
      SourceRange range = rangeOf(source, cache);
      if (range == null)
         return;
      writer.beginRecord(DCONREF);
      writer.writeShort((short)range.area.getFirstRow());
      writer.writeShort((short)range.area.getLastRow());
      writer.writeByte((byte)range.area.getFirstCol());
      writer.writeByte((byte)range.area.getLastCol());
      if (range.sheet == null)
      {
         writer.writeShort((short)0);
      }
      else
      {
         // a sheet of the same book: the virtual path is 0x02 followed by the sheet name
         String path = "\u0002" + range.sheet;
         writer.writeShort((short)writer.stageString(path, 255));
         writer.writeTrailer();
      }
      writer.endRecord();
   }

   /** the cells of a range source and the name of its sheet (null when the text names none) */
   private static final class SourceRange
   {
      final CellRange area = new CellRange();
      String sheet;
   }

   private static SourceRange rangeOf(BookSource source, SheetModel cache)
   {
      com.selnotia.ss.CellValue v = source.resolveCell(cache.getBook());
      if (v == null)
         return null;
      SourceRange r = new SourceRange();
      v.fillRange(r.area);
      String text = source.getSourceText();
      int bang = text == null ? -1 : text.lastIndexOf('!');
      if (bang > 0)
      {
         String name = text.substring(0, bang);
         if (name.length() > 1 && name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'')
            name = name.substring(1, name.length() - 1).replace("''", "'");
         r.sheet = name;
      }
      return r;
   }

   /**
    * the cache stream, written by SheetWriter: SXDB, SXDBEX, the calculated items, every field
    * with its items, the records, EOF
    */
   private void writeCacheStream(CompoundStorage storage, SheetModel cache, int id) throws Exception
   {
      // SheetWriter opens the cache's stream, so it is made first
      storage.createStream(String.format("%04X", id), CompoundStorage.READ_WRITE).close();
      new SheetWriter(storage, writer, cache).write();
   }

   /** SXIVD: the cache fields of the row or column axis in their order, the data pseudo-field last when asked */
   private static void writeAxis(RecordWriter out, java.util.List<ItemSet> axis, boolean withData) throws Exception
   {
      if (axis.isEmpty() && !withData)
         return;
      out.beginRecord(SXIVD);
      for (ItemSet f : axis)
         out.writeShort((short)f.getField());
      if (withData)
         out.writeShort((short)-2);
      out.endRecord();
   }

   /** the index of the page item among the field's cache items, PAGE_ALL when all are shown */
   private static int pageItem(PivotField2 field, String label, com.selnotia.util.Workbook book)
   {
      if (label != null)
         for (int i = 0; i < field.getItemCount(); i++)
            if (label.equalsIgnoreCase(FieldSet.itemLabel(field.getItemAt(i), book)))
               return i;
      return PAGE_ALL;
   }

   /**
    * Writes the view records of one pivot table in its sheet: SXVIEW with the table's cells and
    * cache, an SXVD (with its items and SXVDEX) for every cache field, the data fields (SXDI) and
    * SXEX. The line items are left to the refresh that the cache asks for when the file is opened.
    */
   public void writeTable(FieldSet table) throws Exception
   {
      writeTable(writer, table, ++tableCount);
   }

   static void writeTable(RecordWriter out, FieldSet table, int number) throws Exception
   {
      SheetModel cache = table.getCache();
      CellRange area = table.getArea();
      int fields = cache.getCellCount();
      int data = table.getDataFieldCount();
      java.util.List<ItemSet> rows = table.getFields(ItemSet.ROW), cols = table.getFields(ItemSet.COLUMN),
            pages = table.getFields(ItemSet.PAGE);
      String name = "PivotTable" + number;
      String dataName = "Data";

      // the table below its page fields, its header and its first value cell
      int body = Math.min(area.getLastRow(), Math.max(area.getFirstRow(), table.getFirstBodyRow()));
      out.beginRecord(SXVIEW);
      out.writeShort((short)body);
      out.writeShort((short)area.getLastRow());
      out.writeShort((short)area.getFirstCol());
      out.writeShort((short)area.getLastCol());
      out.writeShort((short)Math.min(area.getLastRow(), body + 1));
      out.writeShort((short)Math.min(area.getLastRow(), Math.max(body + 1, table.getFirstDataRow())));
      out.writeShort((short)Math.min(area.getLastCol(), table.getFirstDataColumn()));
      out.writeShort((short)cache.getLegacyNewIndex());
      out.writeShort((short)0);
      // several data fields stand side by side on the column axis, after its fields
      out.writeShort((short)2);
      out.writeShort((short)(data > 1 ? cols.size() : -1));
      out.writeShort((short)fields);
      out.writeShort((short)rows.size());
      out.writeShort((short)(cols.size() + (data > 1 ? 1 : 0)));
      out.writeShort((short)pages.size());
      out.writeShort((short)data);
      out.writeShort((short)0);
      out.writeShort((short)0);
      out.writeShort((short)((table.hasRowGrandTotals() ? 0x0001 : 0) | (table.hasColumnGrandTotals() ? 0x0002 : 0)));
      out.writeShort((short)0);
      out.writeShort((short)name.length());
      out.writeShort((short)dataName.length());
      out.stageString(name, 255);
      out.writeTrailer();
      out.stageString(dataName, 255);
      out.writeTrailer();
      out.endRecord();

      com.selnotia.util.Workbook book = cache.getCalcContext();
      for (int f = 0; f < fields; f++)
      {
         boolean isData = false;
         for (int d = 0; d < data; d++)
            isData |= table.getDataFieldSource(d) == f;
         ItemSet placed = table.getAxisField(f);
         int subtotals = placed == null ? ItemSet.SUBTOTAL_AUTOMATIC : placed.getSubtotals();
         PivotField2 field = cache.getCell(f);
         int count = field.getItemCount();
         out.beginRecord(SXVD);
         out.writeShort((short)((placed == null ? 0 : placed.getAxis()) | (isData ? AXIS_DATA : 0)));
         out.writeShort((short)Integer.bitCount(subtotals));
         out.writeShort((short)subtotals);
         out.writeShort((short)(count + Integer.bitCount(subtotals)));
         out.writeShort((short)-1);
         out.endRecord();
         for (int i = 0; i < count; i++)
         {
            // the items in cache order, hidden ones flagged
            boolean hidden = placed != null && placed.isItemHidden(FieldSet.itemLabel(field.getItemAt(i), book));
            out.beginRecord(SXVI);
            out.writeShort((short)0);
            out.writeShort((short)(hidden ? 0x0001 : 0));
            out.writeShort((short)i);
            out.writeShort((short)-1);
            out.endRecord();
         }
         for (int bit = 0; bit < 12; bit++)
         {
            if ((subtotals & (1 << bit)) == 0)
               continue;
            // the subtotal items: the default one, then one per function
            out.beginRecord(SXVI);
            out.writeShort((short)(bit + 1));
            out.writeShort((short)0);
            out.writeShort((short)-1);
            out.writeShort((short)-1);
            out.endRecord();
         }
         int order = placed == null ? ItemSet.ORDER_CACHE : placed.getOrder();
         out.beginRecord(SXVDEX);
         out.writeInt(0x0000001E | (order != ItemSet.ORDER_CACHE ? 0x0200 : 0) | (order == ItemSet.ORDER_ASCENDING ? 0x0400 : 0));
         // the data field the items sort by, -1 when they sort by their own values
         out.writeShort((short)(placed != null ? placed.getSortFieldIndex() : -1));
         out.writeShort((short)-1);
         out.writeShort((short)0);
         out.writeShort((short)-1);
         out.writeInt(0);
         out.writeInt(0);
         out.endRecord();
      }

      writeAxis(out, rows, false);
      writeAxis(out, cols, data > 1);

      if (!pages.isEmpty())
      {
         out.beginRecord(SXPI);
         for (ItemSet page : pages)
         {
            out.writeShort((short)page.getField());
            out.writeShort((short)pageItem(cache.getCell(page.getField()), page.getPageItem(), book));
            out.writeShort((short)0);
         }
         out.endRecord();
      }

      for (int d = 0; d < data; d++)
      {
         // the name as shown, so that readers that always expect one find it
         String label = table.getDataFieldCaption(d);
         int baseItem = table.getDataFieldBaseItem(d);
         out.beginRecord(SXDI);
         out.writeShort((short)table.getDataFieldSource(d));
         out.writeShort((short)table.getDataFieldFunction(d));
         out.writeShort((short)table.getDataFieldShowAs(d));
         out.writeShort((short)Math.max(0, table.getDataFieldBaseField(d)));
         out.writeShort((short)(baseItem == FieldSet.BASE_PREVIOUS ? BASE_PREVIOUS : baseItem == FieldSet.BASE_NEXT ? BASE_NEXT : baseItem));
         out.writeShort((short)0);
         if (label == null)
         {
            out.writeShort((short)-1);
         }
         else
         {
            out.writeShort((short)out.stageString(label, 255));
            out.writeTrailer();
         }
         out.endRecord();
      }

      out.beginRecord(SXEX);
      out.writeShort((short)0);
      out.writeShort((short)-1);
      out.writeShort((short)-1);
      out.writeShort((short)-1);
      out.writeShort((short)0);
      // the rows and columns of page fields, their order (across first) and wrap count
      out.writeShort((short)table.getPageFieldsPerColumn());
      out.writeShort((short)table.getPageFieldsPerRow());
      out.writeInt((table.isPageOverThenDown() ? 0x1 : 0) | (Math.min(table.getPageWrap(), 255) << 1));
      out.writeShort((short)-1);
      out.writeShort((short)-1);
      out.writeShort((short)-1);
      out.endRecord();
   }
}

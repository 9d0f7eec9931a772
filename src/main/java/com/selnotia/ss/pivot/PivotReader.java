package com.selnotia.ss.pivot;

import com.selnotia.ss.BookSource;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;
import com.selnotia.util.CharBuffer;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the pivot caches and tables of a book from an xls file, the counterpart of PivotWriter:
 * the records that name each cache and its source range in the book stream, each cache's fields,
 * items and records from its stream of the _SX_DB_CUR storage, and the view records of each table
 * in its sheet. The tables keep the cells the file shows; they are laid out again on refresh.
 */
public class PivotReader
{
   private static final int SXVIEW = 0xB0, SXVD = 0xB1, SXVI = 0xB2, SXIVD = 0xB4, SXDI = 0xC5, SXDB = 0xC6,
         SXFDB = 0xC7, SXDBB = 0xC8, SXNUM = 0xC9, SXBOOL = 0xCA, SXERR = 0xCB, SXSTRING = 0xCD, SXDTR = 0xCE,
         SXNIL = 0xCF, SXINT = 0xCC, SXRNG = 0xD8, SXISXOPER = 0xD9, SXSTREAMID = 0xD5, SXVS = 0xE3, SXEX = 0xF1, SXVDEX = 0x100, SXDBEX = 0x122, DCONREF = 0x51, EOF = 0x0A;

   /** a cache named in the book stream: its stream id and its source range */
   private static final class CacheEntry
   {
      final int stream;
      CellRange area;
      String sheet;

      CacheEntry(int stream)
      {
         this.stream = stream;
      }
   }

   /** a table as its view records give it, made once the caches are read */
   private static final class View
   {
      final WorksheetImpl sheet;
      final CellRange area;
      final int cache;
      final boolean rowGrand, colGrand;
      final List<int[]> fields = new ArrayList<int[]>();
      final List<List<Integer>> hidden = new ArrayList<List<Integer>>();
      final List<List<Integer>> axes = new ArrayList<List<Integer>>();
      final List<int[]> pages = new ArrayList<int[]>();
      final List<int[]> data = new ArrayList<int[]>();
      final List<String> dataNames = new ArrayList<String>();
      /** the page layout: fields to a line before the next, and whether they run across first */
      int pageWrap;
      boolean pageAcross;
      /** the first row of the table below its page fields */
      int body;

      View(WorksheetImpl sheet, CellRange area, int cache, int grbit)
      {
         this.sheet = sheet;
         this.area = area;
         this.cache = cache;
         this.rowGrand = (grbit & 0x1) != 0;
         this.colGrand = (grbit & 0x2) != 0;
      }
   }

   private final Workbook book;
   private final List<CacheEntry> caches = new ArrayList<CacheEntry>();
   private final List<View> views = new ArrayList<View>();

   public PivotReader(Workbook book)
   {
      this.book = book;
   }

   /** takes a record of the book's globals: the stream id of a cache and its source range */
   public void readGlobal(int type, byte[] data, int start, int length)
   {
      if (type == SXSTREAMID && length >= 2)
      {
         caches.add(new CacheEntry(ushort(data, start)));
      }
      else if (type == DCONREF && length >= 8 && !caches.isEmpty())
      {
         CacheEntry c = caches.get(caches.size() - 1);
         c.area = new CellRange(ushort(data, start), data[start + 4] & 0xff, ushort(data, start + 2), data[start + 5] & 0xff);
         int cch = ushort(data, start + 6);
         if (cch > 0 && length >= 9)
         {
            String path = string(data, start + 8, cch);
            // a sheet of the same book: 0x02 then the sheet name
            c.sheet = path.length() > 0 && path.charAt(0) == '\u0002' ? path.substring(1) : path;
         }
      }
   }

   /** takes a record of a sheet: the view of a table, its fields, items, axes, page items and data fields */
   public void readSheetRecord(WorksheetImpl sheet, int type, byte[] data, int start, int length)
   {
      View view = views.isEmpty() ? null : views.get(views.size() - 1);
      switch (type)
      {
         case SXVIEW:
            if (length >= 44)
            {
               // the page fields stand above the table, with a blank row between
               int pages = ushort(data, start + 28), top = ushort(data, start);
               views.add(new View(sheet, new CellRange(pages == 0 ? top : Math.max(0, top - pages - 1), ushort(data, start + 4),
                     ushort(data, start + 2), ushort(data, start + 6)), ushort(data, start + 14), ushort(data, start + 36)));
               views.get(views.size() - 1).body = top;
            }
            break;
         case SXVD:
            if (view != null && view.sheet == sheet && length >= 6)
            {
               // axis, subtotal flags, order and the data field it sorts by (set by SXVDEX)
               view.fields.add(new int[] { ushort(data, start) & 0x7, ushort(data, start + 4), ItemSet.ORDER_CACHE, -1 });
               view.hidden.add(new ArrayList<Integer>());
            }
            break;
         case SXVI:
            if (view != null && view.sheet == sheet && !view.fields.isEmpty() && length >= 6)
            {
               if (ushort(data, start) == 0 && (ushort(data, start + 2) & 0x1) != 0)
                  view.hidden.get(view.hidden.size() - 1).add((int)(short)ushort(data, start + 4));
            }
            break;
         case SXVDEX:
            if (view != null && view.sheet == sheet && !view.fields.isEmpty() && length >= 4)
            {
               int grbit = ushort(data, start) | ushort(data, start + 2) << 16;
               view.fields.get(view.fields.size() - 1)[2] = (grbit & 0x200) == 0 ? ItemSet.ORDER_CACHE
                     : (grbit & 0x400) != 0 ? ItemSet.ORDER_ASCENDING : ItemSet.ORDER_DESCENDING;
               if (length >= 6)
                  view.fields.get(view.fields.size() - 1)[3] = (short)ushort(data, start + 4);
            }
            break;
         case SXIVD:
            if (view != null && view.sheet == sheet)
            {
               List<Integer> axis = new ArrayList<Integer>();
               for (int p = start; p + 2 <= start + length; p += 2)
                  axis.add((int)(short)ushort(data, p));
               view.axes.add(axis);
            }
            break;
         case PivotWriter.SXPI:
            if (view != null && view.sheet == sheet)
               for (int p = start; p + 6 <= start + length; p += 6)
                  view.pages.add(new int[] { ushort(data, p), ushort(data, p + 2) });
            break;
         case SXDI:
            if (view != null && view.sheet == sheet && length >= 14)
            {
               int item = ushort(data, start + 8);
               int cch = ushort(data, start + 12);
               view.data.add(new int[] { ushort(data, start), ushort(data, start + 2), ushort(data, start + 4),
                     ushort(data, start + 6), item == PivotWriter.BASE_PREVIOUS ? FieldSet.BASE_PREVIOUS
                           : item == PivotWriter.BASE_NEXT ? FieldSet.BASE_NEXT : item });
               view.dataNames.add(cch == 0xFFFF || length < 15 ? null : string(data, start + 14, cch));
            }
            break;
         case SXEX:
            if (view != null && view.sheet == sheet && length >= 18)
            {
               int pageRows = ushort(data, start + 10), flags = ushort(data, start + 14);
               view.pageAcross = (flags & 0x1) != 0;
               view.pageWrap = flags >> 1 & 0xFF;
               // SXVIEW put one page field to a row above the table; the page fields take pageRows rows
               if (pageRows > 0 && !view.pages.isEmpty())
                  view.area.setFirstRow(Math.max(0, view.body - pageRows - 1));
            }
            break;
         default:
            break;
      }
   }

   /**
    * Reads each cache from its stream of <code>storage</code> and makes the tables of the sheets
    * over them. A cache whose stream is missing leaves its tables out.
    */
   public void finish(CompoundStorage storage) throws Exception
   {
      if (caches.isEmpty())
         return;
      CompoundStorage folder;
      try
      {
         folder = storage.openStorage(PivotWriter.CACHE_STORAGE, CompoundStorage.READ);
      }
      catch (FileNotFoundException e)
      {
         return;
      }
      PivotManager manager = book.getPivotCache();
      SheetModel[] models = new SheetModel[caches.size()];
      try
      {
         for (int i = 0; i < caches.size(); i++)
         {
            CacheEntry c = caches.get(i);
            byte[] bytes;
            try
            {
               bytes = readAll(folder.openStream(String.format("%04X", c.stream), CompoundStorage.READ));
            }
            catch (FileNotFoundException e)
            {
               continue;
            }
            models[i] = manager.addModel();
            readCache(models[i], bytes);
            WorksheetImpl sheet = c.sheet == null ? null : book.findSheetByName(c.sheet);
            if (sheet != null && c.area != null)
            {
               PivotDefinition def = new PivotDefinition(book);
               def.getSource().setRange(sheet, c.area.getFirstRow(), c.area.getFirstCol(), c.area.getLastRow(), c.area.getLastCol());
               models[i].setSource(def.getSource().create());
            }
         }
      }
      finally
      {
         folder.close();
      }
      for (View v : views)
         if (v.cache < models.length && models[v.cache] != null)
            makeTable(v, models[v.cache]);
   }

   private void makeTable(View v, SheetModel cache)
   {
      PivotTable table = new PivotTable(v.sheet, null, cache, v.area);
      FieldSet fs = table.getPivotRange();
      fs.setGrandTotals(v.rowGrand, v.colGrand);
      fs.setPageLayout(v.pageWrap, v.pageAcross);
      com.selnotia.util.Workbook context = cache.getCalcContext();
      List<Integer> placed = new ArrayList<Integer>();
      for (int a = 0; a < v.axes.size(); a++)
         for (int f : v.axes.get(a))
            if (f >= 0 && f < v.fields.size() && !placed.contains(f))
               placed.add(f);
      for (int[] page : v.pages)
         if (!placed.contains(page[0]))
            placed.add(page[0]);
      for (int f : placed)
      {
         int[] spec = v.fields.get(f);
         if (spec[0] == 0 || f >= cache.getCellCount())
            continue;
         ItemSet af = fs.addField(f, spec[0] & (ItemSet.ROW | ItemSet.COLUMN | ItemSet.PAGE));
         af.setSubtotals(spec[1]);
         af.setOrder(spec[2]);
         af.setSortField(spec[3]);
         PivotField2 field = cache.getCell(f);
         for (int item : v.hidden.get(f))
            if (item >= 0 && item < field.getItemCount())
               af.setItemHidden(FieldSet.itemLabel(field.getItemAt(item), context), true);
         for (int[] page : v.pages)
            if (page[0] == f && page[1] < field.getItemCount())
               af.setPageItem(FieldSet.itemLabel(field.getItemAt(page[1]), context));
      }
      for (int d = 0; d < v.data.size(); d++)
      {
         int[] spec = v.data.get(d);
         fs.addDataField(spec[0], v.dataNames.get(d), spec[1]);
         fs.setDataFieldShowAs(d, spec[2], spec[2] == FieldSet.SHOW_NORMAL ? -1 : spec[3], spec[4]);
      }
      v.sheet.addPivotTable(table);
   }

   /** the grouping of a cache field as its records give it: range bounds or the groups of the base items */
   private static final class Grouping
   {
      final int flags, parent, base;
      /** the SXRNG flags: automatic start and end, and the date unit (0 for ranges of numbers) */
      int range = -1;
      final List<Object> bounds = new ArrayList<Object>();
      int[] mapping;

      Grouping(int flags, int parent, int base)
      {
         this.flags = flags;
         this.parent = parent;
         this.base = base;
      }
   }

   /** the fields, items and records of one cache stream */
   private static void readCache(SheetModel cache, byte[] b)
   {
      List<Grouping> groups = new ArrayList<Grouping>();
      // group items and range bounds still to come for the last field; the number of fields with records
      int groupLeft = 0, boundsLeft = 0, held = Integer.MAX_VALUE;
      List<CharBuffer> names = new ArrayList<CharBuffer>();
      List<List<Object>> items = new ArrayList<List<Object>>();
      List<Boolean> wide = new ArrayList<Boolean>();
      // fields holding dates only, whose items may come as day numbers
      List<Boolean> dates = new ArrayList<Boolean>();
      List<Object[]> records = new ArrayList<Object[]>();
      // the items still to come for the last field, then the fields whose values records hold inline
      int itemsLeft = 0, pending = 0;
      Object[] record = null;
      List<Integer> inline = null;
      double refreshed = 0;
      int pos = 0;
      while (pos + 4 <= b.length)
      {
         int type = ushort(b, pos), len = ushort(b, pos + 2), start = pos + 4;
         pos = start + len;
         if (type == EOF)
            break;
         if (type == SXDBEX && len >= 8)
         {
            refreshed = Double.longBitsToDouble(long64(b, start));
            continue;
         }
         if (type == SXDB && len >= 14)
         {
            // the fields with records come first; the fields grouped from them follow
            held = ushort(b, start + 10);
            continue;
         }
         if (type == SXFDB)
         {
            int flags = ushort(b, start);
            names.add(new CharBuffer(string(b, start + 16, ushort(b, start + 14))));
            wide.add((flags & 0x200) != 0);
            dates.add((flags & 0x800) != 0 && (flags & 0x400) == 0);
            groups.add(new Grouping(flags, (flags & 0x8) != 0 ? ushort(b, start + 2) : -1, ushort(b, start + 4)));
            // a range group lists its items before its bounds; the items of a text group are its groups
            groupLeft = (flags & 0x10) != 0 ? ushort(b, start + 8) : 0;
            itemsLeft = ushort(b, groupLeft == 0 && names.size() > held ? start + 8 : start + 12);
            items.add((flags & 0x1) != 0 || names.size() > held ? new ArrayList<Object>() : null);
            continue;
         }
         Grouping g = groups.isEmpty() ? null : groups.get(groups.size() - 1);
         if (type == SXRNG && g != null)
         {
            g.range = ushort(b, start);
            boundsLeft = 3;
            continue;
         }
         if (type == SXISXOPER && g != null)
         {
            g.mapping = new int[len / 2];
            for (int i = 0; i < g.mapping.length; i++)
               g.mapping[i] = ushort(b, start + 2 * i);
            continue;
         }
         if (type == SXINT && boundsLeft > 0)
         {
            boundsLeft--;
            g.bounds.add((double)(short)ushort(b, start));
            continue;
         }
         if (inline == null && itemsLeft == 0 && groupLeft == 0 && boundsLeft == 0
               && (type == SXDBB || value(type, b, start, len) != NONE))
         {
            inline = new ArrayList<Integer>();
            for (int f = 0; f < names.size(); f++)
               if (items.get(f) == null)
                  inline.add(f);
         }
         if (type == SXDBB)
         {
            record = new Object[names.size()];
            records.add(record);
            int p = start;
            for (int f = 0; f < Math.min(held, names.size()); f++)
            {
               if (items.get(f) == null)
                  continue;
               int index = wide.get(f) ? ushort(b, p) : b[p] & 0xff;
               p += wide.get(f) ? 2 : 1;
               record[f] = index < items.get(f).size() ? items.get(f).get(index) : null;
            }
            pending = 0;
            continue;
         }
         Object value = value(type, b, start, len);
         if (value == NONE)
            continue;
         if (groupLeft > 0)
            // the labels of the group items, which the grouping makes again
            groupLeft--;
         else if (boundsLeft > 0)
         {
            boundsLeft--;
            g.bounds.add(value);
         }
         else if (itemsLeft > 0)
         {
            // a shared item of the last field read
            itemsLeft--;
            if (items.get(items.size() - 1) != null)
               items.get(items.size() - 1).add(value);
         }
         else if (inline != null && !inline.isEmpty())
         {
            // the next inline value; a book whose fields are all inline has no SXDBB to start a record
            if (record == null || pending >= inline.size())
            {
               record = new Object[names.size()];
               records.add(record);
               pending = 0;
            }
            record[inline.get(pending++)] = value;
         }
      }
      held = Math.min(held, names.size());
      cache.setCellNames(names.subList(0, held).toArray(new CharBuffer[0]), null);
      for (Object[] r : records)
         for (int f = 0; f < held; f++)
            if (dates.get(f) && r[f] instanceof Double)
               cache.setCellNumber(f, (Double)r[f]);
            else
               SourceReader.addValue(cache, f, r[f]);
      cache.setRecordCount(records.size());
      cache.refresh(true);
      boolean grouped = false;
      for (int f = 0; f < groups.size(); f++)
         if (f >= held || groups.get(f).range >= 0)
         {
            group(cache, f < held ? cache.getCell(f) : cache.getOrCreateCell(names.get(f).toString(), false), f < held,
                  groups.get(f), items.get(f));
            grouped = true;
         }
      if (grouped)
      {
         cache.refresh(true);
         cache.recalcAll();
      }
      SourceReader.loaded(cache);
      // the time of the last refresh, as the file gives it
      if (refreshed > 0)
         cache.setRefreshedDate(refreshed);
   }

   /**
    * Groups field <code>f</code> as its records give it: a range group of its own numbers or dates,
    * or of the dates of its base field, or named groups of the items of its base field.
    */
   private static void group(SheetModel cache, PivotField2 f, boolean own, Grouping g, List<Object> groupNames)
   {
      f.setManual(g.range < 0);
      f.createGroup(g.parent, own ? -1 : g.base);
      if (g.range < 0)
      {
         for (Object name : groupNames)
            f.addLabel(String.valueOf(name));
         if (g.mapping != null)
            f.setTextGroupMapping(g.mapping);
         return;
      }
      f.setGroupAutoStart((g.range & 0x1) != 0);
      f.setGroupAutoEnd((g.range & 0x2) != 0);
      int unit = g.range >> 2 & 0x7;
      if (unit != 0)
      {
         f.setDateUnit(unit);
         if (own && g.bounds.size() == 3)
         {
            f.setGroupStartDate(calendar(g.bounds.get(0)));
            f.setGroupEndDate(calendar(g.bounds.get(1)));
            f.setGroupInterval((Double)g.bounds.get(2));
         }
      }
      else if (g.bounds.size() == 3)
      {
         f.setGroupInterval((Double)g.bounds.get(2));
         f.setGroupStart((Double)g.bounds.get(0));
         f.setGroupEnd((Double)g.bounds.get(1));
      }
   }

   private static Calendar calendar(Object date)
   {
      Calendar c = Calendar.getInstance();
      c.setTime((java.util.Date)date);
      return c;
   }

   private static final Object NONE = new Object();

   /** the value of an item record: a string, number, logical value, date, error text or (for SXNIL) null */
   private static Object value(int type, byte[] b, int start, int len)
   {
      switch (type)
      {
         case SXSTRING:
            return string(b, start + 2, ushort(b, start));
         case SXNUM:
            return Double.longBitsToDouble(long64(b, start));
         case SXBOOL:
            return ushort(b, start) != 0;
         case SXERR:
            return "#ERR" + ushort(b, start);
         case SXNIL:
            return null;
         case SXDTR:
         {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(ushort(b, start), ushort(b, start + 2) - 1, b[start + 4], b[start + 5], b[start + 6], b[start + 7]);
            return c.getTime();
         }
         default:
            return NONE;
      }
   }

   private static byte[] readAll(StorageStream s) throws Exception
   {
      try
      {
         byte[] all = new byte[s.length()];
         int n = 0;
         while (n < all.length)
         {
            int k = s.read(all, n, all.length - n);
            if (k <= 0)
               break;
            n += k;
         }
         return all;
      }
      finally
      {
         s.close();
      }
   }

   private static int ushort(byte[] b, int p)
   {
      return p + 1 < b.length ? (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 : 0;
   }

   private static long long64(byte[] b, int p)
   {
      long v = 0;
      for (int i = 7; i >= 0; i--)
         v = v << 8 | (b[p + i] & 0xff);
      return v;
   }

   /** characters after a flags byte: two bytes each when bit 0 is set, else one */
   private static String string(byte[] b, int p, int cch)
   {
      if (p >= b.length)
         return "";
      boolean wide = (b[p] & 1) != 0;
      int n = Math.min(wide ? cch * 2 : cch, b.length - p - 1);
      return new String(b, p + 1, n, wide ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
   }
}

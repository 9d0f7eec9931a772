/*
 * Refills a pivot cache from its source and then rebuilds the groupings it had. reload first
 * remembers every field that carries a group that is not plain. It then either lets a query load
 * the cache itself, or resolves a book range and hands it to load. Finally regroup recreates each
 * remembered grouping against the fresh fields. load turns the header row into field names and
 * every row below into one record, cell by cell, and loaded then sets each field's order to its
 * item count and stamps the refresh time. addValue maps one Java object onto the same cell setters
 * that load uses.
 */
package com.selnotia.ss.pivot;

import com.selnotia.data.SXQuery;
import com.selnotia.ss.BookSource;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

/**
 * Reads the records of a pivot cache again from its source: the rows of a range of the book
 * under its header row of field names, or the rows a query gives.
 */
public final class SourceReader
{
   private SourceReader()
   {
   }

   /** reloads <code>cache</code> from the range or query it was made from */
   public static void reload(SheetModel cache) throws InvalidArgumentException
   {
      // the load makes the fields anew: the grouped ones are grouped again as they were
      java.util.List<PivotField2> grouped = new java.util.ArrayList<PivotField2>();
      for (int i = 0; i < cache.getCellCount(); i++)
         if (cache.getCell(i).hasGroup() && !cache.getCell(i).getGroup().isPlain())
            grouped.add(cache.getCell(i));
      Object source = cache.getSource();
      if (source instanceof SXQuery)
      {
         ((SXQuery)source).load(cache);
      }
      else if (source instanceof BookSource)
      {
         // A range that no longer resolves, or one without a sheet, is reported as a bad source
         // before anything is loaded.
         CellValue range = ((BookSource)source).resolveCell(cache.getBook());
         if (range == null || range.getSheet() == null)
            throw new InvalidArgumentException("BadSource");
         CellRange area = new CellRange();
         range.fillRange(area);
         load(cache, range.getSheet(), area);
      }
      else
      {
         throw new InvalidArgumentException("BadSource");
      }
      // Runs after either kind of source has loaded, because the groups are rebuilt from the new
      // items.
      regroup(cache, grouped);
   }

   /** groups the fields of the reloaded cache as the grouped fields <code>old</code> were, over the fresh records */
   private static void regroup(SheetModel cache, java.util.List<PivotField2> old)
   {
      com.selnotia.util.Workbook book = cache.getCalcContext();
      for (PivotField2 o : old)
      {
         PivotField2 base = o.getGroup().getBaseField();
         // baseIndex is -1 when the group has no base field or is based on the field itself;
         // otherwise it is the position, matched by name, of the base field in the reloaded cache.
         int baseIndex = base == null || base == o ? -1 : indexOf(cache, base.getName());
         // a group of a field the source no longer has is left out
         if (baseIndex < 0 && (base != null && base != o || o.isTextGroup()))
            continue;
         int own = indexOf(cache, o.getName());
         // A group field that the reloaded cache already has is reused; otherwise one is made
         // under the old name.
         PivotField2 f = own >= 0 ? cache.getCell(own) : cache.getOrCreateCell(o.getName().toString(), false);
         f.setManual(o.isTextGroup());
         f.createGroup(-1, baseIndex);
         if (o.isTextGroup())
         {
            // the groups keep their names; each item of the base field goes to the group it was in, a new one to a group of its own
            for (int i = 0; i < o.getItemCount(); i++)
               f.addLabel(FieldSet.itemLabel(o.getItemAt(i), book));
            // was maps each old base item, by its position, to the index of the group it belonged
            // to.
            int[] was = ((TextGroup)o.getGroup()).getMapping();
            PivotField2 now = cache.getCell(baseIndex);
            int[] mapping = new int[now.getItemCount()];
            for (int i = 0; i < mapping.length; i++)
            {
               String label = FieldSet.itemLabel(now.getItemAt(i), book);
               mapping[i] = -1;
               // Matching is by shown label, so an item keeps its group if its text is unchanged.
               // The loop stops at the shorter of the old items and the old mapping, and a later
               // match overrides an earlier one. For example, with old groups Group1 and Group2
               // and a new base item C never seen before, C is added as a third label and mapped
               // to 2.
               for (int k = 0; k < base.getItemCount() && k < was.length; k++)
                  if (label.equals(FieldSet.itemLabel(base.getItemAt(k), book)))
                     mapping[i] = was[k];
               if (mapping[i] < 0)
               {
                  f.addLabel(label);
                  mapping[i] = f.getItemCount() - 1;
               }
            }
            f.setTextGroupMapping(mapping);
            continue;
         }
         // Number and date groups copy whether their start and end are found automatically before
         // copying their range.
         f.setGroupAutoStart(o.isGroupAutoStart());
         f.setGroupAutoEnd(o.isGroupAutoEnd());
         if (o.isDateGroup())
         {
            f.setDateUnit(o.getDateUnit());
            // Start, end and interval are copied only for a date group on its own field; a date
            // group based on another field takes just the unit.
            if (baseIndex < 0)
            {
               f.setGroupStartDate(o.getGroupStartDate());
               f.setGroupEndDate(o.getGroupEndDate());
               f.setGroupInterval(o.getGroupInterval());
            }
         }
         else
         {
            f.setGroupInterval(o.getGroupInterval());
            f.setGroupStart(o.getGroupStart());
            f.setGroupEnd(o.getGroupEnd());
         }
      }
      // Refresh and recalculation run once, after all groups are handled, whenever there were
      // grouped fields to restore, even if each of them was skipped.
      if (!old.isEmpty())
      {
         cache.refresh(true);
         cache.recalcAll();
      }
   }

   private static int indexOf(SheetModel cache, CharBuffer name)
   {
      // Names match ignoring case, so Region in the old cache finds REGION in the new one; the
      // first match wins.
      for (int i = 0; i < cache.getCellCount(); i++)
         if (cache.getCell(i).getName().toString().equalsIgnoreCase(name.toString()))
            return i;
      return -1;
   }

   /** loads the cells of <code>area</code>: its first row names the fields, each row below is a record */
   public static void load(SheetModel cache, WorksheetImpl sheet, CellRange area) throws InvalidArgumentException
   {
      int first = area.getFirstCol(), fields = area.getLastCol() - first + 1;
      // At least one column and two rows are needed; a header row with no record below it is
      // rejected.
      if (fields <= 0 || area.getLastRow() <= area.getFirstRow())
         throw new InvalidArgumentException("BadSource");
      CharBuffer[] names = new CharBuffer[fields];
      for (int i = 0; i < fields; i++)
      {
         String name = sheet.getText(area.getFirstRow(), first + i);
         // A blank or missing header becomes Column plus its 1-based position; for example, an
         // empty third header becomes Column3.
         names[i] = new CharBuffer(name == null || name.isEmpty() ? "Column" + (i + 1) : name);
      }
      cache.setCellNames(names, null);
      int records = 0;
      // records counts the rows below the header, one record per row.
      for (int r = area.getFirstRow() + 1; r <= area.getLastRow(); r++, records++)
      {
         for (int i = 0; i < fields; i++)
         {
            int c = first + i;
            // The type code is taken by absolute value, so a negative code is read like its
            // positive one. Code 1 is read with getNumber, 2 and 4 as text, 3 as a logical value,
            // and anything else becomes a blank.
            switch (Math.abs(sheet.getType(r, c)))
            {
               case 1:
                  // numbers shown as dates are the dates that date groups work on
                  com.selnotia.ss.Cell cell = sheet.getCell(r, c);
                  if (cell != null && cell.getNumberFormat() != null && cell.getNumberFormat().isDate())
                     cache.setCellNumber(i, sheet.getNumber(r, c));
                  else
                     cache.setCellValue(i, sheet.getNumber(r, c));
                  break;
               case 2:
               case 4:
                  cache.setCellString(i, new CharBuffer(sheet.getText(r, c)));
                  break;
               case 3:
                  cache.setCellBoolean(i, sheet.getLogical(r, c));
                  break;
               default:
                  cache.clearCell(i);
            }
         }
      }
      // The record count is set only after every row is read; then the cache refreshes and loaded
      // finishes the load.
      cache.setRecordCount(records);
      cache.refresh(true);
      loaded(cache);
   }

   /**
    * Finishes a load: the items of every field become the cache's shared items, which records and
    * tables refer to by index, and the cache is stamped with the time of the refresh.
    */
   public static void loaded(SheetModel cache)
   {
      for (int i = 0; i < cache.getCellCount(); i++)
         cache.getCell(i).setOrder(cache.getCell(i).getItemCount());
      // The stamp is the current local time converted to a serial date number.
      cache.setRefreshedDate(com.selnotia.util.DateUtil.toSerial(java.util.Calendar.getInstance()));
   }

   /** adds one value of a record to field <code>field</code>: a number, text, logical value or, for null, a blank */
   public static void addValue(SheetModel cache, int field, Object value)
   {
      if (value == null)
         cache.clearCell(field);
      else if (value instanceof Boolean)
         cache.setCellBoolean(field, (Boolean)value);
      else if (value instanceof Number)
         cache.setCellValue(field, ((Number)value).doubleValue());
      else if (value instanceof java.util.Date)
         cache.setCellNumber(field, com.selnotia.util.DateUtil.toSerial(toCalendar((java.util.Date)value)));
      else
         cache.setCellString(field, new CharBuffer(value.toString()));
   }

   private static java.util.Calendar toCalendar(java.util.Date date)
   {
      java.util.Calendar c = java.util.Calendar.getInstance();
      c.setTime(date);
      return c;
   }
}

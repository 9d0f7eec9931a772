/*
 * Builds the items of a pivot field whose dates are grouped by a time unit, and maps each source
 * date to one of those items. fillItems rebuilds allItems in a fixed order: a start item formatted
 * from the minimum, then the items of the unit, then an end item formatted from the maximum.
 * findItem and cellAt then pick items by their position in that list. When the constructor gets a
 * page field, the bounds, the step and the has-min and has-max flags are read and written through
 * the page's DateGroup; otherwise they go to the base class. onUpdate and refresh both run
 * fillItems, and refresh then rebuilds the mapping from source items to grouped items.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CopyContext;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.FormatTable;
import com.selnotia.util.NumFormat;
import com.selnotia.util.Mutable;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Workbook;

public class DateSeries extends CellBase
{
   protected static final int[] bitValues = {1, 2, 4, 8, 16, 32, 64};
   private static final int[] bitIndexes = {0, 1, 2, 0, 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         7};
   private static final int[] unitLimits = {0, 62, 62, 26, 368, 14, 6, 2};
   private static final int[] monthStartDays = {0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};

   /**
    * Broken-down form of the minimum, set in refresh; the year cases of findItem and cellAt
    * subtract its year to reach a year item.
    */
   private transient com.selnotia.util.DateFields startCell = new com.selnotia.util.DateFields();
   /**
    * Scratch fields reused by every findItem call and filled from the packed ticks.
    */
   private transient com.selnotia.util.DateFields currentCell = new com.selnotia.util.DateFields();
   /**
    * Scratch cell whose value is set and formatted again and again to build item labels.
    */
   private transient ComplexCell valueCell = new ComplexCell((byte)1, 0.0);

   /**
    * While this is set, refresh does not call fillItems again, so a refresh reached during
    * finalizeLayout keeps the items onUpdate just built.
    */
   private boolean updating = false;
   /**
    * Set when day ranges could not be built because the book's format 14 has no kind; flushPending
    * then runs refresh.
    */
   private boolean pending = false;
   /**
    * Index 0 holds the start item, the unit's items follow, and the last entry is the end item;
    * findItem and cellAt index into this list by position.
    */
   private final com.selnotia.util.ObjectArray allItems = new com.selnotia.util.ObjectArray(Value.class);
   /**
    * Item lists cached per unit and reused through markAllUsed when no full layout is asked for;
    * seconds and minutes share minuteItems.
    */
   private final com.selnotia.util.ObjectArray minuteItems = new com.selnotia.util.ObjectArray(Value.class);
   private final com.selnotia.util.ObjectArray hourItems = new com.selnotia.util.ObjectArray(Value.class);
   private final com.selnotia.util.ObjectArray dayItems = new com.selnotia.util.ObjectArray(Value.class);
   private final com.selnotia.util.ObjectArray monthItems = new com.selnotia.util.ObjectArray(Value.class);
   private final com.selnotia.util.ObjectArray quarterItems = new com.selnotia.util.ObjectArray(Value.class);
   /**
    * Grouping unit from 1 (seconds) to 7 (years); 4 is days. Every switch in the class branches on
    * it.
    */
   private int unit;

   protected int getUnit()
   {
      return unit;
   }

   protected void setUnit(int unit)
   {
      this.unit = unit;
   }

   /**
    * DateGroup of the page field, or null when there is no page; when set, bounds and flags are
    * read and written through it.
    */
   private final DateGroup linked;

   public DateSeries(PivotField2 field, PivotField2 page, int min, int max)
   {
      super(field, page, min, max);
      getField().setAuto(true);
      // When a page field is given, its group must be a DateGroup, or the cast throws
      // ClassCastException.
      if (page != null)
      {
         linked = (DateGroup)page.getGroup();
         getField().setTotal(true);
      }
      else
      {
         linked = null;
      }
   }

   @Override
   public Mutable copy(CopyContext ca)
   {
      return new DateSeries(copyOf(getField(), ca), copyOf(getPage(), ca), getSize(), getField().getSheet().getRevision());
   }

   @Override
   public void copyFrom(Const value, CopyContext ca)
   {
      // The unit is copied before the rest is handed to the base class.
      unit = ((DateSeries)value).unit;
      super.copyFrom(value, ca);
   }

   @Override
   protected Value cellAt(ComplexCell c, Workbook workbook)
   {
      // The cell value is truncated to a short and used as an item index; the offset added below
      // depends on the unit.
      short index = (short)c.value;
      switch (unit)
      {
         case 1:// second
         case 2:// minute
         case 3:// hour
            // One is added to skip the start item at index 0, so second, minute or hour 0 maps to
            // item 1.
            return getCellItem(index + 1);
         case 5:// month
         case 6:// quarter
            // Months and quarters are numbered from 1, which already skips the start item.
            return getCellItem(index);
         case 7:// year
            // Years count from the minimum's year: if startCell.year is y, then index y maps to
            // item 1.
            return getCellItem(index + 1 - startCell.year);
         default:
            // Days are found from the cell's own date, unpacked by findItem.
            return findItem(DateTimeValue.packFromSerial(workbook, c.value), c.value, false);
      }
   }

   @Override
   public double getStep()
   {
      // This accessor and the ones below read or write through the linked group when there is one,
      // and otherwise fall back to the base class.
      return linked != null ? linked.getStep() : super.getStep();
   }

   @Override
   public void setStep(double step) {}

   public void setFrame(int start, int end, int initialStep, int startType, int endType, int timelineType) {}

   @Override
   public void setMax(double max)
   {
      if (linked != null)
      {
         linked.setMax(max);
      }
      else
      {
         super.setMax(max);
      }
   }

   @Override
   public void setMin(double min) {}

   public void setBounds(int startMode, int endMode, int minimum, int maximum, int item, int field) {}

   @Override
   public boolean hasMin()
   {
      return linked != null ? linked.hasMin() : super.hasMin();
   }

   @Override
   public void setHasMin(boolean f)
   {
      if (linked != null)
      {
         linked.setHasMin(f);
      }
      else
      {
         super.setHasMin(f);
      }
   }

   @Override
   public boolean hasMax()
   {
      return linked != null ? linked.hasMax() : super.hasMax();
   }

   @Override
   public void setHasMax(boolean f)
   {
      if (linked != null)
      {
         linked.setHasMax(f);
      }
      else
      {
         super.setHasMax(f);
      }
   }

   @Override
   public double getMin()
   {
      return linked != null ? linked.getMin() : super.getMin();
   }

   @Override
   public double getMax()
   {
      return linked != null ? linked.getMax() : super.getMax();
   }

   public long getStartTicks()
   {
      // Without a linked group, the minimum serial is packed into ticks through the sheet's
      // calculation context.
      return linked != null ? linked.getStartTicks() : DateTimeValue.packFromSerial(getField().getSheet().getCalcContext(), getMin());
   }

   public long getEndTicks()
   {
      return linked != null ? linked.getEndTicks() : DateTimeValue.packFromSerial(getField().getSheet().getCalcContext(), getMax());
   }

   /** the first date grouped, packed as an xls cache date (see DateTimeValue) */
   public long getStartDate()
   {
      return getStartTicks();
   }

   public long getEndDate()
   {
      return getEndTicks();
   }

   /** the unit the dates are grouped by, 1 (seconds) to 7 (years) */
   public int getGroupBy()
   {
      return getUnit();
   }

   /** the number of days in each item when the dates are grouped by days */
   public double getDateInterval()
   {
      return getStep();
   }

   @Override
   protected void onEnter(boolean isBinary) throws InvalidArgumentException {}

   @Override
   protected void onUpdate(boolean layout) throws InvalidArgumentException
   {
      fillItems(layout);
      updating = true;
      getField().finalizeLayout();
      updating = false;
   }

   /**
    * Rebuilds allItems for the current unit and bounds and throws InvalidArgumentException when
    * the range is reversed or holds too many day ranges. A full layout flags every item it adds; a
    * partial one flags only the items outside the old range.
    */
   private void fillItems(boolean layout) throws InvalidArgumentException
   {
      Workbook ss = getField().getSheet().getCalcContext();
      FormatTable ff = ss.getFormatFactory();
      NumFormat f = new NumFormat();
      CharBuffer sb = new CharBuffer();
      CharBuffer sepa = new CharBuffer();
      // The old bounds are kept so that items outside the old range can be flagged as new when
      // they are passed to addStringItem.
      double oldMin = getMin();
      double oldMax = getMax();
      long oldStart = getStartTicks();
      long oldEnd = getEndTicks();
      double itemMin = Double.MAX_VALUE;
      double itemMax = Double.MIN_VALUE;
      allItems.clear();
      // The source items are scanned for their smallest and largest numbers only when a bound is
      // set automatically.
      if (hasMin() || hasMax())
      {
         int q = getSourceField().getItemCount();
         for (int i = 0; i < q; i++)
         {
            double d = getSourceField().getItemAt(i).getNumber();
            if (d < itemMin)
            {
               itemMin = d;
            }
            if (d > itemMax)
            {
               itemMax = d;
            }
         }
      }
      if (hasMin())
      {
         setMin(Math.floor(itemMin));
      }
      if (hasMax())
      {
         // The maximum moves past the last whole day: an item at 45000.75 gives a maximum of
         // 45001.
         setMax(Math.floor(itemMax + 1));
      }
      if (getMin() > getMax())
      {
         // A reversed range clears the series before the exception is thrown.
         clearSeries();
         throw new InvalidArgumentException("EndingLessThanStart");
      }
      if (layout)
      {
         beginFullUpdate();
      }
      else
      {
         beginPartialUpdate();
      }
      double newMin = getMin();
      double newMax = getMax();
      long newStart = getStartTicks();
      long newEnd = getEndTicks();
      valueCell.setValue(newMin);
      // The start item shows the minimum in built-in format 16, and it is flagged when the start
      // ticks moved.
      f.parse(ss, new CharBuffer(ss.getStyleFactory().formats[(short)16]), null, ff);
      f.format(ss, valueCell, sb);
      allItems.append(getField().addStringItem(sb, layout || (oldStart != newStart)));
      if (unit == 7)
      {
         // The year sits in bits 48 to 63 of the packed ticks. One item is added for each year
         // from start to end inclusive, and a year outside the old span is flagged as new.
         int endYear = (int)((newEnd >> 48) & 0xffff);
         int startYear = (int)((newStart >> 48) & 0xffff);
         int oldStartYear = (int)((oldStart >> 48) & 0xffff);
         int oldEndYear = (int)((oldEnd >> 48) & 0xffff);
         for (int i = startYear; i <= endYear; i++)
         {
            sb.clear();
            sb.appendNumber(i);
            allItems.append(getField().addStringItem(sb, layout || (i < oldStartYear || i > oldEndYear)));
         }
      }
      else if (unit == 4 && getStep() > 1)
      {
         // Day ranges are labelled with the book's format 14; if that format has no kind, the
         // items are reset and the work is left pending.
         NumFormat format = getField().getSheet().getBook().getFormatAt(14);
         if (format.getKind() != NumFormat.KIND_NONE)
         {
            if (!layout)
            {
               // If the minimum moved by a number of days that is not a multiple of the step,
               // every range boundary shifts, so a full layout is forced. For example, a step of 7
               // and a move of 3 days gives 3 % 7 != 0.
               if (((int)newMin - (int)oldMin) % getStep() != 0)
               {
                  layout = true;
                  markModified();
               }
            }
            // The size counts the ranges plus the start and end items. With min 100, max 120 and
            // step 7, (120 + 6 - 100) / 7 + 2 = 5.71 truncates to 5, for ranges that start at 100,
            // 107 and 114.
            int size = (int)((newMax + (getStep() - 1) - newMin) / getStep() + 2);
            if (size > ItemSet.MAX_ITEMS)
            {
               clearSeries();
               throw new InvalidArgumentException("TooManyItems");
            }
            reserveItems(size);
            for (int i = (int)newMin, limit = (int)newMax, oldStartInt = (int)oldMin, oldEndInt = (int)oldMax; i <= newMax; i += getStep())
            {
               valueCell.value = i;
               format.format(ss, valueCell, sb);
               sb.appendText(" - ");
               // Each label runs from i to i + step - 1, clamped to the maximum: with max 118, the
               // range that starts at 114 ends at 118 instead of 120.
               valueCell.value = i + (getStep() - 1);
               if (valueCell.value > newMax)
               {
                  valueCell.value = (int)newMax;
               }
               format.format(ss, valueCell, sepa);
               sb.appendBuffer(sepa);
               allItems.append(getField().addStringItem(sb, layout || (i < oldStartInt || i > oldEndInt)));
            }
         }
         else
         {
            resetItems();
            pending = true;
         }
      }
      else
      {
         valueCell.setValue(0);
         switch (unit)
         {
            case 6:
               if (layout || (quarterItems.isEmpty()))
               {
                  quarterItems.clear();
                  sb.setText("Qtr1");
                  addItem(sb, quarterItems);
                  sb.setText("Qtr2");
                  addItem(sb, quarterItems);
                  sb.setText("Qtr3");
                  addItem(sb, quarterItems);
                  sb.setText("Qtr4");
                  addItem(sb, quarterItems);
               }
               else
               {
                  markAllUsed(quarterItems);
               }
               break;
            case 5:
               if (layout || (monthItems.isEmpty()))
               {
                  monthItems.clear();
                  for (int i = 1; i <= 12; i++)
                  {
                     // Month names come from the format table, months 1 to 12 in order.
                     sb.assign(ff.monthName(i));
                     addItem(sb, monthItems);
                  }
               }
               else
               {
                  markAllUsed(monthItems);
               }
               break;
            case 3:
               f.parse(ss, new CharBuffer(ss.getStyleFactory().formats[(short)12]), null, ff);
               // Twenty-four steps of one twenty-fourth of a day, formatted with built-in format
               // 12, give the hour labels.
               double step = 1.0 / 24.0;
               valueCell.value = 0;
               if (layout || (hourItems.isEmpty()))
               {
                  hourItems.clear();
                  for (int i = 0; i < 24; i++)
                  {
                     f.format(ss, valueCell, sb);
                     addItem(sb, hourItems);
                     valueCell.value += step;
                  }
               }
               else
               {
                  markAllUsed(hourItems);
               }
               break;
            case 4:
               // The day labels are 366 consecutive serials from 35065, formatted with built-in
               // format 13; findItem reaches them through monthStartDays.
               valueCell.setValue(35065);
               f.parse(ss, new CharBuffer(ss.getStyleFactory().formats[(short)13]), null, ff);
               if (layout || (dayItems.isEmpty()))
               {
                  dayItems.clear();
                  for (int i = 0; i < 366; i++)
                  {
                     f.format(ss, valueCell, sb);
                     addItem(sb, dayItems);
                     valueCell.value += 1;
                  }
               }
               else
               {
                  markAllUsed(dayItems);
               }
               break;
            case 1:
            case 2:
               if (layout || (minuteItems.isEmpty()))
               {
                  minuteItems.clear();
                  for (int i = 0; i < 60; i++)
                  {
                     // Each second or minute label is the time separator followed by a two-digit
                     // number from 0 to 59.
                     sb.clear(); sb.appendToken(ff.timeSeparator);
                     sb.appendPadded(i, 2);
                     addItem(sb, minuteItems);
                  }
               }
               else
               {
                  markAllUsed(minuteItems);
               }
               break;
         }
      }
      valueCell.setValue(newMax);
      // The end item shows the maximum in built-in format 17, and it is flagged when the end ticks
      // moved.
      f.parse(ss, new CharBuffer(ss.getStyleFactory().formats[(short)17]), null, ff);
      f.format(ss, valueCell, sb);
      allItems.append(getField().addStringItem(sb, layout || (oldEnd != newEnd)));
      // A full layout raises the field's depth; a partial update only marks the series modified.
      if (layout)
      {
         getField().incrementDepth();
      }
      else
      {
         markModified();
      }
   }

   /**
    * Items added here are always flagged as new, and each one goes into both allItems and the
    * unit's cache list.
    */
   private void addItem(CharBuffer cs, com.selnotia.util.ObjectArray list)
   {
      Value item = getField().addStringItem(cs, true);
      allItems.append(item);
      list.append(item);
   }

   /**
    * Adds cached items back in their stored order, so their positions in allItems match those of a
    * fresh build, and sets each one's used flag.
    */
   private void markAllUsed(com.selnotia.util.ObjectArray list)
   {
      int size = list.size();
      for (int i = 0; i < size; i++)
      {
         Value item = (Value)list.get(i);
         item.setUsedIndexFlag();
         allItems.append(item);
      }
   }

   @Override
   protected void flushPending()
   {
      if (pending)
      {
         refresh();
      }
   }

   @Override
   protected void refresh()
   {
      // A failed rebuild returns at once, leaving the previous mapping in place and reporting no
      // error.
      if (!updating)
      {
         try
         {
            fillItems(false);
         }
         catch (InvalidArgumentException ex)
         {
            return;
         }
      }
      PivotField2 f = getField();
      // A field that holds no date yet is chained after the linked group: as its next field with
      // the page as linked field when the group has none, otherwise after the group's last field.
      // It is then added to the page's group.
      if (!f.containsDate())
      {
         if (getLinkedField() == null)
         {
            if (linked.getNext() == null)
            {
               linked.setNext(f);
               setLinkedField(getPage());
            }
            else
            {
               setLinkedField(linked.getLast());
               linked.getLast().getGroup().setNext(f);
            }
         }
         getPage().getGroup().addField(f);
      }
      // startCell has to be taken from the minimum before mapping, because findItem's year case
      // subtracts its year.
      startCell.setSerial(getMin(), 0);
      // The mapping gets one entry for each source item counted by the sheet's revision. Blank
      // items map to themselves, and date items go to findItem with the border check on.
      int n = f.getSheet().getRevision();
      setMappedCount(n);
      for (int i = 0; i < n; i++)
      {
         Value tk = getSourceItem(i);
         if (tk instanceof BlankItem)
         {
            setMappedItem(i, tk);
         }
         else
         {
            DateTimeValue temp = (DateTimeValue)tk;
            setMappedItem(i, findItem(temp.getPacked(), temp.getNumber(), true));
         }
      }
   }

   private Value itemAt(int index)
   {
      return (Value)allItems.get(index);
   }

   private Value findItem(long packed, double value, boolean checkBorder)
   {
      // With the border check on, whole days before the minimum go to the start item and whole
      // days after the maximum go to the last item.
      if (checkBorder)
      {
         if (Math.floor(value) < Math.floor(getMin()))
         {
            return itemAt(0);// first item in the list
         }
         if (Math.floor(value) > Math.floor(getMax()))
         {
            return itemAt(getSize() - 1);// last item in the list
         }
      }
      // Unpacks the ticks: second, minute, hour, day and month each take one byte from the low
      // end, and the year sits in bits 48 to 62.
      currentCell.second = (short)(packed & 0xff);
      currentCell.minute = (short)((packed & 0xff00) >> 8);
      currentCell.hour = (short)((packed & 0xff0000) >> 16);
      currentCell.day = (short)((packed & 0xff000000L) >> 24);
      currentCell.month = (short)((packed & 0xff00000000L) >> 32);
      currentCell.year = (short)((packed & 0x7fff000000000000L) >> 48);
      currentCell.serial = value;
      switch (unit)
      {
         case 1:
            return itemAt(currentCell.second + 1);
         case 2:
            return itemAt(currentCell.minute + 1);
         case 3:
            return itemAt(currentCell.hour + 1);
         case 5:
            return itemAt(currentCell.month);
         case 6:
            // (month + 2) / 3 sends months 1 to 3 to quarter 1 and month 12 to quarter 4.
            return itemAt((currentCell.month + 2) / 3);
         case 7:
            return itemAt(currentCell.year + 1 - startCell.year);
         case 4:
            if (getStep() > 1)
            {
               // With a multi-day step, the item is the number of whole steps since the minimum
               // plus one: 15 days after the minimum with step 7 gives 15 / 7 = 2, so item 3.
               return itemAt((int)((Math.floor(currentCell.serial) - Math.floor(startCell.serial)) / getStep()) + 1);
            }
            else
            {
               // With a one-day step, the day of the month is added to the month's entry in
               // monthStartDays: month 3, day 5 gives 60 + 5 = 65.
               return itemAt(currentCell.day + monthStartDays[currentCell.month]);
            }
      }
      // Units that no case handles give null.
      return null;
   }

   @Override
   protected void clearSeries()
   {
      // The series is cleared on the field itself when it is a column or its page has no group,
      // and on the page otherwise.
      PivotField2 basis = isColumn() || !getPage().hasGroup() ? getField() : getPage();
      SheetModel sheet = basis.getSheet();
      basis.incrementDepth();
      // Every field chained after the basis's group is removed from the sheet before the basis
      // drops its auto and default flags and its group.
      for (PivotField2 e = basis.getGroup().getNext(); e != null; e = e.getGroup().getNext())
      {
         sheet.removeCell(e);
      }
      basis.setAuto(false);
      basis.setDefault(false);
      basis.setGroup((ItemGroup)null);
   }
}

/*
 * Turns the date values of a pivot field into grouped items. buildTicks scans the field for dates
 * and settles the start (minimum) and end (maximum). It then adds one label item before the start,
 * one per unit or run of days, and one past the end. itemForDate maps any date serial to one of
 * those items, and updateItems uses it for each index. The unit and run length live here, while
 * the subclass stores the bounds behind the abstract getters and setters. The item order built by
 * buildTicks and the indexes computed by itemForDate must stay in step.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.DateFields;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumFormat;

/**
 * A numeric axis over dates: groups the records of a date field by a unit of time (seconds,
 * minutes, hours, days, months, quarters or years), or into runs of days, between a start and an
 * end date, with one item before the start and one past the end. Subclasses keep the start and
 * end as packed date codes.
 */
public abstract class NumberCell extends NumericAxis
{
   /** the units, as the file records number them */
   public static final int SECONDS = 1, MINUTES = 2, HOURS = 3, DAYS = 4, MONTHS = 5, QUARTERS = 6, YEARS = 7;

   /**
    * DAYS has no case of its own in the switches below; it falls to their default branches.
    */
   private int groupBy = MONTHS;
   /**
    * Whole days per item, at least 1. It is only read when grouping by days: 1 means one item per
    * day of the year, more means consecutive runs counted from the start day.
    */
   private double dateInterval = 1;
   /**
    * Scratch fields refilled by every setSerial call in year and itemForDate, so a value must be
    * read before the next call. It is transient and copyFromBase leaves it alone.
    */
   private final transient DateFields fields = new DateFields();

   protected NumberCell(PivotField2 container, PivotField2 sheet, int majorCount, int minorCount)
   {
      super(container, sheet, majorCount, minorCount);
   }

   // ---- the bounds, kept by the subclass as date codes

   public abstract double getDouble();

   public abstract long getValueCode();

   public abstract void setDouble(double value);

   /** sets the start from its parts: year, month (1 to 12), day, hour, minute and second */
   public abstract void setPacked(int year, int month, int day, int hour, int minute, int second);

   public abstract double getSecondDouble();

   public abstract long getSecondValueCode();

   public abstract void setSecondDouble(double value);

   public abstract void setSecondPacked(int year, int month, int day, int hour, int minute, int second);

   /** the format of the start and end dates in the labels */
   protected abstract NumFormat createFormat(Workbook workbook);

   /**
    * The axis minimum and maximum are simply the start and end that the subclass stores.
    */
   @Override
   protected double getMinimum()
   {
      return getDouble();
   }

   @Override
   protected void setMinimum(double value)
   {
      setDouble(value);
   }

   @Override
   protected double getMaximum()
   {
      return getSecondDouble();
   }

   @Override
   protected void setMaximum(double value)
   {
      setSecondDouble(value);
   }

   public long getStartDate()
   {
      return getValueCode();
   }

   public long getEndDate()
   {
      return getSecondValueCode();
   }

   /** the unit the dates are grouped by, one of SECONDS to YEARS */
   public int getGroupBy()
   {
      return groupBy;
   }

   public void setGroupBy(int unit)
   {
      // Out-of-range units are rejected here, so the switches below only ever meet 1 to 7.
      if (unit < SECONDS || unit > YEARS)
         throw new IllegalArgumentException("unit " + unit);
      groupBy = unit;
   }

   /** the number of days in each item when the dates are grouped by days */
   public double getDateInterval()
   {
      return dateInterval;
   }

   public void setDateInterval(double days)
   {
      // Fractions are dropped and anything under one becomes 1: 2.7 gives 2 and 0.5 gives 1.
      dateInterval = Math.max(1, Math.floor(days));
   }

   // ---- copying

   @Override
   public Mutable newCopy(CopyContext cxt)
   {
      // The subclass makes the copy; the unit and interval reach it through copyFromBase.
      return createInstanceBase(cxt);
   }

   /** a new axis of this kind for the copies of the fields in <code>ctx</code> */
   public abstract Mutable createInstanceBase(CopyContext ctx);

   @Override
   public void copyFromBase(Const src, CopyContext ctx)
   {
      // The unit and interval are taken before the base copy runs. The scratch date fields are not
      // copied, since each instance has its own.
      NumberCell that = (NumberCell) src;
      groupBy = that.groupBy;
      dateInterval = that.dateInterval;
      super.copyFromBase(src, ctx);
   }

   // ---- building

   @Override
   protected Value findItem(ComplexCell text, LockingContext cxt)
   {
      // Only numeric cells are placed; any other kind of cell has no date item and gives null.
      return text.isNumber() ? itemForDate(text.value) : null;
   }

   @Override
   protected void clearLabels(boolean imm) throws InvalidArgumentException
   {
      // Existing items are dropped here only for an immediate rebuild; otherwise they stay until
      // buildTicks clears them itself.
      if (imm)
         clearMajorTicks();
   }

   @Override
   protected void buildTicks(boolean imm) throws InvalidArgumentException
   {
      PivotField2 field = getFieldList();
      int count = field.getItemCount();
      // Both extremes start at the far ends so the first date found replaces both; items that are
      // null or not dates are skipped.
      double smallest = Double.MAX_VALUE, largest = -Double.MAX_VALUE;
      boolean dates = false;
      for (int i = 0; i < count; i++)
      {
         Value v = field.getItemAt(i);
         if (v == null || !v.isDate())
            continue;
         dates = true;
         smallest = Math.min(smallest, v.getNumber());
         largest = Math.max(largest, v.getNumber());
      }
      // a field without dates cannot be grouped by them
      if (!dates)
      {
         disableAxis();
         return;
      }
      // Auto bounds round the earliest date down to its day and end one day past the latest. For
      // example, dates 45000.75 and 45020.2 give a start of 45000 and an end of 45021.
      if (isAutoMajor())
         setMinimum(Math.floor(smallest));
      if (isAutoMinor())
         setMaximum(Math.floor(largest) + 1);
      double start = getMinimum(), end = getMaximum();
      // Equal bounds pass; only a start strictly after the end is rejected, with the axis disabled
      // first, as for too many items.
      if (start > end)
      {
         disableAxis();
         throw new InvalidArgumentException("EndingLessThanStart");
      }
      // The total is two more than the inner count, for the before-start and past-end items, and
      // it must fit ItemSet.MAX_ITEMS.
      int inner = innerCount(start, end);
      if (inner + 2 > ItemSet.MAX_ITEMS)
      {
         disableAxis();
         throw new InvalidArgumentException("TooManyItems");
      }
      // Item 0 is the before-start item, items 1 to inner are the groups, and item inner + 1 is
      // the past-end item; itemForDate depends on this order.
      clearMajorTicks();
      setMajorCount(inner + 2);
      Workbook book = field.getSheet().getBook();
      NumFormat format = createFormat(book);
      CharBuffer sb = new CharBuffer();
      sb.appendChar('<');
      appendDate(sb, format, start);
      field.addStringItemAt(sb, -1, false);
      // Group labels are added in index order from 0, so group i becomes item i + 1.
      for (int i = 0; i < inner; i++)
      {
         sb.clear();
         appendLabel(sb, format, start, end, i);
         field.addStringItemAt(sb, -1, false);
      }
      sb.clear();
      sb.appendChar('>');
      appendDate(sb, format, end);
      field.addStringItemAt(sb, -1, false);
      field.finalizeLayout();
   }

   /** the number of items between the one before the start and the one past the end */
   private int innerCount(double start, double end)
   {
      // Seconds and minutes always give 60 items, hours 24, months 12 and quarters 4, whatever the
      // span; only years and day runs depend on the bounds.
      switch (groupBy)
      {
         case SECONDS:
         case MINUTES:
            return 60;
         case HOURS:
            return 24;
         case MONTHS:
            return 12;
         case QUARTERS:
            return 4;
         case YEARS:
            // Both end years are counted: a start year of 2019 and an end year of 2021 give 3.
            return year(end) - year(start) + 1;
         default:
            // Runs of days round up so a partial last run still gets an item: from day 45000 to
            // 45010 in runs of 3, 10 / 3 rounds up to 4. Single days always use 366 items, one per
            // day of a leap year.
            return dateInterval > 1 ? (int) Math.ceil((Math.floor(end) - Math.floor(start)) / dateInterval) : 366;
      }
   }

   private int year(double serial)
   {
      // The shared fields are overwritten, so the caller gets the year before any later setSerial
      // call.
      fields.setSerial(serial, 0);
      return fields.year;
   }

   private void appendLabel(CharBuffer sb, NumFormat format, double start, double end, int i)
   {
      switch (groupBy)
      {
         case SECONDS:
         case MINUTES:
            // Seconds and minutes share the labels :00 to :59; i = 7 gives :07.
            sb.appendChar(':');
            if (i < 10)
               sb.appendChar('0');
            sb.appendNumber(i);
            return;
         case HOURS:
            // Twelve-hour labels: i = 0 gives 12 AM, 12 gives 12 PM and 13 gives 1 PM.
            sb.appendNumber(i % 12 == 0 ? 12 : i % 12);
            sb.appendText(i < 12 ? " AM" : " PM");
            return;
         case MONTHS:
            // Formats serial 1 plus the days before month i, showing only the month name; i = 2
            // formats serial 61.
            appendDate(sb, "mmm", 1 + CUMULATIVE_DAYS[i]);
            return;
         case QUARTERS:
            sb.appendText("Qtr");
            sb.appendNumber(i + 1);
            return;
         case YEARS:
            // Year items count on from the start's year, so item i is that year plus i.
            sb.appendNumber(year(start) + i);
            return;
         default:
            if (dateInterval > 1)
            {
               // Run i begins i runs after the start day, and its label ends at the run's last
               // day, cut back to the end day. For example, with start 45000, runs of 3 and i = 3,
               // the label runs from 45009 to min(45011, 45010) = 45010.
               double first = Math.floor(start) + i * dateInterval;
               appendDate(sb, format, first);
               sb.appendText(" - ");
               appendDate(sb, format, Math.min(first + dateInterval - 1, Math.floor(end)));
            }
            else
               // the days of a leap year, from 1-Jan to 31-Dec; 2000 was one
               appendDate(sb, "d-mmm", 36526 + i);
      }
   }

   /** days before each month in a leap year */
   private static final int[] CUMULATIVE_DAYS = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };

   private void appendDate(CharBuffer sb, String code, double serial)
   {
      // The format code is parsed afresh on each call, through the sheet's calc context and its
      // format factory.
      NumFormat f = new NumFormat();
      com.selnotia.util.Workbook context = getFieldList().getSheet().getCalcContext();
      f.parse(context, new CharBuffer(code), null, context.getFormatFactory());
      appendDate(sb, f, serial);
   }

   private void appendDate(CharBuffer sb, NumFormat format, double serial)
   {
      CharBuffer text = new CharBuffer();
      // Falls back to the serial's integer part when there is no usable format or formatting
      // fails: 45000.6 prints as 45000.
      if (format != null && format.getKind() != NumFormat.KIND_NONE
            && format.format(getFieldList().getSheet().getCalcContext(), new ComplexCell((byte) 1, serial), text))
         sb.appendBuffer(text);
      else
         sb.appendNumber((int) serial);
   }

   @Override
   protected void updateItems()
   {
      // The minor count becomes the sheet's getRevision() value. Each index below it gets the item
      // of its alternate tick's date, or null when that tick is missing or not a date.
      int count = getFieldList().getSheet().getRevision();
      setMinorCount(count);
      for (int i = 0; i < count; i++)
      {
         Value v = getAlternateTick(i);
         insertMajorTick(i, v != null && v.isDate() ? itemForDate(v.getNumber()) : null);
      }
   }

   /** the item of the date <code>serial</code> */
   protected Value itemForDate(double serial)
   {
      // Both end items must exist; with fewer than two items there is nothing to map to.
      int last = getMajorTickCount() - 1;
      if (last < 1)
         return null;
      // Dates before the start go to item 0 and dates at or after the end go to the last item, so
      // the end itself is exclusive.
      if (serial < getMinimum())
         return getMajorTick(0);
      if (serial >= getMaximum())
         return getMajorTick(last);
      fields.setSerial(serial, 0);
      int index;
      switch (groupBy)
      {
         case SECONDS:
            index = fields.second;
            break;
         case MINUTES:
            index = fields.minute;
            break;
         case HOURS:
            index = fields.hour;
            break;
         case MONTHS:
            index = fields.month - 1;
            break;
         case QUARTERS:
            index = (fields.month - 1) / 3;
            break;
         case YEARS:
            // fields.year is read before year() refills the shared fields with the start's values,
            // because Java evaluates the left operand first. Swapping the operands would subtract
            // the start's year from itself.
            index = fields.year - year(getMinimum());
            break;
         default:
            // Runs count whole days from the start day. Single days index by day of a leap year,
            // so 1 March gives 60 + 0 = 60 in any year, and 59 stays empty in other years.
            index = dateInterval > 1 ? (int) ((Math.floor(serial) - Math.floor(getMinimum())) / dateInterval)
                  : CUMULATIVE_DAYS[fields.month - 1] + fields.day - 1;
      }
      // Shifts past the before-start item and clamps to the last group, so a large index stays off
      // the past-end item: with 12 groups, last is 13 and index 15 gives item 12.
      return getMajorTick(Math.min(index + 1, last - 1));
   }

   @Override
   protected void disableAxis()
   {
      (isOwnFieldList() ? getFieldList() : getBaseFieldList()).incrementDepth();
      // Whether this axis owns its field list decides which list has its depth raised; the
      // grouping is then removed from the current field list either way.
      getFieldList().setGrouped(false);
      getFieldList().setGroup((CellRecord) null);
   }
}

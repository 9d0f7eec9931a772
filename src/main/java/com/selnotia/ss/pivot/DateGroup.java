/*
 * Keeps the first and last grouped dates in the base as serial numbers and turns them into and out
 * of the packed date-time form of DateTimeValue. Getters pack the stored serial with the calc
 * context of the field's sheet, so the field must stand on a sheet. Setters take calendar fields,
 * pack them and store the resulting serial.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

import java.util.Calendar;

/**
 * The date grouping of a field that holds dates: the first and last date grouped and the step
 * in days, which the series of the fields grouped from the same dates (years, quarters, ...)
 * share through it. Dates are kept as serials of the 1900 date system.
 */
public class DateGroup extends DateSeries
{
   public DateGroup(PivotField2 field, int type, int revision)
   {
      super(field, null, type, revision);
   }

   @Override
   public Mutable copy(CopyContext ca)
   {
      return new DateGroup(copyOf(getField(), ca), getSize(), getField().getSheet().getRevision());
   }

   @Override
   public double getMin()
   {
      return getMinimum();
   }

   @Override
   public double getMax()
   {
      return getMaximum();
   }

   @Override
   public void setMin(double min)
   {
      setMinimum(min);
   }

   @Override
   public void setStep(double step)
   {
      storeStep(step);
   }

   /** the first date as packed date-time fields (see DateTimeValue) */
   @Override
   public long getStartTicks()
   {
      // getField().getSheet() is dereferenced, so a field with no sheet gives a
      // NullPointerException here.
      return DateTimeValue.packFromSerial(getField().getSheet().getCalcContext(), getMinimum());
   }

   @Override
   public long getEndTicks()
   {
      return DateTimeValue.packFromSerial(getField().getSheet().getCalcContext(), getMaximum());
   }

   public long getStartDate()
   {
      return getStartTicks();
   }

   public long getEndDate()
   {
      return getEndTicks();
   }

   public void setStartDate(int year, int month, int day, int hour, int minute, int second)
   {
      // The packed value is unboxed as a Long before it is turned into a serial; unlike the
      // getters, this uses no calc context.
      setMinimum(DateTimeValue.toSerial((Long)DateTimeValue.pack(year, month, day, hour, minute, second)));
   }

   public void setEndDate(int year, int month, int day, int hour, int minute, int second)
   {
      setMaximum(DateTimeValue.toSerial((Long)DateTimeValue.pack(year, month, day, hour, minute, second)));
   }

   /** the first date as a calendar */
   public Calendar getStartCalendar()
   {
      // Built from the packed start, which passes through the sheet's calc context, rather than
      // from the stored serial.
      return DateTimeValue.unpackCalendar(getStartTicks());
   }
}

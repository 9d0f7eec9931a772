/*
 * Holds a date and time packed into one long, with the year in bits 48 to 63, month in 32 to 47,
 * day in 24 to 31, hour in 16 to 23, minute in 8 to 15 and second in 0 to 7. The constructor and
 * pack build that layout, and the static getters and unpackCalendar take it apart. toSerial turns
 * it into a day count with the time as a fraction, which getNumber and getTarget hand out where a
 * number is needed. Because the fields run from most to least significant, comparing packed values
 * orders them by time when each field fits its bits.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.DateFields;
import com.selnotia.util.Workbook;

import java.util.Calendar;

public class DateTimeValue extends Value {
  private transient long packedValue;
  /**
   * Days before each month of a non-leap year, read at month - 1; toSerial adds the leap day
   * itself.
   */
  private static final short[] DAYS_BEFORE_MONTH =
    { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

  DateTimeValue(int year, int month, int day, int hour, int minute, int second) {
    packedValue = second + (minute << 8) + (hour << 16) + (day << 24) + (((long) (month + (year << 16)) << 32));
  }

  public Mutable createInstance(CopyContext parent) {
    // Unpacks each field and packs it again through the constructor, so the copy holds the same
    // packed value.
    return new DateTimeValue((int)(packedValue >> 48 & 0xffffl), (int )(packedValue >> 32 & 0xffffl), (int) packedValue >> 24 & 0xff, (int) packedValue >> 16 & 0xff, (int) packedValue >> 8 & 0xff, (int) (packedValue & 0xff));
  }

  protected static Object pack(int year, int month, int day, int hour, int minute, int second) {
    return new Long(second + (minute << 8) + (hour << 16) + (day << 24) +
                    (((long) (month + (year << 16)) << 32)));
  }

  protected Object toObject() {
    return new Long(packedValue);
  }

  /**
   * Any other kind of value makes this return 1; between dates the sign of the packed difference
   * decides.
   */
  public int compare(Const obj) {
    if (!(obj instanceof DateTimeValue))
      return 1;    
    DateTimeValue date = (DateTimeValue)obj;
    long diff = packedValue - date.packedValue;
    if (diff != 0)
      return (diff <= 0) ? -1 : 1;
    else
      return 0;
  }
  
  protected boolean isDefault() {
    return true;
  }

  protected double getNumber() {
    return toSerial(packedValue);
  }

  /** the date as the number item of its serial day, which stands for it where dates go as numbers */
  public Value getTarget() {
    return new DoubleItem(getNumber());
  }

  /**
   * Fills DateFields from the serial and packs its fields in the same layout as the constructor.
   */
  protected static long packFromSerial(Workbook book, double ser) {
    DateFields date = new DateFields();
    date.setSerial(ser, 0);
    return (date.second + (date.minute << 8) + (date.hour << 16) + (date.day << 24) + ((long) (date.month + (date.year << 16)) << 32));
  }

  protected static double toSerial(long packedValue) {    
    // Zero stands for no date; returning early also avoids reading DAYS_BEFORE_MONTH at index -1
    // for month 0.
    if (packedValue == 0)
      return 0;   
    int year = (int) (packedValue >> 48 & 0xffffl);  
    int month = (int) (packedValue >> 32 & 0xffffl);
    // Counts 365 days a year from 1900, adds one per fourth year through (year - 1897) / 4, and
    // from 2002 on removes century years not divisible by 400. Example 2000-03-01: 100 * 365 + 103
    // / 4 = 36525, plus 59 for January and February, plus one for the 29-day February, plus day 1,
    // gives 36586.
    int serials = (year - 1900) * 365 + (year - 1897) / 4 -
                  (year <= 2001 ? 0 : (year - 2001) / 100 - (year - 2001) / 400);
    serials += DAYS_BEFORE_MONTH[month - 1];
    if (DateFields.daysInMonth(2, year) == 29 && month > 2) {
      serials++;
    }
    serials += ((int) packedValue >> 24 & 0xff);
    // Adds the time as a fraction of a day: 12:00:00 gives 43200 / 86400 = 0.5.
    double doubleSerial = serials + ((((int) packedValue >> 16 & 0xff) * 60.0 +
                                      ((int) packedValue >> 8 & 0xff)) * 60.0 +
        ((int) packedValue & 0xff)) / 86400.0;
    return doubleSerial;
  }

  protected CharBuffer evaluate(Workbook book) {    
    return null;
  }

  protected long getPacked() {
    return packedValue;
  }

  protected int getType() {
    return 5;
  }

  protected int matchIndex(Workbook workbook, Value newValue,
                           boolean matchCase, boolean pureValueMatch) {
    // newValue must be a DateTimeValue or the cast throws; equal packed values give 0.
    DateTimeValue valueToMatch = (DateTimeValue) newValue;
    return this.packedValue == valueToMatch.packedValue ? 0 : this.packedValue >
        valueToMatch.packedValue ? 1 : -1;
  }
  
  Calendar toCalendar() {
    return unpackCalendar(getPacked());
  }
  
  static Calendar unpackCalendar(long packedValue) {
    Calendar calendar = Calendar.getInstance();
    // Calendar months start at 0, so the stored month is lowered by one.
    calendar.set(getYear(packedValue), getMonth(packedValue) - 1, //monthIndex
                   getDay(packedValue), getHour(packedValue), getMinute(packedValue), getSecond(packedValue));
    return calendar;
  } 
  
  static short getYear(long packedValue) {
    // The mask keeps 15 bits, so the sign bit of the long never reaches the year.
    return (short) ((packedValue & 0x7FFF000000000000l) >> 48);
  }

  static short getMonth(long packedValue) {
    // Only the low 8 bits of the 16-bit month field are read.
    return (short) ((packedValue & 0x000000FF00000000L) >> 32);
  }

  static short getDay(long packedValue) {
    return (short) ((packedValue & 0x00000000FF000000L) >> 24);
  }

  static short getHour(long packedValue) {
    return (short) ((packedValue & 0x0000000000FF0000L) >> 16);
  }

  static short getMinute(long packedValue) {
    return (short) ((packedValue & 0x000000000000FF00L) >> 8);
  }

  static short getSecond(long packedValue) {
    return (short) (packedValue & 0x00000000000000FFL);
  }
}

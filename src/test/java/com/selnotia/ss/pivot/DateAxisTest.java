/*
 * Builds a one-field cache of date serials, puts a PivotDataField on that field as its group with
 * a unit of time, then compares the group's entry labels and which entry each record's visible
 * item is. Every case keeps one order of calls. Names and values come first, then the record count
 * and a refresh. Only after that are the axis and group set, followed by a second refresh and
 * recalcAll, which build the entries from the field's dates.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.DateFields;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A cache field's dates grouped by a unit of time on a date axis (PivotDataField). */
class DateAxisTest {

  /**
   * Each row of days is year, month and day, turned into a serial with zero time and appended as
   * one record of the Day field.
   */
  private static SheetModel dates(int[][] days) {
    com.selnotia.ss.Workbook book = new com.selnotia.ss.Workbook();
    book.initDefaults();
    SheetModel cache = book.getDefaultFormat();
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Day") }, null);
    for (int[] d : days)
      cache.setCellNumber(0, DateFields.serialOf(d[0], d[1], d[2], 0));
    cache.setRecordCount(days.length);
    cache.refresh(true);
    return cache;
  }

  /**
   * Reads every entry's value as text, including the leading entry for dates before the start and
   * the trailing one for dates past the end.
   */
  private static List<String> labels(ItemGroup g) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < g.getGroupEntryCount(); i++)
      out.add(g.getGroupEntry(i).getValue().toString());
    return out;
  }

  private static PivotDataField axis(SheetModel cache, int unit) {
    PivotField2 f = cache.getCell(0);
    // The axis becomes the field's group before the refresh, so the refresh and recalcAll build
    // its entries from the field's dates.
    PivotDataField axis = new PivotDataField(f, 0, 0);
    axis.setGroupBy(unit);
    f.setGroup(axis);
    cache.refresh(true);
    cache.recalcAll();
    return axis;
  }

  @Test
  void datesFallIntoTheirYears() {
    SheetModel cache = dates(new int[][] { { 2023, 3, 1 }, { 2024, 7, 9 }, { 2023, 12, 31 }, { 2025, 1, 2 } });
    PivotDataField axis = axis(cache, NumberCell.YEARS);
    PivotField2 f = cache.getCell(0);
    List<String> l = labels(axis);
    // Five labels are the before entry, 2023, 2024, 2025 and the after entry, so the years sit at
    // 1 to 3. The first and third records are both in 2023 and resolve to the very same item
    // object.
    assertEquals(List.of("2023", "2024", "2025"), l.subList(1, 4));
    assertEquals(5, l.size());
    assertEquals("2023", f.getVisibleItem(0).getValue().toString());
    assertEquals("2024", f.getVisibleItem(1).getValue().toString());
    assertSame(f.getVisibleItem(0), f.getVisibleItem(2));
    // the automatic bounds are the first day and the day after the last, kept as date codes
    assertEquals(DateFields.serialOf(2023, 3, 1, 0), axis.getDouble());
    assertEquals(DateFields.serialOf(2025, 1, 3, 0), axis.getSecondDouble());
    // The start date holds its year in the bits from 48 up.
    assertEquals(2023, axis.getStartDate() >> 48);
  }

  @Test
  void monthsGatherTheDatesOfEveryYear() {
    SheetModel cache = dates(new int[][] { { 2023, 3, 1 }, { 2024, 3, 9 }, { 2024, 11, 30 } });
    PivotDataField axis = axis(cache, NumberCell.MONTHS);
    PivotField2 f = cache.getCell(0);
    List<String> l = labels(axis);
    // Months ignore the year. Twelve months plus the two outer entries make 14. March is entry 3
    // and takes both March records, and November is entry 11.
    assertEquals(14, l.size());
    assertEquals("<3/1/2023", l.get(0));
    assertEquals("Mar", l.get(3));
    assertSame(f.getVisibleItem(0), f.getVisibleItem(1));
    assertSame(axis.getGroupEntry(3), f.getVisibleItem(0));
    assertSame(axis.getGroupEntry(11), f.getVisibleItem(2));
  }

  @Test
  void runsOfDaysFromTheStart() {
    SheetModel cache = dates(new int[][] { { 2024, 1, 1 }, { 2024, 1, 8 }, { 2024, 1, 20 } });
    PivotField2 f = cache.getCell(0);
    PivotDataField axis = new PivotDataField(f, 0, 0);
    axis.setGroupBy(NumberCell.DAYS);
    // An interval of 7 on the day unit makes runs of seven days counted from the first date, each
    // run closed by its last day.
    axis.setDateInterval(7);
    f.setGroup(axis);
    cache.refresh(true);
    cache.recalcAll();
    // 1 Jan to 20 Jan (the day after, 21 Jan, ends the range): three runs of seven days
    assertEquals(List.of("<1/1/2024", "1/1/2024 - 1/7/2024", "1/8/2024 - 1/14/2024", "1/15/2024 - 1/21/2024",
        ">1/21/2024"), labels(axis));
    assertSame(axis.getGroupEntry(1), f.getVisibleItem(0));
    assertSame(axis.getGroupEntry(2), f.getVisibleItem(1));
    assertSame(axis.getGroupEntry(3), f.getVisibleItem(2));
  }

  @Test
  void aFieldWithoutDatesIsNotGrouped() {
    SheetModel cache = new com.selnotia.ss.Workbook().getDefaultFormat();
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Amount") }, null);
    // The value is set with setCellValue rather than as a date serial from serialOf.
    cache.setCellValue(0, 5);
    cache.setRecordCount(1);
    cache.refresh(true);
    axis(cache, NumberCell.YEARS);
    // After the year axis is applied, the field reports no group.
    assertFalse(cache.getCell(0).hasGroup());
  }
}

/*
 * Groups the values of one cache field through the field's own group setters. Numbers go into
 * fixed steps between a start and an end, and dates into quarters, months or years; the tests
 * check the labels and the group item each record maps to. Each case first sets values, the record
 * count and a refresh. It then turns off manual mode, calls createGroup and sets the grouping, and
 * finishes with refresh and recalcAll to build the items. Other cases check that a cloned cache
 * regroups its own fields and that bounds running backwards remove the group.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.DateFields;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Grouping of the items of a pivot cache field into number ranges and parts of dates. */
class GroupingTest {

  /**
   * Appends one record per value to the Amount field and sets the record count to match.
   */
  private static SheetModel numbers(double... values) {
    SheetModel cache = new com.selnotia.ss.Workbook().getDefaultFormat();
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Amount") }, null);
    for (double v : values)
      cache.setCellValue(0, v);
    cache.setRecordCount(values.length);
    cache.refresh(true);
    return cache;
  }

  /**
   * Collects every group item label, including the leading below-start item and the trailing
   * past-end item.
   */
  private static List<String> labels(PivotField2 f) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < f.getGroupItemCount(); i++)
      out.add(f.getNumberGroupItem(i).getValue().toString());
    return out;
  }

  /**
   * Automatic start and end are switched off so the given start, end and step are used. The
   * refresh and recalcAll that follow build the ranges and assign each record to one.
   */
  private static PivotField2 rangeGroup(SheetModel cache, double start, double end, double step) {
    PivotField2 f = cache.getCell(0);
    f.setManual(false);
    f.createGroup(-1, -1);
    f.setGroupAutoStart(false);
    f.setGroupAutoEnd(false);
    f.setGroupInterval(step);
    f.setGroupStart(start);
    f.setGroupEnd(end);
    cache.refresh(true);
    cache.recalcAll();
    return f;
  }

  @Test
  void numbersFallIntoStepsBetweenStartAndEnd() {
    SheetModel cache = numbers(3, 17, 25, 41, 17, -2);
    PivotField2 f = rangeGroup(cache, 0, 40, 10);
    // whole numbers: inner ranges end one below the next start, so labels do not overlap
    assertEquals(List.of("<0", "0-9", "10-19", "20-29", "30-40", ">40"), labels(f));
    // Records map in order: 17 at positions 1 and 4 both fall in 10-19 and share one item, 41 lies
    // past 40, and -2 lies below 0.
    assertEquals("10-19", f.getVisibleItem(1).getValue().toString());
    assertSame(f.getVisibleItem(1), f.getVisibleItem(4));
    assertEquals(">40", f.getVisibleItem(3).getValue().toString());
    assertEquals("<0", f.getVisibleItem(5).getValue().toString());
  }

  @Test
  void automaticEndsFollowTheSmallestAndLargestNumber() {
    // Values 2.5, 7.5 and 4 with step 2 and automatic ends, so the start and end become the
    // smallest and largest value.
    SheetModel cache = numbers(2.5, 7.5, 4);
    PivotField2 f = cache.getCell(0);
    f.setManual(false);
    f.createGroup(-1, -1);
    f.setGroupInterval(2);
    cache.refresh(true);
    cache.recalcAll();
    assertEquals(2.5, f.getGroupStart());
    assertEquals(7.5, f.getGroupEnd());
    // fractions: ranges meet at their bounds; the last range and the closing item run to the
    // first step at or past the end
    assertEquals(List.of("<2.5", "2.5-4.5", "4.5-6.5", "6.5-8.5", ">8.5"), labels(f));
    // The third value, 4, lies in the first range, from 2.5 to 2.5 + 2 = 4.5.
    assertEquals("2.5-4.5", f.getVisibleItem(2).getValue().toString());
  }

  @Test
  void aCopiedCacheKeepsItsGroupingOnItsOwnFields() {
    SheetModel cache = numbers(3, 17, 25, 41);
    rangeGroup(cache, 0, 40, 10);
    // The clone is taken between CopyContext.begin and end. The asserts show the copied field
    // belongs to the copy, and its group points back to that copied field rather than the
    // original.
    com.selnotia.util.CopyContext ctx = com.selnotia.util.CopyContext.begin();
    SheetModel copy = (SheetModel) cache.clone(ctx);
    ctx.end();
    PivotField2 f = copy.getCell(0);
    assertNotSame(cache.getCell(0), f);
    assertSame(copy, f.getSheet());
    assertSame(f, f.getGroup().getField());
    assertEquals(List.of("<0", "0-9", "10-19", "20-29", "30-40", ">40"), labels(f));
    assertEquals("20-29", f.getVisibleItem(2).getValue().toString());
  }

  @Test
  void anEndBeforeTheStartDropsTheGroup() {
    SheetModel cache = numbers(1, 2, 3);
    // Start 50 is above end 10, so after the refresh the field keeps no group.
    PivotField2 f = rangeGroup(cache, 50, 10, 5);
    assertFalse(f.hasGroup());
  }

  @Test
  void datesFallIntoQuarters() {
    // The values are date serials from serialOf, so createGroup makes a date group, which is
    // checked before any unit is set.
    SheetModel cache = new com.selnotia.ss.Workbook().getDefaultFormat();
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Day") }, null);
    int[][] days = { { 2024, 1, 15 }, { 2024, 5, 2 }, { 2024, 11, 30 }, { 2024, 2, 10 } };
    for (int[] d : days)
      cache.setCellNumber(0, DateFields.serialOf(d[0], d[1], d[2], 0));
    cache.setRecordCount(days.length);
    cache.refresh(true);
    PivotField2 f = cache.getCell(0);
    f.setManual(false);
    f.createGroup(-1, -1);
    assertTrue(f.isDateGroup());
    // With unit 6 and fixed bounds covering 2024, the labels come out as Qtr1 to Qtr4. The January
    // and February records share the Qtr1 item, and the November record falls in Qtr4.
    f.setDateUnit(6);
    f.setGroupAutoStart(false);
    f.setGroupAutoEnd(false);
    f.setGroupStartDate(new GregorianCalendar(2024, Calendar.JANUARY, 1));
    f.setGroupEndDate(new GregorianCalendar(2024, Calendar.DECEMBER, 31));
    cache.refresh(true);
    cache.recalcAll();
    List<String> l = labels(f);
    assertEquals(6, l.size());
    assertEquals(List.of("Qtr1", "Qtr2", "Qtr3", "Qtr4"), l.subList(1, 5));
    assertEquals("Qtr1", f.getVisibleItem(0).getValue().toString());
    assertEquals("Qtr2", f.getVisibleItem(1).getValue().toString());
    assertEquals("Qtr4", f.getVisibleItem(2).getValue().toString());
    assertSame(f.getVisibleItem(0), f.getVisibleItem(3));
    // The start date reads back as a Calendar in 2024.
    assertEquals(2024, f.getGroupStartDate().get(Calendar.YEAR));
  }

  @Test
  void aSecondFieldGroupsTheSameDatesByYear() {
    SheetModel cache = new com.selnotia.ss.Workbook().getDefaultFormat();
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Day") }, null);
    // The same three dates feed both the Day field, grouped with unit 5 between 2023 and 2024, and
    // a second field created by name as Years.
    int[][] days = { { 2023, 3, 1 }, { 2024, 7, 9 }, { 2023, 12, 31 } };
    for (int[] d : days)
      cache.setCellNumber(0, DateFields.serialOf(d[0], d[1], d[2], 0));
    cache.setRecordCount(days.length);
    cache.refresh(true);
    PivotField2 day = cache.getCell(0);
    day.setManual(false);
    day.createGroup(-1, -1);
    day.setDateUnit(5);
    day.setGroupAutoStart(false);
    day.setGroupAutoEnd(false);
    day.setGroupStartDate(new GregorianCalendar(2023, Calendar.JANUARY, 1));
    day.setGroupEndDate(new GregorianCalendar(2024, Calendar.DECEMBER, 31));
    PivotField2 years = cache.getOrCreateCell("Years", false);
    years.setManual(false);
    // Years is grouped through createGroup(-1, 0) with unit 7, and its labels show the years of
    // the Day dates, 2023 and 2024.
    years.createGroup(-1, 0);
    years.setDateUnit(7);
    cache.refresh(true);
    cache.recalcAll();
    assertEquals(List.of("2023", "2024"), labels(years).subList(1, 3));
    assertEquals("2023", years.getVisibleItem(0).getValue().toString());
    assertEquals("2024", years.getVisibleItem(1).getValue().toString());
    // The first record's Day item label starts with Mar, the month of its date.
    assertEquals("Mar", day.getVisibleItem(0).getValue().toString().substring(0, 3));
  }

  @Test
  void yearsOfDatesWhoseEndIsBeforeTheirStartAreDroppedWithTheirMonths() {
    SheetModel cache = new com.selnotia.ss.Workbook().getDefaultFormat();
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Day") }, null);
    cache.setCellNumber(0, DateFields.serialOf(2023, 3, 1, 0));
    cache.setCellNumber(0, DateFields.serialOf(2024, 7, 9, 0));
    cache.setRecordCount(2);
    cache.refresh(true);
    PivotField2 day = cache.getCell(0);
    day.setManual(false);
    day.createGroup(-1, -1);
    day.setDateUnit(5);
    day.setGroupAutoStart(false);
    day.setGroupAutoEnd(false);
    // The Day bounds run backwards, from 2030 down to 2020.
    day.setGroupStartDate(new GregorianCalendar(2030, Calendar.JANUARY, 1));
    day.setGroupEndDate(new GregorianCalendar(2020, Calendar.DECEMBER, 31));
    PivotField2 years = cache.getOrCreateCell("Years", false);
    years.setManual(false);
    years.createGroup(-1, 0);
    years.setDateUnit(7);
    cache.refresh(true);
    cache.recalcAll();
    // the months can't be made, so the years made from the same dates go with them
    assertFalse(day.hasGroup());
    assertFalse(years.hasGroup());
  }
}

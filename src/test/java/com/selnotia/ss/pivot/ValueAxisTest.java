/*
 * Puts numbers into a one-field pivot cache, groups that field with a value axis, and checks the
 * range items and the item each record maps to. It also checks what survives a copy and what
 * happens with bounds in the wrong order. The group is attached to the field before the cache is
 * refreshed and recalculated, so ranges and record items exist only after those calls.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A cache field's numbers grouped into ranges by a value axis. */
class ValueAxisTest {

  /**
   * Each value becomes one record of field 0; the record count and refresh follow, so the cache
   * holds all of them.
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

  private static List<String> labels(ItemGroup g) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < g.getGroupEntryCount(); i++)
      out.add(g.getGroupEntry(i).getValue().toString());
    return out;
  }

  private static ValueAxis axis(SheetModel cache, double start, double end, double step) {
    PivotField2 f = cache.getCell(0);
    ValueAxis axis = new ValueAxis(f, 0, 0);
    // Automatic major and minor units are turned off, so the given minimum, maximum and step are
    // kept instead of being taken from the data.
    axis.setAutoMajor(false);
    axis.setAutoMinor(false);
    axis.setMinimum(start);
    axis.setMaximum(end);
    axis.setScaleValue(step);
    // The group is set before refresh and recalcAll, which map the records onto its ranges.
    f.setGroup(axis);
    cache.refresh(true);
    cache.recalcAll();
    return axis;
  }

  @Test
  void recordsFallIntoTheRangesOfTheAxis() {
    SheetModel cache = numbers(3, 17, 25, 41, 17, -2);
    ValueAxis axis = axis(cache, 0, 40, 10);
    PivotField2 f = cache.getCell(0);
    assertSame(axis, f.getGroup());
    // Step 10 from 0 to 40 gives four ranges, plus one item below the minimum and one above the
    // maximum. Record 5, value -2, falls in <0, and record 3, value 41, falls in >40.
    assertEquals(List.of("<0", "0-9", "10-19", "20-29", "30-40", ">40"), labels(axis));
    assertEquals("10-19", f.getVisibleItem(1).getValue().toString());
    // Records with equal values, here 17 at records 1 and 4, share one range item.
    assertSame(f.getVisibleItem(1), f.getVisibleItem(4));
    assertEquals(">40", f.getVisibleItem(3).getValue().toString());
    assertEquals("<0", f.getVisibleItem(5).getValue().toString());
    // the maximum itself belongs to the last range, not to the closing item
    assertEquals("30-40", axis.itemForValue(40).getValue().toString());
    assertEquals("20-29", axis.findItem(new ComplexCell((byte) 1, 25), null).getValue().toString());
  }

  @Test
  void automaticBoundsFollowTheSmallestAndLargestNumber() {
    SheetModel cache = numbers(2.5, 7.5, 4);
    PivotField2 f = cache.getCell(0);
    ValueAxis axis = new ValueAxis(f, 0, 0);
    // Only the step is set, so the bounds come from the data. From 2.5 to 7.5 with step 2 the
    // ranges are 2.5-4.5, 4.5-6.5 and 6.5-8.5, the last ending past the maximum. Record 2, value
    // 4, lands in the first range.
    axis.setScaleValue(2);
    f.setGroup(axis);
    cache.refresh(true);
    cache.recalcAll();
    assertEquals(2.5, axis.getMinimum());
    assertEquals(7.5, axis.getMaximum());
    assertEquals(List.of("<2.5", "2.5-4.5", "4.5-6.5", "6.5-8.5", ">8.5"), labels(axis));
    assertEquals("2.5-4.5", f.getVisibleItem(2).getValue().toString());
  }

  @Test
  void aCopiedCacheKeepsTheAxisOnItsOwnField() {
    SheetModel cache = numbers(3, 17, 25, 41);
    axis(cache, 0, 40, 10);
    com.selnotia.util.CopyContext ctx = com.selnotia.util.CopyContext.begin();
    // Cloning inside a copy context that is ended afterwards must point the copied axis at the
    // copied field, not the original one.
    SheetModel copy = (SheetModel) cache.clone(ctx);
    ctx.end();
    PivotField2 f = copy.getCell(0);
    ValueAxis axis = (ValueAxis) f.getGroup();
    assertSame(f, axis.getFieldList());
    assertEquals(40, axis.getMaximum());
    assertEquals(List.of("<0", "0-9", "10-19", "20-29", "30-40", ">40"), labels(axis));
    assertEquals("20-29", f.getVisibleItem(2).getValue().toString());
  }

  @Test
  void anEndBeforeTheStartDropsTheGrouping() {
    SheetModel cache = numbers(1, 2, 3);
    // A maximum of 10 below the minimum of 50 leaves the field with no group at all.
    axis(cache, 50, 10, 5);
    assertFalse(cache.getCell(0).hasGroup());
  }
}

/*
 * Fills a two-field cache with two records and writes its records part through CacheRecordWriter
 * into a string. It then checks the count attribute and the closing run of r elements, one per
 * record, each holding one element per field value in the order set.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.util.CharBuffer;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/** The records part of a pivot cache as XML: each value of each record. */
class CacheRecordWriterTest {

  @Test
  void eachRecordListsItsValuesWithTheirKindsEscaped() throws Exception {
    SheetModel cache = new com.selnotia.ss.Workbook().getPivotCache().getDefaultModel();
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Region"), new CharBuffer("Note") }, null);
    cache.setCellString(0, new CharBuffer("East"));
    cache.setCellString(1, new CharBuffer("a<b"));
    cache.setCellString(0, new CharBuffer("West"));
    // Clearing the Note value of the second record leaves it empty, and the writer emits that as
    // an empty m element; the first record's a<b comes out escaped as a&lt;b.
    cache.clearCell(1);
    cache.setRecordCount(2);
    cache.refresh(true);

    StringWriter out = new StringWriter();
    new CacheRecordWriter().writeRecords(cache, out);
    String xml = out.toString();
    assertTrue(xml.contains("count=\"2\""), xml);
    assertTrue(xml.endsWith("<r><s v=\"East\" /><s v=\"a&lt;b\" /></r><r><s v=\"West\" /><m /></r></pivotCacheRecords>"), xml);
  }
}

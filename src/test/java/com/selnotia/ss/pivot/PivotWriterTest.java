/*
 * Writes pivot caches and pivot table views as xls records into an in-memory compound storage,
 * through RecordWriter, SheetWriter and SheetBiffWriter. It then splits the bytes back into
 * records and checks their fields by offset. Every record is a little-endian 16-bit type and a
 * 16-bit length, followed by its data. regionsAndAmounts gives a cache of two fields and three
 * rows. The tests check four things: the cache stream rebuilds every row through its items; a view
 * names its range, cache and data field; a whole-book write keeps only the caches a table shows
 * and numbers them from 0; and a date field comes back as dates.
 */
package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;
import com.selnotia.util.CharBuffer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The xls records of a pivot cache stream and of a pivot table view. */
class PivotWriterTest {

  /**
   * data is read relatively, so each assertion moves its position, and the order of reads in a
   * test matters.
   */
  private static final class Rec {
    final int type;
    final ByteBuffer data;

    Rec(int type, byte[] bytes) {
      this.type = type;
      this.data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
  }

  /**
   * Uses the default model of a fresh Workbook's pivot cache.
   */
  private static SheetModel regionsAndAmounts() {
    return regionsAndAmounts(new com.selnotia.ss.Workbook().getPivotCache().getDefaultModel());
  }

  /**
   * Each pass adds one value to each field, so the rows come out East 10, West 20, East 30.
   * setRecordCount matches the loop, and refresh(true) runs only after all values are in.
   */
  private static SheetModel regionsAndAmounts(SheetModel cache) {
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Region"), new CharBuffer("Amount") }, null);
    String[] regions = { "East", "West", "East" };
    double[] amounts = { 10, 20, 30 };
    for (int r = 0; r < 3; r++) {
      cache.setCellString(0, new CharBuffer(regions[r]));
      cache.setCellValue(1, amounts[r]);
    }
    cache.setRecordCount(3);
    cache.refresh(true);
    return cache;
  }

  /**
   * Lets a test write anything through a RecordWriter and get the resulting records back.
   */
  private interface Body {
    void write(RecordWriter out) throws Exception;
  }

  /**
   * The writer targets a stream named 0001. dispose runs before the read, and seek(0) returns to
   * the start that writing moved past.
   */
  private static List<Rec> records(SheetModel cache, Body body) throws Exception {
    CompoundStorage storage = new CompoundStorage(new ByteArrayOutputStream());
    StorageStream stream = storage.createStream("0001", CompoundStorage.READ_WRITE);
    RecordWriter out = new RecordWriter(cache.getBook(), stream, false, null, (short) 0);
    body.write(out);
    out.dispose();
    byte[] all = new byte[stream.length()];
    stream.seek(0);
    stream.read(all, 0, all.length);
    return parse(all);
  }

  /** the records SheetWriter writes to the stream of the cache */
  private static List<Rec> cacheRecords(SheetModel cache) throws Exception {
    // The 0001 stream exists before SheetWriter runs and is reopened for reading, so reading
    // starts at its beginning.
    CompoundStorage storage = new CompoundStorage(new ByteArrayOutputStream());
    StorageStream book = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
    storage.createStream("0001", CompoundStorage.READ_WRITE).close();
    new SheetWriter(storage, new SheetBiffWriter(cache.getBook(), storage, book, false, false, null, (short) 0), cache).write();
    StorageStream stream = storage.openStream("0001", CompoundStorage.READ);
    byte[] all = new byte[stream.length()];
    stream.read(all, 0, all.length);
    return parse(all);
  }

  /**
   * The loop stops when fewer than 4 bytes remain for a header; a length that reaches past the end
   * throws BufferUnderflowException.
   */
  private static List<Rec> parse(byte[] all) {
    List<Rec> list = new ArrayList<>();
    ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
    while (b.remaining() >= 4) {
      int type = b.getShort() & 0xFFFF;
      byte[] data = new byte[b.getShort() & 0xFFFF];
      b.get(data);
      list.add(new Rec(type, data));
    }
    return list;
  }

  /**
   * A 16-bit count, then a flag byte whose low bit picks two bytes per character in UTF-16LE over
   * one in Latin-1, then the characters. A narrow "East" is 04 00 00 45 61 73 74.
   */
  private static String text(ByteBuffer d) {
    int n = d.getShort() & 0xFFFF;
    boolean wide = (d.get() & 1) != 0;
    byte[] chars = new byte[wide ? n * 2 : n];
    d.get(chars);
    return new String(chars, wide ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
  }

  /** a cache value record as text: strings as they are, numbers with their digits */
  private static String value(Rec r) {
    // 0xCD is read as text, 0xC9 as a double and 0xCF as empty. Other types show their hex, so a
    // mismatch is visible in the assertion.
    switch (r.type) {
      case 0xCD:
        return text(r.data);
      case 0xC9:
        return String.valueOf(r.data.getDouble());
      case 0xCF:
        return "";
      default:
        return "record " + Integer.toHexString(r.type);
    }
  }

  @Test
  void cacheStreamGivesBackEveryRecordThroughItsItems() throws Exception {
    SheetModel cache = regionsAndAmounts();
    List<Rec> recs = cacheRecords(cache);

    Rec db = recs.get(0);
    assertEquals(0xC6, db.type);
    // The first record carries the record count 3 as an int.
    assertEquals(3, db.data.getInt());
    assertEquals(1, db.data.getShort());
    assertEquals(0xA, recs.get(recs.size() - 1).type);

    // the fields with their items, then one SXDBB (and the values of fields without items) per record
    List<String> names = new ArrayList<>();
    List<Boolean> indexed = new ArrayList<>();
    List<Boolean> wide = new ArrayList<>();
    List<List<String>> items = new ArrayList<>();
    // Starting at index 2, each 0xC7 record is one field. Bit 0 of its flags says rows refer to
    // the field's items by index, bit 0x200 says those indexes take two bytes, and the name sits
    // at offset 14. After a 0x1BB come the item records, collected only for indexed fields, up to
    // the next field, a 0xC8 or the 0xA. Region collects East and West; Amount collects none.
    int i = 2;
    while (recs.get(i).type == 0xC7) {
      Rec fdb = recs.get(i++);
      int flags = fdb.data.getShort();
      indexed.add((flags & 1) != 0);
      wide.add((flags & 0x200) != 0);
      fdb.data.position(14);
      names.add(text(fdb.data));
      assertEquals(0x1BB, recs.get(i++).type);
      List<String> fieldItems = new ArrayList<>();
      while (recs.get(i).type != 0xC7 && recs.get(i).type != 0xC8 && recs.get(i).type != 0xA
          && indexed.get(indexed.size() - 1))
        fieldItems.add(value(recs.get(i++)));
      items.add(fieldItems);
    }
    assertEquals(List.of("Region", "Amount"), names);
    assertEquals(List.of("East", "West"), items.get(0));

    List<List<String>> rows = new ArrayList<>();
    // Each row is a 0xC8 record holding one index, of one or two bytes, per indexed field, while
    // each unindexed value is the next record. Row 1 is index 1 (West), then 20.0.
    for (int r = 0; r < 3; r++) {
      Rec dbb = recs.get(i++);
      assertEquals(0xC8, dbb.type);
      List<String> row = new ArrayList<>();
      for (int f = 0; f < names.size(); f++) {
        if (indexed.get(f))
          row.add(items.get(f).get(wide.get(f) ? dbb.data.getShort() : dbb.data.get() & 0xFF));
        else
          row.add(value(recs.get(i++)));
      }
      rows.add(row);
    }
    assertEquals(List.of(List.of("East", "10.0"), List.of("West", "20.0"), List.of("East", "30.0")), rows);
  }

  @Test
  void tableViewNamesItsCacheAreaAndDataField() throws Exception {
    SheetModel cache = regionsAndAmounts();
    // The view's first four shorts come out 2, 5, 1, 3 from this range.
    FieldSet table = new FieldSet(cache, new CellRange(2, 1, 5, 3));
    table.addDataField(1, "Sum of Amount", FieldSet.SUM);
    List<Rec> recs = records(cache, out -> PivotWriter.writeTable(out, table, 1));

    ByteBuffer view = recs.get(0).data;
    assertEquals(0xB0, recs.get(0).type);
    assertEquals(2, view.getShort());
    assertEquals(5, view.getShort());
    assertEquals(1, view.getShort());
    assertEquals(3, view.getShort());
    view.position(14);
    // The view names its cache by getLegacyNewIndex at offset 14.
    assertEquals(cache.getLegacyNewIndex(), view.getShort());
    view.position(22);
    assertEquals(2, view.getShort());
    view.position(30);
    assertEquals(1, view.getShort());

    // the summarized field lies on the data axis, the other on none
    List<Integer> axes = new ArrayList<>();
    Rec di = null;
    // Each 0xB1 record starts with its field's axis. 0xC5 holds the data field's field index and
    // function, then its name at offset 12.
    for (Rec r : recs) {
      if (r.type == 0xB1)
        axes.add((int) r.data.getShort());
      if (r.type == 0xC5)
        di = r;
    }
    assertEquals(List.of(0, 8), axes);
    assertNotNull(di);
    assertEquals(1, di.data.getShort());
    assertEquals(FieldSet.SUM, di.data.getShort());
    di.data.position(12);
    assertEquals("Sum of Amount", text(di.data));
    assertEquals(0xF1, recs.get(recs.size() - 1).type);
  }

  @Test
  void aBookKeepsOnlyTheCachesItsTablesShowAndNumbersThemAnew() throws Exception {
    com.selnotia.ss.Workbook book = new com.selnotia.ss.Workbook();
    book.initDefaults();
    // The default model is created but shown by no table, while the second model backs the only
    // table.
    book.getPivotCache().getDefaultModel();
    SheetModel shown = regionsAndAmounts(book.getPivotCache().addModel());
    WorksheetImpl sheet = book.getSheetAt(0);
    com.selnotia.ss.PivotTable table = new com.selnotia.ss.PivotTable(sheet, new CharBuffer("PT"), shown, new CellRange(2, 1, 5, 3));
    table.getPivotRange().addDataField(1, "Sum of Amount", FieldSet.SUM);
    sheet.addPivotTable(table);

    CompoundStorage storage = new CompoundStorage(new ByteArrayOutputStream());
    StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
    new SheetBiffWriter(book, storage, stream, true, true, null, (short) 0).process();
    byte[] all = new byte[stream.length()];
    stream.seek(0);
    stream.read(all, 0, all.length);
    List<Integer> streamIds = new ArrayList<>();
    Integer viewCache = null;
    ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
    while (b.remaining() >= 4) {
      int type = b.getShort() & 0xFFFF;
      int len = b.getShort() & 0xFFFF;
      if (type == 0xD5)
        streamIds.add((int) b.getShort(b.position()));
      if (type == 0xB0)
        viewCache = (int) b.getShort(b.position() + 14);
      b.position(b.position() + len);
    }
    // Only one cache stream remains, with id 1, and the view names it as cache 0: the unshown
    // default cache is dropped and the kept one is renumbered.
    assertEquals(List.of(1), streamIds);
    assertEquals(Integer.valueOf(0), viewCache);
    assertEquals(1, book.getPivotCache().getTableCount());
  }

  @Test
  void aDateFieldWrittenAsXlsReadsBackAsDates() throws Exception {
    com.selnotia.ss.Workbook book = new com.selnotia.ss.Workbook();
    book.initDefaults();
    book.getPivotCache().getDefaultModel();
    SheetModel cache = book.getPivotCache().addModel();
    cache.setCellNames(new CharBuffer[] { new CharBuffer("Day"), new CharBuffer("Amount") }, null);
    // The day is stored as a plain serial number.
    cache.setCellNumber(0, com.selnotia.util.DateFields.serialOf(2024, 1, 15, 0));
    cache.setCellValue(1, 5);
    cache.setRecordCount(1);
    cache.refresh(true);
    WorksheetImpl sheet = book.getSheetAt(0);
    com.selnotia.ss.PivotTable table = new com.selnotia.ss.PivotTable(sheet, new CharBuffer("PT"), cache, new CellRange(2, 1, 5, 3));
    table.getPivotRange().addDataField(1, "Sum of Amount", FieldSet.SUM);
    sheet.addPivotTable(table);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CompoundStorage storage = new CompoundStorage(out);
    StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
    SheetBiffWriter writer = new SheetBiffWriter(book, storage, stream, true, true, null, (short) 0);
    writer.process();
    // The writer, the stream and the storage are all closed before the bytes in out are loaded
    // back.
    writer.dispose();
    stream.close();
    storage.close();
    com.selnotia.ss.Workbook back = new com.selnotia.ss.Workbook();
    back.initDefaults();
    back.loadStream(new java.io.ByteArrayInputStream(out.toByteArray()));

    // the cache stream holds the day as a number; the field's flags say it holds dates only
    PivotField2 day = back.getSheetAt(0).getPivotRange(0).getCache().getCell(0);
    assertTrue(day.getItemAt(0).isDate());
    assertEquals(com.selnotia.util.DateFields.serialOf(2024, 1, 15, 0), day.getItemAt(0).getNumber());
    // Amount's value is also a number but is not marked as a date.
    assertFalse(back.getSheetAt(0).getPivotRange(0).getCache().getCell(1).getItemAt(0).isDate());
  }
}

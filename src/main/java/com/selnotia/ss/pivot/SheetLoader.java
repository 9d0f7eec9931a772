/*
 * Fills a SheetModel from a record stream in a zip entry, read through an XlsxTableReader built on
 * the owner's workbook. loadSheet walks records until the reader reports type -1. Value records
 * append one value to the field at a running index and move it on, one record type reads a value
 * for every field in turn, another resets the index to the first field, and a revision record is
 * compared with the sheet's revision at the end. Strings and item references go through bounds
 * checks that turn bad lengths or indexes into IOExceptions.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.WorkbookReader;
import com.selnotia.spreadsheet.XlsxTableReader;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.CharBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class SheetLoader {
  PivotTableReader owner;
  private XlsxTableReader reader;
  
  SheetLoader(PivotTableReader owner, WorkbookReader work) {
    this.owner = owner;
    reader = new XlsxTableReader(owner.getWorkbook(), work);
  }

  protected SheetModel loadSheet(SheetModel sheet, com.selnotia.xml.ZipPackage zip, String streamName)throws InvalidArgumentException, IOException {
    if (sheet == null)
      throw new AssertionError();
    InputStream cis = zip.getEntryStream(streamName);
    reader.open(cis);

    int fieldIndex = 0;
    PivotField2 f;
    short y, mo;
    byte d, h, m, s;
    Calendar cal;
    int strlen;
    CharBuffer cb;
    Value val;
    int rpt_revision = 0;

    // fieldIndex carries over between records, so successive value records fill successive fields
    // until a type 34 record resets it.
    for ( ; ; ) {
      reader.nextRecord();
      int type = reader.getRecordType();
      if (type == -1) { // end of stream
        break;
      }
      switch(type) {
        case 20:
          // Each value case fetches the field at fieldIndex and then increments it, so the order
          // of records decides which field receives each value.
          f = sheet.getCell(fieldIndex);
          f.addValue(f.createBlank());
          fieldIndex++;
          break;
        case 21:
          f = sheet.getCell(fieldIndex);
          val = f.createNumber(reader.readDouble());
          f.addValue(val);
          fieldIndex++;
          break;
        case 22:
          f = sheet.getCell(fieldIndex);
          f.addBoolean(reader.readByte() == 1);
          fieldIndex++;
          break;
        case 23:
          f = sheet.getCell(fieldIndex);
          val = f.createError(reader.readByte());
          f.addValue(val);
          fieldIndex++;
          break;
        case 24:
          f = sheet.getCell(fieldIndex);
          strlen = readLength();
          cb = reader.readText(null, 0, strlen);
          val = f.createString(cb.toString());
          f.addValue(val);
          fieldIndex++;
          break;
        case 25:
          f = sheet.getCell(fieldIndex);
          // A date is a short year and short month followed by day, hour, minute and second bytes;
          // the month goes to Calendar.set unchanged.
          y = reader.readShort();
          mo = reader.readShort();
          d = reader.readByte();
          h = reader.readByte();
          m = reader.readByte();
          s = reader.readByte();
          cal = Calendar.getInstance();
          cal.set(y, mo, d, h, m, s);
          val = f.createDate(cal);
          f.addValue(val);
          fieldIndex++;
          break;
        case 26:
          f = sheet.getCell(fieldIndex);
          val = readItem(f);
          f.addValue(val);
          fieldIndex++;
          break;
        case 33: // one value for each field
          readCellValues(sheet);
          break;
        case 34: // restart at the first field
          fieldIndex = 0;
          break;
        case 193: // expected revision, checked at the end
          rpt_revision = reader.readInt();
          break;
        // Accepted without reading or skipping anything, unlike unknown types, which go to
        // skipRecord.
        case 194:
          break;
        default:
          reader.skipRecord(type);
          break;
      }
    }
    // With no type 193 record the expected revision stays 0, so only a sheet at revision 0 passes.
    if (sheet.getRevision() != rpt_revision)
      throw new AssertionError();
    return sheet;
  }

  private void readCellValues(SheetModel sheet)throws InvalidArgumentException, IOException {
    int count = sheet.getCellCount();
    PivotField2 f;
    for (int i = 0; i < count; ++i) {
      f = sheet.getCell(i);
      // Calculated fields take no stored value, so no bytes are read for them and the next value
      // belongs to the next field.
      if (f instanceof CalculatedField) continue;
      // Fewer than 4 bytes left ends the loop early, and the fields not yet reached get no value.
      if (reader.remaining() < 4) //not enough data to be a value
        return;
      Value val = null;
      // Fields with items read an item index; otherwise the field's kind picks the encoding, with
      // a double as the fallback.
      if (f.getItemCount() > 0)
        val = readItem(f);
      else if (f.isNumeric())
        val = f.createNumber(reader.readDouble());
      else if (f.isText()) {
        CharBuffer cb = reader.readText(null, 0, readLength());
        // A null buffer from readText becomes an empty string.
        val = f.createString(cb != null ? cb.toString() : "");
      } else if (f.isDateField()) {
        short y = reader.readShort();
        short mo = reader.readShort();
        byte d = reader.readByte();
        byte h = reader.readByte();
        byte m = reader.readByte();
        byte s = reader.readByte();
        Calendar cal = Calendar.getInstance();
        cal.set(y, mo, d, h, m, s);
        val = f.createDate(cal);
      } else
        val = f.createNumber(reader.readDouble());
      f.addValue(val);
    }
  }

  private int readLength() throws InvalidArgumentException, IOException {
    int len = reader.readInt();
    // A length that is negative or larger than the bytes left, for example 10 with 6 remaining, is
    // rejected before any text is read.
    if (len < 0 || len > reader.remaining())
      throw new IOException("Invalid string length: " + len);
    return len;
  }

  private Value readItem(PivotField2 f) throws InvalidArgumentException, IOException {
    int index = reader.readInt();
    // The index must lie in 0 to getItemCount() - 1; with 3 items, index 3 throws.
    if (index < 0 || index >= f.getItemCount())
      throw new IOException("Invalid item index: " + index);
    return f.getItemAt(index);
  }
}

/*
 * Serializes the records of a pivot cache in one of two forms. The XML form is a pivotCacheRecords
 * part with one r element per record. The binary form is an opening count record, then one record
 * per row, then a closing record. Both writers load the records first, take the record count from
 * the cache's revision and skip fields that are not legacy-limited. For an indexed field they
 * write the position of the record's item among the field's items instead of its value. itemIndex
 * keeps those positions per field for the writer's whole life, so a field's item list is scanned
 * only once.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.BiffStream;
import com.selnotia.ss.XmlEscape;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * Writes cache records either as XML or as binary records, one row per record.
 */
public class CacheRecordWriter {

	CacheRecordWriter() {

	}

	/** the positions of the shared items of each field written */
	private final java.util.IdentityHashMap<PivotField2, java.util.IdentityHashMap<Value, Integer>> positions = new java.util.IdentityHashMap<>();

	/** the position of a record's item among the shared items of its field */
	private int itemIndex(PivotField2 field, Value item) {
		java.util.IdentityHashMap<Value, Integer> map = positions.get(field);
		// The first lookup for a field builds a map from item to position by scanning its items
		// once, and later lookups reuse that map. Items are matched by identity, so a Value that
		// is equal but a distinct object is not found.
		if (map == null) {
			map = new java.util.IdentityHashMap<>();
			for (int i = 0; i < field.getItemCount(); i++)
				map.put(field.getItemAt(i), i);
			positions.put(field, map);
		}
		Integer pos = map.get(item);
		// An item that is not among the field's items is written as position 0. For example, a
		// cached item that getItemAt never returns gets index 0, the same as the first item.
		return pos == null ? 0 : pos;
	}

	/**
	 * A load failure is only printed; writing continues with whatever record count the cache then
	 * reports.
	 */
	protected void writeRecords(SheetModel cache, StringWriter sw) throws IOException {
		try {
			cache.loadRecords();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		}
		int cnt = cache.getRevision();
		// The count attribute equals the number of r elements written below.
		sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" count=\""+cnt+"\">");
		for(int ii = 0; ii < cnt; ii++) {
			sw.write("<r>");
			int cols = cache.getCellCount();
			for(int jj = 0; jj < cols; jj++) {
				PivotField2 list = cache.getCell(jj);
				// fields grouped from others and calculated fields hold no records
				if (!list.isLegacyLimited())
					continue;
				Value data = list.getCachedItem(ii);
				// Each value is tied to the cache's calculation context before it is written,
				// because the text of an error value is evaluated against getBook.
				data.setBook(cache.getCalcContext());
				// Only indexed fields that have items write an item index; an indexed field with
				// no items writes its value inline.
				if(list.getItemCount() > 0 && list.isIndexed()) {
					sw.write("<x v=\"" + itemIndex(list, data) + "\"/>");
				}else {
					writeValue(data, sw);
				}
			}
			sw.write("</r>");
		}

		sw.write("</pivotCacheRecords>");
	}

	/**
	 * Element name follows the value type; a value matching no type falls back to "e" with no v
	 * attribute, and missing values write "m" with no v.
	 */
	private void writeValue(Value val, StringWriter sw) throws IOException {
		String name = "e";
		if(val.isNumber()) {
			name = "n";
		}else if(val.isString()) {
			name = "s";
		}else if(val.isDate()) {
			name = "d";
		}else if(val.isBoolean()) {
			name = "b";
		}else if(val.isBlank()) {
			name = "m";
		}else if(val.isError()) {
			name = "e";
		}
		sw.write("<" + name + " ");
		if(val.isNumber()) {
			// Numbers and booleans use Java string conversion, e.g. 1.5 or true; strings, dates
			// and errors are escaped.
			sw.write("v=\"" + val.getNumber() + "\" ");
		}else if(val.isString()) {
			sw.write("v=\"" + XmlEscape.escape(val.stringValue()) + "\" ");
		}else if(val.isDate()) {
			sw.write("v=\"" + XmlEscape.escape(com.selnotia.util.DateUtil.format(val.dateValue())) + "\" ");
		}else if(val.isBoolean()) {
			sw.write("v=\"" + val.booleanValue() + "\" ");
		}else if(val.isBlank()) {

		}else if(val.isError()) {
			sw.write("v=\"" + XmlEscape.escape(val.evaluate(val.getBook()).toString()) + "\" ");
		}
		sw.write("/>");

	}

	/**
	 * A load failure is ignored silently. Output is an opening record holding the row count, one
	 * record per row, then an empty closing record.
	 */
	protected void writeRecords(SheetModel cache, BiffStream pb) throws IOException {
		try {
			cache.loadRecords();
		} catch (InvalidArgumentException e) {
		}
		// The count in the opening record is the same cnt that bounds the row loop, so it equals
		// the number of row records that follow.
		int cnt = cache.getRevision();
		pb.beginRecord(0xC1);
		pb.writeInt(cnt);
		pb.endRecord();

		for(int ii = 0; ii < cnt; ii++) {
			pb.beginRecord(0x21);
			int cols = cache.getCellCount();
			for(int jj = 0; jj < cols; jj++) {
				PivotField2 list = cache.getCell(jj);
				// fields grouped from others and calculated fields hold no records
				if (!list.isLegacyLimited())
					continue;
				Value data = list.getCachedItem(ii);
				data.setBook(cache.getCalcContext());
				// Unlike the XML form, every indexed field writes its index here, even with no
				// items.
				if(list.isIndexed()) {
					// An indexed value goes out as an int position only, and the value type checks
					// below are skipped for it.
					pb.writeInt(itemIndex(list, data));
					continue;
				}
				// The type checks run in a different order from writeValue: here errors are tested
				// before dates, so a value that passes both is written as an error code.
				if(data.isNumber()) {
					pb.writeDouble(data.getNumber());
				}else if(data.isString()) {
					pb.writeString(data.stringValue());
				}else if(data.isBoolean()) {
					pb.writeByte((byte)(data.booleanValue() ? 1 : 0));
				}else if(data.isError()) {
					// Error values must be ErrorValue instances or the cast fails.
					pb.writeByte((byte)((IntItem)data).getCode());
				}else if(data.isDate()) {
					Calendar cal = data.dateValue();

					// For example, a calendar in its third month writes month 2. Year and month
					// take two shorts, then day, hour, minute and second take one byte each.
					int year = cal.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, so January is written as 0; year and month go
					// out as shorts, the rest as single bytes.
					int month = cal.get(Calendar.MONTH);
					byte date = (byte)cal.get(Calendar.DATE);
					byte hourOfDay = (byte)cal.get(Calendar.HOUR_OF_DAY);
					byte min = (byte)cal.get(Calendar.MINUTE);
					byte sec = (byte)cal.get(Calendar.SECOND);
					pb.writeShort((short)year);
					pb.writeShort((short)month);
					pb.writeByte(date);
					pb.writeByte(hourOfDay);
					pb.writeByte(min);
					pb.writeByte(sec);
				}else {
					// Any other value type is written as a double from getNumber.
					pb.writeDouble(data.getNumber());
				}
			}
			pb.endRecord();
		}
		pb.beginRecord(0xC2);
		pb.endRecord();
	}
}

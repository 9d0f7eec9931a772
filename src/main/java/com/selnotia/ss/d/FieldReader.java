/*
 * Reads one pivot field from a record stream positioned on its field record. The fixed words go
 * into the PivotField the caller supplies, then records are pulled one at a time until the end
 * record, adding one item per item record and passing others to skip.
 */
package com.selnotia.ss.d;

import com.selnotia.ss.RecordStream;
import com.selnotia.ss.pivot.ItemSet;
import com.selnotia.ss.pivot.PivotTableReader;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;

/**
 * Reads a field of a pivot table from a binary part: its record (285) and the item records (282)
 * that follow it up to the field's end record (286).
 * <p>
 * The field record holds the axes (bit 0 row, 1 column, 2 page, 3 data), the number format, the
 * subtotals (bit 0 automatic, bit n+1 summary function n), and the sort flags (bit 0 sorted, bit 1
 * ascending; bit 3 says a caption follows). An item record holds its kind (0 for an item of the
 * cache, other kinds are subtotal items), its flags (bit 0 hidden) and its cache item.
 */
public class FieldReader {

	private final RecordStream records;

	/** <code>reader</code> reads the part's caches; <code>records</code> is the part being read */
	public FieldReader(PivotTableReader reader, RecordStream records) {
		this.records = records;
	}

	/**
	 * Reads the field whose record is the current one into <code>field</code>; its caption, when
	 * the record gives one, into <code>caption</code> unless that is null.
	 */
	public void read(PivotField field, CharBuffer caption) throws InvalidArgumentException, IOException {
		int axis = records.readInt();
		records.readInt();
		int subtotals = records.readInt();
		int sort = records.readInt();
		// Only the row, column, page and data bits are kept; any other bits of the axis word are
		// dropped.
		field.setAxis(axis & (ItemSet.ROW | ItemSet.COLUMN | ItemSet.PAGE | 0x8));
		// Masks to the low 12 bits: the automatic bit plus the summary-function bits above it.
		field.setSubtotals(subtotals & 0xFFF);
		// Without bit 0 the order is the cache's; with it, bit 1 picks the direction, so sort 0x3
		// gives ORDER_ASCENDING and 0x1 ORDER_DESCENDING.
		field.setOrder((sort & 0x1) == 0 ? ItemSet.ORDER_CACHE : (sort & 0x2) != 0 ? ItemSet.ORDER_ASCENDING
				: ItemSet.ORDER_DESCENDING);
		if ((sort & 0x8) != 0) {
			// The caption's length is read first and passed to readString; it replaces the
			// buffer's contents only when both the buffer and the string are non-null.
			CharBuffer name = records.readString(null, 0, records.readInt());
			if (caption != null && name != null) {
				caption.clear();
				caption.append(name.toString());
			}
		}
		while (true) {
			records.next();
			int type = records.getRecordType();
			switch (type) {
			// Type -1 returns just like the end record, giving the loop two exits.
			case -1:
			case 286:
				return;
			case 282: {
				int itemType = records.readShort();
				int flags = records.readShort();
				int cache = records.readInt();
				// A subtotal item still takes its place in the item list as NO_ITEM, so positions
				// keep matching the order of the item records.
				field.addItem(itemType == 0 ? cache : PivotField.NO_ITEM, (flags & 0x1) != 0);
				break;
			}
			case 35:
				records.readInt();
				records.keepRaw = true;
				break;
			case 36:
				records.keepRaw = false;
				break;
			default:
				records.skip(type);
				break;
			}
		}
	}
}

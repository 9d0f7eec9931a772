/*
 * Reads a pivot area from a binary record stream. The stream must be positioned on the rule
 * record, whose integers set the area's field, depth and flags. Following records are then
 * consumed up to the end record, where the stream is left, and filter records feed item positions
 * into levels.
 */
package com.selnotia.ss.d;

import com.selnotia.ss.RecordStream;
import com.selnotia.ss.pivot.PivotCacheDefinition;
import com.selnotia.ss.pivot.PivotCacheItems;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;

/**
 * Reads an area of a pivot table from a binary part: its rule record (247) and the filter records
 * (251) that follow it up to its end record (248).
 * <p>
 * The rule record holds the field it names (-1 for none), the position of that field, the flags
 * (bits 0-3 the kind of area, 4 data only, 5 labels only, 6 grand total row, 7 grand total column,
 * 8 items by cache position, 9 outline form, bits 12-15 the axis, 15 for none) and the number of
 * filters. A filter holds a field, its flags (bit 0 selected) and the positions of the field's
 * items it names.
 */
public class CacheItemReader {

	private final RecordStream records;

	public CacheItemReader(RecordStream records) {
		this.records = records;
	}

	/**
	 * Reads the area whose rule record is the current one into <code>area</code>. The items of
	 * every filter go to <code>into</code>; when that is null each filter adds a level of its own.
	 */
	public void read(PivotCacheDefinition area, PivotCacheItems into) throws InvalidArgumentException, IOException {
		// The four integers must be read in this order, which is the fixed layout of the rule
		// record.
		int field = records.readInt();
		int position = records.readInt();
		int flags = records.readInt();
		int filters = records.readInt();
		if (filters < 0)
			throw new InvalidArgumentException("InvalidFile");
		if (field >= 0)
			area.addField(field);
		area.setDepth(position);
		area.setType(flags & 0xF);
		area.setDataOnly((flags & 0x10) != 0);
		area.setLabelOnly((flags & 0x20) != 0);
		area.setGrandRow((flags & 0x40) != 0);
		area.setGrandCol((flags & 0x80) != 0);
		area.setCacheIndex((flags & 0x100) != 0);
		area.setOutline((flags & 0x200) != 0);
		// Bits 12-15 give the axis, with 15 mapped to -1; flags 0x1243 give kind 3, grand total
		// row, outline form and axis 1.
		int axis = flags >> 12 & 0xF;
		area.setAxis(axis == 0xF ? -1 : axis);
		int read = 0;
		while (true) {
			records.next();
			int type = records.getRecordType();
			switch (type) {
			case -1:
			case 248:
				// Type -1 or the end record stops the loop, and a filter count that differs from
				// the rule record's fails the read.
				if (read != filters)
					throw new InvalidArgumentException("InvalidFile");
				return;
			case 251: {
				int f = records.readInt();
				boolean selected = (records.readInt() & 0x1) != 0;
				int count = records.readInt();
				if (count < 0)
					throw new InvalidArgumentException("InvalidFile");
				// When into is given, all filters add to that one set of items, and their field
				// and selected flag are not recorded.
				PivotCacheItems level = into != null ? into : area.addLevel(f, selected);
				for (int i = 0; i < count; i++)
					level.addValueAt(records.readInt());
				read++;
				break;
			}
			default:
				// Any other record is skipped whole.
				records.skip(type);
				break;
			}
		}
	}
}

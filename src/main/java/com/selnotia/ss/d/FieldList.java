/*
 * Lists an axis's fields and also owns the lines of that area; getItem creates lines on demand,
 * each with one slot per field on the axis at that moment.
 */
package com.selnotia.ss.d;

import java.util.ArrayList;

/**
 * The fields on the row or column axis of a pivot table as a binary part lists them, outermost
 * first, and the lines of that area as it was laid out when the file was saved.
 */
public class FieldList extends ArrayList<FieldBase> {

	private static final long serialVersionUID = 1L;

	private final ArrayList<FieldItem> lines = new ArrayList<FieldItem>();

	/** line <code>index</code> of the area, made when the part first names it */
	public FieldItem getItem(int index) {
		while (lines.size() <= index)
			lines.add(new FieldItem(Math.max(1, size())));
		return lines.get(index);
	}

	/** the field at <code>slot</code> of the axis; null past the last */
	public FieldBase getValue(int slot) {
		return slot >= 0 && slot < size() ? get(slot) : null;
	}
}

/*
 * Builds one line of a row or column area slot by slot. The constructor sizes both arrays to the
 * axis depth and marks every slot NO_ITEM, so a slot the part never sets keeps standing for no
 * item.
 */
package com.selnotia.ss.d;

/**
 * One line of the row or column area of a pivot table as a binary part keeps it: its kind (an
 * item, a subtotal or a grand total), the data field it shows, and for each field of the axis from
 * its first slot on the item of that field it stands for.
 */
public class FieldItem {

	private int repeated;
	private int dataField;
	private final int[] items;
	private final FieldBase[] fields;

	FieldItem(int depth) {
		items = new int[depth];
		fields = new FieldBase[depth];
		java.util.Arrays.fill(items, PivotField.NO_ITEM);
	}

	/** the number of slots the line repeats from the line above: the slot of its first own item */
	public void setType(int type) {
		this.repeated = type;
	}

	/** the data field the line shows when the data fields stand on this axis */
	public void setCacheIndex(int dataField) {
		this.dataField = dataField;
	}

	/** the line stands for item <code>item</code> of <code>field</code>, the field at <code>slot</code> of the axis */
	public void setValue(int slot, int item, Object field) {
		// A slot outside the depth is dropped without error, so a line made before all fields
		// joined the axis keeps only the slots it was sized for.
		if (slot < 0 || slot >= items.length)
			return;
		items[slot] = item;
		fields[slot] = (FieldBase) field;
	}
}

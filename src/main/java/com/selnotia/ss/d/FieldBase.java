package com.selnotia.ss.d;

/**
 * A field as the axes of a pivot table list it in a binary part: a field of the table, or the
 * data pseudo-field that stands for the data fields on an axis.
 */
public abstract class FieldBase {

	/** the index that the parts give the data pseudo-field */
	public static final int DATA = -2;

	/** the position of the field among the table's fields, the same as its cache field's; DATA for the data pseudo-field */
	public abstract int getIndex();
}

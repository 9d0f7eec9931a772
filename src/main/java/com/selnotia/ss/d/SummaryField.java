/*
 * Holds one data field's settings, set while the part is read; FieldSet.complete reads them back
 * through the package-private getters to add the field to the table, with setFunction, setShowAs
 * and the base setters feeding addDataField and setDataFieldShowAs.
 */
package com.selnotia.ss.d;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.NumFormat;

/**
 * A data field of a pivot table as a binary part gives it: the field it summarizes, the summary
 * function and the way it shows its values (FieldSet's constants in ss.pivot), the base field and
 * item that way compares with, its name and number format.
 */
public class SummaryField {

	private final PivotField field;
	private int function;
	private int showAs;
	/**
	 * Starts at -1 and keeps it until setBaseField is called.
	 */
	private int baseField = -1;
	/**
	 * Starts at BASE_PREVIOUS, so a part that sets no base item compares with the previous item.
	 */
	private int baseItem = com.selnotia.ss.pivot.FieldSet.BASE_PREVIOUS;
	private CharBuffer name;
	private NumFormat numberFormat;

	SummaryField(PivotField field) {
		this.field = field;
	}

	public PivotField getField() {
		return field;
	}

	public void setFunction(int function) {
		this.function = function;
	}

	int getFunction() {
		return function;
	}

	public void setShowAs(int showAs) {
		this.showAs = showAs;
	}

	int getShowAs() {
		return showAs;
	}

	public void setBaseField(int baseField) {
		this.baseField = baseField;
	}

	int getBaseField() {
		return baseField;
	}

	/** the item of the base field, FieldSet.BASE_PREVIOUS or BASE_NEXT for the one before or after */
	public void setBaseItem(int baseItem) {
		this.baseItem = baseItem;
	}

	int getBaseItem() {
		return baseItem;
	}

	/** the name the field is shown as; null for the function and the field's name */
	public void setName(CharBuffer name) {
		this.name = name;
	}

	CharBuffer getName() {
		return name;
	}

	public void setNumberFormat(NumFormat numberFormat) {
		this.numberFormat = numberFormat;
	}
}

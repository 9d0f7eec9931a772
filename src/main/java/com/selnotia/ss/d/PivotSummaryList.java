/*
 * Makes and appends data fields; the order of addSummary calls is the order complete() adds them
 * to the table.
 */
package com.selnotia.ss.d;

import com.selnotia.util.InvalidArgumentException;

import java.util.ArrayList;

/**
 * The data fields of a pivot table as a binary part lists them, in the order they are shown.
 */
public class PivotSummaryList extends ArrayList<SummaryField> {

	private static final long serialVersionUID = 1L;

	/** adds a data field that summarizes <code>field</code> */
	public SummaryField addSummary(PivotField field) throws InvalidArgumentException {
		// A null field, as FieldSet.getField returns for an unknown index, is rejected as an
		// invalid file.
		if (field == null)
			throw new InvalidArgumentException("InvalidFile");
		SummaryField s = new SummaryField(field);
		add(s);
		return s;
	}
}

/*
 * Holds the settings of one paste in one of two modes, chosen by the setup overload called last:
 * criteria and output ranges, or up to two values tested on one data column. Each setup assigns
 * every field, so reusing an object never mixes the two modes, and hasValues tells which one
 * applies.
 */
package com.selnotia.ss.paste;

import com.selnotia.ss.SheetAreas;
import com.selnotia.util.ComplexCell;

/**
 * What one paste works on: the data range, and either a criteria range with an output range or
 * up to two values tested against one column of the data.
 */
public class PasteInfo
{
	private RangePaster database;
	private SheetAreas dataRange;
	private SheetAreas criteriaRange;
	private SheetAreas outputRange;
	private ComplexCell value1;
	private ComplexCell value2;
	private int column;
	private boolean and;
	private boolean unique;
	private boolean formulaCriteria;
	private boolean values;

	/**
	 * Sets up a paste by criteria range: the rows of <code>data</code> that meet the conditions in
	 * <code>criteria</code> go to <code>output</code>.
	 *
	 * @param unique          rows repeating an earlier selected row are left out
	 * @param formulaCriteria the criteria cells are formulas evaluated for each data row
	 */
	public void setup(RangePaster database, SheetAreas data, SheetAreas criteria, SheetAreas output,
			boolean unique, boolean formulaCriteria)
	{
		this.database = database;
		this.dataRange = data;
		this.criteriaRange = criteria;
		this.outputRange = output;
		this.unique = unique;
		this.formulaCriteria = formulaCriteria;
		this.value1 = null;
		this.value2 = null;
		// Column -1 and values false mark the criteria-range mode.
		this.column = -1;
		this.and = false;
		this.values = false;
	}

	/**
	 * Sets up a paste by values: the rows of <code>data</code> whose cell in <code>column</code>
	 * matches <code>first</code> and, with <code>and</code>, also <code>second</code>, or else
	 * either of them.
	 */
	public void setup(RangePaster database, SheetAreas data, ComplexCell first, ComplexCell second, int column,
			boolean and)
	{
		this.database = database;
		this.dataRange = data;
		// The data range doubles as the criteria range and there is no output range, so
		// getOutputRange is null in this mode.
		this.criteriaRange = data;
		this.outputRange = null;
		this.value1 = first;
		this.value2 = second;
		this.column = column;
		this.and = and;
		this.unique = false;
		this.formulaCriteria = false;
		this.values = true;
	}

	public RangePaster getDatabase()
	{
		return database;
	}

	public SheetAreas getDataRange()
	{
		return dataRange;
	}

	/** The range that holds the criteria; in a paste by values, the data range. */
	public SheetAreas getCriteriaRange()
	{
		return criteriaRange;
	}

	public SheetAreas getOutputRange()
	{
		return outputRange;
	}

	/**
	 * The same object as getDataRange.
	 */
	public SheetAreas getSource()
	{
		return dataRange;
	}

	public SheetAreas getTarget()
	{
		// The same as getCriteriaRange, which in a paste by values is the data range.
		return criteriaRange;
	}

	public boolean hasValues()
	{
		return values;
	}

	public ComplexCell getValue1()
	{
		return value1;
	}

	public ComplexCell getValue2()
	{
		return value2;
	}

	public int getColumn()
	{
		return column;
	}

	public boolean isAnd()
	{
		return and;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public boolean isFormulaCriteria()
	{
		return formulaCriteria;
	}
}

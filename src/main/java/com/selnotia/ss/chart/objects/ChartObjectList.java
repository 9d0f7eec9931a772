/*
 * An ObjectArray whose element class is ChartObject; it adds nothing beyond the constructor that
 * sets it.
 */
package com.selnotia.ss.chart.objects;

import com.selnotia.ss.chart.ChartObject;
import com.selnotia.util.ObjectArray;

/**
 * The chart objects of a sheet, in the order they were added.
 */
public class ChartObjectList extends ObjectArray
{
	public ChartObjectList()
	{
		super(ChartObject.class);
	}
}

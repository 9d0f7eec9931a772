/*
 * A callback that formula evaluation calls with the computed value, as a ComplexCell.
 */
package com.selnotia.ss;

import com.selnotia.util.ComplexCell;

/**
 * Receives the value of a formula that is evaluated on behalf of something other than a cell,
 * such as a validation or a conditional format.
 */
public interface ResultSink
{
	void setResult(ComplexCell result);
}

package com.selnotia.ss;

/**
 * A filter on the columns of a block that a formula is parsed for: the parser is given it so
 * that the formula can be read against the filtered columns.
 */
public interface ColumnFilter
{
}

/*
 * Exposes only the book context that a sheet's fonts are sized by.
 */
package com.selnotia.sheet;

/**
 * A sheet as its fonts see it: the book context whose screen scale sizes them.
 */
public interface Sheet
{
	com.selnotia.util.Workbook getWorkbook();
}

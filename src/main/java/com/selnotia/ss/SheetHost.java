package com.selnotia.ss;

/**
 * The formula engine of a session as the book model holds it: the books reach it through
 * Workbook.getCalcChain().
 */
public interface SheetHost
{
}

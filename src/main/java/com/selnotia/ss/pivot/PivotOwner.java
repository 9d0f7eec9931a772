/*
 * Two read-only numbers that a cache gives its fields and writers.
 */
package com.selnotia.ss.pivot;

/**
 * What a pivot cache tells the fields and writers that belong to it: its position among the
 * caches of the book and its number of records.
 */
public interface PivotOwner
{
   int getCellIndex();

   int getRevisionNumber();
}

package com.selnotia.ss.pivot;

import com.selnotia.ss.PivotTable;
import com.selnotia.util.InvalidArgumentException;

/**
 * The pivot tables of a book as its user makes and finds them: a definition is filled in and
 * applied, and the table at the active cell is the active one.
 */
public interface PivotCache
{
   /** a new, empty definition of a pivot table */
   PivotDefinition createDefinition();

   /** makes the table that <code>definition</code> describes */
   PivotTable apply(PivotDefinition definition) throws InvalidArgumentException;

   /** the table that covers the active cell of the active sheet; null when none does */
   PivotTable getActivePivotTable();
}

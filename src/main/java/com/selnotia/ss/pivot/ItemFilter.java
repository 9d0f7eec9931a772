/*
 * Decides whether a partial combination of zone items occurs in any record the table accepts.
 * Matcher rebuilds each record of the table's cache field by field, skips the records the table
 * rejects, and compares the line's item nodes against the record's values up to the given level.
 */
package com.selnotia.ss.pivot;

/**
 * Tells whether a combination of items of a pivot table zone is shown: whether a record the
 * table shows holds those items.
 */
public interface ItemFilter
{
   /** whether a record holds the items <code>nodes</code> sets at the levels 0 to <code>level</code> of <code>zone</code> */
   boolean matches(PivotDropZone zone, ItemChain.Comparer nodes, int level);

   /** the filter over the records of a table's cache that pass the table's item filters */
   class Matcher implements ItemFilter
   {
      private final PivotTable table;

      public Matcher(PivotTable table)
      {
         this.table = table;
      }

      @Override
      public boolean matches(PivotDropZone zone, ItemChain.Comparer nodes, int level)
      {
         SheetModel cache = table.getSource();
         PivotTable.PivotItemArray record = new PivotTable.PivotItemArray();
         record.setSize(cache.getCellCount(), true);
         // Scans every record until one matches, so each call costs records times fields; no
         // match, or an empty cache, gives false.
         for (int r = 0; r < cache.getRevision(); r++)
         {
            for (int f = 0; f < cache.getCellCount(); f++)
               record.set(f, cache.getCell(f) != null ? cache.getCell(f).getVisibleItem(r) : null);
            if (!table.accepts(record))
               continue;
            boolean all = true;
            for (int i = 0; i <= level && i < nodes.size() && all; i++)
            {
               PivotNode n = nodes.get(i);
               // Blank and non-item nodes, such as a data field, match any record; an item matches
               // only when it is, by identity, the value of its owner's field in the record.
               if (n instanceof SortItem && !n.isBlank())
                  all = record.get(((SortItem) n).getOwner().getField()) == ((SortItem) n).getValue();
            }
            if (all)
               return true;
         }
         return false;
      }
   }
}

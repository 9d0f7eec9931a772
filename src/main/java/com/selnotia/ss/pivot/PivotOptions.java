/*
 * Holds a pivot table's display settings as plain fields: the data field naming switch, the
 * default sort mode together with the axes it applies to, and the grand total caption.
 */
package com.selnotia.ss.pivot;

/**
 * The display options of a pivot table.
 */
public class PivotOptions
{
   /** data fields are named by their own text or their function and field, without the caption pattern */
   private boolean enabled;
   /** how the row and column fields sort by default, and on which axes that applies */
   private SortMode.Kind sortMode = SortMode.Kind.NONE;
   /**
    * These flags are set only together with the mode, through setSortMode. Both start false, so by
    * default NONE applies to neither axis.
    */
   private boolean rowSort, columnSort;
   /**
    * The caption is kept exactly as setGrandTotalCaption receives it, null included.
    */
   private String grandTotalCaption = "Grand Total";

   public boolean isEnabled()
   {
      return enabled;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public SortMode.Kind getSortMode()
   {
      return sortMode;
   }

   /** sorts the fields of the rows and (or) of the columns by default as <code>mode</code> says */
   public void setSortMode(SortMode.Kind mode, boolean rows, boolean columns)
   {
      sortMode = mode;
      rowSort = rows;
      columnSort = columns;
   }

   public boolean hasRowSort()
   {
      return rowSort;
   }

   public boolean hasColumnSort()
   {
      return columnSort;
   }

   /** the label of the grand total lines */
   public String getGrandTotalCaption()
   {
      return grandTotalCaption;
   }

   public void setGrandTotalCaption(String caption)
   {
      grandTotalCaption = caption;
   }
}

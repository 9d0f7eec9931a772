/*
 * Extends the field state kept by PivotUndoState with a data field's summary type, show-as index,
 * sort index, group field, group items and value format. attach copies these from the field. apply
 * first restores the base state and then writes them back. getKind reports whether they differ
 * from a plain sum shown as normal.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;

/**
 * The undo state of a data field: the field's state together with its summary function, the way
 * it shows its values, its base field and item and its number format.
 */
public class PivotUndoRecord extends PivotUndoState
{
   private short summaryType;
   private int itemIndex;
   private int sortIndex;
   private ItemSet groupField;
   private SortItem groupItems;
   private NumFormat valueRange;

   /**
    * Starts from a copy of base; the data field's own values stay 0 or null until attach is
    * called.
    */
   public PivotUndoRecord(PivotUndoState base)
   {
      super(base);
   }

   /** records the data field's own state */
   public void attach(PivotField field)
   {
      summaryType = field.getSummaryType();
      itemIndex = field.getItemIndex();
      sortIndex = field.getSortIndex();
      groupField = field.getGroupField();
      groupItems = field.getGroupItems();
      valueRange = field.getValueRange();
   }

   /** a function other than sum, or values shown against a base, is a change of the summary */
   @Override
   public PivotChange.SummaryKind getKind()
   {
      // Example: SUM shown as SHOW_NORMAL gives NONE; any other function or show-as index gives
      // FUNCTION.
      return summaryType != PivotTable.SUM || itemIndex != PivotTable.SHOW_NORMAL ? PivotChange.SummaryKind.FUNCTION
            : PivotChange.SummaryKind.NONE;
   }

   /** puts the recorded state back on the field; the summary function is checked as when it is set */
   public void apply(PivotField field) throws InvalidArgumentException
   {
      // The base apply throws when field is not the recorded one, before any value of this record
      // is set.
      super.apply(field);
      field.setSummaryType(summaryType);
      field.setItemIndex(itemIndex);
      field.setGroupField(groupField);
      field.setGroupItems(groupItems);
      field.setSortIndex(sortIndex);
      field.setValueRange(valueRange);
   }
}

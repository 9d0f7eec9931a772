/*
 * Keeps, for one Cell, its display text, owner format, filter index, filter flags and whether an
 * item filter was on, all fixed when the state is built. PivotUndoRecord copies a state through
 * the protected constructor and adds its own values. apply writes the state back only onto the
 * very Cell object it was taken from.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

/**
 * The state of a table field that an undo brings back: its own text, its area and the filter a
 * selection set on its items.
 */
public class PivotUndoState
{
   private final Cell field;
   private final CharBuffer text;
   private final CellFormat area;
   private final int filterIndex;
   private final short filterFlags;
   private final boolean itemFilter;

   /**
    * Package-private, so states are built only from within this package.
    */
   PivotUndoState(Cell field, CharBuffer text, CellFormat area, int filterIndex, short filterFlags, boolean itemFilter)
   {
      this.field = field;
      this.text = text;
      this.area = area;
      this.filterIndex = filterIndex;
      this.filterFlags = filterFlags;
      this.itemFilter = itemFilter;
   }

   /** the copy of <code>base</code> that a subclass adds its own part to */
   protected PivotUndoState(PivotUndoState base)
   {
      // All six values are copied, so the new state refers to the same field, text and format
      // objects as base.
      this(base.field, base.text, base.area, base.filterIndex, base.filterFlags, base.itemFilter);
   }

   public Cell getField()
   {
      return field;
   }

   /** the change to the summary; a plain field state changes none */
   public PivotChange.SummaryKind getKind()
   {
      return PivotChange.SummaryKind.NONE;
   }

   /** puts the recorded state back on <code>target</code>, which must be the field it was taken from */
   void apply(Cell target) throws InvalidArgumentException
   {
      // The target is compared by identity, not by equals.
      if (target != field)
         throw new InvalidArgumentException("UndoStateOfOtherField");
      target.setDisplayText(text);
      target.setOwner(area);
      // Clearing first means that a filter the target got after the state was taken does not
      // survive; the filter is turned on again only if it was on.
      target.clearItemFilter();
      if (itemFilter)
         target.enableItemFilter();
      // The index and flags are set after the filter is enabled.
      target.setFilterIndex(filterIndex);
      target.setFilterFlags(filterFlags);
   }
}

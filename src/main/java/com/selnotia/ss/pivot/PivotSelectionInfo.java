package com.selnotia.ss.pivot;

import com.selnotia.ss.Selection;

import java.util.function.Supplier;

/**
 * The selection of a sheet window as the pivot outlines read it: they show while the selection
 * is of cells, not while shapes are selected.
 */
public class PivotSelectionInfo
{
   private final Supplier<Selection> selection;

   private PivotSelectionInfo(Supplier<Selection> selection)
   {
      this.selection = selection;
   }

   /** the information over the selection the window shows at each moment */
   public static PivotSelectionInfo create(Supplier<Selection> selection)
   {
      return new PivotSelectionInfo(selection);
   }

   /** whether cells are selected, so an active cell in a pivot table shows its areas */
   public boolean isActive()
   {
      Selection sel = selection.get();
      return sel != null && !sel.hasShapeSelection();
   }
}

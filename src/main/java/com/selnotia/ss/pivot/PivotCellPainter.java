/*
 * Ties one pane's bounds to the sheet painter. A caller checks needsRefresh, then calls refresh
 * for a full relayout and repaint, or repaint for just this pane's rectangle.
 */
package com.selnotia.ss.pivot;

import com.selnotia.paint.Graphics2;
import com.selnotia.spreadsheet.CellBounds;
import com.selnotia.spreadsheet.SheetPainter;

/**
 * The painter of the cells of one pane of a sheet window, as a change of the book drives it: it
 * paints the pane again, or first lays the sheet out again when the pane shows a layout that no
 * longer holds.
 */
public class PivotCellPainter
{
   private final SheetPainter painter;
   private final CellBounds pane;

   public PivotCellPainter(SheetPainter painter, CellBounds pane)
   {
      this.painter = painter;
      this.pane = pane;
   }

   /** the pane was laid out for another sheet than the one shown, or the sheet's layout is obsolete */
   public boolean needsRefresh()
   {
      // The sheet check compares references, so only the same sheet object counts as unchanged.
      return pane.getSheet() != painter.getCurrentSheet() || !painter.isValid();
   }

   /** lays the sheet out again and paints the whole window */
   public void refresh()
   {
      painter.invalidate();
      painter.validate();
      painter.repaint();
   }

   /** paints the pane again */
   public void repaint()
   {
      Graphics2 g = painter.getDelegate();
      // Nothing is painted when the painter has no graphics delegate or the pane is not marked as
      // painted.
      if (g == null || !pane.isPainted())
         return;
      com.selnotia.format.ShapeStyle r = new com.selnotia.format.ShapeStyle();
      // The pane writes its bounds into r, and only that rectangle is repainted.
      pane.setRect(r);
      g.repaint(r.left, r.top, r.width(), r.height());
   }
}

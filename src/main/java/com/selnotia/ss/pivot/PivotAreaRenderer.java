/*
 * Draws outlines for the pivot table under the active cell over each painted pane of a sheet. It
 * also keeps each pane's cell painter current when the workbook reports a change. The constructor
 * makes one border drawer per pane index 0 to 3 and registers the renderer as a workbook change
 * listener. paint finds the single pivot range holding the active cell, then hands each zone of
 * that range to paintCell, which clips the zone and draws it.
 */
package com.selnotia.ss.pivot;

import com.selnotia.drawing.DrawingBase;
import com.selnotia.format.DrawTarget;
import com.selnotia.format.ShapeStyle;
import com.selnotia.spreadsheet.CellBounds;
import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.ss.Area;
import com.selnotia.ss.Selection;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Notifier;

public class PivotAreaRenderer extends DrawingBase implements Notifier {
	
	private final transient SheetPainter sheet;
	private final transient ShapeDrawer[] borderPainters = new ShapeDrawer[4];
	private final transient PivotSelectionInfo selectionInfo;
	/**
	 * These scratch objects are reused by every paint call rather than allocated each time;
	 * paintCell overwrites cellRange and clipRect before reading them.
	 */
	private final transient ShapeStyle cellRect = new ShapeStyle();
	private final transient RowTarget cellRange = new RowTarget();
	private final transient ShapeStyle clipRect = new ShapeStyle();

	public PivotAreaRenderer(SheetPainter sheet) {
		super(sheet.getBook(), sheet.getBounds());
		this.sheet = sheet;
		for(int i1 = 0; i1 < 4; i1++)
			borderPainters[i1] = new ShapeDrawer(this, i1);
		selectionInfo = PivotSelectionInfo.create(sheet.getSelectionState());
		getBook().getListeners().addChangeListener(this);
	}

	/**
	 * The renderer cannot be copied, because both copy hooks throw.
	 */
	@Override
	protected Mutable createInstanceBase(CopyContext ctx)
    {
        throw new UnsupportedOperationException();
    }

	@Override
	protected final void copyFromBase(Const c, CopyContext ctx)
    {
        throw new UnsupportedOperationException();
    }

	Workbook getBook() {
		return sheet.getBook();
	}

	WorksheetImpl getPivotTable() {
		return sheet.getCurrentSheet();
	}

	protected SheetPainter getSheet() {
		return sheet;
	}

	/**
	 * For each of the four panes, the painter is refreshed when it reports that it needs it and
	 * only repainted otherwise, never both.
	 */
	@Override
	public void onEvent(Notifier.Event ev, Object param) {
		for(int i1 = 0; i1 < 4; i1++) {
			PivotCellPainter painter = getPainter(i1);
			if(painter.needsRefresh()) {
				painter.refresh();
				continue;
			}
			painter.repaint();
		}
	}

	/**
	 * A pivot range is returned only when exactly one sheet is selected; with zero or several
	 * selected it returns null. Ranges are searched from the highest index down, so where ranges
	 * overlapping the active cell the last one wins.
	 */
	public PivotTable getSingleSelectedRange() {
		Workbook book = getBook();
		Area viewInfo = sheet.getSheetView();
		int count = 0;
		for(int i1 = 0; i1 < book.getSheetCount(); i1++) {
			if(viewInfo.isSelected(i1))
				count++;
		}
		if(count == 1) {
			Selection sel = sheet.getSelectionSet();
			int row = sel.getActiveRow();
			int col = sel.getActiveColumn();
			WorksheetImpl ws = getPivotTable();
			for(int i2 = ws.getPivotRangeCount(); --i2 >= 0;) {
				PivotTable range = ws.getPivotRange(i2);
				if(range.contains(row, col))
					return range;
			}
		}
		return null;
	}

	public PivotCellPainter getPainter(int i) {
		return sheet.getPaneAt(i).getCellPainter();
	}

	/**
	 * Zones nested below the top level (depth above zero) are skipped. A grouped zone is clamped
	 * to at most 12 columns and 5 rows past its top-left cell, so a zone from column 3 to 40 is
	 * drawn up to column 15.
	 */
	private void paintCell(DrawTarget target, int x, int y, int w, int h, int pos, CellBounds bounds, CellFormat cellFormat) {
		if(cellFormat.getDepth() > 0 )
			return;
			cellRange.setTo(cellFormat.getRange());
			if(cellFormat.isGrouped())
			{
				cellRange.setLastCol(Math.min(cellRange.getLastCol(), cellRange.getLeft() + 12));
				cellRange.setLastRow(Math.min(cellRange.getLastRow(), cellRange.getTop() + 5));
			}
			SheetPainter sheet = getSheet();
			// The clip rectangle spans from the zone's first cell to just past its last column and
			// row, all with zero offsets. The pane is drawn only when that rectangle encloses the
			// pane's own rectangle.
			if(cellRange.getLastCol() >= sheet.getColCount(pos) && cellRange.getLastRow() >= sheet.getRowCount(pos)) {
				clipRect.setRect(0, 0, 0, 0);
				bounds.computeRect(cellRange.getLeft(), (short)0, cellRange.getTop(), (short)0, cellRange.getLastCol() + 1, (short)0, cellRange.getLastRow() + 1, (short)0, clipRect);
				ShapeStyle cellStyle = bounds.getRect();
				if(clipRect.containsRect(cellStyle.left, cellStyle.top, cellStyle.right, cellStyle.bottom))
					borderPainters[pos].drawShape(target, x, y, w, h, cellRange, cellFormat.getLabel());
			}
	}

	private CellBounds getRangeAt(int index) {
		return getSheet().getRange(index);
	}

	@Override
	public void paint(DrawTarget target, int xOffset, int yOffset, int w, int h) {
		super.paint(target, xOffset, yOffset, w, h);
		// Nothing beyond the base drawing is painted unless selection outlines are active and the
		// active cell lies in one pivot range.
		if(!selectionInfo.isActive())
			return;
		PivotTable pt = getSingleSelectedRange();
		if(pt == null)
			return;
		SheetPainter sp = getSheet();
		
		for(int i3 = 0; i3 < 4; i3++) {
			if(!sp.isPainted(i3))
				continue;
			getRangeAt(i3).setRect(cellRect);
			CellBounds bounds = sp.getRange(i3);
			
			PivotFieldInfo valueAxis = pt.getValueAxis();
			int kind = valueAxis.getKind();
			
			target.setStyle(cellRect);
			// The value axis, row and column zones are drawn only when the value axis kind is 0.
			// The page area is drawn in every case, and finish closes each pane's drawing.
			if(kind == 0) 
			{
				paintCell(target, xOffset, yOffset, w, h, i3, bounds, valueAxis);
				paintCell(target, xOffset, yOffset, w, h, i3, bounds, pt.getRowZone());
				paintCell(target, xOffset, yOffset, w, h, i3, bounds, pt.getColumnZone());
			}
			paintCell(target, xOffset, yOffset, w, h, i3, bounds, pt.getPageArea());
			target.finish();
		}
	}
}

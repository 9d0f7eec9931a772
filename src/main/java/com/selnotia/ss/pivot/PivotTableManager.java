/*
 * Runs pivot-table operations for a worksheet through its painter context. Each public operation
 * of PivotTableAccess calls beginOperation and endOperation in try/finally, so enterOp and exitOp
 * stay paired even when the work throws. createDefinition returns a definition that edits the
 * active pivot table or one anchored at the current single-range selection. apply validates a
 * definition, places the result with a PivotUpdater and flushes it, and clearPivot runs an updater
 * over a table's location. getHandler creates one access object on first use and returns that
 * object afterwards.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Selection;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.PivotTable;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.spreadsheet.Worksheet;
import com.selnotia.ss.Cell;
import com.selnotia.util.InvalidArgumentException;

public class PivotTableManager {

	private transient Worksheet workbook;
	private transient PivotTableAccess access;
	public PivotTableManager(Worksheet workbook) {
		this.workbook = workbook;
		access = null; 
	}
	
	public void recalculate() {
		// Must be followed by commit; the access methods ensure this in their finally blocks.
		getSheet().enterOp();
	}

	public void commit() {
		getSheet().exitOp();
	}

	protected WorksheetImpl getSheetView() {
		return getSheet().getCurrentSheet();
	}

	protected SheetPainter getSheet() {
		return workbook.getContext();
	}

	protected PivotCache getPivotCache() {
		// A new cache wrapper over the book is built on every call.
		return new BookPivotCache(workbook.getContext().getBook());
	}

	private PivotTable getPivotTable() {
		return getPivotCache().getActivePivotTable();
	}

	private PivotDefinition findOrCreate(WorksheetImpl api, CellRange rc, CellRange range, boolean reuse) {
		PivotTable pivot = (api != null ? api : getSheetView()).getPivotTableAt(rc);
		if(pivot != null) {
			// When a table already sits at rc, reuse yields null and otherwise a definition that
			// edits that table.
			return reuse ? null : new PivotDefinition(pivot);
		}
		PivotDefinition copy = new PivotDefinition(getSheetView(), rc, api, range);
		// Here pivot is always null, since a found table returned above.
		copy.setPivotTable(pivot);

		return copy;
	}
	
	protected class PivotTableAccess implements PivotCache {
		protected final PivotTableManager getOwner() {
			return PivotTableManager.this;
		}
	
		public PivotDefinition createDefinition() {
			beginOperation();
			try {
				return getOwner().createPivot();
			}finally {
				endOperation();
			}
		}
		
		public PivotTable apply(PivotDefinition spec) throws InvalidArgumentException {
			beginOperation();
			try {
				
				// Both checks throw before any sheet change, so a rejected call leaves the sheet
				// untouched.
				if(spec==null)
					throw new InvalidArgumentException("InvalidArgument");
				
				PivotTable cur = getOwner().getPivotTable();
				if(cur!=null && cur.isRangeInvalid())
					throw new InvalidArgumentException("InvalidPivotRange");
				
				PivotTable pt = getOwner().applyPivot(spec);
				pt.flushUpdates();
				return pt;
			}finally {
				endOperation();
			}
		}
		
		public PivotTable getActivePivotTable() {
			beginOperation();
			try {
				return getOwner().getPivotTable();
			}finally {
				endOperation();
			}
		}
		
		
		public void beginOperation() {
			getOwner().recalculate();
		}
		
		public void endOperation() {
			getOwner().commit();
		}

		public void clearPivot(PivotTable t) throws InvalidArgumentException {
			beginOperation();
			try {
				PivotTable pt = t;
				// t must be non-null, because its location is read before anything else;
				// checkRange runs before the updater applies.
				PivotUpdater updater = PivotUpdater.create(pt.getLocation(), getSheet());
				pt.checkRange();
				updater.apply();
				updater.finish();
			}finally {
				endOperation();
			}
		}
	}

	private PivotDefinition createPivot() {
		PivotTable existing = getPivotTable();
		if(existing != null) {
			return new PivotDefinition(existing);
		}
		CellRange rc = new CellRange(-1, -1);
		WorksheetImpl sheet = null;
		Selection targets = getSheet().getSelectionSet();
		CellRange range = null;
		
		// An anchor is taken only for exactly one selected range whose top-left cell lies in the
		// current view; otherwise rc stays (-1,-1) and the sheet is null.
		if(targets.getRangeCount() == 1) {
			range = targets.getRange(0);
			CellRange begin = new CellRange(range.getFirstRow(), range.getFirstColumn());
			WorksheetImpl composite = getSheetView();
			if(composite.containsCell(begin)) {
				sheet = composite;
				int r = range.getFirstRow(), c = range.getFirstColumn();
				// Near the top the anchor moves down two rows when the cell two rows below is null
				// or empty; for example, a selection starting at row 0, column 3 with cell (2,3)
				// empty anchors at (2,3).
				if (r<2)
				{
					Cell cell1 = sheet.getCell(r+2, c);
					if (cell1 == null || cell1.isEmpty())
						r += 2;
				}
				rc.setRows(r, r);
				rc.setCols(c, c);
			}
		}
		return findOrCreate(sheet, rc, range, false);
	}

	private PivotTable applyPivot(PivotDefinition spec) throws InvalidArgumentException {
		SheetPainter sheet = getSheet();
		PivotTable oldModel = getPivotTable();
		// true when no pivot table existed before
		boolean existingTarget = oldModel == null;
		PivotUpdater updater = PivotUpdater.create(null, sheet);
		PivotTable pt = spec.apply(oldModel);		
		// The target sheet is selected before placing, so the updater writes the new table there.
		sheet.selectSheet(spec.getTarget());
		updater.place(pt);
		updater.finish();
		// Only a newly created table moves the active cell to the definition's row and column.
		if(existingTarget) { 
			sheet.getSelectionSet().setActiveCell(spec.getRow(), spec.getColumn());
		}
		
		return pt;
	}

	 


	public PivotCache getHandler() {
		if(access == null) {
			access = new PivotTableAccess(); 
		}
		return access;
	}

}

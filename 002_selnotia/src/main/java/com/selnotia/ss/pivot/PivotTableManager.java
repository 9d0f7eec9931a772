package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.RangeList;
import com.selnotia.spreadsheet.Worksheet2;
import com.selnotia.spreadsheet.RowTarget;
import com.selnotia.spreadsheet.CellRef;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.spreadsheet.Worksheet;
import com.selnotia.spreadsheet.CellTypeUtil;
import com.selnotia.util.InvalidArgumentException;

/**
 * Routes pivot work for one worksheet through its painter context; every handler call runs inside
 * a beginEdit/endEdit pair.
 */
public class PivotTableManager {

	private transient Worksheet workbook;
	private transient PivotTableAccess access;
	public PivotTableManager(Worksheet workbook) {
		this.workbook = workbook;
		access = null; 
	}
	
	/**
	 * Only opens an edit on the painter; commit closes it, and PivotTableAccess pairs the two in
	 * try/finally.
	 */
	public void recalculate() {
		getSheet().beginEdit();
	}

	public void commit() {
		getSheet().endEdit();
	}

	protected Worksheet2 getSheetView() {
		return getSheet().getActiveSheet();
	}

	protected SheetPainter getSheet() {
		return workbook.getContext();
	}

	protected PivotAreaRenderer getPivotCache() {
		return workbook.getContext().getPivotAreaRenderer();
	}

	private PivotTable getPivotTable() {
		return getPivotCache().getPivotTable();
	}

	/**
	 * If a pivot already covers rc, returns null when reuse is true and otherwise a spec wrapping
	 * it; pivot is always null by the time a new spec is built.
	 */
	private PivotSpecImpl findOrCreate(Worksheet2 api, CellRef rc, RowTarget range, boolean reuse) {
		PivotTable pivot = (api != null ? api : getSheetView()).findPivotTable(new RowTarget(rc));
		if(pivot != null) {
			return reuse ? null : new PivotSpecImpl(pivot);
		}
		PivotSpecImpl copy = new PivotSpecImpl(getSheetView(), rc, api, range);
		copy.setPivotTable(pivot);

		return copy;
	}
	
	/**
	 * Each public call is bracketed by beginOperation/endOperation in try/finally, so endEdit runs
	 * even when the call throws.
	 */
	protected class PivotTableAccess implements PivotHandler {
		protected final PivotTableManager getOwner() {
			return PivotTableManager.this;
		}
	
		public PivotSpec getPivot() {
			beginOperation();
			try {
				return getOwner().createPivot();
			}finally {
				endOperation();
			}
		}
		
		public PivotTableHandle apply(PivotSpec spec) throws InvalidArgumentException {
			beginOperation();
			try {
				
				if(spec==null)
					throw new InvalidArgumentException("InvalidArgument");
				
				PivotTable cur = getOwner().getPivotTable();
				// An existing pivot whose range is invalid blocks any apply.
				if(cur!=null && cur.isRangeInvalid())
					throw new InvalidArgumentException("InvalidPivotRange");
				
				// The spec must be a PivotSpecImpl; any other implementation fails the cast.
				PivotTable pt = getOwner().applyPivot((PivotSpecImpl)spec);
				pt.flushUpdates();
				return pt.getApiHelper();
			}finally {
				endOperation();
			}
		}
		
		public PivotTableHandle getCurrent() {
			beginOperation();
			try {
				PivotTable pt = getOwner().getPivotTable();
				return pt!=null ?  pt.getApiHelper() : null;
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

		public void clearPivot(PivotTableHandle t) throws InvalidArgumentException {
			beginOperation();
			try {
				PivotTable pt = PivotTable.fromHandle(t);
				PivotUpdater updater = PivotUpdater.create(pt.getLocation(), getSheet());
				// apply only runs after checkRange returns.
				pt.checkRange();
				updater.apply();
				updater.finish();
			}finally {
				endOperation();
			}
		}
	}

	/**
	 * An existing pivot always wins over the selection. Otherwise the anchor comes from a single
	 * selected range whose top-left cell is in the active sheet; with zero or several ranges rc
	 * stays (-1,-1) and sheet stays null.
	 */
	private PivotSpecImpl createPivot() {
		PivotTable existing = getPivotCache().getPivotTable();
		if(existing != null) {
			return new PivotSpecImpl(existing);
		}
		CellRef rc = new CellRef(-1, -1);
		Worksheet2 sheet = null;
		RangeList targets = getSheet().getSelectedRanges();
		RowTarget range = null;
		
		if(targets.getCount() == 1) {
			range = targets.get(0);
			CellRef begin = new CellRef(range.getFirstRow(), range.getFirstColumn());
			Worksheet2 composite = getSheetView();
			if(composite.containsCell(begin)) {
				sheet = composite;
				int r = range.getFirstRow(), c = range.getFirstColumn();
				// A selection starting in row 0 or 1 moves down two rows when the cell two rows
				// below is empty: first row 1, column 3, empty (3,3) gives anchor (3,3).
				if (r<2)
				{
					CellTypeUtil cell1 = sheet.getCell(r+2, c);
					if (cell1 == null || cell1.isEmpty())
						r += 2;
				}
				rc.setRow(r);
				rc.setColumn(c);
			}
		}
		return findOrCreate(sheet, rc, range, false);
	}

	/**
	 * The old model is read before spec.apply; the selection jumps to the spec's cell only when no
	 * pivot existed.
	 */
	private PivotTable applyPivot(PivotSpecImpl spec) throws InvalidArgumentException {
		SheetPainter sheet = getSheet();
		PivotTable oldModel = sheet.getPivotAreaRenderer().getPivotTable();
		// true when no pivot table existed before
		boolean existingTarget = oldModel == null;
		PivotUpdater updater = PivotUpdater.create(null, sheet);
		PivotTable pt = spec.apply(oldModel);		
		sheet.setActiveTarget(spec.getTarget());
		updater.place(pt);
		updater.finish();
		if(existingTarget) { 
			sheet.getSelectedRanges().select(spec.getRow(), spec.getColumn());
		}
		
		return pt;
	}

	 


	/**
	 * Created on first call and reused afterwards.
	 */
	public PivotHandler getHandler() {
		if(access == null) {
			access = new PivotTableAccess(); 
		}
		return access;
	}

}

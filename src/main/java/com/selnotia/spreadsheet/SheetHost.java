/*
 * Connects a SheetPainter to sheet-level services: it builds a style context and a style cache at
 * construction, creates its SheetView on first request and keeps it, and builds chart, validation
 * and cell-operation helpers anew on each call from the painter's book and lists. Copying is not
 * supported, and hasFlag checks a permission across the selected sheets.
 */
package com.selnotia.spreadsheet;

import com.selnotia.render.Canvas;
import com.selnotia.chart.ChartManager;
import com.selnotia.format.ShapeStyle;
import com.selnotia.print.PrintHints;
import com.selnotia.ss.validation.ValidationManager;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.CharBuffer;

public class SheetHost extends PrintHints implements Canvas {
    transient SheetView view;
    final transient SheetPainter host;
    transient ShapeStyle formulaContext;
    transient StyleCache styleCache;
    transient boolean initialized;

    CharBuffer properties = new CharBuffer();

    public SheetHost(SheetPainter host) {
        super(host);
        this.host = host;
        this.formulaContext = new ShapeStyle();
        this.styleCache = new StyleCache();
        this.markInitialized();
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo) {
        // Both copy hooks throw UnsupportedOperationException, so this object cannot be duplicated
        // through the copy machinery.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyState(Const srcObject, CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }


    public SheetView getView() {
        // Transient fields come back null after Java deserialization, and this check then creates
        // a new view.
        if (this.view == null) {
            this.view = new SheetView(this);
        }
        return view;

    }

    public com.selnotia.ss.Area getSheetSettings() {
        return host.getSheetView();
    }

    public ChartManager getChartManager() {
        return new ChartManager(this, getHost().getCharts());
    }

    public ValidationManager getValidationManager() {
        return new ValidationManager(this, getHost().getValidations());
    }


    public SheetPainter getHost() {
        return this.host;
    }

    /** The cell operations on the selected sheets of the painter's book and its selection. */
    public CellOps getCellOps() {
        return new CellOps(host.getBook().getSelection(), host.getSelectionSet());
    }

    public void markInitialized() {
        this.initialized = true;
    }

    public boolean hasFlag(int functionID) {
        // Returns false as soon as one selected sheet disallows functionID, and true when every
        // selected sheet allows it or no sheet is selected.
        for (int i = 0; i < getWorkbook().getSheetCount(); i++) {
            if (getSheetSettings().isSelected(i) && !getWorkbook().getSheetAt(i).isAllowed(functionID)) {
                return false;
            }
        }
        return true;
    }

    Workbook getWorkbook() {
        return host.getBook();
    }

}

/*
 * Renders a sheet as four stacked layers, each with a root view built from the model's root cell,
 * and picks one shared painter per cell type. Painting goes through paint, then beginLayer, then
 * getLayer with mask 3, then the layer's paint, then endLayer. The begin and end calls share
 * paintDepth, surface and isPainting, so every successful beginLayer must be matched by exactly
 * one endLayer. invalidate sets needsRefresh, and the next updateLayers rebuilds the roots and
 * clears it. createNode reuses cell views from two free lists before it allocates new ones.
 */
package com.selnotia.render;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.Matrix;
import com.selnotia.format.Rect;
import com.selnotia.format.ShapeStyle;
import com.selnotia.display.BaseSheet;
import com.selnotia.display.PrintContext;
import com.selnotia.display.PrintJob;
import com.selnotia.display.PrintOptions;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

import java.awt.print.PrinterJob;

/**
 * A SheetView implements a "view" of a sheet.
 */
public class SheetView extends BaseSheet implements Renderable {
    Rect dirtyRect = new Rect();
    Matrix matrix = new Matrix();
    DrawTarget surface = null;
    /**
     * True only when beginLayer acquired the graphics itself, so that endLayer releases only what
     * this class acquired.
     */
    boolean isPainting = false;
    /**
     * Nesting count of beginLayer calls: context setup happens on the step from 0 to 1 and
     * teardown on the step from 1 to 0.
     */
    int paintDepth = 0;
    private SheetLayer[] layers = new SheetLayer[4];
    /**
     * Starts true, so the first layout or getLayer call with bit 1 builds the layer roots.
     */
    boolean needsRefresh = true;
    WorkbookView workbook;
    final SheetData model;
    /**
     * One renderer of each kind per sheet; selectRenderer hands out these same instances for every
     * matching cell.
     */
    CellRenderer cellRenderer = new CellRenderer(this);
    ChartRenderer chartRenderer = new ChartRenderer(this);
    ImageRenderer imageRenderer = new ImageRenderer(this);
    ShapeRenderer shapeRenderer = new ShapeRenderer(this);
    public CellView plainNodes = null;      // recycled views for plain cells
    public CellView flaggedNodes = null;    // recycled views for groups

    public SheetView(WorkbookView workbook, SheetData model) {
        super(workbook, model);
        this.workbook = workbook;
        this.model = model;
        // Layer i is created with index i; the loops elsewhere in this class also assume exactly
        // four layers.
        for (int i = 0; i < 4;i++)
            layers[i] = new SheetLayer(this, i);
        // Registration lets the workbook's repaintAll reach this view, and dispose undoes it.
        this.workbook.addView(this);
    }

    protected SheetView(SheetView that, CopyContext cc) {
        super(that,  cc);
        // Unlike the public constructor, this copy constructor does not register the view with the
        // workbook through addView.
        workbook = (WorkbookView) CopySupport.copy(that.workbook, cc);
        model = that.model.getCopy(cc);
        for (int i = 0; i < 4;i++)
            layers[i] = new SheetLayer(this, i);
    }

    @Override
    protected Mutable createInstanceBase(CopyContext cc) {
        return new SheetView(this,  cc);
    }

    @Override
    protected void copyFromBase(Const src, CopyContext cc) {
        SheetView that = (SheetView) src;

        // The workbook is looked up in cc rather than copied again, so the copy points at the
        // workbook counterpart already known to the copy context.
        workbook = (WorkbookView) CopySupport.lookup(that.workbook, cc);
        model.copyFrom(that.model, cc);

        // The copied model has no matching layout, so the roots are marked obsolete and the layer
        // buffers are dropped inside an update bracket.
        rebuildAll();
    }

    @Override
    public PrintJob createPrintJob(PrintOptions m, PrinterJob pj, PrintContext pc) {
        return new PrintRenderer(this, m, pj, pc);
    }

    @Override
    public void dispose() {
        if (workbook != null)
            workbook.removeView(this);

        super.dispose();
    }

    public SheetPage getPage(int index) {
        return model.getPage(index);
    }

    public Canvas getCanvas() { return model.getCanvas(); }

    public SheetLayer getLayer(int layerIndex, int mask) {
        // bit 1 brings the layout up to date, bit 2 prepares the layer
        if ((mask & 1) != 0 && needsRefresh) {
            // Bit 1 refreshes the roots only when they are obsolete; paint passes 3 to refresh and
            // prepare, while beginLayer passes 0 for neither.
            updateLayers();
        }
        SheetLayer layer = layers[layerIndex];
        if ((mask & 2) != 0)
            layer.prepare();
        return layer;
    }

    public PrintSettings getPrintSettings() {
        return null;
    }

    public int getMode() {return model.getMode();}

    /**
     * Mark all layer buffers obsolete.
     */
    public void refreshLayers() {
        for (int i = 0; i < 4;i++)
            layers[i].invalidate();
    }

    /**
     * Releases all layers.
     */
    public void releaseLayers() {
        for (int i = 0; i < 4;i++)
            layers[i].release();
    }

    @Override
    public void refresh() {
        // Marks the roots obsolete before the buffers are invalidated and released; the next
        // getLayer call with bit 1 rebuilds the roots.
        invalidate();
        refreshLayers();
        releaseLayers();
    }

    private void rebuildAll() {
        beginUpdate();
        invalidate();
        refreshLayers();
        releaseLayers();
        endUpdate();
    }

    /**
     * Informs the display that the layout state is obsolete.
     * You should call this method to properly update the display
     * if you add or remove cells or if cells are modified in ways
     * that lead to different layout results. */
    void invalidate() {
        needsRefresh = true;
    }

    public boolean isLayerVisible(int layer) {
        return model.isLayerVisible(layer);
    }

    public CellPainter selectRenderer(short cellType, short subType) {
        // Type 1 gets the cell renderer only for subtypes 0 to 3; for example, type 1 with subtype
        // 5 returns null. Types 2, 3 and 4 map to the chart, image and shape renderers, and any
        // other type returns null, which makes CellView.layout stop early.
        switch (cellType) {
            case 1:
                switch (subType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return cellRenderer;
                    default:
                        return null;
                }
            case 2: return chartRenderer;
            case 3: return imageRenderer;
            case 4: return shapeRenderer;
            default: break;
        }
        return null;
    }

    public CellPainter selectRendererFor(CellModel cell) {
        return selectRenderer(cell.type, (short) cell.kind);
    }

    /**
     * Run layout on the sheet.
     */
    @Override
    public void layout() {
        super.layout();
        // updateLayers always runs, but it rebuilds the roots only if needsRefresh is set; layout
        // is then run on the visible layers only.
        updateLayers();
        for (int i = 0; i < 4;i++) {
            if (isLayerVisible(i))
                layers[i].layout();
        }
    }

    /**
     * Paints the sheet.
     */
    @Override
    public void paint(DrawTarget context, int xx, int yy, int ww, int hh) {
        // The caller's mode is restored after all layers are drawn and before the base class
        // paints on top.
        int savedMode = context.getMode();
        context.setMode(getMode());
        for (int layer = 0; layer < 4;layer++) {
            if (!isLayerVisible(layer)) continue;
            // A true result has already raised paintDepth, so every path after this point,
            // including a skip, must call endLayer.
            if (beginLayer(layer, context)) {
                SheetLayer l = getLayer(layer, 3);
                // The request is passed as two corners; for example, x 10, y 10, width 100, height
                // 50 becomes 10, 10, 110, 60.
                if (!l.getBounds().intersects(xx, yy, xx + ww, yy + hh)) {
                    endLayer(layer); // do not paint a layer that is outside the clip
                    continue;
                }
                context.setClip(l.getBounds());
                l.paint(xx, yy, ww, hh);
                context.restore();
                endLayer(layer);
            }
        }
        context.setMode(savedMode);
        super.paint(context, xx, yy, ww, hh);
    }

    /**
     * Setup the layer for rendering and returns whether it can be painted.
     */
    boolean beginLayer(int layer, DrawTarget context) {
        // The depth is raised before any check; each false return either lowers it directly or
        // lowers it through endLayer.
        paintDepth++;
        if (isPaintable()) {
            SheetLayer chldLayer = getLayer(layer, 3);

            if (chldLayer != null) {
                if (paintDepth == 1) {
                    DrawTarget dc;
                    // With no context given, graphics are acquired; if that fails, a fallback on
                    // the device is used and isPainting stays false, so nothing is released later.
                    if (context == null) {
                        dc = acquireGraphics();
                        if (dc != null) {
                           isPainting = true;
                        } else dc = new FallbackContext(getDevice());
                    } else dc = context;
                    try {
                        chldLayer.setContext((CanvasContext) dc);
                    } catch (Throwable err) {
                        // If binding the context throws, the acquired graphics are released and
                        // the depth is undone here, because endLayer will not be called.
                        if (isPainting) {
                            releaseGraphics(dc);
                            isPainting = false;
                        }
                        paintDepth--;
                        return false;
                    }

                    // Stored so that the matching outermost endLayer can release this surface.
                    surface = dc;
                    try {
                        beforePaint();
                        getLayer(layer, 0).prepare();
                    } catch (Throwable err) {
                        // endLayer brings the depth back to zero, finishes the layer and releases
                        // any acquired surface.
                        endLayer(layer);
                        return false;
                    }
                }

                return true;
            }
        }

        paintDepth--;
        return false;
    }

    void endLayer(int layer) {
        // Only the outermost endLayer finishes the layer and clears the surface; nested calls only
        // lower the count.
        if (--paintDepth == 0) {
            getLayer(layer, 0).finish();

            if (isPainting) {
                releaseGraphics(surface);
                isPainting = false;
            }
            surface = null;
        }
    }

    /**
     * Synchronizes the layers with the model and rebuilds their root views when the layout is obsolete.
     */
    void updateLayers() {
        for (int i = 0; i < 4;i++) {
            if (isLayerVisible(i)) {
                // Only visible layers are synced, but when the roots are obsolete all four roots
                // are rebuilt, whether visible or not.
                layers[i].sync();
            }
            if (needsRefresh) {
                SheetLayer layer = layers[i];
                layer.root.reset();
                // Each root is detached from its old cell and then bound to the model's root cell;
                // it has no owner and is not inverted.
                layer.root.attach(model.getContainer().getRootCell(), false, layer, null);
            }
        }
        // Cleared only after all four roots are rebuilt, so a layer added between calls would need
        // another invalidate.
        needsRefresh = false;
    }

    /**
     * Resets all visible layers.
     */
    public void resetLayers() {
        for (int i = 0; i < 4;i++) {
            if (isLayerVisible(i))
                getLayer(i, 3).reset();
        }
    }

    CellView createNode(CellModel cell) {
        // Charts always get a new view from the model, and the view and its delegate are bound to
        // each other.
        if (cell.type == 2) {
            ShapeObject.ShapeDelegate delegate = new ShapeObject.ShapeDelegate(host);
            CellView node = model.createChartView(cell, delegate);
            delegate.bindView(node);
            return node;
        } else {
            boolean isGroup = cell.isGroup();
            // Other cells pop the head of a free list, flaggedNodes for groups and plainNodes for
            // the rest; an empty list allocates a new GroupView or CellView. The popped node and
            // the new head are unlinked, so the returned node carries no list links.
            CellView node = isGroup ? flaggedNodes : plainNodes;
            if (node == null)
                node = isGroup ? new GroupView() : new CellView();
            else {
                CellView next = node.getNextNode();
                if (isGroup)
                    flaggedNodes = next;
                else
                    plainNodes = next;
                if (next != null) next.setPrevNode(null);
                node.setNextNode(null);
            }
            return node;
        }
    }

    @Override
    public void paintPage(DrawTarget dc, SheetPage page, ShapeStyle clip) {
        // unlockPaint runs in finally, so a failure while painting the page cannot leave painting
        // locked.
        lockPaint();
        try {
            if (page instanceof SheetPage) {
                // Uses a temporary layer for this page rather than one of the four sheet layers.
                SheetLayer pageLayer = new SheetLayer(this, page);
                pageLayer.setContext((CanvasContext) dc);
                dc.save();
                dc.clipTo(clip);
                pageLayer.update();
                pageLayer.paint(clip.left, clip.top, clip.width(), clip.height());
                dc.restore();
                // The layer is finished only after the clip has been restored.
                pageLayer.finish();
            }
        } finally {
            unlockPaint();
        }
    }
}

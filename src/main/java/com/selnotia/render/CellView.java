package com.selnotia.render;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.Handle;
import com.selnotia.format.Paint;
import com.selnotia.format.PaintGroup;
import com.selnotia.format.Rect;
import com.selnotia.format.ShapeStyle;
import com.selnotia.paint.Graphics2;
import com.selnotia.view.PaintEngine;
import com.selnotia.print.PrintHints;

/**
 * A visual entity that is displayed on the SheetView background.
 */
public class CellView {

    private CellModel cell;     // the underlying cell
    private SheetLayer layer;   // the layer the cell is displayed on
    private CellPainter painter;    // the painter that produces the image of the cell
    private Rect clipRect = new Rect(); // measured bounds of the cell
    private ShapeStyle bounds = new ShapeStyle();     // bounding rectangle of the image
    private ShapeStyle insets = new ShapeStyle();     // bounds grown by a small margin
    private ShapeStyle hitBounds = new ShapeStyle();  // bounds with tolerance, repainted after layout
    private ShapeStyle dirtyBounds = new ShapeStyle();    // bounds in the parent group's coordinates
    private CellStyle style;                    // graphics state
    private PaintGroup scratchPoint;            // scratch point to prevent repeated allocations
    private PaintGroup[] points = new PaintGroup[9];
    private PaintGroup cornerPoints = new PaintGroup();
    private boolean inverted;
    private boolean dirty = true;               // if shape needs layout
    private CellView prevNode;                      // previous node in the layer list
    private CellView nextNode;                     // next node in the layer list
    private GroupView owner;
    private Paint transform;
    private Paint clipTransform;
    private Paint cachedPath;
    private Paint savedTransform;
    private double[] coords = new double[2*4];
    private boolean[] flags = new boolean[2];
    private boolean flipH;
    private boolean flipV;
    private double rotation;
    boolean loaded;
    public ShapeStyle extent = new ShapeStyle();
    public Handle[] handles;    // selection handles

    public CellView() {
        // Slot 0 is left unallocated; layout also starts at index 1, so only slots 1 to 8 are ever
        // used.
        for (int i=1; i < points.length; i++) points[i] = new PaintGroup();
    }

    /** Returns the layer the simple shape is displayed on.  */
    public SheetLayer getLayer() { return layer; }

    /** Return the painter implementation. */
    public CellPainter getPainter() { return painter; }

    /** Returns the bounds of the simple shape.  */
    public ShapeStyle getBounds() { return bounds; }

    /** Returns the hit test bounds of the simple shape. */
    public ShapeStyle getHitBounds() { return hitBounds; }

    /** Returns the underlying cell.  */
    public CellModel getCell() { return cell; }

    /** Returns the associated style.  */
    public CellStyle getStyle() { return style; }

    public PaintGroup[] getPoints() {return points;}

    public PaintGroup getCornerPoints() {return cornerPoints;}

    /** Set the previous node link. */
    public void setPrevNode(CellView node) {this.prevNode = node;}

    public CellView getNextNode() {return nextNode;}

    /** Set the next node link. */
    public void setNextNode(CellView node) {this.nextNode = node;}

    public boolean isFloating() { return false;}

    public boolean isInverted() {return inverted;}

    public Paint getTransform() {return transform;}

    Paint getClipTransform() {return clipTransform;}

    protected Paint getCachedPath() {return cachedPath;}

    protected final void ensureScratchPoint() {
        if (scratchPoint == null) scratchPoint = new PaintGroup();
    }

    /**
     * Returns whether rotation, a horizontal or vertical flip, or a group transform is needed
     * @return true if transformation is needed, false otherwise
     */
    final boolean needsTransform() {
        // Nested cells always need a transform, because the group's scale applies even without
        // rotation or flips.
        return flipH || flipV || rotation != 0.0 || !cell.isTopLevel();
    }

    public Graphics2 getGraphicsContext() {
        return layer.sheet.getGraphics();
    }

    public GroupView getOwner() {return owner;}

    /**
     * Binds the view to a cell and a layer.
     */
    public void attach(CellModel cell, boolean inverted, SheetLayer layer, GroupView owner) {
        // Each attach creates fresh transforms and marks the view dirty; cell.addView runs last,
        // once all fields are set.
        transform = layer.sheet.getGraphics().createTransform();
        savedTransform = layer.sheet.getGraphics().createTransform();
        this.inverted = inverted;
        this.layer = layer;
        this.owner = owner;
        dirty = true;
        this.cell = cell;
        cell.addView(this);
    }

    public void flushBounds() {
        layer.sheet.repaint(hitBounds);
    }

    public void markDirty() {dirty = true;}

    /**
     * form rotation transform
     * @param t reference to the transform
     * @param x x-position to start transform
     * @param y y-position to start transform
     * @param snW shape extent width
     * @param snH shape extent height
     * @param flipHorz whether horizontal flip
     * @param flipVert whether vertical flip
     * @param rotation angle to rotate
     */
    public static void applyRotation(Paint t, int x, int y, int snW, int snH,
                                     boolean flipHorz, boolean flipVert, double rotation) {
        // Integer halves round down: x 10 and width 21 give cx 20.
        int cx = x + snW / 2;
        int cy = y + snH / 2;
        t.translate(cx, cy);	// move origin to center
        if (rotation != 0) {
            t.rotate(rotation);
        }
        // reverse orientation
        if (flipHorz) {
            // Both flips together become a single scale(-1, -1).
            t.scale(-1.0, flipVert ? -1.0 : 1.0);
        } else if (flipVert)
            t.scale(1.0, -1.0);

        // With the first translate, rotation and flips pivot on the centre instead of the origin.
        t.translate(-cx, -cy);	// move origin back
    }

    public static void applyScaleTransform(Paint t, int x, int y, int snW, int snH,
                                           boolean flipHorz, boolean flipVert, double rotation,
                                           ShapeStyle anchorSet, ShapeStyle ext) {
        t.translate(-x, -y);	// move top left to origin
        // Scale is group extent over anchor size, e.g. extent width 200 over anchor width 100
        // gives fx 2.0; a zero anchor width yields an infinite or NaN factor.
        double fx = (double)ext.width() / anchorSet.width();
        double fy = (double)ext.height() / anchorSet.height();
        t.scale(fx, fy);	// scale
        // Offsets applied after the scale are divided by the factor, and the int cast truncates: x
        // 30 with fx 2.0 gives 15, which the scale brings back to 30.
        t.translate((int)(x/fx), (int)(y/fy));    //shift to correct position
        t.translate((int)(ext.left/fx), (int)(ext.top/fy));
        applyRotation(t, x, y, snW, snH, flipHorz, flipVert, rotation);
    }

    /**
     * Perform layout and computes the bounding box of the shape.
     */
    public void layout() {
        if (!dirty) return;
        painter = layer.sheet.selectRendererFor(cell);
        // Without a painter the method returns with dirty still true, so the next layout call
        // tries again; bounds keep their previous values.
        if (painter == null) return;

        measure(clipRect);
        bounds.set(clipRect);
        // dirtyBounds is taken from the measured rectangle before a chart delegate may overwrite
        // bounds, so computeOutline maps the measured rectangle.
        dirtyBounds.set(bounds);

        if (isChart() && getShape() != null)
            ((ShapeObject.ShapeDelegate) getShape().getDelegate()).copyBounds(bounds);
        insets.set(bounds);
        insets.grow(3, 3);
        hitBounds.set(bounds);
        hitBounds.grow(24, 24);

        painter.bind(this);

        // flipH and flipV take the cell's horizontal and vertical flip flags; rotation is
        // reset to 0 on every layout.
        flipH = cell.isFlippedHorizontally();
        flipV = cell.isFlippedVertically();
        rotation = 0;
        style = getGraphicsContext().createStyle(cell, bounds);

        if (isChart()) {
            transform = layer.sheet.getGraphics().createTransform();
            if (transform != null) {
                // For a nested chart computeOutline runs before the translate, so the shift to the
                // top-left corner is added after the group scale.
                if (!cell.isTopLevel())
                    computeOutline();
                transform.translate(bounds.left, bounds.top);    // move origin to top left
            }
            PaintEngine chart = getShape();
            chart.prepare();
            chart.validate();
        } else {
            if (needsTransform()) {
                transform = layer.sheet.getGraphics().createTransform();
                if (transform != null) {
                    if (cell.isTopLevel()) {
                        applyRotation(transform, bounds.left, bounds.top, bounds.width(), bounds.height(),
                                      flipH, flipV, rotation);
                        // Only top-level views get cachedPath here; nested ones get it from
                        // computeOutline.
                        cachedPath = transform.copy();
                    } else {
                        computeOutline();
                    }
                }
                int cx = bounds.left + bounds.width() / 2;
                int cy = bounds.top + bounds.height() / 2;
                // widen and squarify the hit bounds of the rotated image
                if (rotation > 0 && rotation != Math.PI) {
                    int width = hitBounds.width();
                    int height = hitBounds.height();
                    int size = (int) Math.sqrt(width * width + height * height);
                    hitBounds.setBounds(
                            cx - size / 2, cy-size / 2, cx + size / 2, cy + size / 2);
                }
            } else {
                // All three are cleared so a view that no longer needs a transform keeps none from
                // an earlier layout.
                clipTransform = null;
                cachedPath = null;
                transform = null;
            }

            // cornerPoints take the full transform including flips, while points 1 to 8 take a
            // separately built rotation-only transform, so flips never move them.
            if (transform != null) {
                transform.transform(cornerPoints);
                Paint s = layer.sheet.getGraphics().createTransform();
                applyRotation(s, bounds.left, bounds.top, bounds.width(), bounds.height(), false, false, rotation);
                for (int i=1; i < points.length; i++)
                    s.transform(points[i]);
            }
        }

        if (cell.isSelected()) {
            CanvasContext dc;
            CanvasContext sdc = layer.context;
            boolean cleanup = false;
            // The layer's own context is used when set; otherwise graphics are acquired and
            // released afterwards, and only when acquisition fails is a FallbackContext built,
            // which is not released.
            if (sdc == null) {
                sdc = (CanvasContext) layer.sheet.acquireGraphics();
                if (sdc != null)
                    cleanup = true;
                else sdc = new FallbackContext(layer.sheet.getDevice());
            }
            dc = sdc;

            painter.prepareSelection(dc, this);

            if (cleanup)
                layer.sheet.releaseGraphics((DrawTarget) dc);
            layer.sheet.getCanvas();
            // Handles are rebuilt only after the painter has prepared the selection.
            buildFrames();
        }
        else handles = null;

        // dirty is cleared last, so an exception in any earlier step leaves the view to be laid
        // out again.
        flushBounds();
        dirty = false;
    }

    /**
     * Requires a non-null transform and an owner whose cell is a ShapeGroup. The transform gets
     * scale, flips and rotation; clipTransform gets the same with rotation 0 plus the owner's
     * clip, and maps dirtyBounds into the parent group's coordinates.
     */
    private void computeOutline() {
        clipTransform = layer.sheet.getGraphics().createTransform();
        applyScaleTransform( transform, bounds.left, bounds.top, bounds.width(), bounds.height(),
                 flipH, flipV, rotation,
                ((ShapeGroup)getOwner().getCell()).getAnchorSet(),
                getOwner().getBounds());
        applyScaleTransform( clipTransform, bounds.left, bounds.top, bounds.width(), bounds.height(),
                 flipH, flipV, 0,
                ((ShapeGroup)getOwner().getCell()).getAnchorSet(),
                getOwner().getBounds());

        // account for content clipping in the parent group
        Paint t = getOwner().getClipTransform();
        if (t != null)
            clipTransform.concatenate(t);

        // adjust bounds with modified rectangle
        ensureScratchPoint();
        scratchPoint.set(dirtyBounds.left, dirtyBounds.top);
        // The same scratch point serves both corners.
        clipTransform.transform(scratchPoint);
        dirtyBounds.left = scratchPoint.x;
        dirtyBounds.top = scratchPoint.y;
        scratchPoint.set(dirtyBounds.right, dirtyBounds.bottom);
        clipTransform.transform(scratchPoint);
        dirtyBounds.right = scratchPoint.x;
        dirtyBounds.bottom = scratchPoint.y;

        // normalize the corners
        dirtyBounds.setBounds(Math.min(dirtyBounds.left, dirtyBounds.right),
                     Math.min(dirtyBounds.top, dirtyBounds.bottom),
                     Math.max(dirtyBounds.left, dirtyBounds.right),
                     Math.max(dirtyBounds.top, dirtyBounds.bottom));
        // Replaces the hit bounds computed in layout, so nested views are hit-tested in parent
        // coordinates.
        hitBounds.set(dirtyBounds);
        hitBounds.grow(24, 24);
        Paint path = layer.sheet.getGraphics().createTransform();
        path.set(transform);
        // The owner's cached path, when present, is combined in after this view's transform.
        t = getOwner().getCachedPath();
        if (t != null)
            path.concatenate(t.copy());
        cachedPath = path.copy();
    }

    /**
     * Measures the bounding box of the cell content as a rectangle in the parameter.
     * @param output receives the result
     */
    protected void measure(Rect output) {
        // Nested cells are placed relative to the parent group's child bounds: region left 150
        // with offset left 100 gives 50.
        if (getCell().isTopLevel())
            layer.getAnchorMapper().map(cell.getAnchor(), output);
        else {
            ShapeStyle offset = cell.getParentGroup().getChildBounds();
            ShapeStyle region = cell.getBounds();
            output.set(
                region.left - offset.left,
                region.top - offset.top, region.right - offset.left, region.bottom - offset.top);
        }
    }

    /**
     * Clears the cell and data model of any layout state.
     */
    public void reset() {
        style = null;
        // Must run before cell is cleared, since isChart reads cell.type.
        if (cell != null && isChart()) getShape().release();
        if (cell != null) cell.removeView(this);
        cell = null;
        cachedPath = null;
        transform = null;
        dirty = true;
    }

    /**
     * Whether the cell is Chart data model or not.
     * @return true if the cell is Chart data model, false otherwise
     */
    public final boolean isChart() {
        // Type 2 is also the value selectRenderer maps to the chart renderer and createNode builds
        // chart views for.
        return cell.type == 2;
    }

    public boolean isZoomed() {
        return false;
    }

    public boolean isBorderless() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public PrintHints getOverlay() { return null; }
    public PaintEngine getShape() { return null; }
    public void onRelease() { }

    /** Inserts the node after oldNode, or at the head of the layer list if oldNode is null. */
    public CellView insertAfter(CellView head, CellView oldNode) {
        // Returns the head, which the caller must store. The node is expected to be unlinked; a
        // null oldNode leaves prevNode unchanged.
        if (oldNode == null) {
            nextNode = head;
            if (nextNode != null) nextNode.prevNode = this;
            head = this;
        } else {
            prevNode = oldNode;
            nextNode = oldNode.nextNode;
            oldNode.nextNode = this;
            if (nextNode != null) nextNode.prevNode = this;
        }
        return head;
    }

    /** Remove the node from the layer list. */
    public CellView remove(CellView head) {
        // Clears both links so the node can be inserted again; the caller must keep the returned
        // head.
        if (head == this) head = nextNode;
        if (prevNode != null) prevNode.nextNode = nextNode;
        if (nextNode != null) nextNode.prevNode = prevNode;
        nextNode = prevNode = null;
        return head;
    }

    /** Find a node that refers to the cell in the list and return it. */
    public static CellView findNode(CellView head, CellModel cellModel) {
        // Compares by identity and returns the first match from head.
        for (CellView n=head; n != null; n=n.nextNode)
            if (cellModel == n.cell) return n;
        return null;
    }

    /** Copies the bounds into m, with a margin when selected, and returns it. */
    ShapeStyle expandBounds(ShapeStyle m) {
        m.set(bounds);

        if (cell.isSelected()) { // add margins for the selection handles
            // The margin leaves room for the selection handles drawn outside the bounds.
            m.grow(4, 4);
        }
        return m;
    }

    /**
     * Builds collection of frame handles.
     */
    private void buildFrames() {
        // Count is 4, 6 or 8: a side pair and a top/bottom pair, each split in two when the
        // painter reports a split. The array is reused only when the count is unchanged.
        boolean areas = painter.splitsVertically(bounds);
        boolean lines = painter.splitsHorizontally(bounds);
        int count = 4;
        if (areas) count += 2;
        if (lines) count += 2;
        if (handles == null || handles.length != count) {
            handles = new Handle[count];
            for (int i=0; i < count; i++)
                handles[i] = new Handle();
        }
        int i=0;
        if (areas) {
            // left and right handles split around the vertical center
            int cy = bounds.top + bounds.height() / 2;
            int x = bounds.left - 7;
            int xx = bounds.right + 1;
            int y = bounds.top;
            int size = 7;
            // Top 0 and bottom 100 give cy 50 and upper ext 47; the lower handle starts at 54 with
            // ext 47, leaving a gap of 7 at the centre.
            int ext = cy - y - 3;
            handles[i++].setBounds(x, y, size, ext);
            handles[i++].setBounds(xx,y,size,ext);

            y = cy + 4;
            ext = bounds.bottom - y + 1;
            handles[i++].setBounds(x, y, size, ext);
            handles[i++].setBounds(xx,y,size,ext);
        } else {
            // Unsplit side handles are 7 wide, just outside left and right, spanning height + 1.
            handles[i++].setBounds(bounds.left - 7, bounds.top, 7, bounds.height() + 1);
            handles[i++].setBounds(bounds.right + 1, bounds.top, 7, bounds.height() + 1);
        }
        if (lines) {
            // top and bottom handles split around the horizontal center
            int cx = bounds.left + bounds.width() / 2;
            int x = bounds.left;
            int y = bounds.top - 7;
            int yy = bounds.bottom + 1;
            int size = 7;
            // Same split around cx as the side handles around cy.
            int ext = cx - x - 3;
            handles[i++].setBounds(
                    x,  y, ext, size); handles[i++].setBounds(
                    x,  yy,ext,size);

            x = cx + 4;
            ext = bounds.right - x + 1;
            handles[i++].setBounds(
                    x, y, ext, size); handles[i++].setBounds(
                    x,  yy,ext,size);
        } else {
            handles[i++].setBounds(bounds.left, bounds.top - 7, bounds.width() + 1, 7);
            handles[i++].setBounds(bounds.left, bounds.bottom + 1,  bounds.width() + 1, 7);
        }
    }
}

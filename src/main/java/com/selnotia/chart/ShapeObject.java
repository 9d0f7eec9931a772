/*
 * A draggable shape drawn through ShapePainter, positioned by dragTo, placeAt or rotateTo. Each of
 * these starts painting, sets left and top, and records them as the baseline offsetX/offsetY. It
 * then repaints or paints, and points the optional handle at the target. storeOffset later
 * converts the distance moved from that baseline into thousandths of the format's unit size, and
 * applyOffset turns such a stored offset back into pixels. The owner must be bound through
 * bindOwner before most methods run, since placement, visibility and the model are all read from
 * it.
 */
package com.selnotia.chart;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.PaintGroup;
import com.selnotia.format.ShapeHandle;
import com.selnotia.format.UnitSize;
import com.selnotia.util.LayoutInfo;

public class ShapeObject extends ShapePainter {
    public ShapeOwner owner;
    public LabelStyle style;
    public int offsetX;
    public int offsetY;
    public ShapeHandle handle;
    public ShapeObject leftNeighbor;
    public ShapeObject rightNeighbor;

    ShapeObject() {
        // Starts off-screen at (-1000, -1000) with zero size and no parent.
        super(null);
        setBounds(-1000, -1000, 0, 0);
    }

    public ShapeObject(ChartPainter parent, LabelStyle style) {
        super(parent);
        this.style = style;
    }

    public void startDrag(DrawTarget ds) {
        startDragAt(ds, true);
    }

    public void startDragAt(DrawTarget ds, boolean resync) {
        // resync refreshes depth first, so painting starts at the current depth.
        if (resync) {
            updateDepth();
        }
        startPaint(ds, 18, 50, depth, true, true);
    }

    public ShapeHandle createHandle() {
        return new ShapeHandle();
    }

    public void endDrag(DrawTarget ds) {
        if (isPaintable()) {
            endPaint(ds, depth);
        }
    }

    public double getAngle() {
        return 0.0;
    }

    public short getAlign() {
        // An alignment of 0 means unset and falls back to the placement's default.
        short align = owner.getPlacement().getAlign();
        return align != 0 ? align : getDefaultAlign();
    }

    public short getDefaultAlign() {
        return owner.getPlacement().getDefaultAlign();
    }

    public int getMarginX() {
        return 0;
    }

    public int getMarginY() {
        return 0;
    }

    public ChartMetrics getFormat() {
        return style.metrics;
    }

    public boolean isVisible() {
        return getOptions().isAutoPlaced();
    }

    public boolean hasHandle() {
        return handle != null;
    }

    @Override
    public boolean isPaintable() {
        return owner.isShown() && !style.chart.isHidden();
    }

    public void onLayout(UnitSize plotDim, boolean isChartSize) {
    }

    public void dragTo(DrawTarget ds, int x, int y) {
        if (isPaintable()) {
            startDrag(ds);
            // Centers the shape on (x, y) and makes that position the baseline, so a storeOffset
            // right after this yields 0.
            offsetX = (left = x - getCenterOffsetX());
            offsetY = (top = y - getCenterOffsetY());
            if (isVisible()) {
                repaint();
            } else {
                paint();
            }
            moveHandle(x, y);
        }
    }

    public void moveHandle(int hx, int hy) {
        if (hasHandle()) {
            // position shape handle
            int px = getCenterX();
            int py = getCenterY();

            // Picks the point on the shape that the handle attaches to. Horizontal checks come
            // first, so a target left of and above the shape snaps to (left, centerY), not to the
            // corner. A target inside the bounds is used as it is.
            if (hx < left) {
                px = left;
            } else if (hx > getRight()) {
                px = getRight();
            } else if (hy < top) {
                py = top;
            } else if (hy > getBottom()) {
                py = getBottom();
            } else {
                px = hx;
                py = hy;
            }

            // arrange handle to point (px, py)
            handle.arrange(hx, hy, px, py);
        }
    }

    public void onVisibleChange(boolean visible) {
    }

    public void onSelect(boolean selected, int offsetX, int offsetY, ShapeHandle newHandle) {
    }

    @Override
    public void applyOffset(RenderOptions ropt) {
        PaintGroup g = ropt.getOffset();
        // Offsets are in thousandths of a unit and are rounded half away from zero. Example: dx
        // 1500 with unitX 10 gives (15000 + 500) / 1000 = 15; dx -250 gives (-2500 - 500) / 1000 =
        // -3.
        if (g.dx != 0 || g.dy != 0) {
            // get unit size
            UnitSize pline = getFormat().getUnitSize();
            int rx = pline.unitX;
            int ry = pline.unitY;

            // apply delta value in thousandth
            left += ((g.dx * rx) + ((g.dx >= 0) ? 1000 : -1000) / 2) / 1000;
            top += ((g.dy * ry) + ((g.dy >= 0) ? 1000 : -1000) / 2) / 1000;
        }
    }

    public void onResize(UnitSize size) {
    }

    @Override
    protected ModelBase getStyleModel() {
        return getModel();
    }

    @Override
    protected SheetModel getModel() {
        return owner.getSheetView();
    }

    @Override
    LayoutInfo getLayout() {
        return owner.getLayout(host.getView());
    }

    ShapeHandle getActiveHandle() {
        return isPaintable() ? handle : null;
    }

    @Override
    protected RenderOptions getOptions() {
        return getModel().getRenderOptions();
    }

    void placeAt(DrawTarget ds, int x, int y, int dist) {
        if (isPaintable()) {
            startDrag(ds);
            // The default placement is to the right of the point by the host gap plus dist,
            // vertically centered; this becomes the baseline before alignment is applied.
            offsetX = (left = x + host.gapX + dist);
            offsetY = (top = y - getCenterOffsetY());
            if (isVisible()) {
                // Alignment is applied only when the shape is auto placed: 3 centers it on the
                // point, 5 places it above, 6 below and 7 to the left; other values keep the
                // right-hand default. storeOffset writes 0 in that state, so the shift from the
                // baseline is not stored.
                switch (getAlign()) {
                    case 3:
                        left = x - getCenterOffsetX();
                        top = y - getCenterOffsetY();
                        break;
                    case 5:
                        left = x - getCenterOffsetX();
                        top = y - height - host.gapY - dist;
                        break;
                    case 6:
                        left = x - getCenterOffsetX();
                        top = y + host.gapY + dist;
                        break;
                    case 7:
                        left = x - width - host.gapX - dist;
                        top = y - getCenterOffsetY();
                        break;
                }
                repaint();
            } else {
                paint();
            }
            // Without a positive distance, the handle target is raised by 3 pixels.
            moveHandle(x, dist > 0 ? y : y - 3);
        }
    }

    void rotateTo(DrawTarget ds, int px, int py, int cx, int cy, double radius) {
        if (isPaintable()) {
            startDrag(ds);
            // placeOnArc sets left and top; that result becomes the baseline, and the handle
            // points at the arc center.
            LabelLayout.placeOnArc(this, px, py, cx, cy, radius);
            offsetX = left;
            offsetY = top;
            if (isVisible()) {
                repaint();
            } else {
                paint();
            }
            moveHandle(cx, cy);
        }
    }

    @Override
    public void storeOffset(RenderOptions ropt) {
        // get offset value
        int ax = 0;
        int ay = 0;

        // Auto-placed shapes store a zero offset. Otherwise the pixel move from the baseline is
        // converted into thousandths and rounded half away from zero, which requires nonzero unitX
        // and unitY. Example: tx 15 with unitX 10 gives (15000 + 5) / 10 = 1500, which applyOffset
        // turns back into 15.
        if (!ropt.isAutoPlaced()) {
            int tx = left - offsetX;
            int ty = top - offsetY;

            if (tx != 0 || ty != 0) {
                // get unit size
                UnitSize pline = getFormat().getUnitSize();
                int rx = pline.unitX;
                int ry = pline.unitY;

                // apply delta value in thousandth
                ax = (1000 * tx + ((tx >= 0) ? rx : -rx) / 2) / rx;
                ay = (1000 * ty + ((ty >= 0) ? ry : -ry) / 2) / ry;
            }
        }

        ropt.setOffset(ax, ay);
    }

    void bindOwner(ShapeOwner newOwner, boolean bind) {
        owner = newOwner;
        // Binding creates a handle only when none exists, so a rebind keeps the old one; unbinding
        // drops it.
        if (bind) {
            if (handle == null) {
                handle = createHandle();
            }
        } else {
            handle = null;
        }
    }
}

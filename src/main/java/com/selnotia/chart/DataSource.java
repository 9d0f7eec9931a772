/*
 * Ties a chart host to a paint surface. The constructor makes the ChartPainter and hands it
 * ownership of the host's sheet model. setSize, invalidate and a change of draw target set the
 * changed flag, which is cleared through clearChanged. Each paint sets antialiasing from quality,
 * makes sure a size exists, gives the chart palette to the target, lets the painter handle data
 * changes and then paints. render and print both enter that same paint path.
 */
package com.selnotia.chart;

import com.selnotia.format.DrawTarget;
import com.selnotia.paint.Graphics2;
import com.selnotia.render.CanvasContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.view.PaintEngine;

import java.awt.RenderingHints;

/**
 * The paint engine of a chart: it sizes the chart to the surface it is drawn on and has the
 * chart's painter lay it out and paint it there, in the quality asked for.
 */
public class DataSource extends PaintEngine {
    private final ChartHost host;
    private final ChartPainter painter;
    /** the target of the last paint, whose resolution the painter's metrics come from */
    public DrawTarget target;
    private int width;
    private int height;
    private int quality = 100;
    private boolean changed = true;

    public DataSource(ChartHost host, Graphics2 delegate) {
        super(delegate);
        this.host = host;
        // A panel opened with no chart has no painter and paints nothing.
        this.painter = host == null ? null : new ChartPainter(host, this);
        if (painter == null) {
            return;
        }
        painter.visible = true;
        if (host.getSheetModel() != null) {
            // The painter becomes owner of the sheet model when the host has one.
            host.getSheetModel().setOwner(painter);
        }
    }

    public ChartPainter getPainter() {
        return painter;
    }

    public ChartHost getChart() {
        return host;
    }

    /** Sizes the chart to <code>w</code> by <code>h</code> pixels; it is laid out again. */
    public void setSize(int w, int h) {
        // An unchanged size is ignored, so repeated paints at the same size do not call refresh
        // again.
        if (painter != null && (w != width || h != height)) {
            width = w;
            height = h;
            painter.setBounds(0, 0, w, h);
            changed = true;
            painter.refresh();
        }
    }

    /** The quality of the drawing, 0 to 100: from 50 on lines and texts are smoothed. */
    public void setQuality(int quality) throws InvalidArgumentException {
        // The range check is inclusive: 0 and 100 are accepted, while -1 and 101 throw.
        if (quality < 0 || quality > 100) {
            throw new InvalidArgumentException("InvalidArgument");
        }
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }

    /** True after the size or the resolution changed, until the painter took the new metrics. */
    public boolean isChanged() {
        return changed;
    }

    public void clearChanged() {
        changed = false;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        changed = true;
    }

    @Override
    protected void layout() {
        if (painter != null) {
            painter.refresh();
        }
    }

    /** Paints the chart, sized to <code>w</code> by <code>h</code>, on <code>gc</code>. */
    public void render(DrawTarget gc, int w, int h) {
        setSize(w, h);
        paint(gc, 0, 0, w, h);
    }

    @Override
    public void paint(DrawTarget gc, int x, int y, int w, int h) {
        if (gc == null || painter == null) {
            return;
        }
        // The target is compared by reference; a different target marks the painter's metrics
        // dirty so they are taken again from that target.
        if (target != gc) {
            target = gc;
            changed = true;
            painter.markMetricsDirty();
        }
        if (gc instanceof CanvasContext) {
            // Quality 50 turns antialiasing on and 49 turns it off; targets other than a
            // CanvasContext get no hint.
            Object hint = quality >= 50 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
            ((CanvasContext) gc).getAwtGraphics().setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
        }
        // A paint that comes before any setSize takes the paint rectangle's size, so the painter
        // has bounds to lay out in.
        if (width <= 0 || height <= 0) {
            setSize(w, h);
        }
        // host is not null here, because painter is null whenever host is and that case returned
        // above.
        gc.setPalette(host.getStyles().getPalette());
        painter.handleDataChange(this);
        painter.paintChart(gc);
    }

    @Override
    public void print(DrawTarget gc, int x, int y, int w, int h) {
        // Printing takes the same path as painting.
        paint(gc, x, y, w, h);
    }
}

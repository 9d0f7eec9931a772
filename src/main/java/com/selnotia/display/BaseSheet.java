/*
 * Holds the painter, book and model of a sheet view and coordinates its repaints. Repaint requests
 * made during an update, or while no painter is set, are merged into one damaged rectangle.
 * endUpdate sends that rectangle in a single call when the outermost update ends, and paint clears
 * it when the painted area covers it. Layout is lazy: beforePaint lays out only after endUpdate or
 * refresh has marked the layout obsolete.
 */
package com.selnotia.display;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.ShapeStyle;
import com.selnotia.paint.Graphics2;
import com.selnotia.render.SheetPage;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

import java.awt.print.PrinterJob;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The base of a view of a sheet: the painter it is shown through ({@link #host}), the store it
 * belongs to, the repaints gathered while it is updated, and the lock that keeps paints apart.
 */
public abstract class BaseSheet extends MutableConst {

    /** the painter the view is shown through */
    protected Graphics2 host;
    protected BaseWorkbook book;
    protected final Object model;
    /**
     * Depth of nested beginUpdate calls; repaints are gathered while it is above zero.
     */
    private int updates;
    private boolean laidOut;
    private final ShapeStyle damaged = new ShapeStyle();
    private final ReentrantLock paintLock = new ReentrantLock();

    protected BaseSheet(BaseWorkbook book, Object model) {
        this.book = book;
        this.model = model;
    }

    /**
     * The copy refers to the same host, book and model objects as the original.
     */
    protected BaseSheet(BaseSheet that, CopyContext cc) {
        super(that, cc);
        host = that.host;
        book = that.book;
        model = that.model;
    }

    /** the empty copy that copyFromBase fills */
    protected abstract Mutable createInstanceBase(CopyContext cc);

    /** takes over the content of src */
    protected void copyFromBase(Const src, CopyContext cc) {
        // Only the painter is taken over; the book and model stay as this copy was built with
        // them.
        host = ((BaseSheet) src).host;
    }

    @Override
    public Mutable newInstance(CopyContext cc) {
        return createInstanceBase(cc);
    }

    @Override
    public void copy(Const that, CopyContext cc) {
        copyFromBase(that, cc);
    }

    /** a print job printing the pages of the view */
    public abstract PrintJob createPrintJob(PrintOptions options, PrinterJob pj, PrintContext pc);

    /** paints the part of the view on a page, inside clip */
    public abstract void paintPage(DrawTarget dc, SheetPage page, ShapeStyle clip);

    /** shows the view through host */
    public void setHost(Graphics2 host) {
        this.host = host;
    }

    public Graphics2 getGraphics() {
        return host;
    }

    /** the painter whose fonts and resolution measure the view when it gives no draw target */
    public Graphics2 getDevice() {
        return host;
    }

    /** whether the view can be painted: it is shown through a painter that is not disposed */
    public boolean isPaintable() {
        return host != null && !host.isDisposed();
    }

    /** a draw target on the painter's surface, or null when it cannot draw now */
    public DrawTarget acquireGraphics() {
        return host != null ? host.beginDraw() : null;
    }

    public void releaseGraphics(DrawTarget target) {
        // A null target, or a missing host, is ignored, so an acquireGraphics that returned null
        // can be released without a check.
        if (host != null && target != null)
            host.endDraw(target);
    }

    /** lays out the view before a paint if its layout is obsolete */
    protected void beforePaint() {
        if (!laidOut)
            layout();
    }

    /** lays out the view */
    public void layout() {
        laidOut = true;
    }

    /** paints the view: the damage inside the rectangle is repaired */
    public void paint(DrawTarget context, int x, int y, int w, int h) {
        if (damaged.isEmpty())
            return;
        // Damage is cleared only when the painted rectangle covers all of it. With damage
        // (10,10)-(50,50), paint(0,0,100,100) clears it, but paint(20,0,100,100) leaves it
        // pending.
        if (x <= damaged.left && y <= damaged.top && x + w >= damaged.right && y + h >= damaged.bottom)
            damaged.setBounds(0, 0, 0, 0);
    }

    /**
     * asks for a rectangle of the view to be painted again, of a painter that is shown; inside an
     * update the requests are gathered
     */
    public void repaint(ShapeStyle r) {
        // Without a host the request is kept as well, so a later endUpdate can send it once a
        // painter with a size is set.
        if (updates > 0 || host == null) {
            // The first request is copied; later ones widen the pending rectangle to the union, so
            // (0,0)-(10,10) followed by (5,5)-(20,30) leaves (0,0)-(20,30).
            if (damaged.isEmpty())
                damaged.set(r);
            else
                damaged.setBounds(Math.min(damaged.left, r.left), Math.min(damaged.top, r.top),
                        Math.max(damaged.right, r.right), Math.max(damaged.bottom, r.bottom));
            return;
        }
        // Outside an update the request goes straight to the painter, but only when the painter
        // has a positive width and height.
        if (shown())
            host.repaint(r.left, r.top, r.width(), r.height());
    }

    /** whether the painter shows the view on a surface of some size */
    private boolean shown() {
        return host.width > 0 && host.height > 0;
    }

    /** starts a change of the view: repaints wait for its end */
    public void beginUpdate() {
        updates++;
    }

    /** ends a change of the view: the repaints it gathered are asked for at once */
    public void endUpdate() {
        // An endUpdate without a matching beginUpdate leaves the count at zero. Only the outermost
        // end marks the layout obsolete and sends the gathered damage.
        if (updates > 0 && --updates == 0) {
            laidOut = false;
            // If the painter is missing or has no size, the damage stays pending for a later
            // endUpdate or paint.
            if (!damaged.isEmpty() && host != null && shown()) {
                host.repaint(damaged.left, damaged.top, damaged.width(), damaged.height());
                damaged.setBounds(0, 0, 0, 0);
            }
        }
    }

    public void lockPaint() {
        // The lock is reentrant, so the thread holding it may lock again, and each lockPaint needs
        // its own unlockPaint by that thread.
        paintLock.lock();
    }

    public void unlockPaint() {
        paintLock.unlock();
    }

    /** shows the whole view again */
    public void refresh() {
        laidOut = false;
        if (host != null && shown())
            host.refresh();
    }

    public void dispose() {
        // After dispose the view is not paintable, acquireGraphics gives null, and repaint
        // requests are only gathered.
        host = null;
        book = null;
    }
}

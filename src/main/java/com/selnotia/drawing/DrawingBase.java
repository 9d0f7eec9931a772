/*
 * Abstract base for drawings over a sheet window, whose paint prepares the target's palette and
 * clip before a subclass draws.
 */
package com.selnotia.drawing;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.util.SharedContainer;

/**
 * A drawing laid over a sheet window: it paints in the colours of its book, inside the rectangle
 * of the window it covers (kept up to date by the window's owner).
 */
public abstract class DrawingBase extends SharedContainer {
    private final Workbook book;
    /**
     * Stored by reference and never copied here, so the owner's later changes to the rectangle
     * apply on the next paint.
     */
    private final ShapeStyle bounds;

    protected DrawingBase(Workbook book, ShapeStyle bounds) {
        this.book = book;
        this.bounds = bounds;
    }

    /** the rectangle of the window the drawing covers */
    public ShapeStyle getBounds() {
        return bounds;
    }

    /**
     * Gets the target ready for the drawing inside x, y, w, h: colour indexes resolve in the
     * book's palette, and the state is saved and the clip cut to the drawing's bounds (and the
     * rectangle) until the target restores or finishes.
     */
    public void paint(DrawTarget target, int x, int y, int w, int h) {
        target.setPalette(book.getPalette());
        ShapeStyle clip = new ShapeStyle(x, y, x + w, y + h);
        // An empty bounds rectangle leaves the clip as just the given x, y, w, h.
        if (!bounds.isEmpty())
            clip.intersect(bounds);
        // save comes before clipTo so that restoring the target also lifts the clip; paint never
        // restores, so the caller must.
        target.save();
        target.clipTo(clip);
    }
}

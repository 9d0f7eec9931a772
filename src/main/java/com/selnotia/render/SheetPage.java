package com.selnotia.render;

import com.selnotia.drawing.Anchor;
import com.selnotia.format.DrawTarget;
import com.selnotia.format.ShapeStyle;
import com.selnotia.ss.Workbook;

/**
 * A page that drawing objects are laid out on, such as a chart: it maps their anchors to device
 * bounds and paints over them.
 */
public interface SheetPage {
    /** The device bounds of an object anchored by <code>anchor</code>, put into <code>out</code>. */
    void computeBounds(Anchor anchor, ShapeStyle out);

    /** Whether the object at <code>anchor</code> takes the event <code>id</code> at depth <code>z</code>. */
    boolean acceptsEvent(Anchor anchor, int id, double z);

    /** Paints what lies over the objects of the page, inside <code>clip</code>. */
    void onOverlay(DrawTarget target, Workbook book, ShapeStyle clip);

    /** Gives the page's bounds to <code>bounds</code>. */
    void accept(ShapeStyle bounds);
}

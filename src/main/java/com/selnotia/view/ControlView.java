/*
 * Ties a painted control to its model and its layer: the constructor registers the view with the
 * model, and dispose removes it from both. refresh clears the valid flag and asks the layer to
 * repaint, and paint sets the flag again. Copying goes through the final copyFields into copyFrom,
 * which subclasses extend.
 */
package com.selnotia.view;

import com.selnotia.font.Layer;
import com.selnotia.font.Painter;
import com.selnotia.font.Rect;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyStrategy;
import com.selnotia.util.SharedBase;

/**
 * A view of a control model painted on a canvas: its bounds, the handler that takes its input, and
 * the layer it is painted in, which paints it again once it is refreshed.
 */
public class ControlView extends SharedBase {

    protected ViewHandler handler;
    private final ViewModel model;
    private final Painter canvas;
    /**
     * getBounds hands out this Rect itself, so callers change the view's bounds by changing that
     * object.
     */
    private final Rect bounds = new Rect();
    private Layer layer;
    private boolean valid;

    public ControlView(ViewModel model, Painter canvas)
    {
        this.model = model;
        this.canvas = canvas;
        model.addView(this);
    }

    public ViewModel getViewModel()
    {
        return model;
    }

    public Painter getCanvas()
    {
        return canvas;
    }

    public ViewHandler getHandler()
    {
        return handler;
    }

    /** the layer the view is painted in, or null before it is added to one */
    public Layer getLayer()
    {
        return layer;
    }

    /** set by the layer the view is added to or taken from */
    public void setLayer(Layer layer)
    {
        this.layer = layer;
    }

    /** the pixels of the view on its canvas */
    public Rect getBounds()
    {
        return bounds;
    }

    /** whether the view was painted since it last changed */
    public boolean isValid()
    {
        return valid;
    }

    /** has the view painted again by its layer */
    public void refresh()
    {
        valid = false;
        // Before the view is added to a layer, only the flag is cleared and no repaint is
        // scheduled.
        Layer target = getLayer();
        if (target != null)
            target.invalidate(this);
    }

    /**
     * paints the view, whose top left corner is the origin of g, within the clip (x, y, width,
     * height); the base marks it painted and, while its handler is held down, frames it
     */
    public void paint(Painter g, int x, int y, int width, int height)
    {
        // The handler is set by subclasses; with no handler, or while it is not pressed, no frame
        // is drawn.
        if (handler != null && handler.isPressed()) {
            g.setLineColor(2);
            g.drawFrame(0, 0, getBounds().getWidth(), getBounds().getHeight());
        }
        valid = true;
    }

    /** takes the view from its model and its layer */
    public void dispose()
    {
        model.removeView(this);
        Layer target = getLayer();
        if (target != null)
            target.remove(this);
    }

    @Override
    protected final void copyFields(Const other, CopyContext copyinfo, CopyStrategy strategy)
    {
        // The strategy argument is not passed on; copyFrom always copies with the default
        // strategy.
        copyFrom(other, copyinfo);
    }

    /** takes over the fields of source; a subclass copies its own and calls this */
    protected void copyFrom(Const source, CopyContext context)
    {
        // A subclass override that does not call this leaves the base fields uncopied.
        super.copyFields(source, context, CopyStrategy.DEFAULT);
    }
}

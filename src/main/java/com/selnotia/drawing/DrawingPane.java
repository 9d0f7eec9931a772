/*
 * Wraps a drawing host and a shape model that keeps shape order. The model comes from the host
 * when the host is also a DrawingFactory, otherwise it is a plain DrawingModel. Shapes added here
 * get their anchor from that same factory.
 */
package com.selnotia.drawing;

import com.selnotia.util.CellIndex;

/**
 * A layer of shapes on a drawing host: the host places the shapes, the model keeps their order.
 */
public class DrawingPane {
    protected final DrawingHost host;
    protected final DrawingModel model;
    public final int paneId;
    public final CellIndex origin;

    public DrawingPane(DrawingHost host, DrawingContext context) {
        // Uses pane id 0 and a null origin cell.
        this(host, context, 0, null);
    }

    public DrawingPane(DrawingHost host, DrawingContext context, int paneId, CellIndex origin) {
        this.host = host;
        // The host decides the model only through DrawingFactory, so a host without it always gets
        // the default DrawingModel for the context.
        this.model = host instanceof DrawingFactory ? ((DrawingFactory) host).createPaneModel(context) : new DrawingModel(context);
        this.paneId = paneId;
        this.origin = origin;
    }

    public DrawingHost getHost() {
        return host;
    }

    public int getShapeCount() {
        return model.size();
    }

    public DrawingItem getShape(int index) {
        return model.get(index);
    }

    /** Adds a shape at anchor data, anchored by the host's factory when it has one. */
    public DrawingItem addShape(AnchorData data) {
        // A host that is not a DrawingFactory gives the item a null anchor, and the anchor data is
        // then unused.
        Anchor anchor = host instanceof DrawingFactory ? ((DrawingFactory) host).attachCell(null, data) : null;
        DrawingItem item = new DrawingItem(anchor);
        model.add(item);
        return item;
    }

    public boolean removeShape(DrawingItem item) {
        return model.remove(item);
    }
}

/*
 * Callbacks between drawing panes and their host: load, style and event notices, mapping anchors
 * to bounds in pixels or host units, cell-change notices for an anchor, start and end calls for
 * bounds and offset changes, two separate listener registries and a close notice.
 */
package com.selnotia.drawing;

import com.selnotia.font.Bounds;
import com.selnotia.font.ChangeInfo;
import com.selnotia.font.Rect;
import com.selnotia.util.InvalidArgumentException;

/**
 * The owner of drawing panes: it maps anchors to bounds, is told of changes to the items and
 * keeps the listeners of its drawings.
 */
public interface DrawingHost {
    void onLoad() throws InvalidArgumentException;

    void onStyle(DrawingEvent event, short mode) throws InvalidArgumentException;

    void onEvent(DrawingEvent event) throws InvalidArgumentException;

    /** The bounds of an anchor in pixels. */
    void mapBounds(Anchor anchor, Bounds bounds);

    /** The bounds of an anchor in the host's own units. */
    void computeBounds(Anchor anchor, Bounds bounds);

    void onCellChange(Anchor anchor, ChangeInfo event);

    void onCellChanged(Anchor anchor, ChangeInfo event);

    /**
     * Events and listeners are registered through separate add and remove pairs; each remove
     * matches its own add.
     */
    void addEvent(DrawingEvent listener);

    void removeEvent(DrawingEvent listener);

    void addListener(DrawingEvent listener);

    void removeListener(DrawingEvent listener);

    void notifyListener(DrawingEvent listener);

    void onClose();

    void onBoundsStart(Anchor anchor, Bounds bounds);

    void onBoundsEnd(Anchor anchor, Bounds bounds);

    void onOffsetStart(Anchor anchor, long dx, long dy);

    void onOffsetEnd(Anchor anchor, long dx, long dy);

    void toScreenBounds(Rect src, Rect dst);
}

/*
 * Lists what the chart painter asks of each part: whether it paints at all, its layer order, depth
 * values per index that it can read and assign, the share to draw, and hooks to prepare, begin and
 * end a paint and to draw beyond the frame.
 */
package com.selnotia.chart;

import com.selnotia.format.DrawTarget;

/**
 * A part of a chart that the chart painter lays out and paints in layers: its frame, its depth
 * (paint order) and the hooks around a paint.
 */
public interface Paintable {
    boolean isPaintable();

    void drawFrame(DrawTarget target);

    void repaint();

    int getLayerOrder();

    /** 1 for a plain shape; parts drawn in several pieces give other kinds. */
    int getType();

    /**
     * depthAt and assignDepth read and write one depth value per index of the part.
     */
    int depthAt(int index);

    void assignDepth(int index, int value);

    /** The share in percent of the part that is drawn. */
    int getPercent();

    void prepare(DrawTarget target, int index);

    void beginPaint(DrawTarget target);

    void endPaint(DrawTarget target);

    /** Paints what the part draws beyond its frame; true when it drew something. */
    boolean paintExtra(DrawTarget target);

    boolean isActive();
}

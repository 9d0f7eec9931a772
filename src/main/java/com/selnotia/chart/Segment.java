/*
 * A label box that the label layout moves to clear overlaps. shift pushes it along its Layout's
 * direction within the layout's limits, and rearrange puts it back just beside its anchor point.
 * Several segments can share one Layout, and its limits then bound them all. The box fields come
 * from Rect and are changed in place.
 */
package com.selnotia.chart;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.PaintGroup;
import com.selnotia.graphics.Rect;

/**
 * A data label placed beside a chart part, such as the label of a pie slice: its box, the text
 * it shows and the point it labels. Labels that overlap others are moved along their layout's
 * direction.
 */
public class Segment extends Rect {
    /** How a group of labels is laid out: stacked top to bottom (vertical) or side by side. */
    public static class Layout {
        public boolean vertical = true;
        /** the limits a label may be moved within */
        public int min = Integer.MIN_VALUE;
        /**
         * Together with min, these are the bounds in chart units that shift and rearrange clamp
         * the box into. They start unbounded.
         */
        public int max = Integer.MAX_VALUE;
    }

    public final Layout layout;
    public String text;
    /** the point of the chart part the label belongs to */
    public int anchorX, anchorY;

    public Segment(Layout layout) {
        this.layout = layout;
    }

    /**
     * Moves the label out of an overlap by the size the point gathered: down for a vertical
     * layout, else to the side away from the chart part, kept within the layout's limits.
     */
    public void shift(DrawTarget target, PaintGroup point) {
        // The step is the overlap's height, or its width for a side-by-side layout. It is never
        // less than one device pixel in chart units, so a zero-size overlap still moves the label.
        // For example, with a vertical layout, top 100, height 20, step 15 and max 130, top
        // becomes min(115, 110) = 110.
        int step = Math.max(layout.vertical ? point.height : point.width, target.pixelsToX(1));
        if (layout.vertical) {
            top = Math.min(top + step, layout.max - height);
        } else {
            // A label lying right of its anchor (anchorX ≤ left) moves further right, with its
            // right edge capped at max. Any other label moves left, but not past min.
            left = anchorX <= left ? Math.min(left + step, layout.max - width) : Math.max(left - step, layout.min);
        }
    }

    /** Moves the label so that it stands just clear of its anchor point, on the side it lies on. */
    public void rearrange(DrawTarget target) {
        // The gap is two device pixels, converted to chart units.
        int gap = target.pixelsToX(2);
        if (layout.vertical) {
            // The label is centred on anchorY and kept between min and max − height. When that
            // range is smaller than the label, min wins because it is applied last.
            top = Math.max(layout.min, Math.min(anchorY - height / 2, layout.max - height));
        }
        // If the anchor lies left of the label's middle, the label goes one gap to the right of
        // the anchor. Otherwise its right edge goes one gap to the left of the anchor.
        if (anchorX <= left + width / 2) {
            left = anchorX + gap;
        } else {
            left = anchorX - width - gap;
        }
    }
}

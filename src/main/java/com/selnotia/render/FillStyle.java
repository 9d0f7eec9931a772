/*
 * Defines a fill that can be switched to its element's automatic fill, and the two values that
 * describe a gradient's direction and focus. GradientStart and GradientEnd are fixed once made;
 * FillAttributes shares them between copies and writes their values into shape properties.
 */
package com.selnotia.render;

/**
 * A fill that may be switched to the automatic fill of its element, with the values that shape a
 * gradient fill.
 */
public interface FillStyle {

    /** whether the element takes its automatic fill */
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** The direction a gradient runs in: its angle in degrees, 0 from left to right. */
    final class GradientStart {
        /**
         * FillAttributes writes this shifted left 16 bits as the fill angle property.
         */
        public final int angle;

        public GradientStart(int angle) {
            this.angle = angle;
        }
    }

    /**
     * Where the second colour of a gradient lies: its focus in percent of the length, 0 at the
     * end, 100 at the start, 50 in the middle with the first colour at both ends.
     */
    final class GradientEnd {
        /**
         * FillAttributes writes this unchanged as the fill focus property.
         */
        public final int focus;

        public GradientEnd(int focus) {
            this.focus = focus;
        }
    }
}

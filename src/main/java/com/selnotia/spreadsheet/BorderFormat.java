/*
 * Declares the vocabulary for cell borders: Edge keys that name the seven edge slots and carry a
 * bit each for a FlagSet, the LineStyle enum, and LINE_STYLE_ constants that alias each enum
 * value.
 */
package com.selnotia.spreadsheet;

import com.selnotia.util.FlagSet;

/**
 * The borders of a cell: a line style and a colour for each edge.
 */
public interface BorderFormat {

    /** An edge of a cell; its index is its slot, 0 to 6, and its key bit says it was set. */
    final class Edge extends FlagSet.Key {
        /**
         * Shared by all Edge instances and bumped under the class lock, so ids stay distinct even
         * when instances are made from several threads.
         */
        private static int count;

        /**
         * Declaration order decides which id each edge draws from the counter, so reordering these
         * changes the edges' slots.
         */
        public static final Edge LEFT = new Edge(), RIGHT = new Edge(), TOP = new Edge(), BOTTOM = new Edge(),
                DIAGONAL = new Edge(), HORIZONTAL = new Edge(), VERTICAL = new Edge();

        private Edge() {
        }

        /** Edges are numbered by their own counter, so their bits are 0 to 6. */
        @Override
        public int nextId() {
            synchronized (Edge.class) {
                return count++;
            }
        }

        public int getIndex() {
            // The index is the position of the lowest set bit of mask(); a mask of 8 gives 3.
            return Long.numberOfTrailingZeros(mask());
        }
    }

    /** The kinds of line a border is drawn with. */
    enum LineStyle {
        NONE, SOLID, DASHDOT, DASHDOTDOT, DASH, DOTTED, SLANTED_DASHDOT, THIN_SOLID, MEDIUM_SOLID,
        MEDIUM_DASHDOT, MEDIUM_DASHDOTDOT, MEDIUM_DASH, THICK_SOLID, DOUBLE
    }

    /**
     * Interface fields are implicitly public static final, so each of these is the same instance
     * as the enum value it names.
     */
    LineStyle LINE_STYLE_NONE = LineStyle.NONE;
    LineStyle LINE_STYLE_SOLID = LineStyle.SOLID;
    LineStyle LINE_STYLE_DASHDOT = LineStyle.DASHDOT;
    LineStyle LINE_STYLE_DASHDOTDOT = LineStyle.DASHDOTDOT;
    LineStyle LINE_STYLE_DASH = LineStyle.DASH;
    LineStyle LINE_STYLE_DOTTED = LineStyle.DOTTED;
    LineStyle LINE_STYLE_SLANTED_DASHDOT = LineStyle.SLANTED_DASHDOT;
    LineStyle LINE_STYLE_THIN_SOLID = LineStyle.THIN_SOLID;
    LineStyle LINE_STYLE_MEDIUM_SOLID = LineStyle.MEDIUM_SOLID;
    LineStyle LINE_STYLE_MEDIUM_DASHDOT = LineStyle.MEDIUM_DASHDOT;
    LineStyle LINE_STYLE_MEDIUM_DASHDOTDOT = LineStyle.MEDIUM_DASHDOTDOT;
    LineStyle LINE_STYLE_MEDIUM_DASH = LineStyle.MEDIUM_DASH;
    LineStyle LINE_STYLE_THICK_SOLID = LineStyle.THICK_SOLID;
    LineStyle LINE_STYLE_DOUBLE = LineStyle.DOUBLE;
}

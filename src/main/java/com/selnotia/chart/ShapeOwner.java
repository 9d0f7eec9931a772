/*
 * Describes, for a label, the chart part it belongs to. The label code asks the owner for the
 * placement, visibility, text model and per-view layout instead of holding them itself.
 */
package com.selnotia.chart;

import com.selnotia.util.LayoutInfo;

/**
 * The chart part a label belongs to, such as a data point: where its label goes, whether it is
 * shown, the model of its text and its layout in a view of the chart.
 */
public interface ShapeOwner {
    /** Where the label is placed by its point: its own alignment (0 for automatic) and the one it takes then. */
    interface Placement {
        /**
         * 0 means automatic, in which case getDefaultAlign gives the alignment actually taken.
         */
        short getAlign();

        short getDefaultAlign();
    }

    Placement getPlacement();

    boolean isShown();

    /** The model of the label's text and frame. */
    SheetModel getSheetView();

    /** The layout of the label in the view of the chart. */
    LayoutInfo getLayout(ChartHost view);
}

/*
 * Creation callbacks through which a host supplies panes, pane models and anchors; wrapCell turns
 * an anchor back into its stored data.
 */
package com.selnotia.drawing;

import com.selnotia.util.CellIndex;

/**
 * Makes the drawing objects of a host: its panes, the model of a pane and the anchors of items.
 */
public interface DrawingFactory {
    DrawingPane createPane(DrawingContext context);

    DrawingPane createPaneAt(DrawingContext context, int paneId, CellIndex cell);

    DrawingModel createPaneModel(DrawingContext context);

    /** Gives current the position of data, or makes an anchor for it when current is null. */
    Anchor attachCell(Anchor current, AnchorData data);

    AnchorData wrapCell(Anchor anchor);
}

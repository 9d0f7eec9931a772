/*
 * Specializes ChartModel for charts read from a drawing part; both constructors pass an
 * embedded-object anchor up to ChartModel.
 */
package com.selnotia.ss;

import com.selnotia.drawing.ObjectData;

/**
 * A chart as a drawing part holds it: the chart shape of a graphic frame, read from and written
 * to its own chart part.
 */
public class ChartObject extends ChartModel {

    public ChartObject(ObjectData anchor)
    {
        super(anchor);
    }

    /** a chart of a drawing part, at the cells of anchor until its layout places it on the sheet's drawing */
    public ChartObject(WorksheetImpl sheet, ClientAnchor anchor)
    {
        // The anchor's from and to cells become the frame's first corners.
        this(new EmbeddedObject(anchor.getFromRow(), anchor.getFromColumn(), anchor.getToRow(), anchor.getToColumn()));
    }
}

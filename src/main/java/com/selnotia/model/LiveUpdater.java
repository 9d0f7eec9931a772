/*
 * Registers itself with the sheet's host on construction and calls markStale on every drawing
 * change until dispose. dispose unregisters it and drops the sheet, so a second dispose does
 * nothing.
 */
package com.selnotia.model;

import com.selnotia.drawing.DrawingEvent;
import com.selnotia.drawing.DrawingItem;
import com.selnotia.drawing.DrawingPane;

/**
 * Keeps a chart in step with its host while the host is busy: every change the host reports
 * marks the chart stale, so the next refresh reads the data again.
 */
class LiveUpdater implements DrawingEvent {
    private Worksheet sheet;

    LiveUpdater(Worksheet sheet) {
        this.sheet = sheet;
        // The sheet must already have a host; a null host makes this call throw.
        sheet.getHost().addListener(this);
    }

    @Override
    public void drawingChanged(DrawingPane pane, DrawingItem item) {
        // A change reported after dispose is ignored, because the sheet is then null.
        if (sheet != null)
            sheet.markStale();
    }

    void dispose() {
        if (sheet != null) {
            sheet.getHost().removeListener(this);
            // Dropping the sheet is what makes later events and later dispose calls do nothing.
            sheet = null;
        }
    }
}

package com.selnotia.ss;

import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.drawing.DrawingPane;

/**
 * The main drawing layer of a sheet or chart: the pane its pictures, shapes and charts are on.
 */
public class StyleRef extends DrawingPane {

    public StyleRef(DrawingHost host, DrawingContext context) {
        super(host, context);
    }
}

package com.selnotia.ss;

import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.Shape;

/**
 * A chart on a sheet: the shape of OBJ type 5 that holds it, drawn by the host control shape
 * type. A chart sheet has one, as the first shape of its drawing.
 */
public class ChartModel extends Shape {

    /** the OBJ type of a chart */
    public static final short OBJECT_TYPE = 5;

    public ChartModel(ObjectData anchor) {
        super(OBJECT_TYPE, Shape.shapeTypeOf(OBJECT_TYPE), anchor);
    }
}

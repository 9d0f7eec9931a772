package com.selnotia.ss;

import com.selnotia.drawing.ObjectData;

/**
 * Where a shape that a sheet's drawing layer adds sits: the cells of its corners and the offsets
 * into them.
 */
public interface ShapeAnchor extends ObjectData {
}

package com.selnotia.display;

import com.selnotia.format.ShapeStyle;

/**
 * The cut of a view into pages: the rectangle of the view that each page prints.
 */
public interface PrintContext {
    /** the rectangle of the view printed on the page numbered index, or null past the last page */
    ShapeStyle getPageClip(int index);
}

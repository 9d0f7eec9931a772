/*
 * Gives a content area a Rect type of its own; it adds no state and hands all four values to Rect.
 */
package com.selnotia.util;

import com.selnotia.graphics.Rect;

/**
 * The area of an element's content (its text), in device units, inside the element's bounds.
 */
public class Rect2 extends Rect {
    public Rect2(int left, int top, int width, int height) {
        super(left, top, width, height);
    }
}

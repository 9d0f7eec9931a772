package com.selnotia.layout;

/**
 * Sizes of the parts of controls in pixels.
 */
public final class Sizes {

    private Sizes()
    {
    }

    /**
     * The side of the square arrow button of a drop-down of width by height pixels: a row of
     * rowPixels pixels high, but no more than the control's smaller side.
     */
    public static int buttonSize(int width, int height, int rowPixels)
    {
        return Math.max(0, Math.min(rowPixels, Math.min(width, height)));
    }
}

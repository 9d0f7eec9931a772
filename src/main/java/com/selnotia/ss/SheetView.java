package com.selnotia.ss;

/**
 * The view settings of a sheet window: zoom, the top-left visible cell and the frozen split.
 */
public class SheetView {
    public int zoom = 100;
    public int topRow, leftCol;
    public int splitRow, splitCol;

    public boolean isFrozen() {
        return splitRow > 0 || splitCol > 0;
    }
}

package com.selnotia.format;

/**
 * The device size of one unit along each axis, in which moves of a chart label are kept in
 * thousandths.
 */
public class UnitSize {
    public int unitX = 1;
    public int unitY = 1;

    public UnitSize() {
    }

    public UnitSize(int unitX, int unitY) {
        this.unitX = unitX;
        this.unitY = unitY;
    }
}

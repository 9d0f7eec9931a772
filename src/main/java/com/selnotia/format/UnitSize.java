/*
 * Holds one device-unit size per axis in public fields set by the constructor. Nothing here
 * converts or checks them.
 */
package com.selnotia.format;

/**
 * The device size of one unit along each axis, in which moves of a chart label are kept in
 * thousandths.
 */
public class UnitSize {
    public int unitX;
    public int unitY;

    public UnitSize(int unitX, int unitY) {
        this.unitX = unitX;
        this.unitY = unitY;
    }
}

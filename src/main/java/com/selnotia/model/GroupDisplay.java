/*
 * Holds a visible flag beside a line format; hiding leaves the line settings in place.
 */
package com.selnotia.model;

/**
 * The drop lines of a chart group.
 */
public class GroupDisplay {
    public boolean visible;
    public final LineSpec line = new LineSpec();
}

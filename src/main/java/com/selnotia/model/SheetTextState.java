/*
 * Starts with layout mask 15, all four bits set, so the first flushLayout measures the text and
 * lays it out in full.
 */
package com.selnotia.model;

/**
 * The text state of the chart as a whole: the default of every text on it, laid out in full when
 * the chart is first shown.
 */
public class SheetTextState extends TextState {

    public SheetTextState(Worksheet sheet) {
        super(sheet);
        layout.setMask(15);
    }
}

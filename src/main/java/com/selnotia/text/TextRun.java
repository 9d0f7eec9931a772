/*
 * Two public fields and no behaviour; callers set start and properties directly.
 */
package com.selnotia.text;

/**
 * A run of a text body: where it starts and the properties it has.
 */
public class TextRun {

    public int start;
    public RunProperties properties;
}

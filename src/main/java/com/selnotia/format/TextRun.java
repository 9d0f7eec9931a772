/*
 * A bare holder that RichText fills in getFormatRuns and reads back in setRuns.
 */
package com.selnotia.format;

/** One formatting run of a text: the font used from character start on. */
public class TextRun {
    public int start;
    public FontFormat font;
}

/*
 * Returns the argument itself when it is rich text with runs; plain buffers and rich text without
 * runs both give null.
 */
package com.selnotia.model;

import com.selnotia.format.RichText;
import com.selnotia.util.CharBuffer;

/**
 * Finds the font runs that a text carries with it.
 */
public final class RichTextUtil {

    /** The text as rich text when it has at least one font run, else null. */
    public static RichText getRuns(CharBuffer text) {
        if (text instanceof RichText && ((RichText)text).getRunCount() > 0) {
            return (RichText)text;
        }
        return null;
    }
}

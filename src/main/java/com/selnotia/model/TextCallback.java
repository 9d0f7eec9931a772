/*
 * Callers feed fragments through append or appendRaw in order, then read the assembled result with
 * plainText.
 */
package com.selnotia.model;

/**
 * Receives the text of a chart label piece by piece and gives back the plain text.
 */
public interface TextCallback {
    void append(String fragment);

    /** Appends without interpreting escapes or fields. */
    void appendRaw(String fragment);

    /** The label as plain text, null when it is empty. */
    String plainText();
}

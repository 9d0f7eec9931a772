/*
 * Collects characters in a StringBuilder while the public runs field holds their formatting;
 * append ignores null and returns this so calls can chain.
 */
package com.selnotia.text;

/**
 * A text being built from runs: its characters and the runs that format them.
 */
public class RichTextUtil {

    private final StringBuilder text = new StringBuilder();
    public RichTextRuns runs = new RichTextRuns();

    public RichTextUtil append(String s) {
        if (s != null)
            text.append(s);
        return this;
    }

    public int length() {
        return text.length();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

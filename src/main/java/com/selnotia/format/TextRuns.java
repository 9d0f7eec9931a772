/*
 * Wraps a run array without copying it. A null array becomes an empty one, so size returns 0
 * instead of failing.
 */
package com.selnotia.format;

/** The formatting runs of a text, in order of their start. */
public class TextRuns {
    private final TextRun[] runs;

    public TextRuns(TextRun[] runs) {
        this.runs = runs == null ? new TextRun[0] : runs;
    }

    public int size() {
        return runs.length;
    }

    public TextRun get(int i) {
        return runs[i];
    }
}

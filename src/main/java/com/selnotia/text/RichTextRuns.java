/*
 * Keeps two index-aligned lists, starts sorted ascending and properties beside them, so index i of
 * each describes one run.
 */
package com.selnotia.text;

import java.util.ArrayList;

/**
 * The runs of a rich text: where each starts and the properties it has, in text order.
 */
public class RichTextRuns {

    private final ArrayList<Integer> starts = new ArrayList<Integer>();
    private final ArrayList<RunProperties> properties = new ArrayList<RunProperties>();

    public int getCount() {
        return starts.size();
    }

    public boolean isEmpty() {
        return starts.isEmpty();
    }

    /** the run at the start of the text */
    public void addFirst(RunProperties run) {
        starts.add(0, 0);
        properties.add(0, run);
    }

    /** a run from position start on; a run already there is replaced */
    public void add(RunProperties run, int start) {
        // Scans back from the end to the slot after the last start not above the new one; with
        // starts 0, 5 and 9, adding 7 stops at index 2 and gives 0, 5, 7, 9, while adding 5
        // replaces the run at index 1.
        int i = starts.size();
        while (i > 0 && starts.get(i - 1) > start)
            i--;
        if (i > 0 && starts.get(i - 1) == start) {
            properties.set(i - 1, run);
            return;
        }
        starts.add(i, start);
        properties.add(i, run);
    }

    public int getStart(int index) {
        return starts.get(index);
    }

    public RunProperties getProperties(int index) {
        return properties.get(index);
    }
}

/*
 * Keeps two parallel lists, with the start and the font of a run at the same index, and finds the
 * run for a position by scanning the starts.
 */
package com.selnotia.format;

import java.util.ArrayList;
import java.util.List;

/**
 * The fonts of a text in runs: each run starts at a character position and keeps its font up to
 * the start of the next run.
 */
public class FontRange {
    private final List<FontFormat> fonts = new ArrayList<>();
    private final List<Integer> starts = new ArrayList<>();

    /** Adds a run; runs are added in the order of their start positions. */
    public void add(int start, FontFormat font) {
        starts.add(start);
        fonts.add(font);
    }

    public int size() {
        return fonts.size();
    }

    public FontFormat get(int index) {
        return fonts.get(index);
    }

    /** The run holding character position <code>pos</code>: the last run starting at or before it. */
    public int indexAt(int pos) {
        int index = 0;
        // The scan stops at the first start past pos, so the starts must be ascending. Starts 0, 5
        // and 9 with pos 7 give run 1; a pos before every later start, or an empty list, gives 0.
        for (int i = 1; i < starts.size() && starts.get(i) <= pos; i++) {
            index = i;
        }
        return index;
    }
}

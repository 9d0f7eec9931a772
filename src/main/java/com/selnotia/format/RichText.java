/*
 * Extends a character buffer with a table of font runs kept in two parallel arrays, starts and
 * fonts, of which only the first runCount entries count. addRun keeps the table sorted and unique
 * by start, setRuns rebuilds it through addRun, and refresh trims and merges it once the text has
 * changed. A null font means the base font, which getRunFont substitutes. The copy methods take
 * fresh arrays, so two texts never share a run table.
 */
package com.selnotia.format;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

/**
 * Text whose parts have fonts of their own: run i starts at character <code>getRunStart(i)</code>
 * and uses <code>getRunFont(i)</code> up to the next run; text before the first run, and runs
 * without a font, use the base font.
 */
public class RichText extends CharBuffer {

    /**
     * This font is used before the first run and for runs without a font of their own. Only the
     * constructors set it.
     */
    private FontFormat baseFont;
    private int[] starts = new int[0];
    private FontFormat[] fonts = new FontFormat[0];
    private int runCount;

    public RichText() {
    }

    public RichText(FontFormat baseFont) {
        this.baseFont = baseFont;
    }

    public FontFormat getBaseFont() {
        return baseFont;
    }

    /** Adds a run from character <code>start</code> on; runs are kept in order of their start. */
    public void addRun(int start, FontFormat font) {
        // Walks back past every start greater than the new one, so appending in order costs one
        // comparison. For example, starts {0,5,9} and start 7 stop at i = 2.
        int i = runCount;
        while (i > 0 && starts[i - 1] > start) {
            i--;
        }
        // An equal start replaces that run's font instead of adding a second run, which keeps the
        // starts unique.
        if (i > 0 && starts[i - 1] == start) {
            fonts[i - 1] = font;
            return;
        }
        if (runCount == starts.length) {
            // The arrays grow to at least four slots and then double, both together so that their
            // indexes stay paired.
            int n = Math.max(4, runCount * 2);
            starts = java.util.Arrays.copyOf(starts, n);
            fonts = java.util.Arrays.copyOf(fonts, n);
        }
        System.arraycopy(starts, i, starts, i + 1, runCount - i);
        System.arraycopy(fonts, i, fonts, i + 1, runCount - i);
        starts[i] = start;
        fonts[i] = font;
        runCount++;
    }

    /** Replaces the runs by the given ones. */
    public void setRuns(TextRuns runs) {
        java.util.Arrays.fill(fonts, null);
        runCount = 0;
        for (int i = 0; i < runs.size(); i++) {
            addRun(runs.get(i).start, runs.get(i).font);
        }
    }

    /** The runs as a run table. */
    public TextRuns getFormatRuns() {
        // Each entry is a new TextRun, so changing the returned table leaves this text's runs
        // alone.
        TextRun[] table = new TextRun[runCount];
        for (int i = 0; i < runCount; i++) {
            table[i] = new TextRun();
            table[i].start = starts[i];
            table[i].font = fonts[i];
        }
        return new TextRuns(table);
    }

    public int getRunCount() {
        return runCount;
    }

    public int getRunStart(int i) {
        return starts[i];
    }

    /** The font run <code>i</code> names itself, or null when it takes the base font. */
    public FontFormat getOwnRunFont(int i) {
        return fonts[i];
    }

    public FontFormat getRunFont(int i) {
        return fonts[i] != null ? fonts[i] : baseFont;
    }

    /** The font of character <code>index</code>. */
    public FontFormat getFontAt(int index) {
        FontFormat f = baseFont;
        // Stops at the first run that starts past index, so the last run at or before index wins.
        // With starts {0,5}, index 4 takes run 0 and index 5 takes run 1.
        for (int i = 0; i < runCount && starts[i] <= index; i++) {
            f = getRunFont(i);
        }
        return f;
    }

    /**
     * Brings the runs in line with the text: runs that start at or past its end are dropped, and
     * a run with the same font as the run before it is merged into that one.
     */
    public void refresh() {
        // n is the write position: kept runs are packed to the front in place, which works because
        // n never passes i.
        int n = 0;
        for (int i = 0; i < runCount; i++) {
            // The runs are sorted, so once one starts at or past length, all later ones do too.
            if (starts[i] >= length) {
                break;
            }
            FontFormat f = getRunFont(i);
            // Each run is compared with the last kept run, or with the base font for the first.
            // With base F, the runs (0,F),(3,G),(6,G) shrink to (3,G) alone.
            FontFormat prev = n > 0 ? getRunFont(n - 1) : baseFont;
            if (prev == f || (prev != null && f != null && prev.compare(f) == 0)) {
                continue;
            }
            starts[n] = starts[i];
            fonts[n] = fonts[i];
            n++;
        }
        // The dropped slots are nulled so the table stops holding their fonts.
        for (int i = n; i < runCount; i++) {
            fonts[i] = null;
        }
        runCount = n;
    }

    /** Takes the characters and runs of <code>other</code>; the base font stays. */
    public void copyFrom(RichText other) {
        set(other);
        starts = java.util.Arrays.copyOf(other.starts, other.starts.length);
        fonts = java.util.Arrays.copyOf(other.fonts, other.fonts.length);
        runCount = other.runCount;
    }

    /** 0 when both have the same characters and runs whose fonts compare equal, 1 otherwise. */
    public int compareWith(RichText other) {
        // The characters are checked first, then the runs pairwise. Fonts are compared after
        // base-font substitution, so a null run font can equal an explicit font.
        if (!sameChars(other) || runCount != other.runCount) {
            return 1;
        }
        for (int i = 0; i < runCount; i++) {
            if (starts[i] != other.starts[i]) {
                return 1;
            }
            FontFormat a = getRunFont(i);
            FontFormat b = other.getRunFont(i);
            if (a != b && (a == null || b == null || a.compare(b) != 0)) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new RichText(baseFont);
    }

    @Override
    public void copy(Const src, CopyContext ctx) {
        super.copy(src, ctx);
        // Only a RichText source brings runs; from any other source the characters are copied and
        // the existing runs stay.
        if (src instanceof RichText) {
            RichText r = (RichText) src;
            starts = java.util.Arrays.copyOf(r.starts, r.starts.length);
            fonts = java.util.Arrays.copyOf(r.fonts, r.fonts.length);
            runCount = r.runCount;
        }
    }
}

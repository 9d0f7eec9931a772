/*
 * Holds a cell's displayed text as an array of runs plus a count of the runs in use. clear only
 * resets the count, so add reuses the Run objects made earlier, and find and toString read only
 * the first count runs.
 */
package com.selnotia.util;

/**
 * The text of a cell as shown, in runs: pieces of text laid out one after the other, a line
 * break inside a run starting a new line.
 */
public class TextRuns
{
    /** One piece of the text. */
    public static final class Run
    {
        public String text = "";
    }

    public Run[] runs = new Run[2];
    public int count;

    public void clear()
    {
        count = 0;
    }

    public void add(String text)
    {
        // Doubles the array when it is full, so it grows from 2 to 4 to 8 runs.
        if (count == runs.length)
            runs = java.util.Arrays.copyOf(runs, count * 2);
        if (runs[count] == null)
            runs[count] = new Run();
        runs[count++].text = text;
    }

    /** The first run, from run <code>from</code> on, that holds a line break; -1 when none does. */
    public int find(int from)
    {
        // A negative start is read as 0.
        for (int i = Math.max(0, from); i < count; i++)
            if (runs[i].text.indexOf('\n') >= 0)
                return i;
        return -1;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++)
            b.append(runs[i].text);
        return b.toString();
    }
}

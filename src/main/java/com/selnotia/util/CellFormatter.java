/*
 * Turns a cell's value into display lines. The number format writes into a CharBuffer first, and
 * when it writes nothing the cell's own kind picks a general text. The result is then split at
 * line breaks into runs. The runs are cleared on every call, so they never keep text from an
 * earlier cell.
 */
package com.selnotia.util;

/**
 * Shows the value of a cell as text through a number format; a cell without a format, or a number
 * its format gives no text for, is shown in the general way.
 */
public class CellFormatter
{
    private final NumFormat format;

    public CellFormatter(NumFormat format)
    {
        this.format = format;
    }

    public NumFormat getFormat()
    {
        return format;
    }

    /**
     * Puts the text of <code>cell</code> into <code>runs</code>, one run per line.
     *
     * @return false for an empty cell, which shows no text
     */
    public boolean format(Workbook book, ComplexCell cell, TextRuns runs)
    {
        runs.clear();
        // runs is cleared before this test, so an empty or null cell leaves it empty.
        if (cell == null || cell.isEmpty())
            return false;
        CharBuffer out = new CharBuffer();
        if (format != null)
            format.format(book, cell, out);
        String text = out.toString();
        // An empty result from the format, or the lack of a format, both fall back to the general
        // text.
        if (text.isEmpty())
            text = general(cell);
        // The limit -1 keeps trailing empty lines, so "a\n" yields the two runs "a" and "".
        for (String line : text.split("\n", -1))
            runs.add(line);
        return true;
    }

    private static String general(ComplexCell cell)
    {
        if (cell.isText())
            return cell.text != null ? cell.text.toString() : "";
        if (cell.isBoolean())
            return cell.getBoolean() ? "TRUE" : "FALSE";
        if (cell.isError())
            return cell.toString();
        double v = cell.getNumber();
        // Whole numbers below 1e15 in size print without a decimal point, so 3.0 shows as "3".
        if (v == Math.rint(v) && Math.abs(v) < 1e15)
            return Long.toString((long) v);
        String s = Double.toString(v);
        // A long double text is redone with ten significant digits, and the trailing zeros and a
        // bare point are then stripped. For example 0.1+0.2 gives "0.30000000000000004", then
        // "0.3000000000", then "0.3".
        return s.length() > 11 ? String.format(java.util.Locale.ROOT, "%.10G", v).replaceAll("\\.?0+(E|$)", "$1") : s;
    }
}

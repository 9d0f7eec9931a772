/*
 * Holds a cached name value as a row-major list of Double, String, Boolean and ErrorCode objects
 * with its row and column counts, plus that value written out as text. parse fills the list from a
 * ComplexParser and then calls format with default FormulaOptions to build text; format writes the
 * list back in any options' conventions. Copies come from createInstance and copyFrom, and compare
 * orders records by shape, then text, then value equality.
 */
package com.selnotia.util;

import java.util.ArrayList;

/**
 * The cached values of an external name: a constant or an array constant of numbers, strings,
 * booleans and error codes, kept in the book's cache table. The text is held in the default
 * (English) conventions; format writes it in those of any formula options.
 */
public class CacheRecord extends IndexedObject {
    /**
     * Checked in this order with exact, case-sensitive characters, so a text such as #n/a matches
     * none of them.
     */
    private static final String[] ERRORS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };

    /** The values in the default conventions: ',' between columns, ';' between rows, '.' decimals. */
    public CharBuffer text;
    /**
     * Row-major: in a 2 by 3 array, row 1 column 2 is element 1*3+2 = 5.
     */
    private final ArrayList<Object> values = new ArrayList<Object>();
    private int rows, cols;

    public CacheRecord() {
    }

    protected CacheRecord(CacheRecord that, CopyContext copyinfo) {
        super(that, copyinfo);
    }

    public int getRowCount() {
        return rows;
    }

    public int getColCount() {
        return cols;
    }

    /** The value at row, col: a Double, String, Boolean or an ErrorCode. */
    public Object getValue(int row, int col) {
        return values.get(row * cols + col);
    }

    /** An error value of a cache. */
    public static final class ErrorCode {
        public final String text;

        ErrorCode(String text) {
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            // Error codes are equal by text alone, so values.equals in compare treats two #N/A
            // entries as the same.
            return o instanceof ErrorCode && ((ErrorCode) o).text.equals(text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }
    }

    /**
     * Reads the values from the parser's read position to its end, written in the conventions of
     * opt: a single constant or {a,b;c,d} with opt's column and row separators. On success text
     * holds the values in the default conventions, and normalized, when given, receives them too.
     *
     * @return false when the text is not a constant or an array of equal rows; the record is then
     *         left empty
     */
    public boolean parse(Workbook ctx, ComplexParser parser, CharBuffer normalized, FormulaOptions opt) {
        if (opt == null)
            opt = new FormulaOptions();
        // State is cleared before parsing, so a failed parse leaves no values, no text and a 0 by
        // 0 shape.
        values.clear();
        rows = cols = 0;
        text = null;
        skipSpaces(parser);
        if (parser.peek() == '=')
            parser.advance();
        skipSpaces(parser);
        boolean ok;
        if (parser.peek() == '{') {
            parser.advance();
            ok = parseArray(parser, opt);
        } else {
            Object v = parseConstant(parser, opt);
            ok = v != null;
            if (ok) {
                values.add(v);
                rows = cols = 1;
            }
        }
        skipSpaces(parser);
        // Anything but spaces after the value fails the parse: for '1 2' the 1 is read and the 2
        // is still unread.
        if (!ok || !parser.atEnd()) {
            values.clear();
            rows = cols = 0;
            return false;
        }
        text = new CharBuffer();
        // Formatting with fresh FormulaOptions rather than opt keeps text in the default
        // conventions whatever the input used; a one-element array such as {5} comes out as 5,
        // without braces.
        format(ctx, new FormulaOptions(), text);
        if (normalized != null)
            normalized.set(text);
        return true;
    }

    private boolean parseArray(ComplexParser parser, FormulaOptions opt) {
        char colSep = opt.colSeparator.symbol, rowSep = opt.rowSeparator.symbol;
        int rowCols = 0;
        while (true) {
            skipSpaces(parser);
            Object v = parseConstant(parser, opt);
            // An empty array {} or an empty element such as {1,,2} fails here, because no constant
            // is read.
            if (v == null)
                return false;
            values.add(v);
            rowCols++;
            skipSpaces(parser);
            // The character after each value must be a column separator, a row separator or the
            // closing brace; anything else fails.
            char c = parser.read();
            if (c == '}' || c == rowSep) {
                // The first row fixes cols and every later row must match: {1,2;3} fails on its
                // second row, while {1,2;3,4} gives 2 by 2.
                if (rows == 0)
                    cols = rowCols;
                else if (rowCols != cols)
                    return false;
                rows++;
                rowCols = 0;
                if (c == '}')
                    return true;
            } else if (c != colSep)
                return false;
        }
    }

    private static Object parseConstant(ComplexParser parser, FormulaOptions opt) {
        short c = parser.peek();
        if (c == '"') {
            parser.advance();
            StringBuilder sb = new StringBuilder();
            while (!parser.atEnd()) {
                char ch = parser.read();
                if (ch == '"') {
                    // A doubled quote stands for one quote and the string goes on, so "a""b" reads
                    // as a"b; a string with no closing quote gives null.
                    if (parser.peek() != '"')
                        return sb.toString();
                    parser.advance();
                }
                sb.append(ch);
            }
            return null;
        }
        if (c == '#') {
            for (String e : ERRORS) {
                if (matchesWord(parser, e)) {
                    parser.skipChars(e.length());
                    return new ErrorCode(e);
                }
            }
            return null;
        }
        // Words are compared exactly, so true in lower case is not a boolean; matchesWord does not
        // look past the word, and any trailing letters are left for the checks that follow.
        if (matchesWord(parser, "TRUE")) {
            parser.skipChars(4);
            return Boolean.TRUE;
        }
        if (matchesWord(parser, "FALSE")) {
            parser.skipChars(5);
            return Boolean.FALSE;
        }
        // Numbers are read with opt.style, the same setting appendValue uses for the decimal
        // symbol.
        if (parser.parseNumber(opt.style))
            return Double.valueOf(parser.number);
        return null;
    }

    private static boolean matchesWord(ComplexParser parser, String word) {
        if (parser.remaining() < word.length())
            return false;
        for (int i = 0; i < word.length(); i++)
            if (parser.peekAt(i) != word.charAt(i))
                return false;
        return true;
    }

    private static void skipSpaces(ComplexParser parser) {
        while (parser.peek() == ' ')
            parser.advance();
    }

    /** Writes the values in the conventions of opt; an empty record writes nothing. */
    public void format(Workbook ctx, FormulaOptions opt, CharBuffer out) {
        if (opt == null)
            opt = new FormulaOptions();
        if (rows == 0)
            return;
        // Braces are written only for more than one value, so a single constant and a 1 by 1 array
        // look the same.
        boolean array = rows > 1 || cols > 1;
        if (array)
            out.append('{');
        for (int r = 0; r < rows; r++) {
            if (r > 0)
                out.append(opt.rowSeparator.symbol);
            for (int col = 0; col < cols; col++) {
                if (col > 0)
                    out.append(opt.colSeparator.symbol);
                appendValue(getValue(r, col), opt, out);
            }
        }
        if (array)
            out.append('}');
    }

    private static void appendValue(Object v, FormulaOptions opt, CharBuffer out) {
        if (v instanceof String) {
            out.append('"');
            String s = (String) v;
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                // Quotes inside a string are doubled, the inverse of parseConstant.
                if (ch == '"')
                    out.append('"');
                out.append(ch);
            }
            out.append('"');
        } else if (v instanceof Boolean)
            out.append(((Boolean) v).booleanValue() ? "TRUE" : "FALSE");
        else if (v instanceof ErrorCode)
            out.append(((ErrorCode) v).text);
        else {
            double d = ((Double) v).doubleValue();
            // Whole values below 1e15 in size print without a fraction, so 3.0 prints as 3; others
            // use Double.toString, so 2.5 under a comma style prints as 2,5.
            String s = d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
            out.append(s.replace('.', opt.style.symbol));
        }
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo) {
        return new CacheRecord(this, copyinfo);
    }

    @Override
    protected void copyFrom(Const rhs, CopyContext copyinfo) {
        CacheRecord that = (CacheRecord) rhs;
        values.clear();
        values.addAll(that.values);
        rows = that.rows;
        cols = that.cols;
        text = that.text == null ? null : new CharBuffer(that.text);
    }

    /** Records are the same when their values are; a record kept as raw text compares by its text. */
    @Override
    public int compare(Const other) {
        CacheRecord that = (CacheRecord) other;
        if (rows != that.rows || cols != that.cols)
            return rows * 256 + cols - (that.rows * 256 + that.cols);
        if (rows == 0) {
            String a = text == null ? "" : text.toString(), b = that.text == null ? "" : that.text.toString();
            return a.compareTo(b);
        }
        // Records of the same shape with different values always give 1, never a negative number.
        return values.equals(that.values) ? 0 : 1;
    }
}

/*
 * Holds one number format as up to four parsed sections and picks one of them for each cell value.
 * parse splits a code at the section separator into IndexedPattern sections, fills in the
 * conditions the code leaves implied, and can echo the code back normalized. write and appendCode
 * rebuild the text from the sections alone, so the text that was parsed is not kept. format asks
 * sectionFor for the section that fits a cell and lets that section render it. The kind queries
 * read only the first section, and an empty section array is the state both before any parse and
 * after a failed one.
 */
package com.selnotia.util;

/**
 * A number format of a book: its id in the book's format table, whether it is built in, and its
 * format code parsed into up to four sections (positive, negative, zero and text), each an
 * IndexedPattern. A cell value is shown through the first section whose condition it meets.
 */
public class NumFormat extends IndexedObject {
    /** Kind of a format that holds no parsed code. */
    public static final int KIND_NONE = 9;

    /**
     * Section states as getKind reports them; 9 lies outside them, so KIND_NONE cannot be taken
     * for a parsed kind.
     */
    private static final int KIND_DATE = 3, KIND_DATE_TIME = 4, KIND_TEXT = 8;
    /** Comparison operators of IndexedPattern: greater or equal, less, equal, greater, none. */
    private static final short OP_GE = 1, OP_LT = 3, OP_EQ = 4, OP_GT = 5, OP_NONE = 7;

    /** The id of the format in the book's format table. */
    public int code;
    /** Built-in formats past the fixed range are not written to a file. */
    public boolean builtIn;
    /** The code was given in the book's own locale rather than in the file's. */
    public boolean localized;

    /**
     * Empty until parse succeeds, and reset to empty when a parse fails; every query checks the
     * length before indexing.
     */
    private IndexedPattern[] sections = new IndexedPattern[0];

    /** A format with id 0 that is not built in, to be given its code by parse. */
    public NumFormat() {
        this(0, false);
    }

    public NumFormat(int code, boolean builtIn) {
        this.code = code;
        this.builtIn = builtIn;
    }

    /**
     * Sets nothing of its own: code, builtIn, localized and sections keep their defaults here, and
     * copyFrom is what takes them over from another format.
     */
    protected NumFormat(NumFormat that, CopyContext copyinfo) {
        super(that, copyinfo);
    }

    /**
     * Parses a format code. Sections are separated by ';'; a section without a condition of its
     * own gets the usual one: with two sections the first takes values of at least zero and the
     * second negative values, with three the first takes positive values and the third zero.
     *
     * @param book the book whose tokens and number symbols the code is written with
     * @param text the format code
     * @param normalized when not null, receives the code as written back from the parsed sections
     * @param table the locale symbols of the code
     * @return false when the code is not a valid format; the format is then left empty
     */
    public boolean parse(Workbook book, CharBuffer text, CharBuffer normalized, FormatTable table) {
        // The parser comes from the book and goes back through recycleText in the finally block,
        // so it is returned even when a section parse throws.
        ComplexParser parser = book.newTextFromBuffer(text);
        FormatTokens tokens = FormatTokens.of(book, table);
        IndexedPattern[] parsed = new IndexedPattern[4];
        int count = 0;
        boolean valid;
        try {
            // At most four sections are read. After the fourth the loop stops without taking
            // another separator, so a code such as "0;0;0;@;0" leaves text behind and fails the
            // end check below.
            do {
                IndexedPattern section = new IndexedPattern();
                valid = section.parse(book, parser, table);
                if (!valid)
                    break;
                parsed[count++] = section;
            } while (count < parsed.length && parser.accept(tokens.sectionSeparator));
            // Any text the sections did not consume makes the whole code invalid, not just its
            // last section.
            valid = valid && parser.atEnd();
        } finally {
            book.recycleText(parser);
        }
        if (!valid) {
            sections = new IndexedPattern[0];
            return false;
        }
        // Trims the four-slot scratch array to the sections actually read, so sections.length is
        // the real section count everywhere else.
        sections = java.util.Arrays.copyOf(parsed, count);
        // Must run before the normalized text is written, so that the implied conditions appear in
        // it.
        addImpliedConditions();
        if (normalized != null) {
            normalized.clear();
            for (int i = 0; i < sections.length; i++) {
                if (i > 0)
                    normalized.appendToken(tokens.sectionSeparator);
                sections[i].write(book, normalized, table);
            }
        }
        return true;
    }

    /** Writes the format code back from the parsed sections, in the symbols of <code>table</code>. */
    public void write(Workbook book, CharBuffer out, FormatTable table) {
        FormatTokens tokens = FormatTokens.of(book, table);
        for (int i = 0; i < sections.length; i++) {
            if (i > 0)
                out.appendToken(tokens.sectionSeparator);
            sections[i].write(book, out, table);
        }
    }

    /** Puts the format code, in the symbols of <code>table</code>, in <code>out</code> in place of what it held. */
    public void appendCode(Workbook book, FormatTable table, CharBuffer out) {
        out.clear();
        write(book, out, table);
    }

    /**
     * Counts the numeric sections before the first text section and fills in defaults only when
     * the first two of them have no condition of their own. For "0;(0)" the result is [>=0] and
     * [<0], both with threshold 0. For "0;-0;\"zero\"" it is [>0], [<0] and [=0]. A one-section
     * code, or one such as "[>100]0;0", is left as written.
     */
    private void addImpliedConditions() {
        int numeric = 0;
        while (numeric < sections.length && sections[numeric].state != KIND_TEXT)
            numeric++;
        if (numeric < 2 || sections[0].compareOp != OP_NONE || sections[1].compareOp != OP_NONE)
            return;
        sections[0].compareOp = numeric == 2 ? OP_GE : OP_GT;
        sections[1].compareOp = OP_LT;
        sections[0].threshold = sections[1].threshold = 0;
        // The third section gets equal-to-zero only when it too has no condition, so an explicit
        // one there is kept.
        if (numeric > 2 && sections[2].compareOp == OP_NONE) {
            sections[2].compareOp = OP_EQ;
            sections[2].threshold = 0;
        }
    }

    /**
     * The kind of the first section: 0 general, 3 and 4 date and time, 6 fraction, 7 scientific,
     * 8 text, 1, 2 and 5 other numbers; KIND_NONE when no code has been parsed.
     */
    public int getKind() {
        return sections.length == 0 ? KIND_NONE : sections[0].state;
    }

    public boolean isDate() {
        int kind = getKind();
        return kind == KIND_DATE || kind == KIND_DATE_TIME;
    }

    /** Whether a date format shows the time of day. */
    public boolean hasTime() {
        return isDate() && (!sections[0].hasA || sections[0].hasB);
    }

    /** Whether negative numbers are shown in a colour: the second section names one. */
    public boolean hasNegativeColor() {
        return sections.length > 1 && sections[1].hasIndex;
    }

    /** Whether positive numbers are shown in parentheses: the first section holds a literal "(". */
    public boolean hasParentheses() {
        return sections.length > 0 && sections[0].indexOf(0, '(') >= 0;
    }

    /**
     * Built-in formats are the defaults of every book; IndexedCollection numbers only the others
     * past the fixed range.
     */
    public boolean isDefault() {
        return builtIn;
    }

    /**
     * Shows the cell's value through the section it falls in: text through the text section, a
     * number through the first numeric section whose condition it meets, or the last numeric
     * section when it meets none. A CellText also receives the colour the section asks for.
     *
     * @return false when the value cannot be shown, as with a date out of range
     */
    public boolean format(Workbook book, ComplexCell cell, CharBuffer out) {
        // The section is null for a text cell when there is no text section, and the text is then
        // shown as is. It is also null for a number when no numeric section exists, as with the
        // code "@" alone or no parsed code, which leaves out empty.
        IndexedPattern section = sectionFor(cell);
        if (section == null) {
            out.clear();
            if (cell.isText() && cell.text != null)
                out.appendBuffer(cell.text);
            return true;
        }
        // render needs a CellText; any other buffer gets the text copied from a temporary one
        // after rendering.
        if (out instanceof CellText)
            return section.render(book, cell, book.settings, (CellText) out);
        CellText text = new CellText();
        boolean shown = section.render(book, cell, book.settings, text);
        out.set(text);
        return shown;
    }

    /**
     * Text cells look only at the text section, and numbers skip it. Sections are tried in order,
     * so with "[>10]0.0;[>100]0" the value 500 takes the first. With "[>100]0;[>10]0.0" the value
     * 5 meets neither condition and falls to the second, the last numeric section seen.
     */
    private IndexedPattern sectionFor(ComplexCell cell) {
        IndexedPattern last = null;
        for (IndexedPattern section : sections) {
            if (section.state == KIND_TEXT) {
                if (cell.isText())
                    return section;
                continue;
            }
            if (cell.isText())
                continue;
            if (section.matches(cell))
                return section;
            last = section;
        }
        return cell.isText() ? null : last;
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo) {
        return new NumFormat(this, copyinfo);
    }

    @Override
    protected void copyFrom(Const rhs, CopyContext copyinfo) {
        // Copies the sections one by one into new IndexedPattern objects, so later changes to
        // either format's conditions do not reach the other.
        NumFormat that = (NumFormat) rhs;
        code = that.code;
        builtIn = that.builtIn;
        localized = that.localized;
        sections = new IndexedPattern[that.sections.length];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new IndexedPattern();
            sections[i].copyFrom(that.sections[i]);
        }
    }

    /**
     * Formats are the same when their parsed sections are; formats without a parsed code are the
     * same when their ids and built-in states are.
     */
    @Override
    public int compare(Const other) {
        // Section counts are compared first, so a format with fewer sections orders before one
        // with more. Unparsed formats compare by id, so ids 5 and 7 give -2, and then by builtIn.
        // Parsed formats compare section by section, and any differing section gives 1.
        NumFormat that = (NumFormat) other;
        if (sections.length != that.sections.length)
            return sections.length - that.sections.length;
        if (sections.length == 0)
            return code != that.code ? code - that.code : (builtIn == that.builtIn ? 0 : 1);
        for (int i = 0; i < sections.length; i++)
            if (!sections[i].isEqualTo(that.sections[i]))
                return 1;
        return 0;
    }
}

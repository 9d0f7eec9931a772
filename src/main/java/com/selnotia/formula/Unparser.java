/*
 * Rebuilds formula text from the linked list of parse nodes in formula. reset binds the workbook,
 * sheet, formula and anchor cell. format then walks formula.head, lets each node unparse into a
 * stack of CharBuffers indexed by top, and joins whatever the stack holds. The address helpers
 * read the anchor row and col and refMode as shared state, so reset must come before format.
 * Separators are read from FormulaOptions at the start of every format call.
 */
package com.selnotia.formula;

import com.selnotia.ss.ResultSink;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormulaOptions;

/**
 * Turns the tokens of a formula back into text. Each token takes the texts of its operands
 * from a stack of buffers and leaves its own text there, so after the last token the stack
 * holds the formula.
 */
public class Unparser {
    public final FormulaEngine engine;
    /** The engine's thread context, which formats numbers. */
    public final com.selnotia.util.Workbook context;
    /**
     * prepareNext doubles this array when it runs out, so after growth it is no longer the array
     * passed to the constructor.
     */
    public CharBuffer[] buffers;
    /**
     * Index of the topmost text; -1 means the stack is empty.
     */
    public int top = -1;
    public FormulaOptions options;
    public FormulaOptions settings;
    /** 0x40000 writes numbers exactly, bypassing the number format. */
    public int flags;
    /** 0 writes A1 references, 1 R1C1 references. */
    public int refMode;
    public char argSeparator = ',';
    public char colSeparator = ',';
    public char rowSeparator = ';';
    public char unionSeparator = ',';
    public boolean compact;
    public Unparser nextFree;

    Workbook book;
    WorksheetImpl sheet;
    CellReference formula;
    int row, col;
    ResultSink sink;

    /**
     * buffers is the stack of texts; it may be shared with the engine's other unparsers, since
     * a formula is written in one go.
     */
    public Unparser(FormulaEngine engine, CharBuffer[] buffers) {
        this.engine = engine;
        this.context = engine != null ? engine.threadContext : null;
        this.buffers = buffers;
        // Null slots are filled up front so prepareNext can clear any slot without a null check.
        for (int i = 0; i < buffers.length; i++)
            if (buffers[i] == null)
                buffers[i] = new CharBuffer(32);
    }

    /**
     * Prepares for writing a formula of the cell at row, col of the sheet; relative references
     * are written relative to that cell.
     */
    public void reset(Workbook book, WorksheetImpl sheet, CellReference formula, int row, int col) {
        this.book = book;
        this.sheet = sheet;
        this.formula = formula;
        this.row = row;
        this.col = col;
        // refMode, flags and the separators are not reset here; format sets flags and the
        // separators, and refMode keeps its last value.
        this.sink = null;
        this.top = -1;
        this.compact = false;
    }

    public void setSink(ResultSink sink) {
        this.sink = sink;
    }

    /** Pushes an empty buffer and returns it. */
    public CharBuffer push() {
        // The slot is cleared before top moves onto it, so the caller always gets an empty buffer.
        prepareNext();
        return buffers[++top];
    }

    /**
     * Makes sure the buffer above the top exists and is empty, since tokens may take it
     * directly.
     */
    void prepareNext() {
        if (top + 1 >= buffers.length) {
            // Doubling with fresh buffers in the new half: 8 slots with top at 7 become 16, and
            // slots 8 to 15 are new.
            CharBuffer[] grown = new CharBuffer[buffers.length * 2];
            System.arraycopy(buffers, 0, grown, 0, buffers.length);
            for (int i = buffers.length; i < grown.length; i++)
                grown[i] = new CharBuffer(32);
            buffers = grown;
        }
        // Slots are reused across formulas, so without this a node would append to an earlier
        // formula's text.
        buffers[top + 1].clear();
    }

    /** Appends a constant value as it is written in a formula (a text without its quotes). */
    public void appendValue(CharBuffer out, com.selnotia.util.ComplexCell value) {
        switch (value.type) {
        case com.selnotia.util.ComplexCell.NUMBER:
            out.append(Evaluator.formatNumber(value.value));
            break;
        case com.selnotia.util.ComplexCell.TEXT:
            // Only embedded quotes are doubled (a"b becomes a""b); the caller writes the
            // surrounding quotes.
            out.append(String.valueOf(value.text).replace("\"", "\"\""));
            break;
        case com.selnotia.util.ComplexCell.BOOLEAN:
            out.append(value.value != 0 ? "TRUE" : "FALSE");
            break;
        case com.selnotia.util.ComplexCell.ERROR:
            out.append(Evaluator.errorText(value.getErrorCode()));
            break;
        // Any other type, such as a blank, appends nothing.
        default:
            break;
        }
    }

    /**
     * Writes the formula. Tokens up to, but not including, the one with id stopAt are written;
     * -1 writes all of them. mode is passed through as the flags of the number output.
     */
    public CharBuffer format(int stopAt, FormulaOptions options, int mode) {
        // A null options is replaced by defaults, and settings points to the same object.
        this.options = options != null ? options : new FormulaOptions();
        this.settings = this.options;
        this.flags = mode;
        argSeparator = this.options.argSeparator.symbol;
        colSeparator = this.options.colSeparator.symbol;
        rowSeparator = this.options.rowSeparator.symbol;
        // If unionChars is empty, the argument separator stands in as the union separator.
        unionSeparator = this.options.unionChars.length > 0 ? this.options.unionChars[0] : argSeparator;
        top = -1;
        for (ParseNode node = formula.head; node != null; node = node.next) {
            // stopAt is compared with each node's location, not with its position in the list.
            if (stopAt >= 0 && node.location == stopAt)
                break;
            // Runs before every node because a node may write into buffers[top + 1] directly.
            prepareNext();
            node.unparse(this);
            // After the node, ParseState's operator 21 is applied once for each count, so
            // parenCount 2 applies it twice.
            for (int i = node.parenCount; i > 0; i--)
                ParseState.unparseOperator((short) 21, this);
        }
        CharBuffer text = new CharBuffer(top >= 0 ? buffers[0].length : 0);
        // Tokens that leave more than one text (an unfinished formula) are written in order.
        for (int i = 0; i <= top; i++)
            text.appendBuffer(buffers[i]);
        // Leaves the stack empty for the next call.
        top = -1;
        return text;
    }

    /** Row of a reference part: relative parts hold an offset from the formula's cell. */
    int actualRow(int row, boolean relative) {
        // The mask keeps 20 bits, so a stored offset wraps. With anchor row 5 and stored 0xffffe
        // (offset -2), (0xffffe + 5) & 0xfffff gives row 3.
        return relative ? (row + this.row) & 0xfffff : row;
    }

    int actualCol(int col, boolean relative) {
        // Same wrap as actualRow, in 14 bits.
        return relative ? (col + this.col) & 0x3fff : col;
    }

    /** Appends the column letters of a 0-based column: 0 is A, 26 is AA. */
    static void appendColumn(CharBuffer out, int col) {
        char[] letters = new char[4];
        int n = 0;
        // The column is shifted to 1-based so each digit maps to 1..26. For col 27, c is 28: the
        // first rem is 1 (B) and c becomes 1, then rem is 0 (A). The letters are reversed into
        // "AB".
        int c = col + 1;
        while (c > 0) {
            int rem = (c - 1) % 26;
            letters[n++] = (char) ('A' + rem);
            c = (c - 1) / 26;
        }
        while (n > 0)
            out.append(letters[--n]);
    }

    /**
     * Appends one cell address. In A1 mode absolute parts get a '$'; in R1C1 mode relative
     * parts are written as offsets in brackets.
     */
    void appendCell(CharBuffer out, int row, int col, boolean rowRel, boolean colRel) {
        if (refMode == 1) {
            out.append('R');
            appendR1C1Part(out, row, rowRel, 0xfffff);
            out.append('C');
            appendR1C1Part(out, col, colRel, 0x3fff);
            return;
        }
        // A '$' marks absolute parts. Absolute col 2 with relative stored row 4 at anchor row 0
        // writes "$C5".
        if (!colRel)
            out.append('$');
        appendColumn(out, actualCol(col, colRel));
        if (!rowRel)
            out.append('$');
        // Rows are stored 0-based, so 1 is added for display.
        out.appendNumber(actualRow(row, rowRel) + 1);
    }

    /** mask covers the bits a relative part is kept in; the top one is the sign of the offset. */
    private void appendR1C1Part(CharBuffer out, int value, boolean relative, int mask) {
        if (!relative) {
            // Absolute R1C1 parts are written 1-based: stored row 2 gives "R3".
            out.appendNumber(value + 1);
            return;
        }
        int offset = value & mask;
        // Values above half the mask are negative. With mask 0xfffff, 0xffffe minus 0x100000 gives
        // -2, written "R[-2]". An offset of 0 writes only the letter.
        if (offset > (mask >> 1))
            offset -= mask + 1;
        if (offset != 0) {
            out.append('[');
            out.appendNumber(offset);
            out.append(']');
        }
    }

    /**
     * Appends the sheet part of a 3-D reference with its '!': the book in brackets for another
     * book, one sheet name or a range of sheets, quoted when a name holds other characters than
     * letters, digits, '_' and '.'.
     */
    void appendSheets(CharBuffer out, RefInfo info) {
        if (info == null)
            return;
        StringBuilder text = new StringBuilder();
        // The book is bracketed only when the reference's book differs from the current one and
        // has a name.
        if (info.getBook() != book && info.getBookName() != null)
            text.append('[').append(info.getBookName()).append(']');
        String first = info.getSheetName(info.firstSheet);
        String last = info.lastSheet != info.firstSheet ? info.getSheetName(info.lastSheet) : null;
        // With no first sheet, "#REF" is written followed by the '!' below.
        if (first == null) {
            out.append("#REF");
        } else {
            text.append(first);
            if (last != null)
                text.append(':').append(last);
            String s = text.toString();
            // Quoting wraps the whole text, including any book brackets and sheet range, and
            // doubles embedded apostrophes.
            if (needsQuotes(s)) {
                out.append('\'');
                out.append(s.replace("'", "''"));
                out.append('\'');
            } else
                out.append(s);
        }
        out.append('!');
    }

    static boolean needsQuotes(String name) {
        if (name.isEmpty() || Character.isDigit(name.charAt(0)))
            return true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // '[', ']' and ':' are also accepted, so book brackets or a sheet range alone do not
            // force quotes.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '[' && c != ']' && c != ':')
                return true;
        }
        return false;
    }
}

/*
 * Is the formula engine's base as a value that books share and that a copy context maps rather
 * than duplicates. The Mutable and Const entry points delegate to the subclass hooks createMutable
 * and copyFrom, and share records that a dependent value's copy is this engine. On top of the
 * abstract parseFormula, evaluate and formatValue it builds higher-level services. These are
 * reading reference text into cells and blocks, turning a value grid into an array-constant
 * formula through a borrowed emitter, and compiling pivot-cache formulas and sources.
 */
package com.selnotia.formula;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.SharedConst;

/**
 * Base of the formula engine as a value that books share: a copy of a book keeps using the
 * same engine, so a copy context maps the engine onto itself instead of copying it.
 */
public abstract class EngineBase extends MutableConst implements SharedConst, com.selnotia.ss.FormulaFactory {
    /** Key of the engine's entry in the copy context that last shared it. */
    protected long constKey;
    /**
     * While a book is written in BIFF form: index 0 of the external-book table is kept for the
     * book itself.
     */
    boolean reserveGlobalSheet;

    @Override
    public final Mutable newInstance(CopyContext ctx) {
        return createMutable(ctx);
    }

    @Override
    public final void copy(Const other, CopyContext ctx) {
        // Delegates to copyFrom, the subclass's way of taking over another engine's tables.
        copyFrom(other, ctx);
    }

    /** A new engine for a copy; engines that are only shared refuse. */
    protected abstract Mutable createMutable(CopyContext arena);

    /**
     * Called when sharedConst, a value that refers to the engine, is shared instead of copied in
     * the context: with flag set its copy is this engine.
     */
    protected void share(SharedConst sharedConst, CopyContext arena, boolean flag) {
        if (flag && sharedConst != null && sharedConst != this)
            arena.register(sharedConst, this);
    }

    /** Takes over the tables of source, an engine of the same kind. */
    protected abstract void copyFrom(Const source, CopyContext arena);

    public abstract com.selnotia.ss.CellValue parseFormula(String text, com.selnotia.ss.Workbook book,
            com.selnotia.ss.WorksheetImpl sheet, int row, int col, int mode, short tokens[],
            com.selnotia.util.FormulaOptions options) throws com.selnotia.util.InvalidArgumentException;

    public abstract com.selnotia.ss.EvalResult evaluate(com.selnotia.ss.CellValue formula,
            com.selnotia.ss.WorksheetImpl sheet, int row, int col, boolean flag);

    /**
     * Reads text as a reference for the cell at row, col of the sheet: a cell, a block, a name
     * or a union of them. The result names no cells when the text is no reference. With strict
     * a text that is no formula at all is an error.
     */
    public com.selnotia.ss.ParsedReference parseReference(String text, com.selnotia.ss.WorksheetImpl sheet, int row,
            int col, boolean strict, com.selnotia.util.FormulaOptions options) throws com.selnotia.util.InvalidArgumentException {
        // Returned with no cells whenever the text does not evaluate to a reference.
        com.selnotia.ss.ParsedReference result = new com.selnotia.ss.ParsedReference();
        com.selnotia.ss.CellValue formula;
        try {
            // The text is parsed with mode 0 and no token buffer, at the given cell, so relative
            // references resolve against row and col.
            formula = parseFormula(text, sheet.book, sheet, row, col, 0, null, options);
        } catch (com.selnotia.util.InvalidArgumentException e) {
            if (strict)
                throw e;
            return result;
        }
        if (formula == null)
            return result;
        com.selnotia.ss.EvalResult value = evaluate(formula, sheet, row, col, false);
        // A result that is no Operand cannot be a reference, so nothing is added.
        if (!(value instanceof Operand))
            return result;
        // Follows the reference list built by union and stops at the first link that is not a
        // reference. A one-cell link is added as a cell and any other as a block.
        for (Operand area = (Operand) value; area != null && area.isReference(); area = area.nextArea) {
            if (area.isSingleCell())
                result.addCell(area.sheet, area.row1, area.col1);
            else
                result.addArea(area.sheet, area.row1, area.col1, area.row2, area.col2);
        }
        return result;
    }

    /** An emitter for building one formula; it goes back with releaseBuilder. */
    public abstract OpEmitter acquireBuilder();

    public abstract void releaseBuilder(OpEmitter emitter);

    /**
     * A formula that is the array constant holding values; type is the value type the values
     * were evaluated to.
     */
    public com.selnotia.ss.CellValue buildFromSink(int type, com.selnotia.ss.Workbook book, com.selnotia.util.CellGrid values) {
        // The emitter is borrowed from the engine, and the finally block returns it even when
        // emitting or building throws.
        OpEmitter emitter = acquireBuilder();
        try {
            emitter.begin(false, false);
            emitter.emitArray(values, true, (short) 0x60, 0);
            return emitter.build();
        } finally {
            releaseBuilder(emitter);
        }
    }

    public abstract com.selnotia.ss.CellValue parseFormulaSink(com.selnotia.util.CharBuffer text, com.selnotia.ss.Workbook book,
            com.selnotia.ss.ResultSink sink, short tokens[], com.selnotia.util.FormulaOptions options)
            throws com.selnotia.util.InvalidArgumentException;

    public abstract com.selnotia.util.CharBuffer formatValue(com.selnotia.ss.CellValue formula, com.selnotia.ss.Workbook book,
            com.selnotia.ss.WorksheetImpl sheet, int row, int col, com.selnotia.util.FormulaOptions options);

    /**
     * Compiles text as a formula of book that is evaluated for a pivot cache rather than a cell:
     * its result goes to <code>names</code>.
     */
    public com.selnotia.ss.CellValue parse(com.selnotia.util.CharBuffer text, com.selnotia.ss.Workbook book,
            com.selnotia.ss.NameResolver names, short[] tokens, com.selnotia.util.FormulaOptions options)
            throws com.selnotia.util.InvalidArgumentException {
        // The sink is the names object's setValue, so the compiled formula delivers its result
        // there instead of to a cell.
        return parseFormulaSink(text, book, names::setValue, tokens, options);
    }

    /**
     * The source a pivot cache reads: range ref of the sheet named <code>text</code>, or else the
     * range or name <code>text</code> on the first sheet, at the top left of ref.
     */
    public com.selnotia.ss.DataSource parseSource(com.selnotia.ss.Workbook book, String text, com.selnotia.ss.CellRange ref)
            throws com.selnotia.util.InvalidArgumentException {
        // A sheet is looked up only when ref is given; then text naming a sheet is replaced by the
        // reference text that PivotDefinition builds for that sheet and ref.
        com.selnotia.ss.WorksheetImpl named = ref != null ? book.findSheetByName(text) : null;
        if (named != null)
            text = com.selnotia.ss.pivot.PivotDefinition.reference(named, ref);
        // The formula is always parsed on the first sheet; only the anchor row and column change.
        com.selnotia.ss.WorksheetImpl sheet = book.getSheetAt(0);
        // a reference to the named sheet is read from A1, so that it names the cells it says
        int row = ref != null && named == null ? ref.getFirstRow() : 0;
        int col = ref != null && named == null ? ref.getFirstCol() : 0;
        // Options come from the book's context at index 0, as in bindSource.
        com.selnotia.ss.CellValue value = parseFormula(text, book, sheet, row, col, 0, null, book.getContext().getOptions(0));
        if (value == null)
            throw new com.selnotia.util.InvalidArgumentException("BadSource");
        return new com.selnotia.ss.BookSource(value, text);
    }

    /** The formula of a defined name. */
    public com.selnotia.ss.CellValue resolveRef(com.selnotia.ss.NameRecord ref) throws com.selnotia.util.InvalidArgumentException {
        com.selnotia.ss.CellValue value = ref.getValue();
        // A name without a value is rejected with the same BadSource message as an unusable pivot
        // source.
        if (value == null)
            throw new com.selnotia.util.InvalidArgumentException("BadSource");
        return value;
    }

    /** The source of a range or name of sheet, with the text it is written as; a name keeps its record. */
    public com.selnotia.ss.DataSource bindSource(com.selnotia.ss.WorksheetImpl sheet, com.selnotia.ss.CellValue value,
            boolean absolute, boolean named) throws com.selnotia.util.InvalidArgumentException {
        // The value is formatted at row 0, column 0 of sheet, so relative references are written
        // as seen from A1; the text is null when formatting gives nothing.
        com.selnotia.util.CharBuffer text = formatValue(value, sheet.book, sheet, 0, 0, sheet.book.getContext().getOptions(0));
        return new com.selnotia.ss.BookSource(value, text != null ? text.toString() : null);
    }
}

/*
 * Evaluates the logical, information, lookup and reference worksheet functions. The no-argument
 * constructor creates one instance per function id, each with an opcode taken from the id's
 * position in the list, and `evaluate` switches on that opcode. Each result is written into
 * `args[pos]`, the slot of the first argument, so every input held there must be read before the
 * slot is overwritten. MATCH, VLOOKUP, HLOOKUP and LOOKUP share `find`, INDIRECT parses its text
 * with `parseArea`, and ADDRESS builds column letters with `columnName`. Evaluation reads the
 * calculated cell's position, sheet and workbook from the `Evaluator`.
 */
package com.selnotia.formula;

import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ComplexCell;

/**
 * Logical, information, lookup and reference worksheet functions, dispatched by opcode.
 */
class ExtendedFunction extends FunctionPack {

    /**
     * Largest 0-based row index: OFFSET and the reference parsers reject anything beyond it, while
     * ADDRESS takes 1-based rows up to MAX_ROW + 1.
     */
    private static final int MAX_ROW = 1048575;
    private static final int MAX_COL = 16383;

    ExtendedFunction() {
        // Each id's position in this array becomes its opcode, so eTrue is 0 and eCall is 32;
        // inserting or reordering ids would shift every case in evaluate and information.
        short[] ids = { eTrue, eFalse, eNot, eAnd, eOr, eIf, eChoose, eNA, eIsBlank, eIsErr,
                eIsError, eIsLogical, eIsNonText, eIsNumber, eIsText, eIsNA, eIsRef, eType, eErrorType, eN,
                eRow, eColumn, eRows, eColumns, eIndex, eMatch, eLookup, eVLookup, eHLookup, eOffset,
                eIndirect, eAddress, eCall };
        for (int i = 0; i < ids.length; i++)
            new ExtendedFunction(ids[i], (byte) i).writeFlags = 4128;
        // IFERROR takes opcode 33, the one after eCall's 32, and always takes exactly two
        // arguments.
        new ExtendedFunction("IFERROR", IFERROR, 2, 2, (byte) 33).writeFlags = 4128;
    }

    ExtendedFunction(short funcNum, byte opcode) {
        super(funcNum, opcode);
    }

    ExtendedFunction(String name, short funcNum, int minArgs, int maxArgs, byte opcode) {
        super(name, funcNum, minArgs, maxArgs, opcode);
    }

    @Override
    public void evaluate(Evaluator ev, Operand[] args, int pos, int argCount) {
        // The first argument's slot is also the result, so each case reads its input from res
        // before it writes the answer there.
        Operand res = args[pos];
        switch (opcode) {
            case 0: // TRUE
            case 1: // FALSE
                res.setBoolean(opcode == 0);
                break;
            case 2: { // NOT
                // A negative l means the argument could not be read as a logical value, and
                // nothing more is written here.
                int l = logical(ev, args, pos, 0);
                if (l >= 0)
                    res.setBoolean(l == 0);
                break;
            }
            case 3: // AND
            case 4: // OR
                andOr(ev, args, pos, argCount, opcode == 3);
                break;
            case 5: { // IF
                int l = logical(ev, args, pos, 0);
                if (l < 0)
                    break;
                // Only 1 selects the second argument; 0 falls through to the third argument or
                // FALSE.
                if (l == 1)
                    res.copyOperand(args[pos + 1]);
                else if (argCount > 2)
                    res.copyOperand(args[pos + 2]);
                else
                    res.setBoolean(false);
                // A blank chosen branch becomes 0, so IF(TRUE, A1) with A1 empty gives 0 and not
                // an empty value.
                if (blank(res))
                    res.setNumber(0.0);
                break;
            }
            case 6: { // CHOOSE
                if (!numbers(ev, args, pos, 1))
                    break;
                // The index is floored and argument 0 holds it, so with three choices argCount is
                // 4 and 1 to 3 are valid; CHOOSE(2.9, "a", "b", "c") floors to 2 and gives "b".
                int index = (int) Math.floor(res.value);
                if (index < 1 || index >= argCount)
                    res.setError(ERR_VALUE);
                else
                    res.copyOperand(args[pos + index]);
                break;
            }
            case 7: // NA
                res.setError(ERR_NA);
                break;
            case 16: // ISREF
                res.setBoolean(res.isReference());
                break;
            case 17: // TYPE
                // A grid gives 64 and a multi-cell reference 16 without being resolved; only a
                // single value is resolved and typed.
                if (res.isGrid() || (res.isReference() && (rowCount(res) > 1 || colCount(res) > 1))) {
                    res.setNumber(res.isGrid() ? 64 : 16);
                    break;
                }
                res.resolve(ev);
                res.setNumber(res.isError() ? 16 : res.isText() ? 2 : res.isBoolean() ? 4 : 1);
                break;
            case 20: // ROW
            case 21: // COLUMN
                // With no argument, the calculated cell's 0-based position plus 1 is returned;
                // with one, only the first row or column counts, so ROW(B3:D5) gives 3.
                if (argCount == 0)
                    res.setNumber((opcode == 20 ? ev.row : ev.col) + 1);
                else if (!res.isReference())
                    res.setError(ERR_VALUE);
                else
                    res.setNumber((opcode == 20 ? res.getFirstRow() : res.getFirstCol()) + 1);
                break;
            case 22: // ROWS
            case 23: // COLUMNS
                // An error already in the argument passes through unchanged.
                if (res.isError())
                    break;
                res.setNumber(opcode == 22 ? rowCount(res) : colCount(res));
                break;
            case 24:
                index(ev, args, pos, argCount);
                break;
            case 25:
                match(ev, args, pos, argCount);
                break;
            case 26:
                lookup(ev, args, pos, argCount);
                break;
            case 27: // VLOOKUP
            case 28: // HLOOKUP
                tableLookup(ev, args, pos, argCount, opcode == 27);
                break;
            case 29:
                offset(ev, args, pos, argCount);
                break;
            case 30:
                indirect(ev, args, pos, argCount);
                break;
            case 31:
                address(ev, args, pos, argCount);
                break;
            case 32:
                call(ev, args, pos, argCount);
                break;
            case 33: // IFERROR: the second value in place of an error
                // Resolving first lets an error held in a referenced cell be caught, not just an
                // error written directly.
                res.resolve(ev);
                if (res.isError())
                    res.copyOperand(args[pos + 1]);
                if (blank(res))
                    res.setNumber(0.0);
                break;
            default:
                // Opcodes 8 to 15, 18 and 19 reach here; ISREF and TYPE are handled above because
                // they need the unresolved operand.
                information(ev, res);
                break;
        }
    }

    /**
     * The IS functions, ERROR.TYPE and N on a resolved value.
     */
    private void information(Evaluator ev, Operand res) {
        // A reference is read down to its value before being tested, so ISBLANK(A1) tests the
        // cell's content.
        res.resolve(ev);
        switch (opcode) {
            case 8: // ISBLANK
                res.setBoolean(res.isEmpty());
                break;
            case 9: // ISERR
                res.setBoolean(res.isError() && res.getError() != ERR_NA);
                break;
            case 10: // ISERROR
                res.setBoolean(res.isError());
                break;
            case 11: // ISLOGICAL
                res.setBoolean(res.isBoolean());
                break;
            case 12: // ISNONTEXT
                res.setBoolean(!res.isText());
                break;
            case 13: // ISNUMBER
                res.setBoolean(res.isNumber());
                break;
            case 14: // ISTEXT
                res.setBoolean(res.isText());
                break;
            case 15: // ISNA
                res.setBoolean(res.isError() && res.getError() == ERR_NA);
                break;
            case 18: // ERROR.TYPE
                if (res.isError())
                    res.setNumber(res.getError());
                else
                    res.setError(ERR_NA);
                break;
            case 19: // N
                if (res.isError())
                    break;
                // Booleans keep their numeric value, and text and empty values give 0.
                res.setNumber(res.isNumber() || res.isBoolean() ? res.value : 0.0);
                break;
            default:
                break;
        }
    }

    /**
     * AND and OR over logical values and numbers; text in references and arrays is skipped,
     * text written in the call must read TRUE or FALSE. With no value at all the result is
     * #VALUE!.
     */
    private static void andOr(Evaluator ev, Operand[] args, int pos, int argCount, boolean and) {
        // One-element arrays let the lambda update these values. The accumulator starts at true
        // for AND and false for OR, the value that leaves the first operand unchanged.
        final boolean[] acc = { and };
        final int[] seen = { 0 };
        final short[] error = { 0 };
        // The loop stops at the first recorded error.
        for (int i = 0; i < argCount && error[0] == 0; i++) {
            Operand a = args[pos + i];
            // References and grids are left unresolved so walk can visit each of their cells;
            // other operands are resolved to a single value.
            if (!a.isReference() && !a.isGrid())
                a.resolve(ev);
            walk(ev, a, (v, direct) -> {
                boolean b;
                if (v.isError()) {
                    error[0] = v.getError();
                    return false;
                }
                if (v.isNumber() || v.isBoolean())
                    b = v.value != 0.0;
                else if (v.isText() && direct) {
                    String s = str(v);
                    if (s.equalsIgnoreCase("TRUE"))
                        b = true;
                    else if (s.equalsIgnoreCase("FALSE"))
                        b = false;
                    else {
                        error[0] = ERR_VALUE;
                        return false;
                    }
                } else
                    return true;
                seen[0]++;
                // For example, AND(1, "TRUE", 0) counts three values and ends false.
                acc[0] = and ? acc[0] && b : acc[0] || b;
                return true;
            });
        }
        Operand res = args[pos];
        // An error wins over the result, and a call whose only values were skipped text, such as
        // OR over a range of words, gives #VALUE!.
        if (error[0] != 0)
            res.setError(error[0]);
        else if (seen[0] == 0)
            res.setError(ERR_VALUE);
        else
            res.setBoolean(acc[0]);
    }

    /**
     * INDEX(reference or array, row[, column[, area]]): a row or column of 0 takes the whole
     * column or row. A one-row range takes a lone second argument as the column.
     */
    private static void index(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        if (res.isError())
            return;
        if (!res.isReference() && !res.isGrid())
            res.resolve(ev);
        int rows = rowCount(res);
        int cols = colCount(res);
        // optNumber gives NaN on failure, so each later argument is read only when the one before
        // it succeeded. Row and column default to 0 and area to 1.
        double r = optNumber(ev, args, pos, argCount, 1, 0.0);
        double c = Double.isNaN(r) ? r : optNumber(ev, args, pos, argCount, 2, 0.0);
        double area = Double.isNaN(c) ? c : optNumber(ev, args, pos, argCount, 3, 1.0);
        if (Double.isNaN(area))
            return;
        int row = (int) r;
        int col = (int) c;
        // INDEX(A1:E1, 3) is read as row 1, column 3. A one-column range, a single cell included,
        // takes the lone number as the row, with column 1.
        if (argCount == 2 && rows == 1 && cols > 1) {
            col = row;
            row = 1;
        } else if (argCount == 2 && cols == 1)
            col = 1;
        // Negative positions give #VALUE!; any area other than 1 gives #REF!.
        if (row < 0 || col < 0 || (int) area != 1) {
            res.setError(row < 0 || col < 0 ? ERR_VALUE : ERR_REF);
            return;
        }
        if (row > rows || col > cols) {
            res.setError(ERR_REF);
            return;
        }
        if (res.isReference()) {
            // For example, INDEX(B2:D4, 2, 0) gives first row 1 + 2 - 1 = 2 and the full column
            // span 1 to 3, which is B3:D3.
            int r1 = row == 0 ? res.getFirstRow() : res.getFirstRow() + row - 1;
            int r2 = row == 0 ? res.getLastRow() : r1;
            int c1 = col == 0 ? res.getFirstCol() : res.getFirstCol() + col - 1;
            int c2 = col == 0 ? res.getLastCol() : c1;
            res.setReference(res.sheet, r1, c1, r2, c2);
            return;
        }
        // An array gives a single value only, so a 0 that would take a whole row or column of more
        // than one cell is #VALUE!.
        if (row == 0 && rows > 1 || col == 0 && cols > 1) {
            res.setError(ERR_VALUE);
            return;
        }
        // A 0 on a one-cell dimension is clamped to 1 before converting to a 0-based offset; a
        // missing cell gives 0.
        ComplexCell v = cellAt(res, Math.max(row, 1) - 1, Math.max(col, 1) - 1);
        if (v == null)
            res.setNumber(0.0);
        else
            res.copyFrom(v);
    }

    /**
     * Resolves the looked-up value in <code>res</code>; false when it or the searched range is an
     * error, which is then left in <code>res</code>.
     */
    private static boolean resolveKey(Evaluator ev, Operand res, Operand range) {
        res.resolve(ev);
        if (res.isError())
            return false;
        // An error in the searched range is copied into res so that it becomes the function's
        // result.
        if (range.isError()) {
            res.setError(range.getError());
            return false;
        }
        return true;
    }

    /**
     * MATCH(value, row or column[, type]): position of an exact match (type 0, with wildcards in
     * text), of the largest value not above (1) or the smallest value not below (-1).
     */
    private static void match(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        Operand range = args[pos + 1];
        if (!resolveKey(ev, res, range))
            return;
        // The match type defaults to 1; only its sign matters below, so 0.5 acts as 1 and -3 as
        // -1.
        double type = optNumber(ev, args, pos, argCount, 2, 1.0);
        if (Double.isNaN(type))
            return;
        int rows = rowCount(range);
        int cols = colCount(range);
        // Only a single row or column can be searched; a single cell counts as vertical.
        if (rows > 1 && cols > 1) {
            res.setError(ERR_NA);
            return;
        }
        boolean vertical = cols == 1;
        int n = vertical ? rows : cols;
        int found = find(res, range, n, vertical, type > 0 ? 1 : type < 0 ? -1 : 0, 0);
        if (found < 0)
            res.setError(ERR_NA);
        else
            res.setNumber(found + 1);
    }

    /**
     * Index of the value matching key along a line of range (a column when vertical, at fixed
     * offset other), or -1. mode 0 is an exact match, 1 the last value not above key in an
     * ascending line, -1 the last value not below key in a descending line.
     */
    static int find(ComplexCell key, Operand range, int n, boolean vertical, int mode, int other) {
        String pattern = key.isText() ? str(key) : null;
        // Wildcard matching is used only for text keys holding '*', '?' or '~'; other keys compare
        // by value.
        boolean wild = pattern != null && (pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0 || pattern.indexOf('~') >= 0);
        int best = -1;
        for (int i = 0; i < n; i++) {
            ComplexCell v = vertical ? cellAt(range, i, other) : cellAt(range, other, i);
            // Empty and error cells are skipped without ending the search, even in the approximate
            // modes.
            if (v == null || v.isEmpty() || v.isError())
                continue;
            // Only values of the key's kind are compared: text with text, booleans with booleans,
            // and anything else with numbers, so 5 never matches "5".
            boolean sameType = key.isText() ? v.isText() : key.isBoolean() ? v.isBoolean() : v.isNumber();
            if (!sameType)
                continue;
            // An exact match returns the first hit.
            if (mode == 0) {
                if (wild ? AdditionalFunction.matchAt(pattern, 0, str(v), 0, true) >= 0 : compareValues(v, key) == 0)
                    return i;
                continue;
            }
            int cmp = compareValues(v, key);
            if (mode > 0) {
                if (cmp > 0)
                    break;
                best = i;
            } else {
                if (cmp < 0)
                    break;
                best = i;
            }
        }
        // Stays -1 when the first comparable value is already past the key or none is comparable.
        return best;
    }

    /**
     * VLOOKUP and HLOOKUP: the key is looked up in the first column (row) of the table and the
     * value at index in the same row (column) is returned.
     */
    private static void tableLookup(Evaluator ev, Operand[] args, int pos, int argCount, boolean vertical) {
        Operand res = args[pos];
        Operand table = args[pos + 1];
        if (!resolveKey(ev, res, table))
            return;
        // The column or row index is converted in its own slot, and a failure copies that slot's
        // error into the result.
        if (!numbers(ev, args, pos + 2, 1)) {
            res.setError(args[pos + 2].getError());
            return;
        }
        int index = (int) Math.floor(args[pos + 2].value);
        boolean approximate = true;
        // An omitted or empty fourth argument leaves approximate matching on.
        if (argCount > 3) {
            Operand a = args[pos + 3];
            a.resolve(ev);
            if (!a.isEmpty()) {
                int l = logical(ev, args, pos, 3);
                if (l < 0)
                    return;
                approximate = l == 1;
            }
        }
        int rows = rowCount(table);
        int cols = colCount(table);
        if (index < 1) {
            res.setError(ERR_VALUE);
            return;
        }
        // An index past the table's width (height for HLOOKUP) is #REF!, while one below 1 is
        // #VALUE!.
        if (index > (vertical ? cols : rows)) {
            res.setError(ERR_REF);
            return;
        }
        // The search always runs along the table's first column (row), with mode 1 for approximate
        // and 0 for exact.
        int found = find(res, table, vertical ? rows : cols, vertical, approximate ? 1 : 0, 0);
        if (found < 0) {
            res.setError(ERR_NA);
            return;
        }
        // For example, VLOOKUP(k, A1:C10, 3) that finds k at offset 4 returns the cell at table
        // row 4, column 2, which is C5.
        ComplexCell v = vertical ? cellAt(table, found, index - 1) : cellAt(table, index - 1, found);
        if (v == null || v.isEmpty())
            res.setNumber(0.0);
        else
            res.copyFrom(v);
    }

    /**
     * LOOKUP(value, vector[, result vector]) or LOOKUP(value, array): approximate match; an array
     * wider than high is searched along its first row and answers from its last row, otherwise
     * along its first column answering from its last column.
     */
    private static void lookup(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        Operand in = args[pos + 1];
        if (!resolveKey(ev, res, in))
            return;
        int rows = rowCount(in);
        int cols = colCount(in);
        // Square and tall ranges are searched down their first column, so a 3x3 range is searched
        // vertically; the match is always approximate.
        boolean vertical = !(cols > rows);
        int n = vertical ? rows : cols;
        int found = find(res, in, n, vertical, 1, 0);
        if (found < 0) {
            res.setError(ERR_NA);
            return;
        }
        ComplexCell v;
        if (argCount > 2) {
            Operand out = args[pos + 2];
            if (out.isError()) {
                res.setError(out.getError());
                return;
            }
            // The result vector's orientation comes from its own shape, independent of the
            // searched vector, and a single cell counts as vertical.
            boolean outVertical = colCount(out) == 1;
            // A result vector shorter than the found position gives #N/A.
            if (found >= (outVertical ? rowCount(out) : colCount(out))) {
                res.setError(ERR_NA);
                return;
            }
            v = outVertical ? cellAt(out, found, 0) : cellAt(out, 0, found);
        } else
            v = vertical ? cellAt(in, found, cols - 1) : cellAt(in, rows - 1, found);
        if (v == null || v.isEmpty())
            res.setNumber(0.0);
        else
            res.copyFrom(v);
    }

    /**
     * OFFSET(reference, rows, cols[, height[, width]]): the reference moved and resized; #REF!
     * when it leaves the sheet or has no size.
     */
    private static void offset(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        if (res.isError())
            return;
        if (!res.isReference()) {
            res.setError(ERR_VALUE);
            return;
        }
        // Converts the row and column offsets, in the slots after the reference; a failure copies
        // the row slot's error into the result.
        if (!numbers(ev, args, pos + 1, 2)) {
            res.setError(args[pos + 1].getError());
            return;
        }
        // Height and width default to the reference's own size.
        double h = optNumber(ev, args, pos, argCount, 3, rowCount(res));
        double w = Double.isNaN(h) ? h : optNumber(ev, args, pos, argCount, 4, colCount(res));
        if (Double.isNaN(w))
            return;
        int r1 = res.getFirstRow() + (int) Math.floor(args[pos + 1].value);
        int c1 = res.getFirstCol() + (int) Math.floor(args[pos + 2].value);
        int height = (int) Math.floor(h);
        int width = (int) Math.floor(w);
        if (height == 0 || width == 0) {
            res.setError(ERR_REF);
            return;
        }
        // a negative size extends up or to the left of the new corner
        int r2 = r1 + height + (height > 0 ? -1 : 1);
        int c2 = c1 + width + (width > 0 ? -1 : 1);
        int top = Math.min(r1, r2);
        int left = Math.min(c1, c2);
        int bottom = Math.max(r1, r2);
        int right = Math.max(c1, c2);
        if (top < 0 || left < 0 || bottom > MAX_ROW || right > MAX_COL) {
            res.setError(ERR_REF);
            return;
        }
        // The moved area stays on the reference's own sheet.
        res.setReference(res.sheet, top, left, bottom, right);
    }

    /**
     * INDIRECT(text[, a1]): the reference written in text, in A1 style or, with a1 false, R1C1
     * style relative to the calculated cell; a sheet name may stand in front with '!'.
     */
    private static void indirect(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        // text returns null when the first argument is not usable as text, and nothing more is
        // written here.
        String s = text(ev, args, pos, 0);
        if (s == null)
            return;
        boolean a1 = true;
        if (argCount > 1) {
            int l = logical(ev, args, pos, 1);
            if (l < 0)
                return;
            a1 = l == 1;
        }
        WorksheetImpl sheet = ev.sheet;
        s = s.trim();
        // The last '!' is used, so a quoted name containing '!' keeps it: 'a!b'!A1 names the sheet
        // a!b.
        int bang = s.lastIndexOf('!');
        if (bang >= 0) {
            String name = s.substring(0, bang);
            // Surrounding quotes are removed and doubled quotes inside become single ones.
            if (name.startsWith("'") && name.endsWith("'") && name.length() > 1)
                name = name.substring(1, name.length() - 1).replace("''", "'");
            // With no workbook, or no sheet of that name, the result is #REF!.
            sheet = ev.book == null ? null : ev.book.findSheetByName(name);
            s = s.substring(bang + 1);
        }
        // The calculated cell's 0-based position is the base for relative R1C1 parts.
        int[] area = parseArea(s, a1, ev.row, ev.col);
        if (sheet == null || area == null) {
            res.setError(ERR_REF);
            return;
        }
        res.setReference(sheet, area[0], area[1], area[2], area[3]);
    }

    /**
     * Parses "A1", "$A$1:B2" (or "R1C1", "R[-1]C:R2C[3]" when a1 is false) into first row,
     * first column, last row and last column, 0-based and ordered; null when the text is not a
     * reference within the sheet.
     */
    static int[] parseArea(String s, boolean a1, int row, int col) {
        // A limit of -1 keeps empty parts, so "A1:" has an empty second part that fails to parse,
        // and more than one colon is rejected.
        String[] parts = s.split(":", -1);
        if (parts.length > 2)
            return null;
        int[] first = a1 ? parseA1(parts[0]) : parseR1C1(parts[0], row, col);
        int[] second = parts.length == 1 ? first : a1 ? parseA1(parts[1]) : parseR1C1(parts[1], row, col);
        if (first == null || second == null)
            return null;
        // Corners may be given in any order: "C3:A1" gives {0, 0, 2, 2}.
        return new int[] { Math.min(first[0], second[0]), Math.min(first[1], second[1]),
                Math.max(first[0], second[0]), Math.max(first[1], second[1]) };
    }

    private static int[] parseA1(String s) {
        int i = 0;
        if (i < s.length() && s.charAt(i) == '$')
            i++;
        int col = 0;
        int start = i;
        // At most three letters are read as a bijective base-26 number, so "AB" gives 1 * 26 + 2 =
        // 28, column index 27.
        while (i < s.length() && Character.isLetter(s.charAt(i)) && i - start < 3)
            col = col * 26 + (Character.toUpperCase(s.charAt(i++)) - 'A' + 1);
        // Text with no column letters, or a column beyond MAX_COL, is rejected.
        if (i == start || col - 1 > MAX_COL)
            return null;
        if (i < s.length() && s.charAt(i) == '$')
            i++;
        String digits = s.substring(i);
        // The row must be one to seven digits with no leading zero, and nothing may follow it, not
        // even a space.
        if (!digits.matches("[1-9]\\d{0,6}"))
            return null;
        int row = Integer.parseInt(digits);
        if (row - 1 > MAX_ROW)
            return null;
        return new int[] { row - 1, col - 1 };
    }

    private static int[] parseR1C1(String s, int row, int col) {
        // The pattern is compiled on every call. An R or C with no number means the calculated
        // cell's own row or column.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[Rr](\\[-?\\d+\\]|\\d+)?[Cc](\\[-?\\d+\\]|\\d+)?").matcher(s);
        if (!m.matches())
            return null;
        int r = part(m.group(1), row);
        int c = part(m.group(2), col);
        // A relative offset that reaches above row 0 or left of column 0, or past the limits, is
        // rejected.
        if (r < 0 || c < 0 || r > MAX_ROW || c > MAX_COL)
            return null;
        return new int[] { r, c };
    }

    private static int part(String g, int current) {
        if (g == null)
            return current;
        // A bracketed number is an offset added to the 0-based current position, so "R[-1]" at row
        // index 4 gives 3.
        if (g.startsWith("["))
            return current + Integer.parseInt(g.substring(1, g.length() - 1));
        // A plain number is 1-based and becomes 0-based: "R2C3" gives {1, 2}.
        return Integer.parseInt(g) - 1;
    }

    /**
     * ADDRESS(row, column[, abs[, a1[, sheet]]]): the text of a cell reference. abs 1 to 4 picks
     * absolute, row absolute, column absolute or relative.
     */
    private static void address(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        // Converts row and column in the first two slots; nothing more is written when that fails.
        if (!numbers(ev, args, pos, 2))
            return;
        int row = (int) Math.floor(res.value);
        int col = (int) Math.floor(args[pos + 1].value);
        // abs defaults to 1 (fully absolute) and is truncated to an int below, so 2.7 acts as 2.
        double abs = optNumber(ev, args, pos, argCount, 2, 1.0);
        if (Double.isNaN(abs))
            return;
        boolean a1 = true;
        // An omitted or empty fourth argument keeps A1 style.
        if (argCount > 3) {
            Operand a = args[pos + 3];
            a.resolve(ev);
            if (!a.isEmpty()) {
                int l = logical(ev, args, pos, 3);
                if (l < 0)
                    return;
                a1 = l == 1;
            }
        }
        String sheet = null;
        if (argCount > 4) {
            sheet = text(ev, args, pos, 4);
            if (sheet == null)
                return;
        }
        int kind = (int) abs;
        // Row and column are 1-based here, so the sheet's largest indices plus 1 are the upper
        // limits.
        if (kind < 1 || kind > 4 || row < 1 || col < 1 || row > MAX_ROW + 1 || col > MAX_COL + 1) {
            res.setError(ERR_VALUE);
            return;
        }
        // Kind 1 fixes both parts, 2 only the row, 3 only the column and 4 neither.
        boolean absRow = kind == 1 || kind == 2;
        boolean absCol = kind == 1 || kind == 3;
        StringBuilder sb = new StringBuilder();
        if (sheet != null && !sheet.isEmpty()) {
            // Names that are not a plain identifier are quoted, with any inner quotes doubled, so
            // My Sheet becomes 'My Sheet'.
            boolean quote = !sheet.matches("[A-Za-z_][A-Za-z0-9_.]*");
            sb.append(quote ? "'" + sheet.replace("'", "''") + "'" : sheet).append('!');
        }
        if (a1) {
            if (absCol)
                sb.append('$');
            sb.append(columnName(col - 1));
            if (absRow)
                sb.append('$');
            sb.append(row);
        } else {
            // In R1C1 style a relative part is written with the given number in brackets, so
            // ADDRESS(2, 3, 4, FALSE) gives R[2]C[3].
            sb.append('R').append(absRow ? Integer.toString(row) : "[" + row + "]");
            sb.append('C').append(absCol ? Integer.toString(col) : "[" + col + "]");
        }
        setString(res, sb.toString());
    }

    /**
     * Turns a 0-based column index into its letters, the reverse of parseA1.
     */
    static String columnName(int col) {
        StringBuilder sb = new StringBuilder();
        // Bijective base 26 read from the right: index 27 starts with c = 28, giving 'B' from (28
        // - 1) % 26 = 1, then c = 1 gives 'A', making "AB".
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            sb.insert(0, (char) ('A' + (c - 1) % 26));
        return sb.toString();
    }

    /**
     * CALL(name, arguments...): calls the registered add-in function of that name with the
     * remaining arguments; #NAME? when none is registered.
     */
    private static void call(Evaluator ev, Operand[] args, int pos, int argCount) {
        Operand res = args[pos];
        String name = text(ev, args, pos, 0);
        if (name == null)
            return;
        BuiltinFunc f = null;
        // The add-in list is walked while holding the registry lock, comparing names without
        // regard to case.
        synchronized (registry) {
            for (BuiltinFunc a = registry.addins; a != null; a = a.next)
                if (new String(a.nameChars).equalsIgnoreCase(name)) {
                    f = a;
                    break;
                }
        }
        // The name slot does not count as an argument of the add-in.
        int n = argCount - 1;
        // No add-in of that name gives #NAME?, and an argument count outside its limits gives
        // #VALUE!.
        if (f == null || n < f.m_nMinArgs || n > f.maxArgs) {
            res.setError(f == null ? ERR_NAME : ERR_VALUE);
            return;
        }
        // the name slot now stands for the function, as an add-in name token does
        res.func = f;
        try {
            // argCount still includes the name slot, which now holds the function. If the thread
            // is interrupted, its interrupt flag is set again and the result becomes #VALUE!.
            ev.callFunction(m_funcs[eAddin], argCount);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            res.setError(ERR_VALUE);
        }
    }
}

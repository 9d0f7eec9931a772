/*
 * Computes the database functions over a list operand, a field and a criteria operand. register
 * creates one instance per function, and the instance's opcode selects the aggregate. evaluate
 * maps each criteria label to a list column and builds one matcher per non-empty criteria cell.
 * selected then tests every record against those criteria rows, and the values of the chosen field
 * in the selected records are gathered. The final switch turns them into a sum, count, mean,
 * extreme, product, variance or the single DGET value. The result is written into the list
 * operand's own stack slot.
 */
package com.selnotia.formula;

import com.selnotia.util.ComplexCell;

/**
 * Database functions: a field of the records of a list (a range whose first row holds the
 * labels) that satisfy a criteria range, summed, counted, averaged and so on. In the criteria
 * range, conditions in one row must all hold and the rows are alternatives.
 */
public class DatabaseFunction extends FunctionPack {

    /**
     * Guarded by the synchronized register method: a second call returns at once and creates no
     * further instances.
     */
    private static boolean registered;

    /**
     * Puts the database functions in the function table, once.
     */
    public static synchronized void register() {
        if (registered)
            return;
        short[] ids = { eDAverage, eDCount, eDCountA, eDGet, eDMax, eDMin, eDProduct, eDStDev, eDStDevP, eDSum,
                eDVar, eDVarP };
        // The opcode is the function's position in ids: 0 DAVERAGE, 1 DCOUNT, 2 DCOUNTA, 3 DGET, 4
        // DMAX, 5 DMIN, 6 DPRODUCT, 7 DSTDEV, 8 DSTDEVP, 9 DSUM, 10 DVAR, 11 DVARP. These are the
        // case numbers in evaluate.
        for (int i = 0; i < ids.length; i++)
            new DatabaseFunction(ids[i], (byte) i).writeFlags = 4128;
        registered = true;
    }

    DatabaseFunction(short funcNum, byte opcode) {
        super(funcNum, opcode);
    }

    @Override
    public void evaluate(Evaluator ev, Operand[] args, int pos, int argCount) {
        // res and db are the same operand, so the result overwrites the list in its stack slot. An
        // error in the list is therefore left as the result unchanged.
        Operand res = args[pos];
        Operand db = res;
        Operand field = args[pos + 1];
        Operand criteria = args[pos + 2];
        if (db.isError())
            return;
        if (criteria.isError()) {
            res.setError(criteria.getError());
            return;
        }
        if (!db.isReference() && !db.isGrid() || !criteria.isReference() && !criteria.isGrid()) {
            res.setError(ERR_VALUE);
            return;
        }
        int rows = rowCount(db);
        int cols = colCount(db);
        if (db.isReference() && db.sheet != null)
            rows = Math.min(rows, Math.max(1, db.sheet.getLastRow() - db.getFirstRow() + 1));
        field.resolve(ev);
        int column = -1;
        // DCOUNT or DCOUNTA with an empty field counts the selected records themselves, and no
        // field column is looked up.
        boolean countOnly = (opcode == 1 || opcode == 2) && field.isEmpty();
        if (!countOnly) {
            column = fieldColumn(db, cols, field);
            if (column < 0) {
                res.setError(field.isError() ? field.getError() : ERR_VALUE);
                return;
            }
        }
        int[] critCols = new int[colCount(criteria)];
        for (int c = 0; c < critCols.length; c++) {
            ComplexCell label = cellAt(criteria, 0, c);
            // Each criteria column maps to the list column whose label equals its heading, or to
            // -1 when the heading is empty or matches no label; the conditions under a -1 heading
            // are ignored.
            critCols[c] = label == null || label.isEmpty() ? -1 : labelColumn(db, cols, text(label));
        }
        int critRows = rowCount(criteria);
        // One row of matchers per criteria row below the headings; an entry stays null where the
        // criteria cell is empty or its heading is unmapped.
        CriteriaMatcher[][] conditions = new CriteriaMatcher[critRows - 1][critCols.length];
        for (int r = 1; r < critRows; r++)
            for (int c = 0; c < critCols.length; c++) {
                ComplexCell cond = cellAt(criteria, r, c);
                if (cond == null || cond.isEmpty() || critCols[c] < 0)
                    continue;
                CriteriaMatcher m = new CriteriaMatcher();
                // Text without a leading =, < or > becomes a prefix pattern: "ab" is matched as
                // "ab*", so "abc" and "ab" are selected.
                if (cond.isText() && !startsWithOperator(text(cond)))
                    // a plain text condition matches the values that begin with it
                    m.setCriteria(text(cond) + "*");
                else
                    m.setCriteria(cond);
                conditions[r - 1][c] = m;
            }

        FurtherFunction.Values values = new FurtherFunction.Values();
        int records = 0;
        ComplexCell found = null;
        // Starts at 1 to skip the label row of the list.
        for (int r = 1; r < rows; r++) {
            if (!selected(db, r, critCols, conditions))
                continue;
            records++;
            if (countOnly)
                continue;
            ComplexCell v = cellAt(db, r, column);
            // DGET keeps the last selected value and stops at the second record, since two or more
            // records already decide its error.
            if (opcode == 3) { // DGET
                found = v;
                if (records > 1)
                    break;
                continue;
            }
            if (v == null || v.isEmpty())
                continue;
            // DCOUNTA adds a placeholder 0 for every non-empty value, so texts, logicals and
            // errors are counted by values.size.
            if (opcode == 2) { // DCOUNTA
                values.add(0.0);
                continue;
            }
            if (v.isError()) {
                // DCOUNT skips an error value; every other function returns the first error it
                // meets in the field.
                if (opcode != 1) {
                    res.setError(v.getError());
                    return;
                }
                continue;
            }
            // Texts and logicals in the field are left out of every aggregate but DCOUNTA.
            if (v.isNumber())
                values.add(v.value);
        }
        int n = values.size;
        switch (opcode) {
            case 0: // DAVERAGE
                if (n == 0)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(values.sum() / n);
                break;
            case 1: // DCOUNT
            case 2: // DCOUNTA
                res.setNumber(countOnly ? records : n);
                break;
            case 3: // DGET: exactly one record
                if (records == 0)
                    res.setError(ERR_VALUE);
                else if (records > 1)
                    res.setError(ERR_NUM);
                else if (found == null || found.isEmpty())
                    res.setNumber(0.0);
                else
                    res.copyFrom(found);
                break;
            case 4: // DMAX
            case 5: { // DMIN
                // Gives 0 when no number was gathered. For the values 3, 7 and 5, DMAX gives 7 and
                // DMIN gives 3.
                double m = 0.0;
                for (int i = 0; i < n; i++)
                    if (i == 0 || (opcode == 4 ? values.data[i] > m : values.data[i] < m))
                        m = values.data[i];
                res.setNumber(m);
                break;
            }
            case 6: { // DPRODUCT
                // The product of no values is 0 here rather than 1.
                double p = n == 0 ? 0.0 : 1.0;
                for (int i = 0; i < n; i++)
                    p *= values.data[i];
                result(res, p);
                break;
            }
            case 7: // DSTDEV
            case 10: // DVAR
                // The sample forms divide by n - 1 and need two values. For the values 2 and 4,
                // the squared deviations sum to 2, so DVAR is 2 and DSTDEV is about 1.414.
                if (n < 2)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(opcode == 7 ? Math.sqrt(values.devSq() / (n - 1)) : values.devSq() / (n - 1));
                break;
            case 8: // DSTDEVP
            case 11: // DVARP
                // The population forms divide by n: for the values 2 and 4, DVARP is 1 and DSTDEVP
                // is 1.
                if (n < 1)
                    res.setError(ERR_DIV0);
                else
                    res.setNumber(opcode == 8 ? Math.sqrt(values.devSq() / n) : values.devSq() / n);
                break;
            case 9: // DSUM
                res.setNumber(values.sum());
                break;
            default:
                break;
        }
    }

    private static boolean startsWithOperator(String s) {
        return s.startsWith("=") || s.startsWith("<") || s.startsWith(">");
    }

    /**
     * True when some criteria row holds for record row r: every condition in that row matches
     * the record's value in the labelled column. A criteria row without conditions selects
     * every record.
     */
    private static boolean selected(Operand db, int r, int[] critCols, CriteriaMatcher[][] conditions) {
        // A criteria range holding only headings selects every record.
        if (conditions.length == 0)
            return true;
        for (CriteriaMatcher[] row : conditions) {
            boolean all = true;
            // Criteria cells that are null are skipped, and the inner loop stops at the first
            // failing condition. A criteria row whose cells are all null selects every record.
            for (int c = 0; c < critCols.length && all; c++)
                if (row[c] != null)
                    all = row[c].matches(cellAt(db, r, critCols[c]));
            if (all)
                return true;
        }
        return false;
    }

    /**
     * Column of the list picked by field: a 1-based number or a label; -1 when none.
     */
    private static int fieldColumn(Operand db, int cols, Operand field) {
        if (field.isNumber()) {
            // A number is truncated and taken as 1-based: 2.7 becomes 2 and picks index 1, while 0
            // or a number greater than cols gives -1.
            int c = (int) field.value;
            return c >= 1 && c <= cols ? c - 1 : -1;
        }
        if (field.isText())
            return labelColumn(db, cols, str(field));
        return -1;
    }

    private static int labelColumn(Operand db, int cols, String label) {
        for (int c = 0; c < cols; c++) {
            ComplexCell head = cellAt(db, 0, c);
            // Labels compare after trimming and ignoring case, so " Sales" matches "SALES"; the
            // first matching column wins.
            if (head != null && !head.isEmpty() && text(head).trim().equalsIgnoreCase(label.trim()))
                return c;
        }
        return -1;
    }
}

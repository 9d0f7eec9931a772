package com.selnotia.formula;

import com.selnotia.util.ComplexCell;
import com.selnotia.util.ValueArray;

public class CountIfs extends BuiltinFunc
{
    byte kind;
    
    CountIfs() {
        final CountIfs func = new CountIfs((byte)0, "CountIFS", 1073742170, 2, 255);
        func.setAllRefArgs();
        func.writeFlags = 12320;
    }
    
    public CountIfs(final byte kind, final String name, final int funcID, final int minArgs, final int maxArgs) {
        super(name, funcID, true, 481, minArgs, maxArgs, (short)(-1));
        this.kind = kind;
    }
    
    @Override
    public void evaluate(final Evaluator evaluator, final int argCount) {
        // Arguments arrive as a chain: the first range, then its criteria, then further
        // range/criteria pairs reached through next().
        final Operand range = evaluator.nextOperand();
        final Operand criteria = range.next();
        final boolean isArray = criteria.isArray();
        // A constant criteria array is copied into its own array. Each element is overwritten with
        // its result below, and the constant must stay intact.
        if (isArray && criteria.isConstArray()) {
            if (criteria.sourceArray == criteria.array || criteria.array == null) {
                criteria.array = new ValueArray();
            }
            criteria.array.assign(criteria.sourceArray);
        }
        criteria.resolve(evaluator);
        // Criteria must be a value or an array, and the range must be an area. With more pairs,
        // the first range must also end within 1073741824 rows and 32768 columns. Otherwise error
        // code 3 is set, unless the range already holds an error.
        if ((isArray || criteria.isNumber() || criteria.isText() || criteria.isBoolean()) && range.isArea() && (argCount < 3 || (range.isArea() && range.getRow1() + range.getRowCount() <= 1073741824 && range.getCol1() + range.getColCount() <= 32768))) {
            if (argCount < 3) {
                range.assignFrom(range);
            }
        }
        else if (!range.isError()) {
            range.setError((short)3);
        }
        int count = 0;
        ComplexCell dest = range;
        final CriteriaMatcher criteriaMatcher = new CriteriaMatcher(evaluator.getBook().getEnvironment());
        for (int i = 0; i < (isArray ? criteria.array.getRows() : 1); ++i) {
            for (int j = 0; j < (isArray ? criteria.array.getCols() : 1); ++j) {
                // Array criteria are tested element by element, with each result stored in that
                // element.
                if (isArray) {
                    criteria.setTarget(dest = criteria.array.get(i, j));
                }
                else {
                    dest = range;
                }
                criteria.resolve(evaluator);
                dest.setNumber(0.0);
                if (criteria.isNumber() || criteria.isText() || criteria.isBoolean()) {
                    evaluator.areaIterator.init(range.sheet, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
                    if (evaluator.areaIterator.first()) {
                        // The first range uses the evaluator's matcher and the further pairs use a
                        // local one. This way, setting their criteria does not replace the first
                        // range's criteria during the scan.
                        evaluator.criteriaMatcher.setCriteria(criteria);
                        cells:
                        do {
                            if (evaluator.criteriaMatcher.matches(evaluator.areaIterator.current, evaluator.options.compatMode)) {
                                // Further ranges are read at the same offset. A match at A5 in
                                // A2:A10 has row offset 3, so the check looks at C5 in C2:C10.
                                final int rowOffset = evaluator.areaIterator.row - range.getRow1();
                                final int colOffset = evaluator.areaIterator.col - range.getCol1();
                                int remaining = argCount - 2;
                                Operand walk = criteria;
                                // every further range/criteria pair must match at the same offset
                                while (remaining > 1) {
                                    remaining -= 2;
                                    final Operand otherRange = walk.next();
                                    walk = otherRange.next();
                                    walk.resolve(evaluator);
                                    criteriaMatcher.setCriteria(walk);
                                    if (!criteriaMatcher.matches(otherRange.sheet.getCell(otherRange.getRow1() + rowOffset, otherRange.getCol1() + colOffset), evaluator.options.compatMode)) {
                                        // Continuing the labelled do-while runs its condition,
                                        // which moves the scan to the next cell.
                                        continue cells;
                                    }
                                }
                                // A cell is counted only when it exists in the first range, so
                                // blank cells are never counted.
                                if (range.sheet.getCell(range.getRow1() + rowOffset, range.getCol1() + colOffset) != null) {
                                    ++count;
                                }
                            }
                        } while (evaluator.areaIterator.next());
                    }
                }
            }
        }
        if (count != 0) {
            dest.numValue = count;
        }
        if (isArray) {
            range.setArraySize(criteria.array.getRows(), criteria.array.getCols());
            range.array.assign(criteria.array);
        }
    }
}

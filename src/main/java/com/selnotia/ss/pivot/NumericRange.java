/*
 * Splits a numeric field into equal-width groups between a minimum and a maximum. rebuild writes
 * item labels such as <0, 0-10, …, 90-100, >100 into the field, and findItemForValue maps a number
 * to the index of its group among those items. The first group item catches values below the
 * minimum and the last catches values above the maximum. rebuildItems uses findItemForValue to map
 * every source item, and resetItems drops the grouping when it no longer applies.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CopyContext;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.Workbook;

/**
 * Optional range of numeric values available for grouping the contents of a 
 * numeric field.
 */
public class NumericRange extends CellBase {
    /**
     * Minimum value for the numeric range.
     */
    private double minimum;

    /**
     * Maximum value for the numeric range.
     */
    private double maximum;
    
    /**
     * Constructor.
     * @param parent The field this range groups.
     */
    public NumericRange(PivotField2 parent, int id, int revision) {
        super(parent, null, id, revision);
        getField().setAuto(true);
    }

    @Override
    public Mutable createCopy(CopyContext context) {
        return new NumericRange(copyOf(getField(), context), getGroupItemCount(), getField().getSheet().getRevision());
    }
    
    @Override
    public void copyContents(Const other, CopyContext context) {
        // Bounds are copied before the base contents.
        NumericRange range = (NumericRange) other;
        minimum = range.minimum;
        maximum = range.maximum;
        super.copyContents(other, context);
    }
    
    @Override
    public final double getMinimum() {
        return minimum;
    }
    
    @Override
    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }
    
    @Override
    public final double getMaximum() {
        return maximum;
    }
    
    @Override
    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    @Override
    protected Value toValue(ComplexCell cell, Workbook book) {
        // Values that are not numbers belong to no group.
        if (!cell.isNumber())
            return null;
        return findItemForValue(cell.value);
    }
    
    private void writeNumber(CharBuffer b, double d) {
        // Whole values within int range are written as plain integers, so 10.0 gives 10; others,
        // such as 2.5, go through the workbook's default number format.
        if (Math.IEEEremainder(d, 1D) == 0D && d <= Integer.MAX_VALUE && d >= Integer.MIN_VALUE) {
            b.appendText(String.valueOf((int) d));
        } else {
            getField().getSheet().getCalcContext().formatValue(d, b, getField().getSheet().getCalcContext().defaultStyle);
        }
    }
    
    @Override
    protected void checkRebuild(boolean b) throws com.selnotia.util.InvalidArgumentException {
    }
    
    @Override
    protected void rebuild(boolean grouping) throws com.selnotia.util.InvalidArgumentException {
        // Applies only to a plain numeric field; date fields and fields already grouped as ranges
        // fall through to resetItems.
        if (getField().isNumeric() && !getField().containsDate() && !getField().isRange()) {
            double oldMinimum = getMinimum();
            double oldMaximum = getMaximum();

            // Rebuild extrema if necessary.
            double minValue = Double.MAX_VALUE;
            // With an automatic start or end, the extremes of the field's current item values
            // become that bound.
            double maxValue = -Double.MAX_VALUE;
            if (isAutoStart() || isAutoEnd()) {
                int size = getField().getItemCount();
                for (int i = 0; i < size; i++) {
                    double value = getField().getItemAt(i).getNumber();
                    if (value < minValue)
                        minValue = value;
                    if (value > maxValue)
                        maxValue = value;
                }
            }
            if (isAutoStart())
                setMinimum(minValue);
            if (isAutoEnd())
                setMaximum(maxValue);

            if (grouping)
                prepareGrouping();

            double step = getInterval();
            double minimum = getMinimum();
            double maximum = getMaximum();

            // Verify that range actually does something.
            if (minimum > maximum) {
                resetItems();
                throw new com.selnotia.util.InvalidArgumentException("EndingLessThanStart");
            }

            // Verify that we aren't making too many items.
            int count = (int) ((maximum - minimum) / step) + 3;
            // Capacity is the number of whole steps plus the two outer items and one spare, so 0
            // to 100 by 10 gives 13.
            if (count > ItemSet.MAX_ITEMS) {
                resetItems();
                throw new com.selnotia.util.InvalidArgumentException("TooManyItems");
            }

            reserveItems(count);
            CharBuffer temp = new CharBuffer();
            // The '<' label is appended when regrouping, or written at position 0 when the start
            // changed.
            if (grouping || oldMinimum != minimum) {
                temp.append('<');
                writeNumber(temp, getMinimum());
                getField().addStringItemAt(temp, grouping ? -1 : 0, false);
            }
            // Where the '>' label goes: appended when regrouping, else at the last existing group
            // position.
            int lastOffset = grouping ? -1 : getGroupItemCount() - 1;
            // A start that moved by other than whole steps forces a full regroup.
            if (!grouping && (minimum - oldMinimum) % getInterval() != 0.0) {
                grouping = true;
                refreshItems();
                lastOffset = -1;
            }
            // Group starts are computed as minimum + k * step rather than summed, so rounding does
            // not accumulate; the 0.99999999999999 factor keeps a start that rounds just under the
            // maximum from opening an extra group.
            double source = minimum;
            int which = 1;
            if (!grouping) {
                // Incremental path: groups that now lie below the old start are inserted from
                // position 1, so moving the start from 20 to 0 by 10 inserts 0-10 and 10-20.
                int offset = 1;
                for (; source < oldMinimum && source < 0.99999999999999 * maximum; source = minimum + which++ * step) {
                    double target = minimum + which * step;
                    temp.clear();
                    writeNumber(temp, source);
                    temp.append('-');
                    // For text fields with a whole step, upper bounds drop by 1 except at the
                    // maximum, so 0 to 100 by 10 reads 0-9, …, 80-89, 90-100.
                    if (getField().isText() && Math.IEEEremainder(step, 1D) == 0D
                            && (target < 0.99999999999999 * maximum || target > 1.00000000000001 * maximum)) {
                        target -= 1.0;
                    }
                    writeNumber(temp, target);
                    getField().addStringItemAt(temp, offset++, false);
                }
                // Skips past groups that already exist in the old range, or appends when the new
                // start lies beyond the old end.
                if (source > oldMinimum) {
                    if (source > oldMaximum) {
                        offset = -1;
                    } else {
                        offset += (int) ((source - oldMinimum) / step);
                    }
                }
                // Groups still inside the old range are written at their existing positions,
                // stopping at the old or new end when the end has changed.
                if (offset > 0 && source < 0.99999999999999 * maximum) {
                    for (; source < oldMaximum && source <= maximum; source = minimum + which++ * step) {
                        double target = minimum + which * step;
                        if ((target >= maximum || target >= oldMaximum) && maximum != oldMaximum) {
                            break;
                        }
                        temp.clear();
                        writeNumber(temp, source);
                        temp.append('-');
                        if (getField().isText() && Math.IEEEremainder(step, 1D) == 0D
                                && (target < 0.99999999999999 * maximum || target > 1.00000000000001 * maximum)) {
                            target -= 1.0;
                        }
                        writeNumber(temp, target);
                        getField().addStringItemAt(temp, offset++, true);
                    }
                }
                lastOffset = maximum != oldMaximum ? -1 : getGroupItemCount() - 1;
            }
            // Remaining groups up to the maximum are appended.
            for (; source < 0.99999999999999 * maximum; source = minimum + which++ * step) {
                double target = minimum + which * step;
                temp.clear();
                writeNumber(temp, source);
                temp.append('-');
                if (getField().isText() && Math.IEEEremainder(step, 1D) == 0D
                        && (target < 0.99999999999999 * maximum || target > 1.00000000000001 * maximum)) {
                    target -= 1.0;
                }
                writeNumber(temp, target);
                getField().addStringItemAt(temp, -1, false);
            }
            temp.clear();
            temp.append('>');
            writeNumber(temp, source);
            getField().addStringItemAt(temp, lastOffset, true);

            if (grouping)
                getField().incrementDepth();
            else
                refreshItems();
            getField().finalizeLayout();
            return;
        }
        resetItems();
    }

    @Override
    protected void rebuildItems() {
        int i, size = getField().getSheet().getRevision();
        resetMapping(size);
        for (i = 0; i < size; i++) {
            setMappedItem(i, findItemForValue(getSourceItem(i).getNumber()));
        }
    }

    protected Value findItemForValue(double d) {
        if (d < getMinimum())
            return getGroupItem(0);
        if (d > getMaximum())
            return getGroupItem(getGroupItemCount() - 1);
        // The maximum itself falls into the last group rather than the '>' item.
        if (d == getMaximum())
            return getGroupItem(getGroupItemCount() - 2);
        // Position is (d - minimum) / step rounded to 14 digits and truncated, plus one for the
        // '<' item: with minimum 0 and step 10, d = 25 gives 3, the 20-30 item. The rounding makes
        // 0.3 / 0.1, computed as 2.9999999999999996, count as 3.
        return getGroupItem((int) com.selnotia.math.NumberMath.roundDigits((d - getMinimum()) / getInterval(), 14) + 1);
    }

    @Override
    protected void resetItems() {
        (usesOwnField() ? getField() : getSourceField()).incrementDepth();
        getField().setAuto(false);
        getField().setGroup((ItemGroup) null);
    }
}

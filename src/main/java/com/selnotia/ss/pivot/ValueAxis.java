/*
 * Groups a numeric pivot field into equal-width ranges. buildTicks sets or keeps the minimum and
 * maximum, then adds labels to the field list: a '<min' item, one 'low-high' item per step of
 * getScale, and a '>last' item. When not rebuilding from scratch, it keeps existing ranges and
 * inserts only the new ones below or above them. itemForValue maps a number to the tick that holds
 * it. disableAxis removes the grouping for fields that are non-numeric, dates or ranges.
 */
package com.selnotia.ss.pivot;

import com.selnotia.math.MathUtil;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

/**
 * PivotTable value axis.
 *
 */
public class ValueAxis extends NumericAxis {

    /**
     * Bounds of the grouped span; copyFrom carries them over, and buildTicks replaces them from
     * the data when the auto flags are set.
     */
    private double minimum;
    private double maximum;

    public ValueAxis(PivotField2 plist, int majorCount, int minorCount) {
        super(plist, null, majorCount, minorCount);
        getFieldList().setGrouped(true);
    }

    @Override
    public Mutable newCopy(CopyContext cxt) {
        return new ValueAxis((PivotField2) getFieldList().getCopy(cxt),
            getMajorCount(), getFieldList().getSheet().getRevision());
    }

    @Override
    public void copyFrom(Const copyfrom, CopyContext cxt) {
        ValueAxis that = (ValueAxis) copyfrom;
        this.minimum = that.minimum;
        this.maximum = that.maximum;
        super.copyFrom(copyfrom, cxt);
    }

    @Override
    public final double getMinimum() {
        return this.minimum;
    }

    @Override
    public void setMinimum(double s) {
        this.minimum = s;
    }

    @Override
    public final double getMaximum() {
        return this.maximum;
    }

    @Override
    public void setMaximum(double e) {
        this.maximum = e;
    }

    /** the width of each range of numbers */
    public double getStep() {
        return getScale();
    }

    @Override
    protected Value findItem(ComplexCell text, LockingContext cxt) {
        return text.isNumber() ? itemForValue(text.value) : null;
    }

	private void appendNumber(CharBuffer sb, double num) {
        // Whole numbers within int range print as plain integers, so 5.0 prints as 5. Other
        // values, such as 2.5 or 1e12, go through the sheet's default value format.
        if (Math.IEEEremainder(num, 1) == 0 && num <= Integer.MAX_VALUE && num >= Integer.MIN_VALUE) {
            sb.appendText(String.valueOf((int) num));
        } else {
            getFieldList().getSheet().getCalcContext().formatValue(num, sb,
                getFieldList().getSheet().getCalcContext().defaultStyle);
        }
    }

    @Override
    protected void clearLabels(boolean imm) throws InvalidArgumentException {
    }

    @Override
    protected void buildTicks(boolean imm) throws InvalidArgumentException {
        if (!getFieldList().isNumeric() || getFieldList().containsDate() || getFieldList().isRange()) {
            disableAxis();
            return;
        }
        final double oldsmall = getMinimum();
        final double oldlarge = getMaximum();
        double smallest = Double.MAX_VALUE;
        double largest = -Double.MAX_VALUE;
        // The data is scanned only when an auto flag is set: isAutoMajor sets the minimum from the
        // item numbers and isAutoMinor sets the maximum.
        if (isAutoMajor() || isAutoMinor()) {
            for (int i = 0, cnt = getFieldList().getItemCount(); i < cnt; ++i) {
                double item = getFieldList().getItemAt(i).getNumber();
                if (item < smallest) {
                    smallest = item;
                }
                if (item > largest) {
                    largest = item;
                }
            }
        }
        if (isAutoMajor()) {
            setMinimum(smallest);
        }
        if (isAutoMinor()) {
            setMaximum(largest);
        }
        if (imm) {
            clearMajorTicks();
        }
        // Let's build the ticks
        final double scale = getScale();
        final double beg = getMinimum();
        final double end = getMaximum();
        if (beg > end) {
            disableAxis();
            throw new InvalidArgumentException("EndingLessThanStart");
        }
        // Example: beg 0, end 100, scale 10 gives 100 / 10 + 3 = 13 major ticks. A count above
        // ItemSet.MAX_ITEMS disables the axis and throws.
        final int itemscnt = (int) ((end - beg) / scale + 3);
        if (itemscnt > ItemSet.MAX_ITEMS) {
            disableAxis();
            throw new InvalidArgumentException("TooManyItems");
        }
        setMajorCount(itemscnt);
        CharBuffer sb = new CharBuffer();
        // The '<' item is added when building fresh or when the start has moved; it goes at index
        // -1 in fresh mode and at 0 otherwise.
        final boolean nosmall = (imm || oldsmall != beg);
        int firstidx = imm ? -1 : 0;
        if (nosmall) {
            sb.appendChar('<');
            appendNumber(sb, getMinimum());
            getFieldList().addStringItemAt(sb, firstidx, false);
        }
        int lastidx = imm ? -1 : getMajorCount() - 1;
        boolean rebuild = imm;
        // Existing ranges are kept only if the new start is a whole number of steps from the old
        // one; otherwise the ticks are truncated and everything is rebuilt.
        if (!rebuild) {
            final double ibeg = beg - oldsmall;
            if ((ibeg % (double) getScale()) != 0) {
                rebuild = true;
                truncateMajorTicks();
                lastidx = -1;
            }
        }
        int lastix = 1;
        double last = beg;
        if (!rebuild) {
            int ix = 1;
            // Adds the ranges that now lie below the old start, placing them from index 1 upward.
            while (last < oldsmall && last < 0.99999999999999 * end) {
                double next = beg + lastix * scale;
                sb.clear();
                appendNumber(sb, last);
                sb.appendChar('-');
                if (getFieldList().isText() && Math.IEEEremainder(scale, 1) == 0) {
                    if ((next < 0.99999999999999 * end || next > 1.00000000000001 * end)) {
                        --next;
                    }
                }
                appendNumber(sb, next);
                getFieldList().addStringItemAt(sb, ix++, false);
                last = beg + lastix++ * scale;
            }
            // ix moves past the kept ranges, or becomes -1 when the first new bound is past the
            // old maximum.
            if (last > oldsmall) {
                if (last > oldlarge) {
                    ix = -1;
                } else {
                    ix += (int) ((last - oldsmall) / scale);
                }
            }
            // Ranges within the old span are added with the flag true. The loop stops before a
            // range reaching end or the old maximum, unless the end is unchanged.
            if (ix > 0 && last < 0.99999999999999 * end) {
                while (last < oldlarge && last <= end) {
                    double next = beg + lastix * scale;
                    if ((next >= end || next >= oldlarge) && end != oldlarge) {
                        break;
                    }
                    sb.clear();
                    appendNumber(sb, last);
                    sb.appendChar('-');
                    if (getFieldList().isText() && Math.IEEEremainder(scale, 1) == 0) {
                        if ((next < 0.99999999999999 * end || next > 1.00000000000001 * end)) {
                            --next;
                        }
                    }
                    appendNumber(sb, next);
                    getFieldList().addStringItemAt(sb, ix++, true);
                    last = beg + lastix++ * scale;
                }
            }
            if (end == oldlarge) {
                lastidx = getMajorCount() - 1;
            } else {
                lastidx = -1;
            }
        }
        // The 0.99999999999999 factor stops a step that rounding leaves just below end from making
        // an extra range. For text fields with a whole-number step, every upper bound except the
        // one at end drops by 1. Example: beg 0, end 100, scale 10 gives 0-9, 10-19, and so on up
        // to 90-100.
        while (last < 0.99999999999999 * end) {
            double next = beg + lastix * scale;
            sb.clear();
            appendNumber(sb, last);
            sb.appendChar('-');
            if (getFieldList().isText() && Math.IEEEremainder(scale, 1) == 0) {
                if ((next < 0.99999999999999 * end || next > 1.00000000000001 * end)) {
                    --next;
                }
            }
            appendNumber(sb, next);
            getFieldList().addStringItemAt(sb, -1, false);
            last = beg + lastix++ * scale;
        }
        // The closing item holds the last bound reached, which is '>100' in the example.
        sb.clear();
        sb.appendChar('>');
        appendNumber(sb, last);
        getFieldList().addStringItemAt(sb, lastidx, true);
        // A rebuild increments the field list depth; an incremental pass trims surplus ticks
        // instead.
        if (rebuild) {
            getFieldList().incrementDepth();
        } else {
            truncateMajorTicks();
        }
        getFieldList().finalizeLayout();
    }

    @Override
    protected void updateItems() {
        int count = getFieldList().getSheet().getRevision();
        setMinorCount(count);
        // The minor count follows the sheet revision, and each alternate tick is linked to the
        // major tick matching its value.
        for (int i = 0; i < count; ++i) {
            insertMajorTick(i, itemForValue(getAlternateTick(i).getNumber()));
        }
    }

    protected Value itemForValue(double value) {
        // A value below the minimum maps to tick 0, one above the maximum to the last tick, and
        // exactly the maximum to tick getMajorCount() - 2. Otherwise, with minimum 0 and scale 10,
        // the value 25 gives 2.5, which truncates to 2, so tick 3.
        if (value < getMinimum()) {
            return getMajorTick(0);
        }
        if (value > getMaximum()) {
            return getMajorTick(getMajorCount() - 1);
        }
        if (value == getMaximum()) {
            return getMajorTick(getMajorCount() - 2);
        }
        double rvalue = MathUtil.round((value - getMinimum()) / getScale(), 14);
        return getMajorTick((int) rvalue + 1);
    }

    @Override
    protected void disableAxis() {
        (isOwnFieldList() ? getFieldList() : getBaseFieldList()).incrementDepth();
        getFieldList().setGrouped(false);
        getFieldList().setGroup((CellRecord) null);
    }

}

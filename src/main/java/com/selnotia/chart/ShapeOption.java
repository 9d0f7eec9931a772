/*
 * Tracks three chart shape options: flag bits, a mode from a fixed set of twelve values, and a
 * text. Each is guarded by its own key in the BitFlagged flag set, and the setters mark that key
 * sticky. readFrom takes values from a ShapeRecord only where the key is not dirty, and writeTo
 * copies back only the values whose key is fixed. setFlags checks the bits against the chart
 * before storing them, while applyFlags and readFrom store them directly.
 */
package com.selnotia.chart;

import com.selnotia.util.BitFlagged;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FlagSet;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.ShortEnum;

public class ShapeOption extends BitFlagged {
    public static final class OptionValue extends ShortEnum {
        public OptionValue(short index) {
            super(index);
        }
    }

    public static final class SequenceKey extends FlagSet.Key {
        /**
         * One counter is shared by all SequenceKey instances, so each nextId call returns the next
         * integer.
         */
        private static int counter = 0;

        @Override
        public int nextId() {
            return counter++;
        }
    }

    public static final SequenceKey fillKey = new SequenceKey();
    public static final SequenceKey lineKey = new SequenceKey();
    public static final SequenceKey textKey = new SequenceKey();

    public static final OptionValue mode0 = new OptionValue((short) 0);
    public static final OptionValue mode1 = new OptionValue((short) 1);
    public static final OptionValue mode2 = new OptionValue((short) 2);
    public static final OptionValue mode3 = new OptionValue((short) 3);
    public static final OptionValue mode4 = new OptionValue((short) 4);
    public static final OptionValue mode5 = new OptionValue((short) 5);
    public static final OptionValue mode6 = new OptionValue((short) 6);
    public static final OptionValue mode7 = new OptionValue((short) 7);
    public static final OptionValue mode8 = new OptionValue((short) 8);
    public static final OptionValue mode9 = new OptionValue((short) 9);
    public static final OptionValue mode10 = new OptionValue((short) 10);
    public static final OptionValue mode11 = new OptionValue((short) 11);

    private ChartObject parent;
    private ChartObject owner;
    private int flags;
    private String text;
    private OptionValue mode;

    public ShapeOption(ChartObject parent, ChartObject owner) {
        super(parent);
        this.owner = owner;
        this.parent = parent;
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        // Instances cannot be duplicated through the copy machinery: both newInstance and copy
        // throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const source, CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        super.reset();
        // Only the mode is reset here; flags and text keep their values.
        mode = mode0;
    }

    public OptionValue getMode() {
        return mode;
    }

    public String getText() {
        return text;
    }

    public int getFlags() {
        return flags;
    }

    public void ensureFlag(OptionValue value) {
        mode = value;
        // The mode is guarded by lineKey, which readFrom and writeTo also use for it.
        setFlagSticky(lineKey, true);
    }

    public void setText(String text) {
        this.text = text;
        setFlagSticky(textKey, true);
    }

    public void setFlags(int value) throws InvalidArgumentException {
        // Rejects values that fail the general check or that the chart does not allow; a rejected
        // value changes nothing.
        if (!ChartUtil.isValidFlagSet(value)) {
            throw new InvalidArgumentException("InvalidArgument");
        }
        if (!canApplyFlags(value)) {
            throw new InvalidArgumentException("InvalidArgument");
        }
        applyFlags(value);
    }

    public void setModeIndex(short index) throws InvalidArgumentException {
        ensureFlag(modeForIndex(index));
    }

    public void applyFlags(int value) {
        this.flags = value;
        setFlagSticky(fillKey, true);
        // Bit 8 switches the owner to non-automatic; clearing the bit later does not switch it
        // back.
        if ((this.flags & 8) != 0) {
            owner.setAutomatic(false);
        }
    }

    @Override
    public void checkKey(FlagSet.Key key) throws InvalidArgumentException {
        if (!(key instanceof SequenceKey)) {
            throw new InvalidArgumentException("InvalidArgument");
        }
    }

    protected OptionValue modeForIndex(short index) throws InvalidArgumentException {
        switch (index) {
            case 0:
                return mode0;
            case 1:
                return mode1;
            case 2:
                return mode2;
            case 3:
                return mode3;
            case 4:
                return mode4;
            case 5:
                return mode5;
            case 6:
                return mode6;
            case 7:
                return mode7;
            case 8:
                return mode8;
            case 9:
                return mode9;
            case 10:
                return mode10;
            case 11:
                return mode11;
            default:
                throw new InvalidArgumentException("InvalidArgument");
        }
    }

    private boolean canApplyFlags(int value) {
        // Bit 16 needs a chart that allows the extended flag, and bit 8 is refused on a restricted
        // chart. Example: value 24 passes only if both conditions hold.
        if ((value & 16) != 0 && !parent.getChart().allowsExtendedFlag()) {
            return false;
        }
        return (value & 8) == 0 || !parent.getChart().isRestricted();
    }

    void readFrom(ShapeRecord source) throws InvalidArgumentException {
        // For a dirty key, the local value wins, and the key stays sticky only if it was fixed and
        // the value equals the record's value. A clean key takes the record's value, and the
        // setter marks it sticky. A mode index outside 0 to 11 in the record throws after the
        // flags have already been applied.
        if (testDirtyFlag(fillKey)) {
            setFlagSticky(fillKey, testFixedFlag(fillKey) && flags == source.flagBits);
        } else {
            applyFlags(source.flagBits);
        }
        if (testDirtyFlag(lineKey)) {
            setFlagSticky(lineKey, testFixedFlag(lineKey) && mode.getValue() == source.modeIndex);
        } else {
            ensureFlag(modeForIndex(source.modeIndex));
        }
        if (testDirtyFlag(textKey)) {
            setFlagSticky(textKey, testFixedFlag(textKey) && source.textEquals(text));
        } else {
            setText(source.text);
        }
    }

    void writeTo(ShapeRecord target) {
        if (testFixedFlag(fillKey)) {
            target.flagBits = (short) flags;
        }
        if (testFixedFlag(lineKey)) {
            target.modeIndex = mode.getValue();
            // Writing the mode of a grouped shape also marks its group's state as modified.
            if (target.shape.isGrouped()) {
                target.shape.getGroup().state.setModified(true);
            }
        }
        if (testFixedFlag(textKey)) {
            target.text = text;
        }
    }
}

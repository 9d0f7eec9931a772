/*
 * Describes one conditional formatting rule: its type and operator, up to two formulas held in
 * FormulaSlot objects, the style it applies, and for some types a color scale, icon set or data
 * bar. Formulas are parsed and formatted through the workbook's calc chain at a given cell, and
 * matches evaluates them at a cell to decide whether the rule applies; applyTo then writes the
 * rule's font, border and fill parts into a cell format. Copy calls carry formulas and parts
 * across sheets through a copy context, and FormatConditionArray is the typed list
 * ConditionalFormat keeps its rules in.
 */
package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.format.FontFormat;
import com.selnotia.enums.DateRange;
import com.selnotia.ss.CellValue;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.ss.Workbook;

public class FormatCondition extends CellStyle {
    private short type;
    public short operator;
    public FormatCondition.FormulaSlot formula1;
    public FormatCondition.FormulaSlot formula2;
    /**
     * Operand buffers for matches, allocated on first use and overwritten by each evaluation;
     * being transient, they are not serialized.
     */
    transient com.selnotia.util.ComplexCell cachedValue1;
    transient com.selnotia.util.ComplexCell cachedValue2;


    private ColorScale colorScale;
    private IconSet iconSet;
    public DataBar dataBar;
    public int priority;

    /** Lists of rules copy their rules: a copy of a list holds a copy of each rule. */
    public static class RuleListStrategy extends ObjectArray.DefaultArrayStrategy {
        @Override
        public void assignElements(Object[] other, Object[] target, int count, ObjectArray outgoing, int outgoingCount, CopyContext copyinfo) {
            // Each non-null rule is cloned with the copy context and nulls stay null; the outgoing
            // array and its count are not read.
            for (int i = 0; i < count; i++)
                target[i] = other[i] == null ? null : ((FormatCondition) other[i]).clone(copyinfo);
        }
    }

    public static final ObjectArray.ArrayStrategy s_arrayStrategy = new RuleListStrategy();

    public static class FormatConditionArray extends ObjectArray {
        private FormatCondition[] items;

        @Override
        public Mutable newInstance(CopyContext copyinfo) {
            return new FormatConditionArray();
        }

        /**
         * Keeps a typed view of the base class's array, as ConditionalFormatArray does, so get
         * needs no cast.
         */
        @Override
        protected void setArray(Object[] arr) {
            super.setArray(arr);
            this.items = ((FormatCondition[]) (FormatCondition[]) arr);
        }

        public FormatCondition get(int index) {
            return this.items[index];
        }

        public FormatConditionArray() {
            super(FormatCondition.class);
        }
    }

    public class FormulaSlot implements ValueHolder {
        public CellValue value;

        /**
         * Swaps in the new value and hands back the previous one, which is null for a slot never
         * set.
         */
        public CellValue exchange(CellValue newValue) {
            CellValue oldValue = this.value;
            this.value = newValue;
            return oldValue;
        }
    }

    public boolean stopIfTrue;

    public DateRange timePeriod = DateRange.Yesterday;

    private String text;

    public FormatCondition(Sheet sheet) {
        this((com.selnotia.ss.WorksheetImpl) sheet);
    }

    /**
     * Returns null when no formula is set; otherwise the parsed formula is formatted back to text
     * for the given row and column through the calc chain.
     */
    public String formula1Text(int row, int col) {
        Workbook host = getWorkbook();
        return this.formula1.value == null ? null : host.getCalcChain().formatValue(this.formula1.value, host, null, row, col, host.getContext().getOptions(536870912)).toString();
    }

    public String formula2Text(int row, int col) {
        Workbook host = getWorkbook();
        return this.formula2.value == null ? null : host.getCalcChain().formatValue(this.formula2.value, host, null, row, col, host.getContext().getOptions(536870912)).toString();
    }

    public short getType() {
        return this.type;
    }

    public short getOperator() {
        return this.operator;
    }

    @Override
    public StyleFormat getStyleFormat() {
        getWorkbook();
        StyleFormat f = super.getStyleFormat();
        // The style format is marked restricted with only the listed attribute codes allowed; any
        // failure while setting them is ignored and the format is returned as it stands.
        try {
            f.setRestricted(true);
            f.setAllowed((short) 2, true);
            f.setAllowed((short) 3, true);
            f.setAllowed((short) 5, true);
            f.setAllowed((short) 4, true);
            f.setAllowed((short) 6, true);
            f.setAllowed((short) 13, true);
            f.setAllowed((short) 14, true);
            f.setAllowed((short) 15, true);
        } catch (Throwable ignored) {
        }
        return f;
    }

    @Override
    public void setStyleFormat(StyleFormat f) throws InvalidArgumentException {
        super.setStyleFormat(f);
    }

    protected CellValue parseFormula(String formulaText, int row, int col, FormulaOptions ctx) throws InvalidArgumentException {
        Workbook wb = getWorkbook();
        // Null text gives a null value, so setFormula1 or setFormula2 with null clears that slot.
        return formulaText == null ? null : wb.getCalcChain().parseFormula(formulaText, wb, null, row, col, 12288, null, ctx);
    }

    public void setFormula1(String newFormula, int row, int col) throws InvalidArgumentException {

        Workbook host = getWorkbook();
        try {
            // The slot changes only when parsing returns; a parse error propagates as
            // InvalidArgumentException and the old formula stays.
            this.formula1.value = parseFormula(newFormula, row, col, host.getContext().getOptions(536870912));
        } finally {

        }
    }

    public void setFormula2(String newFormula, int row, int col) throws InvalidArgumentException {

        Workbook host = getWorkbook();
        try {
            this.formula2.value = parseFormula(newFormula, row, col, host.getContext().getOptions(536870912));
        } finally {

        }
    }

    public void setOperator(short newOperator) {
        // Only a type 1 rule takes the new operator; any other type falls back to operator 0, and
        // passing the current operator changes nothing.
        if (newOperator != this.operator) {
            switch (this.type) {
                case 1:
                    this.operator = newOperator;
                    break;
                default:
                    this.operator = ((short) (0));
            }
        }
    }

    public void setOperatorRaw(short value) {
        this.operator = value;
    }

    public void setType(short newType) {
        // Changing the type resets the operator to 0; then type 1 starts with operator 1 and types
        // 6, 3 and 4 get a new icon set, color scale or data bar. Setting the same type again
        // changes nothing.
        if (newType != this.type) {
            this.type = newType;
            this.operator = ((short) (0));
            switch (this.type) {
                case 1:
                    this.operator = ((short) (1));
                    break;
                case 6:
                    this.iconSet = new IconSet();
                    break;
                case 2:
                    this.operator = ((short) (0));
                    break;
                case 3:
                    this.colorScale = new ColorScale();
                    break;
                case 4:
                    this.dataBar = new DataBar();
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // A rule counts as empty when it has no formula at all, or when it has none of font,
        // border or fill whatever its formulas; the bitwise or runs all three checks.
        return ((this.formula1.value == null) && (this.formula2.value == null)) || (!(hasFont() | hasBorder() | hasFill()));
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        com.selnotia.ss.CopyContext info = com.selnotia.ss.CopyContext.create(copyinfo, null);
        // The new rule belongs to the context's target sheet, or to this rule's sheet when there
        // is none.
        com.selnotia.ss.WorksheetImpl dstObject = !info.hasTargetSheet() ? getSheet() : info.getTargetSheet();
        return new FormatCondition(dstObject);
    }

    @Override
    public void copy(Const srcObject, CopyContext copyinfo) {
        super.copy(srcObject, copyinfo);
        // A source of another class keeps only what the base copy took.
        if (!(srcObject instanceof FormatCondition))
            return;
        FormatCondition src = (FormatCondition) srcObject;
        com.selnotia.ss.CopyContext info = com.selnotia.ss.CopyContext.create(copyinfo, null);
        this.type = src.type;
        this.operator = src.operator;
        this.stopIfTrue = src.stopIfTrue;
        this.text = src.text;
        this.priority = src.priority;
        // Formula values come from resolve with the context, and the scale, icon set and data bar
        // from duplicate, with null staying null.
        this.formula1.value = (src.formula1.value == null ? null : src.formula1.value.resolve(info));
        this.formula2.value = (src.formula2.value == null ? null : src.formula2.value.resolve(info));
        this.colorScale = (src.colorScale == null ? null : src.colorScale.duplicate());
        this.iconSet = (src.iconSet == null ? null : src.iconSet.duplicate());
        this.dataBar = (src.dataBar == null ? null : src.dataBar.duplicate());
    }

    @Override
    public boolean equals(Const srcObject) {
        if (!(srcObject instanceof FormatCondition)) {
            return false;
        }
        FormatCondition fc = (FormatCondition) srcObject;
        // Formula values are compared by reference, and a rule holding a color scale, icon set or
        // data bar equals no rule, itself included; the base class's style comparison comes last.
        return (this.type == fc.type) && (this.operator == fc.operator) && (this.formula1.value == fc.formula1.value) && (this.formula2.value == fc.formula2.value) && (this.colorScale == null) && (fc.colorScale == null) && (this.iconSet == null) && (fc.iconSet == null) && (this.dataBar == null) && (fc.dataBar == null) && (super.equals(srcObject));
    }

    @Override
    public int compare(Const srcObject) {
        // Gives only equality: 0 when equal, 1 otherwise, never a negative order.
        return equals(srcObject) ? 0 : 1;
    }

    public boolean matches(com.selnotia.ss.Cell t, int row, int col) {
        boolean result = false;
        com.selnotia.formula.FormulaEngine exec = getWorkbook().getCalcChain();
        // Without a calc chain nothing is evaluated and the result is false.
        if (exec != null) {
            if (this.cachedValue1 == null)
                this.cachedValue1 = ((com.selnotia.util.ComplexCell) exec.newOperand());
            if (this.formula1.value != null)
                this.cachedValue1.copy((com.selnotia.util.ComplexCell) exec.evaluate(this.formula1.value, getSheet(), row, col, true), null);
            switch (this.type) {

                case 1:
                    // Type 1 compares the cell value with the formula results, keeping the sign of
                    // each comparison in x and y; a missing cell never matches.
                    if (t == null)
                        break;
                    int x = t.compare(this.cachedValue1);
                    int y = 0;
                    switch (this.operator) {
                        case 1:
                        case 2:
                            if (this.cachedValue2 == null)
                                this.cachedValue2 = ((com.selnotia.util.ComplexCell) exec.newOperand());
                            if (this.formula2.value != null)
                                this.cachedValue2.copy((com.selnotia.util.ComplexCell) exec.evaluate(this.formula2.value, getSheet(), row, col, true), null);
                            y = t.compare(this.cachedValue2);
                            // Operators 1 and 2 test whether the value lies between the two
                            // results in either order: with x = -1 against the first and y = 1
                            // against the second, the second clause holds. Operator 2 negates
                            // that.
                            if (((x >= 0) && (y <= 0)) || ((y >= 0) && (x <= 0)))
                                result = true;
                            if (this.operator == 2)
                                result = !result;
                            break;
                        // Operators 3 to 8 test only x: zero, nonzero, positive, negative, not
                        // negative and not positive.
                        case 3:
                            if (x == 0)
                                result = true;
                            break;
                        case 4:
                            if (x != 0)
                                result = true;
                            break;
                        case 5:
                            if (x > 0)
                                result = true;
                            break;
                        case 6:
                            if (x < 0)
                                result = true;
                            break;
                        case 7:
                            if (x >= 0)
                                result = true;
                            break;
                        case 8:
                            if (x <= 0)
                                result = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // Type 2 matches when the first formula gives a number or boolean that reads
                    // as true; other types never match here.
                    result = (this.cachedValue1.isNumber() || this.cachedValue1.isBoolean()) && this.cachedValue1.getBoolean();
            }
        }
        return result;
    }

    public void applyTo(com.selnotia.ss.CellFormat cf) {
        if (hasFont()) {
            // The cell format's font is replaced by a clone before any attribute is set, and only
            // the parts this rule has are written.
            cf.font = ((com.selnotia.font.Font2) cf.font.clone(getWorkbook().getFormulaContext()));
            if (hasFontStyle()) {
                cf.font.bold = isBold();
                cf.font.italic = isItalic();
            }
            if (hasOutline())
                cf.font.outline = isOutline();
            if (hasShadow())
                cf.font.shadow = (getShadow() != 0);
            if (hasFontColor())
                cf.font.setColor(new com.selnotia.font.FontColor(getFontColor().getIndex() & 0xFF, getFontColor().getRgb()));
            // The used flag marks a whole category even when only some of its parts were written.
            cf.fontUsed = true;
        }
        if (hasBorder()) {
            // Each border side is copied, color and style together, only when the rule defines
            // that side.
            if (hasBottomBorder()) {
                cf.border.bottomColor = getBorder().bottomColor;
                cf.border.bottomStyle = getBorder().bottomStyle;
            }
            if (hasRightBorder()) {
                cf.border.rightColor = getBorder().rightColor;
                cf.border.rightStyle = getBorder().rightStyle;
            }
            if (hasLeftBorder()) {
                cf.border.leftColor = getBorder().leftColor;
                cf.border.leftStyle = getBorder().leftStyle;
            }
            if (hasTopBorder()) {
                cf.border.topColor = getBorder().topColor;
                cf.border.topStyle = getBorder().topStyle;
            }
            cf.borderUsed = true;
        }
        if (hasFill()) {
            // Pattern, pattern color and background are each taken only when the rule sets them.
            if (hasPattern()) {
                cf.pattern = getPattern();
            }
            if (hasPatternColor()) {
                cf.foreground = getPatternColor();
            }
            if (hasBackgroundColor()) {
                cf.background = getBackgroundColor();
            }
            cf.fillUsed = true;
        }

    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void markUsed() {
        // ConditionalFormat.markUsed calls this for every rule it holds.
        if (this.formula1.value != null)
            this.formula1.value.setUsed();
        if (this.formula2.value != null)
            this.formula2.value.setUsed();
    }

    public FormatCondition(com.selnotia.ss.WorksheetImpl parent) {
        super(parent);
        // Both slots are created here, so formula1 and formula2 are not null after construction;
        // their values start null.
        this.formula1 = new FormulaSlot();
        this.formula2 = new FormulaSlot();
        this.type = 1;
        this.operator = 1;
    }

    public ColorScale getColorScale() {
        return this.colorScale;
    }

    public IconSet getIconSet() {
        return iconSet;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public static String[] TYPE_NAMES = {"none", "num", "min", "max", "percent",
                                         "percentile", "formula", "autoMin",
                                         "autoMax"};

}

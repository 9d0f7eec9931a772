package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.format.FontFormat;
import com.selnotia.enums.DateRange;
import com.selnotia.util.CellValue;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;

/**
 * One conditional formatting rule: a type, an operator, up to two formulas and the format it
 * applies. It can also hold a color scale, an icon set or a data bar.
 */
public class FormatCondition extends CellStyle {
    private short type;
    public short operator;
    public FormatCondition.FormulaSlot formula1;
    public FormatCondition.FormulaSlot formula2;
    /**
     * Created on first use in matches() and reused after that. Each is refilled only when its
     * formula is set, so with no formula it keeps the value from an earlier call.
     */
    transient CellValue cachedValue1;
    transient CellValue cachedValue2;


    private ColorScale colorScale;
    private IconSet iconSet;
    public DataBar dataBar;
    public int priority;

    public static class FormatConditionArray extends ObjectArray {
        private FormatCondition[] items;

        @Override
        public Mutable newInstance(CopyContext copyinfo) {
            return new FormatConditionArray();
        }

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

    /**
     * Holds one formula; exchange() stores the new one and returns the previous one.
     */
    public class FormulaSlot implements ValueHolder {
        public Formula value;

        public Formula exchange(Formula newValue) {
            Formula oldValue = this.value;
            this.value = newValue;
            return oldValue;
        }
    }

    public boolean stopIfTrue;

    public DateRange timePeriod = DateRange.Yesterday;

    private String text;

    public FormatCondition(Sheet sheet) {
        this((Worksheet2) sheet);
    }

    /**
     * Writes the formula relative to (row, col); returns null when no formula is set.
     */
    public String formula1Text(int row, int col) {
        Workbook host = getWorkbook();
        return this.formula1.value == null ? null : host.getFormulaWriter().getRangeValue(this.formula1.value, host, null, row, col, host.getSettings().getFormulaOptions(536870912)).toString();
    }

    public String formula2Text(int row, int col) {
        Workbook host = getWorkbook();
        return this.formula2.value == null ? null : host.getFormulaWriter().getRangeValue(this.formula2.value, host, null, row, col, host.getSettings().getFormulaOptions(536870912)).toString();
    }

    public short getType() {
        return this.type;
    }

    public short getOperator() {
        return this.operator;
    }

    /**
     * Limits the style format to the attributes a condition may change. If setting them throws,
     * the format is returned with whatever was set before the failure.
     */
    @Override
    public StyleFormat getStyleFormat() {
        getWorkbook();
        StyleFormat f = super.getStyleFormat();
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

    protected Formula parseFormula(String formulaText, int row, int col, FormulaOptions ctx) throws InvalidArgumentException {
        Workbook wb = getWorkbook();
        // Null text gives a null formula, which clears the slot.
        return formulaText == null ? null : wb.formulaSupport.getEditor().parseFormula(formulaText, wb, null, row, col, 12288, null, ctx);
    }

    public void setFormula1(String newFormula, int row, int col) throws InvalidArgumentException {

        Workbook host = getWorkbook();
        try {
            this.formula1.value = parseFormula(newFormula, row, col, host.getSettings().getFormulaOptions(536870912));
        } finally {

        }
    }

    public void setFormula2(String newFormula, int row, int col) throws InvalidArgumentException {

        Workbook host = getWorkbook();
        try {
            this.formula2.value = parseFormula(newFormula, row, col, host.getSettings().getFormulaOptions(536870912));
        } finally {

        }
    }

    /**
     * A new operator is kept only for type 1. For any other type, a change sets the operator to 0.
     */
    public void setOperator(short newOperator) {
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

    /**
     * Setting the same type again does nothing. A change resets the operator: type 1 gets 1 and
     * all others get 0. Types 6, 3 and 4 get a new IconSet, ColorScale or DataBar; objects of the
     * other kinds are kept.
     */
    public void setType(short newType) {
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
        // Empty when both formulas are null, or when there is no font, border or fill change. The
        // non-short-circuit | calls all three checks.
        return ((this.formula1.value == null) && (this.formula2.value == null)) || (!(hasFontChanges() | hasBorderChanges() | hasFillChanges()));
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        SheetCopyContext info = SheetCopyContext.of(copyinfo, null);
        Worksheet2 dstObject = !info.hasTargetSheet() ? getSheet() : info.getTargetSheet();
        return new FormatCondition(dstObject);
    }

    @Override
    public void copy(Const srcObject, CopyContext copyinfo) {
        super.copy(srcObject, copyinfo);
        FormatCondition src = (FormatCondition) srcObject;
        SheetCopyContext info = SheetCopyContext.of(copyinfo, null);
        this.type = src.type;
        this.operator = src.operator;
        this.stopIfTrue = src.stopIfTrue;
        this.text = src.text;
        this.priority = src.priority;
        // Formulas are copied through the copy context; the other parts use duplicate().
        this.formula1.value = (src.formula1.value == null ? null : src.formula1.value.copyFor(info));
        this.formula2.value = (src.formula2.value == null ? null : src.formula2.value.copyFor(info));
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
        // Formulas are compared by identity, not by content. A condition holding a color scale,
        // icon set or data bar is never equal to anything, itself included.
        return (this.type == fc.type) && (this.operator == fc.operator) && (this.formula1.value == fc.formula1.value) && (this.formula2.value == fc.formula2.value) && (this.colorScale == null) && (fc.colorScale == null) && (this.iconSet == null) && (fc.iconSet == null) && (this.dataBar == null) && (fc.dataBar == null) && (super.equals(srcObject));
    }

    @Override
    public int compare(Const srcObject) {
        // Returns only 0 or 1, so it gives no ordering.
        return equals(srcObject) ? 0 : 1;
    }

    /**
     * Returns false when there is no editor, or when t is null for type 1. For type 1, x and y are
     * the signs of the cell value against formula1 and formula2. Operator 1 is an inclusive
     * between in either bound order: value 7, bounds 10 and 5 gives x<0, y>0 and so true. Operator
     * 2 negates it; operators 3 to 8 are =, <>, >, <, >=, <=. Type 2 uses the truth of formula1;
     * other types give false.
     */
    boolean matches(CellTypeUtil t, int row, int col) {
        boolean result = false;
        WorkbookEditor exec = getWorkbook().formulaSupport.getEditor();
        if (exec != null) {
            if (this.cachedValue1 == null)
                this.cachedValue1 = ((CellValue) exec.createValue());
            if (this.formula1.value != null)
                ((MutableValue) this.cachedValue1).set(exec.createShape(this.formula1.value, getSheet(), row, col, true));
            switch (this.type) {

                case 1:
                    if (t == null)
                        break;
                    int x = t.compareValue(this.cachedValue1);
                    int y = 0;
                    switch (this.operator) {
                        case 1:
                        case 2:
                            if (this.cachedValue2 == null)
                                this.cachedValue2 = ((CellValue) exec.createValue());
                            if (this.formula2.value != null)
                                ((MutableValue) this.cachedValue2).set(exec.createShape(this.formula2.value, getSheet(), row, col, true));
                            y = t.compareValue(this.cachedValue2);
                            if (((x >= 0) && (y <= 0)) || ((y >= 0) && (x <= 0)))
                                result = true;
                            if (this.operator == 2)
                                result = !result;
                            break;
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
                    result = this.cachedValue1.isTrue(getWorkbook().getSettings());
            }
        }
        return result;
    }

    /**
     * Copies only the attributes this condition sets onto cf and flags each changed group. The
     * font is replaced by a clone before it is changed.
     */
    void saveTo(CellFormat cf) {
        if (hasFontChanges()) {
            cf.font = ((FontFormat) cf.font.clone(getSheet().owner.createCopyContext()));
            if (hasFontStyle()) {
                cf.font.bold = isBold();
                cf.font.italic = isItalic();
            }
            if (hasOutline())
                cf.font.outline = isOutline();
            if (hasShadow())
                cf.font.shadow = (getShadow() != 0);
            if (hasFontColor())
                cf.font.setColor(getFontColor());
            cf.fontChanged = true;
        }
        if (hasBorderChanges()) {
            if (hasBottomBorder()) {
                cf.borders.bottomColor = getBorders().bottomColor;
                cf.borders.bottomStyle = getBorders().bottomStyle;
            }
            if (hasRightBorder()) {
                cf.borders.rightColor = getBorders().rightColor;
                cf.borders.rightStyle = getBorders().rightStyle;
            }
            if (hasLeftBorder()) {
                cf.borders.leftColor = getBorders().leftColor;
                cf.borders.leftStyle = getBorders().leftStyle;
            }
            if (hasTopBorder()) {
                cf.borders.topColor = getBorders().topColor;
                cf.borders.topStyle = getBorders().topStyle;
            }
            cf.bordersChanged = true;
        }
        if (hasFillChanges()) {
            if (hasPattern()) {
                cf.pattern = getPattern();
            }
            if (hasPatternColor()) {
                cf.patternColor = getPatternColor();
            }
            if (hasBackgroundColor()) {
                cf.backgroundColor = getBackgroundColor();
            }
            cf.fillChanged = true;
        }

    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void markUsed() {
        if (this.formula1.value != null)
            this.formula1.value.setUsed();
        if (this.formula2.value != null)
            this.formula2.value.setUsed();
    }

    /**
     * New conditions start as type 1 with operator 1.
     */
    FormatCondition(Worksheet2 parent) {
        super(parent);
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

package com.selnotia.ss.pivot;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.CopyContext;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.TypedArrayList;
import com.selnotia.util.UnicodeCharSet;

/**
 * A table or column reference used in a formula.
 */
public class RangeRef extends MutableConst {
    private int sheetIndex;
    private double numberValue;
    private double numberOffset;
    private boolean isError;
    private boolean rowRelative;
    private boolean colRelative;
    private int offsetValue;
    private boolean useOffset;
    private PivotField2 sheet;
    private Value column;
    
    /**
     * Array of range references.
     */
    public static class RangeRefArray extends TypedArrayList {
        /**
         * Typed view of the backing array, kept in step by setArray so getEntry needs no cast.
         */
        private RangeRef[] entries;

        @Override
        protected Mutable createInstance(CopyContext context) {
            return new RangeRefArray();
        }

        @Override
        protected void setArray(Object[] data) {
            super.setArray(data);
            entries = (RangeRef[]) data;
        }
        
        /**
         * Retrieves the item at the specified position.
         * @param index The index for this item.
         * @return RangeRef representing the item.
         */
        protected RangeRef getEntry(int index) {
            return entries[index];
        }

        /** The reference at the given position. */
        public RangeRef get(int index) {
            return getEntry(index);
        }
        
        /**
         * Constructor.
         */
        public RangeRefArray() {
            super(RangeRef.class);
        }
    }
    
    public boolean isError() {
        return isError;
    }
    
    public void setError(boolean error) {
        isError = error;
    }

    /** True when the reference names nothing the formula can read: it evaluates to an error. */
    public boolean isInvalid() {
        return isError;
    }

    public boolean isDisabled() {
        return isError;
    }

    public boolean isBlank() {
        return isError;
    }

    /** The cache field the reference names. */
    public PivotField2 getField() {
        return sheet;
    }

    /** The item of the field the reference names, when it names one. */
    public Value getItem() {
        return column;
    }

    public Value getItemValue() {
        return column;
    }

    /** True when the reference names an item of its field, as Field[Item]. */
    public boolean isItemFilter() {
        return rowRelative;
    }

    /** True when the item is given by position (Field[3]) or offset (Field[-1]) rather than by name. */
    public boolean isInverted() {
        return colRelative;
    }

    public boolean usesItemIndex() {
        return colRelative;
    }

    /** The position or offset of the item when it is given by one. */
    public int getItemIndex() {
        return offsetValue;
    }

    /** True when the item position is an offset from the current item. */
    public boolean hasFlag0010() {
        return useOffset;
    }

    /** Sets the value the reference reads as while its formula is evaluated. */
    public void setValue(double value) {
        setNumber(value);
    }

    /** Sets the error code the reference reads as; 0 for none. */
    public void setError(double code) {
        setNumberOffset(code);
    }
    
    protected PivotField2 getSheet() {
        return sheet;
    }
    
    protected void setSheet(PivotField2 sheet) {
        this.sheet = sheet;
    }
    
    protected int getSheetIndex() {
        return sheetIndex;
    }
    
    protected void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }
    
    protected boolean isRowRelative() {
        return rowRelative;
    }

    protected void setRowRelative(boolean rowRelative) {
        this.rowRelative = rowRelative;
    }

    protected boolean isColRelative() {
        return colRelative;
    }

    protected void setColRelative(boolean colRelative) {
        this.colRelative = colRelative;
    }

    protected Value getColumn() {
        return column;
    }

    protected void setColumn(Value column) {
        this.column = column;
    }
    
    protected int getOffsetValue() {
        return offsetValue;
    }
    
    protected void setOffsetValue(int offsetValue) {
        this.offsetValue = offsetValue;
    }
    
    protected boolean isOffset() {
        return useOffset;
    }
    
    protected void setOffset(boolean useOffset) {
        this.useOffset = useOffset;
    }
    
    protected void setNumber(double numberValue) {
        this.numberValue = numberValue;
        // A new number clears any error code left by an earlier result.
        numberOffset = 0;
    }

    protected void setNumberOffset(double numberOffset) {
        this.numberOffset = numberOffset;
    }

    /**
     * Creates a new, empty RangeRef.
     */
    @Override
    public Mutable newInstance(CopyContext context) {
        return new RangeRef();
    }
    
    /**
     * Copies the contents of the specified RangeRef to this one.
     * @param other The RangeRef to copy from.
     * @param context The CopyContext to use.
     */
    @Override
    public void copy(Const other, CopyContext context) {
        RangeRef ref = (RangeRef) other;
        isError = ref.isError;
        rowRelative = ref.rowRelative;
        colRelative = ref.colRelative;
        sheetIndex = ref.sheetIndex;
        offsetValue = ref.offsetValue;
        useOffset = ref.useOffset;
        super.copy(other, context);
        // Table and column are mapped through the clone context so the copy refers to objects of
        // the cloned model, or stays null.
        sheet = ref.sheet != null ? (PivotField2) com.selnotia.util.CopyHelper.resolve(ref.sheet, context) : null;
        column = ref.column != null ? (Value) com.selnotia.util.CopyHelper.resolve(ref.column, context) : null;
    }
    
    /**
     * Only the flags and links are cleared; the index, offset and stored results keep their
     * values.
     */
    protected void reset() {
        isError = false;
        sheet = null;
        rowRelative = colRelative = useOffset = false;
        column = null;
    }
    
    /**
     * Error references stay unresolved. The table is looked up by index only when not already
     * linked, and a row-relative absolute column takes its column from offsetValue.
     */
    protected void resolve(SheetModel book) {
        if (isError)
            return;
        if (sheet == null)
            sheet = book.getCell(sheetIndex);
        if (isRowRelative() && !isColRelative())
            setColumn(sheet.getItemAt(getOffsetValue()));
    }
    
    /**
     * The error flag wins over everything; otherwise a nonzero numberOffset is written as an error
     * code, and only then the number.
     */
    protected void writeValue(ComplexCell cell) {
        if (isError)
            cell.setType((short) 4);
        else if (numberOffset != 0)
            cell.setError((int) numberOffset);
        else
            cell.setNumber(numberValue);
    }
    
    /**
     * Writes the reference back in the form the parser reads. An error reference becomes error
     * text and a whole table its name. A column becomes Table[Column], Table[n] or a quoted column
     * name alone.
     */
    void writeFormula(FormulaParser parser, UnicodeCharSet charSet, CharBuffer out) {
        out.clear();
        if (isError) {
            out.append(IntItem.NAMES[5 - 1]);
        } else {
            CharBuffer name = parser.getRangeAt(sheet.getLegacyNewIndex());
            if (!isRowRelative()) {
                // A name is quoted when the character set requires it or it does not start with a
                // letter.
                boolean quote = charSet.needsQuotes(name) || !charSet.isLetter(charSet.toCode(name.charAt(0)));
                if (quote)
                    out.append('\'');
                out.appendName(charSet, name, quote);
                if (quote)
                    out.append('\'');
            } else {
                CharBuffer col = null;
                boolean external = isColRelative();
                if (!external) {
                    col = parser.resolveTableColumn(name, getColumn().getLegacyNewIndex());
                    if (col == null)
                        throw new java.lang.AssertionError();
                    // supportsNames is true here, so columns are always qualified by their table;
                    // otherwise only a column name also found in another table is qualified.
                    external = parser.supportsNames();
                    if (!external) {
                        for (int i = 0; i < parser.getSheetCount(); i++) {
                            CharBuffer source = parser.getRangeAt(i);
                            if (source != name && parser.containsRange(source, col)) {
                                external = true;
                                break;
                            }
                        }
                    }
                }
                if (external) {
                    boolean quote = charSet.needsQuotes(name) || !charSet.isLetter(charSet.toCode(name.charAt(0)));
                    if (quote)
                        out.append('\'');
                    out.appendName(charSet, name, quote);
                    if (quote)
                        out.append('\'');
                    out.append('[');
                    if (!isColRelative()) {
                        quote = charSet.needsQuotes(col) || !charSet.isLetter(charSet.toCode(col.charAt(0)));
                        if (quote)
                            out.append('\'');
                        out.appendName(charSet, col, quote);
                        if (quote)
                            out.append('\'');
                    } else {
                        // Inverse of parsing: stored offset 2 without sign prints as "[3]", signed
                        // -1 as "[-1]" and signed 0 as "[+0]".
                        if (isOffset() && offsetValue >= 0)
                            out.append('+');
                        parser.getSettings().formatValue(isOffset() ? (double) offsetValue : offsetValue + 1, out, parser.getSettings().getFormatFactory().decimalSeparator);
                    }
                    out.append(']');
                } else {
                    out.append('\'');
                    out.appendName(charSet, col, true);
                    out.append('\'');
                }
            }
        }
    }
}

/*
 * Parses the field and item references in a formula and keeps each distinct reference once in an
 * owned RangeRef list, so a formula's evaluation can feed one value per slot. parse reads a quoted
 * or plain name, then parseFormulaBody resolves it against the workbook's fields. In shared mode
 * the name must be a whole field. Otherwise it may be a field followed by Field[Item], Field[n] or
 * Field[±n], or a bare item name found in exactly one field. Each accepted reference leaves its
 * slot in getIndex and sets the result flags, and the package-private lookup methods near the end
 * are the workbook hooks this resolution goes through.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.NameResolver;

/**
 * Resolves table and column references in formulas.
 */
public class FormulaParser extends com.selnotia.util.MutableConst implements NameResolver {
    private final SheetModel workbook;
    /**
     * One RangeRef per distinct reference; the resolve methods search it before appending, so its
     * positions are the slot numbers reported by getIndex and used by setEntryValue and
     * writeEntry.
     */
    private final RangeRef.RangeRefArray entries = new RangeRef.RangeRefArray();
    /**
     * Scratch text for the name being read; it is reused, which is why parseFormulaBody copies it
     * before bracket contents overwrite it.
     */
    private final com.selnotia.util.CharBuffer nameBuffer = new com.selnotia.util.CharBuffer();
    /**
     * When true, a plain name may also begin with a digit.
     */
    private boolean allowNames;
    /**
     * In shared mode a name resolves only as a whole field, and field entries are created with the
     * row-relative flag off.
     */
    private boolean shared;
    /**
     * Zeroed at the start of each parse and set only when a reference is accepted.
     */
    private short resultFlags;
    /**
     * Slot of the last resolved reference, or -1 when none has been resolved since clear or since
     * the current lookup began.
     */
    private int currentIndex;
    /**
     * When set, a bare item name must belong to this field, and countMatches checks no other
     * field.
     */
    private PivotField2 table;
    private double numberValue;
    /**
     * Last evaluation result written by setValue(ComplexCell); getError/getNumberKind and
     * getValue/getNumberValue read these same two fields.
     */
    private double numberKind;

    FormulaParser(SheetModel book, boolean shared) {
        workbook = book;
        this.shared = shared;
    }

    final com.selnotia.ss.Workbook getContext() {
        return workbook.getBook();
    }

    final com.selnotia.util.Workbook getSettings() {
        return getContext().getContext();
    }

    final int getEntryCount() {
        return entries.size();
    }

    final RangeRef getEntry(int i) {
        return entries.getEntry(i);
    }

    final void clearEntries() {
        entries.clear();
    }

    final void addEntry(RangeRef entry) {
        entries.add((Object) entry);
    }

    /**
     * Makes this list match op's entry by entry: slots already holding a reference are overwritten
     * in place, and empty ones receive a clone made for this workbook's formula context.
     */
    final void copyFrom(PivotOp op) {
        int count = op.getEntryCount();
        entries.ensureCapacity(count, false);
        for (int i = 0; i < count; i++) {
            if (getEntry(i) == null) {
                entries.set(i, op.getEntry(i).clone(getContext().getFormulaContext()));
            } else {
                getEntry(i).copy(op.getEntry(i), null);
            }
        }
    }

    final RangeRef.RangeRefArray cloneEntries() {
        return (RangeRef.RangeRefArray) entries.clone(getContext().getFormulaContext());
    }

    final void setEntries(RangeRef.RangeRefArray source) {
        entries.copy(source, null);
    }

    final boolean isAllowNames() {
        return allowNames;
    }

    final void setAllowNames(boolean d) {
        allowNames = d;
    }

    final void setTable(PivotField2 field) {
        table = field;
    }

    final PivotField2 getTable() {
        return table;
    }

    final void setShared(boolean e) {
        shared = e;
    }

    final boolean isShared() {
        return shared;
    }

    final double getNumberKind() {
        return numberKind;
    }

    final void setNumberKind(double kind) {
        numberKind = kind;
    }

    final double getNumberValue() {
        return numberValue;
    }

    final void setNumberValue(double value) {
        numberValue = value;
    }

    /** Takes the references of a formula as the entries its evaluation reads. */
    final void load(RangeRef.RangeRefArray rules) {
        setEntries(rules);
    }

    final int count() {
        return getEntryCount();
    }

    final RangeRef getRule(int i) {
        return getEntry(i);
    }

    /** The result of the last evaluation: its error code (0 for none) and its number. */
    final double getError() {
        return numberKind;
    }

    final double getValue() {
        return numberValue;
    }

    final void setError(double code) {
        numberKind = code;
    }

    final void setValue(double value) {
        numberValue = value;
    }

    /**
     * Counts the fields in which name is an item. Each match also goes through resolveRange, so it
     * registers or reuses an entry and moves currentIndex to it.
     */
    final int countMatches(com.selnotia.util.CharBuffer name) {
        int count = 0;
        if (getTable() != null) {
            if (resolveRange(getTable().getName(), name)) {
                ++count;
            }
        } else {
            // Without a table restriction every field is tried, stopping at the second match
            // because two already make the name ambiguous.
            int size = getSheetCount();
            for (int j = 0; j < size; j++) {
                if (resolveRange(getRangeAt(j), name)) {
                    if (++count > 1) {
                        return count;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Reads a plain name by peeking ahead without consuming; the parser only moves once
     * parseFormulaBody accepts the name. Returns false, consuming nothing, when the first
     * character cannot start a name.
     */
    final boolean parseName(com.selnotia.util.ComplexParser parser) throws com.selnotia.util.InvalidArgumentException {
        int i = 0;
        nameBuffer.clear();
        short first = parser.peek();
        com.selnotia.util.CharSetBase charSet = parser.charSet;
        if (first == '_' || first == '\\' || charSet.isLetter(first)
            || isAllowNames() && charSet.isDigit(first)) {
            nameBuffer.append(parser.charAt(i));
            for (++i;; ++i) {
                short ch;
                // Scanning stops at the end of input, at the first character outside the name set,
                // or once 255 characters are read; for example Sales[Region] stops at '[' with i =
                // 5 and nameBuffer holding Sales.
                if ((ch = parser.peekAt(i)) == 0
                    || !(charSet.isLetterOrDigit(ch) || ch == '_' || ch == '.'
                    || ch == '\\' || ch == '?' || charSet.isNameChar(ch)) || i >= 255) {
                    return parseFormulaBody(parser, i);
                }
                nameBuffer.append(parser.charAt(i));
            }
        }
        return false;
    }

    /**
     * Resolves name as a whole field: reuses the first entry on that field or appends a new one,
     * leaving its slot in currentIndex. Returns false when no field has that name.
     */
    private boolean resolveEntry(com.selnotia.util.CharBuffer name) {
        currentIndex = -1;
        PivotField2 field = getTableFor(name);
        if (field != null) {
            for (int i = 0; i < getEntryCount(); i++) {
                if (field == getEntry(i).getSheet()) {
                    currentIndex = i;
                    break;
                }
            }
            if (currentIndex < 0) {
                RangeRef entry = new RangeRef();
                entry.setSheet(field);
                // Only reached in shared mode, so this flag is stored false.
                entry.setRowRelative(!isShared());
                currentIndex = getEntryCount();
                addEntry(entry);
            }
            return true;
        }
        return false;
    }

    /**
     * Resolves other as an item of the field called name. An entry is reused only when it is on
     * the same field, names its item by value rather than position, and names the same item;
     * otherwise a new by-name entry is appended. Returns false, adding nothing, when the field has
     * no such item.
     */
    private boolean resolveRange(com.selnotia.util.CharBuffer name, com.selnotia.util.CharBuffer other) {
        Value value = getRangeEntry(name, other);
        if (value == null) {
            return false;
        }
        PivotField2 field = getTableFor(name);
        currentIndex = -1;
        for (int i = 0; i < getEntryCount(); i++) {
            RangeRef entry = getEntry(i);
            if (entry.getSheet() == field && !entry.isColRelative()
                && entry.getColumn() == value) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex < 0) {
            RangeRef entry = new RangeRef();
            entry.setSheet(field);
            entry.setRowRelative(true);
            entry.setColumn(value);
            entry.setColRelative(false);
            entry.setOffset(false);
            currentIndex = getEntryCount();
            addEntry(entry);
        }
        return true;
    }

    /**
     * Decides what the name in nameBuffer refers to; position is how many characters of it are
     * still unconsumed in the parser, 0 when parse has already read a quoted name. Malformed forms
     * throw BadFormula, while a name that matches nothing returns false.
     */
    private boolean parseFormulaBody(com.selnotia.util.ComplexParser parser, int position) throws com.selnotia.util.InvalidArgumentException {
        // Shared mode accepts only a whole-field name; anything else is an error rather than a
        // miss.
        if (isShared()) {
            if (resolveEntry(nameBuffer)) {
                parser.skipChars(position);
                resultFlags = 2176;
                return true;
            }
            throw new com.selnotia.util.InvalidArgumentException("BadFormula");
        }
        if (hasTable(nameBuffer)) {
            // Copied because nameBuffer is reused below for the item text.
            com.selnotia.util.CharBuffer name = new com.selnotia.util.CharBuffer(nameBuffer);
            parser.skipChars(position);
            notifyTable(name);
            // A field name must be followed directly by a bracketed item.
            short ch = parser.next();
            boolean signed = false;
            if (ch == '[') {
                parser.skipSpaces();
                short first = parser.peek();
                // A leading sign marks a relative offset such as Field[-1] or Field[+2].
                if (first == '-' || first == '+') {
                    signed = true;
                }
                if (signed || parser.charSet.isDigit(first)) {
                    int saved = parser.pos;
                    int closed = 0;
                    // A number only counts when it fits this range and is followed by ']';
                    // otherwise closed stays 0.
                    if (parser.parseInt(-32764, 32764)) {
                        parser.skipSpaces();
                        if (parser.acceptChar((short) 93)) {
                            closed = 1;
                        }
                    }
                    // A signed form has no name fallback, so Field[-x] is an error.
                    if (signed && closed == 0) {
                        throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                    }
                    if (closed != 0) {
                        int offset = parser.intValue;
                        // Positions are written 1-based and stored 0-based, so Field[3] stores 2;
                        // offsets are stored as written, so Field[-1] stores -1.
                        if (!signed) {
                            --offset;
                        }
                        currentIndex = -1;
                        PivotField2 field = getTableFor(name);
                        // Reuses an entry with the same field, the same kind (offset or position)
                        // and the same number.
                        for (int i = 0; i < getEntryCount(); i++) {
                            RangeRef entry = getEntry(i);
                            if (field == entry.getSheet() && entry.isColRelative()
                                && signed == entry.isOffset()
                                && offset == entry.getOffsetValue()) {
                                currentIndex = i;
                                break;
                            }
                        }
                        if (currentIndex < 0) {
                            RangeRef entry = new RangeRef();
                            entry.setSheet(field);
                            entry.setRowRelative(!isShared());
                            entry.setColRelative(true);
                            entry.setOffset(signed);
                            entry.setOffsetValue(offset);
                            currentIndex = getEntryCount();
                            addEntry(entry);
                        }
                    } else {
                        // An unsigned number not closed by ']' is reread from its start as an item
                        // name, so Field[2019 Q1] looks up the item named 2019 Q1.
                        parser.pos = saved;
                        nameBuffer.clear();
                        while (true) {
                            if ((ch = parser.next()) == 0) {
                                throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                            }
                            if (ch == 93) {
                                nameBuffer.trimSpaces();
                                if (resolveRange(name, nameBuffer)) {
                                    break;
                                } else {
                                    throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                                }
                            } else if (nameBuffer.length() > 255) {
                                throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                            }
                            nameBuffer.append(parser.charAt(-1));
                        }
                    }
                } else if (first == '\'') {
                    // Quoted item name: a doubled quote stands for one quote character, so
                    // 'O''Neil' reads as O'Neil; the closing quote must then be followed by
                    // optional spaces and ']'.
                    parser.advance();
                    nameBuffer.clear();
                    while (true) {
                        if ((ch = parser.next()) == 0) {
                            throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                        }
                        if (ch == 39) {
                            if (parser.peek() != 39) {
                                if (resolveRange(name, nameBuffer)) {
                                    break;
                                } else {
                                    throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                                }
                            }
                            parser.advance();
                        } else {
                            if (nameBuffer.length() > 255) {
                                throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                            }
                        }
                        nameBuffer.append(parser.charAt(-1));
                    }
                    parser.skipSpaces();
                    if (!parser.acceptChar((short) 93)) {
                        throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                    }
                } else {
                    // Unquoted item name: everything up to ']', trimmed of surrounding spaces;
                    // input that ends first, or text over 255 characters, is an error.
                    nameBuffer.clear();
                    while (true) {
                        if ((ch = parser.next()) == 0) {
                            throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                        }
                        if (ch == 93) {
                            nameBuffer.trimSpaces();
                            if (resolveRange(name, nameBuffer)) {
                                break;
                            } else {
                                throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                            }
                        } else if (nameBuffer.length() > 255) {
                            throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                        }
                        nameBuffer.append(parser.charAt(-1));
                    }
                }
            } else {
                throw new com.selnotia.util.InvalidArgumentException("BadFormula");
            }
            resultFlags = 2176;
            return true;
        } else if (matchesTable(nameBuffer)) {
            // Hook for names accepted without bracket syntax; the default accepts none.
            resultFlags = 2176;
            parser.skipChars(position);
            return true;
        }
        // Otherwise the name is tried as a bare item: if it is found in two or more fields it is
        // ambiguous and rejected, and if found in none the method returns false.
        int count = countMatches(nameBuffer);
        if (count > 1) {
            throw new com.selnotia.util.InvalidArgumentException("BadFormula");
        }
        if (count == 1) {
            // With a table restriction the match must be on that field.
            if (getTable() != null) {
                if (getTable() != getCurrentTarget()) {
                    throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                }
            }
            resultFlags = 2176;
            parser.skipChars(position);
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        super.clear();
        currentIndex = -1;
        shared = false;
        allowNames = false;
        table = null;
        nameBuffer.clear();
        // Each entry is reset before the list shrinks to zero.
        for (int i = 0; i < getEntryCount(); i++) {
            getEntry(i).reset();
        }
        entries.ensureCapacity(0, false);
    }

    void setUnsupported(boolean z) {
        throw new UnsupportedOperationException();
    }

    /**
     * The methods from here to getCurrentTarget are the lookups that parsing and
     * RangeRef.writeFormula go through; by default they read the workbook's fields by index or
     * name.
     */
    int getSheetCount() {
        return workbook.getCellCount();
    }

    com.selnotia.util.CharBuffer getRangeAt(int i) {
        return workbook.getCell(i).getName();
    }

    com.selnotia.util.CharBuffer resolveTableColumn(com.selnotia.util.CharBuffer name, int i) {
        // Text of the i-th item of the named field, formatted with the workbook settings;
        // RangeRef.writeFormula uses it to spell an item name.
        return workbook.findCell(name).getItemAt(i).evaluate(getSettings());
    }

    boolean hasTable(com.selnotia.util.CharBuffer name) {
        return workbook.findCell(name) != null;
    }

    boolean containsRange(com.selnotia.util.CharBuffer name, com.selnotia.util.CharBuffer other) {
        return workbook.findCell(name).indexOfName(other) != -1;
    }

    /**
     * RangeRef.writeFormula qualifies item references as Field[Item] when this is true, and
     * otherwise only when another field also has an item of that name.
     */
    boolean supportsNames() {
        return true;
    }

    PivotField2 getTableFor(com.selnotia.util.CharBuffer name) {
        return workbook.findCell(name);
    }

    Value getRangeEntry(com.selnotia.util.CharBuffer name, com.selnotia.util.CharBuffer other) {
        PivotField2 table = getTableFor(name);
        int index = table.indexOfName(other);
        return index >= 0 ? table.getItemAt(index) : null;
    }

    /**
     * Called after a field name is accepted and before its bracket is read; a subclass may throw
     * here to reject the field.
     */
    void notifyTable(com.selnotia.util.CharBuffer name) throws com.selnotia.util.InvalidArgumentException {}

    boolean matchesTable(com.selnotia.util.CharBuffer name) {
        return false;
    }

    /**
     * Field of the entry last resolved; valid only while currentIndex holds a slot, that is right
     * after a successful resolution.
     */
    PivotSource getCurrentTarget() {
        return getEntry(currentIndex).getSheet();
    }

    /**
     * Entry point for one reference at the parser's position. A name in single quotes is read with
     * '' as an escaped quote, and an unterminated or overlong quoted name restores the parser
     * position before throwing.
     */
    public boolean parse(com.selnotia.util.ComplexParser parser) throws com.selnotia.util.InvalidArgumentException {
        resultFlags = 0;
        int saved = parser.pos;
        if (parser.peek() == '\'') {
            parser.advance();
            nameBuffer.clear();
            while (true) {
                short ch;
                if ((ch = parser.next()) == 0) {
                    parser.pos = saved;
                    throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                }
                if (ch == 39) {
                    if (parser.peek() != 39) {
                        // The quoted name has already been consumed, so nothing is left to skip.
                        return parseFormulaBody(parser, 0);
                    }
                    parser.advance();
                } else {
                    if (nameBuffer.length() > 255) {
                        parser.pos = saved;
                        throw new com.selnotia.util.InvalidArgumentException("BadFormula");
                    }
                }
                nameBuffer.append(parser.charAt(-1));
            }
        }
        return parseName(parser);
    }

    public short getResultFlags() {
        return resultFlags;
    }

    public int getIndex() {
        return currentIndex;
    }

    public int size() {
        return getEntryCount();
    }

    public void setEntryValue(int i, com.selnotia.util.ComplexCell cell) {
        getEntry(i).writeValue(cell);
    }

    public void writeEntry(int i, com.selnotia.util.UnicodeCharSet charSet, com.selnotia.util.CharBuffer out) {
        getEntry(i).writeFormula(this, charSet, out);
    }

    /**
     * Type 1 copies the cell value with no error code; type 3 stores 0 or 1 by whether the value
     * is zero, so 5 gives 1; type 4 takes the value as the error code and leaves the number
     * unchanged; any other type records code 3.
     */
    public void setValue(com.selnotia.util.ComplexCell cell) {
        switch (cell.type) {
            case 1:
                numberKind = 0;
                numberValue = cell.value;
                break;
            case 3:
                numberKind = 0;
                numberValue = cell.value == 0 ? 0 : 1;
                break;
            case 4:
                numberKind = cell.value;
                break;
            default:
                numberKind = 3;
                break;
        }
    }
}

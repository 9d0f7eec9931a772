package com.selnotia.formula;

import com.selnotia.ss.NameRecord;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.Mutable;

/**
 * A name defined in a book that formulas refer to through a SheetRef (an external name). bookName
 * holds the name's text and legacyIndex the sheet it is local to, counted from 1 (0 for a name of
 * the whole book, -1 once that sheet is gone). It resolves to the defined name of the open book,
 * or to the add-in function of that name for an add-in book.
 */
public class ExternEntry extends IndexedObject {
    final FormulaEngine book;
    public String bookName = "";
    public int legacyIndex;
    public boolean liveMacro;
    public NameRecord definedName;
    public BuiltinFunc function;
    /** Built-in name code, -1 for a name given by the user. */
    public int builtin = -1;
    /** The formula a file stored for the name, written back with it. */
    public com.selnotia.ss.CellValue formula;

    public ExternEntry(FormulaEngine book) {
        this.book = book;
    }

    /** Whether a new position (0 or more) was recorded in the legacy new index. */
    public boolean isLegacyNewIndexDefined() {
        return getLegacyNewIndex() >= 0;
    }

    /**
     * Sets the name and its sheet and resolves it in owner's book.
     */
    void init(com.selnotia.util.Workbook ctx, String name, int legacyIndex, boolean liveMacro, SheetRef owner) {
        this.bookName = name == null ? "" : name;
        this.legacyIndex = legacyIndex;
        this.liveMacro = liveMacro;
        resolve(ctx, owner, false);
    }

    /**
     * Looks the name up again after owner's book was bound or its sheets changed. With remap the
     * sheet number is first translated through the old sheet list of owner, whose entries carry
     * their new positions.
     */
    void resolve(com.selnotia.util.Workbook ctx, SheetRef owner, boolean remap) {
        if (remap && legacyIndex > 0) {
            int old = legacyIndex - 1;
            if (old < owner.getNameCount()) {
                NameEntry entry = owner.getNameEntry(old);
                legacyIndex = entry.isLegacyNewIndexDefined() ? entry.getLegacyNewIndex() + 1 : -1;
            } else
                legacyIndex = -1;
        }
        definedName = null;
        Workbook target = owner.getSheet();
        if (target != null && legacyIndex >= 0) {
            if (legacyIndex > 0 && legacyIndex <= target.getSheetCount())
                definedName = target.findName(bookName, target.getSheetAt(legacyIndex - 1));
            else if (legacyIndex == 0)
                definedName = target.findName(bookName, null);
        }
        if (definedName == null && owner.isAddIn() && function == null) {
            // the registered function of that name, case ignored; else an add-in class of that name
            function = FuncLists.lookup(bookName);
            if (function == null)
                function = BuiltinFunc.findByName(bookName);
        }
    }

    /** 0 for a name of the same text, case ignored, and the same sheet as other's; 1 otherwise. */
    @Override
    public int compare(Const other) {
        ExternEntry src = (ExternEntry) other;
        return legacyIndex == src.legacyIndex && bookName.equalsIgnoreCase(src.bookName) ? 0 : 1;
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo) {
        return new ExternEntry(book);
    }

    @Override
    protected void copyFrom(Const constRHS, CopyContext copyinfo) {
        ExternEntry src = (ExternEntry) constRHS;
        bookName = src.bookName;
        legacyIndex = src.legacyIndex;
        liveMacro = src.liveMacro;
        definedName = src.definedName;
        function = src.function;
        builtin = src.builtin;
        formula = src.formula;
    }

    @Override
    public String toString() {
        return bookName;
    }
}

/*
 * Describes which sheets a reference spans: the SheetRef entry supplies the book, and firstSheet
 * and lastSheet index into it. Every lookup goes through getBook again, so it follows whatever
 * book the entry currently returns. The accessors return null, not an exception, when the book is
 * not open or an index falls outside its sheets.
 */
package com.selnotia.formula;

import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

/**
 * The sheets a 3-D reference or name points to: a book (entry) and the first and last index
 * of a range of its sheets. -1 stands for a deleted sheet, -2 for the book itself (a name of
 * book scope).
 */
public class RefInfo extends FuncBase {
    public SheetRef entry;
    public short firstSheet;
    public short lastSheet;

    public RefInfo(SheetRef entry, int firstSheet, int lastSheet) {
        this.entry = entry;
        // Indexes are narrowed to short, which still holds negative markers such as -1 and -2.
        this.firstSheet = (short) firstSheet;
        this.lastSheet = (short) lastSheet;
    }

    /** The book the sheets belong to, null for a book that is not open. */
    public Workbook getBook() {
        return entry != null ? entry.getSheet() : null;
    }

    /**
     * The first sheet of the range, or null when the book is not open or the sheet was deleted.
     */
    public WorksheetImpl getSheet() {
        Workbook book = getBook();
        // A negative firstSheet, as for a deleted sheet or the book itself, yields null here.
        if (book == null || firstSheet < 0 || firstSheet >= book.getSheetCount())
            return null;
        return book.getSheetAt(firstSheet);
    }

    /** Name of sheet i of the book, or of the book's sheet names kept by the entry when it is not open; null when it is not known. */
    public String getSheetName(int i) {
        Workbook book = getBook();
        // When the book is not open, names come from the entry's stored name list instead of live
        // sheets.
        if (book == null && entry != null && i >= 0 && i < entry.getNameCount())
            return entry.getNameEntry(i).name;
        if (book == null || i < 0 || i >= book.getSheetCount())
            return null;
        return book.getSheetAt(i).getName();
    }

    /** Name of the book shown in brackets before the sheet, null for an open book without a file. */
    public String getBookName() {
        return entry != null ? entry.getSheetName() : null;
    }

    public boolean isSingleSheet() {
        return firstSheet == lastSheet;
    }

    @Override
    public String toString() {
        // Shows the book name and the raw sheet indexes, e.g. "null!0:2" when the entry gives no
        // book name.
        return getBookName() + "!" + firstSheet + ":" + lastSheet;
    }
}

/*
 * Gives a sheet's protection one setter per kind of action, writing each flag to the options
 * object taken from the sheet at construction. isEnabled asks the sheet itself, while setSheet and
 * the per-action setters write only to the options. Every per-action setter stores its flag and
 * then calls update, which sets the protected state again when the sheet reports itself protected.
 * A flag changed on a protected sheet therefore takes effect without a separate call. A flag set
 * before setSheet(true) waits until protection is switched on.
 */
package com.selnotia.ss;

/**
 * The protection of a sheet as a file states it: each flag set true protects one kind of action
 * (formatting cells, inserting rows, editing objects, ...), so that a protected sheet allows only the
 * actions whose flag is false. The flags are kept in the sheet's options, which take them with the
 * same meaning (a set option protects), and take effect while the sheet is protected.
 */
public class SheetProtection {

    private final WorksheetImpl sheet;
    private final WorksheetImpl.SheetOptions options;

    public SheetProtection(WorksheetImpl sheet) {
        this.sheet = sheet;
        // Held for the object's life; every setter writes through this reference rather than
        // asking the sheet again.
        this.options = sheet.getOptions();
    }

    /** Whether the sheet is protected. */
    public boolean isEnabled() {
        return sheet.isProtected();
    }

    /** Protects the sheet (true) or lifts its protection. */
    public void setSheet(boolean protect) {
        options.setProtected(protect);
    }

    /** The 16-bit password hash the file gives. */
    public void setPassword(int hash) {
        // The cast keeps only the low 16 bits, so 0x12345 is stored as 0x2345.
        options.setPasswordHash((short) hash);
    }

    public void setObjects(boolean locked) {
        options.setAllowObjects(locked);
        update();
    }

    public void setScenarios(boolean locked) {
        options.setAllowScenarios(locked);
        update();
    }

    public void setAutoFilter(boolean locked) {
        options.setAllowAutoFilter(locked);
        update();
    }

    public void setDeleteColumns(boolean locked) {
        options.setAllowDeleteColumns(locked);
        update();
    }

    public void setDeleteRows(boolean locked) {
        options.setAllowDeleteRows(locked);
        update();
    }

    public void setFormatCells(boolean locked) {
        options.setAllowFormatCells(locked);
        update();
    }

    public void setFormatColumns(boolean locked) {
        options.setAllowFormatColumns(locked);
        update();
    }

    public void setFormatRows(boolean locked) {
        options.setAllowFormatRows(locked);
        update();
    }

    public void setInsertColumns(boolean locked) {
        options.setAllowInsertColumns(locked);
        update();
    }

    public void setInsertHyperlinks(boolean locked) {
        options.setAllowInsertHyperlinks(locked);
        update();
    }

    public void setInsertRows(boolean locked) {
        options.setAllowInsertRows(locked);
        update();
    }

    public void setPivotTables(boolean locked) {
        options.setAllowPivotTables(locked);
        update();
    }

    public void setSelectLockedCells(boolean locked) {
        options.setAllowSelectLocked(locked);
        update();
    }

    public void setSelectUnlockedCells(boolean locked) {
        options.setAllowSelectUnlocked(locked);
        update();
    }

    public void setSort(boolean locked) {
        options.setAllowSort(locked);
        update();
    }

    /** A flag changed while the sheet is protected reaches the protection flags at once. */
    private void update() {
        // This only re-applies protection: on an unprotected sheet the flag is stored and
        // protection stays off.
        if (sheet.isProtected()) {
            options.setProtected(true);
        }
    }
}

/*
 * Stores one EditAS mode, TWO_CELL by default; the static constants are shorthands for the enum
 * values.
 */
package com.selnotia.ss;

/**
 * How a drawing object follows the cells under it, as a drawing part's editAs names it: moved and
 * sized with its cells (two cell), moved but not sized (one cell), or neither (absolute).
 */
public class EditAsSetting {

    public enum EditAS {
        TWO_CELL, ONE_CELL, ABSOLUTE
    }

    public static final EditAS TWO_CELL = EditAS.TWO_CELL;
    public static final EditAS ONE_CELL = EditAS.ONE_CELL;
    public static final EditAS ABSOLUTE = EditAS.ABSOLUTE;

    private EditAS mode = TWO_CELL;

    public EditAS getMode() {
        return mode;
    }

    public void setMode(EditAS mode) {
        // null falls back to TWO_CELL, so getMode never returns null.
        this.mode = mode == null ? TWO_CELL : mode;
    }
}

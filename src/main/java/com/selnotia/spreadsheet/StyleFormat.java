/*
 * Wraps a CellStyle with a restriction flag and a 64-bit mask of allowed attribute ids. While
 * unrestricted, isAllowed answers true for every id and the mask is kept but ignored. It only
 * takes effect after setRestricted(true).
 */
package com.selnotia.spreadsheet;

/**
 * An editable copy of a differential format handed to the API. A restricted one lets only the
 * attributes marked as allowed be set; isAllowed tells which.
 */
public class StyleFormat {
    private final CellStyle style;
    private boolean restricted;
    private long allowed;

    public StyleFormat(CellStyle style) {
        this.style = style;
    }

    /** The format's attributes. */
    public CellStyle getStyle() {
        return style;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    /** Allows or forbids the attribute with the given id (0 to 63) while restricted. */
    public void setAllowed(short attribute, boolean on) {
        long bit = 1L << attribute;
        // Sets or clears one bit of the mask. For example, attribute 3 gives bit 8, so a mask of 0
        // becomes 8 and clearing it gives 0 again.
        allowed = on ? allowed | bit : allowed & ~bit;
    }

    public boolean isAllowed(short attribute) {
        return !restricted || (allowed & (1L << attribute)) != 0;
    }
}

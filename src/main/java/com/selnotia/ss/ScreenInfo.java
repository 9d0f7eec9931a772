/*
 * Gets the screen resolution for a sheet by calling Platform.screenDpi with a value from its
 * book's context, or with 0 when the sheet has no book.
 */
package com.selnotia.ss;

import com.selnotia.util.Platform;

/**
 * The screen a sheet is shown on, as the platform settings of its book give it.
 */
public class ScreenInfo {

    private final WorksheetImpl sheet;

    public ScreenInfo(WorksheetImpl sheet)
    {
        this.sheet = sheet;
    }

    /** dots per inch of the screen */
    public int getResolution()
    {
        Workbook book = sheet.book;
        return Platform.screenDpi(book != null ? book.getContext().getLicenseKey() : 0);
    }
}

package com.selnotia.ss;

/**
 * The styles a part of a package is read in: the colours of its theme.
 */
public interface StyleContext {

    /** the colour (0xRRGGBB) of a theme colour named as DrawingML names it (accent1, tx1 ...), or -1 */
    int getSchemeColor(String name);
}

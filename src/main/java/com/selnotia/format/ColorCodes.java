/*
 * A static check on the index byte of a format colour. Reading the byte unsigned lets indexes
 * above 127 count as system colours rather than as negative numbers.
 */
package com.selnotia.format;

import com.selnotia.model.ColorRef;

/**
 * The palette indexes of a format color that do not stand for a palette entry: 0 (no color) and
 * the system colors from 64 on.
 */
public final class ColorCodes {
    private ColorCodes() {
    }

    public static boolean isReserved(byte code) {
        int index = code & 0xFF;
        return index == 0 || index >= ColorRef.AUTO_FOREGROUND;
    }
}

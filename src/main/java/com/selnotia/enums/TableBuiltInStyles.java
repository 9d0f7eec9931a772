/*
 * Names the built-in table styles in three families, 21 light, 28 medium and 11 dark, each
 * numbered from 1. A constant's name is the style name itself.
 */
package com.selnotia.enums;

/** The built-in table styles, by the names workbook files give them. */
public enum TableBuiltInStyles {
    /**
     * The families are declared in order, so ordinals 0 to 20 are light, 21 to 48 medium and 49 to
     * 59 dark.
     */
    TableStyleLight1,
    TableStyleLight2,
    TableStyleLight3,
    TableStyleLight4,
    TableStyleLight5,
    TableStyleLight6,
    TableStyleLight7,
    TableStyleLight8,
    TableStyleLight9,
    TableStyleLight10,
    TableStyleLight11,
    TableStyleLight12,
    TableStyleLight13,
    TableStyleLight14,
    TableStyleLight15,
    TableStyleLight16,
    TableStyleLight17,
    TableStyleLight18,
    TableStyleLight19,
    TableStyleLight20,
    TableStyleLight21,
    TableStyleMedium1,
    TableStyleMedium2,
    TableStyleMedium3,
    TableStyleMedium4,
    TableStyleMedium5,
    TableStyleMedium6,
    TableStyleMedium7,
    TableStyleMedium8,
    TableStyleMedium9,
    TableStyleMedium10,
    TableStyleMedium11,
    TableStyleMedium12,
    TableStyleMedium13,
    TableStyleMedium14,
    TableStyleMedium15,
    TableStyleMedium16,
    TableStyleMedium17,
    TableStyleMedium18,
    TableStyleMedium19,
    TableStyleMedium20,
    TableStyleMedium21,
    TableStyleMedium22,
    TableStyleMedium23,
    TableStyleMedium24,
    TableStyleMedium25,
    TableStyleMedium26,
    TableStyleMedium27,
    TableStyleMedium28,
    TableStyleDark1,
    TableStyleDark2,
    TableStyleDark3,
    TableStyleDark4,
    TableStyleDark5,
    TableStyleDark6,
    TableStyleDark7,
    TableStyleDark8,
    TableStyleDark9,
    TableStyleDark10,
    TableStyleDark11;

    /** Whether <code>name</code> is the name of a built-in style. */
    public static boolean contains(String name) {
        if (name == null)
            return false;
        // Compares the exact, case-sensitive name with every constant, so TableStyleLight1 matches
        // but tablestylelight1 does not. Unlike valueOf, it never throws.
        for (TableBuiltInStyles s : values())
            if (s.name().equals(name))
                return true;
        return false;
    }
}

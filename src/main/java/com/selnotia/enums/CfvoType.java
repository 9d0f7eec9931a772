/*
 * Lists the threshold kinds in the order of their stored numbers, from Num at 0 to Percentile at
 * 5.
 */
package com.selnotia.enums;

/** How a threshold of a color scale, data bar or icon set gives its value. */
public enum CfvoType {
    Num,
    Min,
    Max,
    Percent,
    Formula,
    Percentile;

    /** The type with the given ordinal; an unknown one is a plain number. */
    public static CfvoType forValue(int value) {
        CfvoType[] all = values();
        // For example, 4 gives Formula, while -1 or 6 gives Num.
        return value >= 0 && value < all.length ? all[value] : Num;
    }
}

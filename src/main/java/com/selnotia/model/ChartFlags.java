/*
 * Holds the highest chart type and the mask of option bits, with static checks against both.
 */
package com.selnotia.model;

/**
 * The packed flag word that configures a new chart: the low byte is the chart type (0 to 13),
 * bits 8 to 26 switch single options on; higher bits are not defined.
 */
public final class ChartFlags {
    /** The highest chart type. */
    public static final short MAX_TYPE = 13;
    /** Every option bit that applyFlags reads. */
    public static final int OPTION_MASK = 0x07FFFF00;

    private ChartFlags() {
    }

    public static boolean isValidFlags(int flags) {
        // Valid when every bit above the low byte lies inside the option mask; e.g. 0x00000105
        // passes and 0x08000000 fails.
        return (flags & ~(OPTION_MASK | 0xFF)) == 0;
    }

    public static boolean isValidType(short type) {
        // Negative types fail as well as types above 13.
        return type >= 0 && type <= MAX_TYPE;
    }
}

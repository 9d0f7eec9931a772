/*
 * Holds static checks of values that chart records store.
 */
package com.selnotia.chart;

/**
 * Checks of values that chart records hold.
 */
final class ChartUtil {

    private ChartUtil()
    {
    }

    /** True when <code>flags</code> fits the 16-bit flag word of a record. */
    static boolean isValidFlagSet(int flags)
    {
        // Any bit above the low 16 fails: 0xFFFF passes, 0x10000 fails, and every negative int
        // fails because its top bits are set.
        return (flags & ~0xFFFF) == 0;
    }
}

package com.selnotia.io;

/**
 * Conversions of sizes between the units of the file formats and the screen.
 */
public final class Units {

    private Units()
    {
    }

    /**
     * rounds half up to the nearest int: 12.5 gives 13
     */
    public static int round(double d)
    {
        return (int)Math.floor(d + 0.5);
    }
}

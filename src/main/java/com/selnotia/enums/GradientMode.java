/*
 * Ties each gradient mode to the fill type code a shape's properties store, and maps such codes
 * back to modes.
 */
package com.selnotia.enums;

/** How a gradient fill shades: along a line, or out from its centre or a corner. */
public enum GradientMode {
    Linear(7),
    FromCenter(6),
    FromCorner(5);

    private final int code;

    GradientMode(int code) {
        this.code = code;
    }

    /** the fill type a shape's properties keep for this gradient */
    public int getCode() {
        return code;
    }

    /** the gradient of a shape's fill type; a type that is no gradient gives null */
    public static GradientMode forCode(int code) {
        for (GradientMode mode : values())
            if (mode.code == code)
                return mode;
        // Code 4 also reads as Linear, so forCode(4).getCode() gives 7 rather than 4.
        return code == 4 ? Linear : null;
    }
}

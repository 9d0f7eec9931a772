/*
 * Maps alignment constants to the numeric codes of a text object record. Horizontal and vertical
 * constants share the values 0 to 2, while JUSTIFY and DISTRIBUTED are used by both mappings.
 */
package com.selnotia.model;

/**
 * The alignments of text in a text box, and their codes in a text object record.
 */
public final class TextAlign {

    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;
    public static final int JUSTIFY = 3;
    public static final int DISTRIBUTED = 4;

    public static final int TOP = 0;
    public static final int MIDDLE = 1;
    public static final int BOTTOM = 2;

    private TextAlign()
    {
    }

    /** 1 left, 2 centred, 3 right, 4 justified, 7 distributed */
    public static int toHorizontalCode(int align)
    {
        switch (align) {
            case CENTER:
                return 2;
            case RIGHT:
                return 3;
            case JUSTIFY:
                return 4;
            case DISTRIBUTED:
                return 7;
            default:
                // Any value not listed above, LEFT included, gives 1.
                return 1;
        }
    }

    /** 1 top, 2 centred, 3 bottom, 4 justified, 7 distributed */
    public static int toVerticalCode(int align)
    {
        // TOP, MIDDLE and BOTTOM equal LEFT, CENTER and RIGHT, so the same integers give the same
        // codes on both axes.
        switch (align) {
            case MIDDLE:
                return 2;
            case BOTTOM:
                return 3;
            case JUSTIFY:
                return 4;
            case DISTRIBUTED:
                return 7;
            default:
                // Values not listed above fall back to 1, the same as TOP.
                return 1;
        }
    }
}

/*
 * Gives each kind of text attribute its own small final class, so alignment, orientation and line
 * style values cannot be mixed up. All of them share Coded, which stores the file code as a short.
 * The values exist only as the interface constants, and the package-private constructors allow new
 * ones only within this package. The ATTR_ constants are plain ints that number the five
 * attributes, not Coded values.
 */
package com.selnotia.format;

/**
 * The text attributes of a chart element's format: horizontal and vertical alignment, the
 * orientation (a fixed one or a rotation), the line style and wrapping, each with the code the
 * binary file stores.
 */
public interface TextFormatting {
    int ATTR_HORIZONTAL_ALIGNMENT = 0;
    int ATTR_VERTICAL_ALIGNMENT = 1;
    int ATTR_ORIENTATION = 2;
    int ATTR_LINE_STYLE = 3;
    int ATTR_WRAP_TEXT = 4;

    /** A value with the code a file stores for it. */
    abstract class Coded {
        private final short code;

        Coded(int code) {
            // The int is narrowed to a short, so every code must fit in -32768..32767, as all the
            // codes here do.
            this.code = (short) code;
        }

        public short getCode() {
            return code;
        }

        @Override
        public String toString() {
            // Prints the class and the code, for example Orientation(90), since the constants
            // carry no names of their own.
            return getClass().getSimpleName() + "(" + code + ")";
        }
    }

    final class HorizontalAlign extends Coded {
        HorizontalAlign(int code) {
            super(code);
        }
    }

    final class VerticalAlign extends Coded {
        VerticalAlign(int code) {
            super(code);
        }
    }

    /** A fixed orientation (its code is the rotation it stands for), or the special one that uses the rotation. */
    final class Orientation extends Coded {
        Orientation(int code) {
            super(code);
        }
    }

    final class LineStyle extends Coded {
        LineStyle(int code) {
            super(code);
        }
    }

    HorizontalAlign ALIGN_LEFT = new HorizontalAlign(1);
    HorizontalAlign ALIGN_CENTER = new HorizontalAlign(2);
    HorizontalAlign ALIGN_RIGHT = new HorizontalAlign(3);
    HorizontalAlign ALIGN_JUSTIFY = new HorizontalAlign(5);

    VerticalAlign VALIGN_TOP = new VerticalAlign(0);
    VerticalAlign VALIGN_CENTER = new VerticalAlign(1);
    VerticalAlign VALIGN_BOTTOM = new VerticalAlign(2);

    Orientation ORIENTATION_HORIZONTAL = new Orientation(0);
    Orientation ORIENTATION_ROTATE_UP = new Orientation(90);
    Orientation ORIENTATION_ROTATE_DOWN = new Orientation(-90);
    Orientation ORIENTATION_VERTICAL = new Orientation(91);
    Orientation ORIENTATION_SPECIAL = new Orientation(-1);

    LineStyle LINE_STYLE_NONE = new LineStyle(0);
    LineStyle LINE_STYLE_SINGLE = new LineStyle(1);
    LineStyle LINE_STYLE_DOUBLE = new LineStyle(2);
    LineStyle LINE_STYLE_TRIPLE = new LineStyle(3);
}

/*
 * Declares shared fill constants: five option keys, two fill modes and seventeen fill types. Each
 * is built once, when the interface is initialized. Interface fields are implicitly public, static
 * and final, so every implementer and caller sees these same instances.
 */
package com.selnotia.format;

/**
 * The fill of a shape: a pattern drawn in the line (pattern) color over the fill color.
 */
public interface FillFormat {
    /**
     * The five option keys are built with no argument, so nothing but their separate instances
     * tells them apart.
     */
    FillOption FILL_TYPE_FLAG = new FillOption();
    FillOption FILL_COLOR_FLAG = new FillOption();
    FillOption LINE_COLOR_FLAG = new FillOption();
    FillOption PATTERNED_FLAG = new FillOption();
    FillOption FILL_DEFAULT_FLAG = new FillOption();

    FillMode FILL_MODE_DEFAULT = new FillMode((short) 0);
    FillMode FILL_MODE_SET = new FillMode((short) 1);

    /**
     * The type codes run from 2 through 18 with no gaps, and no type here uses 0 or 1.
     */
    FillType FILL_GRAY_50 = new FillType((short) 2);
    FillType FILL_GRAY_75 = new FillType((short) 3);
    FillType FILL_GRAY_25 = new FillType((short) 4);
    FillType FILL_HORIZONTAL_STRIPE = new FillType((short) 5);
    FillType FILL_VERTICAL_STRIPE = new FillType((short) 6);
    FillType FILL_REVERSE_DIAGONAL_STRIPE = new FillType((short) 7);
    FillType FILL_DIAGONAL_STRIPE = new FillType((short) 8);
    FillType FILL_DIAGONAL_CROSSHATCH = new FillType((short) 9);
    FillType FILL_THICK_DIAGONAL_CROSSHATCH = new FillType((short) 10);
    FillType FILL_THIN_HORIZONTAL_STRIPE = new FillType((short) 11);
    FillType FILL_THIN_VERTICAL_STRIPE = new FillType((short) 12);
    FillType FILL_THIN_REVERSE_DIAGONAL_STRIPE = new FillType((short) 13);
    FillType FILL_THIN_DIAGONAL_STRIPE = new FillType((short) 14);
    FillType FILL_THIN_HORIZONTAL_CROSSHATCH = new FillType((short) 15);
    FillType FILL_THIN_DIAGONAL_CROSSHATCH = new FillType((short) 16);
    FillType FILL_GRAY_12_5 = new FillType((short) 17);
    FillType FILL_GRAY_6_25 = new FillType((short) 18);
}

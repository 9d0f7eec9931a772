/*
 * Lists six directions: two straight, two diagonal, and out from a corner or the centre.
 */
package com.selnotia.enums;

/** The direction a gradient fill of a chart element runs in. */
public enum ExcelGradientStyle {
    Horizontal,
    Vertical,
    DiagonalUp,
    DiagonalDown,
    FromCorner,
    FromCenter
}

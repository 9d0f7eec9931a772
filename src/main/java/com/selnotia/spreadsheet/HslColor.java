/*
 * Three public doubles; nothing enforces the stated scale when they are assigned.
 */
package com.selnotia.spreadsheet;

/** A color as hue, luminance and saturation, each on a 0..255 scale. */
public class HslColor {
    public double hue;
    public double luminance;
    public double saturation;
}

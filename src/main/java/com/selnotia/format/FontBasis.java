/*
 * Four public short fields, set by the constructor and open to change afterwards.
 */
package com.selnotia.format;

/**
 * The size a chart font was designed for: the chart width and height at which its height
 * applies, the font height in twips and the scaling rule (0 scaled with the chart, 1 fixed).
 */
public class FontBasis {

    public short widthBasis;
    public short heightBasis;
    public short fontHeight;
    public short scaleBasis;

    public FontBasis(int widthBasis, int heightBasis, int fontHeight, int scaleBasis)
    {
        // The casts keep the low 16 bits, so 40000 becomes -25536; callers must pass values within
        // short range.
        this.widthBasis = (short)widthBasis;
        this.heightBasis = (short)heightBasis;
        this.fontHeight = (short)fontHeight;
        this.scaleBasis = (short)scaleBasis;
    }
}

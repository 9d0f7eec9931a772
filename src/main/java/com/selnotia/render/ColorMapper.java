/*
 * Converts between a book's palette colours, format colours and the 32-bit colour values of shape
 * properties. A property either carries INDEX_FLAG with a palette index in its low byte, or an RGB
 * value with red in the low byte. The same byte swap turns 0x00RRGGBB into 0x00BBGGRR and back.
 * The automatic indexes 64 and 65, and any index from 64 up, take default colours instead of
 * palette entries through rgbOf().
 */
package com.selnotia.render;

import com.selnotia.format.Color2;
import com.selnotia.model.Palette;

import java.awt.Color;

/**
 * Converts colours between a book's palette and the colour properties of shapes, which hold
 * either a palette index flagged 0x08000000 or an RGB value as 0x00BBGGRR.
 */
public final class ColorMapper {

    /** the flag of a colour property that holds a palette index */
    public static final int INDEX_FLAG = 0x08000000;

    /** the RGB of a colour; an automatic one takes the colour of palette entry autoIndex */
    public static int toRgb(Palette palette, Color2 color, int autoIndex) {
        // An automatic colour ignores its own RGB and takes palette entry autoIndex.
        if (color.isAuto())
            return rgbOf(palette, autoIndex);
        // The mask drops any alpha byte, leaving 0x00RRGGBB.
        return color.getRgb() & 0xFFFFFF;
    }

    /**
     * the RGB of a colour property; an index of the automatic colours (64, 65) takes the colour of
     * palette entry autoIndex
     */
    public static int fromProperty(Palette palette, int value, int autoIndex) {
        if ((value & INDEX_FLAG) != 0) {
            // Only the low byte of the value is read as the index; the other bits besides the flag
            // are ignored.
            int index = value & 0xFF;
            return rgbOf(palette, index == 64 || index == 65 ? autoIndex : index);
        }
        // The swap makes 0x000000FF (red as a property) into 0xFF0000.
        return (value & 0xFF) << 16 | value & 0xFF00 | (value >> 16) & 0xFF;
    }

    /** the property of a colour value: the automatic colours 64 and 65 by index, any other value as RGB */
    public static int toProperty(Palette palette, int value) {
        // Only 64 and 65 become indexes. Any other int, however small, is swapped as an RGB value.
        if (value == 64 || value == 65)
            return INDEX_FLAG | value;
        return (value & 0xFF) << 16 | value & 0xFF00 | (value >> 16) & 0xFF;
    }

    /** the property of a colour: a colour of the palette by its index, any other as RGB */
    public static int toProperty(Palette palette, Color color) {
        int rgb = color.getRGB() & 0xFFFFFF;
        if (palette != null) {
            // getColorIndex may return a near colour. The index is used only when its entry
            // matches rgb exactly; otherwise the colour is written as RGB.
            int index = palette.getColorIndex(rgb, 8);
            if (palette.getRgb(index) == rgb)
                return INDEX_FLAG | index;
        }
        return (rgb & 0xFF) << 16 | rgb & 0xFF00 | (rgb >> 16) & 0xFF;
    }

    /** the property of a format colour: an automatic or palette colour by its index, any other as RGB */
    public static int toProperty(Color2 color) {
        // Automatic and indexed colours keep their index, masked to one byte, rather than their
        // RGB.
        if (color.isAuto() || color.isIndexed())
            return INDEX_FLAG | (color.getIndex() & 0xFF);
        int rgb = color.getRgb();
        return (rgb & 0xFF) << 16 | rgb & 0xFF00 | (rgb >> 16) & 0xFF;
    }

    private static int rgbOf(Palette palette, int index) {
        // Indexes from 64 up, and any index when there is no palette, take Color2's default
        // colour.
        return palette != null && index < 64 ? palette.getRgb(index) : Color2.defaultRgb(index);
    }
}

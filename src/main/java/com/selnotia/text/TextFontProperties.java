/*
 * Plain holder of a text body's default font settings, each read and written through a getter and
 * setter pair with no checks; it carries the same values as RunProperties but has no font table
 * and no interning.
 */
package com.selnotia.text;

/**
 * The font a text body gives runs that set none of their own: face, size in twips, styles, colour
 * (0xRRGGBB, -1 for automatic) and character set.
 */
public class TextFontProperties {

    private String fontName;
    /**
     * Starts at 220 twips (11 points) with automatic fill, the same defaults as RunProperties, so
     * an unset body default and an unset run agree.
     */
    private int size = 220;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strikeout;
    private int fill = -1;
    private int charset;

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getSize() {
        return size;
    }

    /**
     * Takes a short, so sizes above 32767 twips cannot be set.
     */
    public void setSize(short size) {
        this.size = size;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isStrikeout() {
        return strikeout;
    }

    public void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
    }

    public int getFill() {
        return fill;
    }

    public void setFill(int fill) {
        this.fill = fill;
    }

    public int getCharset() {
        return charset;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }
}

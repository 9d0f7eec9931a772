/*
 * Declares getters and setters for a font's name, size, weight, and bold, italic, outline and
 * shadow flags; here the colour can only be set and the name read back.
 */
package com.selnotia.format;

/**
 * A font as a shape's text sees it; reads and writes the fields of the font behind it.
 */
public interface FontView
{
    void setFontName(String fontName);

    String getFontName();

    void setFontColor(Color2 fontColor);

    void setBold(boolean bold);

    boolean isBoldSet();

    void setItalic(boolean italic);

    boolean isItalicSet();

    void setOutline(boolean outline);

    boolean isOutlineSet();

    void setFontSize(int fontSize);

    int getFontSize();

    void setShadow(boolean shadow);

    boolean isShadow();

    void setFontWeight(int fontWeight);

    int getFontWeight();
}

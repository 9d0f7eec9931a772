/*
 * Lets text drawing read and set a font's name, style flags, colour, height and size without
 * knowing the class behind it; the colour can only be set, not read.
 */
package com.selnotia.font;

/**
 * A font as text that is drawn sees it: name, height in twips, style and color.
 */
public interface FontHandle
{
	void setFontName(String s);

	String getFontName();

	void setColor(FontColor color);

	void setBold(boolean flag);

	boolean isBold();

	void setItalic(boolean flag);

	boolean isItalic();

	void setUnderline(boolean flag);

	boolean isUnderline();

	int getHeight();

	void setHeight(int height);

	void setOutline(boolean flag);

	boolean isOutline();

	void setSize(int size);

	int getSize();
}

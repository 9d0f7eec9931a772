/*
 * Holds one run's formatting in fields, and intern turns it into a shared Font2 of the book's font
 * table: the template is filled from these values and fonts.put gives back the table's font, which
 * is kept until copyFrom clears it. sameAs compares the stored values only, not the interned font.
 */
package com.selnotia.text;

import com.selnotia.font.Font2;
import com.selnotia.util.IndexedCollection;

/**
 * The formatting of a run of text: face, size in twips, styles, colour (0xRRGGBB, -1 for
 * automatic) and character set, and the font of the book's font table it stands for once interned.
 */
public class RunProperties {

    private final IndexedCollection fonts;
    public boolean bold;
    public boolean italic;
    public boolean underline;
    public boolean strikeout;
    private String fontName;
    /**
     * 220 twips is 11 points, and a fill of -1 is the automatic colour.
     */
    private int size = 220;
    private int fill = -1;
    private int charset;
    private Font2 font;

    /** run properties whose font is kept in the font table fonts */
    public RunProperties(IndexedCollection fonts) {
        this.fonts = fonts;
    }

    public void copyFrom(RunProperties from) {
        bold = from.bold;
        italic = from.italic;
        underline = from.underline;
        strikeout = from.strikeout;
        fontName = from.fontName;
        size = from.size;
        fill = from.fill;
        charset = from.charset;
        // The copy has not been interned yet, so getFont returns null until intern is called on
        // it.
        font = null;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getSize() {
        return size;
    }

    public void setSize(short size) {
        this.size = size;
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

    /** the font of the book's font table these properties stand for, or null before they are interned */
    public Font2 getFont() {
        return font;
    }

    /** makes template carry these properties and takes the equal font of the font table as this run's font */
    public Font2 intern(Font2 template) {
        // A run without a face of its own keeps the template's face name.
        template.setFont(size, fontName != null ? fontName : template.getFontName(), bold, italic);
        template.underline = underline;
        template.strikeout = strikeout;
        template.charset = charset;
        // The returned Font2 is the table's equal font, which may be another object than template;
        // either way it becomes this run's font.
        font = (Font2) fonts.put(template);
        return font;
    }

    /** equal properties make the same font */
    public boolean sameAs(RunProperties other) {
        return bold == other.bold && italic == other.italic && underline == other.underline && strikeout == other.strikeout
                && java.util.Objects.equals(fontName, other.fontName) && size == other.size && fill == other.fill && charset == other.charset;
    }
}

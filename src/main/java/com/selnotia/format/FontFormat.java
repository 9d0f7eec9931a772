package com.selnotia.format;

import com.selnotia.chart.ViewNode;
import com.selnotia.paint.Graphics2;
import com.selnotia.util.CollateInfo;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Platform;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;

/**
 * <p>Implementation of FontFormat data, also used by
 * ShapeFormat</p>
 */
public class FontFormat extends IndexedObject {

    // View that reads and writes the fields of the owning font
    private class FontViewImpl extends ViewNode implements FontView {

        private FontFormat owner() {
            return FontFormat.this;
        }

        public void setFontName(String fontName) {
            FontFormat.this.setFontName(fontName);
        }

        public String getFontName() {
            return FontFormat.this.isOwnedState();
        }

        public void setFontColor(Color2 fontColor) {
            FontFormat.this.setFontColor(fontColor);
        }

        public void setBold(boolean bold) {
            FontFormat.this.setBold(bold);
        }

        public boolean isBoldSet() {
            return FontFormat.this.isBoldSet();
        }

        public void setItalic(boolean italic) {
            FontFormat.this.setItalic(italic);
        }

        public boolean isItalicSet() {
            return FontFormat.this.isItalicSet();
        }

        public void setOutline(boolean outline) {
            FontFormat.this.setOutline(outline);
        }

        public boolean isOutlineSet() {
            return FontFormat.this.isOutlineSet();
        }

        /**
         * Writes the field directly, bypassing setFontSize-style setters.
         */
        public void setFontSize(int fontSize) {
            FontFormat.this.fontSize = fontSize;
        }

        public int getFontSize() {
            return FontFormat.this.fontSize;
        }

        public void setShadow(boolean shadow) {
            FontFormat.this.shadow = shadow;
        }

        public boolean isShadow() {
            return FontFormat.this.isShadow();
        }

        public void setFontWeight(int fontWeight) {
            FontFormat.this.setFontWeight(fontWeight);
        }

        public int getFontWeight() {
            return FontFormat.this.getFontWeight();
        }

        FontViewImpl(ViewNode owner) {
            super(owner);
        }

    }

    /**
     * Both constructors replace this initial value with new Color2(4).
     */
    Color2 fontColor = new Color2(0);
    public boolean bold;
    public boolean italic;
    public boolean strikeout;
    public boolean underline;
    public boolean outline;
    public boolean shadow;
    public boolean superscript;
    public boolean subscript;

    public String fontName;
    public String fontStyleName;
    public int fontSize;
    public int fontWeight;
    public int escapement;
    public int underlineStyle;
    public int fontFamily;

    public boolean locked;

    private RichText richText; // optional
    private FontBasis basis; // optional, for chart texts

    /**
     * Scales a font size by the factor for the given dpi.
     * @param fontSize fontSize
     * @param dpi dpi
     * @return scaled font size
     */
    public static int scaleByDpi(int fontSize, int dpi) {
        // Adding 0.5 before the cast rounds halves up for non-negative results. For example, a
        // factor of 1.25 turns size 10 into 12.5 + 0.5 = 13. The cast truncates toward zero, so
        // negative products do not round symmetrically.
        return (int) (fontSize * Platform.fontScale(dpi) + 0.5);
    }

    protected FontFormat(FontFormat format, CopyContext table) {
        super(format, table);
        fontColor = new Color2(4);
    }

    /**
     * getColLimit is used as the dpi here. A null context leaves fontWeight at 0.
     */
    public FontFormat(LockingContext lockingContext) {
        this.fontColor = new Color2(4);
        if (lockingContext != null) {
            int dpi = lockingContext.getColLimit();
            this.fontWeight = Platform.defaultFontPixels(Platform.screenDpi(dpi));
        }
    }

    /**
     * Creates an Arial FontFormat object
     * @param c used to gather Display Resolution
     * @param fontSize fontSize
     * @param bold is text bold
     * @param italic is text italic
     * @return FontFormat
     */
    public static FontFormat createArialFont(Graphics2 c, int fontSize, boolean bold, boolean italic) {
        // c must be non-null, and its context must be non-null, because both are dereferenced
        // before scaling.
        int dpi = c.getLockingContext().getColLimit();
        return new FontFormat(c, "Arial", scaleByDpi(fontSize, dpi), bold, italic);
    }

    /**
     * Creates an Arial FontFormat object
     * @param ctx used to gather Display Resolution
     * @param fontSize fontSize
     * @param bold is text bold
     * @param italic is text italic
     * @return FontFormat
     */
    public static FontFormat createArialFont(LockingContext ctx, int fontSize, boolean bold, boolean italic) {
        int dpi = ctx.getColLimit();
        return new FontFormat(ctx, "Arial", scaleByDpi(fontSize, dpi), bold, italic);
    }

    /**
     * Creates a FontFormat object
     * @param ctx used to gather Display Resolution
     * @param fontName name
     * @param fontSize fontSize
     * @param bold is text bold
     * @param italic is text italic
     */
    public FontFormat(LockingContext ctx, String fontName, int fontSize, boolean bold, boolean italic) {
        this(ctx);   //setup the font weight.
        setFont(fontSize, fontName, bold, italic);
    }

    /**
     * Creates a FontFormat object
     * @param c used to gather Display Resolution
     * @param fontName name
     * @param fontSize fontSize
     * @param bold is text bold
     * @param italic is text italic
     */
    public FontFormat(Graphics2 c, String fontName, int fontSize, boolean bold, boolean italic) {
        this(c.getLockingContext());   //setup the font weight.
        setFont(fontSize, fontName, bold, italic);
    }

    @Override
    protected Mutable createInstance(CopyContext copyinfo) {
        return new FontFormat(this, copyinfo);
    }

    @Override
    public int compare(Const i, CollateInfo col) {
        FontFormat f2 = (FontFormat) i;
        // A null CollateInfo means content comparison. Otherwise fonts are ordered by legacy
        // index, giving -1, 0 or 1.
        if (col == null || col.compareByContent()) {
            return compare(i);
        } else {
            int o1 = getLegacyNewIndex();
            int o2 = f2.getLegacyNewIndex();
            return (o1 < o2) ? -1 : (o1 > o2) ? 1 : 0;
        }
    }

    @Override
    public int compare(Const i) {
        FontFormat f2 = (FontFormat) i;
        // The name is compared ignoring case. A locked font on either side never compares equal,
        // even to an identical font.
        int rc = (fontSize == f2.fontSize && bold == f2.bold && italic == f2.italic && shadow == f2.shadow
                && superscript == f2.superscript && subscript == f2.subscript && outline == f2.outline && strikeout == f2.strikeout
                && underline == f2.underline && fontColor.sameAs(f2.fontColor) && (fontName == null ? f2.fontName == null : fontName.equalsIgnoreCase(f2.fontName)) && fontWeight == f2.fontWeight
                && underlineStyle == f2.underlineStyle && fontFamily == f2.fontFamily && escapement == f2.escapement && !locked && !f2.locked) ? 0 : 1;
        // Rich text decides only after all fields match: equal when neither has it, or when both
        // have it and compareWith returns 0.
        if (rc == 0) {
            boolean frich = f2.hasRichText();
            if (hasRichText()) {
                rc = frich ? richText.compareWith(f2.richText) : 1;
            } else if (frich) {
                rc = 1;
            }
        }
        return rc;
    }

    /**
     * Copy given FontFormat
     * @param r
     */
    public void copyFrom(FontFormat r) {
        // Copies with no copy context.
        copy(r, null);
    }

    /**
     * helper function to enable copy between format objects
     * @param r Object to copy from
     * @param copyinfo 
     * @see #copyFrom(FontFormat)
     */
    @Override
    protected void copyFrom(Const r, CopyContext copyinfo) {
        FontFormat f1 = (FontFormat) r;
        fontSize = f1.fontSize;
        bold = f1.bold;
        italic = f1.italic;
        superscript = f1.superscript;
        subscript = f1.subscript;
        shadow = f1.shadow;
        outline = f1.outline;
        strikeout = f1.strikeout;
        underline = f1.underline;
        // The color is duplicated through Color2.copyOf, so the two fonts do not share it, unlike
        // the direct color setters.
        fontColor = Color2.copyOf(f1.fontColor);
        fontName = f1.fontName;
        fontStyleName = f1.fontStyleName;
        fontWeight = f1.fontWeight;
        underlineStyle = f1.underlineStyle;
        fontFamily = f1.fontFamily;
        escapement = f1.escapement;
        // Rich text is copied into this font's own instance, creating it if needed. If the source
        // has none, this font's rich text is dropped.
        if (f1.hasRichText()) {
            getRichText().copyFrom(f1.richText);
        } else {
            resetRichText();
        }
    }

    /**
     * Returns the rich text, creating it if absent, after refreshing it.
     * @return RichText
     */
    public RichText getRichText() {
        // Creates the rich text lazily and refreshes it on every call. Use getRichTextRaw or
        // hasRichText to inspect it without creating one.
        if (!hasRichText()) {
            richText = new RichText(this);
        }
        richText.refresh();
        return richText;
    }

    /**
     * Drops the rich text.
     */
    public void resetRichText() {
        this.richText = null;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isBoldSet() {
        return bold;
    }

    public RichText getRichTextRaw() {
        return richText;
    }

    /** True when a chart text gives the chart size the font height was set for. */
    public boolean hasBasis() {
        return basis != null;
    }

    public FontBasis getBasis() {
        return basis;
    }

    public void setBasis(FontBasis basis) {
        this.basis = basis;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isItalicSet() {
        return italic;
    }

    public String isOwnedState() {
        return fontName;
    }

    public boolean isStrikeout() {
        return strikeout;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean isOutline() {
        return outline;
    }

    public boolean isOutlineSet() {
        return outline;
    }

    public boolean isShadow() {
        return shadow;
    }

    public int getFontWeight() {
        return fontWeight;
    }

    public void refreshRichText() {
        if (hasRichText()) {
            richText.refresh();
        }
    }

    public boolean hasRichText() {
        return richText != null;
    }

    /**
     * getter for Font color
     * @return Color
     */
    public Color2 getFontColor() {
        return fontColor;
    }

    /**
     * setter for Font name
     * @param fontName String
     */
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * setter for Italic
     * boolean italic
     *
     */
    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    /**
     * setter for outline
     * boolean outline
     *
     */
    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    /**
     * setter for bold
     * boolean bold
     *
     */

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * setter for Font color
     * @param color Color
     */
    public void setFontColor(Color2 color) {
        fontColor = color;
    }

    /**
     * setter for Font weight
     */
    public void setFontWeight(int weight) {
            // Stored as given with no range check.
            fontWeight = weight;
    }

    /**
     * setter for Font size; a negative value is taken in points
     * short fontSize
     *
     */
    public void setFontSizeTwips(short fontSize) {
        // Non-negative values are taken as twips. A negative value is points: -12 gives 20 * 12 =
        // 240. Even -32768 gives 655360, which fits in an int.
        this.fontSize = (fontSize >= 0) ? (int) fontSize : (20 * -fontSize);
    }

    /**
     * @param fontSize Size of the Font
     * @param fontName Name
     * @param bold Font is bold
     * @param italic Font is italic
     */
    public void setFont(int fontSize, String fontName, boolean bold, boolean italic) {
        setFontFields(fontSize, bold, italic, false, false, false, false, 0, fontName, 0);
    }

    /**
     * Sets all the fields in the Font style object to an initial value.
     */
    public void setFontFields(int fontSize, boolean bold, boolean italic, boolean shadow,
                              boolean outline, boolean strikeout, boolean underline, int fontColorValue, String fontName, int weight) {
        this.fontSize = fontSize;
        this.bold = bold;
        this.italic = italic;
        this.shadow = shadow;
        this.outline = outline;
        this.strikeout = strikeout;
        this.underline = underline;
        // The color is replaced by a new Color2 built from the value. Escapement, underlineStyle,
        // fontFamily, superscript, subscript and fontStyleName are left untouched.
        this.fontColor = new Color2(fontColorValue);
        this.fontName = fontName;
        this.fontWeight = weight;
    }

    /**
     * Sets all the fields in the Font style object to an initial value;
     * shadow is set when the escapement is positive.
     */
    public void setFontAll(int fontSize, boolean bold, boolean italic, int escapement, boolean outline, boolean strikeout, boolean underline, int fontColorValue, String fontName, int weight) {
        // Escapement is stored first. Shadow is then true only when it is positive, so 5 gives
        // shadow and 0 or -5 do not.
        this.escapement = escapement;
        setFontFields(fontSize, bold, italic, escapement > 0, outline, strikeout, underline, fontColorValue, fontName, weight);
    }

    public void setFontNameCopy(String fontName) {
        this.fontName = fontName;
    }

    public static FontFormat fromView(FontView fontView) {
        // Only views made by createView can be passed here. Any other FontView fails the cast.
        return ((FontViewImpl) fontView).owner();
    }

    /**
     * Creates a view of the current font.
     */
    public FontView createView(ViewNode owner) {
        return new FontViewImpl(owner);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}

/*
 * Holds a shape's text settings, each with a flag in the base class flag set, and converts them to
 * and from FontFormat through a fixed pairing of fields. copyAllFrom sets every field from a font.
 * copyFromFont merges: a flag already touched stays specified only when the font's value matches.
 * The range helpers feed one or more fonts from a FontRange through these two methods. applyTo
 * writes the specified fields back into a font.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.FlagSet;

/**
 * <p>Holds the format data for a shape</p>
 */
public class ShapeFormat extends BaseFormat implements FontFormat2 {

    private boolean wrapText;
    /**
     * Both color setters clear this. When two formats both have it set, sameFormat ignores their
     * text colors.
     */
    private boolean useDefaultColor;
    private boolean shrinkToFit;
    private boolean locked;
    private boolean hidden;
    private boolean visible;
    private boolean printable;
    private boolean multiLine;
    private Alignment horizontalAlignment;
    /**
     * Filled from the font's fontWeight and written back to it in applyTo.
     */
    private int rotation;

    private Color2 textColor = new Color2(0);
    private int indent;
    private String text;

    protected ShapeFormat(ShapeFormat format, CopyContext table) {
        super(format, table);
    }

    public ShapeFormat(FormatSource ownerInfo) {
        super(ownerInfo);
    }

    @Override
    public void initDefaults() {
        super.initDefaults();
        horizontalAlignment = ALIGNMENT_DEFAULT;
    }

    public Color2 getTextColor() {
        // resolveColor updates the stored object in place before it is returned;
        // getTextColorChecked and refreshTextColor do the same resolution.
        resolveColor(textColor);
        return textColor;
    }

    public Color2 getTextColorChecked() {
        resolveColor(textColor);
        return textColor;
    }

    public String getText() {
        return text;
    }

    public int getIndent() {
        return indent;
    }

    public Alignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public boolean isShrinkToFit() {
        return shrinkToFit;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void refreshTextColor() {
        resolveColor(textColor);
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
        setSpecified(WRAP_TEXT_FLAG, true);
    }

    public void setTextColorAndFlag(Color2 textColor) {
        // The argument object itself gets full alpha: rgb 0x00112233 becomes 0xFF112233.
        // setTextColor stores its argument unchanged.
        this.textColor = textColor;
        this.textColor.setRgb(this.textColor.getRgb() | 0xFF000000);
        useDefaultColor = false;
        setSpecified(TEXT_COLOR_FLAG, true);
    }

    public void setTextColor(Color2 textColor) {
        this.textColor = textColor;
        useDefaultColor = false;
        setSpecified(TEXT_COLOR_FLAG, true);
    }

    public void setShrinkToFit(boolean shrinkToFit) {
        this.shrinkToFit = shrinkToFit;
        setSpecified(SHRINK_TO_FIT_FLAG, true);
    }

    public void setText(String text) {
        this.text = text;
        // Storing null clears the text flag instead of marking it.
        setSpecified(TEXT_FLAG, text != null);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        setSpecified(LOCKED_FLAG, true);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setSpecified(HIDDEN_FLAG, true);
    }

    public void setMultiLine(boolean multiline) {
        this.multiLine = multiline;
        setSpecified(MULTI_LINE_FLAG, true);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        setSpecified(VISIBLE_FLAG, true);
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
        setSpecified(PRINTABLE_FLAG, true);
    }

    public void setHorizontalAlignment(Alignment alignment) {
        this.horizontalAlignment = alignment;
        setSpecified(ALIGNMENT_FLAG, true);
    }

    public void setIndentPoints(double points) throws InvalidArgumentException {
        // Points are converted to twentieths and rounded half up: 1.5 gives 30.5, stored as 30. A
        // negative value such as -1 gives -19.5, cast to -19, which setIndent rejects.
        setIndent((int) (points * 20.0 + 0.5));
    }

    public void setIndent(int indent) throws InvalidArgumentException {
        // The check runs before anything is stored, so a rejected value leaves both the indent and
        // its flag as they were.
        if (indent < 0) {
            throw new InvalidArgumentException("InvalidArgument");
        }
        this.indent = indent;
        setSpecified(INDENT_FLAG, true);
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        setSpecified(ROTATION_FLAG, true);
    }

    public void copyFromFont(FontFormat font) {
        // Each pair below reads one font field into one shape field, the same pairing copyAllFrom
        // uses. A touched flag is only kept or cleared, while an untouched one is set through the
        // normal setter.
        try {
            if (isTouched(TEXT_FLAG)) {
                // A null fontName always clears the text flag here.
                setSpecified(TEXT_FLAG, isSpecified(TEXT_FLAG) && font.fontName != null && text.equals(font.fontName));
            } else {
                setText(font.fontName);
            }
            if (isTouched(INDENT_FLAG)) {
                setSpecified(INDENT_FLAG, isSpecified(INDENT_FLAG) && indent == font.fontSize);
            } else {
                setIndent(font.fontSize);
            }

            if (isTouched(TEXT_COLOR_FLAG)) {
                setSpecified(TEXT_COLOR_FLAG, isSpecified(TEXT_COLOR_FLAG) && textColor.sameAs(font.getFontColor()));
            } else {
                setTextColor(font.getFontColor());
            }

            if (isTouched(WRAP_TEXT_FLAG)) {
                setSpecified(WRAP_TEXT_FLAG, isSpecified(WRAP_TEXT_FLAG) && wrapText == font.bold);
            } else {
                setWrapText(font.bold);
            }

            if (isTouched(SHRINK_TO_FIT_FLAG)) {
                setSpecified(SHRINK_TO_FIT_FLAG, isSpecified(SHRINK_TO_FIT_FLAG) && shrinkToFit == font.italic);
            } else {
                setShrinkToFit(font.italic);
            }

            if (isTouched(ALIGNMENT_FLAG)) {
                // A font with shadow set is expected to match ALIGNMENT_ALTERNATE, and one without
                // it ALIGNMENT_DEFAULT.
                setSpecified(ALIGNMENT_FLAG, isSpecified(ALIGNMENT_FLAG) && (font.shadow ? horizontalAlignment == ALIGNMENT_ALTERNATE : horizontalAlignment == ALIGNMENT_DEFAULT));
            } else {
                setHorizontalAlignment(font.shadow ? ALIGNMENT_ALTERNATE : ALIGNMENT_DEFAULT);
            }

            if (isTouched(MULTI_LINE_FLAG)) {
                setSpecified(MULTI_LINE_FLAG, isSpecified(MULTI_LINE_FLAG) && multiLine == font.outline);
            } else {
                setMultiLine(font.outline);
            }

            if (isTouched(LOCKED_FLAG)) {
                setSpecified(LOCKED_FLAG, isSpecified(LOCKED_FLAG) && locked == font.strikeout);
            } else {
                setLocked(font.strikeout);
            }

            if (isTouched(HIDDEN_FLAG)) {
                setSpecified(HIDDEN_FLAG, isSpecified(HIDDEN_FLAG) && hidden == font.underline);
            } else {
                setHidden(font.underline);
            }

            if (isTouched(ROTATION_FLAG)) {
                setSpecified(ROTATION_FLAG, isSpecified(ROTATION_FLAG) && rotation == font.fontWeight);
            } else {
                setRotation(font.fontWeight);
            }

            if (isTouched(VISIBLE_FLAG)) {
                setSpecified(VISIBLE_FLAG, isSpecified(VISIBLE_FLAG) && visible == font.superscript);
            } else {
                setVisible(font.superscript);
            }

            if (isTouched(PRINTABLE_FLAG)) {
                setSpecified(PRINTABLE_FLAG, isSpecified(PRINTABLE_FLAG) && printable == font.subscript);
            } else {
                setPrintable(font.subscript);
            }
        } catch (Throwable e) {
        }
    }

    public void copyFromFontRange(FontFormat font, FontRange fontRange) {
        // No field is set outright first: every font in the range is merged through copyFromFont,
        // and the single font is used only when the range is null or empty.
        if (fontRange == null || fontRange.size() < 1) {
            if (font != null) {
                copyFromFont(font);
            }
        } else {
            for (int i = 0; i < fontRange.size(); i++) {
                copyFromFont(fontRange.get(i));
            }
        }
    }

    /**
     * helper function to copy a range of formats to this one
     * merges a subset of formats from a start to an end
     * @param font the format to be copied
     * @param fontRange
     * @param startindex the position in fontRange of the first format to copy
     * @param endindex the position in fontRange of the last format to copy
     */
    public void copyRangeFrom(FontFormat font, FontRange fontRange, int startindex, int endindex) {
        // For example, with start 2 and end 4, the font at indexAt(2) is copied fully and those at
        // indexAt(3) and indexAt(4) are merged. A range of one element is copied fully whatever
        // the indexes are.
        if (fontRange == null || fontRange.size() < 1) {
            if (font != null) {
                copyAllFrom(font);
            }
        } else {
            if (fontRange.size() == 1) {
                copyAllFrom(fontRange.get(0));
            } else {
                copyAllFrom(fontRange.get(fontRange.indexAt(startindex)));
                // endindex is inclusive, and positions are mapped through indexAt before lookup.
                for (int i = startindex + 1; i <= endindex; i++) {
                    copyFromFont(fontRange.get(fontRange.indexAt(i)));
                }
            }
        }
    }

    public int getRotationValue() {
        return rotation;
    }

    public void copyAllFrom(FontFormat font) {
        // Every field is set unconditionally, so each setter marks its flag. The exception is the
        // text flag, which stays clear when fontName is null.
        try {
            setText(font.fontName);
            // A negative fontSize makes setIndent throw, so the setters after this line do not
            // run.
            setIndent(font.fontSize);
            setTextColor(font.getFontColor());

            setWrapText(font.bold);
            setShrinkToFit(font.italic);
            setHorizontalAlignment(font.shadow ? ALIGNMENT_ALTERNATE : ALIGNMENT_DEFAULT);
            setMultiLine(font.outline);
            setLocked(font.strikeout);
            setHidden(font.underline);

            setRotation(font.fontWeight);
            setVisible(font.superscript);
            setPrintable(font.subscript);
        } catch (Throwable e) {
        }
    }

    /**
     * helper function to copy a range of formats to this one
     * copies the first in the range and merges the rest
     * @param font the format to be copied
     * @param fontRange formats to be copied from
     */
    public void copyFirstFromRange(FontFormat font, FontRange fontRange) {
        // The first font sets every field, and each later one keeps a flag only where it agrees.
        if (fontRange == null || fontRange.size() < 1) {
            if (font != null) {
                copyAllFrom(font);
            }
        } else {
            copyAllFrom(fontRange.get(0));
            for (int i = 1; i < fontRange.size(); i++) {
                copyFromFont(fontRange.get(i));
            }
        }
    }

    public void applyTo(FontFormat font) {
        // Nothing is written unless the format is dirty. Each specified field then overwrites its
        // paired font field directly, bypassing the font's setters except for the color.
        if (isDirty()) {
            if (isSpecified(TEXT_FLAG)) {
                font.fontName = text;
            }
            if (isSpecified(INDENT_FLAG)) {
                font.fontSize = indent;
            }
            if (isSpecified(TEXT_COLOR_FLAG)) {
                font.setFontColor(textColor);
            }
            if (isSpecified(WRAP_TEXT_FLAG)) {
                font.bold = wrapText;
            }
            if (isSpecified(SHRINK_TO_FIT_FLAG)) {
                font.italic = shrinkToFit;
            }
            if (isSpecified(ALIGNMENT_FLAG)) {
                // Any alignment other than ALIGNMENT_DEFAULT turns shadow on, and escapement
                // receives the alignment's numeric value.
                font.shadow = horizontalAlignment != ALIGNMENT_DEFAULT;
                font.escapement = horizontalAlignment.getValue();
            }
            if (isSpecified(MULTI_LINE_FLAG)) {
                font.outline = multiLine;
            }
            if (isSpecified(LOCKED_FLAG)) {
                font.strikeout = locked;
            }
            if (isSpecified(HIDDEN_FLAG)) {
                font.underline = hidden;
            }
            if (isSpecified(ROTATION_FLAG)) {
                font.fontWeight = rotation;
            }
            if (isSpecified(VISIBLE_FLAG)) {
                font.superscript = visible;
            }
            if (isSpecified(PRINTABLE_FLAG)) {
                font.subscript = printable;
            }
        }
    }

    private boolean sameFormat(ShapeFormat f2) {
        // The colors are compared only when neither format uses the default color; formats that
        // differ in useDefaultColor always differ.
        return useDefaultColor == f2.useDefaultColor
                && (useDefaultColor || textColor.sameAs(f2.textColor));
    }

    @Override
    public void checkKey(FlagSet.Key option) throws InvalidArgumentException {
        // Only FontOption keys belong to this format; any other key throws.
        if (!(option instanceof FontOption)) {
            throw new InvalidArgumentException("InvalidArgument");
        }
    }

    @Override
    public Mutable newInstance(CopyContext table) {
        return new ShapeFormat(this, table);
    }

    @Override
    public void copy(Const from, CopyContext table) {
        ShapeFormat res = (ShapeFormat) from;
        text = res.text;
        indent = res.indent;
        // Unlike the fill colors in AbstractFillFormat, the text color object is shared with the
        // source rather than duplicated.
        textColor = res.textColor;
        useDefaultColor = res.useDefaultColor;
        wrapText = res.wrapText;
        shrinkToFit = res.shrinkToFit;
        multiLine = res.multiLine;
        horizontalAlignment = res.horizontalAlignment;
        locked = res.locked;
        visible = res.visible;
        rotation = res.rotation;
        hidden = res.hidden;
        printable = res.printable;
        super.copy(from, table);
    }

    @Override
    public int compare(Const c, CopyContext table) {
        // A nonzero result from the base comparison is returned first. After that, the result only
        // separates equal (0) from different (1).
        int rc = super.compare(c, table);
        if (rc != 0) {
            return rc;
        }
        ShapeFormat res = (ShapeFormat) c;
        // Texts match when both are null, are the same reference or are equal by equals.
        return ((text != res.text && (text == null || !text.equals(res.text))) || indent != res.indent || !sameFormat(res) || wrapText != res.wrapText
                || shrinkToFit != res.shrinkToFit || multiLine != res.multiLine || horizontalAlignment != res.horizontalAlignment || locked != res.locked
                || hidden != res.hidden || rotation != res.rotation || visible != res.visible || printable != res.printable) ? 1 : 0;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}

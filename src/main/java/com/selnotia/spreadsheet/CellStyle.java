/*
 * Stores a differential format as plain value fields plus one long bit set, modified, that says
 * which parts count. Readers test a part with its has method before using its value. Writers set a
 * value and then its ...Modified flag, though a few setters (outline, shadow, font height, shrink,
 * locked, hidden) mark their own bits. setFrom fills the parts that a full cell format uses; copy
 * and newInstance serve MutableConst copying.
 */
package com.selnotia.spreadsheet;

import com.selnotia.model.BorderStyle;
import com.selnotia.model.ColorRef;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.NumFormat;

/**
 * A differential format (dxf), as conditional formats and table styles apply it: each part (number
 * format, font attributes, alignment, border edges, fill, protection) overrides the cell's own
 * format only when it is marked as modified.
 */
public class CellStyle extends MutableConst {

    /**
     * Each part has its own bit. Group bits such as FONT, ALIGNMENT, BORDER, FILL and PROTECTION
     * sit beside the bits of their members and are marked separately.
     */
    private static final long NUMBER_FORMAT = 1;
    private static final long FONT = 1L << 1;
    private static final long FONT_STYLE = 1L << 2;
    private static final long BOLD = 1L << 3;
    private static final long ITALIC = 1L << 4;
    private static final long UNDERLINE = 1L << 5;
    private static final long STRIKEOUT = 1L << 6;
    private static final long FONT_COLOR = 1L << 7;
    private static final long FONT_HEIGHT = 1L << 8;
    private static final long ALIGNMENT = 1L << 9;
    private static final long HORIZONTAL = 1L << 10;
    private static final long VERTICAL = 1L << 11;
    private static final long WRAP = 1L << 12;
    private static final long ROTATION = 1L << 13;
    private static final long INDENT = 1L << 14;
    private static final long SHRINK = 1L << 15;
    private static final long READING_ORDER = 1L << 16;
    private static final long JUSTIFY_LAST = 1L << 17;
    private static final long BORDER = 1L << 18;
    private static final long LEFT_BORDER = 1L << 19;
    private static final long RIGHT_BORDER = 1L << 20;
    private static final long TOP_BORDER = 1L << 21;
    private static final long BOTTOM_BORDER = 1L << 22;
    private static final long FILL = 1L << 23;
    private static final long PATTERN = 1L << 24;
    private static final long FOREGROUND = 1L << 25;
    private static final long BACKGROUND = 1L << 26;
    private static final long PROTECTION = 1L << 27;
    private static final long LOCKED = 1L << 28;
    private static final long HIDDEN = 1L << 29;
    private static final long OUTLINE = 1L << 30;
    private static final long SHADOW = 1L << 31;
    /**
     * Bits from 32 up need the long type; in an int, 1 << 32 wraps back to 1 and would collide
     * with NUMBER_FORMAT.
     */
    private static final long HORIZONTAL_BORDER = 1L << 32;
    private static final long VERTICAL_BORDER = 1L << 33;
    private static final long DIAGONAL_BORDER = 1L << 34;
    private static final long RELATIVE_INDENT = 1L << 35;

    private final WorksheetImpl sheet;
    /**
     * Values of parts whose bit is clear are kept but not reported by the has methods.
     */
    private long modified;
    private NumFormat numberFormat;
    private boolean bold;
    private boolean italic;
    private boolean strikeout;
    private short underline;
    private int fontHeight;
    /**
     * Colours start as the automatic colours and locked starts true, so an untouched part holds
     * those values even though it does not apply.
     */
    private ColorRef fontColor = new ColorRef(ColorRef.AUTO_FOREGROUND);
    private int horizontal;
    private int vertical;
    private boolean wrap;
    private short rotation;
    private int indent;
    private boolean shrink;
    private short readingOrder;
    private final BorderStyle border = new BorderStyle();
    private byte pattern;
    private ColorRef foreground = new ColorRef(ColorRef.AUTO_FOREGROUND);
    private ColorRef background = new ColorRef(ColorRef.AUTO_BACKGROUND);
    private boolean locked = true;
    private boolean hidden;
    private boolean outline;
    private int shadow;
    private short relativeIndent;

    public CellStyle(WorksheetImpl sheet)
    {
        // The sheet is fixed for the life of the format and gives getWorkbook its book.
        this.sheet = sheet;
    }

    public WorksheetImpl getSheet()
    {
        return sheet;
    }

    public Workbook getWorkbook()
    {
        return sheet.book;
    }

    /** A copy of this format to edit; setStyleFormat takes the edits back. */
    public StyleFormat getStyleFormat()
    {
        return new StyleFormat((CellStyle) clone(null));
    }

    public void setStyleFormat(StyleFormat f) throws InvalidArgumentException
    {
        if (f == null)
            throw new InvalidArgumentException("eBadArgument");
        // copy replaces every field, modified bits included, so a part cleared in the edited copy
        // is cleared here too.
        copy(f.getStyle(), null);
    }

    private boolean has(long part)
    {
        return (modified & part) != 0;
    }

    private void mark(long part, boolean on)
    {
        // Sets or clears every bit in part at once, so a combined mask such as LOCKED | PROTECTION
        // changes both.
        modified = on ? modified | part : modified & ~part;
    }

    // number format

    public boolean hasNumberFormat()
    {
        // A set bit with a null format still reports no number format.
        return has(NUMBER_FORMAT) && numberFormat != null;
    }

    /** true when the number format is not one of the built-in ones, so its code is written out */
    public boolean hasCustomFormat()
    {
        // hasNumberFormat is tested first, so builtIn is read only on a non-null format.
        return hasNumberFormat() && !numberFormat.builtIn;
    }

    public NumFormat getNumberFormat()
    {
        return numberFormat;
    }

    public void setNumberFormat(NumFormat numberFormat)
    {
        this.numberFormat = numberFormat;
    }

    public void setNumberFormatModified(boolean on)
    {
        mark(NUMBER_FORMAT, on);
    }

    // font

    public boolean hasFont()
    {
        return has(FONT);
    }

    public void setFontModified(boolean on)
    {
        mark(FONT, on);
    }

    /** true when bold or italic is set */
    public boolean hasFontStyle()
    {
        return has(FONT_STYLE);
    }

    public void setFontStyleModified(boolean on)
    {
        mark(FONT_STYLE, on);
    }

    public boolean hasBold()
    {
        return has(BOLD);
    }

    public boolean isBold()
    {
        return bold;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public void setBoldModified(boolean on)
    {
        mark(BOLD, on);
    }

    public boolean hasItalic()
    {
        return has(ITALIC);
    }

    public boolean isItalic()
    {
        return italic;
    }

    public void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    public void setItalicModified(boolean on)
    {
        mark(ITALIC, on);
    }

    public boolean hasUnderline()
    {
        return has(UNDERLINE);
    }

    /** 0 none, 1 single, 2 double, 0x21 single accounting, 0x22 double accounting */
    public short getUnderline()
    {
        return underline;
    }

    public void setUnderline(short underline)
    {
        this.underline = underline;
    }

    public void setUnderlineModified(boolean on)
    {
        mark(UNDERLINE, on);
    }

    public boolean hasStrikeout()
    {
        return has(STRIKEOUT);
    }

    public boolean isStrikeout()
    {
        return strikeout;
    }

    public void setStrikeout(boolean strikeout)
    {
        this.strikeout = strikeout;
    }

    public void setStrikeoutModified(boolean on)
    {
        mark(STRIKEOUT, on);
    }

    public boolean hasOutline()
    {
        return has(OUTLINE);
    }

    public boolean isOutline()
    {
        return outline;
    }

    public void setOutline(boolean outline)
    {
        this.outline = outline;
        // Setting outline also marks the whole font part, unlike setBold, which needs
        // setBoldModified and leaves FONT alone.
        mark(OUTLINE | FONT, true);
    }

    public boolean hasShadow()
    {
        return has(SHADOW);
    }

    /** 0 for no shadow. */
    public int getShadow()
    {
        return shadow;
    }

    public void setShadow(int shadow)
    {
        this.shadow = shadow;
        mark(SHADOW | FONT, true);
    }

    public boolean hasFontHeight()
    {
        return has(FONT_HEIGHT);
    }

    /** in twips */
    public int getFontHeight()
    {
        return fontHeight;
    }

    public void setFontHeight(int fontHeight)
    {
        this.fontHeight = fontHeight;
        // Font height marks only its own bit, not FONT.
        mark(FONT_HEIGHT, true);
    }

    public boolean hasFontColor()
    {
        return has(FONT_COLOR);
    }

    public ColorRef getFontColor()
    {
        return fontColor;
    }

    public void setFontColor(ColorRef fontColor)
    {
        // The colour object is kept as given, not copied.
        this.fontColor = fontColor;
    }

    public void setFontColorModified(boolean on)
    {
        mark(FONT_COLOR, on);
    }

    // alignment

    public boolean hasAlignment()
    {
        return has(ALIGNMENT);
    }

    public void setAlignmentModified(boolean on)
    {
        mark(ALIGNMENT, on);
    }

    public boolean hasHorizontal()
    {
        return has(HORIZONTAL);
    }

    /** 0 general, 1 left, 2 centre, 3 right, 4 fill, 5 justify, 6 centre across, 7 distributed */
    public int getHorizontal()
    {
        return horizontal;
    }

    public void setHorizontalAlign(int horizontal)
    {
        this.horizontal = horizontal;
    }

    public void setHorizontalAlignModified(boolean on)
    {
        mark(HORIZONTAL, on);
    }

    public boolean hasVertical()
    {
        return has(VERTICAL);
    }

    /** 0 top, 1 centre, 2 bottom, 3 justify, 4 distributed */
    public int getVertical()
    {
        return vertical;
    }

    public void setVerticalAlign(int vertical)
    {
        this.vertical = vertical;
    }

    public void setVerticalAlignModified(boolean on)
    {
        mark(VERTICAL, on);
    }

    public boolean hasWrap()
    {
        return has(WRAP);
    }

    public boolean isWrap()
    {
        return wrap;
    }

    public void setWrapText(boolean wrap)
    {
        this.wrap = wrap;
    }

    public void setWrapTextModified(boolean on)
    {
        mark(WRAP, on);
    }

    public boolean hasRotation()
    {
        return has(ROTATION);
    }

    /** 0 to 90 counterclockwise, 91 to 180 clockwise (90 less), 255 stacked */
    public short getRotation()
    {
        return rotation;
    }

    public void setRotation(short rotation)
    {
        this.rotation = rotation;
    }

    public void setRotationModified(boolean on)
    {
        mark(ROTATION, on);
    }

    public boolean hasIndent()
    {
        return has(INDENT);
    }

    public int getIndent()
    {
        return indent;
    }

    public void setIndent(int indent)
    {
        this.indent = indent;
    }

    public void setIndentModified(boolean on)
    {
        mark(INDENT, on);
    }

    /** the change of indent a table style element makes, in indent steps */
    public boolean hasRelativeIndent()
    {
        return has(RELATIVE_INDENT);
    }

    public short getRelativeIndent()
    {
        return relativeIndent;
    }

    public void setRelativeIndent(short relativeIndent)
    {
        this.relativeIndent = relativeIndent;
    }

    public void setRelativeIndentModified(boolean on)
    {
        mark(RELATIVE_INDENT, on);
    }

    public boolean hasShrink()
    {
        return has(SHRINK);
    }

    public boolean isShrink()
    {
        return shrink;
    }

    public void setShrink(boolean shrink)
    {
        this.shrink = shrink;
        // shrink marks its own bit but not ALIGNMENT.
        mark(SHRINK, true);
    }

    public boolean hasReadingOrder()
    {
        return has(READING_ORDER);
    }

    /** 0 by context, 1 left to right, 2 right to left */
    public short getReadingOrder()
    {
        return readingOrder;
    }

    public void setReadingOrder(short readingOrder)
    {
        this.readingOrder = readingOrder;
    }

    public void setReadingOrderModified(boolean on)
    {
        mark(READING_ORDER, on);
    }

    public boolean hasJustifyLast()
    {
        return has(JUSTIFY_LAST);
    }

    // borders

    public boolean hasBorder()
    {
        return has(BORDER);
    }

    public void setBorderModified(boolean on)
    {
        mark(BORDER, on);
    }

    /** the edges; only those marked as modified apply */
    public BorderStyle getBorder()
    {
        return border;
    }

    /** the inner horizontal border of a table style element */
    public boolean hasHorizontalBorder()
    {
        return has(HORIZONTAL_BORDER);
    }

    public void setHorizontalBorderModified(boolean on)
    {
        mark(HORIZONTAL_BORDER, on);
    }

    /** the inner vertical border of a table style element */
    public boolean hasVerticalBorder()
    {
        return has(VERTICAL_BORDER);
    }

    public void setVerticalBorderModified(boolean on)
    {
        mark(VERTICAL_BORDER, on);
    }

    public boolean hasDiagonalBorder()
    {
        return has(DIAGONAL_BORDER);
    }

    public void setDiagonalBorderModified(boolean on)
    {
        mark(DIAGONAL_BORDER, on);
    }

    public boolean hasLeftBorder()
    {
        return has(LEFT_BORDER);
    }

    public void setLeftBorderModified(boolean on)
    {
        mark(LEFT_BORDER, on);
    }

    public boolean hasRightBorder()
    {
        return has(RIGHT_BORDER);
    }

    public void setRightBorderModified(boolean on)
    {
        mark(RIGHT_BORDER, on);
    }

    public boolean hasTopBorder()
    {
        return has(TOP_BORDER);
    }

    public void setTopBorderModified(boolean on)
    {
        mark(TOP_BORDER, on);
    }

    public boolean hasBottomBorder()
    {
        return has(BOTTOM_BORDER);
    }

    public void setBottomBorderModified(boolean on)
    {
        mark(BOTTOM_BORDER, on);
    }

    // fill

    public boolean hasFill()
    {
        return has(FILL);
    }

    public void setFillModified(boolean on)
    {
        mark(FILL, on);
    }

    public boolean hasPattern()
    {
        return has(PATTERN);
    }

    /** 0 none, 1 solid, 2 to 18 the pattern kinds */
    public byte getPattern()
    {
        return pattern;
    }

    public void setPattern(byte pattern)
    {
        this.pattern = pattern;
    }

    public void setPatternModified(boolean on)
    {
        mark(PATTERN, on);
    }

    public boolean hasPatternColor()
    {
        // The pattern colour is the foreground field, so this tests FOREGROUND, which is set
        // through setForegroundModified.
        return has(FOREGROUND);
    }

    /** the colour of the pattern, the fill colour of a solid fill */
    public ColorRef getPatternColor()
    {
        return foreground;
    }

    public void setForeground(ColorRef color)
    {
        this.foreground = color;
    }

    public void setForegroundModified(boolean on)
    {
        mark(FOREGROUND, on);
    }

    public boolean hasBackgroundColor()
    {
        return has(BACKGROUND);
    }

    public ColorRef getBackgroundColor()
    {
        return background;
    }

    public void setBackground(ColorRef color)
    {
        this.background = color;
    }

    public void setBackgroundModified(boolean on)
    {
        mark(BACKGROUND, on);
    }

    // protection

    public boolean hasProtection()
    {
        return has(PROTECTION);
    }

    public boolean hasLocked()
    {
        return has(LOCKED);
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
        // Locking and hiding mark PROTECTION along with their own bit, and a false value still
        // counts as modified.
        mark(LOCKED | PROTECTION, true);
    }

    public boolean hasHidden()
    {
        return has(HIDDEN);
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
        mark(HIDDEN | PROTECTION, true);
    }

    // copying

    @Override
    public Mutable newInstance(CopyContext ctx)
    {
        // The new instance has the same sheet and default values until copy fills them.
        return new CellStyle(sheet);
    }

    @Override
    public void copy(Const that, CopyContext ctx)
    {
        CellStyle src = (CellStyle) that;
        // The sheet is not copied; it is final and comes from newInstance.
        modified = src.modified;
        numberFormat = src.numberFormat;
        bold = src.bold;
        italic = src.italic;
        strikeout = src.strikeout;
        underline = src.underline;
        fontHeight = src.fontHeight;
        // ColorRef and NumFormat references are shared with the source, not copied, so a change
        // inside one of those objects shows in both formats.
        fontColor = src.fontColor;
        horizontal = src.horizontal;
        vertical = src.vertical;
        wrap = src.wrap;
        rotation = src.rotation;
        indent = src.indent;
        shrink = src.shrink;
        readingOrder = src.readingOrder;
        // The border is copied into this format's own BorderStyle through set, because the field
        // is final and cannot take the source's object.
        border.set(src.border);
        pattern = src.pattern;
        foreground = src.foreground;
        background = src.background;
        locked = src.locked;
        hidden = src.hidden;
        outline = src.outline;
        shadow = src.shadow;
        relativeIndent = src.relativeIndent;
    }

    /**
     * Takes the parts that a cell format sets itself (number format, font style and colour,
     * alignment, borders, fill) as the parts this format changes.
     */
    public void setFrom(com.selnotia.ss.CellFormat f)
    {
        // Each part is taken only when the cell format marks it as used; unused parts leave this
        // format's values and bits as they were.
        if (f.numberUsed && f.numberFormat != null) {
            numberFormat = f.numberFormat;
            mark(NUMBER_FORMAT, true);
        }
        if (f.fontUsed && f.font != null) {
            bold = f.font.bold;
            italic = f.font.italic;
            // The font's underline is a yes/no flag, so it becomes 1 for single or 0.
            underline = (short) (f.font.underline ? 1 : 0);
            strikeout = f.font.strikeout;
            mark(FONT | FONT_STYLE | BOLD | ITALIC | UNDERLINE | STRIKEOUT, true);
            // The colour index is masked to 8 bits and taken only when it is non-zero and below
            // AUTO_FOREGROUND. Index 10 sets fontColor to index 10 with the font's rgb. Index 0,
            // automatic colours and a null colour leave fontColor and its bit unchanged.
            int color = f.font.getColor() != null ? f.font.getColor().getIndex() & 0xFF : 0;
            if (color != 0 && color < ColorRef.AUTO_FOREGROUND) {
                fontColor = new ColorRef(f.font.getColor().getIndex() & 0xFF, f.font.getColor().getRgb());
                mark(FONT_COLOR, true);
            }
        }
        if (f.alignUsed) {
            // Horizontal, vertical and wrap are taken together; rotation, indent and the other
            // alignment values are not.
            horizontal = f.horizontalAlign;
            vertical = f.verticalAlign;
            wrap = f.wrapped;
            mark(ALIGNMENT | HORIZONTAL | VERTICAL | WRAP, true);
        }
        if (f.borderUsed) {
            // Every edge is copied, but an edge bit is marked only when its style is non-zero. An
            // edge with style 0 has its bit cleared even if it was set before, and the diagonal
            // and inner borders are not marked here.
            border.set(f.border);
            mark(BORDER, true);
            mark(LEFT_BORDER, border.leftStyle != 0);
            mark(RIGHT_BORDER, border.rightStyle != 0);
            mark(TOP_BORDER, border.topStyle != 0);
            mark(BOTTOM_BORDER, border.bottomStyle != 0);
        }
        // The pattern and both colours are taken together, marking all four fill bits.
        if (f.fillUsed) {
            pattern = f.pattern;
            foreground = f.foreground;
            background = f.background;
            mark(FILL | PATTERN | FOREGROUND | BACKGROUND, true);
        }
    }

    /** equal when the same parts are modified to the same values */
    @Override
    public boolean equals(Const that)
    {
        if (!(that instanceof CellStyle))
            return false;
        CellStyle o = (CellStyle) that;
        // Every stored value is compared, including those of parts whose bit is clear, so two
        // formats that modify the same parts with the same values can still differ in an
        // unmodified field. The number format must be the same object, and the sheet is not
        // compared.
        return modified == o.modified && numberFormat == o.numberFormat && bold == o.bold && italic == o.italic
                && strikeout == o.strikeout && underline == o.underline && fontHeight == o.fontHeight
                && fontColor.equals(o.fontColor) && horizontal == o.horizontal && vertical == o.vertical && wrap == o.wrap
                && rotation == o.rotation && indent == o.indent && shrink == o.shrink && readingOrder == o.readingOrder
                && border.equals(o.border) && pattern == o.pattern && foreground.equals(o.foreground)
                && background.equals(o.background) && locked == o.locked && hidden == o.hidden
                && outline == o.outline && shadow == o.shadow && relativeIndent == o.relativeIndent;
    }
}

/*
 * Holds a chart text with its font, colour, number format, visibility, place (options) and text
 * format, on top of the line and fill inherited from ModelBase. setFont and setStyle are the only
 * ways a frame gets a font of its own. setStyle copies another frame's look but keeps this frame's
 * text, visibility and place.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.format.FormatRecord;

/**
 * A chart text with its frame: the text, its font and colour, its alignment and orientation, its
 * place in the chart and the border and fill of the frame around it.
 */
public class TextFrame extends ModelBase {

    /**
     * Owned by the frame and never replaced. setStyle leaves it untouched, so copying a style
     * never moves the text.
     */
    public final RenderOptions options = new RenderOptions();
    public final FormatRecord format = new FormatRecord();
    public FontFormat font;
    /** true while the text uses the chart's font */
    public boolean defaultFont = true;
    /** the number format code of the text, null for the general format */
    public String numberFormat;
    /** the number format is that of the cells the text comes from */
    public boolean sourceLinked = true;
    /**
     * Set by setFont and never cleared in this class. Once any font has been given, it stays true,
     * even after a later setStyle.
     */
    private boolean fontChanged;
    private int color;
    private boolean visible = true;
    private String text;

    public TextFrame()
    {
    }

    public TextFrame(FontFormat font)
    {
        this.font = font;
    }

    public FontFormat getFont()
    {
        return font;
    }

    /** Gives the text a font of its own. */
    public void setFont(FontFormat font)
    {
        this.font = font;
        // A font given here always counts as the frame's own, even when it is the same object as
        // the chart's font.
        defaultFont = false;
        fontChanged = true;
    }

    public boolean isFontChanged()
    {
        return fontChanged;
    }

    public boolean isDefaultFontSet()
    {
        return defaultFont;
    }

    /** The palette index of the text colour; 0 for the automatic colour. */
    public int getColor()
    {
        return color;
    }

    public void setColor(int index)
    {
        color = index;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /** Takes the font, colour, text format, number format and frame of <code>src</code>. */
    public void setStyle(TextFrame src)
    {
        // The font is taken only when src has one of its own. A src that uses the chart's font
        // leaves this frame's font and flags as they were. Taking it goes through setFont, which
        // also sets fontChanged.
        if (src.font != null && !src.defaultFont)
            setFont(src.font);
        color = src.color;
        ChartState.copyText(src.format, format);
        format.setRotation(src.format.getRotation());
        format.setAutoRotate(src.format.isAutoRotate());
        // The number format code and its link to the source cells travel together, so a null code
        // from a source-linked frame is copied as it is.
        numberFormat = src.numberFormat;
        sourceLinked = src.sourceLinked;
        // Border and fill are copied into this frame's own ModelBase objects, not shared with src.
        line.copyFrom(src.line);
        fill.copy(src.fill);
    }
}

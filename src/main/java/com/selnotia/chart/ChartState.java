/*
 * Collects formats from several chart elements so they can be edited as one, then writes back the
 * ones they agree on. saveFormat is called once per element. The first call copies that element's
 * formats, and each later call can only turn the three uniform flags (line, fill, and font with
 * text colour) to false when the element differs. loadFormat then applies each group whose flag is
 * still true, and does nothing if nothing was saved. The modified flag is set from outside and is
 * not read on the load path here.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.format.FormatRecord;
import com.selnotia.render.LineFormatHost;
import com.selnotia.model.Palette;

/**
 * The formats of one or more chart elements while they are edited together: the elements save
 * their line, fill, font, text colour and text format into it and load them back once edited.
 * An attribute the saved elements disagree on is no longer uniform and is not loaded back.
 */
public class ChartState implements LineFormatHost {

    public final FormatState line = new FormatState();
    public final AreaFormat fill = new AreaFormat();
    public final FormatRecord format = new FormatRecord();
    public final RenderOptions position = new RenderOptions();
    public FontFormat font;
    public int textColor;
    public boolean visible = true;
    /** the palette of the book the chart is in, which the colours of the formats resolve against */
    public Palette palette;
    private int saved;
    private boolean lineUniform = true;
    private boolean fillUniform = true;
    private boolean fontUniform = true;
    private boolean modified;

    /** Takes the formats of another element; the first one saved sets them, later ones only clear what differs. */
    void saveFormat(ModelBase model, FontFormat f, int color, FormatRecord text)
    {
        // Post-increment: the first call sees 0 and takes the formats, and every later call
        // compares against them. Example: two elements with the same line but different fill
        // patterns leave lineUniform true and fillUniform false, so a load copies only the line.
        if (saved++ == 0) {
            line.copyFrom(model.line);
            copyFill(model.fill, fill);
            font = f;
            textColor = color;
            if (text != null)
                copyText(text, format);
            return;
        }
        lineUniform &= line.equalTo(model.line);
        // Fills count as equal on pattern, auto flag and foreground RGB only; background,
        // inversion and picture are not compared.
        fillUniform &= fill.getPattern() == model.fill.getPattern() && fill.isAuto() == model.fill.isAuto()
            && fill.getForeground().getRgb() == model.fill.getForeground().getRgb();
        // Fonts are compared by reference, so two equal but distinct FontFormat objects count as
        // different.
        fontUniform &= font == f && textColor == color;
    }

    /** Gives the saved formats to <code>model</code>, except those the saved elements disagreed on. */
    void loadFormat(ModelBase model, TextFrame text)
    {
        if (saved == 0)
            return;
        if (lineUniform)
            model.line.copyFrom(line);
        if (fillUniform)
            copyFill(fill, model.fill);
        if (text != null && fontUniform) {
            // The font is set only when one was saved and it differs by reference from the frame's
            // font, which skips a needless setFont call.
            if (font != null && font != text.font)
                text.setFont(font);
            text.setColor(textColor);
            // Alignment, orientation and wrap go back together with the font, under the same
            // fontUniform flag.
            copyText(format, text.format);
        }
    }

    public Palette getPalette()
    {
        return palette;
    }

    public int getSavedCount()
    {
        return saved;
    }

    public boolean isModified()
    {
        return modified;
    }

    /** Marks the formats as changed by the user, so that loading them back is needed. */
    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    static void copyFill(AreaFormat from, AreaFormat to)
    {
        // The auto flag is read first and set last, so the target ends with the source's flag
        // after the colour, pattern and picture setters have run.
        boolean auto = from.isAuto();
        to.setForeground(from.getForeground());
        to.setBackground(from.getBackground());
        to.setPattern(from.getPattern());
        to.setInverted(from.isInverted());
        to.setPicture(from.getPicture());
        to.setAuto(auto);
    }

    static void copyText(FormatRecord from, FormatRecord to)
    {
        to.setHorizontalAlignmentCode(from.getHorizontalAlignmentCode());
        to.setVerticalAlignmentCode(from.getVerticalAlignmentCode());
        to.setOrientationCode(from.getOrientationCode());
        to.setOrientationFlag(from.getOrientationFlag());
        to.setWrapText(from.isWrapText());
    }
}

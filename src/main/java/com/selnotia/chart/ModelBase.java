/*
 * Gives every chart element a border line and a fill that are created with it and never replaced.
 * The line starts automatic through setAutoLine.
 */
package com.selnotia.chart;

import com.selnotia.util.MutableConst;

/**
 * The border line and the fill of a chart element.
 */
public class ModelBase extends MutableConst {

    public final FormatState line = new FormatState();
    public final AreaFormat fill = new AreaFormat();

    public ModelBase()
    {
        line.setAutoLine();
    }

    public FormatState getLineFormat()
    {
        return line;
    }

    public AreaFormat getFill()
    {
        return fill;
    }

    /**
     * True when the element has neither a border nor a fill of its own. With
     * <code>autoIsDefault</code> an automatic border or fill counts as none; otherwise only a
     * border and fill that are switched off do.
     */
    public boolean isDefaultFrame(boolean autoIsDefault)
    {
        // With autoIsDefault false, an automatic line makes the frame non-default even when the
        // fill is off.
        boolean noLine = line.isNone() || autoIsDefault && line.isAutoStyle();
        // A picture always counts as a fill, whatever the pattern.
        boolean noFill = !fill.hasPicture() && (fill.getPattern() == 0 || autoIsDefault && fill.isAuto());
        return noLine && noFill;
    }
}

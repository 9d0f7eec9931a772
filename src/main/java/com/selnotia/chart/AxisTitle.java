/*
 * Axis title that starts hidden with both alignment codes set to 2. setText shows it for any
 * non-null text, even an empty one, and hides it for null.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;

/**
 * The title of a chart axis, shown once it has a text.
 */
public class AxisTitle extends TextFrame {

    public AxisTitle(FontFormat font)
    {
        super(font);
        setVisible(false);
        format.setHorizontalAlignmentCode(2);
        format.setVerticalAlignmentCode(2);
    }

    @Override
    public void setText(String text)
    {
        super.setText(text);
        setVisible(text != null);
    }
}

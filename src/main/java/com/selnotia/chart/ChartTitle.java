/*
 * A text frame that stays hidden until it is given text and starts with both alignment codes set
 * to 2.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;

/**
 * The title of a chart, shown above the plot once it has a text.
 */
public class ChartTitle extends TextFrame {

    public ChartTitle(FontFormat font)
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
        // Visibility follows the text: setting null hides the title again, and any non-null text
        // shows it.
        setVisible(text != null);
    }
}

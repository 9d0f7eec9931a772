/*
 * Holds what a data label shows, as a flag word inside LabelOptions, together with the text frame
 * the label is drawn in. Both objects are made with the format and stay the same instances for its
 * whole life. copyFrom changes their contents in place and never replaces them.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;

/**
 * The data label settings of a series or point: what the label shows and its text frame.
 */
public class PointFormat {

    private final LabelOptions labelOptions = new LabelOptions();
    private final TextFrame labelFrame;

    public PointFormat(FontFormat font)
    {
        labelFrame = new TextFrame(font);
    }

    public LabelOptions getLabelOptions()
    {
        return labelOptions;
    }

    public TextFrame getLabelFrame()
    {
        return labelFrame;
    }

    /** True when the label shows the value. */
    public boolean showsValue()
    {
        // Only bit 4 of showFlags decides this. Flags 5 show the value and another part, while
        // flags 1 show another part but not the value.
        return (labelOptions.showFlags & 4) != 0;
    }

    /** True when the label shows a part other than the value. */
    public boolean showsLabel()
    {
        // Any set bit other than 4 counts. Flags 4 alone give false here and true in showsValue.
        return (labelOptions.showFlags & ~4) != 0;
    }

    /** Takes the label settings and label text format of <code>src</code>. */
    public void copyFrom(PointFormat src)
    {
        // Every label option field is copied one by one into this format's own LabelOptions, so
        // both formats keep separate option objects.
        labelOptions.showFlags = src.labelOptions.showFlags;
        labelOptions.labelFormat = src.labelOptions.labelFormat;
        labelOptions.customText = src.labelOptions.customText;
        labelOptions.separator = src.labelOptions.separator;
        labelOptions.position = src.labelOptions.position;
        // The frame takes only src's style. Its text, visibility and place stay as they were.
        labelFrame.setStyle(src.labelFrame);
    }
}

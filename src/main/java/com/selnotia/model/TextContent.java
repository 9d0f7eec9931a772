/*
 * Adds alignment and rotation to a styled character buffer used for text boxes and notes. copy
 * takes the buffer content through the superclass. It copies the three extra settings only when
 * the source is also a TextContent, so copying from a plain styled buffer keeps this object's
 * settings.
 */
package com.selnotia.model;

import com.selnotia.font.StyledCharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

/**
 * The formatted text of a text box or note, with its alignment (TextAlign) and rotation
 * (0 none, 1 stacked, 2 turned left, 3 turned right).
 */
public class TextContent extends StyledCharBuffer {

    /**
     * New content starts at the top left with no rotation.
     */
    private int horizontalAlign = TextAlign.LEFT;
    private int verticalAlign = TextAlign.TOP;
    private int rotation;

    public TextContent()
    {
    }

    public String getText()
    {
        return toString();
    }

    public int getRunCount()
    {
        // runs is the superclass's run list; a buffer without one counts as having 0 runs.
        return runs == null ? 0 : runs.getCount();
    }

    public int getHorizontalAlign()
    {
        return horizontalAlign;
    }

    public void setHorizontalAlign(int horizontalAlign)
    {
        this.horizontalAlign = horizontalAlign;
    }

    public int getVerticalAlign()
    {
        return verticalAlign;
    }

    public void setVerticalAlign(int verticalAlign)
    {
        this.verticalAlign = verticalAlign;
    }

    public int getRotation()
    {
        return rotation;
    }

    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

    @Override
    public Mutable newInstance(CopyContext ctx)
    {
        // Returns an empty instance; the content arrives through copy.
        return new TextContent();
    }

    @Override
    public void copy(Const src, CopyContext ctx)
    {
        super.copy(src, ctx);
        if (src instanceof TextContent) {
            TextContent t = (TextContent) src;
            horizontalAlign = t.horizontalAlign;
            verticalAlign = t.verticalAlign;
            rotation = t.rotation;
        }
    }
}

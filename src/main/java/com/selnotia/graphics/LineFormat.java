package com.selnotia.graphics;

import com.selnotia.format.Color2;
import com.selnotia.model.ColorRef;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * A chart line: its style code (1 solid, 6 dash, 3 dot, 7 dash-dot, 8 dash-dot-dot, 255
 * automatic), its weight (15, 30 or 45 for the single, double and triple widths, anything else a
 * hairline), its colour and whether it is drawn at all.
 */
public class LineFormat extends MutableConst {

    private int style = 1;
    private int weight = 15;
    private Color2 color = new Color2(ColorRef.AUTO_FOREGROUND);
    private boolean none;

    public LineFormat()
    {
    }

    protected LineFormat(LineFormat src, CopyContext copyinfo)
    {
        super(src, copyinfo);
        assign(src);
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo)
    {
        return new LineFormat(this, copyinfo);
    }

    @Override
    public void copy(Const source, CopyContext copyinfo)
    {
        super.copy(source, copyinfo);
        assign((LineFormat)source);
    }

    /** Takes every value of <code>src</code>; the colour is copied, not shared. */
    public void assign(LineFormat src)
    {
        style = src.style;
        weight = src.weight;
        color = Color2.copyOf(src.color);
        none = src.none;
    }

    @Override
    public boolean equals(Const other)
    {
        if (!(other instanceof LineFormat))
            return false;
        LineFormat o = (LineFormat)other;
        return style == o.style && weight == o.weight && none == o.none
            && color.getIndex() == o.color.getIndex() && color.getRgb() == o.color.getRgb();
    }

    @Override
    public int compare(Const other)
    {
        return equals(other) ? 0 : 1;
    }

    public int getStyle()
    {
        return style;
    }

    /** Sets the style code; a line given a style is drawn again. */
    public void setStyle(int style)
    {
        this.style = style;
        none = false;
    }

    /** The style as a file stores it: 255 (no line) for a line that is not drawn, else the style. */
    public int getPattern()
    {
        return none ? 255 : style;
    }

    public int getWeight()
    {
        return weight;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    public Color2 getColor()
    {
        return color;
    }

    public void setColor(Color2 color)
    {
        this.color = color;
    }

    /** True when the colour is the automatic one and not picked by the user. */
    public boolean isAutoColor()
    {
        return color.isAuto();
    }

    public boolean isAuto()
    {
        return style == 255 && !none;
    }

    public boolean isNone()
    {
        return none;
    }

    public void setNone(boolean none)
    {
        this.none = none;
    }
}

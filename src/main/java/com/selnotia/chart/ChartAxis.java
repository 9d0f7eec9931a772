/*
 * Describes one chart axis, with scale objects for each axis kind made on demand. The constructor
 * picks the scale kind from the axis id, and setScaleType can change it by code later.
 * getCategoryRange then returns the scale object matching the current kind. Once made, scale
 * objects persist, so switching kinds and back keeps earlier settings.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;

/**
 * An axis of a chart group: its kind (0 category, 1 value, 2 series), its scale, line, gridlines,
 * tick marks, labels and title.
 */
public class ChartAxis {

    /** The kind of scale of an axis, with its code. */
    public enum ScaleType {
        CATEGORY(0), VALUE(1), DATE(2), SERIES(3);

        private final int code;

        ScaleType(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /** The tick marks of an axis: 0 none, 1 inside, 2 outside, 3 across; labels 0 none, 1 low, 2 high, 3 next to the axis. */
    public static class Ticks {
        private int mark;
        private int labelPosition;

        Ticks(int mark, int labelPosition)
        {
            this.mark = mark;
            this.labelPosition = labelPosition;
        }

        public int getMark()
        {
            return mark;
        }

        public void setMark(int mark)
        {
            this.mark = mark;
        }

        public int getLabelPosition()
        {
            return labelPosition;
        }

        public void setLabelPosition(int position)
        {
            labelPosition = position;
        }
    }

    /**
     * Set by the constructor from the axis id and never null afterwards, as setScaleType only
     * assigns kinds it finds.
     */
    public ScaleType scaleType;
    /** a category axis takes a date or a text scale as its data is dates or not */
    public boolean autoScaleType = true;
    public final FormatState line = new FormatState();
    public final ChartLine majorGrid = new ChartLine();
    public final ChartLine minorGrid = new ChartLine();
    /**
     * Major ticks default to outside marks with labels next to the axis; minor ticks default to no
     * marks.
     */
    public final Ticks majorTicks = new Ticks(2, 3);
    public final Ticks minorTicks = new Ticks(0, 3);
    public final TextFrame labels;
    public final AxisTitle title;
    private final short axisId;
    private final int groupIndex;
    private boolean visible = true;
    private CategoryScale categoryScale;
    private DateScale dateScale;
    private ValueScale valueScale;
    private AxisScale seriesScale;

    public ChartAxis(short axisId, int groupIndex, FontFormat font)
    {
        this.axisId = axisId;
        this.groupIndex = groupIndex;
        labels = new TextFrame(font);
        title = new AxisTitle(font);
        line.setAutoLine();
        // Axis id 2 means a series axis here, while scale code 2 in setScaleType means a date
        // scale. Only setScaleType can make an axis a date axis.
        scaleType = axisId == 1 ? ScaleType.VALUE : axisId == 2 ? ScaleType.SERIES : ScaleType.CATEGORY;
    }

    public short getAxisId()
    {
        return axisId;
    }

    /** The chart group the axis belongs to: 0 primary, 1 secondary. */
    public int getGroupIndex()
    {
        return groupIndex;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /** True when the axis line has the automatic format. */
    public boolean isLineDefault()
    {
        // Both style and colour must be automatic; setting either one by hand makes the line
        // non-default.
        return line.isAutoStyle() && line.isAutoColor();
    }

    public boolean isCategory()
    {
        return scaleType == ScaleType.CATEGORY;
    }

    public boolean isDate()
    {
        return scaleType == ScaleType.DATE;
    }

    public boolean isValue()
    {
        return scaleType == ScaleType.VALUE;
    }

    /** Sets the kind of scale by its code: 0 category, 1 value, 2 date, 3 series. */
    public void setScaleType(short code)
    {
        // A code that matches no kind leaves scaleType unchanged.
        for (ScaleType type : ScaleType.values()) {
            if (type.getCode() == code)
                scaleType = type;
        }
    }

    /** The crossing, interval and order settings of a category, date or series axis. */
    public AxisScale getCategoryRange()
    {
        if (scaleType == ScaleType.SERIES)
            return getSeriesScale();
        // A value axis also gets the category scale here; its own settings come from
        // getValueScale.
        return isDate() ? getDateScale() : getCategoryScale();
    }

    public CategoryScale getCategoryScale()
    {
        // Each scale is made on first request, so an axis carries only the scale objects it is
        // asked for; the getter returns the same object afterwards.
        if (categoryScale == null)
            categoryScale = new CategoryScale();
        return categoryScale;
    }

    public DateScale getDateScale()
    {
        if (dateScale == null)
            dateScale = new DateScale();
        return dateScale;
    }

    public ValueScale getValueScale()
    {
        if (valueScale == null)
            valueScale = new ValueScale();
        return valueScale;
    }

    public AxisScale getSeriesScale()
    {
        if (seriesScale == null)
            seriesScale = new AxisScale();
        return seriesScale;
    }
}

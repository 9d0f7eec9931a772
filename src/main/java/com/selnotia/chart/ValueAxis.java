package com.selnotia.chart;

import com.selnotia.format.FontFormat;

/**
 * The value axis of a chart group, with the number of its labels and whether they are counted
 * automatically.
 */
public class ValueAxis extends ChartAxis {

    public int labelCount = 1;
    public boolean labelsAuto = true;

    public ValueAxis(int groupIndex, FontFormat font)
    {
        super((short)1, groupIndex, font);
    }
}

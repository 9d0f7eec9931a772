package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.util.ObjectArray;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChartConfigTest {

    @Test
    void seriesMovedToTheSecondaryGroupLeavesThePrimaryUnused() {
        ChartConfig plot = new ChartConfig(new FontFormat(null));
        ChartFormat columns = plot.addChartFormat(0, 0);
        ChartFormat lines = plot.addChartFormat(1, 1);
        ChartSeries s = plot.addSeries(columns);
        assertFalse(plot.getAxisGroup(0).isUnused());
        assertTrue(plot.getAxisGroup(1).isUnused());

        lines.addSeries(s);
        assertSame(lines, s.getChartFormat());
        assertEquals(0, columns.getSeriesCount());
        assertTrue(plot.getAxisGroup(0).isUnused());
        assertFalse(plot.getAxisGroup(1).isUnused());
    }

    @Test
    void chartFormatsListIsNewAndPrimaryFirst() {
        ChartConfig plot = new ChartConfig(new FontFormat(null));
        ChartFormat second = plot.addChartFormat(1, 1);
        ChartFormat first = plot.addChartFormat(0, 0);
        ObjectArray all = plot.getChartFormats(true);
        assertSame(first, all.get(0));
        assertSame(second, all.get(1));
        all.removeRange(0, 1);
        assertEquals(2, plot.getChartFormats(true).size());
        assertEquals(1, plot.getChartFormats(false).size());
    }

    @Test
    void onlyRoundChartsHaveNoAxes() {
        ChartConfig plot = new ChartConfig(new FontFormat(null));
        plot.addChartFormat(6, 0);
        assertFalse(plot.hasAxes());
        plot.addChartFormat(8, 1);
        assertTrue(plot.hasAxes());
    }
}

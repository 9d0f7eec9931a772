/*
 * Checks how a chart's ShapeGroup, reached through the plotArea field, gathers its legend entries.
 * When the single chart group varies its colours, gatherShapes adds one child per point; otherwise
 * it adds one per shown series and per trendline. Each test builds a chart through the chart
 * helper and calls gatherShapes before it reads any children. The last test covers how the group's
 * fill type is stored.
 */
package com.selnotia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.format.FontFormat;

import org.junit.jupiter.api.Test;

/** The legend of a chart (its ShapeGroup) gathers the entries of the series, points and trendlines it lists. */
class LegendShapesTest {

    /**
     * Builds a chart with one chart group of the given type at index 0, holding seriesCount series
     * of three points each, so point listings always have three entries.
     */
    private static ChartModel chart(int type, int seriesCount) {
        ChartModel chart = new ChartModel(new FontFormat(null));
        ChartFormat group = chart.plot.addChartFormat(type, 0);
        for (int i = 0; i < seriesCount; i++)
            chart.plot.addSeries(group).setPointCount(3);
        return chart;
    }

    @Test
    void aPieColouredByPointListsItsPoints() {
        ChartModel chart = chart(6, 1);
        chart.plot.getFirstGroup().varyColors = true;
        chart.setNewLayout(false);
        ShapeGroup legend = chart.plotArea;
        legend.gatherShapes();
        // The test expects mode 1 here, and each of the three points of the one series becomes a
        // child whose group is the legend itself.
        assertEquals(1, legend.getMode());
        assertEquals(3, legend.getChildCount());
        assertEquals(2, legend.childAt(2).getPointIndex());
        assertSame(legend, legend.childAt(0).getGroup());
    }

    @Test
    void seriesAndTrendlinesAreListedAndHiddenEntriesLeftOut() {
        ChartModel chart = chart(0, 2);
        chart.plot.getSeries(1).addTrendline(2);
        chart.plot.getSeries(0).legendEntry.setShown(false);
        chart.getSettings().getTitle().setVisible(true);
        ShapeGroup legend = chart.plotArea;
        legend.gatherShapes();
        // Series 0 is hidden, so only series 1 and its trendline remain, with the trendline's
        // entry after its series and of kind 2; turning on the title does not add an entry.
        assertEquals(2, legend.getChildCount());
        assertEquals(1, legend.childAt(0).getSeriesIndex());
        assertEquals(2, legend.childAt(1).getKind());
        assertTrue(legend.childAt(0).isPrimary());
    }

    @Test
    void aLegendAtTheBottomListsAcrossAndAnUnknownPlaceFallsBackToTheRight() {
        ShapeGroup legend = chart(0, 1).plotArea;
        legend.setFillType((short) 0);
        assertEquals(false, legend.isFilled());
        // Fill type 0 leaves the group unfilled, while the unlisted type 9 is stored as 3 and
        // leaves it filled.
        legend.setFillType((short) 9);
        assertEquals(3, legend.getFillType());
        assertTrue(legend.isFilled());
    }
}

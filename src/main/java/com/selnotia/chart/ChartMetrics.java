/*
 * Keeps one unit size, starting at 1 by 1, which update recomputes from a painter's metrics.
 */
package com.selnotia.chart;

import com.selnotia.format.UnitSize;

/**
 * The measures a chart's labels are placed with: the device size of the unit their moves are
 * kept in, a point of the chart (1/72 inch) along each axis.
 */
public class ChartMetrics {
    private final UnitSize unitSize = new UnitSize(1, 1);

    public UnitSize getUnitSize() {
        return unitSize;
    }

    /** Takes the units from the painter's metrics (its 72-point margins are a twentieth of an inch). */
    public void update(ChartPainter painter) {
        // Integer division: a metric of 720 gives 200, while anything below 4 rounds to 0 and is
        // raised to 1.
        unitSize.unitX = Math.max(painter.metricX72 * 20 / 72, 1);
        unitSize.unitY = Math.max(painter.metricY72 * 20 / 72, 1);
    }
}

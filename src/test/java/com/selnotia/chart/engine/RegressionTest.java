/*
 * Checks Regression fits, its moving average, and Scale's choice of automatic and logarithmic axis
 * ranges.
 */
package com.selnotia.chart.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.chart.ValueScale;

import org.junit.jupiter.api.Test;

class RegressionTest {

    @Test
    void trendlinesFollowTheirCurveBeyondThePoints() {
        double[] xs = {1, 2, 3, 4};
        // Each fit is read one step past its points: 2x + 1 gives 11 at x = 5, doubling from 6
        // gives 96, and x squared gives 25.
        assertEquals(11, Regression.fit(Regression.LINEAR, 0, xs, new double[] {3, 5, 7, 9}).valueAt(5), 1e-9);
        assertEquals(96, Regression.fit(Regression.EXPONENTIAL, 0, xs, new double[] {6, 12, 24, 48}).valueAt(5), 1e-6);
        assertEquals(25, Regression.fit(Regression.POLYNOMIAL, 2, xs, new double[] {1, 4, 9, 16}).valueAt(5), 1e-6);
        // a logarithm cannot take the zero, and a blank point is left out
        assertNull(Regression.fit(Regression.EXPONENTIAL, 0, xs, new double[] {0, 1, 2, 3}));
        // With the blank second point dropped, (1, 1), (3, 3) and (4, 4) lie on y = x, so x = 5
        // gives 5.
        assertEquals(5, Regression.fit(Regression.LINEAR, 0, xs, new double[] {1, Double.NaN, 3, 4}).valueAt(5), 1e-9);
        // A window of 3 has no value before three points are in, so index 1 is NaN and index 3 is
        // (4 + 6 + 8) / 3 = 6.
        double[] avg = Regression.movingAverage(new double[] {2, 4, 6, 8}, 3);
        assertTrue(Double.isNaN(avg[1]));
        assertEquals(6, avg[3], 1e-9);
    }

    @Test
    void automaticScalesKeepZeroInViewAndLogarithmicScalesStepByPowersOfTen() {
        // Data from 12 to 87 gets the range 0 to 100 in steps of 20. On a log scale, 3 to 420
        // widens to 1 to 1000, three powers of ten, with tick 2 at 100. 31.62, the square root of
        // 1000, lands halfway, at 50 of 0 to 100.
        Scale s = Scale.of(12, 87, null);
        assertEquals(0, s.min);
        assertEquals(100, s.max);
        assertEquals(20, s.major);
        ValueScale fixed = new ValueScale();
        fixed.logScale = true;
        Scale log = Scale.of(3, 420, fixed);
        assertEquals(1, log.min);
        assertEquals(1000, log.max);
        assertEquals(3, log.steps());
        assertEquals(100, log.tick(2), 1e-9);
        assertEquals(50, log.toDevice(31.6227766, 0, 100));
    }
}

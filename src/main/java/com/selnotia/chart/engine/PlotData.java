/*
 * Holds what one chart group plots and works out, on demand, what the painter draws from it:
 * plotted values (blanks as 0, percent of the point total for a 100% chart), stack bases and tops,
 * the value and x ranges, and the automatic colours. The model fills the public fields and calls
 * addSeries once per series; applyAutoColors belongs after that, because it sizes point fills from
 * each series' values and takes the other-slice colour from pointCount. Nothing is cached, so
 * every range and stack figure reflects the series as they are at the moment of the call.
 */
package com.selnotia.chart.engine;

import com.selnotia.chart.ChartStyles;
import com.selnotia.chart.ValueScale;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * What one chart group plots, taken from the chart model for a paint: the chart type and its
 * settings, the category names, and per series its name, values and colours. Types are the
 * chart group codes (0 column, 1 line, 2 area, 4 bar, 6 pie, 7 doughnut, 8 scatter, 9 bubble,
 * 10 pie of pie, 11 radar, 12 filled radar).
 */
public class PlotData {
    /** The parts a data label shows. */
    public static final int LABEL_SERIES = 1, LABEL_CATEGORY = 2, LABEL_VALUE = 4, LABEL_PERCENT = 8, LABEL_SIZE = 16;

    /**
     * Code 5 has no constant, and STACKED_AREA makes isStacked true even when stacked and percent
     * are both false.
     */
    public static final int COLUMN = 0, LINE = 1, AREA = 2, STACKED_AREA = 3, BAR = 4, PIE = 6, DOUGHNUT = 7,
            SCATTER = 8, BUBBLE = 9, PIE_OF_PIE = 10, RADAR = 11, FILLED_RADAR = 12, SURFACE = 13;

    public int type;
    public boolean stacked;
    public boolean percent;
    public boolean varyColors;
    public int gap = 150;
    public int overlap;
    public int holeSize = 50;
    public int firstAngle;
    public String[] categories = new String[0];
    public ValueScale valueScale;
    /** the value range the group shares with the other groups of its chart, null for its own */
    public double[] sharedRange;
    /** whether the axes show their labels, and which gridlines are drawn */
    public boolean valueAxis = true;
    public boolean categoryAxis = true;
    public boolean valueGrid;
    public boolean categoryGrid;
    /** the colours of the axis lines and of the value gridlines */
    public Color valueLine = Color.BLACK;
    public Color categoryLine = Color.BLACK;
    public Color gridLine = Color.BLACK;
    /** the titles of the axes, null where an axis has none */
    public String valueTitle;
    public String categoryTitle;
    /**
     * The list order is the stacking order: stackBase adds only the series before the one asked
     * for.
     */
    public final List<Series> series = new ArrayList<>();

    /** One series: its values (NaN for a blank cell), x values and bubble sizes where the type has them, and colours. */
    public static class Series {
        public String name;
        /** the series' place in the chart, which picks its automatic colours; -1 for its place in the group */
        public int index = -1;
        public double[] values = new double[0];
        public double[] xValues;
        public double[] sizes;
        public Color fill;
        public Color line;
        /** colours of single points, null where the point takes the series colour */
        public Color[] pointFills;
        public boolean markers = true;
        /** whether the line through the points is drawn as a smooth curve */
        public boolean smoothed;
        /** the parts the data labels show (LABEL_*), 0 for no labels; the text between them, null for ", " */
        public int labelFlags;
        public String separator;
        /** the marker: its shape (0 none, 1 square, 2 diamond, 3 triangle, 4 x, 5 star, 6 short dash, 7 long dash, 8 circle, 9 plus; -1 the automatic one of the series), border and fill colours (null for the series line colour) and size in pixels */
        public int markerType = -1;
        public Color markerLine;
        public Color markerFill;
        public int markerSize = 7;
        /** how far the slices are pulled out of a pie, in percent of its radius, per point */
        public int[] explosions;
        public final List<Trend> trends = new ArrayList<>();
        public final List<ErrorBars> errorBars = new ArrayList<>();

        public Color pointFill(int i) {
            // Falls back to the series fill when the array is null, too short or holds null at i,
            // so before applyAutoColors this can return null.
            return pointFills != null && i < pointFills.length && pointFills[i] != null ? pointFills[i] : fill;
        }
    }

    /** A trendline: its regression type (see Regression), polynomial order, moving average period, the periods it reaches forward and back, and colour. */
    public static class Trend {
        public int type = Regression.LINEAR;
        public int order = 2;
        public int period = 2;
        public double forward;
        public double backward;
        public Color color = Color.BLACK;
    }

    /** Error bars: their direction (1 x plus, 2 x minus, 3 y plus, 4 y minus), the source of their size (1 percentage, 2 fixed value, 3 standard deviation, 5 standard error), the size, whether they end in a T, and colour. */
    public static class ErrorBars {
        public int direction = 3;
        public int source = 2;
        public double value = 1;
        public boolean tee = true;
        public Color color = Color.BLACK;
    }

    /** lines from each point down to the category axis, lines from the highest to the lowest value of each category, and the bars between the first and last series of a line chart with their up and down fills */
    /** a pie of pie or bar of pie: which points go to the second plot, its size in percent of the first and the gap between them in percent of its radius, the fill of the slice that stands for them */
    public boolean[] secondPlot;
    public boolean barOfPie;
    public int secondSize = 75;
    public int popGap = 100;
    public Color otherFill;
    /** the colours of the value bands of a surface chart, lowest first */
    public Color[] bands;

    public boolean dropLines;
    public boolean hiLowLines;
    public boolean upDownBars;
    public Color upFill = Color.WHITE;
    public Color downFill = Color.BLACK;

    /**
     * The array is stored as given and must not be null, because pointCount and value read its
     * length.
     */
    public Series addSeries(String name, double[] values) {
        Series s = new Series();
        s.name = name;
        s.values = values;
        series.add(s);
        return s;
    }

    /** Gives the series and points without a colour of their own the automatic colours of the chart. */
    public void applyAutoColors(ChartStyles styles) {
        for (int i = 0; i < series.size(); i++) {
            Series s = series.get(i);
            // For example, a series at list position 2 with index 5 gets seriesFill(5) and
            // seriesLine(5).
            int n = s.index >= 0 ? s.index : i;
            if (s.fill == null) {
                s.fill = styles.seriesFill(n);
            }
            if (s.line == null) {
                // Filled types get a black outline unless the series has its own line colour.
                s.line = isLineType() ? styles.seriesLine(n) : Color.BLACK;
            }
            // Per-point colours apply only to round types or a single-series chart; a point gets
            // seriesFill(p) unless it already has its own colour, so a second call keeps the
            // colours from the first.
            if (varyColors && (isRound() || series.size() == 1)) {
                // Sized to the series' values, so pointFill gives the series fill for any point
                // past the end.
                Color[] fills = new Color[s.values.length];
                for (int p = 0; p < fills.length; p++) {
                    fills[p] = s.pointFills != null && p < s.pointFills.length && s.pointFills[p] != null
                            ? s.pointFills[p] : styles.seriesFill(p);
                }
                s.pointFills = fills;
            }
        }
        // The colour of the first index past the last point, for example seriesFill(4) when the
        // longest series or the category list has 4 entries.
        otherFill = styles.seriesFill(pointCount());
        // Eight bands always, coloured seriesFill(0) to seriesFill(7).
        bands = new Color[8];
        for (int i = 0; i < bands.length; i++) {
            bands[i] = styles.seriesFill(i);
        }
    }

    public boolean isRound() {
        return type == PIE || type == DOUGHNUT || type == PIE_OF_PIE;
    }

    public boolean isHorizontal() {
        return type == BAR;
    }

    /** Types drawn as lines through the points rather than as filled shapes. */
    public boolean isLineType() {
        return type == LINE || type == SCATTER || type == RADAR;
    }

    public boolean isStacked() {
        return stacked || percent || type == STACKED_AREA;
    }

    /** The most points any series has. */
    public int pointCount() {
        // Starts at the category count, so 5 categories with series of 3 and 4 values give 5.
        int n = categories.length;
        for (Series s : series) {
            n = Math.max(n, s.values.length);
        }
        return n;
    }

    /** The value of series <code>s</code> at point <code>p</code> as plotted: 0 for a blank, and in percent of the point's total for a 100% chart. */
    public double plotted(int s, int p) {
        double v = value(series.get(s), p);
        if (percent) {
            double total = 0;
            for (Series other : series) {
                // Absolute values, so a negative point takes its share with its sign: 30 and -10
                // give a total of 40, and then 75 and -25.
                total += Math.abs(value(other, p));
            }
            return total == 0 ? 0 : v * 100 / total;
        }
        return v;
    }

    /** The top of the stack of series 0 to <code>s</code> at point <code>p</code>, on the side of the value's sign. */
    public double stackTop(int s, int p) {
        double v = plotted(s, p);
        // stackBase calls plotted again, so a 100% chart sums the point total several times per
        // call.
        double base = stackBase(s, p);
        return base + v;
    }

    /** Where the bar of series <code>s</code> at point <code>p</code> starts in a stacked chart: the sum of the series before it with the same sign. */
    public double stackBase(int s, int p) {
        double v = plotted(s, p);
        double base = 0;
        for (int i = 0; i < s; i++) {
            double w = plotted(i, p);
            // Zero counts as positive. With values 3, -2, 4 at a point, series 2 starts at 3 and
            // tops at 7, and series 1 starts at 0 and tops at -2.
            if ((w >= 0) == (v >= 0)) {
                base += w;
            }
        }
        return base;
    }

    static double value(Series s, int p) {
        return p < s.values.length && !Double.isNaN(s.values[p]) ? s.values[p] : 0;
    }

    /** The smallest and largest value the value axis must show, {lo, hi}. */
    public double[] valueRange() {
        if (sharedRange != null) {
            // A copy, so a caller can change the result without changing the range the groups
            // share.
            return sharedRange.clone();
        }
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        int points = pointCount();
        for (int s = 0; s < series.size(); s++) {
            for (int p = 0; p < points; p++) {
                // A stacked chart counts every point up to pointCount, blanks included, at its
                // stack top; an unstacked chart skips blank cells and points past a series' end.
                double v = isStacked() ? stackTop(s, p) : plotted(s, p);
                if (!isStacked() && (p >= series.get(s).values.length || Double.isNaN(series.get(s).values[p]))) {
                    continue;
                }
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        // Nothing was counted, for example there are no series or every cell is blank.
        if (lo > hi) {
            return new double[] { 0, 1 };
        }
        return new double[] { lo, hi };
    }

    /** The smallest and largest x value of a scatter or bubble chart, {lo, hi}; the point numbers from 1 where a series has no x values. */
    public double[] xRange() {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (Series s : series) {
            // Only up to each series' own value count, so a series of 3 values without x values
            // spans 1 to 3.
            for (int p = 0; p < s.values.length; p++) {
                double x = xValue(s, p);
                lo = Math.min(lo, x);
                hi = Math.max(hi, x);
            }
        }
        return lo > hi ? new double[] { 0, 1 } : new double[] { lo, hi };
    }

    static double xValue(Series s, int p) {
        // The point number from 1 is also used for a NaN x value and for x values shorter than the
        // values.
        return s.xValues != null && p < s.xValues.length && !Double.isNaN(s.xValues[p]) ? s.xValues[p] : p + 1;
    }
}

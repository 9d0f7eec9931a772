/*
 * Turns index-based requests into reads and writes on the chart model of a chart source. The
 * constructor looks up the model and its plot configuration once, and every method then works on
 * them directly. Private lookups (axis, valueScale, categoryScale, dateScale, series, trendline,
 * point) check indices and the kind of axis and throw InvalidArgumentException, so a bad index
 * stops a call before it writes. Chart-group settings go through group(), which makes a first
 * group when the chart has none, so even a getter can add one. Format records are copied out of
 * model parts and applied back, and texts with a font of their own also put it in the workbook
 * when one was given.
 */
package com.selnotia.chart;

import com.selnotia.format.FontFormat;
import com.selnotia.spreadsheet.ChartSource;
import com.selnotia.ss.Workbook;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.ObjectArray;

/**
 * The settings of a chart as its public shape reads and changes them: the chart groups (gap,
 * overlap, stacking, colours, pie angle and explosion), the series and their points, trend
 * lines, the axes with their scales, grid lines and labels, the legend, the 3-D view and which
 * cells are plotted. Axes are named by type (0 category, 1 value, 2 series) and by axis group
 * (0 primary, 1 secondary).
 */
public class ChartProperties {

    /**
     * Only its plotVisibleOnly flag is read and written here.
     */
    private final ChartSource source;
    /**
     * chart and plot are taken from source once in the constructor, and every method works on
     * these objects.
     */
    private final ChartModel chart;
    private final ChartConfig plot;
    /**
     * Null when made with the one-argument constructor; apply then puts no font into any font
     * table.
     */
    private Workbook book;

    public ChartProperties(ChartSource source)
    {
        this.source = source;
        chart = source.chart;
        plot = chart.plot;
    }

    /** The settings of a chart in <code>book</code>, whose font table takes the fonts its texts are given. */
    public ChartProperties(ChartSource source, Workbook book)
    {
        this(source);
        this.book = book;
    }

    /**
     * Every refusal in this class uses this one exception with the same message, so a caller
     * learns only that some argument was out of range.
     */
    private static InvalidArgumentException invalid()
    {
        return new InvalidArgumentException("InvalidArgument");
    }

    /**
     * axisIndex must name an existing axis group, and axisType 0, 1 and 2 pick the group's X, Y
     * and Z axis; e.g. axis(1, 1) on a chart with one axis group is refused because 1 >=
     * getAxisGroupCount().
     */
    private ChartAxis axis(int axisType, int axisIndex) throws InvalidArgumentException
    {
        if (axisIndex < 0 || axisIndex >= plot.getAxisGroupCount())
            throw invalid();
        ChartContext group = plot.getAxisGroup(axisIndex);
        switch (axisType) {
            case 0:
                return group.getXAxis();
            case 1:
                return group.getYAxis();
            case 2:
                return group.getZAxis();
            default:
                throw invalid();
        }
    }

    /** The scale of a value axis; any other axis is refused. */
    private ValueScale valueScale(int axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        // The isValue check keeps value-scale fields from being written on a category, date or
        // series axis.
        if (!axis.isValue())
            throw invalid();
        return axis.getValueScale();
    }

    /** The crossing, interval and order settings of a category, date or series axis. */
    private AxisScale categoryScale(int axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        // A value axis is refused here instead of being handed back with a category range.
        if (axis.isValue())
            throw invalid();
        return axis.getCategoryRange();
    }

    /**
     * Refuses a value axis, as categoryScale does; that is the only check made here.
     */
    private DateScale dateScale(int axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        if (axis.isValue())
            throw invalid();
        return axis.getDateScale();
    }

    /**
     * A null series or a negative index is refused, so callers always get a series to work on.
     */
    private ChartSeries series(int index) throws InvalidArgumentException
    {
        ChartSeries s = plot.getSeries(index);
        if (index < 0 || s == null)
            throw invalid();
        return s;
    }

    /**
     * index is checked against the series' own trend line count: a series with 2 lines takes 0 and
     * 1 and refuses 2.
     */
    private Trendline trendline(int series, int index) throws InvalidArgumentException
    {
        ChartSeries s = series(series);
        if (index < 0 || index >= s.getTrendlineCount())
            throw invalid();
        return s.getTrendline(index);
    }

    /** The first chart group, made for the chart type when the chart has none. */
    private ChartFormat group()
    {
        ChartFormat group = plot.getFirstGroup();
        if (group == null)
            group = plot.addChartFormat(chart.getChartType() == 5 ? 0 : chart.getChartType(), 0);
        return group;
    }

    // ---- chart groups ----

    /** The gap between the bars of neighbouring categories, in percent of a bar. */
    public int getBarGapRatio()
    {
        // Like every chart-group getter here, this goes through group(), so reading can add a
        // first group to a chart that had none.
        return group().gap;
    }

    public void setBarGapRatio(int ratio) throws InvalidArgumentException
    {
        // 0 to 500 percent; a ratio of 150 is stored as it is in gap.
        if (ratio < 0 || ratio > 500)
            throw invalid();
        group().gap = ratio;
    }

    /** The gap between the bars of one category, in percent of a bar; negative when they overlap. */
    public int getGapWidthRatio()
    {
        // The group keeps the overlap, which is the reverse of this ratio: an overlap of 25 reads
        // as -25, meaning the bars overlap by 25 percent of a bar.
        return -group().overlap;
    }

    public void setGapWidthRatio(int ratio) throws InvalidArgumentException
    {
        // -100 to 100; setting 30 stores an overlap of -30, which leaves a gap of 30 percent of a
        // bar.
        if (ratio < -100 || ratio > 100)
            throw invalid();
        group().overlap = -ratio;
    }

    public boolean isPlotStacked()
    {
        // Reports only the first group, while setPlotStacked changes every primary group.
        return group().stacked;
    }

    /** Stacks the series of every chart group of the primary axes. */
    public void setPlotStacked(boolean stacked)
    {
        ObjectArray groups = plot.getChartFormats(false);
        // With no group, group() makes one, and the list is fetched again so that the new group is
        // in it and gets stacked.
        if (groups.size() == 0)
            group();
        groups = plot.getChartFormats(false);
        for (int i = 0; i < groups.size(); i++)
            ((ChartFormat)groups.get(i)).stacked = stacked;
    }

    public boolean isPercent()
    {
        return group().percent;
    }

    /** Stacks the series to 100 percent; a chart stacked to percent is stacked. */
    public void setPercent(boolean percent)
    {
        // Percent first turns stacking on for every primary group, but only the first group's
        // percent flag changes; turning percent off leaves stacking as it was.
        if (percent)
            setPlotStacked(true);
        group().percent = percent;
    }

    public boolean isVaryColors()
    {
        return group().varyColors;
    }

    public void setVaryColors(boolean vary)
    {
        group().varyColors = vary;
    }

    /** The angle of the first slice of a pie or doughnut, 0 to 360 degrees. */
    public int getStartAngle()
    {
        return group().firstSliceAngle;
    }

    public void setStartAngle(int angle) throws InvalidArgumentException
    {
        // 0 to 360 degrees; 361 or a negative angle is refused.
        if (angle < 0 || angle > 360)
            throw invalid();
        group().firstSliceAngle = angle;
    }

    /** How far every slice of a pie is pulled out, in percent of the radius. */
    public int getExplosion()
    {
        // A chart-wide value kept in the plot configuration, not in a chart group, so this does
        // not call group().
        return plot.explosion;
    }

    public void setExplosion(int explosion) throws InvalidArgumentException
    {
        // 0 to 400; 400 pulls every slice out by four times the radius.
        if (explosion < 0 || explosion > 400)
            throw invalid();
        plot.explosion = explosion;
    }

    /** The explosion of one slice; the chart's explosion while the slice has none of its own. */
    public int getPieExplosion(int series, int point) throws InvalidArgumentException
    {
        // A negative slice explosion means the slice has none of its own: -1 with a chart
        // explosion of 20 reads as 20.
        int explosion = series(series).getPoint(point).getExplosion();
        return explosion < 0 ? plot.explosion : explosion;
    }

    public void setPieExplosion(int series, int point, int percent) throws InvalidArgumentException
    {
        // Same 0 to 400 range as the chart's explosion; the value becomes the slice's own, so
        // getPieExplosion stops falling back to the chart's value for it.
        if (percent < 0 || percent > 400 || point < 0)
            throw invalid();
        series(series).getPoint(point).setExplosion(percent);
    }

    public boolean isDropLinesVisible()
    {
        // Drop lines belong to the drop bar set of the first group, so they too go through
        // group().
        return group().dropBarSet.dropLines.isVisible();
    }

    public void setDropLinesVisible(boolean visible)
    {
        group().dropBarSet.dropLines.setVisible(visible);
    }

    public boolean isThreeDimensional()
    {
        return plot.is3D();
    }

    public void setThreeDimensional(boolean threeD)
    {
        plot.set3D(threeD);
    }

    public View3D getThreeD()
    {
        // Returns the view object itself, so changes to it go straight into the chart; the axis
        // length ratio methods use the same object.
        return plot.view3D;
    }

    /** Only the cells that are visible are plotted. */
    public boolean isPlotVisibleDataOnly()
    {
        return source.plotVisibleOnly;
    }

    public void setPlotVisibleDataOnly(boolean visibleOnly)
    {
        source.plotVisibleOnly = visibleOnly;
    }

    // ---- series ----

    public int getSeriesCount()
    {
        return plot.getSeriesCount();
    }

    /** The type of the chart group that draws the series. */
    public short getSeriesType(int series) throws InvalidArgumentException
    {
        ChartFormat format = series(series).getChartFormat();
        // A series with no chart group of its own reports the chart's type.
        return format == null ? chart.getChartType() : format.getChartType();
    }

    /** Draws the series as <code>type</code>, by a chart group of that type on the same axes. */
    public void setSeriesType(int series, short type) throws InvalidArgumentException
    {
        ChartSeries s = series(series);
        // A series with no group goes on the primary axes (0); otherwise it keeps its group's axis
        // group and only the type changes.
        int axisGroup = s.getChartFormat() == null ? 0 : s.getChartFormat().getGroupIndex();
        moveSeries(s, type, axisGroup);
    }

    /** Draws the series on the primary (0) or secondary (1) axes. */
    public void setSeriesYAxisIndex(int series, int axisIndex) throws InvalidArgumentException
    {
        // Only 0 and 1 are taken; the type is kept through getSeriesType, so a series with no
        // group gets the chart's type.
        if (axisIndex < 0 || axisIndex > 1)
            throw invalid();
        ChartSeries s = series(series);
        moveSeries(s, getSeriesType(series), axisIndex);
    }

    /**
     * Reuses a group of type on that axis group when there is one and makes one otherwise, then
     * adds the series. old is dropped only when it is not target and has no series left after the
     * add, so an emptied group does not stay. Callers bound axisIndex: setSeriesYAxisIndex to 0 or
     * 1, the others pass 0 or a group's own index.
     */
    private void moveSeries(ChartSeries s, int type, int axisIndex)
    {
        ChartFormat old = s.getChartFormat();
        ChartFormat target = plot.getAxisGroup(axisIndex).findFormat(type);
        if (target == null)
            target = plot.addChartFormat(type, axisIndex);
        target.addSeries(s);
        if (old != null && old != target && old.getSeriesCount() == 0)
            plot.getAxisGroup(old.getGroupIndex()).removeFormat(old);
    }

    /** Stacks the series of the chart group that draws <code>series</code>. */
    public void setSeriesStacked(int series, boolean stacked) throws InvalidArgumentException
    {
        ChartFormat format = series(series).getChartFormat();
        // A series without a group is refused because there is no group to change; the flag then
        // holds for every series that group draws.
        if (format == null)
            throw invalid();
        format.stacked = stacked;
        // Unstacking also clears percent, so percent is never left on without stacking.
        if (!stacked)
            format.percent = false;
    }

    public int getDataPointCount(int series) throws InvalidArgumentException
    {
        return series(series).getPointCount();
    }

    /** The text of a data label given by hand, null while the label shows its automatic text. */
    public String getDataLabelText(int series, int point) throws InvalidArgumentException
    {
        // A negative point is refused before the series is looked up.
        if (point < 0)
            throw invalid();
        return series(series).getPoint(point).format.getLabelOptions().customText;
    }

    public void setDataLabelText(int series, int point, String text, boolean automatic) throws InvalidArgumentException
    {
        if (point < 0)
            throw invalid();
        // With automatic set, the given text is dropped and null is stored, which getDataLabelText
        // reads as automatic text; e.g. ("Peak", true) stores null.
        series(series).getPoint(point).format.getLabelOptions().customText = automatic ? null : text;
    }

    // ---- trend lines ----

    /** Adds a linear trend line to the series; returns its index. */
    public int addTrendLine(int series) throws InvalidArgumentException
    {
        ChartSeries s = series(series);
        // The number passed is the series count plus the lines this series already has: with 3
        // series and 1 line on this one, 4.
        Trendline line = s.addTrendline(plot.getSeriesCount() + s.getTrendlineCount());
        line.regressionType = 0;
        // The new line is taken to be the last one, so its index is the count less one.
        return s.getTrendlineCount() - 1;
    }

    public int getTrendLineCount(int series) throws InvalidArgumentException
    {
        return series(series).getTrendlineCount();
    }

    /** 0 polynomial (linear at order 1), 1 exponential, 2 logarithmic, 3 power, 4 moving average. */
    public int getTrendLineType(int series, int index) throws InvalidArgumentException
    {
        return trendline(series, index).regressionType;
    }

    public void setTrendLineType(int series, int index, short type) throws InvalidArgumentException
    {
        // Takes -1 through 4; any other short is refused.
        if (type < -1 || type > 4)
            throw invalid();
        trendline(series, index).regressionType = type;
    }

    /** The order of a polynomial trend line, or the period of a moving average. */
    public int getTrendLinePeriod(int series, int index) throws InvalidArgumentException
    {
        Trendline line = trendline(series, index);
        // One getter serves two fields: type 4 reads period, and any other type reads order.
        return line.regressionType == 4 ? line.period : line.order;
    }

    public void setTrendLinePeriod(int series, int index, short period) throws InvalidArgumentException
    {
        Trendline line = trendline(series, index);
        // The check follows the line's current type, so set the type before the period. A moving
        // average takes any period from 2 up, and any other type takes an order from 2 to 6; e.g.
        // 8 is refused for type 0 but taken for type 4.
        if (line.regressionType == 4) {
            if (period < 2)
                throw invalid();
            line.period = period;
        } else {
            if (period < 2 || period > 6)
                throw invalid();
            line.order = period;
        }
    }

    public boolean isTrendLineDisplayEquation(int series, int index) throws InvalidArgumentException
    {
        return trendline(series, index).showEquation;
    }

    public void setTrendLineDisplayEquation(int series, int index, boolean show) throws InvalidArgumentException
    {
        trendline(series, index).showEquation = show;
    }

    public boolean isTrendLineDisplayRSquared(int series, int index) throws InvalidArgumentException
    {
        return trendline(series, index).showRSquared;
    }

    public void setTrendLineDisplayRSquared(int series, int index, boolean show) throws InvalidArgumentException
    {
        trendline(series, index).showRSquared = show;
    }

    public double getTrendLineIntercept(int series, int index) throws InvalidArgumentException
    {
        // Reads the stored value whether or not the fit chooses the intercept.
        return trendline(series, index).intercept;
    }

    /** Sets where the trend line crosses the value axis; <code>automatic</code> lets the fit choose it. */
    public void setTrendLineIntercept(int series, int index, double intercept, boolean automatic) throws InvalidArgumentException
    {
        Trendline line = trendline(series, index);
        // With automatic set, the value is written to the field directly; otherwise it goes
        // through setIntercept.
        if (automatic)
            line.intercept = intercept;
        else
            line.setIntercept(intercept);
    }

    // ---- legend ----

    public boolean isLegendVisible()
    {
        // Legend visibility is read from and written to chart.plotArea.
        return chart.plotArea.isVisible();
    }

    public void setLegendVisible(boolean visible)
    {
        chart.plotArea.setVisible(visible);
    }

    /** Where the legend stands (ChartShape.LegendPlacementBottom ... NotDocked). */
    public short getLegendPosition()
    {
        // The position is kept as the fill type of plotArea.
        return chart.plotArea.getFillType();
    }

    public void setLegendPosition(short position) throws InvalidArgumentException
    {
        // Positions 0 to 9 are taken.
        if (position < 0 || position > 9)
            throw invalid();
        chart.plotArea.setFillType((short) position);
    }

    // ---- axes ----

    /** The number of value axes the chart uses: 2 while a secondary axis group exists. */
    public int getYAxisCount()
    {
        // Any number of axis groups above one is reported as 2.
        return plot.getAxisGroupCount() > 1 ? 2 : 1;
    }

    /** Uses one or two value axes; going back to one moves the series of the secondary axes to the primary ones. */
    public void setYAxisCount(int count) throws InvalidArgumentException
    {
        if (count < 1 || count > 2)
            throw invalid();
        if (count == 2) {
            // For two axes only getAxisGroup(1) is called, and no series is moved.
            plot.getAxisGroup(1);
            return;
        }
        // With no secondary group there is nothing to move.
        if (plot.getAxisGroupCount() < 2)
            return;
        ChartContext secondary = plot.getAxisGroup(1);
        // Each pass takes the first group and its first series again, so the loops rely on
        // moveSeries taking the series out of format and on removeFormat shrinking the list. The
        // series keep their type on the primary axes.
        while (secondary.getFormatCount() > 0) {
            ChartFormat format = secondary.getFormat(0);
            while (format.getSeriesCount() > 0)
                moveSeries(format.getSeries(0), format.getChartType(), 0);
            secondary.removeFormat(format);
        }
    }

    public boolean isAxisVisible(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return axis(axisType, axisIndex).isVisible();
    }

    public void setAxisVisible(int axisType, int axisIndex, boolean visible) throws InvalidArgumentException
    {
        axis(axisType, axisIndex).setVisible(visible);
    }

    /** The kind of scale: ChartShape.CategoryScale, ValueScale, TimeScale or SeriesScale. */
    public short getScaleType(int axisType, int axisIndex) throws InvalidArgumentException
    {
        // The scale type's code is narrowed to a short.
        return (short)axis(axisType, axisIndex).scaleType.getCode();
    }

    /** Sets the kind of scale of the primary axis of <code>axisType</code>. */
    public void setScaleType(int axisType, int scaleType) throws InvalidArgumentException
    {
        // Always works on the primary axis group (0).
        setAxisScaleType(axisType, 0, scaleType);
    }

    /** A category axis can take a date (time) scale and back; the kind of the other axes is fixed. */
    public void setAxisScaleType(int axisType, int axisIndex, int scaleType) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        // Only an axis whose id is 0 may change, and only to scale 0 or 2; any other id, or a
        // scaleType such as 1, is refused.
        if (axis.getAxisId() != 0 || (scaleType != 0 && scaleType != 2))
            throw invalid();
        axis.setScaleType((short)scaleType);
    }

    public boolean isMajorGridVisible(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return axis(axisType, axisIndex).majorGrid.isVisible();
    }

    public void setMajorGridVisible(int axisType, int axisIndex, boolean visible) throws InvalidArgumentException
    {
        axis(axisType, axisIndex).majorGrid.setVisible(visible);
    }

    public boolean isMinorGridVisible(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return axis(axisType, axisIndex).minorGrid.isVisible();
    }

    public void setMinorGridVisible(int axisType, int axisIndex, boolean visible) throws InvalidArgumentException
    {
        axis(axisType, axisIndex).minorGrid.setVisible(visible);
    }

    /** Where the labels of the axis stand: ChartShape.TickLabelPositionNone, Low, High or NextToAxis. */
    public short getTickLabelPosition(short axisType, int axisIndex) throws InvalidArgumentException
    {
        return (short)axis(axisType, axisIndex).majorTicks.getLabelPosition();
    }

    public void setTickLabelPosition(short axisType, int axisIndex, short position) throws InvalidArgumentException
    {
        // Positions 0 to 3.
        if (position < 0 || position > 3)
            throw invalid();
        axis(axisType, axisIndex).majorTicks.setLabelPosition(position);
    }

    /**
     * The length of a 3-D axis in percent of the base of the plot: the height for the value
     * axis, the depth for the others.
     */
    public int getAxisLengthRatio(int axisType, int axisIndex) throws InvalidArgumentException
    {
        // Picks the field by axis kind: a value axis reads the height, and a category or series
        // axis reads the depth.
        return axis(axisType, axisIndex).isValue() ? plot.view3D.height : plot.view3D.depth;
    }

    public void setAxisLengthRatio(int axisType, int axisIndex, int ratio) throws InvalidArgumentException
    {
        boolean value = axis(axisType, axisIndex).isValue();
        // Value axis 5 to 500, others 20 to 2000: a ratio of 10 is taken for the value axis and
        // refused for a category axis.
        if (ratio < (value ? 5 : 20) || ratio > (value ? 500 : 2000))
            throw invalid();
        if (value)
            plot.view3D.height = ratio;
        else
            plot.view3D.depth = ratio;
    }

    /** Where the other axis crosses this one: a value on a value axis, a category number on the others. */
    public double getAxisScaleCrosses(int axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        return axis.isValue() ? axis.getValueScale().crossAt : axis.getCategoryRange().crossAt;
    }

    public void setAxisScaleCrosses(int axisType, int axisIndex, double crossAt, boolean automatic) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        // crossAt is stored even when automatic is set, so the value is there if the crossing is
        // later fixed.
        if (axis.isValue()) {
            axis.getValueScale().crossAt = crossAt;
            axis.getValueScale().autoCross = automatic;
        } else {
            // A fixed crossing on a category or series axis must be at category 1 or later: 0.5 is
            // refused unless automatic is true.
            if (!automatic && crossAt < 1)
                throw invalid();
            axis.getCategoryRange().crossAt = crossAt;
            axis.getCategoryRange().autoCross = automatic;
        }
    }

    public boolean isAxisScaleCrossAuto(int axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        return axis.isValue() ? axis.getValueScale().autoCross : axis.getCategoryRange().autoCross;
    }

    /** True when the other axis crosses this one at its maximum. */
    public boolean isAxisScaleCrossMax(int axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        return axis.isValue() ? axis.getValueScale().crossAtMax : axis.getCategoryRange().crossAtMax;
    }

    public void setAxisScaleCrossMax(int axisType, int axisIndex, boolean atMax) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        if (axis.isValue())
            axis.getValueScale().crossAtMax = atMax;
        else
            axis.getCategoryRange().crossAtMax = atMax;
    }

    /** True when the other axis crosses this one at its minimum: the lowest value, or the first category. */
    public boolean isAxisScaleCrossMin(int axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        if (axis.isValue()) {
            ValueScale scale = axis.getValueScale();
            // A value axis counts as crossing at its minimum only with a fixed crossing that is
            // not at the maximum, a fixed minimum, and crossAt equal to min: with min 10, crossAt
            // 10 gives true and crossAt 12 gives false.
            return !scale.autoCross && !scale.crossAtMax && !scale.autoMin && scale.crossAt == scale.min;
        }
        AxisScale scale = axis.getCategoryRange();
        // A category axis needs a fixed crossing at category 1 that is not at the maximum.
        return !scale.autoCross && !scale.crossAtMax && scale.crossAt == 1;
    }

    /** Lets the other axis cross this one at its minimum, or where it chooses again. */
    public void setAxisScaleCrossMin(int axisType, int axisIndex, boolean atMin) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        if (axis.isValue()) {
            ValueScale scale = axis.getValueScale();
            // autoCross is the reverse of atMin, and the other fields change only when atMin is
            // true, so clearing it leaves crossAt as it was.
            scale.autoCross = !atMin;
            if (atMin) {
                scale.crossAtMax = false;
                // These three writes make isAxisScaleCrossMin report true; e.g. with min 10,
                // crossAt becomes 10 and the minimum stops being automatic.
                scale.autoMin = false;
                scale.crossAt = scale.min;
            }
        } else {
            AxisScale scale = axis.getCategoryRange();
            scale.autoCross = !atMin;
            if (atMin) {
                scale.crossAtMax = false;
                // Category 1 is the first category, which is what isAxisScaleCrossMin checks for.
                scale.crossAt = 1;
            }
        }
    }

    /** Lets a category axis choose a date or a text scale from its data. */
    public void setAxisAuto(int axisType, int axisIndex, boolean automatic) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        // Value axes have no automatic scale type, so they are refused.
        if (axis.isValue())
            throw invalid();
        axis.autoScaleType = automatic;
    }

    public boolean isAxisScaleReversed(int axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        return axis.isValue() ? axis.getValueScale().reversed : axis.getCategoryRange().reversed;
    }

    public void setAxisScaleReversed(int axisType, int axisIndex, boolean reversed) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        if (axis.isValue())
            axis.getValueScale().reversed = reversed;
        else
            axis.getCategoryRange().reversed = reversed;
    }

    /** Every how many categories a label is shown. */
    public int getAxisScaleLabelUnit(int axisType, int axisIndex) throws InvalidArgumentException
    {
        // categoryScale refuses value axes, so a value axis throws here.
        return categoryScale(axisType, axisIndex).labelInterval;
    }

    public void setAxisScaleLabelUnit(int axisType, int axisIndex, short interval) throws InvalidArgumentException
    {
        // At least 1: 1 labels every category, and 2 labels every second one.
        if (interval < 1)
            throw invalid();
        categoryScale(axisType, axisIndex).labelInterval = interval;
    }

    /** Every how many categories a tick mark is drawn. */
    public int getAxisScaleTick(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return categoryScale(axisType, axisIndex).markInterval;
    }

    public void setAxisScaleTick(int axisType, int axisIndex, short interval) throws InvalidArgumentException
    {
        // Same rule as the label unit: 1 marks every category.
        if (interval < 1)
            throw invalid();
        categoryScale(axisType, axisIndex).markInterval = interval;
    }

    /** True when the value axis crosses between the categories rather than on them. */
    public boolean isCategoryCrossBetween(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return axis(axisType, axisIndex).getCategoryScale().isBetween();
    }

    public void setCategoryCrossBetween(int axisType, int axisIndex, boolean between) throws InvalidArgumentException
    {
        axis(axisType, axisIndex).getCategoryScale().setBetween(between);
    }

    public boolean isLogScale(short axisType, int axisIndex) throws InvalidArgumentException
    {
        // valueScale refuses any axis that is not a value axis.
        return valueScale(axisType, axisIndex).logScale;
    }

    public void setLogScale(short axisType, int axisIndex, boolean log) throws InvalidArgumentException
    {
        valueScale(axisType, axisIndex).logScale = log;
    }

    public void setAutoMinimum(int axisType, int axisIndex, boolean automatic) throws InvalidArgumentException
    {
        // Only the flag changes; min keeps its last value.
        valueScale(axisType, axisIndex).autoMin = automatic;
    }

    public void setAutoMaximum(int axisType, int axisIndex, boolean automatic) throws InvalidArgumentException
    {
        valueScale(axisType, axisIndex).autoMax = automatic;
    }

    /** Fixes the minimum and maximum of a value axis. */
    public void setScaleValueRange(int axisType, int axisIndex, double min, double max) throws InvalidArgumentException
    {
        // Checked before the axis lookup, so min 5 with max 5 is refused even with a bad axis
        // index.
        if (min >= max)
            throw invalid();
        ValueScale scale = valueScale(axisType, axisIndex);
        // A log scale needs a positive minimum: min 0 or -1 is refused while logScale is on.
        if (scale.logScale && min <= 0)
            throw invalid();
        scale.min = min;
        scale.max = max;
        // Fixing both bounds turns off the automatic minimum and maximum, so the given values are
        // used.
        scale.autoMin = false;
        scale.autoMax = false;
    }

    public double getScaleMajorUnit(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return valueScale(axisType, axisIndex).majorUnit;
    }

    public void setScaleMajorUnit(int axisType, int axisIndex, double unit) throws InvalidArgumentException
    {
        // The unit must be positive, and giving one turns off the automatic major unit.
        if (unit <= 0)
            throw invalid();
        ValueScale scale = valueScale(axisType, axisIndex);
        scale.majorUnit = unit;
        scale.autoMajor = false;
    }

    public boolean isScaleMajorUnitAuto(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return valueScale(axisType, axisIndex).autoMajor;
    }

    public void setScaleMajorUnitAuto(int axisType, int axisIndex, boolean automatic) throws InvalidArgumentException
    {
        valueScale(axisType, axisIndex).autoMajor = automatic;
    }

    public double getScaleMinorUnit(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return valueScale(axisType, axisIndex).minorUnit;
    }

    public void setScaleMinorUnit(int axisType, int axisIndex, double unit) throws InvalidArgumentException
    {
        // Same rule as the major unit: positive, and giving one turns off autoMinor.
        if (unit <= 0)
            throw invalid();
        ValueScale scale = valueScale(axisType, axisIndex);
        scale.minorUnit = unit;
        scale.autoMinor = false;
    }

    public boolean isScaleMinorUnitAuto(int axisType, int axisIndex) throws InvalidArgumentException
    {
        return valueScale(axisType, axisIndex).autoMinor;
    }

    public void setScaleMinorUnitAuto(int axisType, int axisIndex, boolean automatic) throws InvalidArgumentException
    {
        valueScale(axisType, axisIndex).autoMinor = automatic;
    }

    /**
     * Shows the values of a value axis in a unit (1 hundreds to 9 trillions), none (0), or a
     * unit of its own (-1, <code>custom</code>).
     */
    public void setValueScaleDisplayUnit(short axisType, int axisIndex, short unit, short custom) throws InvalidArgumentException
    {
        // Unit -1 needs a nonzero custom; && binds tighter than ||, so the last test reads (unit
        // == -1 && custom == 0).
        if (unit < -1 || unit > 9 || unit == -1 && custom == 0)
            throw invalid();
        ValueScale scale = valueScale(axisType, axisIndex);
        scale.displayUnits = unit;
        // custom is kept only for unit -1: unit 3 with custom 7 stores customUnit 0.
        scale.customUnit = unit == -1 ? custom : 0;
    }

    public boolean isTimeScaleBaseUnitAuto(int axisType, int axisIndex) throws InvalidArgumentException
    {
        // dateScale refuses value axes.
        return dateScale(axisType, axisIndex).autoBase;
    }

    public void setTimeScaleBaseUnitAuto(int axisType, int axisIndex, boolean automatic) throws InvalidArgumentException
    {
        dateScale(axisType, axisIndex).autoBase = automatic;
    }

    /**
     * The base unit of a date axis (in the chart's unit codes: 3 days, 5 months, 7 years) and
     * the number of them between categories.
     */
    public void setTimeScaleBaseUnitAndInterval(short axisType, int axisIndex, short unit, int interval) throws InvalidArgumentException
    {
        // Unit codes 0 to 7 and an interval of at least 1; e.g. unit 5 with interval 3 puts three
        // units of code 5 between categories.
        if (unit < 0 || unit > 7 || interval < 1)
            throw invalid();
        DateScale scale = dateScale(axisType, axisIndex);
        scale.baseUnit = unit;
        scale.interval = interval;
        // Giving a base unit turns off the automatic one.
        scale.autoBase = false;
    }

    public void setTimeScaleMajorUnit(short axisType, int axisIndex, short unit, int interval) throws InvalidArgumentException
    {
        // Same ranges as the base unit; giving a major unit turns off autoMajor.
        if (unit < 0 || unit > 7 || interval < 1)
            throw invalid();
        DateScale scale = dateScale(axisType, axisIndex);
        scale.majorUnit = unit;
        scale.major = interval;
        scale.autoMajor = false;
    }

    public void setTimeScaleMinorUnit(short axisType, int axisIndex, short unit, int interval) throws InvalidArgumentException
    {
        // Same ranges again; giving a minor unit turns off autoMinor.
        if (unit < 0 || unit > 7 || interval < 1)
            throw invalid();
        DateScale scale = dateScale(axisType, axisIndex);
        scale.minorUnit = unit;
        scale.minor = interval;
        scale.autoMinor = false;
    }

    // ---- formats ----

    /** Gives <code>text</code> its format; a font of its own is put in the book's font table under the index the chart writes. */
    private void apply(ChartFormatRecord format, ModelBase model, TextFrame text)
    {
        // The format is applied before the font is read, so the font registered is the one the
        // format gave.
        format.applyTo(model, text);
        FontFormat font = text.getFont();
        // Nothing is registered without a book, or while the text still uses its default font.
        if (book != null && font != null && !text.isDefaultFontSet())
            font.setLegacyNewIndex(book.getFontTable().indexOfIdentity(book.registerFont(font)));
    }

    /** The format of the chart title. */
    public ChartFormatRecord getTitleModel()
    {
        // The title serves as both the model and the text of the record.
        return new ChartFormatRecord(chart.title, chart.title);
    }

    public void setTitleModel(ChartFormatRecord format)
    {
        // Goes through apply, so a title font of its own reaches the book.
        apply(format, chart.title, chart.title);
    }

    /** The format of the plot area, with the data labels of every series. */
    public ChartFormatRecord getPlotModel()
    {
        ChartFormatRecord format = new ChartFormatRecord(plot.frame, plot.frame);
        // Labels come from series 0 only; with no series the record holds just the frame format.
        ChartSeries first = plot.getSeries(0);
        if (first != null)
            format.loadLabels(first.format.getLabelOptions());
        return format;
    }

    public void setPlotModel(ChartFormatRecord format)
    {
        apply(format, plot.frame, plot.frame);
        // Walks the series until getSeries returns null and applies the record to each label
        // format, so every series gets the same labels.
        for (int i = 0; plot.getSeries(i) != null; i++)
            format.applyTo(plot.getSeries(i).format);
    }

    public ChartFormatRecord getLegendModel()
    {
        return new ChartFormatRecord(chart.plotArea, chart.plotArea);
    }

    public void setLegendModel(ChartFormatRecord format)
    {
        apply(format, chart.plotArea, chart.plotArea);
    }

    /** The format of the chart area, with the shadow of its frame. */
    public ChartFormatRecord getChartModel()
    {
        ChartFormatRecord format = new ChartFormatRecord(chart.frame, chart.frame);
        // The shadow is copied on its own because it sits in frame.properties.
        format.setFillShadow(chart.frame.properties.isShadowed());
        return format;
    }

    public void setChartModel(ChartFormatRecord format)
    {
        apply(format, chart.frame, chart.frame);
        // Set after the frame format has been applied.
        chart.frame.properties.setShadowed(format.isFillShadow());
    }

    public ChartFormatRecord getSeriesModel(int index) throws InvalidArgumentException
    {
        ChartSeries s = series(index);
        // The series' style, marker and label format; setSeriesModel writes the same three back.
        return new ChartFormatRecord(s.style, s.marker, s.format);
    }

    public void setSeriesModel(int index, ChartFormatRecord format) throws InvalidArgumentException
    {
        ChartSeries s = series(index);
        // Does not go through apply, so no font is put in the book here.
        format.applyTo(s.style, s.marker, s.format);
    }

    /** The line of an axis and the text of its labels. */
    public ChartFormatRecord getAxisModel(short axisType, int axisIndex) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        // Takes the axis line and the axis labels.
        return new ChartFormatRecord(axis.line, axis.labels);
    }

    public void setAxisModel(short axisType, int axisIndex, ChartFormatRecord format) throws InvalidArgumentException
    {
        ChartAxis axis = axis(axisType, axisIndex);
        // Does not go through apply, so label fonts are not put in the book.
        format.applyTo(axis.line, axis.labels);
    }

    public ChartFormatRecord getAxisTitleModel(short axisType, int axisIndex) throws InvalidArgumentException
    {
        AxisTitle title = axis(axisType, axisIndex).title;
        return new ChartFormatRecord(title, title);
    }

    public void setAxisTitleModel(short axisType, int axisIndex, ChartFormatRecord format) throws InvalidArgumentException
    {
        AxisTitle title = axis(axisType, axisIndex).title;
        // Goes through apply, so an axis title font of its own reaches the book.
        apply(format, title, title);
    }

    public ChartFormatRecord getMajorGridModel(short axisType, int axisIndex) throws InvalidArgumentException
    {
        return new ChartFormatRecord(axis(axisType, axisIndex).majorGrid.line);
    }

    /** Formats the major gridlines of an axis, which shows them. */
    public void setMajorGridModel(short axisType, int axisIndex, ChartFormatRecord format) throws InvalidArgumentException
    {
        ChartLine grid = axis(axisType, axisIndex).majorGrid;
        format.applyTo(grid.line);
        // Formatting shows the grid even if it was hidden; call setMajorGridVisible afterwards to
        // hide it again.
        grid.setVisible(true);
    }

    public ChartFormatRecord getMinorGridModel(short axisType, int axisIndex) throws InvalidArgumentException
    {
        return new ChartFormatRecord(axis(axisType, axisIndex).minorGrid.line);
    }

    public void setMinorGridModel(short axisType, int axisIndex, ChartFormatRecord format) throws InvalidArgumentException
    {
        ChartLine grid = axis(axisType, axisIndex).minorGrid;
        format.applyTo(grid.line);
        // Like the major grid, formatting shows the minor grid.
        grid.setVisible(true);
    }

    /** The data labels of a series. */
    public ChartFormatRecord getDataLabelModel(int series) throws InvalidArgumentException
    {
        return new ChartFormatRecord(series(series).format);
    }

    public void setDataLabelModel(int series, ChartFormatRecord format) throws InvalidArgumentException
    {
        // Writes the series' label format; setPointLabelModel reaches a single point.
        format.applyTo(series(series).format);
    }

    private DataPoint point(int series, int point) throws InvalidArgumentException
    {
        ChartSeries s = series(series);
        // point is checked against the series' point count: with 5 points, 0 to 4 are taken.
        if (point < 0 || point >= s.getPointCount())
            throw invalid();
        return s.getPoint(point);
    }

    /** The data label of one point. */
    public ChartFormatRecord getPointLabelModel(int series, int point) throws InvalidArgumentException
    {
        return new ChartFormatRecord(point(series, point).format);
    }

    public void setPointLabelModel(int series, int point, ChartFormatRecord format) throws InvalidArgumentException
    {
        format.applyTo(point(series, point).format);
    }

    /** The border, fill and marker of one point; setting them makes them the point's own. */
    public ChartFormatRecord getDataPointModel(int series, int point) throws InvalidArgumentException
    {
        DataPoint p = point(series, point);
        return new ChartFormatRecord(p.getStyle(), p.getMarker(), p.format);
    }

    public void setDataPointModel(int series, int point, ChartFormatRecord format) throws InvalidArgumentException
    {
        DataPoint p = point(series, point);
        format.applyTo(p.getStyle(), p.getMarker(), p.format);
        // After the format is applied, the line and fill are marked as the point's own.
        p.setLineCustom();
        p.setFillCustom();
    }

    public ChartFormatRecord getDropLinesModel()
    {
        // Reads through group(), so a chart with no group gets one.
        return new ChartFormatRecord(group().dropBarSet.dropLines.line);
    }

    /** Formats the drop lines, which shows them. */
    public void setDropLinesModel(ChartFormatRecord format)
    {
        ChartLine lines = group().dropBarSet.dropLines;
        format.applyTo(lines.line);
        // Formatting shows the drop lines, as the grid setters do.
        lines.setVisible(true);
    }

    public ChartFormatRecord getTrendLineModel(int series, int index) throws InvalidArgumentException
    {
        return new ChartFormatRecord(trendline(series, index).line);
    }

    public void setTrendLineModel(int series, int index, ChartFormatRecord format) throws InvalidArgumentException
    {
        // Only the trend line's line is formatted; its type and options are set by the trend line
        // methods above.
        format.applyTo(trendline(series, index).line);
    }
}

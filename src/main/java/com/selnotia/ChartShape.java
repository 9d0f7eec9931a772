package com.selnotia;

import com.selnotia.chart.ErrorBar;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.ChartAnchor;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.ChartHolder;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.pivot.PivotRange;
import com.selnotia.util.InvalidArgumentException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.OutputStream;

/**
 * Shape for Chart objects.
 */
public class ChartShape extends ShapeObj {

    /**
     * Chart Constant
     */
    public static final short Column = 0x00;

    /**
     * Chart Constant
     */
    public static final short Line = 0x01;

    /**
     * Chart Constant
     */
    public static final short Area = 0x02;

    /**
     * Chart Constant
     */
    public static final short Step = 0x03;

    /**
     * Chart Constant
     */
    public static final short Bar = 0x04;

    /**
     * Chart Constant
     */
    public static final short Combination = 0x05;

    /**
     * Chart Constant
     */
    public static final short Pie = 0x06;

    /**
     * Chart Constant
     */
    public static final short Doughnut = 0x07;

    /**
     * Chart Constant
     */
    public static final short Scatter = 0x08;

    /**
     * Chart Constant
     */
    public static final short Bubble = 0x09;

    /**
     * Chart Constant
     */
    public static final short Radar = 0x0B;

    /**
     * Chart Constant
     */
    public static final short Surface = 0x0D;

    /**
     * Chart Constant
     */
    public static final short XAxis = 0x00;

    /**
     * Chart Constant
     */
    public static final short YAxis = 0x01;

    /**
     * Chart Constant
     */
    public static final short ZAxis = 0x02;

    /**
     * Chart Constant
     */
    public static final short CategoryScale = 0x00;

    /**
     * Chart Constant
     */
    public static final short ValueScale = 0x01;

    /**
     * Chart Constant
     */
    public static final short TimeScale = 0x02;

    /**
     * Chart Constant
     */
    public static final short SeriesScale = 0x03;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementBottom = 0x00;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementCorner = 0x01;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementTop = 0x02;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementRight = 0x03;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementLeft = 0x04;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementTopRightCorner = 0x05;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementBottomRightCorner = 0x06;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementNotDocked = 0x07;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementTopLeftCorner = 0x08;

    /**
     * Chart Constant
     */
    public static final short LegendPlacementBottomLeftCorner = 0x09;

    /**
     * Chart Constant
     */
    public static final short TickLabelPositionNone = 0x00;

    /**
     * Chart Constant
     */
    public static final short TickLabelPositionLow = 0x01;

    /**
     * Chart Constant
     */
    public static final short TickLabelPositionHigh = 0x02;

    /**
     * Chart Constant
     */
    public static final short TickLabelPositionNextToAxis = 0x03;

    private ChartModel chart;

    ChartShape(ChartModel m_chart) {
        // The same model backs both the graphic object handed to the superclass and the chart
        // field. writeChartAsPNG reads the model back through grObject.
        super(new ChartHolder(m_chart), (short) 5);
        chart = m_chart;
    }

    ChartModel getChart() {
        return chart;
    }

    /**
     * Returns the chart type.
     *
     * @see ChartShape
     */
    public short getChartType() {
        return chart.getChartType();
    }

    /**
     * Sets the chart type.
     *
     * @see ChartShape
     */
    public void setChartType(short type) throws Exception {
        // The chart type is changed on the chart model rather than through the chart properties.
        chart.setChartType(type);
    }

    /**
     * Returns the range in the worksheet to which a chart is linked.
     */
    public String getLinkRange() {
        return chart.getLinkRange();
    }

    /**
     * Links a chart to a range in the worksheet.
     *
     * @param range         The ranges.
     * @param bSeriesInRows Whether the series is in rows or columns.
     */
    public void setLinkRange(String range, boolean bSeriesInRows) throws Exception {
        chart.setLinkRange(range, bSeriesInRows);
    }

    /**
     * Gets a series name.
     *
     * @param iSeries the index of the series (0-based)
     * @return the name of the series.
     */
    public String getSeriesName(int iSeries) throws Exception {
        return chart.getSeriesName(iSeries);
    }

    /**
     * Sets the name of a chart series.
     *
     * @param iSeries The index of the series (0-based)
     * @param name    The name of the series.
     */
    public void setSeriesName(int iSeries, String name) throws Exception {
        chart.setSeriesName(iSeries, name);
    }

    /**
     * Gets the title of an axis object in a chart.
     *
     * @param sAxisType  One of XAxis,YAxis or ZAxis
     * @param iAxisIndex The index of axis.
     * @return the title of the axis.
     * @see ChartShape
     */
    public String getAxisTitle(short sAxisType, int iAxisIndex) throws Exception {
        return chart.getAxisTitle(sAxisType, iAxisIndex);
    }

    /**
     * Sets the title of an axis object in a chart.
     *
     * @param sAxisType  One of XAxis,YAxis or ZAxis
     * @param iAxisIndex The index of axis.
     * @param title      the title for the axis.
     * @see ChartShape
     */
    public void setAxisTitle(short sAxisType, int iAxisIndex, String title) throws Exception {
        chart.setAxisTitle(sAxisType, iAxisIndex, title);
    }

    /**
     * The range of the category name for chart
     */
    public String getCategoryFormula() throws Exception {
        return chart.getCategoryFormula();
    }

    /**
     * Set the range of the category name for chart
     *
     * @param formula the formula
     */
    public void setCategoryFormula(String formula) throws Exception {
        chart.setCategoryFormula(formula);
    }

    /**
     * Returns the chart title
     *
     * @return the title of the chart.
     */
    public String getTitle() {
        return chart.getTitle();
    }

    /**
     * Sets the chart title
     *
     * @param title the title of the chart.
     */
    public void setTitle(String title) throws Exception {
        chart.setTitle(title);
    }

    /**
     * The formula of the x value for charts.
     */
    public String getSeriesXValueFormula(int iSeries) throws Exception {
        return chart.getSeriesXValueFormula(iSeries);
    }

    /**
     * Set the formula of the x value for charts.
     *
     * @param formula the formula
     */
    public void setSeriesXValueFormula(int iSeries, String formula) throws Exception {
        chart.setSeriesXValueFormula(iSeries, formula);
    }

    /**
     * The formula of the y values for charts.
     */
    public String getSeriesYValueFormula(int iSeries) throws Exception {
        return chart.getSeriesYValueFormula(iSeries);
    }

    /**
     * Set the formula of the y values for charts.
     *
     * @param formula the formula
     */
    public void setSeriesYValueFormula(int iSeries, String formula) throws Exception {
        chart.setSeriesYValueFormula(iSeries, formula);
    }

    /**
     * Returns the formula of the size value for charts.
     *
     * @param iSeries the index of the series
     * @return the formula
     */
    public String getSeriesSizeValueFormula(int iSeries) throws Exception {
        return chart.getSeriesSizeValueFormula(iSeries);
    }

    /**
     * Sets the formula of the size value of the points in a bubble series.
     *
     * @param iSeries The index of the series (0-based)
     * @param formula the size value formula
     */
    public void setSeriesSizeValueFormula(int iSeries, String formula) throws Exception {
        chart.setSeriesSizeValueFormula(iSeries, formula);
    }

    /**
     * Adds a data series.
     */
    public void addSeries() throws Exception {
        chart.addSeries();
    }

    /**
     * Removes a series from the chart
     *
     * @param iSeries Index of the series to be removed.
     */
    public void removeSeries(int iSeries) throws Exception {
        chart.removeSeries(iSeries);
    }

    /**
     * Whether the series is in rows.
     *
     * @return the status
     */
    public boolean isSeriesInRows() {
        return chart.isSeriesInRows();
    }

    /**
     * Sets the three-dimensional effect. See also set3DClustered.
     *
     * @param flag New value
     * @see ChartShape
     */
    public void set3Dimensional(boolean flag) throws Exception {
        chart.getChartProperties().setThreeDimensional(flag);
    }

    /**
     * Gets the three-dimensional effect.
     *
     * @return current value
     * @see ChartShape
     */
    public boolean is3Dimensional() throws Exception {
        return chart.getChartProperties().isThreeDimensional();
    }

    /**
     * Sets three dimensional to be clustered.
     *
     * @param flag New value
     */
    public void set3DClustered(boolean flag) throws Exception {
        // Clustering is kept with the three-D properties, where the getter reads it.
        chart.getChartProperties().getThreeD().setClustered(flag);
    }

    /**
     * Returns three-dimensional to be clustered
     *
     * @return current value
     */
    public boolean is3DClustered() throws Exception {
        return chart.getChartProperties().getThreeD().isClustered();
    }

    /**
     * Gets the title format.
     *
     * @return the format object for the title of chart
     * @see ChartShape
     */
    public ChartFormat getTitleFormat() {
        // A new ChartFormat wrapper is built on each call.
        return new ChartFormat(chart.getChartProperties().getTitleModel());
    }

    /**
     * Sets the title format of chart.
     *
     * @param format the title format object
     */
    public void setTitleFormat(ChartFormat format) throws Exception {
        chart.getChartProperties().setTitleModel(format.getModel());
    }

    /**
     * Gets the plot format.
     *
     * @return the format object for the chart plot
     * @see ChartShape
     */
    public ChartFormat getPlotFormat() {
        return new ChartFormat(chart.getChartProperties().getPlotModel());
    }

    /**
     * Sets the plot format of chart.
     *
     * @param format the plot format object
     */
    public void setPlotFormat(ChartFormat format) throws Exception {
        chart.getChartProperties().setPlotModel(format.getModel());
    }

    /**
     * Gets the legend format
     *
     * @return the format object for the the legend of chart
     * @see ChartShape
     */
    public ChartFormat getLegendFormat() {
        return new ChartFormat(chart.getChartProperties().getLegendModel());
    }

    /**
     * Sets the legend format of chart.
     *
     * @param format the legend format object
     */
    public void setLegendFormat(ChartFormat format) throws Exception {
        chart.getChartProperties().setLegendModel(format.getModel());
    }

    /**
     * Gets the series format
     *
     * @param iSeriesIndex The index of the series (0-based)
     * @return the format object of the series
     */
    public ChartFormat getSeriesFormat(int iSeriesIndex) throws Exception {
        return new ChartFormat(chart.getChartProperties().getSeriesModel(iSeriesIndex));
    }

    /**
     * Sets the series format of chart.
     *
     * @param iSeriesIndex index of the series
     * @param format       the format object
     */
    public void setSeriesFormat(int iSeriesIndex, ChartFormat format) throws Exception {
        chart.getChartProperties().setSeriesModel(iSeriesIndex, format.getModel());
    }

    /**
     * Gets the format of specified axis
     *
     * @return the format of the specified axis
     */
    public ChartFormat getAxisFormat(int axisType, int axisIndex) throws Exception {
        return new ChartFormat(chart.getChartProperties().getAxisModel((short) axisType, axisIndex));
    }

    /**
     * Sets the format type of specified axis
     */
    public void setAxisFormat(int axisType, int axisIndex, ChartFormat format)
            throws Exception {
        chart.getChartProperties().setAxisModel((short) axisType, axisIndex, format.getModel());
    }

    /**
     * Gets the format of title of specified axis
     *
     * @return the format of title of the specified axis
     */
    public ChartFormat getAxisTitleFormat(short axisType, int axisIndex)
            throws Exception {
        return new ChartFormat(chart.getChartProperties().getAxisTitleModel(axisType, axisIndex));
    }

    /**
     * Sets the format of title of specified axis
     */
    public void setAxisTitleFormat(short axisType, int axisIndex, ChartFormat format)
            throws Exception {
        chart.getChartProperties().setAxisTitleModel(axisType, axisIndex, format.getModel());
    }

    /**
     * Gets the format of Chart
     *
     * @return The format of Chart
     */
    public ChartFormat getChartFormat() {
        return new ChartFormat(chart.getChartProperties().getChartModel());
    }

    /**
     * Sets the format of Chart
     */
    public void setChartFormat(ChartFormat format) throws Exception {
        chart.getChartProperties().setChartModel(format.getModel());
    }

    /**
     * Gets the format of major gridlines
     *
     * @return The format of major gridlines
     */
    public ChartFormat getMajorGridFormat(short axisType, int axisIndex)
            throws Exception {
        return new ChartFormat(chart.getChartProperties().getMajorGridModel(axisType, axisIndex));
    }

    /**
     * Sets the format of major gridlines
     */
    public void setMajorGridFormat(short axisType, int axisIndex, ChartFormat format)
            throws Exception {
        chart.getChartProperties().setMajorGridModel(axisType, axisIndex, format.getModel());
    }

    /**
     * Gets the format of minor gridlines
     *
     * @return The format of minor gridlines
     */
    public ChartFormat getMinorGridFormat(short axisType, int axisIndex)
            throws Exception {
        return new ChartFormat(chart.getChartProperties().getMinorGridModel(axisType, axisIndex));
    }

    /**
     * Sets the format of minor gridlines
     */
    public void setMinorGridFormat(short axisType, int axisIndex, ChartFormat format)
            throws Exception {
        chart.getChartProperties().setMinorGridModel(axisType, axisIndex, format.getModel());
    }

    /**
     * Gets the count of Y Axis
     *
     * @return the count of Y Axis
     */
    public int getYAxisCount() {
        return chart.getChartProperties().getYAxisCount();
    }

    /**
     * Sets the count of Y Axis
     */
    public void setYAxisCount(int count) throws Exception {
        chart.getChartProperties().setYAxisCount(count);
    }

    /**
     * Get the plot stacked
     *
     * @return stacked or not
     */
    public boolean isPlotStacked() {
        return chart.getChartProperties().isPlotStacked();
    }

    /**
     * Sets the plot stacked
     */
    public void setPlotStacked(boolean stacked) {
        chart.getChartProperties().setPlotStacked(stacked);
    }

    /**
     * Get the visible data only or not
     *
     * @return visible data only or not
     */
    public boolean isPlotVisibleDataOnly() {
        return chart.getChartProperties().isPlotVisibleDataOnly();
    }

    /**
     * Sets the plot visible data only or not
     */
    public void setPlotVisibleDataOnly(boolean visData) {
        chart.getChartProperties().setPlotVisibleDataOnly(visData);
    }

    /**
     * Gets the gap between groups (bars/columns).
     *
     * @return the gap ratio
     */
    public int getBarGapRatio() {
        return chart.getChartProperties().getBarGapRatio();
    }

    /**
     * Sets the gap between groups.
     */
    public void setBarGapRatio(int ratio) throws Exception {
        chart.getChartProperties().setBarGapRatio(ratio);
    }

    /**
     * Gets the gap between multiple series within a single group, as a percentage of
     * the bar width.
     *
     * @return the gap width ratio
     */
    public int getGapWidthRatio() {
        return chart.getChartProperties().getGapWidthRatio();
    }

    /**
     * Sets the gap between multiple series within a single group, as a percentage of
     * the bar width.
     *
     * @param ratio New value to set.
     */
    public void setGapWidthRatio(int ratio) throws Exception {
        chart.getChartProperties().setGapWidthRatio(ratio);
    }

    /**
     * Gets the size of the sheared out slices (eg explodes the whole pie chart)
     *
     * @return the explosion value
     */
    public int getExplosion() {
        return chart.getChartProperties().getExplosion();
    }

    /**
     * Sets the size of the sheared out slices(exploded).
     */
    public void setExplosion(int explosion) throws Exception {
        chart.getChartProperties().setExplosion(explosion);
    }

    /**
     * Gets the dataLabel format of a series.
     *
     * @return The dataLabel format
     */
    public ChartFormat getDataLabelFormat(int seriesIndex) throws Exception {
        return new ChartFormat(chart.getChartProperties().getDataLabelModel(seriesIndex));
    }

    /**
     * Sets the dataLabel format
     */
    public void setDataLabelFormat(int seriesIndex, ChartFormat format)
            throws Exception {
        chart.getChartProperties().setDataLabelModel(seriesIndex, format.getModel());
    }

    /**
     * Gets the dataLabel format of a point.
     *
     * @return The dataLabel format
     */
    public ChartFormat getDataLabelFormat(int seriesIndex, int pointIndex)
            throws Exception {
        return new ChartFormat(chart
                .getChartProperties().getPointLabelModel(seriesIndex, pointIndex));
    }

    /**
     * Sets the dataLabel format
     */
    public void setDataLabelFormat(int seriesIndex, int pointIndex, ChartFormat format)
            throws Exception {
        chart.getChartProperties().setPointLabelModel(seriesIndex, pointIndex, format.getModel());
    }

    /**
     * Gets the drop lines format.
     *
     * @return the format object for the drop lines of chart
     * @see ChartShape
     */
    public ChartFormat getDropLinesFormat() {
        return new ChartFormat(chart.getChartProperties().getDropLinesModel());
    }

    /**
     * Sets the drop lines format of chart.
     *
     * @param format the drop lines format object
     */
    public void setDropLinesFormat(ChartFormat format) throws Exception {
        chart.getChartProperties().setDropLinesModel(format.getModel());
    }

    /**
     * Get the drop lines visible
     *
     * @return the status
     */
    public boolean isDropLinesVisible() {
        return chart.getChartProperties().isDropLinesVisible();
    }

    /**
     * Sets the drop lines visible
     */
    public void setDropLinesVisible(boolean b) {
        chart.getChartProperties().setDropLinesVisible(b);
    }

    /**
     * Get the legend visible
     *
     * @return the status
     */
    public boolean isLegendVisible() {
        return chart.getChartProperties().isLegendVisible();
    }

    /**
     * Sets the legend visible or not
     */
    public void setLegendVisible(boolean b) {
        chart.getChartProperties().setLegendVisible(b);
    }

    /**
     * Get the major gridlines visible
     *
     * @return the status
     */
    public boolean isMajorGridVisible() throws Exception {
        // The overloads without axis arguments act on the first y axis (YAxis, index 0).
        return chart.getChartProperties().isMajorGridVisible(ChartShape.YAxis, 0);
    }

    /**
     * Sets the major gridlines visible
     *
     * @param b visible
     */
    public void setMajorGridVisible(boolean b) throws Exception {
        chart.getChartProperties().setMajorGridVisible(ChartShape.YAxis, 0, b);
    }

    /**
     * Get the major gridlines visible
     *
     * @return the status
     */
    public boolean isMajorGridVisible(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().isMajorGridVisible(axisType, axisIndex);
    }

    /**
     * Sets the major gridlines visible
     *
     * @param b visible
     */
    public void setMajorGridVisible(short axisType, int axisIndex, boolean b)
            throws Exception {
        chart.getChartProperties().setMajorGridVisible(axisType, axisIndex, b);
    }

    /**
     * Get the minor gridlines visible
     *
     * @return the status
     */
    public boolean isMinorGridVisible() throws Exception {
        return chart.getChartProperties().isMinorGridVisible(ChartShape.YAxis, 0);
    }

    /**
     * Sets the minor gridlines visible
     *
     * @param b visible
     */
    public void setMinorGridVisible(boolean b) throws Exception {
        chart.getChartProperties().setMinorGridVisible(ChartShape.YAxis, 0, b);
    }

    /**
     * Get the minor gridlines visible
     *
     * @return the status
     */
    public boolean isMinorGridVisible(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().isMinorGridVisible(axisType, axisIndex);
    }

    /**
     * Sets the minor gridlines visible
     *
     * @param b visible
     */
    public void setMinorGridVisible(short axisType, int axisIndex, boolean b)
            throws Exception {
        chart.getChartProperties().setMinorGridVisible(axisType, axisIndex, b);
    }

    /**
     * Gets the ratio of the length of the y axis relative to the length of the x axis.
     *
     * @return the ratio
     */
    public int getAxisLengthRatio() throws Exception {
        return chart.getChartProperties().getAxisLengthRatio(ChartShape.YAxis, 0);
    }

    /**
     * Sets the ratio of the length of the y axis relative to the length of the x axis.
     */
    public void setAxisLengthRatio(int ratio) throws Exception {
        chart.getChartProperties().setAxisLengthRatio(ChartShape.YAxis, 0, ratio);
    }

    /**
     * Gets the ratio of the length of the y axis relative to the length of the x axis.
     *
     * @return the ratio
     */
    public int getAxisLengthRatio(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().getAxisLengthRatio(axisType, axisIndex);
    }

    /**
     * Sets the ratio of the length of the y axis relative to the length of the x axis.
     */
    public void setAxisLengthRatio(short axisType, int axisIndex, int ratio)
            throws Exception {
        chart.getChartProperties().setAxisLengthRatio(axisType, axisIndex, ratio);
    }

    /**
     * Gets the scale type of the x axes.
     *
     * @see ChartShape
     */
    public short getAxisScaleType() throws Exception {
        // Reads the scale type of the first x axis.
        return chart.getChartProperties().getScaleType(ChartShape.XAxis, 0);
    }

    /**
     * Sets the scale type of the x axes.
     *
     * @see ChartShape
     */
    public void setAxisScaleType(short scaleType) throws Exception {
        // Sets the scale type for XAxis without an axis index.
        chart.getChartProperties().setScaleType(ChartShape.XAxis, scaleType);
    }

    /**
     * Gets the scale type of the axes indicated.
     *
     * @see ChartShape
     */
    public short getAxisScaleType(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().getScaleType(axisType, axisIndex);
    }

    /**
     * Sets the scale type of the axes indicated.
     *
     * @see ChartShape
     */
    public void setAxisScaleType(short axisType, int axisIndex, short scaleType) throws Exception {
        chart.getChartProperties().setAxisScaleType(axisType, axisIndex, scaleType);
    }

    /**
     * Gets whether the y axis may be viewed.
     *
     * @return True if the axis was not set to be invisible.
     */
    public boolean isAxisVisible() throws Exception {
        return chart.getChartProperties().isAxisVisible(ChartShape.YAxis, 0);
    }

    /**
     * Set the axis visible or not
     *
     * @see ChartShape
     */
    public void setAxisVisible(boolean b) throws Exception {
        chart.getChartProperties().setAxisVisible(ChartShape.YAxis, 0, b);
    }

    /**
     * Gets whether the axis may be viewed.
     */
    public boolean isAxisVisible(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().isAxisVisible(axisType, axisIndex);
    }

    /**
     * Set the axis visible or not
     *
     * @see ChartShape
     */
    public void setAxisVisible(short axisType, int axisIndex, boolean b)
            throws Exception {
        chart.getChartProperties().setAxisVisible(axisType, axisIndex, b);
    }

    /**
     * Gets the type for the first series in a chart type.
     *
     * @return Type of the chart.
     */
    public short getSeriesType() throws Exception {
        // The overloads without an index act on series 0 only.
        return chart.getChartProperties().getSeriesType(0);
    }

    /**
     * Sets the type for the first series in a chart type.
     */
    public void setSeriesType(short type) throws Exception {
        chart.getChartProperties().setSeriesType(0, type);
    }

    /**
     * Gets the type of a series.
     *
     * @return Type of the series.
     */
    public short getSeriesType(int seriesIndex) throws Exception {
        return chart.getChartProperties().getSeriesType(seriesIndex);
    }

    /**
     * Sets the type of a series.
     */
    public void setSeriesType(int seriesIndex, short type) throws Exception {
        chart.getChartProperties().setSeriesType(seriesIndex, type);
    }

    /**
     * Get the point dataLabel text.
     */
    public String getDataLabelText(int seriesIndex, int pointIndex) throws Exception {
        return chart.getChartProperties().getDataLabelText(seriesIndex, pointIndex);
    }

    /**
     * Set the point dataLabel text.
     */
    public void setDataLabelText(int seriesIndex, int pointIndex, String text, boolean bAutomatic)
            throws Exception {
        chart.getChartProperties().setDataLabelText(seriesIndex, pointIndex, text, bAutomatic);
    }

    /**
     * Sets the y axis index for series.
     */
    public void setSeriesYAxisIndex(int seriesIndex, int axisIndex) throws Exception {
        chart.getChartProperties().setSeriesYAxisIndex(seriesIndex, axisIndex);
    }

    /**
     * Gets the point count of the series.
     */
    public int getDataPointCount(int seriesIndex) throws Exception {
        return chart.getChartProperties().getDataPointCount(seriesIndex);
    }

    /**
     * Gets the data point format of a series.
     */
    public ChartFormat getDataPointFormat(int seriesIndex, int pointIndex) throws Exception {
        return new ChartFormat(chart.getChartProperties().getDataPointModel(seriesIndex, pointIndex));
    }

    /**
     * Sets the data point format of a series.
     */
    public void setDataPointFormat(int seriesIndex, int pointIndex, ChartFormat format)
            throws Exception {
        chart.getChartProperties().setDataPointModel(seriesIndex, pointIndex, format.getModel());
    }

    /**
     * Gets the position on the chart plot area where the legend is placed.
     */
    public short getLegendPosition() {
        return chart.getChartProperties().getLegendPosition();
    }

    /**
     * Sets the position on the chart plot area where the legend is placed.
     */
    public void setLegendPosition(short pos) throws Exception {
        chart.getChartProperties().setLegendPosition(pos);
    }

    /**
     * Sets whether the plot group of a series is stacked.
     */
    public void setPlotGroupStack(int seriesIndex, boolean stacked) throws Exception {
        // Stacking is set on the group that the series belongs to, not on the series itself.
        chart.getChartProperties().setSeriesStacked(seriesIndex, stacked);
    }

    /**
     * Gets the explosion of pie chart point.
     *
     * @param iPointIndex the point index
     * @return explosion the explosion value
     * @throws Exception the exception
     */
    public int getPieExplosion(int iPointIndex) throws Exception {
        // Pie explosion is read from series 0 only.
        return chart.getChartProperties().getPieExplosion(0, iPointIndex);
    }

    /**
     * Sets the explosion of pie chart point.
     *
     * @param iPointIndex the point index
     * @param percent     the explosion value
     */
    public void setPieExplosion(int iPointIndex, int percent) throws Exception {
        // Pie explosion is written to series 0 only, whatever the number of series.
        chart.getChartProperties().setPieExplosion(0, iPointIndex, percent);
    }

    /**
     * Gets whether the value of the y axis is a logarithmic value.
     *
     * @throws Exception the exception
     */
    public boolean isLogScale() throws Exception {
        return chart.getChartProperties().isLogScale(ChartShape.YAxis, 0);
    }

    /**
     * Sets the value of the y axis is a logarithmic value.
     *
     * @param log True to set as logarithmic.
     * @throws Exception the exception
     */
    public void setLogScale(boolean log) throws Exception {
        chart.getChartProperties().setLogScale(ChartShape.YAxis, 0, log);
    }

    /**
     * Gets whether the value of the specified axis is a logarithmic value.
     *
     * @throws Exception the exception
     */
    public boolean isLogScale(int axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().isLogScale((short) axisType, axisIndex);
    }

    /**
     * Sets the value of the specified axis is a logarithmic value.
     *
     * @param log True to set as logarithmic.
     * @throws Exception the exception
     */
    public void setLogScale(int axisType, int axisIndex, boolean log)
            throws Exception {
        chart.getChartProperties().setLogScale((short) axisType, axisIndex, log);
    }

    /**
     * Sets the error bars for the series.
     *
     * @param seriesIndex the series to apply error bars
     * @param xy          selects the first (true) or second (false) pair of error bars
     * @param type        bit mask of the error bars to set (1, 2 or both)
     * @param range       the cell range or the constant.
     */
    public void setErrorBars(int seriesIndex, boolean xy, int type,
                             boolean visible, String range) throws Exception {
        ChartModel chart = this.chart;
        WorksheetImpl sheet = chart.getSheet();
        Workbook book = (Workbook) sheet.getBook();
        // The range or constant is parsed once, relative to cell 0,0 of the chart's sheet. The
        // resulting CellValue is shared by every bar set below.
        CellValue cv = book.getCalcChain().parseFormula(
                range, book, sheet,
                0, 0,
                3211264,
                null,
                book.getContext().getOptions(0x20000000));
        if ((type & 1) != 0) {
            // The bar index is the mask bit, plus 2 when xy is false. Example: type 3 with xy
            // false sets bars 3 and 4. With xy true it sets bars 1 and 2. Bits other than 1 and 2
            // are ignored, so type 0 changes nothing.
            int i = (type & 1) + (xy ? 0 : 2);
            ErrorBar errorBar = chart.getErrorBar(seriesIndex, (short) i);
            // Both bars get the same source object, not a copy each.
            errorBar.setCustomValues(cv);
            errorBar.setType((short) 4);
            errorBar.setVisible(visible);
        }
        if ((type & 2) != 0) {
            int i = (type & 2) + (xy ? 0 : 2);
            ErrorBar errorBar = chart.getErrorBar(seriesIndex, (short) i);
            errorBar.setCustomValues(cv);
            errorBar.setType((short) 4);
            errorBar.setVisible(visible);
        }
    }

    /**
     * Sets the error bars for the series
     *
     * @param seriesIndex the series to apply error bars
     * @param xy          selects the first (true) or second (false) pair of error bars
     * @param type        bit mask of the error bars to set (1, 2 or both)
     */
    public void setErrorBars(int seriesIndex, boolean xy, int type, boolean visible, int source, int value)
            throws Exception {
        ChartModel chart = this.chart;
        // The same index rule applies as in the range overload: bit 1 gives bar 1 or 3, and bit 2
        // gives bar 2 or 4.
        if ((type & 1) != 0) {
            int i = (type & 1) + (xy ? 0 : 2);
            ErrorBar errorBar = chart.getErrorBar(seriesIndex, (short) i);
            configureErrorBar(errorBar, visible, source, value);
        }
        if ((type & 2) != 0) {
            int i = (type & 2) + (xy ? 0 : 2);
            ErrorBar errorBar = chart.getErrorBar(seriesIndex, (short) i);
            configureErrorBar(errorBar, visible, source, value);
        }
    }

    /**
     * source is stored as the bar's type and value as its amount. Both bars selected by the mask
     * receive identical settings.
     */
    private void configureErrorBar(ErrorBar errorBar, boolean visible, int source, int value)
            throws Exception {
        errorBar.setVisible(visible);
        errorBar.setType((short) source);
        errorBar.setAmount(value);
    }

    /**
     * Sets the series smoothed line.
     *
     * @param seriesIndex The index of the series (0-based)
     */
    public void setSeriesSmoothedLine(int seriesIndex) throws Exception {
        // This overload can only turn smoothing on. Use the two-argument overload to turn it off.
        chart.getSeries(seriesIndex).setSmoothed(true);
    }

    /**
     * Gets the series smoothed line.
     *
     * @param seriesIndex The index of the series (0-based)
     */
    public boolean isSeriesSmoothedLine(int seriesIndex) throws Exception {
        return chart.getSeries(seriesIndex).isSmoothed();
    }

    /**
     * Sets the series smoothed line.
     *
     * @param seriesIndex The index of the series (0-based)
     */
    public void setSeriesSmoothedLine(int seriesIndex, boolean tof) throws Exception {
        chart.getSeries(seriesIndex).setSmoothed(tof);
    }

    /**
     * Sets the auto maximum scale.
     *
     * @param axisType  The axis type.
     * @param axisIndex the axis index
     * @param auto      Whether the maximum scale is automatic.
     * @throws Exception the exception
     */
    public void setAutoMaximumScale(short axisType, int axisIndex, boolean auto) throws Exception {
        chart.getChartProperties().setAutoMaximum(axisType, axisIndex, auto);
    }

    /**
     * Sets the auto minimum scale.
     *
     * @param axisType  The axis type.
     * @param axisIndex the axis index
     * @param auto      Whether the minimum scale is automatic.
     * @throws Exception the exception
     */
    public void setAutoMinimumScale(short axisType, int axisIndex, boolean auto) throws Exception {
        chart.getChartProperties().setAutoMinimum(axisType, axisIndex, auto);
    }

    /**
     * Sets the value scale value range.
     *
     * @param axisType  The axis type.
     * @param axisIndex the axis index.
     * @param dMin      the minimum value.
     * @param dMax      the maximum value.
     * @throws Exception the exception
     */
    public void setScaleValueRange(short axisType, int axisIndex, double dMin, double dMax)
            throws Exception {
        chart.getChartProperties().setScaleValueRange(axisType, axisIndex, dMin, dMax);
    }

    /**
     * Axis cross.
     *
     * @param axisType  the axis type
     * @param axisIndex the axis index
     * @param auto      whether the intersection is automatic
     * @param intersect the intersection value
     * @throws Exception the exception
     */
    public void setAxisScaleCrosses(short axisType, int axisIndex, boolean auto, double intersect)
            throws Exception {
        // The callee takes the intersection value before the auto flag, which is the reverse of
        // this method's parameter order.
        chart.getChartProperties().setAxisScaleCrosses(axisType, axisIndex, intersect, auto);
    }

    /**
     * Gets the intersection value of the axis.
     *
     * @param axisType  the axis type
     * @param axisIndex the axis index
     * @return the intersection value
     * @throws Exception the exception
     */
    public double getAxisScaleCrosses(short axisType, int axisIndex)
            throws Exception {
        return chart.getChartProperties().getAxisScaleCrosses(axisType, axisIndex);
    }

    /**
     * Whether to axis intersection value is automatic.
     *
     * @param axisType  the axis type
     * @param axisIndex the axis index
     * @return automatic or not
     * @throws Exception the exception
     */
    public boolean isAxisScaleCrossAuto(short axisType, int axisIndex)
            throws Exception {
        return chart.getChartProperties().isAxisScaleCrossAuto(axisType, axisIndex);
    }

    /**
     * Whether to axis is crossed by max scale value.
     *
     * @param axisType  the axis type
     * @param axisIndex the axis index
     * @return max or not
     * @throws Exception the exception
     */
    public boolean isAxisScaleCrossMax(short axisType, int axisIndex)
            throws Exception {
        return chart.getChartProperties().isAxisScaleCrossMax(axisType, axisIndex);
    }

    /**
     * Sets the axis scale cross max.
     *
     * @param axisType  the axis type
     * @param axisIndex the axis index
     * @param t         the max flag
     * @throws Exception the exception
     */
    public void setAxisScaleCrossMax(short axisType, int axisIndex, boolean t)
            throws Exception {
        chart.getChartProperties().setAxisScaleCrossMax(axisType, axisIndex, t);
    }

    /**
     * Whether to axis is crossed by min scale value.
     *
     * @param axisType  the axis type
     * @param axisIndex the axis index
     * @return min or not
     * @throws Exception the exception
     */
    public boolean isAxisScaleCrossMin(short axisType, int axisIndex)
            throws Exception {
        return chart.getChartProperties().isAxisScaleCrossMin(axisType, axisIndex);
    }

    /**
     * Sets the axis scale cross min.
     *
     * @param axisType  the axis type
     * @param axisIndex the axis index
     * @param t         the min flag
     * @throws Exception the exception
     */
    public void setAxisScaleCrossMin(short axisType, int axisIndex, boolean t)
            throws Exception {
        chart.getChartProperties().setAxisScaleCrossMin(axisType, axisIndex, t);
    }

    /**
     * Whether the category scale cross between.
     *
     * @return cross between or not
     * @throws Exception the exception
     */
    public boolean isCategoryScaleCrossBetween()
            throws Exception {
        // CategoryScale and XAxis are both 0, so this call addresses the first x axis.
        return chart.getChartProperties().isCategoryCrossBetween(ChartShape.CategoryScale, 0);
    }

    /**
     * Sets the category scale cross between.
     *
     * @param t cross between or not
     */
    public void setCategoryScaleCrossBetween(boolean t)
            throws Exception {
        chart.getChartProperties().setCategoryCrossBetween(ChartShape.CategoryScale, 0, t);
    }

    /**
     * Write chart as PNG.
     *
     * @param book the workbook
     * @param out  the output stream
     * @throws Exception the exception
     */
    public void writeChartAsPNG(WorkBook book, OutputStream out) throws Exception {
        ChartHolder grObject = (ChartHolder) this.grObject;
        ChartModel model = (ChartModel) grObject.getModel();
        // A chart sheet has no anchor to measure, so it is rendered at a fixed 800 by 600 pixels.
        boolean bChartSheet = model.getSheet().isChartSheet();
        Rectangle bound = new Rectangle();
        if (bChartSheet) {
            bound = new Rectangle(800, 600);
        } else {
            ChartAnchor anchor = (ChartAnchor) grObject.getModel().getAnchor();
            // bound is passed in to receive the anchor's extent in pixels, and its width and
            // height size the component below.
            book.objectPosToPixels(anchor.getLeft(), anchor.getTop(), anchor.getRight(), anchor.getBottom(), bound);
        }

        ChartComponent component = ChartComponent.create(
                grObject.getContext().getRoot(),
                bound.width,
                bound.height);

        // The returned percentage scales both sides equally. Example: 150 percent of a 400 by 300
        // bound gives 600 by 450. Integer division truncates, so 33 percent of 100 gives 33.
        int percent = ChartScale.computeScale(component);
        Dimension dim =
                new Dimension((percent * bound.width) / 100,
                        (percent * bound.height) / 100);
        component.setPreferredSize(dim);
        component.setSize(dim);
        // The image is written as PNG at 96 by 96 dpi.
        component.write("png", null, out, 96, 96);
    }

    public boolean isPercent() {
        return chart.getChartProperties().isPercent();
    }

    public void setPercent(boolean percent) {
        chart.getChartProperties().setPercent(percent);
    }

    public boolean isVaryColors() {
        return chart.getChartProperties().isVaryColors();
    }

    public void setVaryColors(boolean varyColors) {
        chart.getChartProperties().setVaryColors(varyColors);
    }

    public double getScaleMajorUnit(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().getScaleMajorUnit(axisType, axisIndex);
    }

    public void setScaleMajorUnit(short axisType, int axisIndex, double unit) throws Exception {
        chart.getChartProperties().setScaleMajorUnit(axisType, axisIndex, unit);
    }

    public double getScaleMinorUnit(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().getScaleMinorUnit(axisType, axisIndex);
    }

    public void setScaleMinorUnit(short axisType, int axisIndex, double unit) throws Exception {
        chart.getChartProperties().setScaleMinorUnit(axisType, axisIndex, unit);
    }

    public boolean isScaleMajorUnitAuto(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().isScaleMajorUnitAuto(axisType, axisIndex);
    }

    public void setScaleMajorUnitAuto(short axisType, int axisIndex, boolean unit) throws Exception {
        chart.getChartProperties().setScaleMajorUnitAuto(axisType, axisIndex, unit);
    }

    public boolean isScaleMinorUnitAuto(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().isScaleMinorUnitAuto(axisType, axisIndex);
    }

    public void setScaleMinorUnitAuto(short axisType, int axisIndex, boolean unit) throws Exception {
        chart.getChartProperties().setScaleMinorUnitAuto(axisType, axisIndex, unit);
    }

    public boolean isTimeScaleBaseUnitAuto(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().isTimeScaleBaseUnitAuto(axisType, axisIndex);
    }

    public void setTimeScaleBaseUnitAuto(short axisType, int axisIndex, boolean auto) throws Exception {
        chart.getChartProperties().setTimeScaleBaseUnitAuto(axisType, axisIndex, auto);
    }

    /*
     * majorunit: the major unit time interval type of the date value axis.
     * majorUnitInterval: the value of the major unit interval.
     */
    public void setTimeScaleMajorUnit(int axisType, int axisIndex, int majorunit, int majorUnitInterval) throws Exception {
        // Both the axis type and the unit type are narrowed to short. The interval count is passed
        // through unchanged.
        chart.getChartProperties().setTimeScaleMajorUnit((short) axisType, axisIndex, (short) majorunit, majorUnitInterval);
    }

    /*
     * majorunit: the minor unit time interval type of the date value axis.
     * majorUnitInterval: the value of the minor unit interval.
     */
    public void setTimeScaleMinorUnit(int axisType, int axisIndex, int majorunit, int majorUnitInterval) throws Exception {
        chart.getChartProperties().setTimeScaleMinorUnit((short) axisType, axisIndex, (short) majorunit, majorUnitInterval);
    }

    /*
     * baseunit: the base unit time interval type of the date value axis.
     * interval: the value of the base unit interval.
     */
    public void setTimeScaleBaseUnitAndInterval(int axisType, int axisIndex, int baseunit, int interval) throws Exception {
        chart.getChartProperties().setTimeScaleBaseUnitAndInterval((short) axisType, axisIndex, (short) baseunit, interval);
    }

    /*
     * Sets the display unit of the value axis.
     */
    public void setValueScaleDisplayUnit(int axisType, int axisIndex, int displayUnit) throws Exception {
        // A custom value of 0 is passed alongside the built-in unit.
        chart.getChartProperties().setValueScaleDisplayUnit((short) axisType, axisIndex, (short) displayUnit, (short) 0);
    }

    /*
     * Sets a custom display unit value for the value axis.
     */
    public void setValueScaleDisplayUnitValue(int axisType, int axisIndex, int displayUnitValue) throws Exception {
        // A unit of -1 selects a custom display unit with the given value. The short cast keeps
        // only the low 16 bits, so 40000 becomes -25536.
        chart.getChartProperties().setValueScaleDisplayUnit((short) axisType, axisIndex, (short) -1, (short) displayUnitValue);
    }

    public int getAxisScaleTick(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().getAxisScaleTick(axisType, axisIndex);
    }

    public void setAxisScaleTick(short axisType, int axisIndex, int frequency) throws Exception {
        // The frequency is cast to short, so values above 32767 wrap to negative numbers.
        chart.getChartProperties().setAxisScaleTick(axisType, axisIndex, (short) frequency);
    }

    public int getAxisScaleLabelUnit(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().getAxisScaleLabelUnit(axisType, axisIndex);
    }

    public void setAxisScaleLabelUnit(short axisType, int axisIndex, int frequency) throws Exception {
        // The frequency is cast to short, so values above 32767 wrap to negative numbers.
        chart.getChartProperties().setAxisScaleLabelUnit(axisType, axisIndex, (short) frequency);
    }

    public boolean isAxisScaleReversed(short axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().isAxisScaleReversed(axisType, axisIndex);
    }

    public void setAxisScaleReversed(short axisType, int axisIndex, boolean reversed) throws Exception {
        chart.getChartProperties().setAxisScaleReversed(axisType, axisIndex, reversed);
    }

    public int getStartAngle() throws Exception {
        return chart.getChartProperties().getStartAngle();
    }

    public void setStartAngle(int value) throws Exception {
        chart.getChartProperties().setStartAngle(value);
    }


    /**
     * Types 2 and 4 are shown as percentages; other types use the general
     * format linked to the data source.
     */
    public void setDataLableType(int type) {
        // Any exception is swallowed, so this method never throws. A failure before setPlotModel
        // leaves the plot model unchanged.
        try {

            // Types 2 and 4 give dspType 1, which means a fixed "0%" format that is not linked to
            // the source. Any other type is linked and uses "General".
            int dspType = (type != 2 && type != 4) ? 0 : 1;
            ChartFormat chartFormat = new ChartFormat(chart.getChartProperties().getPlotModel());
            chartFormat.setDataLabelType((short) type);
            chartFormat.setLinkedToDataSource(dspType == 0);
            chartFormat.setCustomFormat(dspType != 0 ? "0%" : "General");
            chart.getChartProperties().setPlotModel(chartFormat.getModel());
        } catch (Exception xe) {
        }
    }

    public int getSeriesCount() {
        return chart.getChartProperties().getSeriesCount();
    }


    public short getTickLabelPosition(int axisType, int axisIndex) throws Exception {
        return chart.getChartProperties().getTickLabelPosition((short) axisType, axisIndex);
    }

    public void setTickLabelPosition(int axisType, int axisIndex, int position) throws Exception {
        chart.getChartProperties().setTickLabelPosition((short) axisType, axisIndex, (short) position);
    }

    /**
     * Sets the auto attribute of the axis.
     */
    public void setAxisAuto(short axisType, int axisIndex, boolean b)
            throws Exception {
        chart.getChartProperties().setAxisAuto(axisType, axisIndex, b);
    }

    public int addTrendLine(int series)
            throws InvalidArgumentException {
        return chart.getChartProperties().addTrendLine(series);
    }

    public int getTrendLineCount(int series)
            throws InvalidArgumentException {
        return chart.getChartProperties().getTrendLineCount(series);
    }

    public int getTrendLineType(int series, int trendline, short type)
            throws InvalidArgumentException {
        // Reads the type of the given trend line of the given series.
        return chart.getChartProperties().getTrendLineType(series, trendline);
    }

    public void setTrendLineType(int series, int trendline, int type)
            throws InvalidArgumentException {
        chart.getChartProperties().setTrendLineType(series, trendline, (short) type);
    }

    public int getTrendLinePeriod(int series, int trendline)
            throws InvalidArgumentException {
        return chart.getChartProperties().getTrendLinePeriod(series, trendline);
    }

    public void setTrendLinePeriod(int series, int trendline, short period)
            throws InvalidArgumentException {
        chart.getChartProperties().setTrendLinePeriod(series, trendline, period);
    }

    public ChartFormat getTrendLineFormat(int series, int trendline)
            throws InvalidArgumentException {
        return new ChartFormat(chart.getChartProperties().getTrendLineModel(series, trendline));
    }

    public void setTrendLineFormat(int series, int trendline, ChartFormat format)
            throws InvalidArgumentException {
        chart.getChartProperties().setTrendLineModel(series, trendline, format.getModel());
    }

    public boolean isTrendLineDisplayRSquared(int series, int trendline)
            throws InvalidArgumentException {
        return chart.getChartProperties().isTrendLineDisplayRSquared(series, trendline);
    }

    public void setTrendLineDisplayRSquared(int series, int trendline, boolean vflag)
            throws InvalidArgumentException {
        chart.getChartProperties().setTrendLineDisplayRSquared(series, trendline, vflag);
    }

    public boolean isTrendLineDisplayEquation(int series, int trendline)
            throws InvalidArgumentException {
        return chart.getChartProperties().isTrendLineDisplayEquation(series, trendline);
    }

    public void setTrendLineDisplayEquation(int series, int trendline, boolean vflag)
            throws InvalidArgumentException {
        chart.getChartProperties().setTrendLineDisplayEquation(series, trendline, vflag);
    }

    public double getTrendLineIntercept(int series, int trendline) throws InvalidArgumentException {
        return chart.getChartProperties().getTrendLineIntercept(series, trendline);
    }

    public void setTrendLineIntercept(int series, int trendline, double intercept)
            throws InvalidArgumentException {
        // The intercept is set with the callee's flag passed as false.
        chart.getChartProperties().setTrendLineIntercept(series, trendline, intercept, false);
    }

    public void setPivotSource(BookPivotRange pivotRange) {
        // The series are rebuilt from the pivot area's current cell text before the worksheet's
        // formula reference is pointed at the pivot range.
        buildPivotData(pivotRange);
        chart.getWorksheet().setFormulaRef(pivotRange.getPivotRange());
    }

    private void buildPivotData(BookPivotRange bookPivotRange) {
        try {
            WorksheetImpl sheet = chart.getSheet();
            PivotRange pivotRange = bookPivotRange.getPivotRange();
            CellRange area = pivotRange.getArea();
            int top = area.getTop(), bot = area.getBottom();// top and bottom boundaries of the pivot area
            int left = area.getLeft(), right = area.getRight();// left and right boundaries
            int rowFieldCount = pivotRange.getFieldCount(PivotRange.Axis.ROW);
            int colFieldCount = pivotRange.getFieldCount(PivotRange.Axis.COLUMN);
            // Data rows start below the column-field header rows and stop one short of the bottom
            // row. Example: top 0, bot 5 and one column field give row = 5 - 0 - 2 = 3, so sheet
            // rows 2, 3 and 4 are read and row 5 is not.
            int row = bot - top - (colFieldCount + 1);
            // Data columns start after the row-field label columns and stop one short of the right
            // edge. Example: left 0, right 4 and one row field give col = 3, so sheet columns 1, 2
            // and 3 are read and column 4 is not.
            int col = right - left - rowFieldCount;
            // Row 0 holds the column headers and column 0 holds the row labels, so data[0][0] is
            // never filled. A negative row or col makes this allocation or the header loops throw
            // before clearData runs, and the catch below then leaves the chart's existing series
            // in place.
            String data[][] = new String[row + 1][col + 1];
            for (int i = 0; i < row; i++) {
                // The first data row sits below the top row and the colFieldCount header rows.
                int rowStart = top + colFieldCount + 1;
                String myrowField = "";
                // Labels from several row fields are joined with single spaces, for example "East"
                // and "Q1" become "East Q1". A space is added only once the label is non-empty, so
                // an empty first field adds no leading space.
                for (int j = 0; j < rowFieldCount; j++) {
                    if (myrowField.length() > 0)
                        myrowField += " ";
                    myrowField += sheet.getText(rowStart + i, left + j);
                }
                data[i + 1][0] = myrowField;
            }
            for (int i = 0; i < col; i++) {
                int colStart = left + rowFieldCount;
                String mycolField = "";

                for (int j = 0; j < colFieldCount; j++) {
                    if (mycolField.length() > 0)
                        mycolField += " ";
                    // Header text is read from top + 1 downwards, so the top row of the area never
                    // supplies header text.
                    mycolField += sheet.getText(top + j + 1, colStart + i);
                }
                data[0][i + 1] = mycolField;
            }
            for (int i = 0; i < row; i++) {
                int rowStart = top + colFieldCount + 1;
                for (int j = 0; j < col; j++) {
                    String item = sheet.getText(rowStart + i, left + rowFieldCount + j);
                    // An empty cell becomes "0", so the array constants built below never hold an
                    // empty element between commas.
                    if (item.length() == 0)
                        item = "0";
                    data[i + 1][j + 1] = item;
                }
            }
            // The old series are cleared before any new one is added. An exception after this
            // point leaves the chart holding only the series added so far.
            chart.clearData((short) 0);
            boolean vertical = false;
            // series run vertically when there are no data columns
            if (col == 0) {
                vertical = true;
            }
            // One series per data row when vertical, otherwise one per data column. Example: row 3
            // and col 2 give two series of three values each.
            int size = vertical ? row : col;
            String[] seriesName = new String[size];
            String[] seriesValue = new String[size];
            for (int i = 0; i < size; i++) {
                if (vertical)
                    seriesName[i] = data[i + 1][0];
                else
                    seriesName[i] = data[0][i + 1];
            }
            if (vertical) {
                for (int j = 0; j < row; j++) {
                    seriesValue[j] = "{";
                    // vertical is set only when col is 0, so the loop below never runs here and
                    // every series value is exactly "{0}".
                    if (col == 0)
                        seriesValue[j] += "0";
                    for (int i = 0; i < col; i++) {
                        seriesValue[j] += data[j + 1][i + 1];
                        if (i < col - 1) seriesValue[j] += ",";
                    }
                    seriesValue[j] += "}";
                }
            } else {
                // Each series takes one column read down all data rows. Example: column values 5,
                // 7 and 9 give "{5,7,9}".
                for (int j = 0; j < col; j++) {
                    seriesValue[j] = "{";
                    for (int i = 0; i < row; i++) {
                        seriesValue[j] += data[i + 1][j + 1];
                        if (i < row - 1) seriesValue[j] += ",";
                    }
                    seriesValue[j] += "}";
                }
            }
            String catRef = "";
            if (vertical) {
                catRef = "{";
                if (col == 0) {
                    // When vertical, the category list is the single quoted entry "0", which
                    // matches the single value in each series.
                    catRef += "\"0\"";
                }
                for (int i = 0; i < col; i++) {
                    catRef += "\"" + data[0][i + 1] + "\"";
                    if (i < col - 1) catRef += ",";
                }
                catRef += "}";
            } else {
                catRef = "{";
                // Categories come from the row labels, each quoted, for example {"East","West"}.
                // If row is 0, this leaves just "{}".
                for (int i = 0; i < row; i++) {
                    catRef += "\"" + data[i + 1][0] + "\"";
                    if (i < row - 1) catRef += ",";
                }
                catRef += "}";
            }
            // Series i takes its name through setSeriesName and its values through setSeriesYValueFormula.
            // Every series is given the same category list.
            for (int i = 0; i < size; i++) {
                chart.addSeries();
                chart.setSeriesName(i, seriesName[i]);
                // A length of 2 or less means "{}", an empty array constant, so no values are set
                // for that series.
                if (seriesValue[i] != null && seriesValue[i].length() > 2)
                    chart.setSeriesYValueFormula(i, seriesValue[i]);
                if (catRef != null && catRef.length() > 2)
                    chart.setCategoryFormula(catRef);
            }
        } catch (Exception e) {
            // The exception is printed and not rethrown, so setPivotSource still goes on to set
            // the formula reference.
            e.printStackTrace();
        }
    }
}

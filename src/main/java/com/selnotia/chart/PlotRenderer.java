/*
 * Places and paints the plot area in steps. layout resets the plot to the chart's area and clears
 * the title inset, setTopInset records room for the title, and layoutPlot, which needs the legend
 * already laid out, cuts away the legend's docked side. paint turns every chart group into a
 * PlotData through collect and hands each to the shared GroupPainter. collect reads the current
 * cell values from the host's SeriesReader, together with the group's, axes' and series'
 * formatting. Subclasses decide, through supports and configure, which chart kinds they take and
 * how the painter draws them.
 */
package com.selnotia.chart;

import com.selnotia.chart.engine.GroupPainter;
import com.selnotia.chart.engine.PlotData;
import com.selnotia.chart.engine.SeriesReader;
import com.selnotia.format.DrawTarget;
import com.selnotia.format.PaintGroup;
import com.selnotia.util.ObjectArray;

import java.awt.Color;

/**
 * Lays out and paints the plot of a chart: the area left by the title and the legend, in which
 * every chart group draws its axes and series. The kinds of renderer differ in how the groups are
 * drawn (flat, in depth, as outlines).
 */
public abstract class PlotRenderer extends ShapePainter {
    /**
     * One GroupPainter is reused for every group and every paint; configure and the per-group
     * setters run before each group is drawn.
     */
    protected final GroupPainter groups = new GroupPainter();
    private boolean shown = true;
    /**
     * Cleared by layout, so an inset from an earlier pass does not carry over.
     */
    private int topInset;

    protected PlotRenderer(ChartPainter host) {
        super(host);
    }

    /** The chart the plot belongs to. */
    protected ChartHost chart() {
        return host.getHost();
    }

    /** Whether the renderer draws charts of the renderer type (0 flat, 1 in 3-D). */
    public abstract boolean supports(short rendererType);

    /** Sets how the groups are drawn: depth, outlines. */
    protected abstract void configure(GroupPainter painter);

    @Override
    protected SheetModel getModel() {
        return host.getHost().getSheetModel();
    }

    @Override
    protected ModelBase getStyleModel() {
        return host.getConfig().frame;
    }

    @Override
    protected RenderOptions getOptions() {
        return host.getConfig().frame.options;
    }

    /** Starts the layout: the plot takes the whole area inside the chart's margins. */
    public void layout(DrawTarget target) {
        // The inset must be set again after each layout, before layoutPlot uses it.
        topInset = 0;
        set(host.getArea());
    }

    /** Leaves room above the plot, for the title. */
    public void setTopInset(int inset) {
        // Negative insets are taken as 0.
        topInset = Math.max(inset, 0);
    }

    /**
     * Ends the layout once the title and legend are placed: an automatic plot takes the area
     * below the title less the side the legend is docked on; a plot placed by hand takes its place.
     */
    public void layoutPlot(DrawTarget target) {
        // A plot placed by hand ignores both the title inset and the legend.
        if (getOptions().isManual()) {
            applyManual(getOptions());
            return;
        }
        set(host.getArea());
        // Moves the top down by the inset and shrinks the height by the same amount, so the bottom
        // stays put.
        top += topInset;
        height -= topInset;
        LegendRenderer legend = host.getLegendRenderer();
        // Only a painted, docked legend takes room from the plot.
        if (legend.isPaintable() && legend.isDocked()) {
            int gap = host.metricX72;
            switch (legend.getPosition()) {
                case 0:
                    // Bottom: the plot ends one gap above the legend.
                    height = legend.top - gap - top;
                    break;
                case 2:
                    // Top: the height is computed before top moves, so bottom() still reads the
                    // old bottom edge; the plot then starts one gap below the legend.
                    height = bottom() - (legend.bottom() + gap);
                    top = legend.bottom() + gap;
                    break;
                case 4:
                    // Left: the width is taken from the old right edge before left moves past the
                    // legend and gap.
                    width = right() - (legend.right() + gap);
                    left = legend.right() + gap;
                    break;
                default:
                    // Positions 1 and 3 end the plot one gap left of the legend; a legend at 400
                    // with gap 4 and plot left 10 gives width 386.
                    width = legend.left - gap - left;
                    break;
            }
        }
        // A legend larger than the area can drive the size negative; it is clamped to 0, which
        // paint treats as nothing to draw.
        width = Math.max(width, 0);
        height = Math.max(height, 0);
    }

    /** Places the plot where the options put it: in 1/4000 of the area inside the margins. */
    @Override
    public void applyManual(RenderOptions options) {
        // obtainPoint and releasePoint are paired around the use of the extent.
        PaintGroup extent = host.obtainPoint();
        host.fillExtent(extent);
        // Rounds to the nearest unit: left 1000 over an extent 800 wide gives (800000 + 2000) /
        // 4000 = 200, plus the margin.
        left = host.metricX72 + (options.left * extent.width + 2000) / 4000;
        top = host.metricY72 + (options.top * extent.height + 2000) / 4000;
        width = (options.width * extent.width + 2000) / 4000;
        height = (options.height * extent.height + 2000) / 4000;
        host.releasePoint();
    }

    public void show() {
        shown = true;
    }

    public void hide() {
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }

    /** Paints every chart group, primary axis group first, into the plot area. */
    public void paint(DrawTarget target) {
        // An empty plot, for instance one clamped to zero by layoutPlot, paints nothing.
        if (!shown || target == null || width <= 0 || height <= 0) {
            return;
        }
        ChartConfig config = host.getConfig();
        ObjectArray list = config.getGroups(true);
        // configure runs on every paint, so a subclass's settings are applied again to the shared
        // painter.
        configure(groups);
        groups.setBackground(Color.WHITE);
        // the groups with axes share the value range, so that they are drawn on one scale
        PlotData[] all = new PlotData[list.size()];
        // Round groups are left out of the shared range and keep their own values.
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < list.size(); i++) {
            all[i] = collect((ChartFormat) list.get(i));
            if (!all[i].isRound()) {
                double[] range = all[i].valueRange();
                lo = Math.min(lo, range[0]);
                hi = Math.max(hi, range[1]);
            }
        }
        boolean axesDrawn = false;
        for (int i = 0; i < list.size(); i++) {
            ChartFormat group = (ChartFormat) list.get(i);
            PlotData data = all[i];
            // When no group has axes, lo stays above hi, and no shared range is set.
            if (!data.isRound() && lo <= hi) {
                data.sharedRange = new double[] { lo, hi };
            }
            // The first non-round group paints normally; each later non-round group is marked as
            // an overlay of it.
            groups.setOverlay(axesDrawn && !data.isRound());
            axesDrawn |= !data.isRound();
            // Round groups and pattern 0 get no plot fill. An automatic fill uses the styles' plot
            // fill, and any other uses the foreground RGB masked to 24 bits.
            groups.setPlotFill(group.isRound() || config.frame.fill.getPattern() == 0 ? null
                    : config.frame.fill.isAuto() ? host.getStyles().plotFill() : new Color(config.frame.fill.getForeground().getRgb() & 0xFFFFFF));
            // Each group starts from the plot frame's font, or the host's default when the frame
            // has none, and from the frame's text colour.
            target.setFont(config.frame.getFont() != null ? config.frame.getFont() : host.getHost().getDefaultFont(), target.getFontStyle(), target.getFontScale());
            target.setTextColor(config.frame.getColor());
            groups.paint(target, left, top, width, height, data);
        }
    }

    /**
     * Chooses the points of a pie of pie's second plot: the last ones by position, those below a
     * value or a percentage of the total, or those chosen one by one.
     */
    static void splitPoints(PlotData data, PopSettings pop) {
        double[] values = data.series.get(0).values;
        // The total sums absolute values and counts NaN as 0, so blank or negative cells do not
        // reduce it.
        double total = 0;
        for (double v : values) {
            total += Double.isNaN(v) ? 0 : Math.abs(v);
        }
        boolean[] second = new boolean[values.length];
        for (int p = 0; p < values.length; p++) {
            double v = Double.isNaN(values[p]) ? 0 : Math.abs(values[p]);
            // autoSplit forces the position rule, which case 0 and any unknown split type also
            // use.
            switch (pop.autoSplit ? 0 : pop.splitType) {
                case 1:
                    // Value rule: points whose absolute value is below splitValue move to the
                    // second plot.
                    second[p] = v < pop.splitValue;
                    break;
                case 2:
                    // Values 50, 30, 15 and 5 total 100, so with splitPercent 10 only the 5 moves
                    // to the second plot; a total of 0 moves none.
                    second[p] = total > 0 && v * 100 / total < pop.splitPercent;
                    break;
                case 3:
                    second[p] = pop.isSecondPlot(p);
                    break;
                default:
                    // Takes the last splitPosition points: with 6 points and splitPosition 2,
                    // points 4 and 5.
                    second[p] = p >= values.length - pop.splitPosition;
                    break;
            }
        }
        // The split and the second plot's settings travel to the painter through the PlotData.
        data.secondPlot = second;
        data.barOfPie = pop.barOfPie;
        data.secondSize = pop.secondPieSize;
        data.popGap = pop.gap;
    }

    /** The colour of a chart colour, null for the automatic one (index -1). */
    private static Color colorOf(com.selnotia.format.Color2 color) {
        return color == null || color.getIndex() == -1 ? null : new Color(color.getRgb() & 0xFFFFFF);
    }

    /** The colour a line is drawn in: black while automatic. */
    private static Color lineColor(FormatState line) {
        return line.isAuto() || line.isAutoColor() ? Color.BLACK : new Color(line.getColor().getRgb() & 0xFFFFFF);
    }

    /** The title of an axis where it shows one. */
    private static String titleOf(ChartAxis axis) {
        String text = axis.title.getText();
        return axis.title.isVisible() && text != null && text.length() > 0 ? text : null;
    }

    /** What a chart group plots: its settings and, per series, the numbers its cells hold now and its colours. */
    PlotData collect(ChartFormat group) {
        PlotData data = new PlotData();
        data.type = group.getChartType();
        data.stacked = group.stacked;
        data.percent = group.percent;
        data.varyColors = group.varyColors;
        data.gap = group.gap;
        data.overlap = group.overlap;
        data.holeSize = group.donutHoleSize;
        data.firstAngle = group.firstSliceAngle;
        // Axis settings come from the axis group with the chart group's index.
        ChartContext axes = host.getConfig().getAxisGroup(group.getGroupIndex());
        data.valueScale = axes.getYAxis().getValueScale();
        data.valueAxis = axes.getYAxis().isVisible();
        data.categoryAxis = axes.getXAxis().isVisible();
        data.valueGrid = axes.getYAxis().majorGrid.isVisible();
        data.categoryGrid = axes.getXAxis().majorGrid.isVisible();
        data.valueLine = lineColor(axes.getYAxis().line);
        data.categoryLine = lineColor(axes.getXAxis().line);
        data.gridLine = lineColor(axes.getYAxis().majorGrid.line);
        data.valueTitle = titleOf(axes.getYAxis());
        data.categoryTitle = titleOf(axes.getXAxis());
        // Without a reader, every series has no name and an empty value array.
        SeriesReader reader = host.getHost().getReader();
        for (int i = 0; i < group.getSeriesCount(); i++) {
            ChartSeries series = group.getSeries(i);
            int index = series.getIndex();
            // Argument 1 of readNumbers reads values; 2 reads x values and 3 reads bubble sizes
            // below.
            PlotData.Series s = data.addSeries(reader != null ? reader.readName(index) : null,
                    reader != null ? reader.readNumbers(index, 1) : new double[0]);
            s.index = index;
            if (reader != null && (data.type == PlotData.SCATTER || data.type == PlotData.BUBBLE)) {
                s.xValues = reader.readNumbers(index, 2);
            }
            if (reader != null && data.type == PlotData.BUBBLE) {
                s.sizes = reader.readNumbers(index, 3);
            }
            if (i == 0 && reader != null) {
                // Categories come from the first series only.
                data.categories = reader.readCategories(index);
            }
            AreaFormat fill = series.style.fill;
            // Automatic or pattern-0 fills leave s.fill unset; applyAutoColors runs at the end
            // with the host's styles.
            if (!fill.isAuto() && fill.getPattern() != 0) {
                s.fill = new Color(fill.getForeground().getRgb() & 0xFFFFFF);
            }
            if (!series.style.line.isAuto() && !series.style.line.isAutoColor()) {
                s.line = new Color(series.style.line.getColor().getRgb() & 0xFFFFFF);
            }
            if (!series.marker.isDefault()) {
                MarkerFormat marker = series.marker;
                s.markerType = marker.markerType;
                s.markerLine = colorOf(marker.foreground);
                s.markerFill = colorOf(marker.background);
                // Scales the size by 96/1440: the default 100 gives 9600 / 1440 = 6 after
                // truncation, and never less than 2.
                s.markerSize = Math.max(2, marker.size * 96 / 1440);
            }
            for (int k = 0; k < series.getTrendlineCount(); k++) {
                Trendline line = series.getTrendline(k);
                PlotData.Trend trend = new PlotData.Trend();
                trend.type = line.regressionType;
                trend.order = line.order;
                trend.period = line.period;
                trend.forward = line.forecast;
                trend.backward = line.backcast;
                trend.color = lineColor(line.line);
                s.trends.add(trend);
            }
            ObjectArray bars = series.getErrorBars();
            for (int k = 0; k < bars.size(); k++) {
                ErrorBar bar = (ErrorBar) bars.get(k);
                PlotData.ErrorBars eb = new PlotData.ErrorBars();
                eb.direction = bar.barType;
                eb.source = bar.source;
                eb.value = bar.value;
                eb.tee = bar.teeTop;
                eb.color = lineColor(bar.line);
                s.errorBars.add(eb);
            }
            s.smoothed = series.isSmoothed();
            // In round groups every point starts at the chart's default explosion; other groups
            // use none.
            int explosion = group.isRound() ? host.getConfig().getDefaultExplosion() : 0;
            // Only as many points as there are values are read, so points beyond the data are
            // ignored.
            for (int p = 0; p < s.values.length; p++) {
                DataPoint point = series.findPoint(p);
                if (point == null) {
                    continue;
                }
                // A point counts only with its own fill that is neither automatic nor pattern 0.
                // pointFills is made on first need and leaves null slots for the other points.
                if (point.hasCustomFill() && !point.getStyle().fill.isAuto() && point.getStyle().fill.getPattern() != 0) {
                    if (s.pointFills == null) {
                        s.pointFills = new Color[s.values.length];
                    }
                    s.pointFills[p] = new Color(point.getStyle().fill.getForeground().getRgb() & 0xFFFFFF);
                }
                // A point explosion of 0 does not override the default.
                if (group.isRound() && point.getExplosion() > 0) {
                    if (s.explosions == null) {
                        s.explosions = new int[s.values.length];
                        // Prefilled with the default, so points without their own explosion keep
                        // it.
                        java.util.Arrays.fill(s.explosions, explosion);
                    }
                    s.explosions[p] = point.getExplosion();
                }
            }
            // When no point set an explosion but the default is positive, every point gets the
            // default.
            if (explosion > 0 && s.explosions == null) {
                s.explosions = new int[s.values.length];
                java.util.Arrays.fill(s.explosions, explosion);
            }
            s.labelFlags = series.format.getLabelOptions().showFlags;
            s.separator = series.format.getLabelOptions().separator;
        }
        if (data.type == PlotData.PIE_OF_PIE && !data.series.isEmpty()) {
            // Splitting reads the first series' values, hence the emptiness check.
            splitPoints(data, group.popSettings);
        }
        DropBarSet lines = group.dropBarSet;
        data.dropLines = lines.dropLines.isVisible();
        data.hiLowLines = lines.hiLowLines.isVisible();
        data.upDownBars = lines.hasDropBars;
        // Up and down bar colours are set only when their fills are not automatic.
        if (!lines.upBar.fill.isAuto()) {
            data.upFill = new Color(lines.upBar.fill.getForeground().getRgb() & 0xFFFFFF);
        }
        if (!lines.downBar.fill.isAuto()) {
            data.downFill = new Color(lines.downBar.fill.getForeground().getRgb() & 0xFFFFFF);
        }
        // Automatic colours are applied last, after every explicit colour is in place.
        data.applyAutoColors(host.getStyles());
        return data;
    }
}

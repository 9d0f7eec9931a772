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
    protected final GroupPainter groups = new GroupPainter();
    private boolean shown = true;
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
        topInset = 0;
        set(host.getArea());
    }

    /** Leaves room above the plot, for the title. */
    public void setTopInset(int inset) {
        topInset = Math.max(inset, 0);
    }

    /**
     * Ends the layout once the title and legend are placed: an automatic plot takes the area
     * below the title less the side the legend is docked on; a plot placed by hand takes its place.
     */
    public void layoutPlot(DrawTarget target) {
        if (getOptions().isManual()) {
            applyManual(getOptions());
            return;
        }
        set(host.getArea());
        top += topInset;
        height -= topInset;
        LegendRenderer legend = host.getLegendRenderer();
        if (legend.isPaintable() && legend.isDocked()) {
            int gap = host.metricX72;
            switch (legend.getPosition()) {
                case 0:
                    height = legend.top - gap - top;
                    break;
                case 2:
                    height = bottom() - (legend.bottom() + gap);
                    top = legend.bottom() + gap;
                    break;
                case 4:
                    width = right() - (legend.right() + gap);
                    left = legend.right() + gap;
                    break;
                default:
                    width = legend.left - gap - left;
                    break;
            }
        }
        width = Math.max(width, 0);
        height = Math.max(height, 0);
    }

    /** Places the plot where the options put it: in 1/4000 of the area inside the margins. */
    @Override
    public void applyManual(RenderOptions options) {
        PaintGroup extent = host.obtainPoint();
        host.fillExtent(extent);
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
        if (!shown || target == null || width <= 0 || height <= 0) {
            return;
        }
        ChartConfig config = host.getConfig();
        ObjectArray list = config.getGroups(true);
        configure(groups);
        groups.setBackground(Color.WHITE);
        for (int i = 0; i < list.size(); i++) {
            ChartFormat group = (ChartFormat) list.get(i);
            PlotData data = collect(group);
            groups.setPlotFill(group.isRound() || config.frame.fill.getPattern() == 0 ? null
                    : config.frame.fill.isAuto() ? host.getStyles().plotFill() : new Color(config.frame.fill.getForeground().getRgb() & 0xFFFFFF));
            target.setFont(config.frame.getFont() != null ? config.frame.getFont() : host.getHost().getDefaultFont(), target.getFontStyle(), target.getFontScale());
            target.setTextColor(config.frame.getColor());
            groups.paint(target, left, top, width, height, data);
        }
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
        ChartContext axes = host.getConfig().getAxisGroup(group.getGroupIndex());
        data.valueScale = axes.getYAxis().getValueScale();
        SeriesReader reader = host.getHost().getReader();
        for (int i = 0; i < group.getSeriesCount(); i++) {
            ChartSeries series = group.getSeries(i);
            int index = series.getIndex();
            PlotData.Series s = data.addSeries(reader != null ? reader.readName(index) : null,
                    reader != null ? reader.readNumbers(index, 1) : new double[0]);
            if (reader != null && (data.type == PlotData.SCATTER || data.type == PlotData.BUBBLE)) {
                s.xValues = reader.readNumbers(index, 2);
            }
            if (reader != null && data.type == PlotData.BUBBLE) {
                s.sizes = reader.readNumbers(index, 3);
            }
            if (i == 0 && reader != null) {
                data.categories = reader.readCategories(index);
            }
            AreaFormat fill = series.style.fill;
            if (!fill.isAuto() && fill.getPattern() != 0) {
                s.fill = new Color(fill.getForeground().getRgb() & 0xFFFFFF);
            }
            if (!series.style.line.isAuto() && !series.style.line.isAutoColor()) {
                s.line = new Color(series.style.line.getColor().getRgb() & 0xFFFFFF);
            }
            s.markers = series.marker.isDefault() || data.type != PlotData.LINE;
        }
        data.applyAutoColors(host.getStyles());
        return data;
    }
}

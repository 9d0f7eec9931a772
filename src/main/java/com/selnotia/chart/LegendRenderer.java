/*
 * Turns the chart's group data into legend entries, held in four parallel lists: name, key fill,
 * key line colour, and whether the key is a line. layout gathers the entries afresh, measures them
 * with the legend's font and places the box in the chart area. paint draws from these lists and
 * gathers again only after invalidate has cleared the valid flag. PlotRenderer.layoutPlot reads
 * this box's bounds, position and docking to cut the legend's side from the plot, so the legend's
 * layout has to run before it.
 */
package com.selnotia.chart;

import com.selnotia.chart.engine.PlotData;
import com.selnotia.chart.engine.Scale;
import com.selnotia.format.DrawTarget;
import com.selnotia.graphics.Rect;
import com.selnotia.util.ObjectArray;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out and paints the legend of a chart: one entry per series (or per point where the chart
 * colours its points by category), each a key in the series' colour and the series' name,
 * stacked beside the plot or in a row above or below it.
 */
public class LegendRenderer extends ShapePainter {
    /**
     * Parallel lists indexed by entry; gatherEntries clears and refills all four together, so
     * their sizes always match.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Color> fills = new ArrayList<>();
    private final List<Color> lines = new ArrayList<>();
    private final List<Boolean> lineKeys = new ArrayList<>();
    /**
     * Set by show and hide only; it is separate from the model's visibility, which isPaintable
     * checks.
     */
    private boolean shown = true;
    private boolean valid;
    /**
     * rowHeight and keySize are set by layout and reused by paint, so paint relies on an earlier
     * layout.
     */
    private int rowHeight;
    private int keySize;

    public LegendRenderer(ChartPainter host) {
        super(host);
    }

    /** The legend of the chart, null for a chart without one. */
    ShapeGroup legend() {
        ChartHost chart = host.getHost();
        // Any host other than a ChartModel has no legend, so getOptions and getPosition must only
        // run after isPaintable has returned true, because they dereference it.
        return chart instanceof ChartModel ? ((ChartModel) chart).plotArea : null;
    }

    @Override
    protected SheetModel getModel() {
        return host.getHost().getSheetModel();
    }

    @Override
    protected ModelBase getStyleModel() {
        return legend();
    }

    @Override
    protected RenderOptions getOptions() {
        return legend().options;
    }

    @Override
    public boolean isPaintable() {
        ShapeGroup legend = legend();
        // A visible legend is still not painted when the chart has no series.
        return legend != null && legend.isVisible() && host.getConfig().getSeriesCount() > 0;
    }

    /** Where the legend stands: 0 bottom, 1 corner, 2 top, 3 right, 4 left, 7 not docked. */
    public int getPosition() {
        // The position is kept in the legend's fill type field; ModelUtil.isValidFill accepts the
        // same values.
        return legend().getFillType();
    }

    public boolean isDocked() {
        // A legend that is not docked or is placed by hand keeps its own bounds, and layoutPlot
        // leaves the plot size alone for it.
        return getPosition() != 7 && !getOptions().isManual();
    }

    @Override
    void invalidate() {
        valid = false;
        super.invalidate();
    }

    /** Collects the entries: the series of every chart group, or the points of a group that colours them by category. */
    void gatherEntries() {
        names.clear();
        fills.clear();
        lines.clear();
        lineKeys.clear();
        PlotRenderer plot = host.getMainRenderer();
        ObjectArray groups = host.getConfig().getGroups(true);
        for (int g = 0; g < groups.size(); g++) {
            PlotData data = plot.collect((ChartFormat) groups.get(g));
            // By precedence, points become entries when the group varies colours and is either
            // round or has one series, or always when the legend mode is 1.
            boolean byPoint = data.varyColors && (data.isRound() || data.series.size() == 1) || legend().getMode() == 1;
            if (data.type == PlotData.SURFACE) {
                // a surface chart's legend lists its value bands
                double[] range = data.valueRange();
                // Each scale step becomes one band named low-high; for example, ticks 0 and 2.5
                // give "0-2.5". Steps beyond the band colours reuse the last colour.
                Scale scale = Scale.of(range[0], range[1], data.valueScale);
                java.text.DecimalFormat fmt = new java.text.DecimalFormat("0.##");
                for (int i = 0; i < scale.steps(); i++) {
                    names.add(fmt.format(scale.tick(i)) + "-" + fmt.format(scale.tick(i + 1)));
                    fills.add(data.bands[Math.min(i, data.bands.length - 1)]);
                    lines.add(Color.BLACK);
                    lineKeys.add(false);
                }
            } else if (byPoint && !data.series.isEmpty()) {
                // Only the first series supplies the point colours.
                PlotData.Series s = data.series.get(0);
                for (int p = 0; p < data.pointCount(); p++) {
                    // A missing or null category falls back to the 1-based point number, so the
                    // third point is named "3".
                    names.add(p < data.categories.length && data.categories[p] != null ? data.categories[p] : String.valueOf(p + 1));
                    fills.add(s.pointFill(p));
                    lines.add(Color.BLACK);
                    lineKeys.add(false);
                }
            } else {
                for (PlotData.Series s : data.series) {
                    names.add(s.name != null ? s.name : "");
                    fills.add(s.fill);
                    lines.add(s.line);
                    // Entries of line-type groups get a line key with a small square instead of a
                    // filled box.
                    lineKeys.add(data.isLineType());
                }
            }
        }
        valid = true;
    }

    /** Measures the entries and docks the legend on its side of the chart's area, centred along it. */
    public void layout(DrawTarget target) {
        if (!isPaintable()) {
            return;
        }
        // Entries are gathered again on every layout, so the measured text matches the current
        // data.
        gatherEntries();
        applyFont(target);
        Rect area = host.getArea();
        rowHeight = target.getFontHeight();
        // The key is two thirds of the font height, at least 4; a height of 15 gives 10.
        keySize = Math.max(rowHeight * 2 / 3, 4);
        int pad = host.metricX72;
        int position = getPosition();
        boolean row = position == 0 || position == 2;
        int textWidth = 0, total = 0;
        for (String name : names) {
            int w = target.getTextWidth(name);
            textWidth = Math.max(textWidth, w);
            // In a row, each entry takes two key widths, its text and two pads, summed across the
            // entries.
            total += keySize * 2 + w + pad * 2;
        }
        int w, h;
        if (row) {
            // A row spans the entries plus a pad at each end, clipped to the area width, and is
            // one text row high.
            w = Math.min(total + pad * 2, area.width);
            h = rowHeight + pad * 2;
        } else {
            // A column is as wide as the widest text plus key and pads, capped at half the area
            // width; it grows one row per entry, capped at the area height.
            w = Math.min(keySize * 2 + textWidth + pad * 4, area.width / 2);
            h = Math.min(names.size() * rowHeight + pad * 2, area.height);
        }
        // A legend placed by hand calls updateLayout and then takes only the measured size,
        // keeping its own left and top.
        if (getOptions().isManual()) {
            updateLayout();
            width = w;
            height = h;
            return;
        }
        switch (position) {
            case 0:
                // Bottom: centred across the area and flush with its bottom edge.
                setBounds(area.left + (area.width - w) / 2, area.bottom() - h, w, h);
                break;
            case 2:
                // Top: one pad below the border renderer when that paints, otherwise at the area's
                // top.
                int below = host.getBorderRenderer().isPaintable() ? host.getBorderRenderer().bottom() + pad : area.top;
                setBounds(area.left + (area.width - w) / 2, below, w, h);
                break;
            case 4:
                setBounds(area.left, area.top + (area.height - h) / 2, w, h);
                break;
            case 1:
                // Corner: flush with the area's top right.
                setBounds(area.right() - w, area.top, w, h);
                break;
            default:
                // Position 3, and any value not listed, docks on the right, centred vertically.
                setBounds(area.right() - w, area.top + (area.height - h) / 2, w, h);
                break;
        }
    }

    private void applyFont(DrawTarget target) {
        ShapeGroup legend = legend();
        // Uses the host's default font when the legend has none, and keeps the target's style and
        // scale.
        target.setFont(legend.getFont() != null ? legend.getFont() : host.getHost().getDefaultFont(), target.getFontStyle(), target.getFontScale());
        target.setTextColor(legend.getColor());
    }

    public void show() {
        shown = true;
    }

    public void hide() {
        shown = false;
    }

    /** Paints the frame and the entries. */
    public void paint(DrawTarget target) {
        // Nothing is painted after hide, or before layout has given the box a width.
        if (!shown || target == null || !isPaintable() || width <= 0) {
            return;
        }
        if (!valid) {
            gatherEntries();
        }
        ShapeGroup legend = legend();
        // An automatic fill paints plain white instead of going through drawBackground.
        if (legend.fill.isAuto()) {
            target.setFillColor(Color.WHITE);
            target.fillRect(left, top, width, height);
        } else {
            drawBackground(target, this);
        }
        drawBorder(target, this);
        applyFont(target);
        int pad = host.metricX72;
        boolean row = getPosition() == 0 || getPosition() == 2;
        int x = left + pad, y = top + pad;
        target.setTextAlignment(0);
        for (int i = 0; i < names.size(); i++) {
            // In a column, entries that would cross the bottom are dropped; a row is never
            // clipped.
            if (!row && y + rowHeight > bottom()) {
                break;
            }
            // Centres the key vertically in its row.
            int keyTop = y + (rowHeight - keySize) / 2;
            if (lineKeys.get(i)) {
                target.setStroke(2, null);
                target.setLineColor(lines.get(i));
                target.beginStroke();
                // A line key is one and a half key widths long, with a 5-unit square centred on
                // its midpoint at three quarters of a key width.
                target.drawLine(x, keyTop + keySize / 2, x + keySize * 3 / 2, keyTop + keySize / 2);
                target.setFillColor(lines.get(i));
                target.fillRect(x + keySize * 3 / 4 - 2, keyTop + keySize / 2 - 2, 5, 5);
            } else {
                target.setFillColor(fills.get(i));
                target.fillRect(x, keyTop, keySize, keySize);
                target.setStroke(1, null);
                target.setLineColor(Color.BLACK);
                target.beginStroke();
                target.drawRectangle(x, keyTop, keySize, keySize);
            }
            // The text starts two key widths in, the same width that layout measured for the key.
            int textX = x + keySize * 2;
            target.drawText(names.get(i), textX, y + target.getAscent());
            if (row) {
                // Advances by the text width plus two pads, the same step that layout summed, so
                // the row fits its measured width.
                x = textX + target.getTextWidth(names.get(i)) + pad * 2;
            } else {
                y += rowHeight;
            }
        }
    }
}

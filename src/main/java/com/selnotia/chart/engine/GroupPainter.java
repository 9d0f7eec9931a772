package com.selnotia.chart.engine;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.PathGeometry;

import java.awt.Color;
import java.text.DecimalFormat;

/**
 * Draws one chart group into the plot area: the axes with their gridlines and labels, then each
 * series the way its type draws it (columns and bars clustered or stacked, lines with markers,
 * areas, scatter points, bubbles, radar polygons, pie and doughnut slices).
 */
public class GroupPainter {
    public static final Color GRID = Color.BLACK;

    private final PathGeometry path = new PathGeometry();
    private Color background = Color.WHITE;
    private Color plotFill;
    private int depth;
    private boolean outline;

    /** The inner plot rectangle of the last paint, between the axes. */
    public int plotLeft, plotTop, plotRight, plotBottom;

    /** The colour behind the chart, which a doughnut's hole shows. */
    public void setBackground(Color background) {
        this.background = background;
    }

    /** The fill of the plot area inside the axes; null leaves it unfilled. */
    public void setPlotFill(Color plotFill) {
        this.plotFill = plotFill;
    }

    /** How far columns and bars reach back, for a chart drawn in 3-D; 0 draws them flat. */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    /** Draws the outlines of the series only, without fills. */
    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    /** Paints the group into the rectangle (x, y, w, h), in the target's units. */
    public void paint(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        if (w <= 0 || h <= 0 || d.series.isEmpty()) {
            return;
        }
        if (d.isRound()) {
            paintRound(t, x, y, w, h, d);
        } else if (d.type == PlotData.RADAR || d.type == PlotData.FILLED_RADAR) {
            paintRadar(t, x, y, w, h, d);
        } else if (d.type == PlotData.SCATTER || d.type == PlotData.BUBBLE) {
            paintScatter(t, x, y, w, h, d);
        } else {
            paintCategories(t, x, y, w, h, d);
        }
    }

    // ---- charts along a category axis: column, bar, line, area ----

    private void paintCategories(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        double[] range = d.valueRange();
        Scale scale = Scale.of(range[0], range[1], d.valueScale);
        DecimalFormat fmt = numberFormat(scale, d.percent);
        int lineH = t.getFontHeight();
        int labelW = 0;
        for (int i = 0; i <= scale.steps(); i++) {
            labelW = Math.max(labelW, t.getTextWidth(fmt.format(scale.tick(i))));
        }
        boolean horizontal = d.isHorizontal();
        int catW = 0;
        if (horizontal) {
            for (String c : d.categories) {
                catW = Math.max(catW, t.getTextWidth(c == null ? "" : c));
            }
        }
        plotLeft = x + (horizontal ? catW : labelW) + 8;
        plotTop = y + lineH / 2;
        plotRight = x + w - (horizontal ? labelW / 2 + 4 : 4);
        plotBottom = y + h - lineH - 6;
        if (plotRight - plotLeft < 4 || plotBottom - plotTop < 4) {
            return;
        }
        paintPlotArea(t);

        // value gridlines and labels
        t.setStroke(1, null);
        t.setLineColor(GRID);
        t.beginStroke();
        int ascent = t.getAscent();
        for (int i = 0; i <= scale.steps(); i++) {
            double v = scale.tick(i);
            String label = fmt.format(v);
            if (horizontal) {
                int px = scale.toDevice(v, plotLeft, plotRight);
                t.drawLine(px, plotTop, px, plotBottom);
                t.setTextAlignment(1);
                t.drawText(label, px, plotBottom + 4 + ascent);
            } else {
                int py = scale.toDevice(v, plotBottom, plotTop);
                t.drawLine(plotLeft, py, plotRight, py);
                t.setTextAlignment(2);
                t.drawText(label, plotLeft - 6, py + ascent / 2);
            }
        }

        int points = d.pointCount();
        boolean between = d.type != PlotData.AREA && d.type != PlotData.STACKED_AREA;
        // category labels, skipping some where they would overlap
        int length = horizontal ? plotBottom - plotTop : plotRight - plotLeft;
        int every = 1;
        if (!horizontal && points > 0) {
            int widest = 1;
            for (String c : d.categories) {
                widest = Math.max(widest, t.getTextWidth(c == null ? "" : c) + 4);
            }
            every = Math.max(1, (int) Math.ceil(widest / (length / (double) points)));
        }
        for (int p = 0; p < points; p += every) {
            String c = p < d.categories.length && d.categories[p] != null ? d.categories[p] : String.valueOf(p + 1);
            int centre = categoryPos(p, points, between, horizontal);
            if (horizontal) {
                t.setTextAlignment(2);
                t.drawText(c, plotLeft - 6, centre + ascent / 2);
            } else {
                t.setTextAlignment(1);
                t.drawText(c, centre, plotBottom + 4 + ascent);
            }
        }
        t.setTextAlignment(0);

        switch (d.type) {
            case PlotData.LINE:
                paintLines(t, d, scale, points);
                break;
            case PlotData.AREA:
            case PlotData.STACKED_AREA:
                paintAreas(t, d, scale, points);
                break;
            default:
                paintBars(t, d, scale, points, horizontal);
                break;
        }
        paintAxes(t, scale, horizontal);
    }

    private void paintPlotArea(DrawTarget t) {
        if (plotFill != null && !outline) {
            t.setFillColor(plotFill);
            t.fillRect(plotLeft, plotTop, plotRight - plotLeft, plotBottom - plotTop);
        }
    }

    private void paintAxes(DrawTarget t, Scale scale, boolean horizontal) {
        t.setStroke(1, null);
        t.setLineColor(Color.BLACK);
        t.beginStroke();
        if (horizontal) {
            int zero = scale.toDevice(scale.clamp(0), plotLeft, plotRight);
            t.drawLine(zero, plotTop, zero, plotBottom);
            t.drawLine(plotLeft, plotBottom, plotRight, plotBottom);
        } else {
            int zero = scale.toDevice(scale.clamp(0), plotBottom, plotTop);
            t.drawLine(plotLeft, zero, plotRight, zero);
            t.drawLine(plotLeft, plotTop, plotLeft, plotBottom);
        }
    }

    /** The position of category <code>p</code>: the middle of its slot, or its tick where points sit on the ticks. */
    private int categoryPos(int p, int points, boolean between, boolean horizontal) {
        int from = horizontal ? plotBottom : plotLeft;
        int to = horizontal ? plotTop : plotRight;
        if (between || points < 2) {
            return (int) Math.round(from + (p + 0.5) * (to - from) / (double) Math.max(points, 1));
        }
        return (int) Math.round(from + p * (to - from) / (double) (points - 1));
    }

    private void paintBars(DrawTarget t, PlotData d, Scale scale, int points, boolean horizontal) {
        int count = d.series.size();
        boolean stacked = d.isStacked();
        int clusters = stacked ? 1 : count;
        double overlap = stacked ? 1 : d.overlap / 100.0;
        int from = horizontal ? plotBottom : plotLeft;
        int to = horizontal ? plotTop : plotRight;
        double slot = (to - from) / (double) Math.max(points, 1);
        // a cluster is the bars (each overlapping the next by overlap) and one gap in units of the bar width
        double bar = slot / (clusters - (clusters - 1) * overlap + d.gap / 100.0);
        for (int s = 0; s < count; s++) {
            PlotData.Series series = d.series.get(s);
            int k = stacked ? 0 : s;
            for (int p = 0; p < points; p++) {
                if (p >= series.values.length || Double.isNaN(series.values[p])) {
                    continue;
                }
                double start = from + p * slot + bar * d.gap / 200.0 + k * bar * (1 - overlap);
                double base = stacked ? d.stackBase(s, p) : 0;
                double top = stacked ? d.stackTop(s, p) : d.plotted(s, p);
                int a = horizontal ? scale.toDevice(scale.clamp(base), plotLeft, plotRight) : scale.toDevice(scale.clamp(base), plotBottom, plotTop);
                int b = horizontal ? scale.toDevice(scale.clamp(top), plotLeft, plotRight) : scale.toDevice(scale.clamp(top), plotBottom, plotTop);
                int s0 = (int) Math.round(start);
                int s1 = (int) Math.round(start + bar);
                if (horizontal) {
                    // slots run upwards from the bottom, so the bar's band lies above its start
                    box(t, Math.min(a, b), Math.min(s0, s1), Math.abs(b - a), Math.abs(s1 - s0), series.pointFill(p), series.line);
                } else {
                    box(t, s0, Math.min(a, b), s1 - s0, Math.abs(b - a), series.pointFill(p), series.line);
                }
            }
        }
    }

    private void box(DrawTarget t, int x, int y, int w, int h, Color fill, Color line) {
        if (depth > 0 && w > 0 && h > 0) {
            // the top and the right side of the block, reaching back up and to the right
            int d = Math.min(depth, Math.max(w, 1));
            face(t, x, y, x + d, y - d, x + w + d, y - d, x + w, y, fill.brighter(), line);
            face(t, x + w, y, x + w + d, y - d, x + w + d, y + h - d, x + w, y + h, fill.darker(), line);
        }
        if (!outline) {
            t.setFillColor(fill);
            t.fillRect(x, y, Math.max(w, 1), Math.max(h, 1));
        }
        if (line != null && (outline || w > 2 && h > 2)) {
            t.setStroke(1, null);
            t.setLineColor(outline ? fill : line);
            t.beginStroke();
            t.drawRectangle(x, y, w, h);
        }
    }

    private void face(DrawTarget t, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Color fill, Color line) {
        path.rule = 0;
        path.addPoint(x1, y1);
        path.addPoint(x2, y2);
        path.addPoint(x3, y3);
        path.addPoint(x4, y4);
        if (!outline) {
            t.setFillColor(fill);
            t.beginFill();
            t.fillPath(path);
        }
        t.setStroke(1, null);
        t.setLineColor(line != null ? line : fill);
        t.beginStroke();
        t.drawPath(path);
    }

    private void paintLines(DrawTarget t, PlotData d, Scale scale, int points) {
        for (int s = 0; s < d.series.size(); s++) {
            PlotData.Series series = d.series.get(s);
            t.setStroke(2, null);
            t.setLineColor(series.line);
            t.beginStroke();
            int lastX = 0, lastY = 0;
            boolean have = false;
            for (int p = 0; p < points; p++) {
                boolean blank = p >= series.values.length || Double.isNaN(series.values[p]);
                if (blank && !d.isStacked()) {
                    have = false;
                    continue;
                }
                double v = d.isStacked() ? d.stackTop(s, p) : d.plotted(s, p);
                int px = categoryPos(p, points, true, false);
                int py = scale.toDevice(scale.clamp(v), plotBottom, plotTop);
                if (have) {
                    t.drawLine(lastX, lastY, px, py);
                }
                lastX = px;
                lastY = py;
                have = true;
            }
            if (series.markers) {
                for (int p = 0; p < points; p++) {
                    if (p < series.values.length && !Double.isNaN(series.values[p])) {
                        double v = d.isStacked() ? d.stackTop(s, p) : d.plotted(s, p);
                        marker(t, s, categoryPos(p, points, true, false), scale.toDevice(scale.clamp(v), plotBottom, plotTop), series.line);
                    }
                }
            }
        }
    }

    /** A marker of the shape series <code>s</code> takes automatically: square, diamond, triangle, circle in turn. */
    private void marker(DrawTarget t, int s, int cx, int cy, Color color) {
        int r = 3;
        t.setFillColor(color);
        t.beginFill();
        switch (s % 4) {
            case 0:
                t.fillRect(cx - r, cy - r, 2 * r + 1, 2 * r + 1);
                break;
            case 3:
                t.drawArc(cx - r, cy - r, 2 * r + 1, 2 * r + 1, 0, 360);
                break;
            default:
                path.rule = 0;
                if (s % 4 == 1) {
                    path.addPoint(cx, cy - r - 1);
                    path.addPoint(cx + r + 1, cy);
                    path.addPoint(cx, cy + r + 1);
                    path.addPoint(cx - r - 1, cy);
                } else {
                    path.addPoint(cx, cy - r - 1);
                    path.addPoint(cx + r + 1, cy + r);
                    path.addPoint(cx - r - 1, cy + r);
                }
                t.fillPath(path);
                break;
        }
        t.beginStroke();
    }

    private void paintAreas(DrawTarget t, PlotData d, Scale scale, int points) {
        // in series order, each area in front of the ones before it
        for (int s = 0; s < d.series.size(); s++) {
            PlotData.Series series = d.series.get(s);
            path.rule = 0;
            for (int p = 0; p < points; p++) {
                double v = d.isStacked() ? d.stackTop(s, p) : d.plotted(s, p);
                path.addPoint(categoryPos(p, points, false, false), scale.toDevice(scale.clamp(v), plotBottom, plotTop));
            }
            for (int p = points - 1; p >= 0; p--) {
                double base = d.isStacked() ? d.stackBase(s, p) : 0;
                path.addPoint(categoryPos(p, points, false, false), scale.toDevice(scale.clamp(base), plotBottom, plotTop));
            }
            if (!outline) {
                t.setFillColor(series.fill);
                t.beginFill();
                t.fillPath(path);
            }
            t.setLineColor(outline ? series.fill : series.line);
            t.setStroke(1, null);
            t.beginStroke();
            t.drawPath(path);
        }
    }

    // ---- scatter and bubble ----

    private void paintScatter(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        double[] yr = d.valueRange();
        double[] xr = d.xRange();
        Scale ys = Scale.of(yr[0], yr[1], d.valueScale);
        Scale xs = Scale.of(xr[0], xr[1], null);
        DecimalFormat yf = numberFormat(ys, false);
        DecimalFormat xf = numberFormat(xs, false);
        int lineH = t.getFontHeight();
        int ascent = t.getAscent();
        int labelW = 0;
        for (int i = 0; i <= ys.steps(); i++) {
            labelW = Math.max(labelW, t.getTextWidth(yf.format(ys.tick(i))));
        }
        plotLeft = x + labelW + 8;
        plotTop = y + lineH / 2;
        plotRight = x + w - t.getTextWidth(xf.format(xs.max)) / 2 - 4;
        plotBottom = y + h - lineH - 6;
        if (plotRight - plotLeft < 4 || plotBottom - plotTop < 4) {
            return;
        }
        paintPlotArea(t);
        t.setStroke(1, null);
        t.setLineColor(GRID);
        t.beginStroke();
        for (int i = 0; i <= ys.steps(); i++) {
            int py = ys.toDevice(ys.tick(i), plotBottom, plotTop);
            t.drawLine(plotLeft, py, plotRight, py);
            t.setTextAlignment(2);
            t.drawText(yf.format(ys.tick(i)), plotLeft - 6, py + ascent / 2);
        }
        for (int i = 0; i <= xs.steps(); i++) {
            int px = xs.toDevice(xs.tick(i), plotLeft, plotRight);
            t.setTextAlignment(1);
            t.drawText(xf.format(xs.tick(i)), px, plotBottom + 4 + ascent);
        }
        t.setTextAlignment(0);
        double maxSize = 0;
        for (PlotData.Series s : d.series) {
            if (s.sizes != null) {
                for (double v : s.sizes) {
                    if (!Double.isNaN(v)) {
                        maxSize = Math.max(maxSize, Math.abs(v));
                    }
                }
            }
        }
        int maxRadius = Math.min(plotRight - plotLeft, plotBottom - plotTop) / 8;
        for (int s = 0; s < d.series.size(); s++) {
            PlotData.Series series = d.series.get(s);
            for (int p = 0; p < series.values.length; p++) {
                if (Double.isNaN(series.values[p])) {
                    continue;
                }
                int px = xs.toDevice(xs.clamp(PlotData.xValue(series, p)), plotLeft, plotRight);
                int py = ys.toDevice(ys.clamp(series.values[p]), plotBottom, plotTop);
                if (d.type == PlotData.BUBBLE && series.sizes != null && p < series.sizes.length && maxSize > 0) {
                    int r = (int) Math.round(maxRadius * Math.sqrt(Math.abs(series.sizes[p]) / maxSize));
                    t.setFillColor(series.pointFill(p));
                    t.beginFill();
                    t.drawArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
                    t.setLineColor(Color.BLACK);
                    t.beginStroke();
                    t.drawArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
                } else {
                    marker(t, s, px, py, series.line);
                }
            }
        }
        t.setLineColor(Color.BLACK);
        t.beginStroke();
        t.drawLine(plotLeft, plotBottom, plotRight, plotBottom);
        t.drawLine(plotLeft, plotTop, plotLeft, plotBottom);
    }

    // ---- radar ----

    private void paintRadar(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        double[] range = d.valueRange();
        Scale scale = Scale.of(Math.min(0, range[0]), range[1], d.valueScale);
        int lineH = t.getFontHeight();
        int radius = Math.min(w, h) / 2 - lineH - 4;
        if (radius < 4) {
            return;
        }
        int cx = x + w / 2, cy = y + h / 2;
        int points = Math.max(d.pointCount(), 3);
        t.setStroke(1, null);
        t.setLineColor(GRID);
        t.beginStroke();
        for (int i = 1; i <= scale.steps(); i++) {
            int r = scale.toDevice(scale.tick(i), 0, radius);
            path.rule = 0;
            for (int p = 0; p < points; p++) {
                path.addPoint(cx + (int) Math.round(r * Math.sin(2 * Math.PI * p / points)), cy - (int) Math.round(r * Math.cos(2 * Math.PI * p / points)));
            }
            t.drawPath(path);
        }
        t.setTextAlignment(1);
        for (int p = 0; p < points; p++) {
            double a = 2 * Math.PI * p / points;
            t.drawLine(cx, cy, cx + (int) Math.round(radius * Math.sin(a)), cy - (int) Math.round(radius * Math.cos(a)));
            String c = p < d.categories.length && d.categories[p] != null ? d.categories[p] : String.valueOf(p + 1);
            t.drawText(c, cx + (int) Math.round((radius + lineH / 2) * Math.sin(a)), cy - (int) Math.round((radius + lineH / 2) * Math.cos(a)) + t.getAscent() / 2);
        }
        t.setTextAlignment(0);
        plotLeft = cx - radius;
        plotTop = cy - radius;
        plotRight = cx + radius;
        plotBottom = cy + radius;
        for (int s = d.series.size() - 1; s >= 0; s--) {
            PlotData.Series series = d.series.get(s);
            path.rule = 0;
            for (int p = 0; p < points; p++) {
                int r = scale.toDevice(scale.clamp(d.plotted(s, p)), 0, radius);
                path.addPoint(cx + (int) Math.round(r * Math.sin(2 * Math.PI * p / points)), cy - (int) Math.round(r * Math.cos(2 * Math.PI * p / points)));
            }
            if (d.type == PlotData.FILLED_RADAR) {
                t.setFillColor(series.fill);
                t.beginFill();
                t.fillPath(path);
            }
            t.setStroke(2, null);
            t.setLineColor(d.type == PlotData.FILLED_RADAR ? Color.BLACK : series.line);
            t.beginStroke();
            t.drawPath(path);
        }
    }

    // ---- pie and doughnut ----

    private void paintRound(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        int size = Math.min(w, h) - 8;
        if (size < 4) {
            return;
        }
        int left = x + (w - size) / 2;
        int top = y + (h - size) / 2;
        plotLeft = left;
        plotTop = top;
        plotRight = left + size;
        plotBottom = top + size;
        int rings = d.type == PlotData.DOUGHNUT ? d.series.size() : 1;
        int hole = d.type == PlotData.DOUGHNUT ? size * d.holeSize / 100 : 0;
        // outer rings first; each inner ring is drawn over the middle of the one outside it
        for (int ring = rings - 1; ring >= 0; ring--) {
            int diameter = hole + (size - hole) * (ring + 1) / rings;
            int rx = left + (size - diameter) / 2;
            int ry = top + (size - diameter) / 2;
            PlotData.Series series = d.series.get(ring);
            double total = 0;
            for (double v : series.values) {
                if (!Double.isNaN(v)) {
                    total += Math.abs(v);
                }
            }
            if (total <= 0) {
                continue;
            }
            double angle = 90 - d.firstAngle;
            for (int p = 0; p < series.values.length; p++) {
                double v = series.values[p];
                if (Double.isNaN(v) || v == 0) {
                    continue;
                }
                double sweep = Math.abs(v) / total * 360;
                int start = (int) Math.round(angle);
                int end = (int) Math.round(angle - sweep);
                if (!outline) {
                    t.setFillColor(series.pointFill(p));
                    t.beginFill();
                    t.drawArc(rx, ry, diameter, diameter, start, end - start);
                }
                t.setStroke(1, null);
                t.setLineColor(outline ? series.pointFill(p) : Color.BLACK);
                t.beginStroke();
                t.drawArc(rx, ry, diameter, diameter, start, end - start);
                double a1 = Math.toRadians(angle);
                int r = diameter / 2;
                t.drawLine(rx + r, ry + r, rx + r + (int) Math.round(r * Math.cos(a1)), ry + r - (int) Math.round(r * Math.sin(a1)));
                angle -= sweep;
            }
        }
        if (hole > 0) {
            int hx = left + (size - hole) / 2;
            int hy = top + (size - hole) / 2;
            t.setFillColor(background);
            t.beginFill();
            t.drawArc(hx, hy, hole, hole, 0, 360);
            t.setLineColor(Color.BLACK);
            t.beginStroke();
            t.drawArc(hx, hy, hole, hole, 0, 360);
        }
    }

    /** The format of the axis labels: as many decimals as the major unit needs, with a percent sign on a 100% chart. */
    static DecimalFormat numberFormat(Scale scale, boolean percent) {
        int decimals = scale.major >= 1 ? 0 : (int) Math.ceil(-Math.log10(scale.major) - 1e-9);
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        if (percent) {
            pattern.append("'%'");
        }
        return new DecimalFormat(pattern.toString());
    }
}

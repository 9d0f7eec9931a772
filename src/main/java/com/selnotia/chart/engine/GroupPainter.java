/*
 * Draws one chart group from a PlotData into a rectangle of a DrawTarget. paint picks a routine by
 * the group's type. Each routine first works out the inner plot rectangle, then draws the
 * gridlines, axis labels, series, extras, trendlines, error bars and data labels. The plot
 * rectangle fields and the one reusable path are shared by all routines. The rectangle also
 * outlives the call, which is what lets an overlay group reuse the rectangle of the group painted
 * before it on the same painter. Depth, outline and overlay must be set before paint and hold for
 * every shape it draws.
 */
package com.selnotia.chart.engine;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.PathGeometry;
import com.selnotia.format.ShapeStyle;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.function.DoubleUnaryOperator;

/**
 * Draws one chart group into the plot area: the axes with their gridlines and labels, then each
 * series the way its type draws it (columns and bars clustered or stacked, lines with markers,
 * areas, scatter points, bubbles, radar polygons, pie and doughnut slices).
 */
public class GroupPainter {
    /**
     * A single path object holds every polygon built here: 3-D faces, markers, areas, radar rings
     * and polygons. Each user sets rule to 0 and adds its points right before filling or stroking.
     */
    private final PathGeometry path = new PathGeometry();
    /**
     * Shows through a doughnut's hole. It starts white until setBackground is called.
     */
    private Color background = Color.WHITE;
    private Color plotFill;
    /**
     * 0 draws blocks flat. box also caps it at the block's width.
     */
    private int depth;
    /**
     * When true, bars, areas, pie slices and markerless shapes skip their fill and are stroked in
     * their fill colour instead.
     */
    private boolean outline;
    /**
     * While set, the category-axis and scatter routines keep the plot rectangle from the last
     * paint and draw no gridlines, axis labels, fill or axes.
     */
    private boolean overlay;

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

    /**
     * Draws the group over the one painted before it, in the same plot area and without axes,
     * gridlines or fill of its own: the second and later groups of a combination chart.
     */
    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
    }

    /** Draws the outlines of the series only, without fills. */
    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    /** Paints the group into the rectangle (x, y, w, h), in the target's units. */
    public void paint(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        // Nothing is drawn when the area has no size or there is no series, and the plot rectangle
        // keeps its old value.
        if (w <= 0 || h <= 0 || d.series.isEmpty()) {
            return;
        }
        // This test comes first, so a pie of pie without a secondPlot array goes on to the tests
        // below.
        if (d.type == PlotData.PIE_OF_PIE && d.secondPlot != null) {
            paintPieOfPie(t, x, y, w, h, d);
        } else if (d.isRound()) {
            paintRound(t, x, y, w, h, d);
        } else if (d.type == PlotData.SURFACE) {
            paintSurface(t, x, y, w, h, d);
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
        // The scale spans the data's range, adjusted by the user's value scale. Its ticks drive
        // both the gridlines and the value labels.
        double[] range = d.valueRange();
        Scale scale = Scale.of(range[0], range[1], d.valueScale);
        DecimalFormat fmt = numberFormat(scale, d.percent);
        int lineH = t.getFontHeight();
        boolean horizontal = d.isHorizontal();
        int labelW = 0;
        // The widest value label sets the left margin of a column chart. For a bar chart, half of
        // it is kept at the right, so the last centred label fits.
        if (d.valueAxis) {
            for (int i = 0; i <= scale.steps(); i++) {
                labelW = Math.max(labelW, t.getTextWidth(fmt.format(scale.tick(i))));
            }
        }
        int catW = 0;
        // Only a bar chart needs the widest category name, because there the names stand left of
        // the plot.
        if (horizontal && d.categoryAxis) {
            for (String c : d.categories) {
                catW = Math.max(catW, t.getTextWidth(c == null ? "" : c));
            }
        }
        // the title beside the plot stands on its side, the one below it lies across
        String sideTitle = horizontal ? d.categoryTitle : d.valueTitle;
        String lowTitle = horizontal ? d.valueTitle : d.categoryTitle;
        // Each axis title takes one text line plus 4 units of space.
        int side = sideTitle != null ? lineH + 4 : 0;
        int low = lowTitle != null ? lineH + 4 : 0;
        // An overlay keeps the rectangle of the group before it, so both groups plot against the
        // same area.
        if (!overlay) {
            // For example, a column chart at x 0 with no side title and a widest value label of 30
            // gets plotLeft 0 + 0 + 30 + 8 = 38.
            plotLeft = x + side + (horizontal ? catW : labelW) + 8;
            plotTop = y + lineH / 2;
            plotRight = x + w - (horizontal ? labelW / 2 + 4 : 4);
            // The bottom margin holds the low title, a line for the labels of the axis that runs
            // along the bottom, and 6 more units.
            plotBottom = y + h - low - ((horizontal ? d.valueAxis : d.categoryAxis) ? lineH : 0) - 6;
        }
        // This also runs for an overlay, whose inherited rectangle may be too small as well.
        if (plotRight - plotLeft < 4 || plotBottom - plotTop < 4) {
            return;
        }
        if (!overlay) {
            // The plot fill goes down first, so gridlines, series and axes are drawn over it.
            paintPlotArea(t);
            paintTitles(t, x, plotTop, plotBottom, sideTitle, lowTitle, y + h - low + 2);
        }

        // value gridlines and labels
        t.setStroke(1, null);
        // Gridlines and value labels share one stroke setup. The loop below stops at once for an
        // overlay, which draws none of its own.
        t.setLineColor(d.gridLine);
        t.beginStroke();
        int ascent = t.getAscent();
        for (int i = 0; !overlay && i <= scale.steps(); i++) {
            double v = scale.tick(i);
            String label = fmt.format(v);
            if (horizontal) {
                // In a bar chart the value axis runs along the bottom, and each label is centred
                // below its gridline.
                int px = scale.toDevice(v, plotLeft, plotRight);
                if (d.valueGrid) {
                    t.drawLine(px, plotTop, px, plotBottom);
                }
                if (d.valueAxis) {
                    t.setTextAlignment(1);
                    t.drawText(label, px, plotBottom + 4 + ascent);
                }
            } else {
                // plotBottom is given as the start and plotTop as the end, so larger values sit
                // higher. The label ends 6 units left of the plot and is moved down half an ascent
                // so it centres on its line.
                int py = scale.toDevice(v, plotBottom, plotTop);
                if (d.valueGrid) {
                    t.drawLine(plotLeft, py, plotRight, py);
                }
                if (d.valueAxis) {
                    t.setTextAlignment(2);
                    t.drawText(label, plotLeft - 6, py + ascent / 2);
                }
            }
        }

        int points = d.pointCount();
        // Columns, bars and lines centre each point in its category slot. Areas put the points on
        // the slot edges, so the area reaches both sides of the plot.
        boolean between = d.type != PlotData.AREA && d.type != PlotData.STACKED_AREA;
        if (d.categoryGrid && points > 0 && !overlay) {
            // points + 1 lines bound the slots. In a bar chart they are counted up from
            // plotBottom.
            for (int p = 0; p <= points; p++) {
                if (horizontal) {
                    int py = (int) Math.round(plotBottom - p * (plotBottom - plotTop) / (double) points);
                    t.drawLine(plotLeft, py, plotRight, py);
                } else {
                    int px = (int) Math.round(plotLeft + p * (plotRight - plotLeft) / (double) points);
                    t.drawLine(px, plotTop, px, plotBottom);
                }
            }
        }
        // category labels, skipping some where they would overlap
        int length = horizontal ? plotBottom - plotTop : plotRight - plotLeft;
        int every = 1;
        // Labels are thinned only along a horizontal category axis. The widest name plus 4 units
        // is compared with the slot width.
        if (!horizontal && points > 0) {
            int widest = 1;
            for (String c : d.categories) {
                widest = Math.max(widest, t.getTextWidth(c == null ? "" : c) + 4);
            }
            // For example, a widest label of 60 on a 400-unit axis with 20 points gives slots of
            // 20 units, so every third label is drawn.
            every = Math.max(1, (int) Math.ceil(widest / (length / (double) points)));
        }
        for (int p = 0; d.categoryAxis && !overlay && p < points; p += every) {
            String c = category(d, p);
            // Labels use the same positions as the points, middles of slots or slot edges, so each
            // label lines up with its data.
            int centre = categoryPos(p, points, between, horizontal);
            if (horizontal) {
                t.setTextAlignment(2);
                t.drawText(c, plotLeft - 6, centre + ascent / 2);
            } else {
                t.setTextAlignment(1);
                t.drawText(c, centre, plotBottom + 4 + ascent);
            }
        }
        // Alignment goes back to 0 here because later text is placed by its starting x.
        t.setTextAlignment(0);

        // A line chart draws its drop lines, high-low lines and up-down bars before the lines, so
        // the lines and markers stay on top.
        switch (d.type) {
            case PlotData.LINE:
                paintLineExtras(t, d, scale, points);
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
        if (!horizontal) {
            // Trendlines and error bars are drawn only along a horizontal category axis. There
            // points are numbered from 1, so categoryX maps number n to the same place as
            // categoryPos(n − 1).
            DoubleUnaryOperator toX = n -> categoryX(n, points, between);
            paintTrends(t, d, scale, toX, 1, points, null);
            paintErrorBars(t, d, scale, toX, null);
        }
        // The axis lines come after the series so bars cannot hide them. Data labels come last of
        // all.
        if (!overlay) {
            paintAxes(t, d, scale, horizontal);
        }
        paintLabels(t, d, scale, points, between, horizontal);
    }

    private static String category(PlotData d, int p) {
        // A missing or null name falls back to the point's number counted from 1, so point 0 shows
        // as "1".
        return p < d.categories.length && d.categories[p] != null ? d.categories[p] : String.valueOf(p + 1);
    }

    /** The axis titles: the one beside the plot turned to read upwards, the one below it centred under the plot. */
    private void paintTitles(DrawTarget t, int x, int top, int bottom, String sideTitle, String lowTitle, int lowTop) {
        if (lowTitle != null) {
            // Centred under the plot. lowTop is the top of the title's line, and the ascent turns
            // it into a baseline.
            t.setTextAlignment(1);
            t.drawText(lowTitle, (plotLeft + plotRight) / 2, lowTop + t.getAscent());
        }
        if (sideTitle != null) {
            // The turn by −π/2 about (cx, cy) makes the text run from bottom to top, one ascent in
            // from the left edge. save and restore then put the paint back for everything drawn
            // later.
            int cx = x + t.getAscent();
            int cy = (top + bottom) / 2;
            t.save();
            com.selnotia.format.Paint turn = t.getPaint();
            turn.rotate(-Math.PI / 2, cx, cy);
            t.setPaint(turn);
            t.setTextAlignment(1);
            t.drawText(sideTitle, cx, cy);
            t.restore();
        }
        t.setTextAlignment(0);
    }

    /**
     * The data labels of the series that show them: the parts the series asks for (series name,
     * category, value), above columns and points, beyond the ends of bars.
     */
    private void paintLabels(DrawTarget t, PlotData d, Scale scale, int points, boolean between, boolean horizontal) {
        DecimalFormat fmt = valueFormat();
        int ascent = t.getAscent();
        int count = d.series.size();
        boolean stacked = d.isStacked();
        for (int s = 0; s < count; s++) {
            PlotData.Series series = d.series.get(s);
            // A series with no label parts gets no labels, and blank points never get one.
            if (series.labelFlags == 0) {
                continue;
            }
            for (int p = 0; p < points; p++) {
                if (p >= series.values.length || Double.isNaN(series.values[p])) {
                    continue;
                }
                // The share is NaN here, so the percent part is left out of labels on these
                // charts.
                String text = labelText(d, series, p, fmt, Double.NaN);
                // A stacked label follows the top of its own segment of the stack, not the series'
                // bare value.
                double v = stacked ? d.stackTop(s, p) : d.plotted(s, p);
                int centre = categoryPos(p, points, between, horizontal);
                // Columns and bars label the middle of their own bar within the cluster. Lines and
                // areas label the category position.
                if (d.type == PlotData.COLUMN || d.type == PlotData.BAR) {
                    centre = barCentre(d, s, p, points, horizontal);
                }
                if (horizontal) {
                    int px = scale.toDevice(scale.clamp(v), plotLeft, plotRight);
                    // A positive bar's label starts 3 units beyond its end, and a negative one
                    // ends 3 units before it, so the label is always outside the bar.
                    t.setTextAlignment(v >= 0 ? 0 : 2);
                    t.drawText(text, v >= 0 ? px + 3 : px - 3, centre + ascent / 2);
                } else {
                    int py = scale.toDevice(scale.clamp(v), plotBottom, plotTop);
                    t.setTextAlignment(1);
                    // Above the point for values of 0 or more. Below it for negative values, a
                    // full ascent plus 3 lower so the text clears the point.
                    t.drawText(text, centre, v >= 0 ? py - 3 : py + ascent + 3);
                }
            }
        }
        t.setTextAlignment(0);
    }

    /** The middle of the bar of series <code>s</code> at point <code>p</code> across its category. */
    private int barCentre(PlotData d, int s, int p, int points, boolean horizontal) {
        // This repeats the cluster arithmetic of paintBars, so the two must change together, or
        // labels drift off their bars.
        boolean stacked = d.isStacked();
        int clusters = stacked ? 1 : d.series.size();
        double overlap = stacked ? 1 : d.overlap / 100.0;
        int from = horizontal ? plotBottom : plotLeft;
        int to = horizontal ? plotTop : plotRight;
        double slot = (to - from) / (double) Math.max(points, 1);
        double bar = slot / (clusters - (clusters - 1) * overlap + d.gap / 100.0);
        double start = from + p * slot + bar * d.gap / 200.0 + (stacked ? 0 : s) * bar * (1 - overlap);
        return (int) Math.round(start + bar / 2);
    }

    /** The text of a data label: its parts joined by the series' separator. */
    static String labelText(PlotData d, PlotData.Series series, int p, DecimalFormat fmt, double share) {
        StringBuilder text = new StringBuilder();
        // Parts are joined in a fixed order: series name, category, value, percent, bubble size.
        // Each separator goes only between parts, so flags for name and value with name "Q1" and
        // value 12.5 give "Q1, 12.5".
        String sep = series.separator != null ? series.separator : ", ";
        if ((series.labelFlags & PlotData.LABEL_SERIES) != 0 && series.name != null) {
            text.append(series.name);
        }
        if ((series.labelFlags & PlotData.LABEL_CATEGORY) != 0) {
            text.append(text.length() > 0 ? sep : "").append(category(d, p));
        }
        if ((series.labelFlags & PlotData.LABEL_VALUE) != 0) {
            text.append(text.length() > 0 ? sep : "").append(fmt.format(series.values[p]));
        }
        // The share is rounded to whole percent: 0.125 becomes "13%".
        if ((series.labelFlags & PlotData.LABEL_PERCENT) != 0 && !Double.isNaN(share)) {
            text.append(text.length() > 0 ? sep : "").append(Math.round(share * 100)).append('%');
        }
        // The size part needs a sizes array that reaches point p. Otherwise it is left out without
        // error.
        if ((series.labelFlags & PlotData.LABEL_SIZE) != 0 && series.sizes != null && p < series.sizes.length) {
            text.append(text.length() > 0 ? sep : "").append(fmt.format(series.sizes[p]));
        }
        return text.toString();
    }

    /** The format of values in data labels: whole numbers as they are, others with up to two decimals. */
    private static DecimalFormat valueFormat() {
        // "0.##" prints 5 as "5" and 3.456 as "3.46".
        return new DecimalFormat("0.##");
    }

    private void paintPlotArea(DrawTarget t) {
        // Outline mode leaves the plot area unfilled.
        if (plotFill != null && !outline) {
            t.setFillColor(plotFill);
            t.fillRect(plotLeft, plotTop, plotRight - plotLeft, plotBottom - plotTop);
        }
    }

    /** The axis lines: the category axis where the value axis has its zero, the value axis along the side or bottom. */
    private void paintAxes(DrawTarget t, PlotData d, Scale scale, boolean horizontal) {
        t.setStroke(1, null);
        t.beginStroke();
        if (horizontal) {
            // The category axis stands at value 0 passed through the scale's clamp, so it moves
            // with the zero line of the data.
            int zero = scale.toDevice(scale.clamp(0), plotLeft, plotRight);
            t.setLineColor(d.categoryLine);
            t.drawLine(zero, plotTop, zero, plotBottom);
            t.setLineColor(d.valueLine);
            // The value axis always lies along the plot's bottom edge in a bar chart and along its
            // left edge in a column chart.
            t.drawLine(plotLeft, plotBottom, plotRight, plotBottom);
        } else {
            int zero = scale.toDevice(scale.clamp(0), plotBottom, plotTop);
            t.setLineColor(d.categoryLine);
            t.drawLine(plotLeft, zero, plotRight, zero);
            t.setLineColor(d.valueLine);
            t.drawLine(plotLeft, plotTop, plotLeft, plotBottom);
        }
    }

    /** The position of category <code>p</code>: the middle of its slot, or its tick where points sit on the ticks. */
    private int categoryPos(int p, int points, boolean between, boolean horizontal) {
        int from = horizontal ? plotBottom : plotLeft;
        int to = horizontal ? plotTop : plotRight;
        // On a 300-unit axis with 3 points, slot middles fall at 50, 150 and 250, and slot edges
        // at 0, 150 and 300. A single point always takes the middle, which avoids dividing by
        // points − 1 = 0.
        if (between || points < 2) {
            return (int) Math.round(from + (p + 0.5) * (to - from) / (double) Math.max(points, 1));
        }
        return (int) Math.round(from + p * (to - from) / (double) (points - 1));
    }

    private void paintBars(DrawTarget t, PlotData d, Scale scale, int points, boolean horizontal) {
        int count = d.series.size();
        boolean stacked = d.isStacked();
        // A stacked chart puts all series in one bar per category with overlap 1, so each bar is a
        // full cluster.
        int clusters = stacked ? 1 : count;
        double overlap = stacked ? 1 : d.overlap / 100.0;
        int from = horizontal ? plotBottom : plotLeft;
        int to = horizontal ? plotTop : plotRight;
        double slot = (to - from) / (double) Math.max(points, 1);
        // a cluster is the bars (each overlapping the next by overlap) and one gap in units of the bar width
        double bar = slot / (clusters - (clusters - 1) * overlap + d.gap / 100.0);
        // For example, with slot 90, three series, overlap 0 and gap 150, a bar is 90 / (3 + 1.5)
        // = 20 wide.
        for (int s = 0; s < count; s++) {
            PlotData.Series series = d.series.get(s);
            int k = stacked ? 0 : s;
            for (int p = 0; p < points; p++) {
                // Blank points and points past the end of the series' values get no bar.
                if (p >= series.values.length || Double.isNaN(series.values[p])) {
                    continue;
                }
                // Bars start after half a gap. With the numbers above, they span 15–35, 35–55 and
                // 55–75 of the slot, leaving the other half gap of 15 at its end.
                double start = from + p * slot + bar * d.gap / 200.0 + k * bar * (1 - overlap);
                double base = stacked ? d.stackBase(s, p) : 0;
                double top = stacked ? d.stackTop(s, p) : d.plotted(s, p);
                // a and b are the device positions of the bar's base and end. The min and abs
                // below make a negative bar reach down or left from its base just like a positive
                // one reaches up or right.
                int a = horizontal ? scale.toDevice(scale.clamp(base), plotLeft, plotRight) : scale.toDevice(scale.clamp(base), plotBottom, plotTop);
                int b = horizontal ? scale.toDevice(scale.clamp(top), plotLeft, plotRight) : scale.toDevice(scale.clamp(top), plotBottom, plotTop);
                // Both edges are rounded from the exact start, so neighbouring bars meet without
                // gaps or overlaps from rounding.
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
        // The 3-D top and side go down before the front face, which then covers their joins. Their
        // reach is capped at the block's width: depth 30 on a 12-wide bar draws 12.
        if (depth > 0 && w > 0 && h > 0) {
            // the top and the right side of the block, reaching back up and to the right
            int d = Math.min(depth, Math.max(w, 1));
            // The top face is lighter and the right side darker, as if lit from above.
            face(t, x, y, x + d, y - d, x + w + d, y - d, x + w, y, fill.brighter(), line);
            face(t, x + w, y, x + w + d, y - d, x + w + d, y + h - d, x + w, y + h, fill.darker(), line);
        }
        if (!outline) {
            t.setFillColor(fill);
            // At least 1 unit is filled, so a bar of value 0 still leaves a line.
            t.fillRect(x, y, Math.max(w, 1), Math.max(h, 1));
        }
        // Boxes 2 units or less in either direction are not outlined unless in outline mode. There
        // the outline takes the fill colour, because nothing else is drawn.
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
        // The face is filled and then stroked, in line if given, else in its fill colour.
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
            // Lines are stroked 2 units wide.
            t.setStroke(2, null);
            t.setLineColor(series.line);
            t.beginStroke();
            // the line runs through each stretch of points without blanks
            java.util.List<int[]> run = new java.util.ArrayList<>();
            // The loop runs to p == points, which counts as a blank so the last run is drawn. A
            // missing value in a stacked chart does not break the line, and its point takes the
            // stack top instead.
            for (int p = 0; p <= points; p++) {
                boolean blank = p == points || (p >= series.values.length || Double.isNaN(series.values[p])) && !d.isStacked();
                if (blank) {
                    // A run of one point draws nothing, because stroke needs two points.
                    stroke(t, run, series.smoothed);
                    run.clear();
                    continue;
                }
                double v = d.isStacked() ? d.stackTop(s, p) : d.plotted(s, p);
                run.add(new int[] { categoryPos(p, points, true, false), scale.toDevice(scale.clamp(v), plotBottom, plotTop) });
            }
            // Markers are drawn after the whole line so they sit on top of it, at the same slot
            // middles.
            if (series.markers) {
                for (int p = 0; p < points; p++) {
                    if (p < series.values.length && !Double.isNaN(series.values[p])) {
                        double v = d.isStacked() ? d.stackTop(s, p) : d.plotted(s, p);
                        marker(t, series, s, categoryPos(p, points, true, false), scale.toDevice(scale.clamp(v), plotBottom, plotTop));
                    }
                }
            }
        }
    }

    /**
     * Draws a line through the points: straight from one to the next, or as a smooth curve (a
     * Catmull-Rom spline through every point).
     */
    private void stroke(DrawTarget t, java.util.List<int[]> pts, boolean smooth) {
        // Each segment joins two neighbouring points. When smoothing, the end points stand in for
        // their own missing neighbours.
        for (int i = 1; i < pts.size(); i++) {
            int[] a = pts.get(i - 1), b = pts.get(i);
            if (!smooth) {
                t.drawLine(a[0], a[1], b[0], b[1]);
                continue;
            }
            int[] before = pts.get(Math.max(i - 2, 0)), after = pts.get(Math.min(i + 1, pts.size() - 1));
            // The curve is cut into 12 short lines per segment. At u = 0 the formula gives a and
            // at u = 1 it gives b, so the curve passes through every point.
            int lastX = a[0], lastY = a[1];
            for (int k = 1; k <= 12; k++) {
                double u = k / 12.0, u2 = u * u, u3 = u2 * u;
                double x = 0.5 * (2 * a[0] + (b[0] - before[0]) * u + (2 * before[0] - 5 * a[0] + 4 * b[0] - after[0]) * u2 + (3 * a[0] - before[0] - 3 * b[0] + after[0]) * u3);
                double y = 0.5 * (2 * a[1] + (b[1] - before[1]) * u + (2 * before[1] - 5 * a[1] + 4 * b[1] - after[1]) * u2 + (3 * a[1] - before[1] - 3 * b[1] + after[1]) * u3);
                int nx = (int) Math.round(x), ny = (int) Math.round(y);
                t.drawLine(lastX, lastY, nx, ny);
                lastX = nx;
                lastY = ny;
            }
        }
    }

    /** The automatic marker shapes of the series in turn: square, diamond, triangle, x, star, circle, plus. */
    private static final int[] AUTO_MARKERS = { 1, 2, 3, 4, 5, 8, 9 };

    /**
     * The marker of series <code>s</code> at (cx, cy): the series' own shape and colours, or the
     * automatic shape of its place in the series in the series' line colour.
     */
    private void marker(DrawTarget t, PlotData.Series series, int s, int cx, int cy) {
        // An automatic marker cycles through AUTO_MARKERS by series index, so series 0 gets a
        // square and series 8 a diamond.
        int type = series.markerType >= 0 ? series.markerType : AUTO_MARKERS[s % AUTO_MARKERS.length];
        // Marker colours that are not set fall back to the series' line colour.
        Color fill = series.markerFill != null ? series.markerFill : series.line;
        Color line = series.markerLine != null ? series.markerLine : series.line;
        // markerSize 7 gives r = 3, a square 6 units across. Sizes below 2 still give r = 1.
        int r = Math.max(series.markerSize / 2, 1);
        path.rule = 0;
        switch (type) {
            // Type 0 draws no marker.
            case 0:
                return;
            case 1:
                path.addPoint(cx - r, cy - r);
                path.addPoint(cx + r, cy - r);
                path.addPoint(cx + r, cy + r);
                path.addPoint(cx - r, cy + r);
                break;
            case 2:
                // The diamond and triangle reach one unit further than the square, so they look
                // about as large.
                path.addPoint(cx, cy - r - 1);
                path.addPoint(cx + r + 1, cy);
                path.addPoint(cx, cy + r + 1);
                path.addPoint(cx - r - 1, cy);
                break;
            case 3:
                path.addPoint(cx, cy - r - 1);
                path.addPoint(cx + r + 1, cy + r);
                path.addPoint(cx - r - 1, cy + r);
                break;
            case 8:
                t.setFillColor(fill);
                t.beginFill();
                // The same drawArc call fills after beginFill and outlines after beginStroke.
                t.drawArc(cx - r, cy - r, 2 * r + 1, 2 * r + 1, 0, 360);
                t.setLineColor(line);
                t.setStroke(1, null);
                t.beginStroke();
                t.drawArc(cx - r, cy - r, 2 * r + 1, 2 * r + 1, 0, 360);
                return;
            default:
                // the shapes drawn as strokes: x, star, short and long dash, plus
                t.setLineColor(line);
                // Type 5 is the x and plus together. Type 6 is a dash of the marker's width, type
                // 7 one twice as wide, and type 9 the plus.
                t.setStroke(1, null);
                t.beginStroke();
                if (type == 4 || type == 5) {
                    t.drawLine(cx - r, cy - r, cx + r, cy + r);
                    t.drawLine(cx - r, cy + r, cx + r, cy - r);
                }
                if (type == 5 || type == 9) {
                    t.drawLine(cx, cy - r, cx, cy + r);
                }
                if (type == 5 || type == 6 || type == 9) {
                    t.drawLine(cx - r, cy, cx + r, cy);
                }
                if (type == 7) {
                    t.drawLine(cx - 2 * r, cy, cx + 2 * r, cy);
                }
                return;
        }
        // The path shapes, square, diamond and triangle, are filled and then outlined.
        t.setFillColor(fill);
        t.beginFill();
        t.fillPath(path);
        t.setLineColor(line);
        t.setStroke(1, null);
        t.beginStroke();
        t.drawPath(path);
    }

    private void paintAreas(DrawTarget t, PlotData d, Scale scale, int points) {
        // in series order, each area in front of the ones before it
        for (int s = 0; s < d.series.size(); s++) {
            PlotData.Series series = d.series.get(s);
            path.rule = 0;
            // The top edge is added left to right, then the base right to left, which closes the
            // polygon. A non-stacked area rests on value 0.
            for (int p = 0; p < points; p++) {
                double v = d.isStacked() ? d.stackTop(s, p) : d.plotted(s, p);
                path.addPoint(categoryPos(p, points, false, false), scale.toDevice(scale.clamp(v), plotBottom, plotTop));
            }
            for (int p = points - 1; p >= 0; p--) {
                double base = d.isStacked() ? d.stackBase(s, p) : 0;
                path.addPoint(categoryPos(p, points, false, false), scale.toDevice(scale.clamp(base), plotBottom, plotTop));
            }
            // Later areas are filled over earlier ones. In outline mode each area is stroked in
            // its fill colour.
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
        // Only the y scale honours the user's value scale. The x scale is always automatic.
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
        if (!overlay) {
            // The value labels need room on the left, and the right margin keeps half of the
            // largest x label, which is centred on the right edge.
            plotLeft = x + (d.valueAxis ? labelW : 0) + 8;
            plotTop = y + lineH / 2;
            plotRight = x + w - t.getTextWidth(xf.format(xs.max)) / 2 - 4;
            plotBottom = y + h - (d.categoryAxis ? lineH : 0) - 6;
        }
        if (plotRight - plotLeft < 4 || plotBottom - plotTop < 4) {
            return;
        }
        if (!overlay) {
            paintPlotArea(t);
        }
        t.setStroke(1, null);
        t.setLineColor(d.gridLine);
        t.beginStroke();
        // Y gridlines with their labels, then x gridlines with theirs. An overlay draws neither
        // set.
        for (int i = 0; !overlay && i <= ys.steps(); i++) {
            int py = ys.toDevice(ys.tick(i), plotBottom, plotTop);
            if (d.valueGrid) {
                t.drawLine(plotLeft, py, plotRight, py);
            }
            if (d.valueAxis) {
                t.setTextAlignment(2);
                t.drawText(yf.format(ys.tick(i)), plotLeft - 6, py + ascent / 2);
            }
        }
        for (int i = 0; !overlay && i <= xs.steps(); i++) {
            int px = xs.toDevice(xs.tick(i), plotLeft, plotRight);
            if (d.categoryGrid) {
                t.drawLine(px, plotTop, px, plotBottom);
            }
            if (d.categoryAxis) {
                t.setTextAlignment(1);
                t.drawText(xf.format(xs.tick(i)), px, plotBottom + 4 + ascent);
            }
        }
        t.setTextAlignment(0);
        // The largest bubble size is found over all series, so bubbles of different series compare
        // on one scale.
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
        // The largest bubble gets an eighth of the plot's shorter side as radius.
        int maxRadius = Math.min(plotRight - plotLeft, plotBottom - plotTop) / 8;
        for (int s = 0; s < d.series.size(); s++) {
            PlotData.Series series = d.series.get(s);
            for (int p = 0; p < series.values.length; p++) {
                if (Double.isNaN(series.values[p])) {
                    continue;
                }
                int px = xs.toDevice(xs.clamp(PlotData.xValue(series, p)), plotLeft, plotRight);
                int py = ys.toDevice(ys.clamp(series.values[p]), plotBottom, plotTop);
                // Without sizes, or when all sizes are 0 or blank, points are drawn as markers
                // instead of bubbles.
                if (d.type == PlotData.BUBBLE && series.sizes != null && p < series.sizes.length && maxSize > 0) {
                    // Bubble area follows the size. With maxRadius 40, a size of 25 out of a
                    // largest 100 gives radius 40 × √0.25 = 20.
                    int r = (int) Math.round(maxRadius * Math.sqrt(Math.abs(series.sizes[p]) / maxSize));
                    t.setFillColor(series.pointFill(p));
                    t.beginFill();
                    t.drawArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
                    t.setLineColor(Color.BLACK);
                    t.beginStroke();
                    t.drawArc(px - r, py - r, 2 * r, 2 * r, 0, 360);
                } else {
                    marker(t, series, s, px, py);
                }
            }
        }
        // Here x values are real data, so trendlines span the x range plus their forecast and
        // backcast.
        DoubleUnaryOperator toX = v -> xs.toDevice(v, plotLeft, plotRight);
        paintTrends(t, d, ys, toX, xr[0], xr[1], xs);
        paintErrorBars(t, d, ys, toX, xs);
        // A scatter chart draws both axes along the plot edges, not through zero.
        if (!overlay) {
            t.setLineColor(d.categoryLine);
            t.beginStroke();
            t.drawLine(plotLeft, plotBottom, plotRight, plotBottom);
            t.setLineColor(d.valueLine);
            t.drawLine(plotLeft, plotTop, plotLeft, plotBottom);
        }
    }

    /** The device x of point number <code>x</code> (from 1, fractions between points) along the category axis. */
    private int categoryX(double x, int points, boolean between) {
        if (between || points < 2) {
            // With 3 points on a 300-unit axis, x = 1 maps to 50 when centred and to 0 on the slot
            // edges. Both match categoryPos for point 0.
            return (int) Math.round(plotLeft + (x - 0.5) * (plotRight - plotLeft) / Math.max(points, 1));
        }
        return (int) Math.round(plotLeft + (x - 1) * (plotRight - plotLeft) / (double) (points - 1));
    }

    /**
     * The trendlines of the series: the fitted curve from <code>backward</code> periods before the
     * first point to <code>forward</code> periods after the last, or the moving average through the
     * points. Along categories the points are numbered from 1; <code>xScale</code> gives the x values
     * of a scatter chart.
     */
    private void paintTrends(DrawTarget t, PlotData d, Scale ys, DoubleUnaryOperator toX, double first, double last, Scale xScale) {
        for (PlotData.Series series : d.series) {
            if (series.trends.isEmpty()) {
                continue;
            }
            double[] xs = new double[series.values.length];
            for (int p = 0; p < xs.length; p++) {
                // Category charts number their points 1, 2, 3 and so on. Scatter charts use each
                // point's x value.
                xs[p] = xScale != null ? PlotData.xValue(series, p) : p + 1;
            }
            for (PlotData.Trend trend : series.trends) {
                t.setStroke(1, null);
                t.setLineColor(trend.color);
                t.beginStroke();
                if (trend.type == Regression.MOVING_AVERAGE) {
                    // The moving average is drawn through the data's own x positions, broken
                    // wherever the average has no value.
                    double[] avg = Regression.movingAverage(series.values, trend.period);
                    polyline(t, xs, avg, ys, toX);
                    continue;
                }
                Regression fit = Regression.fit(trend.type, trend.order, xs, series.values);
                // A fit the data cannot support comes back null and is skipped.
                if (fit == null) {
                    continue;
                }
                // For example, 10 category points with forward 2 and backward 0 draw the curve
                // from x = 1 to 12. The part beyond the plot is cut off by the clip in polyline.
                double from = first - trend.backward, to = last + trend.forward;
                // A straight line needs only its two ends. Curves are drawn as 48 short lines.
                int steps = trend.type == Regression.LINEAR ? 1 : 48;
                double[] cx = new double[steps + 1], cy = new double[steps + 1];
                for (int i = 0; i <= steps; i++) {
                    cx[i] = from + (to - from) * i / steps;
                    cy[i] = fit.valueAt(cx[i]);
                }
                polyline(t, cx, cy, ys, toX);
            }
        }
    }

    /** A line through the points that have values, broken at the others, kept inside the plot. */
    private void polyline(DrawTarget t, double[] xs, double[] vs, Scale ys, DoubleUnaryOperator toX) {
        t.save();
        // The clip extends 1 unit past the right and bottom edges, so lines lying on those edges
        // still show.
        t.clipTo(new ShapeStyle(plotLeft, plotTop, plotRight + 1, plotBottom + 1));
        int lastX = 0, lastY = 0;
        boolean have = false;
        for (int i = 0; i < xs.length && i < vs.length; i++) {
            // NaN and infinite values break the line instead of joining across the gap.
            if (Double.isNaN(vs[i]) || Double.isInfinite(vs[i])) {
                have = false;
                continue;
            }
            int px = (int) Math.round(toX.applyAsDouble(xs[i]));
            // Values are first held within one range-height beyond the scale, so a wild value
            // still maps to a moderate device position before clipping. With min 0 and max 100,
            // values are held within −100..200.
            int py = ys.toDevice(Math.max(ys.min - (ys.max - ys.min), Math.min(ys.max + (ys.max - ys.min), vs[i])), plotBottom, plotTop);
            if (have) {
                t.drawLine(lastX, lastY, px, py);
            }
            lastX = px;
            lastY = py;
            have = true;
        }
        t.restore();
    }

    /**
     * The error bars of the series: from each value up (direction 3) or down (4), or for a scatter
     * chart along x (1 plus, 2 minus), by a percentage of the value, a fixed amount, or a multiple
     * of the standard deviation or standard error of the series' values.
     */
    private void paintErrorBars(DrawTarget t, PlotData d, Scale ys, DoubleUnaryOperator toX, Scale xScale) {
        // Half the length of the cross line at the end of a bar.
        int tee = 3;
        for (PlotData.Series series : d.series) {
            if (series.errorBars.isEmpty()) {
                continue;
            }
            // Count, sum and sum of squares are taken once per series over its non-blank values,
            // for the deviation-based amounts.
            double sum = 0, squares = 0;
            int n = 0;
            for (double v : series.values) {
                if (!Double.isNaN(v)) {
                    sum += v;
                    squares += v * v;
                    n++;
                }
            }
            // This is the sample standard deviation, √((Σv² − (Σv)²/n) / (n − 1)). It is 0 for
            // fewer than 2 values, and max(0, …) keeps rounding from making the root's argument
            // negative.
            double deviation = n > 1 ? Math.sqrt(Math.max(0, (squares - sum * sum / n) / (n - 1))) : 0;
            for (PlotData.ErrorBars bars : series.errorBars) {
                // Bars along x need real x values, so category charts skip them.
                boolean alongX = bars.direction == 1 || bars.direction == 2;
                if (alongX && xScale == null) {
                    continue;
                }
                // Directions 2 and 4 point backwards (minus x, down). Every other direction points
                // forwards.
                double sign = bars.direction == 2 || bars.direction == 4 ? -1 : 1;
                t.setStroke(1, null);
                t.setLineColor(bars.color);
                t.beginStroke();
                for (int p = 0; p < series.values.length; p++) {
                    double v = series.values[p];
                    if (Double.isNaN(v)) {
                        continue;
                    }
                    double x = xScale != null ? PlotData.xValue(series, p) : p + 1;
                    double amount;
                    // Source 1 takes a percentage of the value (10 percent of 40 gives 4). Source
                    // 3 takes value times the deviation. Source 5 takes the standard error,
                    // deviation / √n, without using value. Any other source takes value as a fixed
                    // amount.
                    switch (bars.source) {
                        case 1:
                            amount = Math.abs(alongX ? x : v) * bars.value / 100;
                            break;
                        case 3:
                            amount = bars.value * deviation;
                            break;
                        case 5:
                            amount = n > 0 ? deviation / Math.sqrt(n) : 0;
                            break;
                        default:
                            amount = bars.value;
                            break;
                    }
                    int px = (int) Math.round(toX.applyAsDouble(x));
                    int py = ys.toDevice(ys.clamp(v), plotBottom, plotTop);
                    if (alongX) {
                        // The end of a bar along x is mapped through the x scale, while its start
                        // uses toX.
                        int ex = xScale.toDevice(xScale.clamp(x + sign * amount), plotLeft, plotRight);
                        t.drawLine(px, py, ex, py);
                        if (bars.tee) {
                            t.drawLine(ex, py - tee, ex, py + tee);
                        }
                    } else {
                        // The bar's end is clamped into the scale, so a long bar stops at the plot
                        // edge.
                        int ey = ys.toDevice(ys.clamp(v + sign * amount), plotBottom, plotTop);
                        t.drawLine(px, py, px, ey);
                        if (bars.tee) {
                            t.drawLine(px - tee, ey, px + tee, ey);
                        }
                    }
                }
            }
        }
    }

    /**
     * The lines and bars a line chart may draw at each category: drop lines from the points down to
     * the category axis, a high-low line from the highest to the lowest value, and an up or down bar
     * from the first series to the last.
     */
    private void paintLineExtras(DrawTarget t, PlotData d, Scale scale, int points) {
        int count = d.series.size();
        t.setStroke(1, null);
        // All these extras are drawn in black.
        t.setLineColor(Color.BLACK);
        t.beginStroke();
        for (int p = 0; p < points; p++) {
            int px = categoryPos(p, points, true, false);
            double hi = Double.NEGATIVE_INFINITY, lo = Double.POSITIVE_INFINITY;
            for (int s = 0; s < count; s++) {
                PlotData.Series series = d.series.get(s);
                if (p >= series.values.length || Double.isNaN(series.values[p])) {
                    continue;
                }
                double v = d.isStacked() ? d.stackTop(s, p) : d.plotted(s, p);
                hi = Math.max(hi, v);
                lo = Math.min(lo, v);
                if (d.dropLines) {
                    // Drop lines run from each point down to the plot's bottom edge, not to value
                    // 0.
                    t.drawLine(px, scale.toDevice(scale.clamp(v), plotBottom, plotTop), px, plotBottom);
                }
            }
            // A high-low line needs at least two different values at the category.
            if (d.hiLowLines && hi > lo) {
                t.drawLine(px, scale.toDevice(scale.clamp(hi), plotBottom, plotTop), px, scale.toDevice(scale.clamp(lo), plotBottom, plotTop));
            }
            if (d.upDownBars && count > 1) {
                // The bar runs from the first series (open) to the last (close) and takes upFill
                // when close ≥ open.
                double open = PlotData.value(d.series.get(0), p), close = PlotData.value(d.series.get(count - 1), p);
                int a = scale.toDevice(scale.clamp(open), plotBottom, plotTop), b = scale.toDevice(scale.clamp(close), plotBottom, plotTop);
                // The bar is a third of a slot wide, with a minimum half-width of 2. A 600-unit
                // plot with 10 points gives half 10, so the bar is 20 wide.
                int half = Math.max((plotRight - plotLeft) / Math.max(points, 1) / 6, 2);
                box(t, px - half, Math.min(a, b), 2 * half, Math.max(Math.abs(b - a), 1), close >= open ? d.upFill : d.downFill, Color.BLACK);
            }
        }
    }

    // ---- radar ----

    private void paintRadar(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        double[] range = d.valueRange();
        // The scale always includes 0, so the centre stands for 0 or less.
        Scale scale = Scale.of(Math.min(0, range[0]), range[1], d.valueScale);
        int lineH = t.getFontHeight();
        // Room of one text line plus 4 units is kept around the circle for the category labels.
        int radius = Math.min(w, h) / 2 - lineH - 4;
        if (radius < 4) {
            return;
        }
        int cx = x + w / 2, cy = y + h / 2;
        // At least 3 spokes are drawn, so the web is always a polygon.
        int points = Math.max(d.pointCount(), 3);
        t.setStroke(1, null);
        t.setLineColor(d.gridLine);
        t.beginStroke();
        // The rings start at tick 1, because tick 0 falls on the centre.
        for (int i = 1; i <= scale.steps(); i++) {
            int r = scale.toDevice(scale.tick(i), 0, radius);
            path.rule = 0;
            for (int p = 0; p < points; p++) {
                // Angle 0 is at the top and points run clockwise: of 4 points, point 1 lies at 3
                // o'clock.
                path.addPoint(cx + (int) Math.round(r * Math.sin(2 * Math.PI * p / points)), cy - (int) Math.round(r * Math.cos(2 * Math.PI * p / points)));
            }
            t.drawPath(path);
        }
        t.setTextAlignment(1);
        for (int p = 0; p < points; p++) {
            double a = 2 * Math.PI * p / points;
            t.drawLine(cx, cy, cx + (int) Math.round(radius * Math.sin(a)), cy - (int) Math.round(radius * Math.cos(a)));
            String c = p < d.categories.length && d.categories[p] != null ? d.categories[p] : String.valueOf(p + 1);
            // Each label stands half a line beyond the spoke's end and is centred on it.
            t.drawText(c, cx + (int) Math.round((radius + lineH / 2) * Math.sin(a)), cy - (int) Math.round((radius + lineH / 2) * Math.cos(a)) + t.getAscent() / 2);
        }
        t.setTextAlignment(0);
        // The bounding square of the circle becomes the plot rectangle for anything that reads it
        // later.
        plotLeft = cx - radius;
        plotTop = cy - radius;
        plotRight = cx + radius;
        plotBottom = cy + radius;
        // Series are drawn last first, so the first series lies on top.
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
            // A filled radar outlines each polygon in black. A line radar uses the series' line
            // colour, 2 units wide.
            t.setLineColor(d.type == PlotData.FILLED_RADAR ? Color.BLACK : series.line);
            t.beginStroke();
            t.drawPath(path);
        }
    }

    // ---- pie and doughnut ----

    private void paintRound(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        // The circle fits the smaller side, less 8 units, and is centred.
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
        // A doughnut has one ring per series, with series 0 innermost. A pie draws only series 0.
        int rings = d.type == PlotData.DOUGHNUT ? d.series.size() : 1;
        // a pie with slices pulled out is drawn smaller, so that they stay inside the area
        int[] explosions = d.type != PlotData.DOUGHNUT ? d.series.get(0).explosions : null;
        // The pie shrinks by the largest explosion so pulled-out slices stay inside. For example,
        // size 200 with the largest explosion 25 becomes 160, moved 20 units in from each side.
        int pulled = 0;
        for (int e = 0; explosions != null && e < explosions.length; e++) {
            pulled = Math.max(pulled, explosions[e]);
        }
        if (pulled > 0) {
            int full = size;
            size = size * 100 / (100 + pulled);
            left += (full - size) / 2;
            top += (full - size) / 2;
        }
        // For example, holeSize 25 on size 200 gives a hole 50 across.
        int hole = d.type == PlotData.DOUGHNUT ? size * d.holeSize / 100 : 0;
        // outer rings first; each inner ring is drawn over the middle of the one outside it
        for (int ring = rings - 1; ring >= 0; ring--) {
            // With size 200, hole 50 and 3 rings, the diameters are 100, 150 and 200 for rings 0,
            // 1 and 2. Outer rings are drawn first, so each inner ring covers the middle of the
            // one outside it.
            int diameter = hole + (size - hole) * (ring + 1) / rings;
            int rx = left + (size - diameter) / 2;
            int ry = top + (size - diameter) / 2;
            PlotData.Series series = d.series.get(ring);
            // Slices take their share of the total of absolute values. A ring whose total is 0 is
            // skipped.
            double total = 0;
            for (double v : series.values) {
                if (!Double.isNaN(v)) {
                    total += Math.abs(v);
                }
            }
            if (total <= 0) {
                continue;
            }
            // Angles count counter-clockwise from 3 o'clock, so firstAngle 0 starts at 12 o'clock.
            // Subtracting each sweep then runs the slices clockwise.
            double angle = 90 - d.firstAngle;
            for (int p = 0; p < series.values.length; p++) {
                double v = series.values[p];
                // Zero and blank values take no slice.
                if (Double.isNaN(v) || v == 0) {
                    continue;
                }
                // Values 10, 30 and 60 sweep 36, 108 and 216 degrees.
                double sweep = Math.abs(v) / total * 360;
                // Both ends are rounded from the running angle, so rounding errors do not build up
                // around the circle.
                int start = (int) Math.round(angle);
                int end = (int) Math.round(angle - sweep);
                // The explosion is a percent of the radius: 25 on a 160-wide pie moves the slice
                // 20 units along its middle direction.
                int shift = explosions != null && p < explosions.length ? explosions[p] * diameter / 200 : 0;
                double mid = Math.toRadians(angle - sweep / 2);
                // y is negated because device y grows downwards.
                int sx = (int) Math.round(shift * Math.cos(mid)), sy = -(int) Math.round(shift * Math.sin(mid));
                t.translate(sx, sy);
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
                // The start edge is always drawn. The end edge is drawn only for a pulled slice,
                // since otherwise the next slice's start edge covers it.
                t.drawLine(rx + r, ry + r, rx + r + (int) Math.round(r * Math.cos(a1)), ry + r - (int) Math.round(r * Math.sin(a1)));
                if (shift > 0) {
                    double a2 = Math.toRadians(angle - sweep);
                    t.drawLine(rx + r, ry + r, rx + r + (int) Math.round(r * Math.cos(a2)), ry + r - (int) Math.round(r * Math.sin(a2)));
                }
                // The shift is undone before the next slice, so each slice moves on its own.
                t.translate(-sx, -sy);
                angle -= sweep;
            }
            if (series.labelFlags != 0) {
                // the labels stand in the middle of their slices, on the ring or two thirds out on a pie
                int r = diameter / 2;
                // A doughnut label sits halfway across its ring, and a pie label two thirds out.
                // With size 200, hole 50 and 3 rings, ring 1 runs from 50 to 75, so its labels
                // stand at 62.5.
                int inner = ring == 0 ? hole / 2 : hole / 2 + (size - hole) / 2 * ring / rings;
                double radius = hole > 0 ? (inner + r) / 2.0 : r * 2 / 3.0;
                // The labels redo the slice walk from the same start, so each lands in the middle
                // of its slice.
                double a = 90 - d.firstAngle;
                DecimalFormat fmt = valueFormat();
                t.setTextAlignment(1);
                for (int p = 0; p < series.values.length; p++) {
                    double v = series.values[p];
                    if (Double.isNaN(v) || v == 0) {
                        continue;
                    }
                    double sweep = Math.abs(v) / total * 360;
                    double mid = Math.toRadians(a - sweep / 2);
                    // Here the share is given, so a label can include its percent.
                    t.drawText(labelText(d, series, p, fmt, Math.abs(v) / total), rx + r + (int) Math.round(radius * Math.cos(mid)),
                            ry + r - (int) Math.round(radius * Math.sin(mid)) + t.getAscent() / 2);
                    a -= sweep;
                }
                t.setTextAlignment(0);
            }
        }
        // The hole is filled in the background colour over the middle of ring 0 and outlined in
        // black.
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

    /**
     * A pie of pie or bar of pie: the points of the second plot are drawn as a smaller pie (or a
     * stacked bar) to the right, and as one slice of the first pie, which faces the second plot;
     * lines join that slice to it.
     */
    private void paintPieOfPie(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        // Only the first series is drawn. Points whose secondPlot flag is set go to the second
        // plot, and points past that array stay in the first pie.
        PlotData.Series series = d.series.get(0);
        double total = 0, other = 0;
        for (int p = 0; p < series.values.length; p++) {
            double v = Double.isNaN(series.values[p]) ? 0 : Math.abs(series.values[p]);
            total += v;
            if (p < d.secondPlot.length && d.secondPlot[p]) {
                other += v;
            }
        }
        // A series whose values are all blank or 0 draws nothing.
        if (total <= 0) {
            return;
        }
        // the first pie, the gap and the second plot share the width
        double share = d.secondSize / 100.0;
        // The gap is popGap percent of half the second plot. For example, w 408, h 300, secondSize
        // 75 and popGap 100 give share 0.75, gapShare 0.375, size min(292, 400 / 2.125) = 188,
        // second 141 and gap 70.
        double gapShare = share * d.popGap / 200.0;
        int size = (int) Math.min(h - 8, (w - 8) / (1 + share + gapShare));
        if (size < 8) {
            return;
        }
        int second = (int) (size * share);
        int gap = (int) (size * gapShare);
        // The group of first pie, gap and second plot is centred across the width.
        int left = x + (w - size - gap - second) / 2;
        int top = y + (h - size) / 2;
        int r = size / 2, cx = left + r, cy = top + r;
        plotLeft = left;
        plotTop = top;
        // The plot rectangle spans both plots.
        plotRight = left + size + gap + second;
        plotBottom = top + size;
        // the slice of the second plot is centred on the right, at 0 degrees
        double angle = other / total * 180;
        // The slice standing for the second plot is centred on 3 o'clock. With 30 out of 120 in
        // it, otherStart is 45, so it spans −45 to 45, and the first pie's own slices fill 45 to
        // 315 counter-clockwise.
        double otherStart = angle;
        t.setStroke(1, null);
        for (int p = 0; p < series.values.length; p++) {
            double v = series.values[p];
            if (Double.isNaN(v) || v == 0 || p < d.secondPlot.length && d.secondPlot[p]) {
                continue;
            }
            double sweep = Math.abs(v) / total * 360;
            slice(t, left, top, size, angle, sweep, series.pointFill(p));
            angle += sweep;
        }
        if (other > 0) {
            // The combined slice is filled with otherFill, not with the colours of its points.
            slice(t, left, top, size, -otherStart, 2 * otherStart, d.otherFill);
        }
        int sx = left + size + gap;
        int sTop = y + (h - second) / 2;
        t.setLineColor(Color.BLACK);
        t.beginStroke();
        // (ex, ey) is the upper edge of the combined slice on the circle. Its mirror about cy is
        // the lower edge, and the joining lines start from these two points.
        int ex = cx + (int) Math.round(r * Math.cos(Math.toRadians(otherStart)));
        int ey = cy - (int) Math.round(r * Math.sin(Math.toRadians(otherStart)));
        // Without points in the second plot, only the first pie is drawn.
        if (other <= 0) {
            return;
        }
        if (d.barOfPie) {
            // The bar is a third of the second plot's width, with a minimum of 4.
            int barW = Math.max(second / 3, 4);
            int bx = sx + (second - barW) / 2;
            int by = sTop + second;
            t.drawLine(ex, ey, bx, sTop);
            t.drawLine(ex, cy + (cy - ey), bx, sTop + second);
            for (int p = 0; p < series.values.length; p++) {
                if (p < d.secondPlot.length && d.secondPlot[p] && !Double.isNaN(series.values[p])) {
                    // Each point's height is its share of the second plot's total, stacked upwards
                    // from the bottom. 20 out of 80 on a 140-high plot gives 35.
                    int bh = (int) Math.round(Math.abs(series.values[p]) / other * second);
                    box(t, bx, by - bh, barW, bh, series.pointFill(p), Color.BLACK);
                    by -= bh;
                }
            }
        } else {
            t.drawLine(ex, ey, sx + second / 2, sTop);
            t.drawLine(ex, cy + (cy - ey), sx + second / 2, sTop + second);
            // The second pie starts at 12 o'clock and runs clockwise. Its sweeps are shares of the
            // second plot's own total.
            double a = 90;
            for (int p = 0; p < series.values.length; p++) {
                if (p < d.secondPlot.length && d.secondPlot[p] && !Double.isNaN(series.values[p]) && series.values[p] != 0) {
                    double sweep = Math.abs(series.values[p]) / other * 360;
                    slice(t, sx, sTop, second, a - sweep, sweep, series.pointFill(p));
                    a -= sweep;
                }
            }
        }
    }

    /** A pie slice of the circle at (left, top) of the given size, from <code>start</code> degrees counter-clockwise from 3 o'clock over <code>sweep</code>. */
    private void slice(DrawTarget t, int left, int top, int size, double start, double sweep, Color fill) {
        // Both ends are rounded, and the arc and edges use the same rounded angles so they meet.
        int a = (int) Math.round(start);
        int b = (int) Math.round(start + sweep);
        if (!outline) {
            t.setFillColor(fill);
            t.beginFill();
            t.drawArc(left, top, size, size, a, b - a);
        }
        t.setLineColor(outline ? fill : Color.BLACK);
        t.beginStroke();
        t.drawArc(left, top, size, size, a, b - a);
        int r = size / 2;
        // Both radial edges are drawn, so a slice is closed even without a neighbour.
        for (int e : new int[] { a, b }) {
            t.drawLine(left + r, top + r, left + r + (int) Math.round(r * Math.cos(Math.toRadians(e))), top + r - (int) Math.round(r * Math.sin(Math.toRadians(e))));
        }
    }

    /**
     * A surface chart seen from above: the categories run across, the series up, and each cell
     * between four values is filled in the colour of the value band its mean falls in, the bands
     * being the major units of the value scale.
     */
    private void paintSurface(DrawTarget t, int x, int y, int w, int h, PlotData d) {
        double[] range = d.valueRange();
        Scale scale = Scale.of(range[0], range[1], d.valueScale);
        int lineH = t.getFontHeight();
        int points = d.pointCount();
        int rows = d.series.size();
        int nameW = 0;
        for (PlotData.Series s : d.series) {
            nameW = Math.max(nameW, t.getTextWidth(s.name != null ? s.name : ""));
        }
        plotLeft = x + nameW + 8;
        plotTop = y + lineH / 2;
        plotRight = x + w - 4;
        plotBottom = y + h - lineH - 6;
        // A surface needs at least 2 points and 2 series to form one cell.
        if (points < 2 || rows < 2 || plotRight - plotLeft < 4 || plotBottom - plotTop < 4) {
            return;
        }
        // Values sit on grid corners, so there are points − 1 columns and series − 1 rows of
        // cells.
        double cellW = (plotRight - plotLeft) / (double) (points - 1);
        double cellH = (plotBottom - plotTop) / (double) (rows - 1);
        for (int s = 0; s + 1 < rows; s++) {
            for (int p = 0; p + 1 < points; p++) {
                double mean = (d.plotted(s, p) + d.plotted(s, p + 1) + d.plotted(s + 1, p) + d.plotted(s + 1, p + 1)) / 4;
                // For example, with min 0 and major 20, a cell mean of 45 falls in band 2. Bands
                // past either end of the colour array take its first or last colour.
                int band = (int) Math.floor((scale.clamp(mean) - scale.min) / scale.major);
                Color fill = d.bands[Math.max(0, Math.min(band, d.bands.length - 1))];
                int cx0 = (int) Math.round(plotLeft + p * cellW), cx1 = (int) Math.round(plotLeft + (p + 1) * cellW);
                // Series 0 is the bottom row, and each later series is one row higher.
                int cy0 = (int) Math.round(plotBottom - (s + 1) * cellH), cy1 = (int) Math.round(plotBottom - s * cellH);
                t.setFillColor(fill);
                t.fillRect(cx0, cy0, cx1 - cx0, cy1 - cy0);
            }
        }
        t.setStroke(1, null);
        t.setLineColor(Color.BLACK);
        t.beginStroke();
        t.drawRectangle(plotLeft, plotTop, plotRight - plotLeft, plotBottom - plotTop);
        int ascent = t.getAscent();
        t.setTextAlignment(1);
        for (int p = 0; p < points; p++) {
            // Category names are centred on the grid columns and series names on the grid rows,
            // matching where the values lie.
            t.drawText(category(d, p), (int) Math.round(plotLeft + p * cellW), plotBottom + 4 + ascent);
        }
        t.setTextAlignment(2);
        for (int s = 0; s < rows; s++) {
            PlotData.Series series = d.series.get(s);
            t.drawText(series.name != null ? series.name : "", plotLeft - 6, (int) Math.round(plotBottom - s * cellH) + ascent / 2);
        }
        t.setTextAlignment(0);
    }

    /** The format of the axis labels: as many decimals as the major unit needs, with a percent sign on a 100% chart. */
    static DecimalFormat numberFormat(Scale scale, boolean percent) {
        // A log scale bases its decimals on its minimum, while a linear one bases them on its
        // major unit.
        double unit = scale.log ? scale.min : scale.major;
        // A unit of 0.1 gives 1 decimal and 0.05 gives 2. The small epsilon keeps a log that lands
        // just above a whole number from adding a decimal.
        int decimals = unit >= 1 ? 0 : (int) Math.ceil(-Math.log10(unit) - 1e-9);
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        if (percent) {
            // The percent sign is quoted, so DecimalFormat prints it as a literal instead of
            // multiplying the value by 100.
            pattern.append("'%'");
        }
        return new DecimalFormat(pattern.toString());
    }
}

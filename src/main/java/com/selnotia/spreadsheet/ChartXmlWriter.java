/*
 * Builds an xlsx chart part as one UTF-8 XML string in a reused StringBuilder. write clears the
 * buffer, takes the chart and its ChartSource from the shape, then appends the elements in the
 * order the chart schema requires, through small helpers. The val overloads write single-valued
 * elements, kept and keptValue copy back fragments stored in the chart's XML parts map, and spPr,
 * txPr and layout write the formats shared by titles, series, axes and the legend. Series data
 * comes from the source's ChartBook links, written as formula references with a cache of the
 * current cell values. source and chart are set on each write call and read by every helper.
 */
package com.selnotia.spreadsheet;

import java.nio.charset.StandardCharsets;

import com.selnotia.chart.AreaFormat;
import com.selnotia.chart.AxisScale;
import com.selnotia.chart.CategoryScale;
import com.selnotia.chart.ChartAxis;
import com.selnotia.chart.ChartConfig;
import com.selnotia.chart.ChartContext;
import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ChartInfo;
import com.selnotia.chart.ChartLine;
import com.selnotia.chart.ChartModel;
import com.selnotia.chart.ChartSeries;
import com.selnotia.chart.DataPoint;
import com.selnotia.chart.DateScale;
import com.selnotia.chart.ErrorBar;
import com.selnotia.chart.FormatState;
import com.selnotia.chart.LabelOptions;
import com.selnotia.chart.MarkerFormat;
import com.selnotia.chart.ModelBase;
import com.selnotia.chart.RenderOptions;
import com.selnotia.chart.TextFrame;
import com.selnotia.chart.Trendline;
import com.selnotia.chart.ValueScale;
import com.selnotia.chart.View3D;
import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.ValueGrid;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;

/**
 * Writes a chart of a sheet as an xlsx chart part (c:chartSpace): its chart groups by type with
 * their series linked to the cells, the axes with their scales, the title, legend, 3-D view,
 * formats and the parts kept as read, in the order ChartXmlReader reads them back.
 */
public class ChartXmlWriter {

    private final Workbook book;
    private final WorksheetImpl sheet;
    private final StringBuilder sb = new StringBuilder();
    /**
     * Set by write and read by every helper, so the helpers work only during a write.
     */
    private ChartSource source;
    private ChartModel chart;

    public ChartXmlWriter(Workbook book, WorksheetImpl sheet) {
        this.book = book;
        this.sheet = sheet;
    }

    /** The chart part of the chart that shape holds. */
    public byte[] write(com.selnotia.ss.ChartModel shape) {
        source = shape.getChartSource();
        chart = source.chart;
        // Clearing the buffer lets one writer produce several charts one after another.
        sb.setLength(0);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
        sb.append("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"")
                .append(" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"")
                .append(" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">");
        // Each kept fragment is written where its element belongs in the schema's fixed order, so
        // these calls must stay in this sequence.
        keptValue("c:roundedCorners");
        kept("mc:AlternateContent");
        keptValue("c:style");
        kept("c:pivotSource");
        sb.append("<c:chart>");
        ChartBook links = source.getChartBook();
        // The title is written only when it is visible and has literal text or a linked formula;
        // otherwise autoTitleDeleted is 1.
        if (chart.title.isVisible() && (chart.title.getText() != null || links != null && links.titleLink.formula != null)) {
            title(chart.title, links == null ? null : links.titleLink);
            val("c:autoTitleDeleted", "0");
        } else {
            val("c:autoTitleDeleted", "1");
        }
        kept("c:pivotFmts");
        ChartConfig plot = chart.plot;
        if (plot.is3D()) {
            view3D(plot.view3D);
        }
        // Floor and back wall are written only for a 3-D plot that has axes.
        if (plot.is3D() && hasAxes()) {
            sb.append("<c:floor>");
            spPr(plot.floorFormat.line, plot.floorFormat.fill);
            sb.append("</c:floor><c:backWall>");
            spPr(plot.wallFormat.line, plot.wallFormat.fill);
            sb.append("</c:backWall>");
        }
        plotArea(plot);
        // chart.plotArea holds the legend's frame: legend takes its position, layout, line, fill
        // and font from it.
        if (chart.plotArea.isVisible()) {
            legend();
        }
        val("c:plotVisOnly", source.plotVisibleOnly ? "1" : "0");
        // blankMode 1 writes zero, 2 writes span, and any other value writes gap.
        val("c:dispBlanksAs", plot.blankMode == 1 ? "zero" : plot.blankMode == 2 ? "span" : "gap");
        keptValue("c:showDLblsOverMax");
        sb.append("</c:chart>");
        spPr(chart.frame.line, chart.frame.fill);
        txPr(chart.frame);
        printSettings(chart.pageSetup);
        userShapes(shape);
        kept("c:extLst");
        sb.append("</c:chartSpace>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The reference to the drawing of shapes over the chart, when it has one and its part is named. */
    private void userShapes(com.selnotia.ss.ChartModel shape) {
        RelationshipSet rels = shape.getWorksheet().rels;
        // The element needs both a chartUserShapes relationship on the sheet and a userShapes
        // fragment kept as a string; either one alone writes nothing.
        Relationship rel = rels == null ? null : rels.getFirstByType(XmlWriter.REL + "/chartUserShapes");
        if (rel != null && chart.getXmlParts().get("c:userShapes") instanceof String) {
            sb.append("<c:userShapes r:id=\"").append(rel.getId()).append("\"/>");
        }
    }

    private void val(String name, String value) {
        sb.append('<').append(name).append(" val=\"").append(value).append("\"/>");
    }

    private void val(String name, int value) {
        val(name, String.valueOf(value));
    }

    private void val(String name, double value) {
        // Whole numbers below 1e15 are written without a fraction: 3.0 gives "3", 2.5 gives "2.5",
        // and 1e20 gives "1.0E20".
        val(name, value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value));
    }

    private void val(String name, boolean value) {
        val(name, value ? "1" : "0");
    }

    /** A fragment kept as read, written back whole. */
    private void kept(String name) {
        // Only String values are written; a missing entry or a value of another type writes
        // nothing.
        Object xml = chart.getXmlParts().get(name);
        if (xml instanceof String) {
            sb.append((String) xml);
        }
    }

    /** A single value kept as read, written back as the val of its element. */
    private void keptValue(String name) {
        Object value = chart.getXmlParts().get(name);
        if (value instanceof String) {
            val(name, (String) value);
        }
    }

    private boolean hasAxes() {
        return chart.plot.hasAxes();
    }

    /** The text of a formula of the chart, as written on its sheet (Sheet1!$B$2:$B$4). */
    private String formulaText(Formula formula) {
        // Null makes callers fall back to literal text or cached values.
        if (formula == null || formula.expression == null || sheet == null) {
            return null;
        }
        try {
            return String.valueOf(book.getCalcChain().formatValue(formula.expression, book, sheet, 0, 0,
                    sheet.getStringTable().getOptions(536870912)));
        } catch (Exception e) {
            // A formula that fails to format drops back to the literal form instead of stopping
            // the whole write.
            return null;
        }
    }

    private static String hex(Color2 color) {
        // Only the low 24 bits are kept, so 0xFF336699 gives "336699".
        return String.format("%06X", color.getRgb() & 0xFFFFFF);
    }

    private void title(TextFrame title, ChartBook.DataLink link) {
        sb.append("<c:title><c:tx>");
        // A linked formula takes precedence over the frame's own text; rich text is used only when
        // there is no formula text.
        String ref = link == null ? null : formulaText(link.formula);
        if (ref != null) {
            sb.append("<c:strRef><c:f>").append(XmlWriter.escapeXml(ref)).append("</c:f></c:strRef>");
        } else {
            sb.append("<c:rich>");
            bodyPr(title);
            sb.append("<a:lstStyle/><a:p>");
            defRPr(title, "a:pPr");
            sb.append("<a:r><a:t>").append(XmlWriter.escapeXml(title.getText() == null ? "" : title.getText())).append("</a:t></a:r></a:p></c:rich>");
        }
        sb.append("</c:tx>");
        layout(title.options);
        val("c:overlay", "0");
        spPr(title.line, title.fill);
        sb.append("</c:title>");
    }

    /** The font of a text frame that has one of its own, as run defaults inside the element named. */
    private void defRPr(TextFrame frame, String parent) {
        FontFormat font = frame.getFont();
        // The font is compared by identity, so only a frame holding a font object other than the
        // chart's default writes defRPr.
        if (font == null || font == chart.getDefaultFont()) {
            return;
        }
        // The model's font size is multiplied by 5 to give sz, so 200 is written as 1000.
        sb.append('<').append(parent).append("><a:defRPr sz=\"").append(font.getFontSize() * 5).append("\" b=\"")
                .append(font.isBold() ? 1 : 0).append("\" i=\"").append(font.isItalic() ? 1 : 0).append("\">");
        Color2 color = font.getFontColor();
        if (color != null && !color.isAuto()) {
            sb.append("<a:solidFill><a:srgbClr val=\"").append(hex(color)).append("\"/></a:solidFill>");
        }
        if (font.fontName != null) {
            sb.append("<a:latin typeface=\"").append(XmlWriter.escapeXml(font.fontName)).append("\"/>");
        }
        sb.append("</a:defRPr></").append(parent).append('>');
    }

    /** The body properties of a text: its rotation, as 60000ths of a degree clockwise, or its letters stacked. */
    private void bodyPr(TextFrame frame) {
        int rotation = frame.format.getRotation();
        // Rotation 91 is written as stacked letters; any other non-zero rotation is negated and
        // scaled, so 45 gives rot -2700000.
        if (rotation == 91) {
            sb.append("<a:bodyPr vert=\"wordArtVert\"/>");
        } else if (rotation != 0) {
            sb.append("<a:bodyPr rot=\"").append(-rotation * 60000).append("\" vert=\"horz\"/>");
        } else {
            sb.append("<a:bodyPr/>");
        }
    }

    private void txPr(TextFrame frame) {
        FontFormat font = frame.getFont();
        // Skipped when the frame has neither a font of its own nor a rotation; with a rotation
        // alone, defRPr writes nothing and the paragraph holds only its end run.
        if ((font == null || font == chart.getDefaultFont()) && !frame.format.hasRotation()) {
            return;
        }
        sb.append("<c:txPr>");
        bodyPr(frame);
        sb.append("<a:lstStyle/><a:p>");
        defRPr(frame, "a:pPr");
        sb.append("<a:endParaRPr lang=\"en-US\"/></a:p></c:txPr>");
    }

    /** A manual layout of shares of the chart, for an element placed by hand. */
    private void layout(RenderOptions options) {
        // An automatic layout, or one without ratios, writes an empty layout element.
        if (options.isAuto() || options.getRatios() == null) {
            sb.append("<c:layout/>");
            return;
        }
        RenderOptions.Ratios r = options.getRatios();
        sb.append("<c:layout><c:manualLayout>");
        // With edge mode, x and y give the top-left corner as shares of the chart, and w and h
        // give the size.
        val("c:xMode", "edge");
        val("c:yMode", "edge");
        val("c:x", r.getLeftRatio());
        val("c:y", r.getTopRatio());
        val("c:w", r.getWidthRatio());
        val("c:h", r.getHeightRatio());
        sb.append("</c:manualLayout></c:layout>");
    }

    /** The dash styles of the model's line styles (1 solid, 3 dot, 6 dash, 7 dash dot, 8 dash dot dot). */
    private static String dash(int style) {
        switch (style) {
            case 3:
                return "sysDot";
            case 6:
                return "dash";
            case 7:
                return "dashDot";
            case 8:
                return "lgDashDotDot";
            default:
                return "solid";
        }
    }

    private void line(FormatState line) {
        sb.append("<a:ln");
        if (!line.isNone() && line.getWeight() > 0) {
            // The weight is scaled by 635, so a weight of 20 is written as w="12700".
            sb.append(" w=\"").append(line.getWeight() * 635).append('"');
        }
        sb.append('>');
        if (line.isNone()) {
            sb.append("<a:noFill/>");
        } else {
            sb.append("<a:solidFill><a:srgbClr val=\"").append(hex(line.getColor())).append("\"/></a:solidFill>");
            val("a:prstDash", dash(line.getStyle()));
        }
        sb.append("</a:ln>");
    }

    /** The shape properties of a format: its fill unless automatic, its line unless automatic. */
    private void spPr(FormatState line, AreaFormat fill) {
        boolean ownFill = fill != null && !fill.isAuto();
        // A line counts as its own when it is none, or when neither its style nor its colour is
        // automatic; a line with only one automatic part is left out.
        boolean ownLine = line != null && (line.isNone() || !line.isAutoStyle() && !line.isAutoColor());
        if (!ownFill && !ownLine) {
            return;
        }
        sb.append("<c:spPr>");
        if (ownFill) {
            // Pattern 0 writes no fill, kept gradient XML is written verbatim, pattern 1 writes a
            // solid fill, and higher patterns are looked up in PATTERNS, clamped to its last
            // entry.
            if (fill.getPattern() == 0) {
                sb.append("<a:noFill/>");
            } else if (fill.getGradientXml() != null) {
                sb.append(fill.getGradientXml());
            } else if (fill.getPattern() == 1) {
                sb.append("<a:solidFill><a:srgbClr val=\"").append(hex(fill.getForeground())).append("\"/></a:solidFill>");
            } else {
                sb.append("<a:pattFill prst=\"").append(PATTERNS[Math.min(fill.getPattern(), PATTERNS.length - 1)])
                        .append("\"><a:fgClr><a:srgbClr val=\"").append(hex(fill.getForeground()))
                        .append("\"/></a:fgClr><a:bgClr><a:srgbClr val=\"").append(hex(fill.getBackground()))
                        .append("\"/></a:bgClr></a:pattFill>");
            }
        }
        if (ownLine) {
            line(line);
        }
        sb.append("</c:spPr>");
    }

    /** The preset pattern of each xls fill pattern 0 to 18. */
    private static final String[] PATTERNS = { "pct5", "pct5", "pct50", "pct75", "pct25", "dkHorz", "dkVert", "dkDnDiag",
            "dkUpDiag", "smCheck", "trellis", "ltHorz", "ltVert", "ltDnDiag", "ltUpDiag", "smGrid", "dotDmnd", "pct10", "pct5" };

    private void chartLine(String name, ChartLine chartLine) {
        // An invisible line writes no element at all, not even an empty one.
        if (!chartLine.isVisible()) {
            return;
        }
        sb.append('<').append(name).append('>');
        spPr(chartLine.line, null);
        sb.append("</").append(name).append('>');
    }

    private void view3D(View3D view) {
        sb.append("<c:view3D>");
        val("c:rotX", view.elevation);
        val("c:hPercent", view.height);
        val("c:rotY", view.rotation);
        val("c:depthPercent", view.depth);
        val("c:rAngAx", !view.hasPerspective());
        if (view.hasPerspective()) {
            // The perspective is twice the view's distance, so 15 is written as 30.
            val("c:perspective", view.distance * 2);
        }
        sb.append("</c:view3D>");
    }

    private void plotArea(ChartConfig plot) {
        sb.append("<c:plotArea>");
        layout(plot.frame.options);
        // Every chart group of every axis group comes first; the axes follow in a second pass,
        // because the schema puts all groups before any axis.
        for (int g = 0; g < plot.getAxisGroupCount(); g++) {
            ChartContext group = plot.getAxisGroup(g);
            for (int i = 0; i < group.getFormatCount(); i++) {
                chartGroup(plot, group.getFormat(i), g);
            }
        }
        for (int g = 0; g < plot.getAxisGroupCount(); g++) {
            ChartContext group = plot.getAxisGroup(g);
            ChartFormat first = group.getFirstFormat();
            // An axis group with no format, or whose first format is round, gets no axes;
            // chartGroup likewise writes no axId for round formats.
            if (first == null || first.isRound()) {
                continue;
            }
            // Types 8 and 9 (scatter and bubble) force a value x axis; for other types the axis's
            // own scale picks its element.
            boolean xValues = first.getChartType() == 8 || first.getChartType() == 9;
            boolean bar = first.getChartType() == 4;
            // Type 4 (horizontal bars) puts the category axis at left or right and the value axis
            // at bottom or top; group 0 takes the first side and any other group the opposite one.
            axis(group.getXAxis(), group.getYAxis(), g, xValues ? "c:valAx" : null, bar ? (g == 0 ? "l" : "r") : (g == 0 ? "b" : "t"));
            axis(group.getYAxis(), group.getXAxis(), g, "c:valAx", bar ? (g == 0 ? "b" : "t") : (g == 0 ? "l" : "r"));
            if (plot.is3D() && needsSeriesAxis(first)) {
                axis(group.getZAxis(), group.getXAxis(), g, "c:serAx", "b");
            }
        }
        kept("c:dTable");
        spPr(plot.frame.line, plot.frame.fill);
        sb.append("</c:plotArea>");
    }

    /** A series axis goes with the 3-D lines, areas and surfaces, whose series stand one behind the other. */
    private static boolean needsSeriesAxis(ChartFormat format) {
        int type = format.getChartType();
        // && binds tighter than ||, so type 2 counts only when it is not stacked.
        return type == 13 || type == 1 || type == 2 && !format.stacked;
    }

    private static int axisId(int group, int axis) {
        // Ids are unique per group and axis, so group 1, axis 2 gives 50000012; chartGroup and
        // axis both use this, which keeps each axId matched to its crossAx.
        return 50000000 + group * 10 + axis;
    }

    private void chartGroup(ChartConfig plot, ChartFormat format, int group) {
        int type = format.getChartType();
        // A 3-D plot writes the 2-D element for a type that does not support 3-D.
        boolean threeD = plot.is3D() && ChartFormat.supports3D(type);
        String name;
        switch (type) {
            case 0:
            case 4:
                name = threeD ? "c:bar3DChart" : "c:barChart";
                break;
            case 1:
                name = threeD ? "c:line3DChart" : "c:lineChart";
                break;
            case 2:
            case 3:
                name = threeD ? "c:area3DChart" : "c:areaChart";
                break;
            case 6:
                name = threeD ? "c:pie3DChart" : "c:pieChart";
                break;
            case 7:
                name = "c:doughnutChart";
                break;
            case 8:
                name = "c:scatterChart";
                break;
            case 9:
                name = "c:bubbleChart";
                break;
            case 10:
                name = "c:ofPieChart";
                break;
            case 11:
            case 12:
                name = "c:radarChart";
                break;
            case 13:
                name = threeD ? "c:surface3DChart" : "c:surfaceChart";
                break;
            default:
                // An unknown type writes nothing, not even its series.
                return;
        }
        sb.append('<').append(name).append('>');
        // percent takes precedence over stacked; with neither, each type writes its own default
        // grouping.
        String grouping = format.percent ? "percentStacked" : format.stacked ? "stacked" : null;
        switch (type) {
            case 0:
            case 4:
                val("c:barDir", type == 4 ? "bar" : "col");
                val("c:grouping", grouping != null ? grouping : "clustered");
                break;
            case 1:
            case 2:
            case 3:
                val("c:grouping", grouping != null ? grouping : "standard");
                break;
            case 8:
                val("c:scatterStyle", "lineMarker");
                break;
            case 10:
                val("c:ofPieType", format.popSettings.barOfPie ? "bar" : "pie");
                break;
            case 11:
            case 12:
                val("c:radarStyle", type == 12 ? "filled" : "marker");
                break;
            case 13:
                val("c:wireframe", !format.surfaceFill);
                break;
        }
        // Surface groups (type 13) get no varyColors.
        if (type != 13) {
            val("c:varyColors", format.varyColors);
        }
        // Series come after the group's options and before its trailing elements, as the schema
        // orders them.
        for (int i = 0; i < format.getSeriesCount(); i++) {
            series(format.getSeries(i), type);
        }
        switch (type) {
            case 0:
            case 4:
                val("c:gapWidth", format.gap);
                // 3-D bars write gapDepth and no overlap or series lines; in 2-D the model overlap
                // is negated, so 25 is written as -25.
                if (threeD) {
                    val("c:gapDepth", plot.view3D.gap);
                } else if (format.overlap != 0) {
                    val("c:overlap", -format.overlap);
                }
                if (!threeD) {
                    chartLine("c:serLines", format.seriesLines);
                }
                break;
            case 1:
                chartLine("c:dropLines", format.dropBarSet.dropLines);
                // A 3-D line group stops after gapDepth, so it gets no high-low lines, up-down
                // bars or marker flag.
                if (threeD) {
                    val("c:gapDepth", plot.view3D.gap);
                    break;
                }
                chartLine("c:hiLowLines", format.dropBarSet.hiLowLines);
                if (format.dropBarSet.hasDropBars) {
                    sb.append("<c:upDownBars>");
                    // The gap between up-down bars is always written as 150.
                    val("c:gapWidth", 150);
                    sb.append("<c:upBars>");
                    spPr(format.dropBarSet.upBar.line, format.dropBarSet.upBar.fill);
                    sb.append("</c:upBars><c:downBars>");
                    spPr(format.dropBarSet.downBar.line, format.dropBarSet.downBar.fill);
                    sb.append("</c:downBars></c:upDownBars>");
                }
                val("c:marker", "1");
                break;
            case 2:
            case 3:
                chartLine("c:dropLines", format.dropBarSet.dropLines);
                break;
            case 6:
                if (!threeD) {
                    val("c:firstSliceAng", format.firstSliceAngle);
                }
                break;
            case 7:
                val("c:firstSliceAng", format.firstSliceAngle);
                val("c:holeSize", format.donutHoleSize);
                break;
            case 9:
                keptValue("c:bubble3D");
                val("c:bubbleScale", format.bubbleSizeRatio);
                break;
            case 10:
                val("c:gapWidth", format.popSettings.gap);
                if (format.popSettings.autoSplit) {
                    val("c:splitType", "auto");
                } else {
                    int split = format.popSettings.splitType;
                    // Split type 0 writes pos, 1 val, 2 percent and 3 cust, and the same code
                    // picks which setting supplies splitPos.
                    val("c:splitType", split == 3 ? "cust" : split == 2 ? "percent" : split == 1 ? "val" : "pos");
                    if (split == 0) {
                        val("c:splitPos", format.popSettings.splitPosition);
                    } else if (split == 1) {
                        val("c:splitPos", format.popSettings.splitValue);
                    } else if (split == 2) {
                        val("c:splitPos", format.popSettings.splitPercent);
                    } else {
                        sb.append("<c:custSplit>");
                        // Every point index up to the plot's largest point count is checked; those
                        // assigned to the second plot are listed.
                        for (int p = 0; p < chart.plot.getMaxPointCount(); p++) {
                            if (format.popSettings.isSecondPlot(p)) {
                                val("c:secondPiePt", p);
                            }
                        }
                        sb.append("</c:custSplit>");
                    }
                }
                val("c:secondPieSize", format.popSettings.secondPieSize);
                chartLine("c:serLines", format.seriesLines);
                break;
        }
        // Round formats have no axes; other groups list two ids, or three for a 3-D group that
        // needs a series axis.
        if (!format.isRound()) {
            val("c:axId", axisId(group, 0));
            val("c:axId", axisId(group, 1));
            if (threeD && needsSeriesAxis(format)) {
                val("c:axId", axisId(group, 2));
            }
        }
        sb.append("</").append(name).append('>');
    }

    /** The values a link keeps, else those of its cells now; null for none. */
    private ValueGrid values(ChartBook.DataLink link) {
        return link == null ? null : source.readValues(link, sheet);
    }

    /** A reference (with the values of its cells as the cache) or a literal, in the element named. */
    private void data(String name, ChartBook.DataLink link, boolean text) {
        if (link == null) {
            return;
        }
        String ref = formulaText(link.formula);
        ValueGrid grid = values(link);
        // Nothing at all is written when there is neither formula text nor any value.
        if (ref == null && grid == null) {
            return;
        }
        ComplexCell[] cells = grid == null ? new ComplexCell[0] : grid.cells[0];
        // A link of kind 3 is always written as strings.
        boolean strings = text || link.kind == 3;
        if (!strings) {
            // A single text cell turns the whole cache into strings.
            for (ComplexCell cell : cells) {
                if (cell.isText()) {
                    strings = true;
                }
            }
        }
        sb.append('<').append(name).append('>');
        String kind = strings ? "str" : "num";
        // With formula text the cache goes inside a reference; without it the values are written
        // as a literal.
        if (ref != null) {
            sb.append("<c:").append(kind).append("Ref><c:f>").append(XmlWriter.escapeXml(ref)).append("</c:f>");
            cache("c:" + kind + "Cache", cells, strings);
            sb.append("</c:").append(kind).append("Ref>");
        } else {
            cache("c:" + kind + "Lit", cells, strings);
        }
        sb.append("</").append(name).append('>');
    }

    private void cache(String name, ComplexCell[] cells, boolean strings) {
        sb.append('<').append(name).append('>');
        if (!strings) {
            // formatCode is written only for numeric caches.
            sb.append("<c:formatCode>General</c:formatCode>");
        }
        val("c:ptCount", cells.length);
        for (int i = 0; i < cells.length; i++) {
            ComplexCell cell = cells[i];
            String v = cell.isNumber() ? formatNumber(cell.getNumber()) : cell.text != null ? cell.text.toString() : null;
            // ptCount counts every cell, but points are written only for cells that have a value,
            // and numeric caches skip text; numbers [1, empty, 3] give ptCount 3 with points 0 and
            // 2.
            if (v == null || !strings && !cell.isNumber()) {
                continue;
            }
            sb.append("<c:pt idx=\"").append(i).append("\"><c:v>").append(XmlWriter.escapeXml(v)).append("</c:v></c:pt>");
        }
        sb.append("</").append(name).append('>');
    }

    private static String formatNumber(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    private void series(ChartSeries series, int type) {
        ChartBook links = source.getChartBook();
        ChartBook.SeriesLinks link = links == null ? null : links.getSeriesLinks(series.getIndex());
        sb.append("<c:ser>");
        val("c:idx", series.getIndex());
        // idx and order both come from the series' own index, so the plot order follows the
        // indexes.
        val("c:order", series.getIndex());
        if (link != null) {
            // Link 0 supplies the series name: its formula is preferred, then the link's literal
            // name, and with neither no tx is written.
            String nameRef = formulaText(link.getLink(0).formula);
            if (nameRef != null) {
                sb.append("<c:tx><c:strRef><c:f>").append(XmlWriter.escapeXml(nameRef)).append("</c:f></c:strRef></c:tx>");
            } else if (link.getName() != null) {
                sb.append("<c:tx><c:v>").append(XmlWriter.escapeXml(link.getName())).append("</c:v></c:tx>");
            }
        }
        // Line, scatter and radar-marker series (types 1, 8, 11) write only their line, without
        // the fill.
        spPr(series.style.line, type == 1 || type == 8 || type == 11 ? null : series.style.fill);
        if (type == 0 || type == 4 || type == 9) {
            if (series.style.fill.isInverted()) {
                val("c:invertIfNegative", true);
            }
        }
        if (type == 1 || type == 8 || type == 11) {
            marker(series.marker);
        }
        // The explosion of the plot is repeated on every series of a pie, doughnut or pie-of-pie
        // group.
        if ((type == 6 || type == 7 || type == 10) && chart.plot.explosion != 0) {
            val("c:explosion", chart.plot.explosion);
        }
        // Surface series get no points or labels.
        if (type != 13) {
            points(series, type);
            labels(series);
        }
        // Trend lines and error bars are left out for types 6, 7, 10, 11 and 13; filled radar (12)
        // still writes them.
        if (type != 6 && type != 7 && type != 10 && type != 11 && type != 13) {
            for (int i = 0; i < series.getTrendlineCount(); i++) {
                trendline(series.getTrendline(i));
            }
            ObjectArray bars = series.getErrorBars();
            for (int i = 0; i < bars.size(); i++) {
                errorBar((ErrorBar) bars.get(i));
            }
        }
        // Scatter and bubble series take x from link 2, y from link 1 and sizes from link 3; the
        // other types take categories from link 2 and values from link 1.
        if (type == 8 || type == 9) {
            data("c:xVal", link == null ? null : link.getLink(2), false);
            data("c:yVal", link == null ? null : link.getLink(1), false);
            if (type == 9) {
                data("c:bubbleSize", link == null ? null : link.getLink(3), false);
            }
        } else {
            data("c:cat", link == null ? null : link.getLink(2), false);
            data("c:val", link == null ? null : link.getLink(1), false);
        }
        if (type == 1 || type == 8) {
            val("c:smooth", series.isSmoothed());
        }
        // Each series' kept extension list is stored under a key containing its index.
        kept("c:ser:" + series.getIndex() + ":c:extLst");
        sb.append("</c:ser>");
    }

    /** The symbols of the marker types 0 to 9. */
    private static final String[] SYMBOLS = { "none", "square", "diamond", "triangle", "x", "star", "dot", "dash", "circle", "plus" };

    private void marker(MarkerFormat marker) {
        if (marker.auto) {
            return;
        }
        sb.append("<c:marker>");
        // The marker type is clamped to 0 to 9; type 0 writes only the symbol none, with no size
        // or colours.
        val("c:symbol", SYMBOLS[Math.max(0, Math.min(marker.markerType, SYMBOLS.length - 1))]);
        if (marker.markerType != 0) {
            // The size is divided by 20 and clamped to 2 to 72, so 100 gives 5 and 20 gives 2.
            val("c:size", Math.max(2, Math.min(72, marker.size / 20)));
            sb.append("<c:spPr><a:solidFill><a:srgbClr val=\"").append(hex(marker.background))
                    .append("\"/></a:solidFill><a:ln><a:solidFill><a:srgbClr val=\"").append(hex(marker.foreground))
                    .append("\"/></a:solidFill></a:ln></c:spPr>");
        }
        sb.append("</c:marker>");
    }

    /** The points of a series with formats of their own. */
    private void points(ChartSeries series, int type) {
        for (int i = 0; i < series.getPointCount(); i++) {
            DataPoint point = series.getPoint(i);
            // The marker counts only for line, scatter and radar-marker types, and the explosion
            // only for the pie types.
            boolean marker = (type == 1 || type == 8 || type == 11) && point.hasCustomMarker();
            boolean explosion = (type == 6 || type == 7 || type == 10) && point.hasCustomExplosion();
            // a point read from a file has a line or fill of its own when it is not the automatic one
            boolean line = point.hasCustomLine() || !point.getStyle().line.isAutoStyle();
            boolean fill = point.hasCustomFill() || !point.getStyle().fill.isAuto();
            if (!line && !fill && !marker && !explosion) {
                continue;
            }
            sb.append("<c:dPt>");
            val("c:idx", i);
            if (marker) {
                marker(point.getMarker());
            }
            if (explosion) {
                val("c:explosion", point.getExplosion());
            }
            // Only the line and fill the point owns are passed on; spPr still drops either one
            // when it is automatic.
            spPr(line ? point.getStyle().line : null, fill ? point.getStyle().fill : null);
            sb.append("</c:dPt>");
        }
    }

    /** The label positions of the codes 1 to 9. */
    private static final String[] LABEL_POSITIONS = { null, "outEnd", "inEnd", "ctr", "inBase", "t", "b", "l", "r", "bestFit" };

    /** The data labels of a series: those of its points that show parts or a text of their own, then the series' own. */
    private void labels(ChartSeries series) {
        LabelOptions options = series.format.getLabelOptions();
        // The start position lets the whole dLbls element be removed when nothing turns out to be
        // shown.
        int start = sb.length();
        sb.append("<c:dLbls>");
        boolean any = options.showFlags != 0;
        for (int i = 0; i < series.getPointCount(); i++) {
            LabelOptions own = series.getPoint(i).format.getLabelOptions();
            // A point gets its own dLbl when its flags differ from the series' flags or it has its
            // own text, but never when its flags are 0.
            if ((own.showFlags != options.showFlags || own.customText != null) && own.showFlags != 0) {
                sb.append("<c:dLbl>");
                val("c:idx", i);
                if (own.customText != null) {
                    sb.append("<c:tx><c:rich><a:bodyPr/><a:lstStyle/><a:p><a:r><a:t>").append(XmlWriter.escapeXml(own.customText)).append("</a:t></a:r></a:p></c:rich></c:tx>");
                }
                labelFields(own, series.getPoint(i).format.getLabelFrame());
                sb.append("</c:dLbl>");
                any = true;
            }
        }
        if (!any) {
            // Neither the series nor any point shows a label, so the opening tag is removed from
            // the buffer.
            sb.setLength(start);
            return;
        }
        labelFields(options, series.format.getLabelFrame());
        sb.append("</c:dLbls>");
    }

    private void labelFields(LabelOptions options, TextFrame frame) {
        numFmt(frame);
        txPr(frame);
        // Position 0 and codes beyond the table write no position.
        if (options.position > 0 && options.position < LABEL_POSITIONS.length) {
            val("c:dLblPos", LABEL_POSITIONS[options.position]);
        }
        // The legend key is always off.
        val("c:showLegendKey", false);
        // Flag bits: 1 series name, 2 category, 4 value, 8 percent, 16 bubble size; flags 5 show
        // the value and the series name.
        val("c:showVal", (options.showFlags & 4) != 0);
        val("c:showCatName", (options.showFlags & 2) != 0);
        val("c:showSerName", (options.showFlags & 1) != 0);
        val("c:showPercent", (options.showFlags & 8) != 0);
        val("c:showBubbleSize", (options.showFlags & 16) != 0);
        if (options.separator != null) {
            sb.append("<c:separator>").append(XmlWriter.escapeXml(options.separator)).append("</c:separator>");
        }
    }

    /** The trend line types of the codes -1 (linear) and 0 to 4. */
    private void trendline(Trendline line) {
        sb.append("<c:trendline>");
        if (line.getName() != null) {
            sb.append("<c:name>").append(XmlWriter.escapeXml(line.getName())).append("</c:name>");
        }
        spPr(line.line, null);
        String[] types = { "poly", "exp", "log", "power", "movingAvg" };
        // Codes outside 0 to 4 are written as linear; order is written only for poly (0) and
        // period only for movingAvg (4).
        val("c:trendlineType", line.regressionType < 0 || line.regressionType > 4 ? "linear" : types[line.regressionType]);
        if (line.regressionType == 0) {
            val("c:order", line.order);
        } else if (line.regressionType == 4) {
            val("c:period", line.period);
        }
        if (line.forecast != 0) {
            val("c:forward", line.forecast);
        }
        if (line.backcast != 0) {
            val("c:backward", line.backcast);
        }
        // The intercept is written only when it is not automatic; forward and backward appear only
        // when non-zero.
        if (!line.isAutoIntercept()) {
            val("c:intercept", line.intercept);
        }
        val("c:dispRSqr", line.showRSquared);
        val("c:dispEq", line.showEquation);
        sb.append("</c:trendline>");
    }

    private void errorBar(ErrorBar bar) {
        sb.append("<c:errBars>");
        // Bar types up to 2 run along x and the rest along y; types 1 and 3 are plus and all
        // others minus, so 4 gives y and minus.
        val("c:errDir", bar.barType <= 2 ? "x" : "y");
        val("c:errBarType", bar.barType == 1 || bar.barType == 3 ? "plus" : "minus");
        String[] sources = { "fixedVal", "percentage", "fixedVal", "stdDev", "cust", "stdErr" };
        // The source is clamped to the table, so 0 and 2 both give fixedVal; a value is written
        // only for sources other than 3, 4 and 5.
        val("c:errValType", sources[Math.max(0, Math.min(bar.source, sources.length - 1))]);
        val("c:noEndCap", !bar.teeTop);
        if (bar.source != 3 && bar.source != 5 && bar.source != 4) {
            val("c:val", bar.value);
        }
        spPr(bar.line, null);
        sb.append("</c:errBars>");
    }

    /** The tick marks of the codes 0 none, 1 inside, 2 outside, 3 across. */
    private static final String[] MARKS = { "none", "in", "out", "cross" };
    private static final String[] LABEL_PLACES = { "none", "low", "high", "nextTo" };
    private static final String[] TIME_UNITS = { "days", "months", "years" };
    private static final String[] DISPLAY_UNITS = { null, "hundreds", "thousands", "tenThousands", "hundredThousands",
            "millions", "tenMillions", "hundredMillions", "billions", "trillions" };

    /**
     * Writes an axis of axis group g; element names its kind when the chart decides it (the x axis
     * of a scatter chart holds values), else the axis's own scale does.
     */
    private void axis(ChartAxis axis, ChartAxis crossed, int g, String element, String position) {
        // An element chosen by the caller takes precedence; otherwise a date axis gives dateAx, a
        // value axis gives valAx and any other axis gives catAx.
        String name = element != null ? element : axis.isDate() ? "c:dateAx" : axis.isValue() ? "c:valAx" : "c:catAx";
        // The id comes from the axis's own id within group g, so it matches the axId entries
        // chartGroup wrote for that group.
        int id = axisId(g, axis.getAxisId());
        boolean value = name.equals("c:valAx");
        sb.append('<').append(name).append('>');
        val("c:axId", id);
        sb.append("<c:scaling>");
        if (value) {
            ValueScale scale = axis.getValueScale();
            if (scale.logScale) {
                // A log scale always uses base 10.
                val("c:logBase", 10);
            }
            val("c:orientation", scale.reversed ? "maxMin" : "minMax");
            if (!scale.autoMax) {
                val("c:max", scale.max);
            }
            if (!scale.autoMin) {
                val("c:min", scale.min);
            }
        } else {
            // Category and date axes take their orientation from the category range; only date
            // axes add min and max.
            val("c:orientation", axis.getCategoryRange().reversed ? "maxMin" : "minMax");
            if (axis.isDate()) {
                DateScale dates = axis.getDateScale();
                if (!dates.autoMax) {
                    val("c:max", dates.max);
                }
                if (!dates.autoMin) {
                    val("c:min", dates.min);
                }
            }
        }
        sb.append("</c:scaling>");
        val("c:delete", !axis.isVisible());
        val("c:axPos", position);
        chartLine("c:majorGridlines", axis.majorGrid);
        chartLine("c:minorGridlines", axis.minorGrid);
        ChartBook links = source.getChartBook();
        // An axis title link is looked up by the axis id together with its group index.
        ChartBook.DataLink titleLink = links == null ? null : links.getAxisTitleLink(axis.getAxisId(), axis.getGroupIndex());
        if (axis.title.isVisible() && (axis.title.getText() != null || titleLink != null && titleLink.formula != null)) {
            title(axis.title, titleLink);
        }
        numFmt(axis.labels);
        // Masking with 3 keeps each index inside the four-entry tables.
        val("c:majorTickMark", MARKS[axis.majorTicks.getMark() & 3]);
        val("c:minorTickMark", MARKS[axis.minorTicks.getMark() & 3]);
        val("c:tickLblPos", LABEL_PLACES[axis.majorTicks.getLabelPosition() & 3]);
        spPr(axis.line, null);
        txPr(axis.labels);
        // The crossed axis id is built with the same group, so it matches that axis's own axId.
        val("c:crossAx", axisId(g, crossed.getAxisId()));
        // where this axis crosses the other is kept in the other's scale
        if (crossed.isValue() || crossed.getAxisId() == 1) {
            // For the crossing, max takes precedence over an explicit value, and an explicit value
            // takes precedence over autoZero.
            ValueScale cross = crossed.getValueScale();
            if (cross.crossAtMax) {
                val("c:crosses", "max");
            } else if (!cross.autoCross) {
                val("c:crossesAt", cross.crossAt);
            } else {
                val("c:crosses", "autoZero");
            }
        } else {
            AxisScale cross = crossed.getCategoryRange();
            if (cross.crossAtMax) {
                val("c:crosses", "max");
            } else if (!cross.autoCross) {
                val("c:crossesAt", cross.crossAt);
            } else {
                val("c:crosses", "autoZero");
            }
        }
        // Category and date axes write auto and a label offset; only category axes write a label
        // alignment.
        if (name.equals("c:catAx") || name.equals("c:dateAx")) {
            val("c:auto", "1");
            if (name.equals("c:catAx")) {
                val("c:lblAlgn", "ctr");
            }
            val("c:lblOffset", axis.getCategoryScale().labelOffset);
        }
        if (name.equals("c:dateAx")) {
            DateScale dates = axis.getDateScale();
            if (!dates.autoBase) {
                // Time units are clamped to 0 to 2: days, months or years.
                val("c:baseTimeUnit", TIME_UNITS[Math.max(0, Math.min(2, dates.baseUnit))]);
            }
            if (!dates.autoMajor) {
                val("c:majorUnit", dates.major);
                val("c:majorTimeUnit", TIME_UNITS[Math.max(0, Math.min(2, dates.majorUnit))]);
            }
            if (!dates.autoMinor) {
                val("c:minorUnit", dates.minor);
                val("c:minorTimeUnit", TIME_UNITS[Math.max(0, Math.min(2, dates.minorUnit))]);
            }
        }
        if (name.equals("c:catAx") || name.equals("c:serAx")) {
            // A series axis takes its label and tick skips from its series scale, not from the
            // category range.
            AxisScale scale = axis.getCategoryRange();
            if (name.equals("c:serAx")) {
                scale = axis.getSeriesScale();
            }
            // A skip is written only when it is above 1.
            if (scale.labelInterval > 1) {
                val("c:tickLblSkip", scale.labelInterval);
            }
            if (scale.markInterval > 1) {
                val("c:tickMarkSkip", scale.markInterval);
            }
            if (name.equals("c:catAx")) {
                val("c:noMultiLvlLbl", "0");
            }
        }
        if (value) {
            // between is used only when the crossed axis is a category axis whose range says so; a
            // value axis crossing another value axis always gets midCat.
            boolean between = !crossed.isValue() && crossed.getCategoryRange().isBetween();
            val("c:crossBetween", between ? "between" : "midCat");
            ValueScale scale = axis.getValueScale();
            if (!scale.autoMajor) {
                val("c:majorUnit", scale.majorUnit);
            }
            if (!scale.autoMinor) {
                val("c:minorUnit", scale.minorUnit);
            }
            if (scale.displayUnits != 0) {
                sb.append("<c:dispUnits>");
                // Codes 1 to 9 are built-in units; a negative code or one of 10 or more is written
                // as a custom unit from customUnit.
                if (scale.displayUnits > 0 && scale.displayUnits < DISPLAY_UNITS.length) {
                    val("c:builtInUnit", DISPLAY_UNITS[scale.displayUnits]);
                } else {
                    val("c:custUnit", scale.customUnit);
                }
                sb.append("</c:dispUnits>");
            }
        }
        sb.append("</").append(name).append('>');
    }

    private void numFmt(TextFrame frame) {
        if (frame.numberFormat != null) {
            sb.append("<c:numFmt formatCode=\"").append(XmlWriter.escapeXml(frame.numberFormat)).append("\" sourceLinked=\"")
                    .append(frame.sourceLinked ? 1 : 0).append("\"/>");
        }
    }

    private void legend() {
        sb.append("<c:legend>");
        // The plot area's fill type picks the legend position: 0 b, 1 tr, 2 t, 3 r, 4 l, and any
        // other value r.
        String[] positions = { "b", "tr", "t", "r", "l" };
        int type = chart.plotArea.getFillType();
        val("c:legendPos", type >= 0 && type < positions.length ? positions[type] : "r");
        // Only hidden entries are written, each numbered by its position i in the plot, not by the
        // series index.
        for (int i = 0; i < chart.plot.getSeriesCount(); i++) {
            if (!chart.plot.getSeries(i).legendEntry.isShown()) {
                sb.append("<c:legendEntry>");
                val("c:idx", i);
                val("c:delete", true);
                sb.append("</c:legendEntry>");
            }
        }
        layout(chart.plotArea.options);
        Object overlay = chart.getXmlParts().get("c:legend/c:overlay");
        // A kept overlay value is written back; without one the legend does not overlap the plot.
        val("c:overlay", overlay instanceof String ? (String) overlay : "0");
        spPr(chart.plotArea.line, chart.plotArea.fill);
        txPr(chart.plotArea);
        sb.append("</c:legend>");
    }

    private void printSettings(ChartInfo info) {
        sb.append("<c:printSettings><c:headerFooter/><c:pageMargins b=\"").append(info.bottomMargin).append("\" l=\"")
                .append(info.leftMargin).append("\" r=\"").append(info.rightMargin).append("\" t=\"").append(info.topMargin)
                .append("\" header=\"").append(info.headerMargin).append("\" footer=\"").append(info.footerMargin)
                .append("\"/><c:pageSetup paperSize=\"").append(info.paperSize).append("\" orientation=\"")
                .append(info.landscape ? "landscape" : "portrait").append('"');
        // A first page number is written only when page numbering is not automatic.
        if (!info.autoPageNumber) {
            sb.append(" firstPageNumber=\"").append(info.pageStart).append("\" useFirstPageNumber=\"1\"");
        }
        if (info.blackAndWhite) {
            sb.append(" blackAndWhite=\"1\"");
        }
        sb.append("/></c:printSettings>");
    }
}

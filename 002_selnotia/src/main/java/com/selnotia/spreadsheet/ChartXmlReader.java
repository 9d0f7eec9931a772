package com.selnotia.spreadsheet;

import com.selnotia.chart.AreaFormat;
import com.selnotia.chart.Axis;
import com.selnotia.chart.AxisGroup;
import com.selnotia.chart.AxisScaling;
import com.selnotia.chart.CatAxis;
import com.selnotia.chart.ChartConfig;
import com.selnotia.chart.ChartGroup;
import com.selnotia.chart.ChartInfo;
import com.selnotia.chart.ChartSeries;
import com.selnotia.chart.ChartSettings;
import com.selnotia.chart.ChartTitle;
import com.selnotia.chart.CrossAxis;
import com.selnotia.chart.DataLabels;
import com.selnotia.chart.DataPoint;
import com.selnotia.chart.DateAxis;
import com.selnotia.chart.ErrorBar;
import com.selnotia.chart.ErrorBarFormat;
import com.selnotia.chart.FormatContext;
import com.selnotia.chart.FormatState;
import com.selnotia.chart.Legend;
import com.selnotia.chart.LegendEntry;
import com.selnotia.chart.ManualLayout;
import com.selnotia.chart.Marker;
import com.selnotia.chart.ModelBase;
import com.selnotia.chart.RawXmlPart;
import com.selnotia.chart.ShapeGroup;
import com.selnotia.chart.SheetModel;
import com.selnotia.chart.TextElement;
import com.selnotia.chart.TextFormat;
import com.selnotia.chart.Trendline;
import com.selnotia.chart.UpDownBar;
import com.selnotia.chart.ValAxis;
import com.selnotia.chart.View3D;
import com.selnotia.chart.View3DSettings;
import com.selnotia.chart.WallFloor;
import com.selnotia.drawing.PictureData;
import com.selnotia.render.ShapeItem;
import com.selnotia.format.Color2;
import com.selnotia.graphics.ColorKey;
import com.selnotia.graphics.ColorProps;
import com.selnotia.graphics.FillProps;
import com.selnotia.graphics.LineProps;
import com.selnotia.graphics.reader.ColorParser;
import com.selnotia.packaging.Relationship;
import com.selnotia.packaging.RelationshipSet;
import com.selnotia.packaging.XmlUtil;
import com.selnotia.packaging.ZipPackage;
import com.selnotia.util.CacheGrid;
import com.selnotia.util.CachePoint;
import com.selnotia.util.FormatCode;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;
import com.selnotia.util.CharBuffer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartXmlReader {
    private final Vector seriesByOrder = new Vector();
    private short chartType=-1;
    private ArrayList chartList=new ArrayList();
    private final HashMap axisById = new HashMap();
    private int plotSeriesCount = 0;

    private ChartLoader chartLoader;
    private Workbook workbook;
    private ChartContext chartContext;
    ChartBook chartBook;

    public ChartXmlReader() {
    }

    public void read(ChartLoader loader, ChartContext context, ZipPackage zip, String path) {
        try {
            this.chartLoader = loader;
            this.chartContext = context;
            this.workbook = (Workbook) Worksheet2.asWorksheet(this.chartContext.sheetLink.getSheet()).getBook();
            String relPath = XlsxWorkbookReader.getRelsPath(path);
            context.getConfig().rels = ChartLoader.readRelationships(zip, relPath);
            Document doc = XmlUtil.parse(zip.read(path));
            if (doc != null) {
                readChartElement(doc.getDocumentElement(), context, zip, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readChartElement(Element el, ChartContext context, ZipPackage zip, String constantString) throws InvalidArgumentException {
        this.chartBook = (ChartBook) context.getBook();
        Element temp = XmlUtil.findChild(el, "c:roundedCorners");
        if (temp != null && XmlUtil.hasAttr(temp, "val")) {
            context.roundedCorners = XmlUtil.getBool(temp, "val");
        }
        temp = XmlUtil.findChild(el, "c:style");
        if (temp != null && XmlUtil.hasAttr(temp, "val")) {
            context.setStyle(XmlUtil.getInt(temp, "val"));
        }
        storeChartXml(context, XmlUtil.findChild(el, "c:pivotSource"));
        storeCleanXml(context, XmlUtil.findChild(el, "mc:AlternateContent"));
        readChartBody(context, XmlUtil.findChild(el, "c:chart"));
        readPrintSettings(context.getConfig().getInfo(), el);
        readTextProperties((TextElement) context.getConfig().getSettings((FormatContext) null), el);
        readShapeFormat(context.getConfig().settings, el);
        readUserShapes(context, el, zip, constantString);
        readExtLst(context, el, zip, constantString);
    }

    private void storeCleanXml(ChartContext context, Element el) {
        if (el != null) {
            StringWriter writer = new StringWriter();
            try {
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                transformer.setParameter("xmlns", "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");
                transformer.transform(new DOMSource(el), new StreamResult(writer));
                String xml = writer.toString();
                xml = xml.substring(xml.indexOf("?>") + 2);
                String constantStr = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
                // strip every spreadsheetml default namespace declaration from the fragment
                for (int i = xml.indexOf(constantStr); i != -1; i = xml.indexOf(constantStr)) {
                    String part1 = xml.substring(0, i);
                    String part2 = xml.substring(i + constantStr.length());
                    xml = part1 + part2;
                }
                context.getConfig().setCleanXml(xml);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void readUserShapes(ChartContext context, Element el, ZipPackage zip, String path) throws InvalidArgumentException {
        Element usersShapes = XmlUtil.findChild(el, "c:userShapes");
        if (usersShapes == null) {
            return;
        }
        String id = XmlUtil.getAttr(usersShapes, "r:id");
        XlsxWorkbookReader.getRelsPath(path);
        String target = StyleReader.resolvePartPath(this.chartContext.getConfig().rels.get(id).getTarget());
        String targetRels = XlsxWorkbookReader.getRelsPath(target);
        if (target != null) {
            try {
                Document doc = XmlUtil.parse(zip.read(target));
                if (doc != null) {
                    RelationshipSet package_ = ChartLoader.readRelationships(zip, targetRels);
                    this.chartContext.getConfig().userShapes = package_;
                    Hashtable shapeRels = package_ != null ? package_.getAll() : new Hashtable();
                    Element root = doc.getDocumentElement();
                    readShapeAnchors(XmlUtil.getElements(root, "cdr:relSizeAnchor"), shapeRels);
                    readShapeAnchors(XmlUtil.getElements(root, "cdr:absSizeAnchor"), shapeRels);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void readExtLst(ChartContext context, Element element, ZipPackage zip, String path) throws InvalidArgumentException {
        Element elm = XmlUtil.findChild(element, "c:extLst");
        if (elm == null) {
            return;
        }

        StringWriter writer = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(elm), new StreamResult(writer));
            String xml = writer.toString();
            int i = xml.indexOf("?>");
            xml = xml.substring(i + 2);
            context.getConfig().extLst = xml;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void readShapeAnchors(NodeList nl, Hashtable shapeRels) {
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                Element anchor = (Element) n;
                Element pic = XmlUtil.findChild(anchor, "cdr:pic");
                if (pic != null) {
                    Element blipFill = XmlUtil.findChild(pic, "cdr:blipFill");
                    if (blipFill != null) {
                        Element blip = XmlUtil.findChild(blipFill, "a:blip");
                        if (blip != null && XmlUtil.hasAttr(blip, "r:embed")) {
                            String id = XmlUtil.getAttr(blip, "r:embed");
                            Relationship rel = (Relationship) shapeRels.get(id);
                            rel.getTarget();
                            chartContext.getConfig().images.add(rel);
                        }
                    }
                }
            }
        }
    }

    private void storeXmlFragment(RawXmlPart item, Element element) throws InvalidArgumentException {
        if (element == null) {
            return;
        }
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            String xml = writer.toString();
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
            item.setXml(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeChartXml(ChartContext context, Element element) throws InvalidArgumentException {
        if (element == null) {
            return;
        }
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            String xml = writer.toString();
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
            context.getConfig().setChartXml(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeFormatXml(ChartContext context, Element element) throws InvalidArgumentException {
        if (element == null) {
            return;
        }
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            String xml = writer.toString();
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
            context.getConfig().setFormatXml(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readChartBody(ChartContext context, Element elm) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:pivotFmts");
        if (temp != null) {
            storeFormatXml(context, temp);
        }
        temp = XmlUtil.findChild(elm, "c:autoTitleDeleted");
        if (temp != null && XmlUtil.getInt(temp, "val") != 0) {
            this.chartBook.deleteAutoTitle();
        }

        temp = XmlUtil.findChild(elm, "c:title");
        if (temp != null) {
            ChartSettings settings = context.getConfig().getTitleSettings();
            String contantStr = "Chart Title";
            ChartTitle title = settings.getTitle((FormatContext) null);
            readTitle(settings, title, contantStr, temp);
            if (title.isLinked()) {
                chartBook.setLinkedTitle(title.getText().toString());
            } else {
                chartBook.setTitle(title.getText().toString());
            }

        }

        Element plotarea = XmlUtil.findChild(elm, "c:plotArea");
        readPlotArea(context.getConfig().getPlotArea(), plotarea);

        temp = XmlUtil.findChild(elm, "c:legend");
        if (temp != null) {
            readLegend(context.getConfig().getLegend(), temp);
        }

        temp = XmlUtil.findChild(elm, "c:plotVisOnly");
        if (temp != null) {
            context.getConfig().getOptions().setPlotVisibleOnly(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:dispBlanksAs");
        if (temp != null) {
            String val = XmlUtil.getAttr(temp, "val");
            context.getConfig().getPlotArea().setDispBlanks(parseDispBlanks(val));
        }
        temp = XmlUtil.findChild(elm, "c:showDLblsOverMax");
        if (temp != null) {
            boolean val = XmlUtil.getBool(temp, "val");
            context.getConfig().showLabelsOverMax = val;
        }

        temp = XmlUtil.findChild(elm, "c:view3D");
        if (temp != null) {
            read3DView(context.getConfig().getPlotArea().getView3D(), temp);
        }

        temp = XmlUtil.findChild(elm, "c:backWall");
        if (temp != null) {
            readWallFloor((WallFloor) context.getConfig().getPlotArea().getBackWall(), temp);
        }

        temp = XmlUtil.findChild(elm, "c:floor");
        if (temp != null) {
            readWallFloor((WallFloor) context.getConfig().getPlotArea().getFloor(), temp);
        }
    }

    private void readTitle(ChartSettings settings, ChartTitle title, String s, Element element) {
        title.clearText();

        readLayout(settings, element);

        Element temp = XmlUtil.findChild(element, "c:overlay");
        if (temp != null && XmlUtil.hasAttr(temp, "val")) {
            settings.overlay = XmlUtil.getBool(temp, "val");
        }

        if (XmlUtil.findChild(element, "c:tx") != null) {
            readTitleText((TextElement) title, element);
        } else {
            if (s != null) {
                title.setText(s);
            }
            settings.autoText = true;
        }

        readShapeFormat(settings, element);
        readTextProperties((TextElement) title, element);
    }

    private short parseDispBlanks(String val) {
        if (val != null) {
            if (val.equalsIgnoreCase("gap")) {
                return 0;
            } else if (val.equalsIgnoreCase("zero")) {
                return 1;
            } else if (val.equalsIgnoreCase("span")) {
                return 2;
            }
        }
        return 0;
    }

    private void readPrintSettings(ChartInfo info, Element temp) throws InvalidArgumentException {
        temp = XmlUtil.findChild(temp, "c:printSettings");
        if (temp == null) {
            return;
        }

        readPageMargins(info, temp);
        readPageSetup(info, temp);
    }

    private void readPageMargins(ChartInfo info, Element temp) {
        Element printSettings = XmlUtil.findChild(temp, "c:pageMargins");
        if (printSettings == null) {
            return;
        }
        if (XmlUtil.hasAttr(printSettings, "b")) {
            info.setBottomMargin(XmlUtil.getDouble(printSettings, "b"));
        }

        if (XmlUtil.hasAttr(printSettings, "l")) {
            info.setLeftMargin(XmlUtil.getDouble(printSettings, "l"));
        }

        if (XmlUtil.hasAttr(printSettings, "r")) {
            info.setRightMargin(XmlUtil.getDouble(printSettings, "r"));
        }

        if (XmlUtil.hasAttr(printSettings, "t")) {
            info.setTopMargin(XmlUtil.getDouble(printSettings, "t"));
        }

        if (XmlUtil.hasAttr(printSettings, "header")) {
            info.setHeaderMargin(XmlUtil.getDouble(printSettings, "header"));
        }

        if (XmlUtil.hasAttr(printSettings, "footer")) {
            info.setFooterMargin(XmlUtil.getDouble(printSettings, "footer"));
        }
    }

    private void readPageSetup(ChartInfo info, Element temp) throws InvalidArgumentException {
        temp = XmlUtil.findChild(temp, "c:pageSetup");
        if (temp == null) {
            return;
        }

        if (XmlUtil.hasAttr(temp, "paperSize")) {
            info.setPaperSize((short) XmlUtil.getInt(temp, "paperSize"));
        }

        if (XmlUtil.hasAttr(temp, "firstPageNumber")) {
            info.setFirstPageNumber(XmlUtil.getInt(temp, "firstPageNumber"));
        }

        if (XmlUtil.hasAttr(temp, "orientation")) {
            info.setLandscape(!XmlUtil.getAttr(temp, "orientation").equalsIgnoreCase("portrait"));
        }

        if (XmlUtil.hasAttr(temp, "blackAndWhite")) {
            info.setBlackAndWhite(XmlUtil.getBool(temp, "blackAndWhite"));
        }

        if (XmlUtil.hasAttr(temp, "useFirstPageNumber")) {
            info.setUseFirstPageNumber(XmlUtil.getBool(temp, "useFirstPageNumber"));
        }

        if (XmlUtil.hasAttr(temp, "horizontalDpi")) {
            info.horizontalDpi = (short) XmlUtil.getInt(temp, "horizontalDpi");
        }

        if (XmlUtil.hasAttr(temp, "verticalDpi")) {
            info.verticalDpi = (short) XmlUtil.getInt(temp, "verticalDpi");
        }

        if (XmlUtil.hasAttr(temp, "copies")) {
            info.setCopies(XmlUtil.getInt(temp, "copies"));
        }
    }

    private void readLegend(ShapeGroup shapeGroup, Element temp) {
        Legend legend = shapeGroup.getLegendBody((FormatContext) null);
        legend.setVisible(true);
        legend.reset();
        ArrayList entries = legend.getEntries();
        for (LegendEntry entry : (ArrayList<LegendEntry>) entries) {
            entry.reset();
        }

        readLayout(shapeGroup, temp);
        NodeList nl = XmlUtil.getElements(temp, "c:legendEntry");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                readLegendEntry(entries, (Element) nl.item(i));
            }
        }

        Element part = XmlUtil.findChild(temp, "c:legendPos");
        if (part != null && XmlUtil.hasAttr(part, "val")) {
            String alignment = XmlUtil.getAttr(part, "val");
            legend.setPosition(parseLegendPos(alignment));
        }

        part = XmlUtil.findChild(temp, "c:overlay");
        if (part != null && XmlUtil.hasAttr(part, "val")) {
            shapeGroup.overlay = XmlUtil.getBool(part, "val");
        }

        readTextProperties((TextElement) legend, temp);
        readShapeFormat(shapeGroup, temp);
    }

    private void readLegendEntry(ArrayList legendEntries, Element elm) {
        int index = -1;
        boolean delete = false;
        Element temp = XmlUtil.findChild(elm, "c:delete");
        if (temp != null) {
            delete = XmlUtil.getBool(temp, "val");
        }
        temp = XmlUtil.findChild(elm, "c:idx");
        if (temp != null) {
            index = XmlUtil.getInt(temp, "val");
        }
        if (index == -1) {
            return;
        }

        LegendEntry entry = (LegendEntry) legendEntries.get(index);
        entry.setVisible(!delete);
        readTextProperties((TextElement) entry, elm);
    }

    private short parseLegendPos(String alignment) {
        if (alignment != null) {
            if (alignment.equalsIgnoreCase("b")) {
                return 0;
            } else if (alignment.equalsIgnoreCase("l")) {
                return 4;
            } else if (alignment.equalsIgnoreCase("r")) {
                return 3;
            } else if (alignment.equalsIgnoreCase("t")) {
                return 2;
            } else if (alignment.equalsIgnoreCase("tr")) {
                return 1;
            } else if (alignment.equalsIgnoreCase("r")) {
                return 3;
            }
        }
        return 0;
    }


    private void readPlotArea(ChartConfig config, Element el) throws InvalidArgumentException {
        readLayout(config.plotArea, el);
        readShapeFormat(config.plotArea, el);
        boolean has3DCharts = false;
        boolean hasAxisShared = false;
        ArrayList pieContexts = new ArrayList(2);
        this.plotSeriesCount = el.getElementsByTagName("c:ser").getLength();

        for (int i = -1; ; ) {
            NodeList nl = el.getChildNodes();
            for (int len = nl.getLength(); ++i < len; ) {
                Node n = nl.item(i);
                if (n instanceof Element) {
                    ChartGroup cg = null;
                    boolean isStock = false;
                    Element chartNode = (Element) n;
                    String name = n.getNodeName();
                    if ("c:bar3DChart".equals(name)) {
                        has3DCharts = true;
                        cg = createChartGroup(config.getGroup(0), (short) 0);
                    } else if ("c:barChart".equals(name)) {
                        cg = createChartGroup(config.getGroup(0), (short) 0);
                    } else if ("c:area3DChart".equals(name)) {
                        has3DCharts = true;
                        cg = createChartGroup(config.getGroup(0), (short) 2);
                    } else if ("c:areaChart".equals(name)) {
                        cg = createChartGroup(config.getGroup(0), (short) 2);
                    } else if ("c:bubbleChart".equals(name)) {
                        cg = createChartGroup(config.getGroup(0), (short) 9);
                    } else if ("c:doughnutChart".equals(name)) {
                        AxisGroup group = config.getGroup(0);
                        cg = createChartGroup(group, (short) 7);
                        pieContexts.add(group);
                    } else if ("c:line3DChart".equals(name)) {
                        has3DCharts = true;
                        cg = createChartGroup(config.getGroup(0), (short) 1);
                    } else if ("c:lineChart".equals(name)) {
                        cg = createChartGroup(config.getGroup(0), (short) 1);
                    } else if ("c:ofPieChart".equals(name)) {
                        AxisGroup group = config.getGroup(0);
                        cg = createChartGroup(group, (short) 10);
                        pieContexts.add(group);
                    } else if ("c:pie3DChart".equals(name)) {
                        has3DCharts = true;
                        AxisGroup group = config.getGroup(0);
                        cg = createChartGroup(group, (short) 6);
                        pieContexts.add(group);
                    } else if ("c:pieChart".equals(name)) {
                        AxisGroup group = config.getGroup(0);
                        cg = createChartGroup(group, (short) 6);
                        pieContexts.add(group);
                    } else if ("c:radarChart".equals(name)) {
                        cg = createChartGroup(config.getGroup(0), (short) 11);
                    } else if ("c:scatterChart".equals(name)) {
                        cg = createChartGroup(config.getGroup(0), (short) 8);
                    } else if ("c:stockChart".equals(name)) {
                        isStock = true;
                        cg = createChartGroup(config.getGroup(0), (short) 1);
                    } else if ("c:surfaceChart".equals(name)) {
                        cg = createChartGroup(config.getGroup(0), (short) 13);
                    } else if ("c:surface3DChart".equals(name)) {
                        has3DCharts = true;
                        cg = createChartGroup(config.getGroup(0), (short) 13);
                    } else if ("c:catAx".equals(name)) {
                        Axis axis = readAxis(catAxis, hasAxisShared, chartNode);
                        if (axis.getAxisType() == axisValue) {
                            hasAxisShared = true;
                        }
                    } else if ("c:valAx".equals(name)) {
                        Axis axis = readAxis(valAxis, hasAxisShared, chartNode);
                        if (axis.getAxisType() == axisValue) {
                            hasAxisShared = true;
                        }
                    } else if ("c:dateAx".equals(name)) {
                        Axis axis = readAxis(dateAxis, hasAxisShared, chartNode);
                        if (axis.getAxisType() == axisValue) {
                            hasAxisShared = true;
                        }
                    } else if ("c:serAx".equals(name)) {
                        Axis axis = readAxis(serAxis, hasAxisShared, chartNode);
                        if (axis.getAxisType() == axisValue) {
                            hasAxisShared = true;
                        }
                    } else if ("c:dTable".equals(name)) {
                        storeXmlFragment(config.dataTable, chartNode);
                    }
                    if (cg != null) {
                        cg.setThreeD(has3DCharts);
                        readChartGroup(config, cg, chartNode);
                        if (isStock) {
                            cg.finishGroup();
                        }
                    }
                }
            }
            break;
        }
        for (int i = 0; i < seriesByOrder.size(); i++) {
            try {
                ChartSeries series = (ChartSeries) seriesByOrder.get(i);
                if (series != null) {
                    series.setOrder(i);
                }
            } catch (InvalidArgumentException e) {
            }
        }
        config.finishSeries();
        this.chartBook.updateSeries();
        this.chartBook.updateAxes();


        if (pieContexts.size() > 0) {
            config.setGroupAt((AxisGroup) pieContexts.get(0), 0);
            if (pieContexts.size() > 1) {
                config.setGroupAt((AxisGroup) pieContexts.get(1), 1);
            }
        } else {
            for (int i = 0; i < this.chartList.size(); i++) {
                AxisGroup group = (AxisGroup) this.chartList.get(i);
                if (group.isVaryColors()) {
                    config.setGroupAt(group, 0);
                } else {
                    config.setGroupAt(group, 1);
                }
            }
        }
        chartContext.getConfig().setChartType(chartType, false, true);

    }


    static int catAxis = 0;
    static int valAxis = 1;
    static int dateAxis = 2;
    static int serAxis = 3;


    static int axisNone = 0;
    static int axisValue = 1;
    static int axisCategory = 2;


    private ChartGroup createChartGroup(AxisGroup group, short type) {
        short previousType = this.chartType;
        if (type != previousType) {
            if (this.chartType == -1) {
                this.chartType = type;
            } else {
                this.chartType = 5;
            }
        }

        if (this.chartType == 5 && !isBarOrLineType(type)) {
            // Change multiple chart type not supported yet to bar chart
            type = 0;
            if (type == previousType) {
                this.chartType = type;
            }
        }

        return group.createGroup(type);
    }

    public static boolean isBarOrLineType(short type) {
        if (type == 0 || type == 1 || type == 2 || type == 3) {
            return true;
        }
        return false;
    }


    private void readChartGroup(ChartConfig config, ChartGroup group, Element el) throws InvalidArgumentException {
        short groupType = group.getGroupType();

        ArrayList series = new ArrayList();
        int n = 0;
        AxisGroup axisGroup = null;
        group.setGapWidth(150);
        NodeList nl = XmlUtil.getElements(el, "c:axId");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element p = (Element) nl.item(i);
                int id = XmlUtil.getInt(p, "val");
                Axis axis;
                if (n == 0) {
                    axisGroup = axisById.get(String.valueOf(id)) != null ? ((Axis) this.axisById.get(String.valueOf(id))).getOwner() : config.getGroup(0);
                    if (!this.chartList.contains(axisGroup)) {
                        this.chartList.add(axisGroup);
                    }
                    axis = axisGroup.getCatAxis();
                } else if (n == 1) {
                    axis = axisGroup.getValAxis();
                } else {
                    axis = axisGroup.getSerAxis();
                }
                this.axisById.put(String.valueOf(id), axis);
                n++;
            }
        }


        nl = XmlUtil.getElements(el, "c:ser");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element p = (Element) nl.item(i);
                SeriesState state = readSeries(config, p);
                series.add(state);
                group.addSeries(state.getSeries());
            }
        }

        nl = XmlUtil.getElements(el, "c:shape");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element p = (Element) nl.item(i);
                int shape = parseShapeType(XmlUtil.getAttr(p, "val"));
                for (SeriesState state : (ArrayList<SeriesState>) series) {
                    if (!state.isShaped()) {
                        applyShapeType(state.getSeries(), shape);
                    }
                }
            }
        }

        Element temp = XmlUtil.findChild(el, "c:varyColors");
        if (temp != null) {
            group.setVaryColors(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:radarStyle");
        if (temp != null) {
            group.radarStyle = parseRadarStyle(XmlUtil.getAttr(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:wireframe");
        if (temp != null) {
            group.wireframe = XmlUtil.getBool(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:dropLines");
        if (temp != null) {

            readShapeProperties(group.getDropLines().getShapeFormat(), temp);
        }
        temp = XmlUtil.findChild(el, "c:gapDepth");
        if (temp != null) {
            group.setGapDepth(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:grouping");
        if (temp != null) {
            if (groupType != 4 && groupType != 0) {
                switch (parseGrouping(XmlUtil.getAttr(temp, "val"))) {

                    case 1:
                        group.setOverlap(true);
                        group.setStacked(true);
                        break;
                    case 2:
                        group.setStacked(true);
                        break;
                }
            } else {
                switch (parseGrouping(XmlUtil.getAttr(temp, "val"))) {

                    case 1:
                        group.setOverlap(true);
                        group.setStacked(true);
                        break;
                    case 2:
                        group.setStacked(true);
                        break;
                    case 3:
                        group.setPercent(true);
                        break;
                    case 4:
                        group.setPercent(false);
                        break;
                }
            }
        }

        temp = XmlUtil.findChild(el, "c:barDir");
        if (temp != null) {
            int dir = parseBarDir(XmlUtil.getAttr(temp, "val"));
            if (dir == barDirBar) {
                group.setType((short) 4);
            }
        }

        temp = XmlUtil.findChild(el, "c:gapWidth");
        if (temp != null) {
            group.setGapWidth(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:overlap");
        if (temp != null) {
            group.setOverlapValue(-XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:serLines");
        if (temp != null) {
            readShapeProperties(group.getSerLines().getShapeFormat(), temp);
        }

        temp = XmlUtil.findChild(el, "c:bubbleScale");
        if (temp != null) {
            group.setBubbleScale(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:firstSliceAng");
        if (temp != null) {
            group.setFirstSliceAngle(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:holeSize");
        if (temp != null) {
            group.setHoleSize(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:hiLowLines");
        if (temp != null) {
            readShapeProperties(group.getHiLowLines().getShapeFormat(), temp);
        }

        temp = XmlUtil.findChild(el, "c:upDownBars");
        if (temp != null) {
            readUpDownBars(group, temp);
        }


        temp = XmlUtil.findChild(el, "c:custSplit");
        if (temp != null) {
            readSecondPiePt(group, temp);
        }

        temp = XmlUtil.findChild(el, "c:ofPieType");
        if (temp != null) {
            group.setOfPie(parseOfPieType(XmlUtil.getAttr(temp, "val")) == barKindBar);
        }

        temp = XmlUtil.findChild(el, "c:secondPieSize");
        if (temp != null) {
            group.setSecondPieSize(XmlUtil.getInt(temp, "val"));
        }

        short builtInSplit = -1;
        temp = XmlUtil.findChild(el, "c:splitType");
        if (temp != null) {
            builtInSplit = parseSplitType(XmlUtil.getAttr(temp, "val"));
            if (builtInSplit == splitAuto) {
                group.setAutoSplit(true);

            } else {
                group.setSplitType(builtInSplit);
            }
        }

        temp = XmlUtil.findChild(el, "c:splitPos");
        if (temp != null) {
            switch (builtInSplit) {
                case 1:
                    group.setSplitPosCount(XmlUtil.getInt(temp, "val"));
                    break;
                case 2:
                    group.setSplitPosPercent(XmlUtil.getInt(temp, "val"));
                    break;
                case 3:
                    group.setSplitPosValue(XmlUtil.getDouble(temp, "val"));
                    break;
            }
        }
        if (axisGroup != null) {
            group.setOwner(axisGroup);
            axisGroup.setGroup(group);
        }
    }


    static int barDirBar = 0;
    static int barDirCol = 1;
    static int barKindBar = 0;
    static int barKindPie = 1;
    static int splitAuto = 0;
    static int splitCust = 1;
    static int splitPercent = 2;
    static int splitPos = 3;
    static int splitVal = 4;


    private short parseSplitType(String type) {
        if (type != null) {
            if (type.equalsIgnoreCase("auto")) {
                return 0;
            } else if (type.equalsIgnoreCase("cust")) {
                return 1;
            } else if (type.equalsIgnoreCase("percent")) {
                return 2;
            } else if (type.equalsIgnoreCase("pos")) {
                return 3;
            } else if (type.equalsIgnoreCase("val")) {
                return 4;
            }
        }
        return 0;
    }

    private int parseRadarStyle(String style) {
        if (style != null) {
            if (style.equalsIgnoreCase("filled")) {
                return 0;
            } else if (style.equalsIgnoreCase("marker")) {
                return 1;
            } else if (style.equalsIgnoreCase("standard")) {
                return 2;
            }
        }
        return 0;
    }

    private int parseOfPieType(String type) {
        if (type != null) {
            if (type.equalsIgnoreCase("bar")) {
                return 0;
            } else if (type.equalsIgnoreCase("pie")) {
                return 1;
            }
        }
        return 0;
    }

    private int parseShapeType(String shape) {
        if (shape != null) {
            if (shape.equalsIgnoreCase("box")) {
                return 0;
            } else if (shape.equalsIgnoreCase("cone")) {
                return 1;
            } else if (shape.equalsIgnoreCase("coneToMax")) {
                return 2;
            } else if (shape.equalsIgnoreCase("cylinder")) {
                return 3;
            } else if (shape.equalsIgnoreCase("pyramid")) {
                return 4;
            } else if (shape.equalsIgnoreCase("pyramidToMax")) {
                return 5;
            }
        }
        return 0;
    }

    private void applyShapeType(ChartSeries series, int shape) {
        switch (shape) {
            case 1:
                series.setGapDepth(100);
                series.setShape(4);
                break;
            case 2:
            case 3:
                series.setGapDepth(1);
                series.setShape(48);
                break;
            case 4:
                series.setShape(48);
                break;
            case 5:
            case 6:
                series.setGapDepth(1);
                series.setShape(4);
                break;
        }
    }

    private int parseBarDir(String dir) {
        if (dir != null) {
            if (dir.equalsIgnoreCase("bar")) {
                return 0;
            } else if (dir.equalsIgnoreCase("col")) {
                return 1;
            }
        }
        return 0;
    }

    private int parseGrouping(String grouping) {
        if (grouping != null) {
            if (grouping.equalsIgnoreCase("standard")) {
                return 0;
            } else if (grouping.equalsIgnoreCase("percentStacked")) {
                return 1;
            } else if (grouping.equalsIgnoreCase("stacked")) {
                return 2;
            } else if (grouping.equalsIgnoreCase("clustered")) {
                return 3;
            }
        }
        return 0;
    }

    private void readSecondPiePt(ChartGroup group, Element element) {
        Element secondPiePt = XmlUtil.findChild(element, "c:secondPiePt");
        group.setSecondPiePoint(XmlUtil.getInt(secondPiePt, "val"));
    }

    private void readUpDownBars(ChartGroup group, Element elm) {
        group.setUpDown(true);
        Element temp = XmlUtil.findChild(elm, "c:upBars");
        UpDownBar upBar = (UpDownBar) group.getUpBars();
        readUpDownBar(upBar, temp);

        temp = XmlUtil.findChild(elm, "c:downBars");
        UpDownBar downBar = (UpDownBar) group.getDownBars();
        readUpDownBar(downBar, temp);
    }

    private void readUpDownBar(AreaFormat.EffectProps props, Element el) {
        props.setVisible(true);
        readShapeProperties((ShapeItem) props, el);
    }

    private SeriesState readSeries(ChartConfig config, Element element) throws InvalidArgumentException {
        ChartSeries series = config.addSeries();
        SeriesState state = new SeriesState(series);
        boolean add = true;
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                Element p = (Element) n;
                String name = n.getNodeName();
                if (name.equalsIgnoreCase("c:idx")) {
                    int index = XmlUtil.getInt(p, "val");
                    series.setIndex(index);
                    series.index = index;
                } else if (name.equalsIgnoreCase("c:cat")) {
                    readCategories(series, p);
                } else if (name.equalsIgnoreCase("c:xVal")) {
                    readCategories(series, p);
                } else if (name.equalsIgnoreCase("c:order")) {
                    int order = XmlUtil.getInt(p, "val");
                    if (order >= 0 && order < this.plotSeriesCount) {
                        if (order >= this.seriesByOrder.size()) {
                            this.seriesByOrder.setSize(order + 1);
                        }
                        this.seriesByOrder.set(order, series);
                        add = false;
                    }
                } else if (name.equalsIgnoreCase("c:val")) {
                    readValues(series, p);
                } else if (name.equalsIgnoreCase("c:yVal")) {
                    readValues(series, p);
                } else if (name.equalsIgnoreCase("c:tx")) {
                    readSeriesName(series, p);
                } else if (name.equalsIgnoreCase("c:dLbls")) {
                    readDataLabels(series, p);
                    state.markLabels();
                } else if (name.equalsIgnoreCase("c:errBars")) {
                    readErrorBars(series, p);
                } else if (name.equalsIgnoreCase("c:trendline")) {
                    readTrendline(series.getTrendline(), p);
                } else if (name.equalsIgnoreCase("c:invertIfNegative")) {
                    series.setInvertIfNegative(XmlUtil.getBool(p, "val"));
                } else if (name.equalsIgnoreCase("c:bubbleSize")) {
                    readBubbleSize(series, p);
                } else if (name.equalsIgnoreCase("c:bubble3D")) {
                    series.bubble3D = XmlUtil.getBool(p, "val");
                } else if (name.equalsIgnoreCase("c:marker")) {
                    readMarker(series.marker, p, series.getSeriesIndex());
                } else if (name.equalsIgnoreCase("c:explosion")) {
                    series.setExplosion(XmlUtil.getInt(p, "val"));
                } else if (name.equalsIgnoreCase("c:dPt")) {
                    readDataPoint(series, p);
                } else if (name.equalsIgnoreCase("c:shape")) {
                    int shape = parseShapeType(XmlUtil.getAttr(p, "val"));
                    applyShapeType(series, shape);
                    state.markShape();
                } else if (name.equalsIgnoreCase("c:spPr")) {
                    readShapeProperties(series.getSpPr(), element);
                } else if (name.equalsIgnoreCase("c:smooth")) {
                    series.setSmooth(XmlUtil.getBool(p, "val"));
                } else if (name.equalsIgnoreCase("c:extLst")) {
                    storeSeriesExtLst(series, p);
                }
            }
        }
        if (add) {
            this.seriesByOrder.add(series);
        }
        return state;
    }

    private void storeSeriesExtLst(ChartSeries series, Element element) throws InvalidArgumentException {
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            String xml = writer.toString();
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
            series.extLst = xml;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readDataPoint(ChartSeries series, Element el) {
        DataPoint pt = null;
        Element temp = XmlUtil.findChild(el, "c:idx");
        if (temp != null) {
            pt = series.getDataPoint(XmlUtil.getInt(temp, "val"));
            pt.reset();
        }

        temp = XmlUtil.findChild(el, "c:explosion");
        if (temp != null) {
            pt.setExplosion(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:invertIfNegative");
        if (temp != null) {
            pt.setInvertIfNegative(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:marker");
        if (temp != null) {
            readMarker(pt.getMarker(), temp, series.getSeriesIndex());
        }

        temp = XmlUtil.findChild(el, "c:spPr");
        if (temp != null) {
            readShapeProperties(pt.getSpPr(), el);
        } else {
            pt.clearSpPr();
        }
    }

    private void readMarker(Marker marker, Element elm, int index) {
        Marker.MarkerSettings settings = marker.getSettings(index);
        Element temp = XmlUtil.findChild(elm, "c:size");
        if (temp != null) {
            settings.setSize(XmlUtil.getInt(temp, "val"));
        }
        temp = XmlUtil.findChild(elm, "c:symbol");
        if (temp != null) {
            settings.setSymbol(parseMarkerSymbol(XmlUtil.getAttr(temp, "val")));
        }
        readShapeProperties(settings, elm);
    }


    private short parseMarkerSymbol(String symbol) {
        if (symbol != null) {
            if (symbol.equalsIgnoreCase("circle")) {
                return 8;
            } else if (symbol.equalsIgnoreCase("dash")) {
                return 7;
            } else if (symbol.equalsIgnoreCase("diamond")) {
                return 2;
            } else if (symbol.equalsIgnoreCase("dot")) {
                return 6;
            } else if (symbol.equalsIgnoreCase("none") || symbol.equalsIgnoreCase("picture")) {
                return 0;
            } else if (symbol.equalsIgnoreCase("plus")) {
                return 9;
            } else if (symbol.equalsIgnoreCase("square")) {
                return 1;
            } else if (symbol.equalsIgnoreCase("star")) {
                return 5;
            } else if (symbol.equalsIgnoreCase("triangle")) {
                return 3;
            } else if (symbol.equalsIgnoreCase("x")) {
                return 4;
            }
        }
        return 0;
    }

    private void readBubbleSize(ChartSeries series, Element element) throws InvalidArgumentException {
        readNumData(element, series, bubbleSizeRef);
    }


    static int errValCust = 0;
    static int errValFixed = 1;
    static int errValPercent = 2;
    static int errValStdDev = 3;
    static int errValStdErr = 4;

    private void readValues(ChartSeries series, Element element) throws InvalidArgumentException {
        readNumData(element, series, valuesRef);
    }

    static int seriesNameRef = 0;
    static int valuesRef = 1;
    static int categoryRef = 2;
    static int bubbleSizeRef = 3;

    static int numLiteral = 0;
    static int strLiteral = 1;


    private void readCategories(ChartSeries series, Element element) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(element, "c:multiLvlStrRef");
        if (temp != null) {
            String formula = readRefFormula(temp);
            this.chartLoader.getCache().readRef(formula);
            this.chartBook.setSeriesRef(series.getSeriesIndex(), categoryRef, readRefFormula(temp));
        }
        temp = XmlUtil.findChild(element, "c:strRef");
        if (temp != null) {
            String ref = readRefFormula(temp);
            String formulaId = this.chartLoader.getCache().readRef(ref);
            this.chartBook.setSeriesRef(series.getSeriesIndex(), categoryRef, formulaId);
        }
        temp = XmlUtil.findChild(element, "c:strLit");
        if (temp != null) {
            readCache(this.chartBook, series.getSeriesIndex(), categoryRef, strLiteral, temp);
        }
        temp = XmlUtil.findChild(element, "c:numLit");
        if (temp != null) {
            readNumData(element, series, categoryRef);
        }
        temp = XmlUtil.findChild(element, "c:numRef");
        if (temp != null) {
            readNumData(element, series, categoryRef);
        }
    }

    private String readRefFormula(Element elm) {
        Element temp = XmlUtil.findChild(elm, "c:f");
        if (temp != null) {
            return XmlUtil.getText(temp);
        }
        return XmlUtil.getText(elm);
    }

    private void readNumData(Element element, ChartSeries series, int refType) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(element, "c:numRef");
        if (temp != null) {
            String formula = readRefFormula(temp);
            String formulaID = this.chartLoader.getCache().readRef(formula);
            this.chartBook.setSeriesRef(series.getSeriesIndex(), refType, formulaID);
        }

        temp = XmlUtil.findChild(element, "c:numLit");
        if (temp != null) {
            readCache(this.chartBook, series.getSeriesIndex(), refType, numLiteral, temp);
        }
    }

    private void readTrendline(Trendline trend, Element elm) throws InvalidArgumentException {
        trend.setDispEq(true);
        trend.setDispRSqr(true);

        Element temp = XmlUtil.findChild(elm, "c:backward");
        if (temp != null) {
            trend.setBackward(XmlUtil.getDouble(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:dispEq");
        if (temp != null) {
            trend.setDispEq(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:dispRSqr");
        if (temp != null) {
            trend.setDispRSqr(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:forward");
        if (temp != null) {
            trend.setForward(XmlUtil.getDouble(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:intercept");
        if (temp != null) {
            trend.setIntercept(XmlUtil.getDouble(temp, "val"), false, false);
        }

        temp = XmlUtil.findChild(elm, "c:name");
        if (temp != null) {
            trend.setName(XmlUtil.getText(temp), false, false);
        }

        temp = XmlUtil.findChild(elm, "c:order");
        if (temp != null) {
            trend.setOrder(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:period");
        if (temp != null) {
            trend.setPeriod(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:trendlineType");
        if (temp != null) {
            trend.type = parseTrendlineType(XmlUtil.getAttr(temp, "val"));
        }

        readShapeProperties((ShapeItem) trend.getShapeFormat(), elm);
    }

    private short parseTrendlineType(String type) {
        if (type != null) {
            if (type.equalsIgnoreCase("exp")) {
                return 1;
            } else if (type.equalsIgnoreCase("linear")) {
                return -1;
            } else if (type.equalsIgnoreCase("log")) {
                return 2;
            } else if (type.equalsIgnoreCase("movingAvg")) {
                return 4;
            } else if (type.equalsIgnoreCase("poly")) {
                return 0;
            } else if (type.equalsIgnoreCase("power")) {
                return 3;
            }
        }
        return 0;
    }

    private void readErrorBars(ChartSeries series, Element elm) throws InvalidArgumentException {
        int type = errBarBoth;
        int dir = errDirY;
        int valType = errValFixed;
        ErrorBar bar1 = null;
        ErrorBar bar2 = null;

        Element temp = XmlUtil.findChild(elm, "c:errDir");
        if (temp != null) {
            String align = XmlUtil.getAttr(temp, "val");
            dir = parseErrDir(align);
        }

        temp = XmlUtil.findChild(elm, "c:errBarType");
        if (temp != null) {
            String align = XmlUtil.getAttr(temp, "val");
            type = parseErrBarType(align);
        }

        temp = XmlUtil.findChild(elm, "c:errValType");
        if (temp != null) {
            String align = XmlUtil.getAttr(temp, "val");
            valType = parseErrValType(align);
            if (valType == errValCust) {
                return;
            }
            if (type == errBarBoth) {
                bar1 = series.getErrorBar(dir != errDirY ? 1 : 3);
                bar2 = series.getErrorBar(dir != errDirY ? 2 : 4);
            } else if (type == errBarPlus) {
                bar1 = series.getErrorBar(dir != errDirY ? 1 : 3);
            } else if (type == errBarMinus) {
                bar2 = series.getErrorBar(dir != errDirY ? 2 : 4);
            }


            if (bar1 != null) {
                ErrorBarFormat data = bar1.getFormat((FormatContext) null);
                data.setVisible(true);
                data.setType((short) valType);
            }

            if (bar2 != null) {
                ErrorBarFormat data = bar2.getFormat((FormatContext) null);
                data.setVisible(true);
                data.setType((short) valType);
            }
        }

        temp = XmlUtil.findChild(elm, "c:noEndCap");
        if (temp != null) {
            boolean end = XmlUtil.getBool(temp, "val");
            if (bar1 != null) {
                bar1.setEndCap(!end);
            }
            if (bar2 != null) {
                bar2.setEndCap(!end);
            }
        }
        temp = XmlUtil.findChild(elm, "c:val");
        if (temp != null) {
            double value = XmlUtil.getDouble(temp, "val");
            if (bar1 != null) {
                bar1.setValue(value);
            }
            if (bar2 != null) {
                bar2.setValue(value);
            }
        }
        if (bar1 != null) {
            readShapeProperties((ShapeItem) bar1.getShapeFormat(), elm);

        } else if (bar2 != null) {
            readShapeProperties((ShapeItem) bar2.getShapeFormat(), elm);
        }
    }


    static int errDirX = 0;
    static int errDirY = 1;
    static int errBarBoth = 0;
    static int errBarMinus = 1;
    static int errBarPlus = 2;
    static int axisKindCat = 0;
    static int axisKindVal = 1;
    static int axisKindDate = 2;
    static int axisKindSer = 3;

    private int parseErrValType(String align) {
        if (align != null) {
            if (align.equalsIgnoreCase("cust")) {
                return 0;
            } else if (align.equalsIgnoreCase("fixedVal")) {
                return 1;
            } else if (align.equalsIgnoreCase("percentage")) {
                return 2;
            } else if (align.equalsIgnoreCase("stdDev")) {
                return 3;
            } else if (align.equalsIgnoreCase("stdErr")) {
                return 4;
            }
        }
        return 0;
    }

    private int parseErrDir(String dir) {
        if (dir != null) {
            if (dir.equalsIgnoreCase("x")) {
                return 0;
            } else if (dir.equalsIgnoreCase("y")) {
                return 1;
            }
        }
        return 0;
    }

    private int parseErrBarType(String align) {
        if (align != null) {
            if (align.equalsIgnoreCase("both")) {
                return 0;
            } else if (align.equalsIgnoreCase("minus")) {
                return 1;
            } else if (align.equalsIgnoreCase("plus")) {
                return 2;
            }
        }
        return 0;
    }

    private void readDataLabels(ChartSeries series, Element elm) {
        DataLabels labels = series.getDataLabels();
        Element temp = XmlUtil.findChild(elm, "c:dLbl");
        if (temp != null) {
            readDataLabel(series, temp);
        }

        temp = XmlUtil.findChild(elm, "c:showLeaderLines");
        if (temp != null) {
            labels.getLeaderLines().setVisible(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:leaderLines");
        if (temp != null) {
            readShapeProperties((ShapeItem) labels.getLeaderLines().getShapeFormat(), temp);
        }
        readDataLabelFields(elm, labels);
    }

    private void readDataLabelFields(Element elm, DataLabels labels) {
        Element temp = XmlUtil.findChild(elm, "c:delete");
        if (temp != null && (XmlUtil.getBool(temp, "val"))) {
            labels.clear();
        }

        temp = XmlUtil.findChild(elm, "c:dLblPos");
        if (temp != null) {
            labels.setPosition(parseLabelPos(XmlUtil.getAttr(temp, "val")));
        }

        temp = XmlUtil.findChild(elm, "c:separator");
        if (temp != null) {
            labels.setSeparator(XmlUtil.getText(temp));
        }

        temp = XmlUtil.findChild(elm, "c:showLegendKey");
        if (temp != null) {
            labels.showLegendKey = XmlUtil.getBool(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:showVal");
        if (temp != null && XmlUtil.getInt(temp, "val") != 0) {
            labels.setFlag((short) 4);
        }

        temp = XmlUtil.findChild(elm, "c:showCatName");
        if (temp != null && XmlUtil.getInt(temp, "val") != 0) {
            labels.setFlag((short) 2);
        }

        temp = XmlUtil.findChild(elm, "c:showPercent");
        if (temp != null && XmlUtil.getInt(temp, "val") != 0) {
            labels.setFlag((short) 8);
        }

        temp = XmlUtil.findChild(elm, "c:showSerName");
        if (temp != null && XmlUtil.getInt(temp, "val") != 0) {
            labels.setFlag((short) 1);
        }

        temp = XmlUtil.findChild(elm, "c:showBubbleSize");
        if (temp != null && XmlUtil.getInt(temp, "val") != 0) {
            labels.setFlag((short) 16);
        }

        temp = XmlUtil.findChild(elm, "c:numFmt");
        if (temp != null) {
            readNumberFormat(labels.getFormat(), temp);
        }

        readTextProperties((TextElement) labels.getSettings((FormatContext) null), elm);
        readShapeFormat(labels.getFormat(), elm);
    }

    private void readNumberFormat(SheetModel item, Element elm) {
        if (XmlUtil.hasAttr(elm, "formatCode")) {
            String code = XmlUtil.getAttr(elm, "formatCode");
            if (code != null) {
                FormatCode formats = new FormatCode(this.chartBook.getFormats(), new CharBuffer(code));
                NumFormat numFormat = new NumFormat();
                if (!numFormat.parse(this.chartBook.getFormats(), formats, null, this.chartBook.getFormats().getFormat(1073741828))) {
                    formats.normalize();
                    numFormat.code = new CharBuffer(formats.toString());
                }
                item.setFormat(this.chartBook.formatTable.add(numFormat));
            }
        }

        if (XmlUtil.hasAttr(elm, "sourceLinked")) {
            item.setSourceLinked(XmlUtil.getBool(elm, "sourceLinked"));
        }
    }

    private short parseLabelPos(String align) {
        if (align != null) {
            if (align.equalsIgnoreCase("bestFit")) {
                return 9;
            } else if (align.equalsIgnoreCase("r")) {
                return 8;
            } else if (align.equalsIgnoreCase("l")) {
                return 7;
            } else if (align.equalsIgnoreCase("b")) {
                return 6;
            } else if (align.equalsIgnoreCase("t")) {
                return 5;
            } else if (align.equalsIgnoreCase("inBase")) {
                return 4;
            } else if (align.equalsIgnoreCase("ctr")) {
                return 3;
            } else if (align.equalsIgnoreCase("inEnd")) {
                return 2;
            } else if (align.equalsIgnoreCase("outEnd")) {
                return 1;
            }
        }
        return 0;
    }

    private void readDataLabel(ChartSeries series, Element el) {
        DataLabels labels = null;
        Element temp = XmlUtil.findChild(el, "c:idx");
        if (temp != null) {
            labels = series.getDataLabel(XmlUtil.getInt(temp, "val"));
        }
        readLayout(labels.getFormat(), el);
        readTitleText((TextElement) labels.getSettings((FormatContext) null), el);
        readDataLabelFields(el, labels);
    }

    private void readSeriesName(ChartSeries series, Element element) {
        Element temp = XmlUtil.findChild(element, "c:strRef");
        if (temp != null) {
            String ref = readRefFormula(temp);
            String formulaID = this.chartLoader.getCache().readRef(ref);
            this.chartBook.setSeriesRef(series.getSeriesIndex(), seriesNameRef, formulaID);
        }
        temp = XmlUtil.findChild(element, "c:v");
        if (temp != null) {
            String v = XmlUtil.getText(temp);
            this.chartBook.setSeriesText(series.getSeriesIndex(), seriesNameRef, v);
        }
    }

    private Axis readAxis(int type, boolean flag, Element elm) throws InvalidArgumentException {
        Axis axis = null;
        short actualType = 0;
        Axis crossedAxis = null;
        int temp = -1;

        Element height = XmlUtil.findChild(elm, "c:axId");
        if (height != null) {
            temp = XmlUtil.getInt(height, "val");
            axis = (Axis) this.axisById.get(String.valueOf(temp));
            if (axis == null) {
                throw new AssertionError();
            }
            actualType = axis.getAxisType();
            if (actualType == axisValue && flag) {
                axis.getOwner().setCrossed(false);
            }
            axis.setPos((short) type);
            axis.setMajorTick(tickMarkOut);
        }

        height = XmlUtil.findChild(elm, "c:crossAx");
        if (height != null) {
            temp = XmlUtil.getInt(height, "val");
            crossedAxis = (Axis) this.axisById.get(String.valueOf(temp));
            if (crossedAxis == null) {
                throw new AssertionError();
            }
        }

        height = XmlUtil.findChild(elm, "c:scaling");
        if (height != null) {
            readAxisScaling(axis, height);
        }


        height = XmlUtil.findChild(elm, "c:crosses");
        if (height != null) {
            String at = XmlUtil.getAttr(height, "val");
            AxisScaling scale = axis.getScaling();
            if (at.equalsIgnoreCase("max")) {
                scale.max = true;
            } else if (at.equalsIgnoreCase("min")) {
                scale.min = true;
            } else {
                scale.auto = true;
            }
        }


        height = XmlUtil.findChild(elm, "c:auto");
        if (height != null) {
            axis.setAuto(Boolean.valueOf(XmlUtil.getBool(height, "val")));
        }

        height = XmlUtil.findChild(elm, "c:noMultiLvlLbl");
        if (height != null) {
            axis.setNoMultiLevel(Boolean.valueOf(XmlUtil.getBool(height, "val")));
        }

        height = XmlUtil.findChild(elm, "c:crossesAt");
        if (height != null) {
            crossedAxis.getScaling().setCrossAt(XmlUtil.getDouble(height, "val"));
        }

        height = XmlUtil.findChild(elm, "c:majorGridlines");
        if (height != null) {
            readShapeProperties(axis.getMajorGrid().getShapeFormat(), height);
        }

        height = XmlUtil.findChild(elm, "c:minorGridlines");
        if (height != null) {
            readShapeProperties(axis.getMinorGrid().getShapeFormat(), height);
        }

        height = XmlUtil.findChild(elm, "c:majorTickMark");
        if (height != null) {
            axis.setMajorTick(parseTickMark(XmlUtil.getAttr(height, "val")));
        }

        height = XmlUtil.findChild(elm, "c:minorTickMark");
        if (height != null) {
            axis.setMinorTick(parseTickMark(XmlUtil.getAttr(height, "val")));
        }

        height = XmlUtil.findChild(elm, "c:tickLblPos");
        if (height != null) {
            axis.setTickLabelPos(parseTickLblPos(XmlUtil.getAttr(height, "val")));
        }

        height = XmlUtil.findChild(elm, "c:title");
        if (height != null) {
            ChartSettings settings = axis.getTitleSettings();
            ChartTitle title = settings.getTitle((FormatContext) null);
            if (axis.hasTitle()) {
                title.getLayout().setMode(2);
            }
            readTitle(settings, title, null, height);
            boolean isValueType = false;
            if (actualType == axisValue && flag) {
                isValueType = true;
            }
            if (title.isLinked()) {
                this.chartBook.getAxisTitles().setLinkedTitle((short) actualType, (isValueType ? 1 : 0), title.getText().toString());
            } else {
                this.chartBook.getAxisTitles().setTitle((short) actualType, (isValueType ? 1 : 0), title.getText().toString());
            }
        }


        readTextProperties((TextElement) axis.getSettings((FormatContext) null), elm);
        readAxisFormat(axis.getFormat(), axis.getFormatState(), elm);

        height = XmlUtil.findChild(elm, "c:numFmt");
        if (height != null) {
            readNumberFormat(axis.getFormat(), height);
        }
        height = XmlUtil.findChild(elm, "c:delete");
        if (height != null && XmlUtil.getBool(height, "val")) {
            axis.setVisible(false);
        }

        switch (type) {
            case 0:
                readCatAxisFields(elm, axis.getCatAxis());
                break;
            case 1:
                CrossAxis cross = null;
                if (crossedAxis != null && crossedAxis.getScaling().getType() == axisKindCat) {
                    cross = crossedAxis.getCatAxis();
                }
                readValAxisFields(elm, axis.getValAxis(), cross);
                break;
            case 2:
                readDateAxisFields(elm, axis.getDateAxis());
                break;
            case 3:
                readCatAxisFields(elm, axis.getSerAxis());
                break;
        }
        return axis;
    }


    private short parseTickLblPos(String align) {
        if (align != null) {
            if (align.equalsIgnoreCase("high")) {
                return 2;
            } else if (align.equalsIgnoreCase("low")) {
                return 1;
            } else if (align.equalsIgnoreCase("nextTo")) {
                return 3;
            } else if (align.equalsIgnoreCase("none")) {
                return 0;
            }
        }
        return 0;
    }

    static short tickMarkCross = 0;
    static short tickMarkIn = 1;
    static short tickMarkNone = 2;
    static short tickMarkOut = 3;


    private short parseTickMark(String align) {
        if (align != null) {
            if (align.equalsIgnoreCase("cross")) {
                return 0;
            } else if (align.equalsIgnoreCase("in")) {
                return 1;
            } else if (align.equalsIgnoreCase("none")) {
                return 2;
            } else if (align.equalsIgnoreCase("out")) {
                return 3;
            }
        }
        return 0;
    }

    private void readCatAxisFields(Element elm, CatAxis eg) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:lblOffset");
        if (temp != null) {
            eg.setLabelOffset(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:tickLblSkip");
        if (temp != null) {
            eg.setLabelSkip(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:tickMarkSkip");
        if (temp != null) {
            eg.setTickSkip(XmlUtil.getInt(temp, "val"));
        }
    }

    static int crossBetweenBetween = 0;
    static int crossBetweenMidCat = 1;


    private int parseCrossBetween(String align) {
        if (align != null) {
            if (align.equalsIgnoreCase("between")) {
                return 0;
            } else if (align.equalsIgnoreCase("midCat")) {
                return 1;
            }
        }
        return 0;
    }

    private void readValAxisFields(Element elm, ValAxis val, CrossAxis cross) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:crossBetween");
        if (temp != null) {
            if (cross != null) {
                cross.setBetween(parseCrossBetween(XmlUtil.getAttr(temp, "val")) == crossBetweenBetween);
            }
        }

        temp = XmlUtil.findChild(elm, "c:majorUnit");
        if (temp != null) {
            val.setMajorUnit(XmlUtil.getDouble(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:minorUnit");
        if (temp != null) {
            val.setMinorUnit(XmlUtil.getDouble(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:dispUnits");
        if (temp != null) {
            Element temp2 = XmlUtil.findChild(temp, "c:builtInUnit");
            if (temp2 != null) {
                val.setDispUnit(parseDispUnit(XmlUtil.getAttr(temp2, "val")), (short) 0);
            }
            temp2 = XmlUtil.findChild(temp, "c:custUnit");
            if (temp2 != null) {
                val.setDispUnit((short) -1, (short) XmlUtil.getInt(temp2, "val"));
            }
        }
    }

    private short parseDispUnit(String base) {
        if (base != null) {
            if (base.equalsIgnoreCase("hundreds")) {
                return 1;
            } else if (base.equalsIgnoreCase("thousands")) {
                return 2;
            } else if (base.equalsIgnoreCase("tenThousands")) {
                return 3;
            } else if (base.equalsIgnoreCase("hundredThousands")) {
                return 4;
            } else if (base.equalsIgnoreCase("millions")) {
                return 5;
            } else if (base.equalsIgnoreCase("tenMillions")) {
                return 6;
            } else if (base.equalsIgnoreCase("hundredMillions")) {
                return 7;
            } else if (base.equalsIgnoreCase("billions")) {
                return 8;
            } else if (base.equalsIgnoreCase("trillions")) {
                return 9;
            }
        }
        return 0;
    }

    private void readDateAxisFields(Element elm, DateAxis date) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:lblOffset");
        if (temp != null) {
            date.setLabelOffset(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:majorUnit");
        if (temp != null) {
            date.setMajorUnit((int) (XmlUtil.getDouble(temp, "val")));
        }

        temp = XmlUtil.findChild(elm, "c:minorUnit");
        if (temp != null) {
            date.setMinorUnit((int) (XmlUtil.getDouble(temp, "val")));
        }

        temp = XmlUtil.findChild(elm, "c:baseTimeUnit");
        if (temp != null) {
            date.setBaseUnit(parseTimeUnit(XmlUtil.getAttr(temp, "val")));
        }

        temp = XmlUtil.findChild(elm, "c:majorTimeUnit");
        if (temp != null) {
            date.setMajorUnitType(parseTimeUnit(XmlUtil.getAttr(temp, "val")));
        }

        temp = XmlUtil.findChild(elm, "c:minorTimeUnit");
        if (temp != null) {
            date.setMinorUnitType(parseTimeUnit(XmlUtil.getAttr(temp, "val")));
        }
    }

    private short parseTimeUnit(String base) {
        if (base != null) {
            if (base.equalsIgnoreCase("days")) {
                return 3;
            } else if (base.equalsIgnoreCase("months")) {
                return 5;
            } else if (base.equalsIgnoreCase("years")) {
                return 7;
            }
        }
        return 0;
    }

    private void readAxisScaling(Axis axis, Element elm) throws InvalidArgumentException {
        short type = axis.getScaling().getType();
        Element temp = XmlUtil.findChild(elm, "c:orientation");
        if (temp != null) {
            String orientation = XmlUtil.getAttr(temp, "val");
            int reversed = parseOrientation(orientation);
            axis.getScaling().setReversed(reversed == orientMaxMin);
        }
        switch (type) {
            case 1:
                readValScaling(elm, axis.getValAxis());
                break;
            case 2:
                readDateScaling(elm, axis.getDateAxis());
        }
    }

    private void readValScaling(Element elm, ValAxis val) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:logBase");
        if (temp != null) {
            val.setLogBase(true);
        }
        temp = XmlUtil.findChild(elm, "c:max");
        if (temp != null) {
            val.setAutoMax(false);
            val.setMax(XmlUtil.getDouble(temp, "val"));
        }
        temp = XmlUtil.findChild(elm, "c:min");
        if (temp != null) {
            val.setAutoMin(false);
            val.setMin(XmlUtil.getDouble(temp, "val"));
        }
    }

    static int orientMaxMin = 0;
    static int orientMinMax = 1;


    private int parseOrientation(String orientation) {
        if (orientation != null) {
            if (orientation.equalsIgnoreCase("maxMin")) {
                return 0;
            } else if (orientation.equalsIgnoreCase("minMax")) {
                return 1;
            }
        }
        return 0;
    }

    private void readDateScaling(Element elm, DateAxis eg) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:max");
        if (temp != null) {
            eg.setAutoMax(false);
            eg.setMax(XmlUtil.getDouble(temp, "val"));
        }
        temp = XmlUtil.findChild(elm, "c:min");
        if (temp != null) {
            eg.setAutoMin(false);
            eg.setMin(XmlUtil.getDouble(temp, "val"));
        }
    }

    private void read3DView(View3D view, Element el) {
        View3DSettings settings = view.getSettings((FormatContext) null);
        Element temp = XmlUtil.findChild(el, "c:rotX");
        if (temp != null) {
            settings.setRotX(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:hPercent");
        if (temp != null) {
            settings.setHeightPercent(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:rotY");
        if (temp != null) {
            settings.setRotY(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:depthPercent");
        if (temp != null) {
            settings.setDepthPercent(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:rAngAx");
        if (temp != null) {
            settings.setRightAngle(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:perspective");
        if (temp != null) {
            settings.setPerspective(XmlUtil.getInt(temp, "val"));
        }
    }

    private void readLayout(SheetModel item, Element elm) {
        Element temp = XmlUtil.findChild(elm, "c:layout");
        if (temp != null) {
            temp = XmlUtil.findChild(temp, "c:manualLayout");
            if (temp != null) {
                readManualLayout(item, temp);
            }
        }
    }

    private void readManualLayout(SheetModel item, Element elm) {
        int h = layoutFactor;
        int w = layoutFactor;
        int x = layoutFactor;
        int y = layoutFactor;

        ManualLayout layout = item.getManualLayout();
        NodeList nl = elm.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                Element p = (Element) n;
                if ("c:hMode".equals(n.getNodeName())) {
                    h = readLayoutMode(p);
                } else if ("c:h".equals(n.getNodeName())) {
                    double height = XmlUtil.getDouble(p, "val");
                    if (h == layoutFactor) {
                        layout.setHeight(height);
                    } else {
                        layout.setBottom(height);
                    }
                } else if ("c:wMode".equals(n.getNodeName())) {
                    w = readLayoutMode(p);
                } else if ("c:w".equals(n.getNodeName())) {
                    double width = XmlUtil.getDouble(p, "val");
                    if (w == layoutFactor) {
                        layout.setWidth(width);
                    } else {
                        layout.setRight(width);
                    }
                } else if ("c:xMode".equals(n.getNodeName())) {
                    x = readLayoutMode(p);
                } else if ("c:x".equals(n.getNodeName())) {
                    double value = XmlUtil.getDouble(p, "val");
                    if (x == layoutFactor) {
                        layout.setX(value);
                    } else {
                        layout.setLeft(value);
                    }
                } else if ("c:yMode".equals(n.getNodeName())) {
                    y = readLayoutMode(p);
                } else if ("c:y".equals(n.getNodeName())) {
                    double value = XmlUtil.getDouble(p, "val");
                    if (y == layoutFactor) {
                        layout.setY(value);
                    } else {
                        layout.setTop(value);
                    }
                } else if ("c:layoutTarget".equals(n.getNodeName())) {
                    layout.setInner("inner".equalsIgnoreCase(XmlUtil.getAttr(p, "val")));
                }
            }
        }
    }

    private int readLayoutMode(Element el) {
        String items = XmlUtil.getAttr(el, "val");
        return parseLayoutMode(items);
    }

    static int layoutEdge = 0;
    static int layoutFactor = 1;

    private int parseLayoutMode(String dataLabels) {
        if (dataLabels != null) {
            if (dataLabels.equalsIgnoreCase("edge")) {
                return 0;
            } else if (dataLabels.equalsIgnoreCase("factor")) {
                return 1;
            }
        }
        return 0;
    }

    private void readTitleText(TextElement text, Element elm) {
        Element tx = XmlUtil.findChild(elm, "c:tx");
        if (tx != null) {
            Element temp = XmlUtil.findChild(tx, "c:rich");
            if (temp != null) {
                readTextProperties(text, temp);
            }

            temp = XmlUtil.findChild(tx, "c:strRef");
            if (temp != null) {
                text.setTextRef(readRefFormula(temp));
            }
        }
    }

    private void readTextProperties(TextElement element, Element part) {
        Element temp = XmlUtil.findChild(part, "c:txPr");
        if (temp != null) {
            part = temp;
        }

        TextPropertiesParser parser = new TextPropertiesParser(this.workbook, this.chartLoader.getCache());
        parser.read(element, part);
    }

    private void readWallFloor(ModelBase item, Element elm) {
        TextFormat format = new TextFormat(null, item.getModel(), item.getFormatState());
        readShapeProperties(format, elm);
    }

    private void readShapeFormat(SheetModel item, Element el) {
        ShapeItem format = new TextFormat(null, item.getModel(), item.getFormatState());
        format.reset();
        readShapeProperties(format, el);
    }

    private void readAxisFormat(SheetModel item, FormatState state, Element el) {
        ShapeItem format = new TextFormat(null, item.getModel(), state);
        format.reset();
        readShapeProperties(format, el);
    }

    private void readShapeProperties(ShapeItem props, Element elm) {
        Element spPr = XmlUtil.findChild(elm, "c:spPr");
        if (spPr == null) {
            return;
        }
        Element part = XmlUtil.findChild(spPr, "a:gradFill");
        if (part != null) {
            readGradientFill(props, part);
        }

        part = XmlUtil.findChild(spPr, "a:ln");
        if (part != null && props.hasLine()) {
            readLineProperties(props.getLineProps(), part);
        }

        part = XmlUtil.findChild(spPr, "a:noFill");
        if (part != null && props.hasFill()) {
            props.getFill().clear();
        }

        part = XmlUtil.findChild(spPr, "a:pattFill");
        if (part != null) {
            readPatternFill(props, part);
        }

        part = XmlUtil.findChild(spPr, "a:blipFill");
        if (part != null) {
            readBlipFill(props, part);
        }

        part = XmlUtil.findChild(spPr, "a:solidFill");
        if (part != null) {
            readSolidFill(props, part);
        }

        part = XmlUtil.findChild(spPr, "a:effectLst");
        if (part != null && XmlUtil.findChild(part, "a:outerShdw") != null) {
            props.setShadow(true);
        }
    }

    private void readGradientFill(ShapeItem props, Element elm) {
        Element temp = XmlUtil.findChild(elm, "a:gsLst");
        if (temp == null) {
            return;
        }
        temp = XmlUtil.findChild(temp, "a:gs");
        if (temp == null) {
            return;
        }

        Color2 color = parseColor(temp);
        FillProps fillProps = props.getFill();
        fillProps.setColor(color);

        try {
            StringWriter writer = new StringWriter();
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(elm), new StreamResult(writer));
            String xml = writer.toString();
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
            fillProps.setGradientXml(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readPatternFill(ShapeItem props, Element elm) {
        int pattern = parsePatternType(XmlUtil.getAttr(elm, "prst"));
        Color2 foColor = new Color2(0);
        Color2 baColor = new Color2(0);

        Element temp = XmlUtil.findChild(elm, "a:fgClr");
        if (temp != null) {
            foColor = parseColor(temp);
        }
        temp = XmlUtil.findChild(elm, "a:bgClr");
        if (temp != null) {
            baColor = parseColor(temp);
        }

        props.getFill().setPattern(pattern, new Color2(foColor), new Color2(baColor));
    }

    private void readBlipFill(ShapeItem props, Element elm) {
        Element blip = XmlUtil.findDescendant(elm, "blip");
        if (blip != null) {
            String id = XmlUtil.getAttr(blip, "r:embed");
            Relationship rel = this.chartContext.getConfig().rels.get(id);
            FillProps fill = props.getFill();
            fill.setImageType(rel.getType());
            String target = StyleReader.resolvePartPath(rel.getTarget());
            try {
                String path = XlsxWorkbookReader.resolveRelativePath("xl/drawings/", target);
                byte[] bytes = this.chartLoader.readBytes(path);
                PictureData image = new PictureData(bytes);
                PictureData stored = (PictureData) this.workbook.pictures.register(image);
                if (path.endsWith("emf")) {
                    stored.setEmf(true);
                }
                fill.setImage(stored);
            } catch (Exception e) {
            }
        }
    }

    private void readSolidFill(ShapeItem props, Element elm) {
        if (!props.hasFill()) {
            return;
        }

        Color2 color = parseColor(elm);
        FillProps fill = props.getFill();
        fill.setColor(color);
        int alpha = 0;
        if (((ColorProps) color).modifiers.containsKey(ColorKey.alpha)) {
            alpha = ((Integer) ((ColorProps) color).modifiers.get(ColorKey.alpha)).intValue();
            if (alpha != 0) {
                fill.setAlpha(1.0F - alpha / 100000.0F);
            }
        }
    }

    public Color2 parseColor(Element elm) {
        ColorParser parser = new ColorParser();
        return parser.parse(elm, this.chartLoader.getCache(), this.workbook);
    }

    private void readLineProperties(LineProps props, Element elm) {
        Element temp = XmlUtil.findChild(elm, "a:noFill");
        if (XmlUtil.hasAttr(elm, "w")) {
            props.setWidth(XmlUtil.getInt(elm, "w"));
        }
        if (temp != null) {
            props.setNone();
        }

        temp = XmlUtil.findChild(elm, "a:solidFill");
        if (temp != null) {
            props.setDashStyle(1);
            props.setColor(parseColor(temp));
        }

        temp = XmlUtil.findChild(elm, "a:prstDash");
        if (temp != null) {
            props.setDashStyle(parseDashStyle(XmlUtil.getAttr(temp, "val")));
        }
    }

    private int parseDashStyle(String style) {
        if (style != null) {
            if (style.equalsIgnoreCase("solid")) {
                return 1;
            } else if (style.equalsIgnoreCase("sysDot") || style.equalsIgnoreCase("dot")) {
                return 2;
            } else if (style.equalsIgnoreCase("sysDash")) {
                return 3;
            } else if (style.equalsIgnoreCase("dash")) {
                return 4;
            } else if (style.equalsIgnoreCase("dashDot") || style.equalsIgnoreCase("sysDashDot")) {
                return 5;
            } else if (style.equalsIgnoreCase("lgDash")) {
                return 6;
            } else if (style.equalsIgnoreCase("lgDashDot")) {
                return 7;
            } else if (style.equalsIgnoreCase("lgDashDotDot")) {
                return 8;
            } else if (style.equalsIgnoreCase("sysDashDotDot")) {
                return 9;
            }
        }
        return 1;
    }

    private int parsePatternType(String pattern) {
        if (pattern != null) {
            if (pattern.equalsIgnoreCase("pct5")) {
                return 0;
            } else if (pattern.equalsIgnoreCase("pct50")) {
                return 1;
            } else if (pattern.equalsIgnoreCase("ltDnDiag")) {
                return 2;
            } else if (pattern.equalsIgnoreCase("vert") || pattern.equalsIgnoreCase("ltVert")) {
                return 3;
            } else if (pattern.equalsIgnoreCase("dashDnDiag")) {
                return 4;
            } else if (pattern.equalsIgnoreCase("zigZag")) {
                return 5;
            } else if (pattern.equalsIgnoreCase("divot")) {
                return 6;
            } else if (pattern.equalsIgnoreCase("smGrid")) {
                return 7;
            } else if (pattern.equalsIgnoreCase("pct10")) {
                return 8;
            } else if (pattern.equalsIgnoreCase("pct60")) {
                return 9;
            } else if (pattern.equalsIgnoreCase("ltUpDiag")) {
                return 10;
            } else if (pattern.equalsIgnoreCase("horz")) {
                return 11;
            } else if (pattern.equalsIgnoreCase("dashUpDiag")) {
                return 12;
            } else if (pattern.equalsIgnoreCase("wave")) {
                return 13;
            } else if (pattern.equalsIgnoreCase("dotGrid")) {
                return 14;
            } else if (pattern.equalsIgnoreCase("lgGrid") || pattern.equalsIgnoreCase("cross")) {
                return 15;
            } else if (pattern.equalsIgnoreCase("pct20")) {
                return 16;
            } else if (pattern.equalsIgnoreCase("pct70")) {
                return 17;
            } else if (pattern.equalsIgnoreCase("dkDnDiag")) {
                return 18;
            } else if (pattern.equalsIgnoreCase("narVert")) {
                return 19;
            } else if (pattern.equalsIgnoreCase("dashHorz")) {
                return 20;
            } else if (pattern.equalsIgnoreCase("diagBrick")) {
                return 21;
            } else if (pattern.equalsIgnoreCase("dotDmnd")) {
                return 22;
            } else if (pattern.equalsIgnoreCase("smCheck")) {
                return 23;
            } else if (pattern.equalsIgnoreCase("pct25")) {
                return 24;
            } else if (pattern.equalsIgnoreCase("pct75")) {
                return 25;
            } else if (pattern.equalsIgnoreCase("dkUpDiag")) {
                return 26;
            } else if (pattern.equalsIgnoreCase("narHorz")) {
                return 27;
            } else if (pattern.equalsIgnoreCase("dashVert")) {
                return 28;
            } else if (pattern.equalsIgnoreCase("horzBrick")) {
                return 29;
            } else if (pattern.equalsIgnoreCase("shingle")) {
                return 30;
            } else if (pattern.equalsIgnoreCase("lgCheck")) {
                return 31;
            } else if (pattern.equalsIgnoreCase("pct30")) {
                return 32;
            } else if (pattern.equalsIgnoreCase("pct80")) {
                return 33;
            } else if (pattern.equalsIgnoreCase("wdDnDiag") || pattern.equalsIgnoreCase("dnDiag")) {
                return 34;
            } else if (pattern.equalsIgnoreCase("dkVert")) {
                return 35;
            } else if (pattern.equalsIgnoreCase("smConfetti")) {
                return 36;
            } else if (pattern.equalsIgnoreCase("weave")) {
                return 37;
            } else if (pattern.equalsIgnoreCase("trellis")) {
                return 38;
            } else if (pattern.equalsIgnoreCase("openDmnd") || pattern.equalsIgnoreCase("diagCross")) {
                return 39;
            } else if (pattern.equalsIgnoreCase("pct40")) {
                return 40;
            } else if (pattern.equalsIgnoreCase("pct90")) {
                return 41;
            } else if (pattern.equalsIgnoreCase("wdUpDiag") || pattern.equalsIgnoreCase("upDiag")) {
                return 42;
            } else if (pattern.equalsIgnoreCase("dkHorz")) {
                return 43;
            } else if (pattern.equalsIgnoreCase("lgConfetti")) {
                return 44;
            } else if (pattern.equalsIgnoreCase("plaid")) {
                return 45;
            } else if (pattern.equalsIgnoreCase("sphere")) {
                return 46;
            } else if (pattern.equalsIgnoreCase("solidDmnd")) {
                return 47;
            }
        }
        return 0;
    }

    private void readCache(ChartBook book, int seriesIndex, int refType, int itemType, Element elm) throws InvalidArgumentException {
        CacheGrid cache = new CacheGrid();

        Element temp = XmlUtil.findChild(elm, "c:ptCount");
        if (temp != null) {
            cache.setCount(1, XmlUtil.getInt(temp, "val"));
        }

        NodeList nl = XmlUtil.getElements(elm, "c:pt");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element p = (Element) nl.item(i);
                CachePoint point = new CachePoint();

                Element value = XmlUtil.findChild(p, "c:v");
                if (value != null) {
                    switch (itemType) {
                        case 0:
                            point.setNumber(XmlUtil.getNumberText(value));
                            break;
                        case 1:
                            point.setText(XmlUtil.getText(value));
                            break;
                    }
                    cache.cells[0][i] = point;
                }
            }
        }
        book.setCache(seriesIndex, refType, cache);
    }

    private class SeriesState {
        private final ChartSeries series;
        private boolean hasLabels = false;
        private boolean hasShape = false;


        void markLabels() {
            this.hasLabels = true;
        }

        void markShape() {
            this.hasShape = true;
        }

        boolean isShaped() {
            return this.hasShape;
        }

        ChartSeries getSeries() {
            return this.series;
        }


        SeriesState(ChartSeries series) {
            this.series = series;
        }
    }
}

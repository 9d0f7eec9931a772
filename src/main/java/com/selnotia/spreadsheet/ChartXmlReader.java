/*
 * Loads one chart part of a spreadsheet package, written in the DrawingML chart markup, into the
 * chart model that a ChartModel context holds. read parses the part and its relationships, and
 * readChartElement walks it top-down: chart body and plot area, print settings, chart-space
 * formats, user shapes and the extension list. Each chart group registers its axis ids in axisById
 * before the axis elements, which the schema places after the groups, look them up. Data
 * references become ChartBook links, and elements the model does not hold are kept as XML text in
 * chart.getXmlParts(). read never clears the fields, so a second read on one instance starts from
 * the first one's state.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.AreaFormat;
import com.selnotia.chart.ChartAxis;
import com.selnotia.chart.AxisScale;
import com.selnotia.chart.CategoryScale;
import com.selnotia.chart.ChartConfig;
import com.selnotia.chart.ChartContext;
import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ChartInfo;
import com.selnotia.chart.ChartSeries;
import com.selnotia.chart.DataPoint;
import com.selnotia.chart.DateScale;
import com.selnotia.chart.DropBar;
import com.selnotia.chart.ErrorBar;
import com.selnotia.chart.ShapeGroup;
import com.selnotia.chart.LegendEntry;
import com.selnotia.chart.MarkerFormat;
import com.selnotia.chart.ModelBase;
import com.selnotia.chart.PointFormat;
import com.selnotia.chart.RenderOptions;
import com.selnotia.chart.TextFrame;
import com.selnotia.chart.Trendline;
import com.selnotia.chart.ValueScale;
import com.selnotia.chart.View3D;
import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.ValueGrid;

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
    /**
     * Series by plot order: readSeries puts a series at its c:order slot when that lies below
     * plotSeriesCount and appends it otherwise, and readPlotArea then gives each series its slot
     * number as index.
     */
    private final Vector seriesByOrder = new Vector();
    /**
     * The chart's overall type code, -1 until createChartGroup sees the first chart group; it then
     * takes that group's type and turns to 5 once a group of another type follows.
     */
    private short chartType=-1;
    /**
     * Axis groups that some chart group has claimed, in first-use order; readChartGroup adds to
     * it, and groupOf uses only whether it is empty.
     */
    private ArrayList chartList=new ArrayList();
    /**
     * Axis id, as its decimal string, to the model axis a chart group bound it to; readChartGroup
     * fills it and groupOf and readAxis look ids up in it, so an id no group listed finds no axis.
     */
    private final HashMap axisById = new HashMap();
    /**
     * The number of c:ser elements anywhere in the plot area, counted before any group is read; it
     * bounds the c:order values readSeries accepts and sets how many legend entries readLegend
     * prepares.
     */
    private int plotSeriesCount = 0;

    private ChartLoader chartLoader;
    /**
     * The package read opened; readBlipFill still reads picture bytes from it while shape formats
     * are being parsed.
     */
    private ZipPackage zip;
    private Workbook workbook;
    private ChartModel chartContext;
    /**
     * The chart model every read method writes into, taken from the context's chart source; its
     * getXmlParts() map holds the elements kept as text.
     */
    private com.selnotia.chart.ChartModel chart;
    private WorksheetImpl sheet;
    /**
     * Relationships of the chart part itself, read before the chart element; readUserShapes and
     * readBlipFill resolve r:id and r:embed attributes through it.
     */
    private RelationshipSet rels;
    /**
     * Where the title link and every series link go; readChartElement ensures it before the chart
     * body is read.
     */
    ChartBook chartBook;

    public ChartXmlReader() {
    }

    public void read(ChartLoader loader, ChartModel context, ZipPackage zip, String path) {
        // The context's sheet, its workbook and chart model are bound before anything is parsed,
        // since parseRef and parseColor use the workbook and sheet. Any exception, from a missing
        // entry, malformed XML or a bad number, is printed and swallowed here, so the chart keeps
        // whatever had been read up to that point.
        try {
            this.chartLoader = loader;
            this.zip = zip;
            this.chartContext = context;
            this.sheet = context.getSheet();
            this.workbook = this.sheet.getBook();
            this.chart = context.getChartSource().chart;
            // The relationships come from the path getRelsPath derives for this part; they are
            // read before the chart element because user shapes and picture fills resolve ids
            // through them.
            String relPath = XlsxWorkbookReader.getRelsPath(path);
            this.rels = ChartLoader.readRelationships(zip, relPath);
            Document doc = XmlUtil.parse(zip.getEntry(path));
            // A null document leaves the chart untouched.
            if (doc != null) {
                readChartElement(doc.getDocumentElement(), context, zip, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readChartElement(Element el, ChartModel context, ZipPackage zip, String constantString) throws InvalidArgumentException {
        // The chart book is ensured first because the chart title and every series link are stored
        // in it while the body is read.
        this.chartBook = context.getChartSource().ensureChartBook();
        Element temp = XmlUtil.findChild(el, "c:roundedCorners");
        // Both values are kept only as strings for the XML parts, the flag as "1" or "0" and the
        // style number in decimal.
        if (temp != null && XmlUtil.hasAttr(temp, "val")) {
            chart.getXmlParts().put("c:roundedCorners", XmlUtil.getBool(temp, "val") ? "1" : "0");
        }
        temp = XmlUtil.findChild(el, "c:style");
        if (temp != null && XmlUtil.hasAttr(temp, "val")) {
            chart.getXmlParts().put("c:style", String.valueOf(XmlUtil.getInt(temp, "val")));
        }
        storeChartXml(context, XmlUtil.findChild(el, "c:pivotSource"));
        storeCleanXml(context, XmlUtil.findChild(el, "mc:AlternateContent"));
        // The chart body is read before the chart-space settings below; readChartBody reads the
        // plot area before the legend, which needs the series count the plot area sets.
        readChartBody(context, XmlUtil.findChild(el, "c:chart"));
        // The remaining calls read children of the chart space itself: print settings, then its
        // c:txPr and c:spPr, which format the chart's outer frame, then the user shapes part and
        // the extension list.
        readPrintSettings(chart.pageSetup, el);
        readTextProperties(chart.frame, el);
        readShapeFormat(chart.frame, el);
        readUserShapes(context, el, zip, constantString);
        readExtLst(context, el, zip, constantString);
    }

    private void storeCleanXml(ChartModel context, Element el) {
        // Serializes the mc:AlternateContent element with the identity transformer and stores it
        // under its own name. The XML declaration is cut off after its "?>", then every default
        // spreadsheetml namespace declaration is removed from the text. A transformer failure is
        // printed and leaves no entry.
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
                    // Each pass splices out one occurrence and the search restarts from the
                    // beginning of the shortened text, so the loop ends only when indexOf finds
                    // none left.
                    String part1 = xml.substring(0, i);
                    String part2 = xml.substring(i + constantStr.length());
                    xml = part1 + part2;
                }
                chart.getXmlParts().put("mc:AlternateContent", xml);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void readUserShapes(ChartModel context, Element el, ZipPackage zip, String path) throws InvalidArgumentException {
        // c:userShapes names, by r:id, a separate drawing part; that part's relationships are read
        // as well because its pictures are embedded by id.
        Element usersShapes = XmlUtil.findChild(el, "c:userShapes");
        if (usersShapes == null) {
            return;
        }
        String id = XmlUtil.getAttr(usersShapes, "r:id");
        XlsxWorkbookReader.getRelsPath(path);
        // The target is resolved as if the chart part sat in xl/charts/ and made absolute with a
        // leading slash.
        String target = "/" + XlsxWorkbookReader.resolveRelativePath("xl/charts/", this.rels.getById(id).getTarget());
        String targetRels = XlsxWorkbookReader.getRelsPath(target);
        if (target != null) {
            try {
                Document doc = XmlUtil.parse(zip.getEntry(target));
                if (doc != null) {
                    // The drawing part's own relationships are kept on the worksheet and, as a
                    // table from id to Relationship, passed to readShapeAnchors; with none, an
                    // empty table is passed.
                    RelationshipSet package_ = ChartLoader.readRelationships(zip, targetRels);
                    context.getWorksheet().userShapeRels = package_;
                    Hashtable shapeRels = package_ != null ? package_.getAll() : new Hashtable();
                    Element root = doc.getDocumentElement();
                    // The whole drawing part is kept as text under c:userShapes; only picture
                    // relationships are read out of it.
                    storeXmlFragment("c:userShapes", root);
                    // Relative-size and absolute-size anchors are read alike, relative ones first.
                    readShapeAnchors(XmlUtil.getElements(root, "cdr:relSizeAnchor"), shapeRels);
                    readShapeAnchors(XmlUtil.getElements(root, "cdr:absSizeAnchor"), shapeRels);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void readExtLst(ChartModel context, Element element, ZipPackage zip, String path) throws InvalidArgumentException {
        // Only the chart space's own c:extLst is kept here, serialized whole; a series' extension
        // list is stored by storeSeriesExtLst under a key carrying the series index.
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
            chart.getXmlParts().put("c:extLst", xml);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void readShapeAnchors(NodeList nl, Hashtable shapeRels) {
        // Only the path cdr:pic, cdr:blipFill, a:blip with an r:embed attribute counts; anchors
        // holding shapes, text or groups are passed over.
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
                            // The Relationship object itself is stored, keyed by cdr:blip: and the
                            // id, e.g. cdr:blip:rId1 for r:embed rId1.
                            Relationship rel = (Relationship) shapeRels.get(id);
                            rel.getTarget();
                            chart.getXmlParts().put("cdr:blip:" + id, rel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores element as XML text under the key item; readUserShapes and readPlotArea use it for
     * c:userShapes and c:dTable, while the other store methods fix their own keys. A null element
     * stores nothing and a transformer failure is printed, leaving no entry.
     */
    private void storeXmlFragment(String item, Element element) throws InvalidArgumentException {
        if (element == null) {
            return;
        }
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            String xml = writer.toString();
            // The identity transformer writes an XML declaration before the element by default;
            // everything up to and including its "?>" is dropped, leaving only the element's
            // markup. The other store methods do the same.
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
            chart.getXmlParts().put(item, xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeChartXml(ChartModel context, Element element) throws InvalidArgumentException {
        // Stores the chart's c:pivotSource element whole under its own name; a null element stores
        // nothing.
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
            chart.getXmlParts().put("c:pivotSource", xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeFormatXml(ChartModel context, Element element) throws InvalidArgumentException {
        // Same as storeChartXml, for the c:pivotFmts element found in the chart body.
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
            chart.getXmlParts().put("c:pivotFmts", xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readChartBody(ChartModel context, Element elm) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:pivotFmts");
        if (temp != null) {
            storeFormatXml(context, temp);
        }
        // A nonzero c:autoTitleDeleted hides the title only when no c:title follows, since
        // readTitle makes the title visible again.
        temp = XmlUtil.findChild(elm, "c:autoTitleDeleted");
        if (temp != null && XmlUtil.getInt(temp, "val") != 0) {
            chart.title.setVisible(false);
        }

        temp = XmlUtil.findChild(elm, "c:title");
        if (temp != null) {
            // Without a c:tx child the chart title gets this default text; axis titles pass null
            // and end with no text.
            String contantStr = "Chart Title";
            readTitle(chart.title, chartBook.titleLink, contantStr, temp);
        }

        // The plot area is read before the legend because readLegend prepares one entry per
        // series, using the count readPlotArea sets.
        Element plotarea = XmlUtil.findChild(elm, "c:plotArea");
        readPlotArea(chart.plot, plotarea);

        temp = XmlUtil.findChild(elm, "c:legend");
        if (temp != null) {
            readLegend(chart.plotArea, temp);
        } else {
            // chart.plotArea is the group readLegend fills, so a chart with no c:legend keeps its
            // legend hidden.
            chart.plotArea.setVisible(false);
        }

        temp = XmlUtil.findChild(elm, "c:plotVisOnly");
        if (temp != null) {
            context.getChartSource().plotVisibleOnly = XmlUtil.getBool(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:dispBlanksAs");
        if (temp != null) {
            String val = XmlUtil.getAttr(temp, "val");
            chart.plot.blankMode = parseDispBlanks(val);
        }
        temp = XmlUtil.findChild(elm, "c:showDLblsOverMax");
        if (temp != null) {
            boolean val = XmlUtil.getBool(temp, "val");
            // Like the chart-space flags, c:showDLblsOverMax is kept only as "1" or "0" in the XML
            // parts.
            chart.getXmlParts().put("c:showDLblsOverMax", val ? "1" : "0");
        }

        // The 3D view, back wall and floor each change the plot only when their element is
        // present; absent ones leave its current settings.
        temp = XmlUtil.findChild(elm, "c:view3D");
        if (temp != null) {
            read3DView(chart.plot.view3D, temp);
        }

        temp = XmlUtil.findChild(elm, "c:backWall");
        if (temp != null) {
            readWallFloor(chart.plot.wallFormat, temp);
        }

        temp = XmlUtil.findChild(elm, "c:floor");
        if (temp != null) {
            readWallFloor(chart.plot.floorFormat, temp);
        }
    }

    private void readTitle(TextFrame title, ChartBook.DataLink link, String s, Element element) throws InvalidArgumentException {
        // The text is cleared and the title shown first, so a title with neither c:tx nor default
        // text ends with no text, and one with c:tx gets only what its rich text gives.
        title.setText(null);
        title.setVisible(true);

        readLayout(title, element);

        // A c:tx holds rich text or a cell reference; readTitleText reads either, the reference
        // only when a link is passed.
        if (XmlUtil.findChild(element, "c:tx") != null) {
            readTitleText(title, link, element);
        } else {
            if (s != null) {
                title.setText(s);
            }
        }

        // Format and the title's own c:txPr come last, so a c:txPr font builds on any font the
        // rich text already gave the title.
        readShapeFormat(title, element);
        readTextProperties(title, element);
    }

    private short parseDispBlanks(String val) {
        // gap gives 0, zero 1 and span 2; null or any other value falls back to 0, the same as
        // gap.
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
        // Nothing is read without c:printSettings; inside it, margins and page setup are each
        // optional.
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
        // Each margin attribute present overrides its field and absent ones keep the ChartInfo's
        // current values; the doubles are taken as written, with no unit conversion.
        if (XmlUtil.hasAttr(printSettings, "b")) {
            info.bottomMargin = XmlUtil.getDouble(printSettings, "b");
        }

        if (XmlUtil.hasAttr(printSettings, "l")) {
            info.leftMargin = XmlUtil.getDouble(printSettings, "l");
        }

        if (XmlUtil.hasAttr(printSettings, "r")) {
            info.rightMargin = XmlUtil.getDouble(printSettings, "r");
        }

        if (XmlUtil.hasAttr(printSettings, "t")) {
            info.topMargin = XmlUtil.getDouble(printSettings, "t");
        }

        if (XmlUtil.hasAttr(printSettings, "header")) {
            info.headerMargin = XmlUtil.getDouble(printSettings, "header");
        }

        if (XmlUtil.hasAttr(printSettings, "footer")) {
            info.footerMargin = XmlUtil.getDouble(printSettings, "footer");
        }
    }

    private void readPageSetup(ChartInfo info, Element temp) throws InvalidArgumentException {
        temp = XmlUtil.findChild(temp, "c:pageSetup");
        if (temp == null) {
            return;
        }

        // paperSize and both DPI values are narrowed to short, so a value above 32767 wraps: 40000
        // becomes -25536.
        if (XmlUtil.hasAttr(temp, "paperSize")) {
            info.paperSize = (short) XmlUtil.getInt(temp, "paperSize");
        }

        if (XmlUtil.hasAttr(temp, "firstPageNumber")) {
            info.pageStart = XmlUtil.getInt(temp, "firstPageNumber");
        }

        if (XmlUtil.hasAttr(temp, "orientation")) {
            // Any orientation but portrait, including default, counts as landscape.
            info.landscape = !XmlUtil.getAttr(temp, "orientation").equalsIgnoreCase("portrait");
        }

        if (XmlUtil.hasAttr(temp, "blackAndWhite")) {
            info.blackAndWhite = XmlUtil.getBool(temp, "blackAndWhite");
        }

        if (XmlUtil.hasAttr(temp, "useFirstPageNumber")) {
            // The model keeps the opposite flag: useFirstPageNumber true makes autoPageNumber
            // false.
            info.autoPageNumber = !XmlUtil.getBool(temp, "useFirstPageNumber");
        }

        if (XmlUtil.hasAttr(temp, "horizontalDpi")) {
            info.horizontalResolution = (short) XmlUtil.getInt(temp, "horizontalDpi");
        }

        if (XmlUtil.hasAttr(temp, "verticalDpi")) {
            info.verticalResolution = (short) XmlUtil.getInt(temp, "verticalDpi");
        }

        if (XmlUtil.hasAttr(temp, "copies")) {
            info.copies = XmlUtil.getInt(temp, "copies");
        }
    }

    private void readLegend(ShapeGroup legend, Element temp) {
        // Every series index from 0 to plotSeriesCount - 1 gets its legend entry through
        // ensureSeries, and all entries start shown; c:legendEntry elements below can only hide or
        // format these.
        legend.setVisible(true);
        ArrayList entries = new ArrayList();
        for (int i = 0; i < this.plotSeriesCount; i++) {
            entries.add(chart.plot.ensureSeries(i).legendEntry);
        }
        for (LegendEntry entry : (ArrayList<LegendEntry>) entries) {
            entry.setShown(true);
        }

        readLayout(legend, temp);
        NodeList nl = XmlUtil.getElements(temp, "c:legendEntry");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                readLegendEntry(entries, (Element) nl.item(i));
            }
        }

        Element part = XmlUtil.findChild(temp, "c:legendPos");
        if (part != null && XmlUtil.hasAttr(part, "val")) {
            String alignment = XmlUtil.getAttr(part, "val");
            // The position code from parseLegendPos is stored through setFillType.
            legend.setFillType(parseLegendPos(alignment));
        }

        part = XmlUtil.findChild(temp, "c:overlay");
        if (part != null && XmlUtil.hasAttr(part, "val")) {
            // The overlay flag is kept only as text under the key c:legend/c:overlay.
            chart.getXmlParts().put("c:legend/c:overlay", XmlUtil.getBool(part, "val") ? "1" : "0");
        }

        readTextProperties(legend, temp);
        readShapeFormat(legend, temp);
    }

    private void readLegendEntry(ArrayList legendEntries, Element elm) {
        // An entry with no c:idx, or with an index at or past the prepared entries, is ignored;
        // with 3 series an idx of 3 does nothing. c:delete true hides the entry, and its own text
        // properties format a label ensured with the chart's default font.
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

        if (index >= legendEntries.size()) {
            return;
        }
        LegendEntry entry = (LegendEntry) legendEntries.get(index);
        entry.setShown(!delete);
        readTextProperties(entry.ensureLabel(chart.getDefaultFont()), elm);
    }

    private short parseLegendPos(String alignment) {
        // b gives 0, tr 1, t 2, r 3 and l 4; null or any other value gives 0, the same as bottom.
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
        // The plot area's layout and shape format go on the plot frame before any chart group is
        // read.
        readLayout(config.frame, el);
        readShapeFormat(config.frame, el);
        boolean has3DCharts = false;
        boolean hasAxisShared = false;
        ArrayList pieContexts = new ArrayList(2);
        // getElementsByTagName searches all descendants, so this counts the series of every chart
        // group together: two in a bar group plus one in a line group gives 3.
        this.plotSeriesCount = el.getElementsByTagName("c:ser").getLength();

        // The outer loop runs once, ended by the break below; the inner loop starts i at -1 and
        // pre-increments, visiting children 0 to len - 1 in document order. That order matters:
        // each chart group binds its axis ids before the axis elements after it are read.
        for (int i = -1; ; ) {
            NodeList nl = el.getChildNodes();
            for (int len = nl.getLength(); ++i < len; ) {
                Node n = nl.item(i);
                if (n instanceof Element) {
                    ChartFormat cg = null;
                    boolean isStock = false;
                    Element chartNode = (Element) n;
                    String name = n.getNodeName();
                    // Each chart group element becomes a ChartFormat on the axis group groupOf
                    // picks, with the type code passed to createChartGroup; a 3D variant shares
                    // its 2D code and only sets has3DCharts. Pie, 3D pie, doughnut and of-pie
                    // groups also collect their axis group in pieContexts.
                    if ("c:bar3DChart".equals(name)) {
                        has3DCharts = true;
                        cg = createChartGroup(groupOf(config, chartNode), (short) 0);
                    } else if ("c:barChart".equals(name)) {
                        cg = createChartGroup(groupOf(config, chartNode), (short) 0);
                    } else if ("c:area3DChart".equals(name)) {
                        has3DCharts = true;
                        cg = createChartGroup(groupOf(config, chartNode), (short) 2);
                    } else if ("c:areaChart".equals(name)) {
                        cg = createChartGroup(groupOf(config, chartNode), (short) 2);
                    } else if ("c:bubbleChart".equals(name)) {
                        cg = createChartGroup(groupOf(config, chartNode), (short) 9);
                    } else if ("c:doughnutChart".equals(name)) {
                        ChartContext group = groupOf(config, chartNode);
                        cg = createChartGroup(group, (short) 7);
                        pieContexts.add(group);
                    } else if ("c:line3DChart".equals(name)) {
                        has3DCharts = true;
                        cg = createChartGroup(groupOf(config, chartNode), (short) 1);
                    } else if ("c:lineChart".equals(name)) {
                        cg = createChartGroup(groupOf(config, chartNode), (short) 1);
                    } else if ("c:ofPieChart".equals(name)) {
                        ChartContext group = groupOf(config, chartNode);
                        cg = createChartGroup(group, (short) 10);
                        pieContexts.add(group);
                    } else if ("c:pie3DChart".equals(name)) {
                        has3DCharts = true;
                        ChartContext group = groupOf(config, chartNode);
                        cg = createChartGroup(group, (short) 6);
                        pieContexts.add(group);
                    } else if ("c:pieChart".equals(name)) {
                        ChartContext group = groupOf(config, chartNode);
                        cg = createChartGroup(group, (short) 6);
                        pieContexts.add(group);
                    } else if ("c:radarChart".equals(name)) {
                        cg = createChartGroup(groupOf(config, chartNode), (short) 11);
                    } else if ("c:scatterChart".equals(name)) {
                        cg = createChartGroup(groupOf(config, chartNode), (short) 8);
                    } else if ("c:stockChart".equals(name)) {
                        isStock = true;
                        cg = createChartGroup(groupOf(config, chartNode), (short) 1);
                    } else if ("c:surfaceChart".equals(name)) {
                        cg = createChartGroup(groupOf(config, chartNode), (short) 13);
                    } else if ("c:surface3DChart".equals(name)) {
                        has3DCharts = true;
                        cg = createChartGroup(groupOf(config, chartNode), (short) 13);
                    } else if ("c:catAx".equals(name)) {
                        ChartAxis axis = readAxis(catAxis, hasAxisShared, chartNode);
                        if (axis != null && axis.isValue() && axis.getAxisId() == 0) {
                            hasAxisShared = true;
                        }
                    } else if ("c:valAx".equals(name)) {
                        ChartAxis axis = readAxis(valAxis, hasAxisShared, chartNode);
                        if (axis != null && axis.isValue() && axis.getAxisId() == 0) {
                            hasAxisShared = true;
                        }
                    } else if ("c:dateAx".equals(name)) {
                        ChartAxis axis = readAxis(dateAxis, hasAxisShared, chartNode);
                        if (axis != null && axis.isValue() && axis.getAxisId() == 0) {
                            hasAxisShared = true;
                        }
                    } else if ("c:serAx".equals(name)) {
                        ChartAxis axis = readAxis(serAxis, hasAxisShared, chartNode);
                        if (axis != null && axis.isValue() && axis.getAxisId() == 0) {
                            hasAxisShared = true;
                        }
                    } else if ("c:dTable".equals(name)) {
                        storeXmlFragment("c:dTable", chartNode);
                    }
                    if (cg != null) {
                        readChartGroup(config, cg, chartNode);
                        if (isStock) {
                            cg.dropBarSet.hiLowLines.setVisible(true);
                        }
                    }
                }
            }
            break;
        }
        // Each series takes its slot in seriesByOrder as its index, so plot order in the file
        // becomes index order; slots no series filled are null and skipped.
        for (int i = 0; i < seriesByOrder.size(); i++) {
            ChartSeries series = (ChartSeries) seriesByOrder.get(i);
            if (series != null) {
                series.setIndex(i);
            }
        }
        // The config is refreshed and its 3D flag set only once all groups, series and axes are in
        // place, and the chart source is refreshed last.
        config.refresh();
        config.set3D(has3DCharts);
        this.chartContext.getChartSource().refresh();
    }

    /**
     * The axis group a chart group element draws on: that of its first axis when the axis is
     * known, else the primary group for the first chart group and the secondary one after it.
     */
    private ChartContext groupOf(ChartConfig config, Element chartNode) {
        // The first c:axId decides: when an earlier chart group already bound that id, the new
        // group shares that group's axis group; a group with no c:axId goes to group 0.
        Element first = XmlUtil.findChild(chartNode, "c:axId");
        if (first == null) {
            return config.getAxisGroup(0);
        }
        ChartAxis axis = (ChartAxis) this.axisById.get(String.valueOf(XmlUtil.getInt(first, "val")));
        if (axis != null) {
            return config.getAxisGroup(axis.getGroupIndex());
        }
        // For an id not yet seen, the first chart group gets 0 and any later one 1: a bar group,
        // then a line group on new axis ids, get 0 and 1.
        return config.getAxisGroup(this.chartList.isEmpty() ? 0 : 1);
    }


    /**
     * Scale type codes readAxis passes to setScaleType; its switch uses the same numbers, 0 to 3,
     * to pick which scale fields to read.
     */
    static int catAxis = 0;
    static int valAxis = 1;
    static int dateAxis = 2;
    static int serAxis = 3;


    static int axisNone = 0;
    static int axisValue = 1;
    static int axisCategory = 2;


    private ChartFormat createChartGroup(ChartContext group, short type) {
        // chartType follows the chart as a whole: the first group sets it to its own type, a
        // repeat of that type leaves it, and any other type makes it 5. A line group then a pie
        // group give 1, then 5.
        short previousType = this.chartType;
        if (type != previousType) {
            if (this.chartType == -1) {
                this.chartType = type;
            } else {
                this.chartType = 5;
            }
        }

        // Once the chart is mixed, a group whose type is not 0 to 3 is created as type 0: line
        // then pie makes the pie group type 0 while chartType stays 5. A pie group read before the
        // chart became mixed keeps its type 6.
        if (this.chartType == 5 && !isBarOrLineType(type)) {
            // Change multiple chart type not supported yet to bar chart
            type = 0;
            if (type == previousType) {
                this.chartType = type;
            }
        }

        // The format is created on the axis group's index and added to it; readChartGroup may
        // still change its type for bar direction or a filled radar.
        ChartFormat format = new ChartFormat(type, group.getIndex());
        group.addFormat(format);
        return format;
    }

    public static boolean isBarOrLineType(short type) {
        // True only for the codes 0 to 3; any other code, such as 6 for a pie group, gives false.
        if (type == 0 || type == 1 || type == 2 || type == 3) {
            return true;
        }
        return false;
    }


    private void readChartGroup(ChartConfig config, ChartFormat group, Element el) throws InvalidArgumentException {
        short groupType = group.getChartType();

        ArrayList series = new ArrayList();
        int n = 0;
        ChartContext axisGroup = null;
        // The gap starts at 150 and only c:gapWidth overrides it.
        group.gap = 150;
        NodeList nl = XmlUtil.getElements(el, "c:axId");
        if (nl != null) {
            // The c:axId elements bind in order: the first to the X axis of the group's axis
            // group, the second to Y and any further one to Z, each under its id in axisById. The
            // first also records the axis group in chartList, once.
            for (int i = 0; i < nl.getLength(); i++) {
                Element p = (Element) nl.item(i);
                int id = XmlUtil.getInt(p, "val");
                ChartAxis axis;
                if (n == 0) {
                    axisGroup = config.getAxisGroup(group.getGroupIndex());
                    if (!this.chartList.contains(axisGroup)) {
                        this.chartList.add(axisGroup);
                    }
                    axis = axisGroup.getXAxis();
                } else if (n == 1) {
                    axis = axisGroup.getYAxis();
                } else {
                    axis = axisGroup.getZAxis();
                }
                this.axisById.put(String.valueOf(id), axis);
                n++;
            }
        }


        nl = XmlUtil.getElements(el, "c:ser");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element p = (Element) nl.item(i);
                // Each series is passed its place among this group's series so far, which
                // readSeries uses as part of its position when the series has neither c:order nor
                // c:idx.
                SeriesState state = readSeries(config, p, series.size());
                series.add(state);
                group.addSeries(state.getSeries());
            }
        }

        // A group-level c:shape applies to every series of the group that set no c:shape of its
        // own, whatever the element order, because all series are read first.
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
            group.varyColors = XmlUtil.getBool(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:radarStyle");
        if (temp != null) {
            // A filled radar group turns into type 12, while marker and standard radars keep type
            // 11; parseRadarStyle falls back to 0, so an unknown style also counts as filled.
            if (parseRadarStyle(XmlUtil.getAttr(temp, "val")) == 0) {
                group.setChartType(12);
            }
        }

        temp = XmlUtil.findChild(el, "c:wireframe");
        if (temp != null) {
            // The model keeps the opposite flag: wireframe true means no surface fill.
            group.surfaceFill = !XmlUtil.getBool(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:dropLines");
        if (temp != null) {

            group.dropBarSet.dropLines.setVisible(true);
            readShapeProperties(group.dropBarSet.dropLines, temp);
        }
        temp = XmlUtil.findChild(el, "c:gapDepth");
        if (temp != null) {
            // c:gapDepth goes on the plot's 3D view, shared by all groups, so the last group that
            // has one sets it.
            config.view3D.gap = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:grouping");
        if (temp != null) {
            // percentStacked sets both stacked and percent, stacked sets only stacked; standard,
            // clustered and unknown values leave both as they were.
            switch (parseGrouping(XmlUtil.getAttr(temp, "val"))) {
                case 1:
                    group.stacked = true;
                    group.percent = true;
                    break;
                case 2:
                    group.stacked = true;
                    break;
            }
        }

        temp = XmlUtil.findChild(el, "c:barDir");
        if (temp != null) {
            int dir = parseBarDir(XmlUtil.getAttr(temp, "val"));
            // Horizontal bars, barDir bar, turn the group into type 4 and columns keep their type;
            // an unknown direction parses as 0, which is bar.
            if (dir == barDirBar) {
                group.setChartType(4);
            }
        }

        temp = XmlUtil.findChild(el, "c:gapWidth");
        if (temp != null) {
            group.gap = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:overlap");
        if (temp != null) {
            // The overlap is stored negated: c:overlap 100 becomes -100 and -50 becomes 50.
            group.overlap = -XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:serLines");
        if (temp != null) {
            group.seriesLines.setVisible(true);
            readShapeProperties(group.seriesLines, temp);
        }

        temp = XmlUtil.findChild(el, "c:bubbleScale");
        if (temp != null) {
            group.bubbleSizeRatio = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:firstSliceAng");
        if (temp != null) {
            group.firstSliceAngle = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:holeSize");
        if (temp != null) {
            group.donutHoleSize = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:hiLowLines");
        if (temp != null) {
            group.dropBarSet.hiLowLines.setVisible(true);
            readShapeProperties(group.dropBarSet.hiLowLines, temp);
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
            // barOfPie is true for ofPieType bar and also for a null or unknown value, which
            // parses to the same 0.
            group.popSettings.barOfPie = parseOfPieType(XmlUtil.getAttr(temp, "val")) == barKindBar;
        }

        temp = XmlUtil.findChild(el, "c:secondPieSize");
        if (temp != null) {
            group.popSettings.secondPieSize = XmlUtil.getInt(temp, "val");
        }

        short builtInSplit = -1;
        temp = XmlUtil.findChild(el, "c:splitType");
        if (temp != null) {
            builtInSplit = parseSplitType(XmlUtil.getAttr(temp, "val"));
            // autoSplit is set only for auto; any other kind also sets splitType, so percent gives
            // 2 and cust 3. The kind read here also decides below which field c:splitPos fills.
            group.popSettings.autoSplit = builtInSplit == splitAuto;
            if (builtInSplit != splitAuto) {
                // the xls split types: 0 position, 1 value, 2 percent, 3 custom
                group.popSettings.splitType = (short) (builtInSplit == splitCust ? 3 : builtInSplit == splitPercent ? 2 : builtInSplit == splitVal ? 1 : 0);
            }
        }

        // c:splitPos fills position, percent or value by the split kind; for auto, cust or a
        // missing c:splitType, where builtInSplit stays -1, it is not read. splitType pos with
        // splitPos 3 sets splitPosition to 3.
        temp = XmlUtil.findChild(el, "c:splitPos");
        if (temp != null) {
            if (builtInSplit == splitPos) {
                group.popSettings.splitPosition = XmlUtil.getInt(temp, "val");
            } else if (builtInSplit == splitPercent) {
                group.popSettings.splitPercent = XmlUtil.getInt(temp, "val");
            } else if (builtInSplit == splitVal) {
                group.popSettings.splitValue = XmlUtil.getDouble(temp, "val");
            }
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


    /**
     * Codes match splitAuto to splitVal above; null or unknown gives 0, auto.
     */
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

    /**
     * box gives 0 through pyramidToMax 5; null or unknown gives 0, box.
     */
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
        // the series' riser: 0 box, 1 cylinder, 2 pyramid, 3 cone
        switch (shape) {
            // Cone and coneToMax both become a cone riser, pyramid and pyramidToMax a pyramid
            // riser; a shape code outside 0 to 5 leaves the riser unchanged.
            case 0:
                series.riser = 0;
                break;
            case 1:
            case 2:
                series.riser = 3;
                break;
            case 3:
                series.riser = 1;
                break;
            case 4:
            case 5:
                series.riser = 2;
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

    /**
     * Codes 0 to 3 for standard, percentStacked, stacked and clustered; readChartGroup acts only
     * on 1 and 2.
     */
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

    private void readSecondPiePt(ChartFormat group, Element element) {
        // Each c:secondPiePt marks the point at its val index as drawn in the second plot.
        NodeList points = XmlUtil.getElements(element, "c:secondPiePt");
        for (int i = 0; i < points.getLength(); i++) {
            group.popSettings.setSecondPlot(XmlUtil.getInt((Element) points.item(i), "val"), true);
        }
    }

    private void readUpDownBars(ChartFormat group, Element elm) {
        // Reading c:upDownBars turns drop bars on even when neither c:upBars nor c:downBars is
        // present; each bar element present sets that bar's shape properties.
        group.dropBarSet.hasDropBars = true;
        Element temp = XmlUtil.findChild(elm, "c:upBars");
        DropBar upBar = group.dropBarSet.upBar;
        readUpDownBar(upBar, temp);

        temp = XmlUtil.findChild(elm, "c:downBars");
        DropBar downBar = group.dropBarSet.downBar;
        readUpDownBar(downBar, temp);
    }

    private void readUpDownBar(DropBar props, Element el) {
        if (el != null) {
            readShapeProperties(props, el);
        }
    }

    /**
     * Reads a c:ser element into the series at its plot order (c:order, else its index, else
     * its place among the series of its chart group).
     */
    private SeriesState readSeries(ChartConfig config, Element element, int place) throws InvalidArgumentException {
        // A series with c:order 2 uses position 2, one with only c:idx 5 uses 5, and one with
        // neither, second in its group, uses the config's series count plus 1.
        Element orderElement = XmlUtil.findChild(element, "c:order");
        Element idxElement = XmlUtil.findChild(element, "c:idx");
        int position = orderElement != null ? XmlUtil.getInt(orderElement, "val")
                : idxElement != null ? XmlUtil.getInt(idxElement, "val") : config.getSeriesCount() + place;
        ChartSeries series = config.ensureSeries(position);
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
                    // A c:idx here only marks the series' legend entry as shown; the index itself
                    // served above to choose the position.
                    series.legendEntry.setShown(true);
                } else if (name.equalsIgnoreCase("c:cat")) {
                    readCategories(series, p);
                } else if (name.equalsIgnoreCase("c:xVal")) {
                    readCategories(series, p);
                } else if (name.equalsIgnoreCase("c:order")) {
                    int order = XmlUtil.getInt(p, "val");
                    // An order from 0 to plotSeriesCount - 1 puts the series in that slot, growing
                    // the vector with null slots as needed, so order 3 in an empty vector gives
                    // size 4; such a series is not appended afterwards.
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
                    // Each c:trendline appends a new trendline after those the series already has.
                    readTrendline(series.addTrendline(series.getTrendlineCount()), p);
                } else if (name.equalsIgnoreCase("c:invertIfNegative")) {
                    series.style.fill.setInverted(XmlUtil.getBool(p, "val"));
                } else if (name.equalsIgnoreCase("c:bubbleSize")) {
                    readBubbleSize(series, p);
                } else if (name.equalsIgnoreCase("c:bubble3D")) {
                    // c:bubble3D and c:explosion are kept chart-wide, not per series, so the last
                    // series carrying one sets the value.
                    chart.getXmlParts().put("c:bubble3D", XmlUtil.getBool(p, "val") ? "1" : "0");
                } else if (name.equalsIgnoreCase("c:marker")) {
                    readMarker(series.marker, p, series.getIndex());
                } else if (name.equalsIgnoreCase("c:explosion")) {
                    chart.plot.explosion = XmlUtil.getInt(p, "val");
                } else if (name.equalsIgnoreCase("c:dPt")) {
                    readDataPoint(series, p);
                } else if (name.equalsIgnoreCase("c:shape")) {
                    int shape = parseShapeType(XmlUtil.getAttr(p, "val"));
                    applyShapeType(series, shape);
                    state.markShape();
                } else if (name.equalsIgnoreCase("c:spPr")) {
                    readShapeProperties(series.style, element);
                } else if (name.equalsIgnoreCase("c:smooth")) {
                    series.setSmoothed(XmlUtil.getBool(p, "val"));
                } else if (name.equalsIgnoreCase("c:extLst")) {
                    storeSeriesExtLst(series, p);
                }
            }
        }
        // A series with no accepted c:order is appended after every slot already filled.
        if (add) {
            this.seriesByOrder.add(series);
        }
        return state;
    }

    private void storeSeriesExtLst(ChartSeries series, Element element) throws InvalidArgumentException {
        // The key carries the series index at read time, e.g. c:ser:0:c:extLst; the renumbering in
        // readPlotArea comes later and does not change stored keys.
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            String xml = writer.toString();
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
            chart.getXmlParts().put("c:ser:" + series.getIndex() + ":c:extLst", xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readDataPoint(ChartSeries series, Element el) {
        DataPoint pt = null;
        // The point comes from the series by its c:idx; a missing c:idx, or getPoint giving null,
        // skips the whole element.
        Element temp = XmlUtil.findChild(el, "c:idx");
        if (temp != null) {
            pt = series.getPoint(XmlUtil.getInt(temp, "val"));
        }
        if (pt == null) {
            return;
        }

        temp = XmlUtil.findChild(el, "c:explosion");
        if (temp != null) {
            pt.setExplosion(XmlUtil.getInt(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:invertIfNegative");
        if (temp != null) {
            pt.getStyle().fill.setInverted(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(el, "c:marker");
        if (temp != null) {
            readMarker(pt.getMarker(), temp, series.getIndex());
        }

        temp = XmlUtil.findChild(el, "c:spPr");
        if (temp != null) {
            // A c:spPr marks both line and fill custom before it is read, even when it sets only
            // one of them.
            pt.setLineCustom();
            pt.setFillCustom();
            readShapeProperties(pt.getStyle(), el);
        }
    }

    private void readMarker(MarkerFormat marker, Element elm, int index) {
        // c:size 7 gives 140. Each setting found clears auto, so a c:marker with none of these
        // children leaves auto as it was.
        Element temp = XmlUtil.findChild(elm, "c:size");
        if (temp != null) {
            // the xls marker size is in twentieths of a point, the xlsx one in points
            marker.size = XmlUtil.getInt(temp, "val") * 20;
            marker.auto = false;
        }
        temp = XmlUtil.findChild(elm, "c:symbol");
        if (temp != null) {
            marker.markerType = parseMarkerSymbol(XmlUtil.getAttr(temp, "val"));
            marker.auto = false;
        }
        // The marker's own c:spPr is read into a scratch ModelBase; only a fill or line that is
        // not automatic is copied, the fill's foreground becoming the marker background and the
        // line colour its foreground.
        ModelBase colors = new ModelBase();
        readShapeProperties(colors, elm);
        if (!colors.fill.isAuto()) {
            marker.background = colors.fill.getForeground();
            marker.auto = false;
        }
        if (!colors.line.isAutoColor()) {
            marker.foreground = colors.line.getColor();
            marker.auto = false;
        }
    }


    private short parseMarkerSymbol(String symbol) {
        // none and picture both give 0, as do null and unknown symbols, so a picture marker is
        // read as no marker.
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
        // Bubble sizes are number data linked under the bubble-size reference type.
        readNumData(element, series, bubbleSizeRef);
    }


    /**
     * Value types as parseErrValType returns them; readErrorBars maps them to error bar sources.
     */
    static int errValCust = 0;
    static int errValFixed = 1;
    static int errValPercent = 2;
    static int errValStdDev = 3;
    static int errValStdErr = 4;

    private void readValues(ChartSeries series, Element element) throws InvalidArgumentException {
        readNumData(element, series, valuesRef);
    }

    /**
     * Reference types, used as link indexes by setSeriesRef, readCache and readSeriesName.
     */
    static int seriesNameRef = 0;
    static int valuesRef = 1;
    static int categoryRef = 2;
    static int bubbleSizeRef = 3;

    /**
     * Item types for readCache: numLiteral fills cells with numbers, strLiteral with text.
     */
    static int numLiteral = 0;
    static int strLiteral = 1;


    private void readCategories(ChartSeries series, Element element) throws InvalidArgumentException {
        // Both string references set the category link with kind 3; if both appear, the plain
        // c:strRef is read last and its formula wins. Number data goes through readNumData on the
        // c:cat or c:xVal element itself, which reads both its c:numRef and c:numLit.
        Element temp = XmlUtil.findChild(element, "c:multiLvlStrRef");
        if (temp != null) {
            setSeriesRef(series, categoryRef, readRefFormula(temp), (short) 3);
        }
        temp = XmlUtil.findChild(element, "c:strRef");
        if (temp != null) {
            String ref = readRefFormula(temp);
            setSeriesRef(series, categoryRef, ref, (short) 3);
        }
        temp = XmlUtil.findChild(element, "c:strLit");
        if (temp != null) {
            readCache(this.chartBook, series.getIndex(), categoryRef, strLiteral, temp);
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
        // A reference element's formula is the text of its c:f child, else the element's own text.
        Element temp = XmlUtil.findChild(elm, "c:f");
        if (temp != null) {
            return XmlUtil.getText(temp);
        }
        return XmlUtil.getText(elm);
    }

    /** The link of type refType (0 name, 1 values, 2 categories, 3 bubble sizes) of a series, made when missing. */
    private ChartBook.DataLink linkOf(int seriesIndex, int refType) {
        // Series links are created on first use and stored by series index, so every later link
        // for that series lands in the same object.
        ChartBook.SeriesLinks links = this.chartBook.getSeriesLinks(seriesIndex);
        if (links == null) {
            links = new ChartBook.SeriesLinks();
            this.chartBook.setSeriesLinks(links, seriesIndex);
        }
        return links.getLink(refType);
    }

    /** Links a series to the cells of ref, a reference such as Sheet1!$B$2:$B$4, of data kind. */
    private void setSeriesRef(ChartSeries series, int refType, String ref, short kind) {
        ChartBook.DataLink link = linkOf(series.getIndex(), refType);
        // The formula is null when the reference is blank or does not parse; the kind is set
        // anyway, 1 for numbers and 3 for strings as callers pass it.
        link.formula = parseRef(ref);
        link.kind = kind;
    }

    /** The formula of a reference in a chart part, read on the chart's sheet; null when it is not one. */
    private Formula parseRef(String ref) {
        if (ref == null || ref.trim().length() == 0) {
            return null;
        }
        // The reference is parsed as a formula against the chart's own workbook and sheet; any
        // exception is caught and, like a null parse result, gives null.
        try {
            CellValue value = this.workbook.getCalcChain().parseFormula(ref.trim(), this.workbook, this.sheet, 0, 0, 0, null,
                    this.sheet.getStringTable().getOptions(536870912));
            return value == null ? null : new Formula(value);
        } catch (Exception e) {
            return null;
        }
    }

    private void readNumData(Element element, ChartSeries series, int refType) throws InvalidArgumentException {
        // c:numRef sets the link's formula with kind 1 and c:numLit fills its cached values; when
        // both are present each sets its own part of the same link.
        Element temp = XmlUtil.findChild(element, "c:numRef");
        if (temp != null) {
            String formula = readRefFormula(temp);
            setSeriesRef(series, refType, formula, (short) 1);
        }

        temp = XmlUtil.findChild(element, "c:numLit");
        if (temp != null) {
            readCache(this.chartBook, series.getIndex(), refType, numLiteral, temp);
        }
    }

    private void readTrendline(Trendline trend, Element elm) throws InvalidArgumentException {
        // Equation and R-squared display start off; every other field keeps its value when its
        // element is missing. The trendline's line takes only the outline of c:spPr, with no fill.
        trend.showEquation = false;
        trend.showRSquared = false;

        Element temp = XmlUtil.findChild(elm, "c:backward");
        if (temp != null) {
            trend.backcast = XmlUtil.getDouble(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:dispEq");
        if (temp != null) {
            trend.showEquation = XmlUtil.getBool(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:dispRSqr");
        if (temp != null) {
            trend.showRSquared = XmlUtil.getBool(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:forward");
        if (temp != null) {
            trend.forecast = XmlUtil.getDouble(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:intercept");
        if (temp != null) {
            trend.setIntercept(XmlUtil.getDouble(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:name");
        if (temp != null) {
            trend.setName(XmlUtil.getText(temp));
        }

        temp = XmlUtil.findChild(elm, "c:order");
        if (temp != null) {
            trend.order = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:period");
        if (temp != null) {
            trend.period = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:trendlineType");
        if (temp != null) {
            trend.regressionType = parseTrendlineType(XmlUtil.getAttr(temp, "val"));
        }

        readShapeProperties(trend.line, null, elm);
    }

    private short parseTrendlineType(String type) {
        // linear gives -1 and poly 0, then exp 1, log 2, power 3 and movingAvg 4; null or unknown
        // gives 0, the polynomial code.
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
        // Defaults are both directions of a fixed value on Y. No bar is fetched unless
        // c:errValType is present, and a custom value type returns at once, before end caps, value
        // or line are read.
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
            // The series' error bar slots are 1 plus and 2 minus for X, 3 plus and 4 minus for Y;
            // parseErrDir falls back to 0, so an unknown direction picks the X slots. Type minus
            // on Y fetches only slot 4, into bar2.
            if (type == errBarBoth) {
                bar1 = series.getErrorBar(dir != errDirY ? 1 : 3);
                bar2 = series.getErrorBar(dir != errDirY ? 2 : 4);
            } else if (type == errBarPlus) {
                bar1 = series.getErrorBar(dir != errDirY ? 1 : 3);
            } else if (type == errBarMinus) {
                bar2 = series.getErrorBar(dir != errDirY ? 2 : 4);
            }


            // the xls error bar sources: 1 percentage, 2 fixed, 3 standard deviation, 4 custom, 5 standard error
            short source = (short) (valType == errValPercent ? 1 : valType == errValStdDev ? 3 : valType == errValStdErr ? 5 : 2);
            // stdDev gives source 3 and fixedVal 2.
            if (bar1 != null) {
                bar1.source = source;
            }

            if (bar2 != null) {
                bar2.source = source;
            }
        }

        temp = XmlUtil.findChild(elm, "c:noEndCap");
        if (temp != null) {
            boolean end = XmlUtil.getBool(temp, "val");
            // teeTop is the negation of noEndCap, so noEndCap true drops the tee on every bar
            // fetched.
            if (bar1 != null) {
                bar1.teeTop = !end;
            }
            if (bar2 != null) {
                bar2.teeTop = !end;
            }
        }
        temp = XmlUtil.findChild(elm, "c:val");
        if (temp != null) {
            double value = XmlUtil.getDouble(temp, "val");
            if (bar1 != null) {
                bar1.value = value;
            }
            if (bar2 != null) {
                bar2.value = value;
            }
        }
        // The line is read once into the plus bar and copied to the minus bar; a minus-only bar
        // reads it directly.
        if (bar1 != null) {
            readShapeProperties(bar1.line, null, elm);
            if (bar2 != null) {
                bar2.line.copyFrom(bar1.line);
            }
        } else if (bar2 != null) {
            readShapeProperties(bar2.line, null, elm);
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

    /**
     * Null or unknown gives 0, cust, which makes readErrorBars return without bars.
     */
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
        // Per-point c:dLbl children are read first into each point's format; then leader lines and
        // the series-level fields go into series.format.
        PointFormat labels = series.format;
        NodeList points = XmlUtil.getChildren(elm, "c:dLbl");
        for (int i = 0; i < points.getLength(); i++) {
            readDataLabel(series, (Element) points.item(i));
        }

        Element temp = XmlUtil.findChild(elm, "c:showLeaderLines");
        if (temp != null) {
            // Leader lines belong to the plot, so the last series that sets c:showLeaderLines
            // decides for the whole chart.
            chart.plot.leaderLines.setVisible(XmlUtil.getBool(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:leaderLines");
        if (temp != null) {
            readShapeProperties(chart.plot.leaderLines, temp);
        }
        readDataLabelFields(elm, labels);
    }

    private void readDataLabelFields(Element elm, PointFormat labels) {
        // c:delete true clears every show flag first; the show elements below are still ORed in
        // afterwards.
        Element temp = XmlUtil.findChild(elm, "c:delete");
        if (temp != null && (XmlUtil.getBool(temp, "val"))) {
            labels.getLabelOptions().showFlags = 0;
        }

        temp = XmlUtil.findChild(elm, "c:dLblPos");
        if (temp != null) {
            labels.getLabelOptions().position = parseLabelPos(XmlUtil.getAttr(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:separator");
        if (temp != null) {
            labels.getLabelOptions().separator = XmlUtil.getText(temp);
        }

        // Each show element sets one bit in order: series name 1, category name 2, value 4,
        // percent 8, bubble size 16. showVal and showPercent together give 12. Bits are only added
        // here, so a val of 0 does not clear a bit set before.
        String[] shows = { "c:showSerName", "c:showCatName", "c:showVal", "c:showPercent", "c:showBubbleSize" };
        for (int i = 0; i < shows.length; i++) {
            temp = XmlUtil.findChild(elm, shows[i]);
            if (temp != null && XmlUtil.getInt(temp, "val") != 0) {
                labels.getLabelOptions().showFlags |= (short) (1 << i);
            }
        }

        temp = XmlUtil.findChild(elm, "c:numFmt");
        if (temp != null) {
            readNumberFormat(labels.getLabelFrame(), temp);
        }

        readTextProperties(labels.getLabelFrame(), elm);
        readShapeFormat(labels.getLabelFrame(), elm);
    }

    private void readNumberFormat(TextFrame item, Element elm) {
        // The format code and the source link each change only when their attribute is present.
        if (XmlUtil.hasAttr(elm, "formatCode")) {
            String code = XmlUtil.getAttr(elm, "formatCode");
            if (code != null) {
                item.numberFormat = code;
            }
        }

        if (XmlUtil.hasAttr(elm, "sourceLinked")) {
            item.sourceLinked = XmlUtil.getBool(elm, "sourceLinked");
        }
    }

    private short parseLabelPos(String align) {
        // outEnd gives 1, rising to bestFit at 9; null or unknown gives 0.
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
        PointFormat labels = null;
        // The point is picked by c:idx; without one, the label element is ignored.
        Element temp = XmlUtil.findChild(el, "c:idx");
        if (temp != null) {
            labels = series.getPoint(XmlUtil.getInt(temp, "val")).format;
        }
        if (labels == null) {
            return;
        }
        readLayout(labels.getLabelFrame(), el);
        // Rich text in c:tx becomes the label frame's text, and that text is copied as the label's
        // custom text.
        Element tx = XmlUtil.findChild(XmlUtil.findChild(el, "c:tx"), "c:rich");
        if (tx != null) {
            readTextProperties(labels.getLabelFrame(), tx);
            labels.getLabelOptions().customText = labels.getLabelFrame().getText();
        }
        readDataLabelFields(el, labels);
    }

    private void readSeriesName(ChartSeries series, Element element) {
        // A c:strRef links the name to cells with kind 3; a c:v literal sets the name text on the
        // series links, created here when the series has none yet.
        Element temp = XmlUtil.findChild(element, "c:strRef");
        if (temp != null) {
            String ref = readRefFormula(temp);
            setSeriesRef(series, seriesNameRef, ref, (short) 3);
        }
        temp = XmlUtil.findChild(element, "c:v");
        if (temp != null) {
            String v = XmlUtil.getText(temp);
            ChartBook.SeriesLinks links = this.chartBook.getSeriesLinks(series.getIndex());
            if (links == null) {
                linkOf(series.getIndex(), seriesNameRef);
                links = this.chartBook.getSeriesLinks(series.getIndex());
            }
            links.setName(v);
        }
    }

    private ChartAxis readAxis(int type, boolean flag, Element elm) throws InvalidArgumentException {
        ChartAxis axis = null;
        ChartAxis crossedAxis = null;
        int temp = -1;

        // The axis comes from the id a chart group bound; an axis element whose id no group listed
        // is not modelled.
        Element height = XmlUtil.findChild(elm, "c:axId");
        if (height != null) {
            temp = XmlUtil.getInt(height, "val");
            axis = (ChartAxis) this.axisById.get(String.valueOf(temp));
        }
        if (axis == null) {
            // an axis no chart group draws on
            return null;
        }
        // Major tick marks start at model code 2, outside, before c:majorTickMark is read.
        axis.setScaleType((short) type);
        axis.majorTicks.setMark(2);

        height = XmlUtil.findChild(elm, "c:crossAx");
        if (height != null) {
            temp = XmlUtil.getInt(height, "val");
            crossedAxis = (ChartAxis) this.axisById.get(String.valueOf(temp));
        }

        height = XmlUtil.findChild(elm, "c:scaling");
        if (height != null) {
            readAxisScaling(axis, height);
        }

        // where this axis crosses is kept in the scale of the axis it crosses
        height = XmlUtil.findChild(elm, "c:crosses");
        if (height != null && crossedAxis != null) {
            String at = XmlUtil.getAttr(height, "val");
            // On a value axis, crosses min turns autoCross off with crossAtMax false, while max
            // and autoZero keep it on, max also setting crossAtMax. A category or date axis keeps
            // autoCross on in every case.
            boolean max = "max".equalsIgnoreCase(at);
            if (crossedAxis.isValue()) {
                ValueScale scale = crossedAxis.getValueScale();
                scale.crossAtMax = max;
                scale.autoCross = !"min".equalsIgnoreCase(at) || max;
            } else {
                AxisScale scale = crossedAxis.getCategoryRange();
                scale.crossAtMax = max;
                scale.autoCross = true;
            }
        }

        // c:crossesAt gives an explicit crossing value and turns autoCross off; it is read after
        // c:crosses, so it wins when both appear.
        height = XmlUtil.findChild(elm, "c:crossesAt");
        if (height != null && crossedAxis != null) {
            double at = XmlUtil.getDouble(height, "val");
            if (crossedAxis.isValue()) {
                crossedAxis.getValueScale().crossAt = at;
                crossedAxis.getValueScale().autoCross = false;
            } else {
                crossedAxis.getCategoryRange().crossAt = at;
                crossedAxis.getCategoryRange().autoCross = false;
            }
        }

        height = XmlUtil.findChild(elm, "c:majorGridlines");
        if (height != null) {
            axis.majorGrid.setVisible(true);
            readShapeProperties(axis.majorGrid, height);
        }

        height = XmlUtil.findChild(elm, "c:minorGridlines");
        if (height != null) {
            axis.minorGrid.setVisible(true);
            readShapeProperties(axis.minorGrid, height);
        }

        // the model's tick marks: 0 none, 1 inside, 2 outside, 3 across
        short[] marks = { 3, 1, 0, 2 };
        // parseTickMark returns cross 0, in 1, none 2 and out 3, so marks maps cross to 3, in to
        // 1, none to 0 and out to 2; an unknown value parses as 0 and becomes 3.
        height = XmlUtil.findChild(elm, "c:majorTickMark");
        if (height != null) {
            axis.majorTicks.setMark(marks[parseTickMark(XmlUtil.getAttr(height, "val"))]);
        }

        height = XmlUtil.findChild(elm, "c:minorTickMark");
        if (height != null) {
            axis.minorTicks.setMark(marks[parseTickMark(XmlUtil.getAttr(height, "val"))]);
        }

        height = XmlUtil.findChild(elm, "c:tickLblPos");
        if (height != null) {
            axis.majorTicks.setLabelPosition(parseTickLblPos(XmlUtil.getAttr(height, "val")));
        }

        height = XmlUtil.findChild(elm, "c:title");
        if (height != null) {
            // Axis titles are linked through the chart book by axis id and group index and get no
            // default text.
            readTitle(axis.title, this.chartBook.getAxisTitleLink(axis.getAxisId(), axis.getGroupIndex()), null, height);
        }


        // The axis' c:txPr formats its tick labels, and the outline of its c:spPr formats the axis
        // line.
        readTextProperties(axis.labels, elm);
        readShapeProperties(axis.line, null, elm);

        height = XmlUtil.findChild(elm, "c:numFmt");
        if (height != null) {
            readNumberFormat(axis.labels, height);
        }
        height = XmlUtil.findChild(elm, "c:delete");
        // c:delete hides the axis, but everything above has already been read into it.
        if (height != null && XmlUtil.getBool(height, "val")) {
            axis.setVisible(false);
        }

        // Scale fields by type; only a value axis is told of the axis it crosses, and only when
        // that one is not a value axis, so c:crossBetween can set it.
        switch (type) {
            case 0:
                readCatAxisFields(elm, axis.getCategoryScale());
                break;
            case 1:
                AxisScale cross = null;
                if (crossedAxis != null && !crossedAxis.isValue()) {
                    cross = crossedAxis.getCategoryRange();
                }
                readValAxisFields(elm, axis.getValueScale(), cross);
                break;
            case 2:
                readDateAxisFields(elm, axis.getDateScale());
                break;
            case 3:
                readCatAxisFields(elm, axis.getSeriesScale());
                break;
        }
        return axis;
    }


    private short parseTickLblPos(String align) {
        // high gives 2, low 1, nextTo 3 and none 0; null or unknown also gives 0.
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

    private void readCatAxisFields(Element elm, AxisScale eg) throws InvalidArgumentException {
        // c:lblOffset applies only when the scale is a CategoryScale; label and mark intervals
        // apply to any scale.
        Element temp = XmlUtil.findChild(elm, "c:lblOffset");
        if (temp != null && eg instanceof CategoryScale) {
            ((CategoryScale) eg).labelOffset = (short) XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:tickLblSkip");
        if (temp != null) {
            eg.labelInterval = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:tickMarkSkip");
        if (temp != null) {
            eg.markInterval = XmlUtil.getInt(temp, "val");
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

    private void readValAxisFields(Element elm, ValueScale val, AxisScale cross) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:crossBetween");
        if (temp != null) {
            if (cross != null) {
                // between calls setBetween(true) and midCat false; an unknown value parses as
                // between.
                cross.setBetween(parseCrossBetween(XmlUtil.getAttr(temp, "val")) == crossBetweenBetween);
            }
        }

        temp = XmlUtil.findChild(elm, "c:majorUnit");
        if (temp != null) {
            val.majorUnit = XmlUtil.getDouble(temp, "val");
            val.autoMajor = false;
        }

        temp = XmlUtil.findChild(elm, "c:minorUnit");
        if (temp != null) {
            val.minorUnit = XmlUtil.getDouble(temp, "val");
            val.autoMinor = false;
        }

        // c:custUnit is read after c:builtInUnit, so it wins, setting displayUnits to -1 with its
        // value in customUnit; built-in units run from hundreds, 1, to trillions, 9.
        temp = XmlUtil.findChild(elm, "c:dispUnits");
        if (temp != null) {
            Element temp2 = XmlUtil.findChild(temp, "c:builtInUnit");
            if (temp2 != null) {
                val.displayUnits = parseDispUnit(XmlUtil.getAttr(temp2, "val"));
            }
            temp2 = XmlUtil.findChild(temp, "c:custUnit");
            if (temp2 != null) {
                val.displayUnits = -1;
                val.customUnit = XmlUtil.getDouble(temp2, "val");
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

    private void readDateAxisFields(Element elm, DateScale date) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:lblOffset");
        if (temp != null) {
            date.labelOffset = (short) XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(elm, "c:majorUnit");
        if (temp != null) {
            // Date units are truncated to whole numbers: a c:majorUnit of 1.5 gives 1.
            date.major = (int) (XmlUtil.getDouble(temp, "val"));
            date.autoMajor = false;
        }

        temp = XmlUtil.findChild(elm, "c:minorUnit");
        if (temp != null) {
            date.minor = (int) (XmlUtil.getDouble(temp, "val"));
            date.autoMinor = false;
        }

        temp = XmlUtil.findChild(elm, "c:baseTimeUnit");
        if (temp != null) {
            date.baseUnit = parseTimeUnit(XmlUtil.getAttr(temp, "val"));
            date.autoBase = false;
        }

        temp = XmlUtil.findChild(elm, "c:majorTimeUnit");
        if (temp != null) {
            date.majorUnit = parseTimeUnit(XmlUtil.getAttr(temp, "val"));
        }

        temp = XmlUtil.findChild(elm, "c:minorTimeUnit");
        if (temp != null) {
            date.minorUnit = parseTimeUnit(XmlUtil.getAttr(temp, "val"));
        }
    }

    private short parseTimeUnit(String base) {
        // days gives 0, months 1 and years 2; null or unknown gives days.
        if (base != null) {
            if (base.equalsIgnoreCase("days")) {
                return 0;
            } else if (base.equalsIgnoreCase("months")) {
                return 1;
            } else if (base.equalsIgnoreCase("years")) {
                return 2;
            }
        }
        return 0;
    }

    private void readAxisScaling(ChartAxis axis, Element elm) throws InvalidArgumentException {
        // maxMin reverses the axis; parseOrientation falls back to 0, the maxMin code, so only
        // minMax leaves the axis unreversed.
        Element temp = XmlUtil.findChild(elm, "c:orientation");
        if (temp != null) {
            String orientation = XmlUtil.getAttr(temp, "val");
            boolean reversed = parseOrientation(orientation) == orientMaxMin;
            if (axis.isValue()) {
                axis.getValueScale().reversed = reversed;
            } else {
                axis.getCategoryRange().reversed = reversed;
            }
        }
        // Limits are read for value and date axes only; a category or series axis takes just the
        // orientation.
        if (axis.isValue()) {
            readValScaling(elm, axis.getValueScale());
        } else if (axis.isDate()) {
            readDateScaling(elm, axis.getDateScale());
        }
    }

    private void readValScaling(Element elm, ValueScale val) throws InvalidArgumentException {
        // The presence of c:logBase alone turns on the log scale; its base value is not read.
        Element temp = XmlUtil.findChild(elm, "c:logBase");
        if (temp != null) {
            val.logScale = true;
        }
        temp = XmlUtil.findChild(elm, "c:max");
        if (temp != null) {
            val.autoMax = false;
            val.max = XmlUtil.getDouble(temp, "val");
        }
        temp = XmlUtil.findChild(elm, "c:min");
        if (temp != null) {
            val.autoMin = false;
            val.min = XmlUtil.getDouble(temp, "val");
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

    private void readDateScaling(Element elm, DateScale eg) throws InvalidArgumentException {
        Element temp = XmlUtil.findChild(elm, "c:max");
        if (temp != null) {
            eg.autoMax = false;
            eg.max = XmlUtil.getDouble(temp, "val");
        }
        temp = XmlUtil.findChild(elm, "c:min");
        if (temp != null) {
            eg.autoMin = false;
            eg.min = XmlUtil.getDouble(temp, "val");
        }
    }

    private void read3DView(View3D view, Element el) {
        Element temp = XmlUtil.findChild(el, "c:rotX");
        if (temp != null) {
            view.elevation = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:hPercent");
        if (temp != null) {
            view.height = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:rotY");
        if (temp != null) {
            view.rotation = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:depthPercent");
        if (temp != null) {
            view.depth = XmlUtil.getInt(temp, "val");
        }

        temp = XmlUtil.findChild(el, "c:rAngAx");
        if (temp != null) {
            // Right-angle axes off means perspective on, and the reverse.
            view.setPerspective(!XmlUtil.getBool(temp, "val"));
        }

        // the xlsx field of view runs to 240 degrees, the xls distance to 100
        temp = XmlUtil.findChild(el, "c:perspective");
        if (temp != null) {
            // A perspective of 30 gives a distance of 15.
            view.distance = XmlUtil.getInt(temp, "val") / 2;
        }
    }

    private void readLayout(TextFrame item, Element elm) {
        // Only a c:manualLayout inside c:layout changes the item; an automatic layout leaves its
        // bounds as they were.
        Element temp = XmlUtil.findChild(elm, "c:layout");
        if (temp != null) {
            temp = XmlUtil.findChild(temp, "c:manualLayout");
            if (temp != null) {
                readManualLayout(item, temp);
            }
        }
    }

    /**
     * Places item by a manual layout: its x, y, w and h are shares of the chart, w and h in edge
     * mode being the right and bottom edges. The place is kept in chart units (1/4000).
     */
    private void readManualLayout(TextFrame item, Element elm) {
        // Both modes start as factor, which holds when no c:hMode or c:wMode is given.
        int h = layoutFactor;
        int w = layoutFactor;
        double left = 0, top = 0, width = 0, height = 0;
        boolean right = false, bottom = false;

        NodeList nl = elm.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                Element p = (Element) n;
                // The loop follows document order: bottom and right are decided when c:h or c:w is
                // met, from the mode read so far, and the schema puts the mode elements before the
                // values.
                if ("c:hMode".equals(n.getNodeName())) {
                    h = readLayoutMode(p);
                } else if ("c:h".equals(n.getNodeName())) {
                    height = XmlUtil.getDouble(p, "val");
                    bottom = h != layoutFactor;
                } else if ("c:wMode".equals(n.getNodeName())) {
                    w = readLayoutMode(p);
                } else if ("c:w".equals(n.getNodeName())) {
                    width = XmlUtil.getDouble(p, "val");
                    right = w != layoutFactor;
                } else if ("c:x".equals(n.getNodeName())) {
                    left = XmlUtil.getDouble(p, "val");
                } else if ("c:y".equals(n.getNodeName())) {
                    top = XmlUtil.getDouble(p, "val");
                }
            }
        }
        // Edge mode gives the far edge, turned here into a size. x 0.1 and w 0.6 in edge mode give
        // width 0.5, stored as bounds 400 and 2000 in chart units, with the ratios 0.1 and 0.5
        // kept as well.
        if (right) {
            width -= left;
        }
        if (bottom) {
            height -= top;
        }
        RenderOptions options = item.options;
        options.setBounds((int) Math.round(left * 4000), (int) Math.round(top * 4000), (int) Math.round(width * 4000), (int) Math.round(height * 4000));
        options.setRatios(left, top, width, height);
    }

    private int readLayoutMode(Element el) {
        String items = XmlUtil.getAttr(el, "val");
        return parseLayoutMode(items);
    }

    static int layoutEdge = 0;
    static int layoutFactor = 1;

    private int parseLayoutMode(String dataLabels) {
        // edge gives 0 and factor 1; null or unknown gives edge, which makes readManualLayout
        // treat w or h as a far edge.
        if (dataLabels != null) {
            if (dataLabels.equalsIgnoreCase("edge")) {
                return 0;
            } else if (dataLabels.equalsIgnoreCase("factor")) {
                return 1;
            }
        }
        return 0;
    }

    private void readTitleText(TextFrame text, ChartBook.DataLink link, Element elm) {
        // Rich text sets the text and font; a c:strRef sets the link's formula with kind 3 but no
        // text, so a title holding only a reference keeps the null text readTitle set.
        Element tx = XmlUtil.findChild(elm, "c:tx");
        if (tx != null) {
            Element temp = XmlUtil.findChild(tx, "c:rich");
            if (temp != null) {
                readTextProperties(text, temp);
            }

            temp = XmlUtil.findChild(tx, "c:strRef");
            if (temp != null && link != null) {
                link.formula = parseRef(readRefFormula(temp));
                link.kind = 3;
            }
        }
    }

    /**
     * Reads a text body (c:rich, or the c:txPr of part): the text of its runs becomes the
     * frame's text, and the font of its first run or paragraph default a font of the frame's own.
     */
    private void readTextProperties(TextFrame element, Element part) {
        // When part has a c:txPr child, that text body is read instead; otherwise part itself is
        // taken to be a text body such as c:rich.
        Element temp = XmlUtil.findChild(part, "c:txPr");
        if (temp != null) {
            part = temp;
        }

        // the rotation: 60000ths of a degree clockwise, or letters stacked; -60000000 leaves it to the chart
        Element bodyPr = XmlUtil.findChild(part, "a:bodyPr");
        if (bodyPr != null) {
            // wordArtVert is checked first and wins over rot. A rot of -2700000 gives 45; one
            // beyond 90 degrees either way, such as -60000000, leaves the rotation as it was.
            if ("wordArtVert".equals(bodyPr.getAttribute("vert"))) {
                element.format.setRotation(91);
            } else if (bodyPr.hasAttribute("rot") && Math.abs(XmlUtil.getInt(bodyPr, "rot")) <= 5400000) {
                element.format.setRotation(-XmlUtil.getInt(bodyPr, "rot") / 60000);
            }
        }

        StringBuilder text = new StringBuilder();
        // the paragraph defaults of the first paragraph, then the properties of its first run
        ArrayList runProps = new ArrayList();
        NodeList paragraphs = XmlUtil.getChildren(part, "a:p");
        for (int i = 0; i < paragraphs.getLength(); i++) {
            Element p = (Element) paragraphs.item(i);
            // Paragraphs are joined with a newline, but only after text has appeared, so empty
            // leading paragraphs add none; paragraphs A, empty, B give A, two newlines, B.
            if (i > 0 && text.length() > 0) {
                text.append('\n');
            }
            Element pPr = XmlUtil.findChild(p, "a:pPr");
            // At most two property sets are kept, both from the first paragraph: its a:defRPr,
            // then the a:rPr of its first run, so the run's values are applied last and override
            // the defaults.
            if (i == 0 && pPr != null && XmlUtil.findChild(pPr, "a:defRPr") != null) {
                runProps.add(XmlUtil.findChild(pPr, "a:defRPr"));
            }
            NodeList runs = XmlUtil.getChildren(p, "a:r");
            for (int r = 0; r < runs.getLength(); r++) {
                Element run = (Element) runs.item(r);
                Element rPr = XmlUtil.findChild(run, "a:rPr");
                if (rPr != null && r == 0 && i == 0) {
                    runProps.add(rPr);
                }
                String t = XmlUtil.getText(XmlUtil.findChild(run, "a:t"));
                if (t != null) {
                    text.append(t);
                }
            }
        }
        // An empty result keeps the frame's existing text rather than clearing it.
        if (text.length() > 0) {
            element.setText(text.toString());
        }
        FontFormat font = null;
        for (int k = 0; k < runProps.size(); k++) {
            Element props = (Element) runProps.get(k);
            // A property set with none of size, bold, italic, typeface or solid fill is skipped,
            // so the frame keeps its font unless one of these is given.
            if (!props.hasAttribute("sz") && !props.hasAttribute("b") && !props.hasAttribute("i")
                    && XmlUtil.findChild(props, "a:latin") == null && XmlUtil.findChild(props, "a:solidFill") == null) {
                continue;
            }
            // The frame gets a font of its own only once, copied from its current font or, lacking
            // one, the chart's default, so readRunFont changes the new copy, not the font it came
            // from.
            if (font == null) {
                font = new FontFormat(null);
                FontFormat base = element.getFont() != null ? element.getFont() : chart.getDefaultFont();
                if (base != null) {
                    font.copyFrom(base);
                }
                element.setFont(font);
            }
            readRunFont(font, props);
        }
    }

    /** Sets the size, weight, slant, typeface and colour a run properties element gives on font. */
    private void readRunFont(FontFormat font, Element runProps) {
        // An sz of 1100, eleven points, gives 220 twentieths.
        if (runProps.hasAttribute("sz")) {
            // hundredths of a point to twentieths
            font.setFontSizeTwips((short) (XmlUtil.getInt(runProps, "sz") / 5));
        }
        if (runProps.hasAttribute("b")) {
            font.setBold(XmlUtil.getBool(runProps, "b"));
        }
        if (runProps.hasAttribute("i")) {
            font.setItalic(XmlUtil.getBool(runProps, "i"));
        }
        Element latin = XmlUtil.findChild(runProps, "a:latin");
        // A typeface starting with + names a theme font, such as +mn-lt, and is not applied; the
        // font keeps its name.
        if (latin != null && latin.hasAttribute("typeface") && !latin.getAttribute("typeface").startsWith("+")) {
            font.setFontName(latin.getAttribute("typeface"));
        }
        Element fill = XmlUtil.findChild(runProps, "a:solidFill");
        if (fill != null) {
            // parseColor resolves the colour and its workbook palette index.
            font.setFontColor(parseColor(fill));
        }
    }

    private void readWallFloor(ModelBase item, Element elm) {
        readShapeProperties(item, elm);
    }

    private void readShapeFormat(ModelBase item, Element el) {
        readShapeProperties(item, el);
    }

    private void readShapeProperties(ModelBase props, Element elm) {
        readShapeProperties(props.line, props.fill, elm);
    }

    /**
     * A chart line has no fill, so only the outline of c:spPr is read.
     */
    private void readShapeProperties(com.selnotia.chart.ChartLine props, Element elm) {
        readShapeProperties(props.line, null, elm);
    }

    /** Reads the c:spPr of elm: its outline into line and its fill into fill, either of which may be null. */
    private void readShapeProperties(com.selnotia.chart.FormatState line, AreaFormat fill, Element elm) {
        // Fills are checked in a fixed order, gradient, none, pattern, picture, solid, each
        // overwriting the one before, so when several are present the solid fill wins; the outline
        // is read separately.
        Element spPr = XmlUtil.findChild(elm, "c:spPr");
        if (spPr == null) {
            return;
        }
        Element part = XmlUtil.findChild(spPr, "a:gradFill");
        if (part != null && fill != null) {
            readGradientFill(fill, part);
        }

        part = XmlUtil.findChild(spPr, "a:ln");
        if (part != null && line != null) {
            readLineProperties(line, part);
        }

        part = XmlUtil.findChild(spPr, "a:noFill");
        if (part != null && fill != null) {
            fill.setNone();
        }

        part = XmlUtil.findChild(spPr, "a:pattFill");
        if (part != null && fill != null) {
            readPatternFill(fill, part);
        }

        part = XmlUtil.findChild(spPr, "a:blipFill");
        if (part != null && fill != null) {
            readBlipFill(fill, part);
        }

        part = XmlUtil.findChild(spPr, "a:solidFill");
        if (part != null && fill != null) {
            readSolidFill(fill, part);
        }
    }

    /** A gradient is kept as the colour of its first stop, for painting, and as its element, written back as read. */
    private void readGradientFill(AreaFormat props, Element elm) {
        // A gradient without a stop list or a first stop leaves the fill unchanged.
        Element temp = XmlUtil.findChild(elm, "a:gsLst");
        if (temp == null) {
            return;
        }
        temp = XmlUtil.findChild(temp, "a:gs");
        if (temp == null) {
            return;
        }

        Color2 color = parseColor(temp);
        // The first stop's colour fills both colours with the same pattern code readSolidFill
        // uses, and the gradient's markup is stored as well.
        props.setPattern(1);
        props.setColors(color, Color2.copyOf(color));

        try {
            StringWriter writer = new StringWriter();
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(elm), new StreamResult(writer));
            String xml = writer.toString();
            int index = xml.indexOf("?>");
            xml = xml.substring(index + 2);
            props.setGradientXml(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readPatternFill(AreaFormat props, Element elm) {
        // An unknown preset parses as 0, pct5's entry in XLS_PATTERNS; a missing foreground or
        // background colour stays Color2(0).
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

        props.setPattern(XLS_PATTERNS[pattern]);
        props.setColors(foColor, baColor);
    }

    /** The xls fill pattern (2 to 18) nearest to each preset pattern that parsePatternType numbers. */
    private static final int[] XLS_PATTERNS = { 18, 2, 14, 12, 8, 10, 17, 15, 18, 3, 13, 11, 7, 9, 17, 15, 4, 3, 8, 6,
            5, 10, 16, 15, 4, 3, 7, 5, 6, 9, 10, 15, 4, 3, 8, 6, 17, 16, 10, 16, 4, 3, 7, 5, 17, 9, 16, 16 };

    private void readBlipFill(AreaFormat props, Element elm) {
        // The first a:blip anywhere in the fill is resolved through the chart part's
        // relationships, resolved as if the chart part sat in xl/charts/, and its target read as
        // bytes into the fill. No blip, no relationships, an unknown id, a missing entry or a read
        // exception all leave the fill unchanged.
        NodeList blips = elm.getElementsByTagName("a:blip");
        Element blip = blips.getLength() > 0 ? (Element) blips.item(0) : null;
        if (blip != null && this.rels != null) {
            String id = XmlUtil.getAttr(blip, "r:embed");
            Relationship rel = this.rels.getById(id);
            if (rel == null) {
                return;
            }
            String target = "/" + XlsxWorkbookReader.resolveRelativePath("xl/charts/", rel.getTarget());
            try {
                java.io.InputStream in = this.zip.getEntry(target);
                if (in != null) {
                    props.setPicture(in.readAllBytes());
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private void readSolidFill(AreaFormat props, Element elm) {
        Color2 color = parseColor(elm);
        props.setPattern(1);
        props.setColors(color, Color2.copyOf(color));
    }

    /** The colours of a theme by their scheme names, those of the default office theme. */
    private static final String[] SCHEME_NAMES = { "dk1", "lt1", "dk2", "lt2", "accent1", "accent2", "accent3", "accent4",
            "accent5", "accent6", "hlink", "folHlink", "tx1", "bg1", "tx2", "bg2" };
    /**
     * One RGB value per name in SCHEME_NAMES, at the same index; tx1, bg1, tx2 and bg2 repeat the
     * values of dk1, lt1, dk2 and lt2.
     */
    private static final int[] SCHEME_COLORS = { 0x000000, 0xFFFFFF, 0x1F497D, 0xEEECE1, 0x4F81BD, 0xC0504D, 0x9BBB59, 0x8064A2,
            0x4BACC6, 0xF79646, 0x0000FF, 0x800080, 0x000000, 0xFFFFFF, 0x1F497D, 0xEEECE1 };

    /** The colour of the first colour element in elm: an RGB, system or scheme colour. */
    public Color2 parseColor(Element elm) {
        // Colour kinds are tried in a fixed order, RGB, system, scheme, whatever their order in
        // elm; with none of them, or an unknown scheme name, the colour is 0. A system colour uses
        // its lastClr when present, else white for window and black otherwise.
        int rgb = 0;
        Element c = XmlUtil.findChild(elm, "a:srgbClr");
        if (c != null) {
            // val is read as hexadecimal, so FF0000 gives 0xFF0000; a value that is not
            // hexadecimal throws NumberFormatException, which propagates up to the catch in read.
            rgb = Integer.parseInt(c.getAttribute("val"), 16);
        } else if ((c = XmlUtil.findChild(elm, "a:sysClr")) != null) {
            String last = c.getAttribute("lastClr");
            rgb = last.length() > 0 ? Integer.parseInt(last, 16) : "window".equals(c.getAttribute("val")) ? 0xFFFFFF : 0;
        } else if ((c = XmlUtil.findChild(elm, "a:schemeClr")) != null) {
            String name = c.getAttribute("val");
            for (int i = 0; i < SCHEME_NAMES.length; i++) {
                if (SCHEME_NAMES[i].equals(name)) {
                    rgb = SCHEME_COLORS[i];
                }
            }
        }
        // Every colour is paired with the index the workbook palette gives for its RGB value.
        return new Color2(rgb, this.workbook.getPalette().getColorIndex(rgb, 8));
    }

    /** The line styles of the model for the dash styles parseDashStyle numbers: 1 solid, 3 dot, 6 dash, 7 dash dot, 8 dash dot dot. */
    private static final int[] LINE_STYLES = { 1, 1, 3, 6, 6, 7, 6, 7, 8, 8 };

    private void readLineProperties(com.selnotia.chart.FormatState props, Element elm) {
        Element temp = XmlUtil.findChild(elm, "a:noFill");
        // A w of 12700, one point, gives a weight of 20.
        if (XmlUtil.hasAttr(elm, "w")) {
            // EMU to twips
            props.setWeight(XmlUtil.getInt(elm, "w") / 635);
        }

        // A solid fill makes the line solid and coloured; a:prstDash, read after it, replaces that
        // style, and a:noFill, checked last, turns the line off whatever came before.
        temp = XmlUtil.findChild(elm, "a:solidFill");
        if (temp != null) {
            props.setStyle(1);
            props.setColor(parseColor(temp));
        }

        temp = XmlUtil.findChild(elm, "a:prstDash");
        if (temp != null) {
            // sysDash parses as 3 and maps to style 6; lgDashDotDot parses as 8 and maps to 8.
            props.setStyle(LINE_STYLES[parseDashStyle(XmlUtil.getAttr(temp, "val"))]);
        }
        if (XmlUtil.findChild(elm, "a:noFill") != null) {
            props.setNone(true);
        }
    }

    private int parseDashStyle(String style) {
        // Null or unknown gives 1, solid, so index 0 of LINE_STYLES is never used.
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
        // Returns 0 to 47, matching the 48 entries of XLS_PATTERNS; some presets share a number,
        // such as lgGrid and cross. Null or unknown gives 0.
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
        // The row is wide enough for every c:pt and the declared c:ptCount, whichever is larger;
        // each point goes to the cell its idx names, or its position without one. c:ptCount 5 with
        // points idx 0 and 3 gives five cells, of which 1, 2 and 4 receive nothing. Points without
        // c:v or with an idx outside the row are skipped.
        ValueGrid cache = new ValueGrid();
        NodeList nl = XmlUtil.getElements(elm, "c:pt");
        int count = nl.getLength();

        Element temp = XmlUtil.findChild(elm, "c:ptCount");
        if (temp != null) {
            count = Math.max(count, XmlUtil.getInt(temp, "val"));
        }
        cache.resize(1, count);

        for (int i = 0; i < nl.getLength(); i++) {
            Element p = (Element) nl.item(i);
            int index = p.hasAttribute("idx") ? XmlUtil.getInt(p, "idx") : i;
            Element value = XmlUtil.findChild(p, "c:v");
            if (value != null && index >= 0 && index < count) {
                switch (itemType) {
                    case 0:
                        cache.cells[0][index].setNumber(XmlUtil.getDoubleValue(value));
                        break;
                    case 1:
                        cache.cells[0][index].setText(XmlUtil.getText(value));
                        break;
                }
            }
        }
        // The literal values go into the link's data, with kind 3 for text and 1 for numbers, the
        // same kinds the references use.
        ChartBook.DataLink link = linkOf(seriesIndex, refType);
        link.data.setValues(cache);
        link.kind = (short) (itemType == strLiteral ? 3 : 1);
    }

    /**
     * Flags kept per series while one chart group is read: whether the series set its own c:shape,
     * which keeps the group's c:shape from overriding it, and whether it had data labels.
     */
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

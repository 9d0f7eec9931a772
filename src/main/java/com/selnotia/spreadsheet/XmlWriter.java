/*
 * Serializes a Workbook into a SpreadsheetML zip package. write drives it: it seeds the index-0
 * style entries, collects custom table styles and linked books, and renders every sheet. Only then
 * does it write the workbook, styles and shared string parts, because rendering cells, rows,
 * columns and rules is what fills the font, fill, border, number format, xf, dxf and string tables
 * those parts list. Counters for tables, comments, drawings, charts and images run across the
 * whole package so part names never repeat. Each part's text is built by the inner Xml builder and
 * stored through put.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.ControlShape;
import com.selnotia.drawing.NoteShape;
import com.selnotia.drawing.PictureObject;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.font.Font2;
import com.selnotia.font.FontRuns;
import com.selnotia.font.StyledCharBuffer;
import com.selnotia.model.BorderStyle;
import com.selnotia.model.ColorRef;
import com.selnotia.ss.Area;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetWindowView;
import com.selnotia.ss.LayoutEntry;
import com.selnotia.ss.LayoutTable;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.PageBreaks;
import com.selnotia.ss.PrintSettings;
import com.selnotia.ss.RowData;
import com.selnotia.ss.Selection;
import com.selnotia.ss.TableStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.ss.filter.FilterColumn;
import com.selnotia.ss.links.LinkRecord;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormatTable;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.ZipPackage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a book as a SpreadsheetML package: content types, relationships, the workbook part with
 * its sheets and defined names, shared strings, styles, each worksheet with its cells, layout,
 * views, print setup, links, protection, filters, conditional formats and validations, and each
 * sheet's comments with their VML shapes and its tables. It writes what the package readers read.
 */
public class XmlWriter extends StyleReader {

    /**
     * Written as xmlns on part roots; PKG_REL is used only for relationship parts.
     */
    static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final String PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
    /**
     * Content-type prefix that callers complete with the part kind and "+xml", such as
     * "worksheet+xml".
     */
    private static final String CT = "application/vnd.openxmlformats-officedocument.spreadsheetml.";
    /**
     * Indexed by a cell's error code minus one; codes outside 1 to 7 are written as #N/A.
     */
    private static final String[] ERRORS = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};
    /**
     * Indexed by a format's pattern number; 0 and numbers past the end give the none fill.
     */
    private static final String[] PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray", "darkHorizontal",
            "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal", "lightVertical", "lightDown",
            "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};
    private static final String[] BORDERS = {"none", "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
            "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};
    /**
     * Index 0, general, is never written, since xf emits only values above 0.
     */
    private static final String[] HORIZONTAL = {"general", "left", "center", "right", "fill", "justify", "centerContinuous",
            "distributed"};
    /**
     * xf leaves out index 2, bottom, as the default.
     */
    private static final String[] VERTICAL = {"top", "center", "bottom", "justify", "distributed"};
    /**
     * Indexed by a conditional rule's type; null entries and types out of range make the rule be
     * skipped.
     */
    private static final String[] RULE_TYPES = {null, "cellIs", "expression", "colorScale", "dataBar", null, "iconSet",
            "aboveAverage", "containsBlanks", "containsErrors", "containsText", "duplicateValues", "endsWith",
            "notContainsBlanks", "notContainsErrors", "notContainsText", "timePeriod", "top10", "uniqueValues", "beginsWith"};
    /**
     * Used only for the operator of type 1 (cellIs) rules.
     */
    private static final String[] COMPARISONS = {null, "between", "notBetween", "equal", "notEqual", "greaterThan",
            "lessThan", "greaterThanOrEqual", "lessThanOrEqual", "beginsWith", "containsText", "endsWith", "notContains"};
    private static final String[] ICON_SETS = {"3Arrows", "3ArrowsGray", "3Flags", "3TrafficLights1", "3TrafficLights2",
            "3Signs", "3Symbols", "3Symbols2", "4Arrows", "4ArrowsGray", "4RedToBlack", "4Rating", "4TrafficLights", "5Arrows",
            "5ArrowsGray", "5Rating", "5Quarters"};
    private static final String[] CFVO_TYPES = {"num", "min", "max", "percent", "formula", "percentile"};
    /**
     * In these three tables index 0 is the default and is left out of the written attributes.
     */
    private static final String[] DV_TYPES = {"none", "whole", "decimal", "list", "date", "time", "textLength", "custom"};
    private static final String[] DV_OPERATORS = {"between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan",
            "greaterThanOrEqual", "lessThanOrEqual"};
    private static final String[] DV_ERROR_STYLES = {"stop", "warning", "information"};
    /**
     * Index 0 and operators out of range write no customFilter.
     */
    private static final String[] FILTER_OPERATORS = {null, "lessThan", "equal", "lessThanOrEqual", "greaterThan",
            "notEqual", "greaterThanOrEqual"};
    /**
     * Bit i of a sheet's protection flags maps to entry i.
     */
    private static final String[] PROTECTIONS = {"objects", "scenarios", "formatCells", "formatColumns", "formatRows",
            "insertColumns", "insertRows", "insertHyperlinks", "deleteColumns", "deleteRows", "selectLockedCells", "sort",
            "autoFilter", "pivotTables", "selectUnlockedCells"};
    /**
     * Indexed by a view's active pane; 3, topLeft, is the default.
     */
    private static final String[] PANES = {"bottomRight", "topRight", "bottomLeft", "topLeft"};

    private final ZipPackage zip;
    private final Workbook book;
    private boolean indent;

    /**
     * Each style map is keyed by the element's XML text and holds its index. register gives a new
     * key the current size, and LinkedHashMap keeps insertion order, so list writes the elements
     * in index order. Equal text means a shared entry.
     */
    private final Map<String, Integer> fonts = new LinkedHashMap<>();
    private final Map<String, Integer> fills = new LinkedHashMap<>();
    private final Map<String, Integer> borders = new LinkedHashMap<>();
    private final Map<String, Integer> numFmts = new LinkedHashMap<>();
    private final Map<String, Integer> cellXfs = new LinkedHashMap<>();
    /**
     * Compared by identity in indexOf; a style's position here is the dxfId written for it.
     */
    private final List<CellStyle> dxfs = new ArrayList<>();
    /**
     * Keys are whole si elements, runs included, so the same characters with different fonts are
     * separate entries; sst holds the same keys in the same order.
     */
    private final Map<String, Integer> sharedStrings = new LinkedHashMap<>();
    private final StringBuilder sst = new StringBuilder();
    /**
     * Counts every cell reference to a shared string, duplicates included, for the sst count
     * attribute.
     */
    private int stringCount;
    /**
     * Numbering counters for the whole package; drawingCount is shared by sheet drawings and chart
     * user-shape drawings.
     */
    private int tableCount;
    private int commentCount;
    private int drawingCount;
    private int chartCount;
    private int imageCount;
    /** the media part of each picture file written, by its data */
    private final java.util.HashMap<com.selnotia.drawing.PictureData, String> mediaNames = new java.util.HashMap<>();
    /**
     * Created in write and used for the pivot caches, the workbook's pivot XML and each sheet's
     * pivot tables.
     */
    private com.selnotia.ss.pivot.PivotPartWriter pivots;
    /** the other books that formulas refer to, in the order of the package's external references */
    private final List<com.selnotia.formula.SheetRef> links = new ArrayList<>();

    public XmlWriter(ZipPackage zip, Workbook book) {
        super(zip, book);
        this.zip = zip;
        this.book = book;
    }

    /** Whether each element starts on a line of its own, indented by its depth. */
    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    /** Runs the writer: the whole package goes to the zip. */
    @Override
    public void read() throws IOException, InvalidArgumentException {
        write();
    }

    /** Writes every part of the package; the caller flushes the zip afterwards. */
    public void write() throws IOException, InvalidArgumentException {
        // The book's default format becomes cellXfs entry 0, the entry xfIndex gives a null
        // format; xf here also registers that format's font, fill and border.
        cellXfs.put(xf(book.getActiveStyle()), 0);
        fonts.put(font(book.getFont(0)), 0);
        // Fill ids 0 and 1 are the none and gray125 pattern fills, and border 0 has all sides
        // empty.
        fills.put("<fill><patternFill patternType=\"none\"/></fill>", 0);
        fills.put("<fill><patternFill patternType=\"gray125\"/></fill>", 1);
        borders.put("<border><left/><right/><top/><bottom/><diagonal/></border>", 0);

        // Done before any sheet, so the table styles' dxf indexes are assigned first. The text is
        // kept until stylesPart, which must run after all dxfs are known.
        String tableStyles = tableStyles();
        pivots = new com.selnotia.ss.pivot.PivotPartWriter(book, zip);
        com.selnotia.formula.FormulaEngine engine = book.getCalcChain();
        // A name entry becomes an external link when it refers to another book, is not an add-in
        // and has names. The order of links gives the [n] numbers in formulas and the rIdLinkN
        // ids.
        for(int i = 0; i < engine.getNameCount(); i++) {
            com.selnotia.formula.SheetRef link = engine.getName(i);
            if(link != null && link.getSheet() != book && !link.isAddIn() && link.getNameCount() > 0) {
                links.add(link);
            }
        }
        int count = book.getSheetCount();
        // A first loop renders the sheets, which fills the style and string tables and puts each
        // sheet's relationship part; a second loop puts the sheet bytes.
        byte[][] sheets = new byte[count][];
        RelationshipSet bookRels = new RelationshipSet();
        for(int i = 0; i < count; i++) {
            boolean chartSheet = book.getSheetAt(i).isChartSheet();
            sheets[i] = chartSheet ? chartSheet(book.getSheetAt(i), i + 1) : sheet(book.getSheetAt(i), i + 1);
            // rId(i + 1) must match the r:id that workbookPart writes for sheet i.
            bookRels.add("rId" + (i + 1), new Relationship((chartSheet ? "chartsheets" : "worksheets") + "/sheet" + (i + 1) + ".xml",
                    REL + (chartSheet ? "/chartsheet" : "/worksheet")));
        }
        // Styles and shared strings take the two ids after the sheets, the theme takes the third,
        // and pivot caches start at the fourth.
        bookRels.add("rId" + (count + 1), new Relationship("styles.xml", REL + "/styles"));
        bookRels.add("rId" + (count + 2), new Relationship("sharedStrings.xml", REL + "/sharedStrings"));
        for(int i = 0; i < count; i++) {
            String kind = book.getSheetAt(i).isChartSheet() ? "chartsheet" : "worksheet";
            put("/xl/" + kind + "s/sheet" + (i + 1) + ".xml", CT + kind + "+xml", sheets[i]);
        }
        for(int i = 1; i <= links.size(); i++) {
            bookRels.add("rIdLink" + i, new Relationship("externalLinks/externalLink" + i + ".xml", REL + "/externalLink"));
            put("/xl/externalLinks/externalLink" + i + ".xml", CT + "externalLink+xml", externalLink(links.get(i - 1)));
            RelationshipSet linkRels = new RelationshipSet();
            // The link's name, the same text linked replaces in formulas, is the target of the
            // relationship that the link part's externalBook refers to as rId1.
            linkRels.add("rId1", new Relationship(links.get(i - 1).getSheetName(), REL + "/externalLinkPath", "rId1", true));
            put("/xl/externalLinks/_rels/externalLink" + i + ".xml.rels", null, rels(linkRels));
        }
        // the pivot caches take the ids after the theme's
        pivots.writeCaches(bookRels, count + 4);
        // Written after the links and pivot caches are known, since it lists externalReferences
        // and the pivot XML.
        put("/xl/workbook.xml", CT + "sheet.main+xml", workbookPart());
        // A theme is written only when the book holds theme XML; an XML declaration is added when
        // the text lacks one.
        if(notEmpty(book.themeXml)) {
            bookRels.add("rId" + (count + 3), new Relationship("theme/theme1.xml", REL + "/theme"));
            String theme = book.themeXml.startsWith("<?xml") ? book.themeXml
                    : "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + book.themeXml;
            put("/xl/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml", theme.getBytes(StandardCharsets.UTF_8));
        }
        // Written after every sheet and the workbook part, so all fonts, fills, borders, formats
        // and dxfs are registered by now.
        put("/xl/styles.xml", CT + "styles+xml", stylesPart(tableStyles));
        Xml strings = new Xml();
        // count is every reference and uniqueCount the number of distinct si entries.
        strings.raw("<sst xmlns=\"" + MAIN + "\" count=\"" + stringCount + "\" uniqueCount=\"" + sharedStrings.size() + "\">");
        strings.raw(sst.toString());
        strings.raw("</sst>");
        put("/xl/sharedStrings.xml", CT + "sharedStrings+xml", strings.bytes());
        // The workbook relationships go last because the theme's relationship was added after the
        // workbook part.
        put("/xl/_rels/workbook.xml.rels", null, rels(bookRels));
        RelationshipSet root = new RelationshipSet();
        root.add("rId1", new Relationship("xl/workbook.xml", REL + "/officeDocument"));
        root.add("rId2", new Relationship("docProps/core.xml", CORE_PROPERTIES));
        put("/docProps/core.xml", "application/vnd.openxmlformats-package.core-properties+xml",
                coreProperties(book.getEncryptionSettings()).getBytes(StandardCharsets.UTF_8));
        root.add("rId3", new Relationship("docProps/app.xml", EXTENDED_PROPERTIES));
        put("/docProps/app.xml", "application/vnd.openxmlformats-officedocument.extended-properties+xml",
                appProperties(book.getEncryptionSettings()).getBytes(StandardCharsets.UTF_8));
        // The custom properties part and its relationship appear only when there is at least one
        // custom property.
        if(book.getProtectionSettings().size() > 0) {
            root.add("rId4", new Relationship("docProps/custom.xml", CUSTOM_PROPERTIES));
            put("/docProps/custom.xml", "application/vnd.openxmlformats-officedocument.custom-properties+xml",
                    customProperties(book.getProtectionSettings()).getBytes(StandardCharsets.UTF_8));
        }
        put("/_rels/.rels", null, rels(root));
    }

    static final String EXTENDED_PROPERTIES = REL + "/extended-properties";
    static final String CUSTOM_PROPERTIES = REL + "/custom-properties";

    /** The extended properties part of a book: its manager and company. */
    static String appProperties(com.selnotia.properties.BuiltInDocumentProperties p) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Properties"
                + " xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\">");
        // Null or empty values are left out, as in coreProperties.
        if(p.getManager() != null && !p.getManager().isEmpty()) {
            sb.append("<Manager>").append(XmlEscaper.escape(p.getManager())).append("</Manager>");
        }
        if(p.getCompany() != null && !p.getCompany().isEmpty()) {
            sb.append("<Company>").append(XmlEscaper.escape(p.getCompany())).append("</Company>");
        }
        return sb.append("</Properties>").toString();
    }

    /**
     * The custom properties part of a book: each value under its name, with the type of its kind
     * (text, whole number, number, yes/no or date, the last in UTC).
     */
    static String customProperties(com.selnotia.properties.CustomDocumentProperties p) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Properties"
                + " xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\""
                + " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">");
        // Property ids start at 2 and rise by one in map order.
        int pid = 2;
        for(Map.Entry<String, Object> e : p.customProperties.entrySet()) {
            Object v = e.getValue();
            // Integer, Short and Byte are i4. Any other Number, such as Long or Double, is r8
            // written through doubleValue, so a Long 5 becomes "5.0". Booleans are bool, Dates are
            // filetime as UTC ISO-8601 text cut to whole seconds, and anything else is lpwstr
            // through String.valueOf.
            String type = v instanceof Integer || v instanceof Short || v instanceof Byte ? "i4"
                    : v instanceof Number ? "r8" : v instanceof Boolean ? "bool" : v instanceof java.util.Date ? "filetime" : "lpwstr";
            String text = v instanceof java.util.Date ? ((java.util.Date) v).toInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()
                    : v instanceof Number && type.equals("r8") ? String.valueOf(((Number) v).doubleValue()) : String.valueOf(v);
            sb.append("<property fmtid=\"{").append(com.selnotia.property.DocumentSummary.CUSTOM_FORMAT).append("}\" pid=\"").append(pid++)
                    .append("\" name=\"").append(XmlEscaper.escape(e.getKey())).append("\"><vt:").append(type).append('>')
                    .append(XmlEscaper.escape(text)).append("</vt:").append(type).append("></property>");
        }
        return sb.append("</Properties>").toString();
    }

    static final String CORE_PROPERTIES = "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties";

    /** The core properties part of a book: its title, subject, author, keywords, comments and category. */
    static String coreProperties(com.selnotia.properties.BuiltInDocumentProperties p) {
        // names and values pair by index; each non-empty value becomes one element.
        String[] names = {"dc:title", "dc:subject", "dc:creator", "cp:keywords", "dc:description", "cp:category"};
        String[] values = {p.getTitle(), p.getSubject(), p.getAuthor(), p.getKeywords(), p.getComments(), p.getCategory()};
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><cp:coreProperties"
                + " xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">");
        for(int i = 0; i < names.length; i++) {
            if(values[i] != null && !values[i].isEmpty()) {
                sb.append('<').append(names[i]).append('>').append(XmlEscaper.escape(values[i])).append("</").append(names[i]).append('>');
            }
        }
        return sb.append("</cp:coreProperties>").toString();
    }

    private void put(String name, String contentType, byte[] data) throws IOException {
        // Opens, fills and closes one part; relationship, VML and media parts pass a null content
        // type.
        OutputStream out = zip.openPart(name, contentType);
        out.write(data);
        out.close();
    }

    private byte[] rels(RelationshipSet set) {
        Xml x = new Xml();
        x.open("Relationships").attr("xmlns", PKG_REL).end();
        List<String> ids = new ArrayList<>();
        for(Object id : set.getTable().keySet()) {
            ids.add((String) id);
        }
        // Ids sort by length and then by text, so rId9 comes before rId10 rather than after it.
        ids.sort((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        for(String id : ids) {
            Relationship r = set.getById(id);
            // attr leaves out TargetMode when the relationship has none.
            x.open("Relationship").attr("Id", id).attr("Type", r.getType()).attr("Target", r.getTarget())
                    .attr("TargetMode", r.getTargetMode()).close();
        }
        x.close("Relationships");
        return x.bytes();
    }

    /** The part of a linked book: its path in the part's relationship and the names of its sheets. */
    private byte[] externalLink(com.selnotia.formula.SheetRef link) {
        Xml x = new Xml();
        x.open("externalLink").attr("xmlns", MAIN).end();
        x.open("externalBook").attr("xmlns:r", REL).attr("r:id", "rId1").end();
        x.open("sheetNames").end();
        // One sheetName per name entry of the link, in order.
        for(int i = 0; i < link.getNameCount(); i++) {
            x.open("sheetName").attr("val", link.getNameEntry(i).name).close();
        }
        x.close("sheetNames");
        x.close("externalBook");
        x.close("externalLink");
        return x.bytes();
    }

    /** Formula text with each linked book given by its number among the external references, as the package names it. */
    private String linked(String formula) {
        // Plain text replacement: if the first link is named Book2.xlsx, "[Book2.xlsx]Sheet1!A1"
        // becomes "[1]Sheet1!A1".
        for(int i = 0; i < links.size(); i++) {
            formula = formula.replace("[" + links.get(i).getSheetName() + "]", "[" + (i + 1) + "]");
        }
        return formula;
    }

    // ---------------------------------------------------------------- workbook

    private byte[] workbookPart() {
        // The children follow the order the workbook schema sets.
        Xml x = new Xml();
        x.open("workbook").attr("xmlns", MAIN).attr("xmlns:r", REL).end();
        Workbook.VersionInfo version = book.getVersionInfo();
        x.open("fileVersion").attr("appName", "xl").attr("lastEdited", version.rupVersion).attr("lowestEdited", version.lowestVersion)
                .attr("rupBuild", version.appVersion).attr("codeName", version.buildNumber).close();
        // attr and flag drop null and false values, so codeName and date1904 appear only when set.
        x.open("workbookPr").flag("date1904", book.getContext().getSettings().isDate1904()).attr("codeName", book.getCodeName()).close();
        if(book.isProtected()) {
            int flags = book.getProtectionFlags();
            // The legacy password is 4 hex digits of the key's low 16 bits, left out when zero;
            // the two top flag bits lock the structure and the windows.
            x.open("workbookProtection").attr("workbookPassword", book.passwordKey != 0 ? hex4(book.passwordKey) : null)
                    .flag("lockStructure", (flags & 0x80000000) != 0).flag("lockWindows", (flags & 0x40000000) != 0);
            // The salted hash attributes are written only when the book holds a hash.
            if(book.hashValue != null) {
                x.attr("workbookAlgorithmName", book.hashAlgorithm).attr("workbookHashValue", Base64.getEncoder().encodeToString(book.hashValue))
                        .attr("workbookSaltValue", Base64.getEncoder().encodeToString(book.salt))
                        .attr("workbookSpinCount", String.valueOf(book.spinCount));
            }
            x.close();
        }
        Area area = book.getSelection();
        x.open("bookViews").end();
        // firstSheet is written only when not 0. tabRatio is stored as a fraction and written in
        // thousandths, so 0.6 gives 600. Tabs are hidden only when the tab state is 0.
        x.open("workbookView").attr("firstSheet", area.getFirstVisibleTab() != 0 ? String.valueOf(area.getFirstVisibleTab()) : null)
                .attr("activeTab", String.valueOf(area.getActiveSheet() == null ? 0 : area.getActiveSheet().getSheetNumber()))
                .attr("tabRatio", area.getTabRatio() > 0 ? String.valueOf((int) Math.round(area.getTabRatio() * 1000)) : null)
                .attr("showSheetTabs", area.getTabState() == 0 ? "0" : null)
                .close();
        x.close("bookViews");
        x.open("sheets").end();
        for(int i = 0; i < book.getSheetCount(); i++) {
            WorksheetImpl sheet = book.getSheetAt(i);
            short state = sheet.getHiddenState();
            // sheetId is the 1-based position; hidden state 1 is hidden, 2 is veryHidden, and
            // anything else is visible.
            x.open("sheet").attr("name", sheet.getName()).attr("sheetId", String.valueOf(i + 1))
                    .attr("state", state == 1 ? "hidden" : state == 2 ? "veryHidden" : null).attr("r:id", "rId" + (i + 1)).close();
        }
        x.close("sheets");
        if(!links.isEmpty()) {
            x.open("externalReferences").end();
            for(int i = 1; i <= links.size(); i++) {
                x.open("externalReference").attr("r:id", "rIdLink" + i).close();
            }
            x.close("externalReferences");
        }
        FormulaOptions options = book.getContext().getOptions(536870912);
        boolean opened = false;
        // Names without a name or value are skipped. definedNames opens at the first name written,
        // so a book without names has no empty element.
        for(int i = 0; i < book.getNameCount(); i++) {
            NameRecord name = book.getNameAt(i);
            if(name == null || name.getName() == null || name.getValue() == null) {
                continue;
            }
            if(!opened) {
                x.open("definedNames").end();
                opened = true;
            }
            // Built-in names get the _xlnm. prefix; localSheetId is the owning sheet's index when
            // the name belongs to a sheet.
            x.open("definedName").attr("name", (name.isBuiltIn() ? "_xlnm." : "") + name.getName())
                    .attr("localSheetId", name.sheet != null ? String.valueOf(book.indexOfSheet(name.sheet)) : null)
                    .flag("hidden", name.hidden).flag("function", name.function).flag("vbProcedure", name.command)
                    .attr("functionGroupId", name.category != 0 ? String.valueOf(name.category) : null).end();
            // The formula is formatted at row 0, column 0, and then its linked books are
            // renumbered.
            x.text(linked(name.format(book, 0, 0, options)));
            x.close("definedName");
        }
        if(opened) {
            x.close("definedNames");
        }
        // calcMode is manual only when recalc on load is off. The iteration count and delta are
        // written only when iteration is on, and fullPrecision is 0 when precision as displayed is
        // on.
        x.open("calcPr").attr("calcId", "191029").attr("calcMode", !book.isRecalcOnLoad() ? "manual" : null)
                .attr("calcOnSave", bool(book.calcOnSave)).flag("iterate", book.isIterative())
                .attr("iterateCount", book.isIterative() ? String.valueOf(book.getMaxRows()) : null)
                .attr("iterateDelta", book.isIterative() ? number(book.getPrecision()) : null)
                .attr("fullPrecision", book.getContext().getSettings().isPrecisionAsDisplayed() ? "0" : null).close();
        // Custom views are copied as the stored XML.
        if(notEmpty(book.customWorkbookViewsXml)) {
            x.raw(book.customWorkbookViewsXml);
        }
        x.raw(pivots.workbookXml());
        x.close("workbook");
        return x.bytes();
    }

    // ---------------------------------------------------------------- styles

    /**
     * The custom table styles as tableStyles content; their elements' differential formats get
     * their indexes here, before the tables that refer to them are written.
     */
    private String tableStyles() {
        StringBuilder tableStyles = new StringBuilder();
        if(book.tableByName != null && !book.tableByName.isEmpty()) {
            for(Object o : book.tableByName.values()) {
                TableStyle style = (TableStyle) o;
                // pivot="0" is written for styles that are not pivot styles.
                tableStyles.append("<tableStyle name=\"").append(XmlEscaper.escape(style.getStyleName())).append("\"")
                        .append(style.isPivot() ? "" : " pivot=\"0\"").append(" count=\"").append(style.getStyleCount()).append("\">");
                for(int i = 0; i < style.getStyleCount(); i++) {
                    com.selnotia.enums.TableElement element = style.getElementAt(i);
                    // setStyleAt stores the dxf index back into the style, and getStyleAt then
                    // returns it for the dxfId attribute.
                    style.setStyleAt(i, indexOf(style.getElementStyle(element)));
                    tableStyles.append("<tableStyleElement type=\"").append(element.name()).append("\" dxfId=\"")
                            .append(style.getStyleAt(i)).append("\"");
                    // size is written only for stripes wider than 1.
                    if(style.getStripeSize(element) > 1) {
                        tableStyles.append(" size=\"").append(style.getStripeSize(element)).append("\"");
                    }
                    tableStyles.append("/>");
                }
                tableStyles.append("</tableStyle>");
            }
        }
        return tableStyles.toString();
    }

    private byte[] stylesPart(String tableStyles) {
        Xml x = new Xml();
        // The children follow the order the stylesheet schema sets: numFmts, fonts, fills,
        // borders, cellStyleXfs, cellXfs, cellStyles, dxfs, tableStyles, colors.
        x.open("styleSheet").attr("xmlns", MAIN).end();
        // numFmts is written only when a custom code was registered; built-in ids need no entry.
        if(!numFmts.isEmpty()) {
            x.open("numFmts").attr("count", String.valueOf(numFmts.size())).end();
            for(Map.Entry<String, Integer> e : numFmts.entrySet()) {
                x.open("numFmt").attr("numFmtId", String.valueOf(e.getValue())).attr("formatCode", e.getKey()).close();
            }
            x.close("numFmts");
        }
        list(x, "fonts", fonts);
        list(x, "fills", fills);
        list(x, "borders", borders);
        // A single master format and the Normal style; every xf refers to it through xfId 0.
        x.raw("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        list(x, "cellXfs", cellXfs);
        x.raw("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
        x.open("dxfs").attr("count", String.valueOf(dxfs.size())).end();
        for(CellStyle style : dxfs) {
            x.raw(dxf(style));
        }
        x.close("dxfs");
        x.raw("<tableStyles count=\"" + (book.tableByName == null ? 0 : book.tableByName.size()) + "\">" + tableStyles + "</tableStyles>");
        String palette = palette();
        if(palette != null) {
            x.raw("<colors><indexedColors>" + palette + "</indexedColors></colors>");
        }
        x.close("styleSheet");
        return x.bytes();
    }

    /**
     * Writes the keys in insertion order, which register keeps equal to index order.
     */
    private static void list(Xml x, String name, Map<String, Integer> items) {
        x.open(name).attr("count", String.valueOf(items.size())).end();
        for(String item : items.keySet()) {
            x.raw(item);
        }
        x.close(name);
    }

    /** The palette as indexedColors when the book changed any of its colors, else null. */
    private String palette() {
        com.selnotia.model.Palette palette = book.getPalette();
        boolean changed = false;
        StringBuilder sb = new StringBuilder();
        // All 64 entries are written, with alpha 00, when any entry from 8 upwards differs from
        // its default; entries 0 to 7 are not compared.
        for(int i = 0; i < 64; i++) {
            int rgb = palette.getRgb(i) & 0xFFFFFF;
            changed |= i >= 8 && rgb != ColorRef.defaultRgb(i);
            sb.append("<rgbColor rgb=\"00").append(String.format("%06X", rgb)).append("\"/>");
        }
        return changed ? sb.toString() : null;
    }

    /**
     * New items get the current size: on an empty map "A" gets 0, "B" gets 1, and "A" again gets
     * 0.
     */
    private static int register(Map<String, Integer> table, String item) {
        Integer index = table.get(item);
        if(index == null) {
            index = table.size();
            table.put(item, index);
        }
        return index;
    }

    /** The cellXfs index of a cell format, adding it when it is new. */
    private int xfIndex(CellFormat format) {
        return format == null ? 0 : register(cellXfs, xf(format));
    }

    private String xf(CellFormat f) {
        if(f == null) {
            return "<xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/>";
        }
        // Registering the font, fill and border first means their ids exist before the xf text,
        // which is itself a key in cellXfs.
        int numFmt = numFmtId(f.getNumberFormat());
        int font = f.getFont() == null ? 0 : register(fonts, font(f.getFont()));
        int fill = register(fills, fill(f));
        int border = register(borders, border(f.border));
        StringBuilder sb = new StringBuilder("<xf numFmtId=\"").append(numFmt).append("\" fontId=\"").append(font)
                .append("\" fillId=\"").append(fill).append("\" borderId=\"").append(border).append("\" xfId=\"0\"");
        if(f.hasPrefix()) {
            sb.append(" quotePrefix=\"1\"");
        }
        // Each apply flag marks a component that differs from entry 0.
        if(numFmt != 0) {
            sb.append(" applyNumberFormat=\"1\"");
        }
        if(font != 0) {
            sb.append(" applyFont=\"1\"");
        }
        if(fill != 0) {
            sb.append(" applyFill=\"1\"");
        }
        if(border != 0) {
            sb.append(" applyBorder=\"1\"");
        }
        StringBuilder align = new StringBuilder();
        if(f.getHorizontalAlign() > 0 && f.getHorizontalAlign() < HORIZONTAL.length) {
            align.append(" horizontal=\"").append(HORIZONTAL[f.getHorizontalAlign()]).append("\"");
        }
        if(f.verticalAlign != 2 && f.verticalAlign >= 0 && f.verticalAlign < VERTICAL.length) {
            align.append(" vertical=\"").append(VERTICAL[f.verticalAlign]).append("\"");
        }
        if(f.rotation != 0) {
            // 91 is written as 255, a negative angle as 90 minus it (-45 gives 135), and positive
            // angles as they are.
            align.append(" textRotation=\"").append(f.rotation == 91 ? 255 : f.rotation < 0 ? 90 - f.rotation : f.rotation).append("\"");
        }
        if(f.wrapped) {
            align.append(" wrapText=\"1\"");
        }
        if(f.getIndent() != 0) {
            align.append(" indent=\"").append(f.getIndent()).append("\"");
        }
        if(f.shrinkToFit) {
            align.append(" shrinkToFit=\"1\"");
        }
        if(f.readingOrder != 0) {
            align.append(" readingOrder=\"").append(f.readingOrder).append("\"");
        }
        // A protection child is needed only when the cell is unlocked or its formula is hidden.
        boolean protection = !f.locked || f.formulaHidden;
        if(align.length() > 0) {
            sb.append(" applyAlignment=\"1\"");
        }
        if(protection) {
            sb.append(" applyProtection=\"1\"");
        }
        // Without alignment or protection the xf self-closes.
        if(align.length() == 0 && !protection) {
            return sb.append("/>").toString();
        }
        sb.append(">");
        if(align.length() > 0) {
            sb.append("<alignment").append(align).append("/>");
        }
        if(protection) {
            sb.append("<protection locked=\"").append(f.locked ? 1 : 0).append("\" hidden=\"").append(f.formulaHidden ? 1 : 0).append("\"/>");
        }
        return sb.append("</xf>").toString();
    }

    /** The id a number format is written under: its built-in id, or a custom one from 164. */
    private int numFmtId(NumFormat format) {
        if(format == null) {
            return 0;
        }
        // A format object among the book's first 50 formats keeps its built-in id; the test is
        // identity, not equal codes.
        for(int id = 0; id < 50 && id < book.getFormatCount(); id++) {
            if(book.getFormatAt(id) == format) {
                return id;
            }
        }
        String code = formatCode(format);
        // Empty and General codes map to 0.
        if(code.isEmpty() || code.equalsIgnoreCase("General")) {
            return 0;
        }
        Integer id = numFmts.get(code);
        if(id == null) {
            // Custom ids run from 164 in order of first use: the first new code gets 164, the next
            // 165, and a repeated code gets its earlier id.
            id = 164 + numFmts.size();
            numFmts.put(code, id);
        }
        return id;
    }

    private String formatCode(NumFormat format) {
        FormatTable table = book.getContext().getFormatById(1073741825);
        CharBuffer code = new CharBuffer();
        format.appendCode(book.getContext(), table, code);
        return code.toString();
    }

    private static String font(Font2 f) {
        // The element order is fixed, and the text doubles as the key in fonts, so equal fonts
        // share one entry.
        StringBuilder sb = new StringBuilder("<font>");
        flagElement(sb, "b", f.bold);
        flagElement(sb, "i", f.italic);
        flagElement(sb, "strike", f.strikeout);
        flagElement(sb, "outline", f.outline);
        flagElement(sb, "shadow", f.shadow);
        flagElement(sb, "u", f.underline);
        if(f.superscript || f.subscript) {
            sb.append("<vertAlign val=\"").append(f.superscript ? "superscript" : "subscript").append("\"/>");
        }
        // The height is divided by 20: 220 gives 11 and 230 gives 11.5.
        sb.append("<sz val=\"").append(number(f.height / 20.0)).append("\"/>");
        if(f.getColor() != null && f.getColor().getIndex() != 0) {
            // a font color of index 0 is the automatic one
            color(sb, "color", f.getColor());
        }
        sb.append("<name val=\"").append(XmlEscaper.escape(f.fontName)).append("\"/>");
        // family and charset are left out when 0.
        if(f.family != 0) {
            sb.append("<family val=\"").append(f.family).append("\"/>");
        }
        if(f.charset != 0) {
            sb.append("<charset val=\"").append(f.charset).append("\"/>");
        }
        return sb.append("</font>").toString();
    }

    private static void flagElement(StringBuilder sb, String name, boolean on) {
        if(on) {
            sb.append('<').append(name).append("/>");
        }
    }

    /** A palette color as indexed; the automatic colors and none are left out. */
    private static void color(StringBuilder sb, String name, ColorRef color) {
        if(color == null) {
            return;
        }
        // Indexes from 64 up are left out. Index 10 whose RGB equals the palette default is
        // written as indexed="10"; with another RGB it is written as rgb with alpha FF.
        int index = color.getIndex() & 0xFF;
        if(index >= 64) {
            return;
        }
        // a color other than its palette entry's is written as its RGB value
        if((color.getRgb() & 0xFFFFFF) != ColorRef.defaultRgb(index)) {
            sb.append('<').append(name).append(" rgb=\"FF").append(String.format("%06X", color.getRgb() & 0xFFFFFF)).append("\"/>");
            return;
        }
        sb.append('<').append(name).append(" indexed=\"").append(index).append("\"/>");
    }

    private static String fill(CellFormat f) {
        int pattern = f.pattern & 0xFF;
        // Pattern 51 is written as a gradient fill.
        if(pattern == 51) {
            return gradient(f);
        }
        if(pattern == 0 || pattern >= PATTERNS.length) {
            return "<fill><patternFill patternType=\"none\"/></fill>";
        }
        StringBuilder sb = new StringBuilder("<fill><patternFill patternType=\"").append(PATTERNS[pattern]).append("\">");
        color(sb, "fgColor", f.foreground);
        color(sb, "bgColor", f.background);
        return sb.append("</patternFill></fill>").toString();
    }

    /**
     * A gradient fill: the corner and center gradients as paths, the others as a linear gradient
     * whose angle gives the direction and variant; the third variant runs out and back in three stops.
     */
    private static String gradient(CellFormat f) {
        int type = f.gradientType;
        int variant = f.gradientStyle;
        ColorRef start = f.gradientStart != null ? f.gradientStart : f.foreground;
        ColorRef end = f.gradientEnd != null ? f.gradientEnd : f.background;
        StringBuilder sb = new StringBuilder("<fill><gradientFill");
        // Type 5 is a path from the center. Type 4 is a path whose edges come from the variant: 2
        // sets left and right to 1, 3 sets top and bottom, 4 sets all four. Other types are
        // linear, and variant 2 takes the opposite angle, so type 1 gives 0 degrees, or 180 with
        // variant 2. Types outside 0 to 3 use type 0's angles.
        if(type == 5) {
            sb.append(" type=\"path\" left=\"0.5\" right=\"0.5\" top=\"0.5\" bottom=\"0.5\"");
        }
        else if(type == 4) {
            String lr = variant == 2 || variant == 4 ? "1" : "0";
            String tb = variant == 3 || variant == 4 ? "1" : "0";
            sb.append(" type=\"path\" left=\"").append(lr).append("\" right=\"").append(lr).append("\" top=\"").append(tb)
                    .append("\" bottom=\"").append(tb).append('"');
        }
        else {
            int[] first = {90, 0, 45, 135};
            int[] second = {270, 180, 225, 315};
            int t = type >= 0 && type < 4 ? type : 0;
            sb.append(" degree=\"").append(variant == 2 ? second[t] : first[t]).append('"');
        }
        sb.append('>');
        stop(sb, "0", start);
        // Variant 3 with a linear type runs start, end, start; everything else has two stops.
        if(variant == 3 && type < 4) {
            stop(sb, "0.5", end);
            stop(sb, "1", start);
        }
        else {
            stop(sb, "1", end);
        }
        return sb.append("</gradientFill></fill>").toString();
    }

    private static void stop(StringBuilder sb, String position, ColorRef color) {
        sb.append("<stop position=\"").append(position).append("\">");
        // Null colors and indexes from 64 up are written as automatic.
        int index = color == null ? 64 : color.getIndex() & 0xFF;
        if(index >= 64) {
            sb.append("<color auto=\"1\"/>");
        }
        else {
            color(sb, "color", color);
        }
        sb.append("</stop>");
    }

    private static String border(BorderStyle b) {
        StringBuilder sb = new StringBuilder("<border");
        // diagonalUp and diagonalDown appear only when a diagonal style is set.
        if(b.diagonalStyle != 0) {
            sb.append(" diagonalUp=\"").append(b.diagonalUp ? 1 : 0).append("\" diagonalDown=\"").append(b.diagonalDown ? 1 : 0).append("\"");
        }
        sb.append('>');
        // All five sides are written in schema order, even when empty.
        side(sb, "left", b.leftStyle, b.leftColor);
        side(sb, "right", b.rightStyle, b.rightColor);
        side(sb, "top", b.topStyle, b.topColor);
        side(sb, "bottom", b.bottomStyle, b.bottomColor);
        side(sb, "diagonal", b.diagonalStyle, b.diagonalColor);
        return sb.append("</border>").toString();
    }

    private static void side(StringBuilder sb, String name, int style, ColorRef color) {
        // Style 0 or a style out of range gives an empty side element without a color.
        if(style <= 0 || style >= BORDERS.length) {
            sb.append('<').append(name).append("/>");
            return;
        }
        sb.append('<').append(name).append(" style=\"").append(BORDERS[style]).append("\">");
        color(sb, "color", color);
        sb.append("</").append(name).append('>');
    }

    /** The index of a differential format among the written ones, adding it when it is new. */
    @Override
    public int indexOf(CellStyle style) {
        // Linear identity search. A style not seen before is appended, so dxfs grows while the
        // sheets are written and stylesPart later lists them all; null gives -1.
        if(style == null) {
            return -1;
        }
        for(int i = 0; i < dxfs.size(); i++) {
            if(dxfs.get(i) == style) {
                return i;
            }
        }
        dxfs.add(style);
        return dxfs.size() - 1;
    }

    /** The differential format written at index i. */
    @Override
    public CellStyle getCellStyle(int i) {
        // Indexes out of range give null.
        return i >= 0 && i < dxfs.size() ? dxfs.get(i) : null;
    }

    private String dxf(CellStyle s) {
        // Only the parts the style marks as set are written, and within the font only the flags
        // that are both marked and on.
        StringBuilder sb = new StringBuilder("<dxf>");
        if(s.hasFont()) {
            sb.append("<font>");
            flagElement(sb, "b", s.hasBold() && s.isBold());
            flagElement(sb, "i", s.hasItalic() && s.isItalic());
            flagElement(sb, "strike", s.hasStrikeout() && s.isStrikeout());
            flagElement(sb, "u", s.hasUnderline() && s.getUnderline() != 0);
            if(s.hasFontColor()) {
                color(sb, "color", s.getFontColor());
            }
            sb.append("</font>");
        }
        // The code is registered the same way as a cell format's, so the dxf's numFmtId matches
        // the numFmts list.
        if(s.hasNumberFormat() && s.getNumberFormat() != null) {
            String code = formatCode(s.getNumberFormat());
            sb.append("<numFmt numFmtId=\"").append(numFmtId(s.getNumberFormat())).append("\" formatCode=\"")
                    .append(XmlEscaper.escape(code)).append("\"/>");
        }
        if(s.hasFill()) {
            // A fill with no pattern set counts as solid, and a solid fill has no patternType
            // attribute.
            int pattern = s.hasPattern() ? s.getPattern() & 0xFF : 1;
            sb.append("<fill><patternFill");
            // Patterns past the table also get no patternType but keep both colors.
            if(pattern != 1 && pattern < PATTERNS.length) {
                sb.append(" patternType=\"").append(PATTERNS[pattern]).append("\"");
            }
            sb.append('>');
            if(pattern == 1) {
                // a solid differential fill keeps its color in bgColor
                color(sb, "bgColor", s.getPatternColor());
            }
            else {
                color(sb, "fgColor", s.getPatternColor());
                color(sb, "bgColor", s.getBackgroundColor());
            }
            sb.append("</patternFill></fill>");
        }
        if(s.hasBorder()) {
            BorderStyle b = s.getBorder();
            sb.append("<border>");
            // Only the sides the style marks as set are written; the diagonal never is.
            if(s.hasLeftBorder()) {
                side(sb, "left", b.leftStyle, b.leftColor);
            }
            if(s.hasRightBorder()) {
                side(sb, "right", b.rightStyle, b.rightColor);
            }
            if(s.hasTopBorder()) {
                side(sb, "top", b.topStyle, b.topColor);
            }
            if(s.hasBottomBorder()) {
                side(sb, "bottom", b.bottomStyle, b.bottomColor);
            }
            sb.append("</border>");
        }
        return sb.append("</dxf>").toString();
    }

    // ---------------------------------------------------------------- sheets

    private byte[] sheet(WorksheetImpl sheet, int number) throws IOException, InvalidArgumentException {
        // The children are written in the order the worksheet schema sets; moving a call changes
        // the element order and can make the part invalid.
        RelationshipSet rels = new RelationshipSet();
        Xml x = new Xml();
        x.open("worksheet").attr("xmlns", MAIN).attr("xmlns:r", REL).end();
        PrintSettings print = sheet.getPrintInfo();
        ColorRef tab = sheet.getTabColor();
        // The tab color is written only for a palette index from 1 to 63.
        boolean tabColor = tab != null && tab.getIndex() != 0 && (tab.getIndex() & 0xFF) < 64;
        boolean above = sheet.isRowOutlineSummaryBeforeDetail(), left = sheet.isColOutlineSummaryBeforeDetail();
        if(tabColor || sheet.getCodeName() != null || print.fitToPage || above || left) {
            x.open("sheetPr").attr("codeName", sheet.getCodeName()).end();
            if(tabColor) {
                StringBuilder sb = new StringBuilder();
                color(sb, "tabColor", tab);
                x.raw(sb.toString());
            }
            if(above || left) {
                // summaryBelow and summaryRight are 0 when summary rows or columns come before
                // their details.
                x.raw("<outlinePr summaryBelow=\"" + (above ? 0 : 1) + "\" summaryRight=\"" + (left ? 0 : 1) + "\"/>");
            }
            if(print.fitToPage) {
                x.raw("<pageSetUpPr fitToPage=\"1\"/>");
            }
            x.close("sheetPr");
        }
        // A sheet whose last row or column is negative still gets a dimension starting at A1.
        int lastRow = Math.max(0, sheet.getLastRow());
        int lastCol = Math.max(0, sheet.getLastCol());
        x.open("dimension").attr("ref", ref(0, 0, lastRow, lastCol)).close();
        sheetView(x, sheet);
        // The row height is divided by 20 and the column width by 256; customHeight is set when
        // the default row height is not automatic.
        x.open("sheetFormatPr").attr("defaultRowHeight", number(sheet.getDefaultRowHeight() / 20.0))
                .attr("defaultColWidth", number(sheet.getDefaultColWidth() / 256.0))
                .flag("customHeight", !sheet.isDefaultRowHeightAutomatic()).close();
        columns(x, sheet);
        sheetData(x, sheet);
        protection(x, sheet);
        autoFilter(x, sheet);
        if(notEmpty(sheet.customSheetViewsXml) && !sheet.customSheetViewsXml.contains(":id=")) {
            // views that refer to printer settings parts are left out, those parts are not kept
            x.raw(sheet.customSheetViewsXml);
        }
        merges(x, sheet);
        conditionalFormats(x, sheet);
        validations(x, sheet);
        hyperlinks(x, sheet, rels);
        printSetup(x, sheet, print);
        drawing(x, sheet, rels);
        commentsAndTables(x, sheet, rels);
        pivots.writeTables(sheet, rels);
        x.close("worksheet");
        // The sheet's relationship part is put before its bytes are returned, and exists only when
        // something added a relationship.
        if(rels.size() > 0) {
            put("/xl/worksheets/_rels/sheet" + number + ".xml.rels", null, rels(rels));
        }
        return x.bytes();
    }

    /** A chart sheet: its view and the drawing that holds its chart. */
    private byte[] chartSheet(WorksheetImpl sheet, int number) throws IOException, InvalidArgumentException {
        RelationshipSet rels = new RelationshipSet();
        Xml x = new Xml();
        x.open("chartsheet").attr("xmlns", MAIN).attr("xmlns:r", REL).end();
        // A chart sheet has a fixed view and no cells; its only relationship is the drawing's.
        x.raw("<sheetViews><sheetView workbookViewId=\"0\"/></sheetViews>");
        drawing(x, sheet, rels);
        x.close("chartsheet");
        if(rels.size() > 0) {
            put("/xl/chartsheets/_rels/sheet" + number + ".xml.rels", null, rels(rels));
        }
        return x.bytes();
    }

    private void sheetView(Xml x, WorksheetImpl sheet) {
        SheetWindowView view = sheet.getDefaultView();
        x.open("sheetViews").end();
        // Attributes at their defaults are left out. Grid lines, headers and zeros appear only as
        // "0" when hidden, topLeftCell only when the view does not start at A1, and zoomScale only
        // when it is positive and not 100.
        x.open("sheetView").flag("tabSelected", book.getSelection().getActiveSheet() == sheet)
                .flag("showFormulas", view.isShowFormulas()).attr("showGridLines", view.isShowGrid() ? null : "0")
                .attr("showRowColHeaders", view.isShowRowHeaders() ? null : "0").attr("showZeros", view.isShowZeros() ? null : "0")
                .flag("rightToLeft", view.isRightToLeft())
                .attr("view", view.isPageLayoutView() ? "pageLayout" : view.isPageBreakPreview() ? "pageBreakPreview" : null)
                .attr("topLeftCell", view.getTopRow() != 0 || view.getLeftColumn() != 0 ? cell(view.getTopRow(), view.getLeftColumn()) : null)
                .attr("zoomScale", view.getZoom() != 100 && view.getZoom() > 0 ? String.valueOf(view.getZoom()) : null)
                .attr("workbookViewId", "0").end();
        // Without panes the selection belongs to pane 3, the top left.
        int active = 3;
        if(view.hasPanes() || view.isFrozen()) {
            active = view.getActivePane();
            // frozen: the columns and rows frozen from the view's top left cell; split: the pane sizes
            int splitX = view.getSplitX();
            int splitY = view.getSplitY();
            // xSplit and ySplit are left out when 0; a frozen view without a split is frozen, and
            // one with a split is frozenSplit.
            x.open("pane").attr("xSplit", splitX != 0 ? String.valueOf(splitX) : null).attr("ySplit", splitY != 0 ? String.valueOf(splitY) : null)
                    .attr("topLeftCell", cell(view.getPaneTopRow(), view.getPaneLeftColumn()))
                    .attr("activePane", active >= 0 && active < PANES.length ? PANES[active] : null)
                    .attr("state", view.isFrozen() ? (view.isFrozenNoSplit() ? "frozen" : "frozenSplit") : null).close();
        }
        // Only the active pane's selection is written; an active pane outside 0 to 3 writes none.
        Selection selection = active >= 0 && active < 4 ? view.getPaneSelection(active) : null;
        if(selection != null) {
            StringBuilder sqref = new StringBuilder();
            for(int i = 0; i < selection.getRangeCount(); i++) {
                CellRange r = selection.getRange(i);
                sqref.append(i == 0 ? "" : " ").append(ref(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol()));
            }
            // The pane attribute is left out for pane 3. sqref lists the ranges separated by
            // spaces, or just the active cell when the selection has no ranges.
            x.open("selection").attr("pane", active != 3 && active >= 0 ? PANES[active] : null)
                    .attr("activeCell", cell(selection.getActiveRow(), selection.getActiveColumn()))
                    .attr("sqref", sqref.length() > 0 ? sqref.toString() : cell(selection.getActiveRow(), selection.getActiveColumn())).close();
        }
        x.close("sheetView");
        x.close("sheetViews");
    }

    private void columns(Xml x, WorksheetImpl sheet) {
        boolean opened = false;
        LayoutTable cols = sheet.colInfos;
        CellFormat base = book.getActiveStyle();
        // Entries starting past column 16384 end the walk. An entry with default size, visibility,
        // outline and format is skipped, and cols opens only at the first entry written.
        for(LayoutEntry e = cols.first; e != null && e.getStart() < 16384; e = e.next) {
            CellFormat format = e.getFormat();
            boolean styled = format != null && format != base;
            // customWidth is set when the size was set by hand or differs from the table default.
            boolean sized = e.customSize || e.size != cols.getDefaultSize();
            if(!sized && !e.isHidden() && e.outlineLevel == 0 && !e.isCollapsed() && !styled) {
                continue;
            }
            if(!opened) {
                x.open("cols").end();
                opened = true;
            }
            // Positions are 1-based, and max is capped at 16383 before 1 is added: an entry from 2
            // to 5 gives min 3 and max 6.
            x.open("col").attr("min", String.valueOf(e.getStart() + 1)).attr("max", String.valueOf(Math.min(e.getEnd(), 16383) + 1))
                    .attr("width", number(e.size / 256.0)).attr("style", styled ? String.valueOf(xfIndex(format)) : null)
                    .flag("hidden", e.isHidden()).flag("customWidth", sized)
                    .attr("outlineLevel", e.outlineLevel != 0 ? String.valueOf(e.outlineLevel) : null)
                    .flag("collapsed", e.isCollapsed()).close();
        }
        if(opened) {
            x.close("cols");
        }
    }

    private void sheetData(Xml x, WorksheetImpl sheet) throws InvalidArgumentException {
        x.open("sheetData").end();
        LayoutTable rows = sheet.rowInfos;
        int defaultHeight = sheet.getDefaultRowHeight();
        CellFormat base = book.getActiveStyle();
        // The last row is the later of the last row with data and the end of the last special
        // layout entry below 1048576, so formatted or resized rows past the data are kept.
        int last = sheet.getRowCount() - 1;
        for(LayoutEntry e = rows.first; e != null && e.getStart() < 1048576; e = e.next) {
            if(isSpecial(e, defaultHeight, base) && e.getEnd() < 1048576) {
                last = Math.max(last, e.getEnd());
            }
        }
        FormulaOptions options = book.getContext().getOptions(536870912);
        for(int r = 0; r <= last; r++) {
            RowData data = r < sheet.getRowCount() ? sheet.getRow(r) : null;
            LayoutEntry e = rows.get(r);
            boolean special = isSpecial(e, defaultHeight, base);
            boolean hasCells = false;
            if(data != null) {
                // A row counts as having cells only when one of them is non-null; row data holding
                // only nulls is treated like no data.
                for(int c = 0; c < data.length() && !hasCells; c++) {
                    hasCells = data.getCell(c) != null;
                }
            }
            // A row with no cells and default layout writes nothing.
            if(!hasCells && !special) {
                continue;
            }
            CellFormat format = e.getFormat();
            boolean styled = format != null && format != base;
            // The start tag stays open so that a row with only layout can self-close. ht is
            // written when the height was set by hand or differs from the sheet default.
            x.open("row").attr("r", String.valueOf(r + 1)).attr("s", styled ? String.valueOf(xfIndex(format)) : null)
                    .flag("customFormat", styled)
                    .attr("ht", e.customSize || e.size != defaultHeight ? number(e.size / 20.0) : null)
                    .flag("hidden", e.isHidden()).flag("customHeight", e.customSize)
                    .attr("outlineLevel", e.outlineLevel != 0 ? String.valueOf(e.outlineLevel) : null)
                    .flag("collapsed", e.isCollapsed());
            if(!hasCells) {
                x.close();
                continue;
            }
            x.end();
            for(int c = 0; c < data.length(); c++) {
                Cell cell = data.getCell(c);
                if(cell != null) {
                    cell(x, sheet, cell, r, c, options);
                }
            }
            x.close("row");
        }
        x.close("sheetData");
    }

    private static boolean isSpecial(LayoutEntry e, int defaultHeight, CellFormat base) {
        // Any one of these makes a row worth writing even without cells.
        return e.customSize || e.isHidden() || e.outlineLevel != 0 || e.isCollapsed() || e.size != defaultHeight
                || (e.getFormat() != null && e.getFormat() != base);
    }

    private void cell(Xml x, WorksheetImpl sheet, Cell cell, int r, int c, FormulaOptions options) throws InvalidArgumentException {
        // s is left out for xf 0.
        int s = xfIndex(cell.getFormat());
        String type = null;
        String value = null;
        // Numbers have no t attribute and booleans are 1 or 0. Text from a formula is written
        // inline as str with its shown text; other text is written as its shared string index. Any
        // other cell gets no value.
        if(cell.isNumber()) {
            value = number(cell.getNumber());
        }
        else if(cell.isBoolean()) {
            type = "b";
            value = cell.getBoolean() ? "1" : "0";
        }
        else if(cell.isError()) {
            type = "e";
            int code = cell.getErrorCode();
            value = code >= 1 && code <= ERRORS.length ? ERRORS[code - 1] : "#N/A";
        }
        else if(cell.isText()) {
            if(cell.isFormula()) {
                type = "str";
                value = sheet.getText(r, c);
            }
            else {
                type = "s";
                value = String.valueOf(sharedString(cell.text));
            }
        }
        x.open("c").attr("r", cell(r, c)).attr("s", s != 0 ? String.valueOf(s) : null).attr("t", type);
        String formula = null;
        CellRange array = null;
        if(cell.isFormula()) {
            // An array formula is written once, on the top-left cell of its range, with t="array"
            // and the range; the other cells of the range keep only their value. If no range is
            // found, the formula is written as an ordinary one.
            if(cell.isArray()) {
                array = sheet.getArrayFormulaRange(r, c);
                if(array != null && (array.getFirstRow() != r || array.getFirstCol() != c)) {
                    array = null;
                }
                else {
                    formula = sheet.getDisplayValue(r, c, options);
                }
            }
            else {
                formula = sheet.getDisplayValue(r, c, options);
            }
        }
        // A cell with neither formula nor value self-closes, which keeps its style.
        if(formula == null && value == null) {
            x.close();
            return;
        }
        x.end();
        // f must come before v.
        if(formula != null) {
            x.open("f").attr("t", array != null ? "array" : null)
                    .attr("ref", array != null ? ref(array.getFirstRow(), array.getFirstCol(), array.getLastRow(), array.getLastCol()) : null).end();
            x.text(linked(formula));
            x.close("f");
        }
        if(value != null) {
            x.open("v").end();
            x.text(value);
            x.close("v");
        }
        x.close("c");
    }

    /** The index of a text in the shared string table, adding it with its runs when it is new. */
    private int sharedString(CharBuffer text) {
        // Counted before the lookup, so "a", "b", "a" gives indexes 0, 1, 0 with count 3 and two
        // unique entries.
        stringCount++;
        String key = "<si>" + runs(text) + "</si>";
        Integer index = sharedStrings.get(key);
        if(index == null) {
            index = sharedStrings.size();
            sharedStrings.put(key, index);
            sst.append(key);
        }
        return index;
    }

    /** A text as a t element, or as r elements with their fonts when it carries font runs. */
    private static String runs(CharBuffer text) {
        String plain = text == null ? "" : text.toString();
        FontRuns runs = text instanceof StyledCharBuffer ? ((StyledCharBuffer) text).getRuns() : null;
        // Zero or one run writes plain text, so a single run's font is not written.
        if(runs == null || runs.getCount() <= 1) {
            return textElement(plain);
        }
        StringBuilder sb = new StringBuilder();
        // Text before the first run becomes an r element without properties.
        if(runs.getStart(0) > 0) {
            sb.append("<r>").append(textElement(plain.substring(0, Math.min(runs.getStart(0), plain.length())))).append("</r>");
        }
        for(int i = 0; i < runs.getCount(); i++) {
            // Each run spans from its start to the next run's start, both capped at the text
            // length: "Hello world" with runs at 0 and 6 gives "Hello " and "world".
            int start = Math.min(runs.getStart(i), plain.length());
            int end = i + 1 < runs.getCount() ? Math.min(runs.getStart(i + 1), plain.length()) : plain.length();
            Font2 font = runs.getFont(i);
            sb.append("<r>");
            if(font != null) {
                // The font text is reused as rPr, with its name element renamed to rFont.
                sb.append(font(font).replace("<font>", "<rPr>").replace("</font>", "</rPr>").replace("<name ", "<rFont "));
            }
            sb.append(textElement(plain.substring(start, end))).append("</r>");
        }
        return sb.toString();
    }

    private static String textElement(String text) {
        // xml:space="preserve" is added when the text starts or ends with whitespace, which XML
        // readers may otherwise drop.
        boolean preserve = !text.isEmpty() && (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1)));
        return (preserve ? "<t xml:space=\"preserve\">" : "<t>") + XmlEscaper.escape(text) + "</t>";
    }

    private void protection(Xml x, WorksheetImpl sheet) {
        if(!sheet.isProtected()) {
            return;
        }
        // a flag set in the protection flags allows the action, so the attribute that locks it is 0
        int flags = sheet.getProtectionFlags();
        // The legacy hash is written as 4 hex digits, and sheet="1" is always set.
        x.open("sheetProtection").attr("password", sheet.isPasswordProtected() ? hex4(sheet.getPasswordHash()) : null).attr("sheet", "1");
        if(sheet.hashValue != null) {
            // the salted hash a book set to the 2013 or 2016 format computes beside the short one, or a file read gave
            x.attr("algorithmName", sheet.hashAlgorithm).attr("hashValue", Base64.getEncoder().encodeToString(sheet.hashValue))
                    .attr("saltValue", Base64.getEncoder().encodeToString(sheet.salt)).attr("spinCount", String.valueOf(sheet.spinCount));
        }
        for(int bit = 0; bit < PROTECTIONS.length; bit++) {
            // A set bit writes "0" and a clear bit "1": with bit 2 set, formatCells="0". All 15
            // attributes are always written.
            x.attr(PROTECTIONS[bit], bool((flags & (1 << bit)) == 0));
        }
        x.close();
    }

    private void autoFilter(Xml x, WorksheetImpl sheet) {
        if(!sheet.hasAutoFilter()) {
            return;
        }
        AutoFilter filter = sheet.getFilterModel();
        CellRange range = filter.getRange();
        if(range == null) {
            return;
        }
        // The start tag stays open until the first active column, and self-closes when there is
        // none.
        x.open("autoFilter").attr("ref", ref(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
        boolean opened = false;
        for(int i = 0; i < filter.size(); i++) {
            FilterColumn column = filter.getColumn(i);
            if(column == null || !column.isActive()) {
                continue;
            }
            if(!opened) {
                x.end();
                opened = true;
            }
            x.open("filterColumn").attr("colId", String.valueOf(column.getIndex())).end();
            if(column.isTop10()) {
                // top is "0" for a bottom filter, and filterVal is left out when the limit is
                // infinite.
                x.open("top10").attr("top", column.isTop() ? null : "0")
                        .flag("percent", column.isPercent()).attr("val", String.valueOf(column.getCount()))
                        .attr("filterVal", Double.isInfinite(filter.getLimit(column)) ? null : String.valueOf(filter.getLimit(column))).close();
            }
            else if(column.getValueCount() > 0) {
                boolean blank = false;
                StringBuilder values = new StringBuilder();
                for(int v = 0; v < column.getValueCount(); v++) {
                    String value = column.getValue(v);
                    // A null value stands for blanks, written as blank="1" instead of a filter
                    // element.
                    if(value == null) {
                        blank = true;
                    }
                    else {
                        values.append("<filter val=\"").append(XmlEscaper.escape(value)).append("\"/>");
                    }
                }
                x.open("filters").flag("blank", blank).end();
                x.raw(values.toString());
                x.close("filters");
            }
            else {
                x.open("customFilters").flag("and", column.isAnd()).end();
                // There are at most two conditions; an operator of 0 or out of range writes
                // nothing for its slot.
                for(int k = 0; k < 2; k++) {
                    int op = column.getOperator(k);
                    if(op > 0 && op < FILTER_OPERATORS.length) {
                        x.open("customFilter").attr("operator", FILTER_OPERATORS[op]).attr("val", column.getOperand(k)).close();
                    }
                }
                x.close("customFilters");
            }
            x.close("filterColumn");
        }
        if(opened) {
            x.close("autoFilter");
        }
        else {
            x.close();
        }
    }

    private void merges(Xml x, WorksheetImpl sheet) {
        // The ranges are collected first because mergeCells needs their count, and the cursor is
        // closed before writing.
        List<String> refs = new ArrayList<>();
        com.selnotia.ss.FragmentIndex.Cursor merged = sheet.getMergedCellsInfo();
        while(merged.hasNext()) {
            CellRange r = (CellRange) merged.next();
            refs.add(ref(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol()));
        }
        merged.close();
        if(refs.isEmpty()) {
            return;
        }
        x.open("mergeCells").attr("count", String.valueOf(refs.size())).end();
        for(String r : refs) {
            x.open("mergeCell").attr("ref", r).close();
        }
        x.close("mergeCells");
    }

    private void conditionalFormats(Xml x, WorksheetImpl sheet) {
        // One running priority for the whole sheet, starting at 1, is used by rules without their
        // own. It rises for every rule written, including rules that have their own priority.
        int priority = 1;
        for(int i = 0; i < sheet.getFormatSetCount(); i++) {
            ConditionalFormat set = sheet.getFormatSet(i);
            if(set == null || set.size() == 0 || set.ruleCount() == 0) {
                continue;
            }
            StringBuilder sqref = new StringBuilder();
            for(int j = 0; j < set.size(); j++) {
                RowTarget r = set.getRange(j);
                // sqref lists every range of the set.
                sqref.append(j == 0 ? "" : " ").append(ref(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2()));
            }
            RowTarget first = set.getRange(0);
            x.open("conditionalFormatting").attr("sqref", sqref.toString()).end();
            for(int k = 0; k < set.ruleCount(); k++) {
                FormatCondition rule = set.getRule(k);
                int type = rule.getType();
                // Unknown types are skipped before the priority is counted.
                String typeName = type > 0 && type < RULE_TYPES.length ? RULE_TYPES[type] : null;
                if(typeName == null) {
                    continue;
                }
                int op = rule.getOperator();
                // dxfId comes from indexOf, so each rule's format is registered in dxfs here.
                x.open("cfRule").attr("type", typeName).attr("dxfId", String.valueOf(indexOf(rule)))
                        .attr("priority", String.valueOf(rule.priority > 0 ? rule.priority : priority))
                        .flag("stopIfTrue", rule.stopIfTrue)
                        .attr("operator", type == 1 && op > 0 && op < COMPARISONS.length ? COMPARISONS[op] : null)
                        .attr("text", rule.getText()).end();
                priority++;
                // Formulas are written relative to the top-left cell of the set's first range;
                // empty ones are left out.
                String f1 = rule.formula1Text(first.getRow1(), first.getCol1());
                String f2 = rule.formula2Text(first.getRow1(), first.getCol1());
                for(String f : new String[] {f1, f2}) {
                    if(f != null && !f.isEmpty()) {
                        x.open("formula").end();
                        x.text(f);
                        x.close("formula");
                    }
                }
                if(type == 3 && rule.getColorScale() != null) {
                    x.open("colorScale").end();
                    // All thresholds come before all colors, as the schema orders them.
                    for(Object o : rule.getColorScale().getEntries()) {
                        x.raw(cfvo((Threshold) o));
                    }
                    for(Object o : rule.getColorScale().getEntries()) {
                        x.raw(rgbColor("color", ((ColorScaleEntry) o).getColor()));
                    }
                    x.close("colorScale");
                }
                else if(type == 4 && rule.dataBar != null) {
                    DataBar bar = rule.dataBar;
                    x.open("dataBar").attr("minLength", String.valueOf(bar.getMinLength()))
                            .attr("maxLength", String.valueOf(bar.getMaxLength())).attr("showValue", bar.isShowValue() ? null : "0").end();
                    // min threshold, max threshold, then color.
                    x.raw(cfvo(bar.getMinThreshold()) + cfvo(bar.getMaxThreshold()) + rgbColor("color", bar.getColor()));
                    x.close("dataBar");
                }
                else if(type == 6 && rule.getIconSet() != null) {
                    IconSet icons = rule.getIconSet();
                    int icon = icons.getIconType();
                    x.open("iconSet").attr("iconSet", icon >= 0 && icon < ICON_SETS.length ? ICON_SETS[icon] : null)
                            .flag("percent", icons.isPercent()).flag("reverse", icons.isReverse())
                            .attr("showValue", icons.isShowValue() ? null : "0").end();
                    for(Threshold t : icons.getThresholds()) {
                        x.raw(cfvo(t));
                    }
                    x.close("iconSet");
                }
                x.close("cfRule");
            }
            x.close("conditionalFormatting");
        }
    }

    private static String cfvo(Threshold t) {
        if(t == null) {
            return "";
        }
        // A null threshold type writes "num"; the value is escaped here because the result goes
        // through raw.
        StringBuilder sb = new StringBuilder("<cfvo type=\"").append(CFVO_TYPES[t.getType() == null ? 0 : t.getType().ordinal()]).append('"');
        if(t.getValue() != null) {
            sb.append(" val=\"").append(XmlEscaper.escape(t.getValue())).append('"');
        }
        return sb.append("/>").toString();
    }

    /** A color by its RGB value, as color scales and data bars keep theirs. */
    private static String rgbColor(String name, ColorRef color) {
        // Always RGB with alpha FF, never an indexed color.
        return color == null ? "" : "<" + name + " rgb=\"FF" + String.format("%06X", color.getRgb() & 0xFFFFFF) + "\"/>";
    }

    private void validations(Xml x, WorksheetImpl sheet) {
        List<DataValidation> list = new ArrayList<>();
        // the reader adds them back to front, so they are written in reverse to keep their order
        for(int i = sheet.getDataValidationCount() - 1; i >= 0; i--) {
            if(sheet.getDataValidation(i).getAreaCount() > 0) {
                list.add(sheet.getDataValidation(i));
            }
        }
        if(list.isEmpty()) {
            return;
        }
        // count includes only validations that have an area.
        x.open("dataValidations").attr("count", String.valueOf(list.size())).end();
        for(DataValidation dv : list) {
            StringBuilder sqref = new StringBuilder();
            for(int j = 0; j < dv.getAreaCount(); j++) {
                RowTarget r = dv.getArea(j);
                sqref.append(j == 0 ? "" : " ").append(ref(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2()));
            }
            int type = dv.getValidationType();
            int op = dv.getOperator();
            int style = dv.getErrorStyle();
            // Index 0 values are the defaults and are left out. showDropDown is set when a list
            // validation has its in-cell list turned off.
            x.open("dataValidation").attr("type", type > 0 && type < DV_TYPES.length ? DV_TYPES[type] : null)
                    .attr("errorStyle", style > 0 && style < DV_ERROR_STYLES.length ? DV_ERROR_STYLES[style] : null)
                    .attr("operator", op > 0 && op < DV_OPERATORS.length ? DV_OPERATORS[op] : null)
                    .flag("allowBlank", dv.allowBlank).flag("showDropDown", type == DataValidation.TYPE_LIST && !dv.inCellDropdown)
                    .flag("showInputMessage", dv.showPrompt).flag("showErrorMessage", dv.showError)
                    .attr("errorTitle", text(dv.getErrorTitle())).attr("error", text(dv.getErrorMessage()))
                    .attr("promptTitle", text(dv.getPromptTitle())).attr("prompt", text(dv.getPrompt())).attr("sqref", sqref.toString()).end();
            // the book keeps the formulas as typed at A1, as the readers set them
            String f1 = dv.getFormula1(0, 0);
            String f2 = dv.getFormula2(0, 0);
            if(f1 != null) {
                x.open("formula1").end();
                x.text(f1);
                x.close("formula1");
            }
            if(f2 != null) {
                x.open("formula2").end();
                x.text(f2);
                x.close("formula2");
            }
            x.close("dataValidation");
        }
        x.close("dataValidations");
    }

    private void hyperlinks(Xml x, WorksheetImpl sheet, RelationshipSet rels) {
        if(sheet.getHyperlinkCount() == 0) {
            return;
        }
        x.open("hyperlinks").end();
        for(int i = 0; i < sheet.getHyperlinkCount(); i++) {
            LinkRecord link = sheet.getHyperlink(i);
            CellRange r = link.getRange();
            String target = link.getTarget() == null ? "" : link.getTarget();
            String id = null;
            String location = null;
            String uri = LinkRecord.packageTarget(link);
            // A link with no package target is written as a location in the book. Any other link
            // gets an external relationship with spaces written as %20, and the hyperlink element
            // refers to that relationship's id.
            if(uri == null) {
                location = target;
            }
            else {
                id = rels.nextId();
                rels.add(id, new Relationship(uri.replace(" ", "%20"), REL + "/hyperlink", id, true));
            }
            x.open("hyperlink").attr("ref", ref(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol()))
                    .attr("r:id", id).attr("location", location).attr("tooltip", link.getToolTip()).attr("display", link.getText()).close();
        }
        x.close("hyperlinks");
    }

    private void printSetup(Xml x, WorksheetImpl sheet, PrintSettings p) {
        // printOptions is written only when one of its settings is on.
        if(p.printGridlines || p.printRowHeaders || p.centerHorizontally || p.centerVertically) {
            x.open("printOptions").flag("horizontalCentered", p.centerHorizontally).flag("verticalCentered", p.centerVertically)
                    .flag("headings", p.printRowHeaders || p.printColumnHeaders).flag("gridLines", p.printGridlines).close();
        }
        // Margins are always written.
        x.open("pageMargins").attr("left", number(p.leftMargin)).attr("right", number(p.rightMargin))
                .attr("top", number(p.topMargin)).attr("bottom", number(p.bottomMargin))
                .attr("header", number(p.headerMargin)).attr("footer", number(p.footerMargin)).close();
        // pageSetup leaves defaults out: paper size and first page number appear when positive,
        // scale when positive and not 100, fit counts when not 1, and copies when above 1;
        // orientation is always written.
        x.open("pageSetup").attr("paperSize", p.paperSize > 0 ? String.valueOf(p.paperSize) : null)
                .attr("scale", p.scale > 0 && p.scale != 100 ? String.valueOf(p.scale) : null)
                .attr("firstPageNumber", p.pageStart > 0 ? String.valueOf(p.pageStart) : null)
                .attr("fitToWidth", p.fitWidth != 1 ? String.valueOf(p.fitWidth) : null)
                .attr("fitToHeight", p.fitHeight != 1 ? String.valueOf(p.fitHeight) : null)
                .attr("pageOrder", p.leftToRight ? "overThenDown" : null).attr("orientation", p.landscape ? "landscape" : "portrait")
                .flag("blackAndWhite", p.blackAndWhite).flag("useFirstPageNumber", !p.autoPageNumbers && p.pageStart > 0)
                .attr("copies", p.copies > 1 ? String.valueOf(p.copies) : null).close();
        // Only the odd-page header and footer are kept.
        if(notEmpty(p.header) || notEmpty(p.footer)) {
            x.open("headerFooter").end();
            if(notEmpty(p.header)) {
                x.open("oddHeader").end();
                x.text(p.header);
                x.close("oddHeader");
            }
            if(notEmpty(p.footer)) {
                x.open("oddFooter").end();
                x.text(p.footer);
                x.close("oddFooter");
            }
            x.close("headerFooter");
        }
        // max is the last column index for row breaks and the last row index for column breaks.
        breaks(x, "rowBreaks", p.rowBreaks, 16383);
        breaks(x, "colBreaks", p.columnBreaks, 1048575);
    }

    private static void breaks(Xml x, String name, PageBreaks breaks, int max) {
        if(breaks.size() == 0) {
            return;
        }
        // Every break is written as manual, so both counts equal the size.
        x.open(name).attr("count", String.valueOf(breaks.size())).attr("manualBreakCount", String.valueOf(breaks.size())).end();
        for(int i = 0; i < breaks.size(); i++) {
            x.open("brk").attr("id", String.valueOf(breaks.ids[i])).attr("max", String.valueOf(max)).attr("man", "1").close();
        }
        x.close(name);
    }

    /**
     * Writes the sheet's drawing as a drawing part through DrawingXmlConverter (a chart sheet's
     * chart at its absolute place), each picture's file once as a media part, and refers to the
     * drawing.
     */
    private void drawing(Xml x, WorksheetImpl sheet, RelationshipSet rels) throws IOException, InvalidArgumentException {
        if(!sheet.hasDrawing()) {
            return;
        }
        com.selnotia.ss.SheetDrawing drawing = sheet.getDrawingMain();
        boolean shapes = false;
        for(int i = 0; i < drawing.getCount(); i++) {
            // media registers every picture and reports whether any shape is not skipped. Nothing
            // is written when all shapes are skipped, or for a chart sheet without a chart.
            shapes |= media(drawing.getShape(i));
        }
        com.selnotia.ss.ChartModel chart = sheet.isChartSheet() ? sheet.getChartSheetChart() : null;
        if(!shapes || sheet.isChartSheet() && chart == null) {
            return;
        }
        // The number is taken before userShapes runs, so this drawing keeps it and the user-shape
        // drawings get later numbers.
        int n = ++drawingCount;
        for(int i = 0; chart == null && i < drawing.getCount(); i++) {
            userShapes(drawing.getShape(i));
        }
        if(chart != null) {
            userShapes(chart);
        }
        com.selnotia.ss.PackageContext context = new com.selnotia.ss.PackageContext(zip);
        context.sheetIndex = book.indexOfSheet(sheet);
        context.drawingPaths.put(String.valueOf(context.sheetIndex), "xl/drawings/drawing" + n + ".xml");
        // The chart count passes through the context and is read back afterwards, so chart parts
        // are numbered across all sheets.
        context.chartCount = chartCount;
        com.selnotia.drawing.DrawingXmlConverter converter = new com.selnotia.drawing.DrawingXmlConverter(new com.selnotia.ss.Packager(book), book);
        if(chart != null) {
            converter.writeChartsheetDrawing(zip, context, sheet);
        }
        else {
            converter.writeDrawing(zip, context, sheet);
        }
        chartCount = context.chartCount;
        // Once the converter has written the part, the sheet refers to it through a new
        // relationship.
        String id = rels.nextId();
        rels.add(id, new Relationship("../drawings/drawing" + n + ".xml", REL + "/drawing", id, false));
        x.open("drawing").attr("r:id", id).close();
    }

    /** Writes the sheet's drawing parts as a worksheet's drawing does; the drawing part's path from the sheet, or null. */
    String drawingPart(WorksheetImpl sheet) throws IOException, InvalidArgumentException {
        RelationshipSet rels = new RelationshipSet();
        // Runs drawing with a throwaway builder and relationship set, then reads back the target,
        // such as "../drawings/drawing3.xml"; the result is null when no drawing part was written.
        drawing(new Xml(), sheet, rels);
        Relationship rel = rels.getFirstByType(REL + "/drawing");
        return rel == null ? null : rel.getTarget();
    }

    /**
     * Names the picture files of a shape and the shapes of its group as media parts and writes
     * each file once; true when the shape is one a drawing part holds.
     */
    private boolean media(Shape shape) throws IOException {
        // Group children are visited for their pictures, but only the top shape's skip state
        // decides the result; a shape without pictures still counts.
        if(shape.isSkipped()) {
            return false;
        }
        if(shape instanceof ShapeGroup) {
            for(int i = 0; i < ((ShapeGroup) shape).getChildCount(); i++) {
                media(((ShapeGroup) shape).getChild(i));
            }
        }
        if(shape instanceof PictureObject) {
            media(((PictureObject) shape).getPictureData());
        }
        return true;
    }

    /** Names the file of a picture as a media part, writing it the first time. */
    private void media(com.selnotia.drawing.PictureData picture) throws IOException {
        String name = mediaNames.get(picture);
        if(name == null) {
            // Blip types 2 to 7 index the table from 0, so type 6 gives png. The extension's
            // default content type is registered, which is why the part is put with a null type.
            String[] type = IMAGE_TYPES[PictureObject.blipTypeOf(picture.getData()) - 2];
            name = "image" + ++imageCount + "." + type[0];
            zip.addDefaultContentType(type[0], type[1]);
            put("/xl/media/" + name, null, picture.getData());
            mediaNames.put(picture, name);
        }
        // fileName is set on every call, so each picture object that shares a file gets its name.
        picture.fileName = name;
    }

    /** Writes the drawings of shapes over the charts among a shape and the shapes of its group. */
    private void userShapes(Shape shape) throws IOException {
        if(shape instanceof ShapeGroup) {
            for(int i = 0; i < ((ShapeGroup) shape).getChildCount(); i++) {
                userShapes(((ShapeGroup) shape).getChild(i));
            }
        }
        // Only charts that are not skipped are looked at.
        if(shape instanceof com.selnotia.ss.ChartModel && !shape.isSkipped()) {
            userShapes((com.selnotia.ss.ChartModel) shape);
        }
    }

    /**
     * Writes the drawing of shapes over a chart, as read, as a drawing part of its own with the
     * files of its pictures, and names that part in the relationships of the chart's part.
     */
    private void userShapes(com.selnotia.ss.ChartModel chart) throws IOException {
        // Nothing is done unless the chart's source holds its user-shape XML as text.
        Object xml = chart.getChartSource().chart.getXmlParts().get("c:userShapes");
        if(!(xml instanceof String)) {
            return;
        }
        com.selnotia.model.Worksheet document = chart.getWorksheet();
        for(Object key : document.pictures.keySet()) {
            com.selnotia.drawing.PictureData picture = (com.selnotia.drawing.PictureData) document.pictures.get(key);
            // Only pictures keyed UserShape that hold data are written as media.
            if(String.valueOf(key).startsWith("UserShape") && picture.getData() != null) {
                media(picture);
            }
        }
        int n = ++drawingCount;
        if(document.rels == null) {
            document.rels = new RelationshipSet();
        }
        Relationship rel = document.rels.getFirstByType(REL + "/chartUserShapes");
        // A missing relationship is added with an empty target and looked up again, then pointed
        // at the new part.
        if(rel == null) {
            document.rels.add(new Relationship("", REL + "/chartUserShapes"));
            rel = document.rels.getFirstByType(REL + "/chartUserShapes");
        }
        rel.setTarget("../drawings/drawing" + n + ".xml");
        put("/xl/drawings/drawing" + n + ".xml", "application/vnd.openxmlformats-officedocument.drawingml.chartshapes+xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /** the file extension and content type of each blip type 2 to 7 */
    private static final String[][] IMAGE_TYPES = {{"emf", "image/x-emf"}, {"wmf", "image/x-wmf"}, {"pict", "image/pict"},
            {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"bmp", "image/bmp"}};

    /** The text with &amp;, &lt;, &gt; and double quotes escaped, for element text and attribute values. */
    static String escapeXml(String s) {
        // & is replaced first so the entities added afterwards are not escaped again. Unlike
        // XmlEscaper.escape, it leaves apostrophes, line breaks and control characters as they
        // are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Writes the sheet's comments with their VML shapes and its tables, and refers to them. */
    private void commentsAndTables(Xml x, WorksheetImpl sheet, RelationshipSet rels) throws IOException, InvalidArgumentException {
        // Every note is kept; a drawing shape is kept as a control only when it is a ControlShape
        // with a known type name and an anchor.
        List<NoteShape> notes = new ArrayList<>();
        for(int i = 0; i < sheet.countNotes(); i++) {
            notes.add(sheet.getNoteAt(i));
        }
        List<ControlShape> checkBoxes = new ArrayList<>();
        for(int i = 0; sheet.hasDrawing() && i < sheet.getDrawingMain().getCount(); i++) {
            Shape shape = sheet.getDrawingMain().getShape(i);
            if(shape instanceof ControlShape && com.selnotia.ss.ControlShape.typeName(shape.info.type) != null && shape.getAnchor() != null) {
                checkBoxes.add((ControlShape) shape);
            }
        }
        if(!notes.isEmpty() || !checkBoxes.isEmpty()) {
            // commentCount numbers both the VML part and the comments part, so vmlDrawingN and
            // commentsN belong to the same sheet. Controls without notes give a VML part and no
            // comments part.
            int n = ++commentCount;
            String vml = rels.nextId();
            rels.add(vml, new Relationship("../drawings/vmlDrawing" + n + ".vml", REL + "/vmlDrawing", vml, false));
            zip.addDefaultContentType("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
            put("/xl/drawings/vmlDrawing" + n + ".vml", null, vml(sheet, notes, checkBoxes));
            if(!notes.isEmpty()) {
                String comments = rels.nextId();
                rels.add(comments, new Relationship("../comments" + n + ".xml", REL + "/comments", comments, false));
                put("/xl/comments" + n + ".xml", CT + "comments+xml", comments(notes));
            }
            x.open("legacyDrawing").attr("r:id", vml).close();
        }
        StyleSheetLoader holder = sheet.getTableList();
        List<String> tables = new ArrayList<>();
        TableXmlWriter writer = new TableXmlWriter();
        for(int i = 0; i < holder.count(); i++) {
            SmartTable table = holder.getStyle(i);
            int n = ++tableCount;
            // A table without an index is given its package number.
            if(table.getIndex() <= 0) {
                table.setIndex(n);
            }
            String part = "/xl/tables/table" + n + ".xml";
            // TableXmlWriter writes the table part and returns its relationships; the table's
            // relationship part is put only when it has any.
            RelationshipSet tableRels = writer.writeTable(this, zip, sheet, table, part);
            if(tableRels.size() > 0) {
                put("/xl/tables/_rels/table" + n + ".xml.rels", null, rels(tableRels));
            }
            String id = rels.nextId();
            rels.add(id, new Relationship("../tables/table" + n + ".xml", REL + "/table", id, false));
            tables.add(id);
        }
        if(!tables.isEmpty()) {
            x.open("tableParts").attr("count", String.valueOf(tables.size())).end();
            for(String id : tables) {
                x.open("tablePart").attr("r:id", id).close();
            }
            x.close("tableParts");
        }
    }

    private byte[] comments(List<NoteShape> notes) {
        // Authors are listed once each, in order of first appearance, with null as the empty name;
        // each comment's authorId is its author's position in that list.
        List<String> authors = new ArrayList<>();
        for(NoteShape note : notes) {
            String author = note.getAuthor() == null ? "" : note.getAuthor();
            if(!authors.contains(author)) {
                authors.add(author);
            }
        }
        Xml x = new Xml();
        x.open("comments").attr("xmlns", MAIN).end();
        x.open("authors").end();
        for(String author : authors) {
            x.open("author").end();
            x.text(author);
            x.close("author");
        }
        x.close("authors");
        x.open("commentList").end();
        for(NoteShape note : notes) {
            String author = note.getAuthor() == null ? "" : note.getAuthor();
            x.open("comment").attr("ref", cell(note.getRow(), note.getColumn())).attr("authorId", String.valueOf(authors.indexOf(author))).end();
            x.open("text").end();
            x.raw(runs(note.text.content));
            x.close("text");
            x.close("comment");
        }
        x.close("commentList");
        x.close("comments");
        return x.bytes();
    }

    byte[] vml(WorksheetImpl sheet, List<NoteShape> notes, List<ControlShape> checkBoxes) {
        StringBuilder sb = new StringBuilder("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\""
                + " xmlns:x=\"urn:schemas-microsoft-com:office:excel\"><o:shapelayout v:ext=\"edit\"><o:idmap v:ext=\"edit\" data=\"1\"/></o:shapelayout>"
                + "<v:shapetype id=\"_x0000_t202\" coordsize=\"21600,21600\" o:spt=\"202\" path=\"m,l,21600r21600,l21600,xe\">"
                + "<v:stroke joinstyle=\"miter\"/><v:path gradientshapeok=\"t\" o:connecttype=\"rect\"/></v:shapetype>");
        // Shape ids start at 1025 and run on through notes and then controls, so each id is unique
        // within the part.
        int id = 1025;
        for(NoteShape note : notes) {
            com.selnotia.drawing.ObjectData anchor = note.getAnchor();
            sb.append("<v:shape id=\"_x0000_s").append(id++).append("\" type=\"#_x0000_t202\" style=\"position:absolute;visibility:")
                    .append(note.isVisible() ? "visible" : "hidden").append("\" fillcolor=\"#ffffe1\" o:insetmode=\"auto\">")
                    .append("<v:fill color2=\"#ffffe1\"/><v:shadow on=\"t\" color=\"black\" obscured=\"t\"/><v:path o:connecttype=\"none\"/>")
                    .append("<v:textbox/><x:ClientData ObjectType=\"Note\"><x:MoveWithCells/><x:SizeWithCells/>");
            if(anchor != null) {
                // The anchor is eight numbers: first column, its offset in pixels, first row, its
                // offset, then the same four for the last cell. Notes without an anchor get no
                // Anchor element.
                sb.append("<x:Anchor>").append(anchor.getFirstColumn()).append(", ")
                        .append(columnPixels(sheet, anchor.getFirstColumn(), anchor.getFirstColumnOffset())).append(", ")
                        .append(anchor.getFirstRow()).append(", ").append(rowPixels(sheet, anchor.getFirstRow(), anchor.getFirstRowOffset()))
                        .append(", ").append(anchor.getLastColumn()).append(", ")
                        .append(columnPixels(sheet, anchor.getLastColumn(), anchor.getLastColumnOffset())).append(", ")
                        .append(anchor.getLastRow()).append(", ").append(rowPixels(sheet, anchor.getLastRow(), anchor.getLastRowOffset()))
                        .append("</x:Anchor>");
            }
            sb.append("<x:AutoFill>False</x:AutoFill>");
            if(note.isVisible()) {
                sb.append("<x:Visible/>");
            }
            sb.append("<x:Row>").append(note.getRow()).append("</x:Row><x:Column>").append(note.getColumn()).append("</x:Column>")
                    .append("</x:ClientData></v:shape>");
        }
        // The control shape type is defined once, and only when there are controls.
        if(!checkBoxes.isEmpty()) {
            sb.append("<v:shapetype id=\"_x0000_t201\" coordsize=\"21600,21600\" o:spt=\"201\" path=\"m,l,21600r21600,l21600,xe\">")
                    .append("<v:stroke joinstyle=\"miter\"/><v:path shadowok=\"f\" o:extrusionok=\"f\" strokeok=\"f\" fillok=\"f\" o:connecttype=\"rect\"/>")
                    .append("<o:lock v:ext=\"edit\" shapetype=\"t\"/></v:shapetype>");
        }
        for(ControlShape box : checkBoxes) {
            com.selnotia.drawing.ObjectData anchor = box.getAnchor();
            // Unlinked controls have no settings, so their checked state and NoThreeD are left
            // out.
            com.selnotia.ss.TextProps settings = box.isUnlinked() ? null : (com.selnotia.ss.TextProps) box.info.textLink.getTarget();
            sb.append("<v:shape id=\"_x0000_s").append(id++).append("\" type=\"#_x0000_t201\" style=\"position:absolute\" filled=\"f\"")
                    .append(" stroked=\"f\" o:button=\"t\">");
            if(box.text != null && !box.text.content.getText().isEmpty()) {
                sb.append("<v:textbox><div>").append(escapeXml(box.text.content.getText())).append("</div></v:textbox>");
            }
            sb.append("<x:ClientData ObjectType=\"").append(com.selnotia.ss.ControlShape.typeName(box.info.type))
                    .append("\"><x:Anchor>").append(anchor.getFirstColumn())
                    .append(", ").append(columnPixels(sheet, anchor.getFirstColumn(), anchor.getFirstColumnOffset())).append(", ")
                    .append(anchor.getFirstRow()).append(", ").append(rowPixels(sheet, anchor.getFirstRow(), anchor.getFirstRowOffset()))
                    .append(", ").append(anchor.getLastColumn()).append(", ")
                    .append(columnPixels(sheet, anchor.getLastColumn(), anchor.getLastColumnOffset())).append(", ")
                    .append(anchor.getLastRow()).append(", ").append(rowPixels(sheet, anchor.getLastRow(), anchor.getLastRowOffset()))
                    .append("</x:Anchor><x:AutoFill>False</x:AutoFill>");
            // A checked state of 0 is not written.
            if(settings != null && settings.getCheckedState() != 0) {
                sb.append("<x:Checked>").append(settings.getCheckedState()).append("</x:Checked>");
            }
            if(settings != null && !settings.isThreeD()) {
                sb.append("<x:NoThreeD/>");
            }
            if(box instanceof com.selnotia.ss.FormControl) {
                controlData(sb, (com.selnotia.ss.FormControl) box, settings);
            }
            sb.append("</x:ClientData></v:shape>");
        }
        return sb.append("</xml>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The client data of a form control past its state: the cell it is linked to, a list's input
     * range, selection and lines, a spinner's or scroll bar's position and steps.
     */
    private static void controlData(StringBuilder sb, com.selnotia.ss.FormControl control, com.selnotia.ss.TextProps settings) {
        String link = control.getFormula();
        if(link != null) {
            sb.append("<x:FmlaLink>").append(escapeXml(link)).append("</x:FmlaLink>");
        }
        int type = control.info.type;
        // Type 20 also writes its drop line count when its settings are a ControlShape.Settings.
        if(type == 18 || type == 20) {
            String range = control.getCachedFormula();
            if(range != null) {
                sb.append("<x:FmlaRange>").append(escapeXml(range)).append("</x:FmlaRange>");
            }
            sb.append("<x:Sel>").append(settings.getSelectedItem()).append("</x:Sel>");
            if(type == 20 && settings instanceof ControlShape.Settings) {
                sb.append("<x:DropLines>").append(((ControlShape.Settings) settings).getDropLines()).append("</x:DropLines>");
            }
        }
        if(type == 16 || type == 17) {
            // The values come from reused settings fields: horizontalAlign holds the value,
            // verticalAlign the minimum, rotation the maximum, indentLevel the increment,
            // autoTitle the page step and mode the Dx value, and a nonzero autoObject writes
            // Horiz.
            sb.append("<x:Val>").append(settings.horizontalAlign).append("</x:Val><x:Min>").append(settings.verticalAlign)
                    .append("</x:Min><x:Max>").append(settings.rotation).append("</x:Max><x:Inc>").append(settings.indentLevel)
                    .append("</x:Inc><x:Page>").append(settings.autoTitle).append("</x:Page>");
            if(settings.autoObject != 0) {
                sb.append("<x:Horiz/>");
            }
            sb.append("<x:Dx>").append(settings.mode).append("</x:Dx>");
        }
    }

    // ---------------------------------------------------------------- helpers

    /** An offset in 1/1024 of a column's width as pixels, the unit of a VML anchor. */
    private long columnPixels(WorksheetImpl sheet, int col, int offset) {
        // The offset is in 1024ths of the column width, which is in 256ths of a character. A width
        // of 2560 at 7 pixels per character is 70 pixels, and offset 512 gives 35.
        return Math.round(offset * (sheet.getColWidth(col) / 256.0 * book.getCharPixels()) / 1024);
    }

    /** An offset in 1/256 of a row's height as pixels. */
    private static long rowPixels(WorksheetImpl sheet, int row, int offset) {
        // The height is divided by 15 and the offset taken in 256ths: height 300 with offset 128
        // gives 10.
        return Math.round(offset * (sheet.getRowHeight(row) / 15.0) / 256);
    }

    /**
     * A relative A1-style reference without $ signs.
     */
    private static String cell(int row, int col) {
        CharBuffer sb = new CharBuffer();
        com.selnotia.ss.CellAddress.append(row, col, false, false, sb);
        return sb.toString();
    }

    private static String ref(int row1, int col1, int row2, int col2) {
        CharBuffer sb = new CharBuffer();
        ObjectCopier.appendRange(row1, col1, row2, col2, false, false, false, false, false, sb);
        return sb.toString();
    }

    private static String bool(boolean b) {
        return b ? "1" : "0";
    }

    /**
     * 0x1A2B gives "1A2B"; bits above the low 16 are dropped.
     */
    private static String hex4(int hash) {
        return String.format("%04X", hash & 0xFFFF);
    }

    /** A text of a validation, null when it has none. */
    private static String text(String s) {
        // Empty text and a single NUL character both count as no text.
        return s == null || s.isEmpty() || s.equals("\0") ? null : s;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /** A number as the shortest text that reads back the same, without a trailing ".0". */
    static String number(double d) {
        // Whole values below 1e15 in magnitude go through long, so 11.0 gives "11". Others use
        // Double.toString, so 11.5 stays "11.5" and 1e20 gives "1.0E20".
        if(d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    /** Builds the text of one part, element by element, indented when the writer is. */
    private final class Xml {
        /**
         * Starts with the XML declaration; bytes encodes the text as UTF-8.
         */
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        /**
         * Counts elements opened with end and not yet closed by name, and sets the indentation.
         */
        private int depth;
        /**
         * Set after text so the following end tag is not moved to a new line.
         */
        private boolean inText;

        /**
         * open writes only the name. It must be followed by attributes and then end, for an
         * element with content, or close, for one without.
         */
        Xml open(String name) {
            newline();
            sb.append('<').append(name);
            return this;
        }

        /**
         * Null values are left out, which is how callers skip default attributes; values are
         * escaped.
         */
        Xml attr(String name, String value) {
            if(value != null) {
                sb.append(' ').append(name).append("=\"").append(XmlEscaper.escape(value)).append('"');
            }
            return this;
        }

        Xml flag(String name, boolean on) {
            return on ? attr(name, "1") : this;
        }

        /** Ends the start tag of an element with content. */
        void end() {
            sb.append('>');
            depth++;
        }

        /** Ends an element without content. */
        void close() {
            // Leaves depth unchanged, because end was not called for this element.
            sb.append("/>");
        }

        void close(String name) {
            depth--;
            if(!inText) {
                newline();
            }
            inText = false;
            sb.append("</").append(name).append('>');
        }

        /** Text content; the end tag that follows stays on the same line. */
        void text(String text) {
            sb.append(XmlEscaper.escape(text));
            inText = true;
        }

        /**
         * raw text is not escaped, so callers escape whatever they put into it.
         */
        void raw(String xml) {
            newline();
            sb.append(xml);
        }

        private void newline() {
            if(indent) {
                sb.append('\n');
                for(int i = 0; i < depth; i++) {
                    sb.append("  ");
                }
            }
        }

        byte[] bytes() {
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
}

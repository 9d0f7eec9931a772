/*
 * Loads an XLSX package into a Workbook by streaming its XML parts with AttributeReader. read
 * finds the workbook part through the package relationships, then fills the book in a fixed order:
 * theme, workbook part into a BookPart, external links, shared strings, styles through
 * StyleSheetReader, sheets and names, pivot caches, then each worksheet with its pivot tables.
 * Worksheet elements it doesn't stream are kept as XML and handed to XlsxWorkbookReader
 * afterwards. The steps share state, such as shared strings, cell formats, the number-format
 * cache, the theme, and each sheet's shared formulas and last row, which ties them to that order.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellAddress;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.LayoutTable;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;
import com.selnotia.util.RangeParser;
import com.selnotia.xml.AttributeReader;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlNamespaces;
import com.selnotia.xml.XmlParseException;
import com.selnotia.xml.XmlParser;
import com.selnotia.xml.XmlUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Reads an XLSX package through StAX: the workbook part (sheets, defined names, workbook
 * properties), the shared strings, the styles through StyleSheetReader, and each worksheet's
 * sheetData, columns, merged cells and default sizes.
 */
public class StaxStyleParser extends StyleReader {

    /**
     * MAIN_NS is the default namespace of every part this reader streams; the others are the
     * relationship namespace and the relationship types it looks targets up by.
     */
    static final String MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    static final String OFFICE_DOCUMENT = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";
    static final String CHARTSHEET = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet";
    static final String SHARED_STRINGS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings";

    /** Relationship types of the workbook part whose parts the book keeps as they are. */
    static final String[] KEPT_PARTS = {
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/usernames",
        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/revisionHeaders"
    };

    /** The entries of [Content_Types].xml and of a .rels part. */
    public enum PackageEntryKind {
        Default,
        Override,
        Relationship
    }

    /** The attributes of content-type and relationship entries. */
    public enum RelationshipAttribute {
        PartName,
        ContentType,
        Type,
        Id,
        Target,
        TargetMode
    }

    /** The elements of the workbook part. */
    public enum WorkbookElement {
        fileVersion,
        workbookPr,
        bookViews,
        workbookView,
        sheets,
        sheet,
        workbookProtection,
        definedNames,
        definedName,
        externalReferences,
        customWorkbookViews,
        pivotCaches,
        calcPr,
        extLst,
        x14_pivotCaches,
        pivotCache
    }

    /** The attributes of the workbook part. */
    public enum WorkbookAttribute {
        name,
        sheetId,
        state,
        r_id,
        calcId,
        calcMode,
        refMode,
        calcOnSave,
        concurrentCalc,
        rupBuild,
        lowestEdited,
        lastEdited,
        codeName,
        date1904,
        activeTab,
        firstSheet,
        minimized,
        showSheetTabs,
        tabRatio,
        windowHeight,
        windowWidth,
        xWindow,
        yWindow,
        lockStructure,
        lockWindows,
        workbookPassword,
        workbookAlgorithmName,
        workbookSaltValue,
        workbookHashValue,
        workbookSpinCount,
        localSheetId,
        hidden,
        function,
        functionGroupId,
        vbProcedure,
        cacheId,
        iterate,
        fullCalcOnLoad,
        iterateCount,
        iterateDelta
    }

    /** The elements of worksheet, shared-string and font parts. */
    public enum SheetElement {
        dimension,
        sheetViews,
        sheetPr,
        sheetFormatPr,
        sheetData,
        mergeCells,
        cols,
        pageMargins,
        autoFilter,
        printOptions,
        pageSetup,
        headerFooter,
        ignoredErrors,
        rowBreaks,
        colBreaks,
        hyperlinks,
        conditionalFormatting,
        dataValidations,
        legacyDrawing,
        legacyDrawingHF,
        customSheetViews,
        drawing,
        sheetProtection,
        controls,
        tableParts,
        extLst,
        f,
        is,
        v,
        c,
        row,
        selection,
        pane,
        sheetView,
        tabColor,
        outlinePr,
        pageSetUpPr,
        t,
        r,
        rPr,
        b,
        i,
        u,
        strike,
        shadow,
        outline,
        sz,
        name,
        rFont,
        charset,
        family,
        scheme,
        color,
        vertAlign,
        mergeCell,
        col,
        si,
        filterColumn,
        customFilters,
        filters,
        top10,
        customFilter,
        filter,
        oddHeader,
        oddFooter,
        evenHeader,
        evenFooter,
        firstHeader,
        firstFooter,
        ignoredError,
        brk,
        hyperlink,
        formula,
        colorScale,
        dataBar,
        iconSet,
        dxf,
        cfvo,
        mc_AlternateContent,
        control,
        tablePart,
        externalBook,
        sheetDataSet,
        sheetNames,
        definedNames,
        sheetName,
        definedName,
        cfRule,
        dataValidation
    }

    /** The attributes of worksheet, shared-string and font parts. */
    public enum SheetAttribute {
        r,
        collapsed,
        customFormat,
        customHeight,
        hidden,
        ht,
        outlineLevel,
        s,
        spans,
        t,
        ref,
        si,
        ca,
        defaultColWidth,
        defaultRowHeight,
        baseColWidth,
        tabSelected,
        windowProtection,
        showFormulas,
        showGridLines,
        showRowColHeaders,
        showZeros,
        defaultGridColor,
        rightToLeft,
        topLeftCell,
        zoomScale,
        view,
        zoomScalePageLayoutView,
        activeCell,
        sqref,
        xSplit,
        ySplit,
        activePane,
        state,
        codeName,
        fitToPage,
        summaryBelow,
        summaryRight,
        auto,
        indexed,
        rgb,
        theme,
        tint,
        val,
        min,
        max,
        bestFit,
        customWidth,
        style,
        width,
        bottom,
        header,
        footer,
        left,
        right,
        top,
        colId,
        and,
        operator,
        blank,
        filterVal,
        percent,
        gridLines,
        headings,
        horizontalCentered,
        verticalCentered,
        paperSize,
        scale,
        firstPageNumber,
        fitToWidth,
        fitToHeight,
        blackAndWhite,
        copies,
        pageOrder,
        orientation,
        r_id,
        alignWithMargins,
        differentFirst,
        differentOddEven,
        scaleWithDoc,
        numberStoredAsText,
        count,
        manualBreakCount,
        id,
        tooltip,
        display,
        location,
        pivot,
        priority,
        type,
        timePeriod,
        dxfId,
        text,
        gte,
        gradient,
        minLength,
        maxLength,
        showValue,
        axisPosition,
        border,
        direction,
        iconSet,
        reverse,
        disablePrompts,
        xWindow,
        yWindow,
        allowBlank,
        error,
        errorStyle,
        errorTitle,
        prompt,
        promptTitle,
        showDropDown,
        showErrorMessage,
        showInputMessage,
        autoFilter,
        deleteColumns,
        deleteRows,
        formatCells,
        formatColumns,
        formatRows,
        insertColumns,
        insertHyperlinks,
        insertRows,
        objects,
        password,
        pivotTables,
        scenarios,
        selectLockedCells,
        selectUnlockedCells,
        sheet,
        sort,
        algorithmName,
        saltValue,
        hashValue,
        spinCount,
        name,
        shapeId,
        thickTop,
        thickBottom,
        dyDescent
    }

    /** The cell formats of styles.xml, by their index in cellXfs; StyleSheetReader fills it. */
    public ArrayList cellFormats = new ArrayList();
    /** The differential formats of styles.xml, as CellStyle objects; StyleSheetReader fills it. */
    public ArrayList dxfStyles = new ArrayList();
    /** The table styles of styles.xml by name; StyleSheetReader fills it. */
    public HashMap tableStyles = new HashMap();
    /** The parser that opens each part. */
    XmlParser xml = new XmlParser();

    /**
     * The MAIN_NS default namespace plus the r, mc and x14 prefixes, set once in the constructor
     * and passed to every parse.
     */
    private final XmlNamespaces namespaces;
    /**
     * Parses the A1 references of cells and of merged, hyperlink and array-formula ranges.
     */
    private final RangeParser refs = new RangeParser();
    /**
     * Number formats this package defined, by id, so each custom pattern is parsed only once.
     */
    private final Map<Integer, NumFormat> formatCache = new HashMap<>();
    /**
     * The text of each si item by its index, which a cell of type s gives as its value.
     */
    private final List<String> sharedStrings = new ArrayList<>();
    /** The runs of each shared string, with their fonts; null for a text of one run or none. */
    private final List<com.selnotia.format.RichText> sharedRuns = new ArrayList<>();
    /**
     * The theme colors readColor resolves theme indexes with; readTheme replaces it only when the
     * theme part loads.
     */
    private StyleFormatter theme = new StyleFormatter();
    /**
     * Set once any formula is stored, so readPackage recalculates the book only when the file had
     * formulas.
     */
    private boolean formulas;

    /** Master formulas of the sheet at hand by their si: the text and the cell it was written for. */
    private final Map<String, Object[]> sharedFormulas = new HashMap<>();

    public StaxStyleParser(com.selnotia.xml.ZipPackage packageFile, Workbook workbook) {
        super(packageFile, workbook);
        namespaces = new XmlNamespaces(MAIN_NS);
        namespaces.addNamespace("r", REL_NS);
        namespaces.addNamespace("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
        namespaces.addNamespace("x14", "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main");
    }

    @Override
    public StyleFormatter getFormatter() {
        return theme;
    }

    @Override
    public CellStyle getCellStyle(int i) {
        // An index outside the dxf list, -1 included, gives null rather than an exception.
        return i >= 0 && i < dxfStyles.size() ? (CellStyle) dxfStyles.get(i) : null;
    }

    @Override
    public NumFormat getNumFormat(int i) {
        // Without a pattern this only finds formats that are already cached or in the book.
        return resolveNumFormat(i, null);
    }

    /**
     * Reads the whole package into the book, which is emptied first: theme, workbook part, shared
     * strings, styles, the sheets and defined names, every worksheet's content, then the document
     * properties.
     */
    @Override
    public void read() throws IOException, InvalidArgumentException {
        try {
            readPackage();
        }
        catch(XmlParseException e) {
            // XML parse errors leave read as IOException, with the parse error kept as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    private void readPackage() throws IOException, InvalidArgumentException, XmlParseException {
        // Used when the package relationships give no office-document target.
        String bookPath = "/xl/workbook.xml";
        RelationshipSet packageRels = packageRelationships("/_rels/.rels");
        String target = packageRels.getTargetByType(OFFICE_DOCUMENT);
        if(target != null) {
            // Targets are made absolute: "xl/workbook.xml" becomes "/xl/workbook.xml", whose
            // folder below is "xl/".
            bookPath = target.startsWith("/") ? target : "/" + target;
        }
        // the folder of the workbook part without its leading slash, as resolveRelativePath takes it
        String bookDir = bookPath.substring(1, bookPath.lastIndexOf('/') + 1);

        // The book is emptied and given its defaults before anything is read into it, so nothing
        // of an earlier book remains.
        workbook.reset(false);
        workbook.initDefaults();
        // the book keeps the VBA project the workbook part refers to
        RelationshipSet bookRels = packageFile.getZipEntry(getRelsPath(bookPath)) != null
                ? readVbaProject(getRelsPath(bookPath)) : null;
        // A workbook part without relationships gets an empty set, so the theme and shared strings
        // fall back to their default paths and sheets without a relationship are skipped.
        if(bookRels == null) {
            bookRels = new RelationshipSet();
        }
        // Read before styles and cells, because readColor resolves theme colors through
        // getFormatter.
        readTheme(bookDir, bookRels);

        BookPart book = new BookPart();
        InputStream in = packageFile.getEntry(bookPath);
        // A package without its workbook part fails the whole read with InvalidFile.
        if(in == null) {
            throw new InvalidArgumentException("InvalidFile");
        }
        try {
            readWorkbookPart(in, book);
        }
        finally {
            in.close();
        }
        // the books that formulas link to, which they give by number, are read as the DOM reader reads them
        if(!bookRels.getTargetsByType(REL_NS + "/externalLink").isEmpty()) {
            // The stream of the streamed pass is closed by now, so the part is opened again and
            // parsed as a DOM for XlsxWorkbookReader.
            try(InputStream part = packageFile.getEntry(bookPath)) {
                // Once substitutions is set, defineName and storeFormula pass every formula
                // through substituteParams.
                substitutions = new XlsxWorkbookReader(packageFile, workbook).loadExternalReferences(XmlUtil.parse(part).getDocumentElement(), bookRels.getTable());
            }
            catch(Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        // Takes the date system from workbookPr; BookPart starts with false when the file doesn't
        // say.
        workbook.getContext().setDate1904(book.date1904);

        String stringsPath = bookRels.getTargetByType(SHARED_STRINGS);
        // A book without a sharedStrings relationship still tries sharedStrings.xml next to the
        // workbook part; a missing part leaves the list empty.
        readSharedStrings(partPath(bookDir, stringsPath != null ? stringsPath : "sharedStrings.xml"));

        StyleSheetReader styleSheet = new StyleSheetReader(this, workbook, packageFile);
        // loadStyles fills cellFormats, dxfStyles and tableStyles of this reader; the cell formats
        // are then set in the book under their cellXfs index, which the s attributes of rows,
        // columns and cells refer to.
        styleSheet.loadStyles();
        for(int i = 0; i < cellFormats.size(); i++) {
            workbook.cellStyles.setStyle(i, (CellFormat) cellFormats.get(i));
        }

        // At least one sheet is kept even when the workbook part lists none.
        int count = Math.max(1, book.sheets.size());
        if(workbook.getSheetCount() < count) {
            workbook.addSheets(workbook.getSheetCount(), count - workbook.getSheetCount());
        }
        // the sheets first take names the file doesn't use, so that no file name meets a default one
        java.util.Set<String> fileNames = new java.util.HashSet<>();
        // Compared in upper case, and temporary names grow a "~" until they are free: a file sheet
        // named "~0" makes the first temporary name "~0~".
        for(String[] s : book.sheets) {
            // A sheet without a name adds null, which no temporary name can equal.
            fileNames.add(s[0] == null ? null : s[0].toUpperCase());
        }
        // Example: file names "Sheet2" then "Sheet1" over default names Sheet1 and Sheet2 would
        // meet Sheet2's default name when the first sheet is renamed; after this pass no default
        // name is left to meet.
        for(int i = 0; i < book.sheets.size(); i++) {
            String temporary = "~" + i;
            while(fileNames.contains(temporary.toUpperCase())) {
                temporary += "~";
            }
            try {
                workbook.getSheetAt(i).setName(temporary);
            }
            catch(InvalidArgumentException e) {
                // keeps the default name
            }
        }
        for(int i = 0; i < book.sheets.size(); i++) {
            String[] s = book.sheets.get(i);
            WorksheetImpl sheet = workbook.getSheetAt(i);
            try {
                sheet.setName(s[0]);
            }
            catch(InvalidArgumentException e) {
                // a name the book refuses keeps the one given above
            }
            // parseSheetState maps "hidden" to 1 and "veryHidden" to 2; a missing or other state
            // gives 0.
            sheet.setHiddenStateRaw((short) parseSheetState(s[1]));
        }
        // every name is made before any cell formula is read, as a formula may use one
        for(String[] name : book.names) {
            defineName(name);
        }
        // Pivot caches are read before any worksheet, since readPivotTables looks each table's
        // cache up by cacheId.
        com.selnotia.ss.pivot.PivotCacheReader pivots = readPivotCaches(book, bookDir, bookRels);
        for(int i = 0; i < book.sheets.size(); i++) {
            // The third entry is the sheet's r:id; a sheet without one, or whose relationship is
            // missing, keeps only its name and state.
            String id = book.sheets.get(i)[2];
            Relationship rel = id == null ? null : bookRels.getById(id);
            if(rel == null) {
                continue;
            }
            WorksheetImpl sheet = workbook.getSheetAt(i);
            if(CHARTSHEET.equalsIgnoreCase(rel.getType())) {
                // A chartsheet relationship sets sheet type 1, and the part is still read as a
                // worksheet.
                sheet.setSheetType((short) 1);
            }
            readWorksheet(partPath(bookDir, rel.getTarget()), sheet);
            readPivotTables(partPath(bookDir, rel.getTarget()), sheet, pivots);
        }
        int[] w = book.window;
        // The window is stored by its edges: xWindow 240 with windowWidth 1000 gives left 240 and
        // right 1240, and tabRatio 600 gives 0.6.
        workbook.getSelection().setWindow(w[0], w[1], w[0] + w[2], w[1] + w[3], book.activeTab, book.firstSheet, book.tabRatio / 1000.0,
                false, book.minimized, (short) (book.sheetTabs ? 1 : 0));
        workbook.applyBookWindow(workbook.getSelection());
        // protection holds lockStructure in the sign bit and lockWindows in bit 30, so either lock
        // makes it non-zero.
        if(book.protection != 0) {
            workbook.protectWithPassword(true, null, book.protection);
            String[] hash = book.passwordHash;
            // The short password hash is hex text: "1A2B" parses to 0x1A2B and is cut to a short.
            workbook.passwordKey = hash[0] == null ? 0 : (short) Integer.parseInt(hash[0], 16);
            // The salted fields are taken only when a hash value is present; the salt and spin
            // count are then read with it.
            if(hash[2] != null) {
                workbook.hashAlgorithm = hash[1];
                workbook.hashValue = Base64.getDecoder().decode(hash[2]);
                workbook.salt = Base64.getDecoder().decode(hash[3]);
                workbook.spinCount = Integer.parseInt(hash[4]);
            }
        }
        styleSheet.loadDocProperties();
        // parts this reader doesn't interpret go back into the file when it is saved
        copyRelationshipsToBook(readContentTypes(), "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
        for(String type : KEPT_PARTS) {
            copyRelationshipsToBook(bookRels, type);
        }
        // One recalculation over the whole book, after every sheet and name exists, and only when
        // a formula was stored.
        if(formulas) {
            workbook.getCalcChain().refreshBook(workbook);
        }
    }

    /** Reads the pivot caches the workbook part lists, each with its records, registered by cacheId. */
    private com.selnotia.ss.pivot.PivotCacheReader readPivotCaches(BookPart book, String bookDir, RelationshipSet bookRels)
            throws IOException, InvalidArgumentException {
        com.selnotia.ss.pivot.PivotCacheReader reader = new com.selnotia.ss.pivot.PivotCacheReader(this, workbook);
        for(String[] cache : book.pivotCaches) {
            // A cache without cacheId or relationship id, or whose id names no relationship, fails
            // the whole read with InvalidFile.
            Relationship rel = cache[0] == null || cache[1] == null ? null : bookRels.getById(cache[1]);
            if(rel == null) {
                throw new InvalidArgumentException("InvalidFile");
            }
            int cacheId = Integer.parseInt(cache[0].trim());
            String path = partPath(bookDir, rel.getTarget());
            // The model is created and registered under its cacheId before its part is read.
            com.selnotia.ss.pivot.SheetModel model = workbook.getPivotCache().addModel();
            reader.addCache(cacheId, model);
            try(InputStream in = packageFile.getEntryStream(path)) {
                // When the cache part reads back null, the model and its cacheId registration are
                // removed again, so tables pointing at that cache are skipped later.
                if(reader.readPivotCache(model, XmlUtil.parse(in).getDocumentElement(), packageRelationships(getRelsPath(path)), packageFile, path) == null) {
                    workbook.getPivotCache().removeModel(model);
                    reader.removeCache(cacheId);
                }
            }
            catch(javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return reader;
    }

    /** Reads the pivot tables related to the worksheet part at path over the caches read. */
    private void readPivotTables(String path, WorksheetImpl sheet, com.selnotia.ss.pivot.PivotCacheReader caches) throws IOException, InvalidArgumentException {
        // The worksheet's folder without its leading slash: "/xl/worksheets/sheet1.xml" gives
        // "xl/worksheets/".
        String dir = path.substring(1, path.lastIndexOf('/') + 1);
        for(String target : packageRelationships(getRelsPath(path)).getTargetsByType(REL_NS + "/pivotTable")) {
            try(InputStream in = packageFile.getEntryStream(partPath(dir, target))) {
                org.w3c.dom.Element table = XmlUtil.parse(in).getDocumentElement();
                com.selnotia.ss.pivot.SheetModel cache = caches.getCache(XmlUtil.getIntAttribute(table, "cacheId"));
                // A table whose cacheId names no cache that was read is left out.
                if(cache != null) {
                    com.selnotia.ss.pivot.PivotTableXmlReader.read(sheet, table, cache);
                }
            }
            catch(org.xml.sax.SAXException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /** The part a relationship target of a part in folder dir names, with a leading slash. */
    private static String partPath(String dir, String target) {
        // A part at the package root: the target is only made absolute, so "xl/workbook.xml"
        // becomes "/xl/workbook.xml".
        if(dir.isEmpty()) {
            return target.startsWith("/") ? target : "/" + target;
        }
        // Otherwise the target is resolved against dir by resolveRelativePath and then made
        // absolute.
        return "/" + resolveRelativePath(dir, target);
    }

    /** The relationships of a .rels part; an empty set when the package has no such part. */
    private RelationshipSet packageRelationships(String path) {
        // The existence check comes first, so a missing .rels part is never read, and callers
        // always get a set.
        RelationshipSet rels = packageFile.getZipEntry(path) != null ? readRelationships(path) : null;
        return rels != null ? rels : new RelationshipSet();
    }

    /** What the workbook part says, kept until the sheets exist. */
    static final class BookPart {
        /** name, state, relationship id of each sheet, in tab order. */
        final List<String[]> sheets = new ArrayList<>();
        /** name, local sheet index or null, formula, hidden, function, vbProcedure, functionGroupId of each defined name. */
        final List<String[]> names = new ArrayList<>();
        /**
         * The tab of the active sheet in the first view; 0 when the view doesn't say.
         */
        int activeTab;
        boolean date1904;
        /** the first view's first tab shown, tab bar share in thousandths, state, and window left, top, width and height */
        int firstSheet, tabRatio = 600;
        boolean minimized, sheetTabs = true;
        /**
         * xWindow, yWindow, windowWidth and windowHeight of the first view; 0, 0, 100, 100 until
         * the file gives them.
         */
        final int[] window = {0, 0, 100, 100};
        /** the locks of a protected book: structure (the sign bit) and windows (bit 30). */
        int protection;
        /** the short hash of its password, and the algorithm, salted hash, salt and spin count of the salted one; each may be null */
        String[] passwordHash = new String[5];
        /** cacheId and relationship id of each pivot cache. */
        final List<String[]> pivotCaches = new ArrayList<>();
    }

    private void readWorkbookPart(InputStream in, BookPart book) throws XmlParseException, InvalidArgumentException {
        AttributeReader rdr = xml.parse(namespaces, WorkbookElement.class, WorkbookAttribute.class, in, null);
        try {
            // Top-level elements are handled in document order; any element not listed falls to
            // default and is skipped.
            for(Object o : rdr.elements()) {
                switch((WorkbookElement) o) {
                    case workbookPr:
                        for(Object a : rdr.attributes()) {
                            if(a == WorkbookAttribute.date1904) {
                                book.date1904 = rdr.getBoolean();
                            }
                            else if(a == WorkbookAttribute.codeName) {
                                workbook.setThisWorkbookName(rdr.getText());
                            }
                        }
                        break;
                    case bookViews:
                        // the first view is the one the book opens with
                        boolean first = true;
                        for(Object v : rdr.childElements(WorkbookElement.workbookView)) {
                            // Only the first workbookView gives attributes; later views are still
                            // walked, but their attributes are not read.
                            for(Object a : first ? rdr.attributes() : java.util.Collections.emptyList()) {
                                switch((WorkbookAttribute) a) {
                                    case activeTab: book.activeTab = rdr.getInt(); break;
                                    case firstSheet: book.firstSheet = rdr.getInt(); break;
                                    case minimized: book.minimized = rdr.getBoolean(); break;
                                    case showSheetTabs: book.sheetTabs = rdr.getBoolean(); break;
                                    case tabRatio: book.tabRatio = rdr.getInt(); break;
                                    case xWindow: book.window[0] = rdr.getInt(); break;
                                    case yWindow: book.window[1] = rdr.getInt(); break;
                                    case windowWidth: book.window[2] = rdr.getInt(); break;
                                    case windowHeight: book.window[3] = rdr.getInt(); break;
                                    default: break;
                                }
                            }
                            first = false;
                        }
                        break;
                    case sheets:
                        for(Object s : rdr.childElements(WorkbookElement.sheet)) {
                            // Entries stay null when the sheet element lacks that attribute.
                            String[] sheet = new String[3];
                            for(Object a : rdr.attributes()) {
                                switch((WorkbookAttribute) a) {
                                    case name:
                                        sheet[0] = rdr.getText();
                                        break;
                                    case state:
                                        sheet[1] = rdr.getText();
                                        break;
                                    case r_id:
                                        sheet[2] = rdr.getText();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Kept in document order, which readPackage takes as the order of book
                            // sheets 0, 1, 2 and so on.
                            book.sheets.add(sheet);
                        }
                        break;
                    case definedNames:
                        for(Object d : rdr.childElements(WorkbookElement.definedName)) {
                            String[] name = new String[7];
                            for(Object a : rdr.attributes()) {
                                switch((WorkbookAttribute) a) {
                                    case name:
                                        name[0] = rdr.getText();
                                        break;
                                    case localSheetId:
                                        name[1] = rdr.getText();
                                        break;
                                    case hidden:
                                        name[3] = rdr.getText();
                                        break;
                                    case function:
                                        name[4] = rdr.getText();
                                        break;
                                    case vbProcedure:
                                        name[5] = rdr.getText();
                                        break;
                                    case functionGroupId:
                                        name[6] = rdr.getText();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The element's text is the name's formula, read after its attributes.
                            name[2] = rdr.getText();
                            book.names.add(name);
                        }
                        break;
                    case workbookProtection:
                        // A lock counts only for "1" or "true". Structure sets the sign bit
                        // through Integer.MIN_VALUE and windows sets bit 30, so both locks give
                        // 0xC0000000.
                        book.protection = (isTrue(rdr.attribute(WorkbookAttribute.lockStructure)) ? Integer.MIN_VALUE : 0)
                                | (isTrue(rdr.attribute(WorkbookAttribute.lockWindows)) ? 1 << 30 : 0);
                        // Stored in the order readPackage reads them: short password, algorithm,
                        // hash value, salt and spin count.
                        book.passwordHash = new String[] {rdr.attribute(WorkbookAttribute.workbookPassword), rdr.attribute(WorkbookAttribute.workbookAlgorithmName),
                                rdr.attribute(WorkbookAttribute.workbookHashValue), rdr.attribute(WorkbookAttribute.workbookSaltValue), rdr.attribute(WorkbookAttribute.workbookSpinCount)};
                        break;
                    case pivotCaches:
                        for(Object c : rdr.childElements(WorkbookElement.pivotCache)) {
                            // cacheId and r:id are kept as text; readPivotCaches parses and checks
                            // them.
                            book.pivotCaches.add(new String[] { rdr.attribute(WorkbookAttribute.cacheId), rdr.attribute(WorkbookAttribute.r_id) });
                        }
                        break;
                    case fileVersion:
                        for(Object a : rdr.attributes()) {
                            switch((WorkbookAttribute) a) {
                                case rupBuild: workbook.getVersionInfo().appVersion = rdr.getText(); break;
                                case lowestEdited: workbook.getVersionInfo().lowestVersion = rdr.getText(); break;
                                case lastEdited: workbook.getVersionInfo().rupVersion = rdr.getText(); break;
                                case codeName: workbook.getVersionInfo().buildNumber = rdr.getText(); break;
                                default: break;
                            }
                        }
                        break;
                    case customWorkbookViews:
                        // kept as XML for the writer to store again
                        workbook.setCustomWorkbookViewsXml(rdr.outerXml(null, null));
                        break;
                    case calcPr:
                        for(Object a : rdr.attributes()) {
                            switch((WorkbookAttribute) a) {
                                case calcOnSave:
                                    workbook.setCalcOnSave(rdr.getBoolean());
                                    break;
                                case calcMode:
                                    // Any calcMode other than "manual" turns recalculation on load
                                    // on.
                                    workbook.setRecalcOnLoad(!"manual".equals(rdr.getText()));
                                    break;
                                case iterate:
                                    workbook.setIterative(rdr.getBoolean());
                                    break;
                                case iterateCount:
                                    workbook.setMaxRows(rdr.getInt());
                                    break;
                                case iterateDelta:
                                    workbook.setPrecision(rdr.getDouble());
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        finally {
            // The reader is closed even when parsing fails; readPackage closes the stream itself.
            rdr.close();
        }
    }

    private static boolean isTrue(String value) {
        // Only the exact texts "1" and "true" count; "TRUE", "on" and null give false.
        return "1".equals(value) || "true".equals(value);
    }

    private static int parseSheetState(String state) {
        if("hidden".equalsIgnoreCase(state)) {
            return 1;
        }
        if("veryHidden".equalsIgnoreCase(state)) {
            return 2;
        }
        // Anything else, null included, gives 0.
        return 0;
    }

    /**
     * Defines one name of the workbook part, in the scope of its local sheet when it has one.
     * Built-in names lose their "_xlnm." prefix; a name whose formula the book refuses is left out.
     */
    private void defineName(String[] name) {
        // A name without a name or without formula text is skipped.
        if(name[0] == null || name[2] == null) {
            return;
        }
        // Built-in names drop the prefix: "_xlnm.Print_Area" becomes "Print_Area".
        String text = name[0].startsWith("_xlnm.") ? name[0].substring(6) : name[0];
        WorksheetImpl scope = null;
        if(name[1] != null) {
            try {
                int index = Integer.parseInt(name[1].trim());
                // An index out of range leaves the name in book scope, while text that is not a
                // number drops the name altogether.
                if(index >= 0 && index < workbook.getSheetCount()) {
                    scope = workbook.getSheetAt(index);
                }
            }
            catch(NumberFormatException e) {
                return;
            }
        }
        // A book-level name gets the first sheet as its base sheet.
        WorksheetImpl base = scope != null ? scope : workbook.getSheetAt(0);
        String formula = substitutions != null ? substituteParams(name[2].trim()) : name[2].trim();
        // A formula with #REF anywhere in it is stored as the single error "#REF!", and the rest
        // of its text is dropped.
        if(formula.indexOf("#REF") >= 0) {
            formula = "#REF!";
        }
        try {
            // The name is created through setCell at row 0, column 0 of the base sheet; a refused
            // formula drops the name.
            workbook.setCell(scope, base, 0, 0, text, formula, workbook.getContext().getOptions(536870912));
        }
        catch(InvalidArgumentException e) {
            return;
        }
        // The record is looked up again by text and scope to set the flags that setCell doesn't
        // take.
        com.selnotia.ss.NameRecord record = workbook.findNameInSheet(text, scope);
        if(record != null) {
            record.hidden = isTrue(name[3]);
            record.function = isTrue(name[4]);
            record.command = isTrue(name[5]);
            // The function group id becomes the category; a missing one gives 0.
            record.category = name[6] == null ? 0 : Short.parseShort(name[6].trim());
        }
    }

    private void readTheme(String bookDir, RelationshipSet bookRels) {
        String target = bookRels.getTargetByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme");
        // Falls back to theme/theme1.xml next to the workbook part.
        String path = partPath(bookDir, target != null ? target : "theme/theme1.xml");
        try {
            InputStream in = packageFile.getEntry(path);
            if(in == null) {
                return;
            }
            try {
                Document document = XmlUtil.parse(in);
                if(document != null) {
                    StyleFormatter formatter = new StyleFormatter();
                    formatter.load(document.getDocumentElement());
                    // theme changes only after load succeeds, so a part that fails to load keeps
                    // the previous formatter.
                    theme = formatter;
                    // the book keeps the part for the writer to store again
                    java.io.StringWriter text = new java.io.StringWriter();
                    // The parsed document is written back to text by an identity transformer for
                    // setThemeXml.
                    javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                            .transform(new javax.xml.transform.dom.DOMSource(document.getDocumentElement()), new javax.xml.transform.stream.StreamResult(text));
                    workbook.setThemeXml(text.toString());
                }
            }
            finally {
                in.close();
            }
        }
        catch(Exception e) {
            // a theme that can't be read leaves the default theme colors
        }
    }

    /** The text of each si item, runs joined; phonetic runs are left out. */
    private void readSharedStrings(String path) throws IOException, XmlParseException {
        // Cleared first so that the indexes of this package start at 0.
        sharedStrings.clear();
        sharedRuns.clear();
        InputStream in = packageFile.getEntry(path);
        if(in == null) {
            return;
        }
        AttributeReader rdr = xml.parse(namespaces, SheetElement.class, SheetAttribute.class, in, null);
        try {
            for(Object o : rdr.childElements(SheetElement.si)) {
                com.selnotia.format.RichText rich = new com.selnotia.format.RichText();
                // The plain text goes to sharedStrings. rich gets its runs during readRichText and
                // the whole text afterwards, so the run offsets index into that text.
                sharedStrings.add(readRichText(rdr, rich));
                rich.append(sharedStrings.get(sharedStrings.size() - 1));
                // Only strings with runs keep a RichText; the null entries keep sharedRuns aligned
                // index for index with sharedStrings.
                sharedRuns.add(rich.getRunCount() > 0 ? rich : null);
            }
        }
        finally {
            rdr.close();
            in.close();
        }
    }

    /** The text of an si or is element: its t child, or the t children of its runs, whose fonts go into runs. */
    private String readRichText(AttributeReader rdr, com.selnotia.format.RichText runs) throws XmlParseException {
        StringBuilder text = new StringBuilder();
        for(Object o : rdr.elements()) {
            if(o == SheetElement.t) {
                // A t directly under si or is is plain text outside any run.
                text.append(rdr.getText());
            }
            else if(o == SheetElement.r) {
                // a run's font starts from the defaults the fonts of styles.xml start from
                FontFormat font = new FontFormat((com.selnotia.util.LockingContext) null);
                // The start values are Arial at 200 twentieths of a point, 10 pt; rPr overrides
                // them.
                font.fontName = "Arial";
                font.fontSize = 200;
                if(runs != null) {
                    // The run starts at the current text length: for "ab" followed by a run "cd",
                    // the run is added at offset 2.
                    runs.addRun(text.length(), font);
                }
                for(Object e : rdr.elements()) {
                    if(e == SheetElement.t) {
                        text.append(rdr.getText());
                    }
                    else if(e == SheetElement.rPr) {
                        readFont(rdr, font);
                    }
                }
            }
        }
        return text.toString();
    }

    private void readWorksheet(String path, WorksheetImpl sheet) throws IOException, InvalidArgumentException, XmlParseException {
        InputStream in = packageFile.getEntry(path);
        if(in == null) {
            return;
        }
        // Shared formulas and the implicit row counter belong to one sheet, so both restart here.
        sharedFormulas.clear();
        lastRow = -1;
        AttributeReader rdr = xml.parse(namespaces, SheetElement.class, SheetAttribute.class, in, null);
        StringBuilder settings = new StringBuilder();
        try {
            for(Object o : rdr.elements()) {
                switch((SheetElement) o) {
                    // These elements are not interpreted here; their XML is kept in settings for
                    // the DOM pass after the stream closes.
                    case sheetPr: case sheetViews: case autoFilter: case printOptions: case pageMargins: case pageSetup:
                    case headerFooter: case rowBreaks: case colBreaks: case sheetProtection: case customSheetViews:
                    case conditionalFormatting: case dataValidations: case legacyDrawingHF: case controls: case tableParts:
                        settings.append(rdr.outerXml(null, null));
                        break;
                    case sheetFormatPr:
                        readSheetFormat(rdr, sheet);
                        break;
                    case cols:
                        for(Object c : rdr.childElements(SheetElement.col)) {
                            readColumn(rdr, sheet);
                        }
                        break;
                    case sheetData:
                        // Rows come in document order; readRow keeps lastRow up to date for rows
                        // that lack r.
                        for(Object r : rdr.childElements(SheetElement.row)) {
                            readRow(rdr, sheet);
                        }
                        break;
                    case hyperlinks:
                        // The worksheet's relationships resolve each hyperlink's r:id.
                        RelationshipSet links = packageRelationships(getRelsPath(path));
                        for(Object h : rdr.childElements(SheetElement.hyperlink)) {
                            readHyperlink(rdr, sheet, links);
                        }
                        break;
                    case drawing:
                        // The drawing's r:id is resolved through the worksheet's relationships.
                        helper.readDrawing(packageFile, sheet, packageRelationships(getRelsPath(path)).getTarget(rdr.attribute(SheetAttribute.r_id)));
                        break;
                    case legacyDrawing: {
                        // the notes and controls of the VML drawing, and the comments the notes show
                        RelationshipSet rels = packageRelationships(getRelsPath(path));
                        helper.readVmlDrawing(packageFile, sheet, rels.getTarget(rdr.attribute(SheetAttribute.r_id)), true);
                        String comments = rels.getTargetByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
                        if(comments != null) {
                            helper.readComments(packageFile, sheet, comments, new XlsxWorkbookReader(packageFile, workbook));
                        }
                        else {
                            sheet.removeNotes();
                        }
                        break;
                    }
                    case mergeCells:
                        for(Object m : rdr.childElements(SheetElement.mergeCell)) {
                            String ref = rdr.attribute(SheetAttribute.ref);
                            int[] area = parseArea(ref);
                            // A one-cell mergeCell such as "A1" or "A1:A1" is skipped, as is a ref
                            // that doesn't parse.
                            if(area != null && (area[0] != area[2] || area[1] != area[3])) {
                                sheet.mergeRange(area[0], area[1], area[2], area[3], false);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        finally {
            rdr.close();
            in.close();
        }
        // the views, print setup, filter, protection, rules and tables are read as the DOM reader reads them
        try {
            // The kept elements are wrapped in one root element and parsed from their UTF-8 bytes
            // as a DOM.
            Document doc = XmlUtil.parse(new java.io.ByteArrayInputStream(("<worksheet>" + settings + "</worksheet>").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            XlsxWorkbookReader dom = new XlsxWorkbookReader(packageFile, workbook);
            dom.loadSheetSettings(doc.getDocumentElement(), sheet, packageRelationships(getRelsPath(path)));
            // Conditional formats and validations need dxfStyles, which loadStyles filled before
            // any sheet was read.
            dom.loadSheetRules(doc.getDocumentElement(), sheet, packageRelationships(getRelsPath(path)), dxfStyles);
        }
        catch(org.xml.sax.SAXException e) {
            // A SAX error leaves as XmlParseException, which read turns into IOException.
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    /**
     * One hyperlink of the sheet: an r:id names a target outside the book (a file, a mail or web
     * address, or another document), a location alone a place inside it.
     */
    private void readHyperlink(AttributeReader rdr, WorksheetImpl sheet, RelationshipSet links) {
        int[] area = parseArea(rdr.attribute(SheetAttribute.ref));
        // A hyperlink without a ref that parses is dropped.
        if(area == null) {
            return;
        }
        String id = rdr.attribute(SheetAttribute.r_id);
        Relationship rel = id == null ? null : links.getById(id);
        String location = rdr.attribute(SheetAttribute.location);
        int type = 0;
        if(rel != null) {
            // With a relationship, its target replaces any location attribute.
            location = rel.getTarget();
            if(location.startsWith("file:///")) {
                type = 3;
                location = location.substring("file:///".length());
            }
            else if(location.startsWith("mailto:") || location.indexOf("://") >= 0) {
                type = 1;
            }
            else {
                type = 4;
            }
        }
        // Escaped spaces are turned back: "My%20File.xlsx" gives "My File.xlsx". A link with
        // neither target nor location gets "".
        location = location == null ? "" : location.replace("%20", " ");
        try {
            sheet.addHyperlink(area[0], area[1], area[2], area[3], location, com.selnotia.ss.links.LinkRecord.fromPackage(type, location),
                    rdr.attribute(SheetAttribute.display), false, false)
                    .setToolTip(rdr.attribute(SheetAttribute.tooltip));
        }
        catch(InvalidArgumentException e) {
            // a link the sheet refuses is left out
        }
    }

    /**
     * Default sizes: defaultRowHeight in points, defaultColWidth in characters, or else
     * baseColWidth in characters without the margins that the sheet's own default of 8 has.
     */
    private void readSheetFormat(AttributeReader rdr, WorksheetImpl sheet) throws XmlParseException {
        double defaultWidth = -1;
        int baseWidth = -1;
        for(Object a : rdr.attributes()) {
            switch((SheetAttribute) a) {
                case defaultRowHeight:
                    // Points to twentieths: 15 pt gives 300.
                    sheet.rowInfos.setDefaultSize((int) Math.round(rdr.getDouble() * 20), true);
                    break;
                case defaultColWidth:
                    defaultWidth = rdr.getDouble();
                    break;
                case baseColWidth:
                    baseWidth = rdr.getInt();
                    break;
                default:
                    break;
            }
        }
        if(defaultWidth >= 0) {
            // Characters to 1/256 of a character: 8.43 × 256 = 2158.08, rounded to 2158.
            sheet.colInfos.setDefaultSize((int) Math.round(defaultWidth * 256), true);
        }
        else if(baseWidth >= 0 && baseWidth != 8) {
            // defaultColWidth wins; baseColWidth only shifts the sheet's default by whole
            // characters, so 10 adds 2 × 256 = 512.
            sheet.colInfos.setDefaultSize(sheet.colInfos.getDefaultSize() + (baseWidth - 8) * 256, true);
        }
    }

    private void readColumn(AttributeReader rdr, WorksheetImpl sheet) throws XmlParseException {
        int min = -1, max = -1, level = 0, style = -1;
        double width = -1;
        boolean hidden = false, custom = false, collapsed = false;
        for(Object a : rdr.attributes()) {
            switch((SheetAttribute) a) {
                case min:
                    // min and max are 1-based in the file and 0-based from here on.
                    min = rdr.getInt() - 1;
                    break;
                case max:
                    max = rdr.getInt() - 1;
                    break;
                case width:
                    width = rdr.getDouble();
                    break;
                case customWidth:
                    custom = rdr.getBoolean();
                    break;
                case hidden:
                    hidden = rdr.getBoolean();
                    break;
                case style:
                    style = rdr.getInt();
                    break;
                case outlineLevel:
                    level = rdr.getInt();
                    break;
                case collapsed:
                    collapsed = rdr.getBoolean();
                    break;
                default:
                    break;
            }
        }
        // A col without min, or with max before min, is ignored.
        if(min < 0 || max < min) {
            return;
        }
        // Clamped to column index 16383, the last column of the grid.
        max = Math.min(max, 16383);
        // The style falls back to the format the first column already has; a col without width
        // gets the default size, and width < 0 is passed as the flag after custom.
        sheet.colInfos.setAttributes(min, max, hidden, level > 0, level, formatOf(style, sheet.colInfos.get(min).getFormat()),
                width < 0 ? sheet.colInfos.getDefaultSize() : (int) Math.round(width * 256), custom, width < 0, collapsed);
    }

    private void readRow(AttributeReader rdr, WorksheetImpl sheet) throws XmlParseException {
        int row = -1, level = 0, style = -1;
        double height = -1;
        boolean hidden = false, custom = false, customFormat = false, collapsed = false;
        for(Object a : rdr.attributes()) {
            switch((SheetAttribute) a) {
                case r:
                    row = rdr.getInt() - 1;
                    break;
                case ht:
                    height = rdr.getDouble();
                    break;
                case customHeight:
                    custom = rdr.getBoolean();
                    break;
                case hidden:
                    hidden = rdr.getBoolean();
                    break;
                case outlineLevel:
                    level = rdr.getInt();
                    break;
                case collapsed:
                    collapsed = rdr.getBoolean();
                    break;
                case s:
                    style = rdr.getInt();
                    break;
                case customFormat:
                    customFormat = rdr.getBoolean();
                    break;
                default:
                    break;
            }
        }
        if(row < 0) {
            // A row without r follows the previous row element: after r="5" (index 4) it takes
            // index 5.
            row = lastRow + 1;
        }
        lastRow = row;
        // Only rows that differ from the default are written to the row table; a row of plain
        // cells leaves it as it is.
        if(custom || hidden || level > 0 || customFormat) {
            LayoutTable rows = sheet.rowInfos;
            // The row's s applies only with customFormat; otherwise the row keeps the format it
            // has.
            CellFormat format = customFormat ? formatOf(style, rows.get(row).getFormat()) : rows.get(row).getFormat();
            // The height applies only to custom or hidden rows that give ht, so 20.25 pt gives
            // 405; other rows keep the default size.
            int size = (custom || hidden) && height >= 0 ? (int) Math.round(height * 20) : rows.getDefaultSize();
            rows.setAttributes(row, row, hidden, level > 0, level, format, size, custom, !custom && !hidden, collapsed);
        }
        int col = -1;
        for(Object c : rdr.childElements(SheetElement.c)) {
            // Each cell without r goes right after the previous cell; col starts at -1, so a first
            // such cell lands in column 0.
            col = readCell(rdr, sheet, row, col + 1);
        }
    }

    /**
     * The row index of the previous row element; -1 at the start of each sheet.
     */
    private int lastRow = -1;

    /** Reads one c element at row; a cell without r stands at col. Returns the cell's column. */
    private int readCell(AttributeReader rdr, WorksheetImpl sheet, int row, int col) throws XmlParseException {
        String type = null;
        int style = -1;
        for(Object a : rdr.attributes()) {
            switch((SheetAttribute) a) {
                case r:
                    try {
                        CellAddress at = refs.parseCell(rdr.getText());
                        // An r attribute overrides both the row passed in and the column that
                        // follows the previous cell.
                        row = at.getRow();
                        col = at.getCol();
                    }
                    catch(InvalidArgumentException e) {
                        // a reference that doesn't parse keeps the position after the last cell
                    }
                    break;
                case t:
                    type = rdr.getText();
                    break;
                case s:
                    style = rdr.getInt();
                    break;
                default:
                    break;
            }
        }
        String value = null, formula = null, formulaType = null, ref = null, shared = null;
        com.selnotia.format.RichText inline = null;
        for(Object o : rdr.elements()) {
            switch((SheetElement) o) {
                case v:
                    value = rdr.getText();
                    break;
                case is:
                    inline = new com.selnotia.format.RichText();
                    // An inline string's text is the value, and its runs go into inline.
                    value = readRichText(rdr, inline);
                    break;
                case f:
                    for(Object a : rdr.attributes()) {
                        switch((SheetAttribute) a) {
                            case t:
                                formulaType = rdr.getText();
                                break;
                            case ref:
                                ref = rdr.getText();
                                break;
                            case si:
                                shared = rdr.getText();
                                break;
                            default:
                                break;
                        }
                    }
                    // The element's text is the formula, read after its attributes.
                    formula = rdr.getText();
                    break;
                default:
                    break;
            }
        }
        // An empty f, as a follower of a shared formula writes it, counts as no formula text.
        if(formula != null && formula.isEmpty()) {
            formula = null;
        }
        if("shared".equals(formulaType) && shared != null) {
            if(formula != null) {
                // The master is the cell that carries the text; it is stored under its si with its
                // row and column.
                sharedFormulas.put(shared, new Object[] {formula, row, col});
            }
            else {
                Object[] master = sharedFormulas.get(shared);
                if(master != null) {
                    // A follower shifts the master's text by its distance: a master at B2 with
                    // "A1*2" gives "A3*2" to a follower at B4.
                    formula = shiftFormula((String) master[0], row - (Integer) master[1], col - (Integer) master[2]);
                }
            }
        }
        // A style index outside cellFormats gives no format.
        CellFormat format = style >= 0 ? formatOf(style, null) : null;
        Cell cell;
        // A formula the book refuses falls through to the value path, so the cell keeps at least
        // its cached value.
        if(formula != null && storeFormula(sheet, row, col, formula, "array".equals(formulaType) ? ref : null)) {
            // the formula cell keeps the value the file gives as its last result
            cell = sheet.getCell(row, col);
            if(cell == null) {
                return col;
            }
        }
        else if(value == null && format == null) {
            // A cell with neither a value nor a known style is not created.
            return col;
        }
        else {
            cell = sheet.getOrCreateCell(row, col, false, false, false);
        }
        if(format != null) {
            cell.setFormat(format);
        }
        if(value == null) {
            return col;
        }
        // No t, or t="n", is a number; text that doesn't parse as a number is kept as text.
        if(type == null || type.equals("n")) {
            try {
                cell.setNumber(Double.parseDouble(value.trim()));
            }
            catch(NumberFormatException e) {
                cell.setText(value);
            }
        }
        else if(type.equals("s")) {
            try {
                int index = Integer.parseInt(value.trim());
                // An index outside the shared strings gives an empty text.
                cell.setText(index >= 0 && index < sharedStrings.size() ? sharedStrings.get(index) : "");
                if(index >= 0 && index < sharedRuns.size() && sharedRuns.get(index) != null) {
                    cell.setRichText(sharedRuns.get(index));
                }
            }
            catch(NumberFormatException e) {
                cell.setText("");
            }
        }
        else if(type.equals("b")) {
            // Booleans take "1" or "true", the latter in any case.
            cell.setBoolean(value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
        }
        else if(type.equals("e")) {
            // errorCode gives 1 to 7 for the known error texts and 0 for others.
            cell.setError(errorCode(value.trim()));
        }
        else if(type.equals("d")) {
            double serial = dateSerial(value.trim());
            if(Double.isNaN(serial)) {
                // A date that doesn't parse is kept as its text.
                cell.setText(value);
            }
            else {
                cell.setNumber(serial);
            }
        }
        else {
            // str, inlineStr and any other type become text; runs apply only to an inline string
            // that had them.
            cell.setText(value);
            if(inline != null && inline.getRunCount() > 0) {
                inline.append(value);
                cell.setRichText(inline);
            }
        }
        return col;
    }

    /** Writes a formula, or an array formula over ref; false when the book refuses the text. */
    private boolean storeFormula(WorksheetImpl sheet, int row, int col, String formula, String ref) {
        if(substitutions != null) {
            formula = substituteParams(formula);
        }
        try {
            // Only an array formula passes ref; a ref that doesn't parse falls back to a plain
            // formula at the cell.
            int[] area = ref != null ? parseArea(ref) : null;
            if(area != null) {
                sheet.setArrayFormula(area[0], area[1], area[2], area[3], formula);
            }
            else {
                sheet.setFormula(row, col, formula);
            }
            // Marks that the whole book is recalculated once reading ends.
            formulas = true;
            return true;
        }
        catch(InvalidArgumentException | RuntimeException e) {
            // Runtime errors are caught as well, so one bad formula never stops the load.
            return false;
        }
    }

    /** The error codes of the book, 1 to 7, for #NULL! to #N/A; 0 for other text. */
    static int errorCode(String text) {
        // Example: "#DIV/0!" gives 2, and "#n/a" gives 7 because the match ignores case.
        String[] errors = {"#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};
        for(int i = 0; i < errors.length; i++) {
            if(errors[i].equalsIgnoreCase(text)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** An ISO 8601 date or date-time as a serial day number of the 1900 date system, or NaN. */
    static double dateSerial(String text) {
        try {
            // A T marks a date-time; a plain date starts at midnight.
            LocalDateTime time = text.indexOf('T') >= 0 ? LocalDateTime.parse(text) : LocalDate.parse(text).atStartOfDay();
            // Counted from this origin, 1900-01-01 is 2 days after it and comes out as 1, while
            // 1900-03-01 is 61 days after and stays 61, which leaves 60 for the day the 1900
            // system counts.
            LocalDateTime origin = LocalDate.of(1899, 12, 30).atStartOfDay();
            // Milliseconds keep the time of day as a fraction: 12:00 adds 0.5.
            double days = ChronoUnit.MILLIS.between(origin, time) / 86400000.0;
            // serial 60 is the 29 February 1900 that the 1900 system counts
            return days < 61 ? days - 1 : days;
        }
        catch(RuntimeException e) {
            // Text in neither form gives NaN, which readCell keeps as text.
            return Double.NaN;
        }
    }

    /** first row, first column, last row, last column of "A1:B2" or "A1"; null when it doesn't parse. */
    private int[] parseArea(String ref) {
        if(ref == null) {
            return null;
        }
        try {
            int colon = ref.indexOf(':');
            CellAddress first = refs.parseCell(colon < 0 ? ref : ref.substring(0, colon));
            CellAddress last = colon < 0 ? first : refs.parseCell(ref.substring(colon + 1));
            // Corners are put in order: "B2:A1" gives {0, 0, 1, 1}.
            return new int[] {Math.min(first.getRow(), last.getRow()), Math.min(first.getCol(), last.getCol()),
                    Math.max(first.getRow(), last.getRow()), Math.max(first.getCol(), last.getCol())};
        }
        catch(InvalidArgumentException | RuntimeException e) {
            // Runtime errors are caught too, so a malformed ref always gives null.
            return null;
        }
    }

    private CellFormat formatOf(int style, CellFormat fallback) {
        // A style of -1 or past the end of cellFormats gives fallback.
        return style >= 0 && style < cellFormats.size() ? (CellFormat) cellFormats.get(style) : fallback;
    }

    /**
     * The formula of a cell that shares the master formula text, moved by rows and cols: relative
     * A1 references move, "$" parts and text in quotes stay.
     */
    static String shiftFormula(String text, int rows, int cols) {
        // The extra 8 leaves room for references that grow when shifted.
        StringBuilder out = new StringBuilder(text.length() + 8);
        int n = text.length();
        int i = 0;
        // Example: "A1+$B$2" moved by one row and one column gives "B2+$B$2".
        while(i < n) {
            char ch = text.charAt(i);
            // Quoted text and quoted sheet names are copied whole, and a doubled quote stays
            // inside them: "a""b" is one string.
            if(ch == '"' || ch == '\'') {
                int end = i + 1;
                while(end < n) {
                    if(text.charAt(end) == ch) {
                        if(end + 1 < n && text.charAt(end + 1) == ch) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                // A quote that is never closed copies to the end of the formula.
                end = Math.min(end + 1, n);
                out.append(text, i, end);
                i = end;
                continue;
            }
            // A reference can only start after a character that cannot be part of a name: in
            // "Q1A2" the scan starts at Q, and the A is never read alone.
            boolean start = i == 0 || !isNamePart(text.charAt(i - 1));
            if(start && (ch == '$' || Character.isLetter(ch))) {
                int p = i;
                boolean absCol = text.charAt(p) == '$';
                if(absCol) {
                    p++;
                }
                int colStart = p;
                // At most three column letters are taken, so "ABCD1" is not read as a reference.
                while(p < n && p - colStart < 3 && isAsciiLetter(text.charAt(p))) {
                    p++;
                }
                int colEnd = p;
                boolean absRow = p < n && text.charAt(p) == '$';
                if(absRow) {
                    p++;
                }
                int rowStart = p;
                while(p < n && Character.isDigit(text.charAt(p))) {
                    p++;
                }
                // A reference needs both letters and digits and must not run into more name
                // characters or a "(": "LOG10(" is a function, not cell LOG10.
                boolean isRef = colEnd > colStart && p > rowStart
                        && (p >= n || !isNamePart(text.charAt(p)) && text.charAt(p) != '(');
                if(isRef) {
                    int col = columnIndex(text.substring(colStart, colEnd)) + (absCol ? 0 : cols);
                    int row = Integer.parseInt(text.substring(rowStart, p)) - 1 + (absRow ? 0 : rows);
                    // A reference shifted before A1, or past the last column or row of the grid,
                    // becomes "#REF!": A1 moved up one row gives "#REF!".
                    if(col < 0 || row < 0 || col > 16383 || row > 1048575) {
                        out.append("#REF!");
                    }
                    else {
                        // $ marks are written back where they were, and the absolute parts did not
                        // move.
                        if(absCol) {
                            out.append('$');
                        }
                        out.append(columnName(col));
                        if(absRow) {
                            out.append('$');
                        }
                        out.append(row + 1);
                    }
                    i = p;
                    continue;
                }
                // not a reference: copy the whole name
                int end = i + 1;
                // Names such as SUM, or defined names, are copied up to their last name character,
                // so no tail of them is read as a reference.
                while(end < n && isNamePart(text.charAt(end))) {
                    end++;
                }
                out.append(text, i, end);
                i = end;
                continue;
            }
            if(start && Character.isDigit(ch)) {
                // Numbers such as 1.5 or 1E3 are copied whole, so their digits are never taken as
                // a row.
                int end = i + 1;
                while(end < n && (isNamePart(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                out.append(text, i, end);
                i = end;
                continue;
            }
            out.append(ch);
            i++;
        }
        return out.toString();
    }

    private static boolean isNamePart(char ch) {
        // $ and . count as name characters, so a reference such as "$A$1" holds together.
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == '$' || ch == '\\';
    }

    private static boolean isAsciiLetter(char ch) {
        return ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z';
    }

    private static int columnIndex(String letters) {
        int col = 0;
        for(int i = 0; i < letters.length(); i++) {
            // Letters as base 26 without a zero digit: "AA" gives 1 × 26 + 1 = 27, returned as
            // index 26.
            col = col * 26 + (Character.toUpperCase(letters.charAt(i)) - 'A' + 1);
        }
        return col - 1;
    }

    private static String columnName(int col) {
        StringBuilder name = new StringBuilder();
        // The inverse of columnIndex: index 26 gives c = 27 and the letter A for (27 - 1) % 26 =
        // 0, then c = 1 and another A, so "AA".
        for(int c = col + 1; c > 0; c = (c - 1) / 26) {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.toString();
    }

    /**
     * The number format with the given id: the one this package defined with pattern, or else the
     * book's format at that index. A pattern for a built-in id (below 164) that the book already
     * has keeps the book's own, which follows its locale. Null for -1 or an unknown id.
     */
    public NumFormat resolveNumFormat(int id, String pattern) {
        // A pattern already parsed for this id is returned as it is, even when a later call brings
        // another pattern.
        NumFormat format = formatCache.get(id);
        if(format != null) {
            return format;
        }
        NumFormat existing = id >= 0 && id < workbook.getFormatCount() ? workbook.getFormatAt(id) : null;
        // Example: id 14 with a pattern keeps the book's format 14 when the book has one, while a
        // new id 164 with a pattern is parsed and cached.
        if(pattern == null || id < 0 || id < 164 && existing != null) {
            return existing;
        }
        com.selnotia.util.Workbook context = workbook.getContext();
        // The format is made at index id in the book and then filled from the pattern.
        format = workbook.setFormat(id, id, false);
        format.parse(context, new CharBuffer(pattern), null, context.getFormatById(0x60000000));
        formatCache.put(id, format);
        return format;
    }

    /**
     * Copies the children of the font element the reader stands on into fontFormat, with the same
     * meanings as readFont(Element): a flag element without val counts as on, and a font without
     * sz gets 10 pt.
     */
    public void readFont(AttributeReader rdr, FontFormat fontFormat) throws XmlParseException {
        // sized tracks whether any sz element came, so that a font without one gets 200 at the
        // end.
        boolean sized = false;
        String name = null, rFont = null;
        for(Object o : rdr.elements()) {
            SheetElement el = (SheetElement) o;
            switch(el) {
                case b:
                    fontFormat.bold = readFlag(rdr, SheetAttribute.val, true);
                    break;
                case i:
                    fontFormat.italic = readFlag(rdr, SheetAttribute.val, true);
                    break;
                case u: {
                    String v = rdr.attribute(SheetAttribute.val);
                    fontFormat.shadow = v == null || !v.equalsIgnoreCase("none");
                    fontFormat.escapement = 1;
                    break;
                }
                case strike:
                    fontFormat.outline = readFlag(rdr, SheetAttribute.val, true);
                    break;
                case vertAlign: {
                    String v = rdr.attribute(SheetAttribute.val);
                    fontFormat.superscript = v != null && v.equalsIgnoreCase("subscript");
                    fontFormat.subscript = v != null && v.equalsIgnoreCase("superscript");
                    break;
                }
                case shadow:
                    fontFormat.underline = true;
                    break;
                case outline:
                    // the font format keeps a font's outline as its strikeout
                    fontFormat.strikeout = readFlag(rdr, SheetAttribute.val, true);
                    break;
                case sz: {
                    sized = true;
                    String v = rdr.attribute(SheetAttribute.val);
                    try {
                        // Points to twentieths, with the fraction cut off: sz 11 gives 220 and
                        // 10.5 gives 210.
                        fontFormat.fontSize = (int) (Double.parseDouble(v) * 20D);
                    }
                    catch(NumberFormatException | NullPointerException e) {
                        // an unparseable size leaves the previous one
                    }
                    break;
                }
                case name:
                    name = rdr.attribute(SheetAttribute.val);
                    break;
                case rFont:
                    rFont = rdr.attribute(SheetAttribute.val);
                    break;
                case charset: {
                    String v = rdr.attribute(SheetAttribute.val);
                    try {
                        fontFormat.fontWeight = Integer.parseInt(v);
                    }
                    catch(NumberFormatException e) {
                        // keeps the previous value
                    }
                    break;
                }
                case color:
                    fontFormat.setFontColor(readColor(rdr.subReader(null, SheetElement.class, SheetAttribute.class)));
                    break;
                default:
                    break;
            }
        }
        if(!sized) {
            fontFormat.fontSize = 200;
        }
        // rFont wins over name when both are present
        if(rFont != null) {
            fontFormat.fontName = rFont;
        }
        else if(name != null) {
            fontFormat.fontName = name;
        }
    }

    /**
     * The color of the element the reader stands on, from its auto, indexed, rgb, theme and tint
     * attributes, with the precedence of readColor(Element).
     */
    public Color2 readColor(AttributeReader rdr) throws XmlParseException {
        String auto = null, indexed = null, rgb = null, themeIndex = null, tint = null;
        for(Object a : rdr.attributes()) {
            switch((SheetAttribute) a) {
                case auto:
                    auto = rdr.getText();
                    break;
                case indexed:
                    indexed = rdr.getText();
                    break;
                case rgb:
                    rgb = rdr.getText();
                    break;
                case theme:
                    themeIndex = rdr.getText();
                    break;
                case tint:
                    tint = rdr.getText();
                    break;
                default:
                    break;
            }
        }
        // index is the palette index of the color found so far, and the catch returns it when a
        // later number doesn't parse.
        int index = 0;
        try {
            if(auto != null) {
                // auto wins over all other attributes and gives palette index 0.
                return new Color2(index);
            }
            if(indexed != null) {
                return new Color2(decodeIndex(Integer.parseInt(indexed.trim()), 0));
            }
            int value = -1;
            if(rgb != null) {
                // rgb is eight hex digits; parsing as long and casting to int keeps all 32 bits,
                // so "FFFF0000" gives 0xFFFF0000.
                value = (int) Long.parseLong(rgb.trim(), 16);
                index = workbook.getPalette().getColorIndex(value, 8);
            }
            // theme is read after rgb, so when both are present the theme color wins.
            if(themeIndex != null && getFormatter() != null) {
                value = getFormatter().getThemeColor(Integer.parseInt(themeIndex.trim())).getRGB();
                index = workbook.getPalette().getColorIndex(value, 8);
            }
            if(tint != null) {
                // Without rgb or theme, the tint is applied to the palette color at index, which
                // is then still 0.
                int base = value != -1 ? value : workbook.getPalette().getRgb(index);
                value = applyTint(new Color(base), Double.parseDouble(tint.trim())).getRGB();
                index = workbook.getPalette().getColorIndex(value, 8);
            }
            // The result carries both the RGB value and the palette index found for it.
            return new Color2(value, index);
        }
        catch(NumberFormatException e) {
            return new Color2(index);
        }
    }
}

/*
 * Writes one pivot cache definition held in a SheetModel, either as XML text through writeXml or
 * as binary records through writeBinary. Each entry point registers and fills a separate
 * cache-records part when cache.isTopAligned() holds, passing that work to CacheRecordWriter. It
 * returns the RelationshipSet built along the way. Both entry points first copy
 * cache.getChainSize() into calcItemCount, which the calculated-item writers read, so they must
 * run before those helpers. Each then emits the cache source, every cache field with its shared
 * items and group, and the calculated items, in that order, and both paths apply the same rules
 * for which parts a field gets.
 */
package com.selnotia.ss.pivot;

import com.selnotia.xml.ZipPackage;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.NameRecord;
import com.selnotia.spreadsheet.BiffStream;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.XmlEscape;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Calendar;

public class PivotCacheWriter {

    private final Workbook workbook;
    /**
     * Number of calculated items, taken from cache.getChainSize() at the start of each public
     * write and read later by the XML and binary calculated-item writers.
     */
    private int calcItemCount;

    public PivotCacheWriter(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Buffers text like a StringWriter but flushes it as UTF-8 to out after every 1001 calls to
     * write(String), so a large records part is not held in memory at once. Only this overload is
     * counted, and whatever remains after the last flush stays in the buffer for the caller to
     * write out.
     */
    class ChunkedWriter extends StringWriter {
        OutputStream out;
        int writeCount;

        @Override
        public void write(String s) {
            super.write(s);
            writeCount++;
            if (writeCount > 1000) {
                try {
                    writeCount = 0;
                    // The length is captured before the bytes are sent, so delete(0, length) drops
                    // exactly the text that was just flushed.
                    int length = getBuffer().length();
                    out.write(toString().getBytes("UTF-8"));
                    getBuffer().delete(0, length);
                } catch (IOException e) {
                    // An IOException during a flush is caught and printed here, so the write call
                    // returns normally and writing goes on with the next call.
                    e.printStackTrace();
                }
            }
        }

        ChunkedWriter(OutputStream out) {
            this.out = out;
        }
    }

    /**
     * Writes the definition XML into sw and, for a top-aligned cache, streams the records XML into
     * its own part of poi. The returned set holds the extraInfo relationship, if any, and the
     * records relationship, if one was written.
     */
    public RelationshipSet writeXml(SheetModel cache, StringWriter sw, ZipPackage poi) throws IOException {
        XmlWriter xw = new XmlWriter(sw);
        // Must be set before writeCalculatedItems runs, since that method loops on this field
        // rather than on the cache.
        calcItemCount = cache.getChainSize();

        xw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // The root start tag is left open here so that r:id and the flag attributes can be
        // appended; the " >" written after recordCount closes it.
        xw.write("<pivotCacheDefinition xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"");
        RelationshipSet rels = new RelationshipSet();

        // extraInfo keeps its own id in the returned set; writeCacheSource writes the same id as
        // r:id on worksheetSource, so both must agree.
        Relationship extraPart = cache.extraInfo;
        if (extraPart != null) {
            rels.add(extraPart.getId(), extraPart);
        }

        if (cache.isTopAligned()) {
            // The relationship target is relative, e.g. getCellIndex() 0 gives
            // "pivotCacheRecords1.xml"; the package path needs the "xl/pivotCache/" prefix added
            // below.
            String recPath = "pivotCacheRecords" + (cache.getCellIndex() + 1) + ".xml";
            String recId = rels.nextId();
            rels.add(recId,
                new Relationship(recPath,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords"));
            xw.write(" r:id=\"" + recId + "\"");

            recPath = "xl/pivotCache/" + recPath;
            CacheRecordWriter recWriter = new CacheRecordWriter();
            OutputStream out =
                poi.openPart(recPath, "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml");
            ChunkedWriter recSW = new ChunkedWriter(out);
            recWriter.writeRecords(cache, recSW);
            //write out the last chunk
            out.write(recSW.toString().getBytes("UTF-8"));
        }

        // gridVisible decides both invalid and refreshOnLoad; this test and the one after it are
        // exact opposites, so exactly one of the two attributes is passed to flagAttr.
        if (cache.gridVisible) {
            xw.flagAttr("invalid", true);
        }
        if (!cache.isAutoCalc()) {
            xw.flagAttr("saveData", false);
        }
        if (!cache.gridVisible) {
            xw.flagAttr("refreshOnLoad", true, false);
        }
        // Source type numbers outside 0 to 4 have no name, and such a cache is marked as not
        // refreshable.
        if (isUnknownSourceType(cache)) {
            xw.flagAttr("enableRefresh", false);
        }
        xw.write(" refreshedBy=\"" + XmlEscape.escape(cache.getUserNameValue()) + "\"");
        xw.write(" refreshedDate=\"" + cache.getRefreshedDate() + "\"");
        xw.write(" createdVersion=\"" + cache.getCreatedVersion() + "\"");
        xw.write(" refreshedVersion=\"" + cache.getRefreshedVersion() + "\"");
        xw.write(" minRefreshableVersion=\"" + cache.getMinRefreshableVersion() + "\"");
        // The recordCount attribute is filled from getRevisionNumber().
        xw.write(" recordCount=\"" + cache.getRevisionNumber() + "\"");
        xw.write(" >");

        // The children are written in a fixed order: cacheSource, cacheFields, calculatedItems,
        // then the author text.
        writeCacheSource(cache, xw);
        writeCacheFields(cache, xw);
        writeCalculatedItems(cache, xw);
        writeAuthor(cache, xw);
        xw.write("</pivotCacheDefinition>");

        return rels;
    }

    /**
     * Writes the author as text content inside the root element after calculatedItems; nothing is
     * written when author is null.
     */
    private void writeAuthor(SheetModel cache, XmlWriter xw) {
        String author = cache.author;
        if (author != null) {
            xw.writeText(author, true);
        }
    }

    private boolean isUnknownSourceType(SheetModel cache) {
        return sourceTypeName(cache.getSourceTypeValue2()) == null;
    }

    /**
     * Maps a source type number to its XML name; 0 and 3 both give "worksheet", and any other
     * value gives null, which isUnknownSourceType relies on.
     */
    private String sourceTypeName(int type) {
        switch (type) {
            case 0:
                return "worksheet";
            case 1:
                return "external";
            case 2:
                return "consolidation";
            case 3:
                return "worksheet";
            case 4:
                return "scenario";
        }
        return null;
    }

    /**
     * A non-null sheetName is used as a connection id and forces type="external" whatever the type
     * number is. An unknown type number is written as "worksheet".
     */
    private void writeCacheSource(SheetModel cache, XmlWriter xw) throws IOException {
        xw.write("<cacheSource ");
        int type = cache.getSourceTypeValue2();
        String typeName = sourceTypeName(type);
        String connId = cache.sheetName;

        String prtTypeName = isUnknownSourceType(cache) ?
            "worksheet"
            : typeName;
        if (connId != null) {
            xw.write("type=\"external\" connectionId=\"" + connId + "\">");
        } else {
            xw.write("type=\"" + prtTypeName + "\">");
        }

        // Only worksheet types without a connection get a worksheetSource, chosen in priority
        // order: the formula name reference, then the tag with an optional r:id, then an explicit
        // ref and sheet pair.
        if (type == 0 || type == 3) { //worksheet
            //no worksheetSource when a connection is used
            if (connId == null) {
                NameRecord fRef = cache.getFormulaRef();
                if (fRef != null) {
                    xw.write("<worksheetSource name=\"" + fRef.getName() + "\"/>");
                } else { //named source, else range and sheet
                    String tag = cache.getTag();
                    Relationship rel = cache.extraInfo;
                    if (tag != null) {
                        xw.write("<worksheetSource name=\"" + tag + "\"");
                        if (rel != null) {
                            xw.write(" r:id=\"" + rel.getId() + "\"");
                        }
                        xw.write("/>");
                    } else { //write ref=, sheet=
                        xw.write("<worksheetSource ");
                        // getTextFormat() supplies the cell range rendered as the ref text; it is
                        // read only on this path, where neither a name reference nor a tag exists.
                        String ref = PivotDefinition.cells(cache.getTextFormat());
                        xw.write("ref=\"" + ref + "\" ");
                        String sheet = cache.getSheetTitle();
                        xw.write("sheet=\"" + XmlEscape.escape(sheet) + "\"");
                        if (rel != null) {
                            xw.write(" r:id=\"" + rel.getId() + "\"");
                        }
                        xw.write(">");
                        xw.write("</worksheetSource>");
                    }
                }
            }
        }

        xw.write("</cacheSource>");
    }

    /**
     * Writes the count from getCellCount() and then each field by position, so the XML order
     * matches the cache's field indexes.
     */
    private void writeCacheFields(SheetModel cache, XmlWriter xw) throws IOException {
        xw.write("<cacheFields ");
        int count = cache.getCellCount();
        xw.write("count=\"" + count + "\">");
        for (int i = 0; i < count; i++) {
            PivotField2 field = cache.getCell(i);
            writeCacheField(field, xw);
        }
        xw.write("</cacheFields>");
    }

    /**
     * compactItems() runs on the field before any of its items or counts are read; the binary
     * writer does the same, so both outputs see the field in its compacted state.
     */
    private void writeCacheField(PivotField2 field, XmlWriter xw) throws IOException {
        field.compactItems();
        xw.write("<cacheField ");
        xw.write("name=\"" + XmlEscape.escape(field.getName().toString()) + "\" ");
        // A missing format gives 0, and a negative index from indexOfFormat, such as -1, is
        // clamped to 0 by Math.max.
        xw.write("numFmtId=\"" + (field.getFormat() != null ? Math.max(0, workbook.indexOfFormat(field.getFormat())) : 0) + "\" ");
        //formula serialized only when blank (calculated)
        if (field.isBlank()) {
            // A field that reports isBlank() is treated as calculated and cast to FormulaField, so
            // any blank field must be that type or the cast throws. The formula is rendered as
            // text against the field's sheet with its first option set.
            xw.write("formula=\"" + XmlEscape.escape(((FormulaField) field).getFormula().toText(new FormulaParser(field.getSheet(), false), field.getSheet().getCalcContext().getOptions(0), false).toString()) + "\" ");
        }
        // databaseField="0" marks calculated fields and grouped fields that are not
        // legacy-limited, which are the fields with no shared items of their own.
        if (field.isBlank() || (field.hasGroup() && !field.isLegacyLimited())) {
            xw.write("databaseField=\"0\" ");
        }
        xw.write(">");
        // A grouped field that is legacy-limited gets both sharedItems and fieldGroup; a grouped
        // field that is not gets only fieldGroup; an ungrouped field gets only sharedItems.
        if (!field.hasGroup() || field.isLegacyLimited()) {
            writeSharedItems(field, xw);
        }
        if (field.hasGroup()) {
            writeFieldGroup(field, xw);
        }

        xw.write("</cacheField>");
    }

    private void writeFieldGroup(PivotField2 field, XmlWriter xw) throws IOException {
        xw.write("<fieldGroup ");
        if (field.hasOuterGroup()) {
            xw.write("par=\"" + field.getOuterFieldIndex() + "\" ");
        }
        // When neither containsDate nor containsNumber holds, base is the parent index, or no base at all
        // for a legacy-limited text group. Otherwise base is the legacy index.
        if ((!field.isDateField()) && (!field.containsNumber())) {
            if (!field.isTextGroup() || !field.isLegacyLimited()) {
                xw.write("base=\"" + field.getBaseFieldIndex() + "\" ");
            }
        } else {
            xw.write("base=\"" + field.getIndex() + "\" ");
        }
        xw.write(">");

        // A text group that is not legacy-limited gets discretePr, and any non-text group gets
        // rangePr. A legacy-limited text group gets neither, and no groupItems either, so its
        // fieldGroup carries only par and base.
        if (field.isTextGroup() && !field.isLegacyLimited()) {
            writeDiscretePr(field, xw);
        } else if (!field.isTextGroup()) {
            writeRangePr(field, xw);
        }
        if (!field.isTextGroup() || !field.isLegacyLimited()) {
            writeGroupItems(field, xw);
        }

        xw.write("</fieldGroup>");
    }

    /**
     * The caller never passes a legacy-limited text group, so the AssertionError marks that
     * precondition. Text groups list the field's own items up to getCount(); other groups list the
     * number-group items up to getGroupItemCount().
     */
    private void writeGroupItems(PivotField2 field, XmlWriter xw) throws IOException {
        xw.write("<groupItems ");
        if (field.isTextGroup()) {
            if (field.isLegacyLimited()) {
                throw new AssertionError();
            }
            int count = field.getCount();
            xw.write("count=\"" + count + "\" >");
            for (int i = 0; i < count; i++) {
                writeSharedItem(field.getItemAt(i), xw);
            }
        } else {
            int count = field.getGroupItemCount();
            xw.write("count=\"" + count + "\" >");
            for (int i = 0; i < count; i++) {
                writeSharedItem(field.getNumberGroupItem(i), xw);
            }
        }
        xw.write("</groupItems>");
    }

    private void writeRangePr(PivotField2 field, XmlWriter xw) throws IOException {
        xw.write("<rangePr ");
        // The auto flags are written as "1" or "0" on every rangePr, date or numeric.
        xw.write("autoStart=\"" + ((field.isGroupAutoStart()) ? "1" : "0") + "\" ");
        xw.write("autoEnd=\"" + ((field.isGroupAutoEnd()) ? "1" : "0") + "\" ");
        if (field.isDateGroup()) {
            int groupBy = field.getDateUnit();
            xw.write("groupBy=\"" + groupByName(groupBy) + "\" ");
            xw.write("startDate=\"" + XmlWriter.formatDate(field.getGroupStartDate()) + "\" ");
            xw.write("endDate=\"" + XmlWriter.formatDate(field.getGroupEndDate()) + "\" ");
            double interval = field.getGroupInterval();
            // groupBy 4 = days
            if (groupBy == 4 && field.isLegacyLimited() && !field.hasOuterGroup() && interval != 1) {
                xw.write("groupInterval=\"" + interval + "\" ");
            }
        } else {
            xw.write("startNum=\"" + field.getGroupStart() + "\" ");
            xw.write("endNum=\"" + field.getGroupEnd() + "\" ");
            double interval = field.getGroupInterval();
            // The interval is a double, so a value of 10 is written as "10.0"; the default of 1 is
            // left out.
            if (interval != 1) {
                xw.write("groupInterval=\"" + interval + "\" ");
            }
        }
        xw.write("/>");
    }

    /**
     * Maps date-group units 0 to 7 to their XML names; writeRangePr uses it for the value read
     * from getDateUnit().
     */
    private String groupByName(int groupBy) {
        switch (groupBy) {
            case 0:
                return "range";
            case 1:
                return "seconds";
            case 2:
                return "minutes";
            case 3:
                return "hours";
            case 4:
                return "days";
            case 5:
                return "months";
            case 6:
                return "quarters";
            case 7:
                return "years";
        }
        return null;
    }

    /**
     * Writes one x element per mapping entry, in order, each holding the mapped index for that
     * position.
     */
    private void writeDiscretePr(PivotField2 field, XmlWriter xw) throws IOException {
        xw.write("<discretePr ");
        int count = field.getMappingCount();
        xw.write("count=\"" + count + "\">");
        for (int i = 0; i < count; i++) {
            xw.write("<x ");
            xw.write("v=\"" + field.getMappedIndex(i) + "\" ");
            xw.write("/>");
        }
        xw.write("</discretePr>");
    }

    private void writeSharedItems(PivotField2 field, XmlWriter xw) throws IOException {
        int count = field.getCount();
        // A field with no items gets no sharedItems element at all, not even an empty one.
        if (count < 1) {
            return;
        }
        xw.write("<sharedItems");
        xw.flagAttr("containsSemiMixedTypes", field.containsSemiMixedTypes(), true);
        xw.flagAttr("containsNonDate", field.containsNonDate(), true);
        // containsDate comes from isDateField. The min and max
        // attributes below follow containsDate and containsNumber.
        xw.flagAttr("containsDate", field.isDateField(), false);
        xw.flagAttr("containsString", field.containsString(), true);
        xw.flagAttr("containsBlank", field.containsBlank(), false);
        xw.flagAttr("containsMixedTypes", field.containsMixedTypes(), false);
        xw.flagAttr("containsNumber", field.containsNumber(), false);
        xw.flagAttr("containsInteger", field.containsInteger(), false);
        // Min and max are written only for grouped fields: as dates when isDateField() holds,
        // otherwise as numbers when containsNumber() holds. The end value is cast to long before
        // conversion, so a fraction is dropped, e.g. 45000.75 becomes serial 45000.
        if (field.hasGroup() && field.isDateField()) {
            xw.write(" minDate=\"" + XmlWriter.formatDate(
                DateTimeValue.unpackCalendar(
                    DateTimeValue.packFromSerial(workbook.getContext(), field.getStartValue()))) + "\"");
            xw.write(" maxDate=\"" + XmlWriter.formatDate(
                DateTimeValue.unpackCalendar(
                    DateTimeValue.packFromSerial(workbook.getContext(), (long) field.getEndValue()))) + "\"");
        } else if (field.hasGroup() && field.containsNumber()) {
            xw.write(" minValue=\"" + field.getStartValue() + "\"");
            xw.write(" maxValue=\"" + field.getEndValue() + "\"");
        }
        boolean itemsWritten = false;
        // Items are listed only when needsOpt() holds; otherwise the element is closed with no
        // count attribute and no children.
        if (field.needsOpt()) {
            itemsWritten = true;
            xw.write(" count=\"" + count + "\">");
            for (int i = 0; i < count; i++) {
                Value item = field.getItemAt(i);
                // setBook gives each item the workbook context before it is written, e.g. for date
                // formatting.
                item.setBook(workbook.getContext());
                writeSharedItem(item, xw);
            }
        }
        if (!itemsWritten) {
            xw.write(" >");
        }
        xw.write("</sharedItems>");
    }

    /**
     * The tag is picked by the first matching test, so an item that is both a number and a date is
     * written as n. Reference items get m with no v attribute, and text and every other kind share
     * the e tag.
     */
    private void writeSharedItem(Value item, XmlWriter xw) throws IOException {
        String tag;
        if (item.isNumber()) {
            tag = "n";
        } else if (item.isString()) {
            tag = "s";
        } else if (item.isDate()) {
            tag = "d";
        } else if (item.isBoolean()) {
            tag = "b";
        } else if (item.isReference()) {
            tag = "m";
        } else if (item.isText()) {
            tag = "e";
        } else {
            tag = "e";
        }
        xw.write("<" + tag + " ");
        if (item.isNumber()) {
            xw.write("v=\"" + item.numberValue() + "\" ");
        } else if (item.isString()) {
            xw.write("v=\"" + XmlEscape.escape(item.stringValue()) + "\" ");
            // String items produced by a formula also get f="1".
            if (item.isFormula()) {
                xw.write("f=\"1\" ");
            }
        } else if (item.isDate()) {
            xw.write("v=\"" + XmlEscape.escape(XmlWriter.formatDate(item.dateValue())) + "\" ");
        } else if (item.isBoolean()) {
            xw.write("v=\"" + ((item.booleanValue()) ? "1" : "0") + "\" ");
        } else if (item.isReference()) {

        } else if (item.isText()) {
            xw.write("v=\"" + XmlEscape.escape(item.textValue()) + "\" ");
        }
        xw.write(">");
        xw.write("</" + tag + ">");
    }

    /**
     * Uses calcItemCount, not the cache, to decide how many items to write; with a count of 0 the
     * element is omitted entirely.
     */
    private void writeCalculatedItems(SheetModel cache, XmlWriter sw) throws IOException {
        if (calcItemCount > 0) {
            sw.write("<calculatedItems ");
            sw.write("count=\"" + calcItemCount + "\">");
            for (int i = 0; i < calcItemCount; i++) {
                writeCalculatedItem(cache, sw, i);
            }
            sw.write("</calculatedItems>");
        }
    }

    /**
     * Each calculated item gets its chain entry rendered as the formula attribute, then content
     * written by FormulaWriter from the view the cache builds for the same index.
     */
    private void writeCalculatedItem(SheetModel cache, XmlWriter sw, int i) throws IOException {
        sw.startElement("calculatedItem");
        sw.stringAttr("formula", getChainFormula(cache, i), null);
        SheetModel.IndexedView view = cache.newView(i);
        new FormulaWriter().write(view.getIterator(), sw);
        sw.endElement();
    }


    /**
     * Returns the reference entries of chain item i; writeBinaryCalculated passes them to
     * writeBinaryRefs.
     */
    private RangeRef.RangeRefArray getChainRefs(SheetModel cache, int i) {
        return cache.getChain(i).getPayload()
            .getEntries();
    }


    /**
     * Returns the formula range of chain item i, which writeBinaryCalculated encodes into the
     * item's record.
     */
    private CellValue getChainValue(SheetModel cache, int i) {
        return cache.getChain(i).getPayload()
            .getRange();
    }


    /**
     * Renders chain item i as formula text against the cache with its first option set; a null
     * CharBuffer gives null.
     */
    private String getChainFormula(SheetModel cache, int i) {
        CharBuffer text = cache.getChain(i).getPayload()
            .toText(new FormulaParser(cache, false),
                cache.getCalcContext().getOptions(0), false);
        return text != null ? text.toString() : null;
    }

    ///////////////////////////////////////////////////////////////////
    // Binary writers from here                                      //
    ///////////////////////////////////////////////////////////////////

    public RelationshipSet writeBinary(SheetModel cache, BiffStream rw, ZipPackage poi) throws IOException {
        // Must be set before writeBinaryCalculated runs, since that method loops on this field.
        calcItemCount = cache.getChainSize();
        RelationshipSet rels = new RelationshipSet();
        // The id is taken before the isTopAligned test, so the header record always carries it,
        // whether or not a records part was registered under it.
        String recId = rels.nextId();
        if (cache.isTopAligned()) {
            String recPath = "pivotCacheRecords" + (cache.getCellIndex() + 1) + ".bin";
            rels.add(recId,
                new Relationship(recPath,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords"));
            recPath = "xl/pivotCache/" + recPath;
            CacheRecordWriter recWriter = new CacheRecordWriter();
            OutputStream out =
                poi.openPart(recPath, "application/vnd.ms-excel.pivotCacheRecords");
            // The records stream writes straight to the part's output; it is not closed in this
            // method.
            BiffStream recSW = new BiffStream(workbook, null);
            recSW.setOutput(out);
            recWriter.writeRecords(cache, recSW);
        }
        int flags = 0;
        int securityFlags = -1;
        double refreshDate = cache.getRefreshedDate();
        byte flags2 = 0;
        int recordCount = cache.getRevisionNumber();
        CharBuffer refreshedBy = new CharBuffer(cache.getUserNameText());
        CharBuffer relID = new CharBuffer(recId);

        // Each version is cast to a byte and packed into its own byte of flags: refreshed in bits
        // 0 to 7, minimum refreshable in 8 to 15, created in 16 to 23. E.g. refreshed 6, minimum
        // 3, created 6 with autoCalc give 0x06 | 0x0300 | 0x060000 | 0x01000000 | 0x10000000 =
        // 0x11060306.
        flags |= (byte) cache.getRefreshedVersion();
        flags |= ((byte) cache.getMinRefreshableVersion()) << 8;
        flags |= ((byte) cache.getCreatedVersion()) << 16;

        if (cache.isAutoCalc()) {
            flags |= 0x01 << 24;
        }
        boolean invalid = (flags & 0x02000000) != 0;
        boolean refreshOnLoad = (flags & 0x04000000) != 0;
        boolean optimizeMemory = (flags & 0x08000000) != 0;
        // Bit 28 of flags and bits 0x01 and 0x02 of flags2 are always set, and securityFlags is
        // written with all bits set.
        if (true) {
            flags |= 0x01 << 28;
        }
        boolean addWorkPool = (flags & 0x01 << 29) != 0;
        if (false) {
            flags |= 0x01 << 30;
        }
        boolean enableRefresh = (flags & 0x01 << 31) != 0;
        if (true) {
            flags2 |= 0x01;
        }
        if (true) {
            flags2 |= 0x02;
        }
        boolean missingItemsNumber = (flags2 & 0x04) != 0;
        boolean refreshedByMissing = (flags2 & 0x08) != 0;

        // The header record holds, in order: flags, securityFlags, refresh date as a double,
        // flags2, recordCount, the user name and the records relationship id.
        rw.beginRecord(0xB3);
        rw.writeInt(flags);
        rw.writeInt(securityFlags);
        rw.writeDouble(refreshDate);
        rw.writeByte(flags2);
        rw.writeInt(recordCount);
        rw.writeString(refreshedBy.toString());
        rw.writeString(relID.toString());
        rw.endRecord();

        // After the header come the source, the fields and the calculated items, and the empty
        // record written after them closes the definition.
        writeBinarySource(cache, rw);
        writeBinaryFields(cache, rw);
        writeBinaryCalculated(cache, rw);

        rw.beginRecord(0xB4);
        rw.endRecord();

        return rels;
    }

    /**
     * A non-null sheetName is read as a number with Integer.parseInt, so a non-numeric value
     * throws NumberFormatException; without one, a flag of 0 and an id of 0 are written.
     */
    private void writeBinarySource(SheetModel cache, BiffStream rw) throws IOException {
        int type = cache.getSourceTypeValue2();
        String typeName = sourceTypeName(type);
        boolean connexion = false;
        int conId = 0;
        String connId = cache.sheetName;
        if (connId != null) {
            connexion = true;
            conId = Integer.parseInt(connId);
        }

        rw.beginRecord(0xB9);
        rw.writeInt(connexion ? 0x01 : 0x00);
        rw.writeInt(conId);
        rw.endRecord();

        if (type == 0 || type == 3) { //worksheet
            //no worksheetSource when a connection is used
            if (connId == null) {
                NameRecord fRef = cache.getFormulaRef();
                String tag = cache.getTag();
                String sheetName = cache.getSheetTitle();
                CellRange ref = cache.getTextFormat();
                int flags = 0;
                // Bit 0 marks a named source, either a formula name reference or a tag; without a
                // name the source is written as a sheet name plus a range.
                if (fRef != null || tag != null) {
                    flags |= 0x01;
                }
                boolean hasName = (flags & 0x01) != 0;
                boolean emptyName = false;
                boolean range = !hasName;
                boolean sheetId = cache.visibleFlag != null && cache.visibleFlag;
                rw.beginRecord(0xBB);
                rw.writeByte((byte) flags);
                // The second byte reflects visibleFlag, and a null visibleFlag counts as false.
                rw.writeByte(sheetId ? (byte) 0x01 : (byte) 0x00);
                rw.writeByte((byte) (range ? 0x02 : 0x00));
                if (range) {
                    rw.writeString(sheetName);
                }
                if (emptyName) {
                    rw.writeString("");
                }
                if (hasName) {
                    // The tag wins over the name reference when both exist, which is the reverse
                    // of the XML path, where the name reference is checked first.
                    String name = fRef != null ? fRef.getName() : null;
                    if (tag != null) {
                        name = tag; //tag as name takes priority over name reference
                    }
                    rw.writeString(name);
                } else {
                    // The range is written as first row, last row, first column, last column.
                    rw.writeInt(ref.getFirstRow());
                    rw.writeInt(ref.getLastRow());
                    rw.writeInt(ref.getFirstCol());
                    rw.writeInt(ref.getLastCol());
                }
                rw.endRecord();

                rw.beginRecord(0xBC);
                rw.endRecord();
            }
        }

        // This closing record is written for every source type, including connections and unknown
        // types that wrote nothing in between.
        rw.beginRecord(0xBA);
        rw.endRecord();
    }

    /**
     * The field count goes in its own record, then each field's records in index order, then an
     * empty closing record.
     */
    private void writeBinaryFields(SheetModel cache, BiffStream rw) throws IOException {
        int count = cache.getCellCount();
        rw.beginRecord(0xB5);
        rw.writeInt(count);
        rw.endRecord();
        for (int i = 0; i < count; i++) {
            PivotField2 field = cache.getCell(i);
            writeBinaryField(field, rw);
        }
        rw.beginRecord(0xB6);
        rw.endRecord();
    }

    /**
     * Builds one field's record, then optional formula references, shared items and group records,
     * with the same grouping rules as the XML path.
     */
    private void writeBinaryField(PivotField2 field, BiffStream rw) throws IOException {
        field.compactItems();
        int flags = 0;
        boolean restored = (flags & 0x01) != 0;
        boolean resetGroup = (flags & 0x02) != 0;
        // Bit 2 marks exactly the non-calculated fields for which shared items are written further
        // down.
        boolean validFormula = !field.isBlank() && (!field.hasGroup() || field.isLegacyLimited());
        if (validFormula) {
            flags |= (0x01 << 2);
        }
        boolean hasGroup = (flags & 0x08) != 0;
        boolean shared = (flags & 0x10) != 0;


        int dbFlags = 0;
        boolean isBlank = field.isBlank();
        if (isBlank) {
            // Bit 0 of the second flag byte marks a calculated (blank) field, which also triggers
            // the encoded formula and the references block.
            dbFlags |= 0x01;
        }
        boolean stdSize = (dbFlags & 0x02) != 0;
        int formatId = field.getFormat() != null ? Math.max(0, workbook.indexOfFormat(field.getFormat())) : 0;

        int dogWag = 0;
        int sqrlBone = 0;
        int styleId = 0;
        int clobCount = 0;

        String name = field.getName().toString();

        rw.beginRecord(0xB7);
        rw.writeByte((byte) flags);
        rw.writeByte((byte) dbFlags);
        rw.writeInt(formatId);
        rw.writeShort(dogWag);
        rw.writeInt(sqrlBone);
        rw.writeInt(styleId);
        rw.writeInt(clobCount);
        rw.writeString(name);
        if (hasGroup) {
            rw.writeString("");
        }

        if (isBlank) { //formula bits should be written
            // The formula range is encoded into the record, and the length returned by encodeChunk
            // is written after it, before rw.finish(); the field must be a FormulaField here.
            int formulaLength = rw.encodeChunk(((FormulaField) field).getFormula().getRange(), 0, 0, 0);
            rw.writeInt(formulaLength);
            rw.finish();
        }
        if (clobCount > 0) {
            for (int j = 0; j < clobCount; j++) {
                rw.writeInt(0);
            }
        }
        if (stdSize) {
            rw.writeString("");
        }

        rw.endRecord();

        if (isBlank) {
            // References for a calculated field go after the field record is closed, as a separate
            // block.
            writeBinaryRefs(((FormulaField) field).getFormula().getEntries(), rw);
        }

        if (!field.hasGroup() || field.isLegacyLimited()) {
            writeBinarySharedItems(field, rw);
        }

        if (field.hasGroup()) {
            writeBinaryFieldGroup(field, rw);
        }

        rw.beginRecord(0xB8);
        rw.endRecord();

    }

    /**
     * A field with no items writes nothing, not even the opening record.
     */
    private void writeBinarySharedItems(PivotField2 field, BiffStream rw) throws IOException {
        int count = field.getCount();
        if (count < 1) {
            return;
        }

        int flags = 0;
        int countCopy = count;

        boolean containsString = field.containsString();
        boolean containsSemiMixedTypes = field.containsSemiMixedTypes();

        boolean containsBlank = field.containsBlank();
        // A set containsString or containsBlank forces the semi-mixed bit on.
        if (containsString && !containsSemiMixedTypes) {
            containsSemiMixedTypes = true;
        }
        if (containsBlank && !containsSemiMixedTypes) {
            containsSemiMixedTypes = true;
        }

        if (containsSemiMixedTypes) {
            flags |= 0x01;
        }
        if (field.containsNonDate()) {
            flags |= 0x02;
        }
        boolean containsDate = field.containsDate();
        if (containsDate) {
            flags |= 0x04;
        }
        if (containsString) {
            flags |= 0x08;
        }
        if (containsBlank) {
            flags |= 0x10;
        }
        if (field.containsMixedTypes()) {
            flags |= 0x20;
        }
        boolean containsNumber = field.containsNumber();
        if (containsNumber) {
            flags |= 0x40;
        }
        if (field.containsInteger()) {
            flags |= 0x80;
        }
        boolean datesSet = field.isDatesSet();
        // Bit 0x100 keeps the raw isDatesSet() value; the local datesSet is cleared afterwards
        // when the field holds neither dates nor numbers, and only then does it skip the min and
        // max doubles.
        if (datesSet) {
            flags |= 0x100;
        }
        boolean hasItems = (flags & 0x200) != 0;

        if (!containsDate && !containsNumber && datesSet) {
            datesSet = false;
        }
        if (containsNumber && containsDate) {
            containsDate = false;
        }
        //items not built in native pivot caches but saved as tables have to be built for saving
        if (!field.needsOpt()) {
            countCopy = 0;
        }

        rw.beginRecord(0xBD);
        rw.writeShort(flags);
        rw.writeInt(countCopy);
        if (datesSet) {
            // Min and max come from the start and end values for date fields or numeric fields;
            // otherwise both are written as 0.0.
            double min = 0.0, max = 0.0;
            if (field.isDateField()) {
                min = field.getStartValue();
                max = field.getEndValue();
            } else if (field.containsNumber()) {
                min = field.getStartValue();
                max = field.getEndValue();
            }
            rw.writeDouble(min);
            rw.writeDouble(max);
        }
        rw.endRecord();

        if (field.needsOpt()) {
            int storage = 0;
            Value item = field.getItemAt(0);
            if (item.isNumber()) {
                storage = 0x01;
            } else if (item.isString()) {
                storage = 0x02;
            } else if (item.isBoolean()) {
                storage = 0x04;
            } else if (item.isText()) {
                storage = 0x10;
            } else if (item.isDate()) {
                storage = 0x20;
            } else {
                storage = 0x100;
            }
            for (int i = 0; i < count; i++) {
                item = field.getItemAt(i);
                item.setBook(workbook.getContext());
                writeBinarySharedItem(item, rw);
            }
        }

        rw.beginRecord(0xBE);
        rw.endRecord();
    }

    /**
     * Picks one record per item by the first matching test. Dirty items, references and
     * unrecognised kinds all get the same empty record, so an item that is dirty is never written
     * with its value.
     */
    private void writeBinarySharedItem(Value item, BiffStream w) throws IOException {
        if (item.isDirty()) {
            w.beginRecord(0x14);
            w.endRecord();
        } else if (item.isNumber()) {
            double n = item.numberValue();
            w.beginRecord(0x15);
            w.writeDouble(n);
            w.endRecord();
        } else if (item.isString()) {
            // String items are cast to StringItem to read isFormula(); a formula string gets a
            // record with flags 0x02 and a trailing zero int, and a plain string gets a record
            // with only the text.
            StringItem dataField = (StringItem) item;
            String s = item.stringValue();
            if (dataField.isFormula()) {
                int flags = 0 | 0x02;
                w.beginRecord(0x1F);
                w.writeString(s);
                w.writeShort(flags);
                w.writeInt(0);
                w.endRecord();
            } else {
                w.beginRecord(0x18);
                w.writeString(s);
                w.endRecord();
            }
        } else if (item.isDate()) {
            Calendar dt = item.dateValue();
            int year = dt.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January is written as 0; the year is written as a
            // short and the other parts as single bytes.
            int month = dt.get(Calendar.MONTH);
            byte day = (byte) dt.get(Calendar.DAY_OF_MONTH);
            byte hour = (byte) dt.get(Calendar.HOUR_OF_DAY);
            byte mins = (byte) dt.get(Calendar.MINUTE);
            byte secs = (byte) dt.get(Calendar.SECOND);
            w.beginRecord(0x19);
            w.writeShort(year);
            w.writeShort(month);
            w.writeByte(day);
            w.writeByte(hour);
            w.writeByte(mins);
            w.writeByte(secs);
            w.endRecord();
        } else if (item.isBoolean()) {
            boolean b = item.booleanValue();
            w.beginRecord(0x16);
            w.writeByte((byte) (b ? 1 : 0));
            w.endRecord();
        } else if (item.isReference()) {
            w.beginRecord(0x14);
            w.endRecord();
        } else if (item.isText()) {
            // Text items must be IntItem instances; only the low byte of the code is kept.
            int m = ((IntItem) item).getCode();
            w.beginRecord(0x17);
            w.writeByte((byte) m);
            w.endRecord();
        } else {
            w.beginRecord(0x14);
            w.endRecord();
        }
    }

    /**
     * Mirrors writeFieldGroup: next is the outer field index or -1, and base follows the same
     * rule, except that a legacy-limited text group writes 0 where the XML leaves base out.
     */
    private void writeBinaryFieldGroup(PivotField2 field, BiffStream rw) throws IOException {
        int next = field.hasOuterGroup() ? field.getOuterFieldIndex() : -1;
        int base = 0;

        if ((!field.isDateField()) && (!field.containsNumber())) {
            if (!field.isTextGroup() || !field.isLegacyLimited()) {
                base = field.getBaseFieldIndex();
            }
        } else {
            base = field.getIndex();
        }

        field.getIndex();

        rw.beginRecord(0xDB);
        rw.writeInt(next); //field group (index)
        rw.writeInt(base); //field group base
        rw.endRecord();

        // The body follows the XML rules: discrete mapping for non-legacy text groups, range
        // properties for non-text groups, and group items unless the group is a legacy-limited
        // text group.
        if (field.isTextGroup() && !field.isLegacyLimited()) {
            writeBinaryDiscrete(field, rw);
        } else if (!field.isTextGroup()) {
            writeBinaryRangePr(field, rw);
        }
        if (!field.isTextGroup() || !field.isLegacyLimited()) {
            writeBinaryGroupItems(field, rw);
        }

        rw.beginRecord(0xDC);
        rw.endRecord();
    }

    /**
     * Writes the mapping count, one record per mapped index in order, and a closing record.
     */
    private void writeBinaryDiscrete(PivotField2 field, BiffStream rw) throws IOException {
        int count = field.getMappingCount();
        rw.beginRecord(0xE1);
        rw.writeInt(count);
        rw.endRecord();
        for (int i = 0; i < count; i++) {
            int value = field.getMappedIndex(i);
            rw.beginRecord(0x1A);
            rw.writeInt(value);
            rw.endRecord();
        }
        rw.beginRecord(0xE2);
        rw.endRecord();
    }

    /**
     * The low bits of flags hold the date unit cast to a byte, even for numeric groups, with 0x10
     * and 0x20 for auto start and auto end.
     */
    private void writeBinaryRangePr(PivotField2 field, BiffStream rw) throws IOException {
        int flags = 0;
        double autoStart = 0.0;
        double autoEnd = 0.0;
        double interval = field.getGroupInterval();

        int groupBy = (byte) field.getDateUnit();
        flags |= groupBy;

        if (field.isGroupAutoStart()) {
            flags |= 0x10;
        }
        if (field.isGroupAutoEnd()) {
            flags |= 0x20;
        }
        boolean missingFull = (flags & 0x40) != 0;

        // Numeric groups write their start and end directly, while date groups convert their dates
        // to serial numbers with DateUtil.toSerial.
        if (!field.isDateGroup()) {
            autoStart = field.getGroupStart();
            autoEnd = field.getGroupEnd();
        } else {
            autoStart = com.selnotia.util.DateUtil.toSerial(field.getGroupStartDate());
            autoEnd = com.selnotia.util.DateUtil.toSerial(field.getGroupEndDate());
        }

        rw.beginRecord(0xDF);
        rw.writeShort(flags);
        rw.writeDouble(autoStart);
        rw.writeDouble(autoEnd);
        // Unlike the XML path, the interval is always written, including the value 1.
        rw.writeDouble(interval);
        rw.endRecord();

        rw.beginRecord(0xE0);
        rw.endRecord();
    }

    /**
     * Same item selection as writeGroupItems, written as binary item records between a count
     * record and a closing record; a legacy-limited text group is rejected by the AssertionError.
     */
    private void writeBinaryGroupItems(PivotField2 field, BiffStream rw) throws IOException {
        if (field.isTextGroup()) {
            if (field.isLegacyLimited()) {
                throw new AssertionError();
            }
            int count = field.getCount();
            rw.beginRecord(0xDD);
            rw.writeInt(count);
            rw.endRecord();
            for (int i = 0; i < count; i++) {
                Value item = field.getItemAt(i);
                writeBinarySharedItem(item, rw);
            }
        } else {
            int count = field.getGroupItemCount();
            rw.beginRecord(0xDD);
            rw.writeInt(count);
            rw.endRecord();
            for (int i = 0; i < count; i++) {
                Value item = field.getNumberGroupItem(i);
                writeBinarySharedItem(item, rw);
            }
        }
        rw.beginRecord(0xDE);
        rw.endRecord();
    }

    /**
     * For each calculated item: a record with -1 and the encoded chain formula, then the
     * FormulaWriter output for the item's view, then its references, then a closing record.
     * Nothing is written when calcItemCount is 0.
     */
    private void writeBinaryCalculated(SheetModel cache, BiffStream rw) throws IOException {
        if (calcItemCount > 0) {
            rw.beginRecord(0xF3);
            rw.writeInt(calcItemCount);
            rw.endRecord();
            for (int i = 0; i < calcItemCount; i++) {
                CellValue cv = getChainValue(cache, i);
                rw.beginRecord(0xF5);
                rw.writeInt(-1);
                int formulaLength = rw.encodeChunk(cv, 0, 0, 0);
                rw.writeInt(formulaLength);
                rw.finish();
                rw.endRecord();

                SheetModel.IndexedView view = cache.newView(i);
                new FormulaWriter().write(view.getIterator(), rw);

                writeBinaryRefs(getChainRefs(cache, i), rw);

                rw.beginRecord(0xF6);
                rw.endRecord();
            }
            rw.beginRecord(0xF4);
            rw.endRecord();
        }
    }

    /**
     * Writes nothing for an empty array. Otherwise each reference gets a record with a field
     * index, selection 1 and flags 0, and an item block when it carries an item value.
     */
    private void writeBinaryRefs(RangeRef.RangeRefArray refs, BiffStream rw) throws IOException {
        int count = refs.size();
        if (count > 0) {
            rw.beginRecord(0xFD);
            rw.writeInt(count);
            rw.endRecord();
            for (int i = 0; i < count; i++) {
                RangeRef ref = refs.getEntry(i);
                PivotField2 field = ref.getSheet();
                Value itemValue = ref.getColumn();
                int fieldID = -1;
                // The field index is written only for a reference with a field and no item value;
                // all other references write -1.
                if (field != null && itemValue == null) {
                    fieldID = field.getLegacyNewIndex();
                }
                int selection = 1;
                int flags = 0;
                boolean primary = (flags & 0x01) != 0;
                rw.beginRecord(0xFF);
                rw.writeInt(fieldID);
                rw.writeByte((byte) selection);
                rw.writeByte((byte) flags);
                rw.endRecord();
                // A reference with an item value gets a nested block holding a count of 1 and one
                // item record with the sheet index and the offset value.
                if (itemValue != null) {
                    rw.beginRecord(0x101);
                    rw.writeInt(1);
                    rw.endRecord();

                    int itemFlags = 0;
                    boolean first = (itemFlags & 0x01) != 0;
                    boolean name = (itemFlags & 0x02) != 0;
                    int iid = ref.getSheetIndex();
                    int item = ref.getOffsetValue();
                    rw.beginRecord(0x103);
                    rw.writeByte((byte) itemFlags);
                    rw.writeInt(iid);
                    rw.writeInt(item);
                    rw.endRecord();
                    rw.beginRecord(0x104);
                    rw.endRecord();

                    rw.beginRecord(0x102);
                    rw.endRecord();
                }
                rw.beginRecord(0x100);
                rw.endRecord();
            }
            rw.beginRecord(0xFE);
            rw.endRecord();
        }
    }
}

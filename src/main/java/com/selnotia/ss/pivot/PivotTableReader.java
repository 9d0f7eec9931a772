/*
 * Decodes a binary pivot table part into a SheetModel and registers finished models by number for
 * later lookup. readPivotTable walks the part's record stream with one shared XlsxTableReader and
 * hands nested record blocks to readFields, readFormats and readReferences. readFields in turn
 * calls readSharedItems and readFieldGroup, and readFieldGroup calls readDiscreteGroup or
 * readRangeGroup. Every helper reads from the reader's current position and stops at its block's
 * closing record, so the next caller resumes directly after that block. Once the table is decoded,
 * the linked cache part is loaded through SheetLoader and the model is recalculated.
 */
package com.selnotia.ss.pivot;

import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.ZipPackage;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.spreadsheet.WorkbookReader;
import com.selnotia.ss.NameRecord;
import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.spreadsheet.XlsxTableReader;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.RangeParser;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a pivot table part from a binary record stream into a {@link SheetModel}.
 */
public class PivotTableReader {
    private final Workbook workbook;
    private final WorkbookReader formulaContext;
	/**
	 * One reader serves every method here. Each helper advances its position, so a helper that
	 * returns early or reads too few bytes leaves the caller's next record misaligned.
	 */
	private XlsxTableReader reader;
    /**
     * Keys are the decimal string of the table number, so add, remove and get must all build the
     * key with String.valueOf.
     */
    private final Map pivotTables;
    
    /**
     * The reader is built once with the same workbook and formula context and is reused for every
     * part passed to readPivotTable.
     */
    public PivotTableReader(Workbook workbook, WorkbookReader formulaContext) {
        this.pivotTables = new HashMap();
        this.workbook = workbook;
        this.formulaContext = formulaContext;
        this.reader = new XlsxTableReader(this.workbook, formulaContext);
    }
    
    public Workbook getWorkbook() {
        return this.workbook;
    }

    /** The style sheet of the book being read, with its number formats by id. */
    public StyleReader getStyles() {
        return this.formulaContext;
    }
    
    /**
     * Registering the same number twice is treated as a broken invariant and raises an
     * AssertionError rather than replacing the earlier model.
     */
    public void addPivotTable(int n, SheetModel sheetModel) {
        if (this.pivotTables.containsKey(String.valueOf(n))) {
            throw new AssertionError();
        }
        this.pivotTables.put(String.valueOf(n), sheetModel);
    }
    
    /**
     * The number must already be registered; removing an absent one raises AssertionError.
     */
    public void removePivotTable(int n) {
        if (!this.pivotTables.containsKey(String.valueOf(n))) {
            throw new AssertionError();
        }
        this.pivotTables.remove(String.valueOf(n));
    }
    
    /**
     * Returns null for a number that was never added, because HashMap.get yields null for a
     * missing key.
     */
    public SheetModel getSheet(int n) {
        return (SheetModel)this.pivotTables.get(String.valueOf(n));
    }
    
    /**
     * Opens the named zip entry and loops until getRecordType reports -1. Each handled record
     * fills sheetModel, and every other record is skipped by type. Returns null when record 187
     * left no usable source. Otherwise it loads the cache part, if one was resolved, then
     * recalculates and returns the same sheetModel it was given.
     */
    public SheetModel readPivotTable(SheetModel sheetModel, RelationshipSet relationMap, ZipPackage streamSource, String partName) throws InvalidArgumentException, IOException {
        // Remains null unless record 179 carries a cache id; in that case no cache part is loaded
        // after the loop.
        String cachePath = null;
        // Acts as a flag. Only the failure path in record 187 sets it to 0, and records 185 and
        // 187 reset it to 1 when they set a source, so the last such record decides the outcome.
        int moduleCount = 1;
        final InputStream stream = streamSource.getEntryStream(partName);
        this.reader.open(stream);
        while (true) {
            this.reader.nextRecord();
            final int type = this.reader.getRecordType();
            if (type == -1) {
                break;
            }
            switch (type) {
                // Clears the reader's inFutureRecord state that record 35 sets.
                case 36: {
                    this.reader.inFutureRecord = false;
                    continue;
                }
                // Sets inFutureRecord and then falls through into the group below, so record 35
                // also ends with continue and reads no payload.
                case 35: {
                    this.reader.inFutureRecord = true;
                }
                case 34:
                case 180:
                case 186:
                case 188:
                case 1067: {
                    continue;
                }
                // Payload order: a flag int, an int, a double, an option byte, an int, then two
                // length-prefixed texts. Reading every field in this order keeps the stream
                // aligned even though only some of them reach sheetModel.
                case 179: {
                    final int flags = this.reader.readInt();
                    final int reserved = this.reader.readInt();
                    final double scale = this.reader.readDouble();
                    final byte options = this.reader.readByte();
                    final int revision = this.reader.readInt();
                    final int nameLength = this.reader.readInt();
                    final CharBuffer name = this.reader.readText(null, 0, nameLength);
                    final int cacheIdLength = this.reader.readInt();
                    final CharBuffer cacheId = this.reader.readText(null, 0, cacheIdLength);
                    // The low three bytes of flags are split out as versions. For flags
                    // 0x05030201: refreshedVersion 1, minRefreshableVersion 2, createdVersion 3,
                    // and the high byte 0x05 sets bits 24 and 26, so dataOnRows and
                    // preserveFormatting are both true.
                    final byte refreshedVersion = (byte)(flags & 0xFF);
                    final byte minRefreshableVersion = (byte)((flags & 0xFF00) >> 8);
                    final byte createdVersion = (byte)((flags & 0xFF0000) >> 16);
                    final boolean dataOnRows = (flags & 0x1000000) != 0x0;
                    final boolean bit25 = (flags & 0x2000000) != 0x0;
                    final boolean preserveFormatting = (flags & 0x4000000) != 0x0;
                    final boolean bit27 = (flags & 0x8000000) != 0x0;
                    final boolean bit28 = (flags & 0x10000000) != 0x0;
                    final boolean bit29 = (flags & 0x20000000) != 0x0;
                    final boolean bit30 = (flags & 0x40000000) != 0x0;
                    final boolean bit31 = (flags & 0x80000000) != 0x0;
                    final boolean option0 = (options & 0x1) != 0x0;
                    final boolean option1 = (options & 0x2) != 0x0;
                    final boolean option2 = (options & 0x4) != 0x0;
                    final boolean option3 = (options & 0x8) != 0x0;
                    // Bit 24 is passed to setAutoCalc and bit 26 to onSave. The double goes to
                    // setRefreshedDate and the fifth int goes to setRecordCount.
                    sheetModel.setAutoCalc(dataOnRows);
                    sheetModel.onSave(preserveFormatting);
                    String string = null;
                    if (name != null) {
                        string = name.toString();
                    }
                    // An absent name is passed on as null rather than as an empty string.
                    sheetModel.setUserName(string);
                    sheetModel.setRefreshedDate(scale);
                    sheetModel.setCreatedVersion(createdVersion);
                    sheetModel.setRefreshedVersion(refreshedVersion);
                    sheetModel.setMinRefreshableVersion(minRefreshableVersion);
                    sheetModel.setRecordCount(revision);
                    if (cacheId != null) {
                        // The cache id is looked up as a relationship id, and its target is
                        // resolved against xl/pivotCache/. The result is prefixed with "/" when
                        // the cache is loaded after the loop.
                        cachePath = StyleReader.resolveRelativePath("xl/pivotCache/", relationMap.getTarget(cacheId.toString()));
                    }
                    continue;
                }
                case 181: {
                    // Reads the field definitions up to their closing record; see readFields.
                    this.readFields(sheetModel);
                    continue;
                }
                case 243: {
                    // Reads the format block up to its closing record; see readFormats.
                    this.readFormats(sheetModel);
                    continue;
                }
                // Both ints are always consumed. Only when the first equals 1 does the model take
                // the second as its sheetName and point its source at the first sheet of its book.
                case 185: {
                    final int scale = this.reader.readInt();
                    final int revisionValue = this.reader.readInt();
                    if (scale == 1) {
                        sheetModel.sheetName = String.valueOf(revisionValue);
                        sheetModel.setFormulaFromText(sheetModel.getBook().getSheet(0).getName(), new CellRange(0, 1, 0, 1));
                        moduleCount = 1;
                        continue;
                    }
                    continue;
                }
                case 1066: {
                    this.reader.skipCurrent();
                    final byte settingFlags = this.reader.readByte();
                    final boolean setting0 = (settingFlags & 0x1) != 0x0;
                    final boolean setting1 = (settingFlags & 0x2) != 0x0;
                    final boolean setting2 = (settingFlags & 0x4) != 0x0;
                    final boolean setting3 = (settingFlags & 0x8) != 0x0;
                    final int viewMode = this.reader.readInt();
                    continue;
                }
                // Payload order: a byte whose bit 0 selects a named source, a kind byte, a flag
                // byte, then an optional sheet text, an optional alias text, and either four ints
                // or a name text.
                case 187: {
                    final boolean isNamed = (this.reader.readByte() & 0x1) != 0x0;
                    final byte sourceKind = this.reader.readByte();
                    final byte sourceFlags = this.reader.readByte();
                    final boolean hasAlias = (sourceFlags & 0x1) != 0x0;
                    final boolean hasSheet = (sourceFlags & 0x2) != 0x0;
                    CellRange range = null;
                    String sourceSheet = null;
                    // The sheet text must be read before the alias text because that is their
                    // order in the stream; the alias is read only to move past it.
                    if (hasSheet) {
                        final int prefixCount = this.reader.readInt();
                        sourceSheet = this.reader.readText(null, 0, prefixCount).toString();
                    }
                    if (hasAlias) {
                        final int aliasLength = this.reader.readInt();
                        this.reader.readText(null, 0, aliasLength);
                    }
                    // For an unnamed source the four ints are read in stream order and passed to
                    // CellRange as (first, third, second, fourth).
                    if (!isNamed) {
                        final int firstCol = this.reader.readInt();
                        final int col = this.reader.readInt();
                        final int row = this.reader.readInt();
                        final int last = this.reader.readInt();
                        range = new CellRange(firstCol, row, col, last);
                    }
                    if (isNamed) {
                        final int sup = this.reader.readInt();
                        final CharBuffer refName = this.reader.readText(null, 0, sup);
                        final NameRecord nameRecord = this.workbook.findNameByRef(refName.toString());
                        // A name the workbook does not know still yields a source: the given
                        // sheet, or the first sheet when none was given, with a fixed range. The
                        // name is kept as the tag, and visibleFlag is true only when the kind byte
                        // is 1.
                        if (nameRecord == null) {
                            if (sourceSheet == null) {
                                sourceSheet = this.workbook.getSheet(0).getName();
                            }
                            sheetModel.setFormulaFromText(sourceSheet, new CellRange(0, 0, 1, 1));
                            sheetModel.setTag(refName.toString());
                            sheetModel.visibleFlag = (sourceKind == 1);
                            moduleCount = 1;
                            continue;
                        }
                        // The name is rendered as formula text. A plain reference such as
                        // "Data!A1:C10" is split at the first "!" into sheet "Data" and area
                        // "A1:C10" and parsed. Text with a "(", for example OFFSET(Data!A1,0,0),
                        // skips that step, and only setFormulaFromRef is applied.
                        final String formulaText = nameRecord.format(this.workbook, 0, 0, this.workbook.getContext().getOptions(0x20000000));
                        if (formulaText != null) {
                            final int index = formulaText.indexOf("!");
                            final int index2 = formulaText.indexOf("(");
                            if (index != -1 && index2 == -1) {
                                final String refSheet = formulaText.substring(0, index);
                                final String refArea = formulaText.substring(index + 1);
                                sheetModel.setFormulaFromText(refSheet, new RangeParser().parseRange(refArea));
                            }
                            sheetModel.setFormulaFromRef(nameRecord);
                            continue;
                        }
                    }
                    // This is reached for an unnamed source, or for a named one whose formula text
                    // was null (its range is then null). Without both a range and a sheet, the
                    // whole call returns null after the loop.
                    if (range == null || sourceSheet == null) {
                        moduleCount = 0;
                        continue;
                    }
                    try {
                        // A failure to set the source is rethrown as a plain InvalidFile error,
                        // and the original exception is not attached.
                        sheetModel.setFormulaFromText(sourceSheet, range);
                    }
                    catch (InvalidArgumentException ex) {
                        throw new InvalidArgumentException("InvalidFile");
                    }
                    continue;
                }
                default: {
                    // Records this loop does not handle are consumed by type, so the next
                    // nextRecord starts at a record boundary.
                    this.reader.skipRecord(type);
                    continue;
                }
            }
        }
        if (moduleCount == 0) {
            return null;
        }
        if (cachePath != null) {
            // The cache part is loaded only after every table record has been read, so SheetLoader
            // sees the fields and formats already in sheetModel.
            new SheetLoader(this, this.formulaContext).loadSheet(sheetModel, streamSource, "/" + cachePath);
        }
        // Runs last, after both the table and its cache have been applied.
        sheetModel.recalcAll();
        return sheetModel;
    }
    
    /**
     * Reads a block of format entries. Record 245 starts a new FormulaHolder, record 247 sets up
     * that holder's area, record 251 adds a level to the area, and record 382 adds an item to the
     * latest level. Each step relies on the one before it having run, because holder and items are
     * only assigned there.
     */
    private void readFormats(final SheetModel sheetModel) throws IOException, InvalidArgumentException {
        // The leading int of the block is consumed and discarded.
        this.reader.readInt();
        // This list is shared between record 253, which fills it through readReferences, and
        // record 246, which hands it to addParsed together with the latest formula.
        final ArrayList list = new ArrayList();
        SheetModel.FormulaHolder formulaHolder = null;
        PivotCacheDefinition holder = null;
        PivotCacheItems items = null;
        CellValue cellValue = null;
        while (true) {
            this.reader.nextRecord();
            final int type = this.reader.getRecordType();
            if (type == -1) {
                return;
            }
            switch (type) {
                // The closing record leaves the switch, and the return after it ends the block.
                case 244: {
                    break;
                }
                case 245: {
                    // An int precedes the formula and is skipped. A zero formula length gives a
                    // null cellValue, so a later record 246 adds nothing.
                    this.reader.readInt();
                    cellValue = this.readFormula(0, 0);
                    formulaHolder = sheetModel.newFormulaHolder();
                    continue;
                }
                case 246: {
                    // Adds only when the latest record 245 produced a formula.
                    if (cellValue != null) {
                        formulaHolder.addParsed(cellValue, list);
                        continue;
                    }
                    continue;
                }
                case 248:
                case 250:
                case 252:
                case 383: {
                    continue;
                }
                case 247: {
                    // position packs the axis into its low 4 bits and the depth into bits 4 to 11.
                    // For position 0x0123, axis is 3 and depth is 0x12, that is 18. Of the flag
                    // bits, 0 to 5 are passed to the holder.
                    final int fieldIndex = this.reader.readInt();
                    final byte areaType = this.reader.readByte();
                    final byte areaFlags = this.reader.readByte();
                    final short position = this.reader.readShort();
                    final boolean dataOnly = (areaFlags & 0x1) != 0x0;
                    final boolean labelOnly = (areaFlags & 0x2) != 0x0;
                    final boolean grandRow = (areaFlags & 0x4) != 0x0;
                    final boolean grandCol = (areaFlags & 0x8) != 0x0;
                    final boolean cacheIndex = (areaFlags & 0x10) != 0x0;
                    final boolean outline = (areaFlags & 0x20) != 0x0;
                    final boolean bit6 = (areaFlags & 0x40) != 0x0;
                    final boolean bit7 = (areaFlags & 0x80) != 0x0;
                    final int axis = position & 0xF;
                    final int fieldPosition = (position & 0xFF0) >> 4;
                    // formulaHolder must already exist, so a record 245 has to come before this
                    // record.
                    holder = formulaHolder.getHolder();
                    // Field index 0 and negative values are never added as fields, but the other
                    // settings are still applied.
                    if (fieldIndex > 0) {
                        holder.addField(fieldIndex);
                    }
                    holder.setType(areaType);
                    holder.setDataOnly(dataOnly);
                    holder.setLabelOnly(labelOnly);
                    holder.setGrandRow(grandRow);
                    holder.setGrandCol(grandCol);
                    holder.setCacheIndex(cacheIndex);
                    holder.setOutline(outline);
                    holder.setDepth(fieldPosition);
                    holder.setAxis(axis);
                    continue;
                }
                case 251: {
                    final int field = this.reader.readInt();
                    final int count = this.reader.readInt();
                    final short refFlags = this.reader.readShort();
                    final byte refOptions = this.reader.readByte();
                    final boolean bit0 = (refFlags & 0x1) != 0x0;
                    final boolean bit1 = (refFlags & 0x2) != 0x0;
                    final boolean bit2 = (refFlags & 0x4) != 0x0;
                    final boolean bit3 = (refFlags & 0x8) != 0x0;
                    final boolean bit4 = (refFlags & 0x10) != 0x0;
                    final boolean bit5 = (refFlags & 0x20) != 0x0;
                    final boolean bit6 = (refFlags & 0x40) != 0x0;
                    final boolean bit7 = (refFlags & 0x80) != 0x0;
                    final boolean bit8 = (refFlags & 0x100) != 0x0;
                    final boolean bit9 = (refFlags & 0x200) != 0x0;
                    final boolean bit10 = (refFlags & 0x400) != 0x0;
                    final boolean bit11 = (refFlags & 0x800) != 0x0;
                    final boolean selected = (refOptions & 0x1) != 0x0;
                    final boolean option1 = (refOptions & 0x2) != 0x0;
                    final boolean option2 = (refOptions & 0x4) != 0x0;
                    // The new level becomes the target of later record 382 items. Bit 0 of the
                    // option byte is the only option passed on.
                    items = holder.addLevel(field, selected);
                    items.setCount(count);
                    continue;
                }
                case 253: {
                    // Refills the shared list and checks its size against the declared count.
                    this.readReferences(sheetModel, list);
                    continue;
                }
                case 382: {
                    final int item = this.reader.readInt();
                    // Relies on a preceding record 251 to have set items.
                    items.addValueAt(item);
                    continue;
                }
                default: {
                    this.reader.skipRecord(type);
                    continue;
                }
                case 249: {
                    final int ignored = this.reader.readInt();
                    continue;
                }
            }
            return;
        }
    }
    
    /**
     * Returns null when the declared length is 0 and reads nothing more. Otherwise it parses
     * tokens straight from the reader's buffer against the first sheet at the given row and
     * column. It then moves the reader to where parsing ended, so the next read starts right after
     * the formula bytes.
     */
    private CellValue readFormula(final int row, final int col) throws InvalidArgumentException, IOException {
        final WorksheetImpl sheetImpl = this.workbook.getSheetAt(0);
        final int length = this.reader.readInt();
        if (length == 0) {
            return null;
        }
        final CellValue formula = this.formulaContext.getFormulaParser().parseTokens(this.reader.buffer, this.reader.position, length, this.reader.remaining(), sheetImpl, row, col, 0);
        this.reader.position = this.formulaContext.getFormulaParser().getParsedEnd();
        return formula;
    }
    
    /**
     * Reads a declared count and then child records until 254 or the end of the stream, collecting
     * one RangeRef per entry into the caller's list.
     */
    private void readReferences(final SheetModel sheetModel, final ArrayList list) throws InvalidArgumentException, IOException {
        final int count = this.reader.readInt();
        // The list is cleared first because callers reuse one list across blocks, and the count
        // check below measures only this block.
        list.clear();
        while (true) {
            this.reader.nextRecord();
            final int type = this.reader.getRecordType();
            if (type == -1) {
                break;
            }
            switch (type) {
                case 255: {
                    // A field of -1 is read in full but adds no entry, and it still counts against
                    // the declared total.
                    final int field = this.reader.readInt();
                    this.reader.readByte();
                    final boolean selected = (this.reader.readByte() & 0x1) != 0x0;
                    if (field != -1) {
                        final RangeRef ref = new RangeRef();
                        ref.setSheetIndex(field);
                        list.add(ref);
                        continue;
                    }
                    continue;
                }
                case 259: {
                    final byte itemFlags = this.reader.readByte();
                    final boolean flag0 = (itemFlags & 0x1) != 0x0;
                    final boolean flag1 = (itemFlags & 0x2) != 0x0;
                    final int field = this.reader.readInt();
                    final int item = this.reader.readInt();
                    // Every such record adds a row-relative RangeRef that carries the field as its
                    // sheet index and the item as its offset.
                    final RangeRef ref = new RangeRef();
                    ref.setSheetIndex(field);
                    ref.setOffsetValue(item);
                    ref.setRowRelative(true);
                    list.add(ref);
                    continue;
                }
                case 257: {
                    final int ignored = this.reader.readInt();
                    continue;
                }
                case 254: {
                    // The closing record leaves the switch, and the break after the switch ends
                    // the loop.
                    break;
                }
                case 256:
                case 258:
                case 260: {
                    continue;
                }
                default: {
                    this.reader.skipRecord(type);
                    continue;
                }
            }
            break;
        }
        // For example, count 2 with one record 255 whose field is -1 and one record 259 leaves one
        // entry, which raises AssertionError.
        if (list.size() != count) {
            throw new AssertionError();
        }
    }
    
    /**
     * Reads field definitions until record 182. Each record 183 creates or finds the current
     * field. The records after it (189 shared items, 219 groups, 184 source update) act on that
     * field, so they must follow a record 183.
     */
    private void readFields(final SheetModel sheetModel) throws InvalidArgumentException, IOException {
        // The block's leading int is consumed and discarded.
        this.reader.readInt();
        Object pending = null;
        int firstIndex = -1;
        int limit = -1;
        // n counts fields while every field so far is in the source. limit freezes that count at
        // the first field that is not. standalone stays true until such a field is seen.
        int n = 0;
        boolean standalone = true;
        // Holds the last formula read in this block. It is not cleared between records 183, so a
        // field without its own formula inherits the previous one here and in getOrCreateCell.
        CellValue cellValue = null;
        final ArrayList list = new ArrayList();
        PivotField2 pivotField2 = null;
        while (true) {
            this.reader.nextRecord();
            final int type = this.reader.getRecordType();
            if (type == -1) {
                break;
            }
            switch (type) {
                case 253: {
                    this.readReferences(sheetModel, list);
                    continue;
                }
                case 189: {
                    // Fills the current field's item list; see readSharedItems.
                    this.readSharedItems(pivotField2);
                    continue;
                }
                case 182: {
                    return;
                }
                case 219: {
                    // Passes the current standalone state, which readFieldGroup checks against
                    // whether the group is based on this field.
                    this.readFieldGroup(sheetModel, pivotField2, standalone);
                    continue;
                }
                case 184: {
                    // The source is updated only for a field reporting isBlank, using the latest
                    // formula and the references read by the latest record 253.
                    if (pivotField2.isBlank()) {
                        try {
                            pivotField2.updateSource(cellValue, list);
                        }
                        catch (InvalidArgumentException ex) {
                            throw new InvalidArgumentException(ex);
                        }
                        continue;
                    }
                    continue;
                }
                default: {
                    this.reader.skipRecord(type);
                    continue;
                }
                case 183: {
                    // Payload order: two flag bytes, a format index, a short, three ints, the
                    // caption, then optional group text, formula, the third int's count of extra
                    // ints, and optional extra text. All are read in this order to stay aligned.
                    final byte fieldFlags = this.reader.readByte();
                    final boolean flag0 = (fieldFlags & 0x1) != 0x0;
                    final boolean flag1 = (fieldFlags & 0x2) != 0x0;
                    final boolean inSource = (fieldFlags & 0x4) != 0x0;
                    final boolean hasGroupName = (fieldFlags & 0x8) != 0x0;
                    final boolean flag4 = (fieldFlags & 0x10) != 0x0;
                    final byte extraFlags = this.reader.readByte();
                    final boolean hasFormula = (extraFlags & 0x1) != 0x0;
                    final boolean hasExtraText = (extraFlags & 0x2) != 0x0;
                    final int formatIndex = this.reader.readInt();
                    final short sqlType = this.reader.readShort();
                    final int rowOrColumnNum = this.reader.readInt();
                    final int try1 = this.reader.readInt();
                    final int orGetAttrCount = this.reader.readInt();
                    final int nameLength = this.reader.readInt();
                    final CharBuffer caption = this.reader.readText(null, 0, nameLength);
                    if (hasGroupName) {
                        final int grpCount = this.reader.readInt();
                        this.reader.readText(null, 0, grpCount);
                    }
                    if (hasFormula) {
                        cellValue = this.readFormula(0, 0);
                    }
                    if (orGetAttrCount > 0) {
                        for (int i = 0; i < orGetAttrCount; ++i) {
                            final int ignored = this.reader.readInt();
                        }
                    }
                    if (hasExtraText) {
                        final int moperand = this.reader.readInt();
                        final CharBuffer extra = this.reader.readText(null, 0, moperand);
                    }
                    final String string = caption.toString();
                    // At the first field with bit 2 clear, standalone becomes false and limit is
                    // fixed at the number of fields counted before it.
                    if (!inSource) {
                        standalone = inSource;
                        if (limit < 0) {
                            limit = n;
                            sheetModel.setLimit(limit);
                        }
                    }
                    // A negative format index is rejected as an invalid file before any field is
                    // created.
                    if (string == null || formatIndex < 0) {
                        throw new InvalidArgumentException("InvalidFile");
                    }
                    // With three in-source fields followed by one that is not, setLimit receives
                    // 1, 2, 3 from this branch, then 3 again from the branch above. Later fields
                    // change neither value.
                    if (limit < 0) {
                        ++n;
                        sheetModel.setLimit(n);
                    }
                    // The second argument is true whenever any formula has been read so far in
                    // this block.
                    pivotField2 = sheetModel.getOrCreateCell(string, cellValue != null);
                    pivotField2.setFormat(this.workbook.getFormatAt(formatIndex));
                    continue;
                }
            }
        }
    }
    
    /**
     * Reads a field's shared item list. The header gives type flags and a declared count, and the
     * loop adds each item record until record 190, which finalizes the list. At the end the field
     * must hold exactly the declared number of items.
     */
    private void readSharedItems(final PivotField2 pivotField2) throws InvalidArgumentException, IOException {
        // Defaults are written before the header is read. The flags applied further down overwrite
        // every one of them.
        pivotField2.setContainsMixedTypes(true);
        pivotField2.setContainsNonDate(true);
        pivotField2.setContainsDate(false);
        pivotField2.setContainsString(true);
        pivotField2.setContainsBlank(false);
        pivotField2.setContainsMixedTypes(false);
        pivotField2.setContainsNumber(false);
        pivotField2.setContainsInteger(false);
        final short flags = this.reader.readShort();
        final int count = this.reader.readInt();
        final boolean semiMixed = (flags & 0x1) != 0x0;
        final boolean nonDate = (flags & 0x2) != 0x0;
        final boolean date = (flags & 0x4) != 0x0;
        final boolean text = (flags & 0x8) != 0x0;
        final boolean blank = (flags & 0x10) != 0x0;
        final boolean mixed = (flags & 0x20) != 0x0;
        final boolean number = (flags & 0x40) != 0x0;
        final boolean integer = (flags & 0x80) != 0x0;
        final boolean hasRange = (flags & 0x100) != 0x0;
        final boolean bit9 = (flags & 0x200) != 0x0;
        // The check on containsNumber still sees the false default set above, since the header
        // flags are applied only after this block. The pair goes to start and end only when
        // isDateField holds; otherwise the two doubles are read and dropped.
        if (hasRange) {
            final double min = this.reader.readDouble();
            final double max = this.reader.readDouble();
            if (pivotField2.containsNumber()) {
                pivotField2.setMinValue(min);
                pivotField2.setMaxValue(max);
            }
            else if (pivotField2.isDateField()) {
                pivotField2.setStartValue(min);
                pivotField2.setEndValue(max);
            }
        }
        Short value = Short.valueOf((short)0);
        int i = 0;
        int n = 0;
        pivotField2.setPendingCountValue(count);
        pivotField2.setContainsSemiMixedTypes(semiMixed);
        pivotField2.setContainsNonDate(nonDate);
        pivotField2.setContainsNumber(number);
        pivotField2.setContainsInteger(integer);
        pivotField2.setContainsBlank(blank);
        pivotField2.setContainsString(text);
        pivotField2.setContainsDate(date);
        pivotField2.setContainsMixedTypes(mixed);
        while (true) {
            this.reader.nextRecord();
            final int type = this.reader.getRecordType();
            if (type == -1) {
                break;
            }
            switch (type) {
                // Records 20 to 25 each add one item: blank, number, boolean, a byte passed to
                // addInt, length-prefixed text, and a date made of two shorts and four bytes.
                case 20: {
                    pivotField2.addBlank();
                    continue;
                }
                case 21: {
                    final double numberValue = this.reader.readDouble();
                    pivotField2.addNumber(numberValue);
                    continue;
                }
                case 22: {
                    final byte boolByte = this.reader.readByte();
                    // Only a byte equal to 1 is true, so 0 and 2 both give false.
                    final boolean boolValue = boolByte == 1;
                    pivotField2.addBoolean(boolValue);
                    continue;
                }
                case 23: {
                    final byte value2 = this.reader.readByte();
                    pivotField2.addInt(value2);
                    continue;
                }
                case 24: {
                    i = this.reader.readInt();
                    final CharBuffer label = this.reader.readText(null, 0, i);
                    pivotField2.addLabel(label.toString());
                    continue;
                }
                case 25: {
                    final short year = this.reader.readShort();
                    final short month = this.reader.readShort();
                    final byte day = this.reader.readByte();
                    final byte hour = this.reader.readByte();
                    final byte minute = this.reader.readByte();
                    final byte second = this.reader.readByte();
                    final Calendar instance = Calendar.getInstance();
                    instance.set(year, month, day, hour, minute, second);
                    pivotField2.addDate(instance);
                    continue;
                }
                case 27: {
                    // Bit 0x4 of the short decides the item kind: set gives a label read from the
                    // following text, clear gives a blank. Either item is marked dirty.
                    n = (Short.valueOf(this.reader.readShort()) & 0x4);
                    if (n != 0) {
                        i = this.reader.readInt();
                        pivotField2.addLabel(this.reader.readText(null, 0, i).toString()).setDirty(true);
                        continue;
                    }
                    pivotField2.addBlank().setDirty(true);
                    continue;
                }
                case 28: {
                    // A number is added, and the short that follows is read to keep the stream
                    // aligned.
                    final double numberValue = this.reader.readDouble();
                    pivotField2.addNumber(numberValue);
                    n = (Short.valueOf(this.reader.readShort()) & 0x2);
                    continue;
                }
                case 31: {
                    i = this.reader.readInt();
                    // The label comes before its flag short. Bit 0x2 hides the item, and bit 0x4
                    // means an extra text follows, which is read and dropped.
                    final Value labelItem = pivotField2.addLabel(this.reader.readText(null, 0, i).toString());
                    value = Short.valueOf(this.reader.readShort());
                    n = (value & 0x2);
                    if (n != 0) {
                        labelItem.setHidden(true);
                    }
                    if ((value & 0x4) != 0x0) {
                        final int textLength = this.reader.readInt();
                        this.reader.readText(null, 0, textLength);
                        continue;
                    }
                    continue;
                }
                case 32: {
                    // The flag short comes after the six date parts. Bit 0x4 announces an extra
                    // text that must be read and dropped before the next record.
                    final short year = this.reader.readShort();
                    final short month = this.reader.readShort();
                    final byte day = this.reader.readByte();
                    final byte hour = this.reader.readByte();
                    final byte minute = this.reader.readByte();
                    final byte second = this.reader.readByte();
                    value = Short.valueOf((short)this.reader.readShort());
                    if ((value & 0x4) != 0x0) {
                        final int textLength = this.reader.readInt();
                        this.reader.readText(null, 0, textLength);
                    }
                    final Calendar instance2 = Calendar.getInstance();
                    instance2.set(year, month, day, hour, minute, second);
                    pivotField2.addDate(instance2);
                    continue;
                }
                case 190: {
                    // The closing record compacts and refreshes the list, sets its order from the
                    // declared count, and ends the loop.
                    pivotField2.compactItems();
                    pivotField2.refresh();
                    pivotField2.setOrder(count);
                    break;
                }
                case 192: {
                    continue;
                }
                case 191: {
                    // A batch record holds itemCount values of one kind, chosen by the first set
                    // bit in the order 0x1 numbers, 0x2 texts, 0x4 booleans, 0x10 bytes, 0x20
                    // dates, 0x100 blanks. A header with none of these bits adds nothing.
                    final short itemType = this.reader.readShort();
                    final int itemCount = this.reader.readInt();
                    if ((itemType & 0x1) != 0x0) {
                        for (int j7 = 0; j7 < itemCount; ++j7) {
                            final double numberValue = this.reader.readDouble();
                            pivotField2.addNumber(numberValue);
                        }
                        continue;
                    }
                    if ((itemType & 0x2) != 0x0) {
                        for (int k = 0; k < itemCount; ++k) {
                            i = this.reader.readInt();
                            final CharBuffer label = this.reader.readText(null, 0, i);
                            pivotField2.addLabel(label.toString());
                        }
                        continue;
                    }
                    if ((itemType & 0x4) != 0x0) {
                        for (int l = 0; l < itemCount; ++l) {
                            final byte boolByte = this.reader.readByte();
                            final boolean boolValue2 = boolByte == 1;
                            pivotField2.addBoolean(boolValue2);
                        }
                        continue;
                    }
                    if ((itemType & 0x10) != 0x0) {
                        for (int n2 = 0; n2 < itemCount; ++n2) {
                            final byte value3 = this.reader.readByte();
                            pivotField2.addInt(value3);
                        }
                        continue;
                    }
                    if ((itemType & 0x20) != 0x0) {
                        for (int n3 = 0; n3 < itemCount; ++n3) {
                            final short year = this.reader.readShort();
                            final short month = this.reader.readShort();
                            final byte day = this.reader.readByte();
                            final byte hour = this.reader.readByte();
                            final byte minute = this.reader.readByte();
                            final byte second = this.reader.readByte();
                            final Calendar instance3 = Calendar.getInstance();
                            instance3.set(year, month, day, hour, minute, second);
                            pivotField2.addDate(instance3);
                        }
                        continue;
                    }
                    if ((itemType & 0x100) != 0x0) {
                        for (int n4 = 0; n4 < itemCount; ++n4) {
                            pivotField2.addBlank();
                        }
                        continue;
                    }
                    continue;
                }
                default: {
                    this.reader.skipRecord(type);
                    continue;
                }
            }
            break;
        }
        // For example, a declared count of 3 followed by one batch of three numbers passes. One
        // missing or extra item raises AssertionError.
        if (pivotField2.getItemCount() != count) {
            throw new AssertionError();
        }
    }
    
    /**
     * Reads a group definition for the current field. Item records use the same layouts as in
     * readSharedItems. The block ends at record 220, and record 223 or 225 supplies the grouping
     * itself.
     */
    private void readFieldGroup(final SheetModel sheetModel, final PivotField2 pivotField2, final boolean standalone) throws InvalidArgumentException, IOException {
        if (pivotField2 == null) {
            throw new AssertionError();
        }
        final int parentIndex = this.reader.readInt();
        final int baseIndex = this.reader.readInt();
        // A negative base index, or one equal to this field's own index, marks the field as its
        // own base. This must agree with standalone from readFields, which is true only before the
        // first out-of-source field.
        final boolean isBase = baseIndex < 0 || baseIndex == pivotField2.getIndex();
        if (isBase != standalone) {
            throw new AssertionError();
        }
        final PivotField2 baseField = isBase ? pivotField2 : sheetModel.getCell(baseIndex);
        // Grouping is manual only when the base field holds neither numbers nor dates.
        pivotField2.setManual(!baseField.containsNumber() && !baseField.isDateField());
        // Any non-negative parent index turns the default flag on.
        pivotField2.setDefault(parentIndex >= 0);
        pivotField2.createGroup(parentIndex, baseIndex);
        int n2 = 0;
        while (true) {
            this.reader.nextRecord();
            final int type = this.reader.getRecordType();
            if (type == -1) {
                break;
            }
            switch (type) {
                case 20: {
                    pivotField2.addBlank();
                    continue;
                }
                case 21: {
                    final double numberValue = this.reader.readDouble();
                    pivotField2.addNumber(numberValue);
                    continue;
                }
                case 22: {
                    final byte boolByte = this.reader.readByte();
                    final boolean boolValue = boolByte == 1;
                    pivotField2.addBoolean(boolValue);
                    continue;
                }
                case 23: {
                    final byte value = this.reader.readByte();
                    pivotField2.addInt(value);
                    continue;
                }
                case 24: {
                    final int labelLength = this.reader.readInt();
                    final CharBuffer label = this.reader.readText(null, 0, labelLength);
                    pivotField2.addLabel(label.toString());
                    continue;
                }
                case 25: {
                    final short year = this.reader.readShort();
                    final short month = this.reader.readShort();
                    final byte day = this.reader.readByte();
                    final byte hour = this.reader.readByte();
                    final byte minute = this.reader.readByte();
                    final byte second = this.reader.readByte();
                    final Calendar instance = Calendar.getInstance();
                    instance.set(year, month, day, hour, minute, second);
                    pivotField2.addDate(instance);
                    continue;
                }
                case 220: {
                    return;
                }
                case 191: {
                    final short itemType = this.reader.readShort();
                    final int itemCount = this.reader.readInt();
                    if ((itemType & 0x1) != 0x0) {
                        for (int i = 0; i < itemCount; ++i) {
                            final double numberValue = this.reader.readDouble();
                            pivotField2.addNumber(numberValue);
                        }
                        continue;
                    }
                    if ((itemType & 0x2) != 0x0) {
                        for (int j4 = 0; j4 < itemCount; ++j4) {
                            final int labelLength = this.reader.readInt();
                            final CharBuffer label = this.reader.readText(null, 0, labelLength);
                            pivotField2.addLabel(label.toString());
                        }
                        continue;
                    }
                    if ((itemType & 0x4) != 0x0) {
                        for (int k = 0; k < itemCount; ++k) {
                            final byte boolByte = this.reader.readByte();
                            final boolean boolValue2 = boolByte == 1;
                            pivotField2.addBoolean(boolValue2);
                        }
                        continue;
                    }
                    if ((itemType & 0x10) != 0x0) {
                        for (int l = 0; l < itemCount; ++l) {
                            final byte value2 = this.reader.readByte();
                            pivotField2.addInt(value2);
                        }
                        continue;
                    }
                    if ((itemType & 0x20) != 0x0) {
                        for (int n3 = 0; n3 < itemCount; ++n3) {
                            final short year = this.reader.readShort();
                            final short month = this.reader.readShort();
                            final byte day = this.reader.readByte();
                            final byte hour = this.reader.readByte();
                            final byte minute = this.reader.readByte();
                            final byte second = this.reader.readByte();
                            final Calendar instance2 = Calendar.getInstance();
                            instance2.set(year, month, day, hour, minute, second);
                            pivotField2.addDate(instance2);
                        }
                        continue;
                    }
                    if ((itemType & 0x100) != 0x0) {
                        for (int n4 = 0; n4 < itemCount; ++n4) {
                            pivotField2.addBlank();
                        }
                        continue;
                    }
                    continue;
                }
                case 192: {
                    continue;
                }
                case 221: {
                    // Stores the expected item count that record 222 checks.
                    n2 = this.reader.readInt();
                    continue;
                }
                case 222: {
                    // Text groups are checked against getItemCount and other groups against
                    // getGroupItemCount. Either mismatch with the count from record 221 raises
                    // AssertionError.
                    if (!pivotField2.isTextGroup() && pivotField2.getGroupItemCount() != n2) {
                        throw new AssertionError();
                    }
                    if (pivotField2.isTextGroup() && pivotField2.getItemCount() != n2) {
                        throw new AssertionError();
                    }
                    continue;
                }
                case 225: {
                    // Discrete mappings are accepted only for text groups, and range settings
                    // (record 223 below) only for non-text groups.
                    if (!pivotField2.isTextGroup()) {
                        throw new AssertionError();
                    }
                    this.readDiscreteGroup(pivotField2);
                    continue;
                }
                default: {
                    this.reader.skipRecord(type);
                    continue;
                }
                case 224: {
                    continue;
                }
                case 223: {
                    if (pivotField2.isTextGroup()) {
                        throw new AssertionError();
                    }
                    this.readRangeGroup(pivotField2);
                    continue;
                }
            }
        }
    }
    
    /**
     * Reads the declared count of mapping entries from records 26 up to record 226 and stores them
     * as the field's text group mapping, always as an array of exactly count entries.
     */
    private void readDiscreteGroup(final PivotField2 pivotField2) throws InvalidArgumentException, IOException {
        final int count = this.reader.readInt();
        if (count < 0) {
            throw new InvalidArgumentException("InvalidFile");
        }
        // Capacity starts at the declared count, capped at 16, so a large declared count does not
        // allocate its full size before any entry arrives.
        int[] array = new int[Math.min(count, 16)];
        int n = 0;
        int item = 0;
        while (true) {
            this.reader.nextRecord();
            final int type = this.reader.getRecordType();
            if (type == -1) {
                break;
            }
            switch (type) {
                case 26: {
                    item = this.reader.readInt();
                    // An entry beyond the declared count is rejected before it is stored.
                    if (n >= count) {
                        throw new InvalidArgumentException("InvalidFile");
                    }
                    if (n >= array.length) {
                        // Capacity doubles but never passes count. For count 40 it goes 16, 32,
                        // 40. The long arithmetic keeps the doubling from overflowing int.
                        array = Arrays.copyOf(array, (int)Math.min((long)count, Math.max(16L, (long)array.length * 2L)));
                    }
                    array[n++] = item;
                    continue;
                }
                default: {
                    this.reader.skipRecord(type);
                    continue;
                }
                case 226: {
                    break;
                }
            }
            break;
        }
        if (array.length != count) {
            // The array is trimmed or padded to count. Padding fills with zeros, so if only 20 of
            // 40 entries arrive, the last 20 mappings are 0.
            array = Arrays.copyOf(array, count);
        }
        pivotField2.setTextGroupMapping(array);
    }
    
    /**
     * Reads grouping settings: a flag short, then start, end and interval as doubles. The low 4
     * bits pick the unit; 0 means a numeric group and any other value a date group whose bounds
     * are converted through calendar.
     */
    private void readRangeGroup(final PivotField2 pivotField2) throws InvalidArgumentException, IOException {
        final short flags = this.reader.readShort();
        final double start = this.reader.readDouble();
        final double end = this.reader.readDouble();
        final double interval = this.reader.readDouble();
        // For flags 0x0025 the unit is 5, autoStart is false and autoEnd is true, so only a start
        // date is set. For flags 0x0010 the unit is 0, autoStart is true and autoEnd is false, so
        // only a numeric end is set.
        final byte groupBy = (byte)(flags & 0x0F);
        final boolean autoStart = (flags & 0x10) != 0x0;
        final boolean autoEnd = (flags & 0x20) != 0x0;
        final boolean bit6 = (flags & 0x40) != 0x0;
        // Defaults are written first and then replaced by the decoded values, including the
        // interval at the end.
        pivotField2.setGroupAutoStart(true);
        pivotField2.setGroupAutoEnd(true);
        pivotField2.setGroupInterval(1.0);
        pivotField2.setGroupAutoStart(autoStart);
        pivotField2.setGroupAutoEnd(autoEnd);
        pivotField2.setDateUnit(groupBy);
        if (!autoStart) {
            // An automatic bound leaves its value unset; only bounds whose auto bit is clear are
            // stored.
            if (groupBy != 0) pivotField2.setGroupStartDate(calendar(start)); else pivotField2.setGroupStart(start);
        }
        if (!autoEnd) {
            if (groupBy != 0) pivotField2.setGroupEndDate(calendar(end)); else pivotField2.setGroupEnd(end);
        }
        pivotField2.setGroupInterval(interval);
    }

    /** the date and time of a date serial */
    private static Calendar calendar(final double serial) {
        final com.selnotia.util.DateFields d = new com.selnotia.util.DateFields();
        // The serial is split into parts by DateFields with a second argument of 0.
        d.setSerial(serial, 0);
        final Calendar c = Calendar.getInstance();
        // clear zeroes every calendar field, milliseconds included, before the parts are set. The
        // month is lowered by 1 because Calendar months start at 0, so a DateFields month of 1
        // becomes January.
        c.clear();
        c.set(d.year, d.month - 1, d.day, d.hour, d.minute, d.second);
        return c;
    }
}

package com.selnotia.formula;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.TableLookup;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

import java.io.File;
import java.io.IOException;

class FormulaParser2 extends FormulaBinaryCodec implements com.selnotia.ss.FormulaCodec, com.selnotia.ss.ExternalLinkCodec {
    public CellReference[] cells;
    FormulaEngine workbook;
    OpEmitter tokenWriter;
    FuncLists funcTable;
    int endOffset;
    int parsedEnd;  // Offset behind the array data that follows the tokens.
    com.selnotia.util.ComplexCell constant;
    SheetRef currentSheet, linkSheet;
    com.selnotia.util.ObjectArray sheetList;
    com.selnotia.util.ObjectArray areaList;  // List<RefInfo>, filled by addArea().
    com.selnotia.util.ObjectArray sheetRefList;
    RefInfo lastArea;
    com.selnotia.ss.ExternSheetRef currentRef;  // Null if referring to current sheet.
    int rangeCount;
    int dataLimit;  // Offset immediately behind formula data.
    int nextIndex, recordSize;
    byte[] buffer;
    ParseNode emptyPtg;
    static com.selnotia.util.ComplexCell defaultConst;

    @Override
    public Mutable newInstance(com.selnotia.util.CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const source, com.selnotia.util.CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }

    public final int getReserved() {
        return 0;
    }

    public com.selnotia.ss.CellValue getCell(int index, int mode) {
        CellReference cell = cells[index];
        if ((mode & 0x8000) != 0) {
            cell = workbook.resolveRef(cell);
        }
        return cell;
    }

    public byte[] getBuffer() {
        return data;
    }

    public int getEnd() {
        return endOffset;
    }

    public int getSize() {
        return recordSize;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Writes the tokens of the given cell into the buffer; returns 1 or 2 when a node
     * matched the granularity mask (2 when the output was restarted), else 0.
     */
    public int applyFormula(com.selnotia.ss.CellValue msg, int row, int col, int flags, int granularity) {
        int cellId = 0;
        this.row = row;
        this.col = col;
        this.flags = flags;
        if (data == null) {
            data = new byte[1024];
        }
        if (extra != null) {
            extra.pos = 0;
        }
        CellReference cell = (CellReference) msg;
        pos = 0;
        if (mode != 33 && !cell.isSimple()) {
            // Not writable here: emit a fixed error formula.
            pos = 0;
            ensure(256);
            writeU16(10780);
            recordSize = endOffset = pos;
            return 1;
        }
        if (cell.alwaysRecalc()) {
            writeIntValue(281);
        }
        ParseNode ptg = cell.head;
        do {
            if ((granularity & ptg.getFlags()) != 0) {
                if ((granularity & ptg.getClearFlags()) != 0) {
                    ptg = emptyPtg;
                    pos = 0;
                    if (extra != null) {
                        extra.pos = 0;
                    }
                    cellId = 2;
                } else {
                    cellId = 1;
                }
            }
            ensure(256);
            ptg.write(this);
            writeNode(ptg.next);
            for (int id = ptg.getParenCount(); id > 0; id--) {
                writeByte(21);
            }
            ptg = ptg.next;
        } while (ptg != null);

        // Write extra.
        recordSize = endOffset = pos;
        if (extra != null && extra.pos > 0) {
            int id = extra.pos;
            ensure(id + 4);
            if (mode == 3) {
                writeIntValue(id);
                writeBytes(extra.data, id);
                id += 4;
            } else {
                writeBytes(extra.data, id);
            }
            recordSize += id;
        }
        return cellId;
    }

    public void addName(String msg, boolean liveMacro, int builtin) {
        ExternEntry name = new ExternEntry(workbook);
        name.liveMacro = liveMacro;
        if (currentSheet.addIn) {
            // Add-in function, resolve its name.
            BuiltinFunc func = BuiltinFunc.findAddin(funcTable, msg, workbook.threadContext);
            name.function = func;
            name.bookName = func != null && func.nameKey >= 0 ? com.selnotia.util.FuncNameTable.localize(func.nameKey, msg.toCharArray(), null) : msg;
        } else {
            name.bookName = msg;
        }
        name.builtin = builtin;
        if (legacy) {
            currentSheet.externs.add((Object) name);
            name.setLegacyNewIndex(linkSheet.externs.indexOf(name));
        } else {
            currentSheet.externs.add((Object) name);
            currentRef.append();
            currentRef.nameIndexes[currentRef.count - 1] = (short) currentSheet.externs.indexOf(name);
        }
    }

    public void addArea(int r, int areaIdx, int nsheets, int firstSheet, int lastSheet) {
        if (areaList == null) {
            areaList = new com.selnotia.util.ObjectArray(RefInfo.class);
        }
        areaList.ensureCapacity(r, true);

        SheetRef sheet = (SheetRef) sheetList.get(nsheets);
        if (sheet.names.size() > 0) {
            if (firstSheet >= 0) {
                firstSheet = sheet.getNameEntry(firstSheet).getLegacyNewIndex();
            }
            if (lastSheet >= 0) {
                lastSheet = sheet.getNameEntry(lastSheet).getLegacyNewIndex();
            }
        }
        RefInfo area = new RefInfo(sheet, firstSheet, lastSheet);
        areaList.set(areaIdx, area);
        area.setLegacyNewIndex(
                workbook.findOrAddArea(workbook.getName(sheet.getLegacyNewIndex()), firstSheet, lastSheet).getLegacyNewIndex());
    }

    /**
     * Parses formula tokens from binary form; on any failure an error constant is returned.
     */
    public com.selnotia.ss.CellValue parseTokens(byte[] data, int offset, int size, int list, WorksheetImpl callbackExecutor, int row, int col, int flags) {
        FormulaEngine workbook = this.workbook;
        OpEmitter tokenFactory = this.tokenWriter;
        this.data = data;
        pos = offset;
        endOffset = offset + size;
        dataLimit = offset + list;
        this.row = row;
        this.col = col;
        this.flags = flags;
        int parseAsArrayCell = endOffset;
        boolean isSharedFormula = (flags & 0x4000) != 0;
        int firstRow = 0;
        int lastRow = 0;
        int firstCol = 0;
        int lastCol = 0;

        // A leading token 1 marks a shared formula.
        if (peekByte(0) == 1) {
            skip(1);
            isSharedFormula = true;
            skip(refSize(0, true, false));
            firstRow = this.firstRow;
            lastRow = this.lastRow;
            firstCol = this.firstCol;
            lastCol = this.lastCol;
        }
        tokenFactory.begin(false, isSharedFormula);
        currentRef = null;
        try {
            flag_end:
            while (pos < endOffset) {
                short iCode;
                short iItem = decodePtg(iCode = readFlags());
                switch (iItem) {
                    case 21:
                        tokenFactory.emitParentheses();
                        continue;
                    case 22:
                        tokenFactory.emitMissingArg((short) 22, getReserved(), 1);
                        continue;
                    case 23:
                        readString(constant.prepareString(16), false);
                        tokenFactory.emitConstant(constant, getReserved());
                        continue;
                    case 25: {
                        int optionCode = readByte();
                        int listId = readShort();
                        if ((optionCode & 0x10) != 0) {
                            tokenFactory.emitVarFunction(BuiltinFunc.eSum, 1, (short) 34, getReserved());
                        } else if (optionCode == 0 || (optionCode & 8) != 0) {
                            tokenFactory.emitArgSeparator();
                        } else if ((optionCode & 1) != 0) {
                            tokenFactory.pushVolatile();
                        } else if ((optionCode & 2) != 0) {
                            tokenFactory.emitIfJump();
                        } else if ((optionCode & 4) != 0) {
                            tokenFactory.emitChooseJump();
                            skip((listId + 1) * 2);
                        }
                        continue;
                    }
                    case 26: {
                        int ref = readShortAt(6);
                        currentRef = getSheetRef(ref);
                        lastArea = getArea(ref, ref, ref);
                        skip(10);
                        continue;
                    }
                    case 27:
                        currentRef = null;
                        skip(4);
                        continue;
                    case 28:
                        constant.setError(readByte());
                        tokenFactory.emitConstant(constant, getReserved());
                        continue;
                    case 29:
                        constant.setBoolean(readByte() != 0);
                        tokenFactory.emitConstant(constant, getReserved());
                        continue;
                    case 30:
                        constant.setInteger(readShort());
                        tokenFactory.emitConstant(constant, getReserved());
                        continue;
                    case 31:
                        constant.setNumber(readDouble());
                        tokenFactory.emitConstant(constant, getReserved());
                        continue;
                    case 32: {
                        // Array constant; its values follow the token stream.
                        if (mode == 3) {
                            skip(14);
                        } else {
                            skip(7);
                        }
                        com.selnotia.util.CellGrid array = new com.selnotia.util.CellGrid();
                        if (parseAsArrayCell == endOffset && mode == 3) {
                            parseAsArrayCell += 4;
                        }
                        parseAsArrayCell = readArray(parseAsArrayCell, array);
                        tokenFactory.emitArray(array, false, iCode, getReserved());
                        continue;
                    }
                    case 33:
                        tokenFactory.emitFunction(readInt16(), iCode, getReserved());
                        continue;
                    case 34: {
                        int argCount = readByte();
                        int iFunc = readShort();
                        if (BuiltinFunc.getFunc(iFunc) == null) {
                            new BuiltinFunc("#FUNC!", -1, true, iFunc, 0, 30, (short) -1);
                        }
                        tokenFactory.emitVarFunction(iFunc, argCount, iCode, getReserved());
                        continue;
                    }
                    case 35: {
                        RefTokenExt shadow = null;
                        int id = readIntAt(0) - 1;
                        if (!legacy) {
                            skip(14);
                            if (lastArea != null) {
                                shadow = new RefTokenExt(lastArea, null, lastArea.entry.getExternAt(currentRef.nameIndexes[id]), (short) 57, getReserved());
                                shadow.setTokenClass((short) (iCode & 0x60));
                            }
                        } else {
                            skip(4);
                        }
                        tokenFactory.emitToken(shadow != null ? shadow : new RefToken(book.getNameAt(id), iCode, getReserved()), 1);
                        continue;
                    }
                    case 36:
                        skip(refSize(0, false, iItem == 44));
                        tokenFactory.emitCellRef(this.firstRow, this.lastRow, extRow1, extCol1, iCode, getReserved());
                        continue;
                    case 37:
                        skip(refSize(0, true, iItem == 45));
                        tokenFactory.emitAreaRef(this.firstRow, this.lastRow, this.firstCol, this.lastCol,
                                extRow1, extCol1, extRow2, extCol2, iCode, getReserved());
                        continue;
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        skip(operandSize(iItem));
                        continue;
                    case 42:
                    case 43:
                        skip(legacy ? operandSize(iItem) : iItem != 42 ? iItem != 43 ? iItem != 60 ? 20 : 17 : 6 : 3);
                        constant.setKind((short) 4);
                        tokenFactory.emitConstant(constant, getReserved());
                        continue;
                    case 44: {
                        short tokenClass = (short) (iCode - 8);
                        skip(refSize(0, false, iItem == 44));
                        tokenFactory.emitCellRef(this.firstRow, this.lastRow, extRow1, extCol1, tokenClass, getReserved());
                        continue;
                    }
                    case 45: {
                        short tokenClass = (short) (iCode - 8);
                        skip(refSize(0, true, iItem == 45));
                        tokenFactory.emitAreaRef(this.firstRow, this.lastRow, this.firstCol, this.lastCol,
                                extRow1, extCol1, extRow2, extCol2, tokenClass, getReserved());
                        continue;
                    }
                    case 46:
                    case 47:
                        skip(operandSize(iItem));
                        continue;
                    case 57: {
                        int ref = readShortAt(0);
                        int id;
                        RefInfo area;
                        if (!legacy) {
                            id = readIntAt(10) - 1;
                            skip(24);
                            if (ref > 0) {
                                com.selnotia.ss.ExternSheetRef sheetRef = getSheetRef(ref);
                                SheetRef sheet = workbook.getName(sheetRef.bookIndex);
                                id = sheetRef.nameIndexes[id];
                                area = workbook.findArea(sheet, -2, -2);
                            } else {
                                area = getArea(-1, -2, -2);
                            }
                        } else {
                            id = readIntAt(2) - 1;
                            skip(6);
                            RefInfo linked = (RefInfo) areaList.get(ref);
                            if (linked.entry.getSheet() != book) {
                                id = linked.entry.getExternAt(id).getLegacyNewIndex();
                            }
                            area = workbook.getArea(linked.getLegacyNewIndex());
                        }
                        com.selnotia.ss.NameRecord definedName = null;
                        ExternEntry eName = null;
                        if (area.entry.getSheet() == book) {
                            definedName = book.getNameAt(id);
                        } else {
                            eName = area.entry.getExternAt(id);
                        }
                        tokenFactory.emitToken(new RefTokenExt(area, definedName, eName, iCode, getReserved()), 1);
                        continue;
                    }
                    case 58:
                    case 59:
                    case 60:
                    case 61: {
                        boolean isArea = iItem == 59 || iItem == 61;
                        int ref = readShortAt(0);
                        int skipSize = 2;
                        int refOffset = 2;
                        RefInfo area;
                        if (!legacy) {
                            area = getArea((short) ref, readShortAt(10), readShortAt(12));
                            refOffset = 14;
                            skipSize = 14;
                        } else {
                            RefInfo linked;
                            if (areaList != null && (linked = (RefInfo) areaList.get(ref)) != null) {
                                area = workbook.getArea(linked.getLegacyNewIndex());
                            } else {
                                area = sheetRangeAt(workbook, ref, book);
                            }
                        }
                        skip(skipSize + refSize(refOffset, isArea, (flags & 0x2000) == 0));
                        if (isArea) {
                            tokenFactory.emitExternalAreaRef(area, this.firstRow, this.lastRow, this.firstCol, this.lastCol,
                                    extRow1, extCol1, extRow2, extCol2, iCode, getReserved());
                            continue;
                        }
                        tokenFactory.emitExternalCellRef(area, this.firstRow, this.lastRow, extRow1, extCol1, iCode, getReserved());
                        continue;
                    }
                    case 2176:
                        tokenFactory.emitSpecial((short) 2176, readWord(), getReserved());
                        continue;
                    case 2464:
                        continue;
                    case 2688:
                        readShort();
                        continue;
                    case 6424:
                        parseExpRef();
                        continue;
                    default: {
                        ParseState state = ParseState.first;
                        while (true) {
                            if (state == null) {
                                // Unknown token: return a generic error.
                                tokenFactory.begin(false, isSharedFormula);
                                constant.setKind((short) 8);
                                tokenFactory.emitConstant(constant, 0);
                                break flag_end;
                            }
                            if (state.code == iCode) {
                                break;
                            }
                            state = state.next;
                        }
                        tokenFactory.emitOperator(state, getReserved());
                        continue;
                    }
                }
            }
            parsedEnd = parseAsArrayCell;
            if ((flags & 0x8000) != 0) {
                tokenFactory.finish();
            }
            CellReference cell = tokenFactory.build();
            if (isSharedFormula) {
                cell.setSharedRange(workbook, firstRow, lastRow, firstCol, lastCol);
            }
            if (cell.alwaysRecalc()) {
                workbook.refreshBook(book);
            }
            return cell;
        } catch (Throwable ex) {
            // Return generic error as best effort.
            tokenFactory.begin(false, false);
            constant.setKind((short) 8);
            tokenFactory.emitConstant(constant, 0);
            return tokenFactory.build();
        }
    }

    /**
     * Reads a table reference token and emits it.
     */
    private void parseExpRef() {
        int sheetIndex = readShort();
        int flagGroup0 = readByte();
        int flagGroup1 = readByte();
        int row = readWord();
        int col1 = readShort();
        int col2 = readShort();
        int tableItem = flagGroup0 & 3;
        int tableColumn = flagGroup0 >> 2;
        int hasBit0 = (flagGroup1 & 1) != 0 ? 1 : 0;
        int hasBit1 = (flagGroup1 & 2) != 0 ? 1 : 0;
        int midBits = flagGroup1 >> 2 & 3;
        int hasBit4 = (flagGroup1 & 0x10) != 0 ? 1 : 0;
        int hasBit5 = (flagGroup1 & 0x20) != 0 ? 1 : 0;
        clipRange(row, tableItem, tableColumn, col1, col2);
        RefInfo linked;
        RefInfo area;
        if (areaList != null && (linked = (RefInfo) areaList.get(sheetIndex)) != null) {
            area = workbook.getArea(linked.getLegacyNewIndex());
        } else {
            area = workbook.findArea(workbook.findOrAddName(book, false, null, book), 0, 0);
        }
        boolean ref3D = true;
        int subTokenId = 59;
        int reserved = getReserved();
        if (ref3D) {
            tokenWriter.emitTableRef(area, row, tableItem, tableColumn, col1, col2, firstRow, lastRow, firstCol, lastCol,
                    extRow1, extCol1, extRow2, extCol2, (short) subTokenId, reserved);
        } else {
            tokenWriter.emitExternalCellRef(area, firstRow, lastRow, extRow1, extCol1, (short) 58, getReserved());
        }
    }

    private void clipRange(int tableId, int itemFlags, int column, int firstColumn, int lastColumn) {
        TableLookup localTableIndex = new TableLookup(book);
        com.selnotia.spreadsheet.SmartTable entry0 = localTableIndex.findTable(tableId);
        if (entry0 != null) {
            CellRange anchor = localTableIndex.resolveRange(entry0, itemFlags, column, firstRow);
            if (!anchor.isEmpty()) {
                firstRow = anchor.getFirstRow();
                firstCol = anchor.getFirstCol();
                lastRow = anchor.getLastRow();
                lastCol = anchor.getLastCol();
            }
        }
        localTableIndex.release();
    }

    public int getParsedEnd() {
        return parsedEnd;
    }

    public void readExternSheets(com.selnotia.ss.BiffSheetReader reader) throws Exception {
        int externSheets = reader.readCount();
        if (externSheets > 0) {
            buffer = new byte[384];
            cells = new CellReference[externSheets];
            for (int ix = 0; ix < externSheets; ix++) {
                int firstCol = reader.readInt();
                int row = reader.readInt();
                if (row > buffer.length) {
                    buffer = new byte[row];
                }
                reader.read(buffer, 0, row);
                cells[ix] = (CellReference) parseTokens(buffer, 0, firstCol, row, null, 0, 0, 0);
            }
        }
    }

    public void addSheet(boolean thisWorkbook, boolean macro, String workbookName, String[] sheetNames) {
        if (sheetList == null) {
            sheetList = new com.selnotia.util.ObjectArray(SheetRef.class);
        }
        SheetRef entry = new SheetRef(workbook);
        entry.addIn = macro;
        entry.setSheetName(workbookName);
        if (!macro) {
            entry.sheet = thisWorkbook ? book : workbook.sheets.findBook(workbookName);
        }
        int size = sheetNames == null ? 0 : sheetNames.length;
        for (int ix = 0; ix < size; ix++) {
            NameEntry name = new NameEntry(workbook, sheetNames[ix]);
            entry.names.add((Object) name);
            name.setLegacyNewIndex(ix);
        }
        // Register in global sheets.
        int index = workbook.nameIndex.intern(entry);
        entry.setLegacyNewIndex(index);
        linkSheet = workbook.getName(index);
        linkSheet.addSheet(book);
        if (linkSheet != entry) {
            for (int ix = 0; ix < size; ix++) {
                NameEntry name = entry.getNameEntry(ix);
                name.setLegacyNewIndex(linkSheet.indexOfName(name.name));
            }
        }
        sheetList.add(currentSheet = entry);
        workbook.markDirty();
    }

    public void resetSheets(WorksheetImpl target, boolean recursiveBook) {
        final FormulaEngine engine = workbook;
        int flag = 0;
        if (!recursiveBook && target == null) {
            for (int ix = book.getNameCount(); ix-- > 0; ) {
                if (book.getNameAt(ix).externalLink != null) {
                    flag = 1;
                    for (int ii = 0; ii < book.getSheetCount(); ii++) {
                        engine.areaFor(book, ii, ii, book);
                    }
                }
            }
        }
        engine.flush();
        engine.reserveGlobalSheet = false;
        engine.formulaCache.reset();
        engine.nameIndex.clear();
        engine.resetBook(book);
        engine.areaIndex.clear();
        try {
            // Collect all used sheets.
            book.markUsage(true, true, target, recursiveBook, false, false, (short) 1);
        } catch (InterruptedException interruptedexception) {
        }
        if (flag != 0) {
            for (int ix = 0; ix < book.getSheetCount(); ix++) {
                engine.findOrAddArea(engine.findNameFor(book), ix, ix).setUsed();
            }
        }
        if (recursiveBook) {
            for (int ix = engine.getAreaCount(); ix-- > 0; ) {
                RefInfo area = engine.getArea(ix);
                if (area.isUsedIndexFlag()) {
                    area.entry.setUsed();
                }
            }
            for (int ix = engine.getNameCount(); ix-- > 0; ) {
                SheetRef entry = engine.getName(ix);
                if (entry.isUsedIndexFlag()) {
                    entry.externs.markUnusedFrom(0);
                    entry.names.markUnusedFrom(entry.names.size());
                }
            }
            rangeCount = engine.formulaCache.count();
            engine.nameIndex.setMark(0);
            engine.areaIndex.setMark(0);
        } else {
            nextIndex = engine.reserveGlobalSheet ? 1 : 0;
            for (int ix = 0; ix < workbook.getNameCount(); ix++) {
                SheetRef entry = workbook.getName(ix);
                if (entry.isUsedIndexFlag()) {
                    entry.setLegacyNewIndex(nextIndex++);
                }
                for (int ii = 0; ii < entry.getNameCount(); ii++) {
                    NameEntry name = entry.getNameEntry(ii);
                    if (name.isUsedIndexFlag()) {
                        name.setLegacyNewIndex(ii);
                    }
                }
                entry.externs.markUnusedFrom(0);
            }
        }
    }

    public void reset() {
        resetSheets((WorksheetImpl) null, true);
    }

    /** Set by writeSheets when more sheet references were in use than EXTERNSHEET can hold. */
    private boolean truncated;

    public boolean isTruncated() {
        return truncated;
    }

    public void writeRecord(com.selnotia.ss.SheetBiffWriter out, com.selnotia.ss.SourceRef ref) throws Exception {
        ((RangeRef) ref).writeRecord(out, ref);
    }

    public void writeSheets(com.selnotia.ss.SheetBiffWriter out) throws Exception {
        com.selnotia.util.ComplexParser parser = book.getContext().takeSpareText();
        FormulaEngine workbook = this.workbook;
        for (int ix = 0; ix < workbook.getNameCount(); ix++) {
            SheetRef sheet = workbook.getName(ix);
            if (sheet.isLegacyNewIndexDefined()) {
                endOffset = 0;
                out.beginRecord(430);
                if (sheet.getSheet() == book) {
                    out.writeShort((short) book.getSheetCount());
                    out.writeByte((byte) 1);
                    out.writeByte((byte) 4);
                } else if (sheet.addIn) {
                    out.writeShort((short) 1);
                    out.writeByte((byte) 1);
                    out.writeByte((byte) 58);
                } else {
                    boolean plainName = sheet.isUrl();
                    com.selnotia.util.CharBuffer chars = out.stringBuffer;
                    parser.setText(sheet.getSheetName());
                    if (plainName) {
                        chars.clear(); chars.append('\u0001');
                        chars.append('\u0005');
                        chars.append((char) sheet.getSheetName().length());
                        chars.appendText(sheet.getSheetName());
                    } else {
                        // Encode the path with control characters for separators and drives.
                        chars.clear(); chars.append('\u0001');
                        while (!parser.atEnd()) {
                            char ch = parser.charAt(0);
                            if (isPathSeparator(ch)) {
                                if ((char) parser.peekAt(1) == ch) {
                                    chars.append('\u0001');
                                    chars.append('@');
                                    parser.advance();
                                } else if (parser.pos == 0) {
                                    chars.append('\u0002');
                                } else {
                                    chars.append('\u0003');
                                }
                                parser.advance();
                                continue;
                            }
                            if (ch == '.' && (parser.pos == 0 || isPathSeparator((char) parser.peekAt(-1)) || (char) parser.peekAt(-1) == ':')
                                    && (char) parser.peekAt(1) == '.' && isPathSeparator((char) parser.peekAt(2))) {
                                chars.append('\u0004');
                                parser.pos += 3;
                                continue;
                            }
                            if ((ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') && (char) parser.peekAt(1) == ':') {
                                chars.append('\u0001');
                                chars.append(Character.toUpperCase(ch));
                                parser.pos += (char) parser.peekAt(2) != '\\' ? 2 : 3;
                                continue;
                            }
                            chars.append(ch);
                            parser.advance();
                        }
                    }
                    out.writeShort((short) sheet.names.size());
                    out.writeString(chars);
                    for (int ii = 0; ii < sheet.names.size(); ii++) {
                        out.writeString(sheet.getNameEntry(ii).name);
                    }
                }
                out.endRecord();

                for (int ii = 0; ii < sheet.getExternCount(); ii++) {
                    ExternEntry ref = sheet.getExternAt(ii);
                    if (ref.isLegacyNewIndexDefined()) {
                        out.beginRecord(35);
                        String msg = ref.bookName;
                        out.writeShort((short) com.selnotia.ss.SheetBiffWriter.writeFlagValue(ref.liveMacro));
                        out.writeInt(0);
                        out.writeByte((byte) out.stageString(msg, 255));
                        out.writeTrailer();
                        int data = out.compileFormula(ref.formula, 0, 0, 0);
                        if (data > 0) {
                            out.writeShort((short) data);
                            out.writeFormulaTail();
                        } else if (sheet.addIn) {
                            out.writeShort((short) 0);
                        } else {
                            out.writeShort((short) 2);
                            out.writeByte((byte) 28);
                            out.writeByte((byte) 23);
                        }
                        out.endRecord();
                    }
                }
            }
        }

        int rangeCount = 0;
        int areaCount = workbook.getAreaCount();
        for (int ix = areaCount; ix-- > 0; ) {
            if (workbook.getArea(ix).isLegacyNewIndexDefined()) {
                rangeCount++;
            }
        }
        // an EXTERNSHEET record counts its entries in 16 bits; the writer reports the overflow
        truncated = rangeCount > 0xFFFF;
        if (rangeCount > 0) {
            out.beginRecord(23);
            out.writeShort((short) rangeCount);
            for (int ix = 0; ix < areaCount; ix++) {
                RefInfo ref = workbook.getArea(ix);
                if (ref.isLegacyNewIndexDefined()) {
                    SheetRef sheet = ref.entry;
                    out.writeShort((short) sheet.getLegacyNewIndex());
                    int ii = ref.firstSheet;
                    for (int k = 0; k < 2; k++) {
                        if (sheet.getSheet() != book && ii >= 0) {
                            ii = sheet.getNameEntry(ii).getLegacyNewIndex();
                        }
                        out.writeShort((short) ii);
                        ii = ref.lastSheet;
                    }
                }
            }
            out.endRecord();
        }
        book.getContext().recycleText(parser);
    }

    FormulaParser2(FormulaEngine workbook, com.selnotia.ss.Workbook book, short mode) {
        this.workbook = workbook;
        tokenWriter = workbook.acquireBuilder();
        int globalArgFlags = workbook.threadContext.getLocaleId();
        switch (mode) {
            case 1:
                globalArgFlags = 1073745120;
                break;
            case 2:
                globalArgFlags = 1073748288;
                break;
            case 3:
                globalArgFlags = 1073749312;
                break;
            default:
                break;
        }
        funcTable = FuncLists.create(workbook.threadContext, globalArgFlags);
        this.book = book;
        this.mode = mode;
        legacy = mode == 2 | mode == 5 | (is3d = mode == 3);
        constant = new com.selnotia.util.ComplexCell();
        MAX_ROW = 1073741823;
        MAX_COL = 32767;
        MIN_ROW = 0;
        MIN_COL = 0;
        switch (mode) {
            case 1:
            case 4:
                MAX_ROW = 16383;
                MAX_COL = 255;
                MIN_ROW = -8192;
                MIN_COL = -128;
                break;
            case 2:
            case 5:
                MAX_ROW = 65535;
                MAX_COL = 255;
                MIN_ROW = -32768;
                MIN_COL = -128;
                break;
            case 3:
                MAX_ROW = 1048575;
                MAX_COL = 16383;
                break;
            default:
                break;
        }
        defaultConst = new com.selnotia.util.ComplexCell();
        defaultConst.setKind((short) 7);
        emptyPtg = new ConstantNode(defaultConst, 0);
    }

    /**
     * Parses array constant in binary form; returns the offset behind it.
     */
    int readArray(int offset, com.selnotia.util.CellGrid array) {
        if (mode == 3) {
            return readArrayLegacy(offset, array);
        }
        int pos0 = pos;
        pos = offset;
        int columns = readByte() + 1;
        int rows = readShort() + 1;
        if (!legacy) {
            if (--columns == 0) {
                columns = 256;
            }
            rows--;
        }
        if (rows > 0 && columns > 0 && pos + rows * columns <= dataLimit) {
            array.resize(rows, columns);
            for (int row = 0; row < rows; row++) {
                com.selnotia.util.ComplexCell[] li = array.row(row);
                for (int col = 0; col < columns; col++) {
                    com.selnotia.util.ComplexCell cell = li[col];
                    switch ((short) readByte()) {
                        case 1:
                            cell.setNumber(readDouble());
                            break;
                        case 2:
                            readString(cell.prepareString(0), true);
                            break;
                        case 4:
                            cell.setBoolean(readByte() != 0);
                            pos += 7;
                            break;
                        case 16:
                            cell.setError(readByte());
                            pos += 7;
                            break;
                        default:
                            throw new Error();
                    }
                }
            }
            offset = pos;
            if (offset > dataLimit) {
                throw new Error();
            }
            pos = pos0;
            return offset;
        }
        throw new Error();
    }

    /**
     * Parses array constant whose dimensions are stored as words.
     */
    int readArrayLegacy(int offset, com.selnotia.util.CellGrid array) {
        int position = pos;
        pos = offset;
        int rowCount = readWord();
        int colCount = readWord();
        if (rowCount > 0 && colCount > 0 && pos + rowCount * colCount <= dataLimit) {
            array.resize(rowCount, colCount);
            for (int row = 0; row < rowCount; row++) {
                com.selnotia.util.ComplexCell[] li = array.row(row);
                for (int col = 0; col < colCount; col++) {
                    com.selnotia.util.ComplexCell cell = li[col];
                    switch ((short) readByte()) {
                        case 0:
                            cell.setNumber(readDouble());
                            break;
                        case 1:
                            readString(cell.prepareString(0), true);
                            break;
                        case 2:
                            cell.setBoolean(readByte() != 0);
                            break;
                        case 4:
                            cell.setError(readWord());
                            break;
                        default:
                            throw new Error();
                    }
                }
            }
            offset = pos;
            pos = position;
            return offset;
        }
        throw new Error();
    }

    com.selnotia.ss.ExternSheetRef getSheetRef(int index) {
        return (com.selnotia.ss.ExternSheetRef) sheetRefList.get(index - 1);
    }

    /**
     * Resolves the area for the given sheet reference indices; a negative first index means this workbook.
     */
    RefInfo getArea(int sheetFirst, int first, int last) {
        SheetRef sheet;
        if (sheetFirst < 0) {
            sheet = workbook.findOrAddName(book, false, null, book);
        } else {
            com.selnotia.ss.ExternSheetRef ref = getSheetRef(sheetFirst);
            sheet = workbook.getName(ref.bookIndex);
            first = ref.sheetIndex;
            last = getSheetRef(last).sheetIndex;
        }
        if (first > last) {
            int i = first;
            first = last;
            last = i;
        }
        return workbook.findArea(sheet, first, last);
    }

    /**
     * Reads an external reference record and registers it with the engine.
     */
    public com.selnotia.ss.SourceRef readRefToken(com.selnotia.ss.BiffSheetReader in, boolean localSheet) throws com.selnotia.util.InvalidArgumentException, IOException {
        boolean anchor = true;
        RangeRef ext;
        switch (in.getRecordType()) {
            case 0x51: {
                int row = in.readUShort();
                int lastRow = in.readUShort();
                int col0 = anchor ? in.readByte() & 0xFF : in.readShort() & 0xFF;
                int col1 = anchor ? in.readByte() & 0xFF : in.readShort() & 0xFF;
                ext = new RangeRef(workbook, row, col0, lastRow, col1, localSheet);
                break;
            }
            case 0x52: {
                String name = in.readString();
                ext = new RangeRef(workbook, (short) 1, name, localSheet);
                break;
            }
            case 0x1b5: {
                String name = String.valueOf((char) (in.readByte() & 0xFF));
                in.skip(3);
                ext = new RangeRef(workbook, (short) 2, name, localSheet);
                break;
            }
            default:
                return null;
        }
        short len = in.readShort();
        String str = "";
        if (len > 0) {
            str = in.readChars(len);
        }
        com.selnotia.util.CharBuffer file = null;
        com.selnotia.util.CharBuffer path = new com.selnotia.util.CharBuffer();
        boolean inBracket = false;
        int length = str.length();
        if (length > 0) {
            int i = 0;
            switch ((short) str.charAt(i++)) {
                case 0:
                case 58:
                    break;
                case 1:
                    // Encoded path: control characters stand for drives and separators.
                    while (i < length) {
                        char ch = str.charAt(i++);
                        switch (ch) {
                            case '\u0001':
                                path.append(str.charAt(i++));
                                path.append(':');
                                path.append('\\');
                                continue;
                            case '\u0002':
                            case '\u0003':
                                break;
                            case '\u0004':
                                path.appendText("..");
                                break;
                            case '\u0005':
                            case '\u0006':
                            case '\u0007':
                            case '\b':
                            case '\t':
                                continue;
                            case '[':
                                if (!inBracket && file == null) {
                                    inBracket = true;
                                    continue;
                                }
                                throw new com.selnotia.util.InvalidArgumentException("InvalidFile");
                            case ']':
                                if (inBracket) {
                                    file = path;
                                    path = new com.selnotia.util.CharBuffer();
                                    inBracket = false;
                                }
                                continue;
                            default:
                                path.append(ch);
                                continue;
                        }
                        char last = path.lastChar();
                        if (!isPathSeparator(last) && last != '[') {
                            path.append(File.separatorChar);
                        }
                    }
                    if (file == null) {
                        file = path;
                        path = null;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    path.appendRange(str, i, length - i);
                    break;
                default:
                    path.appendRange(str, i - 1, length - (i - 1));
                    break;
            }
        }
        if (path != null && path.length() == 0) {
            path = null;
        }
        ext.setReference(workbook, book, in.getSource(),
                file != null ? file.toString() : null, path != null ? path.toString() : null);
        return (RangeRef) workbook.callbackIndex.add(ext);
    }

    /**
     * Resolves all registered external references.
     */
    public void updateLinks() throws com.selnotia.util.InvalidArgumentException {
        for (int ix = workbook.callbackIndex.size(); ix-- > 0; ) {
            ((RangeRef) workbook.callbackIndex.get(ix)).resolve(workbook, book, null);
        }
    }

    public void updateLinksWith(WorksheetImpl caller) throws com.selnotia.util.InvalidArgumentException {
        for (int ix = workbook.callbackIndex.size(); ix-- > 0; ) {
            ((RangeRef) workbook.callbackIndex.get(ix)).resolve(workbook, book, caller);
        }
    }
}

/*
 * Holds a reference to a table source: either a cell area on a sheet (type 0) or a defined name
 * (type 1, or 2 for a built-in name). It keeps live workbook, sheet and name objects and, for
 * external or renamed targets, their stored names. Constructors and setReference set up a
 * reference, resolve and resolveLinks rebind the live objects from the stored names, and readInto
 * evaluates the target and streams its header names, styles and values into a TableReceiver. copy,
 * shiftArea and the comparison methods keep references consistent when books are copied or cells
 * are moved, and writeRecord serialises the reference with an encoded book path.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.RowData;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.SourceRef;
import com.selnotia.ss.TableReceiver;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.InvalidArgumentException;

// Source reference (cell area or defined name) that supplies a table of values.
public class RangeRef extends MutableConst implements SourceRef {

    /**
     * Returns 0 when the references match and 1 otherwise. Books and sheets compare through the
     * thread context's name matching when a stored name exists, and by identity when it does not.
     * Name references also compare name text and the external flag, while area references compare
     * only the area bounds.
     */
    @Override
    public int compare(final Const a, final com.selnotia.util.CopyContext cmp) {
        final RangeRef other = (RangeRef)a;
        return -((this.type == other.type && ((this.bookName != null) ? this.owner.threadContext.matchesNames(this.bookName, other.bookName) : (this.book == other.book)) && ((this.sheetName != null) ? this.owner.threadContext.matchesNames(this.sheetName, other.sheetName) : (this.sheet == other.sheet)) && ((this.type != 0) ? ((this.nameText != null) ? this.owner.threadContext.matchesNames(this.nameText, other.nameText) : (other.nameText == null)) && this.external == other.external : this.area.equalsRange(other.area)) ? 1 : 0)) + 1;
    }
    
    @Override
    public Mutable newInstance(final com.selnotia.util.CopyContext d) {
        // Only owner, type, name text and external flag are set here, because external is final
        // and cannot be set later; copy fills in the rest.
        return new RangeRef(this.owner, this.type, this.nameText, this.external);
    }
    
    @Override
    public void copy(final Const a, final com.selnotia.util.CopyContext d) {
        final RangeRef ring = (RangeRef)a;
        super.copy(a, d);
        this.owner = ring.owner;
        this.type = ring.type;
        this.bookName = ring.bookName;
        this.sheetName = ring.sheetName;
        this.nameText = ring.nameText;
        // The area bounds are copied into this instance's own CellRange, so later shifts of one
        // reference do not move the other.
        this.area.set(ring.area);
        this.book = ring.book;
        this.sheet = ring.sheet;
        this.nameRef = ring.nameRef;
        // Only references without a stored book name are rebound, and only when the context is the
        // spreadsheet copy context. A reference to the source book is moved to the target book's
        // sheet at the same sheet number and the name at getLegacyNewIndex. Otherwise, when the
        // context asks for it, the book and sheet names are recorded so the reference can be
        // looked up by name.
        if (this.bookName == null && d instanceof CopyContext) {
            final CopyContext br = (CopyContext)d;
            if (br.changesEngine()) {
                this.owner = br.getTargetBook().getCalcChain();
            }
            if (br.remapsBook() && ring.book == br.getSourceBook()) {
                this.book = br.getTargetBook();
                this.sheet = ((ring.sheet != null && this.book != null) ? this.book.getSheetAt(ring.sheet.getSheetNumber()) : null);
                this.nameRef = ((ring.nameRef != null && this.book != null) ? this.book.getNameAt(ring.nameRef.getLegacyNewIndex()) : null);
            }
            else {
                if (br.externalizeBook() && this.book != null) {
                    this.bookName = this.book.getName();
                }
                if (br.externalizeSheet() && this.sheetName == null && this.sheet != null) {
                    this.sheetName = this.sheet.getName();
                }
            }
        }
    }
    
    private FormulaEngine owner;
    private short type;
    private String bookName;
    private String sheetName;
    private String nameText;
    private CellRange area;
    private final boolean external;
    private Workbook book;
    private WorksheetImpl sheet;
    private NameRecord nameRef;
    private CellRange tempArea;
    
    /**
     * A plain cell reference becomes an area reference whose sheet falls back to the given
     * worksheet. In that case sheetName is stored only when the value named a sheet explicitly. A
     * name reference is evaluated once, on its sheet or the book's first sheet, to record its
     * current bounds. A stored book name marks a target in a different book from the given
     * worksheet.
     */
    public RangeRef(final FormulaEngine o, final WorksheetImpl worksheet, final CellValue value, final boolean external, final boolean b) throws InvalidArgumentException {
        this.area = new CellRange();
        this.tempArea = new CellRange();
        this.owner = o;
        this.nameRef = ((CellReference) value).getTarget();
        if (this.nameRef == null) {
            // adjustRange fills area from the reference and reports failure, which is rejected as
            // an invalid source.
            if (!((CellReference) value).adjustRange(this.area)) {
                throw new InvalidArgumentException("InvalidSourceReference");
            }
            this.type = 0;
            if ((this.sheet = value.getSheet()) == null) {
                this.sheet = worksheet;
            }
            else {
                this.sheetName = this.sheet.getName();
            }
            this.book = this.sheet.book;
        }
        else {
            this.nameText = this.nameRef.getName();
            this.type = (short)(this.nameRef.isBuiltIn() ? 2 : 1);
            if ((this.sheet = value.getSheet()) != null) {
                this.sheetName = this.sheet.getName();
            }
            this.book = this.nameRef.getBook();
            final Operand operand = (Operand)o.evaluate(value, (this.sheet != null) ? this.sheet : ((WorksheetImpl)this.book.getSheet(0)), 0, 0, false);
            this.area.setBounds(operand.getFirstRow(), operand.getFirstCol(), operand.getLastRow(), operand.getLastCol());
        }
        if (this.book != worksheet.book && this.book != null) {
            this.bookName = this.book.getName();
        }
        this.external = external;
    }
    
    /**
     * Leaves book, sheet and area unset; the caller or copy must supply them.
     */
    public RangeRef(final FormulaEngine owner, final short type, final String nameText, final boolean external) {
        this.area = new CellRange();
        this.tempArea = new CellRange();
        this.owner = owner;
        this.type = type;
        this.nameText = nameText;
        this.external = external;
    }
    
    /**
     * Builds an area reference from first row, first column, last row and last column, in the
     * order setBounds takes them, with no book or sheet yet.
     */
    public RangeRef(final FormulaEngine owner, final int n, final int n2, final int n3, final int n4, final boolean external) {
        this.area = new CellRange();
        this.tempArea = new CellRange();
        this.owner = owner;
        this.type = 0;
        this.area.setBounds(n, n2, n3, n4);
        this.external = external;
    }
    
    /**
     * The given book is bound only when no book name is stored. The given sheet is bound only for
     * an area reference with no sheet name; named targets and named sheets are left for resolve to
     * look up.
     */
    public void setReference(final FormulaEngine owner, final Workbook book, final WorksheetImpl sheet, final String bookName, final String sheetName) {
        this.bookName = bookName;
        this.sheetName = sheetName;
        if (this.bookName == null) {
            this.book = book;
            if (this.sheetName == null && this.type == 0) {
                this.sheet = sheet;
            }
        }
    }
    
    /**
     * Acts only on a reference already bound to the given book whose sheet and name are still
     * unresolved. The sheet is looked up by stored name, or defaults to the given sheet. The name
     * is then looked up in the scope of that sheet. A reference with neither a sheet name nor name
     * text is rejected.
     */
    void resolve(final FormulaEngine o, final Workbook book, final WorksheetImpl sheet) throws InvalidArgumentException {
        if (this.book == book && this.sheet == null && this.nameRef == null) {
            if (this.sheetName == null && this.nameText == null) {
                throw new InvalidArgumentException("InvalidFile");
            }
            if (this.sheetName != null && this.book != null) {
                this.sheet = this.book.findSheetByName(this.sheetName);
            }
            else {
                this.sheet = sheet;
            }
            if (this.nameText != null && this.book != null) {
                this.nameRef = this.book.findNameInRange(this.nameText, this.sheet);
            }
        }
    }
    
    public void readInto(final TableReceiver receiver) throws InvalidArgumentException {
        switch (this.type) {
            case 0: {
                if (this.sheet == null) {
                    throw new InvalidArgumentException("InvalidSourceReference");
                }
                this.readArea(receiver, this.sheet, this.area);
                break;
            }
            case 1:
            case 2: {
                if (this.nameRef == null || this.book == null) {
                    throw new InvalidArgumentException("InvalidSourceReference");
                }
                // A name is evaluated on its own sheet, or the book's first sheet when it has no
                // sheet scope. Only a reference result is read; any other result leaves the
                // receiver untouched.
                final Operand result = (Operand) this.book.getCalcChain().evaluate(this.nameRef.value, (this.nameRef.sheet != null) ? this.nameRef.sheet : ((WorksheetImpl)this.book.getSheet(0)), 0, 0, false);
                if (result != null && result.isReference()) {
                    this.tempArea.set(result.getFirstRow(), result.getFirstCol(), result.getLastRow(), result.getLastCol());
                    this.readArea(receiver, result.sheet, this.tempArea);
                    break;
                }
                break;
            }
            default: {
                throw new InvalidArgumentException("InvalidSourceReference");
            }
        }
    }
    
    private void readArea(final TableReceiver receiver, final WorksheetImpl worksheetImpl, final CellRange cellRange) throws InvalidArgumentException {
        // The source book is recalculated first so the values read are current. An interrupt only
        // restores the thread's interrupt flag, and reading continues.
        try { worksheetImpl.book.getCalcChain().recalcBook(worksheetImpl.book, false, false); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        final boolean hasRowNames = receiver.hasRowNames();
        final boolean hasColumnNames = receiver.hasColumnNames();
        final boolean needsFieldNames = receiver.requiresFieldNames();
        // A header row or column needs one more data line beside it. For example, with both
        // headers the area needs at least 2 rows and 2 columns.
        if (cellRange.getColCount() < (hasRowNames ? 2 : 1) || cellRange.getRowCount() < (hasColumnNames ? 2 : 1)) {
            throw new InvalidArgumentException("NoSingleRowColumnSource");
        }
        final int headerRows = hasColumnNames ? 1 : 0;
        final int headerCols = hasRowNames ? 1 : 0;
        // Counts are clipped to the sheet's last used column and row. For example, columns 2 to 10
        // on a sheet whose last column is 5 give colCount 4.
        final int colCount = (cellRange.getLastCol() > worksheetImpl.getLastCol()) ? (worksheetImpl.getLastCol() - cellRange.getFirstCol() + 1) : cellRange.getColCount();
        final int rowCount = (cellRange.getLastRow() > worksheetImpl.getLastRow()) ? (worksheetImpl.getLastRow() - cellRange.getFirstRow() + 1) : cellRange.getRowCount();
        if (hasColumnNames) {
            final CharBuffer[] names = new CharBuffer[colCount - headerCols];
            for (int i = 0; i < names.length; ++i) {
                final CharBuffer charBuffer;
                names[i] = (charBuffer = new CharBuffer());
                // Column names come from the first row of the area, starting after the row-name
                // column when there is one.
                worksheetImpl.getCellText(cellRange.getFirstRow(), i + cellRange.getFirstCol() + headerCols, false, charBuffer);
                if (needsFieldNames && charBuffer.length() == 0) {
                    throw new InvalidArgumentException("MissingColumnFieldName");
                }
            }
            CellFormat[] styles = null;
            if (receiver.wantsStyles()) {
                styles = new CellFormat[colCount - headerCols];
                final CellFormat defaultStyle = worksheetImpl.getBook().getActiveStyle();
                for (int j = 0; j < rowCount - headerRows; ++j) {
                    final RowData row = worksheetImpl.getRow(cellRange.getFirstRow() + j + headerRows);
                    for (int k = 0; k < names.length; ++k) {
                        final Cell cell = (row != null) ? row.getCell(cellRange.getFirstCol() + k + headerCols) : null;
                        final CellFormat style = (cell != null) ? cell.getFormat() : null;
                        // Each column's style is the first data row's format, or the book's active
                        // style for a missing cell. If any later row has a different format, the
                        // column falls back to the active style.
                        if (styles[k] == null) {
                            styles[k] = ((style != null) ? style : defaultStyle);
                        }
                        else if (style != styles[k]) {
                            styles[k] = defaultStyle;
                        }
                    }
                }
            }
            receiver.setColumns(names, styles);
        }
        else {
            receiver.setColumnCount(colCount - headerCols);
        }
        for (int l = 0; l < rowCount - headerRows; ++l) {
            if (hasRowNames) {
                final CharBuffer rowName = new CharBuffer();
                // Row names come from the first column of the area.
                worksheetImpl.getCellText(l + cellRange.getFirstRow() + headerRows, cellRange.getFirstCol(), false, rowName);
                if (needsFieldNames && rowName.length() == 0) {
                    throw new InvalidArgumentException("MissingRowFieldName");
                }
                receiver.addRow(rowName);
            }
            else {
                receiver.addUnnamedRow();
            }
            final RowData row = worksheetImpl.getRow(cellRange.getFirstRow() + l + headerRows);
            for (int col = 0; col < colCount - headerCols; ++col) {
                final Cell cell = (row != null) ? row.getCell(cellRange.getFirstCol() + col + headerCols) : null;
                if (cell == null || cell.isEmpty()) {
                    receiver.setEmpty(col);
                }
                else if (cell.isBoolean()) {
                    receiver.setBoolean(col, cell.getBoolean());
                }
                else if (cell.isNumber()) {
                    // A number whose format is a date is passed as a date; any cell that is not
                    // empty, boolean, number or error is passed as its formatted text.
                    if (cell.format.numberFormat.isDate()) {
                        receiver.setDate(col, cell.getNumber());
                    }
                    else {
                        receiver.setNumber(col, cell.getNumber());
                    }
                }
                else if (cell.isError()) {
                    receiver.setError(col, cell.getErrorCode());
                }
                else {
                    final CharBuffer text = new CharBuffer();
                    cell.format(text, worksheetImpl.book.getContext());
                    receiver.setText(col, text);
                }
            }
        }
        receiver.finish(true);
    }
    
    /**
     * Rebinds through resolveLinks with no book or sheet arguments.
     */
    final void relink(final FormulaEngine formulaEngine) {
        this.resolveLinks(formulaEngine, null, null);
    }
    
    /**
     * Only names already stored are refreshed from the live objects, so renames are picked up
     * without turning an internal reference into a named one.
     */
    private void refreshNames() {
        if (this.bookName != null && this.book != null) {
            this.bookName = this.book.getName();
        }
        if (this.sheetName != null && this.sheet != null) {
            this.sheetName = this.sheet.getName();
        }
        if (this.nameText != null && this.nameRef != null) {
            this.nameText = this.nameRef.getName();
        }
    }
    
    private void resolveLinks(final FormulaEngine owner, final Workbook workbook, final WorksheetImpl sheet) {
        // When the bound book is still open in the engine and its sheet and name still belong to
        // it, only the stored names are refreshed.
        if (this.book != null && owner.sheets.containsBook(this.book) && (this.sheetName == null || this.book.containsSheet(this.sheet)) && (this.nameText == null || this.book.containsName(this.nameRef))) {
            this.refreshNames();
            return;
        }
        if (this.bookName != null) {
            // An unfound book clears the live sheet and name but keeps the stored names, so a
            // later relink can find them again. A book-only reference binds to the first sheet.
            if ((this.book = owner.sheets.findBook(this.bookName)) == null) {
                this.sheet = null;
                this.nameRef = null;
                return;
            }
            if (this.sheetName == null && this.nameText == null) {
                this.sheet = this.book.getSheetAt(0);
            }
        }
        else if (!owner.sheets.containsBook(this.book)) {
            // A reference with no book name whose book is no longer open loses all of its links
            // and names.
            this.book = null;
            this.sheet = null;
            this.nameRef = null;
            this.nameText = null;
            this.sheetName = null;
            this.bookName = null;
            return;
        }
        if (this.sheetName != null && (this.sheet = this.book.findSheetByName(this.sheetName)) == null) {
            this.nameRef = null;
            return;
        }
        // A found name carries its own target, so the sheet link is cleared.
        if (this.nameText != null && (this.nameRef = this.book.findNameInRange(this.nameText, this.sheet)) != null) {
            this.sheet = null;
            return;
        }
        this.refreshNames();
    }
    
    public void shiftArea(final FormulaEngine engine, final Workbook srcBook, final int firstSheet, final int firstRow, final int firstCol, final int lastSheet, final int lastRow, final int lastCol, final Workbook destBook, final int destSheet, final int destRow, final int destCol, final int destLastSheet, final int destLastRow, final int destLastCol, final int flags) {
        // Only external area references on a source-book sheet within the moved sheet span are
        // adjusted.
        if (this.external && this.type == 0 && this.book == srcBook && this.sheet != null && this.sheet.getSheetNumber() >= firstSheet && this.sheet.getSheetNumber() <= lastSheet) {
            if (srcBook != destBook || firstSheet != destSheet) {
                // The sheet keeps its position relative to the moved block. For example, sheet 3
                // in a block starting at sheet 2 moved to sheet 5 goes to sheet 6. If that index
                // is past the destination book's sheets, the reference is left unchanged.
                final int destSheetIndex = destSheet + this.sheet.getSheetNumber() - firstSheet;
                if (destSheetIndex >= destBook.getSheetCount()) {
                    return;
                }
                this.book = destBook;
                this.sheet = destBook.getSheetAt(destSheetIndex);
                this.relink(engine);
            }
            // An area wholly inside the moved block moves with it. For example, rows 10 to 20
            // moved to start at row 30 take an area on rows 12 to 14 to rows 32 to 34.
            if (this.area.isWithin(firstRow, firstCol, lastRow, lastCol)) {
                this.area.offset(destRow - firstRow, destCol - firstCol);
            }
            else if ((flags & 0x80) != 0x0) {
                if (this.area.getFirstCol() >= firstCol && this.area.getLastCol() <= lastCol && this.area.getLastRow() >= firstRow) {
                    this.area.setLastRow(this.area.getLastRow() + (destRow - firstRow));
                }
                if (this.area.getFirstRow() >= firstRow && this.area.getLastRow() <= lastRow && this.area.getLastCol() >= firstCol) {
                    this.area.setLastCol(this.area.getLastCol() + (destCol - firstCol));
                }
            }
            else if ((flags & 0x1) != 0x0) {
                if (this.area.getFirstCol() >= firstCol && this.area.getLastCol() <= lastCol) {
                    if (this.area.getLastRow() >= firstRow) {
                        this.area.setLastRow(this.area.getLastRow() + (destRow - firstRow));
                    }
                    else if (this.area.getLastRow() >= destRow) {
                        this.area.setLastRow(destRow);
                    }
                    if (this.area.getFirstRow() >= destRow) {
                        this.area.setFirstRow(destRow);
                    }
                }
                if (this.area.getFirstRow() >= firstRow && this.area.getLastRow() <= lastRow) {
                    if (this.area.getLastCol() >= firstCol) {
                        this.area.setLastCol(this.area.getLastCol() + (destCol - firstCol));
                    }
                    else if (this.area.getLastCol() >= destCol) {
                        this.area.setLastCol(destCol);
                    }
                    if (this.area.getFirstCol() >= destCol) {
                        this.area.setFirstCol(destCol);
                    }
                }
            }
        }
    }
    
    /**
     * Prefers the stored book name, then the bound book, then the book of the bound sheet or name.
     */
    private String displayName() {
        if (this.bookName != null) {
            return this.bookName;
        }
        if (this.book != null) {
            return this.book.getName();
        }
        if (this.sheet != null) {
            return this.sheet.getBook().getName();
        }
        if (this.nameRef != null) {
            return this.nameRef.getBook().getName();
        }
        return null;
    }
    
    public void writeRecord(final SheetBiffWriter sheetBiffWriter, final SourceRef source) throws Exception {
        switch (this.type) {
            case 0: {
                // The area form writes first and last row, then first and last column.
                sheetBiffWriter.beginRecord(81);
                sheetBiffWriter.writeRowIndex(this.area.getFirstRow());
                sheetBiffWriter.writeRowIndex(this.area.getLastRow());
                sheetBiffWriter.writeColIndex(this.area.getFirstCol());
                sheetBiffWriter.writeColIndex(this.area.getLastCol());
                break;
            }
            case 1: {
                sheetBiffWriter.beginRecord(82);
                sheetBiffWriter.writeString(this.nameText);
                break;
            }
            case 2: {
                sheetBiffWriter.beginRecord(437);
                // The built-in form writes only the first character of the name text, followed by
                // zero padding.
                sheetBiffWriter.writeByte((byte)this.nameText.charAt(0));
                sheetBiffWriter.writeByte((byte)0);
                sheetBiffWriter.writeShort((short)0);
                break;
            }
        }
        final CharBuffer charBuffer = new CharBuffer();
        int len = -1;
        // A target in another book is prefixed with its book name and a closing bracket. len 0
        // records that case for the path encoding below.
        if (this.book != sheetBiffWriter.getWorkbook()) {
            final String displayName = this.displayName();
            if (displayName != null) {
                len = 0;
                charBuffer.appendString(displayName);
                charBuffer.append(']');
            }
        }
        if (this.sheetName != null) {
            charBuffer.appendName(this.sheetName);
        }
        // the book path is written with control codes for volume, root, separator and parent directory
        final CharBuffer charBuffer2 = new CharBuffer();
        if (charBuffer.length > 0) {
            int lastSep = -1;
            int j = 0;
            for (int i = 0; i < charBuffer.length; ++i) {
                if (isPathSeparator(charBuffer.chars[i])) {
                    lastSep = i;
                }
            }
            final ComplexParser parser = sheetBiffWriter.getWorkbook().getContext().takeSpareText();
            // Only the text before the last path separator is encoded as a directory path.
            if (lastSep >= 0 && lastSep < charBuffer.length) {
                parser.setChars(charBuffer.chars, 0, lastSep);
                charBuffer2.append((char)1);
                final char first = (char) parser.peek();
                // A leading drive letter and colon becomes code 1 plus the upper-case letter. The
                // parser then skips three characters and one more backslash if present.
                if (((first >= 'A' && first <= 'Z') || (first >= 'a' && first <= 'z')) && parser.peekAt(1) == ':') {
                    charBuffer2.append((char)1);
                    charBuffer2.append(Character.toUpperCase(first));
                    parser.pos += 3;
                    if (parser.peek() == '\\') {
                        parser.advance();
                    }
                }
                else if (isPathSeparator(first)) {
                    // A leading double separator becomes code 1 and '@'; a single leading
                    // separator becomes code 2.
                    if (isPathSeparator((char) parser.peekAt(1))) {
                        charBuffer2.append((char)1);
                        charBuffer2.append('@');
                        parser.pos += 2;
                    }
                    else {
                        charBuffer2.append((char)2);
                        parser.advance();
                    }
                }
                char ch;
                while ((ch = parser.read()) != '\0') {
                    if (isPathSeparator(ch)) {
                        charBuffer2.append((char)3);
                        // j records that at least one separator was encoded, so a trailing
                        // separator code is added before the book name.
                        j = 1;
                    }
                    else {
                        // A parent step ".." followed by a separator becomes code 4, and "."
                        // followed by a separator is dropped.
                        if (ch == '.' && parser.peek() == '.' && isPathSeparator((char) parser.peekAt(1))) {
                            charBuffer2.append((char)4);
                            parser.pos += 2;
                            continue;
                        }
                        if (ch == '.' && isPathSeparator((char) parser.peek())) {
                            parser.advance();
                            continue;
                        }
                        charBuffer2.append(ch);
                    }
                }
            }
            if (len >= 0) {
                // An external reference with no directory gets code 1 alone, before the bracketed
                // part after the last separator.
                if (charBuffer2.length == 0) {
                    charBuffer2.append((char)1);
                }
                else if (j != 0) {
                    charBuffer2.append((char)3);
                }
                charBuffer2.append('[');
                charBuffer.putChar(0, ']');
                charBuffer2.appendChars(charBuffer.chars, lastSep + 1, charBuffer.length - (lastSep + 1));
            }
            else {
                // A reference within the same book is written as code 2 followed by the sheet name
                // text.
                charBuffer2.append((char)2);
                charBuffer2.appendBuffer(charBuffer);
            }
        }
        // The encoded text goes through writeArrayCapped with a cap of 1024, and the value it
        // returns is written as a short.
        sheetBiffWriter.writeShort((short)sheetBiffWriter.writeArrayCapped(charBuffer2, 1024));
        sheetBiffWriter.writeTrailer();
        sheetBiffWriter.writeByte((byte)0);
        sheetBiffWriter.endRecord();
    }
    
    public boolean sameAs(final SourceRef source) {
        if (!(source instanceof RangeRef)) {
            return false;
        }
        final RangeRef rangeRef = (RangeRef)source;
        // Stricter than compare. Unbound books or sheets match only when both sides are unbound
        // and have equal non-null stored names, which are compared with String.equals. The
        // external flag is compared for both area and name references.
        return this.type == rangeRef.type && ((this.book == null) ? (rangeRef.book == null && this.bookName != null && rangeRef.bookName != null && this.bookName.equals(rangeRef.bookName)) : (this.book == rangeRef.book)) && ((this.sheet == null) ? (rangeRef.sheet == null && this.sheetName != null && rangeRef.sheetName != null && this.sheetName.equals(rangeRef.sheetName)) : (this.sheet == rangeRef.sheet)) && ((this.type != 0) ? this.nameText.equals(rangeRef.nameText) : this.area.equalsRange(rangeRef.area)) && this.external == rangeRef.external;
    }
    
    public CellValue toRef(final Workbook workbook) {
        if (this.type == 0) {
            // An area without a bound sheet is evaluated through evaluateRange alone; otherwise
            // through evaluateRangeOf with its sheet.
            return (this.sheet == null) ? workbook.getCalcChain().evaluateRange(this.area) : workbook.getCalcChain().evaluateRangeOf(this.sheet, workbook, this.area);
        }
        if (this.nameRef.sheet == null) {
            // Name references use the resolved nameRef, evaluated within its sheet's book when the
            // name is sheet-scoped.
            return workbook.getCalcChain().evaluateNameRef(this.nameRef);
        }
        return workbook.getCalcChain().evaluateNameRefIn(workbook, this.nameRef.sheet.book, this.nameRef);
    }
    
    public void reset() {
    }
    
    public String getName() {
        // Returns the live sheet's name when bound, otherwise the stored sheet name.
        return (this.sheet == null) ? this.sheetName : this.sheet.getName();
    }
}

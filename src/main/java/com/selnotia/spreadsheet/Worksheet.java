package com.selnotia.spreadsheet;

import com.selnotia.HyperLink;
import com.selnotia.Sheet;
import com.selnotia.io.StreamInput;
import com.selnotia.ss.links.LinkRecord;
import com.selnotia.ss.links.LinkArea;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.CellFinder;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellFormatImpl;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.DrawingLayer;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.RowAccessor;
import com.selnotia.ss.PrintSettings;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.Selection;
import com.selnotia.ss.Area;
import com.selnotia.ss.SheetSet;
import com.selnotia.ss.SheetWindowView;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import com.selnotia.io.DataSource;
import com.selnotia.io.RandomFile;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.io.StreamOutput;
import com.selnotia.storage.BufferedDataStream;
import com.selnotia.storage.impl.StorageFactory;
import com.selnotia.crypto.StandardDecryptor;
import com.selnotia.crypto.AgileDecryptor;
import com.selnotia.crypto.EncryptionWriter;
import com.selnotia.crypto.Crypto;
import com.selnotia.enums.FileFormat;
import com.selnotia.xml.ZipPackage;
import com.selnotia.format.ShapeStyle;
import com.selnotia.format.Color2;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Messages;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.FormulaOptions;
import com.selnotia.ss.pivot.PivotTableManager;
import com.selnotia.ss.pivot.PivotCache;

/*
 * Exposes a sheet of a workbook for processing: properties, selection, format,
 * calculation, printing, loading and saving. Each operation runs between beginOp() and endOp().
 */
public class Worksheet {
  /**
   * The painter every operation goes through. beginOp and endOp call its enterOp and exitOp, and
   * the current sheet, selection set, view state and book are all read from it. Switching its
   * current sheet therefore retargets every sheet-level method in this class.
   */
  transient SheetPainter context;

  /**
   * Supplies the CellOps used for cell edits. getPaperSettings returns it, and setRangeAlignment
   * tests its flags before aligning.
   */
  transient SheetHost host;
  /**
   * One buffer shared by getText, formatRCNr and the other text readers. getTextBuffer clears it
   * on each call, and each reader copies it into a String before returning, so the result must be
   * taken before the next read reuses the buffer.
   */
  transient CharBuffer textBuffer = new CharBuffer();

  /**
   * bind replaces this with a Selection built on a null view state; the selection methods below
   * read the painter's selection set instead.
   */
  transient Selection selection;

  /**
   * Cache for getPrinter. It is kept while the painter's current sheet is the sheet it was built
   * for and rebuilt otherwise.
   */
  transient DrawingLayer printSettings;
  /**
   * Built on the first getPivotCache call with this Worksheet as its owner, then reused for the
   * life of this object.
   */
  transient PivotTableManager dataTables;


  /**
   * Chooses the StyleReader mode for the XLSX loaders: 2 when true, 0 when false. setXMLStaxMode
   * sets it, and the readXLSB loaders pass mode 1 whatever its value.
   */
  private boolean recalcOnSave=true;
  private int lastRow=-1, lastCol=-1;

  //--------------------------------

  public static class Factory {
    public static Worksheet create() {
      // Same as the no-argument constructor, so the result owns a fresh Workbook created with a
      // null lock.
      return new Worksheet();
    }
  }

  public Worksheet() {
    // Chains to the one-argument constructor and then the two-argument one with a null lock, which
    // creates a new Workbook.
    this(null);
  }

  public Worksheet(WorkbookApi book) {
    this(book, null);
  }

  public Worksheet(WorkbookApi book, com.selnotia.util.Workbook lock) {
    // With no book given, a new Workbook is built from the lock, so each Worksheet made this way
    // has a book of its own.
    if (book == null) {
      book = new Workbook(lock);
    }

    book.beginOperation();

    // The book must be a Workbook: any other WorkbookApi fails here with ClassCastException while
    // the painter is being built.
    SheetPainter painter = new SheetPainter((Workbook)book, null);
    SheetHost sheetHost = new SheetHost(painter);
    // Painter and host refer to each other. The host receives the painter when it is constructed,
    // and the painter receives the host here, before bind stores both.
    painter.attachHost(sheetHost);

    bind(painter, sheetHost);

    book.endOperation();
  }

  public Worksheet(SheetPainter painter, SheetHost sheetHost) {
    // Adopts an existing painter and host as they are: no new book is made and no book operation
    // is entered.
    bind(painter, sheetHost);
  }


  /**
   * Binds this object to the specified painter and host.
   */
  protected void bind(SheetPainter painter, SheetHost sheetHost) {
    // Replaces all shared state. Calling bind again moves this object to another painter and
    // starts a new text buffer and selection.
    this.context = painter;
    this.host = sheetHost;

    this.textBuffer = new CharBuffer();
    this.selection=new Selection(null);
  }

  /**
   * Adds a vertical page break to the left of the specified column on a sheet.
   */
  public void addColPageBreak(int col) throws InvalidArgumentException {
    // The column is validated before the operation begins, so a bad column throws without touching
    // the painter.
    ObjectCopier.checkCol(col);
    try {
      beginOp();
      getSheet().addColPageBreak(col);
    }
    finally {
      endOp();
    }
  }

  /**
   * Adds a graphic object to a sheet.
   */
  public RowAccessor addShape(short type, double x, double y, double w, double h) throws InvalidArgumentException {
    beginOp();
    try {
      // The type code is passed unchanged to addGRObject, and the new object is returned so the
      // caller can keep changing it.
      return getSheet().addGRObject(type, x, y, w, h);
    }
    finally {
      endOp();
    }
  }

  /**
   * Adds a picture object to sheet by X/Y coord.
   */
  public RowAccessor addPicture(double x, double y, double w, double h, byte[] image) throws InvalidArgumentException {
    beginOp();
    try {
      // Uses the same object type value 7 as the path overload, and sets the image bytes on the
      // new object before returning it.
      RowAccessor obj = getSheet().addGRObject((short)7, x, y, w, h);
      obj.setImage(image);
      return obj;
    }
    finally {
      endOp();
    }
  }

  /**
   * Adds a picture object to sheet by X/Y coord.
   */
  public RowAccessor addPicture(double x, double y, double w, double h, String text) throws IOException, InvalidArgumentException {
    beginOp();
    try {
      RowAccessor obj = getSheet().addGRObject((short)7, x, y, w, h);
      // The whole file is read into memory with Files.readAllBytes; a missing or unreadable file
      // raises IOException to the caller.
      obj.setImage(java.nio.file.Files.readAllBytes(new File(text).toPath()));
      return obj;
    }
    finally {
      endOp();
    }
  }

  /**
   * Adds a horizontal page break above the specified row on a sheet.
   */
  public void addRowPageBreak(int row) throws InvalidArgumentException {
    ObjectCopier.checkRow(row);
    try {
      beginOp();
      getSheet().addRowPageBreak(row);
    }
    finally {
      endOp();
    }
  }


  /**
   * Adds a border to a range of cells on a sheet.
   */
  public void clearRange(int row1,int col1,int row2,int col2, short border) throws InvalidArgumentException {
    ObjectCopier.checkRange(row1,col1,row2,col2);
    beginOp();
    try {
      // The border value must set at least one of the three low bits and nothing else, so only 1
      // to 7 pass. For example, 5 passes, 0 fails the first test, and 9 fails the second because
      // bit 8 is set.
      if (( border & 7) == 0 || ( border & ~7) != 0) {
        throw new InvalidArgumentException("InvalidArgument");
      }
      // RuntimeExceptions thrown by the clear are rethrown by the catch below as
      // InvalidArgumentException.
      getCellOps().clear(row1,col1,row2,col2, border);
    }
    catch(RuntimeException err) {
      throw new InvalidArgumentException(err);
    }
    finally {
      endOp();
    }
  }

  /**
   * Copies a range of cells from one location to another, overriding any cells that occupy the destination range.
   */
  public void copyRange(int sheet,int sourceRow,int sourceCol,int sourceRowEnd,int sourceColEnd, Worksheet to,int targSheet,int targetRow,int targetCol,int targetRowEnd,int targetColEnd) throws InvalidArgumentException {
    // Forwards every argument to the twelve-argument overload with mode 7.
    copyRange(sheet, sourceRow, sourceCol, sourceRowEnd, sourceColEnd, to, targSheet, targetRow, targetCol, targetRowEnd, targetColEnd, (short)7);
  }

  /**
   * Copies a range of cells from one location to another, overriding any cells that occupy the destination range.
   */
  public void copyRange(int rowStart,int colStart,int rowEnd,int colEnd, Worksheet to, int targetRow,int targetCol,int targetLastRow,int targetLastCol) throws InvalidArgumentException {
    // Forwards with mode 7. The low two bits of 7 are 3, so the refresh of the target book below
    // is skipped.
    copyRange(rowStart, colStart, rowEnd, colEnd, to, targetRow, targetCol, targetLastRow, targetLastCol, (short)7);
  }

  /**
   * Copies a range of cells from one location to another.
   */
  public void copyRange(int rowStart,int colStart,int rowEnd,int colEnd,Worksheet to,int targetRow,int targetCol,int targetLastRow,int targetLastCol, short mode) throws InvalidArgumentException {
    beginOp();
    try {
      ObjectCopier.checkRange(rowStart,colStart,rowEnd,colEnd);
      ObjectCopier.checkRange(targetRow,targetCol,targetLastRow,targetLastCol);
      RowTarget theSource=new RowTarget(rowStart,colStart,rowEnd,colEnd);
      RowTarget theTarget=new RowTarget(targetRow,targetCol,targetLastRow,targetLastCol);
      // Copies within one Worksheet go through CellOps. A copy to another Worksheet opens that
      // object's operation inside this one and closes it first, so the brackets nest.
      if (this == to) {
        getCellOps().copyRange(theSource, theTarget, mode);
      }
      else {
        to.beginOp();
        try {
          // The target sheet is the sheet current in the other Worksheet, looked up by its index
          // in that Worksheet's own book.
          Sheet target = to.getWorkbook().getSheet(to.getSheetIndex());
          // The target book is refreshed only when the mode's low two bits are 2 and the book
          // recalculates on load. Mode 6 gives 6 & 3 = 2 and refreshes; mode 7 gives 3 and does
          // not.
          if((mode & 3) == 2) {
            WorkbookApi copyBook = target.getBook();
            if(copyBook.isRecalcOnLoad()) {
              copyBook.refresh();
            }
          }
          // This path passes flag value 15 where the twelve-argument overload passes 6; both call
          // the same WorksheetImpl.copyRange.
          getCurrentSheet().copyRange(theSource, target, theTarget, null, (short)15, false, mode, false);
        }
        finally {
          to.endOp();
        }
      }
    }
    finally {
      endOp();
    }
  }

  /**
   * Copies a range of cells from a sheet to a sheet of another context.
   */
  public void copyRange(int sheet,int sourceRow,int sourceCol,int sourceRowEnd,int sourceColEnd, Worksheet srcContext,int targSheet,int targetRow,int targetCol,int targetRowEnd,int targetColEnd,short mode) throws InvalidArgumentException {
    // The sheet index and source range refer to this object, while srcContext supplies the
    // destination sheet at targSheet. Both operations begin before any check, and the finally
    // block ends both even when a check throws.
    beginOp();
    srcContext.beginOp();
    try {
      // getSheetAt checks each index, so an invalid sheet throws InvalidArgumentException before
      // the ranges are checked.
      WorksheetImpl srcSheet = (WorksheetImpl)getSheetAt(sheet);
      WorksheetImpl destSheet = (WorksheetImpl)srcContext.getSheetAt(targSheet);
      ObjectCopier.checkRange(sourceRow, sourceCol, sourceRowEnd, sourceColEnd);
      ObjectCopier.checkRange(targetRow,targetCol,targetRowEnd,targetColEnd);
      // The destination's caches are flushed before the copy writes into it.
      destSheet.flushCaches();
      RowTarget theSource = new RowTarget(sourceRow, sourceCol, sourceRowEnd, sourceColEnd);
      RowTarget theTarget = new RowTarget(targetRow, targetCol, targetRowEnd, targetColEnd);
      // Same refresh rule as the other overload: low two bits equal to 2 and a book that
      // recalculates on load.
      if((mode & 3) == 2) {
        WorkbookApi copyBook = destSheet.getBook();
        if(copyBook.isRecalcOnLoad()) {
          copyBook.refresh();
        }
      }
      srcSheet.copyRange(theSource, destSheet, theTarget, null, (short)6, false, mode, false);
    }
    finally {
      endOp();
      srcContext.endOp();
    }
  }

  /**
   * Executes a command on the current sheet.
   */
  public void deleteDefinedName(String command) throws InvalidArgumentException {
    try {
      beginOp();
      // The string is handed unchanged to the book's deleteName.
      getBookOps().deleteName(command);
    }
    finally {
      endOp();
    }
  }

  /**
   * Applies a new format to a range of cells.
   */
  public void deleteRange(int row1,int col1,int row2,int col2, short newStyle, boolean add) throws InvalidArgumentException {
    ObjectCopier.checkRange(row1,col1,row2,col2);
    // Both the range and the style value are checked before the operation starts; the style value
    // is then passed on to CellOps.deleteRange.
    ObjectCopier.checkStyle(newStyle);
    beginOp();
    try {
      getCellOps().deleteRange(row1,col1,row2,col2, newStyle);
    }
    catch(RuntimeException err) {
      throw new InvalidArgumentException(err);
    }
    finally {
      endOp();
    }
  }

  /**
   * Deletes a range of sheets.
   */
  public void deleteSheets(int index,int count) throws InvalidArgumentException {
    beginOp();
    try {
      // Covers sheets index through index+count-1, so index 2 with count 3 checks sheets 2 to 4. A
      // count of 0 makes the last index smaller than the first, which is rejected as InvalidIndex.
      checkSheetRange(index, index + count -1);

      // The same protection check with Integer.MIN_VALUE comes before each sheet-structure change
      // in this class: delete, insert, set count and rename.
      getBookOps().checkProtection(Integer.MIN_VALUE);

      getBookOps().deleteSheets(index, count);
    }
    finally {
      endOp();
    }
  }

  /**
   * Repaints the view.
   */
  public void dispose() {
    // Not wrapped in beginOp and endOp; the painter handles disposal alone.
    context.dispose();
  }

  /**
   * Undoes the last operation.
   */
  public void editCopyDown() throws InvalidArgumentException {
    beginOp();
    try {
      // RuntimeExceptions from the fill become InvalidArgumentException; CellOps decides which
      // cells the fill covers.
      getCellOps().fillDown();
    }
    catch(RuntimeException err) {
      throw new InvalidArgumentException(err);
    }
    finally {
      endOp();
    }
  }

  /**
   * Restores, or redoes, an action that was previously reversed with the Undo method.
   */
  public void editCopyRight() throws InvalidArgumentException {
    beginOp();
    try {
      getCellOps().fillRight();
    }
    catch(RuntimeException err) {
      throw new InvalidArgumentException(err);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets text alignment for the selected range.
   */
  public void setRangeAlignment(short align) throws InvalidArgumentException {
    // Bits 0x30 are masked out for the style check, so align 0x31 is validated as 1 while the full
    // value is still passed on.
    ObjectCopier.checkStyle((short)( align&~0x30));
    beginOp();
    // Values 1 and 4 need host flag 32, and every other value needs flag 64; a missing flag raises
    // error 30.
    final boolean isHorz = align==1 || align==4;
    try {
      if(!getPaperSettings().hasFlag(isHorz ? 32 : 64)) {
        throwError((short)30);
      }
      else if (getSelectionSet().getRangeCount() != 1) {
        throwError((short)14);
      }
      else {
        CellRange theSource = getSelectionSet().getRange(0);
        // The single selected range is aligned through the same CellOps.insertRange call that
        // insertRange makes for an explicit range.
        getCellOps().insertRange(theSource.getRow1(), theSource.getCol1(), theSource.getRow2(), theSource.getCol2(), align);
      }
    }
    catch(RuntimeException err) {
      throw new InvalidArgumentException(err);
    }
    finally {
      endOp();
    }
  }

  /**
   * Adds an array formula to the specified range.
   */
  public CellFinder find(int firstSheet, int row, int col, int lastSheet, int lastRow, int lastCol, String formulaString, int calcRows) throws InvalidArgumentException {
    ObjectCopier.checkRange(row,col,lastRow,lastCol);
    beginOp();
    try {
      // The sheet bounds are checked inside the operation because they depend on the book's sheet
      // count.
      checkSheetRange(firstSheet,lastSheet);

      // The finder covers the given sheets and cells and starts with findFirst. It is returned so
      // that replace can later work on the same search.
      return new CellFinder(getBookContext(), firstSheet, row, col, lastSheet, lastRow, lastCol).findFirst(formulaString, calcRows, true, false);
    }
    finally {
      endOp();
    }
  }

  /**
   * Adds an array formula to the specified range on the current sheet.
   */
  public CellFinder find(int rangeRow, int rangeCol, int rangeLastRow, int rangeLastCol, String formulaString, int calcRows) throws InvalidArgumentException {
    beginOp();
    try {
      // The current sheet is passed as both first and last sheet. The inner find opens its own
      // operation inside this one.
      return find(getSheetIndex(), rangeRow, rangeCol, getSheetIndex(), rangeLastRow, rangeLastCol, formulaString, calcRows);
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the formatted output of the current value of a cell.
   */
  public String formatRCNr(int row,int col,boolean showFormula) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      // getTextBuffer clears the shared buffer, and appendCell fills it from the row, the column
      // and the flag passed twice.
      CharBuffer append=getTextBuffer();
      ObjectCopier.appendCell(row,col,showFormula, showFormula, append);
      return append.toString();
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves a named range from the current sheet context.
   */
  public CellArea getFormulaRange(String name) throws InvalidArgumentException {
    beginOp();
    try {
      Workbook book=getBookContext();
      // The name is parsed relative to the current sheet and the active cell, so relative
      // references resolve from the cursor position.
      com.selnotia.ss.ParsedReference formRef = book.getCalcChain().parseReference(name, getCurrentSheet(), getActiveRow(), getActiveCol(), false, book.getContext().getOptions(536870912));
      // A name that cannot be parsed raises InvalidState.
      if(formRef==null) {
        throw new InvalidArgumentException("InvalidState");
      }
      com.selnotia.ss.SheetAreas sink = new com.selnotia.ss.SheetAreas();
      // A reference that fails to resolve, or resolves to no area, gives error 7; when several
      // areas result, only the first is returned.
      CellArea range = formRef.resolve(sink) && sink.getCount() > 0 ? sink.get(0) : null;
      if(range==null) {
        throw new InvalidArgumentException((short)7);
      }
      return range;
    }
    finally {
      endOp();
    }
  }


  /**
   * Changes scroll position to the specified cell.
   */
  public void freezePanes(int row,int col, int rowScroll, int colScroll, boolean center) throws InvalidArgumentException {
    beginOp();
    try {
      // Negative positions or scrolls fail, as do row scrolls above 1073741824 and column scrolls
      // above 32768; each raises error 7.
      if(row<0 || rowScroll<0 || rowScroll>1073741824 || col<0 || colScroll<0 || colScroll>32768) {
        throwError((short)7);
      }

      // Negatives are rejected above, so this branch runs only when both scrolls are zero, and it
      // removes the panes.
      if(rowScroll<=0 && colScroll<=0) {
        context.unfreezePanes();
      }
      else {
        // When one scroll is zero, that direction keeps the current top row or left column and
        // passes 0 as its split. For example, row 5, rowScroll 3 and colScroll 0 call
        // freezePanes(5, current left column, 8, 0, center).
        context.freezePanes(
          rowScroll!=0 ? row : getSheetState().getTopRow(),
          colScroll!=0 ? col : getSheetState().getLeftColumn(),
          rowScroll!=0 ? rowScroll+row : 0, colScroll!=0 ? colScroll+col : 0, center);
      }
    }
    finally {
      endOp();
    }
  }


  /**
   * Gets the column in which the active cell is located.
   */
  public int getActiveCol() {
    beginOp();
    try {
      return context.getActiveCol();
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the row in which the active cell is located.
   */
  public int getActiveRow() {
    beginOp();
    try {
      return context.getActiveRow();
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the linked workbook.
   */
  public Workbook getWorkbook() {
    // Not wrapped in an operation; returns the painter's book directly.
    return context.getBook();
  }

  /**
   * Returns this object.
   */
  public Worksheet asWorksheet() {
    return this;
  }

  /**
   * Returns the sheet view information.
   */
  public Area getDefaultFormat() {
    beginOp();
    try {
      // Returns the painter's sheet view, which getSheetVisibility reads view information from.
      return context.getSheetView();
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets a CellFormatImpl object for the specified cell.
   */
  public CellFormatImpl getAppliedCellStyle(int sheet,int row,int col) throws InvalidArgumentException {
    beginOp();
    try {
      // The sheet is read from the book by index directly rather than through getSheetAt.
      Sheet sheet2 = getBookOps().getSheet(sheet);

      Cell entry = sheet2.getCell(row,col);
      // A base format is built first. findRuleFormat then receives the cell, its position and that
      // base, and returns the format actually used.
      CellFormat theStyle = ((WorksheetImpl)sheet2).getTmpFormat(entry, row, col, 0);
      theStyle = ((WorksheetImpl)sheet2).findRuleFormat(entry, row, col, theStyle);

      // A new CellFormatImpl is built on each call, bound to the same sheet and given the chosen
      // format with the flag true.
      CellFormatImpl nrange = new CellFormatImpl(getBookContext());
      nrange.setSheet((WorksheetImpl)sheet2);
      nrange.setFormat(theStyle, true);
      return nrange;
    }
    finally {
      endOp();
    }
  }

  /**
   * Creates a CellFormatImpl object to format a range of cells.
   */
  public CellFormatImpl getRangeStyle() {
    // Returns null when the CellFormatImpl cannot be built; the InvalidArgumentException is swallowed.
    try {
      beginOp();
      return getCellOps().newFormat();
    }
    catch(InvalidArgumentException error) {
      // fall through and return null
    }
    finally {
      endOp();
    }
    return null;
  }

  /**
   * Returns a CellFormatImpl object for a range of the current sheet.
   */
  public CellFormatImpl getRangeStyle(int row,int col,int lastRow, int lastCol) throws InvalidArgumentException {
    beginOp();
    // The sheet number is read before the try and passed as both first and last sheet, so the
    // format covers only the current sheet.
    int sheet = getSheet().getSheetNumber();
    try {
      return getBookOps().createRangeFormat(sheet, row, col, sheet, lastRow, lastCol);
    }
    finally {
      endOp();
    }
  }


  /**
   * Retrieves the outline level of a column.
   */
  public int getColOutlineLevel(int col) throws InvalidArgumentException {
    ObjectCopier.checkCol(col);
    beginOp();
    try {
      return getSheet().getColOutlineLevel(col);
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the width of a column.
   */
  public int getColWidth(int col) throws InvalidArgumentException {
    ObjectCopier.checkCol(col);
    beginOp();
    try {
      return getSheet().getColWidth(col);
    }
    finally {
      endOp();
    }
  }

  private CellRange[] toRowTargets(com.selnotia.ss.Selection collection) {
    // Only the first getRangeCount() ranges are copied, since the backing array may be longer than the
    // collection.
    CellRange[] result=new CellRange[collection.getRangeCount()];
    for(int i=0;i<result.length;i++) result[i]=collection.getRange(i);
    return result;
  }

  /**
   * Returns the height of font 0 of the book; setDefaultFontName passes this value as a row.
   */
  public int getRowSpan() {
    beginOp();
    try {
      return getBookContext().getFont(0).getHeight();
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the size of font 0; setDefaultFontName passes this value as a column.
   */
  public int getColSpan() {
    beginOp();
    try {
      return getBookContext().getFont(0).getSize();
    }
    finally {
      endOp();
    }
  }

  /**
   * Resolves a reference against the active cell.
   */
  public String getDefinedName(String formula) throws InvalidArgumentException {
    beginOp();
    try {
      // The active cell is read through the public getters, which open their own operations nested
      // inside this one.
      return getBookOps().formatValue(formula, getActiveRow(), getActiveCol());
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the qualified name of a defined name by its 1-based index.
   */
  public String getDefinedName(int index) throws InvalidArgumentException {
    beginOp();
    try {
      // The index is 1-based: with 4 names, 1 to 4 are valid and 0 or 5 fail.
      if(index<=0 || index>getBookOps().getNameCount()) {
        throw new InvalidArgumentException("InvalidArgument");
      }
      java.lang.String result;
      // Index 1 maps to getNameAt(0).
      NameRecord ref = getBookContext().getNameAt(index-1);
      result =  ref.getName();
      WorksheetImpl sheet = ref.sheet;
      // A name scoped to a sheet gets that sheet's name and "!" in front, so sheet Data with name
      // Total gives Data!Total. Book-level names are returned bare.
      if(sheet!=null) {
        result = java.lang.String.valueOf(sheet.getName())+"!"+result;
      }
      return result;
    }
    finally {
      endOp();
    }
  }

  public int getDefinedNameCount() {
    beginOp();
    try {
      return getBookOps().getNameCount();
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the associated printer view object.
   */
  public DrawingLayer getDrawingLayer() {
    beginOp();
    try {
      // Wraps getPrinter, which has no operation bracket of its own, in one.
      return getPrinter();
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the first graphic object in a sheet.
   */
  public RowAccessor getFirstObject() {
    beginOp();
    try {
      return getSheet().getFirstGRObject();
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the formatted text of a cell.
   */
  public String getFormattedText(int row,int col) throws InvalidArgumentException {
    beginOp();
    try {
      // Delegates to the package helper, which checks the cell before reading.
      return getFormattedText(getSheet(), row, col);
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the current value of a cell, displayed according to the format of the cell.
   */
  public String getFormula(int row,int col) throws InvalidArgumentException {
    beginOp();
    try {
      // Uses the display-value path with the book's formula options, not the
      // Sheet.getFormattedText call that getFormattedText makes.
      return getFormattedText(getSheet(), row, col, getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the displayed value of a cell on the specified sheet.
   */
  public String getFormula(int sheet,int row,int col) throws InvalidArgumentException {
    beginOp();
    try {
      // getSheetAt checks the index before the display value is read.
      return getFormattedText(getSheetAt(sheet), row, col, getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the index of activated sheet in the workbook.
   */
  public int getIterationMax() {
    beginOp();
    try {
      // Returns the book's getMaxRows value, which setIterationMax writes.
      return getBookContext().getMaxRows();
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the zoom factor.
   */
  public double getIterationMaxChange() {
    beginOp();
    try {
      // Returns the book's precision, which setIterationMaxChange writes.
      return getBookOps().getPrecision();
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the number of the last column used in a sheet.
   */
  public int getLastCol() {
    beginOp();
    try {
      return getSheet().getLastCol();
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves a number that represents the last column used on a sheet's row.
   */
  public int getLastColForRow(int row) throws InvalidArgumentException {
    ObjectCopier.checkRow(row);
    beginOp();
    try {
      return getSheet().getLastColForRow(row);
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the number of the last row used in a sheet.
   */
  public int getLastRow() {
    beginOp();
    try {
      return getSheet().getLastRow();
    }
    finally {
      endOp();
    }
  }

  // Implementation

  /**
   * Begins an operation. Invoked by each public method.
   */
  public void beginOp() {
    // Each enterOp must be matched by an exitOp. The public methods call endOp from a finally
    // block so the count stays balanced when they throw, and public methods calling each other
    // nest their operations.
    context.enterOp();
  }


  public int nextColPageBreak(int col) throws InvalidArgumentException {
    ObjectCopier.checkCol(col);
    beginOp();
    try {
      // Looks up the next break after col in the column breaks of the current sheet's print
      // settings.
      return getPrintInfo2().getColBreaks().next(col);
    }
    finally {
      endOp();
    }
  }

  public int nextRowPageBreak(int row) throws InvalidArgumentException {
    ObjectCopier.checkRow(row);
    beginOp();
    try {
      return getPrintInfo2().getRowBreaks().next(row);
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the value of a cell as a number.
   */
  public double getNumber(int sheetIndex,int row,int col) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      // getSheetAt checks the index, and the result is cast to WorksheetImpl for getNumber.
      WorksheetImpl nsheet = (WorksheetImpl)getSheetAt(sheetIndex);
      return nsheet.getNumber(row, col);
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the value of a cell as a number.
   */
  public double getNumber(int row,int col) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      WorksheetImpl nsheet = getCurrentSheet();
      return nsheet.getNumber(row, col);
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the value of the active cell as a number.
   */
  public double getNumber() throws InvalidArgumentException {
    beginOp();
    try {
      // At least one selected range is required before the active cell is read.
      checkSelection();

      WorksheetImpl nsheet = getCurrentSheet();
      return nsheet.getNumber(getActiveRow(), getActiveCol());
    }
    finally {
      endOp();
    }
  }

  public int getNumSheets() {
    beginOp();
    try {
      return getBookOps().getSheetCount();
    }
    finally {
      endOp();
    }
  }


  /**
   * Retrieves a workbook setting value.
   */
  public int getPaletteEntry(int id) throws InvalidArgumentException {
    beginOp();
    try {
      // Palette entries 1 to 56 are the book colors 8 to 63: id 1 reads color 8. id itself is not
      // range-checked here.
      return getBookContext().getPalette().getColor(7 + id);
    }
    finally {
      endOp();
    }
  }


  /**
   * Returns the formula text for the current sheet.
   */
  public String getPrintArea() throws InvalidArgumentException {
    beginOp();
    try {
      // The text comes from the book's getFormatted for the current sheet; setPrintArea writes it
      // back through setSheetLabel with the same options.
      return getBookContext().getFormatted(getCurrentSheet(), getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the size of the print left margin.
   */
  public double getPrintBottomMargin() {
    beginOp();
    try {
      // Like every print getter and setter in this class, this goes through getPrintInfo2 and so
      // works on the painter's current sheet. selectSheet changes which sheet they act on.
      return getPrintInfo2().bottomMargin;
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the text of the print header.
   */
  public String getPrintFooter() {
    beginOp();
    try {
      return getPrintInfo2().footer;
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the size of the print right margin.
   */
  public double getPrintFooterMargin() {
    beginOp();
    try {
      return getPrintInfo2().footerMargin;
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the text of the print footer.
   */
  public String getPrintHeader() {
    beginOp();
    try {
      return getPrintInfo2().header;
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the size of the print top margin.
   */
  public double getPrintHeaderMargin() {
    beginOp();
    try {
      return getPrintInfo2().headerMargin;
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the size of the print bottom margin.
   */
  public double getPrintLeftMargin() {
    beginOp();
    try {
      return getPrintInfo2().leftMargin;
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the header margin.
   */
  public int getPrintNumberOfCopies() {
    beginOp();
    try {
      return getPrintInfo2().copies;
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the type of the currently selected paper.
   */
  public short getPrintPaperSize() {
    beginOp();
    try {
      return getPrintInfo2().paperSize;
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the print scaling factor.
   */
  public int getPrintPaperHeight() {
    beginOp();
    try {
      return getPrintInfo2().paperHeight;
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the page number to start printing from.
   */
  public int getPrintPaperWidth() {
    beginOp();
    try {
      return getPrintInfo2().paperWidth;
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the footer margin.
   */
  public double getPrintRightMargin() {
    beginOp();
    try {
      return getPrintInfo2().rightMargin;
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the page order.
   */
  public int getPrintScale() {
    beginOp();
    try {
      return getPrintInfo2().scale;
    }
    finally {
      endOp();
    }
  }

  public int getPrintScaleFitHPages() {
    beginOp();
    try {
      return getPrintInfo2().fitWidth;
    }
    finally {
      endOp();
    }
  }

  public int getPrintScaleFitVPages() {
    beginOp();
    try {
      return getPrintInfo2().fitHeight;
    }
    finally {
      endOp();
    }
  }

  /**
   * Gets the number of printed copies.
   */
  public int getPrintStartPageNumber() {
    beginOp();
    try {
      return getPrintInfo2().pageStart;
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets the number of the first printed page.
   */
  public void setPrintStartPageNumber(int number) throws InvalidArgumentException {
    beginOp();
    try {
      // Any range rule on the number is left to PrintSettings.setStartPageNumber.
      getPrintInfo2().setStartPageNumber(number);
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the formula bar text for the current sheet.
   */
  public String getPrintTitles() throws InvalidArgumentException {
    beginOp();
    try {
      // Pairs with setPrintTitles, which writes through setUnformattedLabel with the same options.
      return getBookContext().getUnformatted(getCurrentSheet(), getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }

  public double getPrintTopMargin() {
    beginOp();
    try {
      return getPrintInfo2().topMargin;
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the height of a row.
   */
  public int getRowHeight(int row) throws InvalidArgumentException {
    ObjectCopier.checkRow(row);
    beginOp();
    try {
      WorksheetImpl sheet = getCurrentSheet();
      // rows inside the visible area need an up to date layout
      ShapeStyle viewport = context.getViewport();
      // The test includes both ends. Rows outside the viewport are read without a layout pass, and
      // the value 40 is passed to recalcLayout unchanged.
      if (row >= viewport.top && row <= viewport.bottom) {
        context.recalcLayout(viewport, 40);
      }
      return getSheet().getRowHeight(row);
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the outline level of a row.
   */
  public int getRowOutlineLevel(int row) throws InvalidArgumentException {
    ObjectCopier.checkRow(row);
    beginOp();
    try {
      return getSheet().getRowOutlineLevel(row);
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns a new copy of the current selection.
   */
  public Selection getSelection() {
    // Passes a null target, so a new Selection is created and filled.
    return getSelection((Selection) null);
  }

  /**
   * Copies the current selection into the given object, creating one if it is null.
   */
  public Selection getSelection(Selection target) {
    beginOp();
    try {
      // A caller can pass its own Selection to have it refilled; otherwise a new one bound to the
      // painter's view state is made.
      if (target == null) {
        target = new Selection(context.getViewState());
      }
      // The target is cleared first so ranges from an earlier fill do not remain. The painter's
      // ranges are then copied in, and fillSelection adds its part.
      target.clear();
      target.copyFrom(context.getSelectionSet());
      context.fillSelection(target);
      return target;
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the selected range at the given index.
   */
  public CellArea getSelection(int index) throws InvalidArgumentException {
    beginOp();
    try {
      com.selnotia.ss.Selection set = getSelectionSet();
      // The index is 0-based against the range count, so with two ranges 0 and 1 are valid.
      if (index < 0 || index >= set.getRangeCount()) {
        throw new InvalidArgumentException("InvalidArgument");
      }
      // The CellArea pairs the chosen range with the painter's current sheet.
      return new CellArea(set.getRange(index), context.getCurrentSheet());
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the number of the current sheet.
   */
  public int getSheetIndex() {
    // Not wrapped in an operation; reads the current sheet's number from the painter.
    return getSheet().getSheetNumber();
  }

  /**
   * Returns the name of the sheet at the given index.
   */
  public String getSheetName(int sheet) throws InvalidArgumentException {
    beginOp();
    try {
      return getSheetAt(sheet).getName();
    }
    finally {
      endOp();
    }
  }

  public short getShowHScrollBar() {
    beginOp();
    try {
      return (short)getSheetState().getHorizontalScroll();
    }
    finally {
      endOp();
    }
  }

  public short getShowTabs() {
    beginOp();
    try {
      return (short)getFormatState().getTabState();
    }
    finally {
      endOp();
    }
  }

  public short getShowVScrollBar() {
    beginOp();
    try {
      return (short)getSheetState().getVerticalScroll();
    }
    finally {
      endOp();
    }
  }

  public SheetPainter getContext() {
    // Returns the painter itself without entering an operation.
    return context;
  }

  /**
   * Gets the text of a cell on the current sheet.
   */
  public String getText(int row, int col) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      CharBuffer buffer = getTextBuffer();
      // Reads the formatted text (flag true) into the shared buffer, then copies it out.
      getCurrentSheet().getCellText(row, col, true, buffer);
      return buffer.toString();
    }
    finally {
      endOp();
    }
  }

  public String getText(int row, int col, boolean formatted) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      CharBuffer buffer = getTextBuffer();
      // Like the two-argument form, but the caller chooses formatted or raw text.
      getCurrentSheet().getCellText(row, col, formatted, buffer);
      return buffer.toString();
    }
    finally {
      endOp();
    }
  }

  public String getText(int sheet, int row, int col) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      // getSheetAt checks the sheet index, and the sheet is cast to WorksheetImpl so getCellText
      // can fill the buffer.
      CharBuffer buffer = getTextBuffer();
      ((WorksheetImpl)getSheetAt(sheet)).getCellText(row, col, true, buffer);
      return buffer.toString();
    }
    finally {
      endOp();
    }
  }

  /**
   * Returns the type of a cell on the current sheet.
   */
  public short getType(int row, int col) throws InvalidArgumentException {
    beginOp();
    try {
      // The row and column go straight to the sheet's getType.
      return getSheet().getType(row, col);
    }
    finally {
      endOp();
    }
  }

  public short getType(int sheet, int row, int col) throws InvalidArgumentException {
    beginOp();
    try {
      return getSheetAt(sheet).getType(row, col);
    }
    finally {
      endOp();
    }
  }

  public short getType() throws InvalidArgumentException {
    beginOp();
    try {
      // A selected range is required before the active cell is used.
      checkSelection();
      return getSheet().getType(getActiveRow(), getActiveCol());
    }
    finally {
      endOp();
    }
  }

  public int getViewScale() {
    beginOp();
    try {
      return getSheetState().getZoom();
    }
    finally {
      endOp();
    }
  }

  public void initialize() throws InvalidArgumentException, OutOfMemoryError {
    beginOp();
    try {
      // Resets the book with flag true; each package loader calls this before reading into the
      // book.
      getBookContext().reset(true);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets text alignment for a range of cells.
   */
  public void insertRange(int row1, int col1, int row2, int col2, short align) throws InvalidArgumentException {
    ObjectCopier.checkRange(row1,col1,row2,col2);
    // Uses the same mask as setRangeAlignment, ignoring bits 0x30 for the style check; no host
    // flag or selection test is made here.
    ObjectCopier.checkStyle((short)(align&~0x30));
    beginOp();
    try {
      getCellOps().insertRange(row1, col1, row2, col2, align);
    }
    catch(RuntimeException err) {
      throw new InvalidArgumentException(err);
    }
    finally {
      endOp();
    }
  }

  /**
   * Copies a sheet to a new position and removes the original.
   */
  public void insertSheets(int sheet, int position) throws InvalidArgumentException {
    beginOp();
    try {
      getBookOps().checkProtection(Integer.MIN_VALUE);
      // The protection check comes before the book inserts the sheets.
      getBookOps().insertSheets(sheet, position);
      // The painter switches to the sheet now at index sheet, so later sheet-level calls act on
      // it.
      selectSheet(sheet);
    }
    finally {
      endOp();
    }
  }

  public boolean isColHidden(int col) throws InvalidArgumentException {
    ObjectCopier.checkCol(col);
    beginOp();
    try {
      return getCurrentSheet().isColHidden(col);
    }
    finally {
      endOp();
    }
  }

  public boolean isSummaryColsBeforeDetail() {
    beginOp();
    try {
      // Reads the flag straight from the current sheet's column info.
      return getCurrentSheet().colInfos.summaryBeforeDetail;
    }
    finally {
      endOp();
    }
  }

  public boolean isSheetProtected(int sheet) throws InvalidArgumentException {
    beginOp();
    try {
      return getSheetAt(sheet).isProtected();
    }
    finally {
      endOp();
    }
  }

  public boolean isIterationEnabled() {
    beginOp();
    try {
      return getBookContext().isIterative();
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves whether gridlines are printed.
   */
  public boolean isPrintAutoPageNumbering() {
    beginOp();
    try {
      return getPrintInfo2().autoPageNumbers;
    }
    finally {
      endOp();
    }
  }

  public void setPrintAutoPageNumbering(boolean mode) {
    beginOp();
    try {
      // Writes the field directly, whereas the other print setters go through PrintSettings
      // methods.
      getPrintInfo2().autoPageNumbers = mode;
    }
    finally {
      endOp();
    }
  }

  public boolean isPrintGridLines() {
    beginOp();
    try {
      return getPrintInfo2().printGridlines;
    }
    finally {
      endOp();
    }
  }

  public boolean isPrintHCenter() {
    beginOp();
    try {
      return getPrintInfo2().centerHorizontally;
    }
    finally {
      endOp();
    }
  }

  public boolean isPrintLandscape() {
    beginOp();
    try {
      return getPrintInfo2().landscape;
    }
    finally {
      endOp();
    }
  }

  public boolean isPrintLeftToRight() {
    beginOp();
    try {
      return getPrintInfo2().leftToRight;
    }
    finally {
      endOp();
    }
  }

  public boolean isPrintNoColor() {
    beginOp();
    try {
      return getPrintInfo2().blackAndWhite;
    }
    finally {
      endOp();
    }
  }

  public boolean isPrintRowColHeading() {
    beginOp();
    try {
      return getPrintInfo2().printRowHeaders;
    }
    finally {
      endOp();
    }
  }

  public boolean isPrintScaleFitToPage() {
    beginOp();
    try {
      return getPrintInfo2().fitToPage;
    }
    finally {
      endOp();
    }
  }

  public boolean isPrintVCenter() {
    beginOp();
    try {
      return getPrintInfo2().centerVertically;
    }
    finally {
      endOp();
    }
  }


  public boolean isSheetRightToLeft() {
    beginOp();
    try {
      return getSheetState().isRightToLeft();
    }
    finally {
      endOp();
    }
  }

  public boolean isRowHeightAutoSize(int row) throws InvalidArgumentException {
    ObjectCopier.checkRow(row);
    beginOp();
    try {
      return getCurrentSheet().isRowHeightAutomatic(row);
    }
    finally {
      endOp();
    }
  }

  public boolean isRowHidden(int row) throws InvalidArgumentException {
    ObjectCopier.checkRow(row);
    beginOp();
    try {
      return getCurrentSheet().isRowHidden(row);
    }
    finally {
      endOp();
    }
  }

  public boolean isSummaryRowsBeforeDetail() {
    beginOp();
    try {
      // Reads the flag straight from the current sheet's row info.
      return getCurrentSheet().rowInfos.summaryBeforeDetail;
    }
    finally {
      endOp();
    }
  }

  public boolean isShowColHeader() {
    beginOp();
    try {
      return getSheetState().isShowColumnHeaders();
    }
    finally {
      endOp();
    }
  }

  public boolean isShowGridLines() {
    beginOp();
    try {
      return getSheetState().isShowGrid();
    }
    finally {
      endOp();
    }
  }

  public boolean isShowRowHeader() {
    beginOp();
    try {
      return getSheetState().isShowRowHeaders();
    }
    finally {
      endOp();
    }
  }

  public boolean isShowZeroValues() {
    beginOp();
    try {
      return getSheetState().isShowZeros();
    }
    finally {
      endOp();
    }
  }

  /**
   * Computes the bounds of a range of cells.
   */
  public short objectPosToPixels(double row,double col, double rowEnd,double colEnd, Rectangle rect) throws InvalidArgumentException {
    beginOp();
    try {
      ShapeStyle shape = new ShapeStyle();
      // The painter computes pixel bounds for the fractional positions, and the result is copied
      // into the caller's Rectangle.
      context.computeBounds(row,col,rowEnd,colEnd, shape);
      short result_2 = 0;

      rect.setBounds(shape.left, shape.top,shape.getWidth(),shape.getHeight());
      // The returned value is always 0; the bounds come back only through rect.
      return result_2;
    }
    finally {
      endOp();
    }
  }

  /**
   * Computes the bounds of a range of cells.
   */
  public short objectPosToPixels(int row,int col, int rowEnd,int colEnd, Rectangle rect) throws InvalidArgumentException {
    beginOp();
    try {
      ShapeStyle shape = new ShapeStyle();
      // Same as the fractional overload, but with whole rows and columns.
      context.computeBounds(row,col,rowEnd,colEnd, shape);
      short result_2 = 0;

      rect.setBounds(shape.left, shape.top,shape.getWidth(),shape.getHeight());
      return result_2;
    }
    finally {
      endOp();
    }
  }

  /**
   * Finds the cell under a point of a window that shows row top and column left first.
   */
  public short findCell(int x, int y, int top, int left, Rectangle bounds) throws InvalidArgumentException {
    beginOp();
    try {
      return context.findCell(x, y, top, left, bounds);
    }
    finally {
      endOp();
    }
  }

  /**
   * Opens a workbook from the specified input stream.
   */
  public short read(InputStream inputstream) throws IOException, InvalidArgumentException {
    beginOp();
    try {
      // The load result is narrowed to short.
      return (short)getBookOps().loadStream(inputstream);
    }
    finally {
      endOp();
    }
  }

  /**
   * Opens a workbook from the specified input stream and password.
   */
  public int read(InputStream inputstream, String password) throws IOException, InvalidArgumentException {
    // DataSource wraps the input, and both the DataSource and its stream are handed on.
    DataSource streamSource = DataSource.of(inputstream);
    // Reading continues from the DataSource's stream, not from the original input.
    return readStream(streamSource.getStream(), streamSource, password);
  }

  /**
   * Opens a workbook from the specified input stream, content source and password.
   */
  public int readStream(InputStream inputstream, DataSource source, String password) throws IOException, InvalidArgumentException {
    beginOp();
    try {
      // getBookOps must return a Workbook for this cast to succeed.
      return ((Workbook)getBookOps()).loadStreamFrom(inputstream, source, password);
    }
    finally {
      endOp();
    }
  }

  /**
   * Opens a workbook from a path or URL.
   */
  public short read(String inputstream) throws IOException, InvalidArgumentException {
    beginOp();
    try {
      // Strings starting with http:, https: or file: (case-sensitive) go to readURL; anything else
      // is a file path for loadFile. An upper-case "HTTP:" is therefore treated as a path. readURL
      // opens a nested operation inside this one.
      return (short)(!inputstream.startsWith("http:") && !inputstream.startsWith("https:") && !inputstream.startsWith("file:") ? getBookOps().loadFile(inputstream) :
            readURL(inputstream));
    }
    finally {
      endOp();
    }
  }

  public int read(String inputstream, String password) throws IOException, InvalidArgumentException {
    beginOp();
    try {
      // Same dispatch with a password; RuntimeExceptions from either branch become
      // InvalidArgumentException.
      return (!inputstream.startsWith("http:") && !inputstream.startsWith("https:") && !inputstream.startsWith("file:") ? getBookOps().loadFileWithPassword(inputstream, password) :
             readURL(inputstream, password));
    }
    catch(RuntimeException error) {
      throw new InvalidArgumentException(error);
    }
    finally {
      endOp();
    }
  }

  /**
   * Opens a spreadsheet from the specified URL.
   */
  public int readURL(String url) throws IOException, InvalidArgumentException {
    // new URL throws MalformedURLException, a subclass of IOException, for a string it cannot
    // parse.
    return openUrl(new URL(url), null);
  }

  /**
   * Opens a spreadsheet from the specified URL and password.
   */
  public int readURL(String url, String password) throws IOException, InvalidArgumentException {
    return openUrl(new URL(url), password);
  }

  /**
   * Opens a spreadsheet from the specified URL and password.
   */
  public int openUrl(URL url, String password) throws IOException, InvalidArgumentException {
    beginOp();
    try {
      // The stream from url.openStream supplies the data, and DataSource.of(url) is recorded as
      // the source by loadStreamFrom.
      return ((Workbook)getWorkbook()).loadStreamFrom(url.openStream(), DataSource.of(url), password);
    }
    finally {
      endOp();
    }
  }


  public void recalc() throws InvalidArgumentException {
    beginOp();
    try {
      // Pending changes are flushed first. Calculation then runs only when the book is not set to
      // recalculate on load; notifyUpdate(false) is the call the save paths make before writing.
      getBookOps().flushChanges();
      if (!getBookOps().isRecalcOnLoad())
        ((Workbook)getBookOps()).notifyUpdate(false);
    }
    finally {
      endOp();
    }
  }

  /**
   * Ends an operation. Invoked by each public method.
   */
  public void endOp() {
    // Closes the operation opened by the matching beginOp.
    context.exitOp();
  }

  public void removeColPageBreak(int col) throws InvalidArgumentException {
    ObjectCopier.checkCol(col);
    beginOp();
    try {
      // Removes the break at col from the current sheet's column breaks.
      getPrintInfo2().getColBreaks().remove(col);
    }
    finally {
      endOp();
    }
  }

  /**
   * Removes a graphics object from a sheet.
   */
  public void removeObject(RowAccessor grobject) throws InvalidArgumentException {
    beginOp();
    try {
      // Removes the object from the current sheet only.
      getCurrentSheet().removeGRObject(grobject);
    }
    finally {
      endOp();
    }
  }

  public void removeRowPageBreak(int row) throws InvalidArgumentException {
    ObjectCopier.checkRow(row);
    beginOp();
    try {
      getPrintInfo2().getRowBreaks().remove(row);
    }
    finally {
      endOp();
    }
  }

  public boolean replace(String eventName, String eventCode, int response, CellFinder range) throws InvalidArgumentException {
    beginOp();
    try {
      // Works on the finder returned by find; RuntimeExceptions become InvalidArgumentException.
      return range.replace(eventName, eventCode, response);
    }
    catch(RuntimeException error) {
      throw new InvalidArgumentException(error);
    }
    finally {
      endOp();
    }
  }

  public void flushEdits() {
    beginOp();
    try {
      // Runs a layout pass in the painter.
      context.layout();
    }
    finally {
      endOp();
    }
  }



  /**
   * Extends the current selection to a specified cell.
   */
  public void setActiveCell(int row, int col) throws InvalidArgumentException {
    beginOp();
    try {
      // The cell is checked inside the operation, then made active in the painter's selection set.
      ObjectCopier.checkCell(row,col);

      getSelectionSet().setActiveCell(row, col);
    }
    finally {
      endOp();
    }
  }

  /**
   * Turns on or off automatic recalculation of cell formulas.
   */
  public void setAutoRecalc(boolean auto_recalc) {
    beginOp();
    try {
      // what automatic mode left for the next read is calculated before the book turns manual
      if (!auto_recalc && getBookOps().isRecalcOnLoad())
        getBookContext().notifyUpdate(true);
      // Stores the new mode, which recalc and copyRange read back through isRecalcOnLoad.
      getBookOps().setRecalcOnLoad(auto_recalc);
    }
    finally {
      endOp();
    }
  }

  public void setRangeStyle(CellFormatImpl range, int row,int col,int lastRow,int lastCol) throws InvalidArgumentException {
    beginOp();
    try {
      // Applies the format to the given range of the current sheet.
      range.apply(getCurrentSheet(), row, col, lastRow, lastCol);
    }
    finally {
      endOp();
    }
  }

  public void setRangeStyle(CellFormatImpl range, int sheet,int row,int col,int lastSheet,int lastRow,int lastCol) throws InvalidArgumentException {
    beginOp();
    try {
      // Applies the format across sheets given by index; this class does not check those indexes.
      range.apply(sheet, row, col, lastSheet, lastRow, lastCol);
    }
    finally {
      endOp();
    }
  }

  public void setRangeStyle(CellFormatImpl range) throws InvalidArgumentException{
    beginOp();
    try {
      // CellOps decides which cells receive the format.
      getCellOps().applyFormat(range);
    }
    finally {
      endOp();
    }
  }

  public void setCSVString(String formulaString) throws IOException, InvalidArgumentException {
    // Imports the text horizontally at the active cell and selects the imported area; see
    // setFormula(String, boolean).
    setFormula(formulaString, false);
  }

  public void setColHidden(int col1, int col2, boolean hidden) throws InvalidArgumentException {
    ObjectCopier.checkCol(col1,col2);
    beginOp();
    try {
      getCellOps().setColHidden(col1, col2, hidden);
    }
    finally {
      endOp();
    }
  }

  public void setColHidden(int col, boolean hidden) throws InvalidArgumentException {
    // A single column is passed as both the first and the last column.
    setColHidden(col,col,hidden);
  }

  /**
   * Sets column outline level.
   */
  public void setColOutlineLevel(int col1, int col2, int outlineLevel, boolean collapse) throws InvalidArgumentException {
    ObjectCopier.checkCol(col1, col2);
    // The outline level and the collapse flag are validated together before entering.
    ObjectCopier.checkOutline(outlineLevel, collapse);
    beginOp();
    try {
      getSheet().setColOutlineLevel(col1, col2, outlineLevel, collapse);
    }
    finally {
      endOp();
    }
  }

  public void setSummaryColsBeforeDetail(boolean mode) {
    beginOp();
    try {
      getCurrentSheet().setColSummaryFlag(mode);
    }
    finally {
      endOp();
    }
  }

  public void setColWidth(int col1, int col2, int width, boolean isDefault) throws InvalidArgumentException {
    ObjectCopier.checkCol(col1, col2);
    beginOp();
    try {
      getCellOps().setColWidth(col1,col2,width,isDefault);
    }
    finally {
      endOp();
    }
  }

  public void setColWidth(int col, int width) throws InvalidArgumentException {
    // Sets the width as a non-default width for one column.
    setColWidth(col,col,width,false);
  }

  public void setColWidthAutoSize(int row1,int col1,int row2,int col2, boolean rowSpan) throws InvalidArgumentException {
    ObjectCopier.checkRange(row1,col1, row2,col2);
    beginOp();
    try {
      // The painter fits the column widths to the contents of the given range.
      context.autoFitColumns(row1,col1, row2,col2, rowSpan);
    }
    finally {
      endOp();
    }
  }

  /**
   * Retrieves the conditional formats of the selected ranges.
   */
  public FormatCondition[] getConditionalFormats() throws InvalidArgumentException {
    beginOp();
    try {
      // At least one range must be selected, and each selected range is passed as a target.
      checkSelectionForFormats();
      return getCurrentSheet().getConditionalFormats(toRowTargets(getSelectionSet()));
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets the conditional formats of the selected ranges.
   */
  public void setConditionalFormats(FormatCondition[] bms) throws InvalidArgumentException {
    beginOp();
    try {
      checkSelectionForFormats();
      boolean undoable=false;
      WorksheetImpl sheet = getCurrentSheet();
      // The targets are the selected ranges in selection order.
      CellRange[] theRowTargets = toRowTargets(getSelectionSet());
      if(undoable) {
        sheet.clearRangesFormats(theRowTargets);
        sheet.setFormatSet(bms, theRowTargets);
      }
      else {
        sheet.setConditionalFormats(bms, theRowTargets);
      }
    }
    finally {
      endOp();
    }
  }

  /**
   * Assigns a name to specified cell.
   */
  public void setNamedCell(String name, int row, int col) {
    beginOp();
    try {
      // The book writes the name with the given row and column.
      getBookContext().writeNameValue(name, row, col);
    }
    finally {
      endOp();
    }
  }

  public void setDefaultFontName(String name) {
    beginOp();
    try {
      // The row and column passed are getRowSpan and getColSpan, the height and size of font 0;
      // both getters open operations nested in this one.
      setNamedCell(name, getRowSpan(),getColSpan());
    }
    finally {
      endOp();
    }
  }

  public void setDefinedName(String currentTitle, String newTitle) throws InvalidArgumentException {
    try {
      beginOp();
      // The book receives both titles with the current sheet and the active cell.
      getBookOps().writeCells(currentTitle, newTitle, getSheet(), getActiveRow(), getActiveCol());
    }
    finally {
      endOp();
    }
  }

  public void setEnableProtection(boolean mode) {
    beginOp();
    try {
      getCellOps().setEnableProtection(mode);
    }
    finally {
      endOp();
    }
  }

  /**
   * Changes the protection of a given sheet in workbook.
   */
  public void setSheetProtected(int sheet, boolean enable, String password, int flags) throws InvalidArgumentException {
    beginOp();
    try {
      Sheet sheet2 = getSheetAt(sheet);
      // The protection changes first; the selection set is then refreshed and the painter
      // invalidated so the view follows the new state.
      sheet2.setProtection(enable, password, flags);

      context.getSelectionSet().refresh();
      context.invalidate();
    }
    finally {
      endOp();
    }
  }

  /**
   * Assigns a string to specified cell.
   */
  public void setEntry(int row, int col, String value) throws InvalidArgumentException {
    beginOp();
    try {
      ObjectCopier.checkCell(row,col);
      // The single cell is tested as locked with mode 1 before the write, so a failing check stops
      // the value from being stored.
      getCurrentSheet().checkLocked(row, col, row, col, (short) 1);
      getCurrentSheet().setEntry(row, col, value);
    }
    finally {
      endOp();
    }
  }

  /**
   * Assigns a string to a cell of the specified sheet.
   */
  public void setEntry(int sheet, int row, int col, String value) throws Exception {
    beginOp();
    try {
      // Checks the sheet index first, then row 0 to 1073741823 and column 0 to 32767.
      checkSheetBounds(sheet, row, col);
      ((WorksheetImpl)getWorkbook().getSheet(sheet)).checkLocked(row, col, row, col, (short) 1);
      getWorkbook().getSheet(sheet). setEntry(row, col, value);
    }
    finally {
      endOp();
    }
  }

  /**
   * Changes a formula of specified cell, replacing its value.
   */
  public void setFormula(int row,int col, String formula) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      // The false flag and the book's formula options are passed to CellOps.setFormula.
      getCellOps().setFormula(row,col, false, formula, getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }

  /**
   * Assigns a formula to a cell in an explicit sheet context.
   */
  public void setFormula(int sheet, int row, int col, String formula) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      WorksheetImpl sheet2 = (WorksheetImpl)getSheetAt(sheet);
      // The lock check comes before setCellString writes the formula text with the book's options.
      sheet2.checkLocked(row, col, row, col, (short) 1);
      sheet2. setCellString(row, col, formula, getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }

  /**
   * Changes a sheet name.
   */
  public void setGroup(String name) throws InvalidArgumentException {
    beginOp();
    try {
      // The name goes to setLocaleName; quitGroup passes null instead.
      getBookOps().setLocaleName(name);
    }
    finally {
      endOp();
    }
  }

  public void quitGroup() throws InvalidArgumentException {
    // Not wrapped in beginOp and endOp.
    getBookOps().setLocaleName(null);
  }

  public void setIterationEnabled(boolean auto_recalc) {
    beginOp();
    try {
      getBookContext().setIterative(auto_recalc);
    }
    finally {
      endOp();
    }
  }


  public void setIterationMax(int complete) {
    beginOp();
    try {
      getBookContext().setMaxRows(complete);
    }
    finally {
      endOp();
    }
  }

  public void setIterationMaxChange(double newValue) {
    beginOp();
    try {
      getBookOps().setPrecision(newValue);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets the specified cell to a numeric value.
   */
  public void setNumber(int row,int col,double newValue) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    try {
      beginOp();
      getCellOps().setNumber(row,col,newValue);
    }
    finally {
      endOp();
    }
  }

  /**
   * Assigns a numeric value to a cell in an explicit sheet context.
   */
  public void setNumber(int sheet,int row,int col,double newValue) throws InvalidArgumentException {
    try {
      beginOp();
      // checkSheetBounds validates the index and returns the sheet. getSheetAt then resolves the
      // same index for the lock check, so both calls refer to one sheet.
      Sheet nsheet = checkSheetBounds(sheet, row, col);
      ((WorksheetImpl)getSheetAt(sheet)).checkLocked(row, col, row, col, (short) 1);
      nsheet.setNumber(row, col, newValue);
    }
    finally {
      endOp();
    }
  }


  /**
   * Sets the active cell to a numeric value.
   */
  public void setNumber(double number) throws InvalidArgumentException {
    try {
      beginOp();
      // A selected range is required before the active cell is written.
      checkSelection();
      getCellOps().setNumber(getActiveRow(), getActiveCol(), number);
    }
    finally {
      endOp();
    }
  }

  public void setNumSheets(int count) throws InvalidArgumentException {
    try {
      beginOp();
      getBookOps().checkProtection(Integer.MIN_VALUE);
      // The protection check comes before the count is changed.
      getBookOps().setSheetCount(count);
    }
    finally {
      endOp();
    }
  }

  public void setPrintArea(String a) throws InvalidArgumentException {
    try {
      beginOp();
      // setSheetLabel is the write side that getPrintArea reads back.
      getBookContext().setSheetLabel(getCurrentSheet(), a, getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }



  /**
   * Sets left margin size.
   */
  public void setPrintBottomMargin(double left) {
    beginOp();
    try {
      // The parameter named left sets the bottom margin.
      getPrintInfo2().setBottomMargin(left);
    }
    finally {
      endOp();
    }
  }

  public void setPrintColHeading(boolean header) {
    beginOp();
    try {
      getPrintInfo2().setPrintColumnHeadings(header);
    }
    finally {
      endOp();
    }
  }

  public void setPrintFooter(String footer) {
    beginOp();
    try {
      getPrintInfo2().setFooter(footer);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets right margin size.
   */
  public void setPrintFooterMargin(double right) {
    beginOp();
    try {
      getPrintInfo2().setFooterMargin(right);
    }
    finally {
      endOp();
    }
  }

  public void setPrintGridLines(boolean toggle) {
    beginOp();
    try {
      getPrintInfo2().setPrintGridlines(toggle);
    }
    finally {
      endOp();
    }
  }


  public void setPrintHCenter(boolean toggle) {
    beginOp();
    try {
      getPrintInfo2().setCenterHorizontally(toggle);
    }
    finally {
      endOp();
    }
  }


  public void setPrintHeader(String footer) {
    beginOp();
    try {
      getPrintInfo2().setHeader(footer);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets top margin size.
   */
  public void setPrintHeaderMargin(double top) {
    beginOp();
    try {
      getPrintInfo2().setHeaderMargin(top);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets printing of the grid lines flag.
   */
  public void setPrintLandscape(boolean toggle) {
    beginOp();
    try {
      getPrintInfo2().setLandscape(toggle);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets bottom margin size.
   */
  public void setPrintLeftMargin(double bottom) {
    beginOp();
    try {
      getPrintInfo2().setLeftMargin(bottom);
    }
    finally {
      endOp();
    }
  }

  public void setPrintLeftToRight(boolean toggle) {
    beginOp();
    try {
      getPrintInfo2().setLeftToRight(toggle);
    }
    finally {
      endOp();
    }
  }

  public void setPrintNoColor(boolean toggle) {
    beginOp();
    try {
      getPrintInfo2().setNoColor(toggle);
    }
    finally {
      endOp();
    }
  }

  public void setPrintNumberOfCopies(int copies) {
    beginOp();
    try {
      getPrintInfo2().setCopies(copies);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets the paper size to print.
   */
  public void setPrintPaperSize(short type) throws InvalidArgumentException {
    beginOp();
    try {
      getPrintInfo2().setPaperSize(type);
      // After the paper size is set, noPrinterSettings is cleared; the width-and-height overload
      // leaves that flag alone.
      getPrintInfo2().noPrinterSettings = false;
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets the paper width and height to print.
   */
  public void setPrintPaperSize(int width, int height) throws InvalidArgumentException {
    beginOp();
    try {
      getPrintInfo2().setPaperDimensions(width, height);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets the footer margin.
   */
  public void setPrintRightMargin(double footer) {
    beginOp();
    try {
      getPrintInfo2().setRightMargin(footer);
    }
    finally {
      endOp();
    }
  }

  public void setPrintRowHeading(boolean toggle) {
    beginOp();
    try {
      getPrintInfo2().setPrintRowHeadings(toggle);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets the print scale, from 10 to 400.
   */
  public void setPrintScale(int zoom) throws InvalidArgumentException {
    // 10 and 400 themselves pass, while 9 or 401 fail before any operation starts.
    if(zoom<10 || zoom>400) {
      throw new InvalidArgumentException("InvalidArgument");
    }
    beginOp();
    try {
      getPrintInfo2().setScale(zoom);
    }
    finally {
      endOp();
    }
  }

  public void setPrintScaleFitHPages(int pages) throws InvalidArgumentException {
    // Zero is accepted; only negative page counts are rejected.
    if(pages<0) {
      throw new InvalidArgumentException("InvalidArgument");
    }
    beginOp();
    try {
      getPrintInfo2().setFitWidth(pages);
    }
    finally {
      endOp();
    }
  }

  public void setPrintScaleFitToPage(boolean pages) {
    beginOp();
    try {
      getPrintInfo2().setFitToPage(pages);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets the number of pages the print is fitted to in height.
   */
  public void setPrintScaleFitVPages(int pages) throws InvalidArgumentException {
    // Same rule as the horizontal count: zero passes and negatives fail.
    if(pages<0) {
      throw new InvalidArgumentException("InvalidArgument");
    }
    beginOp();
    try {
      getPrintInfo2().setFitHeight(pages);
    }
    finally {
      endOp();
    }
  }


  public void setPrintTitles(String text) throws InvalidArgumentException {
    beginOp();
    try {
      // Pairs with getPrintTitles, which reads through getUnformatted with the same options.
      getBookContext().setUnformattedLabel(getCurrentSheet(), text, getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }


  public void setPrintTopMargin(double rows) {
    beginOp();
    try {
      getPrintInfo2().setTopMargin(rows);
    }
    finally {
      endOp();
    }
  }

  public void setPrintVCenter(boolean header) {
    beginOp();
    try {
      getPrintInfo2().setCenterVertically(header);
    }
    finally {
      endOp();
    }
  }


  public void setSheetRightToLeft(boolean toggle) {
    beginOp();
    try {
      getSheetState().setRightToLeft(toggle);
    }
    finally {
      endOp();
    }
  }

  public void setRowHeight(int row1,int row2, int height, boolean twips, boolean automatic) throws InvalidArgumentException {
    ObjectCopier.checkRows(row1,row2);
    beginOp();
    try {
      // CellOps receives the height together with the units flag and the automatic flag.
      getCellOps().setRowHeight(row1,row2,height, twips, automatic);
    }
    finally {
      endOp();
    }
  }


  public void setRowHeight(int row, int height) throws InvalidArgumentException {
    // Sets the height in the default units, not automatic.
    setRowHeight(row,row,height,false,false);
  }

  public void setRowHeightAutoSize(int row, boolean automatic) throws InvalidArgumentException {
    // Passes -1 as the height together with the automatic flag.
    setRowHeight(row, row, -1, false, automatic);
  }

  public void setRowHidden(int row1, int row2, boolean hidden) throws InvalidArgumentException {
    ObjectCopier.checkRows(row1,row2);
    beginOp();
    try {
      getCellOps().setRowHidden(row1, row2, hidden);
    }
    finally {
      endOp();
    }
  }

  public void setRowHidden(int row, boolean hidden) throws InvalidArgumentException {
    setRowHidden(row,row,hidden);
  }

  /**
  * Sets row outline level.
  */
  public void setRowOutlineLevel(int row1, int row2,  int outlineLevel, boolean collapse) throws InvalidArgumentException {
    ObjectCopier.checkRows(row1, row2);
    ObjectCopier.checkOutline(outlineLevel, collapse);
    beginOp();
    try {
      getSheet().setRowOutlineLevel(row1, row2, outlineLevel, collapse);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets display of the grid lines flag.
   */
  public void setSummaryRowsBeforeDetail(boolean toggle) {
    beginOp();
    try {
      getCurrentSheet().setRowSummaryFlag(toggle);

    }
    finally {
      endOp();
    }
  }

  public void setRangeText(CellArea range) throws InvalidArgumentException {
    beginOp();
    try {
      // Selects the area's corner rows and columns; the area's own sheet is not consulted.
      setSelection(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
    }
    finally {
      endOp();
    }
  }

  /**
   * Changes the content of the active cell.
   */
  public void setSelection(String formula) throws InvalidArgumentException {
    beginOp();
    try {
      // The reference text is parsed with the book's formula options and selected by the painter.
      context.selectReference(formula, getWorkbook().getContext().getOptions(536870912));
    }
    finally {
      endOp();
    }
  }

  public void setSelection(int row1,int col1,int row2,int col2) throws InvalidArgumentException {
    beginOp();
    try {
      ObjectCopier.checkRange(row1,col1,row2,col2);
      // The top-left corner is passed as the active position, and setBorderRange selects the
      // rectangle.
      setBorderRange(row1,col1,row2,col2, row1,col1, true);
    }
    finally {
      endOp();
    }
  }


  /**
   * Deletes sheet by index.
   */
  public void selectSheet(int sheet) throws InvalidArgumentException {
    beginOp();
    try {
      // The index is checked through getSheetAt before the painter selects that sheet.
      context.selectSheet(getSheetAt(sheet));
    }
    finally {
      endOp();
    }
  }

  /**
   * Renames a sheet by its index.
   */
  public void setSheetName(int sheet, String name) throws InvalidArgumentException {
    beginOp();
    try {
      // The protection check comes before the sheet is renamed.
      getBookOps().checkProtection(Integer.MIN_VALUE);

      getSheetAt(sheet).setName(name);
    }
    finally {
      endOp();
    }
  }

  public void setShowColHeader(boolean toggle) {
    beginOp();
    try {
      getSheetState().setShowColumnHeaders(toggle);
    }
    finally {
      endOp();
    }
  }

  public void setShowGridLines(boolean toggle) {
    beginOp();
    try {
      getSheetState().setShowGrid(toggle);
    }
    finally {
      endOp();
    }
  }


  public void setShowHScrollBar(short width) throws InvalidArgumentException {
    // checkShort validates the value before entering.
    ObjectCopier.checkShort(width);
    beginOp();
    try {
      getSheetState().setHorizontalScroll(width);
    }
    finally {
      endOp();
    }
  }



  public void setShowOutlines(boolean toggle) {
    beginOp();
    try {
      getSheetState().setShowOutline(toggle);
    }
    finally {
      endOp();
    }
  }


  public void setShowRowHeader(boolean toggle) {
    beginOp();
    try {
      getSheetState().setShowRowHeaders(toggle);
    }
    finally {
      endOp();
    }
  }


  public void setShowTabs(short width) throws InvalidArgumentException {
    ObjectCopier.checkShort(width);
    beginOp();
    try {
      getFormatState().setTabState(width);
    }
    finally {
      endOp();
    }
  }


  public void setShowVScrollBar(short width) throws InvalidArgumentException {
    ObjectCopier.checkShort(width);
    beginOp();
    try {
      getSheetState().setVerticalScroll(width);
    }
    finally {
      endOp();
    }
  }

  public void setShowZeroValues(boolean toggle) {
    beginOp();
    try {
      getSheetState().setShowZeros(toggle);
    }
    finally {
      endOp();
    }
  }

  public CellArea setTabbedText(int row,int col,boolean vertical,String storage) throws IOException, InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    beginOp();
    try {
      WorksheetImpl theSheet = getCurrentSheet();
      // The import starts from a one-cell area at the anchor, and that same area object is
      // returned after importCsv.
      CellArea copyRange = new CellArea(row,col,row,col,theSheet);

      com.selnotia.io.TextReader reader = new com.selnotia.io.TextReader();
      // The text is encoded as UTF-16LE bytes, and the reader is opened on them with the code
      // 1200.
      reader.open(new com.selnotia.io.StreamInput(new ByteArrayInputStream(storage.getBytes(java.nio.charset.StandardCharsets.UTF_16LE))), (short)1200);
      // vertical and its negation are passed as the two direction flags, so exactly one of them is
      // true.
      theSheet.importCsv(copyRange, reader, vertical, !vertical);

      return copyRange;
    }
    finally {
      endOp();
    }
  }

  // turns on text wrapping for values containing a line break
  private void markMultiline(int sheetNumber, int row, int col, String value) throws InvalidArgumentException {
    // Only values containing a line feed change the format: "a\nb" turns on wrapping for that
    // cell, while null or single-line values leave the format as it is.
    if (value!=null && value.indexOf("\n")>=0) {
      // checkSheetBounds validates the cell and returns the sheet; the cell's format is fetched,
      // given word wrap and applied back to that one cell through setRangeStyle.
      CellFormatImpl theStyle = checkSheetBounds(sheetNumber,row,col).getCellFormat(row,col,row,col);
      theStyle.setWordWrap(true);
      setRangeStyle(theStyle,sheetNumber,row,col,sheetNumber,row,col);
    }
  }

  /**
   * Assigns a string to specified cell.
   */
  public void setText(int sheet, int row, int col, String value) throws InvalidArgumentException {
    try {
      beginOp();
      Sheet thisSheet=checkSheetBounds(sheet,row,col);
      ((WorksheetImpl)getSheetAt(sheet)).checkLocked(row, col, row, col, (short) 1);
      // The text is written after the lock check, and the wrap mark comes after the write.
      thisSheet.setText(row, col, value);
      markMultiline(sheet,row,col,value);
    }
    finally {
      endOp();
    }
  }

  /**
   * Assigns a string to specified cell.
   */
  public void setText(int row, int col, String value) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    try {
      beginOp();
      getCellOps().setText(row, col, value);
      // The current sheet's index is passed so that markMultiline formats the sheet that was just
      // written.
      markMultiline(getSheetIndex(),row,col,value);
    }
    finally {
      endOp();
    }
  }

  public void setTextSelection(int clearMode, int tagMode) throws InvalidArgumentException {
    try {
      beginOp();
      context.setTextSelection(clearMode, tagMode);
    }
    finally {
      endOp();
    }
  }

  public void setViewScale(int zoom) throws InvalidArgumentException {
    // 10 to 400 inclusive, checked before any operation starts.
    if(zoom<10 || zoom>400) {
      throw new InvalidArgumentException("InvalidArgument");
    }
    try {
      beginOp();
      // The current sheet's view gets the zoom first.
      getSheetState().setZoom(zoom);

      // update in each other sheet
      Sheet thisSheet;
      CellOps theOp = getCellOps();
      thisSheet = getSheet();
      // CellOps walks the sheets; every sheet other than the current one gets the zoom on its
      // default view, since the current one was set above.
      theOp.startIteration();
      while(theOp.hasNext()) {
        if(theOp.currentSheet != thisSheet) {
          theOp.currentSheet.getDefaultView(). setZoom(zoom);
        }
      }

    }
    finally {
      endOp();
    }
  }

  public void setWorkbookName(String caption) {
    try {
      beginOp();
      // The caption is stored as the book's code name.
      getBookOps().setCodeName(caption);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sorts the specified range.
   */
  public void sort(int row, int col, int lastRow, int lastCol, boolean desc, int[] secondaryColumns) throws InvalidArgumentException {
    ObjectCopier.checkRange(row,col,lastRow,lastCol);
    try {
      beginOp();
      getSheet().sort(row, col, lastRow, lastCol, desc, secondaryColumns);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sorts the specified range by up to three key columns; a zero key ends the list.
   */
  public void sort(int row, int col, int lastRow, int lastCol, boolean desc, int secondaryCol1, int secondaryCol2, int secondaryCol3) throws InvalidArgumentException {
    ObjectCopier.checkRange(row,col,lastRow,lastCol);
    beginOp();
    try {
      int secondaryColumns[]=new int[3];
      secondaryColumns[0]=secondaryCol1;
      secondaryColumns[1]=secondaryCol2;
      secondaryColumns[2]=secondaryCol3;
      // constIndex counts the leading nonzero keys. For example, (4, 6, 0) copies [4, 6], (4, 0,
      // 7) copies [4] because the loop stops at the zero, and (0, 5, 6) gives an empty array.
      int constIndex=0;
      for(int i=0;i<3;i++) {
        if(secondaryColumns[i]!=0) {
          constIndex=i+1;
        }
        else {
          break;
        }
      }
      getCurrentSheet().sort(row, col, lastRow, lastCol, desc, java.util.Arrays.copyOf(secondaryColumns, constIndex));
    }
    finally {
      endOp();
    }
  }


  public void unfreezePanes() {
    try {
      beginOp();
      // Panes are removed only when the view has them; otherwise nothing is called.
      if(getSheetState().hasPanes()) {
        context.unfreezePanes();
      }
    }
    finally {
      endOp();
    }
  }

  /**
   * Saves a sheet to a file.
   */
  public void write(String name, short type) throws IOException, InvalidArgumentException {
    // Uses no password and 0 columns.
    write(name, type, null, 0);
  }

  /**
   * Saves a sheet to a file.
   */
  public void write
    (
     String url,
     int documentType,
     String password,
     int columns
    ) 
    throws IOException, InvalidArgumentException
  {
    // The format code is checked before the operation begins.
    checkFileType(documentType);
    try {
      beginOp();
      // The columns value is narrowed to short for the book's writer.
      getBookOps().writeFile(getSheet(),url,documentType,password,(short)columns);
    }
    finally {
      endOp();
    }
  }

  /**
   * Saves a sheet to an output stream.
   */
  public void write(OutputStream stream, short type) throws IOException, InvalidArgumentException {
    // Uses no password and 0 columns.
    write(stream, type, null, 0);
  }

  /**
   * Saves a sheet to an output stream.
   */
  public void write
    (
     final OutputStream output,
     final int documentType,
     String password,
     final int columns
    ) 
    throws IOException, InvalidArgumentException
  {
    checkFileType(documentType);
    try {
      beginOp();
      getBookOps().writeStream(getSheet(),output,documentType,password,(short)columns);
    }
    finally {
      endOp();
    }
  }

  /**
   * Sets a workbook property.
   */
  public void setBookProtection
    (
     boolean names,
     String key,
     int value
    ) throws InvalidArgumentException {
    beginOp();
    try {
      getBookOps().protectWithPassword(names, key,value);
    }
    finally {
      endOp();
    }
  }

  // Implementation

  void setBorderRange(int row1,int col1,int row2,int col2, int tagRow, int tagCol, boolean separate) {
    // Selects rows row1 to row2 and columns col1 to col2 in the painter's selection set.
    getSelectionSet().selectRange(row1,col1,row2,col2);
  }

  // accessors
  public final Sheet getSheet(){
    // getSheet and getCurrentSheet return the same painter object, typed as Sheet and as
    // WorksheetImpl.
    return context.getCurrentSheet();
  }

  public final WorksheetImpl getCurrentSheet(){
    return context.getCurrentSheet();
  }

  public final SheetHost getPaperSettings(){
    return host;
  }

  public final com.selnotia.ss.Selection getSelectionSet() {
    return context.getSelectionSet();
  }

  public final CellOps getCellOps(){
    // Cell edits go through the host's CellOps.
    return host.getCellOps();
  }


  public final WorkbookApi getBookOps(){
    // getBookOps and getBookContext both return the painter's book, typed as WorkbookApi and as
    // Workbook.
    return context.getBook();
  }

  public final Workbook getBookContext(){
    return context.getBook();
  }

  public final SheetWindowView getSheetState(){
    return  context.getViewState();
  }

  final Area getFormatState(){
    return  context.getSheetView();
  }

  public final PrintSettings getPrintInfo2(){
    // The print settings belong to whichever sheet is current at the time of the call.
    return getCurrentSheet().getPrintInfo();
  }

  // validation rules

  void checkSelection() throws InvalidArgumentException {
    // An empty selection fails with "Selection"; checkSelectionForFormats applies the same rule.
    if (getSelectionSet().getRangeCount() == 0) {
      throw new InvalidArgumentException("Selection");
    }
  }

  void checkSelectionForFormats() throws InvalidArgumentException {
    if (getSelectionSet().getRangeCount() == 0) {
      throw new InvalidArgumentException("Selection");
    }
  }

  public Sheet getSheetAt(int sheet) throws InvalidArgumentException {
    // The index is 0-based, so with 3 sheets 0 to 2 pass and 3 fails.
    if (sheet < 0 || sheet>=getBookOps().getSheetCount()) {
      throw new InvalidArgumentException("InvalidArgument");
    }
    return getBookOps().getSheet(sheet);
  }

  Sheet checkSheetBounds(int sheet,int row,int col) throws InvalidArgumentException {
    // The sheet index is checked before the cell; rows outside 0 to 1073741823 or columns outside
    // 0 to 32767 raise error 7.
    if (sheet < 0 || sheet>=getBookOps().getSheetCount()) {
      throw new InvalidArgumentException("InvalidArgument");
    }
    else if (row<0 || row>1073741823 || col<0 || col>32767) {
      throwError((short)7);
    }
    return getBookOps().getSheet(sheet);
  }

  public void checkSheetRange(int firstSheet,int lastSheet) throws InvalidArgumentException{
    // With 3 sheets, (0, 2) passes, while (1, 0) and (0, 3) fail as InvalidIndex.
    if(firstSheet < 0 || lastSheet>=getBookOps().getSheetCount() || firstSheet>lastSheet) {
      throw new InvalidArgumentException("InvalidIndex");
    }
  }
  public final CharBuffer getTextBuffer() {
    // The buffer is cleared before it is returned, so each caller starts with it empty.
    textBuffer.clear();
    return this.textBuffer;
  }
  String getFormattedText(Sheet sheet,int row,int col) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    return sheet.getFormattedText(row,col);
  }

  String getFormattedText(Sheet sheet,int row,int col, FormulaOptions settings) throws InvalidArgumentException {
    ObjectCopier.checkCell(row,col);
    // The cast requires a WorksheetImpl; any other Sheet implementation fails with
    // ClassCastException.
    return ((WorksheetImpl)sheet).getDisplayValue(row,col, settings);
  }

  void setFormula(String formulaText, boolean arrayTo) throws IOException, InvalidArgumentException {
    beginOp();
    try {
      // A selection is required. The text is imported at the active cell with arrayTo as the
      // vertical flag, and the imported area is then selected.
      checkSelection();
      setRangeText(setTabbedText(getActiveRow(), getActiveCol(), arrayTo, formulaText));
    }
    finally {
      endOp();
    }
  }

  public static void throwError(short error) throws InvalidArgumentException {
    // Always throws; the short becomes the error number carried by the exception.
    throw new InvalidArgumentException(error);
  }


  void checkFileType(int format) throws InvalidArgumentException{
    // Twelve format codes pass; any other value raises InvalidArgument before write opens an
    // operation.
    if (format!=5 &&
    format!=12 &&
    format!=13 &&
    format!=17 &&
    format!=18 &&
    format!=4 &&
    format!=11 &&
    format!=14 &&
    format!=3 &&
    format!=6 &&
    format!=15 &&
    format!=16
    ) {
      throw new InvalidArgumentException("InvalidArgument");
    }
  }

  public LinkRecord addHyperlink(int wsIndex, int row, int col, int rowTarget, int colTarget, String textMark, int linkType, String linkTarget) throws InvalidArgumentException{
    beginOp();
    try{
      // getSheetAt checks the index, and the sheet is cast to WorksheetImpl to add the link.
      WorksheetImpl sheet = (WorksheetImpl)getSheetAt(wsIndex);
      LinkRecord hl = sheet.addHyperlink(row, col, rowTarget, colTarget, textMark, linkType, linkTarget);
      return hl;
    }finally{
      endOp();
    }
  }

  public HyperLink[] getHyperlinks(int wsIndex) throws InvalidArgumentException{
    beginOp();
    try{
      Sheet sh = getSheetAt(wsIndex);
      return sh.getHyperlinks();
    }finally{
      endOp();
    }
  }

  public HyperLink[] getHyperlinks(int startRow, int startCol, int rowCount, int colCount){
    beginOp();
    try{
      LinkArea hLinkList = getCurrentSheet().getRangeOf(startRow, startCol, rowCount, colCount);
      // A null list from the sheet is returned as null rather than as an empty array.
      if(hLinkList == null){
        return null;
      }
      HyperLink[] result = new HyperLink[hLinkList.getCount()];
      for(int i=0; i < result.length; ++i){
        // Each record is wrapped in a new HyperLink.
        result[i] = new HyperLink(hLinkList.get(i));
      }
      return result;
    }finally{
      endOp();
    }
  }

  public void removeHyperlink(HyperLink link) throws InvalidArgumentException{
    beginOp();
    try{
      LinkRecord l = link.getHyperlinkImpl();
      // The sheet is taken from the link record itself, so links on any sheet can be removed, not
      // only on the current sheet.
      WorksheetImpl sheet = l.getSheet();
      // Removal covers the link's whole range, with the flag false.
      sheet.removeHyperlinks(false, l.getRange());
    }finally{
      endOp();
    }
  }

  /**
   * Returns the printer object, creating it on first use.
   */
  public DrawingLayer getPrinter(){
    // Created lazily on the first call and reused while the current sheet stays the same. This
    // getter does not enter an operation itself.
    if(printSettings == null || printSettings.getSheet() != getCurrentSheet())
      printSettings = new DrawingLayer(getCurrentSheet());
    return printSettings;
  }



  /**
   * Returns the data table handler, creating the manager on first use.
   */
  public PivotCache getPivotCache(){
    beginOp();
    try{
      // The manager is created on the first call and reused afterwards.
      if(dataTables == null){
        dataTables = new PivotTableManager(this);
      }
      return dataTables.getHandler();
    }finally{
      endOp();
    }
  }


  /**
   * Shows a sheet by its index in the workbook.
   */
  public void copySheet(int sheetIndex) throws InvalidArgumentException{
    beginOp();
    try{
      // Passes the sheet set taken from the view information to the book's insertRange.
      getBookContext().insertRange(sheetIndex,getSheetVisibility());
    }finally{
      endOp();
    }
  }

  /**
   * Hides a sheet by its index in the workbook.
   */
  public void moveSheet(int sheetIndex) throws InvalidArgumentException{
    beginOp();
    try{
      // Passes the same sheet set to insertSheetRange.
      getBookContext().insertSheetRange(sheetIndex, getSheetVisibility());
    }finally{
      endOp();
    }
  }

  public SheetSet getSheetVisibility(){
    // getDefaultFormat opens its own operation; this method does not open one.
    Area defaultFormat = getDefaultFormat();
    SheetSet sheetViewOwner = defaultFormat.getViewInfo();
    return sheetViewOwner;
  }

  /**
  * Sets the border style of the selected ranges.
  */
  public void setDataValidation(DataValidation border) throws InvalidArgumentException{
    beginOp();
    try{
      // A selection is required, and the validation is applied to each selected range.
      checkSelectionForFormats();
      WorksheetImpl ws = getCurrentSheet();
      CellRange[] targets = toRowTargets(getSelectionSet());
      ws.applyDataValidation(border, targets);
    }finally{
      endOp();
    }
  }

  public void setDataValidationForCell(int row, int col, DataValidation validation) throws InvalidArgumentException{
    WorksheetImpl ws = getCurrentSheet();
    // Neither wrapped in an operation nor checked; the validation is applied to a one-cell range
    // on the current sheet.
    ws.applyDataValidation(validation, new CellRange[]{new CellRange(row, col)});
  }

  public DataValidation createDataValidation(){
    WorksheetImpl ws2 = getCurrentSheet();
    // The new object is bound to the current sheet.
    DataValidation rb = new DataValidation(ws2);
    return rb;
  }

  public DataValidation getValidation(int row, int col) {
    WorksheetImpl ws2 = getCurrentSheet();
    // Scans in index order and returns the first validation whose area contains the cell, or null
    // when none does.
    for (int i = 0; i < ws2.getDataValidationCount(); i++)
      if (ws2.getDataValidation(i).containsCell(row, col)) return ws2.getDataValidation(i);
    return null;
  }

  public void setXMLStaxMode(boolean recalcOnLoad){
    // Stores the parameter in recalcOnSave, which selects the XLSX loader mode.
    recalcOnSave=recalcOnLoad;
  }

  /**
   * Sets whether the saved XML is indented.
   */
  public void setInlineCellTextMode(boolean indent) {
    // The XML and stream writers read this through wb.indentOutput when saving.
    getBookContext().indentOutput = indent;
  }

  public void setIgnoreEmptyCellsInParsing(boolean rebuild) {
    getBookContext().rebuildCalcChain = rebuild;
  }



  /**
   * Loads a <code>*.xlsx</code> or <code>*.xlsm</code> file, which may be encrypted.
   */
  public void readXLSX(String excelfile)throws IOException, ParserConfigurationException, SAXException,InvalidArgumentException {
    // The file is opened only to test for encryption and is closed before loading.
    RandomFile file = RandomFile.open(new File(excelfile),"r");
    boolean isEncrypt= StorageFactory.isEncrypted(file);
    file.close();
    if(isEncrypt){
      // Encrypted files go to the password overload with null, which uses the built-in default
      // password.
      readXLSX(excelfile,null);
    }else{
      ZipPackage zip = new ZipPackage(excelfile);
      // The book is reset before the package is read; the reader must run after this reset.
      initialize();
      Workbook wb = getBookContext();
      StyleReader cp = StyleReader.create(zip, wb,recalcOnSave?2:0);
      cp.read();
      zip.close();
      // After reading, the file becomes the book's source and any alternate file is cleared;
      // finishLoading and the calc chain refresh then complete the load.
      wb.setFileSource(DataSource.of(excelfile));

      wb.setAlternateFile((DataSource)null);

      wb.finishLoading();
      wb.getCalcChain().refreshBook(wb);
    }

  }

  /**
   * Loads an unencrypted <code>*.xlsx</code> or <code>*.xlsm</code> file.
   */
  public void readXLSB(String excelfile)throws IOException, ParserConfigurationException, SAXException,InvalidArgumentException {
    ZipPackage zip = new ZipPackage(excelfile);
    initialize();
    Workbook wb = getBookContext();
    // Mode 1 is used here whatever recalcOnSave holds, and no encryption test is made.
    StyleReader cp = StyleReader.create(zip, wb,1);
    cp.read();
    zip.close();
    wb.setFileSource(DataSource.of(excelfile));

    wb.setAlternateFile((DataSource)null);

    wb.finishLoading();
    wb.getCalcChain().refreshBook(wb);

  }

  /**
   * Loads a <code>*.xlsx</code> or <code>*.xlsm</code> stream.
   */
  public void readXLSX(InputStream input)throws IOException, ParserConfigurationException, SAXException,InvalidArgumentException {
    // With encrypt false, the stream is decrypted only when it is detected as encrypted.
    loadStream(input, null, false);
  }

  public void readXML(InputStream input) throws IOException, ParserConfigurationException,SAXException,InvalidArgumentException {
    // No operation bracket is opened and no file source is set; the XML is read straight into the
    // book after initialize.
    Workbook wb = getBookContext();
    this.initialize();
    XmlLoader xl = new XmlLoader(wb);
    xl.read(input);
    wb.finishLoading();
    wb.getCalcChain().refreshBook(wb);
  }

  /**
   * Loads an unencrypted <code>*.xlsx</code> or <code>*.xlsm</code> stream.
   */
  public void readXLSB(InputStream input)throws IOException, ParserConfigurationException, SAXException,InvalidArgumentException {
    DataSource cs=DataSource.of(input);
    // The package reads the DataSource's stream, not the raw input.
    ZipPackage zip = new ZipPackage(cs.getStream());
    initialize();
    Workbook wb = getBookContext();
    StyleReader cp = StyleReader.create(zip, wb,1);
    cp.read();
    zip.close();
    // The DataSource is marked seekable before it becomes the book's source.
    cs.setSeekable(true);
    wb.setFileSource(cs);
    wb.setAlternateFile((DataSource)null);

    wb.finishLoading();
    wb.getCalcChain().refreshBook(wb);
  }

  public void readXLSB(InputStream input, String password)throws IOException, ParserConfigurationException, SAXException,InvalidArgumentException {
    StreamInput stream=new StreamInput(input);
    // The whole input is opened as compound storage.
    CompoundStorage root = StorageFactory.open(stream, 16);
    // Same format rule as the other decrypting paths: Excel2007 uses StandardDecryptor, anything else
    // AgileDecryptor.
    StandardDecryptor encryption = getFileFormat(root)==FileFormat.Excel2007?new StandardDecryptor():new AgileDecryptor();
    encryption.init(root);
    // A null password is replaced by a fixed built-in default before the check.
    if(password==null) {
      password="VelvetSweatshop";
    }
    // A wrong password raises IOException here, whereas the file and stream XLSX loaders raise
    // InvalidArgumentException.
    if(!encryption.checkPassword(password)){
      throw new IOException("Workbook is protected and password wasn't specified.");
    }
    // The decrypted package is held in memory.
    ByteArrayOutputStream bao=encryption.decrypt();
    ByteArrayInputStream bai=new ByteArrayInputStream(bao.toByteArray());
    // The bytes returned by decrypt() are loaded as a plain package through loadStreamPlain, which
    // skips the encryption check.
    readXLSB(bai);
    bai=null;
    bao=null;
    root.close();
    stream.closeStream();
  }

  /**
   * Opens an encrypted workbook file.
   */
  public void readXLSX(String filename, String password)throws IOException, ParserConfigurationException, SAXException,InvalidArgumentException {
    RandomFile file=RandomFile.open(new File(filename),"r");
    // The file is closed in the finally block whether loading succeeds or fails.
    try{
      CompoundStorage root = StorageFactory.open(file, 16);
      StandardDecryptor encryption = getFileFormat(root)==FileFormat.Excel2007?new StandardDecryptor():new AgileDecryptor();
      encryption.init(root);
      if(password==null){
        password="VelvetSweatshop";
      }
      if(!encryption.checkPassword(password)){
        throw new InvalidArgumentException("InvalidPassword");
      }
      ByteArrayOutputStream output=encryption.decrypt();
      // The decrypted bytes are loaded through readXLSX(InputStream), which tests them again and
      // reads them as a plain package.
      readXLSX(new ByteArrayInputStream(output.toByteArray()));
      if(root!=null){
        root.close();
      }
    }finally{
      if(file!=null){
        file.close();
      }
    }
  }

  public void readXLSX(InputStream input, String password)throws IOException, ParserConfigurationException, SAXException,InvalidArgumentException {
    // With encrypt true, decryption is forced whatever the detection would report.
    loadStream(input, password, true);
  }

  private void loadStream(InputStream input, String password, boolean encrypt) throws IOException, ParserConfigurationException, SAXException, InvalidArgumentException {
    DataSource cs=DataSource.of(input);
    // The cast relies on DataSource.of returning a ByteArrayInputStream. Any other stream type
    // fails here with ClassCastException, before anything is read.
    ByteArrayInputStream stream=(ByteArrayInputStream)cs.getStream();
    // Detection reads the data stream, while decryption below opens storage over the
    // ByteArrayInputStream itself.
    com.selnotia.io.ReadableStream tstream=cs.getDataStream();
    if(encrypt || StorageFactory.isEncrypted(tstream)){
      CompoundStorage root=null;
      try{
        root = StorageFactory.open(new StreamInput(stream), 16);

        // Only Excel2007 gets a StandardDecryptor; Excel2010 gets an AgileDecryptor. The format must be
        // known before init(root) reads the storage.
        StandardDecryptor encryption = getFileFormat(root)==FileFormat.Excel2007?new StandardDecryptor():new AgileDecryptor();
        encryption.init(root);
        if(password==null){
          password="VelvetSweatshop";
        }
        if(!encryption.checkPassword(password)){
          throw new InvalidArgumentException("InvalidPassword");
        }
        // After decryption, cs and stream are replaced, so both the package reader and the
        // recorded file source see the decrypted bytes.
        ByteArrayOutputStream output=encryption.decrypt();
        cs=DataSource.of(new ByteArrayInputStream(output.toByteArray()));
        stream=(ByteArrayInputStream)cs.getStream();
      }finally{
        if(root!=null){
          root.close();
        }
      }

    }
    // Both plain and decrypted input reach this shared load sequence.
    ZipPackage zip = new ZipPackage(stream);
    initialize();
    Workbook wb = getBookContext();
    StyleReader cp = StyleReader.create(zip, wb,recalcOnSave?2:0);
    cp.read();
    zip.close();
    wb.setFileSource(cs);
    wb.setAlternateFile((DataSource)null);

    wb.finishLoading();
    wb.getCalcChain().refreshBook(wb);
  }

  // reads the encryption version from the EncryptionInfo stream
  private FileFormat getFileFormat(CompoundStorage root) throws IOException {
    com.selnotia.storage.StorageStream info = root.openStream("EncryptionInfo", 16);
    // The first 4-byte value of EncryptionInfo is read; one exact value selects Excel2010, and
    // every other value selects Excel2007.
    int version = Crypto.readInt(info, new byte[4]);
    info.close();
    if (version == 262148) {
      return FileFormat.Excel2010;
    }
    return FileFormat.Excel2007;
  }

  /**
   * Saves as <code>*.xlsx</code> or <code>*.xlsm</code> file.
   * An existing file is replaced through a temporary file.
   */
  public void writeXLSX(String filename) 
    throws IOException,ParserConfigurationException,SAXException, InvalidArgumentException
  {
    beginOp();
    try{
      Workbook wb = getBookContext();
      wb.notifyUpdate(false); // formulas are calculated before writing, as the xls writer does
      // loadResult is 15 while saving and is set to 11 once the package has been written.
      wb.loadResult=15;
      // The book's tables are reset and refreshed in a fixed order, with the cell styles cleared
      // both before and after the number formats are renumbered.
      wb.resetAll();
      wb.refreshCellStyles();

      wb.cellStyles.clearAll();
      wb.numberFormats.renumberFixed();
      wb.cellStyles.clearAll();
      wb.fonts.clearAll();
      wb.definedNames.clearAll();
      wb.saveState= 1;
      // When the book has macros, its VBA project is dropped before writing.
      if(wb.hasMacros) {
        wb.vbaProject = null;
      }
      // A new encoder is created with the value 5 and reset before the writer runs.
      wb.getCalcChain().createEncoder(wb, (short)5, false).reset();
      File temp= new File(filename);
      boolean doTempFile=temp.exists();
      // An existing read-only file fails with the Messages text and the path before anything is
      // written.
      if(temp.exists() && !temp.canWrite()){
        throw new IOException(Messages.get("UnableToOverwrite")+" "+temp);
      }
      File out = temp;
      // An existing file is not written in place: output goes to a unique temporary file, the
      // original is deleted and the temporary file takes its name. A new file is written directly.
      if(doTempFile){
        out = Workbook.uniqueTempFile(out, wb.getContext());
      }
      FileOutputStream output= new FileOutputStream(out);
      ZipPackage zip = new ZipPackage(output);
      XmlWriter cw = new XmlWriter(zip, wb);
      if(wb.indentOutput){
        cw.setIndent(true);
      }
      cw.write();
      zip.flush();
      wb.saveState= 1;
      wb.loadResult=11;
      output.close();
      // If deleting the original or renaming fails, the temporary file is removed when both files
      // still exist, and error 19 is raised.
      if((doTempFile && !temp.delete()) || !out.renameTo(temp)) {
        if(temp.exists() && out.exists()){
          try{
            out.delete();
          }catch(Throwable t){
            //ignore
          }
        }
        throw new InvalidArgumentException((short)19);
      }

    }finally{
      endOp();
    }
  }

  /**
   * Saves as <code>*.xlsx</code> or <code>*.xlsm</code> stream.
   */
  public void writeXLSX(OutputStream output) 
    throws IOException,ParserConfigurationException,SAXException, InvalidArgumentException
  {
    beginOp();
    try{
      Workbook wb = getBookContext();
      wb.notifyUpdate(false);
      wb.loadResult=15;
      wb.resetAll();
      wb.refreshCellStyles();

      wb.cellStyles.clearAll();
      wb.numberFormats.renumberFixed();
      wb.cellStyles.clearAll();
      wb.fonts.clearAll();
      wb.definedNames.clearAll();
      wb.saveState= 1;
      if(wb.hasMacros) {
        wb.vbaProject = null;
      }
      wb.getCalcChain().createEncoder(wb, (short)5, false).reset();

      // The caller's stream is written and flushed but not closed.
      ZipPackage zip = new ZipPackage(output);
      XmlWriter cw = new XmlWriter(zip, wb);
      if(wb.indentOutput){
        cw.setIndent(true);
      }
      cw.write();
      zip.flush();
      wb.saveState= 1;
      wb.loadResult=11;
    }finally{
      endOp();
    }
  }

  public void writeXML(OutputStream output)throws IOException, ParserConfigurationException, SAXException, InvalidArgumentException {
    Workbook wb = getBookContext();
    // Same preparation as writeXLSX except loadResult and saveState, with no operation bracket;
    // BinaryWriter then writes to the stream.
    wb.notifyUpdate(false);
    wb.resetAll();
    wb.refreshCellStyles();
    wb.cellStyles.clearAll();
    wb.numberFormats.renumberFixed();
    wb.cellStyles.clearAll();
    wb.fonts.clearAll();
    wb.definedNames.clearAll();
    if(wb.hasMacros) {
      wb.vbaProject = null;
    }
    wb.getCalcChain().createEncoder(wb, (short)5, false).reset();

    BinaryWriter bw = new BinaryWriter(wb);
    bw.write(output);
  }

  /**
   * Saves as an encrypted <code>*.xlsx</code> or <code>*.xlsm</code> file.
   */
  public void writeXLSX(String filename,String password) 
    throws IOException,ParserConfigurationException,SAXException, InvalidArgumentException
  {
    RandomFile file=RandomFile.open(filename,"rw");
    // The storage is created on the file with the value 18.
    CompoundStorage root = StorageFactory.create(file, 18);
    EncryptionWriter wr = new EncryptionWriter();
    ByteArrayOutputStream output=new ByteArrayOutputStream();
    // The whole plain package is built in memory first, and EncryptionWriter then encrypts it into
    // the storage.
    writeXLSX(output);
    StreamInput stream=new StreamInput(new ByteArrayInputStream(output.toByteArray()));
    wr.write(stream, password, root);
    stream.closeStream();
    root.close();
    file.close();
  }

  /**
   * Saves as an encrypted <code>*.xlsx</code> or <code>*.xlsm</code> stream.
   *
   * @param output             stream for saving encrypted file
   * @param password            password for encrypted file
   */
  public void writeXLSX(OutputStream output,String password) 
    throws IOException,ParserConfigurationException,SAXException, InvalidArgumentException
  {
    StreamOutput root=new StreamOutput(output);
    // The storage writes through a buffered stream over the caller's output; the three are closed
    // in reverse order of creation.
    BufferedDataStream cos = new BufferedDataStream(root);
    CompoundStorage storage = StorageFactory.create(cos, 18);
    EncryptionWriter wr = new EncryptionWriter();
    ByteArrayOutputStream temp=new ByteArrayOutputStream();
    writeXLSX(temp);
    StreamInput stream=new StreamInput(new ByteArrayInputStream(temp.toByteArray()));
    wr.write(stream, password, storage);
    storage.close();
    cos.close();
    root.close();
  }



  /**
   * Saves as <code>*.xlsx</code> or <code>*.xlsm</code> stream.
   */
  public void writeXLSB(OutputStream output) 
    throws IOException,ParserConfigurationException,SAXException, InvalidArgumentException
  {
    beginOp();
    try{
      Workbook wb = getBookContext();
      wb.notifyUpdate(false);
      wb.loadResult=15;
      wb.resetAll();
      wb.refreshCellStyles();

      wb.cellStyles.clearAll();
      wb.numberFormats.renumberFixed();
      wb.cellStyles.clearAll();
      wb.fonts.clearAll();
      wb.definedNames.clearAll();if(wb.hasMacros) {
        wb.vbaProject = null;
      }
      wb.getCalcChain().createEncoder(wb, (short)5, false).reset();
      ZipPackage zip = new ZipPackage(output);
      // Uses StreamWriter instead of XmlWriter and does not set saveState.
      StreamWriter cw = new StreamWriter(zip, wb);
      if(wb.indentOutput){
        cw.setIndent(true);
      }
      cw.write();
      zip.flush();
      wb.loadResult=11;
    }finally{
      endOp();
    }
  }

  /**
   * Inserts a subtotal row after each group of equal values in the group column
   * and a grand total row at the end.
   */
  public void subTotal(int startRow, int startCol, int endRow, int endCol, int groupCol, int[] sumCols)  throws InvalidArgumentException  {
    // Walks the group column startCol+groupCol and writes a "<value> Total" row whenever its text
    // changes, comparing case-insensitively. sumCols holds column offsets from startCol: startCol
    // 2 with sumCols {3} sums column 5.
    ObjectCopier.checkRange(startRow,startCol,endRow,endCol);
    beginOp();
    try{

      // total_count is the number of rows in the range, and the loop runs for i from 0 to
      // total_count inclusive.
      int total_count = endRow-startRow+1;
      int totalRow =startRow;
      String previousText = null;
      int subTotalRows =0;
      // The format of the first row is reset, given a font colour and applied to each total row
      // from startCol to endCol.
      CellFormatImpl startRange  = getRangeStyle(startRow,startCol,startRow,endCol);
      startRange.reset();

      // The format of the group cell in the first row; bold is set on it, and it is applied across
      // each total row.
      CellFormatImpl SubTotalRange1  = getRangeStyle(startRow+subTotalRows,startCol+groupCol,startRow+subTotalRows,startCol+groupCol);
      for(int i=0;i<=total_count;i++) {
        // The row advances by i plus the number of total rows written so far. For example, with
        // startRow 2 and group cells A, A, B, at i = 2 row 4 reads B, which differs from A. Row 4
        // then gets "A Total", rows 2 to 3 get outline level 1, and each sum column gets a
        // SUBTOTAL over rows 2 to 3. totalRow becomes 5, and later rows shift by one.
        int row = startRow+i+subTotalRows;
        String text  = getSheet().getText(row,startCol+groupCol);
        if( text!=null && previousText!=null && !text.equalsIgnoreCase(previousText)) {
          // The group cell is selected first because setRangeAlignment acts on exactly one
          // selected range; value 3 requires host flag 64.
          setSelection(row,startCol+groupCol,row,startCol+groupCol);
          setRangeAlignment((short)3);
          setRowOutlineLevel(totalRow,row-1,1,true);
          setText(row,startCol+groupCol,previousText+" Total");
          startRange.setFontColor(new Color2(0));
          setRangeStyle(startRange,row, startCol, row, endCol );
          SubTotalRange1.setFontBold(true);
          setRangeStyle(SubTotalRange1, row, startCol,  row, endCol );
          for(int j=0;j<sumCols.length;j++) {
            int col = sumCols[j];
            CharBuffer sb = new CharBuffer();
            // The reference text for the group's rows, totalRow to row-1, is built by appendRange
            // with all five flags true.
            ObjectCopier.appendRange(totalRow,startCol+col,row-1,startCol+col,true,true,true,true,true,sb);
            setFormula(row,startCol+col,"SUBTOTAL(9,"+sb.toString()+")");

          }
          totalRow=row+1;
          subTotalRows++;
        }
        // previousText is updated even when the text is null, so a null cell suppresses the
        // comparison for the row after it.
        previousText=text;
      }
      // The grand total row follows the last data row, shifted by the total rows written: endRow
      // 10 with two subtotal rows gives row 13.
      int mergeRow = endRow+subTotalRows+1;
      setSelection(mergeRow,startCol+groupCol,mergeRow,startCol+groupCol);
      setRangeAlignment((short)3);
      // Every row from startRow to the row before the grand total gets outline level 2.
      setRowOutlineLevel(startRow,mergeRow-1,2,true);
      setText(mergeRow,startCol+groupCol,"Grand Total");
      startRange.setFontColor(new Color2(0));
      setRangeStyle(startRange,mergeRow, startCol, mergeRow, endCol );
      SubTotalRange1.setFontBold(true);
      setRangeStyle(SubTotalRange1, mergeRow, startCol,  mergeRow, endCol );
      for(int j=0;j<sumCols.length;j++) {
        int col = sumCols[j];
        CharBuffer sb = new CharBuffer();
        // The grand total's range runs from startRow to the row just before it, so the subtotal
        // rows fall inside that range.
        ObjectCopier.appendRange(startRow,startCol+col,mergeRow-1,startCol+col,true,true,true,true,true,sb);
        setFormula(mergeRow,startCol+col,"SUBTOTAL(9,"+sb.toString()+")");

      }

    }finally{
      endOp();
    }
  }

  /**
   * Returns the current view mode of the sheet: 0, 1 or 2.
   */
  public int getSheetViewType(){
    // Page layout is tested before page break preview, so 1 is returned when both report true.
    if(getSheetState().isPageLayoutView())return 1;
    if(getSheetState().isPageBreakPreview())return 2;
    return 0;
  }

  /**
   * Sets the current view mode of the sheet: 0, 1 or 2.
   */
  public void setSheetViewType(int viewMode){
    // Mode 0 calls setPageBreakPreview(true, false) and setPageLayoutZoom(100, false); mode 1
    // calls setPageLayoutZoom(100, true); mode 2 calls setPageBreakPreview(true, true). Other
    // values change nothing, and no operation is opened.
    if(viewMode==0){
      getSheetState().setPageBreakPreview(true,false);
      getSheetState().setPageLayoutZoom((short)100,false);
    }else if(viewMode==1){
      getSheetState().setPageLayoutZoom((short)100,true);
    }else if(viewMode==2){
      getSheetState().setPageBreakPreview(true,true);
    }
  }

  /**
  * Clears a cell of the current sheet.
  */
  public void clearCell(int row, int col) {
    beginOp();
    try{
      Cell cell = getCurrentSheet().getCell(row, col);
      // A cell that does not exist returns at once, and the finally block still ends the
      // operation.
      if(cell==null) return;
      cell.clear();
      // After the clear, the calc engine is invalidated and the book refreshed.
      getBookContext().calcEngine.invalidate();
      getBookContext().refresh();
    }finally{
      endOp();
    }
  }

  public boolean isCalcOnSave(){
    // Reads the book's calcOnSave flag, which is separate from this class's recalcOnSave field; no
    // operation is opened.
    return getBookContext().calcOnSave;
  }

  public void setCalcOnSave(boolean formulaCalcEnabled){
    getBookContext().calcOnSave = formulaCalcEnabled;
  }

}

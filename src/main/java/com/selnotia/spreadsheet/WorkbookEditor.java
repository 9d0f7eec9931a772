package com.selnotia.spreadsheet;

import com.selnotia.formula.SheetRef;
import com.selnotia.ss.BookState;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.CellsHandle;
import com.selnotia.ss.ColumnFilter;
import com.selnotia.ss.EvalResult;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.RangeCursor;
import com.selnotia.ss.ResultSink;
import com.selnotia.ss.BookList;
import com.selnotia.ss.SourceRef;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.paste.PasteHandler;
import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Shared;
import com.selnotia.util.CharBuffer;

/**
 * Interface that allows a simple edit view of a workbook.
 */
public interface WorkbookEditor extends Shared{

    /**
     * The value is taken from FlagAllocator once, when the interface is initialized, so compare
     * against this field rather than a literal.
     */
    int DEFAULT_FLAGS=FlagAllocator.allocate();

    /**
     * Refreshes a range.
     * @param range the range
     * @param andRecalculatePivotTable flag
     * @param hookup flag
     * @throws InterruptedException if interrupted
     */
    void recalcBook(Workbook range,boolean andRecalculatePivotTable,boolean hookup)
    throws InterruptedException;


    /**
     * Starts editing.
     */
    void flushIfDirty();

    /**
     * Ends the call to {@link #flushIfDirty}.
     */
    void flush();

    /**
     * Sets update flag.
     * @param flag the flag
     * @throws InterruptedException if interrupted.
     */
    void runPending(boolean flag)
    throws InterruptedException;


    /**
     * Creates a shape at a cell.
     * @param code the formula
     * @param book the sheet
     * @param y the row
     * @param x the col
     * @param andSelect true to select
     * @return the shape
     */
    EvalResult evaluate(CellValue code,WorksheetImpl book,int y,int x,boolean andSelect);


    /**
     * Creates a shape at a cell.
     * @param code the formula
     * @param book the sheet
     * @param y the row
     * @param x the col
     * @param andSelect true to select
     * @param pivot extra flag
     * @return the shape
     */
    EvalResult evaluate(CellValue code,WorksheetImpl book,int y,int x,boolean andSelect,boolean pivot);


    /**
     * Creates a shape from a name at a cell.
     * @param shapeName the shape name
     * @param book the sheet
     * @param y the row
     * @param x the col
     * @param andSelect true to select
     * @param event the evaluation context
     * @return the shape
     * @throws InvalidArgumentException if invalid name
     */
    public EvalResult evaluateText(String shapeName,WorksheetImpl book,int y,int x,boolean andSelect,FormulaOptions event)
    throws InvalidArgumentException;

    /**
     * Creates a shape at a cell location.
     * @param code the formula
     * @param book the sheet
     * @param data the cell location
     * @return the shape
     */
    EvalResult evaluateInto(CellValue code,WorksheetImpl book,ResultSink data);

    /**
     * Evaluates a pivot cache formula on a sheet: its field references read the entries of names,
     * which takes the result.
     */
    default EvalResult evaluate(CellValue code,WorksheetImpl book,com.selnotia.ss.NameResolver names)
    {
        return evaluateInto(code,book,names::setValue);
    }


    /**
     * Updates anchor coordinates.
     */
    void moveReferences(Workbook shape,
                             int y_1,
                             int x_1,
                             int y_2,
                             int x_2,
                             int y_1cursor,
                             int x_1cursor,
                             Workbook book,
                             int actualY1,
                             int actualX1,
                             int actualY2,
                             int actualX2,
                             int actualY1cursor,
                             int actualX1cursor,
                             int cursorCodes);

    /**
     * Applies a format.
     * @param format the format
     */
    void evaluateName(NameRecord format);

    /**
     * Sets the range values.
     * @param range the range
     * @param values the values
     */
    void remapRows(Workbook range,int[] values);


    /**
     * Sets a range property.
     * @param range the range
     */
    void trimRange(Workbook range,int entityId,int groupId,int groupId2);


    /**
     * Copies sheets between ranges.
     */
    void setTargets(Workbook refTo,Workbook refFrom,WorksheetImpl[] sheetsOfRange);

    /**
     * Flushes changes.
     */
    void scheduleRecalc();

    /**
     * Resolves a reference into a formula.
     * @param ref the reference
     * @return the formula
     * @throws InvalidArgumentException if invalid ref
     */
    CellValue evaluateFormula(CellGrid ref)
    throws InvalidArgumentException;

    /**
     * Gets the formula source.
     * @return the formula source
     */
    Cell.Factory getCellFactory();

    /**
     * Finds formulas.
     */
    Cell createCell(WorksheetImpl book,CellFormat r,int x,int y,CellValue event)
    ;

    /**
     * Returns the interface that manages formats.
     * @return the interface that manages formats
     */
    CellsHandle newCellsHandle(Workbook range,short id);

    /**
     * Gets a style for a range.
     * @param range		the range
     * @return a style for the range
     */
    BookState newBookState(Workbook range);


    /**
     * Gets the current shape.
     * @return the current shape.
     */
    EvalResult newOperand();


    /**
     * Returns the interface that manages fonts.
     * @return the interface that manages fonts
     */
    RangeCursor newRangeCursor(Workbook range,short id);


    /**
     * Attaches a workbook group.
     * @param book the group
     * @param event the locking context
     */
    void init(BookList book,com.selnotia.util.Workbook event);

    /**
     * Detaches a range.
     */
    void resetBook(Workbook range);

    /**
     * Clears the buffer.
     */
    void markDirty();


    /**
     * Invalidates a range.
     * @param range the range.
     */
    void refreshBook(Workbook range);

    /**
     * Gets a formula for a target.
     * @param target the target
     * @return the formula
     */
    CellValue evaluateRange(CellRange target);
    
    /**
     * Gets a formula for a range in a sheet.
     * @param section the sheet
     * @param currSection the range
     * @param target the target
     * @return the formula
     */
    CellValue evaluateRangeOf(WorksheetImpl section,Workbook currSection,CellRange target);
    
    /**
     * Gets a formula for a format source.
     * @return the formula
     */
    CellValue evaluateNameRef(NameRecord range);


    /**
     * Gets a formula for a format source within ranges.
     * @param format the format source
     * @return the formula
     */
    CellValue evaluateNameRefIn(Workbook section,Workbook currSection,NameRecord format);

    /**
     * Parses a reference.
     * @param ref the reference
     * @return the formula
     * @throws InvalidArgumentException if not legal
     */
    CellValue evaluateComplex(ComplexCell ref)
    throws InvalidArgumentException;

    /**
     * Parses a formula.
     * @param fstring the formula
     * @param book the sheet
     * @param x the column
     * @param y the row
     * @return the formula
     */
    CellValue parseFormula(String fstring,Workbook name,WorksheetImpl book,int x,int y,int mode,short[] opcode,FormulaOptions event)
    throws InvalidArgumentException;


    /**
     * Parses a formula.
     * @param fstring the formula
     * @param book the sheet
     * @param x the column
     * @param y the row
     * @return the formula
     */
    CellValue parseFormulaWith(ComplexParser fstring,Workbook name,WorksheetImpl book,int x,int y,int mode,short[] opcode,FormulaOptions event)
    throws InvalidArgumentException;

    /**
     * Parses a formula.
     * @param fstring the formula
     * @param book the sheet
     * @param x the column
     * @param y the row
     * @return the formula
     */
    CellValue parseFormulaStrict(ComplexParser fstring,Workbook name,WorksheetImpl book,int x,int y,int mode,short[] opcode,FormulaOptions event,boolean execute)
    throws InvalidArgumentException;


    /**
     * Parses a formula within a scope.
     * @return the formula
     */
    CellValue parseFormulaFiltered(ComplexParser fstring,ColumnFilter section,Workbook name,WorksheetImpl book,int x,int y,int mode,short[] opcode,FormulaOptions event)
    throws InvalidArgumentException;


    /**
     * Parses formula text at a cell.
     * @return the formula
     */
    CellValue parseFormulaText(CharBuffer fstring,Workbook section,WorksheetImpl book,int x,int y,int mode,short[] opcode,FormulaOptions event)
    throws InvalidArgumentException;


    /**
     * Parses formula text at a cell location.
     * @return the formula
     */
    CellValue parseFormulaSink(CharBuffer fstring,Workbook currSection,ResultSink sheet,short[] opcode,FormulaOptions event)
    throws InvalidArgumentException;


    /**
     * Clears a range.
     * @param range the range
     * @throws InterruptedException if interrupted
     */
    void recalcBookFlags(Workbook range,boolean insertFlag,boolean clear)
    throws InterruptedException;

    /**
     * Sets the sheet dimension.
     */
    void recalcSheet(WorksheetImpl sheet,int ncols,int lastRow);

    /**
     * Recalculates the workbook.
     */
    public void recalcQuietly();

    /**
     * Gets the text value at a cell.
     * @return the text
     */
    CharBuffer formatValue(CellValue code,Workbook range,WorksheetImpl book,int x,int y,FormulaOptions event);

    /**
     * Gets the text value at a cell.
     * @return the text
     */
    CharBuffer formatValueWith(CellValue el,Workbook sheet,WorksheetImpl book,int x,int y,FormulaOptions event,int numberFormat,boolean asCell);

    /**
     * Gets the text value at a cell location.
     * @return the text
     */
    CharBuffer formatSink(CellValue el,Workbook sheet,ResultSink bData,FormulaOptions event);


    /**
     * Gets a sheet reference.
     * @return the reference
     * @throws InvalidArgumentException if invalid
     */
    SourceRef createRangeRef(WorksheetImpl sheetCopyFrom,CellValue sheet,boolean getExternal,boolean clear)
    throws InvalidArgumentException;


    /**
     * Gets a named reference.
     * @return the reference
     */
    SourceRef createRangeRefText(Workbook book,String styleIfAny,CellRange giveContext);

    /**
     * Gets the function table.
     * @return the function table
     */
    PasteHandler createPasteHandler();

    /**
     * Gets the display state.
     * @return the display state
     */
    SheetRef createSheetEntry();

    /**
     * Applies a display state.
     * @return the display state
     */
    SheetRef mergeSheetEntry(SheetRef state,Workbook editSheet);

}

package com.selnotia.spreadsheet;

import com.selnotia.display.DisplayState;
import com.selnotia.ss.core.FunctionTable;
import com.selnotia.util.EvalContext;
import com.selnotia.util.FormulaString;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;
import com.selnotia.util.RefSource;
import com.selnotia.util.RefString;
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
    void refreshRange(Workbook range,boolean andRecalculatePivotTable,boolean hookup)
    throws InterruptedException;


    /**
     * Starts editing.
     */
    void beginUpdate();

    /**
     * Ends the call to {@link #beginUpdate}.
     */
    void endUpdate();

    /**
     * Sets update flag.
     * @param flag the flag
     * @throws InterruptedException if interrupted.
     */
    void setUpdating(boolean flag)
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
    Shape createShape(Formula code,Worksheet2 book,int y,int x,boolean andSelect);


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
    Shape createShapeWithFlag(Formula code,Worksheet2 book,int y,int x,boolean andSelect,boolean pivot);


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
    public Shape createShapeNamed(String shapeName,Worksheet2 book,int y,int x,boolean andSelect,EvalContext event)
    throws InvalidArgumentException;

    /**
     * Creates a shape at a cell location.
     * @param code the formula
     * @param book the sheet
     * @param data the cell location
     * @return the shape
     */
    Shape createShapeFromData(Formula code,Worksheet2 book,CellLocation data);


    /**
     * Updates anchor coordinates.
     */
    void updateAnchor(Workbook shape,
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
    void applyFormat(FormatSource format);

    /**
     * Sets the range values.
     * @param range the range
     * @param values the values
     */
    void setRangeValues(Workbook range,int[] values);


    /**
     * Sets a range property.
     * @param range the range
     */
    void setRangeProperty(Workbook range,int entityId,int groupId,int groupId2);


    /**
     * Copies sheets between ranges.
     */
    void copyRangeSheets(Workbook refTo,Workbook refFrom,Worksheet2[] sheetsOfRange);

    /**
     * Flushes changes.
     */
    void flushChanges();

    /**
     * Resolves a reference into a formula.
     * @param ref the reference
     * @return the formula
     * @throws InvalidArgumentException if invalid ref
     */
    Formula resolveRef(RefSource ref)
    throws InvalidArgumentException;

    /**
     * Gets the formula source.
     * @return the formula source
     */
    CellTypeUtil.FormulaSource getFormulaSource();

    /**
     * Finds formulas.
     */
    CellTypeUtil findFormulas(Worksheet2 book,CellFormat r,int x,int y,Formula event)
    ;

    /**
     * Returns the interface that manages formats.
     * @return the interface that manages formats
     */
    FormatManager getFormat(Workbook range,short id);

    /**
     * Gets a style for a range.
     * @param range		the range
     * @return a style for the range
     */
    RangeStyle getStyle(Workbook range);


    /**
     * Gets the current shape.
     * @return the current shape.
     */
    Shape getCurrentShape();


    /**
     * Returns the interface that manages fonts.
     * @return the interface that manages fonts
     */
    FontManager getFont(Workbook range,short id);


    /**
     * Attaches a workbook group.
     * @param book the group
     * @param event the locking context
     */
    void attachSheet(WorkbookGroup book,LockingContext event);

    /**
     * Detaches a range.
     */
    void detachRange(Workbook range);

    /**
     * Clears the buffer.
     */
    void clearBuffer();


    /**
     * Invalidates a range.
     * @param range the range.
     */
    void invalidateRange(Workbook range);

    /**
     * Gets a formula for a target.
     * @param target the target
     * @return the formula
     */
    Formula resolveView(RowTarget target);
    
    /**
     * Gets a formula for a range in a sheet.
     * @param section the sheet
     * @param currSection the range
     * @param target the target
     * @return the formula
     */
    Formula resolveRangeIn(Worksheet2 section,Workbook currSection,RowTarget target);
    
    /**
     * Gets a formula for a format source.
     * @return the formula
     */
    Formula resolveFormat(FormatSource range);


    /**
     * Gets a formula for a format source within ranges.
     * @param format the format source
     * @return the formula
     */
    Formula resolveRangeFormat(Workbook section,Workbook currSection,FormatSource format);

    /**
     * Parses a reference.
     * @param ref the reference
     * @return the formula
     * @throws InvalidArgumentException if not legal
     */
    Formula parseReference(RefString ref)
    throws InvalidArgumentException;

    /**
     * Parses a formula.
     * @param fstring the formula
     * @param book the sheet
     * @param x the column
     * @param y the row
     * @return the formula
     */
    Formula parseFormula(String fstring,Workbook name,Worksheet2 book,int x,int y,int mode,short[] opcode,EvalContext event)
    throws InvalidArgumentException;


    /**
     * Parses a formula.
     * @param fstring the formula
     * @param book the sheet
     * @param x the column
     * @param y the row
     * @return the formula
     */
    Formula parseExpression(FormulaString fstring,Workbook name,Worksheet2 book,int x,int y,int mode,short[] opcode,EvalContext event)
    throws InvalidArgumentException;

    /**
     * Parses a formula.
     * @param fstring the formula
     * @param book the sheet
     * @param x the column
     * @param y the row
     * @return the formula
     */
    Formula parseExpressionFlag(FormulaString fstring,Workbook name,Worksheet2 book,int x,int y,int mode,short[] opcode,EvalContext event,boolean execute)
    throws InvalidArgumentException;


    /**
     * Parses a formula within a scope.
     * @return the formula
     */
    Formula parseExpressionWithTarget(FormulaString fstring,FormulaScope section,Workbook name,Worksheet2 book,int x,int y,int mode,short[] opcode,EvalContext event)
    throws InvalidArgumentException;


    /**
     * Parses formula text at a cell.
     * @return the formula
     */
    Formula parseLocalRef(CharBuffer fstring,Workbook section,Worksheet2 book,int x,int y,int mode,short[] opcode,EvalContext event)
    throws InvalidArgumentException;


    /**
     * Parses formula text at a cell location.
     * @return the formula
     */
    Formula parseDataRef(CharBuffer fstring,Workbook currSection,CellLocation sheet,short[] opcode,EvalContext event)
    throws InvalidArgumentException;


    /**
     * Clears a range.
     * @param range the range
     * @throws InterruptedException if interrupted
     */
    void clearRange(Workbook range,boolean insertFlag,boolean clear)
    throws InterruptedException;

    /**
     * Sets the sheet dimension.
     */
    void setSheetDimension(Worksheet2 sheet,int ncols,int lastRow);

    /**
     * Recalculates the workbook.
     */
    public void recomputeAll();

    /**
     * Gets the text value at a cell.
     * @return the text
     */
    CharBuffer getRangeValue(Formula code,Workbook range,Worksheet2 book,int x,int y,EvalContext event);

    /**
     * Gets the text value at a cell.
     * @return the text
     */
    CharBuffer getRangeValueEx(Formula el,Workbook sheet,Worksheet2 book,int x,int y,EvalContext event,int numberFormat,boolean asCell);

    /**
     * Gets the text value at a cell location.
     * @return the text
     */
    CharBuffer getDataValue(Formula el,Workbook sheet,CellLocation bData,EvalContext event);


    /**
     * Gets a sheet reference.
     * @return the reference
     * @throws InvalidArgumentException if invalid
     */
    RangeRef getSheetRef(Worksheet2 sheetCopyFrom,Formula sheet,boolean getExternal,boolean clear)
    throws InvalidArgumentException;


    /**
     * Gets a named reference.
     * @return the reference
     */
    RangeRef getNamedRef(Workbook book,String styleIfAny,RowTarget giveContext);

    /**
     * Gets the function table.
     * @return the function table
     */
    FunctionTable getFunctionTable();

    /**
     * Gets the display state.
     * @return the display state
     */
    DisplayState getDisplayState();

    /**
     * Applies a display state.
     * @return the display state
     */
    DisplayState applyDisplayState(DisplayState state,Workbook editSheet);

}

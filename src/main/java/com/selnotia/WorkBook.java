package com.selnotia;

import com.selnotia.drawing.AutoShapeType;
import com.selnotia.drawing.CommentObject;
import com.selnotia.drawing.DrawingObject;
import com.selnotia.drawing.PictureObject;
import com.selnotia.drawing.ShapeTypes;
import com.selnotia.data.SXQuery;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.enums.TableElement;
import com.selnotia.enums.FileFormat;
import com.selnotia.io.TextReader;
import com.selnotia.io.ReadableStream;
import com.selnotia.io.RandomFile;
import com.selnotia.model.ColorRef;
import com.selnotia.ss.FragmentIndex;
import com.selnotia.properties.BuiltInDocumentProperties;
import com.selnotia.properties.CustomDocumentProperties;
import com.selnotia.spreadsheet.Worksheet;
import com.selnotia.ss.SheetPrinter;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.ChartAnchor;
import com.selnotia.spreadsheet.FormatCondition;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.DrawingLayer;
import com.selnotia.ss.CellEntry;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.FormControl;
import com.selnotia.ss.CellFinder;
import com.selnotia.ss.ControlTypes;
import com.selnotia.ss.ChartHolder;
import com.selnotia.ss.RowAccessor;
import com.selnotia.ss.pivot.PivotCache;
import com.selnotia.ss.PivotTable;
import com.selnotia.ss.pivot.PivotDefinition;
import com.selnotia.spreadsheet.SmartTable;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.ShapeAnchor;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.RangeFragment;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.TableStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.util.InvalidArgumentException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * The WorkBook class represents an Excel Workbook object. 
 * The WorkBook object is the principal object referenced by an application.
 */
public class WorkBook 
{
	/** The is the empty cell constants */
	public static final short TypeEmpty	= 0;
	/** The is the number cell constants */
	public static final short TypeNumber 	= 1;
	/** The is the text cell constants */
	public static final short TypeText 	= 2;
	/** The is the logical cell constants */
	public static final short TypeLogical	= 3;
	/** The is the error cell constants */
	public static final short TypeError	= 4;
	/** The the horizontal shift operation constants */
    public static final short ShiftHorizontal=1;
    /** The the vertical shift operation constants */
    public static final short ShiftVertical=2;
    /** The the full rows shift operation constants */
    public static final short ShiftRows=3;
    /** The the full columns shift operation constants */
    public static final short ShiftColumns=4;

    /** Sheet Protection options these constants define the options used for sheet protection. 
     * enables all sheet interactions */
    public static final int sheetProtectionAllowNone=0x0;
    /** Sheet Protection Option : Allows editing of objects/charts/etc. */
    public static final int sheetProtectionAllowEditObjects=1 << 0;
    /**  Sheet Protection Option : Allows editing of scenarios of the sheet */
    public static final int sheetProtectionAllowEditScenarios=1 << 1;
    /**  Sheet Protection Option : Allow format cellsedits */
    public static final int sheetProtectionAllowFormatCells=1 << 2;    
    /**  Sheet Protection Option : Allow format columns edits */
    public static final int sheetProtectionAllowFormatColumns=1 << 3;    
    /**  Sheet Protection Option : Allow format rows edits */
    public static final int sheetProtectionAllowFormatRows=1 << 4;    
    /**  Sheet Protection Option : Allow column insertion */
    public static final int sheetProtectionAllowInsertColumns=1 << 5;    
    /**  Sheet Protection Option : Allow row insertion */
    public static final int sheetProtectionAllowInsertRows=1 << 6;    
    /**  Sheet Protection Option : Allow Hyperlink insertion */
    public static final int sheetProtectionAllowInsertHyperlinks=1 << 7;    
    /**  Sheet Protection Option : Allow Column deletion */
    public static final int sheetProtectionAllowDeleteColumns=1 << 8;    
    /**  Sheet Protection Option : Allow Row deletion */
    public static final int sheetProtectionAllowDeleteRows=1 << 9;    
    /**  Sheet Protection Option : Allow locked cell selection */
    public static final int sheetProtectionAllowSelectLocked=1 << 10;    
    /**  Sheet Protection Option : Allow sort ops */
    public static final int sheetProtectionAllowSort=1 << 11;    
    /**  Sheet Protection Option : Allow Using AutoFilter */
    public static final int sheetProtectionAllowUseAutoFilter=1 << 12;    
    /**  Sheet Protection Option : Allow Using PivotTables */
    public static final int sheetProtectionAllowUsePivotRanges=1 << 13;
    /**  Sheet Protection Option : Allow selection of unlocked cells */
    public static final int sheetProtectionAllowSelectUnlocked=1 << 14;
    /**  Sheet Protection Option : Default */
    public static final int sheetProtectionAllowDefault=sheetProtectionAllowSelectLocked | sheetProtectionAllowSelectUnlocked;
    /**  Sheet Protection Option : Allow locked cells to get focus when tabbing */
    public static final int sheetProtectionAllowLockedInCellEdit=(1 << 27);
    /**  Sheet Protection Option : Allow locked cells to get focus when tabbing */
    public static final int sheetProtectionAllowLockedEditFocus=(1 << 26);
    /**  Sheet Protection Option : Allow changes to locked cells */
    public static final int sheetProtectionAllowChangeLocked=(1 << 28);
    /**  Sheet Protection Option : Allow changes to unlocked cells */
    public static final int sheetProtectionAllowChangeUnlocked=(1 << 29);
    /**  Sheet Protection Option : Allow use of row /column outlining levels */
    public static final int sheetProtectionAllowUseOutlining=(1 << 30);
    
    /**  Sheet Protection to allow everything */
    public static final int sheetProtectionAllowEverything=0x80000000;
    
    /** Workbook Protection constants */
    public static final int bookProtectStructure=0x80000000;
    /**  Workbook Protection constants */
    public static final int bookProtectWindow=(1 << 30);
    
    /** The worksheet tab position constants */
    public static final short TabsOff=0;
    /** The worksheet tab position constants */
    public static final short TabsBottom=1;
    /** The worksheet tab position constants */
    public static final short TabsTop=2;
    
    /** Scroll Bar visibility constants*/
    public static final short ShowOff=0;
    /** Scroll Bar visibility constants*/
    public static final short ShowOn=1;
    /** Scroll Bar visibility constants*/
    public static final short ShowAutomatic=2;
    
    /** Sheet hidden state constants*/
    public static final short SheetStateShown=0;
    /** Sheet hidden state constants*/
    public static final short SheetStateHidden=1;
    /** Sheet hidden state constants*/
    public static final short SheetStateVeryHidden=2;
    
    //Range copy and Import  constants
    /** Used for copy operation only */
    public static final int CopyFormulas=0x1;
    /** Used for copy operation only */
    public static final int CopyValues=0x2;
    /** Used for copy operation only */
    public static final int CopyFormats=0x4;
    /** Used for copy operation only */
    public static final int CopyAll=CopyFormulas | CopyValues | CopyFormats;

    /** Sheet type : is a grid */ 
    public static final short SheetNormalView=0;
    /** Sheet type : is a page layout view */
    public static final short SheetPageLayoutView=1;
    /** Sheet type : is a page break preview */
    public static final short SheetPageBreakPreView=2;


	/**
	 * Every public method delegates to this model. It is the only instance state, and it is
	 * assigned only in the constructor.
	 */
	private Worksheet core;

    /**
     * Constructor for the WorkBook class.
     */
    public WorkBook()  
    {   	
    	try{
            // The model is created first, then initialized; initialize needs the instance that
            // create returns.
            core=Worksheet.Factory.create();
            core.initialize();
    	}catch(Exception ex){
            // Failures are printed, not thrown, and construction still completes. If create threw,
            // core stays null and later calls throw NullPointerException. If initialize threw,
            // later calls act on a model that was not initialized.
            ex.printStackTrace();        
        }    	        
    }
    
    /**
     *	Gets the text of the specified cell using a 0 based index.
     *
     *	@param sheet The index of the sheet to get text from
     *	@param row The 0 based index of the row for the cell
     *	@param col The 0 based index of the col for the cell
     *	@return The text of the specified cell
     */
    public String getText(int sheet,int row,int col) throws Exception  
    {
        return  core.getText(sheet, row, col);
    }
    
    /**
     * Sets the text of the specified cell using a 0 based index.
     *
     *	@param  sheet The index of the sheet to set the text to
     *	@param  row The 0 based index of the row for the cell
     *	@param  col The 0 based index of the column for the cell
     *	@param  text The text to put in the cell
     */
    public void setText(int sheet,int row,int col,String text) throws Exception  
    {
        core.setText(sheet, row, col, text);
    }
           
    
    /**
     * Sets the text of the specified cell using a string reference.
     * 
     * <pre>
     * publicWorkBook book1 = new WorkBook();
     * book1.setText("B1", "Hi!");
     * </pre>
     *
     *	@param ref The string reference of cell
     *	@param text The text to put in the cell
     */    
    public void setText(String ref,String text) throws Exception  
    {
        // The cell is reached by moving the selection to ref and then writing the active cell. The
        // selection and active cell stay at ref after the call. The same applies to
        // getText(String), setNumber(String, double) and getNumber(String).
        core.setSelection(ref);
        core.setText(core.getActiveRow(), core.getActiveCol(), text);
    }
    
    /**
     * Gets the text of the specified cell using a string reference.
     *
     * <pre>
     *  publicWorkBook book1 = new WorkBook();
     *  book1.setText(0, 0, 0, "Formula Evaluator");
     *  book1.setNumber(0, 1, 0, 150);
     *  book1.setNumber(0, 1, 1, 350);
     *  book1.setText(0, 0, 2, "=B1*C1");
     * System.out.println(book1.getText(0, 0, 2));
     * <pre>
     *
     *	@param  ref The string reference of the cell
     *	@return The text of the specified cell
     *	@see #setText(String, String)
     */
    public String getText(String ref) throws Exception 
    {
        // Reading by reference also moves the selection, so a getter here changes the book's
        // selection state.
        core.setSelection(ref);
    	return core.getText(core.getActiveRow(), core.getActiveCol());
    }   

    //
    // the following methods all work with the current sheet
    //

    /**
     * Gets the text of the specified cell using a 1 based index.  This method
     * applies to the current sheet.
     *
     *	@param row The 1 based index of the row for the cell
     *	@param col The 1 based index of the column for the cell
     *	@return The text of the specified cell.
     */
    public String getText(int row,int col) throws Exception 
    {
    	return  core.getText(row,col);
    }
    
    /**
     * Gets the text of the specified cell using a 1 based index.  This method
     * applies to the current sheet.
     *
     *	@param  row The 1 based index of the row for the cell
     *	@param  col The 1 based index of the column for the cell
     *	@param  calcFormula if true will calculate and return the formula's value
     *	@return The text of the specified cell.
     */    
    public String getText(int row,int col,boolean calcFormula) throws Exception
    {
    	return  core.getText(row,col,calcFormula);
    }

    /**
     * Sets the text of the specified cell using a 1 based index.  This method
     * applies to the current sheet.
     *
     *	@param  row The 1 based index of the row for the cell
     *	@param  col The 1 based index of the col for the cell
     *	@param  text The text to put in the cell
     *	@see #getText(int, int)
     *	@see #setNumber(int, int, double)
     */
    public void setText(int row,int col,String text) throws Exception  
    {
        core.setText(row, col, text);
    }        
    
    /**
     * Sets the number of the specified cell using a 1 based index.  This method
     * applies to the current sheet.  
     *
     *	@param  row The 1 based index of the row for the cell
     *	@param  col The 1 based index of the col for the cell
     *	@param  value The number to put in the cell
     *	@see #setText(int, int, String)
     *	@see #getNumber(int, int)
     */
    public void setNumber(int row,int col,double value) throws Exception 
    {        
        core.setNumber(row, col, value);
    }

    /**
     * Sets the number of the specified cell using a string reference.
     *
     *	@param  ref The string reference of the cell
     *	@param  value The number to put in the cell
     *	@see #setText(String, String)
     *	@see #getNumber(String)
     */    
    public void setNumber(String ref,double value) throws Exception  
    {
        core.setSelection(ref);
        // No coordinates are passed. The value goes to whatever the active cell is, which the
        // previous line has just set from ref, so the two lines must stay in this order.
        core.setNumber(value);
    }

    /**
     *	Gets the number of the specified cell using a string reference.
     *
     *	@param  ref The string reference of the cell
     *	@return The number of the specified cell
     *	@see #getText(String)
     *	@see #setNumber(String, double)
     */
    public double getNumber(String ref) throws Exception   
    {
        core.setSelection(ref);
        // This reads the active cell that setSelection(ref) has just established.
        return core.getNumber();
    }

    /**
     *	Gets the number of the specified cell using a 1 based index.
     *
     *	@param  row The 1 based index of the row for the cell
     *	@param  col The 1 based index of the col for the cell
     *	@return The number of the specified cell
     *	@see #getText(int, int)
     *	@see #setNumber(int, int, double)
     */
    public double getNumber(int row,int col) throws Exception {	
        return core.getNumber(row,col);
    }   

    /**
     * Sets the numerical value of a cell in another sheet using a 0 based index.
     *
     * @param sheet The index of the sheet to set the number to
     *	@param row The 0 based index of the row for the cell
     *	@param col The 0 based index of the column for the cell
     *	@param value The number to put in the cell
     */
    public void setNumber(int sheet,int row,int col,double value) throws Exception 
    {
        core.setNumber(sheet, row, col, value);
    }

    /**
     *	Gets the numerical value of a cell in a sheet using a 0 based index.
     *
     * @param sheet The index of the sheet to get the number to
     *	@param row The 0 based index of the row for the cell
     *	@param col The 0 based index of the column for the cell
     *	@return The number from the cell specified
     */
    public double getNumber(int sheet,int row,int col) throws Exception 
    {
        return core.getNumber(sheet, row, col);
    }    

    /**
     * Put a formula into a range of cells.  This method handles multiple
     * cell selections using a 1 based index.
     *
     *	@param  row1 The 1 based index of the row for the upper left cell
     *	@param  col1 The 1 based index of the column for the upper left cell
     *	@param  row2 The 1 based index of the row for the lower right cell
     *	@param  col2 The 1 based index of the column for the lower right cell
     *	@param  ref The string representation of the formula
     */
    public void setArrayFormula(int row1,int col1,int row2,int col2,String ref) throws InvalidArgumentException 
    {
        core.getCurrentSheet().setArrayFormula(row1, col1, row2, col2, ref);
    }
    
    /**
     * Sets a formula in a cell using a 1 based index.  This method
     * applies to the current sheet.
     *
     *	@param row The 1 based index of the row for the cell
     *	@param col The 1 based index of the column for the cell
     *	@param ref A string representation of the formula
     */
    public void setFormula(int row,int col,String ref) throws Exception  
    {
        core.setFormula(row,col,ref);
    }   
    
    /**
     * Gets the formula string in a cell using a 1 based index. This method
     * applies to the current sheet.
     *
     *	@param row The 1 based index of the row for the cell
     *	@param col The 1 based index of the column for the cell
     *	@return Formula string
     */
    public String getFormula(int row,int col) throws Exception  
    {
        return core.getFormula(row,col);       
    }
    
    /**
     *	Set the formula string in a cell using a 0 based index.
     *
     *	@param sheet The index of the sheet to set the formula to
     *	@param row The 0 based index of the row for the cell
     *	@param col The 0 based index of the col for the cell
     *	@param formula  0 based index 
     *	@see #getFormula(int, int, int)
     */
    public void setFormula(int sheet,int row,int col,String formula) throws Exception 
    {
        core.setFormula(sheet, row, col, formula);
    }    
    
    /**
     *	Gets the formula string in the cell using a 0 based index.
     *
     *	@param sheet The index of the sheet to set the formula to
     *	@param row The 0 based index of the row for the cell
     *	@param col The 0 based index of the col for the cell
     *	@return Formula string
     *	@see #setFormula(int, int, int, String)
     */
    public String getFormula(int sheet,int row,int col) throws Exception 
    {
        return core.getFormula(sheet, row, col);
    }      

    /**
     * Sets the currently selected sheet using a 0 based index.
     *
     *	@param sheet The 0 based index of the sheet
     *	@see #getSheet()
     */
    public void setSheet(int sheet) throws Exception
    { 
        // flushEdits runs after the sheet switch, as after moveSheet and the pane freeze calls.
        core.selectSheet(sheet);
        core.flushEdits();
    }
    
    /**
     * Returns the index of the currently selected sheet.
     *
     *	@return The index of the currently selected sheet.
     *	@see #setSheet(int)
     */
    public int getSheet() 
    {
    	try 
    	{
            // Pending edits are flushed before the index is read, so the answer reflects them.
            core.flushEdits();
            // The index is read while holding the model lock, and finally releases it on every
            // exit path. getLock and releaseLock use the same lock.
            core.beginOp();
            
            return core.getSheetIndex();
        } finally {
			core.endOp();
		}
    }

    /**
     * Moves a sheet to a new position.  The index of the first sheet is 0 based.
     *
	 * 	@param insertAt The index of the position that the sheet will be inserted at
     *	@see #insertSheets(int, int)
     *	@see #setSheet(int)
     */
    public void moveSheet(int insertAt) throws Exception 
    {
        // Only the target position is passed; the core decides which sheet moves. Sheet indexes
        // after the move differ from those before it.
        core.moveSheet(insertAt);
        core.flushEdits();
    }

    // set number of sheets in the workbook
    /**
     * Sets the number of Sheets in the WorkBook.
     * 
     * <pre>
     * WorkBook wb = new WorkBook();
     * wb.setNumSheets(10);
     * </pre>
     *
     * @param sheets Number of sheets in the workbook
     * @see #getNumSheets()
     */
    public void setNumSheets(int sheets) throws Exception 
    {
        core.setNumSheets(sheets);
    }

    /**
     *	Returns the number of sheets in the WorkBook.
     *     
     *	@return the number of sheets in the WorkBook
     *	@see #setNumSheets(int)
     */
    public int getNumSheets() 
    {
    	return core.getNumSheets();
    }

    /**
     * Deleted 'number' sheets starting at 'start'.  Note: the index
     * for the first sheet is 0 based.
     *
     *	@param start The index of the first sheet to delete
     *	@param number The number of sheets to delete
     */
    public void deleteSheets(int start,int number) throws Exception 
    {
    	core.deleteSheets(start, number);
    }    

    /**
     * Inserts 'number' blank sheets starting at 'start'.  Note: the index
     * for the first sheet is 0 based.
     *
     *	@param start The index of the first new sheet
     *	@param number The number of sheets to insert
     *	@see #moveSheet(int)
     */
    public void insertSheets(int start,int number) throws Exception 
    {
    	core.insertSheets(start, number);
    }

    /**
     * Sets the name of the sheet using a 0 based index.
     *
     *	@param sheet The index of the sheet
     *	@param str Sheet name string to be assigned to the sheet
     *	@see #getSheetName(int)
     */
    public void setSheetName(int sheet,String str) throws Exception 
    {
        core.setSheetName(sheet, str);
    }    
    
    /**
     *  Gets the index of the sheet which has the given name
     *
     *  @param str Sheet name string
     */
    public int findSheetByName(String str)
    {
    	WorksheetImpl sheet=core.getWorkbook().findSheetByName(str);
    	// -1 means no sheet has that name. Check for it before passing the result to any method
    	// that takes a 0-based sheet index.
    	if(sheet!=null) return sheet.getSheetNumber();
    	return -1;
    }
    
    /**
     * Gets the name of the sheet using a 0 based index.
     *
     *	@param sheet The index of the sheet
     *	@return The name of the sheet
     *	@see #getSheetName(int)
     */
    public String getSheetName(int sheet) throws Exception 
    {
        return core.getSheetName(sheet);
    }

    /**
     * Copy current sheet to new sheet that will be placed at index 'insertion'.
     * The index of the first sheet is 0 based.
     *
     * @param insertion The index of the new sheet
	 * @see #moveSheet(int)
     */
    public void copySheet(int insertion) throws Exception
    {
    	core.copySheet(insertion);
    }
    
    /**
     * Gets the hidden state of the current sheet.
     *
     *	@return The state of the hidden sheet, SheetStateShown, SheetStateHidden, or SheetStateVeryHidden
     *	@see #setSheetHidden(int)
     */
    public int getHiddenState()
    {
        return core.getCurrentSheet().getHiddenState();
    }
    
    /**
     * Sets the hidden state of the current sheet.
     *
     *	@param state The state of the hidden sheet, SheetStateShown, SheetStateHidden, or SheetStateVeryHidden
     *	@see #getHiddenState()
     */
    public void setSheetHidden(int state) throws Exception
    { 
        // The int is narrowed to short. The defined states 0 to 2 pass through unchanged.
        core.getCurrentSheet().setHiddenState((short)state);
    }    

    /**
     * Copies a range of cells to the same destination sheet using a 0 based index.
     *
     * @param row1 The 0 based index of the row for the upper left cell
     *	@param col1 The 0 based index of the column for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param col2 The 0 based index of the column for the lower right cell
     *	@param row3 The 0 based index of the row for the source upper left cell
     *	@param col3 The 0 based index of the column for the source upper left cell
     *	@param row4 The 0 based index of the row for the source lower right cell
     *	@param col4 The 0 based index of the column for the source lower right cell
     *	@see #clearRange(int, int, int, int)
     *	@see #deleteRange(int, int, int, int, short)
     *	@see #deleteRange(int, int, int, int,short, boolean)
     *	@see #insertRange(int, int, int, int, short)
     */
    public void copyRange(int row1,int col1,int row2,int col2,int row3,int col3,int row4,int col4) throws Exception  
    {
    	// This book's own model is passed as the source, so source and destination are the same
    	// book.
    	core.copyRange(row1, col1, row2, col2,core, row3, col3, row4, col4);
    }
    
    /**
     * Copies a range of cells using a 0 based index.
     *
     * @param row1 The 0 based index of the row for the upper left cell
     *	@param col1 The 0 based index of the column for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param col2 The 0 based index of the column for the lower right cell
     *	@param book Source book object
     *	@param row3 The 0 based index of the row for the source upper left cell
     *	@param col3 The 0 based index of the column for the source upper left cell
     *	@param row4 The 0 based index of the row for the source lower right cell
     *	@param col4 The 0 based index of the column for the source lower right cell
     *	@see #clearRange(int, int, int, int)
     *	@see #deleteRange(int, int, int, int, short)
     *	@see #deleteRange(int, int, int, int,short, boolean)
     *	@see #insertRange(int, int, int, int, short)
     */    
    public void copyRange(int row1,int col1,int row2,int col2,WorkBook book,int row3,int col3,int row4,int col4) throws Exception  
    {
    	// The source book's model is read directly. book may be this same WorkBook.
    	core.copyRange(row1, col1, row2, col2, book.core, row3, col3, row4, col4);
    }
    
    /**
     * Copies a range of cells using a 0 based index.
     *
     *  @param sheet1 The 0 based index of destination sheet
     *	@param row1 The 0 based index of the row for the upper left cell
     *	@param col1 The 0 based index of the column for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param col2 The 0 based index of the column for the lower right cell
     *	@param book Source book object
     *	@param sheet3 The 0 based index of the source sheet
     *	@param row3 The 0 based index of the row for the source upper left cell
     *	@param col3 The 0 based index of the column for the source upper left cell
     *	@param row4 The 0 based index of the row for the source lower right cell
     *	@param col4 The 0 based index of the column for the source lower right cell
     *	@see #clearRange(int, int, int, int)
     *	@see #deleteRange(int, int, int, int, short)
     *	@see #deleteRange(int, int, int, int,short, boolean)
     *	@see #insertRange(int, int, int, int, short)
     */       
    public void copyRange(int sheet1,int row1,int col1,int row2,int col2,WorkBook book,int sheet3,int row3,int col3,int row4,int col4) throws Exception
    {
    	core.copyRange(sheet1,row1, col1, row2, col2, book.core,sheet3, row3, col3, row4, col4);
    }
    
    public void copyRange(int sheet1,int row1,int col1,int row2,int col2,WorkBook book,int sheet3,int row3,int col3,int row4,int col4,int copyType) throws Exception
    {
    	// copyType is narrowed to short. The Copy* flags, at most CopyAll = 0x1 | 0x2 | 0x4 = 0x7,
    	// fit without loss.
    	core.copyRange(sheet1,row1, col1, row2, col2, book.core,sheet3, row3, col3, row4, col4,(short)copyType);
    }

    /**
     * Clears a range of cells using a 0 based index.
     *
     *	@param row1 The 0 based index of the row for the upper left cell
     *	@param col1 The 0 based index of the column for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param col2 The 0 based index of the column for the lower right cell
     *	@see #copyRange(int, int, int, int, int, int, int, int)
     *	@see #deleteRange(int, int, int, int, short)
     *	@see #deleteRange(int, int, int, int,short, boolean)	 
     *	@see #insertRange(int, int, int, int, short)
     */    
    public void clearRange(int row1,int col1, int row2,int col2) throws Exception  
    {
    	// The mask is CopyValues | CopyFormats | CopyFormulas = 0x2 | 0x4 | 0x1 = 0x7, the same
    	// value as CopyAll, so values, formats and formulas are all cleared.
    	core.clearRange(row1, col1, row2, col2, (short)(CopyValues | CopyFormats | CopyFormulas));
    }

    /**
     *
     * Deletes a range of cells using a 0 based index.
     *
     *	@param row1 The 0 based index of the row for the upper left cell
     *	@param col1 The 0 based index of the column for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param col2 The 0 based index of the column for the lower right cell
     *	@param direction A short for the direction the remaining cells will shift, ShiftHorizontal, ShiftVertical, ShiftRows, ShiftColumns
     *	@see #copyRange(int, int, int, int, int, int, int, int)
     *	@see #clearRange(int, int, int, int)
     *	@see #deleteRange(int, int, int, int,short, boolean)
     *	@see #insertRange(int, int, int, int, short)
     */    
    public void deleteRange(int row1,int col1,int row2,int col2,short direction) throws Exception  
    {
    	// This overload always asks the core to fix formulas. Use the six-argument form to pass
    	// false.
    	core.deleteRange(row1, col1, row2, col2, direction, true);
    }


    /**
     * Deletes a range of cells using a 0 based index.
     *
     *	@param row1 The 0 based index of the row for the upper left cell
     *	@param col1 The 0 based index of the column for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param col2 The 0 based index of the column for the lower right cell
     *	@param direction A short for the direction the remaining cells will shift, ShiftHorizontal, ShiftVertical, ShiftRows, ShiftColumns
     *	@param bFixformulas boolean : should fix formulas
     *	@see #copyRange(int, int, int, int, int, int, int, int)
     *	@see #clearRange(int, int, int, int)
     *	@see #deleteRange(int, int, int, int, short)
     *	@see #insertRange(int, int, int, int, short)
     */     
	public void deleteRange(int row1,int col1,int row2,int col2,short direction,boolean bFixformulas) throws Exception
    {
    	core.deleteRange(row1, col1, row2, col2, direction, bFixformulas);
    }
    /**
    *
    * Inserts a range of cells using a 0 based index.
    *
    *	@param row1 The 0 based index of the row for the upper left cell
    *	@param col1 The 0 based index of the column for the upper left cell
    *	@param row2 The 0 based index of the row for the lower right cell
    *	@param col2 The 0 based index of the column for the lower right cell
    *	@param direction A short for the direction the remaining cells will shift, ShiftHorizontal, ShiftVertical, ShiftRows, ShiftColumns
    *	@see #copyRange(int, int, int, int, int, int, int, int)
    *	@see #clearRange(int, int, int, int)
    *	@see #deleteRange(int, int, int, int, short)
    *	@see #deleteRange(int, int, int, int, short, boolean)
    */      
    public void insertRange(int row1,int col1,int row2,int col2,short direction) throws Exception  
    {
    	core.insertRange(row1, col1, row2, col2, direction);
    }
    
    /**
     * Get the RangeStyle object for the active cell.
     *
     *	@return A RangeStyle object
     *	@see #setRangeStyle(RangeStyle)
     *	@see #getRangeStyle(int, int, int, int)
     *	@see #setRangeStyle(RangeStyle, int, int, int, int)
     */    
    public RangeStyle getRangeStyle() throws Exception 
    {
    	return new RangeStyle( core.getRangeStyle());
    }

    /**
     * Get the RangeStyle Object for a range of cells using a 0 based index.
     *
     *	@param  row1 The 0 based index of the row for the upper left cell
     *	@param  col1 The 0 based index of the column for the upper left cell
     *	@param  row2 The 0 based index of the row for the lower right cell
     *	@param  col2 The 0 based index of the column for the lower right cell
     *	@return RangeStyle for the specified range
     *	@see #setRangeStyle(RangeStyle)
     *	@see #getRangeStyle()
     *	@see #setRangeStyle(RangeStyle, int, int, int, int)
     */
    public RangeStyle getRangeStyle(int row1,int col1,int row2,int col2) throws Exception  
    {                       
        return new RangeStyle(core.getRangeStyle(row1, col1, row2, col2));
    }

    /**
     * Get the conditional format applied cell style.
     *
     * @param sheetIndex Sheet index
     * @return RangeStyle for the specified cell
     */
    public RangeStyle getConditionalFormatAppliedCellStyle(int sheetIndex, int row, int col) throws Exception  
    {                       
        return new RangeStyle(core.getAppliedCellStyle(sheetIndex, row, col));
    }
    
    /**
     * Set the RangeStyle for the active cell.
     *
     *	@param  rs RangeStyle
     *	@see #getRangeStyle()
     *	@see #getRangeStyle(int, int, int, int)
     *	@see #setRangeStyle(RangeStyle, int, int, int, int)
     */
    public void setRangeStyle(RangeStyle rs) throws Exception 
    {
    	core.setRangeStyle(rs.getFormat());
    }
    
    /**
     * Set the RangeStyle for a group of cells using a 0 based index.
     *
     *	@param  rs RangeStyle
     *	@param  row1 The 0 based index of the row for the upper left cell
     *	@param  col1 The 0 based index of the column for the upper left cell
     *	@param  row2 The 0 based index of the row for the lower right cell
     *	@param  col2 The 0 based index of the column for the lower right cell
     *	@see #setRangeStyle(RangeStyle, int, int, int, int)
     *	@see #getRangeStyle()
     *	@see #getRangeStyle(int, int, int, int)
     */    
    public void setRangeStyle(RangeStyle rs,int row1,int col1,int row2,int col2) throws Exception 
    {
    	core.setRangeStyle(rs.getFormat(), row1, col1, row2, col2);
    }

    /**
     * Get all row page break rows  
     *
     *	@return an array of row indexes containing page breaks. Empty array if no page breaks set.
     *	@see #addRowPageBreak(int)
     *	@see #removeRowPageBreak(int)
     */    
    public int[] getRowPageBreaks() 
    {
    	ArrayList arr=new ArrayList();
    	try{
        // Page breaks are collected by asking repeatedly for the next break from a start index.
        // The loop ends when nextRowPageBreak returns -1.
        for(int xx=0;xx!=-1;){
            xx=core.nextRowPageBreak(xx);
            // The post-increment stores the break found and starts the next search one past it.
            // With breaks at rows 5 and 12, a search from 0 gives 5, a search from 6 gives 12, and
            // a search from 13 gives -1. If nextRowPageBreak can return its own start index, the
            // same break would be found forever without the ++.
            if(xx!=-1)arr.add(new Integer(xx++));
        }
        int iSize=arr.size();
        int[] ret=new int[iSize];
        
        for(int k=0;k<iSize;k++)
            ret[k]=((Integer)arr.get(k)).intValue();
    	
        return ret;
    	}catch(InvalidArgumentException ex){}
        // A InvalidArgumentException at any step drops the breaks gathered so far and an empty array is
        // returned. The result is never null.
        return new int[0];
        
    }
    
    /**
     * Add a row page break  
     *
     *	@param row The row to insert new row page break
     *	@see #getRowPageBreaks()
     *	@see #removeRowPageBreak(int)
     */    
    public void addRowPageBreak(int row) throws Exception  
    {
        core.addRowPageBreak(row);
    }
    
    /**
     * Remove a row page break  
     *
     *	@param row The row to remove row page break
     *	@see #getRowPageBreaks()
     *	@see #addRowPageBreak(int)
     */    
    public void removeRowPageBreak(int row)throws Exception 
    {
        core.removeRowPageBreak(row);
    }
    
    /**
     * Get all col page break columns 
     *
     *	@return an array of column indexes containing page breaks. Empty array if no page breaks set.
     *	@see #addRowPageBreak(int)
     *	@see #removeRowPageBreak(int)
     */    
    public int[] getColPageBreaks() 
    {
    	ArrayList arr=new ArrayList();
    	try{
        for(int xx=0;xx!=-1;){
            xx=core.nextColPageBreak(xx);
            // The same walk as getRowPageBreaks, over column breaks: each found column is stored
            // and the next search starts one column past it.
            if(xx!=-1)arr.add(new Integer(xx++));
        }
        int iSize=arr.size();
        int[] ret=new int[iSize];
        
        for(int k=0;k<iSize;k++)
            ret[k]=((Integer)arr.get(k)).intValue();
    	
        return ret;
    	}catch(InvalidArgumentException ex){}
        // As for rows, a InvalidArgumentException yields an empty array, never null and never a partial list.
        return new int[0];
        
    }
    
   
    /**
     * Add a col page break  
     *
     *	@param col The column to insert new page break
     *	@see #getColPageBreaks()
     *	@see #removeColPageBreak(int)
     */    
    public void addColPageBreak(int col)throws Exception 
    {
        core.addColPageBreak(col);
    }
    
    /**
     * Remove a col page break  
     *
     *	@param col The column to remove column page break
     *	@see #getColPageBreaks()
     *	@see #addColPageBreak(int)
     */    
    public void removeColPageBreak(int col)throws Exception 
    {
        core.removeColPageBreak(col);
    }
    

    /**
     * Get navigation info for selected cell depending on current selection. This way
     * you can access the name of predefined ranges like : Print_Titles_1 etc , "_FilterDatabase" 
     * info. Attribute startrow = endrow if this is a specific cell and not range indicated by 
     * selected parent object.
     *
     * @param ptr Definde name: String like "Print_Titles",pointer is always 0 based
     * @return String representation of a defined name's reference with sheet name.
     * @see #setDefinedName(String, String)
     * @see #deleteDefinedName(String)
     * @see #getDefinedNameCount()
     * @see #getDefinedName(int)
     */
    public String getDefinedName(String ptr) throws Exception  
    {
        return core.getDefinedName(ptr);
    }
    
    /**
     * Get navigation info for selected cell depending on current selection. This way
     * you can access the name of all 'named' ranges .Index is always 0 based. Attribute startrow = endrow
     * if this is a specific cell and not range indicated by selected parent object.
     *
     * @param idx 0 based Index of a defined name
     * @return String representation of sheetname!rng or param getName setting. String
     * has this form : [sheetname]!refers to string
     * @see #setDefinedName(String, String)
     * @see #deleteDefinedName(String)
     * @see #getDefinedNameCount()
     * @see #getDefinedName(String)
     */    
    public String getDefinedName(int idx) throws Exception 
    {
        return core.getDefinedName(idx);
    }

    /**
     * Get navigation info for selected cell depending on current selection. This way
     * you can access the name of a predefined names at position idx like : Print_Titles etc
     *
     * @return int Number of defined names (names including ranges) in current sheet
     * @see #setDefinedName(String, String)
     * @see #deleteDefinedName(String)
     * @see #getDefinedName(int)
     * @see #getDefinedName(String)
     */
    public int getDefinedNameCount() 
    {
    	return core.getDefinedNameCount();
    }
    
    /**
     *  Sets the definition of  a name for the current sheet.
     *  For example setDefinedName("TestName", "A1:B1");
     *
     *  @param name name is the name of the range
     *	@param strref Refer name string
     *	@see #deleteDefinedName(String)
     */
    public void setDefinedName(String name,String strref) throws Exception 
    {
       core.setDefinedName(name, strref);
    }   
    
    /**
     *	Deletes an existing defined name.
     *
     *	@param name dName Defined name (including sheet ref) to be deleted
     *	@see #setDefinedName(String, String)
     */
    public void deleteDefinedName(String name) throws InvalidArgumentException 
    {
        core.deleteDefinedName(name);
    }
        
    /**
     * Set the height of the specified row using a 0 based index.  1440 = 1 inch.
     *
     *	@param row The 0 based index of the row
     *	@param value The height of the row in pixels
     *	@see #getRowHeight(int)
     */
    public void setRowHeight(int row,int value) throws Exception  
    {
        core.setRowHeight(row, value);
    }

    /**
     * Get the height of the specified row using a 0 based index.  1440 is equal
     * to 1 inch.
     *
     *	@param row The 0 based index of the row
     *	@return The height of the row in pixels
     *	@see #setRowHeight(int, int)
     */   
    public int getRowHeight(int row) throws Exception  
    {
        return core.getRowHeight(row);
    }
    

    /**
     * Set the default row height in pixels.
     *
     *	@param height height value
     */
    public void setDefaultRowHeight(int height) throws Exception
    {
        core.getCurrentSheet().setDefaultRowHeight(height);
    }    
    
    /**
     * Gets the default row height in pixels.
     *
     *	@return int Default row height
     */
    public int getDefaultRowHeight() throws Exception
    {
        return core.getCurrentSheet().getDefaultRowHeight();
    }

    /**
     * Determines whether a row height is Automatic using a 0 based index
     *
     *	@param row The 0 based index of the row
     *	@return true indicates row height is automatic
     *	@see #setRowHeightAutoSize(int, boolean)
     */
    public boolean isRowHeightAutoSize(int row) throws Exception  
    {
        return core.isRowHeightAutoSize(row);
    }
    
    /**
     * Sets whether a row height is Automatic using a 0 based index.  The
     * row heights will not be retained when copied, cut/pasted, inserted,
     * or deleted if Automatic row heights are set. 
     *
     *	@param  row The 0 based index of the row
     *	@param  a boolean for auto row height (true) or manually set (false)
     *	@see #isRowHeightAutoSize(int)
     */
    public void setRowHeightAutoSize(int row,boolean a) throws Exception  
    {
        core.setRowHeightAutoSize(row, a);
    }

    /**
     * Set the hidden state of the specified row using a 0 based index.
     *
     *	@param  row The 0 based index of the row
     *	@param  h Boolean to set the row hidden property
     */
    public void setRowHidden(int row, boolean h) throws Exception     
    {
        core.setRowHidden(row, h);
    }

    /**
     * Get the hidden state of the specified row using a 0 based index.
     *
     *	@param  row The 0 based index of the row
     *	@return Value of the hidden property
     *	@see #setRowHidden(int, boolean)
     */
    public boolean isRowHidden(int row) throws Exception  
    {
        return core.isRowHidden(row);
    }

    /**
     * Sets the outline level for a range of rows using a 0 based index.  Valid
     * level values are 0 to 7.
     *
     *	@param row1 The 0 based index of the row for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param level An integer value for the level
     *	@param collapsed Boolean for collapsed state
     *	@see #getRowOutlineLevel(int)
     *	@see #getColOutlineLevel(int)
     *	@see #setColOutlineLevel(int, int, int, boolean)
     *	@see #setRowOutlineLevel(int, int, int, boolean)
     *	@see #isSummaryRowsBeforeDetail()
     *	@see #setSummaryRowsBeforeDetail(boolean)
     *	@see #isSummaryColsBeforeDetail()
     *	@see #setSummaryColsBeforeDetail(boolean)
     */
    public void setRowOutlineLevel(int row1,int row2,int level,boolean collapsed) throws Exception   
    {
        core.setRowOutlineLevel(row1, row2, level, collapsed);
    }

    
    /**
     * Gets the outline level for the specified row using a 0 based index.
     *
     *	@param row The 0 based index of the row
     *	@return An integer value for the level
     *	@see #setRowOutlineLevel(int, int, int, boolean)
     *	@see #getColOutlineLevel(int)
     *	@see #setColOutlineLevel(int, int, int, boolean)
     *	@see #setRowOutlineLevel(int, int, int, boolean)
     */
    public int getRowOutlineLevel(int row) throws Exception 
    {
        return core.getRowOutlineLevel(row);
    }

    /**
     * Set whether summary rows are before detail rows (true) or 
     * after detail rows (false). 
     *
     *	@param before The boolean value
     */    
    public void setSummaryRowsBeforeDetail(boolean before)  
    {
        core.setSummaryRowsBeforeDetail(before);
    }

    /**
     * Get whether summary rows are before detail rows (true) or 
     * after detail rows (false). 
     *
     *	@return the boolean value
     */    
    public boolean isSummaryRowsBeforeDetail() 
    {
    	return core.isSummaryRowsBeforeDetail();
    }

    /**
     * Set the width of the specified column using a 0 based index.
     * 1440 = 1 inch.
     *
     *	@param col The 0 based index of the column
     *	@param value The value of the column width
     *	@see #getColWidth(int)
     */
    public void setColWidth(int col,int value) throws Exception  
    {
        core.setColWidth(col, value);
    }
    
    /**
     * Get the width of the specified column using a 0 based index.  1440 is 1 inch.
     *
     *	@param col The 0 based index of the column
     *	@return The value for the column width
     */
    public int getColWidth(int col) throws Exception  
    {
        return core.getColWidth(col);
    }
    
    /**
     * Set the default column width in pixels.
     *
     *	@param width Column width in pixels
     *	@see #getDefaultColWidth()
     */
    public void setDefaultColWidth(int width) throws Exception
    {
        core.getCurrentSheet().setDefaultColWidth(width);
    }    
    
    /**
     * Get the default column width in pixels.
     *
     *	@return the default column width in pixels
     *	@see #setDefaultColWidth(int)
     */
    public int getDefaultColWidth() throws Exception
    {
        return core.getCurrentSheet().getDefaultColWidth();
    }    
    
    /**
     * Set the column width to fit the size of the largest string 
     * in the column using a 0 based index.
     *
     *	@param col The 0 based index of the column
     *	@param bAuto boolean
     */
    public void setColWidthAutoSize(int col,boolean bAuto) throws Exception  
    {
        // The row span is 0 to 1073741823 (2^30 - 1), the same upper bound CopySheetFromBook
        // passes to updateRowInfo.
        core.setColWidthAutoSize(0, col, 1073741823, col, bAuto);
    }


    /**
     * Set the column width to fit the size of the largest string 
     * in the column range using a 0 based index.
     *
     *	@param row1 row1
     *	@param col1 col1
     *	@param row2 row2
     *	@param col2 col2
     *	@param bAuto boolean
     */
    public void setColWidthAutoSize(int row1,int col1,int row2,int col2,boolean bAuto) throws Exception   
    {
        core.setColWidthAutoSize(row1, col1, row2, col2, bAuto);
    }    
    
    /**
     * Set the hidden state of the specified column using a 0 based index.
     *
     *	@param col The 0 based index of the column
     *	@param h Boolean to set the hidden state
     */
    public void setColHidden(int col, boolean h) throws Exception  
    {
        core.setColHidden(col, h);
    }

    
    /**
     * Get the hidden state of the specified column using a 0 based index.
     *
     *	@param col The 0 based index of the column
     *	@return Boolean, the column's hidden state
     */
    public boolean isColHidden(int col) throws Exception  
    {
        return core.isColHidden(col);
    }
    
    /**
     * Sets the outline level for a range of columns using a 0 based index.  Valid
     * level values are 0 to 7.
     *
     *	@param col1 The 0 based index of the column for the upper left cell
     *	@param col2 The 0 based index of the column for the lower right cell
     *	@param level An integer value for the level
     *	@param collapsed Boolean for collapsed state
     *	@see #getRowOutlineLevel(int)
     *	@see #setRowOutlineLevel(int, int, int, boolean)
     *	@see #getColOutlineLevel(int)
     *	@see #setSummaryColsBeforeDetail(boolean)
     *	@see #isSummaryRowsBeforeDetail()
     *	@see #setSummaryRowsBeforeDetail(boolean)
     *	@see #isSummaryColsBeforeDetail()
     */
    public void setColOutlineLevel(int col1,int col2,int level,boolean collapsed) throws Exception   
    {
        core.setColOutlineLevel(col1, col2, level, collapsed);
    }

    
    /**
     * Get the outline level for a specific column.
     *
     *	@param col The 0 based index of the column
     *	@return The column's outline level
     *	@see #setColOutlineLevel(int, int, int, boolean)
     *	@see #setSummaryColsBeforeDetail(boolean)
     *	@see #isSummaryRowsBeforeDetail()
     *	@see #setSummaryRowsBeforeDetail(boolean)
     *	@see #isSummaryColsBeforeDetail()
     */
    public int getColOutlineLevel(int col) throws Exception 
    {
        return core.getColOutlineLevel(col);
    }    

    /**
     * Set whether summary columns are before detail columns (true) or 
     * after detail columns (false). 
     *
     *	@param before The boolean value
     */    
    public void setSummaryColsBeforeDetail(boolean before)
    {
        core.setSummaryColsBeforeDetail(before);
    }

    
    /**
     * Get whether summary columns are before detail cols (true) or 
     * after detail cols (false). 
     *
     *	@return The boolean value
     */    
    public boolean isSummaryColsBeforeDetail()
    {
    	return core.isSummaryColsBeforeDetail();
    }    
    
    /**
     * View scale as a percentage 
     *
     *	@return value
     *	@see #setViewScale(int)
     */
    public int getViewScale()
    {
        return core.getViewScale();
    }

    /**
     * Set view scale as a percentage (also updates normal view scale)
     * The scale must be in the range 10 to 400 percent.
     *
     *	@param value The scale in percentage
     *	@see #getViewScale()
     */
    public void setViewScale(int value) throws Exception
    {
        core.setViewScale(value);
    }    

    /**
     * Place vertical and / or horizontal splits in a sheet.
     *
     *	@param row Top row of the panes
     *	@param col Left column of the panes
     *	@param rowSplit The number of rows in the split
     *	@param colSplit The number of columns in the split
     *	@param freeze Boolean : should the split panes be frozen
     */
    public void freezePanes(int row,int col,int rowSplit,int colSplit,boolean freeze) throws Exception  
    {
        core.freezePanes(row, col, rowSplit, colSplit, freeze);
        // The freeze is flushed straight away, as with unfreezePanes.
        core.flushEdits();
    }

    /**
     * Unfreeze window panes
     */
    public void unfreezePanes()
    {
    	core.unfreezePanes();        
        core.flushEdits();
    }
    
    /**
     * Get a string which places the column letter before the row number.
     *
     *	@param row The row for the sting
     *	@param col The column for the string
     *	@param c boolean if the reference should be of form $C$1
     *	@return The string reference
     */
    public String formatRCNr(int row, int col, boolean c) throws Exception  
    {
        return core.formatRCNr(row, col,c);
    }

    /**
     * Set the selection in the sheet.
     *
     *	@param row1 The 0 based index of the row for the upper left cell
     *	@param col1 The 0 based index of the column for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param col2 The 0 based index of the column for the lower right cell
     */
    public void setSelection(int row1,int col1,int row2,int col2) throws Exception  
    {
    	core.setSelection(row1, col1, row2, col2);
    }
    

    /**
     * Get the range area for the current selection.
     *  
     * @return A RangeArea
     */
    public RangeArea getSelection() throws Exception
    {
    	// Only selection 0 is read. Further areas in a multi-area selection are not returned.
    	CellArea sel=core.getSelection(0);
        // -1 stands for a selection area that carries no sheet.
        int sheet=-1;
        Sheet wsheet=sel.getSheet();
        if(wsheet!=null) sheet=wsheet.getSheetNumber();
    	return new RangeArea(sheet,sel.getRow1(),sel.getCol1(),sel.getRow2(),sel.getCol2());
    }
    
    /**
     * Get the merged ranges for the sheet. 
     *  
     * @return A RangeArea[], null if there are no merged ranges
     */
    public RangeArea[] getMergedRanges() throws Exception {
        WorksheetImpl ws=core.getCurrentSheet();
        ArrayList al=new ArrayList();
        for(FragmentIndex.Cursor it=ws.getMergedCellsInfo();it.hasNext();) {
            RangeFragment mergedRange=(RangeFragment)it.next();
            // Every RangeArea gets sheet -1. All ranges come from the active sheet, whose index is
            // not recorded.
            al.add(new RangeArea(-1,mergedRange.getRow1(),mergedRange.getCol1(),mergedRange.getRow2(),mergedRange.getCol2()));
        }
        
        int cnt=al.size();
        // Returns null, not an empty array, when the active sheet has no merged cells.
        // getRowPageBreaks and getColPageBreaks return empty arrays in the same situation, so
        // callers need a null check here.
        if(cnt==0) return null;
        
        RangeArea[] rangeAreas=new RangeArea[cnt];
        for(int i=0;i<cnt;i++) {
            rangeAreas[i]=(RangeArea)al.get(i);
        }
        
        return rangeAreas;
    }
    
    
    /**
     * Set the selection in the sheet.
     *
     *	@param ref The reference to determine the selection for the sheet
     */
    public void setSelection(String ref)  throws Exception 
    {
        core.setSelection(ref);
    }

    
    /**
     * Copy the upper left cell of the current range to the right. 
     */
    public void editCopyRight() throws Exception {
        core.editCopyRight();
    }
    
    /**
     * Copy the upper left cell of the current range to the down. 
     */
    public void editCopyDown() throws Exception {
        core.editCopyDown();
    }
    
    /**
     * Get a color value from the palette.
     *
     * There are 56 colors in the palette. The rgb value of the color <code>n</code> is returned if the <code>n</code>
     * argument is between 1 and 56, otherwise the default color is returned.
     *
     *	@param n Palette index from 1 to 56
     *	@return The color value for the specified palette entry
     *	@see #setPaletteEntry(int, int, int, int)
     */
    public int getPaletteEntry(int n) throws Exception  
    {
        return core.getPaletteEntry(n);
    }

    /**
     * This forces all formulas in the WorkBook to be recalculated. 
     */
    public void recalc() throws Exception  
    {
        core.recalc();
    }

    /**
     * Returns whether interative calculations are enabled.
     *
     * @return Boolean
     * @see #setIterationEnabled(boolean)
     * @see #setIterationMax(int)
     * @see #getIterationMax()
     * @see #getIterationMaxChange()
     * @see #setIterationMaxChange(double)
     */
    public boolean isIterationEnabled() 
    {
        return core.isIterationEnabled();
    }

    /**
     * Sets whether interative calculations are enabled.
     *
     * @see #isIterationEnabled()
     * @see #setIterationEnabled(boolean)
     * @see #setIterationMax(int)
     * @see #getIterationMax()
     * @see #getIterationMaxChange()
     * @see #setIterationMaxChange(double)
     */
    public void setIterationEnabled(boolean value)  
    {
         core.setIterationEnabled(value);
    }    

    /**
     * Returns the maximum numbers of iterations performed by interative calculations.
     *
     * @see #isIterationEnabled()
     * @see #setIterationEnabled(boolean)
     * @see #setIterationMax(int)
     * @see #setIterationMax(int)
     * @see #getIterationMaxChange()
     * @see #setIterationMaxChange(double)
     */
    public int getIterationMax() 
    {
        return core.getIterationMax();
    }
    
    /**
     * Sets the maximum numbers of iterations performed by interative calculations.
     *
     * @see #isIterationEnabled()
     * @see #setIterationEnabled(boolean)
     * @see #setIterationMax(int)
     * @see #getIterationMax()
     * @see #getIterationMaxChange()
     * @see #setIterationMaxChange(double)
     */
    public void setIterationMax(int value)  
    {
         core.setIterationMax(value);
    }    
    
    
    /**
     * Returns the maximum change between iterations performed by interative calculations.
     *
     * @see #isIterationEnabled()
     * @see #setIterationEnabled(boolean)
     * @see #setIterationMax(int)
     * @see #getIterationMax()
     * @see #setIterationMax(int)
     * @see #setIterationMaxChange(double)
     */
    public double getIterationMaxChange() 
    {
        return core.getIterationMaxChange();
    }

    /**
     * Sets the maximum change between iterations performed by interative calculations.
     *
     * @see #isIterationEnabled()
     * @see #setIterationEnabled(boolean)
     * @see #setIterationMax(int)
     * @see #getIterationMax()
     * @see #getIterationMaxChange()
     * @see #setIterationMaxChange(double)
     */
    public void setIterationMaxChange(double value)  
    {
         core.setIterationMaxChange(value);
    }    

    /**
     * Add a picture object to the worksheet. 
     *
     *	@param x1 the position of the upper-left corner in POINTS (1/72 of an inch)
     *	@param y1 the position of the upper-left corner in POINT
     *	@param x2 the position of the lower-right corner in POINT
     *	@param y2 the position of the lower-right corner in POINT
     *	@param file file object of the picture in the OS file system
     *	@return A PictureShape Object
     */    
    public PictureShape addPicture(double x1,double y1,double x2,double y2, String file) throws Exception  
    {
    	return new PictureShape(core.addPicture(x1, y1, x2, y2,  file), (short)3);
    }

    /**
     * Adds a picture object to the worksheet. 
     * 
     * @param x1 the position of the upper-left corner in POINTS (1/72 of an inch)
     * @param y1 the position of the upper-left corner in POINT
     * @param x2 the position of the lower-right corner in POINT
     * @param y2 the position of the lower-right corner in POINT
     * @param picdata the binary picdata
     * @return A PictureShape Object
     */
    public PictureShape addPicture(double x1, double y1, double x2, double y2, byte[] picdata) throws Exception  
    {
        return new PictureShape(core.addPicture(x1, y1, x2, y2, picdata), (short)3);
    }
    
    
    /**
     * Get the picture shape object from the sheet with specific index.
     *
     * @param index 0 based index of the picture in the sheet
     * @return Picture shape object; an exception is thrown if not found 
     */
    public PictureShape getPictureShape(int index) throws Exception  
    {
        // Only entries whose shape is a PictureObject are counted, so the index skips charts,
        // comments and controls that share the same object chain.
        RowAccessor ra=core.getFirstObject();
        while(ra!=null) {
            DrawingObject shape=ra.getShape();
            if(shape instanceof PictureObject) {
                if(index<0) throw new Exception("No Picture found");
                // index-- <= 0 compares first and decrements after, so index 0 returns the first
                // picture in chain order and index 2 the third. A negative index throws at the
                // first picture met. An index equal to or above getPictureCount() throws after the
                // whole chain has been walked.
                if(index-- <=0) return new PictureShape(ra,(short)3);
            }
            ra=ra.getNext();
        }        
        throw new Exception("No chart found");
    } 
    
    /**
     * Removes a picture object from the worksheet.
     * 
     * @param index index of the picture in the sheet
     */
    public void removePicture(int index) throws Exception  
    {
        RowAccessor ra=core.getFirstObject();
        while(ra!=null) {
            DrawingObject shape=ra.getShape();
            if(shape instanceof PictureObject) {
                if(index<0) throw new Exception("No image found");
                if(index-- <=0){
                	// Returning straight after removeObject means ra.getNext() is never read from
                	// an entry that has just been taken out of the chain.
                	core.removeObject(ra);
                	return;
                }
            }
            ra=ra.getNext();
        }        
        throw new Exception("No image found");
    }

    /**
     * Get the total count of pictures in the sheet.
     *
     *	@return The total number of pictures in the sheet
     */
    public int getPictureCount() 
    {
    	int cnt=0;
        RowAccessor ra=core.getFirstObject();
        while(ra!=null) {
            DrawingObject shape=ra.getShape();
            if(shape instanceof PictureObject) {
            	cnt++;
            }
            ra=ra.getNext();
        }
        
        return cnt;
    }

    /**
     * Add an Blank chart to the worksheet. 
     *
     * @param x1 the position of the upper-left corner in POINTS (1/72 of an inch)
     * @param y1 the position of the upper-left corner in POINT
     * @param x2 the position of the lower-right corner in POINT
     * @param y2 the position of the lower-right corner in POINT
     * @return A ChartShape object
     */
    public ChartShape addChart(double x1,double y1,double x2,double y2) throws Exception  
    {
        // The object returned by addShape is cast to ChartHolder, so any other type would throw
        // ClassCastException here. copyChartTo passes the same shape code and makes the same cast.
        ChartHolder co=(ChartHolder)core.addShape((short)4, x1, y1, x2, y2);
        ChartModel ch=co.getChart();
        return new ChartShape(ch);
    }

    /**
     * Add a chart sheet
     * 
     * @param index index of the sheet to add chart sheet
     */
    public ChartShape addChartSheet(int index) throws Exception{
    	Sheet sheet=core.getWorkbook().getSheet(index);
        // The sheet is selected before getDrawingLayer is called, so the chart lands in that
        // sheet's drawing layer. The book's current sheet stays at index after the method returns.
        core.selectSheet(index);
        sheet.setSheetType((short)1);//SheetChartView      
        
        DrawingLayer drawing=core.getDrawingLayer();
        ShapeAnchor obj=drawing.createAnchor(0,19,6,29);        
        ChartModel ch=drawing.addChart(obj);
        return new ChartShape(ch);
    }
    
    /**
     * Get the chart from the sheet with specific index.
     *
     * @param index 0 based index of the chart in the sheet
     * @return Chart object; an exception is thrown if not found 
     */
    public ChartShape getChart(int index) throws Exception  
    {
        RowAccessor ra=core.getFirstObject();
        while(ra!=null){
        	// Charts are recognised by the type of the chain entry itself (a ChartHolder), while
        	// pictures, comments and form controls are recognised by the shape the entry holds.
        	// getChartCount and removeChart apply the same test, so their counts and indexes agree
        	// with this method.
        	if(ra instanceof ChartHolder){
                if(index<0) throw new Exception("No chart found");
                if(index-- <=0){
                	ChartHolder co=(ChartHolder)ra;
                	ChartModel ch=co.getChart();
                	return new ChartShape(ch);
                }        		
        	}
            ra=ra.getNext();
        }
        throw new Exception("No chart found");
    }
    
    /**
     * Remove the chart from the sheet with specific index.
     *
     *	@param index 0 based index of the chart
     */
    public void removeChart(int index)throws Exception 
    {
        RowAccessor ra=core.getFirstObject();
        while(ra!=null){
        	if(ra instanceof ChartHolder){
                if(index<0) throw new Exception("No chart found");
                if(index-- <=0){
                	core.removeObject(ra);
                	return;
                }
        	}
            ra=ra.getNext();
        }
        throw new Exception("No chart found");
    }

    /**
     * Get the total count of charts in the sheet.
     *
     *	@return The total number of charts in the sheet
     */
    public int getChartCount()
    {
    	int cnt=0;
        RowAccessor ra=core.getFirstObject();
        while(ra!=null){
        	if(ra instanceof ChartHolder) cnt++;
            ra=ra.getNext();
        }
        return cnt;
    }
    
    /**
     * Update chart from one to another.
     * 
     * @param chartShape Chart Shape of which chart will be overwritten in current sheet
     * @param x1 the position of the upper-left corner in POINTS (1/72 of an inch)
     * @param y1 the position of the upper-left corner in POINT
     * @param x2 the position of the lower-right corner in POINT
     * @param y2 the position of the lower-right corner in POINT
     */
    public void copyChartTo(ChartShape chartShape,int x1,int y1,int x2,int y2) throws Exception
    {
        ChartHolder co=(ChartHolder)core.addShape((short)4, x1, y1, x2, y2);
        ChartModel ch=co.getChart();
        
        // The new holder's z-order is read before copyFrom and written back after it. The copied
        // chart therefore keeps the stacking position addShape gave it in this sheet, whatever
        // copyFrom changes.
        int z=co.getOrder();
        ch.copyFrom(chartShape.getChart());
        co.setOrder(z);
        ChartAnchor ha=(ChartAnchor)ch.getAnchor();
        // setBounds runs last, so the rectangle passed to this method wins over any anchor bounds
        // copyFrom brought over from the source chart. The coordinates here are ints, while
        // addChart takes doubles.
        ha.setBounds(x1,y1, x2, y2);
    }


    /**
     * Add a Hyperlink to the worksheet. 
     *
     * @param row The 0 based index of the row for the upper left cell
     *	@param col The 0 based index of the column for the upper left cell
     *	@param row2 The 0 based index of the row for the lower right cell
     *	@param col2 The 0 based index of the column for the lower right cell
     *	@param hyperlinkLocationstr The file path or URL
     *	@param linkType The type of hyperlink, UrlLink or UncLink
     *	@param text The text to appear in the linked cell
     *	@return A HyperLink object
     */
    public HyperLink addHyperlink(int row,int col,int row2,int col2,String hyperlinkLocationstr, int linkType, String text) throws Exception  
    {
        // The link is added to the current sheet; row, col, row2 and col2 bound the linked area.
        return new HyperLink(core.addHyperlink(core.getSheetIndex(),row,col,row2,col2,hyperlinkLocationstr, linkType, text));
    }
    
    /**
     * Get the hyperlink from the sheet with specific index.
     *
     * @param index 0 based index of the hyperlink in the sheet
     * @return hyperlink object , null if not found 
     */
    public HyperLink getHyperlink(int index) throws Exception  
    {
        HyperLink[] hls=core.getHyperlinks(core.getSheetIndex());
        // null covers both no hyperlinks and an index at or past the end.
        if(hls==null || index>=hls.length) return null;
        // A negative index reaches this array access and throws ArrayIndexOutOfBoundsException.
        return hls[index];
    }

    
   /**
     * Get all the hyperlinks of the worksheet. The returned HyperLink[]
     * will be null, if there is no hyperlink in the sheet.
     *  
     * @return A HyperLink object array
     */
    public HyperLink[] getHyperlinks() throws Exception
    {
        return core.getHyperlinks(core.getSheetIndex());
    }
    
    /**
     * Get hyperlink from specified cell location. 
     *
     * @param row The row of specified cell
     * @param col The column of specified cell
     * @return The hyberlink object in the specified cell; 
     * 		   null if no hyberlink at current cell location
     */
    public HyperLink getHyperlink(int row,int col) throws Exception 
    {
    	// The query covers the single cell. If several links overlap it, the first one returned by
    	// the core wins.
    	HyperLink[] hls=core.getHyperlinks(row, col, row, col);
    	if(hls==null || hls.length==0) return null;
        return hls[0];
    }
    
    /**
     * Removes a hyperlink in the sheet.
     * 
     * @param hyperlink Hyperlink to remove
     */
    public void removeHyperlink(HyperLink hyperlink) throws Exception  
    {
    	core.removeHyperlink(hyperlink);
    }
    

    /**
     * Add a Comment to the worksheet. 
     *
     * @param row The 0 based index of the row for the upper left cell
     *	@param col The 0 based index of the column for the upper left cell
     *	@param text The text to appear in the comment
     *	@param author The comment creator
     */    
    public void addComment(int row,int col,String text,String author) throws Exception 
    {
        DrawingLayer dw=core.getDrawingLayer();
        
        // The comment box is placed relative to the cell's own indexes: left col + 1.5, top row +
        // 0.5, right col + 4, bottom row + 5. For a comment on row 2, column 3 the anchor is (4.5,
        // 2.5, 7.0, 7.0), which is 2.5 wide and 4.5 high in the units createAnchor takes. The box
        // starts 1.5 to the right of the column index.
        double dLeft=col+1.5;
        double dTop=row+0.5;
        double dRight=col+4.;
        double dBottom=row+5.;
        ShapeAnchor anchor=dw.createAnchor(dLeft, dTop, dRight, dBottom);
        CommentObject sh=(CommentObject)dw.addObject(ShapeTypes.COMMENT,anchor);
        
        sh.setText(text);
        
        // Row and column are stored as short, so values up to 32767 keep their value and 32768
        // becomes -32768. getComment(int, int) compares its int arguments with these stored
        // shorts. A comment is found again by position only when its row and column fit in a
        // short.
        sh.setRow((short)row);
        sh.setCol((short)col);
        sh.setAuthor(author);
        // This makes sure a cell entry exists at the commented position even when that cell holds
        // no value.
        core.getCurrentSheet().getOrCreateCell(row,col,false,false,false);
    }
    
    /**
     * Get the shape of a comment at a cell
     *
     * @param row Row of the comment
     * @param col Column of the comment
     * @return Comment shape object; an exception is thrown if not found 
     */
    public CommentShape getComment(int row,int col) throws Exception  
    {
        RowAccessor ra=core.getFirstObject();
        while(ra!=null){
            DrawingObject shape=ra.getShape();
            // A comment must be a CommentObject and also have type 4. getCommentCount and
            // getComment(int) use the same two tests, so the count and the valid index range 0 to
            // count - 1 describe the same set.
            if(shape instanceof CommentObject && shape.type==4){
            	short crow=((CommentObject)shape).getRow();
        		short ccol=((CommentObject)shape).getCol();
            	// The first match in chain order wins, so if two comments share a cell only the
            	// earlier one is returned. When nothing matches, an exception is thrown rather
            	// than null returned.
            	if(row==crow && col==ccol) return new CommentShape(shape);
            }
            ra=ra.getNext();
        }
        throw new Exception("No comment found");
    }
    
    /**
     * Get total number of comments
     *
     *	@return an Comment Number
     */
    public int getCommentCount(){
    	int comCnt=0;
        RowAccessor ra=core.getFirstObject();
        while(ra!=null){
            DrawingObject shape=ra.getShape();
            if(shape instanceof CommentObject && shape.type==4) comCnt++;            
            ra=ra.getNext();
        }
        return comCnt;
    }
    
    /**
     * Get the comment at an index
     *
     *	@param index Index of the comment
     *	@return Comment shape object; an exception is thrown if not found 
     */
    public CommentShape getComment(int index) throws Exception 
    {
        RowAccessor ra=core.getFirstObject();
        while(ra!=null){
            DrawingObject shape=ra.getShape();
            if(shape instanceof CommentObject && shape.type==4){  
                if(index<0) throw new Exception("No comment found");
                // The same compare-then-decrement indexing as getPictureShape applies. Index 0 is
                // the first comment in chain order, and negative or too large indexes throw.
                if(index-- <=0) return new CommentShape(shape);
            }
            ra=ra.getNext();
        }
        throw new Exception("No comment found");
    }
    /**
     * Removes a comment in the sheet.
     * 
     * @param comment comment shape to remove
     */
    public void removeComment(CommentShape comment) throws Exception  
    {
    	// The comment is removed through a fresh RowAccessor around its shape, not through the
    	// accessor it was found with.
    	core.removeObject(new RowAccessor(comment.getShape()));
    }


    /** 
     * Creates an automatic filter and displays pulldown lists
     * in the column headings of the current range of cells.
     */
    public void autoFilter() throws Exception  
    {
        // The filter is built on the current selection range, so select the header row and data
        // first.
        core.getCurrentSheet().getFilterModel().setRange(core.getSelection(0));
    }
    
    /** 
     * Creates a new empty ConditionFormat object.
     */
    public ConditionFormat CreateConditionFormat()  
    {
        // The new rule is bound to the sheet that is current at creation time, not the one current
        // when it is later applied.
        FormatCondition bfi=new FormatCondition(core.getWorkbook().getSheet(core.getSheetIndex()));
        return new ConditionFormat(bfi);
    }
    
    /** 
     * Sets conditional formats to be applied to the current worksheet.
     */    
    public void setConditionalFormats(ConditionFormat[] cf) throws Exception  
    {
        // An empty array hands the core an empty rule array, and a null array throws
        // NullPointerException on cf.length.
        FormatCondition[] bfi=new FormatCondition[cf.length];
        for(int i=0;i<cf.length;i++){
        	bfi[i]=cf[i].getRule();
        }
        core.setConditionalFormats(bfi);
    }
    
    /** 
     * Returns all conditional formats that are applied to the current worksheet.
     */        
    public ConditionFormat[] getConditionalFormats()  throws Exception 
    {
    	FormatCondition[] bfis=core.getConditionalFormats();
        ConditionFormat[] cfs=new ConditionFormat[bfis.length];
        for(int i=0;i<bfis.length;i++){
        	cfs[i]=new ConditionFormat(bfis[i]);
        }
        return cfs;
    }
    
	 /**
	  * Sets the color for a color value in the palette.
	  *
	  * There are 56 colors in the palette. Only if <code>n</code> argument is
	  * between 1 and 56,  the color value is updated, otherwise the value is not
	  * set.
	  *
	  * @param idx Palette index from 1 to 56
	  * @param iRed corresponds to the red part of the color
	  * @param iGreen corresponds to the green part of the color
	  * @param iBlue corresponds to the blue part of the color
	  * @see #getPaletteEntry(int)
	  */
     public void setPaletteEntry(int idx, int iRed, int iGreen, int iBlue) 
     {        
         if(idx>=1 && idx<=56) core.getWorkbook().getPalette().setColor(idx+7, iRed<<16 | iGreen<<8 | iBlue);
     }
     
     /** 
      * Add FormControl object (buttons, checkboxes, radio buttons) to the current worksheet.
      */
     public FormControlShape addFormControl(double startx,double starty,double endx,double endy,int type)  throws Exception 
     { 
         DrawingLayer drawing=core.getDrawingLayer();
         ShapeAnchor obj=drawing.createAnchor(startx,starty,endx,endy);
         FormControl co = (FormControl) drawing.addObject(ControlTypes.FORM_CONTROL, obj);
         // The type is narrowed to short. controlType is set before the control joins its owner,
         // so it already carries its type when listed.
         co.controlType=(short)type; 
         co.owner.add(co);             
         return new FormControlShape(new RowAccessor(co),(short)type);
     }  
     
     /**
      * Gets the FormControl object with a specified type and index.
      */
     public FormControlShape getFormControl(int type,int index) 
     { 
         RowAccessor ra=core.getFirstObject();
         while(ra!=null){
        	 DrawingObject obj=ra.getShape();
         	if(obj instanceof FormControl){
         		// Only controls of the requested type are counted, so index 0 is the first control
         		// of that type in chain order.
         		if(((FormControl)obj).controlType==type){
         			// This lookup returns null for a negative or too large index, while
         			// removeFormControl throws for the same cases.
         			if(index<0) return null;
         			if(index--<=0){
         				return new FormControlShape(new RowAccessor(obj),((FormControl)obj).controlType);    
         			}
         		}
         	}
         	ra=ra.getNext();
         }
         return null;
    }
     
     /**
      * Removes the FormControl object with a specified type and index.
      */
    public void removeFormControl(int type,int index)throws Exception 
    {
         RowAccessor ra=core.getFirstObject();
         while(ra!=null){
        	 DrawingObject obj=ra.getShape();
         	if(obj instanceof FormControl){
         		if(((FormControl)obj).controlType==type){
         			if(index<0) throw new Exception("No shape found");
         			if(index--<=0){
         				core.removeObject(new RowAccessor(obj));
         				return;
         			}
    			}
         	}
         	ra=ra.getNext();
         }
         throw new Exception("No shape found");
    }
    
    /** 
     * Add AutoShape object to the current worksheet.
     * 
     * @param  x1 Top left pixel
     * @param  y1 Top left pixel
     * @param  x2 Bottom Right pixel
     * @param  y2 Bottom Right pixel
     * @param  type Shape type
     * @return  AutoShape object
     */
    public AutoShape addAutoShape(double x1, double y1, double x2, double y2,  short type) throws Exception   
    { 
    	DrawingLayer dw=core.getDrawingLayer();
        
        ShapeAnchor clientBounds=dw.createAnchor(x1, y1, x2, y2);
        AutoShapeType shapeType=new AutoShapeType(type);
        DrawingObject sh=dw.addObject(shapeType,clientBounds);
        // The returned AutoShape wraps a new accessor around the shape just added, carrying the
        // requested type.
        return new AutoShape(new RowAccessor(sh),type);
   }

    /**
    * Set the CSV string for exporting the workbook to CSV file.
    * @param csv the csv string
    */
    public void setCSVString(String csv) throws Exception
    {
        core.setCSVString(csv);
    }

    /** 
     * Read CSV from a file.
     *
	 * @param csvFile
     */	
    public void readCSV(String csvFile) throws Exception {
        // CSV rows are imported into the active sheet starting at the active cell, so set the
        // active cell before reading.
        RandomFile fin = RandomFile.open(csvFile,"r");
        loadCsv(fin);
        fin.close();
    }

    private void loadCsv(ReadableStream source) throws InvalidArgumentException, IOException{
        TextReader csvImporter=new TextReader();
        csvImporter.open(source,(short)0);
        // The import anchor is a single cell at the active row and column.
        core.getCurrentSheet().importCsv(new CellRange(core.getActiveRow(),core.getActiveCol()),csvImporter,false,true);
        csvImporter.close();
    }

    /** 
     * Read data from an inputstream.
     *
	 * @param input
     */	
    public void read(InputStream input) throws Exception {
        core.read(input);
    }
    
    /** 
     * Read data from an inputstream.
     *
	 * @param input
	 * @param userPass the password to use in decrypting the workbook
     */	
    public void read(InputStream input,String userPass) throws Exception {
        core.read(input,userPass);
    }

    /** 
     * Read Excel file from a URL.
     *
	 * @param url location
     */	
    public void readURL(String url) throws Exception
    {
        core.readURL(url);
    }
    
    /** 
     * Read Excel file from a URL.
     *
	 * @param url location
	 * @param userPass the password to use in decrypting the workbook
     */	
    public void readURL(String url,String userPass) throws Exception {
    	core.readURL(url,userPass);
    }

    /** 
     * Read Excel file from a path.
     *
     * @param file 
     */	
    public void read(String file) throws Exception
    {
        core.read(file);
    }

    /** 
     * Read Excel file from a path
     *
     * @param file
	 * @param userPass the password to use in decrypting the workbook
     */	
    public void read(String file,String userPass) throws Exception
    {
        core.read(file,userPass);
    }
    
    /** 
     * Write data to a path
     *
     * @param outstr
     */	
    public void write(String outstr) throws Exception
    {
    	// Every write, writeCSV, writeXLSX and writeXLSB entry point calls flushEdits before
    	// handing off to the core. New writers should do the same.
    	core.flushEdits();
        core.write(outstr,(short)11);
    }

    /** 
     * Write data to a path, data will be exported in CSV format.
     *
     * @param outstr
     */	
    public void writeCSV(String outstr) throws Exception
    {
    	core.flushEdits();
        // Both CSV writers pass the same format code; keep them in step.
        core.write(outstr,(short)3);
    }

    /** 
     * Write data to a path
     *
     * @param outstr
     * @param userPass the password to use in encrypting the workbook
     */	
    public void write(String outstr,String userPass) throws Exception
    {
    	core.flushEdits();
        core.write(outstr, 11, userPass, 2);
    }

    /** 
     * Write data to an outputstream
     *
     * @param outputstream
     */	
    public void write(OutputStream outputstream) throws Exception
    {
    	core.flushEdits();
        core.write(outputstream, (short)11);        
    }

    /** 
     * Write data to an outputstream, data will be exported in CSV format.
     *
     * @param outputstream
     */	
    public void writeCSV(OutputStream outputstream) throws Exception
    {
    	core.flushEdits();
        core.write(outputstream, (short)3);        
    }

    /** 
     * Write data to an outputstream
     *
     * @param outputstream
     * @param userPass the password to use in encrypting the workbook
     */	
    public void write(OutputStream outputstream,String userPass) throws Exception
    {
    	core.flushEdits();
    	core.write(outputstream, 11, userPass, 2);
    }

    /** 
     * Set the text selection in a text object. 
     *
	 * @param from the start
	 * @param to the end
     */	
    public void setTextSelection(int from, int to) throws Exception {
        core.setTextSelection(from, to);
    }

    /** 
     * Gets the BookPivotRangeModel object that represents the BookPivotRangeModel of this workbook. 
     *
     * @return BookPivotRangeModel object
     */
     public BookPivotRangeModel getPivotModel(){
        PivotCache cache=core.getPivotCache();
        return new BookPivotRangeModel(core, cache);
     }
 
     /** 
      *   Adds PivotRange with data source defined by destination workbook sheet. e.g. 
      *    .addPivotRange(0,0,0,2,3,1,0,0) adds pivot range with source data area j1:m3 and uses empty sheet1 to display the pivot analysis.
      * 
      * @param srcSheet the source data sheet index
      * @param rowSrc1 from row
      * @param colSrc1 from col
      * @param rowSrc2 to row
      * @param colSrc2 to col
      * @param destSheet the destination sheet index
      * @param rowDest1 pivot reportdata area from row
      * @param colDest1 pivot reportdata area from col
      * @throws Exception
      */

     public BookPivotRange addPivotRange(int srcSheet, int srcRow1,int srcCol1,int srcRow2,int srcCol2,int destSheet,int destRow1,int destCol1) throws InvalidArgumentException {
         com.selnotia.ss.Workbook book=core.getWorkbook();
         WorksheetImpl srcSheetImpl=(WorksheetImpl)book.getSheet(srcSheet);
         WorksheetImpl desSheetImpl=(WorksheetImpl)book.getSheet(destSheet);
         
         // The destination sheet and cell are made active before the definition is applied,
         // because the new table is then fetched with getActivePivotTable. getActivePivotRange
         // resolves a table from the active cell in the same way. The book's selection is left on
         // the destination afterwards.
         core.selectSheet(destSheet);
    	 core.setActiveCell(destRow1, destCol1);
    	 
         PivotCache cache=core.getPivotCache();
         PivotDefinition pivotPolicy = cache.createDefinition();
         pivotPolicy.getSource().setRange(srcSheetImpl,srcRow1,srcCol1,srcRow2,srcCol2);
         pivotPolicy.setDestination(desSheetImpl,destRow1,destCol1);
         cache.apply(pivotPolicy);
         PivotTable pivotRange=cache.getActivePivotTable();
         return new BookPivotRange(pivotRange);
     }
     
     /** 
      *   Add PivotRange with data source defined by a sxquery and specifies destination sheet location to put the pivot table 
      * @param sxQuery data source query
      * @param destSheet the destination sheet index
      * @param rowDest1 pivot reportdata area from row
      * @param colDest1 pivot reportdata area from col
      * @throws Exception
      */
     public BookPivotRange addPivotRange(SXQuery sxQuery,int destSheet,int destRow1,int destCol1) throws InvalidArgumentException {
         WorksheetImpl desSheetImpl=(WorksheetImpl)this.core.getWorkbook().getSheet(destSheet);
         
         // The selection moves to the destination first for the same reason as in the range-based
         // overload, so getActivePivotTable returns the table just applied.
         core.selectSheet(destSheet);
    	 core.setActiveCell(destRow1, destCol1);
    	 
         PivotCache cache=core.getPivotCache();
         PivotDefinition pivotPolicy = cache.createDefinition();
         pivotPolicy.getSource().setQuery(sxQuery);
         pivotPolicy.setDestination(desSheetImpl,destRow1,destCol1);
         cache.apply(pivotPolicy);
         PivotTable pivotRange=cache.getActivePivotTable();
         return new BookPivotRange(pivotRange);
     }
    
   /**
     * Add BookPivotRange object to the current worksheet with data source defined and destination located.
     * 
     * @param datasource Data source and pivot result destination represented as string and excel cell index, e.g: Sheet1!A1:B2, Sheet2!$A$2
     * @return BookPivotRange object, null if a reference cannot be resolved
     */
     public BookPivotRange addPivotRange(String datasource,String destination) throws InvalidArgumentException  {
         com.selnotia.ss.Workbook book=core.getWorkbook();
         WorksheetImpl cursheet = core.getCurrentSheet();
         CellEntry datasourcefrag = cursheet.parseFormula(datasource,0,0,1076887552,null,book.getContext().getOptions(536870912));
         CellEntry destfrag       = cursheet.parseFormula(destination,0,0,1076887552,null,book.getContext().getOptions(536870912));
         
         CellValue cvsrc=datasourcefrag.getValue();
         CellValue cvdest=destfrag.getValue();
         // Returns null, with the selection unchanged, when either reference does not resolve to a
         // value.
         if(cvsrc==null || cvdest==null) return null;
         
         CellRange rg=new CellRange();
         // Only the top-left cell of the destination reference places the active cell. The whole
         // destination value is still handed to setDestination.
         cvdest.fillRange(rg);
         
         WorksheetImpl sheet=cvdest.getSheet();
         // A destination written without a sheet name carries no sheet, so it is placed on the
         // active sheet.
         if(sheet==null) sheet=cursheet;
         core.selectSheet(sheet.getSheetNumber());
    	 core.setActiveCell(rg.getRow1(), rg.getCol1());
    	 
         PivotCache cache=core.getPivotCache();
         PivotDefinition pivotPolicy = cache.createDefinition();
         pivotPolicy.getSource().setRange(datasourcefrag.getValue());
         pivotPolicy.setDestination(cvdest);
         cache.apply(pivotPolicy);
         PivotTable pivotRange=cache.getActivePivotTable();
         return new BookPivotRange(pivotRange);
     }
     
     /**
      * The current active PivotRange object.
      *
      * @return  a PivotRange or null
      */
      public BookPivotRange getActivePivotRange(int oRow,int oCol) throws InvalidArgumentException {            
          // The active cell moves to (oRow, oCol) as a side effect and stays there. null is
          // returned when no pivot table is found for that cell.
          core.setActiveCell(oRow, oCol);
	      
          PivotCache cache=core.getPivotCache();
          PivotTable pivotRange = cache.getActivePivotTable();
          
          if(pivotRange==null)
			  return null;
          
          return new BookPivotRange(pivotRange);
      }  
    
     /**
      * Set the active cell at the specified row and column (which will be the upper-left corner of the current selection).
      *
      * @param row the row index of the cell to select. The first row is zero.
      * @param col the column index of the cell to select. The first column is zero.
      * @throws Exception
      */
    public void setActiveCell(int row, int col) throws Exception {
        core.setActiveCell(row,col);
    }
    // get current row index
    /**
     * Return current row index where the cell cursor stays
     *
     * @see #setActiveCell(int, int)
     *
     */
    public int getActiveRow(){
        return core.getActiveRow();
    }
    
    // get current col index
    /**
     * Return current col index where the cell cursor stays
     *
     * @see #setActiveCell(int, int)
     *
     */
    public int getActiveCol(){
        return core.getActiveCol();
    }

    /**
     * Gets the right most column index used in the sheet.
     *
     * @return the right most column index
     * @see #getLastRow()
     */
    public int getLastCol(){
        return core.getLastCol();
    }
    
	/**
     * Gets the last used column for row.
     *
     *	@param idx Row index
     *	@return the last used column for row
     *	@see #getLastCol()
     */
    public int getLastColForRow(int idx) throws Exception 
	{
        return core.getLastColForRow(idx);
    }

    /**
     * Gets the bottom most row index used in the sheet.
     *
     * @return the bottom most row index
     * @see #getLastCol()
     */
    public int getLastRow(){
        return core.getLastRow();
    }
    
    public short getType(int row,int col) throws Exception  
    {
        return core.getType(row, col);
    }
    
    public short getType(int sheet,int row,int col) throws Exception  
    {
        return core.getType(sheet, row, col);
    }    
    
    public short getType() throws Exception 
    {
        return core.getType();
    }
    
    public String getPrintHeader() 
    {
        return core.getPrintHeader();    
    }
    
    public void setPrintHeader(String s)  
    {
        core.setPrintHeader(s);
    }
    
    
    public String getPrintFooter() 
    {
        return core.getPrintFooter();    
    }
    
    public void setPrintFooter(String s)  
    {
         core.setPrintFooter(s);
    }
    
    
    /**
     * Return a Header margin in inches
     * 
     * @return double Header margin value
     */
    public double getPrintHeaderMargin()  
    {
        return core.getPrintHeaderMargin();
    }
    
    /**
     * Set a Header margin in inches
     * 
     * @param x print header margin
     */
    public void setPrintHeaderMargin(double x)  
    {
        core.setPrintHeaderMargin(x);
    }
    
    // Return a Footer margin in inches
    public double getPrintFooterMargin() 
    {
        return core.getPrintFooterMargin();
    }
    
    // set a Footer margin in inches
    public void setPrintFooterMargin(double x) 
    {
        core.setPrintFooterMargin(x);
    }
    
    // return Top margin in inches
    public double getPrintTopMargin()  
    {
        return core.getPrintTopMargin();
    }
    
    // set Top margin in inches
    public void setPrintTopMargin(double x) 
    {
        core.setPrintTopMargin(x);
    }
    
    
    //return Bottom margin in inches
    public double getPrintBottomMargin()  
    {
        return core.getPrintBottomMargin();
    }
    
    // set Bottom margin in inches
    public void setPrintBottomMargin(  double x ) 
    {
    	core.setPrintBottomMargin(x);
    }
    
    
    // return Left margin in inches
    public double getPrintLeftMargin()  
    {
    	return core.getPrintLeftMargin();
    }
    
    // set Left margin in inches
    public void setPrintLeftMargin(double x)  
    {
    	core.setPrintLeftMargin(x);
    }
    
    
    // return Right margin in inches
    public double getPrintRightMargin()  
    {
    	return core.getPrintRightMargin();
    }
    
    // set Right margin in inches
    public void setPrintRightMargin(double x)  
    {
    	core.setPrintRightMargin(x);
    }
    
    
    // get the page size
    public short getPrintPaperSize()  
    {
    	return core.getPrintPaperSize();
    }
    
    // set the page size
    public void setPrintPaperSize( short sSize)  throws Exception 
    {
        core.setPrintPaperSize(sSize);
    }
    
    
    // get Paper size TWIPS
    public int getPrintPaperHeight() 
    {
        return core.getPrintPaperHeight();
    }
    
    // get Paper size TWIPS
    public int getPrintPaperWidth() 
    {
        return core.getPrintPaperWidth();
    }
    
    // set paper size in TWIPS   width  set custom paper size
    public void setPrintPaperSize(int width, int height)  throws Exception 
    {
        core.setPrintPaperSize(width, height);
    }
    
    // get print scale %
    public int getPrintScale()  
    {
        return core.getPrintScale();
    }
    
    // set print scale %
    public void setPrintScale(int i) throws Exception
    {
        core.setPrintScale(i);
    }
    
    // get scale to fit on pages
    public boolean isPrintScaleFitToPage() 
    {
        return core.isPrintScaleFitToPage();
    }
    
    // set scale to fit on pages
    public void setPrintScaleFitToPage(boolean f)
    {
            core.setPrintScaleFitToPage(f);
    }
    
    public int getPrintScaleFitHPages()  
    {
        return core.getPrintScaleFitHPages();
    }
    
    public void setPrintScaleFitHPages(int i) throws Exception
    {
        core.setPrintScaleFitHPages(i);
    }
    
    public int getPrintScaleFitVPages()  
    {
        return core.getPrintScaleFitVPages();
    }
    
    public void setPrintScaleFitVPages(int i) throws Exception
    {
        core.setPrintScaleFitVPages(i);
    }
    
    /**
     * gets whether to start print pages with the specified page number, if false it uses automatic continuous pagination 
     */
    public boolean isPrintAutoPageNumbering(){
    	return core.isPrintAutoPageNumbering();
    }
    
    /**
     * sets whether to start print pages with the specified page number, if false it uses automatic continuous pagination
     */
    public void setPrintAutoPageNumbering(boolean autoPageNumber){
    	core.setPrintAutoPageNumbering(autoPageNumber);
    }    

    /**
     * Get start print page number
     * 
     * @return start print page number
     */
    public int getPrintStartPageNumber(){
    	return core.getPrintStartPageNumber();
    }
    
    /**
     * Set start print page number
     * 
     * @param startPageNum start print page number
     */
    public void setPrintStartPageNumber(int startPageNum) throws Exception
    {
    	core.setPrintStartPageNumber(startPageNum);
    }    
    
    
    /**
     * Get Title formula
     * Return the defined print title 
     * @return String Print Title , empty if none.
     */
    
    public String getPrintTitles() throws Exception  
    {
        return core.getPrintTitles();
    }
    

    /**
     * Set print titles
     * Set the specified print title . No validation is performed.
     */    
    public void setPrintTitles(String s) throws Exception 
    {
        core.setPrintTitles(s);
    }

    /**
     * Get if row and columns identifier headers are printed
     *
     * @return true/false
     */     
    public boolean isPrintRowColHeading() {
    	return core.isPrintRowColHeading();
    }
    
    /**
     * Set if row and columns identifier headers are printed
     *
     * @param b true prints row/col headings on screen
     */    
    public void setPrintRowColHeading(boolean b) {
        // Row and column headings are set together. isPrintRowColHeading reads a single combined
        // value from the core.
        core.setPrintRowHeading(b);
        core.setPrintColHeading(b);
    }
    
    /**
     * Get Print grid lines
     *
     * @return Boolean (true/false) true - print grid lines
     */
    public boolean isPrintGridLines() 
    {
        return core.isPrintGridLines();
    }
    
    
    /**
     * Set the print grid lines flag
     *
     * @param value the flag
     */    
    public void setPrintGridLines(boolean value) 
    {
    	core.setPrintGridLines(value);
    }
    
    /**
     * Get Print vertically center on page
     *
     * @return Boolean (true/false)
     */
    public boolean isPrintVCenter() 
    {
        return core.isPrintVCenter();
    }
    
    
    /**
     * Set the print vertically center on page
     *
     * @param bNewVCenter true to set
     */    
    public void setPrintVCenter(boolean bNewVCenter) 
    {
    	core.setPrintVCenter(bNewVCenter);
    }
    
    /**
     * Get Print horizontally center on page
     *
     * @return Boolean (true/false)
     */
    public boolean isPrintHCenter() 
    {
        return core.isPrintHCenter();
    }
    
    
    /**
     * Set the print horizontally center on page
     *
     * @param bNewHCenter true to set
     */    
    public void setPrintHCenter(boolean bNewHCenter) 
    {
    	core.setPrintHCenter(bNewHCenter);
    }
    
	/**
	 * Get whether to print in landscape model
	 * 
	 * @return whether to print in landscape model
	 */  
	public boolean isPrintLandscape() {
		return core.isPrintLandscape(); 
	}
	
	/**
	 * Set whether to print in landscape model
	 * 
	 * @param b whether to print in landscape model
	 */  
	public void setPrintLandscape(boolean b) {
	    core.setPrintLandscape(b);
	}
    
	/**
	 * Get print over then down , true, print over then down
	 * 
	 * @return print over then down
	 */  
	public boolean isPrintLeftToRight() {
		return core.isPrintLeftToRight(); 
	}
	
	/**
	 * Set print over then down , true, print over then down
	 * 
	 * @param b
	 */  
	public void setPrintLeftToRight(boolean b) {
	    core.setPrintLeftToRight(b);
	}
	
	/**
	 * Gets whether to print in no color mode
	 * 
	 * @return whether to print in no color mode
	 */  
	public boolean isPrintNoColor() {
		return core.isPrintNoColor(); 
	}
	
	/**
	 * Sets whether to print in no color mode
	 * 
	 * @param b
	 */  
	public void setPrintNoColor(boolean b) {
	    core.setPrintNoColor(b);
	}	
	
	/**
	 * Gets print copy item number
	 * 
	 * @return the print copy item number
	 */ 
	public int getPrintNumberOfCopies() throws Exception {
	    return core.getPrintNumberOfCopies();
	}

	/**
	 * Sets print copy item number
	 * 
	 * @param copies the print copy item number
	 */	
	public void setPrintNumberOfCopies(int copies) throws Exception {
	    core.setPrintNumberOfCopies(copies);
	}		
	
    /**
     * Get Print Range
     * 
     * @return Formula for the Print Range for current sheet
     */
    public String getPrintArea() throws Exception  
    {
        return core.getPrintArea();
    }
    

    /**
     * Set the current print range with formula
     */
    public void setPrintArea(String s)  throws Exception 
    {
        core.setPrintArea(s);
    }

    
    /**
     * Gets flag indicating whether header and footer strings are scaled with the document
     */
    public boolean isPrintHFScaleDoc() 
    {
        return core.getCurrentSheet().getPrintInfo().getHeaderFooter().scaleWithDoc;
    }
    
    
    /**
     * Set flag indicating whether header and footer strings are scaled with the document
     */
    public void setPrintHFScaleDoc(boolean b) 
    {
        core.getCurrentSheet().getPrintInfo().getHeaderFooter().scaleWithDoc=b;
    }
    
    /**
     * Get flag indicating whether header and footer are aligned with the page margins
     */
    public boolean isPrintHFAlignMargin() 
    {
        return core.getCurrentSheet().getPrintInfo().getHeaderFooter().alignWithMargins;
    }
    
    
    /**
     * Set flag indicating whether header and footer are aligned with the page margins
     */
    public void setPrintHFAlignMargin(boolean b) 
    {
        core.getCurrentSheet().getPrintInfo().getHeaderFooter().alignWithMargins=b;
    }

    
	/**
	 * Get Show row and column headings
	 *
	 * @return Boolean (true/false), true - Row/colHeading column selectors ara shown
	 */    
     public boolean isShowRowColHeader()
     {
         // true when either row or column headers are shown. The setter always switches both
         // together.
         return core.isShowRowHeader() || core.isShowColHeader();
     }
    
     /**
      * Set the Show row and column headings
      *
      * @param b turns on/off row and column header selectors
      */
     public void setShowRowColHeader(boolean b)
     {
         core.setShowRowHeader(b);
         core.setShowColHeader(b);
     }    
    
	/**
	 * Get Show grid lines
	 *
	 * @return Boolean (true/false)
	 */    
    public boolean isShowGridLines() 
    {
    	return core.isShowGridLines();
    }
    
    
   /**
    * set Show grid lines
    *
    * @param b turns on/off showing grid line
    */    
    public void setShowGridLines(boolean b) 
    {
        core.setShowGridLines(b);
    }    

    /**
     * Sets Data validation for Range. given
     * @param dval
     */
    public void setDataValidation(DataValidation dval) throws Exception  
    {
        core.setDataValidation(dval.getRecord());
    }

    /**
     * Sets Data validation at a cell
     *
     * @param iRow
     * @param iCol
     * @param dval
     */
  public void setDataValidationForCell(int iRow,int iCol,DataValidation dval) throws Exception
    {
        core.setDataValidationForCell(iRow,iCol,dval.getRecord());
    }
    /**
     * Get a new DataValidation base on current settings
     *
     * @return DataValidation object
     */
    public DataValidation CreateDataValidation()
    {
        return new DataValidation(core.createDataValidation());
    }
    
    /**
    * Get the DataValidation of a cell
    */
   public DataValidation getValidation(int iRow,int iCol)  
    {
        if (core.getValidation(iRow,iCol) == null)
            return null;
        return new DataValidation(core.getValidation(iRow,iCol));
    }    
   
   /**
    * If stax parser is enabled, it will consume much less memory when parsing XML.
    */
   public void setXMLStaxMode(boolean b) {
       core.setXMLStaxMode(b);
   }
   
   /** Set the way to parse X-B-S-T file in XLSX format */ 
   public void setInlineCellTextMode(boolean b){ 
	   core.setInlineCellTextMode(b);
   }
   
   /**
    * If set true, empty cells cem't be parsed when parsing XLS file.
    * @param b
    */
   public void setIgnoreEmptyCellsInParsing(boolean b){
	   core.setIgnoreEmptyCellsInParsing(b);
   }

	/**
	 * Read XLSX file from local OS file
	 *
	 * @param filename
	 */
	public void readXLSX(String filename) throws Exception {
		core.readXLSX(filename);
	}

	/**
	 * Read XLSX file from InputStream
	 *
	 * @param in
	 */
	public void readXLSX(InputStream in) throws Exception {
		core.readXLSX(in);
	}
	
	/**
	 * Reads only worksheet XML file.
	 *
	 * @param in xml source
	 */
	public void readXML(InputStream in) throws Exception {
	    core.readXML(in);
	}
	
	/**
	 * Read XLSX file from local OS file
	 *
	 * @param filename
	 * @param userPass the password to use in decrypting the workbook
	 */
	public void readXLSX(String filename,String userPass) throws Exception {
		core.readXLSX(filename,userPass);
	}

	/**
	 * Read XLSX file from InputStream
	 *
	 * @param in
	 * @param userPass the password to use in decrypting the workbook
	 */
	public void readXLSX(InputStream in,String userPass) throws Exception {
		core.readXLSX(in,userPass);
	}	
	
	/**
	 * Read XLSB file from local OS file
	 *
	 * @param filename
	 */
	public void readXLSB(String filename) throws Exception {
		core.readXLSB(filename);
	}

	/**
	 * Read XLSB file from InputStream
	 *
	 * @param in
	 */
	public void readXLSB(InputStream in) throws Exception {
		core.readXLSB(in);
	}
	
	/**
	 * Read XLSB file from InputStream
	 *
	 * @param in
	 * @param userPass the password to use in decrypting the workbook
	 */
	public void readXLSB(InputStream in,String userPass) throws Exception {
		core.readXLSB(in,userPass);
	}	
	
	/**
	 * write XLSX file to local OS file
	 *
	 * @param filename
	 */
	public void writeXLSX(String filename) throws Exception {
		core.flushEdits();
		core.writeXLSX(filename);
	}

	/**
	 * Write XLSX file to OutputStream
	 *
	 * @param out
	 */
	public void writeXLSX(OutputStream out) throws Exception {
		core.flushEdits();
		core.writeXLSX(out);
	}
	
	/**
	 * Writes XML. Result is a worksheet only XML file.
	 *
	 * @param out target stream
	 */
	public void writeXML(OutputStream out) throws Exception{
	    core.writeXML(out);
	}
	
	/**
	 * write XLSX file to local OS file
	 *
	 * @param filename
	 * @param userPass the password to use in encrypting the workbook
	 */
	public void writeXLSX(String filename,String userPass) throws Exception {
		core.flushEdits();
		core.writeXLSX(filename,userPass);
	}

	/**
	 * Write XLSX file to OutputStream
	 *
	 * @param out
	 * @param userPass the password to use in encrypting the workbook
	 */
	public void writeXLSX(OutputStream out,String userPass) throws Exception {
		core.flushEdits();
		core.writeXLSX(out,userPass);
	}	
	
	/**
	 * write XLSB file to OutputStream
	 *
	 * @param out
	 */
	public void writeXLSB(OutputStream out) throws Exception {
		core.flushEdits();
		core.writeXLSB(out);
	}

   // set AutoRecalc
   /**
   * Set recalculating mode for the workbook. True is on, while false is off.
   * when cell formula changed or a new cell with formula added, the recalc will happen automatically.
   * when set setAutoRecalc to on(true), the recalc will always automatically happen whenever a cell changed or added etc..
   *
   * @param i true is on, false is off
   */ 
   public void setAutoRecalc(boolean i)  
   {
   	core.setAutoRecalc(i);
   }

   /** <p>
    * Get a lock for current on this workbook which forces only the current thread to access it.
    * <p>while one thread locks the workbook, other thread has to wait.
    * <p>This does not prevent access from other WorkBook instances.
    * <p>The lock must be released via releaseLock
    */   
   public void getLock(){
       // Each getLock must be matched by releaseLock on the same thread. The lock guards this
       // WorkBook's model only, and getSheet takes and releases it internally.
       core.beginOp();
   }
   
   /**
    * Release the lock.
    */
   public void releaseLock(){
       core.endOp();
   }

  	public void setEntry(int iRow, int iCol, String strEntry) throws Exception  
    {
        core.setEntry(iRow, iCol, strEntry);
    }

    public void setEntry(int iSheet, int iRow, int iCol, String strEntry) throws Exception  
    {
        core.setEntry(iSheet, iRow, iCol, strEntry);
    }    
    
    
    public String getFormattedText(int iRow, int iCol)  throws Exception 
    {
        return core.getFormattedText(iRow, iCol);
    }
    
    /**
     *	Render the sheet range as image file.
     *
     * @param strFileName
     */
    public void sheetRangeToImage(String strFileName)  throws Exception 
    {   
    	// Pending edits are flushed before the range is measured, so the bounds and the painted
    	// content reflect the latest edits.
    	core.flushEdits();
    	
        SheetRenderer renderer=new SheetRenderer(core.getWorkbook(),core.getWorkbook().getFormulaContext());

        int iLastRow=core.getLastRow();
        int iLastCol=core.getLastCol();
        
	    Rectangle rect=new Rectangle();
	    renderer.getRangeBounds(0,0,iLastRow,iLastCol, rect);
        int iWidth=(int)rect.getWidth();
        int iHeight=(int)rect.getHeight();
        
        // When the measured range has no width or no height, the method returns without writing
        // and without an exception. Any existing file at strFileName is left as it was.
        if(iWidth<=0 || iHeight==0) return;
		
	    BufferedImage bi=new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g=bi.createGraphics();
	    
	    // Indexes are inclusive, so a last used row of 9 means 10 rows are painted, starting at
	    // row 0 and column 0.
	    int[] iRowCount=new int[]{iLastRow+1};
	    int[] iColCount=new int[]{iLastCol+1};
	    // A new TYPE_INT_RGB image starts with all-zero pixels, which is black. The white fill
	    // gives any area the painter leaves untouched a white background.
	    g.setColor(Color.white);
	    g.fillRect(0, 0, iWidth, iHeight);
	    renderer.paint(g,0,0, iWidth,iHeight,0,0,iRowCount,iColCount,0,0,0,0);
	    	    
	    ImageIO.write(bi, "png", new File(strFileName));
    }
    
    /**
     *	Render the sheet range as image file.
     *
     * @param iFromRow
     * @param iFromCol
     * @param strFileName
     */
    public void sheetRangeToImage(int iFromRow,int iFromCol,int iToRow,int iToCol, String strFileName) throws Exception
    {
        // The overload below returns null for a range with no width or height. ImageIO.write
        // throws IllegalArgumentException for a null image, so an empty range raises an exception
        // here instead of skipping the file.
        ImageIO.write(sheetRangeToImage(iFromRow,iFromCol,iToRow,iToCol),"png",new File(strFileName));
    }
    
    /**
     *	Render the sheet range as BufferedImage.
     *
     * @param iFromRow 
     * @param iFromCol 
     * @param iToRow 
     * @param iToCol 
     * @return BufferedImage 
     */    
    public BufferedImage sheetRangeToImage(int iFromRow,int iFromCol,int iToRow,int iToCol) throws Exception
    {
        SheetRenderer renderer=new SheetRenderer(core.getWorkbook(),core.getWorkbook().getFormulaContext());

        Rectangle rect=new Rectangle();
	    renderer.getRangeBounds(iFromRow,iFromCol,iToRow,iToCol, rect);
        int iWidth=(int)rect.getWidth();
        int iHeight=(int)rect.getHeight();
        
        // Returns null rather than an image when the measured range has no width or no height.
        // Callers must check before using the result.
        if(iWidth<=0 || iHeight==0) return null;
		
	    BufferedImage bi=new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g=bi.createGraphics();
	    
	    // These rendering hints are set only in this overload. sheetRangeToImage(String) paints
	    // without them.
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
	    // Counts are inclusive: rows 3 to 7 give 7 + 1 - 3 = 5 rows. A target before the start
	    // gives a count of zero or less.
	    int[] iRowCount=new int[]{iToRow+1-iFromRow};
	    int[] iColCount=new int[]{iToCol+1-iFromCol};
	    g.setColor(Color.white);
	    g.fillRect(0, 0, iWidth, iHeight);
	    renderer.paint(g,0,0, iWidth,iHeight,iFromRow,iFromCol,iRowCount,iColCount,0,0,0,0);
	    
	    return bi;
    }    
    
    /**
     * Export the workbook as PDF file.
     *
     * @param strWorkBookPDF
     */
    public void exportPDF(String strWorkBookPDF) throws Exception
    {
    	exportPDF(strWorkBookPDF,null,true);
    }
    
    /**
     * Export the workbook as PDF file.
     *
     * @param strWorkBookPDF file name of PDF output
     * @param fontEncodeMap font encoding map passed to the PDF writer, may be null
     * @param defaultMode true exports the sheet only
     */
    public void exportPDF(String strWorkBookPDF,Map fontEncodeMap,boolean defaultMode) throws Exception
    {
        SheetRenderer renderer=new SheetRenderer(core.getWorkbook(),core.getWorkbook().getFormulaContext());
        PrintOptions pdfOption=new PrintOptions();
        
        // This overload opens the file stream itself and closes it after printing.
        java.io.FileOutputStream fout=new java.io.FileOutputStream(strWorkBookPDF);
        PdfPrinterJob pdfWriter=new PdfPrinterJob(fout,pdfOption,fontEncodeMap);
        
        // defaultMode true maps to printer mode 0 and false to mode 1. print() and
        // print(PrinterJob, PrintRequestAttributeSet) also use mode 0, but without a PDF writer.
        SheetPrinter pdfprinter=new SheetPrinter(renderer,pdfWriter,defaultMode?0:1);
        pdfprinter.print((PrintRequestAttributeSet)null);
        
        fout.close();
    }
    
    /**
     * Export the workbook as PDF file, the output is written to the output stream.
     *
     * @param out report output stream
     */
    public void exportPDF(OutputStream out) throws Exception
    {
    	exportPDF(out,null, true);
    }

    /**
     * Export the workbook as PDF file, the output is written to the output stream.
     *
     * @param out report output stream
     * @param fontEncodeMap font encoding map passed to the PDF writer, may be null
     * @param defaultMode true exports the sheet only
     */    
    public void exportPDF(OutputStream out,Map fontEncodeMap, boolean defaultMode) throws Exception
    {
        SheetRenderer renderer=new SheetRenderer(core.getWorkbook(),core.getWorkbook().getFormulaContext());
        PrintOptions pdfOption=new PrintOptions();
        // The stream is written but not closed. Closing out stays with the caller, unlike the
        // file-name overload.
        PdfPrinterJob pdfWriter=new PdfPrinterJob(out,pdfOption,fontEncodeMap);
        SheetPrinter pdfprinter=new SheetPrinter(renderer,pdfWriter,defaultMode?0:1);        
        pdfprinter.print((PrintRequestAttributeSet)null);
    }
    
    /**
     * Prints the WorkBook to the system's default printer.
     */
    public void print() throws Exception
    {
        SheetRenderer renderer=new SheetRenderer(core.getWorkbook(),core.getWorkbook().getFormulaContext());
        SheetPrinter pdfprinter=new SheetPrinter(renderer,null,0);        
        pdfprinter.print((PrintRequestAttributeSet)null);
    }
    
    /**
     * Prints the WorkBook.
     */
    public void print(PrinterJob pj,PrintRequestAttributeSet attr) throws Exception
    {
        SheetRenderer renderer=new SheetRenderer(core.getWorkbook(),core.getWorkbook().getFormulaContext());
        SheetPrinter pdfprinter=new SheetPrinter(renderer,pj,0);        
        pdfprinter.print(attr);
    }
    
    // Set the sheet protection status
    public void setEnableProtection(boolean b)  
    {
        core.setEnableProtection(b);
    }  
    
    
    // is the sheet protection enabled
    public  boolean isSheetProtected(int sheetIndex) throws Exception 
    {
        return core.isSheetProtected(sheetIndex);
    }
    
    public void setSheetProtected(int iSheet,boolean enable,String sPW) throws Exception 
	{
        // When enable is true the sheet is protected with sheetProtectionAllowDefault, which is
        // sheetProtectionAllowSelectLocked | sheetProtectionAllowSelectUnlocked = (1 << 10) | (1
        // << 14) = 1024 + 16384 = 17408 (0x4400). Only selecting locked and unlocked cells stays
        // allowed. When enable is false, the mask passed with it is sheetProtectionAllowEverything
        // (0x80000000).
        int protectMode=(enable?sheetProtectionAllowDefault:sheetProtectionAllowEverything);
        core.setSheetProtected(iSheet, enable, sPW, protectMode);
    }

    /**
     * Sets whether the structure and windows of this workbook are protected from user
     * interaction.
     *
     * @param bProtected whether the workbook is protected
     * @param protect protection options, bookProtectStructure and/or bookProtectWindow
     * @param sPW password
     */
    public void setBookProtection(boolean bProtected, int protect, String sPW) throws Exception {
        // The core takes the password before the option mask, the reverse of this method's
        // parameter order. The mask is bookProtectStructure (0x80000000) and/or bookProtectWindow
        // (1 << 30 = 0x40000000); both together give 0xC0000000.
        core.setBookProtection(bProtected, sPW, protect);
    }
    
    public void setSheetProtected(int iSheet,int protectionOpts,String sPW) throws Exception 
	{
        // Protection is switched on for any nonzero option mask and off only for 0
        // (sheetProtectionAllowNone). sheetProtectionAllowEverything is 0x80000000, which as an
        // int is Integer.MIN_VALUE and so nonzero. Passing it here therefore turns protection on,
        // while the boolean overload pairs that same mask with enable = false. Options combine by
        // OR, e.g. sheetProtectionAllowSort | sheetProtectionAllowUseAutoFilter = 0x800 | 0x1000 =
        // 0x1800.
        core.setSheetProtected(iSheet,protectionOpts!=0, sPW,protectionOpts);
    } 
    
    public void setTabbedText(int row,int col,boolean value,String text) throws Exception  {
        core.setTabbedText(row, col, value, text);
    }
    
    public void CopySheetFromBook(WorkBook m_SrcBook,int iSrcSheet, int iDestSheet) throws Exception
    {
        Worksheet srcCore=m_SrcBook.core;

        // Selecting in the source book changes that book's current sheet, and the method does not
        // restore it. Callers that rely on the source selection must reselect afterwards.
        srcCore.selectSheet(iSrcSheet);
        WorksheetImpl srcSheet=srcCore.getCurrentSheet();
        				
        // getHiddenState() > 0 rejects both SheetStateHidden (1) and SheetStateVeryHidden (2);
        // only SheetStateShown (0) passes. The check runs before anything in this book changes,
        // but after the source book's current sheet has already moved to iSrcSheet.
        if(srcSheet.getHiddenState()>0)
        {
            throw new IllegalArgumentException("Hidden sheet can't be copied! source sheet index " + iSrcSheet);
        }
        
	    //Moves to destination sheet
	    core.selectSheet(iDestSheet);
		WorksheetImpl destSheet=core.getCurrentSheet();
        // The destination takes the source sheet's name before the content is copied. iDestSheet
        // must already exist in this book, since it is selected, not created.
        destSheet.setName(srcSheet.getName());
		
        destSheet.copy(srcSheet,new CopyContext());
        
		// After the copy, rows from the destination's last used row up to 1073741823 (2^30 - 1)
		// are refreshed with the book's active style. This is the same upper bound
		// setColWidthAutoSize(int, boolean) uses for its row span.
		destSheet.setRowAttributes(destSheet.getLastRow(),1073741823,true, true, 0, core.getWorkbook().getActiveStyle(),0,false,false);
		
		//Copy the intrinsic filter name of the source sheet
		Workbook srcBook=m_SrcBook.core.getWorkbook();
        // The "_FilterDatabase" name is looked up scoped to the source sheet and copied only when
        // it exists. Its tokens are built against the source book and its formula context, then
        // stored on the destination sheet.
        NameRecord intrinsicNameRec=srcBook.findName("_FilterDatabase",srcSheet);
        if(intrinsicNameRec!=null) {
            destSheet.setFormula2(13,intrinsicNameRec.format(srcBook,0,0,srcBook.getContext().getOptions(1073741825)));
        }
    }
    
	/**
	 * Resets the format of a range of cells to the new row height.
	 * This is a utility method.
	 *
	 *	@param iFromRow the highest row
	 *	@param iToRow	the lowest row+1
	 */
	public void resetRowInfo(int iFromRow,int iToRow) throws Exception
	{
		WorksheetImpl sheet= core.getCurrentSheet();
		sheet.setRowAttributes(iFromRow,iToRow,true, true, 0, core.getWorkbook().getActiveStyle(),0,false,false);
	}
	
    public RangeArea getFormulaRange(String formula){
        // Any exception, including an unparsable formula, ends in a null return. A reference
        // without a sheet gives RangeArea sheet -1.
        try{
            CellArea range=core.getFormulaRange(formula);
            
            int sheet=-1;
            Sheet wsheet=range.getSheet();
            if(wsheet!=null) sheet=wsheet.getSheetNumber();
            
            return new RangeArea(sheet,range.getRow1(),range.getCol1(),range.getRow2(),range.getCol2());
        }catch(Exception ex){}
        return null;
    }
    
    public void sort(int row,int col,int row2,int col2,boolean isRow,int key1,int key2,int key3){
        try{
       // Exceptions from the sort are printed and not rethrown, so the caller cannot tell a failed
       // sort from a finished one. The int[] overload and subTotal behave the same way.
       core.sort(row,col,row2,col2,isRow,key1,key2,key3);
        }catch(Exception ex){ex.printStackTrace();}
    }
    
    public void sort(int row,int col,int row2,int col2,boolean isRow,int[] keys){
        try{
            core.sort(row,col,row2,col2,isRow,keys);
        }catch(Exception ex){ex.printStackTrace();}
    }
        
    public void subTotal(int row,int col,int row2,int col2,int groupOn,int[] subTotalOn){
        try{
        core.subTotal(row,col,row2,col2,groupOn,subTotalOn);
        }catch(Exception ex){ex.printStackTrace();}
    }
    
    public RangeArea find(int row,int col,String what){
        CellFinder found=null;
        try{
            // The search covers (row, col) through the last used row and column of the current
            // sheet. null is returned both when nothing matches and when find throws; in the
            // second case the stack trace is printed, not rethrown.
            found=core.find(row,col,core.getLastRow(),core.getLastCol(),what,1);
        }catch(Exception ex){ex.printStackTrace();}
        
        if(found==null) return null;
        
        // The match comes back as a single-cell RangeArea, with the sheet taken from the finder.
        return new RangeArea(found.getSheetNumber2(),found.getRow(),found.getCol(),found.getRow(),found.getCol());
    }
    
    public RangeArea find(int row,int col,String what,boolean wholeWord){
        CellFinder found=null;
        try{
            // The search flags start at 17, and bit 2 is added for whole-word matching: 17 | 2 =
            // 19. find(int, int, String) passes 1 instead of 17.
            int flags=17;
            if(wholeWord) flags|=2;
            found=core.find(row,col,core.getLastRow(),core.getLastCol(),what,flags);
        }catch(Exception ex){ex.printStackTrace();}
        
        if(found==null) return null;
        
        return new RangeArea(found.getSheetNumber2(),found.getRow(),found.getCol(),found.getRow(),found.getCol());
    }    
    
    public void replace(String what,String replacement){
        CellFinder found=null;
        try{
            // A single find starts at (0, 0); when what does not occur, nothing is replaced and no
            // error is reported. The match found is handed to replace as its starting point.
            found=core.find(0,0,core.getLastRow(),core.getLastCol(),what,17);
            if(found!=null) core.replace(what,replacement,17,found);
        }catch(Exception ex){ex.printStackTrace();}
    }
    
    public void replace(int row,int col,int row2,int col2,String what,String replacement){
        CellFinder found=null;
        try{
            // The same as the whole-sheet form, but the find is limited to the given rectangle.
            found=core.find(row,col,row2,col2,what,17);
            if(found!=null) core.replace(what,replacement,17,found);
        }catch(Exception ex){ex.printStackTrace();}
    }
    
    public void replace(String what,String replacement,boolean wholeWord){
        CellFinder found=null;
        try{
            // With wholeWord the find uses flags 17 | 2 = 19. Any exception is printed and
            // swallowed.
            int flags=17;
            if(wholeWord) flags|=2;
            found=core.find(0,0,core.getLastRow(),core.getLastCol(),what,flags);
            if(found!=null) core.replace(what,replacement,flags,found);
        }catch(Exception ex){ex.printStackTrace();}
    }
    
    protected void objectPosToPixels(double x1,double y1,double x2,double y2,Rectangle rect) throws Exception {
        core.objectPosToPixels(y1,x1,y2,x2,rect);
    }

    /**
     * Gets whether the sheet tabs are shown 
     */
    public short getShowTabs() {
    	return core.getShowTabs();
    }
    
    /**
     * Sets whether the sheet tabs are shown 
     */
    public void setShowTabs(short a) throws Exception{
    	core.setShowTabs(a);
    }
    
    /**
     * Gets whether the vertical scroll bar is shown  
     */
    public short getShowVScrollBar(){ return core.getShowVScrollBar();}
    
    /**
     * Sets whether the vertical scroll bar is shown  
     */
    public void setShowVScrollBar(short a) throws Exception{core.setShowVScrollBar(a);}
    
    /**
     * Gets whether the horizontal scroll bar is shown  
     */
    public short getShowHScrollBar(){ return core.getShowHScrollBar();}
    
    /**
     * Sets whether the horizontal scroll bar is shown  
     */
    public void setShowHScrollBar(short a) throws Exception{core.setShowHScrollBar(a);}
    
    /**
     * Gets whether zero values are visible 
     */
    public boolean isShowZeroValues(){ return core.isShowZeroValues(); }
    
    /**
     * Sets whether zero values are visible 
     */
    public void setShowZeroValues(boolean a){ core.setShowZeroValues(a); }
   
    public void setWorkbookName(String s) {
        core.setWorkbookName(s);
    }
    
    public void setGroup(String c) throws Exception {
        core.setGroup(c);
    }
    
    /**
     * Default fontname by workbook's sheets
     *
     * @param fn font name as string 
     */
    public void setDefaultFontName(String fn ){
    	core.setDefaultFontName(fn);
    }
	
	/** 
      *  Quits the current group.
      */
    public void quitGroup() throws Exception{
    	core.quitGroup();
    }	   
    
    /**
     * Disposes the WorkBook.
     */
    public void dispose(){
    	core.dispose();
    }

    /**
     *  Gets the WorkSheet tab color. -1 indicates autoColor
     *  
     * @return the sheet tab color of current sheet, -1 if autoColor is used
     */
    public int getSheetTabColor(){
        WorksheetImpl sheet=core.getCurrentSheet();
        return sheet.getTabColor()==null ? -1 : sheet.getTabColor().getRgb();
    }

    /**
     *  Sets the WorkSheet tab color.
     *  
     * @param color the color of current sheet
     */
    public void setSheetTabColor(Color color){
        // color must not be null, since color.getRGB() is called at once. The RGB value and the
        // palette index it maps to are stored together.
        int tc=core.getWorkbook().getPalette().getColorIndex(color.getRGB(),8);
        ColorRef pf=new ColorRef(tc,color.getRGB());
        
        WorksheetImpl sheet=core.getCurrentSheet();
        // The tab color is kept as the sheet's default format entry, which getSheetTabColor reads
        // back.
        sheet.setTabColor(pf);
    }
    

    /**
     * Gets the view type of the current sheet.
     */
    public int getSheetViewType()
    {   
        return core.getSheetViewType();
    }

    /**
     * Sets the view type of the current sheet.
     */
    public void setSheetViewType(int mode)
    {
        core.setSheetViewType(mode);
    }

    /**
     * Clear cell.
     *
     */
    public void clearCell(final int row, final int col){
    	core.clearCell(row,col);
    }
    
    /**
     * Set CSV separator.
     * 
     * @param separator can be '\t' tab , ' ' or others  chars, as csv predefined separator
     * 
     */
    public void setCSVSeparator(final char separator){
    	// The separator is stored on the whole workbook model, not on the active sheet, so it
    	// affects every sheet.
    	core.getWorkbook().separator=separator;
    }
    
    /**
     * Get CSV separator.
     * 
     * @return csv separator
     */    
    public char getCSVSeparator(){
    	return core.getWorkbook().separator;
    }
    
    /**
     * Show outlines
     * 
     * @param t
     */
    public void setShowOutlines(boolean t){
    	core.setShowOutlines(t);
    }
    
    /**
     * Set whether document properties are parsed and controlled.
     * @param t parse document properties
     */
    public void setDocPropParsing(boolean t) {
        core.getWorkbook().hasCustomViews=t;
    }
    
    /**
     * Get built-in document properties.
     * You can get or set built-in properties before saving the book.
     */
    public BuiltInDocumentProperties getBuiltInDocumentProperties() {
        return core.getWorkbook().getEncryptionSettings();
    }
    
    /**
     * Get custom document properties.
     * You can get or set custom properties before saving the book.
     */
    public CustomDocumentProperties getCustomDocumentProperties() {
        return core.getWorkbook().getProtectionSettings();
    }
    
    /**
     * Add a new table.
     */
    public Table addTable(final String name, final int row1, final int col1, final int row2, final int col2,final TableBuiltInStyles tableBuiltInStyle) {
        final WorksheetImpl sheetImp=core.getCurrentSheet();
        final SmartTable table=sheetImp.getTableList().addTable(name, new CellArea(row1,col1,row2,col2,sheetImp));
        table.setTableBuiltInStyles(tableBuiltInStyle);
        return table;
    }
    
    /**
     * Get the table at a cell.
     */
    public Table getTable(final int row, final int col) {
        return core.getCurrentSheet().getTableList().findStyle(row, col);
    }
    
    /**
     * Create Table Style
     */
    public void CreateTableStyle(final String strStyleName, final HashMap<TableElement, RangeStyle> tableStyleElements) {
    	final Workbook workBook = core.getWorkbook();
    	final WorksheetImpl worksheet = core.getCurrentSheet();

    	final TableStyle tableStyle = new TableStyle();
    	final HashMap map = new HashMap();
    	
    	// An exception for any element stops the loop. The style is still registered below,
    	// holding only the elements mapped before the failure.
    	try {
			for (TableElement tableStyleElement : tableStyleElements.keySet()) {
				final RangeStyle rangeStyle = tableStyleElements.get(tableStyleElement);
				// Each element's format is built against the active sheet at the time of the call.
				final CellFormat formatex = new CellFormat();
				formatex.set(rangeStyle.getFormat().toCellFormat());
				map.put(tableStyleElement, formatex);
			}
		} catch (Exception e) {}
		
		tableStyle.setName(strStyleName);
		tableStyle.setElements(map);
		
		// The style is registered by name on the workbook, so it is visible from every sheet.
		workBook.tableByName.put(strStyleName, tableStyle);	
    }
    
    /**
     * Get Sheet Property
     */
    public Object getSheetProperty(final SheetVarType type) {
    	return core.getCurrentSheet().getSheetVar(type);
    }
    
    /**
     * Gets whether cells should be read from right to left instead of left to right in the current worksheet.
     */
    public boolean isSheetRightToLeft() {
        return core.isSheetRightToLeft();
    }

    /**
     * Sets whether cells should be read from right to left instead of left to right in the current worksheet.
     */    
    public void setSheetRightToLeft(final boolean flag) {
        core.setSheetRightToLeft(flag);
    }
    
    /**
     * Gets whether formulas are recalculated when the workbook is saved.
     */
    public boolean isCalcOnSave() {
        return core.isCalcOnSave();
    }

    /**
     * Sets whether formulas are recalculated when the workbook is saved.
     */
    public void setCalcOnSave(final boolean flag) {
        core.setCalcOnSave(flag);
    }
    
    /** get WorkBook Version simulation */
    public FileFormat getWorkBookVersion()
    {   
        return core.getWorkbook().fileFormat;
    }

    /**
     * support XLS / XLT /XLML Excel Version  simulation 
     */
    public void setWorkBookVersion(FileFormat ver)
    {
        core.getWorkbook().fileFormat=ver;
    }
    
    public String getVersionString(){
        return "SelnoTia For Java5.4.1,Build 20190422";
    }
}

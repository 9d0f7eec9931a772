/*
 * Holds one evaluation-stack slot: one of the set methods fills it, and callers then read it back
 * as a reference or turn it into a value. Every setter begins with reset, so a reused slot never
 * keeps the sheet, book, areas or bounds of an earlier kind. resolve replaces a reference kind by
 * its value in place. toNumber and toText both call resolve first, so callers may pass them a
 * reference or a plain value alike. The block setters store the bounds with the first never above
 * the last.
 */
package com.selnotia.formulatoken;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

/**
 * One slot of the evaluation stack: a plain value (number, text, logical, error, as in a cell) or
 * one of the reference and array kinds below. Slots are linked through next in stack order.
 */
public final class Item extends ComplexCell {

  /** A single cell: sheet, row and column. */
  public static final byte CELL=5;
  /** A block of cells on one sheet. */
  public static final byte AREA=6;
  /** Several blocks on one sheet (areas). */
  public static final byte AREA_LIST=7;
  /** The same block on the sheets firstSheet..lastSheet of workbook. */
  public static final byte SHEET_AREA=8;
  /** An array computed during evaluation (values). */
  public static final byte ARRAY=9;
  /** An array constant of the formula (values). */
  public static final byte CONST_ARRAY=10;
  /** A function, pushed by a name that stands for an add-in. */
  public static final byte FUNCTION=11;

  /** Position in the stack. */
  public final int index;

  /**
   * Link to the neighbouring slot in stack order.
   */
  public Item next;

  public WorksheetImpl sheet;

  public Workbook workbook;

  /**
   * -1 after reset; setSheetArea stores the range in ascending order.
   */
  public int firstSheet;

  public int lastSheet;

  public SheetAreas areas;

  public BuiltinFunc function;

  private CellGrid values;

  /**
   * Corners of the referenced cell or block; a CELL has equal corners, and the block setters keep
   * row1<=row2 and col1<=col2.
   */
  private int row1,col1,row2,col2;

  Item(int index){
    this.index=index;
  }

  /**
   * Empties the slot.
   */
  void reset(){
    clear();
    sheet=null;
    workbook=null;
    areas=null;
    values=null;
    function=null;
    // -1 means no sheet range, so a slot that is not a SHEET_AREA never shows one.
    firstSheet=lastSheet=-1;
    row1=col1=row2=col2=0;
  }

  public int getFirstRow(){
    return row1;
  }

  public int getFirstColumn(){
    return col1;
  }

  public int getLastRow(){
    return row2;
  }

  public int getLastColumn(){
    return col2;
  }

  public CellGrid getValues(){
    return values;
  }

  void setCell(WorksheetImpl sheet,int row,int column){
    reset();
    type=CELL;
    this.sheet=sheet;
    row1=row2=row;
    col1=col2=column;
  }

  void setArea(WorksheetImpl sheet,int r1,int c1,int r2,int c2){
    reset();
    // A one-cell block is stored as a CELL so that resolve reads it directly. Corners may come in
    // any order: (5,3,2,1) gives rows 2..5 and columns 1..3.
    type=r1==r2&&c1==c2?CELL:AREA;
    this.sheet=sheet;
    row1=Math.min(r1,r2);
    row2=Math.max(r1,r2);
    col1=Math.min(c1,c2);
    col2=Math.max(c1,c2);
  }

  void setAreaList(SheetAreas list){
    reset();
    type=AREA_LIST;
    areas=list;
    // The list's own sheet is copied so code that reads sheet works for area lists too.
    sheet=list.sheet;
  }

  void setSheetArea(Workbook book,int first,int last,int r1,int c1,int r2,int c2){
    reset();
    type=SHEET_AREA;
    workbook=book;
    // Sheets may be given in either order: 4..1 is stored as 1..4.
    firstSheet=Math.min(first,last);
    lastSheet=Math.max(first,last);
    row1=Math.min(r1,r2);
    row2=Math.max(r1,r2);
    col1=Math.min(c1,c2);
    col2=Math.max(c1,c2);
  }

  void setFunction(BuiltinFunc f){
    reset();
    type=FUNCTION;
    function=f;
  }

  void setString(String s){
    reset();
    CharBuffer t=new CharBuffer(s);
    setText(t);
  }

  /**
   * Takes the value of a cell. A missing or blank cell reads as empty: the kinds 7 and 8 of a
   * cell value (blank, special) are reference kinds on the stack.
   */
  void setCellValue(ComplexCell cell){
    reset();
    if(cell!=null&&(cell.isNumber()||cell.isText()||cell.isBoolean()||cell.isError()))
      copyFrom(cell);
  }

  /**
   * Replaces a reference by the value it stands for: a single cell gives its value; a block gives
   * the cell in the row (or column) of the formula's cell, and #VALUE! (3) when that row or column
   * is outside the block. Arrays give their first element; an empty cell stays empty.
   */
  void resolve(EvalContext ctx){
    switch(type){
      case CELL:
        // The argument is evaluated before setCellValue resets the slot, so sheet and row1/col1
        // are still set here; a slot with no sheet reads as empty.
        setCellValue(sheet==null?null:sheet.getCell(row1,col1));
        break;
      case AREA:{
        // Implicit intersection. A block spanning rows 0..9 in column 0, with the formula in row
        // 5, reads cell (5,0); with the formula in row 12 it gives #VALUE!. A dimension one cell
        // wide keeps its only row or column whatever the formula's position.
        int r=row1,c=col1;
        if(row1!=row2){
          r=ctx.baseRow;
          if(r<row1||r>row2){
            setError(3);
            return;
          }
        }
        if(col1!=col2){
          c=ctx.baseColumn;
          if(c<col1||c>col2){
            setError(3);
            return;
          }
        }
        setCellValue(sheet.getCell(r,c));
        break;
      }
      case AREA_LIST:
      case SHEET_AREA:
      case FUNCTION:
        setError(3);
        break;
      case ARRAY:
      case CONST_ARRAY:
        // An array with no rows or no columns gives an empty value.
        setCellValue(values.rows()>0&&values.cols()>0?values.cell(0,0):null);
        break;
      default:
        break;
    }
  }

  /**
   * Converts the value to a number in place: a logical gives 1 or 0, a blank 0 and a text its
   * number when it reads as one. Returns false, leaving an error or the text, when there is none.
   */
  public boolean toNumber(EvalContext ctx){
    resolve(ctx);
    switch(type){
      case NUMBER:
        return true;
      case BOOLEAN:
        setNumber(value!=0?1:0);
        return true;
      case EMPTY:
        setNumber(0);
        return true;
      case TEXT:{
        // Trimmed, so surrounding spaces are accepted: " 12.5 " gives 12.5.
        String s=text==null?"":text.toString().trim();
        try{
          // Texts containing an x are refused before parsing, because Double.parseDouble also
          // accepts hexadecimal forms such as "0x1p3". An empty text is never a number.
          if(s.length()>0&&s.indexOf('x')<0&&s.indexOf('X')<0){
            double d=Double.parseDouble(s);
            setNumber(d);
            return true;
          }
        }
        catch(NumberFormatException e){
          // not a number: the text stays
        }
        return false;
      }
      default:
        return false;
    }
  }

  /**
   * The value as text, as it would show in a formula result: numbers without a trailing ".0",
   * logicals as TRUE or FALSE.
   */
  String toText(EvalContext ctx){
    resolve(ctx);
    switch(type){
      case NUMBER:{
        double d=value;
        // Whole numbers smaller than 1e15 in size print without a fraction: 3.0 gives "3" and
        // -42.0 gives "-42". Others go through Double.toString, so 2.5 gives "2.5" and 1e16 gives
        // "1.0E16".
        if(d==Math.rint(d)&&Math.abs(d)<1e15)
          return Long.toString((long)d);
        return Double.toString(d);
      }
      case BOOLEAN:
        return value!=0?"TRUE":"FALSE";
      case TEXT:
        return text==null?"":text.toString();
      default:
        // Empty and error values give an empty string.
        return "";
    }
  }
}

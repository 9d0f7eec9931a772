/*
 * Represents a single-cell reference tied to a sheet area from RefToken, holding a row, a column
 * and a relative flag for each. evaluate and updateBounds follow the same steps. First they turn
 * relative parts into absolute ones by adding the context's base cell and masking. Then they use
 * either the single sheet or the sheet span of refArea. evaluate pushes the cell, or error 4 when
 * the workbook or sheets are missing. flagCached tracks isValueClass and is refreshed whenever the
 * operand class changes.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.CellAddress;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.Workbook;

/**
 * Formula token that refers to a cell through a sheet area reference.
 */
public class AreaRefPtg extends RefToken{

  public boolean colRelative;

  public boolean rowRelative;

  /**
   * True for value-class tokens; set in the constructor and in setOpClass, and read by evaluate to
   * choose pushAreaCellCached.
   */
  public boolean flagCached;
  
  public short column;

  public int row;

  @Override
  public FormulaToken copy(CopyContext ctx) {
    // The area is remapped through copyArea while the offsets and flags are copied unchanged; the
    // new token recomputes flagCached from its own class.
    return new AreaRefPtg(copyArea(ctx),row,column,rowRelative,colRelative,getOpcode(),getParamSize());
  }

  @Override
  public boolean isEqualTo(FormulaToken other){
    if(!super.isEqualTo(other))
      return false;
    AreaRefPtg otherarearef=(AreaRefPtg)other;
    return (row==otherarearef.row&&
            column==otherarearef.column&&
            rowRelative==otherarearef.rowRelative&&
            colRelative==otherarearef.colRelative);
  }

  @Override
  public void evaluate(EvalContext econtext) throws InterruptedException{
    econtext.evalOrigin=origin; //used in error message
    Workbook wb=refArea.ref.workbook;
    if(wb!=null){
      // Relative parts are offset from the base cell and wrapped: a row of 1048575 with base row 2
      // gives 1048577 & 0xfffff = 1; columns wrap the same way with 0x3fff.
      int row=rowRelative?(this.row+econtext.baseRow&0xfffff):this.row;
      int column=colRelative?(this.column+econtext.baseColumn&0x3fff):this.column;
      short startSheet=refArea.firstSheet,endSheet=refArea.lastSheet;
      // Both sheet indexes must be set and the token id must be neither 0x3c nor 0x5c; otherwise,
      // as with a null workbook, control falls through to the error push below.
      if(startSheet>=0&&endSheet>=0&&ptgId!=(byte)0x3c&&ptgId!=(byte)0x5c){
        if(startSheet==endSheet){
          WorksheetImpl sh=wb.getSheetAt(startSheet);
          if(flagCached)
            econtext.pushAreaCellCached(sh,row,column);
          else
            econtext.pushAreaCell(sh,row,column);
        }
        else{
         // Different first and last sheets push the same cell as a range from startSheet to
         // endSheet.
         econtext.pushSheetRange(wb,startSheet,row,column,endSheet,row,column);
        }
        return;
      }
    }
    econtext.getResults().pushError((short)4);
  }

  @Override
  public void accept(TokenVisitor visitor) {
    visitor.visitAreaRef(this);
  }

  @Override
  public int getFlags(){
    // Adds 128 when both parts are relative, 192 when exactly one is, and 64 when neither is; for
    // example a relative row with an absolute column gives 192.
    return super.getFlags()|(rowRelative&colRelative?128:rowRelative|colRelative?192:64);
  }
  
  @Override
  public void writeHash(Hasher hash){
    super.writeHash(hash);
    hash.add(column);
    hash.add(row);
  }

  @Override
  public void updateBounds(EvalContext econtext) throws InterruptedException {
    econtext.boundsOrigin=origin;
    Workbook wb=refArea.ref.workbook;
    if(wb!=null){
      int row=rowRelative?(this.row+econtext.baseRow&0xfffff):this.row;
      int column=colRelative?(this.column+econtext.baseColumn&0x3fff):this.column;
      short startSheet=refArea.firstSheet,endSheet=refArea.lastSheet;
      if(startSheet>=0&&endSheet>=0){
        if(startSheet==endSheet){
          econtext.extendAreaBounds(wb.getSheetAt(startSheet),row,column);
        }
        else{
          econtext.extendSheetRangeBounds(wb,startSheet,row,column,endSheet,row,column);
        }
      }
    }
  }

  @Override
  public void setOpClass(short newClass) {
    super.setOpClass(newClass);
    flagCached=isValueClass();
  }
  
  public AreaRefPtg(Area r,int row,int column,boolean rowRelative,boolean colRelative,short opcode,int paramSize){
    super(r,opcode,paramSize);
    this.row=row;
    this.column=(short)column;
    this.rowRelative=rowRelative;
    this.colRelative=colRelative;
    this.flagCached=isValueClass();
  }

  @Override
  public void appendName(EvalStack est) {
    super.appendName(est);
    boolean isdefname=est.parseMode==0xF;
    short startSheet=refArea.firstSheet,endSheet=refArea.lastSheet;
    // When building a defined name's text, a reference with no sheet set keeps only what
    // super.appendName wrote.
    if(isdefname&&(startSheet==-1||endSheet==-1)){
      return;
    }
    int row=rowRelative?(this.row+est.getBaseRow()&0xfffff):this.row;
    int column=colRelative?(this.column+est.getBaseColumn()&0x3fff):this.column;
    if(est.relative){
      // The CellAddress calls take absolute flags, hence the negation.
      CellAddress.appendRelative(row,column,!rowRelative,!colRelative,est.slots[est.index],est.getBaseRow(),est.getBaseColumn());
    }
    else
      CellAddress.append(row,column,!rowRelative,!colRelative,est.slots[est.index]);
  }

  @Override
  public void writeTo(BiffWriter bw) {
    super.writeTo(bw);
    bw.writeCellRef(row,column,rowRelative,colRelative,bw.legacyFormat?-3:-15,(short)0x3c);
  }

  @Override
  Workbook getSheet(){
    return refArea.ref.workbook;
  }

  @Override
  public int getColumn() {
    return column;
  }

  @Override
  public int getRow() {
    return row;
  }

  @Override
  Area getArea(){
    return refArea;
  }

  @Override
  public boolean isColRelative() {
    return colRelative;
  }

  @Override
  public boolean isReference() {
    return true;
  }

  @Override
  public boolean isSingleCell() {
    return true;
  }

  @Override
  public boolean isRowRelative() {
    return rowRelative;
  }

  @Override
  void setColumn(int column) {
    this.column=(short)column;
  }

  @Override
  void setRow(int row) {
    this.row=row;
  }
  
  @Override
  void setArea(Area area){
    refArea=area;
  }
}

/*
 * Represents a reference to one cell with no sheet of its own, storing a row, a column and a
 * relative flag for each. evaluate and updateBounds pass the raw offsets and flags to the
 * evaluation context to resolve; only appendName resolves relative parts itself against the base
 * cell. flagCached tracks isValueClass and decides between the cached and plain push.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.CellAddress;
import com.selnotia.ss.CopyContext;

/**
 * Formula token that refers to a single cell.
 */
public class CellRefPtg extends FormulaToken{
  public boolean colRelative;

  public boolean rowRelative;
  
  public boolean flagCached;

  public short column;

  public int row;

  @Override
  public FormulaToken copy(CopyContext ctx) {
    // The context is not used: offsets and flags are copied unchanged.
    return new CellRefPtg(row,column,rowRelative,colRelative,getOpcode(),getParamSize());
  }

  @Override
  public boolean isEqualTo(FormulaToken other){
    if(!super.isEqualTo(other))
      return false;
    CellRefPtg othercellref=(CellRefPtg)other;
    return (row==othercellref.row&&
            column==othercellref.column&&
            rowRelative==othercellref.rowRelative&&
            colRelative==othercellref.colRelative);
  }

  @Override
  public void evaluate(EvalContext econtext) throws InterruptedException{
    econtext.evalOrigin=origin; //used in error message
    // The cached variant is chosen only for value-class tokens, as tracked by flagCached.
    if(flagCached)
      econtext.pushCellRefCached(row,rowRelative,column,colRelative);
    else
      econtext.pushCellRef(row,rowRelative,column,colRelative);
    
  }

  @Override
  public void accept(TokenVisitor visitor) {
    visitor.visitCellRef(this);
  }

  @Override
  public int getFlags(){
    // Returns 32 when both parts are relative, 48 when exactly one is, and 16 when neither is.
    if(rowRelative&colRelative)
      return (byte)(32);
    else if(rowRelative|colRelative)
      return (byte)(48);
    else
      return (byte)(16);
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
    econtext.extendCellBounds(row,rowRelative,column,colRelative);
  }

  /**
   * Replaces the whole reference; the column is narrowed to short and flagCached is left as it
   * was.
   */
  public void setRef(int row,int column,boolean isRowRelative,boolean isColumnRelative){
    this.row=row;
    this.column=(short)column;
    rowRelative=isRowRelative;
    colRelative=isColumnRelative;
  }
  
  @Override
  public void setOpClass(short newClass) {
    super.setOpClass(newClass);
    // Recomputed after the class changes, so evaluate's choice of cached push follows the token's
    // current class.
    flagCached=isValueClass();
  }

  /**
   * Row and column start at 0 with both parts absolute until setRef or the setters fill them.
   */
  public CellRefPtg(short opcode,int paramSize){
    super(opcode,paramSize);
    flagCached=isValueClass();
  }

  public CellRefPtg(int row,int column,boolean rowRelative,boolean colRelative,short opcode,int paramSize){
    super(opcode,paramSize);
    this.row=row;
    this.column=(short)column;
    this.rowRelative=rowRelative;
    this.colRelative=colRelative;
    flagCached=isValueClass();
  }

  @Override
  public void appendName(EvalStack est) {
    // relative parts are offset from the base cell and wrapped to the sheet size
    int row=rowRelative?(this.row+est.getBaseRow()&0xfffff):this.row;
    int column=colRelative?(this.column+est.getBaseColumn()&0x3fff):this.column;
    if(est.relative){
      // Pre-incrementing est.index moves to a fresh slot before appending, so the address lands in
      // its own slot.
      CellAddress.appendRelative(row,column,!rowRelative,!colRelative,est.slots[++est.index],est.getBaseRow(),est.getBaseColumn());
    }
    else
      CellAddress.append(row,column,!rowRelative,!colRelative,est.slots[++est.index]);
  }

  @Override
  public void writeTo(BiffWriter bw) {
    final int ptg=getOpcode();
    // With options bit 0x2000 clear the opcode is written 8 higher, for example 0x24 becomes 0x2c;
    // with the bit set it is written as is.
    bw.writeToken((bw.options&0x2000)==0?ptg+0x8:ptg);
    bw.writeCellRef(row,column,rowRelative,colRelative,-1,(short)0x2a);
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
}

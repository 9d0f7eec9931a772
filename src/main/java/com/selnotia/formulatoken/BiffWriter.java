/*
 * Serialises formula tokens into a growable little-endian byte buffer, which tokens fill through
 * writeToken and the typed write methods; size and toByteArray expose the bytes written so far.
 * writeCellRef is the only method that reads options, legacyFormat and the base cell. It is also
 * the only one that rewrites a byte already written, so a token's opcode must be written before
 * its address.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.Workbook;

/**
 * Writes formula tokens in their binary record form: the BIFF8 layout of .xls files when
 * legacyFormat is set, the layout of .xlsb files otherwise. Multi-byte values are little-endian.
 */
public class BiffWriter {

  /** Option: cell references are written absolute (tRef) instead of as offsets (tRefN). */
  public static final int OPTION_ABSOLUTE_REFS=0x2000;

  /**
   * Holds option bits such as OPTION_ABSOLUTE_REFS; only writeCellRef reads them.
   */
  public int options;

  public boolean legacyFormat;

  /** The book being written; references into it are stored as local. */
  public Workbook workbook;

  /** The cell the formula belongs to, used to turn relative offsets into absolute references. */
  public int baseRow;

  public int baseColumn;

  /**
   * Grows on demand; bytes at and past pos are scratch.
   */
  private byte[] data=new byte[64];

  private int pos;

  public BiffWriter(Workbook workbook,boolean legacyFormat,int options){
    this.workbook=workbook;
    this.legacyFormat=legacyFormat;
    this.options=options;
  }

  /**
   * Doubles the buffer, or grows to exactly what is needed when doubling is too small: with 64
   * bytes and pos 60, ensure(10) gives 128.
   */
  private void ensure(int extra){
    if(pos+extra>data.length){
      byte[] grown=new byte[Math.max(data.length*2,pos+extra)];
      System.arraycopy(data,0,grown,0,pos);
      data=grown;
    }
  }

  /**
   * Starts a token: writes its opcode byte.
   */
  public void writeToken(int opcode){
    writeByte(opcode);
  }

  /**
   * Writes an opcode byte that is part of an attribute, not a token of its own.
   */
  public void writeOpcodeByte(int opcode){
    writeByte(opcode);
  }

  public void writeByte(int value){
    ensure(1);
    data[pos++]=(byte)value;
  }

  /**
   * Writes a value between 0 and 65535 in two bytes.
   */
  public void writeUnsignedShort(int value){
    if(value<0||value>0xffff)
      throw new IllegalArgumentException("not an unsigned 16-bit value: "+value);
    writeShort(value);
  }

  /**
   * Writes the low 16 bits of value.
   */
  public void writeShort(int value){
    ensure(2);
    data[pos++]=(byte)value;
    data[pos++]=(byte)(value>>8);
  }

  public void writeInt(int value){
    ensure(4);
    data[pos++]=(byte)value;
    data[pos++]=(byte)(value>>8);
    data[pos++]=(byte)(value>>16);
    data[pos++]=(byte)(value>>24);
  }

  public void writeZeros(int count){
    ensure(count);
    for(int i=0;i<count;i++)
      data[pos++]=0;
  }

  /**
   * Writes a cell address. Relative parts are held as offsets from the base cell, wrapped to the
   * sheet size (rows 0xFFFFF, columns 0x3FFF). Unless OPTION_ABSOLUTE_REFS is set they are written
   * as signed offsets; otherwise they are added to baseRow/baseColumn. Bit 15 of the column field
   * marks a relative row and bit 14 a relative column. The legacy layout has a 16-bit row and an
   * 8-bit column, the other a 32-bit row and a 14-bit column.
   * <p>An address the layout cannot hold turns the token into an error reference: the opcode found
   * opcodeOffset bytes back from the current position is replaced by errorOpcode (keeping the
   * operand class) and the address is written as zeros.
   * @param opcodeOffset position of the token's opcode relative to the current position (negative).
   * @param errorOpcode the error token id, e.g. 0x2a for tRefErr or 0x3c for tRefErr3d.
   */
  public void writeCellRef(int row,int column,boolean rowRelative,boolean colRelative,int opcodeOffset,short errorOpcode){
    boolean absolute=(options&OPTION_ABSOLUTE_REFS)!=0;
    int maxRow=legacyFormat?0xffff:0xfffff;
    int maxCol=legacyFormat?0xff:0x3fff;
    // Wrapping first lets an offset of -1 arrive either as -1 or as 0xFFFFF and be handled alike.
    int r=row&0xfffff;
    int c=column&0x3fff;
    boolean valid=true;
    if(rowRelative){
      // The addition below parses as (r+baseRow)&0xfffff: offset 0xFFFFF with baseRow 10 gives row
      // 9.
      if(absolute)
        r=r+baseRow&0xfffff;
      else{
        // signed offset: 0xFFFFF is one row up
        r=r>=0x80000?r-0x100000:r;
        // Only the legacy layout range-checks offsets, against its 16-bit signed row field;
        // 0xFFFFF became -1 above and is written as 0xFFFF.
        if(legacyFormat&&(r<-0x8000||r>0x7fff))
          valid=false;
      }
    }
    if(colRelative){
      if(absolute)
        c=c+baseColumn&0x3fff;
      else{
        c=c>=0x2000?c-0x4000:c;
        if(legacyFormat&&(c<-0x80||c>0x7f))
          valid=false;
      }
    }
    // Absolute values, including offsets already added to the base, must fit the layout; a row of
    // 70000 fails only in the legacy layout.
    if((!rowRelative||absolute)&&r>maxRow)
      valid=false;
    if((!colRelative||absolute)&&c>maxCol)
      valid=false;
    if(!valid){
      int at=pos+opcodeOffset;
      // Keeps the operand class of the original opcode: opcode 0x44 with errorOpcode 0x2a becomes
      // 0x0a|0x40 = 0x4a.
      data[at]=(byte)(errorOpcode&~FormulaToken.CLASS_MASK|data[at]&FormulaToken.CLASS_MASK);
      // The zeros take the same room as a valid address, so later tokens stay at their positions.
      writeZeros(legacyFormat?4:6);
      return;
    }
    int flags=(rowRelative?0x8000:0)|(colRelative?0x4000:0);
    if(legacyFormat){
      writeShort(r);
      // A negative column offset keeps only its low 8 bits, so -1 is written as 0xFF beside the
      // flags.
      writeShort(c&0xff|flags);
    }
    else{
      writeInt(r);
      writeShort(c&0x3fff|flags);
    }
  }

  public int size(){
    return pos;
  }

  public byte[] toByteArray(){
    byte[] out=new byte[pos];
    System.arraycopy(data,0,out,0,pos);
    return out;
  }
}

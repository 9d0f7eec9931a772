/*
 * Builds the attribute token with opcode 0x19 and writes it as the opcode byte, the byte 1 and a
 * zero unsigned short.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.CopyContext;

/**
 * Attribute token with opcode 0x19.
 */
public class AttrPtg extends FormulaToken{

  @Override
  public FormulaToken copy(CopyContext ctx) {
    return new AttrPtg();
  }

  public AttrPtg(){
    super((short)0x19,0);
  }

  @Override
  public void writeTo(BiffWriter bw) {
    bw.writeOpcodeByte(getOpcode());
    bw.writeByte(1);
    bw.writeUnsignedShort(0);
  }
}

/*
 * Function-call token that takes argCount operands from the stack. Equality, hash, flags,
 * volatility and text all combine the base token's data with the function and the count, so two
 * calls match only for the same BuiltinFunc object and argument count.
 */
package com.selnotia.formulatoken;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.util.CharBuffer;

/**
 * Base of the function call tokens (tFuncVar): the function and the number of arguments it takes
 * from the stack.
 */
public abstract class FuncToken extends FormulaToken {

  public final BuiltinFunc func;

  public final int argCount;

  protected FuncToken(BuiltinFunc func,int argCount,short opcode,int paramSize){
    super(opcode,paramSize);
    this.func=func;
    this.argCount=argCount;
  }

  @Override
  public boolean isEqualTo(FormulaToken other){
    if(!super.isEqualTo(other))
      return false;
    FuncToken f=(FuncToken)other;
    return func==f.func&&argCount==f.argCount;
  }

  @Override
  public int getFlags(){
    return super.getFlags()|func.getFormulaFlags();
  }

  @Override
  public void writeHash(Hasher hash){
    super.writeHash(hash);
    hash.add(func.m_eFuncNum);
    hash.add(argCount);
  }

  @Override
  public boolean isVolatile(){
    return func.m_bAlwaysCalc;
  }

  /**
   * Replaces the argument slots by one slot "NAME(arg1,arg2,...)".
   */
  @Override
  public void appendName(EvalStack est){
    // With index 3 and two arguments, slots 2 and 3 become "NAME(a,b)" in slot 2; with no
    // arguments first is index+1, so "NAME()" is pushed as a new slot.
    int first=est.index-argCount+1;
    CharBuffer out=est.pushTemp();
    out.append(func.getFunctionName());
    out.append('(');
    for(int i=first;i<first+argCount;i++){
      if(i>first)
        out.append(',');
      out.appendBuffer(est.slots[i]);
    }
    out.append(')');
    est.popTo(first,out);
  }

  /**
   * The opcode, the argument count in one byte and the function number in two.
   */
  @Override
  public void writeTo(BiffWriter bw){
    bw.writeToken(getOpcode());
    // Only the low 8 bits of the count are kept.
    bw.writeByte(argCount);
    bw.writeShort(func.m_eFuncNum);
  }
}

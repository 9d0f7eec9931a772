/*
 * Base token whose default behaviour serves operator and attribute tokens: evaluate, appendName
 * and writeTo handle ids 3 to 22 and the attribute id 0x19, and operand subclasses override them.
 * The opcode packs the id and its class, so the class helpers, baseId and the reference tests all
 * decode it instead of keeping separate fields. ptgId mirrors the opcode and must be updated
 * whenever the opcode changes, as setOpClass does.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.CopyContext;

/**
 * A formula token: as itself an operator or attribute token, and the base of the operand tokens.
 * The opcode is the BIFF token id with its operand class in bits 5–6 (0x20 reference, 0x40 value,
 * 0x60 array); the param packs an index in bits 0–4 and a requested class in bits 5–6. Tokens of
 * one formula are chained through next in evaluation order.
 */
public class FormulaToken {

  /** Operand class bits of the opcode. */
  static final int CLASS_MASK=0x60;
  static final int CLASS_VALUE=0x40;
  static final int CLASS_ARRAY=0x60;

  private short opcode;

  private final int paramSize;

  /** The opcode as a byte, kept in step with the opcode. */
  public byte ptgId;

  /** The formula (or other owner) the token belongs to; reported in evaluation errors. */
  public Object origin;

  /** The following token of the formula. */
  public FormulaToken next;

  public FormulaToken(short opcode,int paramSize){
    this.opcode=opcode;
    this.paramSize=paramSize;
    ptgId=(byte)opcode;
  }

  public final short getOpcode(){
    return opcode;
  }

  public final int getParamSize(){
    return paramSize;
  }

  /**
   * The operand class of the opcode shifted to 16 (reference), 32 (value) or 48 (array), plus the
   * class requested in the param: a reference-class token asked for value class gives 17.
   */
  public final int getPtgClass(){
    // Computed as ((opcode&0x60)>>1)|((paramSize>>5)&3): opcode 0x24 with param 0x20 gives 16|1 =
    // 17.
    return ((opcode&CLASS_MASK)>>1)|(paramSize>>5&3);
  }

  /**
   * Replaces the operand class of the opcode. newClass must already sit in bits 5–6 (0x20, 0x40
   * or 0x60).
   */
  public void setOpClass(short newClass){
    // Opcode 0x24 with newClass 0x40 becomes 0x44; other bits of newClass are dropped by the mask.
    opcode=(short)(opcode&~CLASS_MASK|newClass&CLASS_MASK);
    ptgId=(byte)opcode;
  }

  public final boolean isValueClass(){
    return (opcode&CLASS_MASK)==CLASS_VALUE;
  }

  public final boolean isArrayClass(){
    return (opcode&CLASS_MASK)==CLASS_ARRAY;
  }

  /**
   * Extra space the token takes in the token stream beyond the fixed part: the index in param bits
   * 0–4.
   */
  public int getPtgSize(){
    return paramSize&0x1f;
  }

  /**
   * An operator or attribute token has no operand, so its copy is the same token anew.
   */
  public FormulaToken copy(CopyContext ctx){
    // Only opcode and param are carried over; origin and next start unset in the copy.
    return new FormulaToken(opcode,paramSize);
  }

  /**
   * Same class, opcode and param. Subclasses add their operands.
   */
  public boolean isEqualTo(FormulaToken other){
    // Comparing runtime classes keeps a subclass from equalling a base token with the same opcode
    // and param.
    return other!=null&&getClass()==other.getClass()&&opcode==other.opcode&&paramSize==other.paramSize;
  }

  /** Operator texts of the binary operator tokens 3 to 17. */
  private static final String[] OPERATORS={"+","-","*","/","^","&","<","<=","=",">=",">","<>"," ",",",":"};

  /**
   * Operator tokens (3 to 22) apply their operator to the stack; an attribute token (0x19) has no
   * effect on the value.
   */
  public void evaluate(EvalContext econtext) throws InterruptedException{
    int code=opcode&0xff;
    if(code==0x19)
      return;
    // Operand tokens must override evaluate; reaching this base method with their id throws.
    if(code<3||code>22)
      throw new IllegalStateException("token 0x"+Integer.toHexString(code)+" cannot be evaluated");
    econtext.evalOrigin=origin;
    econtext.applyOperator(code);
  }

  /**
   * Extends the bounds of the cells the formula reads. Only reference tokens read cells, so the
   * base does not extend anything.
   */
  public void updateBounds(EvalContext econtext) throws InterruptedException{
    econtext.boundsOrigin=origin;
  }

  /**
   * Only reference tokens have a visit of their own; other tokens are passed over.
   */
  public void accept(TokenVisitor visitor){
    visitor.visitOther(this);
  }

  /**
   * The formula flags this token contributes (relative references, names, function flags). A
   * volatile attribute (tAttr) makes the formula always calculated (1).
   */
  public int getFlags(){
    return (opcode&0xff)==0x19?1:0;
  }

  public void writeHash(Hasher hash){
    hash.add(opcode);
    hash.add(paramSize);
  }

  /**
   * Pushes the token's text onto the unparse stack. Operators combine the texts of their operands;
   * an attribute token adds nothing.
   */
  public void appendName(EvalStack est){
    int code=opcode&0xff;
    if(code==0x19)
      return;
    if(code==22){
      // A missing argument claims an empty slot, so a function call shows nothing between its
      // commas.
      ++est.index;
      return;
    }
    com.selnotia.util.CharBuffer out=est.pushTemp();
    int first;
    if(code>=3&&code<=17){
      // Binary operators read the two top slots: "A1" and "2" with code 3 give "A1+2", folded into
      // the lower slot.
      first=est.index-1;
      out.appendBuffer(est.slots[first]).append(OPERATORS[code-3]).appendBuffer(est.slots[first+1]);
    }
    else if(code>=18&&code<=21){
      // Unary operators rewrite the top slot in place: code 20 on "5" gives "5%", code 21 gives
      // "(5)".
      first=est.index;
      if(code==18)
        out.append('+');
      else if(code==19)
        out.append('-');
      else if(code==21)
        out.append('(');
      out.appendBuffer(est.slots[first]);
      if(code==20)
        out.append('%');
      else if(code==21)
        out.append(')');
    }
    else
      throw new IllegalStateException("token 0x"+Integer.toHexString(code)+" has no text");
    est.popTo(first,out);
  }

  public void writeTo(BiffWriter bw){
    // Only the opcode byte; FuncToken shows how a subclass appends its operands after it.
    bw.writeToken(opcode);
  }

  /**
   * True when the value can change without any cell it reads changing: the volatile attribute
   * token (tAttr) marks such a formula.
   */
  public boolean isVolatile(){
    return (opcode&0xff)==0x19;
  }

  /**
   * Whether the token may be kept as it is in a copy made in ctx.
   */
  public boolean matchesContext(CopyContext ctx){
    return true;
  }

  /**
   * Marks the objects the token refers to as used before the book is written.
   */
  public void setUsed(){
  }

  /**
   * Whether the token id is a reference: name, cell, area, their relative and 3-D forms.
   */
  public boolean isReference(){
    switch(baseId()){
      // Compared after baseId, so the value- and array-class forms of these ids count as
      // references too.
      case 0x23: case 0x24: case 0x25: case 0x2c: case 0x2d: case 0x39: case 0x3a: case 0x3b:
        return true;
      default:
        return false;
    }
  }

  /**
   * Whether the token id refers to one cell (tRef, tRefN, tRef3d).
   */
  public boolean isSingleCell(){
    int id=baseId();
    return id==0x24||id==0x2c||id==0x3a;
  }

  /**
   * The token id without its operand class: ids 0x40 to 0x7f fold onto 0x20 to 0x3f.
   */
  final int baseId(){
    int id=opcode&0xff;
    // Value and array forms fold onto the reference form: 0x44 and 0x64 both give 0x24; ids below
    // 0x40 are returned unchanged.
    return id>=0x40?((id-0x20)&0x1f)+0x20:id;
  }

  public int getRow(){
    return -1;
  }

  public int getColumn(){
    return -1;
  }

  public boolean isRowRelative(){
    return false;
  }

  public boolean isColRelative(){
    return false;
  }

  void setRow(int row){
    // getRow and getColumn report -1 instead, so callers can test for an address without catching
    // this.
    throw new UnsupportedOperationException(getClass().getName()+" holds no row");
  }

  void setColumn(int column){
    throw new UnsupportedOperationException(getClass().getName()+" holds no column");
  }

  @Override
  public String toString(){
    return getClass().getSimpleName()+"(0x"+Integer.toHexString(opcode&0xff)+")";
  }
}

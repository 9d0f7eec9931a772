/*
 * Unparses a token chain into text: format walks the tokens, and each appendName either pushes one
 * slot or folds several slots into one through pushTemp and popTo. Slots are reused CharBuffers
 * and index is the only live pointer, so every slot above index must be left cleared for the next
 * push.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;

/**
 * Turns a token chain back into formula text. Each token pushes the text of its operand into the
 * next slot or combines the slots of its operands into one; slots above index are kept empty.
 */
public class EvalStack {

  public CharBuffer[] slots;

  /** The slot of the last operand; -1 when the stack is empty. */
  public int index=-1;

  /** Write relative references in R1C1 form instead of A1. */
  public boolean relative;

  /** The book the formula belongs to; references into it are written without a book name. */
  public Workbook workbook;

  /** 0xF while the definition of a defined name is written; 0 for cell formulas. */
  public int parseMode;

  /** 1 when writing for a file format that marks newer functions with their prefix; 0 otherwise. */
  public int formatVersion;

  private final int baseRow;

  private final int baseColumn;

  private final CharBuffer temp=new CharBuffer();

  public EvalStack(Workbook workbook,int baseRow,int baseColumn,boolean relative){
    this.workbook=workbook;
    this.baseRow=baseRow;
    this.baseColumn=baseColumn;
    this.relative=relative;
    slots=new CharBuffer[8];
    for(int i=0;i<slots.length;i++)
      slots[i]=new CharBuffer();
  }

  /**
   * The row of the cell the formula belongs to; relative rows are offsets from it.
   */
  public int getBaseRow(){
    return baseRow;
  }

  public int getBaseColumn(){
    return baseColumn;
  }

  /**
   * Makes room for count more operands.
   */
  void reserve(int count){
    // With index 2 and count 2, five slots are needed; the array then doubles or grows to the
    // need, whichever is larger.
    int need=index+1+count;
    if(need>slots.length){
      CharBuffer[] grown=new CharBuffer[Math.max(need,slots.length*2)];
      System.arraycopy(slots,0,grown,0,slots.length);
      for(int i=slots.length;i<grown.length;i++)
        grown[i]=new CharBuffer();
      slots=grown;
    }
  }

  /**
   * A scratch buffer for building a combined operand; cleared.
   */
  CharBuffer pushTemp(){
    // One shared buffer: a token must hand it to popTo before another token calls pushTemp.
    temp.clear();
    return temp;
  }

  /**
   * Replaces the slots from first up to index by one slot holding text.
   */
  void popTo(int first,CharBuffer text){
    // Clearing before appending works because text is the separate temp buffer, never one of the
    // slots being cleared.
    for(int i=first;i<=index;i++)
      slots[i].clear();
    if(first<0)
      throw new IllegalStateException("formula stack underflow");
    slots[first].appendBuffer(text);
    index=first;
  }

  /**
   * The text of the formula whose first token is head, without the leading '='.
   */
  public String format(FormulaToken head){
    index=-1;
    for(CharBuffer s:slots)
      s.clear();
    for(FormulaToken t=head;t!=null;t=t.next){
      // Reserving two slots ahead lets a token write at index+1 without checking the array size.
      reserve(2);
      t.appendName(this);
    }
    // Exactly one operand must remain; slot 0 is then cleared too, leaving the stack empty for the
    // next call.
    if(index!=0)
      throw new IllegalStateException("formula leaves "+(index+1)+" operands");
    String text=slots[0].toString();
    slots[0].clear();
    index=-1;
    return text;
  }
}

/*
 * Built-in IFERROR evaluation, which writes its result over the first argument's operand at pos.
 */
package com.selnotia.formulatoken;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.Operand;

/**
 * IFERROR(value, value_if_error): the value of the first argument, or the second argument when the
 * first is an error. An empty result reads as 0.
 */
public class IfErrorFunc extends BuiltinFunc {

  byte flags;

  public IfErrorFunc(byte at,String na,int id,int flo,int fhi){
    super(na,id,true,BuiltinFunc.IFERROR,flo,fhi,(short)-1);
    flags=at;
  }

  @Override
  public void evaluate(Evaluator evaluator,Operand[] args,int pos){
    // The shorter form assumes both arguments are given.
    evaluate(evaluator,args,pos,2);
  }

  @Override
  public void evaluate(Evaluator evaluator,Operand[] args,int pos,int argCount){
    Operand value=args[pos];
    value.resolve(evaluator);
    // With a single argument, an error is returned unchanged.
    if(value.isError()&&argCount>1){
      Operand alternative=args[pos+1];
      alternative.resolve(evaluator);
      value.copyOperand(alternative);
    }
    // Checked after the copy, so an empty alternative also becomes 0.
    if(value.isEmpty())
      value.setNumber(0);
  }
}

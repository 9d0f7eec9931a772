package com.selnotia;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.Evaluator;

/**
 * Abstract class of AddIn function implementation, users need to implement the evaluate method to do the computation.
 */
public abstract class AddinFunc extends BuiltinFunc {

  protected AddinFunc(String nameUS, int min_operand_count, int max_operand_count) {
    // Only the two operand counts come from the caller; the other arguments are the same for every
    // add-in.
    super(nameUS, -1, true, 255, min_operand_count, max_operand_count, (short)-1);
    // Every add-in starts out recalculated on each evaluation; only setDeterminant clears this
    // flag.
    m_bAlwaysCalc = true;
  }

  /**
   * An AddinFuncContext can to get information about the current cell, workbook and function arguments.
   */ 
  protected abstract void evaluate(AddinFuncContext funCtx) throws Throwable;
  
  /**
   * Set this function is a determinant one, usually the function will be always calculated when
   * being called during formula calculation, but if this is set, the funciton value will be cached and not recalculated.
   */
  public void setDeterminant() {
    m_bAlwaysCalc = false;
  }
  
  /**
   * Set one argument of this function is a reference argument, by default all arguments will be calculated before passing
   * into the <code>evaluate</code> method, if a Reference argument inside the function parameters, it will not do evaluation and keeps it as a reference.
   * @param argIndex
   * the index of argument, starting from 0, i.e for "myfun(1,2,3)", the 1st parameter will be of index 0.
   */
  public void setReferenceArgument(int argIndex) {
    // Callers pass a 0-based index, but setRefArg is given argIndex+1. For "myfun(1,2,3)",
    // argument index 0 is registered as 1.
    setRefArg(argIndex+1);
  }

  @Override
  public void evaluate(Evaluator evaluator, int operand_count) {
    try{
      // argCount has to be set before the evaluator is handed to the user code, so the context
      // reports this call's operand count and not one left from an earlier call.
      evaluator.argCount = operand_count;
      // The cast expects the evaluator to be an AddinFuncContext. A ClassCastException from it is
      // caught below like any failure thrown by the user's evaluate.
      evaluate((AddinFuncContext)evaluator);
    }catch (Throwable t) {
      // any failure inside the add-in function yields error value 7
      evaluator.result.setError((short) 7);
    }
  }


}

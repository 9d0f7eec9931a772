package com.selnotia;

/**
 * What an add-in function sees while it runs: its arguments, the cell being calculated and the
 * place its result goes.
 */
public interface AddinFuncContext {

  /**
   * The number of arguments this call passed.
   */
  int getArgumentCount();

  /**
   * The number value of an argument, converted from text or a logical where possible.
   * @param argIndex the index of argument, starting from 0.
   * @throws IllegalArgumentException when the argument has no number value (for example an error).
   */
  double getNumberArgument(int argIndex);

  /**
   * The text of an argument, numbers and logicals given as they would show in a cell.
   * @param argIndex the index of argument, starting from 0.
   */
  String getTextArgument(int argIndex);

  /**
   * True when the argument is an error value.
   * @param argIndex the index of argument, starting from 0.
   */
  boolean isErrorArgument(int argIndex);

  /**
   * The row (0-based) of the cell whose formula calls the function.
   */
  int getRow();

  /**
   * The column (0-based) of the cell whose formula calls the function.
   */
  int getCol();

  /**
   * Sets the function result to a number.
   */
  void setNumberResult(double value);

  /**
   * Sets the function result to a text.
   */
  void setTextResult(String value);

  /**
   * Sets the function result to a logical.
   */
  void setBooleanResult(boolean value);

  /**
   * Sets the function result to an error value (the codes used by the formula engine, e.g. 3 for a
   * value error).
   */
  void setErrorResult(short errorCode);
}

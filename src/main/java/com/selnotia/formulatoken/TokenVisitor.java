/*
 * Lets a caller act on cell and block reference tokens by their kind, with one catch-all for every
 * other token.
 */
package com.selnotia.formulatoken;

/**
 * Visits the tokens of a formula, for example to move or check the cells it refers to.
 */
public interface TokenVisitor {

  void visitCellRef(CellRefPtg token);

  void visitAreaRef(AreaRefPtg token);

  /**
   * Tokens without a visit of their own, which refer to no cell.
   */
  void visitOther(FormulaToken token);
}

package com.selnotia.ss;

/**
 * What holds one formula of a model, so that the formula can be exchanged for another (moved,
 * adjusted or restored) without touching anything else the holder keeps.
 */
public interface FormulaHolder
{
    /** Puts <code>formula</code> in the place of the held formula and returns the one it held. */
    CellValue swapFormula(CellValue formula);
}

package com.selnotia.formula;

/**
 * A name of another book, or the name of an add-in function, as a formula refers to it: the
 * text it is shown with and, for an add-in, the function it stands for.
 */
public class SheetNameRef extends FuncBase {
    final FormulaEngine engine;
    public String displayName;
    public BuiltinFunc function;
    public boolean liveMacro;
    /** Built-in name code, -1 for a name given by the user. */
    public int builtin = -1;
    /** Number of the sheet the name is local to, -1 for a name of the whole book. */
    public int sheetIndex = -1;

    public SheetNameRef(FormulaEngine engine) {
        this.engine = engine;
    }

    public SheetNameRef(FormulaEngine engine, String displayName, BuiltinFunc function) {
        this.engine = engine;
        this.displayName = displayName;
        this.function = function;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

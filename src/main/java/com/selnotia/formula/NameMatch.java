package com.selnotia.formula;

/**
 * The name of one sheet of a book that formulas refer to, in the list of its book's entry; its
 * place in that list is what 3-D references store.
 */
public class NameMatch extends FuncBase {
    final FormulaEngine engine;
    public String name;

    public NameMatch(FormulaEngine engine, String name) {
        this.engine = engine;
        this.name = name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /** Names are compared ignoring case, as sheet names are. */
    @Override
    public int compare(com.selnotia.util.Const other) {
        if (!(other instanceof NameMatch))
            return 1;
        return Integer.signum(name.compareToIgnoreCase(((NameMatch) other).name));
    }

    @Override
    public int hashCode() {
        return name.toUpperCase(java.util.Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

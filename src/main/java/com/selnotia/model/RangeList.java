/*
 * Holds a chart's source ranges as an ordered list of formula strings, together with the locale
 * symbol table they must be read with. init starts a fresh list and fixes the symbols, and add
 * appends in order. copy takes over another list's strings and shares its symbol table, so the
 * copy reads its ranges the same way.
 */
package com.selnotia.model;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FormatTable;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

import java.util.ArrayList;

/**
 * The source ranges of a chart as formula texts, read with the locale symbols of the book they
 * were given in.
 */
public class RangeList extends MutableConst {
    private final ArrayList<String> ranges = new ArrayList<String>();
    private FormatTable symbols;

    public RangeList() {
    }

    protected RangeList(RangeList source, CopyContext ctx) {
        super(source, ctx);
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new RangeList(this, ctx);
    }

    @Override
    public void copy(Const origin, CopyContext ctx) {
        super.copy(origin, ctx);
        RangeList source = (RangeList) origin;
        // The list is cleared first so that copying onto a used instance leaves only the source's
        // ranges, not both sets.
        ranges.clear();
        ranges.addAll(source.ranges);
        symbols = source.symbols;
    }

    /** Starts again with no ranges, read with the given locale symbols. */
    public void init(FormatTable symbols) {
        ranges.clear();
        this.symbols = symbols;
    }

    public FormatTable getSymbols() {
        return symbols;
    }

    public void add(String range) {
        ranges.add(range);
    }

    public int size() {
        return ranges.size();
    }

    public String get(int index) {
        return ranges.get(index);
    }

    @Override
    public boolean isEmpty() {
        return ranges.isEmpty();
    }
}

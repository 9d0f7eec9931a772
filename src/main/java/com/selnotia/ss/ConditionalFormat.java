/*
 * Maintains a conditional format model as a list of per-range rule groups plus standalone rules,
 * where each rule pairs a parsed reference formula with the range data it resolves to. Public
 * setters parse text through the formula engine into a rule, often falling back to literal text
 * when parsing fails, and then mark the model changed. applyChanges later re-resolves formulas
 * and, when the fill reference's areas moved, rebuilds the groups from those areas. applyRules and
 * applyRange split sheet areas into one group per row or column, detecting header rows and columns
 * and choosing orientation. getReference, getHolder and getReferenceCount walk the same fixed
 * order, so one index means the same formula in all three.
 */
package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

public class ConditionalFormat extends DataModel
{

    /**
     * Groups four ConditionRule slots for one data series. Slot 0 is the label, read by
     * getRuleText and regenerated from the style name. Slot 1 is the value reference used for
     * layout. Slot 2 is set by setFormulaText and read by getMinText. Slot 3 is read by
     * getTextRuleText.
     */
    class RangeRules extends com.selnotia.util.MutableConst
    {

        /**
         * Sized to four entries by the constructor; copy and every slot index in this class rely
         * on that.
         */
        private com.selnotia.util.ObjectArray items;

        @Override
        public Mutable newInstance(com.selnotia.util.CopyContext copyinfo)
        {
            // The new group is created as an inner instance of the copied outer object from
            // getCopy, so its rules call back into the copy rather than into the source.
            return ((ConditionalFormat) ConditionalFormat.this.getCopy(copyinfo)).new RangeRules();
        }

        @Override
        public void copy(Const other, com.selnotia.util.CopyContext context)
        {
            // Copies slot by slot into the rules this group already owns, pairing equal indices;
            // both groups have four slots from their constructors, so the indices line up.
            RangeRules rules = (RangeRules) other;
            for (int i = 0; i < getRuleCount(); i++)
                getRule(i).copy(rules.getRule(i), context);

        }

        ConditionRule getRule(int index)
        {
            return (ConditionRule) items.get(index);
        }

        int getRuleCount()
        {
            return items.size();
        }

        CellValue getFormula(int index)
        {
            return getRule(index).formula;
        }

        RangeData getRange(int index)
        {
            return getRule(index).range;
        }

        com.selnotia.util.ComplexCell getValueAt(int i, int format)
        {
            // format selects the slot. A slot with no formula, or whose kind is 3 because
            // updateKind found text in it, yields the outer default value for point i instead of
            // its own cell.
            ConditionRule f2 = getRule(format);
            if (f2.formula == null || f2.kind == 3)
                return ConditionalFormat.this.defaultValueAt(i);
            else
                return f2.getCellValue(i);
        }

        com.selnotia.util.ComplexCell getFirstValue()
        {
            // Reads the label slot's first cell straight from its range with caching off, whatever
            // the model setting is.
            return getRule(0).getCellValueAt(0, false);
        }

        int getType(int index)
        {
            return getRule(index).getCount();
        }

        boolean isCustomFormat()
        {
            // Always true when caching is off; otherwise true only if the value slot holds a value
            // at position 0.
            return !settings.useCache || getRule(1).hasValue(0);
        }

        com.selnotia.util.CharBuffer getStyleAt(int i)
        {
            return getDataInfo().getName(i);
        }

        String getText(int i, boolean useCache)
        {
            // Prefers the label slot's formula text. With no formula, the literal label is
            // returned only when it differs from the generated style name for index i, so a
            // generated name comes back as null.
            String s = getRule(0).getText(useCache);
            if (s == null && !isDefaultText(i))
                s = getFirstText();
            return s;
        }

        String getFirstText()
        {
            return getRule(0).buildText();
        }

        boolean isDefaultText(int i)
        {
            // True when the literal label equals the name the data info gives for i; removeRange
            // uses this to find labels that must be regenerated.
            return getFirstText().equals(getStyleAt(i).toString());
        }

        void refresh(boolean flag, int i)
        {
            // Every slot first re-resolves its range from its formula. With flag set, an empty
            // label range is filled with the style name for this group's position i, and slot 2
            // recomputes its numeric or text kind; slots 1 and 3 are only re-resolved.
            for (short j = 0; j < getRuleCount(); j++)
            {
                ConditionRule f2 = getRule(j);
                f2.refreshFormula();
                if (!flag)
                    continue;
                if (j == 0)
                {
                    RangeData range = f2.range;
                    if (!range.isEmpty())
                        continue;
                    range.setText(getStyleAt(i));
                    continue;
                }
                if (j == 2)
                    f2.updateKind();
            }

        }

        void setFormula(int rule, CellValue formula)
        {
            getRule(rule).setFormula(formula);
        }

        void setFirstText(String s)
        {
            getRule(0).setText(s);
        }

        RangeRules()
        {
            // All four slots are filled up front, so getRule never returns an empty slot.
            items = new com.selnotia.util.ObjectArray(ConditionRule.class);
            items.ensureCapacity(4, true);
            for (int i = 0; i < 4; i++)
                items.set(i, new ConditionRule());

        }
    }

    /**
     * Routes a formula string to a standalone rule chosen by rangeType: 1 picks extra rule
     * ruleIndex, growing extraRules as needed, 2 picks maxRule, and any other value picks minRule.
     */
    class FormulaUpdater
    {

        public void applyFormula(int rangeType, int ruleIndex, String s)
            throws com.selnotia.util.InvalidArgumentException
        {
            switch (rangeType)
            {
            case 1:
                // allowNull is set, so a string that parses to nothing clears the rule, while a
                // reference of a rejected shape still throws.
                getSingleRule(ruleIndex).parseFormula(s, false, false, false, true);
                break;

            case 2:
                maxRule.parseFormula(s, false, false, false, true);
                break;

            default:
                minRule.parseFormula(s, false, false, false, true);
                break;
            }
        }

        public void setFormulaOrText(int rangeType, int ruleIndex, String s)
        {
            // On a parse failure the same rule stores s as literal text instead, so the exception
            // never reaches the caller.
            try
            {
                applyFormula(rangeType, ruleIndex, s);
            } catch (com.selnotia.util.InvalidArgumentException _ex)
            {
                switch (rangeType)
                {
                case 1:
                    getSingleRule(ruleIndex).setText(s);
                    break;

                case 2:
                    maxRule.setText(s);
                    break;

                default:
                    minRule.setText(s);
                    break;
                }
            }
        }

        FormulaUpdater()
        {
        }
    }

    /**
     * One formula slot. formula is the parsed reference or null, range is its resolved data or
     * literal text, and kind is 1 for numeric or 3 once updateKind sees text.
     */
    class ConditionRule extends com.selnotia.util.MutableConst implements FormulaHolder
    {

        /**
         * Owned by this rule. setFormula clears it, so its data is stale until refreshFormula
         * runs.
         */
        RangeData range;
        CellValue formula;
        /**
         * getTypeName reports 1 as numeric and any other value as text.
         */
        short kind;

        @Override
        public Mutable newInstance(com.selnotia.util.CopyContext copyinfo)
        {
            return ((ConditionalFormat) ConditionalFormat.this.getCopy(copyinfo)).new ConditionRule();
        }

        @Override
        public void copy(Const other, com.selnotia.util.CopyContext copyinfo)
        {
            ConditionRule rule = (ConditionRule) other;
            // The formula goes through resolve with the copy context, and the range contents are
            // copied into this rule's existing range object rather than replacing it.
            formula = rule.hasFormula() ? rule.formula.resolve((CopyContext) copyinfo) : null;
            range.copyFrom(rule.range);
        }

        void updateKind()
        {
            // Resets kind to 1, then scans at most min(point limit, count) values; the first text
            // value sets kind to 3 and stops the scan. For example, with limit 10 and count 4,
            // values 5, 7 and a text cell give kind 3 at j = 2. Without a formula the kind stays
            // 1.
            kind = 1;
            if (hasFormula())
            {
                int i = Math.min(getDataInfo().getPointLimit(), getCount());
                int j = 0;
                // The do-while(true) with breaks is a bounded loop of j from 0 to i - 1.
                do
                {
                    if (j >= i)
                        break;
                    com.selnotia.util.ComplexCell value = getCellValue(j);
                    if (value != null && value.isText())
                    {
                        kind = 3;
                        break;
                    }
                    j++;
                } while (true);
            }
        }

        com.selnotia.util.ComplexCell getCellValue(int i)
        {
            // Uses the model-wide caching setting; getCellValueAt lets a caller force it either
            // way.
            return getCellValueAt(i, settings.useCache);
        }

        com.selnotia.util.ComplexCell getCellValueAt(int i, boolean useCache)
        {
            return range.getValue(i, useCache, false);
        }

        int getCount()
        {
            return range.getCount(settings.useCache, false);
        }

        String getText(boolean useCache)
        {
            // Null when there is no formula; literal text held in the range is not consulted here,
            // only by getTextOrDefault.
            com.selnotia.util.CharBuffer charbuffer = evaluate(formula, useCache);
            return charbuffer == null ? null : charbuffer.toString();
        }

        String getTextOrDefault(boolean useCache)
        {
            String text = getText(useCache);
            if (text == null)
                text = buildText();
            return text;
        }

        String buildText()
        {
            // Renders whatever the range holds, whether literal text or resolved data.
            com.selnotia.util.CharBuffer charbuffer = new com.selnotia.util.CharBuffer();
            range.appendTo(charbuffer);
            return charbuffer.toString();
        }

        boolean hasValue(int i)
        {
            return range.hasValue(i);
        }

        boolean hasFormula()
        {
            return formula != null;
        }

        void refreshFormula()
        {
            // Must run after setFormula or a sheet change before values are read, since this is
            // the only place the range is filled from the formula. The isCleared test avoids
            // clearing a range that is already clear.
            if (hasFormula())
                range.copyFrom(getCellFor(formula));
            else if (!range.isCleared())
                range.clear();
        }

        void setFormula(CellValue cellvalue)
        {
            // Clearing the range keeps the old data from being read under the new formula until
            // refreshFormula resolves it.
            formula = cellvalue;
            range.clear();
        }

        void parseFormula(String s, boolean usePrintFormat, boolean checkBounds, boolean disallowRow, boolean allowNull)
            throws com.selnotia.util.InvalidArgumentException
        {
            // A null parse result throws eBadFormula, or clears the rule when allowNull is set.
            // Otherwise the reference must have an accepted shape: a single cell always passes, an
            // area passes if disallowRow is set or it spans one line, a multi-area also needs
            // checkBounds, and a constant needs valid constant info. A rejection throws
            // InvalidArgument and leaves the rule unchanged, because setFormula runs only after
            // every check.
            CellValue formula = ConditionalFormat.this.parseFormula(s, usePrintFormat);
            if (formula == null)
            {
                if (!allowNull)
                    throw new com.selnotia.util.InvalidArgumentException("eBadFormula");
            } else
            {
                // Resolved here only to test its shape; the range the rule keeps is filled later
                // by refreshFormula.
                RangeData range = getCellFor(formula);
                WorksheetImpl worksheet = range.getSheet();
                // only references of an accepted shape pass; chart sheets never do
                boolean flag = false;
                if (worksheet == null || !worksheet.isChartSheet())
                    if (range.isSingleCell())
                        flag = true;
                    else if (range.isArea())
                        flag = disallowRow || !range.isMultiLine(settings.useCache);
                    else if (range.isMultiArea())
                        flag = checkBounds && (disallowRow || !range.isMultiLine(settings.useCache));
                    else if (range.isConstant())
                        flag = !range.getConstantInfo().isInvalid();
                if (!flag)
                    throw new com.selnotia.util.InvalidArgumentException("InvalidArgument");
            }
            setFormula(formula);
        }

        void setFormulaOrText(String s, boolean usePrintFormat)
            throws com.selnotia.util.InvalidArgumentException
        {
            // Any failure, including exceptions other than InvalidArgumentException, drops the
            // formula. A non-empty string that produced no formula is then kept as literal text,
            // while a null or empty string leaves the rule empty. For example, an unparseable
            // label word becomes that literal text.
            try
            {
                parseFormula(s, usePrintFormat, false, false, true);
            } catch (com.selnotia.util.InvalidArgumentException e)
            {
                setFormula(null);
            } catch (Exception e)
            {
                setFormula(null);
            }
            if (formula == null && s != null && s.length() > 0)
                setText(s);
        }

        void setText(String s)
        {
            // Dropping the formula makes the literal text what getTextOrDefault and buildText
            // report.
            formula = null;
            range.setText(s);
        }

        public CellValue swapFormula(CellValue oldformula)
        {
            // Exchanges only the formula and leaves the range alone, so swapping the returned
            // value back restores the original pair.
            CellValue cellvalue = formula;
            formula = oldformula;
            return cellvalue;
        }

        ConditionRule()
        {
            // Each rule gets its own fresh range from the formula engine and starts as numeric.
            range = getFormulaEngine().newRange();
            kind = 1;
        }
    }


    /**
     * When it has a formula, this is the single reference the groups were split from; hasFirstRule
     * tests it, and applyChanges rebuilds the groups when its areas change.
     */
    ConditionRule fillRule;
    ConditionRule textRule;
    ConditionRule minRule;
    ConditionRule maxRule;
    /**
     * Grown on demand by getSingleRule and indexed by the parent's entry index.
     */
    com.selnotia.util.ObjectArray extraRules;
    /**
     * When true, each group covers one row of the source area, otherwise one column; applyRange
     * and getText set it.
     */
    boolean horizontal;
    /**
     * One RangeRules per series. Entries can be null after insertRule or getOrCreateRangeRules
     * grow the list, and compact removes such entries.
     */
    private com.selnotia.util.ObjectArray rangeList;

    FormulaUpdater createUpdater()
    {
        return new FormulaUpdater();
    }

    ConditionalFormat(com.selnotia.spreadsheet.Worksheet wb)
    {
        super(wb);
        fillRule = new ConditionRule();
        textRule = new ConditionRule();
        minRule = new ConditionRule();
        maxRule = new ConditionRule();
        extraRules = new com.selnotia.util.ObjectArray(ConditionRule.class);
        rangeList = new com.selnotia.util.ObjectArray(RangeRules.class);
    }

    protected ConditionalFormat(ConditionalFormat cf, com.selnotia.util.CopyContext copyinfo)
    {
        // The rule fields stay unset here; copyValues fills them from the source afterwards.
        super(cf, copyinfo);
    }

    @Override
    public Mutable createCopy(com.selnotia.util.CopyContext copyinfo)
    {
        return new ConditionalFormat(this, copyinfo);
    }

    @Override
    public void copyValues(Const source, com.selnotia.util.CopyContext copyinfo)
    {
        // Each rule and list is copied through CopyHelper with the shared context, and dirty is
        // set so the next applyChanges re-resolves every copied formula.
        super.copyValues(source, copyinfo);
        ConditionalFormat conditionalformat = (ConditionalFormat) source;
        fillRule = (ConditionRule) com.selnotia.util.CopyHelper.copyOf(conditionalformat.fillRule, copyinfo);
        textRule = (ConditionRule) com.selnotia.util.CopyHelper.copyOf(conditionalformat.textRule, copyinfo);
        minRule = (ConditionRule) com.selnotia.util.CopyHelper.copyOf(conditionalformat.minRule, copyinfo);
        maxRule = (ConditionRule) com.selnotia.util.CopyHelper.copyOf(conditionalformat.maxRule, copyinfo);
        extraRules = (com.selnotia.util.ObjectArray) com.selnotia.util.CopyHelper.copyOf(conditionalformat.extraRules, copyinfo);
        rangeList = (com.selnotia.util.ObjectArray) com.selnotia.util.CopyHelper.copyOf(conditionalformat.rangeList, copyinfo);
        horizontal = conditionalformat.horizontal;
        dirty = true;
    }

    public void addRule()
        throws com.selnotia.util.InvalidArgumentException
    {
        // Capped at 255 groups. The new group starts with four empty slots, and its label is
        // filled by the next refresh with flag set.
        if (getRangeCount() >= 255)
            throw new com.selnotia.util.InvalidArgumentException("InvalidState");
        lock();
        try
        {
            rangeList.add((Object) newRangeRules());
            rangeList.shrink();
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public String getElementText(short subtype, int i)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            // subtype and i pick a standalone rule as getRuleForUpdate does; the result falls back
            // to the literal range text when there is no formula.
            String text = getRuleForUpdate(subtype, i).getTextOrDefault(false);
            return text;
        }
        finally
        {
            unlock();
        }
    }

    public String getMainFormula()
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            // Allowed only when the model does not use x values; returns the first group's slot 2
            // formula text, or null when that slot has no formula.
            checkNotXValues();
            String s = getTextRule().getText(false);
            return s;
        }
        finally
        {
            unlock();
        }
    }

    public String getRuleText(int i)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            // Group i's own index is used for the generated-name comparison inside
            // RangeRules.getText.
            RangeRules rangerules = getRangeRulesChecked(i);
            String formula = rangerules.getText(i, false);
            return formula;
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public String getDefaultText()
    {
        lock();
        // textRule is the standalone rule, not the per-group slot 2 that getTextRule returns.
        String s = textRule.getTextOrDefault(false);
        unlock();
        return s;
    }

    public String getMinText(int i)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            // Mirrors getMainFormula but requires x values and reads slot 2 of any group.
            checkXValues();
            RangeRules rangerules = getRangeRulesChecked(i);
            String s = rangerules.getRule(2).getText(false);
            return s;
        }
        finally
        {
            unlock();
        }
    }

    public String getMaxText(int i)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            RangeRules rangerules = getRangeRulesChecked(i);
            // Reads slot 1, the value reference, with no mode check.
            String s = rangerules.getRule(1).getText(false);
            return s;
        }
        finally
        {
            unlock();
        }
    }

    public String getTextRuleText(int i)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            // Requires usesSizes, otherwise InvalidState is thrown.
            checkSizes();
            RangeRules rangerules = getRangeRulesChecked(i);
            String s = rangerules.getRule(3).getText(false);
            return s;
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public short getType()
    {
        return 0;
    }

    public boolean isHorizontal()
    {
        lock();
        boolean flag = horizontal;
        unlock();
        return flag;
    }

    public void removeRule(int i)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            // The index is validated before removeRange, which also drops the parent's matching
            // entry.
            checkIndex(i);
            if (getRangeCount() < 1)
            {
                throw new com.selnotia.util.InvalidArgumentException("InvalidState");
            } else
            {
                removeRange(i);
                return;
            }
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public void setElementText(short subtype, int i, String formula)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            // The rule is looked up first, so a bad subtype or index throws before validateRule
            // touches the parent's font.
            ConditionRule conditionrule = getRuleForUpdate(subtype, i);
            validateRule(subtype, i);
            conditionrule.setFormulaOrText(formula, false);
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    public void setFormulaText(String s)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            checkNotXValues();
            // checkBounds and disallowRow are both set, so multi-line areas and multi-areas are
            // accepted; propagateFormula then gives every other group the same formula object.
            getTextRule().parseFormula(s, false, true, true, true);
            propagateFormula();
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    public void setFormulaFlag(String s, boolean flag)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            // flag becomes the orientation, and the fill reference is not kept because
            // setFormulaChecked receives false for it. Invalid input is swallowed there, yet
            // markChanged still runs.
            setFormulaChecked(s, flag, false, false);
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    public void setRuleText(int i, String s)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            RangeRules rangerules = getRangeRulesChecked(i);
            rangerules.getRule(0).setFormulaOrText(s, false);
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    public void setDefaultFormula(String s)
    {
        // Stores s as literal text with no parsing, no lock and no change mark.
        textRule.setText(s);
    }

    public void setDefaultQuiet(String s)
    {
        try
        {
            // A rejected string leaves textRule's previous formula in place, because parseFormula
            // throws before setFormula; a string that parses to nothing clears it.
            textRule.parseFormula(s, false, false, false, true);
        } catch (com.selnotia.util.InvalidArgumentException _ex)
        {
        }
    }

    @Override
    public void setDefaultText(String s)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            textRule.setFormulaOrText(s, false);
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    public void setMinFormula(int i, String s)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            checkXValues();
            RangeRules rangerules = getRangeRulesChecked(i);
            // checkBounds is set and disallowRow is clear, so an area or multi-area must span one
            // line.
            rangerules.getRule(2).parseFormula(s, false, true, false, true);
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    public void setMaxFormula(int i, String s)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            RangeRules rangerules = getRangeRulesChecked(i);
            // allowNull is false here, so a string that parses to nothing throws eBadFormula
            // instead of clearing the value slot.
            rangerules.getRule(1).parseFormula(s, false, true, false, false);
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    public void setTextFormula(int i, String s)
        throws com.selnotia.util.InvalidArgumentException
    {
        lock();
        try
        {
            checkSizes();
            RangeRules rangerules = getRangeRulesChecked(i);
            rangerules.getRule(3).parseFormula(s, false, true, false, true);
            markChanged();
        }
        finally
        {
            unlock();
        }
    }

    @Override
    public void checkSupported()
        throws com.selnotia.util.InvalidArgumentException
    {
        // Delegates to a feature check on the data info with a fixed feature code.
        getDataInfo().checkFeature(393216);
    }

    @Override
    public void fillValues(com.selnotia.util.ObjectArray list)
    {
        // The source is the first group's slot 2 data. Multi-line data fills one row per line,
        // oriented by isColumnDirection; otherwise the list gets one row of getPointCount cells,
        // taken from defaults when the range is empty.
        RangeData range = getTextRule().range;
        int i = getDataInfo().getPointCount();
        if (range.isMultiLine(settings.useCache))
        {
            range.fillValues(list, i, isColumnDirection(), settings.useCache);
            // drop trailing rows that hold no values
            for (int j = list.size(); j-- > 0 && list.size() > 1;)
            {
                // Each row is checked from the last one back, and any row whose first i cells are
                // all null or empty is removed, including one that sits before a data row, until
                // one row remains. For example, rows [empty, data, empty] become [data].
                com.selnotia.util.ObjectArray list1 = (com.selnotia.util.ObjectArray) list.get(j);
                // k stays 1 until a non-empty cell is seen.
                int k = 1;
                for (int l = i; l-- > 0;)
                {
                    com.selnotia.util.ComplexCell cell = (com.selnotia.util.ComplexCell) list1.get(l);
                    if (cell == null || cell.isEmpty())
                        continue;
                    k = 0;
                    break;
                }

                if (k != 0)
                    list.removeRange(j, 1);
            }

            return;
        }
        boolean flag = range.isEmpty();
        // The list is reset to a single row of ComplexCell before it is filled.
        setArrayOfArrays(list, com.selnotia.util.ComplexCell.class, 1);
        com.selnotia.util.ObjectArray list2 = (com.selnotia.util.ObjectArray) list.get(0);
        list2.ensureCapacity(i, true);
        for (int i1 = i; i1-- > 0;)
            list2.set(i1, flag ? defaultValueAt(i1) : range.getValue(i1, settings.useCache, false));

    }

    public com.selnotia.util.ComplexCell getRuleAt(short subtype, int index)
    {
        // Subtype 0 reads minRule, 2 always yields null, and any other subtype reads extra rule
        // index, creating it if needed.
        switch (subtype)
        {
        default:
            return getSingleRule(index).getCellValue(0);

        case 0:
            return minRule.getCellValue(0);

        case 2:
            return null;
        }
    }

    public com.selnotia.util.ComplexCell getCellAt(int index, int cell, int rule)
    {
        RangeRules rangerules = getRangeRules(index);
        // rule is shifted by one, so rule 0 reads value slot 1 and rule 2 reads slot 3; the label
        // slot cannot be reached this way.
        return rangerules.getValueAt(cell, ++rule);
    }

    public int getRuleType(int index)
    {
        RangeRules rangerules = getRangeRules(index);
        // Reports the value slot's point count, not its kind.
        return rangerules.getType(1);
    }

    public int getRangeCount()
    {
        return rangeList.size();
    }

    public com.selnotia.util.ComplexCell getRuleValue(int i)
    {
        // The first cell of group i's label slot.
        RangeRules rangerules = getRangeRules(i);
        return rangerules.getFirstValue();
    }

    public com.selnotia.util.ComplexCell getDefaultValue()
    {
        return textRule.getCellValue(0);
    }

    @Override
    public boolean isCustomFormat(int i)
    {
        RangeRules rangerules = getRangeRules(i);
        return rangerules.isCustomFormat();
    }

    public void removeRange(int i)
    {
        // Labels still equal to their generated style name are cleared first, so the next refresh
        // with flag set regenerates them for the shifted positions; labels set by the user are
        // kept. The parent's entry i is removed together with the group.
        int j = getRangeCount();
        for (int k = 0; k < j; k++)
        {
            RangeRules rangerules = getRangeRules(k);
            if (rangerules.isDefaultText(k))
                rangerules.getRange(0).clear();
        }

        rangeList.removeRange(i, 1);
        rangeList.shrink();
        getParent().removeEntry(i);
        markChanged();
    }

    public void clearFormula()
    {
        try
        {
            // Passes null through setDefaultText, which leaves textRule empty; any failure is
            // swallowed.
            setDefaultText(null);
        } catch (Exception _ex)
        {
        }
    }

    public void applyChanges()
    {
        // Does nothing unless dirty. When a fill reference exists, its areas are captured before
        // and after it is re-resolved; if they differ, the groups are rebuilt from the new areas,
        // and if that finds no areas the group list is reset as applyRules does before rebuilding.
        // refreshAll(true) then refreshes every rule and label.
        if (dirty)
        {
            if (hasFirstRule())
            {
                SheetAreas clipboard = new SheetAreas();
                SheetAreas clipboard1 = new SheetAreas();
                fillRule.range.collectAreas(clipboard);
                fillRule.refreshFormula();
                fillRule.range.collectAreas(clipboard1);
                if (!clipboard.isSameAs(clipboard1))
                    if (!applyRules(clipboard1.sheet, clipboard1, false))
                        rangeList.ensureCapacity(0, false);
            }
            refreshAll(true);
            dirty = false;
        }
    }

    ConditionRule getRuleForUpdate(short subtype, int i)
        throws com.selnotia.util.InvalidArgumentException
    {
        // The cases fall through. Subtype 0 with i 0 gives minRule and subtype 2 with i 0 gives
        // maxRule; otherwise subtypes 0, 1 and 2 reach extra rule i when i is below the parent's
        // entry count. For example, (0, 3) with five entries gives extra rule 3, and (2, 7) with
        // five entries throws.
        switch (subtype)
        {
        case 0:
            if (i == 0)
                return minRule;

        case 2:
            if (i == 0)
                return maxRule;

        case 1:
            if (i >= 0 && i < getParent().getEntryCount())
                return getSingleRule(i);

        default:
            throw new com.selnotia.util.InvalidArgumentException("InvalidArgument");
        }
    }

    void validateRule(short subtype, int i)
    {
        com.selnotia.model.TextElement rule = getParent().getTextElement(subtype, i);
        // Only an existing element with a non-automatic format is touched: its font is made
        // non-automatic and given style 2.
        if (rule.exists() && !rule.format.isAutomatic())
        {
            com.selnotia.style.FontFormat font = rule.format.font;
            font.setAuto(false);
            font.setStyle(2);
        }
    }

    RangeRules getRangeRulesChecked(int i)
        throws com.selnotia.util.InvalidArgumentException
    {
        checkIndex(i);
        return getRangeRules(i);
    }

    void checkNotXValues()
        throws com.selnotia.util.InvalidArgumentException
    {
        if (usesXValues())
            throw new com.selnotia.util.InvalidArgumentException("InvalidState");
        else
            return;
    }

    void checkSizes()
        throws com.selnotia.util.InvalidArgumentException
    {
        if (!usesSizes())
            throw new com.selnotia.util.InvalidArgumentException("InvalidState");
        else
            return;
    }

    void checkXValues()
        throws com.selnotia.util.InvalidArgumentException
    {
        if (!usesXValues())
            throw new com.selnotia.util.InvalidArgumentException("InvalidState");
        else
            return;
    }

    void checkIndex(int index)
        throws com.selnotia.util.InvalidArgumentException
    {
        // Valid indices run from 0 to getRangeCount() - 1.
        if (index < 0 || index >= getRangeCount())
            throw new com.selnotia.util.InvalidArgumentException("InvalidArgument");
        else
            return;
    }

    @Override
    void applySelection(SelectionAreas target)
    {
        // Rebuilds the groups from the selection and lets applyRange choose the orientation.
        applyRules(getSheet(), target, true);
        markChanged();
    }

    @Override
    com.selnotia.model.ModelNode getModel()
    {
        return super.getModel();
    }

    CellValue buildFormula(WorksheetImpl worksheetimpl, CellRange cellrange)
    {
        // Builds a reference formula for cellrange on that sheet and its workbook.
        return getFormulaEngine().evaluateRangeOf(worksheetimpl, worksheetimpl.book, cellrange);
    }

    boolean isAdjacent(RangeData range1, RangeData range2, short i)
    {
        // Mode 0 only compares point counts. Mode 1 is true when range1 starts exactly one row
        // above range2 in the same first column, and mode 2 when range1 starts one column left of
        // range2 in the same first row. Ranges on different sheets, or any other mode, give false.
        if (range1.getSheet() != range2.getSheet())
            return false;
        switch (i)
        {
        case 0:
            return range1.getCount(settings.useCache, false) == range2.getCount(settings.useCache, false);

        case 1:
            return range1.getFirstRow() == range2.getFirstRow() - 1 && range1.getFirstColumn() == range2.getFirstColumn();

        case 2:
            return range1.getFirstColumn() == range2.getFirstColumn() - 1 && range1.getFirstRow() == range2.getFirstRow();
        }
        return false;
    }

    RangeRules newRangeRules()
    {
        return new RangeRules();
    }

    @Override
    void compact()
    {
        for (int i = 0; i < getRangeCount(); i++)
        {
            RangeRules rangerules = getRangeRules(i);
            if (rangerules == null)
                rangeList.removeRange(i--, 1);
        }

    }

    com.selnotia.util.ValueFormatter getEvaluator(boolean isPrint)
    {
        com.selnotia.util.Workbook mBook = getWorkbook();
        // Print mode uses the workbook's format factory; otherwise a fixed format id is used.
        return isPrint ? mBook.getFormatFactory() : mBook.getFormatById(536870912);
    }

    ConditionRule getTextRule()
    {
        // The first group's slot 2, which propagateFormula shares with the other groups.
        return getFirstRangeRules().getRule(2);
    }

    RangeRules getFirstRangeRules()
    {
        return getRangeRules(0);
    }

    @Override
    CellValue getReference(int idx)
    {
        // Indices count only rules that have a formula, in this order: fill rule, textRule,
        // minRule, maxRule, extra rules from last to first, then groups from last to first with
        // slots 3 down to 0. For example, with only textRule and maxRule set, idx 0 is textRule
        // and idx 1 is maxRule. getHolder and getReferenceCount must keep the same order and
        // tests.
        int i = 0;
        // i++ runs only when the formula exists, so i tracks the position among present formulas.
        if (hasFirstRule() && i++ == idx)
            return fillRule.formula;
        if (textRule.hasFormula() && i++ == idx)
            return textRule.formula;
        if (minRule.hasFormula() && i++ == idx)
            return minRule.formula;
        if (maxRule.hasFormula() && i++ == idx)
            return maxRule.formula;
        for (int j = extraRules.size(); j-- > 0;)
        {
            // j stays below extraRules.size(), so getSingleRule does not grow the list here.
            CellValue rangeRef = getSingleRule(j).formula;
            if (rangeRef != null && i++ == idx)
                return rangeRef;
        }

        for (int j = getRangeCount(); j-- > 0;)
        {
            RangeRules rangerules = getRangeRules(j);
            for (int j1 = rangerules.getRuleCount(); j1-- > 0;)
            {
                CellValue rangeRef = rangerules.getFormula(j1);
                if (rangeRef != null && i++ == idx)
                    return rangeRef;
            }

        }

        return null;
    }

    @Override
    FormulaHolder getHolder(int idx)
    {
        // Same walk as getReference, but it returns the rule itself instead of its formula.
        int i = 0;
        if (hasFirstRule() && i++ == idx)
            return fillRule;
        if (textRule.hasFormula() && i++ == idx)
            return textRule;
        if (minRule.hasFormula() && i++ == idx)
            return minRule;
        if (maxRule.hasFormula() && i++ == idx)
            return maxRule;
        for (int k = extraRules.size(); k-- > 0;)
        {
            ConditionRule conditionrule = getSingleRule(k);
            if (conditionrule.hasFormula() && i++ == idx)
                return conditionrule;
        }

        for (int l = getRangeCount(); l-- > 0;)
        {
            RangeRules rangerules = getRangeRules(l);
            for (int i1 = rangerules.getRuleCount(); i1-- > 0;)
            {
                ConditionRule conditionrule1 = rangerules.getRule(i1);
                if (conditionrule1.hasFormula() && i++ == idx)
                    return conditionrule1;
            }

        }

        return null;
    }

    @Override
    int getReferenceCount()
    {
        // Uses the same tests as getReference, so valid indices run from 0 to this count minus 1.
        int i = 0;
        if (hasFirstRule())
            i++;
        if (textRule.hasFormula())
            i++;
        if (minRule.hasFormula())
            i++;
        if (maxRule.hasFormula())
            i++;
        for (int j = extraRules.size(); j-- > 0;)
            if (getSingleRule(j).hasFormula())
                i++;

        for (int j = getRangeCount(); j-- > 0;)
        {
            RangeRules group = getRangeRules(j);
            for (int k = group.getRuleCount(); k-- > 0;)
                if (group.getFormula(k) != null)
                    i++;

        }

        return i;
    }

    String getText(boolean isPrint)
    {
        // With a fill reference, its text is returned directly. Otherwise the groups are merged
        // into one rectangle, and null is returned when they cannot be: each value slot must be a
        // single cell or area, consecutive groups need equal counts and must sit one row below or
        // one column right of the previous one, and labels must be single cells directly above or
        // left of their values, or else generated names.
        if (hasFirstRule())
            return fillRule.getText(isPrint);
        applyChanges();
        CellRange cellrange = new CellRange();
        WorksheetImpl worksheetimpl = getSheet();
        RangeData range = null;
        boolean isCol = horizontal;
        int n = getRangeCount();
        // For example, values B2:B5 and C2:C5 with labels B1 and C1: the first group starts the
        // rectangle at B2:B5, and its label above moves it to B1:B5. C2:C5 has the same count and
        // starts one column right, so the last column grows to C, giving B1:C5 with horizontal
        // false.
        for (int i = 0; i < n; i++)
        {
            RangeRules rangerules1 = getRangeRules(i);
            if (usesXValues() && (rangerules1.getFormula(2) != null || rangerules1.getFormula(3) != null))
                return null;
            RangeData range1 = rangerules1.getRange(1);
            if (!range1.isSingleCell() && !range1.isArea())
                return null;
            if (i == 0)
            {
                range1.getBounds(cellrange);
                worksheetimpl = range1.getSheet();
                // A single cell counts as a row series; otherwise the first range's shape picks
                // the orientation, with a square area taken as a row.
                isCol = range1.isSingleCell() ? true : range1.getRowCount() <= range1.getColumnCount();
                // Without x values, slot 2 must be a block of the same size directly above or left
                // of the first values, and the rectangle is extended to cover it.
                if (!usesXValues() && rangerules1.getFormula(2) != null)
                {
                    RangeData range2 = rangerules1.getRange(2);
                    if (!range2.isSingleCell() && !range2.isArea())
                        return null;
                    if (!isAdjacent(range2, range1, (short) 0))
                        return null;
                    if (isAdjacent(range2, range1, (short) 1))
                    {
                        cellrange.setFirstRow(cellrange.getFirstRow() - 1);
                        isCol = true;
                    } else
                    if (isAdjacent(range2, range1, (short) 2))
                    {
                        cellrange.setFirstColumn(cellrange.getFirstColumn() - 1);
                        isCol = false;
                    } else
                    {
                        return null;
                    }
                }
            } else
            if (isAdjacent(range, range1, (short) 0))
            {
                if (isAdjacent(range, range1, (short) 1))
                {
                    cellrange.setLastRow(cellrange.getLastRow() + 1);
                    isCol = true;
                } else
                if (isAdjacent(range, range1, (short) 2))
                {
                    cellrange.setLastColumn(cellrange.getLastColumn() + 1);
                    isCol = false;
                } else
                {
                    return null;
                }
            } else
            {
                return null;
            }
            // A label formula is accepted only as one cell directly above its values, which sets
            // column orientation, or directly left of them, which sets row orientation. Only the
            // first group moves the rectangle's start. A label without a formula must equal its
            // generated name.
            if (rangerules1.getFormula(0) != null)
            {
                RangeData range3 = rangerules1.getRange(0);
                if (!range3.isSingleCell())
                    return null;
                if (isAdjacent(range3, range1, (short) 1))
                {
                    if (i == 0)
                        cellrange.setFirstRow(cellrange.getFirstRow() - 1);
                    isCol = false;
                } else
                if (isAdjacent(range3, range1, (short) 2))
                {
                    if (i == 0)
                        cellrange.setFirstColumn(cellrange.getFirstColumn() - 1);
                    isCol = true;
                } else
                {
                    return null;
                }
            } else
            if (!rangerules1.isDefaultText(i))
                return null;
            range = range1;
        }

        // horizontal is updated only after the whole layout is accepted; any null return leaves it
        // unchanged.
        horizontal = isCol;
        String s = evaluate(buildFormula(worksheetimpl, cellrange), isPrint).toString();
        return s;
    }

    RangeRules getRangeRules(int i)
    {
        return (RangeRules) rangeList.get(i);
    }

    ConditionRule getSingleRule(int i)
    {
        // Grows extraRules so that index i exists. For example, size 2 and i 4 create rules 2, 3
        // and 4.
        if (i >= extraRules.size())
            ensureCapacity(i + 1);
        return (ConditionRule) extraRules.get(i);
    }

    boolean isColumnDirection()
    {
        // Counts slot 1 areas, including each part of a multi-area, that are wider than tall
        // against those taller than wide. Square areas and non-area ranges count for neither side,
        // and a tie, including no areas at all, gives true.
        int i = 0;
        int j = 0;
        int k = getRangeCount();
        for (int l = 0; l < k; l++)
        {
            RangeRules rangerules = getRangeRules(l);
            RangeData range = rangerules.getRange(1);
            if (range.isArea())
            {
                int i2 = range.getRowCount();
                int j1 = range.getColumnCount();
                if (j1 > i2)
                    i++;
                else
                if (i2 > j1)
                    j++;
                continue;
            }
            if (!range.isMultiArea())
                continue;
            SheetAreas clipboard = range.getAreas();
            int k1 = clipboard.getCount();
            for (int l1 = 0; l1 < k1; l1++)
            {
                CellRange cellrange = clipboard.getArea(l1);
                int i1 = cellrange.getRowCount();
                int j2 = cellrange.getColumnCount();
                if (j2 > i1)
                    i++;
                else
                if (i1 > j2)
                    j++;
            }

        }

        return i >= j;
    }

    boolean hasFirstRule()
    {
        return fillRule.hasFormula();
    }

    boolean isValidCell(Cell cell1)
    {
        // A missing cell fails, a formula cell passes only with type 3 or 4, and any other cell
        // passes.
        if (cell1 == null)
            return false;
        if (cell1.hasFormula())
        {
            short i = cell1.type;
            if (i != 3 && i != 4)
                return false;
        }
        return true;
    }

    boolean isBlankRange(CellRange cellrange, Sheet sheet1)
    {
        // An area wider or taller than the point limit returns true without looking at cells;
        // otherwise every cell, column by column, must pass isValidCell. Because a missing cell
        // fails, a range with unset cells returns false.
        int i = cellrange.getColumnCount();
        int j = cellrange.getRowCount();
        int k = getDataInfo().getPointLimit();
        if (i > k || j > k)
            return true;
        for (int l = 0; l < i; l++)
        {
            for (int i1 = 0; i1 < j; i1++)
                if (!isValidCell(sheet1.getCell(cellrange.getFirstRow() + i1, cellrange.getFirstColumn() + l)))
                    return false;

        }

        return true;
    }

    RangeData getCellFor(CellValue root)
    {
        // Resolves against the current sheet at origin row 0, column 0.
        return getFormulaEngine().resolveRange(root, getSheet(), 0, 0, false);
    }

    CellValue parseFormula(String s, boolean usePrintFormat)
        throws com.selnotia.util.InvalidArgumentException
    {
        // Parses relative to row 0, column 0 of the current sheet, with fixed parse flags and the
        // evaluator's options for the chosen format.
        return getFormulaEngine().parseFormula(s, getContext(), getSheet(), 0, 0, 3211264, null, getEvaluator(usePrintFormat).getFormulaOptions());
    }

    boolean applyRules(WorksheetImpl worksheetimpl, SheetAreas ranges, boolean flag)
    {
        // Returns false and changes nothing when ranges is empty. Otherwise the context and group
        // list are reset and each area becomes groups. Only the first area (j == 0) builds its own
        // slot 2 formula, and later ones reuse it; flag lets applyRange choose the orientation.
        boolean flag1 = false;
        int i = ranges.getCount();
        if (i > 0)
        {
            getContext().reset();
            rangeList.ensureCapacity(0, false);
            for (int j = 0; j < i; j++)
                applyRange(worksheetimpl, ranges.getRange(j), j == 0, flag);

            refreshAll(false);
            // When no slot 2 was found and all groups have equal counts, the first group whose
            // area passes isBlankRange is removed, and its value reference becomes every remaining
            // group's slot 2. For example, columns A, B and C of equal height, with A passing,
            // leave B and C, both with slot 2 pointing at A.
            if (!usesXValues() && getFirstRangeRules().getFormula(2) == null)
            {
                int l = getRangeCount();
                if (l > 1)
                {
                    boolean flag2 = true;
                    for (int k = 1; k < l; k++)
                    {
                        if (isAdjacent(getRangeRules(k).getRange(1), getRangeRules(k - 1).getRange(1), (short) 0))
                            continue;
                        flag2 = false;
                        break;
                    }

                    if (flag2)
                    {
                        // a range made of acceptable cells becomes the shared formula at index 2
                        for (int i1 = 0; i1 < l; i1++)
                        {
                            RangeRules rangerules = getRangeRules(i1);
                            RangeData range = rangerules.getRange(1);
                            CellRange cellrange = new CellRange();
                            range.getBounds(cellrange);
                            if (!isBlankRange(cellrange, worksheetimpl))
                                continue;
                            CellValue cellvalue = rangerules.getFormula(1);
                            rangeList.removeRange(i1, 1);
                            int j1 = getRangeCount();
                            for (int k1 = 0; k1 < j1; k1++)
                                getRangeRules(k1).setFormula(2, cellvalue);

                            break;
                        }

                    }
                }
            }
            rangeList.shrink();
            flag1 = true;
        }
        return flag1;
    }

    void applyRange(WorksheetImpl worksheetimpl, CellRange cellrange, boolean flag, boolean flag1)
    {
        // flag marks the first area and flag1 allows orientation to be chosen. Whole rows or
        // columns are clipped to the sheet's used bounds, and an area outside them adds nothing.
        // Such an area also fixes the orientation, with whole columns giving column mode, and
        // turns off the later automatic choice.
        CellRange cellrange1 = new CellRange(cellrange);
        boolean flag2 = cellrange1.isEntireRows();
        boolean flag3 = cellrange1.isEntireColumns();
        if (flag2 || flag3)
        {
            CellRange cellrange2 = new CellRange();
            worksheetimpl.getUsedBounds(cellrange2);
            if (!cellrange1.intersect(cellrange2))
                return;
            if (flag1)
            {
                flag1 = false;
                horizontal = !flag3;
            }
        }
        CellRange text = null;
        CellRange min = null;
        // detect a leading header row and/or column from the first cells
        if (!cellrange1.isSingleCell())
        {
            // flag4 marks the first column as a header and flag5 the first row. With a non-empty
            // corner cell, a two-dimensional area checks the top-right cell for a header row and
            // the bottom-left cell for a header column, while a single row or column checks the
            // corner itself. An empty corner marks each header whenever the area has more than one
            // column or row respectively.
            boolean flag4 = false;
            boolean flag5 = false;
            boolean flag6 = cellrange1.getRowCount() > 1;
            boolean flag7 = cellrange1.getColumnCount() > 1;
            Cell cell1 = worksheetimpl.getCell(cellrange1.getFirstRow(), cellrange1.getFirstColumn());
            if (cell1 != null && !cell1.isEmpty())
                if (flag7)
                    if (flag6)
                    {
                        flag5 = isValidCell(worksheetimpl.getCell(cellrange1.getFirstRow(), cellrange1.getLastColumn()));
                        flag4 = isValidCell(worksheetimpl.getCell(cellrange1.getLastRow(), cellrange1.getFirstColumn()));
                    } else
                    {
                        flag4 = isValidCell(cell1);
                    }
                else
                    flag5 = isValidCell(cell1);
            else
            {
                flag4 = flag7;
                flag5 = flag6;
            }
            // For example, A1:C4 with an empty A1 gets both headers, so min becomes A2:A4, text
            // B1:C1, and the data B2:C4.
            if (flag4)
                if (flag5)
                {
                    min = new CellRange(cellrange1.getFirstRow() + 1, cellrange1.getFirstColumn(), cellrange1.getLastRow(), cellrange1.getFirstColumn());
                    text = new CellRange(cellrange1.getFirstRow(), cellrange1.getFirstColumn() + 1, cellrange1.getFirstRow(), cellrange1.getLastColumn());
                    cellrange1.setFirstRow(cellrange1.getFirstRow() + 1);
                    cellrange1.setFirstColumn(cellrange1.getFirstColumn() + 1);
                } else
                {
                    min = new CellRange(cellrange1.getFirstRow(), cellrange1.getFirstColumn(), cellrange1.getLastRow(), cellrange1.getFirstColumn());
                    cellrange1.setFirstColumn(cellrange1.getFirstColumn() + 1);
                }
            else
            if (flag5)
            {
                text = new CellRange(cellrange1.getFirstRow(), cellrange1.getFirstColumn(), cellrange1.getFirstRow(), cellrange1.getLastColumn());
                cellrange1.setFirstRow(cellrange1.getFirstRow() + 1);
            }
        }
        // Dimensions are measured after the headers are stripped, so automatic orientation uses
        // only the data area.
        int i = cellrange1.getColumnCount();
        int j = cellrange1.getRowCount();
        if (flag1)
            horizontal = j <= i;
        // In row mode the header roles swap, and one group is made per data row instead of per
        // column.
        if (horizontal)
        {
            CellRange range = min;
            min = text;
            text = range;
            i = j;
        }
        CellRange cellrange3 = new CellRange();
        // Continuing the example in column mode: group 0 gets values B2:B4 and label B1, group 1
        // gets C2:C4 and C1, and for the first area both get slot 2 A2:A4.
        for (int k = 0; k < i; k++)
        {
            RangeRules rangerules = newRangeRules();
            rangeList.add((Object) rangerules);
            if (horizontal)
                cellrange3.setBounds(cellrange1.getFirstRow() + k, cellrange1.getFirstColumn(), cellrange1.getFirstRow() + k, cellrange1.getLastColumn());
            else
                cellrange3.setBounds(cellrange1.getFirstRow(), cellrange1.getFirstColumn() + k, cellrange1.getLastRow(), cellrange1.getFirstColumn() + k);
            rangerules.setFormula(1, buildFormula(worksheetimpl, cellrange3));
            if (text != null)
            {
                int l = text.getFirstRow();
                int i1 = text.getFirstColumn();
                if (horizontal)
                    l += k;
                else
                    i1 += k;
                cellrange3.setCell(l, i1);
                rangerules.setFormula(0, buildFormula(worksheetimpl, cellrange3));
            }
            // Later areas reuse the first group's slot 2 formula instead of building a reference
            // from their own header.
            if (min != null)
                rangerules.setFormula(2, flag
                                                           ? buildFormula(worksheetimpl, min)
                                                           : getFirstRangeRules().getFormula(2));
        }

    }

    @Override
    void update()
    {
        markChanged();
    }

    void refreshAll(boolean flag)
    {
        // fillRule is left out here; applyChanges re-resolves it separately.
        textRule.refreshFormula();
        minRule.refreshFormula();
        maxRule.refreshFormula();
        int i = extraRules.size();
        for (int j = 0; j < i; j++)
            getSingleRule(j).refreshFormula();

        refreshRules(rangeList, flag);
    }

    void refreshRules(com.selnotia.util.ObjectArray list, boolean flag)
    {
        int n = list.size();
        // Each group receives its list position as the index for its generated label.
        for (int i = 0; i < n; i++)
            ((RangeRules) list.get(i)).refresh(flag, i);

    }

    void setFormulaChecked(String s, boolean flag, boolean flag1, boolean flag2)
        throws com.selnotia.util.InvalidArgumentException
    {
        // flag is the orientation, flag1 selects print formatting for parsing, and flag2 keeps the
        // parsed reference as the fill rule. Any InvalidArgumentException inside ends the call
        // silently, and the orientation is restored when applyRules finds no areas.
        try
        {
            CellValue root = parseFormula(s, flag1);
            if (root == null)
                throw new com.selnotia.util.InvalidArgumentException("InvalidArgument");
            RangeData cell1 = getCellFor(root);
            SheetAreas clipboard = new SheetAreas();
            if (!cell1.collectAreas(clipboard))
                throw new com.selnotia.util.InvalidArgumentException("InvalidArgument");
            boolean flag3 = horizontal;
            horizontal = flag;
            if (applyRules(clipboard.sheet, clipboard, false))
            {
                fillRule.setFormula(flag2 ? root : null);
                fillRule.refreshFormula();
                return;
            }
            horizontal = flag3;
        } catch (com.selnotia.util.InvalidArgumentException _ex)
        {
            return;
        }
    }

    void insertRule(RangeRules rangerules, int index)
    {
        // An index past the end grows the list and stores the group there, and an empty slot is
        // filled in place; an occupied slot sends the group to the end instead. For example, with
        // three groups and slot 1 occupied, the group lands at index 3.
        int i = getRangeCount();
        if (index >= i)
        {
            rangeList.ensureCapacity(index + 1, true);
            rangeList.set(index, rangerules);
        } else
        if (getRangeRules(index) == null)
            rangeList.set(index, rangerules);
        else
            insertRule(rangerules, i);
    }

    void ensureCapacity(int i)
    {
        // Only the slots added beyond the old size get new rules; existing rules are kept.
        int j = extraRules.size();
        if (j != i)
        {
            extraRules.ensureCapacity(i, true);
            for (int k = j; k < i; k++)
                extraRules.set(k, new ConditionRule());

        }
    }

    void propagateFormula()
    {
        // Every group from 1 on gets the same CellValue object as group 0 in slot 2, and their
        // ranges stay cleared until the next refresh.
        int i = getRangeCount();
        CellValue root = getFirstRangeRules().getFormula(2);
        for (int j = 1; j < i; j++)
            getRangeRules(j).getRule(2).setFormula(root);

    }

    com.selnotia.util.CharBuffer evaluate(CellValue cellvalue, boolean usePrintFormat)
    {
        // A null formula yields null rather than an empty buffer.
        com.selnotia.util.CharBuffer charbuffer = null;
        if (cellvalue != null)
        {
            charbuffer = getFormulaEngine().formatValue(cellvalue, getContext(), null, 0, 0, getEvaluator(usePrintFormat).getFormulaOptions());
        }
        return charbuffer;
    }

    String getTypeName(int index, int i)
    {
        // Relies on updateKind having run; a fresh rule reports numeric.
        ConditionRule conditionrule = getRangeRules(index).getRule(i);
        if (conditionrule.kind == 1)
            return "numeric";
        else
            return "text";
    }

    public com.selnotia.util.ConstantValue getFormulaAt(int i, int j)
    {
        // Returns the constant only when slot j's resolved range holds one; otherwise the result
        // is null.
        ConditionRule conditionrule = getRangeRules(i).getRule(j);
        if (conditionrule.range.isConstant())
            return conditionrule.range.getConstant();
        else
            return null;
    }

    public void setFormulaAt(int index, int i, String s)
    {
        try
        {
            // Creates the group if needed, then parses with print formatting and both shape flags
            // set. A rejected string leaves the slot as it was and is not reported, though the
            // group stays created.
            RangeRules rangerules = getOrCreateRangeRules(index);
            rangerules.getRule(i).parseFormula(s, true, true, true, true);
        } catch (com.selnotia.util.InvalidArgumentException _ex)
        {
            return;
        }
    }

    public void setTextAt(int index, int i, String s)
    {
        // Creates the group if needed and stores s as literal text in slot i.
        RangeRules rangerules = getOrCreateRangeRules(index);
        rangerules.getRule(i).setText(s);
    }

    private RangeRules getOrCreateRangeRules(int index)
    {
        com.selnotia.util.ObjectArray list = rangeList;
        // The slot is filled only when it is null, and the list is first grown to index + 1 when
        // index is past its end.
        RangeRules rangerules = (RangeRules) list.get(index);
        if (rangerules == null)
        {
            rangerules = newRangeRules();
            if (index >= list.size())
                list.ensureCapacity(index + 1, true);
            list.set(index, rangerules);
        }
        return rangerules;
    }

    public void setRuleFromValue(int index, int i, com.selnotia.util.ConstantValue value)
        throws com.selnotia.util.InvalidArgumentException
    {
        // A null value is ignored; otherwise the constant becomes a formula through the engine and
        // replaces slot i's formula, clearing its range.
        if (value == null)
            return;
        RangeRules rangerules = getOrCreateRangeRules(index);
        rangerules.setFormula(i, getFormulaEngine().evaluateFormula(value));
    }

    public boolean isRangeMultiCell(int index, int i)
    {
        // True only when the slot's formula covers at least two rows and two columns; a single row
        // or column gives false.
        CellRange cellrange = new CellRange();
        RangeRules rangerules = getRangeRules(index);
        ConditionRule conditionrule = rangerules.getRule(i);
        CellValue cellvalue = conditionrule.formula;
        if (cellvalue != null)
            cellvalue.getBounds(cellrange);
        return cellrange.getColumnCount() > 1 && cellrange.getRowCount() > 1;
    }

    public void copyFirstRuleDown()
    {
        // Works only when there are groups and the first group's slot 2 is empty. It copies in the
        // slot 2 of the last group that has one, searching from the end down to group 1, then
        // stops.
        int i = getRangeCount();
        if (i == 0)
            return;
        ConditionRule conditionrule = getTextRule();
        if (conditionrule.hasFormula())
            return;
        i--;
        for (int j = i; j > 0; j--)
        {
            RangeRules rangerules = getRangeRules(j);
            ConditionRule conditionrule1 = rangerules.getRule(2);
            if (conditionrule1.hasFormula())
            {
                conditionrule.copy(conditionrule1, new CopyContext());
                break;
            }
        }

    }
}

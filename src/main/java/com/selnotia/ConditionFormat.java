/*
 * Wraps exactly one FormatCondition and rejects null at construction with an
 * IllegalArgumentException, so getRule never returns null.
 */
package com.selnotia;

import com.selnotia.spreadsheet.FormatCondition;

/**
 * A conditional format rule as the API hands it out: a view of one rule of a sheet's conditional
 * formats.
 */
public class ConditionFormat {
    private final FormatCondition rule;

    public ConditionFormat(FormatCondition rule) {
        if (rule == null)
            throw new IllegalArgumentException("rule");
        this.rule = rule;
    }

    /** The rule of the sheet model this view shows. */
    public FormatCondition getRule() {
        return rule;
    }
}

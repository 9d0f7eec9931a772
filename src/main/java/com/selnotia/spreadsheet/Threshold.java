/*
 * Pairs a CfvoType with its value text; a null type is always replaced by Num, so getType never
 * returns null. duplicate and the copy constructor give an independent instance holding the same
 * type and string.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.CfvoType;

/**
 * One threshold of a color scale, data bar or icon set: how its value is given (a number, the
 * minimum or maximum of the range, a percent, a percentile or a formula) and the value's text.
 */
public class Threshold {
    private CfvoType type;
    private String value;

    /** A plain-number threshold without a value yet. */
    public Threshold() {
        type = CfvoType.Num;
    }

    public Threshold(Threshold other) {
        // Both fields are copied as references; the String is immutable, and the enum is shared by
        // design.
        this.type = other.type;
        this.value = other.value;
    }

    public CfvoType getType() {
        return type;
    }

    public void setType(CfvoType type) {
        this.type = type == null ? CfvoType.Num : type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Threshold duplicate() {
        return new Threshold(this);
    }
}

/*
 * Carries two values fixed at construction: a label kind number and whether the label text is read
 * as a formula reference.
 */
package com.selnotia.model;

/**
 * What a text callback is made for: the kind of label (0 title, 1 axis title, 2 data label) and
 * whether its text is taken as a formula reference.
 */
public class CallbackSpec {
    public final int kind;
    public final boolean formula;

    public CallbackSpec(int kind, boolean formula) {
        this.kind = kind;
        this.formula = formula;
    }
}

/*
 * Passes its index to ShortValue, whose getValue returns it; it adds no state.
 */
package com.selnotia.util;

/**
 * One member of an enumeration whose members are numbered by a short index.
 */
public class ShortEnum extends ShortValue {
    public ShortEnum(short index) {
        super(index);
    }
}

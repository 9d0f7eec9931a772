/*
 * The flag value is final, fixed once by the constructor.
 */
package com.selnotia.formula;

/**
 * A set of flags the formula engine keeps for its formula cache, created switched on or off.
 */
final class FlagSet {
    final boolean on;

    FlagSet(boolean on) {
        this.on = on;
    }
}

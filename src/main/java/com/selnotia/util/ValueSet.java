/*
 * Declares the contract of an attribute-value set: a Value carries the code a file stores, and
 * checkValue lets a set reject values from another set.
 */
package com.selnotia.util;

/**
 * A set of attributes whose values are constants of their own classes; each value carries the
 * code a file stores for it.
 */
public interface ValueSet {
    /** A constant value of an attribute, compared by identity. */
    class Value {
        /**
         * equals is not overridden, so two Values with the same code are still different values.
         */
        private final int code;

        public Value(int code) {
            this.code = code;
        }

        /** the code a file stores for the value */
        public int code() {
            return code;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "(" + code + ")";
        }
    }

    /** Throws when <code>value</code> is not a value of this set. */
    void checkValue(Value value) throws InvalidArgumentException;
}

/*
 * Calls DatabaseFunction.register every time an instance is constructed; the object holds no
 * state.
 */
package com.selnotia.calc;

import com.selnotia.formula.DatabaseFunction;

/**
 * Function pack of the database functions (DSUM, DCOUNT, DGET ...), loaded on their first use;
 * creating it puts their implementations in the function table.
 */
public class DBFuncs {

    public DBFuncs() {
        DatabaseFunction.register();
    }
}

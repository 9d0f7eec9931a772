/*
 * Holds the workbook whose context a calculation uses for number formatting and parsing.
 */
package com.selnotia.formula;

/**
 * What a calculation takes from its surroundings: the thread context of the engine, which
 * formats and parses numbers in the book's locale.
 */
public class CalcSettings {
    public final com.selnotia.util.Workbook workbook;

    public CalcSettings(com.selnotia.util.Workbook workbook) {
        this.workbook = workbook;
    }
}

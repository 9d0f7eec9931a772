/*
 * Checks how FormatState clears a line, either back to the automatic line or to no line at all,
 * how its pattern maps to a binary line-style code through toLineStyle, and how copyFrom carries
 * the line and its flag into another state that then compares equal.
 */
package com.selnotia.chart;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FormatStateTest {

    @Test
    void clearingWithAutoGivesTheAutomaticLine() {
        FormatState line = new FormatState();
        line.setFlagged(true);
        line.clear(true);
        assertFalse(line.isNone());
        assertTrue(line.isAutoStyle());
        assertFalse(line.isFlagged());
    }

    @Test
    void clearedLineIsWrittenAsNoLine() {
        FormatState line = new FormatState();
        line.setStyle(6);
        line.clear(false);
        assertTrue(line.isNone());
        // the binary pattern of a line that is not drawn is 5
        assertEquals(5, FormatState.toLineStyle(line.getPattern()));
        line.setStyle(6);
        // Setting a style again after the clear makes the line drawn, so its pattern now maps to
        // code 1 instead of 5.
        assertEquals(1, FormatState.toLineStyle(line.getPattern()));
    }

    @Test
    void copyFromTakesLineAndFlag() {
        FormatState a = new FormatState();
        a.setStyle(7);
        a.setWeight(45);
        a.setFlagged(true);
        FormatState b = new FormatState();
        b.copyFrom(a);
        assertTrue(b.equalTo(a));
        // The copied weight of 45 is expected to map to rotation index 2, and changing it to 15
        // breaks equalTo.
        assertEquals(2, FormatState.rotationToIndex(b.getWeight()));
        b.setWeight(15);
        assertFalse(b.equalTo(a));
    }
}

/*
 * Tests DoubleArrayList copying, equality and resizing.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DoubleArrayListTest {

    @Test
    void copyHoldsTheSameValuesAndNaNEqualsNaN() {
        DoubleArrayList list = new DoubleArrayList();
        for (int i = 0; i < 9; i++)
            list.add(i * 0.5);
        // Slot 3 holds NaN, yet the copy still equals the original, so NaN is treated as equal to
        // NaN.
        list.set(3, Double.NaN);

        DoubleArrayList copy = (DoubleArrayList) list.clone(new CopyContext());

        assertEquals(9, copy.size());
        assertEquals(4.0, copy.get(8));
        assertTrue(copy.equals((Const) list));
        copy.set(8, 1.0);
        assertFalse(copy.equals((Const) list));
        copy.add(2.0);
        assertFalse(copy.equals((Const) list), "lists of different length differ");
    }

    @Test
    void trimmedSizeDropsTheSpareCapacity() {
        DoubleArrayList list = new DoubleArrayList();
        // reset(10) leaves the list empty.
        list.reset(10);
        assertEquals(0, list.size());
        list.add(1.5);
        list.add(2.5);

        // Cutting to one element with trimming leaves no room past it, so writing index 1 throws.
        list.setSize(1, true);

        assertEquals(1, list.size());
        assertEquals(1.5, list.get(0));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> list.set(1, 0.0));
    }
}

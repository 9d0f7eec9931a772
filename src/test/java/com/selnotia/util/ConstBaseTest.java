/*
 * Tests the static helpers in ConstBase: wildcard matching in a parser form and a string form,
 * array growth, character array comparison, the error helpers that throw InvalidArgumentException,
 * and filling a list with lists. In the patterns, '?' matches one character and '*' any run,
 * including none.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConstBaseTest {

    @Test
    void parserMatchIgnoresCaseAndRestoresPositionsOnFailure() {
        // The parser form ignores case, and a star at the end still matches when the text is
        // empty.
        assertTrue(ConstBase.strMatch(new StringParser("A?c*"), new StringParser("abcdef")));
        assertTrue(ConstBase.strMatch(new StringParser("*"), new StringParser("")));

        StringParser pattern = new StringParser("ab*x");
        StringParser text = new StringParser("abcdef");
        // Both parsers start at position 1; when the match fails, each is set back to where it
        // began.
        pattern.pos = 1;
        text.pos = 1;
        assertFalse(ConstBase.strMatch(pattern, text));
        assertEquals(1, pattern.pos);
        assertEquals(1, text.pos);
    }

    @Test
    void stringMatchTakesThePatternFirst() {
        // The string form takes the pattern first, so swapping the arguments makes the star a
        // plain character in the text; it is also case-sensitive.
        assertTrue(ConstBase.strMatch("Sheet*", "Sheet12"));
        assertTrue(ConstBase.strMatch("S?eet*", "Sheet"), "a star also matches nothing");
        assertFalse(ConstBase.strMatch("Sheet12", "Sheet*"));
        assertFalse(ConstBase.strMatch("sheet*", "Sheet1"), "case counts");
        assertTrue(ConstBase.strMatch("*a*b", "xxaxxb"));
        // "*a*b" must end in b, so the trailing c makes the match fail.
        assertFalse(ConstBase.strMatch("*a*b", "xxaxxbc"));
    }

    @Test
    void checkSizeGrowsByTheIncrementWithTheElementType() {
        String[] src = {"a", "b"};
        // Holding two and asking for two, the array is big enough and is returned as it is.
        Object[] same = ConstBase.checkSize(String.class, src, 2, 5);
        assertSame(src, same);

        // Asking for three grows the array by the increment: 2 + 5 = 7 slots, of the given element
        // type, with the old entries kept.
        Object[] grown = ConstBase.checkSize(String.class, src, 3, 5);
        assertEquals(7, grown.length);
        assertTrue(grown instanceof String[]);
        assertEquals("b", grown[1]);
        // A null array grows from nothing to the increment, 5.
        assertEquals(5, ConstBase.checkSize(String.class, null, 1, 5).length);
    }

    @Test
    void directCompareOrdersByFirstDifferenceThenLength() {
        char[] ab = "ab".toCharArray();
        // With equal prefixes the result is the length difference, 2 - 3 = -1; otherwise it is the
        // difference of the first unequal characters, 'b' - 'd' = -2.
        assertEquals(-1, ConstBase.directCompare(ab, 2, "abc".toCharArray(), 3));
        assertEquals(-2, ConstBase.directCompare(ab, 2, "ad".toCharArray(), 2));
        assertEquals(1, ConstBase.directCompare("abc".toCharArray(), 3, ab, 2));
        // Only the given lengths are compared, so "abz" cut to two characters equals "ab".
        assertEquals(0, ConstBase.directCompare(ab, 2, "abz".toCharArray(), 2));
    }

    @Test
    void errorHelpersThrowTheCheckedException() {
        InvalidArgumentException bad = assertThrows(InvalidArgumentException.class, ConstBase::throwBadArgument);
        assertEquals("InvalidArgument", bad.getMessage());
        // The coded helper puts its number in the message as "Error 35".
        InvalidArgumentException coded = assertThrows(InvalidArgumentException.class, ConstBase::throwInvalidSelection);
        assertEquals("Error 35", coded.getMessage());
        // Wrapping keeps the wrapped exception's message and makes it the cause.
        InvalidArgumentException wrapped = new InvalidArgumentException(bad);
        assertEquals("InvalidArgument", wrapped.getMessage());
        assertSame(bad, wrapped.getCause());
    }

    @Test
    void arrayOfArraysGetsListsOnlyInNewSlots() {
        ObjectArray lists = new ObjectArray(ObjectArray.class);
        // Two slots are filled with new lists of String elements.
        ConstBase.setArrayOfArrays(lists, String.class, 2);
        ObjectArray first = (ObjectArray) lists.get(0);

        // Growing to three adds only the new slot; the list already in slot 0 stays the same
        // object.
        ConstBase.setArrayOfArrays(lists, String.class, 3);

        assertEquals(3, lists.size());
        assertSame(first, lists.get(0));
        assertEquals(String.class, ((ObjectArray) lists.get(2)).getComponentClass());
    }
}

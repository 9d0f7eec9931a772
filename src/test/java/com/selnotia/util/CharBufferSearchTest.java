/*
 * Checks CharBuffer.search with wildcards on: * and ? work as in find and SEARCH, and ~ makes them
 * literal. It also checks the case flag and fills the one-element array with the length of the
 * match.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Searching text for a pattern the way find and SEARCH do.
 */
class CharBufferSearchTest
{
	private final CharSetBase letters = UnicodeCharSet.getInstance(null);
	private final int[] length = new int[1];

	@Test
	void starTakesTheShortestRunThatLetsTheRestMatch()
	{
		CharBuffer text = new CharBuffer("a1b a22b");
		// In "a1b a22b", a*b stops at the first b, giving length 3. a?2b, searched from index 1,
		// matches only at index 4.
		assertEquals(0, text.search(letters, 0, new CharBuffer("a*b"), 0, false, true, length));
		assertEquals(3, length[0]);
		assertEquals(4, text.search(letters, 1, new CharBuffer("a?2b"), 0, false, true, length));
	}

	@Test
	void tildeMakesAWildcardLiteral()
	{
		CharBuffer text = new CharBuffer("why? yes");
		assertEquals(3, text.search(letters, 0, new CharBuffer("~?"), 0, false, true, length));
		assertEquals(1, length[0]);
	}

	@Test
	void caseMattersOnlyWhenAsked()
	{
		CharBuffer text = new CharBuffer("Total");
		// With the fifth argument false, case counts and total misses Total; with true it matches.
		// A null length array is accepted when the match length is not needed.
		assertEquals(-1, text.search(letters, 0, new CharBuffer("total"), 0, false, false, null));
		assertEquals(0, text.search(letters, 0, new CharBuffer("total"), 0, true, false, null));
	}
}

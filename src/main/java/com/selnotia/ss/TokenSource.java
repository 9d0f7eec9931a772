package com.selnotia.ss;

import com.selnotia.util.ComplexParser;

/**
 * Extra words a formula parser accepts for one kind of formula (besides functions, names and
 * references), each read as a token with a value.
 */
public interface TokenSource
{
	/** Whether the text at the parser's position is one of the words; it moves past it. */
	boolean matches(ComplexParser parser);

	/** The token of the word matched last. */
	short getToken();

	/** The value of the word matched last. */
	int getValue();
}

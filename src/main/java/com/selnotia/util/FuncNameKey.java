/*
 * Builds an upper-cased copy of a function name in two parallel arrays, chars and codes, matching
 * index for index.
 */
package com.selnotia.util;

/**
 * The name of a function as the formula parser compares it: its characters with ASCII letters
 * in upper case (as the lexer reads them), and the same as character codes.
 */
public final class FuncNameKey
{
	public final char[] chars;
	public final short[] codes;

	public FuncNameKey(String name)
	{
		int n = name.length();
		chars = new char[n];
		codes = new short[n];
		for (int i = 0; i < n; i++) {
			char c = name.charAt(i);
			// Only a to z are raised, so "sum" and "SUM" give equal keys while other letters keep
			// their case.
			if (c >= 'a' && c <= 'z')
				c = (char) (c - 'a' + 'A');
			chars[i] = c;
			codes[i] = (short) c;
		}
	}

	@Override
	public String toString()
	{
		return new String(chars);
	}
}

/*
 * A character buffer whose text can have any stretch replaced in place by other text.
 */
package com.selnotia.util;

/**
 * Text of a cell being edited in place, where stretches of characters are replaced.
 */
public class EditBuffer extends CharBuffer
{
	public EditBuffer()
	{
	}

	/** Replaces the <code>count</code> characters at <code>pos</code> with <code>text</code>. */
	public final void replace(int pos, int count, CharBuffer text)
	{
		int n = text.length;
		int newLength = length - count + n;
		ensureSize(newLength);
		// The tail after the replaced stretch moves first so the new text cannot overwrite it:
		// replacing 2 characters at 1 in "abcdef" with "XYZW" moves "def" to 5, giving "aXYZWdef".
		System.arraycopy(chars, pos + count, chars, pos + n, length - pos - count);
		System.arraycopy(text.chars, 0, chars, pos, n);
		length = newLength;
	}
}

/*
 * Groups a replaceable text buffer with a font runs object and a direction code. The runs object
 * is created once and is changed in place through getFormat, never replaced.
 */
package com.selnotia.font;

import com.selnotia.util.CharBuffer;

/**
 * A text with its font runs and its direction: 0 taken from the text, 1 left to right, 2 right to
 * left.
 */
public class StyledText
{
	private CharBuffer text = new CharBuffer();
	private final FontRuns format = new FontRuns();
	/**
	 * Starts at 0, which takes the direction from the text; setDirection checks no range.
	 */
	private int direction;

	public CharBuffer getText()
	{
		return text;
	}

	public void setText(CharBuffer text)
	{
		this.text = text;
	}

	public FontRuns getFormat()
	{
		return format;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}
}

/*
 * Adds a reference to font runs to a character buffer. The sharing constructor points at the
 * source's character array. copy goes through the buffer's own copy and clones the runs with the
 * same copy context.
 */
package com.selnotia.font;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;

/**
 * Text with the font runs that format it.
 */
public class StyledCharBuffer extends CharBuffer
{
	public FontRuns runs;

	public StyledCharBuffer()
	{
	}

	/** Shares the characters of <code>text</code> and formats them with <code>runs</code>. */
	public StyledCharBuffer(CharBuffer text, FontRuns runs)
	{
		// The array is assigned, not copied, so later changes to the characters of text show here
		// too.
		this.chars = text.chars;
		this.length = text.length;
		this.runs = runs;
	}

	public final FontRuns getRuns()
	{
		return runs;
	}

	public final void setRuns(FontRuns runs)
	{
		this.runs = runs;
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new StyledCharBuffer();
	}

	@Override
	public void copy(Const src, CopyContext ctx)
	{
		super.copy(src, ctx);
		// A source that is a plain buffer, or that has no runs, leaves this one with null runs.
		FontRuns r = src instanceof StyledCharBuffer ? ((StyledCharBuffer) src).runs : null;
		runs = r == null ? null : (FontRuns) r.clone(ctx);
	}
}

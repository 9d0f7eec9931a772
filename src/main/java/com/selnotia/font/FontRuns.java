/*
 * Stores the runs in two parallel arrays, starts and fonts, of which the first count entries are
 * in use. Readers step through indices 0 to getCount() - 1 and take each run's start and font
 * together.
 */
package com.selnotia.font;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

/**
 * The fonts of a rich text: run i starts at character <code>getStart(i)</code> and uses
 * <code>getFont(i)</code> up to the start of the next run.
 */
public class FontRuns extends MutableConst
{
	private int[] starts = new int[4];
	private Font2[] fonts = new Font2[4];
	private int count;

	public FontRuns()
	{
	}

	/** Adds a run from character <code>start</code> on; runs are added in order of their start. */
	public final void add(int start, Font2 font)
	{
		// Full arrays double, from 4 to 8 to 16, and the order of the starts is not checked.
		if (count == starts.length) {
			starts = java.util.Arrays.copyOf(starts, count * 2);
			fonts = java.util.Arrays.copyOf(fonts, count * 2);
		}
		starts[count] = start;
		fonts[count] = font;
		count++;
	}

	public final int getCount()
	{
		return count;
	}

	public final Font2 getFont(int i)
	{
		return fonts[i];
	}

	public final int getStart(int i)
	{
		return starts[i];
	}

	@Override
	public boolean isEmpty()
	{
		return count == 0;
	}

	@Override
	public void clear()
	{
		// The fonts are set to null so they are not held on to, while the arrays keep their size.
		java.util.Arrays.fill(fonts, 0, count, null);
		count = 0;
	}

	@Override
	public Mutable newInstance(CopyContext ctx)
	{
		return new FontRuns();
	}

	/** Copies the runs of <code>other</code>; each font is cloned through the copy context. */
	@Override
	public void copy(Const other, CopyContext ctx)
	{
		FontRuns src = (FontRuns) other;
		clear();
		for (int i = 0; i < src.count; i++)
			add(src.starts[i], src.fonts[i] == null ? null : (Font2) src.fonts[i].clone(ctx));
	}

	@Override
	public boolean equals(Const other)
	{
		if (!(other instanceof FontRuns))
			return false;
		FontRuns r = (FontRuns) other;
		if (r.count != count)
			return false;
		// Runs must match in count, start and font one for one; spare array capacity plays no
		// part.
		for (int i = 0; i < count; i++)
			if (starts[i] != r.starts[i] || !java.util.Objects.equals(fonts[i], r.fonts[i]))
				return false;
		return true;
	}
}

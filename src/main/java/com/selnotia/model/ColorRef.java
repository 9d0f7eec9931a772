/*
 * Pairs a palette index with an RGB value. The one-argument constructor and setIndex take the RGB
 * from the new-book palette through defaultRgb, while setRgb changes the colour and keeps the
 * index. Equality and the hash use both fields, so the same index with a different RGB counts as a
 * different colour.
 */
package com.selnotia.model;

/**
 * A color as a cell format refers to it: an index into the book palette, and the RGB value it
 * stands for.
 */
public class ColorRef
{
	/** Index of the automatic foreground color. */
	public static final int AUTO_FOREGROUND = 64;
	/** Index of the automatic background color. */
	public static final int AUTO_BACKGROUND = 65;

	/** RGB values of palette entries 8 to 63 of a new book. */
	private static final int[] DEFAULT_PALETTE = {
		0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
		0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
		0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
		0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
		0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
		0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
		0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333 };

	private int index;
	private int rgb;

	/** The palette color at <code>index</code> of a new book. */
	public ColorRef(int index)
	{
		// Example: index 3 takes the colour of entry 11, that is DEFAULT_PALETTE[3].
		this(index, defaultRgb(index));
	}

	public ColorRef(int index, int rgb)
	{
		this.index = index;
		this.rgb = rgb;
	}

	public ColorRef(ColorRef other)
	{
		this(other.index, other.rgb);
	}

	/** RGB of palette entry <code>index</code> in a new book: entries 0 to 7 repeat 8 to 15, the automatic colors are black and white. */
	public static int defaultRgb(int index)
	{
		// Moves 0 to 7 onto 8 to 15 so that both share one table row.
		if (index >= 0 && index < 8)
			index += 8;
		if (index >= 8 && index < 64)
			return DEFAULT_PALETTE[index - 8];
		// Every other index, including negative ones and 66 or above, gives 0x000000; only 65
		// gives 0xFFFFFF.
		return index == AUTO_BACKGROUND ? 0xFFFFFF : 0x000000;
	}

	public final byte getIndex()
	{
		// The cast keeps only the low byte, so indexes 0 to 127, including 64 and 65, come back
		// unchanged, while 200 comes back as -56.
		return (byte) index;
	}

	public final int getRgb()
	{
		return rgb;
	}

	/** Makes this refer to palette entry <code>index</code>, with the color that entry has in a new book. */
	public final void setIndex(int index)
	{
		this.index = index;
		// The RGB is always replaced as well, so any colour set earlier with setRgb is lost.
		this.rgb = defaultRgb(index);
	}

	/** Sets the RGB value (with alpha in the top byte) and keeps the palette index. */
	public final void setRgb(int rgb)
	{
		this.rgb = rgb;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ColorRef && ((ColorRef) o).index == index && ((ColorRef) o).rgb == rgb;
	}

	@Override
	public int hashCode()
	{
		// Built from the same two fields equals compares, so equal colours always get equal
		// hashes.
		return index * 31 + rgb;
	}
}

/*
 * Renders the panel through a sheet painter into an RGB image, then encodes it according to the
 * settings held in the fields, which persist across writes. useTrueColor, setColorCount and
 * setPalette choose the colour mode. In a palette mode, choosePalette and nearest map each pixel
 * to a palette index, for indexed PNG and GIF and for the hand-written BMP encoder.
 */
package com.selnotia;

import com.selnotia.format.DrawTarget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes what an image panel shows as an image file: BMP (true colour, or with a palette of up to
 * 256 colours, packed to 4 or 1 bits a pixel, run-length encoded), PNG, GIF or JPEG. Colours are
 * cut down to the palette given or to the most used ones; one colour can stand for transparency.
 */
public class ImageWriter
{
	private WorkbookImagePanel panel;
	private Object document;
	private boolean highQuality, trueColor, packed, rle;
	private int colorCount = 256;
	private int[] palette, lastPalette;
	private Color transparent;

	public void setPanel(WorkbookImagePanel panel)
	{
		this.panel = panel;
	}

	/** The document the panel's content belongs to. */
	public void setDocument(Object document)
	{
		this.document = document;
	}

	public Object getDocument()
	{
		return document;
	}

	/** Smooths lines and text. */
	public void setHighQuality(boolean on)
	{
		highQuality = on;
	}

	/** Writes 24-bit colour, with no palette. */
	public void useTrueColor()
	{
		trueColor = true;
		palette = null;
	}

	/** Writes with a palette of the given number of the most used colours. */
	public void setColorCount(int count)
	{
		trueColor = false;
		palette = null;
		// For example, setColorCount(1000) gives 256 and setColorCount(1) gives 2.
		colorCount = Math.max(2, Math.min(256, count));
	}

	/** Writes with the given palette (0xRRGGBB values); each pixel takes its nearest colour. */
	public void setPalette(int[] rgb)
	{
		trueColor = false;
		// Cloned, so later changes to the caller's array have no effect.
		palette = rgb.clone();
		colorCount = palette.length;
	}

	/** Packs the pixels of a small palette into fewer bits (4 or 1) in a BMP. */
	public void setPacked(boolean on)
	{
		packed = on;
	}

	public void setRunLengthEncoded(boolean on)
	{
		rle = on;
	}

	/** The colour that stands for transparent, or null for none. */
	public void setTransparentColor(Color c)
	{
		transparent = c;
	}

	/** Starts a new image: the palette of the last one is forgotten. */
	public void beginWrite()
	{
		lastPalette = null;
	}

	/** The palette of the last image written (0xRRGGBB), or null when it was true colour. */
	public int[] getPalette()
	{
		return lastPalette == null ? null : lastPalette.clone();
	}

	/**
	 * Paints the panel's content through the painter into a w by h image (the panel's own size,
	 * width by height, when w or h is not positive) and writes it in the format.
	 */
	public void write(SheetPainter painter, int width, int height, int w, int h, String format, OutputStream out) throws IOException
	{
		// A non-positive w or h falls back to width and height; if those are non-positive too,
		// nothing is drawn.
		if (w <= 0 || h <= 0)
		{
			w = width;
			h = height;
		}
		if (w <= 0 || h <= 0)
			throw new IOException("empty image");
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Object aa = highQuality ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
		// Pixels the panel leaves unpainted keep the transparent colour, so they become
		// transparent when encoded.
		g.setColor(transparent != null ? transparent : Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setClip(0, 0, w, h);
		// The target is handed back in finally, so the painter is released even when painting
		// throws.
		DrawTarget target = painter.obtainState(g);
		try
		{
			panel.paintAt(target, w, h);
		}
		finally
		{
			painter.release(target);
			g.dispose();
		}
		String f = format.trim().toUpperCase();
		if (f.equals("BMP"))
			writeBmp(img, out);
		else if (f.equals("JPG") || f.equals("JPEG"))
		{
			lastPalette = null;
			ImageIO.write(img, "jpeg", out);
		}
		else if (f.equals("PNG") || f.equals("GIF"))
		{
			boolean gif = f.equals("GIF");
			// GIF always takes the indexed path because it has no true-colour form; PNG does so
			// only when a palette mode is set.
			if (trueColor && !gif)
			{
				lastPalette = null;
				ImageIO.write(transparent != null ? withAlpha(img) : img, "png", out);
			}
			else
				ImageIO.write(indexed(img), gif ? "gif" : "png", out);
		}
		else
			throw new IOException("unknown image format " + format);
	}

	/** The image with the transparent colour made clear. */
	private BufferedImage withAlpha(BufferedImage img)
	{
		BufferedImage a = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// Only exact RGB matches of the key become clear (alpha 0); every other pixel becomes
		// fully opaque.
		int key = transparent.getRGB() & 0xFFFFFF;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
			{
				int rgb = img.getRGB(x, y) & 0xFFFFFF;
				a.setRGB(x, y, rgb == key ? 0 : 0xFF000000 | rgb);
			}
		return a;
	}

	/** The palette for the image: the one given, or its most used colours (5 bits a channel). */
	private int[] choosePalette(BufferedImage img)
	{
		if (palette != null)
			return palette;
		Map<Integer, Integer> counts = new HashMap<>();
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				counts.merge(img.getRGB(x, y) & 0xFFFFFF, 1, Integer::sum);
		// Colours are counted exactly first; only when there are more distinct colours than
		// colorCount allows are they merged into 5-bit-per-channel buckets.
		if (counts.size() > colorCount)
		{
			Map<Integer, Integer> coarse = new HashMap<>();
			for (Map.Entry<Integer, Integer> e : counts.entrySet())
				coarse.merge(e.getKey() & 0xF8F8F8 | 0x040404, e.getValue(), Integer::sum);
			counts = coarse;
		}
		if (transparent != null)
			counts.put(transparent.getRGB() & 0xFFFFFF, Integer.MAX_VALUE);
		// Most used colours come first, cut to colorCount; an image with fewer colours gives a
		// shorter palette.
		return counts.entrySet().stream().sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(colorCount).mapToInt(Map.Entry::getKey).toArray();
	}

	/**
	 * Picks the palette index with the smallest squared RGB distance, the first one on a tie, and
	 * memoises the answer per colour so repeated pixels skip the search.
	 */
	private static int nearest(int[] pal, int rgb, Map<Integer, Integer> memo)
	{
		Integer known = memo.get(rgb);
		if (known != null)
			return known;
		int best = 0;
		long bestD = Long.MAX_VALUE;
		for (int i = 0; i < pal.length; i++)
		{
			int dr = (pal[i] >> 16 & 0xFF) - (rgb >> 16 & 0xFF), dg = (pal[i] >> 8 & 0xFF) - (rgb >> 8 & 0xFF), db = (pal[i] & 0xFF) - (rgb & 0xFF);
			long d = (long) dr * dr + (long) dg * dg + (long) db * db;
			if (d < bestD)
			{
				bestD = d;
				best = i;
			}
		}
		memo.put(rgb, best);
		return best;
	}

	/** The pixels as palette indexes, row by row from the top. */
	private int[][] indexes(BufferedImage img, int[] pal)
	{
		Map<Integer, Integer> memo = new HashMap<>();
		int[][] px = new int[img.getHeight()][img.getWidth()];
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				px[y][x] = nearest(pal, img.getRGB(x, y) & 0xFFFFFF, memo);
		return px;
	}

	private BufferedImage indexed(BufferedImage img)
	{
		int[] pal = choosePalette(img);
		lastPalette = pal.clone();
		byte[] r = new byte[pal.length], g = new byte[pal.length], b = new byte[pal.length];
		for (int i = 0; i < pal.length; i++)
		{
			r[i] = (byte) (pal[i] >> 16);
			g[i] = (byte) (pal[i] >> 8);
			b[i] = (byte) pal[i];
		}
		int clear = -1;
		if (transparent != null)
			clear = nearest(pal, transparent.getRGB() & 0xFFFFFF, new HashMap<>());
		// The smallest depth that holds the palette: 3 colours need 2 bits, 9 need 4, 17 need 8.
		int bits = pal.length <= 2 ? 1 : pal.length <= 4 ? 2 : pal.length <= 16 ? 4 : 8;
		IndexColorModel cm = new IndexColorModel(bits, pal.length, r, g, b, clear);
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(),
				bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, cm);
		int[][] px = indexes(img, pal);
		for (int y = 0; y < px.length; y++)
			for (int x = 0; x < px[y].length; x++)
				out.getRaster().setSample(x, y, 0, px[y][x]);
		return out;
	}

	/** A Windows bitmap: 24-bit, or 8, 4 or 1 bits a pixel with a palette, RLE8 or RLE4 when asked. */
	private void writeBmp(BufferedImage img, OutputStream out) throws IOException
	{
		int w = img.getWidth(), h = img.getHeight();
		int[] pal = trueColor ? null : choosePalette(img);
		lastPalette = pal == null ? null : pal.clone();
		// Unpacked palettes always use 8 bits; packed, up to 2 colours take 1 bit and up to 16
		// take 4, so 3 or 4 colours also take 4.
		int bits = pal == null ? 24 : !packed ? 8 : pal.length <= 2 ? 1 : pal.length <= 16 ? 4 : 8;
		// Only 8 and 4 bits have run-length forms, so 24-bit and 1-bit images stay uncompressed
		// even with rle on.
		boolean compress = rle && (bits == 8 || bits == 4);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		int[][] px = pal == null ? null : indexes(img, pal);
		// A positive height in the header means rows are stored bottom-up, so the last row goes
		// first.
		for (int y = h - 1; y >= 0; y--)
		{
			if (compress)
			{
				rleRow(px[y], bits, pixels);
				continue;
			}
			int written = 0;
			if (pal == null)
				for (int x = 0; x < w; x++, written += 3)
				{
					int rgb = img.getRGB(x, y);
					pixels.write(rgb & 0xFF);
					pixels.write(rgb >> 8 & 0xFF);
					pixels.write(rgb >> 16 & 0xFF);
				}
			else
			{
				int acc = 0, n = 0;
				for (int x = 0; x < w; x++)
				{
					// Pixels fill bytes from the high bits first: at 4 bits, indexes 3 and 5 make
					// 0x35.
					acc = acc << bits | px[y][x];
					n += bits;
					if (n == 8)
					{
						pixels.write(acc);
						written++;
						acc = n = 0;
					}
				}
				if (n > 0)
				{
					// A partly filled last byte is shifted up, so a lone 4-bit index 7 becomes
					// 0x70.
					pixels.write(acc << (8 - n));
					written++;
				}
			}
			// Uncompressed rows are padded to a multiple of 4 bytes: a 3-pixel row at 4 bits is 2
			// bytes plus 2 of padding.
			for (; written % 4 != 0; written++)
				pixels.write(0);
		}
		if (compress)
		{
			pixels.write(0);
			pixels.write(1);
		}
		// The colour table always has 2^bits entries; slots beyond the palette are written black.
		int colors = pal == null ? 0 : 1 << bits;
		// Pixel data follows the 14-byte file header, the 40-byte info header and the table, which
		// puts it at 1078 for 256 colours.
		int offset = 14 + 40 + colors * 4;
		byte[] data = pixels.toByteArray();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write('B');
		head.write('M');
		le32(head, offset + data.length);
		le32(head, 0);
		le32(head, offset);
		le32(head, 40);
		le32(head, w);
		le32(head, h);
		le16(head, 1);
		le16(head, bits);
		// Compression 1 is RLE8, 2 is RLE4 and 0 is none.
		le32(head, compress ? (bits == 8 ? 1 : 2) : 0);
		le32(head, data.length);
		le32(head, 3780);
		le32(head, 3780);
		le32(head, colors);
		le32(head, 0);
		for (int i = 0; i < colors; i++)
		{
			int rgb = pal != null && i < pal.length ? pal[i] : 0;
			head.write(rgb & 0xFF);
			head.write(rgb >> 8 & 0xFF);
			head.write(rgb >> 16 & 0xFF);
			head.write(0);
		}
		head.writeTo(out);
		out.write(data);
	}

	/** One row in RLE8 or RLE4: runs of a repeated index, then the end-of-line mark. */
	private static void rleRow(int[] row, int bits, ByteArrayOutputStream out)
	{
		int x = 0;
		while (x < row.length)
		{
			int run = 1;
			// Runs stop at 255 because the count is a single byte.
			while (x + run < row.length && run < 255 && row[x + run] == row[x])
				run++;
			out.write(run);
			// In RLE4 the byte holds two pixels, so the index fills both halves to make every
			// pixel of the run equal.
			out.write(bits == 8 ? row[x] : (row[x] << 4 | row[x]) & 0xFF);
			x += run;
		}
		out.write(0);
		out.write(0);
	}

	private static void le16(ByteArrayOutputStream o, int v)
	{
		o.write(v & 0xFF);
		o.write(v >> 8 & 0xFF);
	}

	private static void le32(ByteArrayOutputStream o, int v)
	{
		le16(o, v);
		le16(o, v >>> 16);
	}
}

/*
 * Wraps a Graphics2D with a current fill colour and line colour, each chosen by a small index into
 * a fixed table of control colours, and draws frames, bevels, buttons, polygons and clipped text
 * with them. Fills use the fill colour; outlines and text use the line colour. Bevels and buttons
 * pick the colour of each ring from the same table by position. Methods that narrow the clip save
 * the old clip and put it back before they return, but they leave the Graphics2D colour as
 * whatever they drew last.
 */
package com.selnotia.font;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Workbook;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Paints controls on a Java2D surface for a book: frames, bevels, buttons, polygons and text, in
 * fill and line colours given by index into the control colours (0 button face, 1 black, 2 shadow,
 * 3 grey text, 4 window, 5 highlight, 6 dark shadow, 7 selection); an index past them is the
 * window text colour.
 */
public class Painter
{
	/**
	 * colorOf reads this table by index, so its order must match the list in the class comment;
	 * drawBevel and drawButton name their ring colours by these positions.
	 */
	private static final int[] COLORS = {0xF0F0F0, 0x000000, 0xA0A0A0, 0x808080, 0xFFFFFF, 0xFFFFFF, 0x696969, 0x0078D7};
	private static final int WINDOW_TEXT = 0x000000;

	private final Graphics2D g;
	private final Workbook device;
	private java.awt.Color fill = new java.awt.Color(COLORS[4]);
	private java.awt.Color line = new java.awt.Color(COLORS[1]);

	public Painter(Graphics2D g, Workbook device)
	{
		this.g = g;
		this.device = device;
		// Every frame and line is one pixel wide from here on, because nothing else in the class
		// changes the stroke.
		g.setStroke(new BasicStroke(1));
	}

	/** The book whose fonts and settings the painter draws with. */
	public Workbook getDevice()
	{
		return device;
	}

	public Graphics2D getGraphics()
	{
		return g;
	}

	public static int colorOf(int index)
	{
		// Negative indexes and indexes of 8 or more fall back to the window text colour, so
		// colorOf(9) gives 0x000000.
		return index >= 0 && index < COLORS.length ? COLORS[index] : WINDOW_TEXT;
	}

	public void setFillColor(int index)
	{
		fill = new java.awt.Color(colorOf(index));
	}

	public void setLineColor(int index)
	{
		line = new java.awt.Color(colorOf(index));
	}

	public void translate(int dx, int dy)
	{
		g.translate(dx, dy);
	}

	/** Fills the rectangle (x, y, width, height) with the fill colour and frames it with the line colour. */
	public void drawRect(int x, int y, int width, int height)
	{
		g.setColor(fill);
		g.fillRect(x, y, width, height);
		drawFrame(x, y, width, height);
	}

	/** Frames the rectangle (x, y, width, height) with the line colour, inside its edges. */
	public void drawFrame(int x, int y, int width, int height)
	{
		// A rectangle of zero or negative width or height gets no frame.
		if (width <= 0 || height <= 0)
			return;
		g.setColor(line);
		// Graphics2D.drawRect covers one pixel more than its arguments, so a 10 by 10 frame spans
		// x to x + 9.
		g.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Draws a bevel of depth pixels around the inside of the rectangle: raised, lit from the top
	 * left, or sunken with <code>pressed</code>; the inside is filled with the window colour.
	 */
	public void drawBevel(int x, int y, int width, int height, boolean pressed, int depth)
	{
		g.setColor(new java.awt.Color(COLORS[4]));
		g.fillRect(x, y, width, height);
		// Ring i lies i pixels inside the edge. Ring 0 uses highlight over dark shadow when
		// raised, and grey text over highlight when pressed. Later rings use button face over grey
		// text when raised, and dark shadow over button face when pressed. For example, depth 2
		// with x 0 and width 10 gives ring 0 from 0 to 9 and ring 1 from 1 to 8.
		for (int i = 0; i < depth; i++) {
			int outer = i == 0 ? (pressed ? 3 : 5) : (pressed ? 6 : 0);
			int inner = i == 0 ? (pressed ? 5 : 6) : (pressed ? 0 : 3);
			// The outer colour goes on the top and left edges and the inner colour on the bottom
			// and right.
			int l = x + i, t = y + i, r = x + width - 1 - i, b = y + height - 1 - i;
			g.setColor(new java.awt.Color(colorOf(outer)));
			g.drawLine(l, t, r, t);
			g.drawLine(l, t, l, b);
			g.setColor(new java.awt.Color(colorOf(inner)));
			g.drawLine(l, b, r, b);
			g.drawLine(r, t, r, b);
		}
	}

	/** Draws a push button: its face and a raised bevel, sunken while <code>pressed</code>. */
	public void drawButton(int x, int y, int width, int height, boolean pressed)
	{
		g.setColor(new java.awt.Color(COLORS[0]));
		g.fillRect(x, y, width, height);
		Shape clip = g.getClip();
		// The clip keeps both rings inside the button; the old clip is restored at the end.
		g.clipRect(x, y, width, height);
		java.awt.Color face = new java.awt.Color(COLORS[0]);
		// There are two rings. Raised draws highlight then button face on the top and left, and
		// dark shadow then grey text on the bottom and right. Pressed swaps the two pairs.
		for (int i = 0; i < 2; i++) {
			int l = x + i, t = y + i, r = x + width - 1 - i, b = y + height - 1 - i;
			g.setColor(new java.awt.Color(colorOf(pressed ? (i == 0 ? 6 : 3) : (i == 0 ? 5 : 0))));
			g.drawLine(l, t, r, t);
			g.drawLine(l, t, l, b);
			g.setColor(new java.awt.Color(colorOf(pressed ? (i == 0 ? 5 : 0) : (i == 0 ? 6 : 3))));
			g.drawLine(l, b, r, b);
			g.drawLine(r, t, r, b);
		}
		// Leaves the button face as the current Graphics2D colour.
		g.setColor(face);
		g.setClip(clip);
	}

	public void fillPolygon(int[] xs, int[] ys, int count)
	{
		g.setColor(fill);
		g.fillPolygon(xs, ys, count);
	}

	public void drawPolygon(int[] xs, int[] ys, int count)
	{
		g.setColor(line);
		// drawPolyline does not join the last point back to the first, so an outline closes only
		// when the caller repeats the first point.
		g.drawPolyline(xs, ys, count);
	}

	/** The height of a line of text in the current font, in pixels. */
	public int getFontHeight()
	{
		return g.getFontMetrics().getHeight();
	}

	/**
	 * Draws a line of text in the line colour at the text origin of the frame, clipped to the
	 * frame; the low bits of flags align it: 1 centred, 2 to the right of the frame.
	 */
	public void drawText(CharBuffer text, TextFrame frame, long flags)
	{
		// Null or empty text, or a frame of zero width or height, draws nothing.
		if (text == null || text.length == 0 || frame.isEmpty())
			return;
		String s = new String(text.chars, 0, text.length);
		FontMetrics fm = g.getFontMetrics();
		int x = frame.textLeft();
		// Only the two low bits of flags are read; a value of 3 keeps the scrolled left origin, as
		// 0 does.
		int align = (int) (flags & 3);
		// Centring ignores scrollX: with frame left 10, width 100 and text 40 wide, x = 10 + 30 =
		// 40. Right alignment ends the text at the right edge plus scrollX.
		if (align == 1)
			x = frame.left + (frame.width - fm.stringWidth(s)) / 2;
		else if (align == 2)
			x = frame.getRight() - fm.stringWidth(s) + frame.scrollX;
		Shape clip = g.getClip();
		g.clipRect(frame.left, frame.top, frame.width, frame.height);
		g.setColor(line);
		// drawString takes a baseline, so adding the ascent puts the top of the text at textTop.
		g.drawString(s, x, frame.textTop() + fm.getAscent());
		g.setClip(clip);
	}
}

/*
 * Defines the surface that sheets, shapes and charts paint through. Concrete targets supply
 * drawing, clip, save and restore, font and transform. This base keeps the zoom, resolution, text
 * mode and alignment, plus the palette, font style and font scale used when formats become
 * colours, strokes and fonts. Logical units are 96 to the inch; points and twips convert to them
 * at fixed ratios, and device pixels convert through getDeviceScale. setLine and setPaint reduce
 * chart line and fill formats to a stroke and colours. The drawText and drawTextBox methods lay
 * out text by alignment codes, changing textAlignment for a while and putting it back afterwards.
 */
package com.selnotia.format;

import com.selnotia.paint.Graphics2;
import com.selnotia.util.LockingContext;

import com.selnotia.graphics.LineFormat;
import com.selnotia.graphics.Rect;
import com.selnotia.model.ColorRef;
import com.selnotia.model.Palette;
import com.selnotia.util.CharBuffer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

/**
 * A surface that sheets, shapes and charts draw on. Coordinates are logical pixels (the screen's
 * 96 per inch at zoom 100); the target scales them to its device by its resolution and zoom.
 * Targets are pooled by their painter, linked through {@link #next}.
 */
public abstract class DrawTarget
{
	/** The next free target in the pool of the painter that handed this one out. */
	public DrawTarget next;

	public static final int LOGICAL_DPI = 96;

	/**
	 * Zoom is a percentage; setZoom turns zero or negative values into 100.
	 */
	protected int zoom = 100;
	protected int dpiX = LOGICAL_DPI, dpiY = LOGICAL_DPI;
	protected int mode;
	protected short renderMode;
	protected short textMode;
	protected int textAlignment;

	/** Binds this target to the graphics of a component for the painter <code>owner</code>. */
	public abstract void attach(Component c, Graphics g, Graphics2 owner, boolean inactive, LockingContext cx);

	/** Drops the graphics this target draws on and returns it to its first state. */
	public void reset()
	{
		// Also clears the palette and font style and puts the font scale back to 100, so a pooled
		// target that is handed out again starts like a new one.
		zoom = 100;
		dpiX = dpiY = LOGICAL_DPI;
		mode = 0;
		renderMode = 0;
		textMode = 0;
		textAlignment = 0;
		palette = null;
		fontStyle = 0;
		fontScale = 100;
	}

	/** The painter this target draws for. */
	public abstract Graphics2 getGraphics();

	/** The target this one draws through, when it wraps another. */
	protected DrawTarget inner;

	/** Whether this target draws through another one. */
	public boolean isWrapped()
	{
		return inner != null;
	}

	// ---- state ----

	public int getZoom()
	{
		return zoom;
	}

	/** Sets the zoom in percent. */
	public void setZoom(int zoom)
	{
		// Falling back to 100 means the zoom factor in getDeviceScale is never zero or negative.
		this.zoom = zoom <= 0 ? 100 : zoom;
		updateTransform();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/** 1 draws in black and white only. */
	public short getRenderMode()
	{
		return renderMode;
	}

	public void setRenderMode(short renderMode)
	{
		this.renderMode = renderMode;
	}

	public short getTextMode()
	{
		return textMode;
	}

	public void setTextMode(short textMode)
	{
		this.textMode = textMode;
	}

	/** 0 left, 1 centre, 2 right: where {@link #drawText(String, int, int)} puts the text at x. */
	public void setTextAlignment(int align)
	{
		this.textAlignment = align;
	}

	public int getTextAlignment()
	{
		return textAlignment;
	}

	// ---- resolution and units ----

	public int getDpi()
	{
		return dpiX;
	}

	public int getDpiX()
	{
		return dpiX;
	}

	public int getDpiY()
	{
		return dpiY;
	}

	public int getLogicalDpiX()
	{
		return LOGICAL_DPI;
	}

	public int getLogicalDpiY()
	{
		return LOGICAL_DPI;
	}

	/** Sets the device resolution in dots per inch. */
	public void setDpi(int x, int y)
	{
		dpiX = x;
		dpiY = y;
		updateTransform();
	}

	/** The factor from logical to device units. */
	public double getDeviceScale(boolean vertical)
	{
		// At 192 dpi and zoom 150, the scale is 192 / 96 * 150 / 100 = 3.0 device pixels per
		// logical unit.
		return (vertical ? dpiY : dpiX) / (double) LOGICAL_DPI * zoom / 100.0;
	}

	/** Points (1/72 inch) in logical units. */
	public int pointsToX(int points)
	{
		// There are 72 points to the inch and the logical unit is 1/96 inch, so 12 points give 16
		// logical units.
		return (int) Math.round(points * (double) LOGICAL_DPI / 72.0);
	}

	public int pointsToY(int points)
	{
		// Logical units are the same on both axes, so each Y conversion reuses the X one; the same
		// holds for twips.
		return pointsToX(points);
	}

	/** Twips (1/1440 inch) in logical units. */
	public int twipsToX(int twips)
	{
		// 1440 twips make 96 units, so 200 twips (10 points) give round(13.33) = 13.
		return (int) Math.round(twips * (double) LOGICAL_DPI / 1440.0);
	}

	public int twipsToY(int twips)
	{
		return twipsToX(twips);
	}

	/** Device pixels in logical units, at least 1 for a positive count. */
	public int pixelsToX(int pixels)
	{
		return devicePixels(pixels, false);
	}

	public int pixelsToY(int pixels)
	{
		return devicePixels(pixels, true);
	}

	/** Device pixels in logical units along one axis. */
	public int scale(int pixels, boolean vertical)
	{
		return devicePixels(pixels, vertical);
	}

	private int devicePixels(int pixels, boolean vertical)
	{
		// Divides by the device scale: at scale 3.0, 3 device pixels give 1 unit and 1 pixel gives
		// round(0.33) = 0. The next line lifts that 0 to 1, so a positive count never disappears.
		int v = (int) Math.round(pixels / getDeviceScale(vertical));
		return pixels > 0 && v == 0 ? 1 : v;
	}

	/** Rebuilds the device transform after the zoom, resolution, origin or paint changed. */
	protected abstract void updateTransform();

	// ---- transform and clip ----

	public abstract void translate(int dx, int dy);

	/** The transform applied on top of the origin, a copy. */
	public abstract Paint getPaint();

	public abstract void setPaint(Paint paint);

	/** Saves the transform, clip, colours, font and line; {@link #restore()} brings them back. */
	public abstract void save();

	public abstract void restore();

	/** Restores every state still saved. */
	public abstract void finish();

	/** Saves the state, then replaces the clip by the rectangle; {@link #restore()} brings it back. */
	public abstract void setClip(ShapeStyle clip);

	/** Cuts the clip down to the rectangle. */
	public abstract void clipTo(ShapeStyle clip);

	/** Saves the state and draws only inside the rectangle until {@link #restore()} or {@link #finish()}. */
	public void setStyle(ShapeStyle clip)
	{
		// Works like setClip: the state is saved first, so each call needs a matching restore.
		setClip(clip);
	}

	/** The bounds of the clip, or null when nothing clips. */
	public abstract ShapeStyle getClip();

	// ---- colours, lines, fonts ----

	public abstract void setFillColor(Color c);

	public abstract void setLineColor(Color c);

	public abstract void setTextColor(Color c);

	/** Sets the line width in logical units and its dash pattern (null for a solid line). */
	public abstract void setStroke(float width, float[] dash);

	/** Draws lines with the line colour, or fills with the fill colour, from now on. */
	public abstract void beginStroke();

	public abstract void beginFill();

	public abstract void setFont(Font font);

	public abstract Font getFont();

	public String getFontName()
	{
		Font f = getFont();
		// Returns null when no font is set.
		return f == null ? null : f.getFamily();
	}

	public abstract int getTextWidth(String text);

	public abstract int getAscent();

	public abstract int getDescent();

	public int getFontHeight()
	{
		// The height is ascent plus descent, with no leading between lines.
		return getAscent() + getDescent();
	}

	/**
	 * The size in twips of a font for a label in a box <code>width</code> pixels wide: its
	 * characters take about a tenth of the width; at most 10 points, 0 for no width.
	 */
	public int computeFontSize(int width)
	{
		// The size is width * 3 / 2 twips: 100 pixels give 150 twips (7.5 points), and 200 give
		// 300, which is cut to 200. A negative width gives 0.
		return Math.max(0, Math.min(DEFAULT_FONT_TWIPS, width * 3 / 2));
	}

	// ---- drawing ----

	public abstract void fillRect(int x, int y, int w, int h);

	public abstract void drawRectangle(int x, int y, int w, int h);

	public abstract void drawLine(int x1, int y1, int x2, int y2);

	public abstract void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle);

	/** Fills the polygon: with the fill colour, or while stroking with the line colour (as the shapes at line ends are). */
	public abstract void fillPath(PathGeometry path);

	/** Outlines the polygon with the line. */
	public abstract void drawPath(PathGeometry path);

	/** Draws text with its baseline at y, placed at x by the text alignment. */
	public abstract void drawText(String text, int x, int y);

	/** Draws an image into the rectangle. */
	public abstract void drawImage(java.awt.Image img, int x, int y, int w, int h);

	// ---- formats of charts and shapes ----

	/** The palette that colour indexes are looked up in; null for that of a new book. */
	protected Palette palette;
	private int fontStyle;
	private int fontScale = 100;

	public void setPalette(Palette palette)
	{
		this.palette = palette;
	}

	public Palette getPalette()
	{
		return palette;
	}

	/** Draws text and lines in the colour of a palette index from now on. */
	public void setColorIndex(int index)
	{
		// Text and lines get the same colour; the fill is left as it was.
		Color c = indexColor(index);
		setTextColor(c);
		setLineColor(c);
	}

	/** The colour of a palette index. */
	public Color indexColor(int index)
	{
		// Without a palette the built-in default for the index is used, so a target with no book
		// draws the colours of a new book.
		return new Color(palette != null ? palette.getRgb(index) : ColorRef.defaultRgb(index));
	}

	/** Style bits (Font.BOLD, Font.ITALIC) that fonts set from a format take in addition to their own. */
	public int getFontStyle()
	{
		return fontStyle;
	}

	public void setFontStyle(int style)
	{
		fontStyle = style;
	}

	/** The percentage that fonts set from a format are scaled by. */
	public int getFontScale()
	{
		return fontScale;
	}

	public void setFontScale(int scale)
	{
		// Zero or negative scales fall back to 100.
		fontScale = scale <= 0 ? 100 : scale;
	}

	/** The size in twips of a format's font that gives none: 10 points. */
	public static final int DEFAULT_FONT_TWIPS = 200;

	/**
	 * Sets the font of a format: its name, its size (in twips; 10 points where it gives none)
	 * scaled by <code>scale</code> percent, and its bold and italic with <code>style</code>.
	 */
	public void setFont(FontFormat format, int style, int scale)
	{
		// The given style is combined with the format's own bold and italic by OR, so neither
		// source can remove a style the other adds.
		int st = style | (format.bold ? Font.BOLD : 0) | (format.italic ? Font.ITALIC : 0);
		// Converts twips to points, then scales: 240 twips at scale 150 give 12 * 1.5 = 18 points.
		// A format without a size uses 200 twips, which is 10 points.
		float points = (format.fontSize > 0 ? format.fontSize : DEFAULT_FONT_TWIPS) / 20f * scale / 100f;
		String name = format.fontName == null || format.fontName.isEmpty() ? Font.SANS_SERIF : format.fontName;
		// The font is made at size 1 and then derived to its size in logical units, at 96 per 72
		// points, so 18 points become 24.
		setFont(new Font(name, st, 1).deriveFont(points * LOGICAL_DPI / 72f));
	}

	/** Sets the text colour from a palette index; 0 is the automatic colour, black. */
	public void setTextColor(int index)
	{
		// Index 0 is drawn black and is not looked up in the palette.
		setTextColor(index == 0 ? Color.BLACK : indexColor(index));
	}

	/** Sets the line from a chart line style code (0 solid, 1 dash, 2 dot, 3 dash-dot, 4 dash-dot-dot, 5 none), a weight (-1 to 2) and a palette index. */
	public void setLine(int pattern, int weight, int colorIndex)
	{
		LineStyle style = new LineStyle();
		style.pattern = pattern;
		style.weight = weight;
		style.color = indexColor(colorIndex);
		setLineStyle(style);
	}

	public void setLineStyle(LineStyle style)
	{
		// LineStyle supplies the width and dash. A line that is none still gets a stroke, but with
		// a colour whose alpha is 0, so outlines drawn with it leave no mark.
		float width = style.getWidth();
		setStroke(width, LineStyle.dash(style.pattern, width));
		setLineColor(style.isNone() ? new Color(0, 0, 0, 0) : style.color);
	}

	/**
	 * Sets the line of a chart element: an automatic line is a black hairline, a line that is not
	 * drawn leaves nothing; the weights 15, 30 and 45 give lines one, two and three units wide.
	 */
	public void setLine(LineFormat line)
	{
		LineStyle style = new LineStyle();
		// The checks run in order. A line marked none, or pattern 255 on a line that is not
		// automatic, draws nothing. An automatic line skips both branches and keeps the fields of
		// a new LineStyle. Any other line has its style, weight and colour read.
		if (line.isNone() || line.getPattern() == 255 && !line.isAuto()) {
			style.pattern = LineStyle.NONE;
		} else if (!line.isAuto()) {
			// the chart line style codes: 1 solid, 6 dash, 3 dot, 7 dash-dot, 8 dash-dot-dot
			switch (line.getStyle()) {
				case 6: style.pattern = LineStyle.DASH; break;
				case 3: style.pattern = LineStyle.DOT; break;
				case 7: style.pattern = LineStyle.DASH_DOT; break;
				case 8: style.pattern = LineStyle.DASH_DOT_DOT; break;
				// Any code not listed, 1 included, draws a solid line.
				default: style.pattern = LineStyle.SOLID; break;
			}
			// Any weight other than 15, 30 or 45 becomes -1; for example, 30 maps to 1.
			style.weight = line.getWeight() == 15 ? 0 : line.getWeight() == 30 ? 1 : line.getWeight() == 45 ? 2 : -1;
			// The alpha byte of the format's colour is dropped, so the line is opaque.
			style.color = line.isAutoColor() ? Color.BLACK : new Color(line.getColor().getRgb() & 0xFFFFFF);
		}
		setLineStyle(style);
	}

	/** Fills with the paint from now on; a fill that is none draws nothing. */
	public void setPaint(FillPaint paint)
	{
		// A null paint, or one whose toColor gives null, fills with transparent black, so the fill
		// draws nothing.
		Color c = paint == null ? null : paint.toColor(palette);
		setFillColor(c == null ? new Color(0, 0, 0, 0) : c);
	}

	/** Logical units in twips. */
	public int toTwipsX(int value)
	{
		// The inverse of twipsToX: 96 units give 1440 twips and 10 units give 150.
		return (int) Math.round(value * 1440.0 / LOGICAL_DPI);
	}

	public int toTwipsY(int value)
	{
		return toTwipsX(value);
	}

	/**
	 * Draws a line whose ends are shaped by <code>startEnd</code> and <code>endEnd</code>: 0 a
	 * plain end, any other value an arrowhead as wide as three times the line.
	 */
	public void drawLine(int x1, int y1, int x2, int y2, int startEnd, int endEnd)
	{
		drawLine(x1, y1, x2, y2);
		// The start arrow has its tip at (x1, y1) and points away from the other end; the end
		// arrow does the same at (x2, y2).
		if (startEnd != 0)
			arrowHead(x1, y1, x2, y2);
		if (endEnd != 0)
			arrowHead(x2, y2, x1, y1);
	}

	private void arrowHead(int tipX, int tipY, int fromX, int fromY)
	{
		// The angle runs along the shaft towards the tip. The two barbs lie 0.4 radians to either
		// side of it, len units back from the tip.
		double a = Math.atan2(tipY - fromY, tipX - fromX);
		// The length is at least 6 units; 6 points convert to 8 logical units, so len is 8.
		int len = Math.max(6, pointsToX(6));
		PathGeometry head = new PathGeometry();
		head.addPoint(tipX, tipY);
		head.addPoint(tipX - (int) Math.round(len * Math.cos(a - 0.4)), tipY - (int) Math.round(len * Math.sin(a - 0.4)));
		head.addPoint(tipX - (int) Math.round(len * Math.cos(a + 0.4)), tipY - (int) Math.round(len * Math.sin(a + 0.4)));
		// While stroking, fillPath uses the line colour, so after beginStroke the head matches the
		// shaft.
		fillPath(head);
	}

	/** Cuts the clip down to the rectangle. */
	public void setClip(Rect box)
	{
		// Unlike setClip(ShapeStyle), this does not save the state, so no restore is paired with
		// it; it passes the edges of the box to ShapeStyle.
		clipTo(new ShapeStyle(box.left, box.top, box.right(), box.bottom()));
	}

	/** Draws the text in the box, placed by the alignment codes of the format (1 left or top, 2 centre, 3 right or bottom). */
	public void drawText(CharBuffer text, Rect box, FormatRecord format)
	{
		// String.split drops trailing empty strings, so a text that ends in a newline lays out one
		// line fewer.
		String[] lines = text.toString().split("\n");
		int lineHeight = getFontHeight();
		// The block is placed vertically as a whole, and adding the ascent turns its top into the
		// first baseline.
		int y = textTop(box, format, lines.length * lineHeight) + getAscent();
		int align = textAlignment;
		for (String line : lines)
		{
			int x = textLeft(box, format);
			// The alignment is set for each line, so drawText(String, int, int) places the line's
			// left end, centre or right end at the x that textLeft gives.
			textAlignment = textAlignmentOf(format);
			drawText(line, x, y);
			y += lineHeight;
		}
		// Puts back the caller's alignment once all lines are drawn.
		textAlignment = align;
	}

	/** Flags of {@link #drawText(CharBuffer, ShapeStyle, FormatRecord, long)}: frames the box with the line colour. */
	public static final long TEXT_FRAME = 0x2L;
	/** Cuts the text at the edges of the box. */
	public static final long TEXT_CLIP = 0x20L;
	/** Draws nothing: the box keeps its top left corner and takes the size of the text. */
	public static final long TEXT_MEASURE = 0x8000L;

	/**
	 * Draws the text on one line in the box, in the format's font (when it has one), placed by
	 * its alignment codes (horizontally 1 left, 2 centre, 3 right; vertically 0 top, 1 centre,
	 * 2 bottom); orientation codes 2 and 3 turn it a quarter counterclockwise or clockwise, about
	 * the centre of the box.
	 */
	public void drawText(CharBuffer text, ShapeStyle box, FormatRecord format, long flags)
	{
		save();
		// Saving first lets the restore at the end undo the font change, clip and rotation,
		// including on the measure path.
		if (format != null && format.getFont() != null)
			setFont(format.getFont(), getFontStyle(), getFontScale());
		String s = text.toString();
		int orientation = format == null ? 0 : format.getOrientationCode();
		boolean turned = orientation == 2 || orientation == 3;
		int tw = getTextWidth(s), th = getFontHeight();
		if ((flags & TEXT_MEASURE) != 0)
		{
			// setBounds takes edges here: the box keeps its left and top and takes the size of the
			// text, with width and height swapped for turned text. For example, text 80 wide and
			// 16 high, turned, gives a box 16 by 80.
			box.setBounds(box.left, box.top, box.left + (turned ? th : tw), box.top + (turned ? tw : th));
			restore();
			return;
		}
		if ((flags & TEXT_FRAME) != 0)
		{
			beginStroke();
			// The frame is drawn before clipTo, so the clip does not cut it.
			drawRectangle(box.left, box.top, box.width() - 1, box.height() - 1);
		}
		if ((flags & TEXT_CLIP) != 0)
			clipTo(box);
		// The centre of the box is the pivot for the rotation. The +1 in the far edges of the
		// turned layout box keeps odd sizes whole: a height of 11 gives halves of 5 and 6.
		int cx = box.left + box.width() / 2, cy = box.top + box.height() / 2;
		// a turned text is laid out in the box turned about its centre, then turned back
		ShapeStyle lay = turned ? new ShapeStyle(cx - box.height() / 2, cy - box.width() / 2, cx + (box.height() + 1) / 2, cy + (box.width() + 1) / 2) : box;
		if (turned)
		{
			Paint p = getPaint();
			// Code 2 turns by -π/2 and code 3 by π/2, about the centre of the box. The turn is
			// applied to the current paint, so restore undoes it.
			p.rotate(orientation == 2 ? -Math.PI / 2 : Math.PI / 2, cx, cy);
			setPaint(p);
		}
		// Without a format, the text goes to the left and top.
		int h = format == null ? 1 : format.getHorizontalAlignmentCode();
		int v = format == null ? 0 : format.getVerticalAlignmentCode();
		// For example, with h 2, a layout box 100 wide and text 40 wide, x = left + 30; h 3 puts
		// the end of the text at the right edge.
		int x = h == 2 ? lay.left + (lay.width() - tw) / 2 : h == 3 ? lay.right - tw : lay.left;
		int y = v == 1 ? lay.top + (lay.height() - th) / 2 : v == 2 ? lay.bottom - th : lay.top;
		int align = textAlignment;
		// x already holds the left end of the text, so alignment is set to left for this call and
		// put back afterwards.
		textAlignment = 0;
		// y is the top of the text; adding the ascent moves it to the baseline that drawText
		// expects.
		drawText(s, x, y + getAscent());
		textAlignment = align;
		restore();
	}

	/**
	 * Draws the text from the top left of the box and sets the box to the size the text takes.
	 * The box's width limits the lines where the format wraps words. With the flag 0x4000000 the
	 * text is drawn within the box as it is, cut at its edges, and the box is left as it is.
	 */
	public void drawTextBox(CharBuffer text, Rect box, FormatRecord format, long flags)
	{
		boolean inside = (flags & 0x4000000L) != 0;
		// Without word wrap the limit is Integer.MAX_VALUE, so only newlines break lines. format
		// must not be null here, unlike in drawText.
		java.util.List<String> lines = breakLines(text.toString(), format.isWordWrap() ? box.width : Integer.MAX_VALUE);
		int lineHeight = getFontHeight();
		int width = 0;
		for (String line : lines)
			width = Math.max(width, getTextWidth(line));
		if (!inside)
			box.setSize(width, lines.size() * lineHeight);
		else
		{
			save();
			// setClip(Rect) only cuts the clip, so the save before it is what lets restore bring
			// back the old clip.
			setClip(box);
		}
		int align = textAlignment;
		textAlignment = textAlignmentOf(format);
		int y = box.top + getAscent();
		for (String line : lines)
		{
			// x comes from textLeft for the format's alignment, so centred lines share one centre
			// in the box.
			drawText(line, textLeft(box, format), y);
			y += lineHeight;
		}
		textAlignment = align;
		if (inside)
			restore();
	}

	/** Fills the content area of an element, cut to the element's bounds, with the fill colour. */
	public void drawContent(Rect area, Rect bounds, FormatRecord format)
	{
		// Fills the overlap of the two rectangles; an empty overlap fills nothing.
		int l = Math.max(area.left, bounds.left), t = Math.max(area.top, bounds.top);
		int r = Math.min(area.right(), bounds.right()), b = Math.min(area.bottom(), bounds.bottom());
		if (r > l && b > t)
			fillRect(l, t, r - l, b - t);
	}

	private java.util.List<String> breakLines(String text, int maxWidth)
	{
		java.util.List<String> lines = new java.util.ArrayList<>();
		// The limit of -1 keeps empty paragraphs, so blank lines survive as empty strings, unlike
		// the split in drawText(CharBuffer, Rect, FormatRecord).
		for (String para : text.split("\n", -1))
		{
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" "))
			{
				String next = line.length() == 0 ? word : line + " " + word;
				// A word starts a new line only when the current line already has text, so a
				// single word wider than the limit still sits unbroken on its own line.
				if (line.length() > 0 && getTextWidth(next) > maxWidth)
				{
					lines.add(line.toString());
					line.setLength(0);
					line.append(word);
				}
				else
				{
					line.setLength(0);
					line.append(next);
				}
			}
			// Each paragraph adds its last line, even when that line is empty.
			lines.add(line.toString());
		}
		return lines;
	}

	private static int textAlignmentOf(FormatRecord format)
	{
		int h = format == null ? 1 : format.getHorizontalAlignmentCode();
		// Maps format codes to textAlignment: 2 becomes 1 (centre), 3 becomes 2 (right), and
		// anything else becomes 0 (left).
		return h == 2 ? 1 : h == 3 ? 2 : 0;
	}

	private int textLeft(Rect box, FormatRecord format)
	{
		int align = textAlignmentOf(format);
		// Gives the anchor x for the alignment, which is the left edge, centre or right edge: with
		// box left 10 and width 100, centre gives 60.
		return align == 1 ? box.left + box.width / 2 : align == 2 ? box.right() : box.left;
	}

	private int textTop(Rect box, FormatRecord format, int height)
	{
		// Without a format, code 2 is used, which centres the block. Code 3 puts the block against
		// the bottom, and any other code puts it at the top. For example, box top 0, height 100
		// and a 32-high block give 34 for code 2.
		int v = format == null ? 2 : format.getVerticalAlignmentCode();
		return v == 2 ? box.top + (box.height - height) / 2 : v == 3 ? box.bottom() - height : box.top;
	}
}

/*
 * Draws on an AWT Graphics2D: attach takes the graphics and remembers its transform and clip, and
 * updateTransform rebuilds every later transform from that origin. Colours, stroke, font and the
 * stroke-or-fill mode live in fields and are applied to the graphics just before each draw call,
 * with deviceColor adjusting colours for black and white mode. save and restore keep a stack of
 * this state, holding the clip in device coordinates. finish unwinds the stack, and reset also
 * returns the graphics to what attach found and clears the fields.
 */
package com.selnotia.render;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.Paint;
import com.selnotia.format.PathGeometry;
import com.selnotia.format.ShapeStyle;
import com.selnotia.paint.Graphics2;
import com.selnotia.util.LockingContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;

/**
 * A draw target on an AWT {@link Graphics2D}: a window, an image, a printer page or a PDF page.
 */
public class CanvasContext extends DrawTarget
{
	protected Graphics2D g;
	protected Graphics2 owner;
	protected LockingContext context;
	protected boolean inactive;
	/**
	 * Every transform is built from this one, so repeated updates never compound.
	 */
	private AffineTransform origin = new AffineTransform();
	private Shape originClip;
	private int tx, ty;
	private Paint paint = new Paint();
	private Color fillColor = Color.WHITE, lineColor = Color.BLACK, textColor = Color.BLACK;
	private BasicStroke stroke = new BasicStroke(1f);
	private boolean stroking = true;
	private LineEndSpec lineEnd;
	private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 15);
	/**
	 * save pushes and restore pops, so the most recent save comes back first.
	 */
	private final ArrayDeque<State> saved = new ArrayDeque<>();

	private static final class State
	{
		int tx, ty, zoom;
		Paint paint;
		Shape clip;
		Color fill, line, text;
		BasicStroke stroke;
		Font font;
		boolean stroking;
	}

	public CanvasContext()
	{
	}

	/** A target on the given graphics, for no painter. */
	public CanvasContext(Graphics g)
	{
		attach(null, g, null, false, null);
	}

	@Override
	public void attach(Component c, Graphics gr, Graphics2 owner, boolean inactive, LockingContext cx)
	{
		this.g = (Graphics2D) gr;
		this.owner = owner;
		this.inactive = inactive;
		this.context = cx;
		origin = g.getTransform();
		originClip = g.getClip();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		updateTransform();
	}

	@Override
	public void reset()
	{
		// Unwinding first restores the outermost saved state; then the transform and clip found at
		// attach are put back.
		finish();
		if (g != null)
		{
			g.setTransform(origin);
			g.setClip(originClip);
		}
		g = null;
		owner = null;
		context = null;
		origin = new AffineTransform();
		originClip = null;
		tx = ty = 0;
		paint = new Paint();
		fillColor = Color.WHITE;
		lineColor = textColor = Color.BLACK;
		stroke = new BasicStroke(1f);
		stroking = true;
		super.reset();
	}

	@Override
	public Graphics2 getGraphics()
	{
		return owner;
	}

	/** The AWT graphics this target draws on. */
	public Graphics2D getAwtGraphics()
	{
		return g;
	}

	public LockingContext getLockingContext()
	{
		return context;
	}

	public boolean isInactive()
	{
		return inactive;
	}

	@Override
	protected void updateTransform()
	{
		if (g == null)
			return;
		// Order matters: device scale first, then the tx, ty translation in scaled units, then the
		// paint transform. With a scale of 2, translate(10, 0) moves drawing 20 device pixels.
		AffineTransform t = new AffineTransform(origin);
		t.scale(getDeviceScale(false), getDeviceScale(true));
		t.translate(tx, ty);
		t.concatenate(paint.toAffineTransform());
		g.setTransform(t);
	}

	@Override
	public void translate(int dx, int dy)
	{
		tx += dx;
		ty += dy;
		updateTransform();
	}

	@Override
	public Paint getPaint()
	{
		return paint.copy();
	}

	@Override
	public void setPaint(Paint p)
	{
		// null means a fresh Paint; a copy is kept so later changes to p don't reach this target.
		paint = p == null ? new Paint() : p.copy();
		updateTransform();
	}

	private Shape deviceClip()
	{
		Shape clip = g.getClip();
		// The clip is stored in device space so it stays where it was even after the transform
		// changes before restore.
		return clip == null ? null : g.getTransform().createTransformedShape(clip);
	}

	private void setDeviceClip(Shape clip)
	{
		if (clip == null)
		{
			g.setClip(null);
			return;
		}
		try
		{
			// Maps the device clip back through the transform restore has just set; if that cannot
			// be inverted, the shape is set as it is.
			g.setClip(g.getTransform().createInverse().createTransformedShape(clip));
		}
		catch (java.awt.geom.NoninvertibleTransformException e)
		{
			g.setClip(clip);
		}
	}

	@Override
	public void save()
	{
		State s = new State();
		s.tx = tx;
		s.ty = ty;
		s.zoom = zoom;
		s.paint = paint.copy();
		s.clip = deviceClip();
		s.fill = fillColor;
		s.line = lineColor;
		s.text = textColor;
		s.stroke = stroke;
		s.font = font;
		s.stroking = stroking;
		saved.push(s);
	}

	@Override
	public void restore()
	{
		// poll gives null on an empty stack, so an unmatched restore does nothing.
		State s = saved.poll();
		if (s == null)
			return;
		tx = s.tx;
		ty = s.ty;
		zoom = s.zoom;
		paint = s.paint;
		// The transform must be back before the clip, since setDeviceClip maps through it.
		updateTransform();
		setDeviceClip(s.clip);
		fillColor = s.fill;
		lineColor = s.line;
		textColor = s.text;
		stroke = s.stroke;
		font = s.font;
		stroking = s.stroking;
	}

	@Override
	public void finish()
	{
		while (!saved.isEmpty())
			restore();
	}

	@Override
	public void setClip(ShapeStyle clip)
	{
		// Saves first, so each setClip needs a matching restore or finish to get the earlier clip
		// back; clipTo only narrows the clip and saves nothing.
		save();
		g.setClip(clip.left, clip.top, clip.width(), clip.height());
	}

	@Override
	public void clipTo(ShapeStyle clip)
	{
		g.clipRect(clip.left, clip.top, clip.width(), clip.height());
	}

	@Override
	public ShapeStyle getClip()
	{
		Rectangle r = g.getClipBounds();
		return r == null ? null : new ShapeStyle(r.x, r.y, r.x + r.width, r.y + r.height);
	}

	/** The colour as drawn: in black and white mode everything that is not white turns black. */
	protected Color deviceColor(Color c)
	{
		if (renderMode != 1 || c == null)
			return c;
		// A colour turns white only when its channels sum to 750 or more: (250, 250, 250) gives
		// white, while (255, 255, 200) sums to 710 and gives black.
		return (c.getRed() + c.getGreen() + c.getBlue()) >= 3 * 250 ? Color.WHITE : Color.BLACK;
	}

	@Override
	public void setFillColor(Color c)
	{
		fillColor = c;
	}

	@Override
	public void setLineColor(Color c)
	{
		lineColor = c;
	}

	@Override
	public void setTextColor(Color c)
	{
		textColor = c;
	}

	@Override
	public void setStroke(float width, float[] dash)
	{
		// A solid line ends square; a dashed one ends butt so its dashes keep their drawn length,
		// with the pattern starting at phase 0.
		stroke = dash == null ? new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER)
				: new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
	}

	/** Sets the width of lines, keeping their dash pattern and ends. */
	public void setStrokeWidth(float width)
	{
		stroke = new BasicStroke(width, stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
	}

	/** Rounds the ends and joins of lines wider than one unit; thinner lines end square. */
	public void setStrokeCap(float width)
	{
		// width is only compared; the line width itself stays. Width 2, for example, gives round
		// caps and joins, while width 1 gives square caps and mitred joins.
		int cap = width > 1 ? BasicStroke.CAP_ROUND : BasicStroke.CAP_SQUARE;
		int join = width > 1 ? BasicStroke.JOIN_ROUND : BasicStroke.JOIN_MITER;
		stroke = new BasicStroke(stroke.getLineWidth(), cap, join, stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
	}

	/** Sets how the next line end shape is drawn: open or closed, filled, outlined, and the line's width. */
	public void setLineEnd(LineEndSpec spec)
	{
		lineEnd = spec;
		setStrokeWidth(spec.getStyle().getWidth());
	}

	/**
	 * Draws a line end shape through the points as the last line end asks: an open shape as a line
	 * along them, a closed one filled with the line colour and outlined where it asks.
	 */
	public void fillAndStroke(int[] xs, int[] ys, int count)
	{
		g.setColor(deviceColor(lineColor));
		g.setStroke(stroke);
		// With no line end, or an open one (kind 0), the points form a polyline. The polyline is
		// skipped only when an end has fill and outline both 0.
		if (lineEnd == null || lineEnd.kind == 0)
		{
			if (lineEnd == null || lineEnd.fill != 0 || lineEnd.outline != 0)
				g.drawPolyline(xs, ys, count);
			return;
		}
		if (lineEnd.fill != 0)
			g.fillPolygon(xs, ys, count);
		if (lineEnd.outline != 0)
			g.drawPolygon(xs, ys, count);
	}

	@Override
	public void beginStroke()
	{
		// While stroking, drawRectangle and drawArc outline in the line colour; otherwise they
		// fill in the fill colour. fillPath fills either way, with its colour chosen the same way.
		stroking = true;
	}

	@Override
	public void beginFill()
	{
		stroking = false;
	}

	@Override
	public void setFont(Font font)
	{
		this.font = font;
	}

	@Override
	public Font getFont()
	{
		return font;
	}

	private FontMetrics metrics()
	{
		return g.getFontMetrics(font);
	}

	@Override
	public int getTextWidth(String text)
	{
		// Rounded up, so the width in whole units is never short of the text.
		return (int) Math.ceil(font.getStringBounds(text, g.getFontRenderContext()).getWidth());
	}

	@Override
	public int getAscent()
	{
		return metrics().getAscent();
	}

	@Override
	public int getDescent()
	{
		return metrics().getDescent();
	}

	@Override
	public void fillRect(int x, int y, int w, int h)
	{
		g.setColor(deviceColor(fillColor));
		g.fillRect(x, y, w, h);
	}

	@Override
	public void drawRectangle(int x, int y, int w, int h)
	{
		g.setColor(deviceColor(stroking ? lineColor : fillColor));
		g.setStroke(stroke);
		if (stroking)
			g.drawRect(x, y, w, h);
		else
			g.fillRect(x, y, w, h);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2)
	{
		g.setColor(deviceColor(lineColor));
		g.setStroke(stroke);
		g.drawLine(x1, y1, x2, y2);
	}

	@Override
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
	{
		g.setColor(deviceColor(stroking ? lineColor : fillColor));
		g.setStroke(stroke);
		if (stroking)
			g.drawArc(x, y, w, h, startAngle, arcAngle);
		else
			g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	@Override
	public void fillPath(PathGeometry path)
	{
		g.setColor(deviceColor(stroking ? lineColor : fillColor));
		// path.fill, path.stroke and path.rule go in as the x array, the y array and the point
		// count of the polygon.
		g.fillPolygon(path.fill, path.stroke, path.rule);
	}

	@Override
	public void drawPath(PathGeometry path)
	{
		g.setColor(deviceColor(lineColor));
		g.setStroke(stroke);
		g.drawPolygon(path.fill, path.stroke, path.rule);
	}

	@Override
	public void drawText(String text, int x, int y)
	{
		if (text == null || text.isEmpty())
			return;
		// Alignment 1 centres the text on x and 2 ends it at x: for a width of 40 at x 100, the
		// text starts at 80 or 60.
		if (textAlignment == 1)
			x -= getTextWidth(text) / 2;
		else if (textAlignment == 2)
			x -= getTextWidth(text);
		g.setColor(deviceColor(textColor));
		g.setFont(font);
		g.drawString(text, x, y);
	}

	@Override
	public void drawImage(Image img, int x, int y, int w, int h)
	{
		g.drawImage(img, x, y, w, h, null);
	}
}

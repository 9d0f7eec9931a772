/*
 * Paints the drawing objects of one kind for a sheet view. paint wraps the subclass's draw in save
 * and restore on the CanvasContext, setting the view's transform as the paint so draw works in
 * view coordinates, and then draws any selection handles outside that transform. The static
 * helpers build the outline of a basic kind, fill and stroke it with the view's style, and set
 * text in lines.
 */
package com.selnotia.render;

import com.selnotia.format.ShapeStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Paints the drawing objects of one kind that the views of a sheet show: a view is bound to its
 * painter when it is laid out, and painted by it on the surface of its layer.
 */
public abstract class CellPainter {

    /** the sheet whose views this painter paints */
    protected final SheetView sheet;

    protected CellPainter(SheetView sheet) {
        this.sheet = sheet;
    }

    /** prepares what painting the view needs once it is laid out: what it shows starts as its bounds */
    public void bind(CellView view) {
        view.extent.set(view.getBounds());
    }

    /** measures what a selected view shows into its extent, before its handles are built */
    public void prepareSelection(CanvasContext dc, CellView view) {
        bind(view);
    }

    /** whether the side handles of a selected view are split in two: it is tall enough for a pair */
    public boolean splitsVertically(ShapeStyle bounds) {
        // A height of 40 splits and 39 does not; splitsHorizontally uses the width the same way.
        return bounds.height() >= 40;
    }

    /** whether the top and bottom handles of a selected view are split in two */
    public boolean splitsHorizontally(ShapeStyle bounds) {
        return bounds.width() >= 40;
    }

    /** paints the view on dc in the coordinates of its layer */
    public void paint(CanvasContext dc, CellView view) {
        Graphics2D g = dc.getAwtGraphics();
        // A target that was never attached, or was reset, has no graphics, and nothing is painted.
        if (g == null)
            return;
        // Restoring in finally puts back the transform, clip and drawing state even if draw
        // throws.
        dc.save();
        try {
            if (view.getTransform() != null)
                dc.setPaint(view.getTransform());
            draw(dc, g, view);
        } finally {
            dc.restore();
        }
        // Handles come after restore, so the view's transform does not apply to them.
        if (view.handles != null)
            paintHandles(g, view);
    }

    /** draws what the view shows on g, whose transform places the view */
    protected abstract void draw(CanvasContext dc, Graphics2D g, CellView view);

    /** fills and outlines a geometric outline with the style of the view */
    protected static void paintOutline(Graphics2D g, CellView view, Shape outline, boolean filled) {
        CellStyle style = view.getStyle();
        if (style == null)
            return;
        // The fill is drawn only when asked for and the style has one. The outline is drawn
        // whenever the style has a line colour, so a shape with no line colour gets no outline.
        if (filled && style.fill != null) {
            g.setPaint(style.fill);
            g.fill(outline);
        }
        if (style.lineColor != null) {
            g.setColor(style.lineColor);
            g.setStroke(style.stroke);
            g.draw(outline);
        }
    }

    /** the outline of a basic shape kind: 1 an ellipse, 2 a line across the bounds, else a rectangle */
    protected static Shape outlineOf(int kind, ShapeStyle b) {
        switch (kind) {
            case 1:
                return new Ellipse2D.Double(b.left, b.top, b.width(), b.height());
            case 2:
                return new Line2D.Double(b.left, b.top, b.right, b.bottom);
            default:
                return new Rectangle2D.Double(b.left, b.top, b.width(), b.height());
        }
    }

    /** draws the text of the view in lines inside its bounds, from the top left with a small margin */
    protected static void paintText(CanvasContext dc, Graphics2D g, CellView view) {
        String text = view.getCell().getText();
        if (text == null || text.isEmpty())
            return;
        ShapeStyle b = view.getBounds();
        g.setFont(dc.getFont());
        g.setColor(Color.BLACK);
        int lineHeight = g.getFontMetrics().getHeight();
        // The first baseline lies 4 below the top plus the ascent: top 100 and ascent 12 put it at
        // 116, and each line after goes one font height lower.
        int y = b.top + 4 + g.getFontMetrics().getAscent();
        // The clip is kept and put back so clipping to the bounds doesn't reach later drawing.
        Shape clip = g.getClip();
        g.clipRect(b.left, b.top, b.width(), b.height());
        // CRLF is tried first so it counts as one break, not two; split drops trailing empty
        // lines.
        for (String line : text.split("\r\n|\r|\n")) {
            g.drawString(line, b.left + 4, y);
            y += lineHeight;
        }
        g.setClip(clip);
    }

    /** draws the selection handles of the view in the coordinates of its layer */
    private static void paintHandles(Graphics2D g, CellView view) {
        AffineTransform saved = g.getTransform();
        // All handles are filled first and outlined after, so no fill covers an earlier handle's
        // outline.
        g.setColor(Color.WHITE);
        for (com.selnotia.format.Handle h : view.handles)
            g.fill(h);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(1f));
        for (com.selnotia.format.Handle h : view.handles)
            g.draw(h);
        g.setTransform(saved);
    }
}

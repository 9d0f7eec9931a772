/*
 * Wraps one Graphics2D and the device resolution for drawing and measuring a sheet. The
 * constructor sets a default font at once, so metrics is set before any measuring. Later, setFont
 * must come before measure, layoutText or drawText so that they use the book font at the wanted
 * zoom. setClip and restoreClip share a stack and must be called in pairs. Border styles map to
 * stroke widths and dash patterns, and layoutText finds the size a text takes by word wrapping
 * and, for rotated text, by its rotated extent.
 */
package com.selnotia.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.ArrayDeque;

import com.selnotia.font.Font2;
import com.selnotia.font.FontRuns;
import com.selnotia.util.TextRuns;

/**
 * Draws a sheet view through Java2D: clipping, rectangles, lines and text in a book font scaled
 * by zoom and resolution, and text measuring and layout for fitting cells to their text.
 */
public class GraphicsContext
{
    /** Layout flags: wrap at the box width, one line only, several lines, rotated. */
    public static final long WRAP = 0x100L, ROTATED = 0x1000L, MULTI_LINE = 16384L, SINGLE_LINE = 32768L;

    protected Graphics2D graphics;
    private final int horizontalDpi;
    private final int verticalDpi;
    private boolean printing;
    /**
     * Clips saved by setClip for restoreClip to put back, latest first.
     */
    private final ArrayDeque<Shape> clips = new ArrayDeque<>();
    private Font awtFont;
    private FontMetrics metrics;
    /**
     * Running totals of all translate calls.
     */
    private int translateX, translateY;

    public GraphicsContext(Graphics2D graphics, int horizontalDpi, int verticalDpi)
    {
        this.graphics = graphics;
        this.horizontalDpi = horizontalDpi;
        this.verticalDpi = verticalDpi;
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        setFont(null, 100, verticalDpi);
    }

    public Graphics2D getGraphics()
    {
        return graphics;
    }

    public boolean isPrinting()
    {
        return printing;
    }

    public void setPrinting(boolean printing)
    {
        this.printing = printing;
    }

    public int getHorizontalDpi()
    {
        return horizontalDpi;
    }

    public int getVerticalDpi()
    {
        return verticalDpi;
    }

    /** Narrows drawing to the box until restoreClip. */
    public void setClip(Box box)
    {
        // With no clip set, a large rectangle around the origin is saved in its place, so
        // restoreClip always has a shape to put back.
        clips.push(graphics.getClip() == null ? new java.awt.Rectangle(-1 << 20, -1 << 20, 1 << 21, 1 << 21) : graphics.getClip());
        // clipRect intersects with the current clip, so nested setClip calls only ever narrow the
        // area.
        graphics.clipRect(box.left, box.top, box.width(), box.height());
    }

    public void restoreClip()
    {
        // A restore without a matching setClip does nothing.
        if (!clips.isEmpty())
            graphics.setClip(clips.pop());
    }

    public void translate(int x, int y)
    {
        translateX += x;
        translateY += y;
        graphics.translate(x, y);
    }

    /** Sets the color of what is drawn next, as 0xRRGGBB. */
    public void setColor(int rgb)
    {
        // Only the low 24 bits are used, so the colour is always opaque.
        graphics.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int width)
    {
        // A width below 1 is drawn as 1.
        graphics.setStroke(new BasicStroke(Math.max(1, width)));
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws a cell border line of line style <code>style</code> (1 thin to 13 slanted dash-dot,
     * as in a cell format) in color 0xRRGGBB; a double line is two thin lines.
     */
    public void drawBorderLine(int x1, int y1, int x2, int y2, int style, int rgb)
    {
        if (style <= 0)
            return;
        setColor(rgb);
        // Styles 2, 8, 10, 12 and 13 are 2 pixels wide, style 5 is 3, and the rest are 1; the dash
        // patterns below then follow the style number.
        float width = style == 2 || style == 8 || style == 10 || style == 12 || style == 13 ? 2f : style == 5 ? 3f : 1f;
        float[] dash = null;
        switch (style)
        {
        case 3: case 8: dash = new float[] { 4f, 2f }; break;
        case 4: dash = new float[] { 1f, 1f }; break;
        case 7: dash = new float[] { 1f, 2f }; break;
        case 9: case 10: case 13: dash = new float[] { 4f, 2f, 1f, 2f }; break;
        case 11: case 12: dash = new float[] { 4f, 2f, 1f, 2f, 1f, 2f }; break;
        default: break;
        }
        // Style 6 is drawn as two thin lines one pixel either side of the given line. A horizontal
        // line at y becomes lines at y-1 and y+1; any line with differing y ends is shifted in x.
        if (style == 6)
        {
            graphics.setStroke(new BasicStroke(1f));
            boolean horizontal = y1 == y2;
            graphics.drawLine(x1 - (horizontal ? 0 : 1), y1 - (horizontal ? 1 : 0), x2 - (horizontal ? 0 : 1), y2 - (horizontal ? 1 : 0));
            graphics.drawLine(x1 + (horizontal ? 0 : 1), y1 + (horizontal ? 1 : 0), x2 + (horizontal ? 0 : 1), y2 + (horizontal ? 1 : 0));
            return;
        }
        graphics.setStroke(dash == null ? new BasicStroke(width)
                : new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));
        graphics.drawLine(x1, y1, x2, y2);
    }

    /** Draws text with its baseline at y. */
    public void drawText(String text, int x, int y)
    {
        graphics.drawString(text, x, y);
    }

    /** Sets the font text is drawn and measured in: a book font at <code>zoom</code> percent on a device of <code>dpi</code>. */
    public void setFont(Font2 font, int zoom, int dpi)
    {
        String name = font != null && font.getFontName() != null ? font.getFontName() : "SansSerif";
        // Book font heights are in twentieths of a point: 220 is 11 points. With no font, 10
        // points are used.
        double points = font != null && font.getHeight() > 0 ? font.getHeight() / 20.0 : 10.0;
        int style = (font != null && font.isBold() ? Font.BOLD : 0) | (font != null && font.isItalic() ? Font.ITALIC : 0);
        // Points to device pixels: 11 points at 96 dpi and 100% zoom give 11*96/72 = 14.67 pixels;
        // deriveFont is kept at 1 pixel or more.
        float pixels = (float) (points * dpi / 72.0 * zoom / 100.0);
        awtFont = new Font(name, style, 1).deriveFont(Math.max(1f, pixels));
        graphics.setFont(awtFont);
        metrics = graphics.getFontMetrics(awtFont);
    }

    public int getFontHeight()
    {
        return metrics.getHeight();
    }

    public int getAscent()
    {
        return metrics.getAscent();
    }

    /** The space kept between a cell's edge and its text. */
    public int getCellMargin()
    {
        // 2 pixels at 96 dpi, scaled: 192 dpi gives 4 and 48 dpi gives 1, and never less than 1.
        return Math.max(1, (int) Math.round(2.0 * horizontalDpi / 96.0));
    }

    /** The space added to the width of a text to fit a cell to it. */
    public int getTextPadding()
    {
        return 2 * getCellMargin();
    }

    public int measure(CharSequence text)
    {
        return text == null ? 0 : metrics.stringWidth(text.toString());
    }

    /** Pixels at 96 dpi to pixels of this device. */
    public double toDeviceUnits(double pixels)
    {
        return pixels * horizontalDpi / 96.0;
    }

    /** The layout flags for text rotated by <code>rotation</code> (0 to 180, or 255 for stacked). */
    public static long orientationFlags(short rotation)
    {
        // Rotation 45 gives ROTATED | 45<<20; 255 marks stacked text.
        return ROTATED | ((long) (rotation & 0xFF) << 20);
    }

    /**
     * Lays the runs out from the top left of the box: with WRAP, lines break at the box width.
     * The box's right and bottom are moved to the extent the text takes; rotated text takes the
     * extent of its rotated lines.
     */
    public void layoutText(TextRuns runs, Box box, long flags, FontRuns richText)
    {
        int limit = box.right - box.left;
        // Wrapping needs a positive box width; otherwise every line is measured whole.
        boolean wrap = (flags & WRAP) != 0 && limit > 0;
        int lineHeight = metrics.getHeight();
        int lines = 0;
        int widest = 0;
        for (int i = 0; i < runs.count; i++)
        {
            String text = runs.runs[i].text;
            // The -1 limit keeps trailing empty lines, so "a\n" counts as two lines; each run is
            // split and counted on its own.
            for (String line : text.split("\n", -1))
            {
                if (!wrap)
                {
                    widest = Math.max(widest, measure(line));
                    lines++;
                    continue;
                }
                // Greedy wrap: words are added while the line fits. A single word wider than the
                // box stays alone on its line, unbroken, so widest may exceed the box.
                String[] words = line.split(" ");
                StringBuilder current = new StringBuilder();
                for (String word : words)
                {
                    String candidate = current.length() == 0 ? word : current + " " + word;
                    if (current.length() > 0 && measure(candidate) > limit)
                    {
                        widest = Math.max(widest, measure(current));
                        lines++;
                        current.setLength(0);
                        current.append(word);
                    } else
                    {
                        current.setLength(0);
                        current.append(candidate);
                    }
                }
                widest = Math.max(widest, measure(current));
                lines++;
            }
        }
        int width = widest;
        int height = lines * lineHeight;
        if ((flags & ROTATED) != 0)
        {
            int rotation = (int) ((flags >> 20) & 0xFF);
            // Stacked text is one 'W' wide and one line high per character of all runs together,
            // with at least one line.
            if (rotation == 255)
            {
                width = metrics.charWidth('W');
                height = lineHeight * Math.max(1, totalLength(runs));
            } else
            {
                // Angles above 90 are reduced by 90. For 135 the angle is 45: a text 100 wide and
                // 20 high takes (100+20)*0.707, that is 85 by 85.
                double angle = Math.toRadians(rotation > 90 ? rotation - 90 : rotation);
                double w = Math.abs(widest * Math.cos(angle)) + Math.abs(height * Math.sin(angle));
                double h = Math.abs(widest * Math.sin(angle)) + Math.abs(height * Math.cos(angle));
                width = (int) Math.ceil(w);
                height = (int) Math.ceil(h);
            }
        }
        // Only right and bottom change, so the box keeps its top left corner.
        box.right = box.left + width;
        box.bottom = box.top + height;
    }

    private static int totalLength(TextRuns runs)
    {
        int n = 0;
        for (int i = 0; i < runs.count; i++)
            n += runs.runs[i].text.length();
        return n;
    }

    public void dispose()
    {
        graphics.dispose();
    }
}

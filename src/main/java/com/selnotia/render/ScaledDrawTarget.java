/*
 * Adapts one draw target to another's resolution. setTarget wraps a target, copies its zoom,
 * render mode and palette, saves its state and scales its paint by the ratio of its dpi to this
 * target's dpi. Drawing, clip, colour and font calls are then forwarded unchanged, so what is
 * drawn here is scaled by the wrapped target's paint. release restores the state saved in
 * setTarget. A target must be set before any forwarded call, since those calls use inner without a
 * check.
 */
package com.selnotia.render;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.Paint;
import com.selnotia.format.PathGeometry;
import com.selnotia.format.ShapeStyle;
import com.selnotia.paint.Graphics2;
import com.selnotia.util.LockingContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

/**
 * A draw target that draws through another one at another resolution: what is laid out for the
 * resolution given by {@link #setDpi} is scaled to the resolution of the wrapped target.
 */
public class ScaledDrawTarget extends DrawTarget {
    private boolean scaled;

    /** Draws through <code>target</code> from now on, until {@link #release()}. */
    public void setTarget(DrawTarget target) {
        // Releasing first restores any target wrapped earlier, so its saved state is given back
        // before the new one is taken.
        release();
        inner = target;
        zoom = target.getZoom();
        renderMode = target.getRenderMode();
        palette = target.getPalette();
        // This save is the base state that updateTransform and release return to.
        inner.save();
        scaled = true;
        updateTransform();
    }

    /** Gives the wrapped target back in the state it had before. */
    public void release() {
        // The scaled flag makes a second release restore nothing.
        if (inner != null && scaled) {
            inner.restore();
        }
        scaled = false;
        inner = null;
    }

    @Override
    public void attach(Component c, Graphics g, Graphics2 owner, boolean inactive, LockingContext cx) {
        inner.attach(c, g, owner, inactive, cx);
    }

    @Override
    public Graphics2 getGraphics() {
        return inner.getGraphics();
    }

    /** Scales the wrapped target by the ratio of its resolution to the one drawn for. */
    @Override
    protected void updateTransform() {
        if (inner == null) {
            return;
        }
        // Restore then save drops any scale set earlier and leaves a fresh copy of the base state,
        // so repeated calls never compound their scales.
        inner.restore();
        inner.save();
        Paint p = inner.getPaint();
        // With the wrapped target at 600 dpi and this one at 96, the factor is 600 / 96 = 6.25; a
        // dpi of 0 here is treated as 1.
        p.scale(inner.getDpiX() / (double) Math.max(dpiX, 1), inner.getDpiY() / (double) Math.max(dpiY, 1));
        inner.setPaint(p);
    }

    @Override
    public void setZoom(int zoom) {
        // Kept on both objects, so this target's own getters and the wrapped target agree.
        super.setZoom(zoom);
        if (inner != null) {
            inner.setZoom(zoom);
        }
    }

    @Override
    public void setRenderMode(short renderMode) {
        super.setRenderMode(renderMode);
        if (inner != null) {
            inner.setRenderMode(renderMode);
        }
    }

    @Override
    public void translate(int dx, int dy) {
        inner.translate(dx, dy);
    }

    @Override
    public Paint getPaint() {
        return inner.getPaint();
    }

    @Override
    public void setPaint(Paint paint) {
        inner.setPaint(paint);
    }

    @Override
    public void save() {
        inner.save();
    }

    @Override
    public void restore() {
        inner.restore();
    }

    @Override
    public void finish() {
        inner.finish();
    }

    @Override
    public void setClip(ShapeStyle clip) {
        inner.setClip(clip);
    }

    @Override
    public void clipTo(ShapeStyle clip) {
        inner.clipTo(clip);
    }

    @Override
    public ShapeStyle getClip() {
        return inner.getClip();
    }

    @Override
    public void setFillColor(Color c) {
        inner.setFillColor(c);
    }

    @Override
    public void setLineColor(Color c) {
        inner.setLineColor(c);
    }

    @Override
    public void setTextColor(Color c) {
        inner.setTextColor(c);
    }

    @Override
    public void setStroke(float width, float[] dash) {
        inner.setStroke(width, dash);
    }

    @Override
    public void beginStroke() {
        inner.beginStroke();
    }

    @Override
    public void beginFill() {
        inner.beginFill();
    }

    @Override
    public void setFont(Font font) {
        inner.setFont(font);
    }

    @Override
    public Font getFont() {
        return inner.getFont();
    }

    @Override
    public int getTextWidth(String text) {
        return inner.getTextWidth(text);
    }

    @Override
    public int getAscent() {
        return inner.getAscent();
    }

    @Override
    public int getDescent() {
        return inner.getDescent();
    }

    @Override
    public void fillRect(int x, int y, int w, int h) {
        inner.fillRect(x, y, w, h);
    }

    @Override
    public void drawRectangle(int x, int y, int w, int h) {
        inner.drawRectangle(x, y, w, h);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        inner.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        inner.drawArc(x, y, w, h, startAngle, arcAngle);
    }

    @Override
    public void fillPath(PathGeometry path) {
        inner.fillPath(path);
    }

    @Override
    public void drawPath(PathGeometry path) {
        inner.drawPath(path);
    }

    @Override
    public void drawText(String text, int x, int y) {
        // Text alignment is held on this wrapper, so it is passed on before each text call.
        inner.setTextAlignment(getTextAlignment());
        inner.drawText(text, x, y);
    }

    @Override
    public void drawImage(Image img, int x, int y, int w, int h) {
        inner.drawImage(img, x, y, w, h);
    }
}

/*
 * Draws the end shapes of a line segment (a filled arrow, a notched arrow, a diamond, an oval or
 * an open three-point mark) and records how far each end of the line should be pulled back.
 * drawEnds picks a drawer for each end from its style code. Each drawer builds its shape in an
 * unrotated frame with the tip at the endpoint. beginEnd then installs a paint rotated about that
 * point, the shape is painted, and endPaint restores the earlier paint. The arrow and the open
 * mark finish with drawEndPiece, which rotates a (length, 0) vector by the same angle into
 * headGroup or tailGroup for callers to read.
 */
package com.selnotia.render;

import com.selnotia.paint.Graphics2;
import com.selnotia.format.Paint;
import com.selnotia.format.PaintGroup;
import com.selnotia.format.PathGeometry;
import com.selnotia.math.Geometry;
import com.selnotia.math.MathUtil;
import com.selnotia.util.MutableConst;

/**
 * 线段端点图形（箭头、菱形、椭圆等）绘制器。
 * 同时记录两端因端点图形而产生的线段缩进位置。 */
public class ArrowRenderer extends MutableConst {

    /**
     * Reused path for the current end shape; its rule is set to 0 before each shape is built.
     */
    private PathGeometry headPath = new PathGeometry();
    private PaintGroup headGroup  = new PaintGroup();
    private PaintGroup tailGroup  = new PaintGroup();
    /**
     * Scratch line-end spec handed to the context when the open mark is stroked, so the caller's
     * spec is not changed.
     */
    private LineEndSpec lineEnd   = new LineEndSpec();
    /**
     * Holds the rotation built by applyRotation. beginEnd copies it into headPaint, and
     * drawEndPiece uses it to rotate the pull-back vector.
     */
    private Paint strokePaint;
    /**
     * Copy of the caller's paint that carries the rotation. ensurePaint creates it lazily,
     * together with strokePaint.
     */
    private Paint headPaint;
    /**
     * The paint that was active when beginEnd ran; it is non-null only between beginEnd and
     * endPaint.
     */
    private Paint savedPaint;

    public ArrowRenderer() {
    }

    public PaintGroup getHeadGroup() { return headGroup; }

    public PaintGroup getTailGroup() { return tailGroup; }


    //-- rendering ---------------------------------------------------//

    /**
     * 绘制线段两端的端点图形。
     *
     * @param gc 绘图上下文
     * @param end 线段终点样式
     * @param headX 线段头部 X 坐标
     * @param headY 线段头部 Y 坐标
     * @param tailX 线段尾部 X 坐标
     * @param tailY 线段尾部 Y 坐标 */
    public void drawEnds(CanvasContext gc, LineEndSpec end, int headX, int headY, int tailX, int tailY) {
        // Both pull-backs are zeroed first, so a diamond, an oval or an unlisted style code leaves
        // that end with no pull-back.
        headGroup.setSize(0, 0);
        tailGroup.setSize(0, 0);

        // 端点样式：1、2 箭头（2 带凹口），3 菱形，4 椭圆，5 开放线形。
        switch (end.getStartStyle()) {
            case 1:
                drawArrow(gc, end, headX, headY, tailX, tailY, true, false);
                break;
            case 2:
                drawArrow(gc, end, headX, headY, tailX, tailY, true, true);
                break;
            case 3:
                drawDiamond(gc, end, headX, headY, tailX, tailY, true);
                break;
            case 4:
                drawOval(gc, end, headX, headY, tailX, tailY, true);
                break;
            case 5:
                drawBox(gc, end, headX, headY, tailX, tailY, true);
                break;
        }

        // The end side swaps the point pairs, so the shape sits at the tail and its angle points
        // back toward the head.
        switch (end.getEndStyle()) {
            case 1:
                drawArrow(gc, end, tailX, tailY, headX, headY, false, false);
                break;
            case 2:
                drawArrow(gc, end, tailX, tailY, headX, headY, false, true);
                break;
            case 3:
                drawDiamond(gc, end, tailX, tailY, headX, headY, false);
                break;
            case 4:
                drawOval(gc, end, tailX, tailY, headX, headY, false);
                break;
            case 5:
                drawBox(gc, end, tailX, tailY, headX, headY, false);
                break;
        }
    }


    // 从一点到另一点绘制箭头。
    private void drawArrow(CanvasContext gc, LineEndSpec end, int fromX, int fromY, int toX, int toY,
                           boolean head, boolean notch) {

        int arrowLength = getLength(gc, end, head, true);
        int arrowWidth  = getWidth(gc, end, head, true);
        // The angle is in degrees, since applyRotation converts it to radians, and it orients the
        // shape along the segment.
        double angle = Geometry.angle(toX, toY, fromX, fromY);
        int halfLength = arrowLength / 2;
        int halfWidth = arrowWidth  / 2;
        // The back-center point is at the full length for a plain arrow, or just past the middle
        // for a notched one: arrowLength 10 gives halfLength 5, so notchX is 6 instead of 10. This
        // value is also the pull-back length.
        int notchX = notch ? halfLength + 1 : arrowLength;

        headPath.rule = 0;
        // The four points describe a head pointing along +x from its tip; the paint's rotation
        // turns it onto the segment.
        headPath.addPoint(fromX, fromY);
        headPath.addPoint(fromX + arrowLength, fromY - halfWidth);
        headPath.addPoint(fromX + notchX, fromY);
        headPath.addPoint(fromX + arrowLength, fromY + halfWidth);

        beginEnd(gc, angle, fromX, fromY);
        gc.setStrokeWidth(end.getStyle().getWidth());
        gc.setStrokeCap(end.getStyle().getWidth());
        gc.fillPath(headPath);
        endPaint(gc);

        drawEndPiece(gc, angle, notchX, head);
    }


    // 从一点到另一点绘制由三个点组成的开放线形端点。
    private void drawBox(CanvasContext gc, LineEndSpec end, int fromX, int fromY, int toX, int toY,
                         boolean head) {

        int boxLength = getLength(gc, end, head, false);
        int boxWidth  = getWidth(gc, end, head, false);
        double angle = Geometry.angle(toX, toY, fromX, fromY);
        int halfWidth = boxWidth  / 2;

        int leftX = fromX + boxLength;
        int topY = fromY - halfWidth;
        int bottomY = fromY + halfWidth;
        int variantLength = 0;
        // Stroke size converted to points; only a stroke thicker than 1 shifts the mark.
        int sizeA = (int) toPoints(gc, end.getSize());

        if (sizeA > 1) {
            // The mark moves forward by half the stroke size divided by the sine of its side's
            // angle, rounded, so the stroked corner does not pass the endpoint.
            double lineAngle = Geometry.angle(fromX, fromY, leftX, topY);
            variantLength = (int) (sizeA / MathUtil.sine(lineAngle) / 2.0 + 0.5);
        }

        int rightX = fromX + variantLength;
        leftX = rightX + boxLength;

        headPath.rule = 0;
        headPath.addPoint(leftX, topY);
        headPath.addPoint(rightX, fromY);
        headPath.addPoint(leftX, bottomY);

        // The pivot rightX - variantLength equals fromX, so the rotation stays centered on the
        // endpoint even after the shift.
        beginEnd(gc, angle, rightX - variantLength, fromY);

        // A copy of the spec, with kind, outline and fill overridden, is what the context
        // receives.
        lineEnd.copyFrom(end);
        lineEnd.kind = 0;
        lineEnd.outline = 0;
        lineEnd.fill = 1;
        gc.setLineEnd(lineEnd);

        gc.fillAndStroke(headPath.fill, headPath.stroke, headPath.rule);
        endPaint(gc);

        drawEndPiece(gc, angle, variantLength, head);
    }


    // 在一点到另一点之间绘制椭圆。
    private void drawOval(CanvasContext gc, LineEndSpec end, int fromX, int fromY, int toX, int toY,
                          boolean head) {

        // OR with 1 makes the size odd so the oval has a center pixel: 10 becomes 11, with a half
        // of 5.
        int ovalLength = getLength(gc, end, head, true) | 1;
        int ovalWidth  = getWidth(gc, end, head, true) | 1;
        double angle = Geometry.angle(toX, toY, fromX, fromY);
        int halfLength = ovalLength / 2;
        int halfWidth = ovalWidth / 2;

        beginEnd(gc, angle, fromX, fromY);
        gc.setStrokeWidth(end.getStyle().getWidth());
        gc.setStrokeCap(end.getStyle().getWidth());
        gc.drawArc(fromX - halfLength, fromY - halfWidth, ovalLength, ovalWidth, 0, 360);
        endPaint(gc);
    }


    // 从一点到另一点绘制菱形。
    private void drawDiamond(CanvasContext gc, LineEndSpec end, int fromX, int fromY, int toX, int toY,
                             boolean head) {

        // Forced odd for the same reason as the oval, so the four points are symmetric about the
        // endpoint.
        int diamondLength = getLength(gc, end, head, true) | 1;
        int diamondWidth  = getWidth(gc, end, head, true) | 1;
        double angle = Geometry.angle(toX, toY, fromX, fromY);
        int halfLength = diamondLength / 2;
        int halfWidth = diamondWidth  / 2;

        headPath.rule = 0;
        headPath.addPoint(fromX - halfLength, fromY);
        headPath.addPoint(fromX, fromY - halfWidth);
        headPath.addPoint(fromX + halfLength, fromY);
        headPath.addPoint(fromX, fromY + halfWidth);

        beginEnd(gc, angle, fromX, fromY);
        gc.setStrokeWidth(end.getStyle().getWidth());
        gc.setStrokeCap(end.getStyle().getWidth());
        gc.fillPath(headPath);
        endPaint(gc);
    }


    /**
     * 按端点图形的长度和角度计算该端线段的缩进位置。 */
    private void drawEndPiece(CanvasContext gc, double angle, int length, boolean head) {
        // A zero length leaves the group at the size drawEnds set.
        if (length > 0) {
            PaintGroup group = head ? headGroup : tailGroup;
            group.setSize(length, 0);
            // The rotation is about the origin, so the group becomes a direction vector of the
            // given length rather than a point.
            applyRotation(gc, angle, 0, 0);
            strokePaint.deltaTransform(group);
        }
    }


    /**
     * Both paints come from the context's Graphics2 on first use and are kept for all later calls.
     */
    private void ensurePaint(CanvasContext gc) {
        if (headPaint == null) {
            Graphics2 g = gc.getGraphics();
            headPaint   = g.newPaint();
            strokePaint = g.newPaint();
        }
    }


    // 恢复先前保存的画笔。
    private void endPaint(CanvasContext gc) {
        if (savedPaint != null) {
            gc.setPaint(savedPaint);
            savedPaint = null;
        }
    }


    // 保存当前画笔，并设置按指定角度旋转后的画笔。
    private void beginEnd(CanvasContext gc, double angle, int originX, int originY) {
        ensurePaint(gc);
         // beginEnd must be followed by endPaint before the next beginEnd, or savedPaint would be
         // overwritten by the rotated paint.
         savedPaint = gc.getPaint();
        applyRotation(gc, angle, originX, originY);
        headPaint.copyFrom(savedPaint);
        headPaint.setTransform(strokePaint);
        gc.setPaint(headPaint);
    }


    // 按指定角度（度）和原点设置旋转。
    private void applyRotation(CanvasContext gc, double angle, int translateX, int translateY) {
        ensurePaint(gc);
        // Reset clears the previous end's rotation so rotations do not add up.
        strokePaint.reset();
        strokePaint.rotate(angle * Math.PI / 180.0, translateX, translateY);
    }


    /**
     * Length code 0 shrinks the size, code 2 enlarges it to 175%, and any other code keeps it.
     * Example: size 50 with base true gives 140, and code 2 makes that 245. At dpi 96 and zoom 100
     * this is 245*9600/144000 = 16.3, rounded to 16. The result is never below 4.
     */
    public int getLength(CanvasContext gc, LineEndSpec end, boolean head, boolean base) {
        int size = end.getSize();
        int length = head ? end.getLengthA() : end.getLengthB();
        int baseSize = base ? getBaseSize(size) : getMinSize(size);

        switch (length) {
            case 0:
                baseSize = baseSize * (base ? 50 : 80) / 100;
                break;
            case 2:
                baseSize = baseSize * 175 / 100;
                break;
        }

        baseSize = MathUtil.max(4, (int) (toPoints(gc, baseSize) + 0.5));
        return baseSize;
    }


    /**
     * Scales like getLength, except that code 0 keeps 100% when base is false, and codes other
     * than 0 and 2 scale to 100% (base) or 120% (not base).
     */
    private int getWidth(CanvasContext gc, LineEndSpec end, boolean head, boolean base) {
        int size = end.getSize();
        int width = head ? end.getWidthA() : end.getWidthB();
        int baseSize = base ? getBaseSize(size) : getMinSize(size);

        switch (width) {
            case 0:
                baseSize = baseSize * (base ? 50 : 100) / 100;
                break;
            case 2:
                baseSize = baseSize * 175 / 100;
                break;
            default:
                baseSize = baseSize * (base ? 100 : 120) / 100;
                break;
        }

        baseSize = MathUtil.max(4, (int) (toPoints(gc, baseSize) + 0.5));
        return baseSize;
    }


    /**
     * 2.8 times the size, never below 112: size 30 gives 84, which is raised to 112.
     */
    private int getBaseSize(int size) {
        return MathUtil.max(size * 280 / 100, 112);
    }


    /**
     * Like getBaseSize but floored at 60; it is used when base is false, as for the open mark.
     */
    private int getMinSize(int size) {
        return MathUtil.max(size * 280 / 100, 60);
    }


    private double toPoints(CanvasContext gc, int value) {
        // Example: 112 at dpi 96 and zoom 100 gives 112*9600/144000 = 7.47.
        return (double) value * gc.getDpi() * gc.getZoom() / 144000.0;
    }
}

/*
 * Draws the arrowheads of a horizontal line onto a white image through a CanvasContext attached to
 * a Graphics2D. It then checks pixels and the offsets ArrowRenderer records for each end. The
 * renderer works out the head's shape from LineEndSpec and reports through getLength and the head
 * and tail groups how far each end of the line is moved back.
 */
package com.selnotia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.format.DrawTarget;
import com.selnotia.format.Paint;
import com.selnotia.paint.Graphics2;
import com.selnotia.paint.PrintRequest;
import com.selnotia.paint.PrintResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;

import org.junit.jupiter.api.Test;

class ArrowRendererTest {

    /**
     * A stub painter that hands out a new Paint each call; the beginDraw, endDraw and print stubs
     * do nothing.
     */
    private static final Graphics2 PAINTER = new Graphics2() {
        public Paint newPaint() {
            return new Paint();
        }

        public DrawTarget beginDraw() {
            return null;
        }

        public void endDraw(DrawTarget target) {
        }

        public PrintResult print(PrintRequest request, PrinterJob job) {
            return null;
        }
    };

    @Test
    void anArrowAtTheStartPointsAtItAndShortensTheLineByItsLength() {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        CanvasContext gc = new CanvasContext();
        // The first and last two arguments are passed as null, so only the graphics and the
        // painter are given to the context.
        gc.attach(null, g, PAINTER, false, null);
        LineEndSpec spec = new LineEndSpec();
        // An arrow at the start of the line only; the end gets none, as the tail offset checked
        // below shows.
        spec.setEnds(1, 0);
        spec.setSize(40);
        ArrowRenderer arrows = new ArrowRenderer();
        // The line runs from (50, 50) to (150, 50), so the tip lies at the left end and the head
        // points left.
        arrows.drawEnds(gc, spec, 50, 50, 150, 50);

        // the tip is at the start and the head widens towards the end of the line
        assertEquals(Color.BLACK.getRGB(), image.getRGB(52, 50));
        assertEquals(Color.BLACK.getRGB(), image.getRGB(56, 52));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(45, 50));
        // drawEnds paints only the ends, so a point on the line's body away from the head stays
        // white.
        assertEquals(Color.WHITE.getRGB(), image.getRGB(120, 50));
        int length = arrows.getLength(gc, spec, true, true);
        assertTrue(length >= 4);
        // The start is moved back by the head's length, and the end, with no arrow, not at all.
        assertEquals(length, arrows.getHeadGroup().dx);
        assertEquals(0, arrows.getTailGroup().dx);
    }
}

/*
 * Checks how ShapeStyle2 moves line settings to and from a FormatState. writeTo copies onto the
 * line only the attributes changed since initDefaults, and fill mode none turns the line off.
 * readFrom maps a line's style and weight onto the style's shared weight and rotation constants.
 */
package com.selnotia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.format.Color2;

import org.junit.jupiter.api.Test;

class ShapeStyle2Test {

    @Test
    void onlyTheChangedAttributesOfACustomLineAreWritten() {
        ShapeStyle2 style = new ShapeStyle2(new ChartState());
        style.initDefaults();
        FormatState line = new FormatState();
        line.setAutoLine();
        line.setColor(new Color2(12));

        // The weight chosen for style 6 writes style 6 onto the automatic line without making it a
        // line that is not drawn.
        style.setWeight(ShapeStyle2.weightFor((short) 6));
        style.writeTo(line);
        assertFalse(line.isNone());
        assertEquals(6, line.getStyle());
        // the colour was not changed, so the line keeps its own
        assertEquals(12, line.getColor().getIndex());

        // Setting fill mode none and writing again is enough to turn the same line off.
        style.setFillMode(ShapeStyle2.FILL_NONE);
        style.writeTo(line);
        assertTrue(line.isNone());
    }

    @Test
    void readingALineTakesItsWeightAndRotationSteps() {
        FormatState line = new FormatState();
        line.setStyle(9);
        line.setWeight(29);
        ShapeStyle2 style = new ShapeStyle2(new ChartState());
        style.initDefaults();
        style.readFrom(line);
        // Style 9 and weight 29 are read back as the shared WEIGHT_8 and ROTATION_15 constants,
        // which the test checks by identity.
        assertSame(ShapeStyle2.WEIGHT_8, style.getWeight());
        assertSame(ShapeStyle2.ROTATION_15, style.getRotation());
        assertFalse(style.isFillNone());
    }
}

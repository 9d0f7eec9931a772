/*
 * Reads line properties from PropertyRecords into a LineFormat, writes them back, and compares the
 * two records. initDefaults must run before the reads. readBase and readEnds load the base and end
 * properties, and writeBase and writeEnds put them out again. syncBase merges a further shape so
 * that only values every shape shares keep their flag and are written.
 */
package com.selnotia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.model.Palette;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.ValueSet;

import org.junit.jupiter.api.Test;

class LineFormatTest {

    /**
     * Each call returns a new Palette.
     */
    private final LineFormatHost host = () -> new Palette();

    @Test
    void aLineReadFromAShapeIsWrittenBackTheSame() {
        PropertyRecord shape = new PropertyRecord();
        shape.putBool((short) 508, true);
        shape.putInt((short) 448, 0x0000FF);
        shape.putInt((short) 459, 25400);
        shape.putInt((short) 462, 2);
        shape.putInt((short) 471, 2);
        shape.putInt((short) 464, 3);
        shape.putInt((short) 469, 2);
        shape.putInt((short) 466, 7);

        LineFormat line = new LineFormat(host);
        // Sets every value to its default before anything is read, so unread properties have a
        // known start.
        line.initDefaults();
        line.readBase(shape);
        line.readEnds(shape);

        PropertyRecord out = new PropertyRecord();
        line.writeBase(out);
        line.writeEnds(out);
        assertTrue(out.getBool((short) 508));
        assertEquals(0x0000FF, out.getInt((short) 448));
        assertEquals(25400, out.getInt((short) 459));
        // dots with flat ends keep their end style; the line is written as a plain solid one
        assertEquals(2, out.getInt((short) 462));
        assertEquals(2, out.getInt((short) 471));
        assertEquals(0, out.getInt((short) 452));
        // The end values, 3 and 2, come back as they were read.
        assertEquals(3, out.getInt((short) 464));
        assertEquals(2, out.getInt((short) 469));
        // an unknown arrow width reads as the medium one
        assertEquals(1, out.getInt((short) 466));
    }

    @Test
    void onlyTheValuesEveryShapeSharesStayGiven() {
        PropertyRecord a = new PropertyRecord();
        a.putInt((short) 448, 5);
        a.putInt((short) 459, 9525);
        PropertyRecord b = new PropertyRecord();
        b.putInt((short) 448, 5);
        b.putInt((short) 459, 12700);

        LineFormat line = new LineFormat(host);
        line.initDefaults();
        line.readBase(a);
        // Each value of the second shape is compared with the first: the same colour keeps its
        // flag, and a different width clears it.
        line.syncBase(b);
        assertTrue(line.hasFlag(LineFormatSpec.LINE_COLOR));
        assertFalse(line.hasFlag(LineFormatSpec.LINE_WIDTH));

        PropertyRecord out = new PropertyRecord();
        line.writeBase(out);
        assertEquals(5, out.getInt((short) 448));
        // A value without its flag is left out of the output entirely, not written as a default.
        assertFalse(out.has((short) 459));
    }

    @Test
    void onlyLineStylesAreAccepted() throws Exception {
        LineFormat line = new LineFormat(host);
        line.checkValue(LineFormatSpec.END_B_2);
        // Only line style values are accepted, so a plain Value with a small number is rejected.
        assertThrows(InvalidArgumentException.class, () -> line.checkValue(new ValueSet.Value(2)));
    }
}

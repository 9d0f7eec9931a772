/*
 * Checks TextFormat both as a merge over objects and as a mapping to FormatRecord codes.
 * applyFromCodes keeps an attribute specified while every call agrees, and after one disagreement
 * it stays unspecified even if later calls agree again. writeTo sets only specified attributes,
 * and readFrom turns the codes back into the shared constants. Bad codes and a wrong tag type
 * raise InvalidArgumentException.
 */
package com.selnotia.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.util.InvalidArgumentException;

import org.junit.jupiter.api.Test;

class TextFormatTest {

    @Test
    void mergingDisagreeingValuesLeavesTheAttributeUnspecified() throws Exception {
        TextFormat f = new TextFormat(null);
        // Rotation 45 gives ORIENTATION_SPECIAL, with the rotation kept as 45.
        f.applyFromCodes((short) 2, (short) 1, (short) 45, true, (short) 1);
        assertTrue(f.isSpecified(TextFormatting.ATTR_HORIZONTAL_ALIGNMENT));
        assertSame(TextFormatting.ORIENTATION_SPECIAL, f.getOrientation());
        assertEquals(45, f.getRotation());

        // a second object agrees on alignment but has another rotation and no wrapping
        f.applyFromCodes((short) 2, (short) 1, (short) 30, false, (short) 1);
        assertTrue(f.isSpecified(TextFormatting.ATTR_HORIZONTAL_ALIGNMENT));
        assertFalse(f.isSpecified(TextFormatting.ATTR_ORIENTATION));
        assertFalse(f.isSpecified(TextFormatting.ATTR_WRAP_TEXT));

        // once different, a later agreeing value does not make it uniform again
        f.applyFromCodes((short) 2, (short) 1, (short) 45, true, (short) 1);
        assertFalse(f.isSpecified(TextFormatting.ATTR_ORIENTATION));
    }

    @Test
    void onlySpecifiedAttributesAreWrittenAndCodesReadBack() throws Exception {
        TextFormat f = new TextFormat(null);
        FormatRecord untouched = new FormatRecord();
        f.writeTo(untouched);
        // With nothing specified, the record keeps its orientation flag set.
        assertTrue(untouched.getOrientationFlag());

        // Code -90 maps to ORIENTATION_ROTATE_DOWN and code 3 to ALIGN_RIGHT, as the read back
        // below shows.
        f.setOrientationFromCode((short) -90);
        f.setHorizontalAlignmentFromCode((short) 3);
        FormatRecord rec = new FormatRecord();
        f.writeTo(rec);
        // Writing an orientation clears the flag and stores code -90.
        assertFalse(rec.getOrientationFlag());
        assertEquals(-90, rec.getOrientationCode());
        assertEquals(3, rec.getHorizontalAlignmentCode());

        TextFormat back = new TextFormat(null);
        back.readFrom(rec);
        assertSame(TextFormatting.ORIENTATION_ROTATE_DOWN, back.getOrientation());
        assertSame(TextFormatting.ALIGN_RIGHT, back.getHorizontalAlignment());
    }

    @Test
    void invalidCodesAreRejected() {
        TextFormat f = new TextFormat(null);
        // Alignment code 4, rotation 92 and a fill tag are each rejected.
        assertThrows(InvalidArgumentException.class, () -> f.setHorizontalAlignmentFromCode((short) 4));
        assertThrows(InvalidArgumentException.class, () -> f.setRotation((short) 92));
        assertThrows(InvalidArgumentException.class, () -> f.checkType(new com.selnotia.util.Tags.Tag("fill")));
    }
}

/*
 * Tests fill formats built over a palette supplier: merging fill codes taken from several objects,
 * switching a pattern on and off against the palette's colours, writing shared font attributes
 * back from a shape format, and cloning a fill. Each test builds its own format, so no state
 * carries between tests. Where colour values matter, the test's own palette reaches the format
 * through the supplier lambda.
 */
package com.selnotia.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.model.Palette;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.LockingContext;

import org.junit.jupiter.api.Test;

class FillFormatTest {

    @Test
    void mergedFillCodesStaySpecifiedOnlyWhileTheyAgree() throws Exception {
        AbstractFillFormat f = new AbstractFillFormat(Palette::new);
        // Pattern code 5 with fill colour index 10 becomes the horizontal stripe type, and this
        // first merge marks the type as specified.
        f.applyFillCode((short) 5, new Color2(10), new Color2(12));
        assertSame(FillFormat.FILL_HORIZONTAL_STRIPE, f.getFillType());
        assertTrue(f.isSpecified(FillFormat.FILL_TYPE_FLAG));

        // Merging the same code and colours again leaves both flags specified, since the values
        // agree.
        f.applyFillCode((short) 5, new Color2(10), new Color2(12));
        assertTrue(f.isSpecified(FillFormat.FILL_TYPE_FLAG));
        assertTrue(f.isSpecified(FillFormat.FILL_COLOR_FLAG));

        // a second object with another pattern and fill color
        f.applyFillCode((short) 6, new Color2(11), new Color2(12));
        // After a disagreeing merge both flags drop, but the stored type keeps the first value
        // rather than taking code 6's.
        assertFalse(f.isSpecified(FillFormat.FILL_TYPE_FLAG));
        assertFalse(f.isSpecified(FillFormat.FILL_COLOR_FLAG));
        assertSame(FillFormat.FILL_HORIZONTAL_STRIPE, f.getFillType());

        // Pattern code 19 is rejected with InvalidArgumentException rather than merged.
        assertThrows(InvalidArgumentException.class, () -> f.applyFillCode((short) 19, new Color2(1), new Color2(1)));
    }

    @Test
    void turningThePatternOnTakesTheLineColorFromTheBookPalette() throws Exception {
        Palette palette = new Palette();
        palette.setColor(12, 0x123456);
        // The lambda hands the format this palette, so index 12 resolves to the value set just
        // above.
        AbstractFillFormat f = new AbstractFillFormat(() -> palette);
        f.initDefaults();
        // The raw setter stores only index 12; the colour's RGB is checked only after
        // setPatterned(true).
        f.setLineColorRaw(new Color2(12));
        f.setPatterned(true);
        // The low 24 bits carry the palette entry and the top byte is 0xFF, so the resolved line
        // colour is opaque.
        assertEquals(0x123456, f.getLineColor().getRgb() & 0xFFFFFF);
        assertEquals(0xFF, f.getLineColor().getRgb() >>> 24);

        // pattern code 0 switches the pattern off and the line color back to index 1
        f.applyFillCodeOnly((short) 0);
        assertFalse(f.isPatterned());
        assertEquals(1, f.getLineColor().getIndex());
    }

    @Test
    void shapeFormatWritesBackOnlyTheAttributesAllFontsShare() throws Exception {
        ShapeFormat format = new ShapeFormat(Palette::new);
        format.initDefaults();
        FontRange runs = new FontRange();
        // Two runs of one text. From 0 the run is Arial, size 200, bold, not italic; from 5 it is
        // Arial, size 240, bold, italic. Only the name and bold agree.
        runs.add(0, new FontFormat((LockingContext) null, "Arial", 200, true, false));
        runs.add(5, new FontFormat((LockingContext) null, "Arial", 240, true, true));
        format.copyFirstFromRange(null, runs);

        FontFormat target = new FontFormat((LockingContext) null, "Courier", 160, false, false);
        // Courier, 160, not bold, not italic becomes Arial and bold, while size and italic, which
        // differ between the runs, stay as the target had them.
        format.applyTo(target);
        assertEquals("Arial", target.fontName);
        assertTrue(target.bold);
        assertEquals(160, target.fontSize);
        assertFalse(target.italic);
        // Position 7 lies in the run that starts at 5, which has index 1.
        assertEquals(1, runs.indexAt(7));
    }

    @Test
    void aCopiedFillMadeOpaqueLeavesTheSourceColorAlone() {
        AbstractFillFormat source = new AbstractFillFormat(Palette::new);
        source.initDefaults();
        // Index 0 leaves the source fill with alpha 0, which the last assertion relies on.
        source.setFillColorRaw(new Color2(0));
        AbstractFillFormat copy = (AbstractFillFormat) source.clone(null);
        // compare returning 0 shows the clone matches the source before either is changed.
        assertEquals(0, copy.compare(source, (com.selnotia.util.CopyContext) null));
        // applyFillDefault(false) makes the copy's fill opaque, while the source still reads alpha
        // 0, so the two do not share one colour.
        copy.applyFillDefault(false);
        assertEquals(0xFF, copy.getFillColor().getRgb() >>> 24);
        assertEquals(0, source.getFillColor().getRgb() >>> 24);
    }
}

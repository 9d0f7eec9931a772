/*
 * Checks how ShapeStyle and FillFormat convert fills both ways: pattern codes, patterns recognised
 * from a stored bitmap, gradient colour order and opacity, colours held back while a style is
 * disabled, refused codes and picture equality. One test goes through a book-backed chart, so a
 * pattern applied through FillOptions reaches the book's drawing group.
 */
package com.selnotia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.format.Color2;
import com.selnotia.format.FillOptions;
import com.selnotia.model.Palette;
import com.selnotia.render.LineFormatHost;
import com.selnotia.util.InvalidArgumentException;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ShapeStyleTest {

    /**
     * A lambda for the one abstract method of LineFormatHost, returning a new Palette on every
     * call, so styles built on it share no palette state.
     */
    private final LineFormatHost host = () -> new Palette();

    @Test
    void aPatternFillGoesToTheFillAsItsPictureAndComesBack() throws Exception {
        ShapeStyle style = new ShapeStyle(host);
        style.setPatternType((short) 5);
        FillFormat fill = new FillFormat();
        style.readFill(fill);
        assertTrue(fill.hasImage());
        assertEquals(5, fill.getPattern());

        ShapeStyle back = new ShapeStyle(host);
        back.writeFill(fill);
        assertTrue(back.hasPattern());
        assertEquals(5, back.getPatternType());
    }

    @Test
    void aPatternPictureOfAnotherFileIsKnownByItsPixels() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // 0xCC masked with 0x80 >> x is non-zero for x = 0, 1, 4 and 5, so every row is alike and
        // the image is vertical stripes, two pixels dark and two light.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                image.setRGB(x, y, (0xCC & (0x80 >> x)) != 0 ? 0x202020 : 0xF0F0F0);
        java.io.ByteArrayOutputStream bmp = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "bmp", bmp);
        FillFormat fill = new FillFormat();
        fill.setPattern(2);
        fill.clearPicture();
        fill.getPicture().setInt((short) 384, 1);
        // Room for 8 + 17 leading bytes plus the bitmap; position 25 (8 + 17) puts the BMP bytes
        // right after them.
        java.nio.ByteBuffer blip = fill.getPicture().allocate((short) 390, 8 + 17 + bmp.size());
        blip.position(25);
        blip.put(bmp.toByteArray());

        ShapeStyle style = new ShapeStyle(host);
        style.writeFill(fill);
        // The fill's pattern was set to 2, yet the style reports 6, so the code comes from the
        // bitmap's pixels.
        assertEquals(6, style.getPatternType());

        // a picture that shows no pattern leaves a solid fill
        fill.getPicture().allocate((short) 390, 40);
        ShapeStyle other = new ShapeStyle(host);
        other.writeFill(fill);
        assertTrue(other.isSolid());
    }

    @Test
    void aGradientKeepsItsColoursInOrderAndTheOpacity() {
        FillFormat fill = new FillFormat();
        fill.setGradient(new Color2(10), new Color2(12));
        // Alpha 0.7 comes back as transparency 0.3 (1 − 0.7) on the style and as opacity 0.7 on
        // the fill read from it.
        fill.setAlpha(0.7);
        ShapeStyle style = new ShapeStyle(host);
        style.writeFill(fill);
        assertTrue(style.usesGradient());
        assertEquals(10, style.getStartColor().getIndex());
        assertEquals(0.3, style.getTransparency(), 1e-9);

        FillFormat out = new FillFormat();
        style.readFill(out);
        assertTrue(out.isGradient());
        // The first gradient colour, 10, returns as the back colour and the second, 12, as the
        // fore colour.
        assertEquals(10, out.getBackColor().getIndex());
        assertEquals(12, out.getForeColor().getIndex());
        assertEquals(0.7, out.getOpacity(), 1e-9);
    }

    @Test
    void patternColoursApplyOnlyOnceTheStyleIsEnabled() {
        ShapeStyle style = new ShapeStyle(host);
        style.setEnabled(false);
        // While the style is disabled its colours stay at indexes 1 and 0; enabling it applies the
        // stored 4 and 9.
        style.setPattern(4, 9);
        assertEquals(1, style.getForeColor().getIndex());
        assertEquals(0, style.getBackColor().getIndex());
        style.setEnabled(true);
        assertEquals(4, style.getForeColor().getIndex());
        assertEquals(9, style.getBackColor().getIndex());
    }

    @Test
    void aPatternCodeOutsideTheCatalogIsRefused() {
        ShapeStyle style = new ShapeStyle(host);
        assertThrows(InvalidArgumentException.class, () -> style.setPatternType((short) 19));
        style.setFilled(false);
        assertFalse(style.isVisible());
    }

    @Test
    void theOpacityOfAPatternGivesItsForegroundAlpha() {
        FillFormat fill = new FillFormat();
        fill.setPattern(2);
        fill.setForeColor(new Color2(0x336699, 8));
        fill.setAlpha(0.25);
        Color paint = fill.getPaint().toColor(null);
        // 255 × (1 − 0.25) = 191.25, with the fraction dropped, gives the expected 191.
        assertEquals(191, paint.getAlpha());
    }

    @Test
    void aPatternAppliedThroughTheOptionsIsStoredWithTheBook() {
        com.selnotia.ss.Workbook book = new com.selnotia.ss.Workbook(new com.selnotia.util.Workbook());
        ChartModel chart = new ChartModel(null);
        chart.setWorkbook(book);
        FillFormat fill = new FillFormat(chart);
        FillOptions options = fill.createOptions();
        // AUTO_BACKGROUND is expected to resolve to white, and exactly one picture must be
        // registered in the book's drawing group.
        options.applyPattern(3, new Color2(0xFF0000, 10), new Color2(Color2.AUTO_BACKGROUND));
        assertEquals(3, options.readPatternId());
        assertTrue(options.hasPictureFill());
        assertEquals(1, book.getDrawingGroup().pictures.getRegistered().size());
        assertEquals(Color.WHITE.getRGB(), options.backColorValue().getColor().getRGB());
    }

    @Test
    void fillsWithDifferentPicturesAreNotEqual() {
        FillFormat one = new FillFormat();
        one.clearPicture();
        one.getPicture().setInt((short) 385, 1);
        FillFormat two = new FillFormat();
        two.clearPicture();
        two.getPicture().setInt((short) 385, 2);
        // Pictures that differ only in the value under key 385 make the fills unequal; matching
        // that value makes them equal again.
        assertFalse(one.equalsFill(two));
        two.getPicture().setInt((short) 385, 1);
        assertTrue(one.equalsFill(two));
    }
}

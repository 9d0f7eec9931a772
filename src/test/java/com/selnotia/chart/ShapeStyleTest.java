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

    private final LineFormatHost host = () -> new Palette();

    @Test
    void aPatternFillGoesToTheFillAsItsPictureAndComesBack() throws Exception {
        ShapeStyle style = new ShapeStyle(host);
        style.setFlagShort((short) 5);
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
    void aGradientKeepsItsColoursInOrderAndTheOpacity() {
        FillFormat fill = new FillFormat();
        fill.setGradient(new Color2(10), new Color2(12));
        fill.setAlpha(0.7);
        ShapeStyle style = new ShapeStyle(host);
        style.writeFill(fill);
        assertTrue(style.usesGradient());
        assertEquals(10, style.getStartColor().getIndex());
        assertEquals(0.3, style.getTransparency(), 1e-9);

        FillFormat out = new FillFormat();
        style.readFill(out);
        assertTrue(out.isGradient());
        assertEquals(10, out.getBackColor().getIndex());
        assertEquals(12, out.getForeColor().getIndex());
        assertEquals(0.7, out.getOpacity(), 1e-9);
    }

    @Test
    void patternColoursApplyOnlyOnceTheStyleIsEnabled() {
        ShapeStyle style = new ShapeStyle(host);
        style.setEnabled(false);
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
        assertThrows(InvalidArgumentException.class, () -> style.setFlagShort((short) 19));
        style.setFlagBool(false);
        assertFalse(style.isVisible());
    }

    @Test
    void theOpacityOfAPatternGivesItsForegroundAlpha() {
        FillFormat fill = new FillFormat();
        fill.setPattern(2);
        fill.setForeColor(new Color2(0x336699, 8));
        fill.setAlpha(0.25);
        Color paint = fill.getPaint().toColor(null);
        assertEquals(191, paint.getAlpha());
    }

    @Test
    void aPatternAppliedThroughTheOptionsIsStoredWithTheBook() {
        com.selnotia.ss.Workbook book = new com.selnotia.ss.Workbook(new com.selnotia.util.Workbook());
        ChartModel chart = new ChartModel(null);
        chart.setWorkbook(book);
        FillFormat fill = new FillFormat(chart);
        FillOptions options = fill.createOptions();
        options.applyPattern(3, new Color2(0xFF0000, 10), new Color2(Color2.AUTO_BACKGROUND));
        assertEquals(3, options.readPatternId());
        assertTrue(options.hasPictureFill());
        assertEquals(1, book.getDrawingGroup().pictures.getRegistered().size());
        assertEquals(Color.WHITE.getRGB(), options.backColorValue().getColor().getRGB());
    }
}

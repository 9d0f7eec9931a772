/*
 * Paints a sheet's drawing into a 400 x 300 white image and checks single pixels. The checks
 * confirm that shapes, pictures, a group's child, a chart and a hidden layer land where their cell
 * anchors put them. Anchors give first row, first column, end row and end column. Columns are 64
 * pixels wide and rows 20 pixels high, so Anchor(1, 1, 4, 3) covers x 64..192 and y 20..80. The
 * file also checks that a record type without a shape is refused and that object labels carry
 * their number.
 */
package com.selnotia.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.util.LockingContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SheetViewTest {

    /**
     * Encodes an 8 x 8 image filled with pure blue as PNG bytes, so a painted picture shows up as
     * Color.BLUE pixels.
     */
    private static byte[] bluePng() throws Exception {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 8, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /**
     * The white fill is the background every assertion compares with; any pixel still white was
     * not painted by the view.
     */
    private static BufferedImage paint(SheetView view) {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 300);
        view.paint(new CanvasContext(g), 0, 0, 400, 300);
        g.dispose();
        return image;
    }

    @Test
    void pictureAndShapeOfADrawingShowInThePaintedSheet() throws Exception {
        WorkbookView store = new WorkbookView(new WorkbookSettings(new LockingContext()));
        Workbook drawing = new Workbook(new ObjectOptions(), store);
        // a red rectangle over columns 1-2, rows 1-3 (64 x 20 pixels each): x 64..192, y 20..80
        CellModel rect = drawing.createItem((short) 0, new Anchor(1, 1, 4, 3));
        // The test expects 0x0000FF to paint as Color.RED, so the fill value keeps red in its
        // lowest byte.
        rect.setInt(CellStyle.FILL_COLOR, 0x0000FF);
        // a picture over columns 4-5, rows 6-9: x 256..384, y 120..200
        PictureShape picture = (PictureShape) drawing.addNewItem(new Anchor(6, 4, 10, 6));
        picture.setImage(new ShapeItem(bluePng(), false));

        SheetView view = new SheetView(store, new SheetData(drawing, null));
        view.setHost(new com.selnotia.SheetPainter());
        BufferedImage image = paint(view);

        // Sample points: (120, 50) lies in the rectangle, (320, 160) in the picture, and (30, 250)
        // below both.
        assertEquals(Color.RED.getRGB(), image.getRGB(120, 50));
        assertEquals(Color.BLUE.getRGB(), image.getRGB(320, 160));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(30, 250));
    }

    @Test
    void shapeInAGroupIsPlacedInTheCoordinatesOfTheGroup() throws Exception {
        WorkbookView store = new WorkbookView(new WorkbookSettings(new LockingContext()));
        Workbook drawing = new Workbook(new ObjectOptions(), store);
        // the group covers x 0..256, y 0..100 and gives its children the coordinates 0..1000
        ShapeGroup group = new ShapeGroup(drawing, new Anchor(0, 0, 5, 4));
        // Child coordinates 0..1000 map onto the group's 256 x 100 pixels, so the child at
        // 500..1000 covers x 128..256 and y 50..100.
        group.setAnchorSet(new com.selnotia.format.ShapeStyle(0, 0, 1000, 1000));
        group.setBounds(new com.selnotia.format.ShapeStyle(0, 0, 1000, 1000));
        drawing.append(group);
        BasicShape child = new BasicShape(drawing, null, (short) 0);
        child.setChildBounds(new com.selnotia.format.ShapeStyle(500, 500, 1000, 1000));
        child.setInt(CellStyle.FILL_COLOR, 0x00FF00);
        group.add(child);

        SheetView view = new SheetView(store, new SheetData(drawing, null));
        view.setHost(new com.selnotia.SheetPainter());
        BufferedImage image = paint(view);

        // (200, 80) falls inside the child's x 128..256, y 50..100; (60, 20) lies in the group's
        // unfilled upper-left part.
        assertEquals(Color.GREEN.getRGB(), image.getRGB(200, 80));
        assertEquals(Color.WHITE.getRGB(), image.getRGB(60, 20));
    }

    @Test
    void aRecordTypeWithoutAShapeIsRefusedAsAnInvalidArgument() {
        com.selnotia.ss.Workbook book = new com.selnotia.ss.Workbook();
        book.initDefaults();
        Workbook drawing = new Workbook(new ObjectOptions(), new WorkbookView(new WorkbookSettings(new LockingContext())));
        // Record type 1 yields no shape and must throw InvalidArgumentException, while type 5 in
        // the next test yields a chart.
        assertThrows(com.selnotia.util.InvalidArgumentException.class, () -> drawing.createFromRecord(book.getSheetAt(0),
                new com.selnotia.spreadsheet.SheetPainter(book, null), (short) 1, new Anchor(1, 1, 10, 5)));
    }

    @Test
    void chartOfTheDrawingIsPaintedInItsBounds() throws Exception {
        com.selnotia.ss.Workbook book = new com.selnotia.ss.Workbook();
        book.initDefaults();
        com.selnotia.ss.WorksheetImpl sheet = book.getSheetAt(0);
        WorkbookView store = new WorkbookView(new WorkbookSettings(new LockingContext()));
        Workbook drawing = new Workbook(new ObjectOptions(), store);
        CellModel chart = drawing.createFromRecord(sheet, new com.selnotia.spreadsheet.SheetPainter(book, null), (short) 5, new Anchor(1, 1, 10, 5));

        SheetView view = new SheetView(store, new SheetData(drawing, null));
        view.setHost(new com.selnotia.SheetPainter());
        BufferedImage image = paint(view);
        // the chart frame lies on the cells of its anchor: x 64..320, y 20..200
        int inside = 0, outside = 0;
        // Counts every non-white pixel and splits them by whether they lie in the anchor box,
        // which is widened here by two pixels to the right and at the bottom.
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                if (image.getRGB(x, y) != Color.WHITE.getRGB()) {
                    if (x >= 64 && x <= 322 && y >= 20 && y <= 202)
                        inside++;
                    else
                        outside++;
                }
        // More than 100 painted pixels inside and none outside show that the chart drew only
        // within its anchor.
        assertTrue(inside > 100);
        assertEquals(0, outside);
        assertTrue(chart instanceof com.selnotia.spreadsheet.ChartContext);
    }

    @Test
    void hiddenLayerIsNotPainted() throws Exception {
        WorkbookView store = new WorkbookView(new WorkbookSettings(new LockingContext()));
        Workbook drawing = new Workbook(new ObjectOptions(), store);
        PictureShape picture = (PictureShape) drawing.addNewItem(new Anchor(0, 0, 5, 3));
        picture.setImage(new ShapeItem(bluePng(), false));
        SheetData data = new SheetData(drawing, null);
        // Layer 0 is hidden, so the picture over x 0..192, y 0..100 must leave (50, 50) white.
        data.setLayerVisible(0, false);
        SheetView view = new SheetView(store, data);
        view.setHost(new com.selnotia.SheetPainter());

        assertEquals(Color.WHITE.getRGB(), paint(view).getRGB(50, 50));
    }

    @Test
    void objectsAreLabelledWithTheirNumber() throws Exception {
        Workbook drawing = new Workbook(new ObjectOptions(), new WorkbookView(new WorkbookSettings(new LockingContext())));
        // A label joins the kind of object with the number passed in: a group gives Group 3, and
        // item type 0 gives Rectangle 2.
        assertEquals("Group 3", new ShapeGroup(drawing, new Anchor(0, 0, 5, 4)).label(3));
        assertEquals("Rectangle 2", drawing.createItem((short) 0, new Anchor(1, 1, 4, 3)).createName(2));
    }
}

/*
 * Builds a workbook holding a picture, auto shapes, a text box and a check box, writes it as an
 * xlsx package into memory with XmlWriter, then reads the bytes back with StyleReader into a fresh
 * book and compares. StyleReader.create takes a mode; the first test reads the same bytes with
 * modes 0 and 2, the flip test with 0 and the check box test with 2. Read shapes are walked in the
 * order they were added, from getFirstGRObject through next().
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.drawing.AutoShapeType;
import com.selnotia.drawing.ControlShape;
import com.selnotia.drawing.PictureObject;
import com.selnotia.drawing.Shape;
import com.selnotia.ss.DrawingLayer;
import com.selnotia.ss.EmbeddedObject;
import com.selnotia.ss.RowAccessor;
import com.selnotia.ss.TextProps;
import com.selnotia.ss.Workbook;
import com.selnotia.xml.ZipPackage;

/** Pictures and auto shapes written in a drawing part of an xlsx package, check boxes in its VML drawing, and read back. */
class DrawingPartTest {

    /** a PNG file of one red pixel */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2,
            0, 0, 0, (byte) 0x90, 0x77, 0x53, (byte) 0xDE, 0, 0, 0, 12, 'I', 'D', 'A', 'T', 8, (byte) 0xD7, 99, (byte) 0xF8, (byte) 0xCF,
            (byte) 0xC0, 0, 0, 3, 1, 1, 0, 24, (byte) 0xDD, (byte) 0x8D, (byte) 0xB0, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42,
            0x60, (byte) 0x82};

    @Test
    void pictureAutoShapeAndTextBoxKeepTheirDataAnchorTypeFillAndText() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        // Arguments are type, first column, first row, last column, last row as fractions: 1.5
        // comes back as column 1 offset 512, half of 1024, and 4.75 as row 4 offset 192, three
        // quarters of 256.
        RowAccessor picture = book.getSheetAt(0).addGRObject((short) 7, 1.5, 2.0, 3.25, 4.75);
        picture.setImage(PNG);
        DrawingLayer layer = book.getSheetAt(0).getDrawingLayer();
        // createAnchor takes first column, first row, last column, last row, as the read-back
        // first column 5 and last row 3 show.
        Shape star = layer.addObject(new AutoShapeType((short) 12), layer.createAnchor(5, 1, 7, 3));
        // Set as 0x3366CC and expected back unchanged, so this value passes through write and read
        // with no byte reordering.
        star.setProperty(0x181, 0x3366CC);
        // The newline must survive as a line break within the one text.
        new RowAccessor(layer.addObject(new AutoShapeType((short) 202), layer.createAnchor(8, 1, 10, 3))).setText("Total\nso far");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        // flush completes the package in out before its bytes are taken for reading.
        zip.flush();

        // the streaming reader, which the book uses when it recalculates on load, reads them as the DOM reader does
        for(int mode : new int[] {0, 2}) {
        Workbook back = new Workbook(new com.selnotia.util.Workbook());
        back.reset(true);
        // Each pass opens its own ZipPackage on the same bytes and fills a fresh book, so one
        // mode's result cannot leak into the other.
        ZipPackage in = new ZipPackage(new ByteArrayInputStream(out.toByteArray()));
        StyleReader.create(in, back, mode).read();
        in.close();
        RowAccessor first = back.getSheetAt(0).getFirstGRObject();
        // The image bytes must come back identical.
        assertArrayEquals(PNG, ((PictureObject) first.getShape()).getImage());
        EmbeddedObject anchor = (EmbeddedObject) first.getShape().getAnchor();
        assertEquals(1, anchor.getFirstColumn());
        assertEquals(512, anchor.getFirstColumnOffset());
        assertEquals(4, anchor.getLastRow());
        assertEquals(192, anchor.getLastRowOffset());
        Shape shape = first.next().getShape();
        assertEquals(12, shape.getShapeType());
        assertEquals(30, shape.info.type);
        assertEquals(0x3366CC, shape.getProperty(0x181));
        assertTrue(shape.getAnchor().getFirstColumn() == 5 && shape.getAnchor().getLastRow() == 3);
        // The text box is third in the chain, after the picture and the star.
        Shape textBox = first.next().next().getShape();
        assertEquals(202, textBox.getShapeType());
        assertEquals("Total\nso far", textBox.text.content.getText());
        }
    }

    @Test
    void flippedShapeStaysFlipped() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        DrawingLayer layer = book.getSheetAt(0).getDrawingLayer();
        Shape arrow = layer.addObject(new AutoShapeType((short) 13), layer.createAnchor(1, 1, 3, 4));
        // Only the horizontal flip is set; the read must keep it and leave the vertical flip off.
        arrow.setFlipH(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        zip.flush();

        Workbook back = new Workbook(new com.selnotia.util.Workbook());
        back.reset(true);
        ZipPackage in = new ZipPackage(new ByteArrayInputStream(out.toByteArray()));
        StyleReader.create(in, back, 0).read();
        in.close();
        Shape shape = back.getSheetAt(0).getFirstGRObject().getShape();
        assertTrue(shape.isFlippedHorizontally());
        assertTrue(!shape.isFlippedVertically());
    }

    @Test
    void checkBoxKeepsItsAnchorStateAndLook() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        DrawingLayer layer = book.getSheetAt(0).getDrawingLayer();
        // A second AutoShapeType value of 11 makes a ControlShape whose info.type is 11, the same
        // type the VML parser gives a check box.
        ControlShape box = (ControlShape) layer.addObject(new AutoShapeType((short) 201, (short) 11), layer.createAnchor(1, 6, 3, 7));
        // The control's checked state and look live in the TextProps its text link points to.
        TextProps settings = (TextProps) box.info.textLink.getTarget();
        settings.setCheckedState(1);
        settings.setThreeD(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        zip.flush();

        Workbook back = new Workbook(new com.selnotia.util.Workbook());
        back.reset(true);
        ZipPackage in = new ZipPackage(new ByteArrayInputStream(out.toByteArray()));
        StyleReader.create(in, back, 2).read();
        in.close();
        Shape read = back.getSheetAt(0).getFirstGRObject().getShape();
        assertEquals(11, read.info.type);
        assertEquals(6, read.getAnchor().getFirstRow());
        assertEquals(3, read.getAnchor().getLastColumn());
        TextProps readSettings = (TextProps) read.info.textLink.getTarget();
        assertEquals(1, readSettings.getCheckedState());
        assertEquals(false, readSettings.isThreeD());
        // No note is created on the sheet from the VML drawing the check box travels in.
        assertEquals(0, back.getSheetAt(0).countNotes());
    }
}

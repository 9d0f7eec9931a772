/*
 * Checks that shape properties from a drawing part written elsewhere are read into a shape and
 * survive the book's own write. A book with a theme and one auto shape is written with XmlWriter,
 * and its zip is copied entry by entry with the drawing part swapped for SHAPE. The copy is read
 * with StyleReader, written again and read once more, and both read books must hold the same
 * properties.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.drawing.AutoShapeType;
import com.selnotia.drawing.Shape;
import com.selnotia.ss.DrawingLayer;
import com.selnotia.ss.Workbook;
import com.selnotia.xml.ZipPackage;

/** The shape properties of a drawing part: theme and literal colours, line and rotation, read into a shape's properties and written back. */
class ShapePropertiesPartTest {

    /**
     * A two-cell anchor from column 1 row 1 to column 3 row 4 holding an ellipse rotated by
     * 5400000, filled with theme colour accent1 and outlined 25400 EMU wide in FF0000.
     */
    private static final String SHAPE = "<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\""
            + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><xdr:twoCellAnchor><xdr:from><xdr:col>1</xdr:col>"
            + "<xdr:colOff>0</xdr:colOff><xdr:row>1</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from><xdr:to><xdr:col>3</xdr:col>"
            + "<xdr:colOff>0</xdr:colOff><xdr:row>4</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to><xdr:sp macro=\"\" textlink=\"\">"
            + "<xdr:nvSpPr><xdr:cNvPr id=\"2\" name=\"Oval 1\"/><xdr:cNvSpPr/></xdr:nvSpPr><xdr:spPr><a:xfrm rot=\"5400000\"/>"
            + "<a:prstGeom prst=\"ellipse\"><a:avLst/></a:prstGeom><a:solidFill><a:schemeClr val=\"accent1\"/></a:solidFill>"
            + "<a:ln w=\"25400\"><a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill></a:ln></xdr:spPr></xdr:sp><xdr:clientData/>"
            + "</xdr:twoCellAnchor></xdr:wsDr>";

    @Test
    void aShapeTakesItsThemeFillLineAndRotation() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        // The theme defines accent1 as 4472C4, which the schemeClr fill in SHAPE resolves to.
        book.setThemeXml("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" name=\"T\"><a:themeElements>"
                + "<a:clrScheme name=\"T\"><a:accent1><a:srgbClr val=\"4472C4\"/></a:accent1></a:clrScheme></a:themeElements></a:theme>");
        DrawingLayer layer = book.getSheetAt(0).getDrawingLayer();
        // The shape gives the written package a drawing part at xl/drawings/drawing1.xml for the
        // copy to replace.
        layer.addObject(new AutoShapeType((short) 1), layer.createAnchor(1, 1, 4, 3));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        zip.flush();

        // the drawing part of the package is replaced by one that another writer made
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try(ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
                ZipOutputStream copy = new ZipOutputStream(file)) {
            // For the replaced part the original bytes are never read, since getNextEntry moves
            // past the rest of the current entry.
            for(ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // A new entry carrying only the name lets the output stream compute sizes and
                // checksum for whatever content is written.
                copy.putNextEntry(new ZipEntry(e.getName()));
                copy.write(e.getName().equals("xl/drawings/drawing1.xml") ? SHAPE.getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
            }
        }
        Workbook back = new Workbook(new com.selnotia.util.Workbook());
        back.reset(true);
        ZipPackage in = new ZipPackage(new ByteArrayInputStream(file.toByteArray()));
        StyleReader.create(in, back, 0).read();
        in.close();

        // written again, the book's own writer keeps them
        out = new ByteArrayOutputStream();
        zip = new ZipPackage(out);
        new XmlWriter(zip, back).write();
        zip.flush();
        Workbook again = new Workbook(new com.selnotia.util.Workbook());
        again.reset(true);
        in = new ZipPackage(new ByteArrayInputStream(out.toByteArray()));
        StyleReader.create(in, again, 0).read();
        in.close();

        for(Workbook b : new Workbook[] {back, again}) {
            Shape oval = b.getSheetAt(0).getFirstGRObject().getShape();
            // The ellipse preset comes back as shape type 3.
            assertEquals(3, oval.getShapeType());
            // accent1's 4472C4 is stored with red in the low byte, as 0xC47244.
            assertEquals(0xC47244, oval.getProperty(0x181));
            // The line colour FF0000 likewise becomes 0x0000FF.
            assertEquals(0x0000FF, oval.getProperty(0x1C0));
            // The line width is kept in the same EMU, 25400.
            assertEquals(25400, oval.getProperty(0x1CB));
            // rot counts 60000ths of a degree, so 5400000 is 90 degrees, held in 16.16 fixed point
            // as 90 << 16.
            assertEquals(90 << 16, oval.getProperty(0x004));
            assertEquals(1, oval.getAnchor().getFirstColumn());
            assertEquals(4, oval.getAnchor().getLastRow());
        }
    }
}

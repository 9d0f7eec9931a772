/*
 * Round-trips hand-written DrawingML through the converter and checks that shapes survive a first
 * read and also a second write and read. A package is built by writing a one-picture book and
 * swapping its drawing part for test XML. It is then read into a fresh book; read and write wrap
 * StyleReader and XmlWriter around in-memory zip packages. The tests cover a group of a rectangle
 * and a picture, a one-cell anchor sized only by its extent, and a non-rectangle preset kept on
 * output.
 */
package com.selnotia.drawing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.spreadsheet.XmlWriter;
import com.selnotia.ss.RowAccessor;
import com.selnotia.ss.SheetDrawing;
import com.selnotia.ss.Workbook;
import com.selnotia.xml.ZipPackage;

/** Drawing parts read and written through the converter: groups, one-cell anchors and descriptions. */
class DrawingXmlConverterTest {

    /**
     * Image bytes stored on the sheet by withDrawingPart; the group's picture must return them
     * unchanged after each read.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2,
            0, 0, 0, (byte) 0x90, 0x77, 0x53, (byte) 0xDE, 0, 0, 0, 12, 'I', 'D', 'A', 'T', 8, (byte) 0xD7, 99, (byte) 0xF8, (byte) 0xCF,
            (byte) 0xC0, 0, 0, 3, 1, 1, 0, 24, (byte) 0xDD, (byte) 0x8D, (byte) 0xB0, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42,
            0x60, (byte) 0x82};

    /**
     * Builds an xdr:from or xdr:to marker at the given zero-based column and row, with both
     * offsets 0.
     */
    private static String marker(String name, int col, int row) {
        return "<xdr:" + name + "><xdr:col>" + col + "</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>" + row + "</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:" + name + ">";
    }

    /**
     * Rectangle template filled in by String.format with id, name and description; every copy has
     * a solid fill of colour 00FF00.
     */
    private static final String RECT = "<xdr:sp macro=\"\" textlink=\"\"><xdr:nvSpPr><xdr:cNvPr id=\"%d\" name=\"%s\" descr=\"%s\"/><xdr:cNvSpPr/></xdr:nvSpPr>"
            + "<xdr:spPr><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom><a:solidFill><a:srgbClr val=\"00FF00\"/></a:solidFill></xdr:spPr></xdr:sp>";

    /**
     * The two-cell anchor spans B2 to E7 and holds group 2 with rectangle 3 and picture 4, whose
     * blip points at rId1; the one-cell anchor starts at G3 with an extent of 1219200 by 381000
     * EMU.
     */
    private static final String PART = "<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\""
            + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
            + "<xdr:twoCellAnchor editAs=\"absolute\">" + marker("from", 1, 1) + marker("to", 4, 6) + "<xdr:grpSp><xdr:nvGrpSpPr><xdr:cNvPr id=\"2\" name=\"Group 1\"/>"
            + "<xdr:cNvGrpSpPr/></xdr:nvGrpSpPr><xdr:grpSpPr/>" + String.format(RECT, 3, "Box", "inside")
            + "<xdr:pic><xdr:nvPicPr><xdr:cNvPr id=\"4\" name=\"Logo\"/><xdr:cNvPicPr/></xdr:nvPicPr><xdr:blipFill><a:blip r:embed=\"rId1\"/>"
            + "</xdr:blipFill><xdr:spPr><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></xdr:spPr></xdr:pic></xdr:grpSp><xdr:clientData/></xdr:twoCellAnchor>"
            + "<xdr:oneCellAnchor>" + marker("from", 6, 2) + "<xdr:ext cx=\"1219200\" cy=\"381000\"/>" + String.format(RECT, 5, "Note", "two columns wide")
            + "<xdr:clientData/></xdr:oneCellAnchor></xdr:wsDr>";

    private static Workbook read(byte[] file) throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        ZipPackage in = new ZipPackage(new ByteArrayInputStream(file));
        StyleReader.create(in, book, 0).read();
        in.close();
        return book;
    }

    private static byte[] write(Workbook book) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipPackage zip = new ZipPackage(out);
        new XmlWriter(zip, book).write();
        zip.flush();
        return out.toByteArray();
    }

    /** A package with a picture, whose drawing part another writer made: the given one. */
    private static byte[] withDrawingPart(String part) throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        // The picture is there so the written package has a drawing part to replace and an image
        // for the replacement's rId1 to reach.
        book.getSheetAt(0).addGRObject((short) 7, 1, 1, 2, 2).setImage(PNG);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try(ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(write(book)));
                ZipOutputStream copy = new ZipOutputStream(file)) {
            for(ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                copy.putNextEntry(new ZipEntry(e.getName()));
                // Every entry is copied under its own name; only xl/drawings/drawing1.xml gets the
                // given part's UTF-8 bytes instead of its own contents.
                copy.write(e.getName().equals("xl/drawings/drawing1.xml") ? part.getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
            }
        }
        return file.toByteArray();
    }

    @Test
    void aGroupAOneCellAnchorAndTheirSettingsAreReadAndWrittenBack() throws Exception {
        Workbook back = read(withDrawingPart(PART));
        // Each check runs on the first read and again on a read of that book written back out.
        for(Workbook b : new Workbook[] {back, read(write(back))}) {
            SheetDrawing drawing = b.getSheetAt(0).getDrawingMain();
            assertEquals(2, drawing.getCount());
            ShapeGroup group = (ShapeGroup) drawing.getShape(0);
            assertEquals(2, group.getChildCount());
            assertEquals("inside", group.getChild(0).description);
            // 0xFF00 is the RECT colour 00FF00 taken as a number.
            assertEquals(0xFF00, group.getChild(0).getProperty(0x181));
            assertArrayEquals(PNG, ((PictureObject) group.getChild(1)).getImage());
            Shape note = drawing.getShape(1);
            assertEquals("Note", note.getName());
            // 128 by 40 pixels from G3: into the column its width reaches, two rows of 20 pixels down
            assertEquals(6, note.getAnchor().getFirstColumn());
            // The extent is 40 pixels high (381000 / 9525), so starting at row 2 the anchor ends
            // in row 4.
            assertEquals(4, note.getAnchor().getLastRow());
            // The 128-pixel width (1219200 / 9525) carries the anchor past column 6, ending part
            // way into a later column.
            assertTrue(note.getAnchor().getLastColumn() > 6 && note.getAnchor().getLastColumnOffset() > 0);
            // The rewritten and reread anchor must end in the same column as the first read.
            assertEquals(back.getSheetAt(0).getDrawingMain().getShape(1).getAnchor().getLastColumn(), note.getAnchor().getLastColumn());
            // the size is kept: the anchor is written as moving with its cells but not sizing with them
            assertTrue(note.getClientAnchor().fixedSize && !note.getClientAnchor().fixedPosition);
        }
        // The sheet's first graphic object is the group, named by its cNvPr.
        RowAccessor first = back.getSheetAt(0).getFirstGRObject();
        assertEquals("Group 1", first.getShape().getName());
    }

    @Test
    void aShapeOfAnotherKindWhoseIdIsFourIsWrittenBack() throws Exception {
        String triangle = "<xdr:sp macro=\"\" textlink=\"\"><xdr:nvSpPr><xdr:cNvPr id=\"4\" name=\"Triangle 3\"/><xdr:cNvSpPr/></xdr:nvSpPr>"
                + "<xdr:spPr><a:prstGeom prst=\"triangle\"><a:avLst/></a:prstGeom></xdr:spPr></xdr:sp>";
        // Keeps the namespace declarations of PART and opens a two-cell anchor from B2 to E7 with
        // no editAs attribute.
        String start = PART.substring(0, PART.indexOf("<xdr:twoCellAnchor")) + "<xdr:twoCellAnchor>" + marker("from", 1, 1) + marker("to", 4, 6);
        // The triangle with id 4 appears once directly under the anchor and once inside group 2.
        String[] parts = { start + triangle + "<xdr:clientData/></xdr:twoCellAnchor></xdr:wsDr>",
                start + "<xdr:grpSp><xdr:nvGrpSpPr><xdr:cNvPr id=\"2\" name=\"Group 1\"/><xdr:cNvGrpSpPr/></xdr:nvGrpSpPr><xdr:grpSpPr/>"
                        + triangle + "</xdr:grpSp><xdr:clientData/></xdr:twoCellAnchor></xdr:wsDr>" };
        for (String part : parts) {
            String written = null;
            // Each part is packaged, read and written again; only the rewritten drawing part is
            // kept.
            try(ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(write(read(withDrawingPart(part)))))) {
                for(ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
                    if(e.getName().equals("xl/drawings/drawing1.xml"))
                        written = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The written XML is the failure message, so a mismatch shows what was produced.
            assertTrue(written.contains("prst=\"triangle\""), written);
        }
    }
}

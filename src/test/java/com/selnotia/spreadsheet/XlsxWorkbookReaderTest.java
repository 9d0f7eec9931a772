package com.selnotia.spreadsheet;

import com.selnotia.drawing.NoteShape;
import com.selnotia.drawing.Shape;
import com.selnotia.ss.SheetWindowView;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.xml.ZipPackage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class XlsxWorkbookReaderTest {

    private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String PKG = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String VML = "<xml xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\""
            + " xmlns:x=\"urn:schemas-microsoft-com:office:excel\"><v:shape id=\"_x0000_s1025\" type=\"#_x0000_t202\">"
            + "<x:ClientData ObjectType=\"Note\"><x:Anchor>2, 15, 0, 2, 4, 15, 4, 16</x:Anchor><x:Visible/>"
            + "<x:Row>1</x:Row><x:Column>1</x:Column></x:ClientData></v:shape></xml>";

    private static byte[] xlsx(String sheet1, String sheetRels, String[]... extra) throws Exception {
        String[][] parts = {
            {"_rels/.rels", "<Relationships xmlns=\"" + PKG + "\"><Relationship Id=\"rId1\" Type=\"" + REL
                + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>"},
            {"xl/workbook.xml", "<workbook xmlns=\"" + MAIN + "\" xmlns:r=\"" + REL + "\">"
                + "<sheets><sheet name=\"Data\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>"},
            {"xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"" + PKG + "\"><Relationship Id=\"rId1\" Type=\"" + REL
                + "/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>"},
            {"xl/worksheets/sheet1.xml", sheet1},
            {"xl/worksheets/_rels/sheet1.xml.rels", "<Relationships xmlns=\"" + PKG + "\">" + sheetRels + "</Relationships>"},
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for(String[][] group : new String[][][] {parts, extra}) {
                for(String[] part : group) {
                    zip.putNextEntry(new ZipEntry(part[0]));
                    zip.write(part[1].getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private static WorksheetImpl read(byte[] file) throws Exception {
        Workbook wb = new Workbook(new com.selnotia.util.Workbook());
        wb.reset(true);
        ZipPackage zip = new ZipPackage(new ByteArrayInputStream(file));
        StyleReader reader = StyleReader.create(zip, wb, 0);
        assertTrue(reader instanceof XlsxWorkbookReader);
        reader.read();
        zip.close();
        return wb.getSheetAt(0);
    }

    private static String worksheet(String body) {
        return "<worksheet xmlns=\"" + MAIN + "\" xmlns:r=\"" + REL + "\">" + body + "</worksheet>";
    }

    @Test
    void readsNotesWithTheirCommentsAndDrawingShapes() throws Exception {
        WorksheetImpl sheet = read(xlsx(
            worksheet("<sheetData/><drawing r:id=\"rId3\"/><legacyDrawing r:id=\"rId1\"/>"),
            "<Relationship Id=\"rId1\" Type=\"" + REL + "/vmlDrawing\" Target=\"../drawings/vmlDrawing1.vml\"/>"
                + "<Relationship Id=\"rId2\" Type=\"" + REL + "/comments\" Target=\"../comments1.xml\"/>"
                + "<Relationship Id=\"rId3\" Type=\"" + REL + "/drawing\" Target=\"../drawings/drawing1.xml\"/>",
            new String[] {"xl/drawings/vmlDrawing1.vml", VML},
            new String[] {"xl/comments1.xml", "<comments xmlns=\"" + MAIN + "\"><authors><author>Ann</author></authors>"
                + "<commentList><comment ref=\"B2\" authorId=\"0\"><text><r><rPr><b/></rPr><t>Ann:</t></r>"
                + "<r><t xml:space=\"preserve\"> check</t></r></text></comment></commentList></comments>"},
            new String[] {"xl/drawings/drawing1.xml", "<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\">"
                + "<xdr:twoCellAnchor><xdr:from><xdr:col>3</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>5</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from>"
                + "<xdr:to><xdr:col>6</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>9</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to>"
                + "<xdr:pic><xdr:nvPicPr><xdr:cNvPr id=\"2\" name=\"Logo\"/></xdr:nvPicPr></xdr:pic><xdr:clientData/></xdr:twoCellAnchor></xdr:wsDr>"}));

        assertEquals(1, sheet.countNotes());
        NoteShape note = sheet.getNoteAt(0);
        assertEquals(1, note.getRow());
        assertEquals(1, note.getColumn());
        assertEquals("Ann", note.getAuthor());
        assertEquals("Ann: check", note.text.content.toString());
        assertTrue(note.isVisible());

        Shape picture = null;
        for(int i = 0; i < sheet.getDrawingMain().getCount(); i++) {
            if(sheet.getDrawingMain().getShape(i).info.type == Shape.OBJ_PICTURE) {
                picture = sheet.getDrawingMain().getShape(i);
            }
        }
        assertNotNull(picture);
        assertEquals("Logo", picture.getName());
        assertEquals(5, picture.getAnchor().getFirstRow());
        assertEquals(6, picture.getAnchor().getLastColumn());
    }

    @Test
    void notesWithoutCommentsPartAreDropped() throws Exception {
        WorksheetImpl sheet = read(xlsx(
            worksheet("<sheetData/><legacyDrawing r:id=\"rId1\"/>"),
            "<Relationship Id=\"rId1\" Type=\"" + REL + "/vmlDrawing\" Target=\"../drawings/vmlDrawing1.vml\"/>",
            new String[] {"xl/drawings/vmlDrawing1.vml", VML}));

        assertEquals(0, sheet.countNotes());
    }

    @Test
    void protectedActionsAndFrozenPanes() throws Exception {
        WorksheetImpl sheet = read(xlsx(
            worksheet("<sheetViews><sheetView workbookViewId=\"0\" zoomScale=\"150\"><pane ySplit=\"2\" topLeftCell=\"A3\""
                + " activePane=\"bottomLeft\" state=\"frozen\"/><selection pane=\"bottomLeft\" activeCell=\"C4\" sqref=\"C4\"/>"
                + "</sheetView></sheetViews><sheetData/>"
                + "<sheetProtection password=\"CC1A\" sheet=\"1\" formatCells=\"0\" selectLockedCells=\"1\"/>"),
            ""));

        assertTrue(sheet.isProtected());
        assertTrue(sheet.isPasswordProtected());
        assertTrue(sheet.isAllowed(1 << 2));       // formatCells="0": formatting cells stays allowed
        assertFalse(sheet.isAllowed(1 << 4));      // formatRows not given: protected
        assertFalse(sheet.isAllowed(1 << 10));     // selectLockedCells="1": locked cells can't be selected
        assertTrue(sheet.isAllowed(1 << 14));      // unlocked cells can
        assertTrue(sheet.isAllowed(1));            // objects not given on a protected sheet: editable

        SheetWindowView view = sheet.getDefaultView();
        assertEquals(150, view.getZoom());
        assertTrue(view.isFrozen());
        assertEquals(2, view.getSplitRow());
        assertEquals(2, view.getActivePane());
        assertEquals(3, view.getPaneSelection(2).getActiveRow());
        assertEquals(2, view.getPaneSelection(2).getActiveColumn());
    }

    @Test
    void cellValuesSharedFormulasAndLayoutOfAPackageWithoutStyles() throws Exception {
        WorksheetImpl sheet = read(xlsx(
            worksheet("<cols><col min=\"2\" max=\"3\" width=\"20\" customWidth=\"1\"/></cols><sheetData>"
                + "<row r=\"1\"><c r=\"A1\"><v>3</v></c><c r=\"B1\"><f t=\"shared\" ref=\"B1:B2\" si=\"0\">A1*2</f><v>6</v></c></row>"
                + "<row r=\"2\" ht=\"30\" customHeight=\"1\"><c r=\"A2\"><v>4</v></c><c r=\"B2\"><f t=\"shared\" si=\"0\"/><v>8</v></c>"
                + "<c r=\"C2\" t=\"inlineStr\"><is><t>inline</t></is></c><c r=\"D2\" t=\"e\"><v>#DIV/0!</v></c><c r=\"E2\" t=\"d\"><v>2020-01-01T00:00:00</v></c></row>"
                + "</sheetData>"),
            ""));

        assertEquals(3.0, sheet.getNumber(0, 0));
        assertEquals("A2*2", sheet.getFormula(1, 1));
        assertEquals(8.0, sheet.getNumber(1, 1));
        assertEquals("inline", sheet.getText(1, 2));
        assertEquals(2, sheet.getCell(1, 3).getErrorCode());
        assertEquals(43831.0, sheet.getNumber(1, 4));
        assertEquals(600, sheet.rowInfos.get(1).getSize());
        assertEquals(20 * 256, sheet.colInfos.get(2).getSize());
    }
}

/*
 * Parses a hand-written VML check box with CheckBoxVmlParser into a fresh sheet and checks the
 * FormControl it creates. The control's type, shape id, cell anchor computed from the style, fill,
 * text, checked state, flat look and linked cell are all compared. createShape runs first on the
 * element, and its result is passed with the same element to parseShape.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.selnotia.drawing.ObjectData;
import com.selnotia.ss.FormControl;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

/** A check box of a VML drawing read into its sheet by the VML shape parser. */
class CheckBoxVmlParserTest {

    /**
     * The default factory is not namespace aware, so prefixed names such as v:shape stay as
     * written.
     */
    private static Element shape(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    void aCheckBoxPlacedByItsStyleTakesItsStateLinkFillAndFlatLook() throws Exception {
        Workbook book = new Workbook(new com.selnotia.util.Workbook());
        book.reset(true);
        WorksheetImpl sheet = book.getSheetAt(0);
        // Column width is held in 1/256 of a character; times the book's character pixels gives
        // pixels, and times 0.75 gives points.
        double colPoints = sheet.getColWidth(0) / 256.0 * book.getCharPixels() * 0.75;
        // Row height is held in twentieths of a point.
        double rowPoints = sheet.getRowHeight(0) / 20.0;
        // from the middle of C3 to the start of E5
        String style = "position:absolute;margin-left:" + 2.5 * colPoints + "pt;margin-top:" + 2.5 * rowPoints + "pt;width:"
                + 1.5 * colPoints + "pt;height:" + 1.5 * rowPoints + "pt";
        // The digits after _s in the id, 1027, become the shape id.
        Element vml = shape("<v:shape xmlns:v='urn:v' xmlns:x='urn:x' id='_x0000_s1027' style='" + style + "' fillcolor='#102030'>"
                + "<v:textbox><div>Paid</div></v:textbox><x:ClientData ObjectType='Checkbox'><x:FmlaLink>$D$1</x:FmlaLink>"
                + "<x:Checked>1</x:Checked><x:NoThreeD/></x:ClientData></v:shape>");
        CheckBoxVmlParser parser = new CheckBoxVmlParser();
        // parseShape reports true once the shape is placed on the sheet.
        assertTrue(parser.parseShape(vml, parser.createShape(vml, sheet), null, null));

        FormControl box = (FormControl) sheet.getFirstGRObject().getShape();
        assertEquals(11, box.info.type);
        assertEquals(1027, box.getShapeId());
        ObjectData anchor = box.getAnchor();
        // placed as the book's shapes are, by an embedded object
        assertTrue(anchor instanceof com.selnotia.ss.EmbeddedObject);
        assertEquals(2, anchor.getFirstColumn());
        // A left edge at 2.5 columns lands in column 2 with offset 512, half of 1024; the delta of
        // 2 absorbs rounding from the point conversion.
        assertEquals(512, anchor.getFirstColumnOffset(), 2);
        assertEquals(2, anchor.getFirstRow());
        assertEquals(4, anchor.getLastColumn());
        // The right edge at 2.5 + 1.5 = 4 columns falls exactly at the start of column E, so its
        // offset is 0.
        assertEquals(0, anchor.getLastColumnOffset(), 2);
        // fillcolor #102030 is stored with its bytes reversed, red in the low byte, giving
        // 0x302010.
        assertEquals(0x302010, box.getProperty(0x181));
        assertEquals("Paid", box.text.content.getText());
        assertEquals(1, box.getSettings().getCheckedState());
        assertFalse(box.getSettings().isThreeD());
        // $D$1 links to column index 3, counting A as 0.
        assertEquals(3, box.getLinkedRange(0).getTopLeft().getCol());
        assertTrue(box.getXml().contains("FmlaLink"));
    }
}

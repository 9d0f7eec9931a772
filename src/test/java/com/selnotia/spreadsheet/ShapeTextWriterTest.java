/*
 * Builds a TextBody with body and paragraph properties, one string and two runs, writes it through
 * ShapeTextWriter.writeTxBody into a StringWriter and checks the XML text. Each RunProperties is
 * interned against a Font2 before it is added to the runs, and each run starts at the character
 * index passed to add.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.selnotia.font.Font2;
import com.selnotia.ss.Workbook;
import com.selnotia.text.RichTextRuns;
import com.selnotia.text.RichTextUtil;
import com.selnotia.text.RunProperties;
import com.selnotia.text.TextBody;
import com.selnotia.util.XmlWriter;

/** The DrawingML text body of a shape: body and paragraph properties and the text cut into its runs. */
class ShapeTextWriterTest {

    @Test
    void textBodyIsWrittenWithItsAnchorAlignmentAndRuns() {
        com.selnotia.util.Workbook context = new com.selnotia.util.Workbook();
        Workbook book = new Workbook(context);
        book.initDefaults();
        TextBody body = new TextBody();
        body.getProperties().setBodyPropertiesPresent(true);
        // Anchor 1 is written as anchor="ctr" and alignment 2 as algn="ctr", each with its present
        // flag set.
        body.getProperties().setAnchor(1);
        body.getProperties().setParagraphPropertiesPresent(true);
        body.getProperties().setAlignment(2);
        body.setRichText(new RichTextUtil().append("Hello world & more"));
        RichTextRuns runs = new RichTextRuns();
        RunProperties bold = new RunProperties(book.getFontTable());
        bold.bold = true;
        bold.setFontName("Arial");
        bold.intern(new Font2(context));
        // Runs starting at 0 and 5 split the text into Hello and the rest, so two a:r elements
        // come out.
        runs.add(bold, 0);
        RunProperties plain = new RunProperties(book.getFontTable());
        // The second run keeps default properties.
        plain.intern(new Font2(context));
        runs.add(plain, 5);
        body.setRuns(runs);

        StringWriter out = new StringWriter();
        new ShapeTextWriter(book, null).writeTxBody(body, new XmlWriter(out));
        String xml = out.toString();
        assertTrue(xml.startsWith("<xdr:txBody><a:bodyPr anchor=\"ctr\"/><a:lstStyle/><a:p><a:pPr algn=\"ctr\"/>"), xml);
        // the bold run gives its face, size (11 points in hundredths) and weight
        assertTrue(xml.contains("<a:rPr b=\"1\" i=\"0\" sz=\"1100\"><a:latin typeface=\"Arial\" charset=\"0\"/>"), xml);
        assertTrue(xml.contains("<a:t>Hello</a:t>"), xml);
        // The ampersand is escaped in the written text.
        assertTrue(xml.contains("<a:t> world &amp; more</a:t>"), xml);
        assertTrue(xml.endsWith("</a:p></xdr:txBody>"), xml);
        // Splitting on <a:r> yields one piece more than the number of runs.
        assertEquals(2, xml.split("<a:r>").length - 1);
    }
}

/*
 * Parses a DrawingML txBody with two paragraphs through TextBodyReader.parseTextBody and checks
 * the resulting TextBody. The check covers the joined text, the body properties taken from bodyPr
 * and pPr, and the runs with their start offsets and fonts.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.selnotia.text.TextBody;
import com.selnotia.xml.XmlUtil;

/** DrawingML text bodies read into text with its properties and runs. */
class TextBodyReaderTest
{
	@Test
	void bodyParagraphAndRunPropertiesAreRead() throws Exception
	{
		String xml = "<xdr:txBody xmlns:xdr=\"x\" xmlns:a=\"a\"><a:bodyPr anchor=\"ctr\" rot=\"5400000\" vertOverflow=\"clip\"/>"
				+ "<a:p><a:pPr algn=\"r\"/><a:r><a:t>Net </a:t></a:r><a:r><a:rPr b=\"1\" sz=\"1400\"/><a:t>total</a:t></a:r></a:p>"
				+ "<a:p><a:r><a:t>2024</a:t></a:r></a:p></xdr:txBody>";
		Element body = XmlUtil.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Workbook book = new Workbook();
		book.initDefaults();
		TextBody text = new TextBody();
		new TextBodyReader(book, null).parseTextBody(text, body);

		// Paragraphs are joined with a newline.
		assertEquals("Net total\n2024", text.getText());
		assertEquals(1, text.getProperties().getAnchor());
		// rot is in 60000ths of a degree, so 5400000 is 90 degrees. It is read back as -90.
		assertEquals(-90, text.getProperties().getRotation());
		assertFalse(text.getProperties().isAutoGrow());
		assertEquals("clip", text.getProperties().vertOverflow);
		// algn="r" is read as 3 and anchor="ctr" as 1.
		assertEquals(3, text.getProperties().getAlignment());
		assertEquals(3, text.getRuns().getCount());
		// Three runs, "Net ", "total" and "2024", so the second run starts at offset 4.
		assertEquals(4, text.getRuns().getStart(1));
		assertTrue(text.getRuns().getProperties(1).getFont().isBold());
		// sz="1400" is 14 points in hundredths of a point. The font stores it as 280, twentieths
		// of a point.
		assertEquals(280, text.getRuns().getProperties(1).getFont().getHeight());
		assertFalse(text.getRuns().getProperties(0).getFont().isBold());
	}
}

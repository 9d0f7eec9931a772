/*
 * Serializes the text of drawing shapes as DrawingML markup through an XmlWriter. writeTxBody
 * wraps a TextBody in xdr:txBody with body properties, an empty list style and one paragraph,
 * while writeShapeText writes a solid fill of the shape's fill color followed by the same list
 * style and paragraph for a plain string. Both reach writeParagraphs, whose paragraph properties
 * include default run properties taken from the shape field; only writeShapeText sets that field,
 * so text written through writeTxBody gets them only after a writeShapeText call on the same
 * instance. Colors are resolved to literal RGB, and run fonts are compared against the workbook
 * default font to decide which run properties are written.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartSettings;
import com.selnotia.chart.ChartShape;
import com.selnotia.font.Font2;
import com.selnotia.format.Color2;
import com.selnotia.format.FontView;
import com.selnotia.model.ColorRef;
import com.selnotia.ss.Workbook;
import com.selnotia.text.RichTextRuns;
import com.selnotia.text.RichTextUtil;
import com.selnotia.text.TextBody;
import com.selnotia.text.TextProperties;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.XmlWriter;

public class ShapeTextWriter {
	/**
	 * Supplies the palette for palette colors and the default font that run properties are
	 * compared against.
	 */
	Workbook workbook;
	Object source;
	/**
	 * Set by writeShapeText and kept afterward; writeDefaultRunProps reads it for the defaults.
	 */
	ChartShape shape;

	public ShapeTextWriter(Workbook workbook, Object source) {
		this.workbook = workbook;
		this.source = source;
	}

	/**
	 * Children are written in the order bodyPr, lstStyle, p, and the last endElement closes
	 * xdr:txBody.
	 */
	public void writeTxBody(TextBody body, XmlWriter xml) {
		xml.startElement("xdr:txBody");
		writeBodyPr(body.getProperties(), xml);
		writeLstStyle(body, xml);
		writeParagraphs(body, xml);
		xml.endElement();
	}

	public void writeShapeText(ChartShape shape, XmlWriter xml, String text) {
		// The shape must be stored before writeParagraphs runs, because writeDefaultRunProps reads
		// it to write a:defRPr.
		this.shape = shape;
		TextBody body = new TextBody();
		if (shape instanceof ChartSettings)
			text = null; // no text for settings
		// With text null the body gets no rich text, so writeParagraphs writes a paragraph holding
		// only its properties.
		if (text != null)
			body.setRichText(new RichTextUtil().append(text));
		// Unlike writeTxBody, no bodyPr is written here and the fill comes first.
		writeSolidFill(shape.getFillColor(), xml);
		writeLstStyle(body, xml);
		writeParagraphs(body, xml);
	}

	/**
	 * The color becomes a literal srgbClr: a palette color looked up in the workbook palette,
	 * any other by its RGB value.
	 */
	private void writeSolidFill(ColorRef color, XmlWriter xml) {
		xml.startElement("a:solidFill");
		xml.startElement("a:srgbClr");
		// The palette lookup is used only for indices 0 to 63 whose stored RGB still equals the
		// default for that index; with a changed RGB, the RGB itself is written even for a palette
		// index.
		if (color.getIndex() >= 0 && color.getIndex() < 64 && color.getRgb() == ColorRef.defaultRgb(color.getIndex()))
			xml.attribute("val", getHexColor(color.getIndex()));
		else
			xml.attribute("val", hex(color.getRgb()));
		xml.endElement();
		xml.endElement();
	}

	private String getHexColor(int index) {
		return hex(workbook.getPalette().getColor(index));
	}

	private static String hex(int k) {
		CharBuffer builder = new CharBuffer();
		// Only the low 24 bits are passed, so any high byte is dropped; e.g. 0xFF336699 is passed
		// as 0x336699.
		builder.appendHex(k & 0xFFFFFF, 6);
		return builder.toString();
	}

	// xml rotation angles are in 1/60000 of a degree
	protected static double angleUnitsPerDegree = 60000.0;

	/**
	 * Writes the a:bodyPr element.
	 */
	private void writeBodyPr(TextProperties bodyProps, XmlWriter xml) {
		xml.startElement("a:bodyPr");
		if (bodyProps.isBodyPropertiesPresent()) {
			int vertType = bodyProps.getVertical();
			// Rotation is written only for vertical type 4; e.g. a rotation of 90 degrees becomes
			// -(int)(90 * 60000) = -5400000, and every other type passes 0.0, the same value given
			// as default.
			double angle = vertType == 4 ? -(int) (bodyProps.getRotation() * angleUnitsPerDegree) : 0.0;
			xml.attributeWithDefault("rot", angle, 0.0);
			// getVerticalType maps type 4 to horz as well, since its turn is carried by rot.
			xml.attributeWithDefault("vert", getVerticalType(vertType), "horz");
		}
		// Overflow settings come from their own fields and are written whether or not body
		// properties are present.
		if (bodyProps.vertOverflow != null)
			xml.attributeWithDefault("vertOverflow", bodyProps.vertOverflow, "overflow");
		if (bodyProps.horzOverflow != null)
			xml.attributeWithDefault("horzOverflow", bodyProps.horzOverflow, "overflow");
		if (bodyProps.isBodyPropertiesPresent()) {
			// Anchor codes other than 1 to 4 fall to t.
			xml.attribute("anchor", getAnchorType(bodyProps.getAnchor()));
		}
		xml.endElement();
	}

	private String getVerticalType(int vertType) {
		switch (vertType) {
		case 0:
		case 4:
			return "horz";
		case 2:
			return "vert270";
		case 1:
			return "wordArtVert";
		case 3:
			return "eaVert";
		}
		// Reached for any type other than 0 to 4.
		return null;
	}

	private String getAnchorType(int anchor) {
		switch (anchor) {
		case 1:
			return "ctr";
		case 2:
			return "b";
		case 3:
			return "just";
		case 4:
			return "dist";
		default:
			return "t";
		}
	}

	private void writeLstStyle(TextBody body, XmlWriter xml) {
		xml.startElement("a:lstStyle");
		xml.endElement();
	}

	private void writeParagraphs(TextBody body, XmlWriter xml) {
		String text = body.getText();
		// Text that is null or only whitespace becomes empty, so the paragraph holds a:pPr alone
		// and no run.
		if (text == null || text.trim().isEmpty())
			text = "";
		Font2 defaultFont = workbook.getDefaultFont();
		xml.startElement("a:p");
		writeParagraphProps(body, xml);
		if (text.isEmpty()) {
			xml.endElement();
			return;
		}
		RichTextRuns runs = body.getRuns();
		// Without runs the whole text becomes one run with no font, so writeRun writes no a:rPr.
		if (runs == null || runs.getCount() <= 0)
			writeRun(body, defaultFont, null, text, xml);
		else {
			int runCount = runs.getCount();
			for (int i = 0; i < runCount; i++) {
				int from = runs.getStart(i);
				String substring;
				// Each run spans from its start to the next run's start, and the last one to the
				// end; e.g. starts 0 and 5 over "Hello world" give "Hello" and " world". Starts
				// must rise and lie within the text, or substring throws.
				if (i == runCount - 1)
					substring = text.substring(from);
				else
					substring = text.substring(from, runs.getStart(i + 1));
				writeRun(body, defaultFont, runs.getProperties(i).getFont(), substring, xml);
			}
		}
		xml.endElement();
	}

	private void writeParagraphProps(TextBody body, XmlWriter xml) {
		TextProperties bodyProps = body.getProperties();
		xml.startElement("a:pPr");
		// algn is written only when paragraph properties are present; getAlignType returns null
		// for codes it does not map.
		if (bodyProps.isParagraphPropertiesPresent())
			xml.attribute("algn", getAlignType(bodyProps.getAlignment()));
		// Reading order 2 marks the paragraph right-to-left.
		if (bodyProps.getReadingOrder() == 2)
			xml.attribute("rtl", "1");
		writeDefaultRunProps(body, xml);
		xml.endElement();
	}

	private String getAlignType(int align) {
		switch (align) {
		case 2:
			return "ctr";
		case 5:
			return "just";
		case 3:
			return "r";
		case 7:
			return "dist";
		case 0:
		case 1:
			return "l";
		default:
			return null;
		}
	}

	private void writeRun(TextBody body, Font2 defaultFont, Font2 runFont, String text, XmlWriter xml) {
		xml.startElement("a:r");
		// Run properties are written only when the run has a font and compare returns 1 against
		// the default font; otherwise the run takes the paragraph defaults.
		if (runFont != null && runFont.compare(defaultFont) == 1) {
			xml.startElement("a:rPr");
			xml.attribute("b", runFont.isBold() ? "1" : "0");
			xml.attribute("i", runFont.isItalic() ? "1" : "0");
			// The font's outline flag is written as strike through, and below its shadow flag as
			// underline, each only when it differs from the default font.
			boolean strike = runFont.isOutline();
			if (strike != defaultFont.isOutline())
				xml.attribute("strike", strike ? "sngStrike" : "noStrike");
			// Height is divided by 20 and scaled by 100; e.g. a height of 240 gives 240 / 20 * 100
			// = 1200.
			xml.attribute("sz", (short) (runFont.getHeight() / 20.0 * 100));
			boolean underline = runFont.isShadow();
			if (underline != defaultFont.isShadow())
				xml.attribute("u", underline ? "sng" : "none");
			// A fill is written only when the color differs from the default font's.
			if (runFont.getColor() != null && (defaultFont.getColor() == null || !runFont.getColor().equals(defaultFont.getColor()))) {
				writeSolidFill(runFont.getColor(), xml);
			}
			// The same typeface is written for Latin, East Asian and complex script text.
			writeRunFont("a:latin", runFont, xml);
			writeRunFont("a:ea", runFont, xml);
			writeRunFont("a:cs", runFont, xml);
			xml.endElement();
		}
		xml.startElement("a:t");
		xml.writeText(XmlEscaper.escape(text));
		xml.endElement();
		xml.endElement();
	}

	private void writeRunFont(String elem, Font2 font, XmlWriter xml) {
		xml.startElement(elem);
		xml.attribute("typeface", font.getFontName());
		// The charset is written only for 0, 1 or 2.
		int charset = font.charset;
		if (charset == 0 || charset == 1 || charset == 2)
			xml.attribute("charset", charset);
		xml.endElement();
	}

	private void writeDefaultFont(String elem, FontView font, XmlWriter xml) {
		xml.startElement(elem);
		xml.attribute("typeface", font.getFontName());
		// the view gives the charset as its font weight
		int charset = font.getFontWeight();
		if (charset == 0 || charset == 1 || charset == 2)
			xml.attribute("charset", charset);
		xml.endElement();
	}

	/**
	 * Writes nothing until writeShapeText has set a shape, whose font gives the defaults. The
	 * view of a font gives strike through as its outline and underline as its shadow.
	 */
	private void writeDefaultRunProps(TextBody body, XmlWriter xml) {
		if (shape == null)
			return;
		FontView font = shape.getFont() == null ? null : shape.getFont().createView(null);

		if (font != null) {
			xml.startElement("a:defRPr");
			// Unlike writeRun, every attribute is written here without comparison to the workbook
			// default font.
			xml.attribute("b", font.isBoldSet() ? "1" : "0");
			xml.attribute("i", font.isItalicSet() ? "1" : "0");
			xml.attribute("strike", font.isOutlineSet() ? "sngStrike" : "noStrike");
			// Same scaling as in writeRun; e.g. a size of 200 gives 1000.
			xml.attribute("sz", (short) (font.getFontSize() / 20.0 * 100));
			xml.attribute("u", font.isShadow() ? "sng" : "none");
			// An automatic text color writes no color, leaving the text fill to the parent.
			if (shape.getColor() != ColorRef.AUTO_FOREGROUND) {
				Color2 color = new Color2(shape.getColor());
				writeSolidFill(color, xml);
			}
			// 0 - ANSI_CHARSET, 1 - DEFAULT_CHARSET, 2 - SYMBOL_CHARSET
			writeDefaultFont("a:latin", font, xml);
			writeDefaultFont("a:ea", font, xml);
			writeDefaultFont("a:cs", font, xml);
			xml.endElement();
		}
	}
}

/*
 * Tests reading from a zip package. Part names may start with a slash and are matched regardless
 * of case, and a missing part gives null. The XmlUtil DOM helpers look up children and attributes.
 * RelationshipSet hands out new ids and finds targets by type, and EscapeUtil decodes _xHHHH_
 * escapes.
 */
package com.selnotia.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.selnotia.util.EscapeUtil;

class PackageReadingTest {
    /**
     * Builds an archive in memory holding one entry with the given name and UTF-8 content.
     */
    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    void partsAreFoundWithALeadingSlashIgnoringCaseAndMissingPartsAreNull() throws Exception {
        ZipPackage pkg = new ZipPackage(new ByteArrayInputStream(zip("xl/workbook.xml",
                "<workbook xmlns:r='urn:r'><sheets><sheet name='A' r:id='rId1'/><x:sheet xmlns:x='urn:x' name='B'/>"
                        + "</sheets></workbook>")));
        assertNull(pkg.getEntry("/xl/styles.xml"));
        // The name differs from the stored entry in case and in its leading slash, and still finds
        // it.
        Document doc = XmlUtil.parse(pkg.getEntryStream("/XL/Workbook.xml"));
        Element sheets = XmlUtil.getChild(doc.getDocumentElement(), "sheets");
        // Both the plain sheet and the prefixed x:sheet are counted as sheet children.
        assertEquals(2, XmlUtil.getChildren(sheets, "sheet").getLength());
        Element first = XmlUtil.getChild(sheets, "sheet");
        assertEquals("rId1", XmlUtil.getAttribute(first, "r:id"));
        assertNull(XmlUtil.getAttribute(first, "state"));
        // A missing attribute reads as 0 through getIntAttribute and as null through getAttribute.
        assertEquals(0, XmlUtil.getIntAttribute(first, "sheetId"));
        // A part that doesn't exist leads to a null document, not an exception.
        assertNull(XmlUtil.parse(pkg.getInputStream("/xl/missing.xml")));
    }

    @Test
    void nextIdSkipsIdsInUseAndTypeLookupIgnoresCase() {
        RelationshipSet set = new RelationshipSet();
        set.put("rId2", new Relationship("worksheets/sheet1.xml", "http://x/Worksheet", "rId2", false));
        // With only rId2 in use, the next id is rId3, not the free rId1.
        assertEquals("rId3", set.nextId());
        set.put("rId1", new Relationship("styles.xml", "http://x/styles", "rId1", false));
        // The lookup type differs in case from the stored one and still matches.
        assertEquals("worksheets/sheet1.xml", set.getTargetByType("http://x/worksheet"));
        assertNull(set.getTargetByType("http://x/theme"));
    }

    @Test
    void escapesDecodeExceptAnEscapedUnderscore() {
        assertEquals("a\tb", EscapeUtil.decode("a_x0009_b"));
        // _x005F_ decodes to a plain underscore, and the text after it is left as it stands
        // instead of being decoded again.
        assertEquals("_x0041_", EscapeUtil.decode("_x005F_x0041_"));
        // A sequence that isn't hex is left unchanged.
        assertEquals("_xZZ_", EscapeUtil.decode("_xZZ_"));
    }
}

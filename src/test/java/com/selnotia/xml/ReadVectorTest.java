/*
 * Tests AttributeReader.readVector on an extended-properties part. Each vt:vector under a heading
 * element comes back as standalone XML with its prefix declared, and an empty element gives null.
 * Afterwards the element walk carries on with the following siblings.
 */
package com.selnotia.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReadVectorTest {
    enum El { Properties, HeadingPairs, TitlesOfParts, Company, vt_vector }

    private static final String EXT = "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties";
    private static final String VT = "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes";

    private static AttributeReader open(String xml) throws XmlParseException {
        XmlNamespaces ns = new XmlNamespaces(EXT);
        ns.addNamespace("vt", VT);
        // Passing null for the attribute enum leaves no attributes mapped in this walk.
        return new XmlParser().parse(ns, El.class, null,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    void vectorsOfAppPropertiesAreKeptAsXmlAndTheWalkGoesOn() throws Exception {
        AttributeReader r = open("<Properties xmlns='" + EXT + "' xmlns:vt='" + VT + "'>"
                + "<HeadingPairs><vt:vector size='2' baseType='variant'><vt:variant><vt:lpstr>Worksheets</vt:lpstr></vt:variant>"
                + "<vt:variant><vt:i4>2</vt:i4></vt:variant></vt:vector></HeadingPairs>"
                + "<TitlesOfParts><vt:vector size='2' baseType='lpstr'><vt:lpstr>A &amp; B</vt:lpstr><vt:lpstr>Two</vt:lpstr></vt:vector></TitlesOfParts>"
                + "<HeadingPairs/>"
                + "<Company>Acme</Company></Properties>");
        List<Object> read = new ArrayList<>();
        Map<String, String> ns = new HashMap<>();
        for (Object e : r.elements()) {
            switch ((El) e) {
                case HeadingPairs:
                case TitlesOfParts:
                    // Consumes the element's vector subtree, so the loop's next step moves to the
                    // following sibling and not into the vector.
                    read.add(r.readVector(null, ns));
                    break;
                case Company:
                    read.add(r.getText());
                    break;
                default:
                    break;
            }
        }
        // Entities stay escaped in the output, and the vt prefix is declared on the vector because
        // it was declared outside.
        assertEquals("<vt:vector xmlns:vt=\"" + VT + "\" size=\"2\" baseType=\"variant\"><vt:variant><vt:lpstr>Worksheets</vt:lpstr></vt:variant>"
                + "<vt:variant><vt:i4>2</vt:i4></vt:variant></vt:vector>", read.get(0));
        assertEquals("<vt:vector xmlns:vt=\"" + VT + "\" size=\"2\" baseType=\"lpstr\"><vt:lpstr>A &amp; B</vt:lpstr><vt:lpstr>Two</vt:lpstr></vt:vector>",
                read.get(1));
        // The empty HeadingPairs has no vector, so readVector returns null.
        assertNull(read.get(2));
        assertEquals("Acme", read.get(3));
        // readVector also records each prefix it declares in the map passed in.
        assertEquals(VT, ns.get("vt"));
    }
}

/*
 * Tests AttributeReader, a streaming reader that maps XML element and attribute names to enum
 * constants. Names are resolved through registered namespace prefixes, and a prefix joins the
 * local name with an underscore, so r:id becomes r_id. Elements and attributes that don't map are
 * skipped along with their content. Nested walks go one level deeper each time. The value getters
 * read attribute text inside an attribute walk and element text outside it, and raise
 * XmlParseException on values they can't convert. outerXml and readVector copy a subtree back out
 * as text.
 */
package com.selnotia.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AttributeReaderTest {
    enum El { table, tableColumns, tableColumn, autoFilter, extLst, ext, x14_table }

    enum At { name, id, count, ref, r_id, altText }

    /**
     * Namespace URIs only; the parser looks them up by string and never fetches them.
     */
    private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String X14 = "http://schemas.microsoft.com/office/spreadsheetml/2009/9/main";

    private static AttributeReader open(String xml) throws XmlParseException {
        XmlNamespaces ns = new XmlNamespaces(MAIN);
        ns.addNamespace("r", REL);
        ns.addNamespace("x14", X14);
        // The trailing null is passed through unchanged in every call here.
        return new XmlParser().parse(ns, El.class, At.class,
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
    }

    /**
     * The root carries one attribute with no matching constant, the foo element holds a
     * tableColumn that should never be reached, and the extension sits two levels down under a
     * prefix.
     */
    private static final String TABLE = "<table xmlns='" + MAIN + "' xmlns:r='" + REL + "' xmlns:x14='" + X14 + "'"
            + " id='3' name='Sales' ref='A1:B4' r:id='rId7' unknown='x'>"
            + "<foo><tableColumn name='hidden'/></foo>"
            + "<tableColumns count='2'><tableColumn id='1' name='Region'>skipped<b/></tableColumn>"
            + "<tableColumn id='2' name='Total'/></tableColumns>"
            + "<extLst><ext><x14:table altText='Summary'/></ext></extLst>"
            + "</table>";

    @Test
    void walksMappedElementsAndAttributesSkippingUnknownOnes() throws Exception {
        AttributeReader reader = open(TABLE);
        Map<At, String> rootAttributes = new HashMap<>();
        for(Object a : reader.attributes()) {
            rootAttributes.put((At) a, reader.stringValue());
        }
        assertEquals("3", rootAttributes.get(At.id));
        assertEquals("rId7", rootAttributes.get(At.r_id));
        // id, name, ref and r:id match constants; unknown is skipped, which leaves four.
        assertEquals(4, rootAttributes.size());

        List<String> seen = new ArrayList<>();
        for(Object e : reader.elements()) {
            seen.add(e.toString());
            if(e == El.tableColumns) {
                // Walks only the tableColumn children of the current element; text and the b
                // element inside a column are passed over.
                for(Object c : reader.children(El.tableColumn)) {
                    for(Object a : reader.getAttributes(At.name)) {
                        seen.add(reader.getValue());
                    }
                }
            }
            else if(e == El.extLst) {
                // Each call to elements() goes one level below the element the walk is on: ext
                // first, then x14:table.
                for(Object ext : reader.elements()) {
                    for(Object inner : reader.elements()) {
                        seen.add(inner.toString());
                        seen.add(XmlUtil.getAttribute(reader, At.altText));
                    }
                }
            }
        }
        // foo never appears, and neither does its tableColumn named "hidden", so skipped elements
        // are skipped whole.
        assertEquals(List.of("tableColumns", "Region", "Total", "extLst", "x14_table", "Summary"), seen);
        reader.close();
    }

    @Test
    void valueMethodsReadElementTextOutsideAnAttributeWalkAndRejectBadValues() throws Exception {
        AttributeReader reader = open("<table xmlns='" + MAIN + "'><autoFilter>12</autoFilter>"
                + "<autoFilter>yes</autoFilter><autoFilter count='x'/></table>");
        Iterator it = reader.elements().iterator();
        it.next();
        // With no attribute walk begun, getInt parses the element text "12".
        assertEquals(12, reader.getInt());
        it.next();
        // "yes" is not a value getBoolean accepts.
        assertThrows(XmlParseException.class, reader::getBoolean);
        it.next();
        // Starting an attribute walk makes intValue read count='x' rather than element text, and
        // 'x' fails to parse.
        reader.attributes().iterator().next();
        assertThrows(XmlParseException.class, reader::intValue);
        assertFalse(it.hasNext());
    }

    @Test
    void afterAFinishedAttributeWalkGetTextReadsTheElementText() throws Exception {
        AttributeReader reader = open("<table xmlns='" + MAIN + "'><autoFilter name='n'>body</autoFilter></table>");
        reader.elements().iterator().next();
        for(Object a : reader.attributes()) {
            // Inside the walk getText returns the attribute value; once the walk is over it
            // returns the element text again.
            assertEquals("n", reader.getText());
        }
        assertEquals("body", reader.getText());
    }

    @Test
    void outerXmlCopiesTheElementAndDeclaresOuterPrefixes() throws Exception {
        AttributeReader reader = open(TABLE);
        Map prefixes = new HashMap();
        String xml = null;
        for(Object e : reader.elements()) {
            if(e == El.extLst) {
                // The copied element carries the default namespace, and every prefix it uses is
                // declared on it. The prefixes used are also written into the map passed in.
                xml = reader.outerXml(null, prefixes);
            }
        }
        // Output attributes are quoted with double quotes, though the input used single quotes.
        assertTrue(xml.startsWith("<extLst xmlns=\"" + MAIN + "\""), xml);
        assertTrue(xml.contains("<x14:table altText=\"Summary\"/>"), xml);
        assertTrue(xml.contains("xmlns:x14=\"" + X14 + "\""), xml);
        assertTrue(xml.endsWith("</extLst>"), xml);
        assertEquals(X14, prefixes.get("x14"));
    }
}

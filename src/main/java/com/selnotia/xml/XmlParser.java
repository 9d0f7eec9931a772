/*
 * Creates a StAX reader from one shared factory and moves it past the prolog to the root start
 * tag. It then wraps the reader in a Cursor and an owning AttributeReader. Everything after that
 * is read through the returned reader, whose close() closes the parser.
 */
package com.selnotia.xml;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Opens an XML part for reading through element and attribute enums, on the JDK's StAX parser. */
public class XmlParser {
    /**
     * One factory serves every parse; it is configured once, when the class loads.
     */
    private static final XMLInputFactory FACTORY = createFactory();

    private static XMLInputFactory createFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Namespace awareness supplies the namespace URIs that name keys are built from.
        // Coalescing delivers adjacent text and CDATA as one text event. DTD processing and
        // external entities are turned off.
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        return factory;
    }

    /**
     * Returns a reader placed on the root element of in. The context object, when given, is the
     * lock the caller holds while reading and is kept for sub-readers.
     */
    public AttributeReader parse(XmlNamespaces namespaces, Class elementType, Class attributeType,
            InputStream in, Object context) throws XmlParseException {
        try {
            XMLStreamReader xml = FACTORY.createXMLStreamReader(in);
            // Skips the prolog (declaration, comments, processing instructions, doctype), so the
            // cursor's starting depth of 1 holds.
            while(xml.hasNext() && xml.getEventType() != XMLStreamConstants.START_ELEMENT) {
                xml.next();
            }
            if(xml.getEventType() != XMLStreamConstants.START_ELEMENT) {
                // Reached when the input contains no element at all.
                throw new XmlParseException("no root element");
            }
            AttributeReader.Cursor cursor = new AttributeReader.Cursor(xml);
            return new AttributeReader(cursor, namespaces, elementType, attributeType, context);
        }
        catch(XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }
}

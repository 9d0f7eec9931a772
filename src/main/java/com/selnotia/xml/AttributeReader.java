/*
 * Walks a StAX stream in step with the caller. A reader and all its sub-readers share one Cursor,
 * so iterating elements() moves the stream onto each matching child. The caller must read that
 * child (its text, attributes or own children) before asking for the next one, because hasNext
 * advances past whatever was left unread. Names become keys through XmlNamespaces and are looked
 * up in per-enum name tables, so only names matching a constant are seen. The value getters read
 * an attribute picked by an attribute walk, or else consume the current element's text up to its
 * end tag.
 */
package com.selnotia.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads an XML part as a walk over enum constants: iterating elements() moves onto each child element
 * whose name maps to a constant of the element enum, attributes() lists the current element's attributes
 * that map to the attribute enum, and the value methods read the current attribute (or, outside an
 * attribute walk, the element's text). Children that are not read are skipped. Names in a prefixed
 * namespace map to "prefix_localName".
 */
public class AttributeReader {

    /** The stream position shared by a reader and its sub-readers. */
    static final class Cursor {
        final XMLStreamReader xml;
        /**
         * Number of open elements including the current one; it starts at 1 because the parser
         * hands over a stream already on the root start tag.
         */
        int depth = 1;
        /**
         * Counts every advance, so a walk or a chosen attribute can tell whether the stream has
         * moved since it began.
         */
        long event;
        /**
         * Index of the attribute picked by the latest attribute walk, or -1 when none; it only
         * counts while attrEvent still equals event.
         */
        int attrIndex = -1;
        long attrEvent = -1;

        Cursor(XMLStreamReader xml) {
            this.xml = xml;
        }

        int advance() throws XMLStreamException {
            // The depth drops only when leaving an end tag, so an element's start and end are seen
            // at the same depth: in <a><b/></a>, with a at depth 1, b starts and ends at 2 and a
            // ends at 1.
            if(xml.getEventType() == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
            int ev = xml.next();
            event++;
            if(ev == XMLStreamConstants.START_ELEMENT) {
                depth++;
            }
            return ev;
        }

        boolean onAttribute() {
            return attrIndex >= 0 && attrEvent == event;
        }
    }

    /**
     * Cache of name-to-constant tables per enum class, shared by all readers and guarded by
     * synchronizing on the map itself.
     */
    private static final Map<Class, Map<String, Enum>> NAME_TABLES = new HashMap<>();

    private final Cursor cursor;
    private final XmlNamespaces namespaces;
    private final Map<String, Enum> elementNames;
    private final Map<String, Enum> attributeNames;
    private final Object context;
    /**
     * True for readers made through the package-private constructor; sub-readers get false so that
     * close() leaves the shared parser open.
     */
    private final boolean owner;

    AttributeReader(Cursor cursor, XmlNamespaces namespaces, Class elementType, Class attributeType, Object context) {
        this(cursor, namespaces, elementType, attributeType, context, true);
    }

    private AttributeReader(Cursor cursor, XmlNamespaces namespaces, Class elementType, Class attributeType,
            Object context, boolean owner) {
        this.cursor = cursor;
        // Without namespaces the default URI is empty, so only names in no namespace map to
        // constants.
        this.namespaces = namespaces != null ? namespaces : new XmlNamespaces(null);
        this.elementNames = namesOf(elementType);
        this.attributeNames = namesOf(attributeType);
        this.context = context;
        this.owner = owner;
    }

    private static Map<String, Enum> namesOf(Class type) {
        // A missing enum type gives a fresh empty table, so every lookup misses and no element or
        // attribute is reported.
        if(type == null) {
            return new HashMap<>();
        }
        synchronized(NAME_TABLES) {
            Map<String, Enum> names = NAME_TABLES.get(type);
            if(names == null) {
                names = new HashMap<>();
                // The type must be an enum class: getEnumConstants returns null otherwise, and the
                // loop then throws NullPointerException.
                for(Object constant : type.getEnumConstants()) {
                    names.put(((Enum) constant).name(), (Enum) constant);
                }
                NAME_TABLES.put(type, names);
            }
            return names;
        }
    }

    /** A reader on the current element that names its children and attributes with other enums. */
    public AttributeReader subReader(XmlNamespaces ns, Class elementType, Class attributeType) {
        // The sub-reader moves the same Cursor, so reading through it advances the parent's walk
        // too. Its own tables decide which names it reports, and it keeps the parent's namespaces
        // when ns is null.
        return new AttributeReader(cursor, ns != null ? ns : namespaces, elementType, attributeType, context, false);
    }

    /** The child elements of the current element. */
    public Iterable elements() {
        // Each iterator() call makes a new iterator whose level is taken from the cursor at that
        // moment, so iterate while the stream is on the parent's start tag.
        return () -> new ElementIterator(null);
    }

    /**
     * childElements(), getChildren(), elements(Enum), children(Enum) and getElements(Enum) are
     * other names for the same two walks.
     */
    public Iterable childElements() {
        return elements();
    }

    public Iterable getChildren() {
        return elements();
    }

    public Iterable elements(Enum element) {
        return childElements(element);
    }

    /** The child elements of the current element named by the given constant; other children are skipped. */
    public Iterable childElements(Enum element) {
        return () -> new ElementIterator(element);
    }

    public Iterable children(Enum element) {
        return childElements(element);
    }

    public Iterable getElements(Enum element) {
        return childElements(element);
    }

    /** The attributes of the current element that map to constants of the attribute enum. */
    public Iterable attributes() {
        // An attribute walk belongs to the stream position at which iterator() is called; once the
        // stream moves, it reports no more attributes.
        return () -> new AttributeIterator(null);
    }

    public Iterable getAttributes() {
        return attributes();
    }

    /** The given attribute of the current element, when present. */
    public Iterable getAttributes(Enum attribute) {
        return () -> new AttributeIterator(attribute);
    }

    public Iterable findAttribute(Enum attribute) {
        return getAttributes(attribute);
    }

    /** The value of the given attribute of the current element, or null when it is absent. */
    public String attribute(Enum attribute) {
        XMLStreamReader xml = cursor.xml;
        // Works only on a start tag; after the element has been read to its end, this returns
        // null.
        if(xml.getEventType() != XMLStreamConstants.START_ELEMENT) {
            return null;
        }
        // Scans the attributes directly without touching the attribute-walk state, and returns the
        // first whose key maps to the constant.
        for(int i = 0; i < xml.getAttributeCount(); i++) {
            if(attributeNames.get(attributeKey(i)) == attribute) {
                return xml.getAttributeValue(i);
            }
        }
        return null;
    }

    private String attributeKey(int i) {
        XMLStreamReader xml = cursor.xml;
        // Attribute keys pass attribute=true, so an attribute in the default namespace is keyed by
        // its registered prefix rather than bare.
        return namespaces.keyOf(xml.getAttributeNamespace(i), xml.getAttributeLocalName(i), true);
    }

    /**
     * The current attribute's value during an attribute walk; otherwise the text of the current
     * element, which is read to its end.
     */
    public String getText() throws XmlParseException {
        // A picked attribute counts only while the stream has not moved since it was chosen;
        // otherwise the element text is read.
        if(cursor.onAttribute()) {
            return cursor.xml.getAttributeValue(cursor.attrIndex);
        }
        if(cursor.xml.getEventType() != XMLStreamConstants.START_ELEMENT) {
            throw new XmlParseException("not on an element or attribute");
        }
        StringBuilder text = new StringBuilder();
        // The element's own end tag is the first END_ELEMENT seen at this depth; deeper end tags
        // belong to children.
        int base = cursor.depth;
        try {
            while(true) {
                int ev = cursor.advance();
                if(ev == XMLStreamConstants.END_ELEMENT && cursor.depth == base) {
                    return text.toString();
                }
                // Text of nested elements is appended while their tags are dropped, so
                // <a>x<b>y</b>z</a> gives "xyz"; comments and processing instructions add nothing.
                if(ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                        || ev == XMLStreamConstants.SPACE) {
                    text.append(cursor.xml.getText());
                }
                else if(ev == XMLStreamConstants.END_DOCUMENT) {
                    throw new XmlParseException("unexpected end of document");
                }
            }
        }
        catch(XMLStreamException e) {
            // Parser errors are rethrown as XmlParseException with the same message and the
            // original as the cause.
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    public String getString() throws XmlParseException {
        return getText();
    }

    public String stringValue() throws XmlParseException {
        return getText();
    }

    public String getValue() throws XmlParseException {
        return getText();
    }

    public int getInt() throws XmlParseException {
        String s = getText();
        try {
            // Surrounding whitespace is trimmed first, so " 42 " reads as 42. "4.2" or an empty
            // element fails, with the untrimmed text in the message.
            return Integer.parseInt(s.trim());
        }
        catch(NumberFormatException e) {
            throw new XmlParseException("not an integer: " + s, e);
        }
    }

    public int intValue() throws XmlParseException {
        return getInt();
    }

    public int getIntValue() throws XmlParseException {
        return getInt();
    }

    public double getDouble() throws XmlParseException {
        String s = getText();
        try {
            return Double.parseDouble(s.trim());
        }
        catch(NumberFormatException e) {
            throw new XmlParseException("not a number: " + s, e);
        }
    }

    /** xsd:boolean: "1" or "true" is true, "0" or "false" is false. */
    public boolean getBoolean() throws XmlParseException {
        String s = getText().trim();
        // The match is exact after trimming, so "True" or "yes" is rejected.
        if(s.equals("1") || s.equals("true")) {
            return true;
        }
        if(s.equals("0") || s.equals("false")) {
            return false;
        }
        throw new XmlParseException("not a boolean: " + s);
    }

    public boolean booleanValue() throws XmlParseException {
        return getBoolean();
    }

    public boolean getBooleanValue() throws XmlParseException {
        return getBoolean();
    }

    public boolean readBoolean() throws XmlParseException {
        return getBoolean();
    }

    /**
     * The current element with all its content as XML text; the element is read to its end. Prefixes
     * used inside but declared outside are declared on the returned element; declarations are also
     * collected in namespaceMap (prefix to URI) when one is given.
     */
    public String outerXml(Object unused, Map namespaceMap) throws XmlParseException {
        // Builds the text in one pass over the stream, leaving the stream on the element's end
        // tag.
        XMLStreamReader xml = cursor.xml;
        if(xml.getEventType() != XMLStreamConstants.START_ELEMENT) {
            throw new XmlParseException("not on an element");
        }
        // used collects the prefix-to-URI pairs named by element and attribute names anywhere in
        // the subtree. declared holds only the root's own xmlns declarations, because children get
        // a throwaway map. A prefix used but not declared on the root therefore gets declared
        // there.
        Map<String, String> used = new HashMap<>();
        Map<String, String> declared = new HashMap<>();
        StringBuilder out = new StringBuilder();
        int base = cursor.depth;
        int rootTagEnd;
        try {
            // rootTagEnd is the offset just after the root's qualified name, where missing
            // declarations are later inserted ahead of its own declarations and attributes.
            rootTagEnd = writeStart(out, used, declared);
            // open means the last start tag still lacks its closing '>', so an element with no
            // content can be written as "/>". For <a><b/></a> the steps write "<a", ">", "<b",
            // "/>", "</a>".
            boolean open = true;
            while(true) {
                int ev = cursor.advance();
                if(ev == XMLStreamConstants.START_ELEMENT) {
                    if(open) {
                        out.append('>');
                    }
                    writeStart(out, used, new HashMap<>());
                    open = true;
                }
                else if(ev == XMLStreamConstants.END_ELEMENT) {
                    if(open) {
                        out.append("/>");
                        open = false;
                    }
                    else {
                        out.append("</").append(qName(xml.getPrefix(), xml.getLocalName())).append('>');
                    }
                    // Only the root's end tag is seen at the starting depth; nested end tags come
                    // at deeper levels.
                    if(cursor.depth == base) {
                        break;
                    }
                }
                else if(ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                        || ev == XMLStreamConstants.SPACE) {
                    if(open) {
                        out.append('>');
                        open = false;
                    }
                    // Text content escapes <, > and & but leaves double quotes as they are.
                    escape(out, xml.getText(), false);
                }
                else if(ev == XMLStreamConstants.END_DOCUMENT) {
                    throw new XmlParseException("unexpected end of document");
                }
            }
        }
        catch(XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
        StringBuilder decls = new StringBuilder();
        // HashMap iteration order decides the order of the added declarations.
        for(Map.Entry<String, String> e : used.entrySet()) {
            if(!declared.containsKey(e.getKey())) {
                decls.append(e.getKey().isEmpty() ? " xmlns" : " xmlns:" + e.getKey()).append("=\"");
                escape(decls, e.getValue(), true);
                decls.append('"');
            }
            // Every used prefix goes into namespaceMap, including those the root already declares.
            if(namespaceMap != null) {
                namespaceMap.put(e.getKey(), e.getValue());
            }
        }
        out.insert(rootTagEnd, decls);
        return out.toString();
    }

    /**
     * The first child element of the current element (the vt:vector of a document property) as
     * XML text, with outerXml's handling of namespaceMap; the current element is read to its end.
     * Null when there is no child element.
     */
    public String readXml(Object unused, Map namespaceMap) throws XmlParseException {
        return outerXml(unused, namespaceMap);
    }

    /**
     * Keeps only the first direct child of the current element, as XML text through outerXml, and
     * skips every later child. It returns at the current element's end tag, or null when there was
     * no child element.
     */
    public String readVector(Object unused, Map namespaceMap) throws XmlParseException {
        XMLStreamReader xml = cursor.xml;
        if(xml.getEventType() != XMLStreamConstants.START_ELEMENT) {
            throw new XmlParseException("not on an element");
        }
        int base = cursor.depth;
        String vector = null;
        try {
            while(true) {
                int ev = cursor.advance();
                // After outerXml the stream sits on the child's end tag, so the loop goes on from
                // there; the vector == null test keeps later children from being captured.
                if(ev == XMLStreamConstants.START_ELEMENT && vector == null && cursor.depth == base + 1) {
                    vector = outerXml(unused, namespaceMap);
                }
                else if(ev == XMLStreamConstants.END_ELEMENT && cursor.depth == base) {
                    return vector;
                }
                else if(ev == XMLStreamConstants.END_DOCUMENT) {
                    throw new XmlParseException("unexpected end of document");
                }
            }
        }
        catch(XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    private int writeStart(StringBuilder out, Map<String, String> used, Map<String, String> declared) {
        XMLStreamReader xml = cursor.xml;
        // A null prefix is treated as empty, so the element's namespace is recorded under "" and
        // later becomes a plain xmlns declaration.
        String prefix = xml.getPrefix() == null ? "" : xml.getPrefix();
        out.append('<').append(qName(prefix, xml.getLocalName()));
        int tagEnd = out.length();
        // Elements in no namespace record nothing, so no empty xmlns is added for them.
        if(xml.getNamespaceURI() != null && !xml.getNamespaceURI().isEmpty()) {
            used.putIfAbsent(prefix, xml.getNamespaceURI());
        }
        for(int i = 0; i < xml.getNamespaceCount(); i++) {
            String p = xml.getNamespacePrefix(i) == null ? "" : xml.getNamespacePrefix(i);
            declared.putIfAbsent(p, xml.getNamespaceURI(i));
            // Declarations are copied as written, before the attributes.
            out.append(p.isEmpty() ? " xmlns" : " xmlns:" + p).append("=\"");
            escape(out, xml.getNamespaceURI(i), true);
            out.append('"');
        }
        for(int i = 0; i < xml.getAttributeCount(); i++) {
            String p = xml.getAttributePrefix(i) == null ? "" : xml.getAttributePrefix(i);
            // Unprefixed attributes are in no namespace, so only prefixed ones need a declaration.
            if(!p.isEmpty()) {
                used.putIfAbsent(p, xml.getAttributeNamespace(i));
            }
            out.append(' ').append(qName(p, xml.getAttributeLocalName(i))).append("=\"");
            escape(out, xml.getAttributeValue(i), true);
            out.append('"');
        }
        return tagEnd;
    }

    private static String qName(String prefix, String local) {
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    /**
     * Used for text (attribute false) and for attribute values (true); only the double quote
     * differs, since attribute values are written inside double quotes.
     */
    static void escape(StringBuilder out, String s, boolean attribute) {
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append(attribute ? "&quot;" : "\""); break;
                default: out.append(c);
            }
        }
    }

    /** Closes the underlying parser; a sub-reader leaves it open for its parent. */
    public void close() throws XmlParseException {
        if(!owner) {
            return;
        }
        try {
            cursor.xml.close();
        }
        catch(XMLStreamException e) {
            throw new XmlParseException(e.getMessage(), e);
        }
    }

    /**
     * Yields the enum constant of each matching direct child, leaving the stream on that child's
     * start tag. pending holds a child already found by hasNext but not yet returned.
     */
    private final class ElementIterator implements Iterator {
        private final Enum filter;
        private final int base;
        private Enum pending;
        private boolean done;

        ElementIterator(Enum filter) {
            this.filter = filter;
            // base is the parent's depth, so direct children start at base + 1.
            this.base = cursor.depth;
            // Off a start tag there are no children to walk, as when the element was already read
            // to its end.
            this.done = cursor.xml.getEventType() != XMLStreamConstants.START_ELEMENT;
        }

        @Override
        public boolean hasNext() {
            if(pending != null) {
                return true;
            }
            if(done) {
                return false;
            }
            try {
                while(true) {
                    int ev = cursor.advance();
                    // Deeper start tags are passed over, which is how the unread content of a
                    // child gets skipped.
                    if(ev == XMLStreamConstants.START_ELEMENT && cursor.depth == base + 1) {
                        XMLStreamReader xml = cursor.xml;
                        String key = namespaces.keyOf(xml.getNamespaceURI(), xml.getLocalName(), false);
                        Enum element = key == null ? null : elementNames.get(key);
                        if(element == null && key != null) {
                            // a name in the default namespace read under the prefix it is also known by
                            element = elementNames.get(namespaces.prefixedKeyOf(xml.getNamespaceURI(), xml.getLocalName()));
                        }
                        // A child whose name has no constant, or whose constant differs from the
                        // filter, is consumed and skipped.
                        if(element != null && (filter == null || element == filter)) {
                            pending = element;
                            return true;
                        }
                    }
                    else if(ev == XMLStreamConstants.END_ELEMENT && cursor.depth == base
                            || ev == XMLStreamConstants.END_DOCUMENT || cursor.depth < base) {
                        // The walk ends at the parent's end tag, at the end of the document, or
                        // when the stream is already above the parent's level; done keeps later
                        // calls from advancing further.
                        done = true;
                        return false;
                    }
                }
            }
            catch(XMLStreamException e) {
                // Iterator methods cannot throw checked exceptions, so the parse error travels as
                // the cause of an IllegalStateException.
                throw new IllegalStateException(new XmlParseException(e.getMessage(), e));
            }
        }

        @Override
        public Object next() {
            if(!hasNext()) {
                throw new NoSuchElementException();
            }
            Enum element = pending;
            pending = null;
            // Clearing the attribute choice makes getText read the new child's content rather than
            // an attribute of an earlier element.
            cursor.attrIndex = -1;
            return element;
        }
    }

    /**
     * Walks the mapped attributes of one start tag by index. nextIndex is -2 when the next match
     * has not been looked for yet, -1 when none is left, and otherwise the index of the next
     * match.
     */
    private final class AttributeIterator implements Iterator {
        private final Enum filter;
        private final long event;
        private int index = -1;
        private int nextIndex = -2;
        private Enum nextAttribute;

        AttributeIterator(Enum filter) {
            this.filter = filter;
            // The event count at creation ties the walk to this start tag.
            this.event = cursor.event;
        }

        @Override
        public boolean hasNext() {
            if(nextIndex != -2) {
                return nextIndex >= 0;
            }
            XMLStreamReader xml = cursor.xml;
            nextIndex = -1;
            // Once the stream has moved on, the walk is over, even if the current event is another
            // start tag.
            if(cursor.event != event || xml.getEventType() != XMLStreamConstants.START_ELEMENT) {
                return false;
            }
            // Scanning resumes after the last returned index. With attributes x, y and z, where
            // only y has no constant, the walk yields x at 0 and z at 2.
            for(int i = index + 1; i < xml.getAttributeCount(); i++) {
                Enum attribute = attributeNames.get(attributeKey(i));
                if(attribute != null && (filter == null || attribute == filter)) {
                    nextIndex = i;
                    nextAttribute = attribute;
                    return true;
                }
            }
            // a finished walk leaves no current attribute, so getText() reads the element's text again
            cursor.attrIndex = -1;
            return false;
        }

        @Override
        public Object next() {
            if(!hasNext()) {
                throw new NoSuchElementException();
            }
            index = nextIndex;
            nextIndex = -2;
            // Recording the index together with the current event count makes the value getters
            // return this attribute until the stream moves or a new child is taken.
            cursor.attrIndex = index;
            cursor.attrEvent = cursor.event;
            return nextAttribute;
        }
    }
}

/*
 * Turns a namespace URI and local name into the key an enum name table is looked up with. Names in
 * no namespace or the default one get the bare local name, names in registered namespaces get
 * "prefix_localName", and any other name gets null. The map is keyed by URI, so registering the
 * same URI again replaces its prefix.
 */
package com.selnotia.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * The namespaces an enum-driven reader knows: one default namespace, whose names map to enum constants
 * as they are, and prefixed ones, whose names map to "prefix_localName".
 */
public class XmlNamespaces {
    private final String defaultUri;
    private final Map<String, String> prefixByUri = new HashMap<>();

    public XmlNamespaces(String defaultUri) {
        // A null default URI becomes empty, which no namespaced name equals.
        this.defaultUri = defaultUri == null ? "" : defaultUri;
    }

    public void addNamespace(String prefix, String uri) {
        prefixByUri.put(uri, prefix);
    }

    public void add(String prefix, String uri) {
        addNamespace(prefix, uri);
    }

    /** Key for a name in the given namespace, or null when the namespace is not known. */
    String keyOf(String uri, String localName, boolean attribute) {
        if(uri == null || uri.isEmpty()) {
            return localName;
        }
        // Attributes skip this shortcut: a default-namespace attribute takes the prefixed key when
        // a prefix is registered, and the bare name below otherwise. With default "urn:a"
        // registered as "a", the attribute {urn:a}val keys as "a_val" while the element {urn:a}val
        // keys as "val".
        if(!attribute && uri.equals(defaultUri)) {
            return localName;
        }
        String prefix = prefixByUri.get(uri);
        if(prefix == null) {
            return uri.equals(defaultUri) ? localName : null;
        }
        return prefix + "_" + localName;
    }

    /** "prefix_localName" for a name whose namespace has a prefix, even the default one; else null. */
    String prefixedKeyOf(String uri, String localName) {
        String prefix = prefixByUri.get(uri);
        return prefix == null ? null : prefix + "_" + localName;
    }
}

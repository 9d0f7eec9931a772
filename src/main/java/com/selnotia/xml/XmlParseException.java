/*
 * Checked exception for unreadable XML or ill-formed values; parser and number errors are passed
 * on as the cause.
 */
package com.selnotia.xml;

/** Raised when an XML part cannot be read or a value in it has the wrong form. */
public class XmlParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlParseException(String message) {
        super(message);
    }

    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

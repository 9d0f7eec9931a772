/*
 * Escapes a string in one pass, copying into a builder only from the first character that needs
 * replacing, so text with nothing to escape comes back as the same String object.
 */
package com.selnotia.spreadsheet;

/**
 * Escapes text for XML content and attribute values: the markup characters become entities, line
 * breaks and tabs character references (so that attribute values keep them), and control characters,
 * which XML 1.0 cannot hold, are written as _xHHHH_ the way spreadsheet parts encode them.
 */
public final class XmlEscaper {

    /** The text with &amp;, &lt;, &gt; and quotes escaped; null gives "". */
    public static String escape(String text) {
        if(text == null) {
            return "";
        }
        // Stays null until a replacement is found, then is seeded with everything before it. For
        // "a<b" the builder starts as "a" at index 1, gets "&lt;", then "b".
        StringBuilder sb = null;
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String replacement;
            switch(c) {
                case '&':
                    replacement = "&amp;";
                    break;
                case '<':
                    replacement = "&lt;";
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '"':
                    replacement = "&quot;";
                    break;
                case '\'':
                    replacement = "&apos;";
                    break;
                case '\n':
                case '\r':
                case '\t':
                    replacement = "&#" + (int) c + ";";
                    break;
                default:
                    // Characters below 0x20, other than tab and line breaks, become _xHHHH_ with
                    // four uppercase hex digits, so 0x01 gives _x0001_; everything from 0x20 up
                    // passes through unchanged.
                    replacement = c < 0x20 ? String.format("_x%04X_", (int) c) : null;
                    break;
            }
            if(replacement != null && sb == null) {
                sb = new StringBuilder(text.length() + 16).append(text, 0, i);
            }
            if(sb != null) {
                if(replacement != null) {
                    sb.append(replacement);
                }
                else {
                    sb.append(c);
                }
            }
        }
        return sb == null ? text : sb.toString();
    }
}

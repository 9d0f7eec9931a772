/*
 * Wraps a string, null read as empty, with a cursor pos. peekChar looks at the char at pos,
 * nextChar returns it and moves on, and advance moves without reading; all three stop at the end,
 * where 0 comes back. Since the text may itself hold char 0, atEnd tells the real end apart.
 */
package com.selnotia.util;

/**
 * Reads a string one character at a time; the character 0 marks the end of the text. The
 * position is public so a caller can save it and go back to it.
 */
public class StringParser {
    private final String text;

    /** Index of the next character to read. */
    public int pos;

    public StringParser(String text) {
        this.text = text != null ? text : "";
    }

    /** Whether every character has been read. */
    public boolean atEnd() {
        // A pos set past the length by a caller also counts as the end.
        return pos >= text.length();
    }

    /** The next character without reading it, or 0 at the end. */
    public char peekChar() {
        return atEnd() ? (char) 0 : text.charAt(pos);
    }

    /** Reads the next character, or returns 0 without moving when at the end. */
    public char nextChar() {
        char c = peekChar();
        // These methods never move pos beyond the length.
        if (!atEnd())
            pos++;
        return c;
    }

    /** Skips one character. */
    public void advance() {
        if (!atEnd())
            pos++;
    }
}

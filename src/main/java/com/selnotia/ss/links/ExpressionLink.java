/*
 * Holds a link target as text read in the reader's string format and writes it back the same way.
 */
package com.selnotia.ss.links;

import com.selnotia.ss.BiffReaderBase;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.CharBuffer;

import java.io.IOException;

/**
 * A link that carries its target as text: a string with its length and option byte in front.
 */
public class ExpressionLink {
    public CharBuffer text;

    public ExpressionLink() {
    }

    public ExpressionLink(BiffReaderBase reader) throws IOException {
        text = new CharBuffer(reader.readString());
    }

    public void write(RecordWriter writer) throws Exception {
        // A link never given text is written as an empty string.
        writer.writeString(text != null ? text : new CharBuffer());
    }
}

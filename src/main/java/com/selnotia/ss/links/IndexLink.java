/*
 * Holds a link target as an unsigned 16-bit index read from a record and writes it back.
 */
package com.selnotia.ss.links;

import com.selnotia.ss.BiffReaderBase;
import com.selnotia.ss.RecordWriter;

import java.io.IOException;

/**
 * A link that carries its target as a 16-bit index into a table of the book.
 */
public class IndexLink {
    public int index;

    public IndexLink() {
    }

    public IndexLink(BiffReaderBase reader) throws IOException {
        index = reader.readUShort();
    }

    public void write(RecordWriter writer) throws Exception {
        // The cast keeps only the low 16 bits, which covers the 0 to 65535 range readUShort gives.
        writer.writeShort((short) index);
    }
}

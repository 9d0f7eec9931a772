/*
 * Serializes a property set stream: a fixed header, then a table of each section's format id and
 * offset, then the sections. Offsets are back-patched, since a section's position is known only
 * once those before it are written.
 */
package com.selnotia.property;

import com.selnotia.storage.ByteArrayWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * A property set stream such as \005SummaryInformation: a header, the format id and offset of
 * each section, then the sections.
 */
public class PropertySet {
    private final List<PropertySection> sections = new ArrayList<>();

    public List<PropertySection> getSections() {
        return sections;
    }

    public void writeTo(ByteArrayWriter out) {
        int start = out.getPosition();
        // The byte-order mark, then format version 0.
        out.writeShort(0xFFFE);
        out.writeShort(0);
        // written on Windows NT 6.x
        out.writeInt(0x00020006);
        // The class id is written as 16 zero bytes.
        out.writeBytes(new byte[16], 0, 16);
        out.writeInt(sections.size());
        int table = out.getPosition();
        for (PropertySection s : sections) {
            byte[] id = s.getFormatId();
            out.writeBytes(id, 0, 16);
            // Offset placeholder, patched in once the section's position is known.
            out.writeInt(0);
        }
        for (int i = 0; i < sections.size(); i++) {
            // Each table entry is 20 bytes, 16 for the id and 4 for the offset, so the offset of
            // section i sits at table + 20i + 16; it counts from the start of the stream.
            out.putInt(table + 20 * i + 16, out.getPosition() - start);
            sections.get(i).writeTo(out);
        }
    }
}

/*
 * Sets a few attributes on a DxfBlock and reads toBytes as little-endian records, each a 2-byte
 * type, a 2-byte length and its data. Only the attributes that were set appear, sorted by type.
 */
package com.selnotia.ss.dxf;

import com.selnotia.model.ColorRef;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.*;

class DxfBlockTest {

    @Test
    void onlySetAttributesAreWrittenInTypeOrder() {
        DxfBlock dxf = new DxfBlock();
        dxf.protection.locked = Boolean.FALSE;
        dxf.font.metrics.bold = Boolean.TRUE;
        dxf.fill.pattern = 1;
        dxf.fill.foreground = new ColorRef(10, 0xFF0000);

        ByteBuffer b = ByteBuffer.wrap(dxf.toBytes()).order(ByteOrder.LITTLE_ENDIAN);

        // Four attributes are set, so there are four records at offsets 0, 5, 17 and 23. Their
        // lengths 5 + 12 + 6 + 5 add up to 28 bytes.
        assertEquals(4, dxf.getCount());
        // fill pattern: type 0, 5 bytes
        assertEquals(0x00, b.getShort(0));
        assertEquals(5, b.getShort(2));
        assertEquals(1, b.get(4));
        // foreground colour: type 1, 12 bytes, indexed with its RGB
        assertEquals(0x01, b.getShort(5));
        assertEquals(12, b.getShort(7));
        assertEquals(0x03, b.get(9));
        assertEquals(10, b.get(10));
        assertEquals((byte) 0xFF, b.get(13), "red comes first");
        assertEquals(0, b.get(14));
        // bold: type 0x19, weight 700
        assertEquals(0x19, b.getShort(17));
        // The bold record is 6 bytes long, so the weight 700 sits after its 4 header bytes.
        assertEquals(700, b.getShort(21));
        // locked: type 0x2B, false
        assertEquals(0x2B, b.getShort(23));
        assertEquals(0, b.get(27));
        assertEquals(28, b.capacity());
    }

    @Test
    void borderWithoutColourUsesTheAutomaticColour() {
        DxfBlock dxf = new DxfBlock();
        dxf.border.leftStyle = 2;

        ByteBuffer b = ByteBuffer.wrap(dxf.toBytes()).order(ByteOrder.LITTLE_ENDIAN);

        // The border record has type 0x08 and length 14. Because no colour was set, its colour
        // byte holds AUTO_FOREGROUND, and the left style 2 sits at offset 12.
        assertEquals(0x08, b.getShort(0));
        assertEquals(14, b.getShort(2));
        assertEquals(ColorRef.AUTO_FOREGROUND, b.get(5));
        assertEquals(2, b.getShort(12));
    }
}

/*
 * Encodes image bytes with SerializerHelper into an Escher option record and parses it back with
 * Apache POI to check the fill properties. encodePicture returns a ByteBuffer whose remaining
 * bytes are the whole record. The picture data sits in a complex property as a blip record, and
 * its header tells whether the image was stored as PNG or JPEG.
 */
package com.selnotia.render;

import org.apache.poi.ddf.DefaultEscherRecordFactory;
import org.apache.poi.ddf.EscherComplexProperty;
import org.apache.poi.ddf.EscherOptRecord;
import org.apache.poi.ddf.EscherProperty;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;

import static org.junit.jupiter.api.Assertions.*;

class SerializerHelperTest {

    /**
     * Copies only the bytes from the buffer's position to its limit.
     */
    private static byte[] bytesOf(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.get(b);
        return b;
    }

    private static EscherOptRecord parse(byte[] data) {
        // createRecord only makes the record from its header; fillFields then reads its
        // properties.
        EscherOptRecord opt = (EscherOptRecord) new DefaultEscherRecordFactory().createRecord(data, 0);
        opt.fillFields(data, 0, new DefaultEscherRecordFactory());
        return opt;
    }

    @Test
    void pngPictureFillIsAPictureFillWithAPngBlip() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
        byte[] data = bytesOf(new SerializerHelper(null).encodePicture(png, null));
        EscherOptRecord opt = parse(data);
        // The parsed size matches the bytes written, so the record is neither cut short nor
        // padded.
        assertEquals(data.length, opt.getRecordSize());
        EscherSimpleProperty fillType = (EscherSimpleProperty) opt.lookup(0x180);
        // The fill type property is set to 3 for a picture fill.
        assertEquals(3, fillType.getPropertyValue());
        EscherProperty blip = opt.lookup(0x186);
        byte[] complex = ((EscherComplexProperty) blip).getComplexData();
        // A blip record header is little-endian: the record type is in bytes 2 and 3.
        assertEquals(0xF01E, ((complex[2] & 0xFF) | (complex[3] & 0xFF) << 8));
        // Bytes 0 and 1 hold the instance in their upper 12 bits, so shifting right by 4 drops the
        // version.
        assertEquals(0x6E0, ((complex[0] & 0xFF) | (complex[1] & 0xFF) << 8) >> 4);
        // Past the 8-byte header, the blip holds 17 bytes more than the 11-byte image, so 28 bytes
        // in all.
        assertEquals(png.length + 17, complex.length - 8);
    }

    @Test
    void otherImagesAreStoredAsJpeg() throws Exception {
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16 };
        EscherOptRecord opt = parse(bytesOf(new SerializerHelper(null).encodePicture(jpeg, null)));
        byte[] complex = ((EscherComplexProperty) opt.lookup(0x186)).getComplexData();
        // These bytes do not start like a PNG, so the blip gets a different record type.
        assertEquals(0xF01D, ((complex[2] & 0xFF) | (complex[3] & 0xFF) << 8));
    }
}

/*
 * Exercises CompoundStorage, which writes and reads compound files of named streams and storages,
 * using Apache POI's POIFSFileSystem as an independent reader and writer. One test patches a
 * stream in place. Another copies every entry of a POI-made file into a new storage and reads it
 * back. The third writes through a buffer over a forward-only output, where the bytes arrive only
 * once the buffer closes.
 */
package com.selnotia.storage;

import com.selnotia.io.StreamOutput;
import com.selnotia.storage.impl.StorageFactory;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class CompoundStorageTest {

    @Test
    void compoundFileHoldsPatchedWorkbookStream() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        CompoundStorage root = new CompoundStorage(file);
        StorageStream book = root.createStream("Workbook", CompoundStorage.READ_WRITE);
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte)7);
        book.write(data, 0, data.length);
        // a writer patches an offset it wrote earlier
        book.seek(10);
        // Writing four bytes at offset 10 overwrites bytes 10 to 13 and leaves the position at 14.
        // The stream stays 5000 bytes long, so bytes 9 and 14 are still 7.
        book.write(new byte[] {1, 2, 3, 4}, 0, 4);
        assertEquals(14, book.getPosition());
        // The file is read back only after the root is closed.
        root.close();

        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file.toByteArray()));
             DocumentInputStream in = fs.createDocumentInputStream("Workbook")) {
            byte[] read = in.readAllBytes();
            assertEquals(5000, read.length);
            assertArrayEquals(new byte[] {7, 1, 2, 3, 4, 7}, Arrays.copyOfRange(read, 9, 15));
        }
    }

    @Test
    void copyToCarriesStreamsAndStoragesIntoAnotherFile() throws Exception {
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.createDocument(new ByteArrayInputStream(new byte[] {9, 8}), "Book");
            fs.getRoot().createDirectory("_VBA_PROJECT_CUR")
                    .createDocument("PROJECT", new ByteArrayInputStream(new byte[] {5}));
            fs.writeFilesystem(source);
        }
        CompoundStorage in = new CompoundStorage(new ByteArrayInputStream(source.toByteArray()));
        // The root lists the Book stream and the _VBA_PROJECT_CUR storage. There is no Workbook
        // stream, so opening one throws FileNotFoundException.
        assertEquals(2, in.list().length);
        assertThrows(FileNotFoundException.class, () -> in.openStream("Workbook", CompoundStorage.READ));

        ByteArrayOutputStream target = new ByteArrayOutputStream();
        CompoundStorage out = new CompoundStorage(target);
        for (String name : in.list()) {
            // Each entry, stream or storage, is copied under its own name into the new root. Both
            // roots are closed before the copy is reopened.
            in.copyTo(name, out, name, 1);
        }
        in.close();
        out.close();

        CompoundStorage copy = new CompoundStorage(new ByteArrayInputStream(target.toByteArray()));
        StorageStream project = copy.openStorage("_VBA_PROJECT_CUR", CompoundStorage.READ).openStream("PROJECT", CompoundStorage.READ);
        byte[] b = new byte[4];
        // read returns the single byte the stream holds, although four were asked for.
        assertEquals(1, project.read(b, 0, 4));
        assertEquals(5, b[0]);
        copy.close();
    }

    @Test
    void fileMadeForForwardOnlyStreamReachesItWhenTheBufferCloses() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamOutput forward = new StreamOutput(out);
        assertFalse(forward.isSeekable());
        // The output cannot seek, so the storage is created over a BufferedDataStream rather than
        // over the output itself.
        BufferedDataStream buffer = new BufferedDataStream(forward);
        CompoundStorage root = StorageFactory.create(buffer, CompoundStorage.READ_WRITE);
        StorageStream book = root.createStream("Workbook", CompoundStorage.READ_WRITE);
        book.write(new byte[] {9, 8, 7}, 0, 3);
        book.close();
        root.close();
        // Closing the stream and the root still leaves the output empty; the whole file reaches it
        // only when the buffer is closed.
        assertEquals(0, out.size());
        buffer.close();

        try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(out.toByteArray()))) {
            assertTrue(fs.getRoot().hasEntry("Workbook"));
            assertEquals(3, fs.getRoot().createDocumentInputStream("Workbook").readAllBytes().length);
        }
    }
}

/*
 * Wraps a POIFS file system and one directory in it. Streams are read whole into memory as
 * StorageStream objects, which hand their bytes back through commit when flushed. Sub-storages
 * share the parent's file system and register with it. close works from the inside out: first open
 * sub-storages, then open streams, and then, for a root, writing the file to the target and
 * closing the file system unless a StorageFileSystem owns it. release ends a storage the same way
 * but flushes nothing.
 */
package com.selnotia.storage;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.EntryUtils;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A storage of an OLE2 compound file: named streams and sub-storages. The file itself is kept by
 * POIFS; a root storage made for an output writes the whole file there when it is closed.
 * Access modes follow the STGM flags: 0 or 16 read, 2 or 18 read and write.
 */
public class CompoundStorage {
    /**
     * Bits 0 and 1 of a mode decide whether it allows writing.
     */
    public static final int READ = 16;
    public static final int READ_WRITE = 18;

    private final POIFSFileSystem fs;
    private final DirectoryEntry dir;
    private final CompoundStorage parent;
    private final OutputStream target;
    /**
     * Streams and sub-storages still open, so close can finish them first; they remove themselves
     * from these lists as they close.
     */
    private final List<StorageStream> openStreams = new ArrayList<>();
    private final List<CompoundStorage> openStorages = new ArrayList<>();
    private boolean closed;
    /**
     * Set for a root over a StorageFileSystem, whose file system this root must not close.
     */
    private boolean external;

    /** A new, empty compound file written to target when this root is closed. */
    public CompoundStorage(OutputStream target) {
        this.fs = new POIFSFileSystem();
        this.dir = fs.getRoot();
        this.parent = null;
        this.target = target;
    }

    /** The compound file read from in; the stream is read to its end. A cut-off or broken file is refused. */
    public CompoundStorage(InputStream in) throws IOException {
        this.fs = read(in);
        this.dir = fs.getRoot();
        this.parent = null;
        this.target = null;
    }

    /** The compound file stored in file, opened for reading. */
    public CompoundStorage(File file) throws IOException {
        // The second argument opens the file read-only in POIFS, and with no target nothing is
        // written back on close.
        this.fs = new POIFSFileSystem(file, true);
        this.dir = fs.getRoot();
        this.parent = null;
        this.target = null;
    }

    private static POIFSFileSystem read(InputStream in) throws IOException {
        try {
            return new POIFSFileSystem(in);
        } catch (RuntimeException e) {
            throw new IOException("broken compound file", e);
        }
    }

    private CompoundStorage(POIFSFileSystem fs) {
        this.fs = fs;
        this.dir = fs.getRoot();
        this.parent = null;
        this.target = null;
        this.external = true;
    }

    /** The root storage of a file opened elsewhere, which keeps it open when this root closes. */
    public static CompoundStorage rootOf(StorageFileSystem files) {
        // Reads the package-private file system of files; StorageFileSystem.close is what ends it.
        return new CompoundStorage(files.fs);
    }

    private CompoundStorage(CompoundStorage parent, DirectoryEntry dir) {
        this.fs = parent.fs;
        this.dir = dir;
        this.parent = parent;
        this.target = null;
        // Registering lets the parent close this storage before it closes itself.
        parent.openStorages.add(this);
    }

    private static boolean writable(int mode) {
        // Examples: 2 and 18 give true, while 0 and 16 give false.
        return (mode & 3) != 0;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("storage is closed");
        }
    }

    /** An existing stream with its content; a FileNotFoundException when there is none. */
    public StorageStream openStream(String name, int mode) throws IOException {
        checkOpen();
        Entry e = dir.getEntry(name);
        if (!(e instanceof DocumentEntry)) {
            throw new FileNotFoundException(name + " is not a stream");
        }
        byte[] content;
        // The whole content is loaded, so the stream can be read and patched anywhere in memory.
        try (DocumentInputStream in = new DocumentInputStream((DocumentEntry)e)) {
            content = in.readAllBytes();
        } catch (RuntimeException broken) {
            throw new IOException("broken stream " + name, broken);
        }
        // A read-only mode gives a stream that throws on write and never commits.
        StorageStream s = new StorageStream(this, name, content, writable(mode));
        openStreams.add(s);
        return s;
    }

    /** A new empty stream; an existing stream of that name is replaced when it is flushed. */
    public StorageStream createStream(String name, int mode) throws IOException {
        checkOpen();
        if (!writable(mode)) {
            throw new IOException("stream " + name + " cannot be created for reading");
        }
        // StorageStream marks this stream dirty from the start, so even an untouched new stream is
        // stored as empty when it is flushed or closed.
        StorageStream s = new StorageStream(this, name, new byte[0], true);
        openStreams.add(s);
        return s;
    }

    /** An existing sub-storage; a FileNotFoundException when there is none. */
    public CompoundStorage openStorage(String name, int mode) throws IOException {
        checkOpen();
        Entry e = dir.getEntry(name);
        if (!(e instanceof DirectoryEntry)) {
            throw new FileNotFoundException(name + " is not a storage");
        }
        return new CompoundStorage(this, (DirectoryEntry)e);
    }

    /** A sub-storage for writing: the existing one of that name, or a new empty one. */
    public CompoundStorage createStorage(String name, int mode) throws IOException {
        checkOpen();
        if (!writable(mode)) {
            throw new IOException("storage " + name + " cannot be created for reading");
        }
        // An existing entry of that name is reused only when it is a storage; a stream of that
        // name is refused.
        Entry e = dir.hasEntry(name) ? dir.getEntry(name) : dir.createDirectory(name);
        if (!(e instanceof DirectoryEntry)) {
            throw new IOException(name + " is not a storage");
        }
        return new CompoundStorage(this, (DirectoryEntry)e);
    }

    /** The names of the streams and storages directly inside this storage. */
    public String[] list() throws IOException {
        checkOpen();
        return dir.getEntryNames().toArray(new String[0]);
    }

    /**
     * Copies the stream or storage name, with everything in it, into dest under dstName, replacing
     * an entry of that name there.
     */
    public void copyTo(String name, CompoundStorage dest, String dstName, int flags) throws IOException {
        checkOpen();
        Entry e = dir.getEntry(name);
        // The old destination entry goes first, since POIFS refuses a second entry with the same
        // name.
        if (dest.dir.hasEntry(dstName)) {
            deleteEntry(dest.dir.getEntry(dstName));
        }
        if (e instanceof DocumentEntry) {
            try (DocumentInputStream in = new DocumentInputStream((DocumentEntry)e)) {
                dest.dir.createDocument(dstName, in);
            }
        } else if (e instanceof DirectoryEntry) {
            DirectoryEntry copy = dest.dir.createDirectory(dstName);
            // Copies the whole subtree of the source storage.
            EntryUtils.copyNodes((DirectoryEntry)e, copy);
        }
    }

    /**
     * Called by StorageStream when it stores its content: replaces any entry of that name with the
     * first length bytes of data.
     */
    void commit(String name, byte[] data, int length) throws IOException {
        checkOpen();
        if (dir.hasEntry(name)) {
            dir.getEntry(name).delete();
        }
        dir.createDocument(name, new java.io.ByteArrayInputStream(data, 0, length));
    }

    private static void deleteEntry(Entry e) throws IOException {
        if (e instanceof DirectoryEntry) {
            DirectoryEntry d = (DirectoryEntry)e;
            // Children are deleted before their directory so that every directory is empty when
            // its own delete runs. Each list is taken as a copy because deletion changes it.
            for (String n : new ArrayList<>(d.getEntryNames())) {
                deleteEntry(d.getEntry(n));
            }
        }
        e.delete();
    }

    void forget(StorageStream s) {
        openStreams.remove(s);
    }

    /**
     * Flushes the streams still open; a root made for an output then writes the compound file
     * there. The caller's output stays open.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Iterates over copies because closing a child removes it from these lists.
        for (CompoundStorage c : new ArrayList<>(openStorages)) {
            c.close();
        }
        for (StorageStream s : new ArrayList<>(openStreams)) {
            s.close();
        }
        // Set only after the children have closed, because their flushes go through commit, which
        // checks this flag.
        closed = true;
        if (parent != null) {
            parent.openStorages.remove(this);
        }
        // Only a root writes the file; a sub-storage's changes reach it through the shared file
        // system.
        if (parent == null) {
            try {
                if (target != null) {
                    fs.writeFilesystem(target);
                    target.flush();
                }
            } finally {
                // The file system is closed even when writing fails, unless a StorageFileSystem
                // owns it.
                if (!external) {
                    fs.close();
                }
            }
        }
    }

    /**
     * Lets go of a storage that is no longer needed, writing nothing: the streams still open are
     * dropped and a root closes the file it read.
     */
    public void release() {
        if (closed) {
            return;
        }
        // Open streams are dropped without flushing, so writes not yet stored are lost.
        openStreams.clear();
        closed = true;
        if (parent != null) {
            parent.openStorages.remove(this);
        }
        if (parent == null && !external) {
            try {
                fs.close();
            } catch (IOException e) {
                // the file was only read; nothing is lost when closing it fails
            }
        }
    }
}

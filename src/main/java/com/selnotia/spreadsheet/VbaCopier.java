/*
 * Writes a workbook into a compound storage built on the given stream, carrying over the other
 * entries of the workbook's source file, such as its VBA project storage. The caller constructs
 * it, calls copyVbaProject, then close. copyVbaProject flushes pending workbook changes, copies
 * from the source file the entries the workbook does not write itself, and then writes a fresh
 * Workbook stream with SheetBiffWriter, telling it whether the source held a _VBA_PROJECT_CUR
 * storage.
 */
package com.selnotia.spreadsheet;

import com.selnotia.storage.BufferedDataStream;
import com.selnotia.storage.DataStream;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;
import com.selnotia.storage.StorageFileSystem;
import com.selnotia.storage.StorageFileSystems;
import com.selnotia.storage.StreamSource;
import com.selnotia.storage.impl.StorageFactory;
import com.selnotia.util.MutableConst;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.Workbook;

public class VbaCopier extends MutableConst {
    Workbook workbook;
    final CompoundStorage root;
    final DataStream source;
    String password;
    short options;

    public VbaCopier(Workbook com, StreamSource dataStream, String pwd, short option) throws Exception {
        this.workbook = com;
        // streams that cannot be used directly get wrapped; the wrapper is closed with this copier
        StreamSource stream = dataStream.isSeekable() && dataStream instanceof DataStream ? dataStream : new BufferedDataStream(dataStream);
        this.root = StorageFactory.create((DataStream) stream, 18);
        // source is set only when the wrapper was made here, so close never closes the caller's
        // stream.
        this.source = stream != dataStream ? (DataStream) stream : null;
        this.password = pwd;
        this.options = option;
    }

    private void flushWorkbook() throws Exception {
        // Pending changes are flushed only when the workbook counts some, so the writer sees the
        // current state.
        if (this.workbook.getModifyCount() != 0) {
            this.workbook.flushChanges();
        }
    }

    public boolean copyVbaProject() throws Exception {
        flushWorkbook();
        boolean fx = false;
        CompoundStorage i = null;
        if (this.workbook.getSourceFile() != null)
            if ((this.workbook.getSourceFile() != null) && (this.workbook.getSourceFile().exists())) {
                StorageFileSystem fSystemImpl = StorageFileSystems.open(this.workbook.getSourceFile(), 16);
                // An exception while reading the source ends the copying, but the finally block
                // still closes the storage and file system, and the Workbook stream below is
                // written either way.
                try {
                    i = StorageFactory.open(fSystemImpl, 16);
                    // fails when the source has no workbook stream
                    i.openStream("Workbook", 16).close();

                    try {
                        // Opening _VBA_PROJECT_CUR succeeds only when it exists; fx records that
                        // and is handed to the writer.
                        i.openStorage("_VBA_PROJECT_CUR", 16).close();
                        fx = true;
                    } catch (Exception e) {
                        fx = false;
                    }
                    String[] entries = i.list();
                    for (int ii = 0; ii < entries.length; ii++) {
                        String name = entries[ii];
                        // streams that the workbook writes itself are not copied
                        if ((!this.workbook.hasCustomViews) || ((!name.equalsIgnoreCase("\005SummaryInformation")) && (!name.equalsIgnoreCase("\005DocumentSummaryInformation")))) {

                            // The workbook streams and the _SX_DB entries are left out; everything
                            // else is copied under its own name.
                            if ((!name.equalsIgnoreCase("Book")) && (!name.equalsIgnoreCase("Workbook")) && (!name.equalsIgnoreCase("_SX_DB")) && (!name.equalsIgnoreCase("_SX_DB_CUR")))
                                i.copyTo(name, this.root, name, 1);
                        }
                    }
                } catch (Exception err) {
                }
                finally {
                    if (i != null) {
                        i.close();
                    }
                    if (fSystemImpl != null) {
                        fSystemImpl.close();
                    }
                }
            }
        // The Workbook stream is written even without a source file, in which case fx stays false
        // and nothing else is copied.
        StorageStream FSS2 = this.root.createStream("Workbook", 18);
        SheetBiffWriter xlsStreamProcessor = new SheetBiffWriter(this.workbook, this.root, FSS2, false, fx, this.password, this.options);
        xlsStreamProcessor.process();
        // hasFailed is read before dispose, and the stream is closed only after the writer is
        // disposed.
        boolean success = !xlsStreamProcessor.hasFailed();
        xlsStreamProcessor.dispose();
        FSS2.close();
        if (!success) {
            System.out.print(".");
        }
        return success;
    }

    public void close() throws Exception {
        // The storage is closed before the wrapper stream it was built on.
        this.root.close();
        if (this.source != null)
            this.source.close();
    }
}

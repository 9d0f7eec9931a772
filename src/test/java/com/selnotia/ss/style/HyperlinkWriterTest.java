/*
 * Writes a link through HyperlinkWriter into an in-memory record stream and reads it back with
 * Apache POI's HyperlinkRecord. The tests check the cell range, link kind, address and label. The
 * helper disposes the writer before taking the bytes and advances to the first record, so each
 * test gets a stream positioned on the link record.
 */
package com.selnotia.ss.style;

import com.selnotia.io.StreamOutput;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.links.LinkRecord;
import org.apache.poi.hssf.record.HyperlinkRecord;
import org.apache.poi.hssf.record.RecordInputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class HyperlinkWriterTest {

    private static RecordInputStream written(LinkRecord link) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RecordWriter w = new RecordWriter(null, new StreamOutput(out), true, "pw", (short)8);
        new HyperlinkWriter(w).write(link);
        w.dispose();
        RecordInputStream in = new RecordInputStream(new ByteArrayInputStream(out.toByteArray()));
        // RecordInputStream reports a sid only after nextRecord has read a record header.
        in.nextRecord();
        return in;
    }

    @Test
    void webLinkIsWrittenAsUrlMonikerWithItsText() throws Exception {
        // The four numbers are first row 2, first column 1, last row 3 and last column 4, as the
        // asserts read them back.
        LinkRecord link = new LinkRecord(null, 2, 1, 3, 4, LinkRecord.URL, "https://example.com/a", "Example");
        RecordInputStream in = written(link);
        assertEquals(HyperlinkRecord.sid, in.getSid());
        HyperlinkRecord r = new HyperlinkRecord(in);
        assertEquals(2, r.getFirstRow());
        assertEquals(3, r.getLastRow());
        assertEquals(1, r.getFirstColumn());
        assertEquals(4, r.getLastColumn());
        assertTrue(r.isUrlLink());
        assertEquals("https://example.com/a", r.getAddress());
        assertEquals("Example", r.getLabel());
    }

    @Test
    void placeInTheBookIsWrittenAsLocationWithoutMoniker() throws Exception {
        // A link to a place in the book is written as a text mark with no moniker, and the leading
        // # of the target is not kept.
        LinkRecord link = new LinkRecord(null, 0, 0, 0, 0, LinkRecord.CELL, "#'My sheet'!B2", null);
        HyperlinkRecord r = new HyperlinkRecord(written(link));
        assertTrue(r.isDocumentLink());
        assertEquals("'My sheet'!B2", r.getTextMark());
    }
}

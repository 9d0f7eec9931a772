/*
 * Writes built-in document properties into property sections and reads them back with Apache POI's
 * HPSF classes. The values are set as a package reader would set them. populate then splits them
 * between the summary section and the document summary section, and write serialises a section
 * inside a one-section PropertySet. The tests check which fields land in which stream, how the
 * version string and the links flag are converted, and that fields never set are left out.
 */
package com.selnotia.properties;

import com.selnotia.property.PropertySection;
import com.selnotia.property.PropertySet;
import com.selnotia.storage.ByteArrayWriter;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class DocumentPropertiesTest {

    /**
     * Wraps one section in its own PropertySet so PropertySetFactory can read it back on its own.
     */
    private static byte[] write(PropertySection section) {
        PropertySet set = new PropertySet();
        set.getSections().add(section);
        ByteArrayWriter w = new ByteArrayWriter();
        set.writeTo(w);
        return w.getBytes();
    }

    /** the values an xlsx app.xml and core.xml give, set as the style sheet reader sets them */
    private static BuiltInDocumentProperties readFromPackage() {
        // Fields with setters go into the property maps; docSecurity, scaleCrop, linksUpToDate and
        // appVersion are plain fields that populate converts.
        BuiltInDocumentProperties dps = new BuiltInDocumentProperties();
        dps.setLastAuthor("Bea");
        dps.setLastPrinted(new Date(1_600_000_000_000L));
        dps.setApplicationName("Sheets");
        dps.setTemplate("plain.xltx");
        dps.setPageCount(3);
        dps.setWordCount(120);
        dps.setCharCount(640);
        dps.setLineCount(12);
        dps.setParagraphCount(4);
        dps.setNoteCount(2);
        dps.setMultimediaClipCount(1);
        dps.setPresentationFormat("On-screen");
        dps.setCategory("Finance");
        // The edit time check below expects these 90 minutes back as 90 * 60 * 10,000,000 =
        // 54,000,000,000 ticks.
        int totalTime = 90;
        long ns = (504911232000000000L + 10000L * 1000L * 60L * totalTime - 621355968000000000L) / 10000;
        dps.setTotalTime((int)ns);
        dps.docSecurity = 2;
        dps.scaleCrop = true;
        dps.linksUpToDate = true;
        dps.appVersion = "16.0300";
        return dps;
    }

    @Test
    void propertiesReadFromAPackageAreSavedInBothSummaryStreams() throws Exception {
        BuiltInDocumentProperties dps = readFromPackage();
        // Each section is built on the map it will hold. The argument -1 is passed the same way in
        // every test here.
        PropertySection summary = new PropertySection(dps.summaryProperties, -1);
        PropertySection document = new PropertySection(dps.documentProperties, -1);
        // populate fills both sections in one call, so a value can end up in either stream
        // whatever map its setter used.
        dps.populate(summary, document);

        SummaryInformation si = (SummaryInformation)PropertySetFactory.create(new ByteArrayInputStream(write(summary)));
        assertEquals("Bea", si.getLastAuthor());
        assertEquals(new Date(1_600_000_000_000L), si.getLastPrinted());
        assertEquals("Sheets", si.getApplicationName());
        assertEquals("plain.xltx", si.getTemplate());
        assertEquals(3, si.getPageCount());
        assertEquals(120, si.getWordCount());
        assertEquals(640, si.getCharCount());
        // docSecurity, a plain field, reaches the summary stream as the security value.
        assertEquals(2, si.getSecurity());
        // 90 minutes of editing, in 100-nanosecond ticks
        assertEquals(90L * 60 * 10_000_000, si.getEditTime());

        DocumentSummaryInformation ds = (DocumentSummaryInformation)PropertySetFactory.create(new ByteArrayInputStream(write(document)));
        assertEquals("Finance", ds.getCategory());
        assertEquals("On-screen", ds.getPresentationFormat());
        assertEquals(12, ds.getLineCount());
        assertEquals(4, ds.getParCount());
        assertEquals(2, ds.getNoteCount());
        assertEquals(1, ds.getMMClipCount());
        assertTrue(ds.getScale());
        // "16.0300" is split at the dot into major 16 in the high word and 300 in the low word:
        // (16 << 16) | 300 = 1048876.
        assertEquals((16 << 16) | 300, ds.getApplicationVersion());
    }

    @Test
    void linksUpToDateIsSavedAsNotDirty() throws Exception {
        BuiltInDocumentProperties dps = new BuiltInDocumentProperties();
        dps.linksUpToDate = false;
        PropertySection document = new PropertySection(dps.documentProperties, -1);
        dps.populate(new PropertySection(dps.summaryProperties, -1), document);
        DocumentSummaryInformation ds = (DocumentSummaryInformation)PropertySetFactory.create(new ByteArrayInputStream(write(document)));
        // The flag is stored inverted: links that are not up to date are written as dirty.
        assertTrue(ds.getLinksDirty());
    }

    @Test
    void fieldsNotReadAndBadVersionsAreLeftOut() {
        BuiltInDocumentProperties dps = new BuiltInDocumentProperties();
        // A version that is not a number cannot be converted, so populate writes no version
        // property.
        dps.appVersion = "sixteen";
        PropertySection summary = new PropertySection(dps.summaryProperties, -1);
        PropertySection document = new PropertySection(dps.documentProperties, -1);
        dps.populate(summary, document);
        // A fresh object has not read these fields, so they are absent rather than written as
        // defaults.
        assertNull(summary.get(BuiltInDocumentProperties.DOC_SECURITY));
        assertNull(document.get(BuiltInDocumentProperties.LINKS_DIRTY));
        assertNull(document.get(BuiltInDocumentProperties.VERSION));
        assertNull(document.get(BuiltInDocumentProperties.SCALE_CROP));
    }
}

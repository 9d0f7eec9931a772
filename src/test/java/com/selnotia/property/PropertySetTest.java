/*
 * Fills SummaryInfo's maps, lets populate copy them into PropertySections inside a PropertySet,
 * writes the set to bytes and reads it back with Apache POI. The sections must be added to the set
 * before writeTo, and they are written in the order they were added. The tests check a non-ASCII
 * title, the author, a save time that populate adds itself, and named custom properties in a
 * second section.
 */
package com.selnotia.property;

import com.selnotia.storage.ByteArrayWriter;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.*;

class PropertySetTest {

    @Test
    void summaryStreamCarriesTitleAuthorAndSaveTime() throws Exception {
        SummaryInfo info = new SummaryInfo();
        info.summaryProperties.put(SummaryInfo.TITLE, "Quarterly \u00e9t\u00e9");
        info.summaryProperties.put(SummaryInfo.AUTHOR, "Ann");
        PropertySet set = new PropertySet();
        PropertySection summary = new PropertySection(info.summaryProperties, -1);
        set.getSections().add(summary);
        // Only the summary section is part of the set, so the document section built here is
        // filled but never written.
        info.populate(summary, new PropertySection(info.documentProperties, -1));
        ByteArrayWriter w = new ByteArrayWriter();
        set.writeTo(w);

        SummaryInformation read = (SummaryInformation)PropertySetFactory.create(new ByteArrayInputStream(w.getBytes()));
        assertEquals("Quarterly \u00e9t\u00e9", read.getTitle());
        assertEquals("Ann", read.getAuthor());
        // No save time was put in the map, so the one read back comes from populate.
        assertNotNull(read.getLastSaveDateTime());
    }

    @Test
    void customPropertiesAreNamedInTheUserDefinedSection() throws Exception {
        SummaryInfo info = new SummaryInfo();
        // Property id 15 is read back below as the company.
        info.documentProperties.put(15, "Acme");
        DocumentSummary custom = new DocumentSummary();
        custom.customProperties.put("Project", "Apollo");
        custom.customProperties.put("Budget", 1200);
        PropertySet set = new PropertySet();
        PropertySection document = new PropertySection(info.documentProperties, -1);
        PropertySection user = new PropertySection(custom.customProperties, -1);
        set.getSections().add(document);
        // POI looks for custom properties in the second section, so the user section is added
        // after the document one.
        set.getSections().add(user);
        info.populate(new PropertySection(info.summaryProperties, -1), document);
        // Each custom property is written under its name with its value's type, so the string and
        // the integer come back as they were put.
        custom.populate(user);
        ByteArrayWriter w = new ByteArrayWriter();
        set.writeTo(w);

        DocumentSummaryInformation read = (DocumentSummaryInformation)PropertySetFactory.create(new ByteArrayInputStream(w.getBytes()));
        assertEquals("Acme", read.getCompany());
        assertEquals("Apollo", read.getCustomProperties().get("Project"));
        assertEquals(1200, read.getCustomProperties().get("Budget"));
    }
}

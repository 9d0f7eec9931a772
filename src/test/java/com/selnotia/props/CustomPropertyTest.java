/*
 * Builds CustomDocumentProperties as a file reader would, giving each property a name, a format id
 * string, an id string, a type and a value. populate then writes them into the user-defined
 * section of a PropertySet, and POI reads them back by name. A property missing a name or a value
 * is not kept.
 */
package com.selnotia.props;

import com.selnotia.properties.CustomDocumentProperties;
import com.selnotia.property.PropertySection;
import com.selnotia.property.PropertySet;
import com.selnotia.property.SummaryInfo;
import com.selnotia.storage.ByteArrayWriter;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class CustomPropertyTest {

    @Test
    void customPropertiesReadFromAFileAreSavedByName() throws Exception {
        CustomDocumentProperties dps = new CustomDocumentProperties();
        String fmtid = "{D5CDD505-2E9C-101B-9397-08002B2CF9AE}";
        // The third argument is the property id as text; each property here gets its own.
        CustomProperty p = dps.add("Client", fmtid, "2");
        p.setType(PropertyType.String);
        p.setStringValue("Acme");
        p = dps.add("Budget", fmtid, "3");
        p.setType(PropertyType.Double);
        p.setDoubleValue(1250.5);
        p = dps.add("Approved", fmtid, "4");
        p.setType(PropertyType.Bool);
        p.setBoolValue(true);
        p = dps.add("Due", fmtid, "5");
        p.setType(PropertyType.DateTime);
        p.setDateValue(new Date(1_700_000_000_000L));

        PropertySet set = new PropertySet();
        PropertySection user = new PropertySection(null, -1);
        PropertySection document = new PropertySection(null, -1);
        // The first section carries only the document summary format id and no values. It marks
        // the set as a document summary stream so POI reads the second section as custom
        // properties.
        document.setFormatId(SummaryInfo.DOCUMENT_FORMAT);
        set.getSections().add(document);
        set.getSections().add(user);
        // Only the user section is filled; the set writes both in the order added.
        dps.populate(user);
        ByteArrayWriter w = new ByteArrayWriter();
        set.writeTo(w);

        DocumentSummaryInformation ds = (DocumentSummaryInformation)PropertySetFactory.create(new ByteArrayInputStream(w.getBytes()));
        assertEquals("Acme", ds.getCustomProperties().get("Client"));
        assertEquals(1250.5, ds.getCustomProperties().get("Budget"));
        assertEquals(Boolean.TRUE, ds.getCustomProperties().get("Approved"));
        // The date comes back equal to the millisecond value that was set.
        assertEquals(new Date(1_700_000_000_000L), ds.getCustomProperties().get("Due"));
    }

    @Test
    void aPropertyWithoutAValueIsNotKept() {
        CustomDocumentProperties dps = new CustomDocumentProperties();
        // A type with no value does not count as a property, so it is not kept.
        dps.add("Empty", null, "2").setType(PropertyType.Int32);
        // A value with no name is not kept either, which leaves the collection empty.
        dps.add(null, null, "3").setIntValue(4);
        assertEquals(0, dps.size());
        dps.add("Count", null, "4").setInt32Value(9);
        // Setting an Int32 value keeps the property, and get returns the plain number.
        assertEquals(9, dps.get("Count"));
    }
}

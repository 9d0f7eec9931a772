package com.selnotia.spreadsheet;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.selnotia.ss.Workbook;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;

/**
 * Loads the drawing-related parts of a sheet for a workbook reader, and the relationship parts that
 * drawings, charts and tables refer to.
 */
public class ChartLoader {
    /** The reader this loader works for, and the book it fills. */
    final StyleReader reader;
    final Workbook workbook;

    public ChartLoader(StyleReader reader, Workbook workbook) {
        this.reader = reader;
        this.workbook = workbook;
    }

    /**
     * The relationships of a ".rels" part by id, or null when the package has no such part. A
     * TargetMode of "External" (any case) marks a target outside the package.
     */
    public static RelationshipSet readRelationships(ZipPackage zip, String relsPath) {
        try {
            InputStream in = zip.getEntry(relsPath);
            if(in == null) {
                return null;
            }
            Document document = XmlUtil.parse(in);
            RelationshipSet set = new RelationshipSet();
            NodeList list = XmlUtil.getChildren(document.getDocumentElement(), "Relationship");
            for(int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                String id = XmlUtil.getAttribute(element, "Id");
                String mode = XmlUtil.getAttribute(element, "TargetMode");
                set.put(id, new Relationship(XmlUtil.getAttribute(element, "Target"), XmlUtil.getAttribute(element, "Type"),
                        id, mode != null && mode.equalsIgnoreCase("External")));
            }
            return set;
        }
        catch(Exception e) {
            return null;
        }
    }

    public static RelationshipSet loadRelationships(ZipPackage zip, String relsPath) {
        return readRelationships(zip, relsPath);
    }
}

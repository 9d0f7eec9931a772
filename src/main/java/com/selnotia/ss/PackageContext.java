/*
 * Carries the state of one drawing part through reading and writing. A reader fills rels and
 * drawingPaths from the package, and relsFor and readBytes fetch the parts it needs. A writer adds
 * to rels and queues chart text and relationships in the maps while the drawing is written.
 * complete is called last, after sheetIndex is set, to write the gathered relationships of that
 * sheet's drawing part. The maps are untyped, and callers must put Strings in drawingPaths for
 * complete's cast to hold.
 */
package com.selnotia.ss;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.selnotia.spreadsheet.ChartLoader;
import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;

/**
 * The state of one drawing part while it is read or written: the package, the part's
 * relationships, the part names of the sheets' drawings, and the chart parts queued with their
 * relationships until they are written.
 */
public class PackageContext {

    private static final String PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";

    public ZipPackage pkg;
    /** the relationships of the drawing part being read or written */
    public RelationshipSet rels = new RelationshipSet();
    /** the drawing part of each sheet by its index (as text), and the targets of chart drawings by part name */
    public HashMap drawingPaths = new HashMap();
    public int sheetIndex;
    /** the number of chart parts written so far */
    public int chartCount;
    /** the relationships of each queued chart part, by the chart's relationship id and a suffix */
    public HashMap chartRels = new HashMap();
    /** the text of each queued chart part, by its relationship id */
    public HashMap chartWriters = new HashMap();

    public PackageContext(ZipPackage pkg) {
        this.pkg = pkg;
    }

    /**
     * The relationships of a part, an empty set when it has none; a bare file name ("/drawing1.xml")
     * names a part of xl/drawings.
     */
    public static RelationshipSet relsFor(ZipPackage pkg, String path) {
        // Example: "/drawing1.xml" has its slash dropped and holds no folder, so it becomes
        // "xl/drawings/drawing1.xml", while "xl/charts/chart1.xml" stays as it is.
        String part = path.startsWith("/") ? path.substring(1) : path;
        if (part.indexOf('/') < 0)
            part = "xl/drawings/" + part;
        RelationshipSet set = ChartLoader.readRelationships(pkg, "/" + StyleReader.getRelsPath(part));
        // A part without relationships gives an empty set instead of null, so callers can look ids
        // up without a null check.
        return set == null ? new RelationshipSet() : set;
    }

    /** the content of a part (its name with or without a leading slash), or null when there is none */
    public byte[] readBytes(String partName) {
        // Both "xl/media/a.png" and "/xl/media/a.png" open the same entry.
        try (InputStream in = pkg.getEntry(partName.startsWith("/") ? partName : "/" + partName)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            // A read that fails is treated like a missing part, so callers see only null.
            return null;
        }
    }

    /** the part name, without a leading slash, of the media file of a picture */
    public String getMediaPath(String fileName) {
        return "xl/media/" + fileName;
    }

    /** writes a relationships part; a set without relationships is not written */
    public void writeRels(String path, RelationshipSet set) throws IOException {
        // An empty set writes no part at all, so a drawing without links gets no relationships
        // file.
        if (set == null || set.size() == 0)
            return;
        List<String> ids = new ArrayList<String>();
        for (Object id : set.getTable().keySet())
            ids.add((String) id);
        // Shorter ids come first, so "rId2" is written before "rId10" rather than after it, as a
        // plain string sort would place it. Ids of equal length keep string order.
        ids.sort((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        sb.append("<Relationships xmlns=\"").append(PKG_REL).append("\">");
        for (String id : ids) {
            Relationship r = set.getById(id);
            // Id, type and target are escaped, because a target may hold characters such as & that
            // would break the XML.
            sb.append("<Relationship Id=\"").append(XmlUtil.escape(id)).append("\" Type=\"").append(XmlUtil.escape(r.getType()))
                    .append("\" Target=\"").append(XmlUtil.escape(r.getTarget())).append('"');
            if (r.isExternal())
                sb.append(" TargetMode=\"External\"");
            sb.append("/>");
        }
        sb.append("</Relationships>");
        // The part is written under path exactly as given, so callers pass the relationships path
        // without a leading slash, as complete does.
        OutputStream out = pkg.openPart(path, null);
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** writes the relationships of the sheet's drawing part, gathered while it was written */
    public void complete() throws IOException {
        // drawingPaths is keyed by the sheet index as text, so sheetIndex must name the sheet just
        // written. A sheet without a drawing writes nothing.
        String drawing = (String) drawingPaths.get(String.valueOf(sheetIndex));
        if (drawing != null)
            writeRels(StyleReader.getRelsPath(drawing.startsWith("/") ? drawing.substring(1) : drawing), rels);
    }
}

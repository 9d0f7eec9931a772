/*
 * Serializes a calculated item's pivot area from one PivotCacheDefinition in two encodings: XML
 * attributes with nested reference elements, or binary records opened and closed in a fixed
 * nesting. Both read the type and flags only when the area is a PivotCacheDefinition.Base, and
 * other areas get the defaults. Each reference writes its field from getStartIndex and its item
 * positions from getIndexAt.
 */
package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.BiffStream;
import com.selnotia.util.XmlWriter;

import java.io.IOException;

/**
 * Writes the pivot area of a calculated item: its field and position, and per reference the
 * field and the positions of the items it names, as the pivotArea element of an xlsx file or
 * the pivot area records of an xlsb file (the counterpart of PivotAreaReader and of the xlsb
 * cache reader).
 */
public class FormulaWriter
{
   /** the pivotArea type attribute values, by type */
   private static final String[] TYPES = { "none", "normal", "data", "all", "origin", "button", "topRight" };

   /** the pivotArea element with its references */
   public void write(PivotCacheDefinition area, XmlWriter xw) throws IOException
   {
      // Areas that are not Base carry no type or flags, so only fieldPosition and the references
      // are written.
      PivotCacheDefinition.Base base = area instanceof PivotCacheDefinition.Base ? (PivotCacheDefinition.Base)area : null;
      xw.write("<pivotArea");
      if (base != null)
      {
         int type = base.getType();
         // Type 1 (normal) is left out, as is any type outside the table.
         if (type != 1 && type >= 0 && type < TYPES.length)
            xw.write(" type=\"" + TYPES[type] + "\"");
         // dataOnly and outline are written only when false, the other flags only when true.
         if (!base.isDataOnly())
            xw.write(" dataOnly=\"0\"");
         if (base.isLabelOnly())
            xw.write(" labelOnly=\"1\"");
         if (base.isGrandRow())
            xw.write(" grandRow=\"1\"");
         if (base.isGrandCol())
            xw.write(" grandCol=\"1\"");
         if (base.isCacheIndex())
            xw.write(" cacheIndex=\"1\"");
         if (!base.isOutline())
            xw.write(" outline=\"0\"");
      }
      xw.write(" fieldPosition=\"" + area.getDepth() + "\">");
      int count = area.getCount();
      if (count > 0)
      {
         xw.write("<references count=\"" + count + "\">");
         for (int i = 0; i < count; i++)
         {
            PivotCacheItems level = area.getLevel(i);
            int items = level.getCount();
            xw.write("<reference field=\"" + level.getStartIndex() + "\" count=\"" + items + "\">");
            for (int k = 0; k < items; k++)
               xw.write("<x v=\"" + level.getIndexAt(k) + "\"/>");
            xw.write("</reference>");
         }
         xw.write("</references>");
      }
      xw.write("</pivotArea>");
   }

   /** the pivot area records: the area, its references each with their items, and the ends */
   public void write(PivotCacheDefinition area, BiffStream rw) throws IOException
   {
      PivotCacheDefinition.Base base = area instanceof PivotCacheDefinition.Base ? (PivotCacheDefinition.Base)area : null;
      // One bit per flag in the order dataOnly, labelOnly, grandRow, grandCol, cacheIndex,
      // outline; for example dataOnly and outline set give 0x21. Without Base every flag is off.
      int flags = 0;
      if (base != null)
         flags = (base.isDataOnly() ? 0x1 : 0) | (base.isLabelOnly() ? 0x2 : 0) | (base.isGrandRow() ? 0x4 : 0)
               | (base.isGrandCol() ? 0x8 : 0) | (base.isCacheIndex() ? 0x10 : 0) | (base.isOutline() ? 0x20 : 0);
      rw.beginRecord(0xF7);
      rw.writeInt(-1);
      rw.writeByte((byte)(base != null ? base.getType() : 1));
      rw.writeByte((byte)flags);
      // Depth goes above the low four bits and the axis into them: depth 3 with axis 2 gives 0x32;
      // without Base the axis -1 becomes 0xF.
      rw.writeShort((short)(((area.getDepth() & 0xFF) << 4) | ((base != null ? base.getAxis() : -1) & 0xF)));
      rw.endRecord();
      int count = area.getCount();
      rw.beginRecord(0xF9);
      rw.writeInt(count);
      rw.endRecord();
      // Each reference record is followed by one record per item and then a closing record; after
      // the loop the list and then the area are closed, in reverse of the order they were opened.
      for (int i = 0; i < count; i++)
      {
         PivotCacheItems level = area.getLevel(i);
         int items = level.getCount();
         rw.beginRecord(0xFB);
         rw.writeInt(level.getStartIndex());
         rw.writeInt(items);
         rw.writeShort((short)0);
         rw.writeByte((byte)0x1);
         rw.endRecord();
         for (int k = 0; k < items; k++)
         {
            rw.beginRecord(0x17E);
            rw.writeInt(level.getIndexAt(k));
            rw.endRecord();
         }
         rw.beginRecord(0xFC);
         rw.endRecord();
      }
      rw.beginRecord(0xFA);
      rw.endRecord();
      rw.beginRecord(0xF8);
      rw.endRecord();
   }
}

/*
 * Turns one LinkRecord into the bytes of a link record. write first works out the flags and the
 * location from the link type and target. It then writes the cell range, the object class id, the
 * flags, the display text, the target in the form its type calls for, and the location. The
 * private helpers share the RecordWriter given to the constructor and write range bounds,
 * zero-terminated UTF-16 text with or without a count, and the file moniker. A tool-tip record
 * follows only when there is a tip that differs from the text.
 */
package com.selnotia.ss.style;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.RecordWriter;
import com.selnotia.ss.links.LinkRecord;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Writes the hyperlinks of a sheet in the legacy binary format: one HLINK record per link, with
 * its target as a URL moniker, a file moniker or a place in the book, followed by an HLINKTOOLTIP
 * record when the link has a tool tip of its own.
 */
public class HyperlinkWriter {
    /** class id of the standard hyperlink object */
    private static final byte[] HLINK_CLSID = {(byte)0xD0, (byte)0xC9, (byte)0xEA, 0x79, (byte)0xF9, (byte)0xBA, (byte)0xCE, 0x11,
            (byte)0x8C, (byte)0x82, 0x00, (byte)0xAA, 0x00, 0x4B, (byte)0xA9, 0x0B};
    /** class id of the URL moniker */
    private static final byte[] URL_MONIKER = {(byte)0xE0, (byte)0xC9, (byte)0xEA, 0x79, (byte)0xF9, (byte)0xBA, (byte)0xCE, 0x11,
            (byte)0x8C, (byte)0x82, 0x00, (byte)0xAA, 0x00, 0x4B, (byte)0xA9, 0x0B};
    /** class id of the file moniker */
    private static final byte[] FILE_MONIKER = {0x03, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            (byte)0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46};

    /**
     * Bit flags of the link record. write combines them, and the later writing steps test
     * HAS_MONIKER, MONIKER_SAVED_AS_STRING and the location to decide what follows the text.
     */
    static final int HAS_MONIKER = 0x01, IS_ABSOLUTE = 0x02, SITE_GAVE_DISPLAY_NAME = 0x04, HAS_LOCATION = 0x08,
            HAS_DISPLAY_NAME = 0x10, MONIKER_SAVED_AS_STRING = 0x100;

    private final RecordWriter out;

    public HyperlinkWriter(RecordWriter out) {
        this.out = out;
    }

    public void write(LinkRecord link) throws Exception {
        CellRange range = link.getRange();
        // A missing target is written as empty text.
        String target = link.getTarget() != null ? link.getTarget() : "";
        int type = link.getType();
        String location = null;
        // Every link claims a display name, which is written as the link text.
        int flags = HAS_DISPLAY_NAME | SITE_GAVE_DISPLAY_NAME;
        switch (type) {
            case LinkRecord.CELL:
            case LinkRecord.NAME:
                // Links into the book keep their target only as the location, without a leading
                // '#'. For example, '#Sheet2!A1' gives 'Sheet2!A1', and no moniker is written.
                location = target.startsWith("#") ? target.substring(1) : target;
                flags |= HAS_LOCATION;
                break;
            case LinkRecord.UNC:
                // UNC paths are written as plain counted text instead of a moniker.
                flags |= HAS_MONIKER | IS_ABSOLUTE | MONIKER_SAVED_AS_STRING;
                break;
            case LinkRecord.FILE:
                // Whether the path counts as absolute follows java.io.File on the running
                // platform.
                flags |= HAS_MONIKER | (new File(target).isAbsolute() ? IS_ABSOLUTE : 0);
                break;
            default:
                flags |= HAS_MONIKER | IS_ABSOLUTE;
                break;
        }
        // a place after '#' in a web or file target is kept as the location
        int hash = type == LinkRecord.CELL || type == LinkRecord.NAME ? -1 : target.indexOf('#');
        if (hash >= 0) {
            location = target.substring(hash + 1);
            target = target.substring(0, hash);
            flags |= HAS_LOCATION;
        }

        out.beginRecord(0x1B8);
        writeRange(range);
        out.writeBytes(HLINK_CLSID);
        out.writeInt(2);
        out.writeInt(flags);
        writeCountedString(link.getText());
        if ((flags & MONIKER_SAVED_AS_STRING) != 0) {
            writeCountedString(target);
        } else if ((flags & HAS_MONIKER) != 0) {
            if (type == LinkRecord.FILE) {
                writeFileMoniker(target);
            } else {
                // Mail targets get the mailto: prefix unless they already begin with it in any
                // letter case.
                if (type == LinkRecord.MAIL && !target.regionMatches(true, 0, "mailto:", 0, 7)) {
                    target = "mailto:" + target;
                }
                out.writeBytes(URL_MONIKER);
                // Byte length of the URL: two bytes per character plus the terminating zero, so 10
                // characters give 22.
                out.writeInt((target.length() + 1) * 2);
                writeChars(target);
            }
        }
        if (location != null) {
            writeCountedString(location);
        }
        out.endRecord();

        String tip = link.getToolTip();
        // A tip equal to the link text, or no tip at all, writes no tool-tip record.
        if (tip != null && !tip.equals(link.getText())) {
            out.beginRecord(0x800);
            writeRange(range);
            writeChars(tip);
            out.endRecord();
        }
    }

    private void writeRange(CellRange range) throws Exception {
        out.writeRowIndex(range.getFirstRow());
        out.writeRowIndex(range.getLastRow());
        out.writeColIndex(range.getFirstCol());
        out.writeColIndex(range.getLastCol());
    }

    /** UTF-16 characters and a terminating zero. */
    private void writeChars(String s) throws Exception {
        for (int i = 0; i < s.length(); i++) {
            // Each Java char becomes one 16-bit unit, so characters outside the basic plane take
            // two units.
            out.writeShort((short)s.charAt(i));
        }
        out.writeShort((short)0);
    }

    /** A character count, the terminating zero included, then the characters. */
    private void writeCountedString(String s) throws Exception {
        // Counts characters, not bytes: 'abc' gives 4.
        out.writeInt(s.length() + 1);
        writeChars(s);
    }

    /**
     * The path as a file moniker: its parent-directory steps, the path in the system code page,
     * and the path again in UTF-16 when it has characters that code page lacks.
     */
    private void writeFileMoniker(String path) throws Exception {
        int up = 0;
        // Forward slashes become backslashes first, so '../' steps are counted as well. For
        // example, '../../data/a.xls' gives up 2 and rest 'data\a.xls'.
        String rest = path.replace('/', '\\');
        while (rest.startsWith("..\\")) {
            up++;
            rest = rest.substring(3);
        }
        // The narrow path is always in windows-1252, whatever the platform default.
        Charset ansi = Charset.forName("windows-1252");
        byte[] narrow = rest.getBytes(ansi);
        // Characters that windows-1252 cannot hold are replaced when encoding, so decoding no
        // longer gives the same text and the wide form is added.
        boolean wide = !new String(narrow, ansi).equals(rest);
        out.writeBytes(FILE_MONIKER);
        out.writeShort((short)up);
        out.writeInt(narrow.length + 1);
        out.writeBytes(narrow);
        out.writeByte((byte)0);
        out.writeShort((short)0xFFFF);
        out.writeShort((short)0xDEAD);
        out.writePadding(20);
        if (wide) {
            // Size of the wide part: the length field, the two-byte field after it and two bytes
            // per character, so 4 + 2 + 2n = 2n + 6.
            out.writeInt(rest.length() * 2 + 6);
            out.writeInt(rest.length() * 2);
            out.writeShort((short)3);
            for (int i = 0; i < rest.length(); i++) {
                out.writeShort((short)rest.charAt(i));
            }
        } else {
            // A zero size marks a path with no wide form.
            out.writeInt(0);
        }
    }
}

package com.selnotia.ss;

import com.selnotia.font.Font2;
import com.selnotia.font.FontColor;
import com.selnotia.io.ReadableStream;
import com.selnotia.model.BorderStyle;
import com.selnotia.model.ColorRef;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.NumFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a book saved in the binary file format (BIFF8): the Workbook (or Book) stream of an OLE2
 * compound file, its global records (fonts, number formats, cell formats, sheets, shared strings,
 * links and defined names) and the records of each sheet (cells, formulas, rows, columns and
 * merged areas). A stream protected by a password is decrypted through Encryption.
 */
public class BookLoader
{
    /** The format code of a book read from this format, as writeSheet takes it. */
    static final int FORMAT_XLS = 11;

    static final int BOF = 0x809, EOF = 0x0A, FILEPASS = 0x2F, INTERFACEHDR = 0xE1, CONTINUE = 0x3C;
    static final int DATEMODE = 0x22, FORMAT = 0x41E, FONT = 0x31, XF = 0xE0;
    /** the book's VBA project holds no macros */
    static final int OBNOMACROS = 0x1BD;
    static final int BOUNDSHEET = 0x85, SST = 0xFC, NAME = 0x18, SUPBOOK = 0x1AE, EXTERNNAME = 0x23;
    static final int EXTERNSHEET = 0x17, WINDOW1 = 0x3D;
    static final int ROW = 0x208, COLINFO = 0x7D, NUMBER = 0x203, RK = 0x27E;
    static final int MULRK = 0xBD, LABELSST = 0xFD, LABEL = 0x204, RSTRING = 0xD6, BOOLERR = 0x205;
    static final int FORMULA = 0x06, STRING = 0x207, SHRFMLA = 0x4BC, BLANK = 0x201, MULBLANK = 0xBE;
    static final int MERGEDCELLS = 0xE5, DEFCOLWIDTH = 0x55, STANDARDWIDTH = 0x99, DEFAULTROWHEIGHT = 0x225;
    static final int AUTOFILTERINFO = 0x9D, AUTOFILTER = 0x9E, CONDFMT = 0x1B0, CF = 0x1B1, DV = 0x1BE;
    static final int PROTECT = 0x12, PASSWORD = 0x13, WINDOWPROTECT = 0x19, PRINTHEADERS = 0x2A, PRINTGRIDLINES = 0x2B;
    static final int WSBOOL = 0x81, HEADER = 0x14, FOOTER = 0x15, HCENTER = 0x83, VCENTER = 0x84, LEFTMARGIN = 0x26;
    static final int RIGHTMARGIN = 0x27, TOPMARGIN = 0x28, BOTTOMMARGIN = 0x29, SETUP = 0xA1, WINDOW2 = 0x23E, SCL = 0xA0;
    static final int PANE = 0x41, SHEETEXT = 0x862, HLINK = 0x1B8, HLINKTOOLTIP = 0x800, SELECTION = 0x1D;
    static final int HORIZONTALPAGEBREAKS = 0x1B, VERTICALPAGEBREAKS = 0x1A, CALCCOUNT = 0x0C, DELTA = 0x10, ITERATION = 0x11;
    static final int PALETTE = 0x92, CALCMODE = 0x0D, ARRAY = 0x221, FEATHEADR = 0x867, PLV = 0x88B;
    static final int MSODRAWINGGROUP = 0xEB, MSODRAWING = 0xEC, MSODRAWINGSELECTION = 0xED, OBJ = 0x5D, TXO = 0x1B6, NOTE = 0x1C;

    /** Error codes of the file (#NULL! to #N/A) in the order of the book's error codes 1 to 7. */
    private static final int[] ERROR_CODES = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};

    /** The book being filled; runLoader reads it after load. */
    public Workbook book;

    private ReadableStream input;
    private final String password;
    private CompoundStorage storage;

    /** The whole Workbook stream, decrypted in place when it is protected. */
    private byte[] data;
    private int end;

    /** The record at hand: its type, the offset of its data in data and its length. */
    private int type;
    private int start;
    private int length;
    private int next;

    private final List<String> strings = new ArrayList<>();
    private final List<int[]> xfRecords = new ArrayList<>();
    private final List<Object[]> formats = new ArrayList<>();
    private final List<Object[]> sheets = new ArrayList<>();
    private final List<int[]> names = new ArrayList<>();
    private CellFormat[] cellFormats = new CellFormat[0];
    private FormulaCodec codec;
    private boolean formulas;
    private ExternalLinkCodec links;
    private boolean date1904;
    private int fontCount;
    private int activeSheet;
    private com.selnotia.ss.pivot.PivotReader pivots;
    /** The drawings of the book: its pictures, and the shapes of the sheet at hand. */
    private final com.selnotia.drawing.DrawingReader drawings = new com.selnotia.drawing.DrawingReader();

    /** Shared formulas of the sheet at hand by the cell that anchors them, and cells waiting for them. */
    private final Map<Long, byte[]> sharedFormulas = new HashMap<>();
    private final Map<Long, List<int[]>> pendingShared = new HashMap<>();
    /** The sheets with an autofilter, whose range their _FilterDatabase name holds. */
    private final List<WorksheetImpl> filtered = new ArrayList<>();

    public BookLoader(Workbook book, ReadableStream stream, String password)
    {
        this.book = book;
        this.input = stream;
        this.password = password;
    }

    /**
     * Reads the whole book; the book is emptied first. Returns the format code of the file.
     */
    public int load() throws Exception
    {
        readStream();
        decrypt();
        book.reset(false);
        book.markLoading();
        codec = book.getCalcChain().createEncoder(book, (short)5, false);
        pivots = new com.selnotia.ss.pivot.PivotReader(book);
        links = codec instanceof ExternalLinkCodec ? (ExternalLinkCodec)codec : null;
        drawings.setCodec(codec);
        next = 0;
        // only the globals of the 1997 and later format (version 0x600) are read
        if(!nextRecord() || type != BOF || readUShort(start) != 0x600 || readUShort(start + 2) != 5)
            throw new com.selnotia.util.InvalidArgumentException("InvalidFile");
        readGlobals();
        int sequential = next;
        book.initDefaults();
        book.flushDirty();
        book.markLoading();
        buildFormats();
        buildSheets();
        buildNames();
        // each sheet starts where its BOUNDSHEET record says, or else after the one before it
        for(int i = 0; i < sheets.size(); i++)
        {
            int pos = (Integer)sheets.get(i)[2];
            if(pos <= 0 || pos + 4 > end || readUShort(pos) != BOF)
                pos = sequential;
            if(pos + 4 <= end && readUShort(pos) == BOF)
            {
                next = pos;
                nextRecord();
                if(book.getSheetAt(i).isChartSheet())
                    readChart(book.getSheetAt(i), true);
                else
                    readSheet(book.getSheetAt(i));
                sequential = next;
            }
        }
        pivots.finish(storage);
        if(activeSheet > 0 && activeSheet < book.getSheetCount())
        {
            book.getSelection().update(activeSheet, true, true);
            book.getSelection().update(0, false, false);
        }
        book.getContext().setDate1904(date1904);
        if(book.hasCustomViews && storage != null)
        {
            // with document properties parsed, they are read from the two summary streams
            readProperties("\u0005SummaryInformation", book.getEncryptionSettings().summaryProperties);
            readCustomProperties(readProperties("\u0005DocumentSummaryInformation", book.getEncryptionSettings().documentProperties));
        }
        // the colours from index 8 on, three bytes of red, green and blue and one unused
        for(int i = 0; palette >= 0 && i < readUShort(palette); i++)
            book.getPalette().setColor(8 + i, (data[palette + 2 + 4 * i] & 0xff) << 16 | (data[palette + 3 + 4 * i] & 0xff) << 8 | data[palette + 4 + 4 * i] & 0xff);
        // the book's locks (structure in the sign bit, windows in bit 30) and its password key
        book.protectEnabled = bookLocks != 0;
        book.protectionBits = bookLocks;
        book.passwordKey = bookLocks != 0 ? bookKey : 0;
        book.finishLoading();
        for(WorksheetImpl sheet : filtered)
            sheet.getFilterModel().read(AUTOFILTERINFO, data, 0, 0);
        if(formulas)
            book.getCalcChain().refreshBook(book);
        return FORMAT_XLS;
    }

    /** Releases the compound file and the stream the book was read from. */
    public void close() throws IOException
    {
        data = null;
        if(storage != null)
        {
            storage.close();
            storage = null;
        }
        input = null;
    }

    // ---- the stream ----

    private void readStream() throws IOException
    {
        final ReadableStream source = input;
        InputStream in = new InputStream()
        {
            private final byte[] one = new byte[1];

            @Override
            public int read() throws IOException
            {
                return source.read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException
            {
                return len == 0 ? 0 : source.read(b, off, len);
            }
        };
        storage = new CompoundStorage(in);
        StorageStream stream;
        try
        {
            stream = storage.openStream("Workbook", CompoundStorage.READ);
        }
        catch(FileNotFoundException e)
        {
            stream = storage.openStream("Book", CompoundStorage.READ);
        }
        data = new byte[stream.length()];
        int n = 0;
        while(n < data.length)
        {
            int k = stream.read(data, n, data.length - n);
            if(k <= 0)
                break;
            n += k;
        }
        end = n;
        stream.close();
    }

    /**
     * Decrypts every record after FILEPASS in place. Record headers, BOF, FILEPASS and
     * INTERFACEHDR, and the stream position at the start of BOUNDSHEET stay in the clear.
     */
    private void decrypt() throws Exception
    {
        int pos = 0;
        while(pos + 4 <= end)
        {
            int t = readUShort(pos);
            int len = readUShort(pos + 2);
            if(t == FILEPASS)
            {
                Encryption cipher = new Encryption(book.getContext(), pos + 4, data, pos + 4, len, password);
                pos += 4 + len;
                while(pos + 4 <= end)
                {
                    t = readUShort(pos);
                    len = Math.min(readUShort(pos + 2), end - pos - 4);
                    cipher.skipRecordHeader(pos, len);
                    int body = pos + 4;
                    switch(t)
                    {
                        case BOF:
                        case FILEPASS:
                        case INTERFACEHDR:
                            cipher.advanceBytes(len);
                            break;
                        case BOUNDSHEET:
                            cipher.advanceBytes(Math.min(4, len));
                            if(len > 4)
                                cipher.decryptData(data, body + 4, body + len);
                            break;
                        default:
                            cipher.decryptData(data, body, body + len);
                            break;
                    }
                    pos = body + len;
                }
                return;
            }
            if(t == EOF)
                return;
            pos += 4 + len;
        }
    }

    /**
     * Moves to the next record. A record shorter than the fixed part of its type comes back as
     * type 0, which no reader takes.
     */
    private boolean nextRecord()
    {
        if(next + 4 > end)
            return false;
        type = readUShort(next);
        length = Math.min(readUShort(next + 2), end - next - 4);
        start = next + 4;
        next = start + length;
        if(length < minLength(type))
            type = 0;
        return true;
    }

    /** The bytes of the fixed part of a record type that is read. */
    static int minLength(int type)
    {
        switch(type)
        {
            case DATEMODE:
            case MERGEDCELLS:
            case DEFCOLWIDTH:
            case STANDARDWIDTH:
                return 2;
            case BOF:
            case DEFAULTROWHEIGHT:
                return 4;
            case FORMAT:
                return 5;
            case BLANK:
            case MULBLANK:
            case MULRK:
                return 6;
            case BOUNDSHEET:
            case BOOLERR:
            case SST:
                return 8;
            case LABEL:
            case RSTRING:
                return 9;
            case RK:
            case LABELSST:
            case SHRFMLA:
            case COLINFO:
                return 10;
            case NUMBER:
                return 14;
            case FONT:
            case ROW:
                return 16;
            case XF:
                return 20;
            case FORMULA:
                return 22;
            case STRING:
                return 3;
            default:
                return 0;
        }
    }

    /** The data of the record at hand followed by that of the CONTINUE records after it. */
    private Continued continued()
    {
        Continued c = new Continued();
        c.add(data, start, length);
        while(next + 4 <= end && readUShort(next) == CONTINUE)
        {
            nextRecord();
            c.add(data, start, length);
        }
        return c;
    }

    private int readUShort(int pos)
    {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
    }

    private int readInt(int pos)
    {
        return readUShort(pos) | readUShort(pos + 2) << 16;
    }

    private double readDouble(int pos)
    {
        return Double.longBitsToDouble((readInt(pos) & 0xffffffffL) | (long)readInt(pos + 4) << 32);
    }

    /** Characters at pos, one byte each or UTF-16. */
    private String readChars(int pos, int count, boolean wide)
    {
        int limit = end - pos;
        count = Math.max(0, Math.min(count, wide ? limit / 2 : limit));
        char[] chars = new char[count];
        for(int i = 0; i < count; i++)
            chars[i] = wide ? (char)readUShort(pos + 2 * i) : (char)(data[pos + i] & 0xff);
        return new String(chars);
    }

    /** The string at pos with a one-byte (short) or two-byte count, then the option byte. */
    private String readString(int pos, boolean shortCount, int[] size)
    {
        int count = shortCount ? data[pos] & 0xff : readUShort(pos);
        int p = pos + (shortCount ? 1 : 2);
        int options = data[p++] & 0xff;
        int runs = 0, ext = 0;
        if((options & 8) != 0)
        {
            runs = readUShort(p);
            p += 2;
        }
        if((options & 4) != 0)
        {
            ext = readInt(p);
            p += 4;
        }
        boolean wide = (options & 1) != 0;
        String s = readChars(p, count, wide);
        p += wide ? 2 * count : count;
        if(size != null)
            size[0] = p + 4 * runs + ext - pos;
        return s;
    }

    /** The value of an RK number: an integer or the top of a double, perhaps divided by 100. */
    public static double rkValue(int rk)
    {
        double d = (rk & 2) != 0 ? (double)(rk >> 2) : Double.longBitsToDouble((long)(rk & 0xfffffffc) << 32);
        return (rk & 1) != 0 ? d / 100 : d;
    }

    /** The file's error code of a book's error code (1 to 7); #N/A for an unknown one. */
    public static int fileErrorCode(int code)
    {
        return code >= 1 && code <= ERROR_CODES.length ? ERROR_CODES[code - 1] : 0x2A;
    }

    /** The book's error code (1 to 7) of an error code of the file, 0 for an unknown one. */
    public static int errorCode(int code)
    {
        for(int i = 0; i < ERROR_CODES.length; i++)
            if(ERROR_CODES[i] == code)
                return i + 1;
        return 0;
    }

    // ---- globals ----

    private void readGlobals() throws Exception
    {
        while(nextRecord())
        {
            switch(type)
            {
                case EOF:
                    return;
                case DATEMODE:
                    date1904 = readUShort(start) == 1;
                    break;
                case OBNOMACROS:
                    book.noVbaProject = true;
                    break;
                case FONT:
                    readFont();
                    break;
                case FORMAT:
                    formats.add(new Object[] {readUShort(start), readString(start + 2, false, null)});
                    break;
                case XF:
                {
                    int[] xf = new int[10];
                    for(int i = 0; i < 10; i++)
                        xf[i] = readUShort(start + 2 * i);
                    xfRecords.add(xf);
                    break;
                }
                case BOUNDSHEET:
                    sheets.add(new Object[] {readString(start + 6, true, null), data[start + 5] & 0xff,
                            readInt(start), data[start + 4] & 3});
                    break;
                case MSODRAWINGGROUP:
                {
                    Continued c = continued();
                    drawings.readGroup(c.buf, 0, c.size);
                    break;
                }
                case PROTECT:
                    bookLocks |= readUShort(start) != 0 ? Integer.MIN_VALUE : 0;
                    break;
                case WINDOWPROTECT:
                    bookLocks |= readUShort(start) != 0 ? 1 << 30 : 0;
                    break;
                case PASSWORD:
                    bookKey = (short)readUShort(start);
                    break;
                case PALETTE:
                    palette = start;
                    break;
                case WINDOW1:
                    if(length >= 12)
                        activeSheet = readUShort(start + 10);
                    break;
                case SST:
                    readSharedStrings(continued());
                    break;
                case SUPBOOK:
                    readSupBook();
                    break;
                case EXTERNNAME:
                    readExternName();
                    break;
                case EXTERNSHEET:
                    readExternSheet(continued());
                    break;
                case NAME:
                    names.add(new int[] {start, length});
                    break;
                default:
                    pivots.readGlobal(type, data, start, length);
                    break;
            }
        }
    }

    /** FONT records skip index 4, so the fifth record is font 5. */
    /** The locks of a protected book and the key of its password, read from the globals. */
    private int bookLocks, palette = -1;
    private short bookKey;

    /**
     * An HLINK record: the linked cells, then the shown text, and the target as a string, a URL
     * moniker or a file moniker, with a place in a book after it or alone.
     */
    private void hyperlink(WorksheetImpl sheet) throws Exception
    {
        int flags = readInt(start + 28), p = start + 32, type = com.selnotia.ss.links.LinkRecord.CELL;
        String text = null, target = "", location = null;
        if((flags & 0x14) == 0x14)
        {
            text = readChars(p + 4, readInt(p));
            p += 4 + 2 * readInt(p);
        }
        if((flags & 0x80) != 0)
            p += 4 + 2 * readInt(p);
        if((flags & 0x101) == 0x101)
        {
            type = com.selnotia.ss.links.LinkRecord.UNC;
            target = readChars(p + 4, readInt(p));
            p += 4 + 2 * readInt(p);
        }
        else if((flags & 1) != 0 && data[p] == (byte)0xE0)
        {
            target = readChars(p + 20, readInt(p + 16) / 2);
            type = target.regionMatches(true, 0, "mailto:", 0, 7) ? com.selnotia.ss.links.LinkRecord.MAIL : com.selnotia.ss.links.LinkRecord.URL;
            p += 20 + readInt(p + 16);
        }
        else if((flags & 1) != 0)
        {
            type = com.selnotia.ss.links.LinkRecord.FILE;
            int up = readUShort(p + 16), narrow = readInt(p + 18);
            target = new String(data, p + 22, Math.max(0, narrow - 1), java.nio.charset.Charset.forName("windows-1252"));
            p += 22 + narrow + 24;
            if(readInt(p) > 0)
                target = readChars(p + 10, readInt(p + 4) / 2);
            p += 4 + readInt(p);
            target = "..\\".repeat(up) + target;
        }
        if((flags & 8) != 0)
            location = readChars(p + 4, readInt(p));
        if(location != null)
            target = type == com.selnotia.ss.links.LinkRecord.CELL ? location : target + "#" + location;
        sheet.addHyperlink(readUShort(start), readUShort(start + 4), readUShort(start + 2), readUShort(start + 6), target, type, text, false, false);
    }

    /**
     * The properties of the first section of a property set stream, by id; none when the stream is
     * absent. Gives the property set read, or null.
     */
    private org.apache.poi.hpsf.PropertySet readProperties(String name, java.util.Map<Integer, Object> into)
    {
        org.apache.poi.hpsf.PropertySet set = null;
        try
        {
            com.selnotia.storage.StorageStream stream = storage.openStream(name, 16);
            byte[] bytes = new byte[stream.length()];
            stream.read(bytes, 0, bytes.length);
            stream.close();
            set = new org.apache.poi.hpsf.PropertySet(bytes);
            for(org.apache.poi.hpsf.Property p : set.getFirstSection().getProperties())
                if(p.getID() > 1 && p.getValue() != null)
                    into.put((int)p.getID(), valueOf(p));
            return set;
        }
        catch(Exception e)
        {
            // a book without the stream, or with one that cannot be read, has no such properties
            return set;
        }
    }

    /** The custom properties: the second section of the document summary stream, each value under its dictionary name. */
    private void readCustomProperties(org.apache.poi.hpsf.PropertySet set)
    {
        try
        {
            if(set == null || set.getSectionCount() < 2)
                return;
            org.apache.poi.hpsf.Section section = set.getSections().get(1);
            java.util.Map<Long, String> names = section.getDictionary();
            for(org.apache.poi.hpsf.Property p : section.getProperties())
                if(p.getID() > 1 && p.getValue() != null && names != null && names.get(p.getID()) != null)
                    book.getProtectionSettings().add(names.get(p.getID()), valueOf(p));
        }
        catch(Exception e)
        {
            // a book without custom properties, or with a section that cannot be read, has none
        }
    }

    /** A property's value, a file time as a date. */
    private static Object valueOf(org.apache.poi.hpsf.Property p)
    {
        return p.getValue() instanceof org.apache.poi.hpsf.Filetime ? ((org.apache.poi.hpsf.Filetime)p.getValue()).getJavaValue() : p.getValue();
    }

    /** UTF-16 characters up to a terminating zero or the count given. */
    private String readChars(int pos, int count)
    {
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < count && pos + 2 * i + 1 < next; i++)
        {
            char c = (char)readUShort(pos + 2 * i);
            if(c == 0)
                break;
            b.append(c);
        }
        return b.toString();
    }

    private void readFont()
    {
        int index = fontCount < 4 ? fontCount : fontCount + 1;
        fontCount++;
        Font2 font = book.getOrCreateFont(index);
        int flags = readUShort(start + 2);
        int color = readUShort(start + 4);
        int weight = readUShort(start + 6);
        int script = readUShort(start + 8);
        font.setFont(readUShort(start), readString(start + 14, true, null), weight >= 700, (flags & 2) != 0);
        font.strikeout = (flags & 8) != 0;
        font.outline = (flags & 16) != 0;
        font.shadow = (flags & 32) != 0;
        font.weight = weight;
        font.superscript = script == 1;
        font.subscript = script == 2;
        font.underline = (data[start + 10] & 0xff) != 0;
        font.family = data[start + 11] & 0xff;
        font.charset = data[start + 12] & 0xff;
        font.setColor(new FontColor(color == 0x7fff ? 0 : color & 0xff));
    }

    private void readSharedStrings(Continued c)
    {
        c.pos = 8;
        int count = c.readInt(4);
        for(int i = 0; i < count && c.pos < c.size; i++)
            strings.add(c.readString());
    }

    private void readSupBook()
    {
        if(links == null || length < 4)
            return;
        int count = readUShort(start);
        int marker = readUShort(start + 2);
        if(marker == 0x0401)
        {
            String[] sheetNames = new String[sheets.size()];
            for(int i = 0; i < sheetNames.length; i++)
                sheetNames[i] = (String)sheets.get(i)[0];
            links.addSheet(true, false, book.getName(), sheetNames);
            return;
        }
        if(marker == 0x3a01)
        {
            links.addSheet(false, true, null, null);
            return;
        }
        int[] size = new int[1];
        String path = readString(start + 2, false, size);
        int p = start + 2 + size[0];
        String[] sheetNames = new String[count];
        for(int i = 0; i < count && p < next; i++)
        {
            sheetNames[i] = readString(p, false, size);
            p += size[0];
        }
        links.addSheet(false, false, decodePath(path), sheetNames);
    }

    /** The file name of an encoded path of a linked book: control characters stand for drives and separators. */
    static String decodePath(String path)
    {
        if(path.length() == 0 || path.charAt(0) != 1)
            return path;
        StringBuilder sb = new StringBuilder();
        for(int i = 1; i < path.length(); i++)
        {
            char ch = path.charAt(i);
            switch(ch)
            {
                case 1:
                    if(i + 1 < path.length())
                        sb.append(path.charAt(++i)).append(":\\");
                    break;
                case 2:
                case 3:
                    sb.append('\\');
                    break;
                case 4:
                    sb.append("..\\");
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }

    private void readExternName()
    {
        if(links == null || length < 7)
            return;
        int flags = readUShort(start);
        int count = data[start + 6] & 0xff;
        int options = data[start + 7] & 0xff;
        String name = readChars(start + 8, count, (options & 1) != 0);
        links.addName(name, (flags & 2) != 0, flags & 1);
    }

    private void readExternSheet(Continued c)
    {
        if(links == null || c.size < 2)
            return;
        int count = c.readShort(0);
        for(int i = 0; i < count && 2 + 6 * i + 6 <= c.size; i++)
        {
            int p = 2 + 6 * i;
            links.addArea(count, i, c.readShort(p), (short)c.readShort(p + 2), (short)c.readShort(p + 4));
        }
    }

    // ---- tables ----

    /**
     * Number formats by their index, then one cell format for each XF record. The book keeps its
     * own built-in formats (below 164), which follow its locale.
     */
    private void buildFormats()
    {
        com.selnotia.util.Workbook context = book.getContext();
        for(Object[] f : formats)
        {
            int index = (Integer)f[0];
            if(index < 164 && book.getFormatAt(index) != null)
                continue;
            NumFormat format = book.setFormat(index, index, false);
            format.parse(context, new CharBuffer((String)f[1]), null, context.getFormatById(0x60000000));
        }
        cellFormats = new CellFormat[xfRecords.size()];
        for(int i = 0; i < cellFormats.length; i++)
            cellFormats[i] = new CellFormat();
        for(int i = 0; i < cellFormats.length; i++)
            fillFormat(cellFormats[i], xfRecords.get(i));
        for(int i = 0; i < cellFormats.length; i++)
            book.cellStyles.setStyle(i, cellFormats[i]);
    }

    private void fillFormat(CellFormat f, int[] xf)
    {
        int fontIndex = xf[0];
        Font2 font = book.getFont(fontIndex);
        NumFormat number = book.getFormatAt(xf[1]);
        int flags = xf[2];
        int align = xf[3];
        int indent = xf[4];
        boolean isStyle = (flags & 4) != 0;
        int parentIndex = flags >> 4 & 0xfff;
        CellFormat parent = !isStyle && parentIndex < cellFormats.length ? cellFormats[parentIndex] : null;
        int rotation = align >> 8 & 0xff;
        if(rotation == 255)
            rotation = 91;
        else
        if(rotation > 90)
            rotation = 90 - rotation;
        f.init(font != null ? font : book.getDefaultFont(), number != null ? number : book.getDefaultNumberFormat(),
                book.getDefaultValidation(), (flags & 1) != 0, (flags & 2) != 0, isStyle, (flags & 8) != 0,
                isStyle ? 4095 : parentIndex, parent, (short)(align & 7), indent >> 6 & 3, (align & 8) != 0,
                (short)(align >> 4 & 7), (short)rotation, (indent & 16) != 0, (short)(indent & 15),
                (indent & 0x400) != 0, (indent & 0x800) != 0, (indent & 0x1000) != 0, (indent & 0x2000) != 0,
                (indent & 0x4000) != 0, (indent & 0x8000) != 0, xf[8] >> 10 & 0x3f, 0, 0, (xf[9] & 0x4000) != 0);
        int lines = xf[5];
        int colors = xf[6];
        int bottomColors = xf[7] | xf[8] << 16;
        BorderStyle b = f.border;
        b.leftStyle = lines & 15;
        b.rightStyle = lines >> 4 & 15;
        b.topStyle = lines >> 8 & 15;
        b.bottomStyle = lines >> 12 & 15;
        b.leftColor = new ColorRef(colors & 0x7f);
        b.rightColor = new ColorRef(colors >> 7 & 0x7f);
        b.diagonalDown = (colors & 0x4000) != 0;
        b.diagonalUp = (colors & 0x8000) != 0;
        b.topColor = new ColorRef(bottomColors & 0x7f);
        b.bottomColor = new ColorRef(bottomColors >> 7 & 0x7f);
        b.diagonalColor = new ColorRef(bottomColors >> 14 & 0x7f);
        b.diagonalStyle = bottomColors >> 21 & 15;
        f.foreground = new ColorRef(xf[9] & 0x7f);
        f.background = new ColorRef(xf[9] >> 7 & 0x7f);
    }

    private CellFormat formatOf(int xf)
    {
        return xf >= 0 && xf < cellFormats.length ? cellFormats[xf] : book.getActiveStyle();
    }

    /** One sheet for each BOUNDSHEET record, named and typed as it says. */
    private void buildSheets() throws Exception
    {
        int count = Math.max(1, sheets.size());
        if(book.getSheetCount() < count)
            book.addSheets(book.getSheetCount(), count - book.getSheetCount());
        for(int i = 0; i < sheets.size(); i++)
        {
            Object[] s = sheets.get(i);
            WorksheetImpl sheet = book.getSheetAt(i);
            sheet.setSheetName((String)s[0], false, false);
            int kind = (Integer)s[1];
            sheet.setSheetType((short)(kind == 2 ? 1 : kind == 1 ? 2 : kind));
            sheet.setHiddenStateRaw((short)(int)(Integer)s[3]);
        }
    }

    /** Every name is made before any formula is read, as a formula may name a later one. */
    private void buildNames()
    {
        NameRecord[] made = new NameRecord[names.size()];
        int[][] formulas = new int[names.size()][];
        for(int i = 0; i < made.length; i++)
        {
            int pos = names.get(i)[0];
            int len = names.get(i)[1];
            int flags = readUShort(pos);
            int count = data[pos + 3] & 0xff;
            int cce = readUShort(pos + 4);
            int tab = readUShort(pos + 8);
            int options = data[pos + 14] & 0xff;
            boolean wide = (options & 1) != 0;
            String text;
            if((flags & 0x20) != 0)
            {
                int code = wide ? readUShort(pos + 15) : data[pos + 15] & 0xff;
                text = NameRecord.builtInName(code);
                if(text == null)
                    text = readChars(pos + 15, count, wide);
            } else
            {
                text = readChars(pos + 15, count, wide);
            }
            NameRecord name = book.getOrCreateName(i);
            try
            {
                name.setName(text, false);
            }
            catch(com.selnotia.util.InvalidArgumentException e)
            {
                continue;
            }
            name.hidden = (flags & 1) != 0;
            name.function = (flags & 2) != 0;
            name.command = (flags & 4) != 0;
            name.macro = (flags & 8) != 0;
            name.complex = (flags & 0x10) != 0;
            name.category = (short)(flags >> 6 & 0x3f);
            name.shortcut = data[pos + 2];
            name.sheet = tab > 0 && tab <= book.getSheetCount() ? book.getSheetAt(tab - 1) : null;
            int tokens = pos + 15 + (wide ? 2 * count : count);
            if(cce > 0 && tokens + cce <= pos + len)
                formulas[i] = new int[] {tokens, cce, pos + len - tokens};
            made[i] = name;
        }
        for(int i = 0; i < made.length; i++)
            if(made[i] != null && formulas[i] != null)
                made[i].setValue(codec.parseTokens(data, formulas[i][0], formulas[i][1], formulas[i][2],
                        made[i].sheet, 0, 0, 0));
    }

    // ---- sheets ----

    private void readSheet(WorksheetImpl sheet) throws Exception
    {
        sharedFormulas.clear();
        pendingShared.clear();
        int[] last = null, pane = null;
        boolean standardWidth = false;
        int previous = 0, window = 0;
        PrintSettings print = sheet.getPrintInfo();
        SheetWindowView view = sheet.getDefaultView();
        while(nextRecord())
        {
            int recordType = type;
            switch(type)
            {
                case PRINTHEADERS:
                    print.printRowHeaders = print.printColumnHeaders = readUShort(start) != 0;
                    break;
                case PRINTGRIDLINES:
                    print.printGridlines = readUShort(start) != 0;
                    break;
                case WSBOOL:
                {
                    int flags = readUShort(start);
                    print.fitToPage = (flags & 0x100) != 0;
                    sheet.rowInfos.summaryBeforeDetail = (flags & 0x40) == 0;
                    sheet.colInfos.summaryBeforeDetail = (flags & 0x80) == 0;
                    break;
                }
                case HEADER:
                    print.header = length > 0 ? readString(start, false, null) : null;
                    break;
                case FOOTER:
                    print.footer = length > 0 ? readString(start, false, null) : null;
                    break;
                case HCENTER:
                    print.centerHorizontally = readUShort(start) != 0;
                    break;
                case VCENTER:
                    print.centerVertically = readUShort(start) != 0;
                    break;
                case LEFTMARGIN:
                    print.leftMargin = readDouble(start);
                    break;
                case RIGHTMARGIN:
                    print.rightMargin = readDouble(start);
                    break;
                case TOPMARGIN:
                    print.topMargin = readDouble(start);
                    break;
                case BOTTOMMARGIN:
                    print.bottomMargin = readDouble(start);
                    break;
                case SETUP:
                {
                    int flags = readUShort(start + 10);
                    print.paperSize = (short)readUShort(start);
                    print.scale = (short)readUShort(start + 2);
                    print.pageStart = readUShort(start + 4);
                    print.fitWidth = readUShort(start + 6);
                    print.fitHeight = readUShort(start + 8);
                    print.leftToRight = (flags & 1) != 0;
                    print.landscape = (flags & 2) == 0;
                    print.noPrinterSettings = (flags & 4) != 0;
                    print.blackAndWhite = (flags & 8) != 0;
                    print.autoPageNumbers = (flags & 0x80) == 0;
                    print.headerMargin = readDouble(start + 16);
                    print.footerMargin = readDouble(start + 24);
                    print.copies = readUShort(start + 32);
                    break;
                }
                case PROTECT:
                    sheet.protectedSheet = readUShort(start) != 0;
                    break;
                case PASSWORD:
                    sheet.passwordHash = (short)readUShort(start);
                    break;
                case WINDOW2:
                    window = readUShort(start);
                    view.setViewOptions((window & 1) != 0, (window & 2) != 0, (window & 4) != 0, false, (window & 0x10) != 0,
                            (window & 0x20) != 0, (window & 0x40) != 0, (window & 0x80) != 0, false, (window & 0x200) != 0,
                            readUShort(start + 2), readUShort(start + 4), null);
                    if((window & 0x400) != 0)
                        view.setPageBreakPreview(true, true);
                    break;
                case PLV:
                    // the page layout view: its zoom, and whether the sheet is shown in it
                    if(length >= 16)
                        view.setPageLayoutZoom((short)readUShort(start + 12), (readUShort(start + 14) & 1) != 0);
                    break;
                case SCL:
                    if(readUShort(start + 2) != 0)
                        view.setZoom(readUShort(start) * 100 / readUShort(start + 2));
                    break;
                case PANE:
                    pane = new int[] {readUShort(start), readUShort(start + 2), readUShort(start + 4), readUShort(start + 6), readUShort(start + 8)};
                    break;
                case FEATHEADR:
                    // the protection feature: what a protected sheet still allows
                    if(length >= 23 && readUShort(start + 12) == 2)
                    {
                        sheet.protectionFlags = readInt(start + 19);
                        sheet.protectionChanged = true;
                    }
                    break;
                case HORIZONTALPAGEBREAKS:
                case VERTICALPAGEBREAKS:
                {
                    int[] breaks = new int[Math.min(readUShort(start), (length - 2) / 6)];
                    for(int i = 0; i < breaks.length; i++)
                        breaks[i] = readUShort(start + 2 + 6 * i);
                    (type == HORIZONTALPAGEBREAKS ? print.getRowBreaks() : print.getColBreaks()).setBreaks(breaks);
                    break;
                }
                case CALCMODE:
                    book.recalcOnLoad = readUShort(start) != 0;
                    break;
                case CALCCOUNT:
                    book.maxRows = readUShort(start);
                    break;
                case DELTA:
                    book.precision = readDouble(start);
                    break;
                case ITERATION:
                    book.iterative = readUShort(start) != 0;
                    break;
                case SELECTION:
                    if(length >= 15)
                    {
                        // the first area of the pane's selection and its active cell
                        Selection selected = view.getPaneSelection(data[start] & 3);
                        selected.setActiveCell(readUShort(start + 1), readUShort(start + 3));
                        selected.addSelection(readUShort(start + 9), data[start + 13] & 0xff, readUShort(start + 11), data[start + 14] & 0xff);
                    }
                    break;
                case HLINK:
                    hyperlink(sheet);
                    break;
                case HLINKTOOLTIP:
                {
                    // the tip of the link on the cells that follow the record's type
                    int row = readUShort(start + 2), col = readUShort(start + 6);
                    for(int i = sheet.getHyperlinkCount() - 1; i >= 0; i--)
                        if(sheet.getHyperlink(i).getRange().getFirstRow() == row && sheet.getHyperlink(i).getRange().getFirstCol() == col)
                        {
                            sheet.getHyperlink(i).setToolTip(readChars(start + 10, (next - start - 10) / 2));
                            break;
                        }
                    break;
                }
                case SHEETEXT:
                    // the colour of the sheet's tab, after the future record header and the size
                    if(length >= 20)
                        sheet.setTabColor(new com.selnotia.model.ColorRef(readInt(start + 16) & 0x7f));
                    break;
                case EOF:
                    if(pane != null)
                        view.setPane((window & 8) != 0, (window & 0x100) != 0, pane[0], pane[1], pane[2], pane[3], pane[4]);
                    drawings.build(drawings.hasDrawing() ? sheet.getDrawingMain() : null);
                    return;
                case MSODRAWING:
                    drawings.addDrawing(data, start, length);
                    break;
                case CONTINUE:
                    // a drawing too long for one record goes on in continue records
                    if(previous == MSODRAWING)
                    {
                        drawings.addDrawing(data, start, length);
                        recordType = MSODRAWING;
                    }
                    break;
                case MSODRAWINGSELECTION:
                    drawings.addSelection(data, start, length);
                    break;
                case OBJ:
                    drawings.addObject(data, start, length);
                    break;
                case TXO:
                {
                    int txo = start, txoLength = length;
                    List<byte[]> parts = new ArrayList<>();
                    while(next + 4 <= end && readUShort(next) == CONTINUE)
                    {
                        nextRecord();
                        parts.add(java.util.Arrays.copyOfRange(data, start, start + length));
                    }
                    drawings.addText(data, txo, txoLength, parts);
                    break;
                }
                case NOTE:
                    if(length >= 10)
                        drawings.addNote(readUShort(start), readUShort(start + 2), readUShort(start + 6),
                                readString(start + 8, false, null));
                    break;
                case BOF:
                    if(readUShort(start + 2) == 0x20)
                        readChart(sheet, false);
                    else
                        skipSubstream();
                    break;
                case NUMBER:
                    numberCell(sheet, readUShort(start), readUShort(start + 2), readUShort(start + 4), readDouble(start + 6));
                    break;
                case RK:
                    numberCell(sheet, readUShort(start), readUShort(start + 2), readUShort(start + 4), rkValue(readInt(start + 6)));
                    break;
                case MULRK:
                {
                    int row = readUShort(start);
                    int col = readUShort(start + 2);
                    for(int p = start + 4; p + 6 <= next - 2; p += 6)
                        numberCell(sheet, row, col++, readUShort(p), rkValue(readInt(p + 2)));
                    break;
                }
                case LABELSST:
                {
                    int i = readInt(start + 6);
                    textCell(sheet, readUShort(start), readUShort(start + 2), readUShort(start + 4),
                            i >= 0 && i < strings.size() ? strings.get(i) : "");
                    break;
                }
                case LABEL:
                case RSTRING:
                    textCell(sheet, readUShort(start), readUShort(start + 2), readUShort(start + 4),
                            readString(start + 6, false, null));
                    break;
                case BOOLERR:
                {
                    Cell cell = plainCell(sheet, readUShort(start), readUShort(start + 2), readUShort(start + 4));
                    int value = data[start + 6] & 0xff;
                    if(data[start + 7] != 0)
                        cell.setError(errorCode(value));
                    else
                        cell.setBoolean(value != 0);
                    break;
                }
                case BLANK:
                    plainCell(sheet, readUShort(start), readUShort(start + 2), readUShort(start + 4));
                    break;
                case MULBLANK:
                {
                    int row = readUShort(start);
                    int col = readUShort(start + 2);
                    for(int p = start + 4; p + 2 <= next - 2; p += 2)
                        plainCell(sheet, row, col++, readUShort(p));
                    break;
                }
                case FORMULA:
                    last = formulaCell(sheet);
                    break;
                case STRING:
                    if(last != null)
                    {
                        Cell cell = sheet.getCell(last[0], last[1]);
                        if(cell != null)
                            cell.setText(readString(start, false, null));
                        last = null;
                    }
                    break;
                case SHRFMLA:
                    sharedFormula(sheet);
                    break;
                case ARRAY:
                {
                    // an array formula: read at its first cell, which takes the whole block, then
                    // copied over the block's other cells, as entering it over them does
                    int row1 = readUShort(start), row2 = readUShort(start + 2), col1 = data[start + 4] & 0xff, col2 = data[start + 5] & 0xff;
                    int cce = readUShort(start + 12), tokens = start + 14;
                    if(tokens + cce > next)
                        break;
                    Cell first = sheet.getOrCreateCellStyled(row1, col1, false, false, false);
                    first.setValue(codec.parseTokens(data, tokens, cce, next - tokens, sheet, row1, col1, 0x2000));
                    first.setPosition(row1, col1);
                    ((com.selnotia.formula.CellReference)first.getAux()).setBounds(book.getCalcChain(), row1, col1, row2, col2);
                    CellRange at = new CellRange(row1, col1);
                    if(col2 > col1)
                        sheet.copyRange(new CellRange(row1, col1 + 1, row1, col2), sheet, at, null, (short)0, false, (short)1, false);
                    if(row2 > row1)
                        sheet.copyRange(new CellRange(row1 + 1, col1, row2, col2), sheet, at, null, (short)0, false, (short)1, false);
                    last = null;
                    break;
                }
                case ROW:
                    rowRecord(sheet);
                    break;
                case COLINFO:
                    columnRecord(sheet);
                    break;
                case DEFCOLWIDTH:
                {
                    // a width in characters, without the margins that the sheet's own default of
                    // 8 characters has
                    int chars = readUShort(start);
                    if(!standardWidth && chars != 8)
                        sheet.colInfos.setDefaultSize(sheet.colInfos.getDefaultSize() + (chars - 8) * 256, true);
                    break;
                }
                case STANDARDWIDTH:
                    standardWidth = true;
                    sheet.colInfos.setDefaultSize(readUShort(start), true);
                    break;
                case DEFAULTROWHEIGHT:
                    sheet.rowInfos.setDefaultSize(readUShort(start + 2), true);
                    break;
                case MERGEDCELLS:
                {
                    int count = readUShort(start);
                    for(int i = 0, p = start + 2; i < count && p + 8 <= next; i++, p += 8)
                        sheet.mergeRange(readUShort(p), readUShort(p + 4), readUShort(p + 2), readUShort(p + 6), false);
                    break;
                }
                case AUTOFILTERINFO:
                    // the range is read from the sheet's name once the book is loaded
                    filtered.add(sheet);
                    break;
                case AUTOFILTER:
                    sheet.getFilterModel().read(type, data, start, length);
                    break;
                case CONDFMT:
                    conditionalFormat(sheet);
                    break;
                case DV:
                {
                    com.selnotia.spreadsheet.DataValidation dv = new com.selnotia.spreadsheet.DataValidation(sheet);
                    dv.read(new BiffReaderBase(book, sheet, type, data, start, length, codec));
                    sheet.addDataValidation(dv);
                    break;
                }
                default:
                    pivots.readSheetRecord(sheet, type, data, start, length);
                    break;
            }
            previous = recordType;
        }
    }

    /**
     * Reads the chart substream that starts after the BOF at hand: the chart of a chart sheet
     * (<code>sheetRecords</code>), which is the first shape of the sheet, or the chart of a chart
     * object of the sheet, which the object's shape takes when the sheet's drawing is built. A
     * chart that cannot be read is skipped.
     */
    private void readChart(WorksheetImpl sheet, boolean sheetRecords) throws Exception
    {
        Map<Integer, String> codes = new HashMap<>();
        for(Object[] f : formats)
            codes.put((Integer)f[0], (String)f[1]);
        com.selnotia.spreadsheet.BiffReader reader = new com.selnotia.spreadsheet.BiffReader(data, next, end, sheet, codec,
                new com.selnotia.spreadsheet.BiffReader.Styles(book, codes));
        ChartModel holder;
        if(sheetRecords)
        {
            holder = (ChartModel)sheet.addGRObject((short)4, 0, 0, 6, 19).getShape();
        } else
        {
            holder = new ChartModel(null);
            holder.setChartSource(new com.selnotia.spreadsheet.ChartSource(
                    new com.selnotia.chart.ChartModel(reader.styles.getFont(0)), book.getPalette()));
        }
        try
        {
            reader.readChart(holder, sheetRecords);
            next = reader.getNextOffset();
        }
        catch(com.selnotia.util.InvalidArgumentException e)
        {
            next = reader.getNextOffset();
            skipSubstream();
        }
        if(!sheetRecords)
            drawings.addChart(holder);
    }

    /** Skips an embedded substream, such as the chart of a chart object, up to its EOF. */
    private void skipSubstream()
    {
        int depth = 1;
        while(depth > 0 && nextRecord())
        {
            if(type == BOF)
                depth++;
            else
            if(type == EOF)
                depth--;
        }
    }

    private Cell plainCell(WorksheetImpl sheet, int row, int col, int xf)
    {
        Cell cell = sheet.getOrCreateCell(row, col, false, false, false);
        cell.setFormat(formatOf(xf));
        return cell;
    }

    private void numberCell(WorksheetImpl sheet, int row, int col, int xf, double value)
    {
        plainCell(sheet, row, col, xf).setNumber(value);
    }

    private void textCell(WorksheetImpl sheet, int row, int col, int xf, String text)
    {
        plainCell(sheet, row, col, xf).setText(text);
    }

    /**
     * A formula cell with the value it was saved with. Returns the cell's row and column when
     * its text value follows in a STRING record, else null.
     */
    private int[] formulaCell(WorksheetImpl sheet) throws Exception
    {
        int row = readUShort(start);
        int col = readUShort(start + 2);
        int xf = readUShort(start + 4);
        int cce = readUShort(start + 20);
        int tokens = start + 22;
        Cell cell = sheet.getOrCreateCellStyled(row, col, false, false, false);
        cell.setFormat(formatOf(xf));
        formulas = true;
        if(cce == 5 && tokens + 5 <= next && data[tokens] == 1)
        {
            long anchor = (long)readUShort(tokens + 1) << 16 | readUShort(tokens + 3);
            byte[] shared = sharedFormulas.get(anchor);
            if(shared != null)
                cell.setValue(codec.parseTokens(shared, 2, readUShort(shared, 0), shared.length - 2, sheet, row, col, 0));
            else
                pendingShared.computeIfAbsent(anchor, k -> new ArrayList<>()).add(new int[] {row, col});
        } else
        if(cce > 0 && tokens + cce <= next)
        {
            cell.setValue(codec.parseTokens(data, tokens, cce, next - tokens, sheet, row, col, 0x2000));
        }
        int result = start + 6;
        if(readUShort(result + 6) == 0xffff)
        {
            switch(data[result])
            {
                case 0:
                    return new int[] {row, col};
                case 1:
                    cell.setBoolean(data[result + 2] != 0);
                    break;
                case 2:
                    cell.setError(errorCode(data[result + 2] & 0xff));
                    break;
                case 3:
                    cell.setText("");
                    break;
                default:
                    break;
            }
        } else
        {
            cell.setNumber(readDouble(result));
        }
        return null;
    }

    private static int readUShort(byte[] b, int pos)
    {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
    }

    /**
     * A shared formula: its tokens, kept with their count in front, go to the cells of its range
     * that came before it, and to those that follow.
     */
    private void sharedFormula(WorksheetImpl sheet)
    {
        int firstRow = readUShort(start);
        int firstCol = data[start + 4] & 0xff;
        int cce = readUShort(start + 8);
        int tokens = start + 10;
        if(tokens + cce > next)
            return;
        byte[] shared = new byte[2 + next - tokens];
        shared[0] = (byte)cce;
        shared[1] = (byte)(cce >> 8);
        System.arraycopy(data, tokens, shared, 2, next - tokens);
        long anchor = (long)firstRow << 16 | firstCol;
        sharedFormulas.put(anchor, shared);
        List<int[]> waiting = pendingShared.remove(anchor);
        if(waiting != null)
            for(int[] at : waiting)
            {
                Cell cell = sheet.getCell(at[0], at[1]);
                if(cell != null)
                    cell.setValue(codec.parseTokens(shared, 2, cce, shared.length - 2, sheet, at[0], at[1], 0));
            }
    }

    /**
     * A CONDFMT record and the CF records after it: the areas a conditional format applies to, and
     * its rules, each a comparison of the cell's value (type 1) or a formula (type 2) with the
     * format it applies.
     */
    private void conditionalFormat(WorksheetImpl sheet) throws Exception
    {
        int count = length >= 14 ? readUShort(start) : 0;
        int areas = length >= 14 ? Math.min(readUShort(start + 12), (length - 14) / 8) : 0;
        CellRange[] ranges = new CellRange[areas];
        for(int i = 0, p = start + 14; i < areas; i++, p += 8)
            ranges[i] = new CellRange(readUShort(p), readUShort(p + 4), readUShort(p + 2), readUShort(p + 6));
        List<com.selnotia.spreadsheet.FormatCondition> rules = new ArrayList<>();
        while(rules.size() < count && next + 4 <= end && readUShort(next) == CF && nextRecord() && length >= 12)
        {
            com.selnotia.spreadsheet.FormatCondition rule = new com.selnotia.spreadsheet.FormatCondition(sheet);
            rule.setType((short)(data[start] & 0xff));
            rule.setOperatorRaw((short)(data[start + 1] & 0xff));
            int cce1 = readUShort(start + 2), cce2 = readUShort(start + 4);
            int p = ruleFormat(rule, start + 6);
            if(cce1 > 0 && p + cce1 <= next)
                rule.formula1.value = codec.parseTokens(data, p, cce1, cce1, sheet, 0, 0, 0);
            if(cce2 > 0 && p + cce1 + cce2 <= next)
                rule.formula2.value = codec.parseTokens(data, p + cce1, cce2, cce2, sheet, 0, 0, 0);
            rules.add(rule);
        }
        sheet.addFormatSetForRanges(rules.toArray(new com.selnotia.spreadsheet.FormatCondition[0]), ranges);
    }

    /**
     * The format of a conditional rule, a DXFN structure at p, put into style: a flag for each part
     * that is left as it is, then the blocks of the parts written (number format, font, alignment,
     * border, fill, protection). Returns the offset after it.
     */
    private int ruleFormat(com.selnotia.spreadsheet.CellStyle style, int p)
    {
        int ninch = readInt(p);
        int parts = data[p + 3] & 0xff;
        boolean user = (data[p + 4] & 1) != 0;
        p += 6;
        if((parts & 2) != 0)
        {
            if(user)
            {
                // a format of its own: its text is passed over
                int[] size = new int[1];
                readString(p + 2, false, size);
                p += 2 + size[0];
            } else
            {
                NumFormat format = book.getFormatAt(data[p + 1] & 0xff);
                if(format != null)
                {
                    style.setNumberFormat(format);
                    style.setNumberFormatModified(true);
                }
                p += 2;
            }
        }
        if((parts & 4) != 0 && p + 118 <= next)
        {
            style.setFontModified(true);
            if(readInt(p + 64) != -1)
                style.setFontHeight(readInt(p + 64));
            int unchanged = readInt(p + 88);
            if((unchanged & 2) == 0)
            {
                style.setItalic((data[p + 68] & 2) != 0);
                style.setItalicModified(true);
                style.setFontStyleModified(true);
            }
            if((unchanged & 0x80) == 0)
            {
                style.setStrikeout((data[p + 68] & 0x80) != 0);
                style.setStrikeoutModified(true);
            }
            if(readInt(p + 100) == 0)
            {
                style.setBold(readUShort(p + 72) >= 700);
                style.setBoldModified(true);
                style.setFontStyleModified(true);
            }
            if(readInt(p + 96) == 0)
            {
                style.setUnderline((short)(data[p + 76] & 0xff));
                style.setUnderlineModified(true);
            }
            if(readInt(p + 80) != -1)
            {
                style.setFontColor(new ColorRef(readInt(p + 80) & 0x7f));
                style.setFontColorModified(true);
            }
            p += 118;
        }
        if((parts & 8) != 0 && p + 8 <= next)
        {
            int align = readUShort(p), indent = readUShort(p + 2);
            style.setAlignmentModified(true);
            if((ninch & 1) == 0)
            {
                style.setHorizontalAlign(align & 7);
                style.setHorizontalAlignModified(true);
            }
            if((ninch & 2) == 0)
            {
                style.setVerticalAlign(align >> 4 & 7);
                style.setVerticalAlignModified(true);
            }
            if((ninch & 4) == 0)
            {
                style.setWrapText((align & 8) != 0);
                style.setWrapTextModified(true);
            }
            if((ninch & 8) == 0)
            {
                style.setRotation((short)(align >> 8 & 0xff));
                style.setRotationModified(true);
            }
            if((ninch & 0x20) == 0)
            {
                style.setIndent(indent & 15);
                style.setIndentModified(true);
            }
            if((ninch & 0x40) == 0)
                style.setShrink((indent & 16) != 0);
            p += 8;
        }
        if((parts & 0x10) != 0 && p + 8 <= next)
        {
            int lines = readUShort(p), colors = readUShort(p + 2), more = readInt(p + 4);
            BorderStyle b = style.getBorder();
            style.setBorderModified(true);
            if((ninch & 0x400) == 0)
            {
                b.leftStyle = lines & 15;
                b.leftColor = new ColorRef(colors & 0x7f);
                style.setLeftBorderModified(true);
            }
            if((ninch & 0x800) == 0)
            {
                b.rightStyle = lines >> 4 & 15;
                b.rightColor = new ColorRef(colors >> 7 & 0x7f);
                style.setRightBorderModified(true);
            }
            if((ninch & 0x1000) == 0)
            {
                b.topStyle = lines >> 8 & 15;
                b.topColor = new ColorRef(more & 0x7f);
                style.setTopBorderModified(true);
            }
            if((ninch & 0x2000) == 0)
            {
                b.bottomStyle = lines >> 12 & 15;
                b.bottomColor = new ColorRef(more >> 7 & 0x7f);
                style.setBottomBorderModified(true);
            }
            b.diagonalDown = (colors & 0x4000) != 0;
            b.diagonalUp = (colors & 0x8000) != 0;
            b.diagonalStyle = more >> 21 & 15;
            b.diagonalColor = new ColorRef(more >> 14 & 0x7f);
            p += 8;
        }
        if((parts & 0x20) != 0 && p + 4 <= next)
        {
            int colors = readUShort(p + 2);
            style.setFillModified(true);
            if((ninch & 0x10000) == 0)
            {
                style.setPattern((byte)(readUShort(p) >> 10 & 0x3f));
                style.setPatternModified(true);
            }
            // the fill colour of a solid fill (the model's pattern colour) stands in the background
            // field, the model's background in the foreground field
            if((ninch & 0x40000) == 0)
            {
                style.setForeground(new ColorRef(colors >> 7 & 0x7f));
                style.setForegroundModified(true);
            }
            if((ninch & 0x20000) == 0)
            {
                style.setBackground(new ColorRef(colors & 0x7f));
                style.setBackgroundModified(true);
            }
            p += 4;
        }
        if((parts & 0x40) != 0 && p + 2 <= next)
        {
            if((ninch & 0x100) == 0)
                style.setLocked((data[p] & 1) != 0);
            if((ninch & 0x200) == 0)
                style.setHidden((data[p] & 2) != 0);
            p += 2;
        }
        return p;
    }

    private void rowRecord(WorksheetImpl sheet)
    {
        int row = readUShort(start);
        int height = readUShort(start + 6) & 0x7fff;
        int flags = readUShort(start + 12);
        int xf = readUShort(start + 14) & 0xfff;
        int level = flags & 7;
        boolean custom = (flags & 0x40) != 0;
        boolean hidden = (flags & 0x20) != 0;
        if(level == 0 && !custom && !hidden && (flags & 0x90) == 0)
            return;
        LayoutTable rows = sheet.rowInfos;
        CellFormat format = (flags & 0x80) != 0 ? formatOf(xf) : rows.get(row).format;
        rows.setAttributes(row, row, hidden, level > 0, level, format, custom || hidden ? height : rows.getDefaultSize(),
                custom, !custom && !hidden, (flags & 0x10) != 0);
    }

    private void columnRecord(WorksheetImpl sheet)
    {
        int first = readUShort(start);
        int last = Math.min(readUShort(start + 2), 255);
        int width = readUShort(start + 4);
        int xf = readUShort(start + 6);
        int flags = readUShort(start + 8);
        int level = flags >> 8 & 7;
        if(first > last)
            return;
        sheet.colInfos.setAttributes(first, last, (flags & 1) != 0, level > 0, level, formatOf(xf), width,
                (flags & 2) != 0, false, (flags & 0x1000) != 0);
    }

    /**
     * The data of a record and its CONTINUE records, read across their borders. A string whose
     * characters go on in the next record takes a new option byte there.
     */
    static final class Continued
    {
        byte[] buf = new byte[256];
        int size;
        int pos;
        int[] bounds = new int[4];
        int boundCount;

        void add(byte[] src, int off, int len)
        {
            if(size + len > buf.length)
            {
                byte[] grown = new byte[Math.max(buf.length * 2, size + len)];
                System.arraycopy(buf, 0, grown, 0, size);
                buf = grown;
            }
            if(size > 0)
            {
                if(boundCount == bounds.length)
                {
                    int[] grown = new int[bounds.length * 2];
                    System.arraycopy(bounds, 0, grown, 0, boundCount);
                    bounds = grown;
                }
                bounds[boundCount++] = size;
            }
            System.arraycopy(src, off, buf, size, len);
            size += len;
        }

        int readShort(int p)
        {
            return p + 1 < size ? (buf[p] & 0xff) | (buf[p + 1] & 0xff) << 8 : 0;
        }

        int readInt(int p)
        {
            return readShort(p) | readShort(p + 2) << 16;
        }

        /** The border at or after p, or the size. */
        private int boundFrom(int p)
        {
            for(int i = 0; i < boundCount; i++)
                if(bounds[i] >= p)
                    return bounds[i];
            return size;
        }

        String readString()
        {
            int count = readShort(pos);
            int options = pos + 2 < size ? buf[pos + 2] & 0xff : 0;
            pos += 3;
            int runs = 0, ext = 0;
            if((options & 8) != 0)
            {
                runs = readShort(pos);
                pos += 2;
            }
            if((options & 4) != 0)
            {
                ext = readInt(pos);
                pos += 4;
            }
            boolean wide = (options & 1) != 0;
            StringBuilder sb = new StringBuilder(count);
            while(count > 0 && pos < size)
            {
                int bound = boundFrom(pos);
                if(bound == pos)
                {
                    wide = (buf[pos++] & 1) != 0;
                    continue;
                }
                int avail = bound - pos;
                int take = Math.min(count, wide ? avail / 2 : avail);
                if(take <= 0)
                    break;
                for(int i = 0; i < take; i++)
                {
                    if(wide)
                    {
                        sb.append((char)((buf[pos] & 0xff) | (buf[pos + 1] & 0xff) << 8));
                        pos += 2;
                    } else
                    {
                        sb.append((char)(buf[pos++] & 0xff));
                    }
                }
                count -= take;
            }
            pos += 4 * runs + ext;
            return sb.toString();
        }
    }
}

/*
 * Parses a chunked, little-endian record stream into a workbook's shape pool, sheets, shape groups
 * and shapes, and also decodes standalone property and selection records. Every entry point calls
 * reset to point at a byte range, walks records with nextRecord, and uses beginRecord/endRecord to
 * step into and back out of container records. When a record crosses the end of the current chunk,
 * refill asks the StreamProvider for the next chunk and rebases all offsets. load must succeed
 * before readBook, because readBook needs the store and the id segments that readGlobals records.
 * readCells then builds items through createItem and createTable, which use the sheet and group
 * that readSheets and readSection left in the current-sheet and current-group fields.
 */
package com.selnotia.render;

import com.selnotia.format.ShapeStyle;
import com.selnotia.image.BlipType;
import com.selnotia.io.ByteBuffers;
import com.selnotia.util.ContentSource;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.StringUtil;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Uid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses the binary stream of OfficeArt records into shape models
 * (shapes, drawings, groups) and groups them into shape tables.
 */
public class RecordReader extends com.selnotia.util.MutableConst implements ContentSource {

	public WorkbookView store;
	public Workbook currentSheet;
	public CellModel currentItem;
	public ShapeGroup currentTable;
	public Object input;
	/**
	 * Current chunk of input; a refill replaces its contents but not this reference.
	 */
	byte[] buffer;
	/**
	 * Offset in buffer where chunk data starts; refill returns pos here.
	 */
	int chunkStart;
	/**
	 * End of valid bytes in buffer; reads past it trigger a refill.
	 */
	int chunkEnd;
	int pos;
	/**
	 * End of the enclosing container, relative to the current chunk; nextRecord returns false when
	 * it reaches it.
	 */
	int recordEnd;
	/**
	 * End of the current record's data, or at container level the offset of the next header.
	 */
	int dataEnd;
	int instance;
	int version;
	int recordSize;
	short type;
	/**
	 * Total bytes dropped by refills since reset; beginRecord and endRecord add or subtract it so
	 * a saved container end survives refills.
	 */
	int consumed;
	private final ContinueIndex continueIndex = new ContinueIndex();
	StreamProvider provider;
	
    /**
     * Maps a segment key to the ordinal cluster numbers read by readGlobals, and turns a shape id
     * into an index relative to the current sheet.
     */
    private class ContinueIndex {
        private int current;

        void setCurrent(int index) {
            this.current = index;
        }

        /**
         * Duplicate segments for the same key are kept in order; resolve counts each one.
         */
        void addSegment(int index, int segment) {
            ArrayList list = (ArrayList) segments.get(index);
            if (list == null) {
            	list = new ArrayList();            	
                segments.put(index, list);
            }
            list.add(segment);
        }

        /**
         * Adds 1024 to the low 10 bits for each listed segment before the one that matches index
         * >>> 10. Example: list [3, 5] and id 5127 (5 << 10 | 7) gives 7, then 1031 at the 3, and
         * returns 1031 at the 5; with no match the result is 7 + 2048.
         */
        int resolve(int index) {
            ArrayList list = (ArrayList) segments.get(current);
            if (list == null || list.size() <= 0) {
                return index & 0x3ff;
            }
            int result = index & 0x3ff;
            int segment = index >>> 10;
            for (int i = 0; i < list.size(); i++) {
                if (((Integer) list.get(i)).intValue() != segment) {
                    result += 1024;
                } else {
                    return result;
                }
            }

            return result;
        }

        private HashMap segments = new HashMap();
    }
	
	
    public RecordReader(StreamProvider provider) {
        this.provider = provider;
    }

    /**
     * Copies only the store, so this reader can call readBook without a prior load.
     */
    public RecordReader(RecordReader reader, StreamProvider provider) {
        store = reader.store;
        this.provider = provider;
    }

    /**
     * May only run once per reader: a second call finds store set and fails. On failure store is
     * cleared so load can be retried.
     */
    public void load(WorkbookView store, Object input, byte data[], int pos, int size) throws Exception {
        try {
            if (this.store != null) {
                throwInvalid();
            }
            reset(input, data, pos, size);
            this.store = store;

            if (nextRecord()) {
                // The outermost record must be type -4096; any other type, or an empty range, is
                // invalid.
                switch (type) {
				case -4096:
		            readGlobals();
		            break;                
                default:
                    throwInvalid();                    
                }
            } else {
            	throwInvalid();
            }
        } catch (Exception e) {
            this.store = null;
            throw e;
        }
        releaseInput();
    }

    /**
     * Needs a loaded store; the range must start with a type -4094 record, whose children build
     * the returned sheet.
     */
    public Workbook readBook(Object input, ObjectOptions context, byte data[], int pos, int size) throws Exception {
        Workbook sheet;
        try {
            if (store == null) {
                throwInvalid();
            }
            reset(input, data, pos, size);
            if (!nextRecord() || type != -4094) {
                throwInvalid();
            }
            sheet = readSheets(context);
        } catch (Exception e) {
            currentSheet = null;
            throw e;
        }
        releaseInput();
        return sheet;
    }

    public void readInfo(PropertyRecord property, Object input, byte data[], int pos, int size) throws Exception {
        reset(input, data, pos, size);
        // nextRecord overwrites this value with the version from the record header it reads.
        version = 15;
        if (nextRecord()) {
            // Limits the container to this one record, so readRemaining and any later nextRecord
            // stop at its end.
            recordEnd = dataEnd;
            switch (type) {
			case -4085:
                ByteBuffer buffer = ByteBuffers.wrap(readRemaining());
                property.readProperties(buffer, store, instance);				
				break;
			default:
				break;
            }
        }
        releaseInput();
    }
    
    
    /**
     * Clears settings first, so the caller sees an empty selection when no sheet is loaded or the
     * record type does not match.
     */
    public void readBlock(PrintSettings settings, Object input, byte data[], int pos, int size) throws Exception {

        settings.kind = 0;
        settings.focus = null;
        settings.selection.clear();
        settings.cleared = true;
        if (currentSheet == null) {
            return;
        }
        reset(input, data, pos, size);

        if (nextRecord()) {
            recordEnd = dataEnd;
            switch (type) {
			case -3815:
                // Layout: count, kind (low 16 bits kept), focus id, then count shape ids; ids not
                // found in the sheet are dropped.
                int size2 = readInt();
                settings.kind = (short) (readInt() & 0xffff);
                settings.focus = currentSheet.findById(readInt());
                for (int i = 0; i < size2; i++) {
                    CellModel item = currentSheet.findById(readInt());
                    if (item != null) {
                        settings.selection.add((Object) item);
                    }
                }

                // With no valid focus id, the first selected shape becomes the focus.
                if (settings.focus == null && settings.selection.size() > 0) {
                    settings.focus = (CellModel) settings.selection.get(0);
                }
				break;
			default:
				break;
            }
        }
        releaseInput();
    }
    

    protected void reset(Object input, byte data[], int dataEnd, int dataSize) throws Exception {
        this.input = input;
        buffer = data;
        pos = dataEnd;
        chunkStart = this.dataEnd = dataEnd;
        chunkEnd = dataSize;
        // No container bound yet; the top-level range is bounded only by the chunk data the
        // provider supplies.
        recordEnd = 0x7fffffff;
        consumed = 0;
    }

    /**
     * Rebases dataEnd and recordEnd by the size of the dropped chunk. Example: chunkStart 0,
     * chunkEnd 4096 and dataEnd 4200 leave dataEnd at 104 in the new chunk.
     */
    protected void refill() throws Exception {
        if (provider == null) {
            throwInvalid();
        }
        int dataSize = chunkEnd - chunkStart;
        dataEnd -= dataSize;
        recordEnd -= dataSize;
        consumed += dataSize;
        chunkEnd = provider.nextChunk(input);
        pos = chunkStart;
    }

    protected void releaseInput() throws Exception {
        buffer = null;
        chunkEnd = 0;
        input = null;
    }

    /**
     * Refills until the previous record's end falls inside the buffer, then reads an 8-byte header
     * there; returns false exactly at the container end.
     */
    boolean nextRecord() throws Exception {
        while (dataEnd > chunkEnd) {
            refill();
        }
        pos = dataEnd;

        if (dataEnd == recordEnd) {
            return false;
        }
        // Reserves the header before reading it, so readShort and readInt pass their bounds checks
        // and a header crossing the container end is rejected.
        dataEnd += 8;
        if (dataEnd > recordEnd) {
            throwInvalid();
        }
        readHeader();
        if (recordSize < 0) {
            throwInvalid();
        }

        dataEnd = pos + recordSize;

        return true;
    }

    /**
     * Unlike readBytes, may read past dataEnd; it fetches chunks directly and leaves dataEnd at
     * the new pos.
     */
    final void readFully(byte data[], int len) throws Exception {
        if (dataEnd - pos >= len) {
            readBytes(data, len);
            return;
        }
        int offset = 0;
        do {
            if (chunkEnd - pos >= len) {
                break;
            }
            int dataSize = chunkEnd - pos;
            System.arraycopy(buffer, pos, data, offset, dataSize);
            offset += dataSize;
            pos += dataSize;
            len -= dataSize;
            dataSize = chunkEnd - chunkStart;
            recordEnd -= dataSize;
            consumed += dataSize;
            chunkEnd = provider.nextChunk(input);
            pos = 0;
        } while (true);
        System.arraycopy(buffer, pos, data, offset, len);
        pos += len;
        dataEnd = pos;
    }

    /**
     * The first short holds version in its low 4 bits and instance in the upper 12. Example:
     * 0x002F gives version 15 and instance 2; the mask also strips sign extension.
     */
    final void readHeader() throws Exception {
        short versionAndInstance = readShort();
        version = versionAndInstance & 0xf;
        instance = (versionAndInstance & 0xfff0) >>> 4;
        type = readShort();
        recordSize = readInt();
    }

    /**
     * Copies across chunk ends piece by piece, refilling after each full chunk tail.
     */
    final void readBytes(byte data[], int len) throws Exception {
        if (dataEnd - pos < len) {
            throwInvalid();
        }
        int offset = 0;
        do {
            if (chunkEnd - pos >= len) {
                break;
            }
            int dataSize = chunkEnd - pos;
            System.arraycopy(buffer, pos, data, offset, dataSize);
            offset += dataSize;
            pos += dataSize;
            len -= dataSize;
            refill();
        } while (true);
        System.arraycopy(buffer, pos, data, offset, len);
        pos += len;
    }

    /**
     * Enters the current record as a container: its end becomes the new recordEnd and the next
     * header is read at pos. Returns the outer end in absolute terms, so it survives refills.
     */
    final int beginRecord() throws Exception {
        int recordEnd2 = recordEnd + consumed;
        recordEnd = dataEnd;
        dataEnd = pos;
        return recordEnd2;
    }

    /**
     * Skips any unread children, then restores the outer bound. Example: saved end 5000 with
     * consumed now 4096 restores recordEnd to 904.
     */
    final void endRecord(int recordEnd2) throws Exception {
        while (recordEnd > chunkEnd) {
            refill();
        }
        pos = dataEnd = recordEnd;
        recordEnd = recordEnd2 - consumed;
    }
    
    void readFormat() throws Exception {

        // instance here is the header field of the container, used as the expected entry count.
        store.pool.ensureCapacity(instance);
        int recordEnd2 = beginRecord();
        while (nextRecord()) {
            switch (type) {
			case -4089:
	            byte fmtCode = readByte();
	            // fmtCode indexes BlipTypes.VALUES, so a negative or out-of-range code is rejected
	            // before lookup.
	            if (fmtCode < 0 || fmtCode >= BlipTypes.VALUES.length) {
	                throwInvalid();
	            }
	            BlipType codeItem = BlipTypes.VALUES[fmtCode];
	            Uid style = new Uid();
	            Uid style2 = new Uid();
	            skip(1);
	            readBytes(style.bytes, 16);
	            skip(2);
	            int textSize = readInt();
	            int idMask = readInt();
	            skip(4);
	            short sid = (short) readByte();
	            byte lineCount = readByte();
	            skip(2);
	            String text = null;
	            if (lineCount > 0) {
	                CharBuffer textBuilder = new CharBuffer();
	                char c;
	                // Reads 16-bit characters until a zero character ends the text.
	                while ((c = (char) readShort()) != '\0') {
	                    textBuilder.append(c);
	                }
	                text = textBuilder.toString();
	            }
	            byte data[] = null;
	            boolean opaque = false;
	            char typeForNoData = '\u00ff';
	            if (textSize > 0) {
	            	// Reads an embedded header in place without moving dataEnd, so the image data
	            	// stays bounded by the outer record; instance and recordSize now come from
	            	// this header.
	            	readHeader();                
	                // The low bit of the embedded instance selects a second 16-byte id, which
	                // replaces the first one read into style.
	                opaque = (instance & 1) != 0;
	                switch (fmtCode) {
	                // fall through
	                case 2:
	                case 3:
	                case 4:
	                case 5:
	                case 6:
	                case 7:
	                    readBytes(style2.bytes, 16);
	                    if (opaque) {
	                        readBytes(style.bytes, 16);
	                    }
	                    boolean hasSpecialByte = !ShapeItem.isMetafile(codeItem);
	                    if (hasSpecialByte) {
	                        typeForNoData = (char) readByte();
	                    }
	                    // Bytes left in the outer record; when fewer than the embedded size, the
	                    // embedded size minus the ids and optional byte already read is used and
	                    // readFully crosses past dataEnd.
	                    int streamSize = dataEnd - pos;
	                    if (dataEnd == 8185) {
	                        streamSize += 0;
	                    }
	                    if (streamSize < recordSize) {
	                        streamSize = recordSize - (hasSpecialByte ? 17 : 16);
	                    }
	                    data = new byte[streamSize];
	                    readFully(data, streamSize);
	                    break;
	                default:
	                    // Other codes take the rest of the record unparsed.
	                    data = new byte[available()];
	                    readBytes(data, available());
	                    break;
	                }
	            } else {  
	                // With no embedded data, data stays null and the entry is marked with the
	                // empty type.
	                codeItem = ShapeItem.EMPTY_TYPE;
	            }
	            ShapeItem item = new ShapeItem(data, codeItem, text, sid, idMask, style, style2, opaque, store.getBlipContext(), typeForNoData);
	            store.pool.add((Object) item);
				break;
			default:
				break;
            }
        }
        endRecord(recordEnd2);
    }
    

    void readGlobals() throws Exception {
        int recordEnd2 = beginRecord();
        while (nextRecord()) {
            switch (type) {
			case -4095:
                readFormat();
				break;
			case -4090:
                readInt();
                // Reads four ints; the second is the cluster count, and the others are discarded.
                int numberOfFileIdClusters = readInt();
                readInt();
                readInt();
                store.items.clear();
                int segment;
                // Starts at 1, so a count of 0 or 1 adds no segments; each entry is a segment key
                // then an ignored int, keyed so resolve can look it up by sheet instance.
                for (int i = 1; i < numberOfFileIdClusters; i++) { 
                	segment = readInt();                	
                    continueIndex.addSegment(segment, i);                     
                    readInt();       
                }
				break;
			case -3814:
                // instance is the number of ints that follow and must fit lastIndices.
                if (instance > store.lastIndices.length) {
                    throwInvalid();
                }
                store.pageIndex = instance;
                for (int i = 0; i < instance; i++) {
                    store.lastIndices[i] = readInt();
                }
                // Example: pageIndex 10 gives pageCount 2.
                store.pageCount = store.pageIndex % 8;
				break;
			default:
				break;
            }
        }
        endRecord(recordEnd2);
    }

    Workbook readSheets(ObjectOptions context) throws Exception {
        currentSheet = null;
        int recordEnd2 = beginRecord();
        while (nextRecord()) {
            switch (type) {
			case -4093:
                if (currentSheet == null) {
                    throwInvalid();
                }
                readSection(true);
				break;
			case -4088:
                // Each -4088 record creates a sheet and makes its instance the key for resolving
                // shape ids; a later one replaces currentSheet, so the last sheet is returned.
                currentSheet = context.createWorkbook(store, instance, this);
                continueIndex.setCurrent(instance);
                
                // The 4 skipped bytes and the next int are not used.
                skip(4);
                readInt();                
                
                store.insert(currentSheet, instance, this);
                // The provider only learns of sheets added while the store is not yet ready.
                if (!store.ready) {
                    provider.register(context, currentSheet);
                }
				break;
			case -3816:
                if (currentSheet == null) {
                    throwInvalid();
                }
                for (int i = 0; i < instance; i++) {
                    // instance gives the number of short pairs, read in the order they appear.
                    currentSheet.addRecord(new RegroupItem(readShort(), readShort()), this);
                }
				break;
			default:
				break;
            }
        }
        if (currentSheet == null) {
            throwInvalid();
        }
        endRecord(recordEnd2);
        return currentSheet;
    }

    /**
     * Builds the root group of a section: a -4092 container whose -4087 child must come before its
     * -4086 child.
     */
    void readTable() throws Exception {
        if (!nextRecord() || type != -4092) {
            throwInvalid();
        }
        int recordEnd2 = beginRecord();
        boolean hasBounds = false;
        boolean hasPosition = false;
        do {
            if (!nextRecord()) {
                break;
            }
            switch (type) {
			case -4087:
                hasBounds = true;
				break;
			case -4086:
                if (!hasBounds) {
                    throwInvalid();
                }
                hasPosition = true;
                int id = readInt();
                // The root group has no parent group.
                currentTable = new ShapeGroup(currentSheet, id, ((ShapeGroup) (null)), this);
                currentSheet.attachTable(currentTable, this);
                int flags = readInt();
                // The low three bits of the flags must equal 5, i.e. bits 0 and 2 set and bit 1
                // clear.
                if ((flags & 7) != 5) {
                    throwInvalid();
                }
				break;
			default:
				break;
            }
        } while (true);
        if (!hasPosition) {
            throwInvalid();
        }
        endRecord(recordEnd2);
    }

    /**
     * With newTable the first child becomes the root group; otherwise the first child must be a
     * header container, which becomes the new current group.
     */
    void readSection(boolean newTable) throws Exception {
        int recordEnd2 = beginRecord();
        if (newTable) {
            readTable();
        } else if (nextRecord()) {
            if (type != -4092) {
                throwInvalid();
            }
            readCells(true);
        }
        do {
            if (!nextRecord()) {
                break;
            }
            switch (type) {
			case -4093:
                // Restores the group after a nested section so later siblings attach to this
                // section's group, not the nested one.
                ShapeGroup tableBeforeNestedRead = currentTable;
                readSection(false);
                currentTable = tableBeforeNestedRead;
				break;
			case -4092:
                readCells(false);
				break;
			default:
				break;
            }
        } while (true);
        endRecord(recordEnd2);
    }

    /**
     * Reads one shape container; with hasHeader it builds a group from the bounds and id,
     * otherwise a shape checked against its flags. Returning early skips the rest of the container
     * through endRecord.
     */
    void readCells(boolean hasHeader) throws Exception {
		currentItem = null;
		int recordEnd2 = beginRecord();
		ShapeStyle parent = null;
		int flag = 0;

		do {
			if (!nextRecord()) {
				// Normal end of the container: the finished item is appended to its parent group.
				currentItem.getParentGroup().appendNode(currentItem, false);
				break;
			}
			switch (type) {
			case -4087:
                parent = new ShapeStyle(readInt(), readInt(), readInt(), readInt());
				break;
			case -4086:
                // A header must have its bounds record before its id record.
                if (hasHeader && parent == null) {
                    throwInvalid();
                }
				int id = readInt();
				if (!hasHeader) {
					currentItem = createItem(instance, id);
					// Unknown instance values create no item; the whole container is skipped.
					if (currentItem == null) {
						endRecord(recordEnd2);
						return;
					}
					String str = currentItem.createName(continueIndex.resolve(id));
					currentItem.setName(str);
					flag = readInt();
					// != binds tighter than ^, so bit 0 must be set only for headers; here it must
					// be clear. Bit 1 must be set only when the item is not a child, and bit 2
					// must be clear.
					if ((flag & 0x01) != 0 ^ hasHeader) {
						throwInvalid();
					}
					if ((flag & 0x02) != 0 ^ !currentItem.isChild()) {
						throwInvalid();
					}
					if ((flag & 0x04) != 0) {
						throwInvalid();
					}
					// Bit 3 drops the item and skips the rest of the container.
					if ((flag & 0x08) != 0) {
						currentItem = null;
						endRecord(recordEnd2);
						return;
					}
					currentItem.setFlipH((flag & 0x40) != 0);
					currentItem.setFlipV((flag & 0x80) != 0);
					break;
				}
				// The header path reads no flags; nextRecord skips the record's remaining bytes.
				currentItem = createTable(id);
				currentTable = (ShapeGroup) currentItem;
				currentTable.setBounds(parent);				
				break;
			case -4085:
                if (currentItem == null) {
                    throwInvalid();
                }
                ByteBuffer properties = ByteBuffers.wrap(readRemaining());
                currentItem.readProperties(properties, store, instance);
                readNameAndComment(currentItem, currentItem);
				break;
			case -4083:  
				if (currentItem == null) {
					throwInvalid();
				}
				// When the record ends inside the current chunk the provider reads the buffer
				// directly without copying; otherwise the bytes are collected first. pos is not
				// moved because nextRecord jumps to dataEnd.
				if (dataEnd <= chunkEnd) {
					provider.readTextbox(input, currentItem, buffer, pos, dataEnd - pos);
				} else {
					byte udata[] = readRemaining();
					provider.readTextbox(input, currentItem, udata, 0, udata.length);
				}
				break;
			case -4081:
				if (currentItem == null) {
					throwInvalid();
				}
				currentItem.setChildBounds(new ShapeStyle(readInt(), readInt(), readInt(),
						readInt()));				
				break;
			case -4080:
				if (currentItem == null) {
					throwInvalid();
				}

				if (dataEnd <= chunkEnd) {					
					currentItem.setAnchor(provider.readAnchor(input, buffer, pos, dataEnd - pos));
				} else {
					byte udata[] = readRemaining();					
					currentItem.setAnchor(provider.readAnchor(input, udata, 0, udata.length));
				}
				break;
			case -4079:
				if (currentItem == null) {
					throwInvalid();
				}
				if (dataEnd <= chunkEnd) {
					currentItem = provider.readClientData(input, currentItem, buffer, pos, dataEnd - pos);
				} else {
					byte udata[] = readRemaining();
					currentItem = provider.readClientData(input, currentItem, udata, 0, udata.length);
				}
				// The provider may return a replacement; null or a ShapeImpl ends this container
				// without appending the item.
				if (currentItem == null || currentItem instanceof ShapeObject.ShapeImpl) {
				    currentItem = null;
				    endRecord(recordEnd2);
				    return;
				}
				break;
			default:
				break;
			}
		} while (true);
		endRecord(recordEnd2);
	}

    
    final int available() {
        return dataEnd - pos;
    }

    /**
     * Assembles len bytes little-endian, refilling when pos hits the chunk end. Example: bytes
     * 0x34, 0x12 give 0x1234.
     */
    final int readUnsigned(int len) throws Exception {
        int value = 0;
        for (int i = 0; i < len; i++) {
            if (pos == chunkEnd) {
                refill();
            }
            value |= (buffer[pos++] & 0xff) << i * 8;
        }
        return value;
    }

    /**
     * Each fixed-size reader checks the record bound, then takes the fast path when the bytes lie
     * in one chunk.
     */
    final byte readByte() throws Exception {
        if (dataEnd - pos < 1) {
            throwInvalid();
        }
        if (chunkEnd - pos >= 1) {
            return (byte) (buffer[pos++] & 0xff);
        } else {
            return (byte) readUnsigned(1);
        }
    }

    final int readInt() throws Exception {
        if (dataEnd - pos < 4) {
            throwInvalid();
        }
        if (chunkEnd - pos >= 4) {
            int l = buffer[pos++] & 0xff;
            int h0 = buffer[pos++] & 0xff;
            int h1 = buffer[pos++] & 0xff;
            int h2 = buffer[pos++] & 0xff;
            return l | (h0 << 8) | (h1 << 16) | (h2 << 24);
        } else {
            return readUnsigned(4);
        }
    }

    final short readShort() throws Exception {
        if (dataEnd - pos < 2) {
            throwInvalid();
        }
        if (chunkEnd - pos >= 2) {
            int l = buffer[pos++] & 0xff;
            int h = buffer[pos++] & 0xff;
            return (short) (l | (h << 8));
        }
        return (short) readUnsigned(2);
    }

    final void skip(int len) throws Exception {
        if (dataEnd - pos < len) {
            throwInvalid();
        }
        int dataSize = 0;
        pos += len;
        while (pos > chunkEnd) {
            pos = pos - chunkEnd;
            dataSize = pos;
            refill();
        }
        if (dataSize != 0) {
            pos += dataSize;
        }
    }

    /**
     * Copies the record's unread bytes across chunks. pos is left at the start of the final piece;
     * callers rely on nextRecord moving to dataEnd.
     */
    final byte[] readRemaining() throws Exception {
        byte data[] = new byte[dataEnd - pos];
        int offset = 0;
        do {
            if (dataEnd <= chunkEnd) {
                break;
            }
            System.arraycopy(buffer, pos, data, offset, chunkEnd - pos);
            offset += chunkEnd - pos;
            pos = chunkEnd;
            refill();
        } while (true);
        System.arraycopy(buffer, pos, data, offset, dataEnd - pos);
        return data;
    }    

    static final void throwInvalid() throws Exception {
        throw new InvalidArgumentException("InvalidFile");
    }

    /**
     * Maps the header instance to a shape kind: 20 and 32 share kind 2, 109 and 202 share kind 3,
     * 75 makes a picture, and 201 gets an index resolved against the current sheet's segments.
     * Other values return null.
     */
    protected CellModel createItem(int instance, int id) throws Exception {
        switch (instance) { 
        case 0:
            return new BasicShape(currentSheet, id, currentTable, (short) 9, this);
        case 1:
            return new BasicShape(currentSheet, id, currentTable, (short) 0, this);
        case 3:
            return new BasicShape(currentSheet, id, currentTable, (short) 1, this);
        case 19:
            return new BasicShape(currentSheet, id, currentTable, (short) 19, this);
        case 20:
        case 32:
            return new BasicShape(currentSheet, id, currentTable, (short) 2, this);
        case 75:
            return new PictureShape(currentSheet, id, currentTable, this);
        case 109:
        case 202:
            return new BasicShape(currentSheet, id, currentTable, (short) 3, this);
        case 201:
            ShapeObject.ShapeImpl shape = new ShapeObject.ShapeImpl(currentSheet, id, currentTable, this);
            shape.setIndex(continueIndex.resolve(id), this);
            return shape;
        }
        return null;
    }

  

    /**
     * Group headers must carry instance 0.
     */
    protected ShapeGroup createTable(int id) throws Exception {
        if (instance != 0) {
            throwInvalid();
        }
        return new ShapeGroup(currentSheet, id, currentTable, this);
    }

    /**
     * The string in property 896 replaces the generated name only when it has text.
     */
    private void readSheetName(CellModel item, PropertyRecord buffer) {

        String name = buffer.getString((short) 896);
        if (StringUtil.hasText(name, true)) {
            item.setName(name);
        }
    }

    /**
     * Property 0x4 is applied even when getComment returns null.
     */
    private void readComment(CellModel item, PropertyRecord buffer) {

        String comment = buffer.getComment((short) 0x4);
        item.setComment(comment);
    }

    private void readNameAndComment(CellModel item, PropertyRecord buffer) {
        readSheetName(item, buffer);
        readComment(item, buffer);
    }
    
}

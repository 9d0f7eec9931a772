/*
 * Reads a binary record stream describing a pivot view and fills a FieldSet from it. read opens
 * the named stream, then loops over records; each known record type dispatches to a private reader
 * that consumes that record's payload and, for section-start records, the nested records up to a
 * matching end record. Every reader, plus the FieldReader and the CacheItemReader instances, pulls
 * from the one RecordStream in records, so each must consume exactly the bytes its record carries
 * or later records are misparsed. Field lists, items and summaries look fields up by index, and
 * readFieldList throws when an index resolves to nothing, so field definitions have to come
 * earlier in the stream.
 */
package com.selnotia.ss.d;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.m.StreamSource;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CommandSource;
import com.selnotia.ss.ObjectFactory;
import com.selnotia.ss.DxfRef;
import com.selnotia.ss.ObjectTable;
import com.selnotia.ss.RecordStream;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.pivot.PivotCacheDefinition;
import com.selnotia.ss.pivot.PivotTableReader;
import com.selnotia.ss.pivot.SheetModel;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;

public class PivotStreamReader {

	/**
	 * Resolves the integer reference in record 303 to a DxfRef through getRef, used only by
	 * readPivotRef.
	 */
	private final ObjectTable objects;
	private final PivotTableReader reader;

	/**
	 * The single cursor over the stream, shared by every read method here and by fieldReader;
	 * after read, it stays open on the last stream.
	 */
	private RecordStream records;
	private FieldReader fieldReader;

	/**
	 * The RecordStream is built first because the FieldReader is handed that same instance and
	 * reads from its current position.
	 */
	public PivotStreamReader(ObjectFactory aRefs, WorksheetImpl sheet, PivotTableReader reader) {
		objects = aRefs;
		this.reader = reader;
		this.records = new RecordStream(sheet.book, aRefs);
		this.fieldReader = new FieldReader(this.reader, this.records);
	}

	/**
	 * Returns fieldSet after complete() once the stream reports record type -1. It returns null
	 * only when readTableOptions reports a sheet index that the reader cannot resolve. Unknown
	 * types are passed to skip so their payload is stepped over.
	 */
	public FieldSet read(FieldSet fieldSet, StreamSource ss, String streamName) throws InvalidArgumentException, IOException {
		InputStream streamIn = ss.openStream(streamName);
		this.records.open(streamIn);
		while (true) {
			this.records.next();
			int recordType = this.records.getRecordType();
			// -1 marks the end of the stream
			if (recordType == -1) {
				fieldSet.complete();
				return fieldSet;
			}
			switch (recordType) {
			default:
				this.records.skip(recordType);
				break;
			// Record 35 consumes one int and turns on keepRaw; record 36 turns it off. The flag
			// lives on the stream, so it affects how records between the two are read.
			case 35:
				this.records.readInt();
				this.records.keepRaw = true;
				break;
			case 36:
				this.records.keepRaw = false;
				break;
			case 280:
				// Returning here skips complete() and leaves the remaining records unread.
				if (!this.readTableOptions(fieldSet)) {
					return null;
				}
				break;
			case 287:
				this.readFieldRefs(fieldSet);
				break;
			case 291:
				this.readFieldsSection(fieldSet);
				break;
			case 295:
				this.readFieldTable(fieldSet);
				break;
			case 299:
				this.readFieldItems(true, fieldSet);
				break;
			case 301:
				this.readFieldItems(false, fieldSet);
				break;
			case 305:
				this.readPivotRef(fieldSet);
				break;
			case 309:
				this.readFieldList(true, fieldSet);
				break;
			// These types are accepted with no payload read and no skip call.
			case 310:
			case 312:
			case 313:
			case 315:
			case 1062:
			case 1063:
				break;
			case 311:
				this.readFieldList(false, fieldSet);
				break;
			case 314:
				this.readRange(fieldSet);
				break;
			case 483:
				this.readCacheFields(fieldSet);
				break;
			case 513:
				this.readCaption(fieldSet);
				break;
			case 560:
				this.readPivotCommands(fieldSet);
				break;
			}
		}
	}

	/**
	 * Each 285 record adds a new field through view.newField and lets fieldReader fill it. Record
	 * 288 ends the section, and the expected count must equal view.getFieldCount(), or an
	 * AssertionError is thrown. At end of stream it returns without that check.
	 */
	private void readFieldRefs(FieldSet view) throws InvalidArgumentException, IOException {
		int numberOfFields = this.records.readInt();
		boolean aOver = false;
		// READ FIELD
		while (!(aOver)) {
			this.records.next();
			int recordType = this.records.getRecordType();
			if (recordType == -1)
				return;
			switch (recordType) {
			case 285:
				PivotField field = view.newField();
				fieldReader.read(field, null);
				break;
			case 286:
				break;
			case 288:
				if (numberOfFields != view.getFieldCount())
					throw new AssertionError();
				aOver = true;
				break;
			default:
				this.records.skip(recordType);
				break;
			}
		}

	}

	/**
	 * Reads a short of option bits and then a length-prefixed string. The CharBuffer from
	 * readString goes straight to setCaptionText.
	 */
	private void readCaption(FieldSet view) throws InvalidArgumentException, IOException {
		// TODO: read in choices
		short options = this.records.readShort();
		boolean b0=((options&1) != 0);
		boolean b1=((options&2) != 0);
		boolean b2=((options&4) != 0);
		boolean b3=((options&8) != 0);
		int len=this.records.readInt();
		view.setCaptionText(this.records.readString(null,0,len));
	}

	/**
	 * The payload has a fixed header: three ints, four bytes, then four ints. After it come
	 * optional length-prefixed strings, whose presence is set by the flag bits, and then the
	 * options are applied. The return value is false only when indexTable is not -1 and
	 * reader.getSheet returns null. Even then, the strings and options are still read and applied
	 * before returning.
	 */
	private boolean readTableOptions(FieldSet view) throws InvalidArgumentException, IOException {
		this.resetOptions(view);
		FieldSet.Options vo = view.getOptions();
		boolean ret = true;
		int flags = this.records.readInt();
		int stFlags = this.records.readInt();
		int cPlatform = this.records.readInt();
		byte xiVer = this.records.readByte();
		byte xiSavVer = this.records.readByte();
		byte cChildFmt = this.records.readByte();
		byte cChildAlm = this.records.readByte();
		int grfViewAll = this.records.readInt();
		int wCacheIndx = this.records.readInt();
		int ipidcache = this.records.readInt();
		int indexTable = this.records.readInt();
		// The low byte of flags becomes the auto-format id. Bits 24 to 30, masked with 0x7F000000
		// and shifted right by 24, give an indent from 0 to 127. For example, flags 0x05000000
		// gives indent 5. Bit 31 is tested on its own as B31.
		byte B0 = (byte) ((flags & 0x000000FF));
		boolean B1 = ((flags & 0x00000100) != 0);
		boolean B2 = ((flags & 0x00000200) != 0);
		boolean B3 = ((flags & 0x00000400) != 0);
		boolean B4 = ((flags & 0x00000800) != 0);
		boolean B5 = ((flags & 0x00001000) != 0);
		boolean B6 = ((flags & 0x00002000) != 0);
		boolean B7 = ((flags & 0x00004000) != 0);
		boolean B9 = ((flags & 0x00010000) != 0);
		boolean B17 = ((flags & 0x00100000) != 0);
		boolean B18 = ((flags & 0x00200000) != 0);
		boolean B19 = ((flags & 0x00400000) != 0);
		boolean B20 = ((flags & 0x00800000) != 0);
		byte B24_31 = (byte) ((flags & 0x7F000000) >> 24);
		boolean B31 = ((flags & 0x80000000) != 0);

		boolean bb0 = ((stFlags & 0x00000001) != 0);
		boolean bb1 = ((stFlags & 0x00000002) != 0);
		boolean bb2 = ((stFlags & 0x00000004) != 0);
		boolean bb3 = ((stFlags & 0x00000008) != 0);
		boolean bb4 = ((stFlags & 0x00000010) != 0);
		boolean bb5 = ((stFlags & 0x00000020) != 0);
		boolean bb6 = ((stFlags & 0x00000040) != 0);
		boolean bb7 = ((stFlags & 0x00000080) != 0);
		boolean bb8 = ((stFlags & 0x00000100) != 0);
		boolean bb9 = ((stFlags & 0x00000200) != 0);
		boolean bb10 = ((stFlags & 0x00000400) != 0);
		boolean bb11 = ((stFlags & 0x00000800) != 0);
		boolean bb12 = ((stFlags & 0x00001000) != 0);
		boolean bb13 = ((stFlags & 0x00002000) != 0);
		boolean bb14 = ((stFlags & 0x00004000) != 0);
		boolean bb15 = ((stFlags & 0x00008000) != 0);
		boolean bb17 = ((stFlags & 0x00020000) != 0);
		boolean bb18 = ((stFlags & 0x00040000) != 0);
		boolean bb19 = ((stFlags & 0x00080000) != 0);
		boolean bb20 = ((stFlags & 0x00100000) != 0);
		boolean bb21 = ((stFlags & 0x00200000) != 0);
		boolean bb22 = ((stFlags & 0x00400000) != 0);
		boolean bb23 = ((stFlags & 0x00800000) != 0);
		boolean bb24 = ((stFlags & 0x01000000) != 0);
		boolean bb25 = ((stFlags & 0x02000000) != 0);
		boolean bb26 = ((stFlags & 0x04000000) != 0);
		boolean bb27 = ((stFlags & 0x08000000) != 0);
		boolean bb28 = ((stFlags & 0x10000000) != 0);
		boolean bb29 = ((stFlags & 0x20000000) != 0);
		boolean bb30 = ((stFlags & 0x40000000) != 0);
		boolean b20 = ((cPlatform & 0x00000001) != 0);
		boolean b21 = ((cPlatform & 0x00000002) != 0);
		boolean b22 = ((cPlatform & 0x00000004) != 0);
		boolean b23 = ((cPlatform & 0x00000008) != 0);
		boolean b24 = ((cPlatform & 0x00000010) != 0);
		boolean b25 = ((cPlatform & 0x00000020) != 0);
		boolean b26 = ((cPlatform & 0x00000040) != 0);
		boolean b27 = ((cPlatform & 0x00000080) != 0);
		boolean b29 = ((cPlatform & 0x00000100) != 0);
		boolean b30 = ((cPlatform & 0x00000200) != 0);
		boolean b31 = ((cPlatform & 0x00000400) != 0);
		boolean b32 = ((cPlatform & 0x00000800) != 0);
		boolean b33 = ((cPlatform & 0x00001000) != 0);
		boolean b35 = ((cPlatform & 0x00004000) != 0);

		// With indexTable -1 no lookup happens and ret stays true.
		if (indexTable != -1) {
			// read table
			SheetModel sheet = this.reader.getSheet(indexTable);
			// The assignment inside the condition stores whether the lookup succeeded, and that is
			// the method's return value.
			if (ret=(sheet != null)) {
				view.setSheet(sheet);
			}
		}
		// read strings
		int len;
		// The name string is always present. The optional strings follow in exactly this order,
		// each with its own int length prefix, so reordering these blocks would shift every later
		// read. A null result from readString is stored as an empty string.
		len = this.records.readInt();
		CharBuffer s1 = this.records.readString(null,0,len);
		view.setName((s1 != null) ? s1.toString() : "");
		if (bb19) {
			len = this.records.readInt();
			CharBuffer s2 = this.records.readString(null,0,len);
			view.setDataCaption((s2 != null) ? s2.toString() : "");
		}
		if (bb20) {
			len = this.records.readInt();
			CharBuffer s3 = this.records.readString(null,0,len);
			view.setGrandTotalCaption((s3 != null) ? s3.toString() : "");
		}
		// The error and missing captions are present when their bits are clear, the reverse of the
		// other optional strings.
		if (!b26) {
			len = this.records.readInt();
			CharBuffer s4 = this.records.readString(null,0,len);
			view.setErrorCaption((s4 != null) ? s4.toString() : "");
		}
		if (!b27) {
			len = this.records.readInt();
			CharBuffer s5 = this.records.readString(null,0,len);
			view.setMissingCaption((s5 != null) ? s5.toString() : "");
		}
		if (bb21) {
			len = this.records.readInt();
			CharBuffer s6 = this.records.readString(null,0,len);
			view.setPageStyle((s6 != null) ? s6.toString() : "");
		}
		if (bb22) {
			len = this.records.readInt();
			CharBuffer s7 = this.records.readString(null,0,len);
			view.setPivotTableStyle((s7 != null) ? s7.toString() : "");
		}
		if (bb23) {
			len = this.records.readInt();
			CharBuffer s8 = this.records.readString(null,0,len);
			view.setVacatedStyle((s8 != null) ? s8.toString() : "");
		}
		if (bb30) {
			len = this.records.readInt();
			CharBuffer s9 = this.records.readString(null,0,len);
			view.setTag((s9 != null) ? s9.toString() : "");
		}
		// The column header caption (bit 0x800) is read before the row header caption (bit 0x400),
		// which follows the order in the stream rather than the bit order.
		if (b32) {
			len = this.records.readInt();
			CharBuffer s10 = this.records.readString(null,0,len);
			view.setColHeaderCaption((s10 != null) ? s10.toString() : "");
		}
		if (b31) {
			len = this.records.readInt();
			CharBuffer s11 = this.records.readString(null,0,len);
			view.setRowHeaderCaption((s11 != null) ? s11.toString() : "");
		}
		// read options
		view.setDataOnRows((xiVer == 1));
		view.setDataPosition(grfViewAll);
		// The int is narrowed to a short, so values outside the short range wrap; 70000 becomes
		// 4464.
		vo.setStyleIndex((short) wCacheIndx);
		view.setApplyNumberFormats((bb24));
		view.setApplyBorderFormats((bb27));
		view.setApplyFontFormats((bb25));
		view.setApplyPatternFormats((bb28));
		view.setApplyAlignmentFormats((bb26));
		view.setApplyWidthHeightFormats((bb29));
		view.setShowError(bb9);
		view.setShowMissing(bb10);
		// These come from signed bytes, so a stored 200 arrives as -56.
		view.setUpdatedVersion(cChildFmt);
		view.setMinRefreshableVersion(cChildAlm);
		view.setShowItems(B1);
		view.setEditData((B3));
		view.setShowMultipleLabel((B7));
		view.setShowDataDropDown(!(B9));
		view.setShowDrill(!(B17));
		view.setPrintDrill(B18);
		view.setShowMemberPropertyTips(B19);
		view.setShowDataTips(!(B20));
		view.setEnableWizard(bb4);
		view.setEnableDrill(bb5);
		view.setEnableFieldProperties(bb6);
		view.setPreserveFormatting((bb7));
		view.setUseAutoFormatting((bb8));

		view.setPageWrap((int) xiSavVer);
		view.setPageOverThenDown((bb11));
		view.setSubtotalHiddenItems((bb12));
		view.setRowGrandTotals((bb13));
		view.setColGrandTotals((bb14));
		view.setFieldPrintTitles((bb15));
		view.setItemPrintTitles((bb17));
		view.setMergeItem((bb18));
		// Bit 0x10 of cPlatform (b24) drives both showDropZones and gridDropZones.
		view.setShowDropZones((b24));

		view.setAutoFormatId(B0);
		view.setIndent(B24_31);
		view.setShowEmptyRow((bb2));
		view.setShowEmptyCol((bb3));
		view.setShowHeaders(!(B31));
		view.setCompact((b20));
		view.setOutline((b21));
		view.setOutlineData((b22));
		view.setCompactData((b23));
		view.setPublished(!(b25));
		view.setGridDropZones((b24));
		view.setImmersive(!(b29));
		view.setMultipleFieldFilters(!(b30));
		view.setChartFormat(ipidcache);
		view.setFieldListSortAscending(!(b33));
		view.setCustomListSort(!(b35));
		return ret;
	}

	/**
	 * Sets option defaults before the flags are applied. It touches only boolean and indent
	 * options, not captions, the range or the field lists.
	 */
	private void resetOptions(FieldSet view) {
		view.setDataOnRows(false);

		view.setShowError(false);
		view.setShowMissing(true);
		view.setShowItems(true);
		view.setEditData(false);
		view.setShowMultipleLabel(true);
		view.setShowDataDropDown(true);
		view.setShowDrill(true);
		view.setPrintDrill(false);
		view.setShowMemberPropertyTips(true);
		view.setShowDataTips(true);

		view.setEnableWizard(true);

		view.setEnableDrill(true);
		view.setEnableFieldProperties(true);
		view.setPreserveFormatting(true);
		view.setUseAutoFormatting(false);

		view.setPageOverThenDown(false);
		view.setSubtotalHiddenItems(false);
		view.setRowGrandTotals(true);
		view.setColGrandTotals(true);
		view.setFieldPrintTitles(false);
		view.setItemPrintTitles(false);
		view.setMergeItem(false);
		view.setShowDropZones(true);

		view.setIndent(1);

		view.setShowEmptyRow(false);
		view.setShowEmptyCol(false);
		view.setShowHeaders(true);
		view.setCompact(true);
		view.setOutline(false);
		view.setOutlineData(false);
		view.setCompactData(true);
		view.setPublished(false);
		view.setGridDropZones(false);
		view.setImmersive(true);
		view.setMultipleFieldFilters(true);
		view.setFieldListSortAscending(false);
		view.setCustomListSort(true);
	}

	/**
	 * Reads nine ints in a fixed order. CellRange takes first row, first column, last row, last
	 * column, which differs from the read order of first row, last row, first column, last column.
	 */
	private void readRange(FieldSet view) throws InvalidArgumentException, IOException {
		int rwFirst = this.records.readInt();
		int rwLast = this.records.readInt();
		int colFirst = this.records.readInt();
		int colLast = this.records.readInt();
		int rwFirstHead = this.records.readInt();
		int rwFirstData = this.records.readInt();
		int colFirstData = this.records.readInt();
		int iCache = this.records.readInt();
		int dataAxis = this.records.readInt();
		CellRange rf = new CellRange(rwFirst, colFirst, rwLast, colLast);
		view.setRange(rf);
		view.setFirstHeaderRow(rwFirstHead);
		view.setFirstDataRow(rwFirstData);
		view.setFirstDataColumn(colFirstData);
		view.setCacheIndex(iCache);
		view.setDataAxis(dataAxis);
	}

	/**
	 * a0 picks row fields (true) or column fields (false). An index of -2 means the data field. A
	 * negative size or an unknown index throws InvalidArgumentException. The list must be empty on
	 * entry, or the size check below fails.
	 */
	private void readFieldList(boolean a0, FieldSet view) throws InvalidArgumentException, IOException {
		// readFieldItems later looks up items with getItem in this same list, chosen by the same
		// flag.
		FieldList list = a0 ? view.getRowFields() : view.getColumnFields();
		int size = this.records.readInt();
		if (size < 0)
			throw new InvalidArgumentException("InvalidFile");
		int k = 0;
		while (k < size) {
			int ipt = this.records.readInt();
			FieldBase field;
			if (ipt == -2)
				field = view.getDataField();
			else
				field = view.getField(ipt);
			if (field != null) {
				list.add(field);
			} else {
				throw new InvalidArgumentException("InvalidFile");
			}
			k++;
		}
		if (size != list.size())
			throw new AssertionError();
	}

	/**
	 * a0 picks the row or column list as in readFieldList. Record 297 starts an item: it reads a
	 * type, a list index, a count (resultType) and a cache index. The position counter starts at
	 * the type when that is positive, else at 0. Record 388 then reads resultType ints and stores
	 * each at successive positions with list.getValue for that position. For example, type 2 with
	 * count 3 fills positions 2, 3 and 4. Records 300 or 302 end the section.
	 */
	private void readFieldItems(boolean a0, FieldSet view) throws InvalidArgumentException, IOException {
		int size = this.records.readInt();
		if (size < 0)
			throw new InvalidArgumentException("InvalidFile");
		FieldList list = a0 ? view.getRowFields() : view.getColumnFields();
		// resultType and currentIndex carry over between items until the next 297 record resets
		// them.
		int resultType = 0;
		int currentIndex = 0;
		boolean aOver = false;
		RecordStream ri = this.records;
		FieldItem item = null;
		// READ FIELD
		while (!(aOver)) {
			ri.next();
			int recordType = ri.getRecordType();
			if (recordType == -1)
				return;
			switch (recordType) {
			case 297: {
				short itmType = ri.readShort();
				short index = ri.readShort();
				resultType = ri.readInt();
				int cache = ri.readInt();
				item = list.getItem(index);
				currentIndex = (itmType > 0) ? itmType : 0;
				item.setType(itmType);
				item.setCacheIndex(cache);
				break;
			}
			case 298:
			case 389:
			case 498:
				break; // skip
			case 388:
				for (int k = 0; k < resultType; k++) {
					int lc = ri.readInt();
					// The value 0x100100 is stored as -5; any other value passes through
					// unchanged.
					lc = (lc != 0x100100) ? lc : -5;
					Object data = list.getValue(currentIndex);
					item.setValue(currentIndex, lc, data);
					currentIndex++;
				}
				break;
			case 300:
			case 302:
				aOver = true;
				break;
			default:
				this.records.skip(recordType);
				break;
			}
		}
	}

	/**
	 * Each 289 record holds a field position, a caption index, a sort index and a flag byte. The
	 * field at that position is cast to PivotField and appended to the pivot field list. Record
	 * 292 ends the section. End of stream breaks out of the loop instead of returning, so the
	 * count check still runs and a short section raises an AssertionError.
	 */
	private void readFieldsSection(FieldSet view) throws InvalidArgumentException, IOException {
		int numberOfFields = this.records.readInt();
		if (numberOfFields < 0)
			throw new InvalidArgumentException("InvalidFile");
		PivotFieldList fields = view.getPivotFields();
		boolean aOver = false;
		// READ FIELD
		while (!(aOver)) {
			this.records.next();
			int recordType = this.records.getRecordType();
			if (recordType == -1)
				break;
			switch (recordType) {
			case 290:
				break; // skip
			case 289: {
				int f0 = this.records.readInt();
				int f1 = this.records.readInt();
				int f2 = this.records.readInt();
				byte f3 = this.records.readByte();
				PivotField field = (PivotField) view.getFieldAt(f0);
				fields.add(field);
				// A negative caption index or 0x1000FE leaves the caption index unset. A negative
				// sort index likewise leaves the sort index unset.
				if (f1 >= 0 && f1 != 0x1000FE) {
					field.setCaptionIndex(f1);
				}
				if (f2 >= 0) {
					field.setSortIndex(f2);
				}
				// Bit 0 means a selected-items value follows and bit 1 an other-items value. When
				// both are set they are read in that order.
				boolean hasSelected = ((f3 & 0x01) != 0);
				boolean hasOther = ((f3 & 0x02) != 0);
				if (hasSelected) {
					field.setSelectedItems(this.records.readValue());
				}
				if (hasOther) {
					field.setOtherItems(this.records.readValue());
				}
				break;
			}
			case 292:
				aOver = true;
				break;
			default:
				this.records.skip(recordType);
				break;
			}
		}
		if (numberOfFields != fields.size())
			throw new AssertionError();
	}

	/**
	 * The count is only checked to be non-negative. Each 247 record creates an area with
	 * view.newArea and fills it through CacheItemReader, and record 484 ends the section.
	 */
	private void readCacheFields(FieldSet view) throws InvalidArgumentException, IOException {
		int numberOfFields = this.records.readInt();
		if (numberOfFields < 0)
			throw new InvalidArgumentException("InvalidFile");
		CacheItemReader cacheFieldReader = new CacheItemReader(this.records);
		DxfRef idCache = null;
		boolean aOver = false;
		// READ FIELD
		while (!(aOver)) {
			this.records.next();
			int recordType = this.records.getRecordType();
			if (recordType == -1)
				return;
			switch (recordType) {
			case 481:
			case 482:
				break;
			case 247: {
				PivotCacheDefinition cache = view.newArea();
				cacheFieldReader.read(cache, null);
				if (idCache != null) {
					view.addFormat(idCache, cache);
				}
				break;
			}
			case 484:
				aOver = true;
				break;
			default:
				this.records.skip(recordType);
				break;
			}
		}
	}

	/**
	 * A single CommandSource for the view's worksheet is shared by every command in this section.
	 * Each 247 record becomes a new area registered as a command. Record 561 ends the section.
	 */
	private void readPivotCommands(FieldSet view) throws InvalidArgumentException, IOException {
		int numberOfFields = this.records.readInt();
		if (numberOfFields < 0)
			throw new InvalidArgumentException("InvalidFile");
		CacheItemReader cacheFieldReader = new CacheItemReader(this.records);
		CommandSource rule = new CommandSource(view.getWorksheet());
		boolean aOver = false;
		PivotScope scope = PivotScope.selection;
		PivotTopNType topnType = PivotTopNType.none;
		int topn = 0;
		// READ FIELD
		while (!(aOver)) {
			this.records.next();
			int recordType = this.records.getRecordType();
			if (recordType == -1)
				return;
			switch (recordType) {
			case 247: {
				PivotCacheDefinition cache = view.newArea();
				cacheFieldReader.read(cache, null);
				view.addCommand(rule, cache);
				break;
			}
			case 558: {
				int scp = this.records.readInt();
				// Ordinals index values() directly, so an out-of-range number throws
				// ArrayIndexOutOfBoundsException.
				scope = PivotScope.values()[scp];
				int type = this.records.readInt();
				topnType = PivotTopNType.values()[type];
				topn = this.records.readInt();
				break;
			}
			case 559: {
				// Copies the most recent 558 values into the last added command's data. The values
				// persist, so a later 559 without a new 558 repeats them.
				PivotCommand cmd = view.getCommand(view.getCommandCount() - 1);
				if (cmd != null) {
					CommandData data = (CommandData) cmd.getData();
					data.topN = topn;
					data.scope = scope;
					data.topNType = topnType;
				}
				break;
			}
			// Record 641 carries one int, which is consumed so the stream stays aligned.
			case 641:
				this.records.readInt();
				break;
			case 642:
				break;
			case 561:
				aOver = true;
				break;
			default:
				this.records.skip(recordType);
				break;
			}
		}
	}

	/**
	 * A 303 record reads a short of flags and an int reference, and resolves the reference through
	 * objects. That resolved DxfRef is attached to every following 247 area until the next 303
	 * record. Areas before any 303 are added with a null ref. Record 306 ends the section.
	 */
	private void readPivotRef(FieldSet view) throws InvalidArgumentException, IOException {
		int numberOfFields = this.records.readInt();
		if (numberOfFields < 0)
			throw new InvalidArgumentException("InvalidFile");
		CacheItemReader cacheFieldReader = new CacheItemReader(this.records);
		boolean aOver = false;
		// READ FIELD
		DxfRef objectRef = null;
		while (!(aOver)) {
			this.records.next();
			int recordType = this.records.getRecordType();
			if (recordType == -1)
				return;
			switch (recordType) {
			case 303:
				short flags = this.records.readShort();
				int oleref = this.records.readInt();
				int hasOleref = flags & 0x03;
				objectRef = this.objects.getRef(oleref);
				break;
			case 304:
				break;
			case 247: {
				PivotCacheDefinition cache = view.newArea();
				cacheFieldReader.read(cache, null);
				view.addFormat(objectRef, cache);
				break;
			}
			case 306:
				aOver = true;
				break;
			default:
				this.records.skip(recordType);
				break;
			}
		}
	}

	/**
	 * Each 293 record holds six ints and a flag byte; when bit 0 of the byte is set, a
	 * length-prefixed name follows. The field at index f0 is added as a summary and its cache
	 * field is marked in use. f1 sets the function and f2 the show-as mode. Record 296 ends the
	 * section, and on end of stream the count check still runs.
	 */
	private void readFieldTable(FieldSet view) throws InvalidArgumentException, IOException {
		PivotSummaryList summaries = view.getDataFields();
		int numberOfFields = this.records.readInt();
		if (numberOfFields < 0)
			throw new InvalidArgumentException("InvalidFile");
		boolean aOver = false;
		// READ FIELD
		while (!(aOver)) {
			this.records.next();
			int recordType = this.records.getRecordType();
			if (recordType == -1)
				break;
			switch (recordType) {
			case 294:
				break;
			case 293: {
				int f0 = this.records.readInt();
				int f1 = this.records.readInt();
				int f2 = this.records.readInt();
				int f3 = this.records.readInt();
				int f4 = this.records.readInt();
				int f5 = this.records.readInt();
				boolean stringName = (this.records.readByte() & 0x01) != 0;
				CharBuffer name = null;
				if (stringName) {
					int nameLen = this.records.readInt();
					name = this.records.readString(null, 0, nameLen);
				}
				SummaryField field = null;
				int fn = 0x100100;
				if (f0 != -1) {
					if (field != null)
						throw new AssertionError();
					field = summaries.addSummary(view.getField(f0));
					field.getField().getCacheField().setInUse(true);
				}
				field.setFunction(f1);
				field.setShowAs(f2);
				field.setName(name);
				// A negative base field leaves it unset.
				if (f3 >= 0) {
					field.setBaseField(f3);
				}
				// 0x100100 leaves the base item unset. 0x1000FC is stored as -1 and 0x1000FD as
				// -2; any other value is stored as read.
				if (f4 != 0x100100) {
					if (f4 == 0x1000FC) {
						f4 = -1;
					} else if (f4 == 0x1000FD) {
						f4 = -2;
					}
					field.setBaseItem(f4);
				}
				// Only positive ids are looked up in the reader's styles; zero or negative means
				// no number format is set.
				if (f5 > 0) {
					field.setNumberFormat(this.reader.getStyles().getNumFormat(f5));
				}
				break;
			}
			case 296:
				aOver = true;
				break;
			default:
				this.records.skip(recordType);
				break;
			}
		}
		if (numberOfFields != summaries.size())
			throw new AssertionError();
	}
}

/*
 * Serializes one pivot cache held by a SheetModel into a sequence of records. The output goes
 * either to its own storage stream or straight through the sheet's writer. The constructor opens
 * the stream and attaches a record writer. writeSheet then emits a header, the data fields, one
 * field block per row from writeRow, the per-record data and a closing record, and release closes
 * what the constructor opened. writeRow fixes each header row's indexed, inline and wide state
 * before writeSheet reads it to split rows into indexed and plain ones, and every value ends up in
 * writeCellValue, which picks a record type from the value's class.
 */
package com.selnotia.ss.pivot;

import com.selnotia.storage.StorageStream;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.math.MathUtil;
import com.selnotia.spreadsheet.CellTypeUtil;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.util.CharBuffer;

public class SheetWriter extends RecordWriter
{
	/**
	 * Source types outside 0..3 map to 0.
	 */
	protected static int mapSelectFlag( short sourceType )
	{
		// Each known source code gets its own single bit, for example 2 gives 0x0004 and 3 gives
		// 0x8000.
		int selectFlag = 0;
		switch (sourceType)
		{
			case 0 :
				selectFlag = 0x0001;
			break;
			case 1 :
				selectFlag = 0x0002;
			break;
			case 2 :
				selectFlag = 0x0004;
			break;
			case 3 :
				selectFlag = 0x8000;
			break;
		}
		return selectFlag;
	}

	private SheetBiffWriter	sheet	= null;
	private StorageStream	stream	= null;

	private final SheetModel	model;

	/**
	 * The stream is named from the model's legacy index plus one, passed to appendHex with width
	 * 4, and opened with mode 0x12; the attached writer wraps both the sheet and that stream.
	 */
	SheetWriter( CompoundStorage storage, SheetBiffWriter sheet, SheetModel model ) throws Exception
	{
		super();
		this.sheet = sheet;
		this.model = model;
		CharBuffer str = new CharBuffer();
		str.appendHex( model.getLegacyNewIndex() + 1, 4 );
		stream = storage.openStream( str.toString(), 0x12 );
		try
		{
			attach( new com.selnotia.ss.RecordWriter( sheet, stream, false ) );
		}
		catch ( Exception ex )
		{
			// Closing and nulling the stream before rethrowing keeps it from staying open and lets
			// release skip it.
			stream.close();
			stream = null;
			throw ex;
		}
	}

	/**
	 * The writer is closed only when it is not the sheet itself, because the sheet writer is
	 * passed in by the caller and stays in use; the stream is closed whenever the constructor left
	 * it set.
	 */
	protected void release() throws Exception
	{
		if (writer() != sheet)
		{
			writer().close();
		}
		if (stream != null)
		{
			stream.close();
		}
	}

	/**
	 * Indexed by a date series' group-by code in writeArrayFormula, giving flag bits in steps of
	 * 4, for example code 3 gives 0x0C; codes outside 0..7 throw ArrayIndexOutOfBoundsException.
	 */
	public static final int	BIT_OFFSETS[]	=
											{	0x00, 0x04, 0x08, 0x0C, 0x10, 0x14, 0x18, 0x1C};

	/**
	 * Record order is fixed: header 198, the 0x0122 summary, one block per data field, one field
	 * block per row, the per-record data unless the cache refreshes on load, and the empty 0x000A
	 * record at the end. The arrays are sized by the header count because only the first
	 * header-count rows are split into indexed and plain lists.
	 */
	protected void writeSheet() throws Exception
	{
		int rows = model.getHeaderCount();
		int fields = model.getRecordCount();
		int records = model.getRowCount();
		int frozenRows[] = new int[rows];
		int pinRows = 0;
		int flexRows[] = new int[rows];
		int flexCount = 0;
		boolean frozenFlags[] = new boolean[rows];

		if (writer() == sheet)
		{
			// Raises the sheet writer's limit only when writing straight to the sheet; an attached
			// stream writer is left as it is.
			sheet.setLimit( (short) 32767, false );
		}

		writer().beginRecord( 198 );
		writer().writeInt( fields );
		writer().writeShort( (short) (model.getLegacyNewIndex() + 1) );
		// Each model option sets one bit, for example save data plus refresh enabled gives 0x0001
		// | 0x0020 = 0x0021.
		int flags = 0;
		if (model.isSaveData())
			flags = flags | 0x0001;
		if (model.isInvalid())
			flags = flags | 0x0002;
		if (model.isRefreshOnLoad())
			flags = flags | 0x0004;
		if (model.isOptimizeMemory())
			flags = flags | 0x0008;
		if (model.isBackgroundQuery())
			flags = flags | 0x0010;
		if (model.isRefreshEnabled())
			flags = flags | 0x0020;
		writer().writeWord( flags );
		// Writes one less than log2 of 8192 divided by the header count, so the header count must
		// be nonzero.
		writer().writeShort( (short) (MathUtil.log2( 8192 / rows ) - 1) );
		writer().writeShort( (short) rows );
		writer().writeShort( (short) records );
		writer().writeShort( (short) 0 );
		int s = mapSelectFlag( model.getSourceType() );
		// The 0x8000 source code is stored as 1 in this record. The other codes are written as
		// mapped.
		if (s == 0x8000)
			s = 1;
		writer().writeShort( (short) s );
		// Java evaluates writeString before writeShort receives its return value, so the string is
		// handed to the writer first; flushRecord then runs before the record ends.
		writer().writeShort( (short) (writer().writeString( model.getRefreshedBy(), 255 )) );
		writer().flushRecord();
		writer().endRecord();

		writer().beginRecord( 0x0122 );
		writer().writeDouble( model.getRefreshedDate() );
		writer().writeInt( model.getDataFieldCount() );
		writer().endRecord();

		// Each data field goes through the overridden writeRecord, so its conditional formats are
		// written ahead of it.
		for (int i = 0; i < model.getDataFieldCount(); i++)
		{
			writeRecord( model.getDataField( i ) );
		}

		for (int i = 0; i < records; i++)
		{
			PivotField2 rowIter = model.getRow( i );
			// prepare and writeRow must run before the isIndexed check below, because writeRow
			// sets the indexed and wide state of header rows.
			rowIter.prepare();
			writeRow( rowIter );
			if (i < rows)
			{
				if (rowIter.isIndexed())
				{
					frozenRows[pinRows] = i;
					frozenFlags[pinRows++] = rowIter.isWide();
				}
				else
					flexRows[flexCount++] = i;
			}
		}
		// A cache refreshed on load writes none of its records.
		if (!model.isRefreshOnLoad())
		{
			for (int r = 0; r < fields; r++)
			{
				// indexed rows are written as item indices, the others as cell values
				if (pinRows > 0)
				{
					// Record 0x00c8 holds one index per indexed header row for this record. The
					// index is a short when the row is wide, which writeRow sets above 256 items,
					// otherwise a byte, and 0 for a missing cell.
					writer().beginRecord( 0x00c8 );
					for (int k = 0; k < pinRows; k++)
					{
						int rIndex = frozenRows[k];
						if (frozenFlags[k])
						{
							Value value = model.getRow( rIndex ).getCell( r );
							if (value != null)
							{
								writer().writeShort( (short) value.getLegacyNewIndex() );
							}
							else
								writer().writeShort( (short) 0 );
						}
						else
						{
							Value value = model.getRow( rIndex ).getCell( r );
							if (value != null)
							{
								writer().writeByte( (byte) value.getLegacyNewIndex() );
							}
							else
								writer().writeByte( (byte) 0 );
						}
					}
					writer().endRecord();
				}
				// Plain header rows write the full cell value record for every record instead of
				// an index.
				for (int i = 0; i < flexCount; i++)
				{
					writeCellValue( model.getRow( flexRows[i] ).getCell( r ) );
				}
			}
		}
		writer().beginRecord( 0x000A );
		writer().endRecord();
	}

	/**
	 * Writes field record 0x00c7, then a 0x01BB record holding one zero short, then the grouping
	 * records from writeRowLinks, the item values when indexed, and finally the order from
	 * writeRowTail.
	 */
	private void writeRow( PivotField2 rowIter ) throws Exception
	{
		writer().beginRecord( 0x00c7 );
		// The else binds to the inner if, so only header rows get indexed, inline or wide reset
		// here. Rows at or past the header count keep their current state.
		if (rowIter.getLegacyNewIndex() < rowIter.getModel().getHeaderCount())
			if (rowIter.isLinked() || !rowIter.canEmbed())
			{
				rowIter.setIndexed( true );
				rowIter.setInline( false );
				rowIter.setWide( rowIter.getItemCount() > 256 );
			}
			else
			{
				rowIter.setIndexed( false );
				rowIter.setInline( true );
			}
		// Indexed rows get 0x0001 and all others 0x0002; 0x0100 and 0x0400 are set when the lacks
		// checks are false. For example an unlinked, indexed, wide row with no other flags gives
		// 0x0001 | 0x0100 | 0x0200 | 0x0400 = 0x0701.
		int flags = 0;
		if (rowIter.isIndexed())
			flags = flags | 0x0001;
		else
			flags = flags | 0x0002;
		if (rowIter.hasFlag0004())
			flags = flags | 0x0004;
		if (rowIter.hasFlag0008())
			flags = flags | 0x0008;
		if (rowIter.hasFlag0010())
			flags = flags | 0x0010;
		// Bits 0x0020 to 0x0800 are written only for unlinked rows or when the row's record has
		// item flags.
		if (!rowIter.isLinked() || rowIter.getRecord().hasItemFlags())
		{
			if (rowIter.hasFlag0020())
				flags = flags | 0x0020;
			if (rowIter.hasFlag0040())
				flags = flags | 0x0040;
			if (rowIter.hasFlag0080())
				flags = flags | 0x0080;
			if (!rowIter.lacksFlag0100())
				flags = flags | 0x0100;
			if (rowIter.isWide())
				flags = flags | 0x0200;
			if (!rowIter.lacksFlag0400())
				flags = flags | 0x0400;
			if (rowIter.hasFlag0800())
				flags = flags | 0x0800;
		}
		if (rowIter.hasFlag1000())
			flags = flags | 0x1000;
		if (rowIter.isCalculated())
			flags = flags | 0x8000;
		writer().writeWord( flags );
		// Calculated fields write a fixed block with their own index and the field count in place of
		// the formula reference.
		if (rowIter.isCalculated())
		{
			writer().writeShort( (short) 0 );
			writer().writeShort( (short) rowIter.getLegacyNewIndex() );
			writer().writeWord( rowIter.getModel().getFieldCount() );
			writer().writeWord( 0 );
			writer().writeWord( 0 );
			writer().writeWord( 0 );
		}
		else
			writeFormulaRef( rowIter.getRecord(), rowIter.isIndexed(), rowIter );

		writer().writeShort( (short) (writer().writeString( rowIter.getName(), 255 )) );
		writer().flushRecord();
		writer().endRecord();

		writer().beginRecord( 0x01BB );
		writer().writeShort( (short) 0 );
		writer().endRecord();

		writeRowLinks( rowIter );

		if (rowIter.isIndexed())
		{
			int size = rowIter.getItemCount();
			for (int i = 0; i < size; i++)
			{
				writeCellValue( rowIter.getItem( i ) );
			}
		}
		writeRowTail( rowIter );
	}

	/**
	 * Writes two shorts and four words telling where the field's items come from and how many
	 * there are. Without a record, the two lengths default to the item count for indexed rows and
	 * 0 otherwise. Each of the four record classes below replaces all six values.
	 */
	private void writeFormulaRef( ItemGroup axis, boolean frozen, PivotField2 rowIter ) throws Exception
	{
		short supplyType = 0;
		short supplySubtype = 0;
		int formulaLength = frozen ? rowIter.getItemCount() : 0;
		int arrayLength = 0;
		int calcManyLength = 0;
		int expLength = frozen ? rowIter.getItemCount() : 0;

		if (axis != null)
		{
			PivotField2 target = axis.getOwnerField();
			// A snapshot takes its lengths from the owner field's indexed state, not from the
			// frozen argument.
			if (axis instanceof PivotOrderSnapshot)
			{
				supplyType = (short) axis.getParentField().getLegacyNewIndex();
				supplySubtype = 0;
				formulaLength = target.isIndexed() ? target.getItemCount() : 0;
				arrayLength = 0;
				calcManyLength = 0;
				expLength = target.isIndexed() ? target.getItemCount() : 0;
			}
			else if (axis instanceof DateSeries)
			{
				// With flag 0x0800 on the owner field, the parent index and the base item count
				// are used; otherwise the base field index goes in the subtype and expLength stays
				// 0.
				supplyType = (short) (target.hasFlag0800() ? (axis.getParentField() != null ? axis.getParentField().getLegacyNewIndex() : 0) : 0);
				supplySubtype = (short) (target.hasFlag0800() ? 0 : axis.getBaseField().getLegacyNewIndex());
				formulaLength = axis.getGroupItemCount();
				arrayLength = axis.getGroupItemCount();
				calcManyLength = 0;
				expLength = target.hasFlag0800() ? axis.getBaseItemCount() : 0;
			}
			else if (axis instanceof NumericRange)
			{
				supplyType = (short) 0;
				supplySubtype = (short) 0;
				formulaLength = axis.getGroupItemCount();
				arrayLength = axis.getGroupItemCount();
				calcManyLength = 0;
				expLength = axis.getBaseItemCount();
			}
			else if (axis instanceof PivotFieldOrder)
			{
				supplyType = (short) (axis.getParentField() != null ? axis.getParentField().getLegacyNewIndex() : 0);
				supplySubtype = (short) axis.getBaseField().getLegacyNewIndex();
				formulaLength = axis.getGroupItemCount();
				arrayLength = axis.getGroupItemCount();
				calcManyLength = axis.getBaseItemCount();
				expLength = 0;
			}
		}

		writer().writeShort( supplyType );
		writer().writeShort( supplySubtype );
		writer().writeWord( formulaLength );
		writer().writeWord( arrayLength );
		writer().writeWord( calcManyLength );
		writer().writeWord( expLength );
	}

	private void writeRowLinks( PivotField2 rowIter ) throws Exception
	{
		// A row's own record is used first; calculated rows without one must be FormulaField
		// instances, or the cast throws ClassCastException.
		ItemGroup rec = rowIter.getRecord();
		if (rec != null)
			writeArrayFormula( rec );
		else if (rowIter.isCalculated())
			writeArrayFormula( ((FormulaField) rowIter).getExtraRecord() );
	}

	private void writeRowTail( PivotField2 rowIter ) throws Exception
	{
		ItemGroup rec = rowIter.getRecord();
		if (rec != null)
			writeSharedFormula( rec );
	}

	/**
	 * Only CellBase records write anything: their group items as cell values, then 0x00d8 with
	 * flag bits. The final endRecord closes whichever record the branch left open: 0x00cc for
	 * dates, the third 0x00c9 for numeric ranges, otherwise the 0x00d8 itself.
	 */
	private void writeArrayFormula( ItemGroup axis ) throws Exception
	{
		if (axis instanceof CellBase)
		{
			for (int i = 0, count = axis.getGroupItemCount(); i < count; i++)
				writeCellValue( ((CellBase) axis).getGroupItem( i ) );

			writer().beginRecord( 0x00d8 );
			CellBase iterator = (CellBase) axis;
			int flags = 0;
			if (iterator.hasFlag0001())
				flags = flags | 0x0001;
			if (iterator.hasFlag0002())
				flags = flags | 0x0002;
			if (axis instanceof DateSeries)
			{
				DateSeries provider = (DateSeries) iterator;
				long startDate = provider.getStartDate();
				long endDate = provider.getEndDate();
				flags = flags | BIT_OFFSETS[provider.getGroupBy()];
				writer().writeWord( flags );
				// The record is ended here so the start and end dates can follow as their own
				// 0x00ce records, before 0x00cc opens for the interval.
				writer().endRecord();
				writeRkNumber( startDate );
				writeRkNumber( endDate );

				writer().beginRecord( 0x00cc );
				writer().writeShort( (short) (int) provider.getDateInterval() );
			}
			else if (axis instanceof NumericRange)
			{
				NumericRange value = (NumericRange) axis;
				writer().writeWord( flags );
				writer().endRecord();

				// Minimum, maximum and step go out as three separate 0x00c9 records, in that
				// order.
				writer().beginRecord( 0x00c9 );
				writer().writeDouble( value.getMinimum() );
				writer().endRecord();

				writer().beginRecord( 0x00c9 );
				writer().writeDouble( value.getMaximum() );
				writer().endRecord();

				writer().beginRecord( 0x00c9 );
				writer().writeDouble( value.getStep() );
			}
			writer().endRecord();
		}
	}

	/**
	 * Only field orders write anything: record 0x00d9 with one word per source item of the base
	 * field, so the index array must hold at least that many entries.
	 */
	private void writeSharedFormula( ItemGroup axis ) throws Exception
	{
		if (axis instanceof PivotFieldOrder)
		{
			PivotFieldOrder paxis = (PivotFieldOrder) axis;
			writer().beginRecord( 0x00d9 );
			int count = paxis.getBaseField().getSourceItemCount();
			int[] objs = paxis.getIndexes();
			for (int i = 0; i < count; i++)
			{
				writer().writeWord( objs[i] );
			}
			writer().endRecord();
		}
	}

	/**
	 * Picks the record from the value's class. A date value unwraps to its target and is written
	 * as that, and null or any other class writes nothing, since instanceof is false for them.
	 */
	private void writeCellValue( Value value ) throws Exception
	{
		if (value instanceof BlankItem)
		{
			writer().beginRecord( 0x00cf );
			writer().endRecord();
		}
		else if (value instanceof BoolItem)
		{
			BoolItem dud = (BoolItem) value;
			writer().beginRecord( 0x00ca );
			writer().writeShort( (short) (dud.booleanValue() ? 1 : 0) );
			writer().endRecord();
		}
		else if (value instanceof DateTimeValue)
		{
			writeCellValue( ((DateTimeValue) value).getTarget() );
		}
		else if (value instanceof DoubleItem)
		{
			DoubleItem vtext = (DoubleItem) value;
			writer().beginRecord( 0x00c9 );
			writer().writeDouble( vtext.getNumber() );
			writer().endRecord();
		}
		else if (value instanceof IntItem)
		{
			IntItem vfe = (IntItem) value;
			writer().beginRecord( 0x00cb );
			// The stored error is mapped through CellTypeUtil.errorCode before it is written.
			writer().writeShort( CellTypeUtil.errorCode( (short) vfe.getError() ) );
			writer().endRecord();
		}
		else if (value instanceof StringItem)
		{
			StringItem rte = (StringItem) value;
			writer().beginRecord( 0x00cd );
			writer().writeShort( (short) (writer().writeString( rte.getText(), 0xFF )) );
			writer().flushRecord();
			writer().endRecord();
		}
	}

	/**
	 * Splits the 64-bit value from high to low into two shorts and four bytes, for example
	 * 0x0001000200030405 gives 0x0001, 0x0002, 0x00, 0x03, 0x04, 0x05.
	 */
	private void writeRkNumber( long value ) throws Exception
	{
		writer().beginRecord( 0x00ce );
		writer().writeShort( (short) ((value >> 48) & 0x0000FFFF) );
		writer().writeShort( (short) ((value >> 32) & 0x0000FFFF) );
		writer().writeByte( (byte) ((value >> 24) & 0x000000FF) );
		writer().writeByte( (byte) ((value >> 16) & 0x000000FF) );
		writer().writeByte( (byte) ((value >> 8) & 0x000000FF) );
		writer().writeByte( (byte) (value & 0x000000FF) );
		writer().endRecord();
	}

	/**
	 * Writes the selection's conditional formats before the base record, and needs getFormats to
	 * return a PivotOp.OpEntry for the cast.
	 */
	@Override
	protected void writeRecord( PivotSelection selection ) throws Exception
	{
		writeConditionalFormats( (PivotOp.OpEntry) selection.getFormats() );
		super.writeRecord( selection );
	}

	/**
	 * Record 0xF9 carries the refs result and the rule count, then each rule gets a 0xF6 record.
	 * Blank rules and item ops need only that record. Any other rule writes a 0xF6 that ends with
	 * 1, followed by a 0xF8 record naming the field and item.
	 */
	protected void writeConditionalFormats( PivotOp d ) throws Exception
	{
		writer().beginRecord( 0xF9 );
		writer().writeShort( (short) writer().writeRefs( d.getFormula(), 0, 0, 0 ) );
		writer().writeShort( (short) d.getCount() );
		writer().writeSpace();
		writer().endRecord();
		for (int i = 0; i < d.getCount(); i++)
		{
			writer().beginRecord( 0xF6 );
			RangeRef fmt = d.getRule( i );
			if (fmt.isBlank())
			{
				writer().writeWord( 0x2 );
				writer().writeInt( -1 );
				writer().writeShort( (short) 0 );
				writer().endRecord();
			}
			else if (d instanceof PivotOp.OpItem)
			{
				writer().writeWord( 0x0 );
				writer().writeShort( (short) fmt.getField().getLegacyNewIndex() );
				writer().writeShort( (short) -1 );
				writer().writeShort( (short) 0 );
				writer().endRecord();
			}
			else
			{
				writer().writeWord( 0x0 );
				writer().writeInt( -1 );
				writer().writeShort( (short) 1 );
				writer().endRecord();

				writer().beginRecord( 0xF8 );
				writer().writeShort( (short) fmt.getField().getLegacyNewIndex() );
				// The item is written as its stored index when usesItemIndex is set, otherwise as
				// the item's legacy index.
				writer().writeWord( fmt.usesItemIndex() ? fmt.getItemIndex() : fmt.getItem().getLegacyNewIndex() );
				writer().writeShort( (short) 0 );
				// Using an item index adds 0x08 and flag 0x0010 adds 0x10, so both together give
				// 0x18.
				int c = 0;
				if (fmt.usesItemIndex())
					c = c | 0x08;
				if (fmt.hasFlag0010())
					c = c | 0x10;
				writer().writeWord( c );
				writer().endRecord();
			}
		}
	}
}

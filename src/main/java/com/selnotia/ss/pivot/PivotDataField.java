/*
 * Holds two date-time values for a pivot item as packed long codes, converting them to and from
 * serial doubles through DateTimeValue with the sheet's calculation context.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.NumFormat;

public class PivotDataField extends NumberCell {
	
	/**
	 * This is the packed form of the first value; getDouble converts it back to a serial number on
	 * every call.
	 */
	private long valueCode;
	private long secondValueCode;

	public PivotDataField(PivotField2 list, int i, int i1) {
        super(list, null, i, i1);
	}	

	@Override
	public Mutable createInstanceBase(CopyContext ctx)
	{
        return new PivotDataField((PivotField2)getPrimary().resolveCopy(ctx),
                	primaryCount(), getPrimary().getSheet().getRevision());
	}

	@Override
	public void copyFromBase(Const source, CopyContext ctx)
    {
		PivotDataField other = (PivotDataField)source;
		valueCode = other.valueCode;
		secondValueCode = other.secondValueCode;
		super.copyFromBase(source, ctx);
	}

	@Override
	public final double getDouble()
    {
		return DateTimeValue.toSerial(valueCode);
	}

	@Override
	public final long getValueCode()
    {
		return valueCode;
	}

	@Override
	public final void setDouble(double value)
    {
		valueCode = DateTimeValue.packFromSerial(getPrimary().getSheet().getCalcContext(), value);
	}

	/**
	 * Combines the six parts into one long: i5 from bit 0, i4 from bit 8, i3 from bit 16, i2 from
	 * bit 24, and i1 plus i shifted by 16 in the upper 32 bits. For example, setPacked(0, 0, 0, 0,
	 * 1, 2) gives 2 + 256 = 258.
	 */
	@Override
	public final void setPacked(int i, int i1, int i2, int i3, int i4, int i5)
    {
		valueCode = i5 + (i4 << 8) + (i3 << 16) + (i2 << 24) + ((long) (i1 + (i << 16)) << 32);
	}

	@Override
	public final double getSecondDouble() {
		return DateTimeValue.toSerial(secondValueCode);
	}

	@Override
	public final long getSecondValueCode()
    {
		return secondValueCode;
	}

	@Override
	public final void setSecondDouble(double value)
    {
		secondValueCode = DateTimeValue.packFromSerial(getPrimary().getSheet().getCalcContext(), value);
	}

	@Override
	public final void setSecondPacked(int i, int i1, int i2, int i3, int i4, int i5)
    {
		secondValueCode = i5 + (i4 << 8) + (i3 << 16) + (i2 << 24) + ((long) (i1 + (i << 16)) << 32);
	}

	/**
	 * A field whose primary has a group takes the base class's state handling; otherwise the field
	 * just refreshes.
	 */
	@Override
	protected void applyState(boolean flag) throws InvalidArgumentException
    {
		if(getPrimary().hasGroup())
			super.applyState(flag);
		else
			refresh();
	}

	/**
	 * Uses the workbook's number format at index 14.
	 */
	@Override
	protected NumFormat createFormat(Workbook workbook) {
		return workbook.getFormatAt(14);
	}
}

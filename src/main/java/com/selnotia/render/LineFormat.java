/*
 * Holds a shape line's visibility, color, width and dashing plus the style codes of both ends, and
 * moves them to and from a shape's PropertyRecord under fixed short ids. Each property has a flag.
 * readBase and readEnds load every value and set every flag, writeBase and writeEnds store only
 * flagged values, and syncBase and syncEnds clear a flag when the record disagrees, so after
 * syncing against several shapes only shared values stay flagged. readFrom, writeTo and syncWith
 * dispatch on the shape's hasLine and hasArrows, so a shape lacking either has that part skipped.
 */
package com.selnotia.render;

import com.selnotia.format.BaseFormat;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.ValueSet;

/**
 * 此类定义了形状线条的格式。 */
public class LineFormat extends BaseFormat implements LineFormatSpec {

	/**
	 * Each end's A, B and C styles are decoded from their own record ids by arrowLengthFor,
	 * arrowheadFor and arrowWidthFor respectively.
	 */
	private StyleA headStyleA;
	private StyleB headStyleB;
	private StyleC headStyleC;
	private StyleA tailStyleA;
	private StyleB tailStyleB;
	private StyleC tailStyleC;

	private Dashing dashing;
	private int lineColor;
    private boolean lineVisible;
	private double lineWidth;

    private LineFormatHost host;


    public LineFormat(LineFormatHost host) {
        super(host);

        this.host = host;
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        // Copying is not supported through either Mutable entry point; both calls throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const copy, CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }


    //-- 默认值 ---------------------------------------------------//

    @Override
    public void initDefaults() {
        super.initDefaults();

        // Head and tail start from the same end defaults, with color 0 and the line not visible.
        dashing      = DASHING_DEFAULT;

        headStyleA      = END_A_DEFAULT;
        headStyleB      = END_B_DEFAULT;
        headStyleC      = END_C_DEFAULT;
        tailStyleA      = END_A_DEFAULT;
        tailStyleB      = END_B_DEFAULT;
        tailStyleC      = END_C_DEFAULT;

        lineColor       = 0;
        lineVisible     = false;
        lineWidth       = 0.75;
    }


    @Override
    public void checkValue(ValueSet.Value value)
            throws InvalidArgumentException {
        // Any value that is not a Style is rejected, null included, since instanceof is false for
        // null.
        if (!(value instanceof Style)) {
            throw new InvalidArgumentException("InvalidArgument");
        }
    }


    //-- 形状属性------------------------------------------------//

    public void readFrom(CellModel shape) {
        if (shape.hasLine()) {
            // The cast requires the shape to also be a PropertyRecord, or a ClassCastException
            // follows.
            writeBase((PropertyRecord) shape);
        }
        if (shape.hasArrows()) {
            writeEnds((PropertyRecord) shape);
        }
    }

    public void writeTo(CellModel shape) {
        if (shape.hasLine()) {
            readBase((PropertyRecord) shape);
        }
        if (shape.hasArrows()) {
            readEnds((PropertyRecord) shape);
        }
    }

    public void syncWith(CellModel shape) {
        if (shape.hasLine()) {
            syncBase((PropertyRecord) shape);
        }
        if (shape.hasArrows()) {
            syncEnds((PropertyRecord) shape);
        }
    }

    public void writeBase(PropertyRecord block) {
        // Every put is guarded by its flag, so a property cleared by a sync is not written.
        if (hasFlag(LINE_VISIBLE)) {
            block.putBool((short) 508, lineVisible);
        }
        if (hasFlag(LINE_COLOR)) {
            block.putInt((short) 448, lineColor);
        }
        if (hasFlag(LINE_WIDTH)) {
            // The width is stored as a whole number of 1/12700 units. For example, the default
            // 0.75 becomes 9525, and readWidth turns it back into 0.75.
            block.putInt((short) 459, (int) (lineWidth * 12700.0));
        }
        if (hasFlag(LINE_DASHING)) {
            block.putInt((short) 462, dashing.code());
            // DASHING_2_PLAIN writes 0 and every other style writes 2. dashingFor maps code 2 with
            // a nonzero extra to DASHING_2_ALT, so the pair round-trips.
            int alt = dashing == DASHING_2_PLAIN ? 0 : 2;
            block.putInt((short) 471, alt);
        }
        // When hasExtra is true, ids 461 and 452 are written as 0 regardless of any flag.
        if (hasExtra()) {
            block.putInt((short) 461, 0x0);
            block.putInt((short) 452, 0x0);
        }
    }

    public void writeEnds(PropertyRecord block) {
        if (hasFlag(HEAD_A)) {
            block.putInt((short) 467, headStyleA.code());
        }
        if (hasFlag(HEAD_B)) {
            block.putInt((short) 464, headStyleB.code());
        }
        if (hasFlag(HEAD_C)) {
            block.putInt((short) 466, headStyleC.code());
        }
        if (hasFlag(TAIL_A)) {
            block.putInt((short) 469, tailStyleA.code());
        }
        if (hasFlag(TAIL_B)) {
            block.putInt((short) 465, tailStyleB.code());
        }
        if (hasFlag(TAIL_C)) {
            block.putInt((short) 468, tailStyleC.code());
        }
    }

    public void readBase(PropertyRecord block) {
        // Flags are set before reading, making this record's values the reference for later
        // syncBase calls.
        setFlag(LINE_VISIBLE, true);
        setFlag(LINE_COLOR, true);
        setFlag(LINE_WIDTH, true);
        setFlag(LINE_DASHING, true);
        lineVisible  = block.getBool((short) 508);
        lineColor    = block.getInt((short) 448);
		lineWidth    = readWidth(block);
        dashing    = readDashing(block);
    }

    public void readEnds(PropertyRecord block) {
        setFlag(HEAD_A, true);
        setFlag(HEAD_B, true);
        setFlag(HEAD_C, true);
        setFlag(TAIL_A, true);
        setFlag(TAIL_B, true);
        setFlag(TAIL_C, true);
        headStyleA = arrowLengthFor(block.getInt((short) 467));
        headStyleB = arrowheadFor(block.getInt((short) 464));
        headStyleC = arrowWidthFor(block.getInt((short) 466));
        tailStyleA = arrowLengthFor(block.getInt((short) 469));
        tailStyleB = arrowheadFor(block.getInt((short) 465));
        tailStyleC = arrowWidthFor(block.getInt((short) 468));
    }

    public void syncBase(PropertyRecord block) {
        if (hasFlag(LINE_VISIBLE)) {
            // A flag stays set only while values match; once cleared it is not checked again,
            // because the guard skips it.
            setFlag(LINE_VISIBLE, lineVisible == block.getBool((short) 508));
        }
        if (hasFlag(LINE_COLOR)) {
            setFlag(LINE_COLOR, lineColor == block.getInt((short) 448));
        }
        if (hasFlag(LINE_WIDTH)) {
            // An exact double comparison is used here. Both sides go through readWidth from the
            // same stored integer.
            setFlag(LINE_WIDTH, lineWidth == readWidth(block));
        }
        if (hasFlag(LINE_DASHING)) {
            // Compared by reference with the constant that dashingFor returns.
            setFlag(LINE_DASHING, dashing == readDashing(block));
        }
    }

    public void syncEnds(PropertyRecord block) {
        if (hasFlag(HEAD_A)) {
            // Codes decode through the same mappings as readEnds, so an unknown stored code
            // compares as the default style.
            setFlag(HEAD_A, headStyleA == arrowLengthFor(block.getInt((short) 467)));
        }
        if (hasFlag(HEAD_B)) {
            setFlag(HEAD_B, headStyleB == arrowheadFor(block.getInt((short) 464)));
        }
        if (hasFlag(HEAD_C)) {
            setFlag(HEAD_C, headStyleC == arrowWidthFor(block.getInt((short) 466)));
        }
        if (hasFlag(TAIL_A)) {
            setFlag(TAIL_A, tailStyleA == arrowLengthFor(block.getInt((short) 469)));
        }
        if (hasFlag(TAIL_B)) {
            setFlag(TAIL_B, tailStyleB == arrowheadFor(block.getInt((short) 465)));
        }
        if (hasFlag(TAIL_C)) {
            setFlag(TAIL_C, tailStyleC == arrowWidthFor(block.getInt((short) 468)));
        }
    }


    // 内部助手。
    private static double readWidth(PropertyRecord block) {
        int thickness = block.getInt((short) 459);
        // Example: a stored 19050 reads back as 1.5.
        return thickness / 12700.0;
    }

    private static StyleA arrowLengthFor(int code) {
        // Only codes 0 and 2 have their own constants; 1 and any other code give END_A_DEFAULT.
        switch(code) {
            case 0:
                return END_A_0;
            case 2:
                return END_A_2;
            default:
                return END_A_DEFAULT;
        }
    }

    private static StyleB arrowheadFor(int code) {
        // Codes 1 to 5 map to their own styles; 0, negative values and anything above 5 give
        // END_B_DEFAULT.
        switch(code) {
            case 1:
                return END_B_1;
            case 2:
                return END_B_2;
            case 3:
                return END_B_3;
            case 4:
                return END_B_4;
            case 5:
                return END_B_5;
            default:
                return END_B_DEFAULT;
        }
    }

    private static StyleC arrowWidthFor(int code) {
        switch(code) {
            case 0:
                return END_C_0;
            case 2:
                return END_C_2;
            default:
                return END_C_DEFAULT;
        }
    }

    private static Dashing readDashing(PropertyRecord block) {
        int code  = block.getInt((short) 462);
        int extra = block.getInt((short) 471);
        return dashingFor(code, extra);
    }
    
    private static Dashing dashingFor(int code, int extra) {
        switch(code) {
            case 2:
                return extra != 0 ? DASHING_2_ALT : DASHING_2_PLAIN;
            case 6:
                return DASHING_6;
            case 7:
                return DASHING_7;
            case 8:
                return DASHING_8;
            case 9:
                return DASHING_9;
            case 10:
                return DASHING_10;
            // Codes 0, 1 and 3 to 5, and any unlisted code, fall back to DASHING_DEFAULT.
            default:
                return DASHING_DEFAULT;
        }
    }
}

/*
 * Filters cells for a search by their type code and kind. include builds a bitmask of accepted
 * codes and setKinds chooses formula and constant cells. matches tests a code against both: the
 * sign of the code selects the kind and its absolute value selects the bit. errorCode is a
 * separate static lookup from a position in the error list to the stored error code.
 */
package com.selnotia.spreadsheet;

/**
 * The cell types a search accepts, by the type codes of {@link com.selnotia.ss.WorksheetImpl#getType}:
 * 1 number, 2 text, 3 logical, 4 error; a formula cell gives the negated code.
 */
public class CellTypeUtil {
    /** The error codes as cells store them, in the order of the error list: #NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A. */
    private static final short[] ERROR_CODES = {0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A};

    private int typeMask;
    private boolean formulas = true;
    private boolean constants = true;

    /**
     * Adds a type code to the accepted ones.
     * @param type 1 number, 2 text, 3 logical or 4 error
     */
    public void include(int type) {
        // Code n sets bit n, so include(2) sets 0b100 and include(4) sets 0b10000; bit 0 is never
        // set because code 0 is an empty cell.
        typeMask |= 1 << type;
    }

    /**
     * Sets whether formula cells and constant cells are accepted.
     */
    public void setKinds(boolean formulas, boolean constants) {
        this.formulas = formulas;
        this.constants = constants;
    }

    /**
     * Tells whether a cell of the given type code is accepted; with no type included, every non-empty
     * cell of an accepted kind is.
     */
    public boolean matches(short type) {
        if (type == 0) {
            return false;
        }
        if (!(type < 0 ? formulas : constants)) {
            return false;
        }
        // A formula text cell has type -2, so it is tested on bit 1 << 2; a mask of 0 means no
        // type was included, which accepts all types.
        return typeMask == 0 || (typeMask & (1 << Math.abs(type))) != 0;
    }

    /**
     * The stored code of the error at a position of the error list; a position outside it gives #N/A.
     */
    public static short errorCode(short index) {
        // An index of -1 or 9 is clamped to the last entry, ERROR_CODES.length - 1, which is 6.
        return ERROR_CODES[index >= 0 && index < ERROR_CODES.length ? index : ERROR_CODES.length - 1];
    }
}

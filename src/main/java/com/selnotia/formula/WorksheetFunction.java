/*
 * Implements a group of spreadsheet worksheet functions as one BuiltinFunc subclass, with each
 * function picked out by a byte code. The functions cover base-digit conversion, unit scaling,
 * date and workday arithmetic, cash-flow, statistical, text and criteria-based max/min functions.
 * The package-private constructor creates one instance per code, giving its name, index and
 * argument bounds. evaluate later switches on that code and reads the arguments from the
 * evaluator's operand stack, starting at eval.firstArg() and moving on through next(). Most
 * branches then write the result or an error code over the first operand. Helper objects kept on
 * the Evaluator (aggregators, sort, skew, variance and mode state, the xirr solver and the
 * DateFields date1 to date3) are created lazily or reused as scratch space. Private static helpers
 * decode and format two's-complement digit strings, clean up holiday grids and find unit names in
 * the static tables.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.DateFields;
import com.selnotia.util.NumberPattern;
import com.selnotia.util.InvalidArgumentException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;


/**
 * Holds one registered function per instance, and evaluate dispatches on functionCode. Adding a
 * function therefore takes both a constructor call in the no-argument constructor and a matching
 * case label in evaluate.
 */
public class WorksheetFunction extends BuiltinFunc
{
    /**
     * Selects the branch evaluate runs. Codes are sparse (35 to 39, 44, 48, 52 and others have no
     * entry), and a code without a case reaches default, which leaves the stack untouched.
     */
    byte functionCode;


    /**
     * Unit spellings kept in parallel with the rows of unitFactors. findUnitIndex returns the
     * position of a match, and that position is also the row of conversion factors. There are 48
     * entries, one per factor row.
     */
    private static final CharBuffer[] unitNames = {
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer("Pica"), new CharBuffer(""), new CharBuffer("day"),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer("sec"),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer(""),
            new CharBuffer(""), new CharBuffer(""), new CharBuffer("")
    };

    /**
     * Conversion factors, one row per unit index. Units that convert into each other sit in
     * consecutive rows that form a block (blocks of 3, 5, 8, 5, 3, 3, 9, 2, 2 and 8 rows). Each
     * row holds one factor per unit of its block, with 1.0 at the unit's own position. For
     * example, row 17 column 4 is 86400.0, so 2 scales to 172800.
     */
    private static final double[][] unitFactors = {
            {1.0, 1.8, 1.0},
            {0.555555555555556, 1.0, 0.555555555555556},
            {1.0, 1.8, 1.0},
            {1.0, 6.8521779647661e-05, 0.00220462262184878, 6.02213665167516E23, 0.0352739619495804},
            {14593.9, 1.0, 32.1740420809988, 8.78864600808821E27, 514.784673295982},
            {453.59237, 0.0310809564270003, 1.0, 2.7315952362972E26, 16.0},
            {1.6605402e-24, 1.13783169680483e-28, 3.66086448940929e-27, 1.0, 5.85738318305486e-26},
            {28.349523125, 0.00194255977668752, 0.0625, 1.70724702268575E25, 1.0},
            {1.0, 0.000621371192237334, 0.000539956803455724, 39.3700787401575, 3.28083989501312, 1.09361329833771,
                    1E10, 2834.64566929134},
            {1609.344, 1.0, 0.868976241900648, 63360.0, 5280.0, 1760.0, 1.609344E13, 4.56192E06},
            {1852.0, 1.15077944802354, 1.0, 72913.3858267717, 6076.1154855643, 2025.37182852143, 1.852E13,
                    5.24976377952756E06},
            {0.0254, 1.57828282828282e-05, 1.37149028077754e-05, 1.0, 0.0833333333333333, 0.0277777777777778, 2.54E08,
                    72.0},
            {0.3048, 0.000189393939393939, 0.000164578833693305, 12.0, 1.0, 0.333333333333333, 3.048E09, 864.0},
            {0.9144, 0.000568181818181818, 0.000493736501079914, 36.0, 3.0, 1.0, 9.144E09, 2592.0},
            {1e-10, 6.21371192237334e-14, 5.39956803455724e-14, 3.93700787401575e-09, 3.28083989501312e-10,
                    1.09361329833771e-10, 1.0, 2.83464566929134e-07},
            {0.000352777777777778, 2.19205948372615e-07, 1.90484761219102e-07, 0.0138888888888888, 0.0011574074074074,
                    0.000385802469135802, 3.52777777777778E06, 1.0},
            {1.0, 365.25, 8766.0, 525960.0, 3.15576E07},
            {0.0027378507871321, 1.0, 24.0, 1440.0, 86400.0},
            {0.000114077116130504, 0.0416666666666667, 1.0, 60.0, 3600.0},
            {1.90128526884174e-06, 0.000694444444444444, 0.0166666666666667, 1.0, 60.0},
            {3.16880878140289e-08, 1.15740740740741e-05, 0.000277777777777778, 0.0166666666666667, 1.0},
            {1.0, 9.86923266716013e-06, 0.0075006168270417},
            {101325.0, 1.0, 760.0},
            {133.322368421053, 0.00131578947368421, 1.0},
            {1.0, 100000.0, 0.224808943099711},
            {1e-05, 1.0, 2.24808943099711e-06},
            {4.4482216152605, 444822.16152605, 1.0},
            {1.0, 1E07, 0.239005736137667, 0.238845896627496, 6.24150636309403E18, 3.72506121802856e-07,
                    0.000277777777777778, 23.7303604570562, 0.000947816987913438},
            {1e-07, 1.0, 2.39005736137667e-08, 2.38845896627496e-08, 6.24150636309403E11, 3.72506121802856e-14,
                    2.77777777777778e-11, 2.37303604570562e-06, 9.47816987913438e-11},
            {4.184, 4.184E07, 1.0, 0.999331231489443, 2.61144626231854E19, 1.55856561362315e-06, 0.00116222222222222,
                    99.2878281523233, 0.00396566627742982},
            {4.1868, 4.1868E07, 1.00066921606119, 1.0, 2.61319388410021E19, 1.5596086307642e-06, 0.001163,
                    99.354273161603, 0.00396832016499598},
            {1.60217733e-19, 1.60217733e-12, 3.82929572179732e-20, 3.82673480940097e-20, 1.0, 5.96820863638755e-26,
                    4.45049258333333e-23, 3.80202455570239e-18, 1.51857089102379e-22},
            {2.68451964E06, 2.68451964E13, 641615.592734226, 641186.500429923, 1.67554464149109E25, 1.0, 745.6999,
                    6.37046187112468E07, 2544.43331917927},
            {3600.0, 3.6E10, 860.420650095602, 859.845227858985, 2.24694229071385E22, 0.00134102203849028, 1.0,
                    85429.2976454024, 3.41214115648838},
            {0.04214011, 421401.1, 0.0100717280114723, 0.0100649923569313, 2.63017764706482E17, 1.56974489484458e-08,
                    1.17055861111111e-05, 1.0, 3.99411121305409e-05},
            {1055.056, 1.055056E10, 252.164435946463, 251.995796312219, 6.58513873742053E21, 0.000393014818844834,
                    0.293071111111111, 25036.8591823799, 1.0},
            {1.0, 745.6999},
            {0.00134102203849028, 1.0},
            {1.0, 10000.0},
            {0.0001, 1.0},
            {1.0, 0.333333333333333, 0.166666666666666, 0.0208333333333333, 0.0104166666666666, 0.00520833333333333,
                    0.00130208333333333, 0.00492892166666667},
            {3.0, 1.0, 0.5, 0.0625, 0.03125, 0.015625, 0.00390625, 0.014786765},
            {6.0, 2.0, 1.0, 0.125, 0.0625, 0.03125, 0.0078125, 0.02957353},
            {48.0, 16.0, 8.0, 1.0, 0.5, 0.25, 0.0625, 0.23658824},
            {96.0, 32.0, 16.0, 2.0, 1.0, 0.5, 0.125, 0.4731765},
            {192.0, 64.0, 32.0, 4.0, 2.0, 1.0, 0.25, 0.9463529},
            {768.0, 256.0, 128.0, 16.0, 8.0, 4.0, 1.0, 3.785412},
            {202.884133209664, 67.6280444032214, 33.8140222016107, 4.22675277520134, 2.11337629827348, 1.05668826079573,
                    0.264172037284185, 1.0}
    };

    /**
     * Additive terms used only for the first block (rows 0 to 2). When the input index is at most
     * 2, the Convert branch adds unitOffsets[input][output] after scaling. For example, input 0 to
     * output 1 gives value × 1.8 + 32, so 100 becomes 212.
     */
    private static final double[][] unitOffsets = {
            {0.0, 32.0, 273.15},
            {-17.7777777777778, 0.0, 255.372222222222},
            {-273.15, -459.67, 0.0}
    };

    /**
     * One flag character per unit index. After a prefix has been stripped, a unit whose flag is
     * '0' is treated as not found, so only units flagged otherwise accept a prefix.
     */
    private static final CharBuffer digitChars = new CharBuffer("");

    /**
     * Prefix letters. The position of the unit text's first character in this buffer selects the
     * multiplier at the same position in prefixScales, so the two must keep the same order.
     */
    private static final CharBuffer prefixChars =
            new CharBuffer("");
    /**
     * Sixteen powers of ten from 1e18 down to 1e-18, indexed by the prefix position found in
     * prefixChars. An input prefix multiplies the value and an output prefix divides it.
     */
    private static final double[] prefixScales = {
            1e18, 1e15, 1e12, 1e9,
            1e6, 1e3, 1e2, 1e1,
            1e-1, 1e-2, 1e-3, 1e-6,
            1e-9, 1e-12, 1e-15, 1e-18
    };


    /**
     * Registers every function of this class. Each call passes the code that evaluate switches on,
     * the display name, a function index (−1 from code 40 on) and the minimum and maximum argument
     * counts, then sets the argument and write flags.
     */
    WorksheetFunction()
    {
        // Reassigned for each function, so no instance is held by a reference in this constructor.
        WorksheetFunction fsBase;
        // Most entries follow the same three steps after construction: mark all arguments as
        // references, mark them all as aggregate, and set writeFlags to 0x1020. Codes 25, 34, 102
        // and 103 differ.
        fsBase = new WorksheetFunction((byte) 0, "", 1073742082, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 1, "", 1073742083, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 2, "", 1073742084, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        // Convert takes exactly three arguments: the value, the source unit text and the target
        // unit text, handled by case 3 in evaluate.
        fsBase = new WorksheetFunction((byte) 3, "Convert", 1073742086, 3, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 4, "", 1073742087, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 5, "", 1073742088, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 6, "", 1073742089, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 7, "Delta", 1073742090, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 8, "Dollarde", 1073742130, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 9, "Dollarfr", 1073742131, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 10, "FactDouble", 1073742156, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 11, "FVSchedule", 1073742134, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        // Codes 12, 17 and 19 accept 1 to 29 arguments and pass all of them to an aggregator or a
        // collector in evaluate.
        fsBase = new WorksheetFunction((byte) 12, "", 1073742157, 1, 29);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 13, "GEStep", 1073742093, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 14, "", 1073742094, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 15, "", 1073742095, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 16, "", 1073742096, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 17, "", 1073742158, 1, 29);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 18, "MRound", 1073742159, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 19, "Multinomial", 1073742160, 1, 29);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 20, "NetWorkDays", 1073742074, 2, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 21, "", 1073742114, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 22, "", 1073742115, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 23, "", 1073742116, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 24, "Quotient", 1073742161, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        // Randbetween is also marked always-calculate and volatile, because evaluate draws its
        // result from Math.random.
        fsBase = new WorksheetFunction((byte) 25, "Randbetween", 1073742162, 0, 2);
        fsBase.m_bAlwaysCalc = true;
        fsBase.isVolatile = true;
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 26, "SeriesSum", 1073742163, 4, 4);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 27, "SqrtPI", 1073742164, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 28, "", 1073742077, 1, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 29, "Workday", 1073742075, 2, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 30, "Xirr", 1073742149, 2, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 31, "", 1073742150, 3, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 32, "IsEven", 1073742154, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 33, "", 1073742155, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        // SQL.Request skips setAllRefArgs and setAllAggregate, and evaluate answers it with error
        // 7 whatever its arguments.
        fsBase = new WorksheetFunction((byte) 34, "SQL.Request", 1073742165, 4, 5);
        fsBase.writeFlags = (short) 0x1020;

        // From here on the function index is −1 and the codes skip numbers, so the case labels in
        // evaluate must match these codes exactly.
        fsBase = new WorksheetFunction((byte) 40, "NetWorkDays.INTL", -1, 2, 4);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;
        fsBase = new WorksheetFunction((byte) 41, "WORKDAY.INTL", -1, 2, 4);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 42, "DAYS", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 43, "", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 45, "", -1, 4, 4);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 46, "PDURATION", -1, 3, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 47, "", -1, 3, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        // Code 49 takes 2 to 254 arguments, which evaluate reads as condition/value pairs.
        fsBase = new WorksheetFunction((byte) 49, "", -1, 2, 254);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 50, "SWITCH", -1, 3, 254);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 51, "XOR", -1, 1, 254);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 53, "", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 55, "ISFORMULA", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 57, "SHEET", -1, 0, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 59, "SHEETS", -1, 0, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 61, "CONCAT", -1, 1, 255);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 63, "NUMBERVALUE", -1, 1, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 64, "UNICHAR", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 65, "UNICODE", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 66, "TEXTJOIN", -1, 3, 255);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 67, "FORMULATEXT", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 69, "SKEW.P", -1, 1, 255);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 71, "BETA.DIST", -1, 4, 6);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 73, "BINOM.DIST.RANGE", -1, 3, 4);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 75, "CHISQ.DIST", -1, 3, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 76, "CHISQ.INV", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 77, "CONFIDENCE.T", -1, 3, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 79, "COVARIANCE.S", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 81, "F.DIST", -1, 4, 4);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 82, "F.INV", -1, 3, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 83, "T.DIST", -1, 3, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 84, "T.DIST.2T", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 85, "", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 86, "T.INV", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 87, "GAMMALN.PRECISE", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 88, "GAMMA", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 89, "NORM.S.DIST", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 90, "GAUSS", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 91, "", -1, 5, 5);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 92, "LOGNORM.DIST", -1, 4, 4);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 93, "NEGBINOM.DIST", -1, 4, 4);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 94, "PERCENTILE.EXC", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 95, "PERCENTRANK.EXC", -1, 2, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 96, "QUARTILE.EXC", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 97, "PERMUTATIONA", -1, 2, 2);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 98, "", -1, 1, 1);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 99, "RANK.AVG", -1, 2, 3);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        fsBase = new WorksheetFunction((byte) 100, "MODE.MULT", -1, 1, 254);
        fsBase.setAllRefArgs();
        fsBase.setAllAggregate();
        fsBase.writeFlags = (short) 0x1020;

        // MAXIFS and MINIFS do not call setAllAggregate and use writeFlags 0x3020 instead of
        // 0x1020. evaluate reads their criteria ranges as sheet references.
        fsBase = new WorksheetFunction((byte) 102, "MAXIFS", -1, 3, 254);
        fsBase.setAllRefArgs();
        fsBase.writeFlags = (short) 0x3020;

        fsBase = new WorksheetFunction((byte) 103, "MINIFS", -1, 3, 254);
        fsBase.setAllRefArgs();
        fsBase.writeFlags = (short) 0x3020;
    }

    /**
     * Creates one function entry. BuiltinFunc receives the name, index and argument bounds plus
     * fixed values for its remaining parameters, and functionCode records the branch evaluate will
     * take.
     */
    public WorksheetFunction(byte fcode, String fname, int fidx,
                             int minargs, int maxargs)
    {
        super(fname, fidx, true, 255,
                minargs, maxargs, (short) -1);
        functionCode = fcode;
    }

    /**
     * Computes the function selected by functionCode over the nArgs operands on the evaluator
     * stack. Most branches convert and check the operands, then replace the first operand with the
     * result or an error code. Once a branch has set the first operand, later steps must not
     * expect it to hold its input value.
     */
    @Override
    public void evaluate(Evaluator eval, int nArgs)
    {
        // set by GEStep and Dollarde, which share the code of Delta and Dollarfr
        int variant = 0;
        // Declared once for the whole switch and reused by every branch; each branch assigns them
        // before reading them.
        Operand temp, operand
                , operand1, operand2, operand3, operand4, operand5;
        CharBuffer cb0, cb1;

        // break evaluation uses this label to leave the whole switch from inside nested loops, for
        // example after a bad cell in a range.
        evaluation:
        switch (functionCode) {

            // Reads the first argument as up to ten base-2 digits in two's complement. Its decimal
            // value, limited to −512..511 (1 << 9 is 512), is left in the operand. checkRange
            // writes any error itself.
            case 0:
                checkRange(eval, 2, -(1 << 9), (1 << 9) - 1);
                break;

            // Base-2 input with base-16 output. The optional second argument is converted first,
            // so checkRange only runs when it is a number. A failed conversion or a failed range
            // check is reported through setArgError.
            case 1:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if ((nArgs < 2 || operand2.toNumber(eval))
                        && checkRange(eval, 2, -(1 << 9), (1 << 9) - 1)) {
                    // The variable named base holds the requested number of output digits, which
                    // is passed as formatBaseDigits' digits. −1 means no count was given, so only
                    // the significant digits are kept.
                    int base =
                            (nArgs == 2) ? (int) operand1.next().value : -1;
                    // A digit count outside 1..10 gives error 6 before any formatting. A count too
                    // small for the value is caught inside formatBaseDigits.
                    if (nArgs == 2 && (base <= 0 || base > 10)) {
                        operand1.setError((short) 6);
                        break;
                    }

                    // checkRange has already replaced the first operand with its decimal value, so
                    // the formatting starts from that number.
                    formatBaseDigits(operand1, 16, base);
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Same steps as case 1, with base-8 output.
            case 2:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if ((nArgs < 2 || operand2.toNumber(eval))
                        && checkRange(eval, 2, -(1 << 9), (1 << 9) - 1)) {
                    int base =
                            (nArgs == 2) ? (int) operand1.next().value : -1;
                    if (nArgs == 2 && (base <= 0 || base > 10)) {
                        operand1.setError((short) 6);
                        break;
                    }
                    formatBaseDigits(operand1, 8, base);
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Scales a number between units. Both unit texts are looked up whole; when a lookup
            // fails, the first character is tried as a decimal prefix and the rest is looked up
            // again.
            case 3:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                if (operand1.toNumber(eval) && operand2.toText(eval)
                        && operand3.toText(eval)) {
                    cb0 = operand2.text;
                    cb1 = operand3.text;
                    int inLength = cb0.size();
                    int outLength = cb1.size();
                    // An empty unit text gives error 7 before any table is consulted.
                    if (inLength == 0 || outLength == 0) {
                        operand1.setError((short) 7);
                        break;
                    } else {
                        // scale and scale2 stay 1.0 unless a prefix is found on the input or the
                        // output unit.
                        double scale = 1.0;
                        double scale2 = 1.0;
                        short inDex = findUnitIndex(cb0),
                                ouDex = findUnitIndex(cb1);
                        // A prefix is only tried when the whole text is not a unit name and has at
                        // least two characters, so a one-character text never loses its only
                        // character.
                        if (inDex == -1 && inLength > 1) {
                            char pfix = cb0.charAt(0);
                            int prefixIndex = prefixChars.find(0, pfix);
                            if (prefixIndex >= 0) {
                                scale = prefixScales[prefixIndex];
                                // keepTail removes the prefix from the operand's own text buffer
                                // before the second lookup.
                                cb0.keepTail(inLength - 1);
                                // A unit found after stripping is refused when its digitChars flag
                                // is '0'.
                                if ((inDex = findUnitIndex(cb0)) >= 0)
                                    if (digitChars.charAt(inDex) == '0')
                                        inDex = -1;
                            }
                        }
                        // The output unit goes through the same prefix handling, with its
                        // multiplier kept in scale2.
                        if (ouDex == -1 && outLength > 1) {
                            char pfix = cb1.charAt(0);
                            int prefixIndex = prefixChars.find(0, pfix);
                            if (prefixIndex >= 0) {
                                scale2 = prefixScales[prefixIndex];
                                cb1.keepTail(outLength - 1);
                                if ((ouDex = findUnitIndex(cb1))
                                        >= 0)
                                    if (digitChars.charAt(ouDex) == '0')
                                        ouDex = -1;
                            }
                        }
                        // The output index must lie within the bounds that the per-unit character
                        // lookups give for the input index, which keeps both units inside one
                        // block of unitFactors. Otherwise the result is error 7.
                        if (inDex == -1 || ouDex == -1
                                || ouDex <
                                "".charAt(inDex)
                                || ouDex >
                                "".charAt(inDex))
                            operand1.setError((short) 7);
                        else {
                            // Rebases the output index to its position inside its block, which is
                            // the column of unitFactors used below.
                            ouDex -= "".charAt(ouDex);
                            // The result is value × factor × input prefix ÷ output prefix, plus an
                            // offset for the first block only. For example, an input prefix scale
                            // of 1e3 with no output prefix multiplies the block factor by 1000.
                            operand1.setNumber(
                                    operand1.value
                                            * unitFactors[inDex][ouDex] * scale / scale2
                                            + (inDex > 2 ? 0 : unitOffsets[inDex][ouDex])
                            );
                        }
                    }
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Decimal to base 2. checkArgs handles argument conversion and errors. The value must
            // then lie in −512..511 and any digit count in 1..10, otherwise error 6.
            case 4:
                operand = eval.firstArg();
                temp = operand.next();
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    int base = (nArgs == 2) ? (int) temp.value : -1;
                    if (operand.value < -(1 << 9)
                            || operand.value > (1 << 9) - 1
                            || (nArgs == 2 && (base <= 0 || base > 10))) {
                        operand.setError((short) 6);
                        break;
                    }
                    // Negative values always come out as ten two's-complement digits, whatever
                    // count was given.
                    formatBaseDigits(operand, 2, base);
                }
                break;

            // Decimal to base 16, with range −2^39..2^39−1, the signed span of ten hexadecimal
            // digits (40 bits).
            case 5:
                operand = eval.firstArg();
                temp = operand.next();
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    int base = (nArgs == 2) ? (int) temp.value : -1;
                    if (operand.value < -(1L << 39)
                            || operand.value > (1L << 39) - 1
                            || (nArgs == 2 && (base <= 0 || base > 10))) {
                        operand.setError((short) 6);
                        break;
                    }
                    formatBaseDigits(operand, 16, base);
                }
                break;

            // Decimal to base 8, with range −2^29..2^29−1, the signed span of ten octal digits (30
            // bits).
            case 6:
                operand = eval.firstArg();
                temp = operand.next();
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    int base =
                            (nArgs == 2) ? (int) temp.value : -1;
                    if (operand.value < -(1 << 29)
                            || operand.value > (1 << 29) - 1
                            || (nArgs == 2 && (base <= 0 || base > 10))) {
                        operand.setError((short) 6);
                        break;
                    }
                    formatBaseDigits(operand, 8, base);
                }
                break;

            // GEStep sets variant and falls through into Delta's code.
            case 13:
                variant = 1;
            case 7:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                // The first argument is resolved in place. A blank counts as 0; any other
                // non-number keeps its error or becomes error 3 further down.
                operand1.resolve(eval);
                if (operand1.isNumber() || operand1.isEmpty()) {
                    double first = operand1.isNumber() ? operand1.value : 0.0;
                    double second = 0.0;
                    // With one argument, the value is compared with 0.
                    if (nArgs == 2) {
                        operand2.resolve(eval);
                        if (!operand2.isNumber()) {
                            // An error in the second argument goes through setArgError. A
                            // non-number that is not an error gives 7 when blank and 3 otherwise.
                            if (operand2.isError())
                                eval.setArgError(2, eval.firstArg().stackPos);
                            else
                                operand1.setError(operand2.isEmpty() ? 7 : 3);
                            break;
                        }
                        second = operand2.value;
                    }
                    // Delta returns 1 when the values are equal, and GEStep returns 1 when first ≥
                    // second. For example, GEStep(5, 3) is 1 and Delta(4, 5) is 0.
                    operand1.setNumber((variant != 0 ? first < second : first != second) ? 0.0 : 1.0);
                } else if (!operand1.isError()) {
                    operand1.setError(operand1.isEmpty() ? 7 : 3);
                }
                break;

            // Dollarde sets variant and falls into Dollarfr's code. Both split the value into a
            // whole part truncated toward zero and a fraction that keeps the value's sign.
            case 8:
                variant = 1;
            case 9:
                if (eval.checkArgs(2, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double number = operand1.value;
                    double whole = number >= 0.0 ? Math.floor(number) : Math.ceil(number);
                    double fraction = number - whole;
                    int fractionBase = (int) operand1.next().value;
                    // A truncated fraction argument below 1 fails: 0 gives error 2 and negative
                    // values give error 6.
                    if (fractionBase <= 0) {
                        operand1.setError(fractionBase >= 0 ? 2 : 6);
                        break;
                    }
                    // digits is the number of decimal digits in the fraction argument, because log
                    // times 0.434294481903251 (1/ln 10) is the base-10 logarithm. So 16 gives 1 +
                    // floor(1.204) = 2, and 1 gives 0.
                    int digits = fractionBase != 1 ? 1 + (int) Math.floor(Math.log(fractionBase) * 0.434294481903251) : 0;
                    double converted;
                    // Dollarde reads the fraction as a numerator over the base, and Dollarfr does
                    // the reverse. With base 16, 1.02 gives 0.02 × 100 ÷ 16 = 0.125, so 1.125; and
                    // 1.125 gives 0.125 × 16 ÷ 100 = 0.02, so 1.02.
                    if (variant != 0) {
                        converted = fraction * Math.pow(10.0, digits) / fractionBase;
                    } else {
                        converted = fraction * fractionBase / Math.pow(10.0, digits);
                    }
                    operand1.setNumber(whole + converted);
                }
                break;

            // Double factorial of the floored argument, allowed in 0..300. The loop multiplies n,
            // n−2, … while the factor exceeds 1, so 7 gives 7 × 5 × 3 = 105, and 0 or 1 give 1.
            case 10:
                if (eval.checkArgs(1, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double floor = Math.floor(operand1.value);
                    if (floor > 300.0 || floor < 0.0) {
                        operand1.setError((short) 6);
                        break;
                    }
                    double product = 1.0;
                    for (; floor > 1.0; floor -= 2.0) {
                        product *= floor;
                    }
                    operand1.setNumber(product);
                }
                break;

            // The ScaleAccumulator is created once per evaluator and reused. Its scale is set from
            // the first argument before the remaining nArgs − 1 arguments are handed to
            // evaluateArg.
            case 11:
                if (eval.scheduleAggregator == null) {
                    eval.scheduleAggregator = new ScaleAccumulator();
                }
                operand1 = eval.firstArg();
                if (operand1.toNumber(eval)) {
                    eval.scheduleAggregator.scale = operand1.value;
                    int index = operand1.stackPos;
                    eval.evaluateArg(eval.scheduleAggregator, nArgs - 1, index + 1);
                    // The value left in the second stack operand, the first one given to
                    // evaluateArg, becomes the result.
                    operand1.copyFrom(operand1.next());
                }
                break;

            // Feeds all arguments to the evaluator's IntegerAggregator built with true. Case 17
            // keeps a separate instance built with false, so the two never share state.
            case 12: {
                if (eval.integerAggregator == null) {
                    eval.integerAggregator = new IntegerAggregator(true);
                }
                int index = eval.firstArg().stackPos;
                eval.evaluateArg(eval.integerAggregator, nArgs, index);
                break;
            }

            // Base-16 input with base-2 output. The input must stay within −512..511 so that its
            // two's-complement form fits ten binary digits.
            case 14:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if ((nArgs < 2 || operand2.toNumber(eval))
                        && checkRange(eval, 16, -(1 << 9), (1 << 9) - 1)) {
                    int base =
                            (nArgs == 2) ? (int) operand1.next().value : -1;
                    if (nArgs == 2 && (base <= 0 || base > 10)) {
                        operand1.setError((short) 6);
                        break;
                    }
                    formatBaseDigits(operand1, 2, base);
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Base-16 text or number to decimal, within −2^39..2^39−1.
            case 15:
                checkRange(eval, 16, -(1L << 39), (1L << 39) - 1);
                break;

            // Base-16 input with base-8 output, within −2^29..2^29−1.
            case 16:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if ((nArgs < 2 || operand2.toNumber(eval))
                        && checkRange(eval, 16,
                        -(1 << 29), (1 << 29) - 1)) {
                    int base =
                            (nArgs == 2) ? (int) operand1.next().value : -1;
                    if (nArgs == 2 && (base <= 0 || base > 10)) {
                        operand1.setError((short) 6);
                        break;
                    }

                    formatBaseDigits(operand1, 8, base);
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Same as case 12 with the aggregator built with false, kept in its own evaluator
            // field.
            case 17: {
                if (eval.integerAggregatorAlt == null) {
                    eval.integerAggregatorAlt = new IntegerAggregator(false);
                }
                int index = eval.firstArg().stackPos;
                eval.evaluateArg(eval.integerAggregatorAlt, nArgs, index);
                break;
            }

            // Rounds to the nearest multiple. Operands of opposite sign give error 6, and a zero
            // multiple gives 0.
            case 18:
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double number = operand1.value;
                    double multiple = operand1.next().value;
                    if (number * multiple < 0.0) {
                        operand1.setError((short) 6);
                        break;
                    }
                    double rounded = 0.0;
                    if (multiple != 0.0) {
                        // The remainder, as a fraction of the multiple, decides the direction; the
                        // threshold just below 0.5 rounds halves up even when division leaves them
                        // slightly short. For example, 11 and 3 give floor 3 and remainder 2/3, so
                        // 4 × 3 = 12, while 10 and 3 give 9.
                        double floor = Math.floor(number / multiple);
                        if ((number - floor * multiple) / multiple >= 0.499999999999999) {
                            floor += 1.0;
                        }
                        rounded = multiple * floor;
                    }
                    operand1.setNumber(rounded);
                }
                break;

            // Collects every argument into the first operand's single-row arrayGrid through the
            // shared SortState. It then computes (Σn)! / Π(n!) through logGamma, so large
            // factorials are never formed directly.
            case 19: {
                if (eval.sortState == null) {
                    eval.sortState = new SortState();
                }
                operand1 = eval.firstArg();
                int index = operand1.stackPos;
                eval.sortState.collect(eval, eval.stack, index, nArgs);
                if (operand1.isError()) {
                    break;
                }
                int count = operand1.arrayGrid.cols();
                double sum = 0.0;
                double logDenominator = 0.0;
                ComplexCell[] values = operand1.arrayGrid.row(0);
                // Walks the values from last to first. Each must convert to a number (an error
                // value passes on its own code, anything else gives 3), is truncated to a long,
                // and gives error 6 if negative.
                while (true) {
                    if (count-- <= 0) {
                        operand1.setNumber(Math.exp(StatFunction.logGamma(sum + 1.0) - logDenominator));
                        break;
                    }
                    if (!FunctionPack.toNumber(eval, values[count])) {
                        operand1.setError(values[count].isError() ? (short) values[count].value : (short) 3);
                        break;
                    }
                    long term = (long) values[count].value;
                    if (term < 0L) {
                        operand1.setError((short) 6);
                        break;
                    }
                    sum += (double) term;
                    // Zero terms are skipped because their factorial adds log 1 = 0. For example,
                    // 2, 3 and 4 give exp(lnΓ(10) − lnΓ(3) − lnΓ(4) − lnΓ(5)) = 362880 / 288 =
                    // 1260.
                    if (term > 0L) {
                        logDenominator += StatFunction.logGamma(term + 1L);
                    }
                }
                break;
            }

            // Counts working days between two floored date serials, both ends included. A reversed
            // pair is swapped and the count negated.
            case 20: {
                if (!eval.checkArgs(2, eval.firstArg().stackPos)) {
                    break;
                }
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = (nArgs != 3 ? null :
                        operand2.next());
                double start = Math.floor(operand1.value);
                double end = Math.floor(operand2.value);
                double sign = 1.0;
                if (start > end) {
                    sign = -1.0;
                    double swap = start;
                    start = end;
                    end = swap;
                }
                // The error used when a date serial is rejected. truncateCells overwrites it with
                // its own code when the holiday grid is checked.
                short error = 6;
                if (nArgs == 3 && !FunctionPack.toMatrix(operand3)) {
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                    break;
                }
                // truncateCells only runs after both dates convert. It marks blanks, weekday-1 and
                // weekday-7 dates and repeated dates in the holiday grid with −1.
                if (eval.date1.setSerial(start, 0) && eval.date2.setSerial(end, 0)
                        && (operand3 == null || (error = truncateCells(eval, operand3, eval.date3)) == 0)) {
                    // Each whole week adds five days, so dates 14 apart give 14 / 7 × 5 = 10. The
                    // partial week adds a digit read from a character table at start weekday × 7 +
                    // end weekday, minus '0' (48).
                    int workdays = (int) (end - start) / 7 * 5 + (""
                            .charAt((eval.date1.weekday - 1) * 7 + (eval.date2.weekday - 1)) - 48);
                    // Each holiday inside [start, end] removes one day. Cells marked −1 lie below
                    // any non-negative start and are skipped.
                    if (operand3 != null) {
                        CellGrid holidays = operand3.getArray();
                        int rangeRows = holidays.rows();
                        int rangeRowSize = holidays.cols();
                        for (int row = 0; row < rangeRows; row++) {
                            ComplexCell[] rowCells = holidays.row(row);
                            for (int col = 0; col < rangeRowSize; col++) {
                                double date = rowCells[col].value;
                                if (date <= end && date >= start) {
                                    workdays--;
                                }
                            }
                        }
                    }
                    operand1.setNumber(sign * workdays);
                    break;
                }
                operand1.setError(error);
                break;
            }

            // Base-8 input with base-2 output, within −512..511.
            case 21:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if ((nArgs < 2 || operand2.toNumber(eval))
                        && checkRange(eval, 8,
                        -(1 << 9), (1 << 9) - 1)) {
                    int base =
                            (nArgs == 2) ? (int) operand1.next().value : -1;
                    if (nArgs == 2 && (base <= 0 || base > 10)) {
                        operand1.setError((short) 6);
                        break;
                    }
                    formatBaseDigits(operand1, 2, base);
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Base-8 text or number to decimal, within −2^29..2^29−1.
            case 22:
                checkRange(eval, 8, -(1 << 29), (1 << 29) - 1);
                break;

            // Base-8 input with base-16 output, within −2^29..2^29−1.
            case 23:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if ((nArgs < 2 || operand2.toNumber(eval))
                        && checkRange(eval, 8,
                        -(1 << 29), (1 << 29) - 1)) {
                    int base =
                            (nArgs == 2) ? (int) operand1.next().value : -1;
                    if (nArgs == 2 && (base <= 0 || base > 10)) {
                        operand1.setError((short) 6);
                        break;
                    }
                    formatBaseDigits(operand1, 16, base);
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Integer part of the quotient, truncated toward zero, so −7 and 2 give −3. A zero
            // divisor gives error 2.
            case 24:
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double dividend = operand1.value;
                    double divisor = operand1.next().value;
                    if (divisor == 0) {
                        operand1.setError((short) 2);
                    } else {
                        double quotient = dividend / divisor;
                        operand1.setNumber((quotient >= 0) ? Math.floor(quotient) : Math.ceil(quotient));
                    }
                }
                break;

            // Needs exactly two arguments even though zero are accepted at registration. Fewer
            // give error 7, and high < low gives error 6.
            case 25:
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    if (nArgs == 2) {
                        double low = operand1.value;
                        double high = operand1.next().value;
                        if (high < low) {
                            operand1.setError((short) 6);
                            break;
                        }
                        // The bounds are narrowed to integers. floor is raised to ceil when no
                        // integer lies between them, so the result is then ceil.
                        double ceil = Math.ceil(low);
                        double floor = Math.floor(high);
                        if (floor < ceil) {
                            floor = ceil;
                        }
                        // Scales a random fraction across (below, floor]. r = 0 gives floor, and r
                        // near 1 gives a value just above below, which the factor
                        // 0.999999999999999 keeps from reaching below. ceil then yields an integer
                        // in ceil..floor; for 1 and 3, below is 0 and the results run from 1 to 3.
                        double below = ceil - 1.0;
                        operand1.setNumber(Math.ceil(floor + Math.random() * 0.999999999999999 * (below - floor)));
                    } else
                        operand1.setError((short) 7);
                }
                break;

            // Power series Σ a_i · x^(power + i·step) over the coefficient grid in row-major
            // order. The first three arguments are checked by checkArgs, the coefficients one at a
            // time.
            case 26:
                if (eval.checkArgs(3, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double x = operand1.value;
                    operand2 = operand1.next();
                    double power = operand2.value;
                    operand3 = operand2.next();
                    double step = operand3.value;
                    operand4 = operand3.next();
                    // Converts the coefficient argument to a grid, which is then read through
                    // getArray.
                    FunctionPack.toMatrix(operand4);
                    double total = 0;
                    CellGrid range = operand4.getArray();
                    for (int row = 0, idx = 0;
                         row < range.rows(); row++) {
                        ComplexCell[] rowCells = range.row(row);
                        for (int col = 0;
                             col < range.cols(); col++) {
                            // Any non-number coefficient ends the whole call with error 3.
                            if (!rowCells[col].isNumber()) {
                                operand1.setError((short) 3);
                                break evaluation;
                            }
                            // idx counts coefficients across rows. For example, x = 2, power 1,
                            // step 1 with coefficients 1 and 1 gives 2^1 + 2^2 = 6.
                            total += rowCells[col].value * Math.pow(x, power + idx++ * step);
                        }
                    }
                    operand1.setNumber(total);
                }
                break;

            // √(x·π) for non-negative x; negative input gives error 6.
            case 27:
                if (eval.checkArgs(1, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double number = operand1.value;
                    if (number < 0.0)
                        operand1.setError((short) 6);
                    else
                        operand1.setNumber(Math.sqrt(number * Math.PI));
                }
                break;


            // Week of the year for a date serial. The optional second argument selects the week
            // start and must be 1 or 2, otherwise error 6.
            case 28:
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double serial = Math.floor(operand1.value);
                    int returnType = nArgs != 1 ? (int) operand1.next().value : 1;
                    if (returnType != 1 && returnType != 2 || !eval.date1.setSerial(serial, 0))
                        operand1.setError((short) 6);
                    else {
                        // The weekday is saved first, because date1 is shared scratch state and is
                        // then moved to 1 January of the same year to get that day's serial.
                        short weekday = eval.date1.weekday;
                        eval.date1.day = 1;
                        eval.date1.month = 1;
                        eval.date1.toSerial();
                        // dayOfYear is 0 for 1 January, and week starts as the number of full
                        // seven-day blocks plus one.
                        int dayOfYear = (int) (serial - eval.date1.serial);
                        int week = dayOfYear / 7 + 1;
                        int remainder = dayOfYear % 7;
                        // For type 2, weekday 1 is moved to 8 so that it closes a week instead of
                        // opening one.
                        if (returnType == 2 && weekday == 1) weekday = 8;
                        // One more week is counted when the weekday is smaller than the leftover
                        // days allow. For type 1 with dayOfYear 6 and weekday 1, 1 − 6 < 1 gives
                        // week 2; on 1 January the remainder is 0 and the week stays 1.
                        if (weekday - remainder < ((returnType != 1) ? 2 : 1)) week++;
                        operand1.setInteger(week);
                    }
                }
                break;

            // Moves a given number of working days from a floored start serial, skipping weekends
            // and holidays. Zero days returns start unchanged.
            case 29: {
                if (!eval.checkArgs(2, eval.firstArg().stackPos)) {
                    break;
                }
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = (nArgs != 3 ? null :
                        operand2.next());
                double start = Math.floor(operand1.value);
                int days = (int) operand2.value;
                short error = 6;
                // A holiday argument that is not a matrix is an argument error. Otherwise
                // truncateCells marks blanks, weekday-1 and weekday-7 dates and repeats in it with
                // −1.
                if (nArgs == 3 && !FunctionPack.toMatrix(operand3)) {
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                    break;
                }
                if (eval.date1.setSerial(start, 0)
                        && (operand3 == null || (error = truncateCells(eval, operand3, eval.date2)) == 0)) {
                    if (days == 0) {
                        operand1.setNumber(start);
                        break;
                    }
                    CellGrid range = null;
                    ComplexCell[] currRow = null;
                    int rangeRowSize = 0,
                            rangeRows = 0;
                    double rangeDataCount = 0;
                    if (operand3 != null) {
                        range = operand3.getArray();
                        rangeRows = range.rows();
                        rangeRowSize = range.cols();
                        rangeDataCount = rangeRows * rangeRowSize;
                    }
                    // nHolidays starts one above the cell count, so the loop runs at least once.
                    // Each pass recomputes the end date with the current holiday count and stops
                    // when that count no longer changes.
                    double nHolidays = rangeDataCount + 1;
                    double result = start;
                    // repeat until the number of holidays inside the span stops changing
                    while (rangeDataCount != nHolidays) {
                        // Holidays inside the span lengthen it: the count is added for forward
                        // moves and subtracted for backward ones.
                        int totalDays = (int) (days + ((days >= 0) ? rangeDataCount : -rangeDataCount));
                        // Five working days make a week of seven. Java's % keeps the sign of
                        // totalDays, so rest is negative for backward moves; for example, −7 gives
                        // weekDays −7 and rest −2.
                        int weekDays = (totalDays / 5) * 7;
                        int rest = totalDays % 5;
                        int offset;
                        // The extra days for the partial week come from a character table indexed
                        // by start weekday × 5 ± rest, minus '0' (48) and 2. Backward moves
                        // subtract rest because it is negative.
                        if (days < 0) {
                            offset = weekDays - ("".charAt((eval.date1.weekday - 1) * 5 - rest)
                                    - 48 - 2);
                        } else {
                            offset = weekDays + ("".charAt((eval.date1.weekday - 1) * 5 + rest)
                                    - 48 - 2);
                        }
                        result = start + offset;
                        nHolidays = rangeDataCount;
                        // Recounts holidays in (low, high] between start and the new end date. A
                        // cell outside that span is set to −1 for the rest of the call, so a later
                        // pass cannot count it again.
                        if (range != null) {
                            double low = start;
                            double high = result;
                            if (high < low) {
                                double swap = low;
                                low = high;
                                high = swap;
                            }
                            rangeDataCount = 0;
                            for (int row = 0; row < rangeRows; row++) {
                                currRow = range.row(row);
                                for (int col = 0; col < rangeRowSize; col++) {
                                    double date = currRow[col].value;
                                    if (date > low && date <= high)
                                        rangeDataCount++;
                                    else if (date != -1)
                                        currRow[col].value = -1;
                                }
                            }
                        }
                    }
                    // The final date must still be a valid serial, otherwise error 6.
                    if (eval.date1.setSerial(result, 0))
                        operand1.setNumber(result);
                    else
                        operand1.setError((short) 6);
                    break;
                }
                operand1.setError(error);
                break;
            }

            // Checks cash flows and dates before handing them to the evaluator's xirrSolver. The
            // guess defaults to 0.10.
            case 30:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                if (FunctionPack.toMatrix(operand1) && FunctionPack.toMatrix(operand2)
                        && (nArgs < 3 || operand3.toNumber(eval))) {
                    double guess = (nArgs >= 3) ? operand3.value : .10;
                    CellGrid valRange = operand1.getArray();
                    CellGrid dateRange = operand2.getArray();
                    int valRow = valRange.rows();
                    int valCol = valRange.cols();
                    int dateRow = dateRange.rows();
                    int dateCol = dateRange.cols();
                    // Only the cell counts must match. The two grids may have different shapes and
                    // are paired in row-major order.
                    if (valRow * valCol != dateRow * dateCol) {
                        operand1.setError((short) 6);
                        break;
                    }
                    int start = 0;
                    boolean positiveFound = false;
                    boolean negativeFound = false;
                    // idx1 and idx3 walk the rows and columns of the values, and idx2 and idx4
                    // those of the dates. Each pair of indexes wraps on its own, and the loop
                    // stops when either grid runs out.
                    int idx1 = 0;
                    int idx2 = 0;
                    int idx3 = 0;
                    int idx4 = 0;
                    ComplexCell[] valRowCells = valRange.row(idx1);
                    ComplexCell[] dateRowCells = dateRange.row(idx2);
                    while (true) {
                        // A pair with both cells filled must be numeric. Its date must be valid
                        // and, except for the first value cell, not before the first date.
                        if (!valRowCells[idx3].isEmpty() && !dateRowCells[idx4].isEmpty()) {
                            if (!FunctionPack.toNumber(eval, valRowCells[idx3]) ||
                                    !FunctionPack.toNumber(eval, dateRowCells[idx4])) {
                                operand1.setError((short) 3);
                                break evaluation;
                            }

                            double x = valRowCells[idx3].value;
                            int y = (int) dateRowCells[idx4].value;
                            if (!DateFields.isValidDate(y) ||
                                    ((idx1 != 0 || idx3 != 0) && y < start)) {
                                operand1.setError((short) 6);
                                break evaluation;
                            }

                            // start is the date paired with the grid's first value cell.
                            if (idx1 == 0 && idx3 == 0)
                                start = y;

                            if (x > 0) {
                                positiveFound = true;
                            } else if (x < 0) {
                                negativeFound = true;
                            }
                        } else if (!valRowCells[idx3].isEmpty() && !FunctionPack.toNumber(eval, valRowCells[idx3]) ||
                                !dateRowCells[idx4].isEmpty() && (!FunctionPack.toNumber(eval, dateRowCells[idx4]) ||
                                        !DateFields.isValidDate(dateRowCells[idx4].value))) {
                            // A pair with one blank cell is skipped, but its filled cell must
                            // still convert to a number (and a date must be valid), otherwise
                            // error 3.
                            operand1.setError((short) 3);
                            break evaluation;
                        }

                        if (++idx3 >= valCol) {
                            idx3 = 0;
                            if (++idx1 >= valRow) {
                                break;
                            }
                            valRowCells = valRange.row(idx1);
                        }
                        if (++idx4 >= dateCol) {
                            idx4 = 0;
                            if (++idx2 >= dateRow) {
                                break;
                            }
                            dateRowCells = dateRange.row(idx2);
                        }
                    }

                    // Error 6 unless at least one positive and one negative amount were seen.
                    if (positiveFound == false || negativeFound == false) {
                        operand1.setError((short) 6);
                        break;
                    }

                    // A solver failure also gives error 6; on success, its result field is the
                    // answer.
                    if (!eval.xirrSolver.solve(valRange, dateRange, guess)) {
                        operand1.setError((short) 6);
                        break;
                    }
                    operand1.setNumber(eval.xirrSolver.result);
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Net present value of dated cash flows: Σ amount / (1 + rate)^((date − first date) /
            // 365). Every cell of both grids must be numeric, otherwise error 3.
            case 31:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                if (eval.checkArgs(1, eval.firstArg().stackPos) && FunctionPack.toMatrix(operand2) && FunctionPack.toMatrix(operand3)) {
                    double rate = operand1.value;
                    CellGrid valRange = operand2.getArray();
                    CellGrid dateRange = operand3.getArray();
                    int valRow = valRange.rows();
                    int valCol = valRange.cols();
                    int dateRow = dateRange.rows();
                    int dateCol = dateRange.cols();
                    if (valRow * valCol != dateRow * dateCol) {
                        operand1.setError((short) 6);
                        break;
                    }
                    double finalVal = 0;
                    int start = 0;

                    int idx1 = 0;
                    int idx2 = 0;
                    int idx3 = 0;
                    int idx4 = 0;
                    ComplexCell[] valRowCells = valRange.row(idx1);
                    ComplexCell[] dateRowCells = dateRange.row(idx2);
                    while (true) {
                        if (FunctionPack.toNumber(eval, valRowCells[idx3]) &&
                                FunctionPack.toNumber(eval, dateRowCells[idx4])) {
                            double amount = valRowCells[idx3].value;
                            int date = (int) dateRowCells[idx4].value;
                            if (!DateFields.isValidDate(date) ||
                                    ((idx1 != 0 || idx3 != 0) && date < start)) {
                                operand1.setError((short) 6);
                                break evaluation;
                            }

                            if (idx1 == 0 && idx3 == 0)
                                start = date;

                            // For example, rate 0.1 with −100 on the first date and 110 365 days
                            // later gives −100 + 110 / 1.1 = 0.
                            finalVal += amount / Math.pow(1 + rate, (date - start) / 365.0);

                            if (++idx3 >= valCol) {
                                idx3 = 0;
                                if (++idx1 >= valRow) {
                                    break;
                                }
                                valRowCells = valRange.row(idx1);
                            }
                            if (++idx4 >= dateCol) {
                                idx4 = 0;
                                if (++idx2 >= dateRow) {
                                    break;
                                }
                                dateRowCells = dateRange.row(idx2);
                            }
                        } else {
                            operand1.setError((short) 3);
                            break evaluation;
                        }
                    }
                    operand1.setNumber(finalVal);
                } else
                    eval.setArgError(nArgs, eval.firstArg().stackPos);
                break;

            // Values beyond ±(2^53 − 1) are not truncated and count as 0, which is even. Otherwise
            // the truncated value decides, so 4.2 is even and 3.7 is not.
            case 32:
                if (eval.checkArgs(1, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double number = operand1.value;
                    long whole = 0L;
                    if (Math.abs(number) <= 9.007199254740991E15)
                        whole = (long) number;
                    // (whole & 1) works for negatives too, because of two's complement: −3 & 1 is
                    // 1.
                    operand1.setBoolean((whole & 1L) == 0L);
                }
                break;

            // Same truncation as case 32, reporting odd values. Beyond the limit the answer is
            // false.
            case 33:
                if (eval.checkArgs(1, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double number = operand1.value;
                    long whole = 0L;
                    if (Math.abs(number) <= 9.007199254740991E15)
                        whole = (long) number;
                    operand1.setBoolean((whole & 1L) == 1L);
                }
                break;

            // Always error 7.
            case 34:
                operand1 = eval.firstArg();
                operand1.setError((short) 7);
                break;

            // Working days between two dates with a selectable weekend. The days are walked one at
            // a time with a GregorianCalendar.
            case 40:
                if (eval.checkArgs(2, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    operand2 = operand1.next();
                    operand3 = (nArgs == 2 ? null :
                            operand2.next());
                    operand4 = (nArgs != 4 ? null :
                            operand3.next());
                    double start = Math.floor(operand1.value);
                    double end = Math.floor(operand2.value);
                    double diff = 1.0;
                    if (start > end) {
                        diff = -1.0;
                        double swap = start;
                        start = end;
                        end = swap;
                    }
                    // The holiday argument must convert to a matrix, and both floored dates must
                    // be valid serials, otherwise error 6.
                    if (nArgs == 4 && !FunctionPack.toMatrix(operand4))
                        eval.setArgError(nArgs, eval.firstArg().stackPos);
                    else if (!eval.date1.setSerial(start, 0) ||
                            !eval.date2.setSerial(end, 0))
                        operand1.setError((short) 6);
                    else {
                        // A seven-character text marks weekend days with '1'. Position j means
                        // Calendar day (j + 1) % 7 + 1, so the first character is Monday and the
                        // last Sunday. Text of any other length, or a value that is neither number
                        // nor text, leaves no weekend days.
                        int[] weekend = new int[0];
                        if (operand3 != null && !operand3.isNumeric()) {
                            if (operand3.isText()) {
                                String str = FunctionPack.str(operand3);
                                if (str != null && str.length() == 7) {

                                    ArrayList arr = new ArrayList();
                                    for (int j = 0; j < str.length(); j++) {
                                        char ch = str.charAt(j);
                                        if (ch == '1') {
                                            arr.add(j);
                                        }
                                    }
                                    weekend = new int[arr.size()];
                                    for (int j = 0; j < arr.size(); j++) {
                                        weekend[j] = ((Integer) arr.get(j) + 1) % 7;
                                    }
                                }
                            }
                        } else {
                            // A numeric code indexes weekends, and a missing argument means 1.
                            // Each entry holds Calendar.DAY_OF_WEEK − 1 values, so {6, 0} is
                            // Saturday and Sunday; codes 8 to 10 are empty and 11 to 17 are single
                            // days. Codes of 18 or more fall back to 1.
                            int type = operand3 == null ? 1 : (int) operand3.value;
                            int[][] weekends = {{}, {6, 0}, {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6},
                                    {}, {}, {}, {0}, {1}, {2}, {3}, {4}, {5}, {6}};
                            if (type >= weekends.length) type = 1;
                            weekend = weekends[type];
                        }

                        // collectHolidays fills this list with the local-midnight millisecond
                        // times of holidays that fall on no weekend day. This is the same form
                        // that cal.getTimeInMillis() gives below.
                        ArrayList holidays = new ArrayList();
                        if (operand4 != null) {
                            short holidayError = collectHolidays(eval, operand4, eval.date3, weekend, holidays);
                            if (holidayError != 0) {
                                operand1.setError(holidayError);
                                break;
                            }
                        }
                        // The span includes both ends, so equal start and end dates give one
                        // candidate day.
                        int days = (int) (end - start + 1);
                        int workdays = days;
                        // Calendar months are 0-based, hence month − 1.
                        Calendar cal = new GregorianCalendar(eval.date1.year, eval.date1.month - 1, eval.date1.day);
                        for (int id = 0; id < days; id++) {
                            int wd = cal.get(Calendar.DAY_OF_WEEK);
                            long time = cal.getTimeInMillis();
                            // A day is subtracted once if it is a weekend day and once if it is in
                            // the holiday list. List entries never fall on weekend days, and
                            // contains counts a repeated holiday only once.
                            for (int it = 0; it < weekend.length; it++) {
                                if (wd == weekend[it] + 1) {
                                    workdays--;
                                    break;
                                }
                            }
                            if (holidays.contains(time)) {
                                workdays--;
                            }
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        operand1.setNumber(diff * workdays);
                    }
                }
                break;

            // Moves dayCount working days from start, with the same weekend and holiday rules as
            // case 40.
            case 41:
                if (eval.checkArgs(2, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    operand2 = operand1.next();
                    operand3 = (nArgs == 2 ? null :
                            operand2.next());
                    operand4 = (nArgs != 4 ? null :
                            operand3.next());
                    double start = Math.floor(operand1.value);
                    int dayCount = (int) operand2.value;
                    if (nArgs == 4 && !FunctionPack.toMatrix(operand4))
                        eval.setArgError(nArgs, eval.firstArg().stackPos);
                    else if (!eval.date1.setSerial(start, 0)) {
                        operand1.setError((short) 6);
                        break;
                    } else {
                        // A zero count returns the start date before any weekend or holiday
                        // argument is read.
                        if (dayCount == 0) {
                            operand1.setNumber(start);
                            break;
                        }

                        // The weekend is parsed the same way as in case 40.
                        int[] weekend = new int[0];
                        if (operand3 != null && !operand3.isNumeric()) {
                            if (operand3.isText()) {
                                String str = FunctionPack.str(operand3);
                                if (str != null && str.length() == 7) {

                                    ArrayList arr = new ArrayList();
                                    for (int j = 0; j < str.length(); j++) {
                                        char ch = str.charAt(j);
                                        if (ch == '1') {
                                            arr.add(j);
                                        }
                                    }
                                    weekend = new int[arr.size()];
                                    for (int j = 0; j < arr.size(); j++) {
                                        weekend[j] = ((Integer) arr.get(j) + 1) % 7;
                                    }
                                    if (weekend.length == 7) {
                                        // a week without a working day: no date is ever reached
                                        operand1.setError((short) 3);
                                        break;
                                    }
                                }
                            }
                        } else {
                            int type = operand3 == null ? 1 : (int) operand3.value;
                            int[][] weekends = {{}, {6, 0}, {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6},
                                    {}, {}, {}, {0}, {1}, {2}, {3}, {4}, {5}, {6}};
                            if (type >= weekends.length) type = 1;
                            weekend = weekends[type];
                        }

                        ArrayList holidays = new ArrayList();
                        if (operand4 != null) {
                            short holidayError = collectHolidays(eval, operand4, eval.date3, weekend, holidays);
                            if (holidayError != 0) {
                                operand1.setError(holidayError);
                                break;
                            }
                        }

                        // days counts calendar steps, and each weekend or holiday day passed
                        // raises the target, so the walk ends only after dayCount working days.
                        // For example, a Friday start with weekend code 1 and dayCount 1: Saturday
                        // and Sunday raise the target to 3, and Monday ends the walk at start + 3.
                        int days = 0;
                        Calendar cal = new GregorianCalendar(eval.date1.year, eval.date1.month - 1, eval.date1.day);
                        if (dayCount >= 0) {
                            while (days < dayCount) {
                                cal.add(Calendar.DAY_OF_YEAR, 1);
                                int wd = cal.get(Calendar.DAY_OF_WEEK);
                                long time = cal.getTimeInMillis();
                                for (int it = 0; it < weekend.length; it++) {
                                    if (wd == weekend[it] + 1) {
                                        dayCount++;
                                        break;
                                    }
                                }
                                if (holidays.contains(time)) {
                                    dayCount++;
                                }
                                days++;
                            }
                        } else {
                            // The backward walk mirrors the forward one with negative counts.
                            while (days > dayCount) {
                                cal.add(Calendar.DAY_OF_YEAR, -1);
                                int wd = cal.get(Calendar.DAY_OF_WEEK);
                                long time = cal.getTimeInMillis();
                                for (int it = 0; it < weekend.length; it++) {
                                    if (wd == weekend[it] + 1) {
                                        dayCount--;
                                        break;
                                    }
                                }
                                if (holidays.contains(time)) {
                                    dayCount--;
                                }
                                days--;
                            }
                        }
                        operand1.setNumber(start + days);
                    }
                }
                break;

            // Both floored dates must be valid serials, and the swap only orders them for that
            // check. The result is the first date minus the second in the given order, so 10 and 3
            // give 7, and 3 and 10 give −7.
            case 42:
                if (eval.checkArgs(2, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    operand2 = operand1.next();
                    double start = Math.floor(operand1.value);
                    double end = Math.floor(operand2.value);
                    if (start > end) {
                        double swap = start;
                        start = end;
                        end = swap;
                    }
                    if (!eval.date1.setSerial(start, 0) || !eval.date2.setSerial(end, 0))
                        operand1.setError(6);
                    else
                        operand1.setNumber((int) (Math.floor(operand1.value) - Math.floor(operand2.value)));
                }
                break;

            // Same week-of-year arithmetic as case 28, with the type fixed at 2.
            case 43:
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    double serial = Math.floor(operand1.value);
                    int returnType = 2;
                    if (!eval.date1.setSerial(serial, 0))
                        operand1.setError((short) 6);
                    else {
                        short weekday = eval.date1.weekday;
                        eval.date1.day = 1;
                        eval.date1.month = 1;
                        eval.date1.toSerial();
                        int dayOfYear = (int) (serial - eval.date1.serial);
                        int week = dayOfYear / 7 + 1;
                        int remainder = dayOfYear % 7;
                        if (returnType == 2 && weekday == 1) weekday = 8;
                        if (weekday - remainder < ((returnType != 1) ? 2 : 1)) week++;
                        operand1.setInteger(week);
                    }
                }
                break;

            // Returns −first × fourth × (third − second) / third. A third argument ≤ 0 gives error
            // 6.
            case 45:
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    operand2 = operand1.next();
                    operand3 = operand2.next();
                    operand4 = operand3.next();
                    if (operand3.value <= 0.0) {
                        operand1.setError((short) 6);
                        break;
                    }
                    operand1.setNumber(-operand1.value * operand4.value * (operand3.value - operand2.value) / operand3.value);
                }
                break;

            // Periods needed to grow the second argument to the third at rate first: (ln third −
            // ln second) / ln(1 + first). For example, 0.1, 100 and 121 give ln 1.21 / ln 1.1 = 2.
            // Any non-positive argument gives error 6.
            case 46:
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    operand2 = operand1.next();
                    operand3 = operand2.next();
                    if (operand1.value <= 0.0 || operand2.value <= 0.0 || operand3.value <= 0.0) {
                        operand1.setError((short) 6);
                        break;
                    }
                    operand1.setNumber((Math.log(operand3.value) - Math.log(operand2.value)) / Math.log(1.0 + operand1.value));
                }
                break;

            // Rate from (third / second)^(1 / first) − 1, so 2, 100 and 121 give 0.1. A zero first
            // or second argument gives error 6.
            case 47:
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand1 = eval.firstArg();
                    operand2 = operand1.next();
                    operand3 = operand2.next();
                    if (operand2.value != 0.0 && operand1.value != 0.0) {
                        operand1.setNumber(Math.pow(operand3.value / operand2.value, 1.0 / operand1.value) - 1.0);
                        break;
                    }
                    operand1.setError((short) 6);
                }
                break;

            // Arguments are condition/value pairs tested in order. The first true condition copies
            // its value into the first operand, and no true condition gives error 7.
            case 49:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if (operand1.evaluateCond(eval, false) && operand1.getBoolean()) {
                    operand1.copyFrom(operand2);
                    break;
                }
                // Each step moves two operands ahead: operand3 becomes the next condition and
                // operand2 its value.
                for (int nTmp = 2; nTmp < nArgs; nTmp += 2) {
                    operand3 = operand2.next();
                    operand2 = operand3.next();
                    if (operand3.evaluateCond(eval, false) && operand3.getBoolean()) {
                        operand1.copyFrom(operand2);
                        break evaluation;
                    }
                }
                operand1.setError((short) 7);
                break;

            // Compares the first argument with each candidate in turn through compareResolved and
            // copies the result that follows the first equal one. No match gives error 7.
            case 50:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                if (FunctionPack.compareResolved(eval, operand1, operand2) == 0) {
                    operand1.copyFrom(operand3);
                    break;
                }
                for (int nTmp = 3; nTmp < nArgs; nTmp += 2) {
                    operand2 = operand3.next();
                    operand3 = operand2.next();
                    if (FunctionPack.compareResolved(eval, operand1, operand2) == 0) {
                        operand1.copyFrom(operand3);
                        break evaluation;
                    }
                }
                operand1.setError((short) 7);
                break;

            // Folds every argument's boolean into the first one with exclusive or, so the result
            // is true when an odd number of them are true.
            case 51:
                operand1 = eval.firstArg();
                temp = operand1;
                for (int k = 1; k < nArgs; k++) {
                    operand2 = temp.next();
                    operand1.setBoolean(operand1.getBoolean() ^ operand2.getBoolean());
                    temp = operand2;
                }
                break;

            // Replaces the first argument with the second only when it resolves to error 7. Any
            // other value or error is left as it is.
            case 53:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand1.resolve(eval);
                if (operand1.isError() && operand1.doubleValue() == 7)
                    operand1.copyFrom(operand2);
                break;

            // Sets true when the single referenced cell holds a formula. In every other case the
            // operand keeps what it held.
            case 55:
                operand1 = eval.firstArg();
                if (operand1.isSingleCell() && operand1.sheet != null) {
                    Cell cell = operand1.sheet.getCell(operand1.row1, operand1.col1);
                    if (cell.hasFormula())
                        operand1.setBoolean(true);
                }
                break;

            // A reference gives its sheet's number, and a text is looked up as a sheet name in
            // eval.book.
            case 57:
                operand1 = eval.firstArg();
                if (operand1.sheet != null) {
                    operand1.setInteger(operand1.sheet.getSheetNumber());
                }
                if (operand1.isText()) {
                    String sheet_name = FunctionPack.str(operand1);
                    Workbook book = eval.book;
                    if (book != null) {
                        operand1.setInteger(book.findSheetByName(sheet_name).getSheetNumber());
                    }
                }
                break;

            // A reference gives the count from FunctionPack.sheetCount. Otherwise the workbook's
            // sheet count is used when eval.book is set.
            case 59:
                operand1 = eval.firstArg();
                if (operand1.isReference()) {
                    operand1.setInteger(FunctionPack.sheetCount(eval, operand1));
                } else {
                    Workbook book = eval.book;
                    if (book != null) {
                        operand1.setInteger(book.getSheetCount());
                    } else if (operand1.isText()) {
                        FunctionPack.str(operand1);
                        book = eval.book;
                        if (book != null) {
                            operand1.setInteger(book.getSheetCount());
                        }
                    }
                }
                break;

            // Concatenates the text of every argument into a new buffer. Ranges and arrays are
            // flattened by joinText with no delimiter, and scalars go through toText. A failed
            // conversion is an argument error that ends the call.
            case 61: {
                operand = eval.firstArg();
                operand2 = operand;
                CharBuffer cb = new CharBuffer();
                cb.clear();
                int k = 0;
                for (; k != nArgs; operand2 = operand2.next(), k++) {
                    if (operand2.isReference() || operand2.isGrid()) {
                        FunctionPack.joinText(eval, operand2, null, false);
                        cb.appendBuffer(operand2.text);
                    } else {
                        if (operand2.toText(eval)) {
                            cb.appendBuffer(operand2.text);
                        } else {
                            eval.setArgError(nArgs, eval.firstArg().stackPos);
                            break evaluation;
                        }
                    }

                }
                // The joined text is cut to AdditionalFunction.MAX_TEXT before it replaces the
                // first operand, which is only overwritten after all arguments have been read.
                cb.limit(AdditionalFunction.MAX_TEXT);
                operand.setText(cb);
                break;
            }

            // Parses text with separators chosen by the caller: the first character of the second
            // and third arguments, with '.' and ',' as defaults.
            case 63: {
                                operand1 = eval.firstArg();
                operand2 = nArgs >= 2 ? operand1.next() : null;
                operand3 = nArgs > 2 ? operand2.next() : null;

                char decimal_sep = operand2 != null ? FunctionPack.str(operand2).charAt(0) : '.';
                NumberPattern decimal = new NumberPattern(decimal_sep);

                char thousand_sep = operand3 != null ? FunctionPack.str(operand3).charAt(0) : ',';
                NumberPattern thousands = new NumberPattern(thousand_sep);

                if (operand1.isText()) {
                    eval.numberParser.setText(operand1.text);
                    // The whole text must parse. If it does not, trim is applied: the result is 0
                    // when the parser then stands at the end, and error 3 when it does not.
                    // Non-text input goes through toNumber. Every path ends in break, so control
                    // never falls into case 64.
                    if (eval.numberParser.parse(thousands, decimal) && eval.numberParser.isAtEnd()) {
                        operand1.setNumber(eval.numberParser.value);
                        break;
                    } else {
                        eval.numberParser.trim();
                        if (eval.numberParser.isAtEnd()) {
                            operand1.setNumber(0.0);
                        } else {
                            operand1.setError((short) 3);
                        }
                        break;
                    }
                } else {
                    operand1.toNumber(eval);
                    break;
                }
            }
            // Turns a code from 1 to 65535 into a one-character string; other codes give error 3.
            // When peekNumber yields null, the branch ends without touching the stack.
            case 64:
                int unicode;
                if ((operand1 = eval.peekNumber()) == null) break;
                unicode = (int) operand1.value;
                if (unicode >= 1 && unicode <= 65535) {
                    FunctionPack.setString(operand1, String.valueOf((char) unicode));
                } else {
                    operand1.setError((short) 3);
                }
                break;
            // Returns the numeric code of the text's first character; a zero character gives error
            // 3.
            case 65:
                char ch;
                if ((operand1 = eval.peekText()) == null) break;
                ch = operand1.text.charAt(0);
                if (ch != 0) {
                    operand1.setInteger(ch);
                } else {
                    operand1.setError((short) 3);
                }
                break;

            // Joins texts with the first argument as delimiter. The second argument, when it
            // evaluates as a condition, decides whether empty texts are skipped.
            case 66: {
                operand = eval.firstArg();
                operand1 = operand.next();
                boolean ignore_empty = operand1.evaluateCond(eval, true) ? operand1.getBoolean() : false;
                operand2 = operand1.next();
                CharBuffer cb = new CharBuffer();
                cb.clear();
                boolean added = false;
                int k = 2;
                for (; k != nArgs; operand2 = operand2.next(), k++) {
                    // Ranges and arrays are joined by joinText with the delimiter and the skip
                    // flag, and the resulting block is appended as given.
                    if (operand2.isReference() || operand2.isGrid()) {
                        FunctionPack.joinText(eval, operand2, FunctionPack.str(operand), ignore_empty);
                        cb.appendBuffer(operand2.text);
                    } else {
                        // A non-empty text gets a delimiter in front when something came earlier.
                        // An empty text that is not skipped adds only that delimiter. For example,
                        // ", ", FALSE, "a", "", "b" gives "a, , b".
                        if (operand2.toText(eval)) {
                            if (!operand2.text.isEmpty()) {
                                if (added)
                                    cb.appendBuffer(operand.text);
                                cb.appendBuffer(operand2.text);
                                added = true;
                            } else {
                                if (!ignore_empty) {
                                    if (added)
                                        cb.appendBuffer(operand.text);
                                }
                            }
                        } else {
                            eval.setArgError(nArgs, eval.firstArg().stackPos);
                            break evaluation;
                        }
                    }
                }
                cb.limit(AdditionalFunction.MAX_TEXT);
                operand.setText(cb);
                break;
            }

            // Shows the formula of the first referenced cell with '=' in front. No formula, or a
            // non-reference, gives error 7. An InvalidArgumentException is printed and the operand
            // is left as it was.
            case 67:
                operand1 = eval.firstArg();
                if (operand1.isReference() && operand1.sheet != null) {
                    try {
                        String strFormula = operand1.sheet.getFormula(operand1.getFirstRow(), operand1.getFirstCol());
                        if (strFormula != null && strFormula.length() != 0) {
                            strFormula = '=' + strFormula;
                            FunctionPack.setString(operand1, strFormula);
                        } else
                            operand1.setError((short) 7);
                    } catch (InvalidArgumentException e) {
                        e.printStackTrace();
                    }
                } else
                    operand1.setError((short) 7);
                break;

            // col is top position − (nArgs − 1), the slot SkewState leaves its value in. With more
            // than two values, that value is multiplied by (n − 2) / √(n(n − 1)); for example,
            // 2/√12 ≈ 0.577 for n = 4.
            case 69: {
                int col = eval.top.stackPos - (nArgs - 1);
                if (eval.skewState == null)
                    eval.skewState = new SkewState();
                eval.skewState.evaluate(eval, eval.stack, col, nArgs);
                int n = eval.skewState.count;
                ComplexCell rcVal = eval.stack[col];
                if (n > 2) {
                    double x = rcVal.doubleValue() * (n - 2) / Math.sqrt((n) * ((n - 1)));
                    rcVal.setNumber(x);
                }
                break;
            }

            // Arguments are x, alpha, beta, the cumulative flag, then the optional bounds A
            // (default 0) and B (default 1). Error 6 unless alpha and beta are positive, A < B and
            // A ≤ x ≤ B.
            case 71:
                operand1 = eval.firstArg();
                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    operand2 = operand1.next();
                    operand3 = operand2.next();
                    operand4 = operand3.next();
                    operand5 = (nArgs < 5 ? null :
                            operand4.next());
                    Operand optA = (nArgs < 6 ? null :
                            operand5.next());
                    double a = operand5 == null ? 0.0 : operand5.value;
                    double b = optA == null ? 1.0 : optA.value;
                    double x = operand1.value;
                    double alpha = operand2.value;
                    double beta = operand3.value;

                    // A blank fourth argument counts as not cumulative.
                    boolean cumulative = !operand4.isEmpty() ? operand4.value != 0 : false;

                    if (alpha <= 0 || beta <= 0 || a >= b || x < a || x > b) {
                        operand1.setError((short) 6);
                    } else {
                        // The non-cumulative branch evaluates ((x−A)/(B−A))^(α−1) ·
                        // ((B−x)/(B−A))^(β−1) / (B−A) · Γ(α+β)/(Γ(α)Γ(β)), with the gamma ratio
                        // taken through logGamma. With α = β = 1 on [0, 1] it is 1.
                        operand1.value = cumulative ? StatFunction.betaCdfScaled(x, alpha, beta, a, b)
                                : Math.pow((x - a) / (b - a), alpha - 1) * Math.pow((b - x) / (b - a), beta - 1) / (b - a)
                                * Math.exp(StatFunction.logGamma(alpha + beta) - StatFunction.logGamma(alpha) - StatFunction.logGamma(beta));
                    }

                } else {
                    operand1.setError((short) 3);
                }
                break;

            // Arguments are trials, probability, first successes and optional last successes.
            // Error 6 unless 0 ≤ first ≤ trials ≤ Integer.MAX_VALUE, 0 ≤ p ≤ 1, and any last value
            // lies between first and trials.
            case 73:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                operand4 = (nArgs < 4 ? null :
                        operand3.next());

                if (eval.checkArgs(nArgs, eval.firstArg().stackPos)) {
                    if (operand3.value < 0 || operand3.value > operand1.value || operand1.value > Integer.MAX_VALUE
                            || operand2.value < 0 || operand2.value > 1
                            || operand4 != null && (operand4.value < operand3.value || operand4.value > operand1.value)) {
                        operand1.setError((short) 6);
                        break;
                    }
                    // Without a last value, the single-point probability is used. Otherwise the
                    // cumulative value at last minus the cumulative value below first; when first
                    // is 0, this is just the cumulative value at last.
                    if (operand4 == null) {
                        operand1.value = StatFunction.binomialProbability((int) operand3.value, (int) operand1.value, operand2.value, false);

                    } else if (operand3.value > 0) {
                        operand1.value = StatFunction.binomialProbability((int) operand4.value, (int) operand1.value, operand2.value, true) -
                                StatFunction.binomialProbability((int) operand3.value - 1, (int) operand1.value, operand2.value, true);
                    } else {
                        operand1.value = StatFunction.binomialProbability((int) operand4.value, (int) operand1.value, operand2.value, true);
                    }
                } else {
                    operand1.setError((short) 3);
                }
                break;

            // x and the degrees of freedom go to gammaDist with shape df / 2 and scale 2, and a
            // nonzero third argument passes true as its last argument. Error 6 for x < 0 or df
            // outside [1, 1e10).
            case 75:
                operand1 = eval.firstArg();
                operand2 = operand1.next();

                if (eval.checkArgs(2, eval.firstArg().stackPos)) {
                    operand3 = operand2.next();
                    boolean isRight = !operand3.isEmpty() && operand3.value != 0;
                    if (operand1.value < 0 || operand2.value < 1 || operand2.value >= 1E10) {
                        operand1.setError((short) 6);
                    } else {
                        if (isRight) {
                            operand1.value = StatFunction.gammaDist(operand1.value, operand2.value / 2, 2, true);
                        } else {
                            operand1.value = StatFunction.gammaDist(operand1.value, operand2.value / 2, 2, false);
                        }
                    }
                }
                break;

            // Inverts with chiSquareInv on 1 − p and the truncated df. p outside [0, 1] or df
            // outside [1, 1e10) gives error 6.
            case 76:
                operand1 = eval.firstArg();
                operand2 = operand1.next();

                if (eval.checkArgs(2, eval.firstArg().stackPos)) {
                    if (operand1.value < 0 || operand1.value > 1 || operand2.value < 1 || operand2.value >= 1E10) {
                        operand1.setError((short) 6);
                    } else {
                        operand1.value = StatFunction.chiSquareInv(1 - operand1.value, (long) operand2.value);
                    }
                }
                break;

            // Returns tQuantile(size − 1, 1 − α/2) × sd / √size. α must lie in (0, 1), sd must be
            // positive and size at least 1, otherwise error 6.
            case 77:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();

                if (eval.checkArgs(3, eval.firstArg().stackPos)) {
                    if (operand1.value <= 0 || operand1.value >= 1 || operand2.value <= 0 || operand3.value < 1) {
                        operand1.setError((short) 6);
                    } else {
                        operand1.value = StatFunction.tQuantile((long) (operand3.value - 1), 1 - operand1.value / 2)
                                * operand2.value / Math.sqrt(operand3.value);
                    }
                }
                break;

            // VarianceState works from the stack position just below top and leaves its value in
            // the first operand. With n > 1 values that value is scaled by n / (n − 1), for
            // example 1.25 for n = 5.
            case 79: {
                int col = eval.top.stackPos;
                if (eval.varianceState == null)
                    eval.varianceState = new VarianceState();
                operand1 = eval.firstArg();
                eval.varianceState.evaluate(eval, eval.stack, col - 1);
                int n = eval.varianceState.count;
                if (n > 1)
                    operand1.setNumber((operand1.doubleValue() * n) / (n - 1));
                break;
            }

            // isLeft comes from the fourth argument before checkArgs checks the first three. A
            // true flag picks fCumulative, otherwise fDensity, with both degrees of freedom
            // truncated to int.
            case 81:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                operand4 = operand3.next();
                boolean isLeft = !operand4.isEmpty() && operand4.value != 0;
                if (eval.checkArgs(3, eval.firstArg().stackPos)) {
                    double result;
                    if (isLeft)
                        result = com.selnotia.stats.Distributions.fCumulative(operand1.value, (int) operand2.value, (int) operand3.value);
                    else
                        result = com.selnotia.stats.Distributions.fDensity(operand1.value, (int) operand2.value, (int) operand3.value);
                    operand1.setNumber(result);
                }
                break;

            // Passes the probability and the truncated degrees of freedom to
            // Distributions.fInverse.
            case 82:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                if (eval.checkArgs(3, eval.firstArg().stackPos)) {
                    operand1.setNumber(com.selnotia.stats.Distributions.fInverse(operand1.value, (int) operand2.value, (int) operand3.value));
                }
                break;

            case 83:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                // Reuses the isLeft variable declared in case 81; all cases share the switch
                // block's scope, and it is assigned here before use.
                isLeft = !operand3.isEmpty() && operand3.value != 0;
                if (eval.checkArgs(2, eval.firstArg().stackPos)) {
                    double result;
                    if (isLeft)
                        result = com.selnotia.stats.Distributions.tCumulative(operand1.value, (int) operand2.value);
                    else
                        result = com.selnotia.stats.Distributions.tDensity(operand1.value, (int) operand2.value);
                    operand1.setNumber(result);
                }
                break;

            // Passes x, the truncated degrees of freedom and a fixed tail count of 2 to
            // poissonWeighted. x < 0 or fewer than 1 degree of freedom gives error 6.
            case 84:
                operand1 = eval.firstArg();
                if (eval.checkArgs(3, eval.firstArg().stackPos)) {
                    long freedom = (long) operand1.next().value;
                    int tails = 2;
                    if (operand1.value < 0 || freedom < 1 || tails < 1 || tails > 2) {
                        operand1.setError((short) 6);
                    } else {
                        operand1.value = StatFunction.poissonWeighted(operand1.value, freedom, tails);
                    }
                }
                break;

            // Same as case 84, with the tail count fixed at 1.
            case 85:
                operand1 = eval.firstArg();
                if (eval.checkArgs(3, eval.firstArg().stackPos)) {
                    long freedom = (long) operand1.next().value;
                    int tails = 1;
                    if (operand1.value < 0 || freedom < 1 || tails < 1 || tails > 2) {
                        operand1.setError((short) 6);
                    } else {
                        operand1.value = StatFunction.poissonWeighted(operand1.value, freedom, tails);
                    }
                }
                break;

            // Passes the probability and the truncated degrees of freedom to
            // Distributions.tInverse.
            case 86:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if (eval.checkArgs(2, eval.firstArg().stackPos)) {
                    operand1.setNumber(com.selnotia.stats.Distributions.tInverse(operand1.value, (int) operand2.value));
                }
                break;

            // Natural log of gamma for positive input; zero or negative input gives error 6.
            case 87:
                operand1 = eval.firstArg();
                if (operand1.toNumber(eval)) {
                    if (operand1.value <= 0) {
                        operand1.setError((short) 6);
                    } else {
                        operand1.value = StatFunction.logGamma(operand1.value);
                    }
                }
                break;
            // Γ(x) computed as exp(logGamma(x)); only positive input is accepted.
            case 88:
                operand1 = eval.firstArg();
                if (operand1.toNumber(eval)) {
                    if (operand1.value <= 0) {
                        operand1.setError((short) 6);
                    } else {
                        operand1.value = Math.exp(StatFunction.logGamma(operand1.value));
                    }
                }
                break;

            // Standard normal with mean 0 and sd 1. A nonzero second argument passes true to
            // normalDist, and a blank or zero one passes false.
            case 89:
                operand1 = eval.firstArg();
                if (operand1.toNumber(eval)) {
                    operand2 = operand1.next();
                    boolean isRight = !operand2.isEmpty() && operand2.value != 0;

                    if (isRight) {
                        operand1.setNumber(StatFunction.normalDist(operand1.value, 0, 1, true));
                    } else {
                        operand1.setNumber(StatFunction.normalDist(operand1.value, 0, 1, false));
                    }
                }
                break;
            // Cumulative standard normal minus 0.5, about 0.3413 for 1. Input ≤ 0 gives error 6.
            case 90:
                operand1 = eval.firstArg();
                if (operand1.toNumber(eval)) {
                    if (operand1.value <= 0) {
                        operand1.setError((short) 6);
                    } else {
                        operand1.value = StatFunction.normalDist(operand1.value, 0, 1, true) - 0.5;
                    }
                }
                break;

            // Arguments are sample successes, sample size, population successes, population size
            // and a flag. With the flag set, pmf terms are summed from max(0, sample size −
            // population size + population successes) up to the sample successes; otherwise the
            // single pmf is returned.
            case 91:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                operand4 = operand3.next();
                operand5 = operand4.next();
                boolean isSmall = !operand5.isEmpty() && operand5.value != 0;

                if (eval.checkArgs(4, eval.firstArg().stackPos)) {
                    double result;
                    if (isSmall) {
                        result = 0;
                        for (long k = Math.max(0L, (long) operand2.value - (long) operand4.value + (long) operand3.value); k <= (long) operand1.value; k++)
                            result += StatFunction.hypergeometricPmf(k, (long) operand2.value, (long) operand3.value, (long) operand4.value);
                    } else {
                        result = StatFunction.hypergeometricPmf((long) operand1.value, (long) operand2.value, (long) operand3.value, (long) operand4.value);
                    }
                    operand1.setNumber(result);
                }
                break;
            // Normal distribution of ln x with the given mean and sd. The fourth argument must
            // evaluate as a condition and picks the cumulative form when nonzero; if it does not
            // evaluate, the result is an argument error at position 4. sd ≤ 0 gives error 6.
            case 92:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                operand4 = operand3.next();

                if (eval.checkArgs(3, eval.firstArg().stackPos) && operand4.evaluateCond(eval, true)) {
                    if (operand3.value <= 0) {
                        operand1.setError((short) 6);
                    } else {
                        operand1.value = StatFunction.normalDist(Math.log(operand1.value), operand2.value, operand3.value, operand4.value != 0);
                    }
                } else {
                    eval.setArgError(4, eval.firstArg().stackPos);
                }
                break;
            // The flag is read before evaluateCond runs. When it is set, the pmf terms for k =
            // 0..failures are summed; otherwise the pmf at the failure count is returned. Error 6
            // for negative failures, non-positive successes or p outside (0, 1).
            case 93:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                operand4 = operand3.next();
                boolean isSingleOutCome = !operand4.isEmpty() && operand4.value != 0;

                if (eval.checkArgs(3, eval.firstArg().stackPos) && operand4.evaluateCond(eval, true)) {
                    if (operand1.value < 0 || operand2.value <= 0 || operand3.value <= 0 || operand3.value >= 1) {
                        operand1.setError((short) 6);
                    } else {
                        if (isSingleOutCome) {
                            double sum = 0;
                            for (int k = 0; k <= operand1.value; k++) {
                                sum += StatFunction.negativeBinomialPmf(k, operand2.value, operand3.value);
                            }
                            operand1.value = sum;
                        } else {
                            operand1.value = StatFunction.negativeBinomialPmf(operand1.value, operand2.value, operand3.value);
                        }
                    }
                } else {
                    eval.setArgError(4, eval.firstArg().stackPos);
                }
                break;

            // Makes sure eval.sortState exists, then leaves the work to
            // MatrixFunction.percentileExclusive from the top of the stack.
            case 94:
                if (eval.sortState == null) {
                    eval.sortState = new SortState();
                }
                MatrixFunction.percentileExclusive(eval, eval.stack, eval.top.stackPos);
                break;
            // Exclusive percent rank of x (a number, reference or array) within the first
            // argument's data, truncated to a number of significant digits that defaults to 3.
            case 95: {
                int col = eval.top.stackPos - (nArgs - 1);
                if (eval.sortState == null)
                    eval.sortState = new SortState();

                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = nArgs < 3 ? null :
                        operand2.next();
                int nSignificant = 3;
                // A blank third argument keeps the default, and a non-numeric one gives error 3.
                if (nArgs == 3) {
                    operand3.resolve(eval);
                    if (!operand3.isEmpty()) {
                        if (operand3.toNumber(eval)) {
                            nSignificant = (int) operand3.value;

                        } else {
                            operand1.setError((short) 3);
                            break;
                        }
                    }

                }

                // A non-range x must convert to a number, otherwise error 3.
                boolean bRange = operand2.isReference() || operand2.isGrid();
                if (!bRange) {
                    if (!operand2.toNumber(eval)) {
                        operand1.setError((short) 3);
                        break;
                    }
                }
                CellGrid percentileRng = null;

                // A reference is copied into a grid owned by the operand. A new CellGrid is made
                // when getArray would return that same grid, so copyFrom never copies a grid onto
                // itself. Every x cell must be numeric, otherwise error 6.
                if (bRange) {
                    if (operand2.isReference()) {
                        if (operand2.getArray() == operand2.arrayGrid
                                || operand2.arrayGrid == null) {
                            operand2.arrayGrid = new CellGrid();
                        }
                        operand2.arrayGrid.copyFrom(operand2.getArray());
                    }
                    percentileRng = operand2.arrayGrid;

                    for (int rowI = 0; rowI < percentileRng.rows(); rowI++) {
                        for (int colI = 0; colI < percentileRng.cols(); colI++) {
                            if (!FunctionPack.toNumber(eval, percentileRng.get(rowI, colI))) {
                                operand1.setError((short) 6);
                                break evaluation;
                            }
                        }
                    }
                }
                // Gathers the data argument into operand1.arrayGrid as one row, whose length is n.
                eval.sortState.collect(eval, eval.stack, col, 1);
                if (operand1.isError()) {
                    break;
                }
                int n = operand1.arrayGrid.cols();
                if (n > 0) {
                    ComplexCell[] rowRc = operand1.arrayGrid.row(0);
                    shellSort(rowRc, n, false);
                    // For a single x these loop conditions are always true, and every pass ends in
                    // break evaluation, so exactly one target is handled.
                    for (int row = 0; !bRange || row < percentileRng.rows(); row++) {
                        for (int colI = 0; !bRange || colI < percentileRng.cols(); colI++) {
                            ComplexCell op = bRange ? percentileRng.get(row, colI) : operand2;
                            double target = op.value;
                            int indexLess;
                            double percentrank;
                            // indexLess finds the first data value ≥ target. A target above the
                            // largest or below the smallest value gives error 7.
                            for (indexLess = 0; indexLess < n && rowRc[indexLess].value < target; indexLess++) {
                            }
                            if (indexLess >= n || (indexLess == 0 && rowRc[indexLess].value > target)) {
                                operand1.setError((short) 7);
                                break evaluation;
                            }
                            // Rank = (indexLess + interpolated fraction) / (n + 1). Data 1, 2, 3,
                            // 4 with target 2.5 give (2 + 0.5) / 5 = 0.5. The smallest value gives
                            // 1 / (n + 1), and a single data value gives 1.
                            if (n == 1)
                                percentrank = 1.0;
                            else if (indexLess == 0)
                                percentrank = 1.0 / (n + 1);
                            else {
                                double step = 1.0 / (n + 1);
                                double lower = rowRc[indexLess - 1].value;
                                percentrank = (indexLess +
                                        (target - lower) /
                                                (rowRc[indexLess].value - lower)) * step;
                            }

                            // The digit count is checked for each target: ≤ 0 gives error 6, ≥ 309
                            // gives error 2, and values above 15 are capped at 15.
                            if (nSignificant <= 0) {
                                operand1.setError((short) 6);
                                break evaluation;
                            }

                            if (nSignificant >= 309) {
                                operand1.setError((short) 2);
                                break evaluation;
                            }

                            if (nSignificant > 15)
                                nSignificant = 15;
                            double pow = Math.pow(10.0, nSignificant);
                            // Truncates rather than rounds to nSignificant decimals, so 1/3 with 3
                            // gives 0.333.
                            double rounded = Math.floor(ExtraFunction.significant(percentrank * pow)) / pow;


                            if (bRange) {
                                op.setNumber(rounded);
                            } else {
                                operand1.setNumber(rounded);
                                break evaluation;
                            }
                        }
                    }
                    // For a range, the ranks written into percentileRng become the first operand's
                    // array result.
                    operand1.ensureArray();
                    operand1.arrayGrid.copyFrom(percentileRng);
                    break;
                }

                // Reached only when no data values were collected.
                if (!operand1.isError()) {
                    operand1.setError((short) 3);
                }
                break;
            }
            // Divides the quartile number by 4 to turn it into a fraction (1 becomes 0.25), then
            // runs the same code as case 94.
            case 96:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand2.setNumber(operand2.doubleValue() / 4);
                if (eval.sortState == null) {
                    eval.sortState = new SortState();
                }
                MatrixFunction.percentileExclusive(eval, eval.stack, eval.top.stackPos);
                break;

            // The first argument raised to the second, so 3 and 2 give 9.
            case 97:
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                if (eval.checkArgs(4, eval.firstArg().stackPos)) {
                    operand1.value = Math.pow(operand1.value, operand2.value);
                }
                break;
            // Standard normal with false passed as normalDist's last argument.
            case 98:
                operand1 = eval.firstArg();
                if (eval.checkArgs(1, eval.firstArg().stackPos)) {
                    operand1.value = StatFunction.normalDist(operand1.value, 0, 1, false);
                }
                break;
            // Average rank of a number, or of each cell of a range, within the list in the second
            // argument. A nonzero third argument sets isAscending, and shellSort receives its
            // negation.
            case 99: {
                if (eval.sortState == null) {
                    eval.sortState = new SortState();
                }
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                operand3 = operand2.next();
                boolean isAscending = false;
                if (nArgs == 3) {
                    if (operand3.toNumber(eval))
                        isAscending = operand3.value == 0 ? false : true;
                    else {
                        eval.setArgError(nArgs, eval.firstArg().stackPos);
                        break;
                    }
                }
                // A number argument must convert, otherwise an argument error.
                boolean bRange = operand1.isReference() || operand1.isGrid();
                CellGrid range = null;
                if (!bRange && !operand1.toNumber(eval)) {
                    if (!operand1.toNumber(eval)) {
                        eval.setArgError(nArgs, eval.firstArg().stackPos);
                        break;
                    }
                } else if (bRange) {
                    // As in case 95, a reference gets its own grid copy. A non-numeric cell gives
                    // error 6 and returns from evaluate at once. The operand is then typed as an
                    // array so it carries one rank per cell.
                    if (operand1.isReference()) {
                        if (operand1.getArray() == operand1.arrayGrid
                                || operand1.arrayGrid == null) {
                            operand1.arrayGrid = new CellGrid();
                        }
                        operand1.arrayGrid.copyFrom(operand1.getArray());
                    }

                    range = operand1.arrayGrid;
                    for (int r = 0; r < range.rows(); r++) {
                        for (int c = 0; c < range.cols(); c++) {
                            if (!FunctionPack.toNumber(eval, range.get(r, c))) {
                                operand1.setError((short) 6);
                                return;
                            }
                        }
                    }
                    operand1.type = Operand.ARRAY;
                } else if (!operand1.isNumber()) {
                    operand1.setError((short) 7);
                    break;
                }

                // The collected list is read from operand2.arrayGrid, and an error there is copied
                // into the result.
                eval.sortState.collect(eval, eval.stack, eval.top.stackPos + 1, 1);
                if (operand2.isError()) {
                    operand1.setError((short) operand2.value);
                    break;
                }
                int n = eval.sortState.count;
                if (n > 0) {
                    ComplexCell[] rowRc = operand2.arrayGrid.row(0);
                    shellSort(rowRc, n, isAscending == false);
                    for (int r = 0; !bRange || r < range.rows(); r++) {
                        for (int c = 0; !bRange || c < range.cols(); c++) {
                            ComplexCell op = bRange ? range.get(r, c) : operand1;
                            double target = op.value;
                            double total = 0;
                            int matches = 0;
                            int indexEqualTo;
                            // Tied values share the mean of their 1-based positions in the sorted
                            // list. With 5, 4, 4, 1, the value 4 sits at positions 2 and 3 and
                            // gets 2.5. A value not in the list gets error 7.
                            for (indexEqualTo = 0; indexEqualTo < n; indexEqualTo++) {
                                if (rowRc[indexEqualTo].value == target) {
                                    total += (double) (indexEqualTo + 1);
                                    matches++;
                                }
                            }
                            double rank = indexEqualTo + 1;
                            if (matches > 0) {
                                rank = total / matches;
                            }
                            if (matches == 0) {
                                op.setError((short) 7);
                                // For a single number, evaluate returns right after its one rank
                                // is written.
                                if (!bRange) {
                                    return;
                                }
                            } else {
                                op.setNumber(rank);
                                if (!bRange) {
                                    return;
                                }
                            }
                        }
                    }
                    break;
                }
                // With no collected values, the result is the list's error when it has one,
                // otherwise error 3.
                if (operand2.isError()) {
                    operand1.setError((short) operand2.value);
                    break;
                }
                operand1.setError((short) 3);
                break;
            }

            // ModeState gathers all values into operand1.arrayGrid. A sorted copy made on operand2
            // is scanned for runs of equal values, while the original order stays in operand1 for
            // tie-breaking.
            case 100: {
                if (eval.modeState == null)
                    eval.modeState = new ModeState();
                operand1 = eval.firstArg();
                operand2 = operand1.next();
                eval.modeState.evaluate(eval, eval.stack, eval.top.stackPos, nArgs);
                if (operand1.isError())
                    break;
                int n = operand1.arrayGrid.cols();
                if (n > 0) {
                    FunctionPack.newMatrix(operand2, 1, 1).copyFrom(operand1.arrayGrid);
                    ComplexCell[] rowRc = operand2.arrayGrid.row(0);
                    shellSort(rowRc, n, false);

                    int modeOccurrences = 0;
                    int occurrences = 0;
                    int repeatedCount = 1;
                    double mode = 0;
                    // occurrences counts the current run. A run that reaches the best length so
                    // far adds to modeOccurrences; one that exceeds it becomes the new mode, with
                    // modeOccurrences reset to 1.
                    for (int i = 0; i < n; i++) {
                        if (i != 0 && rowRc[i].value == rowRc[i - 1].value) {
                            if (++occurrences == repeatedCount) {
                                ++modeOccurrences;
                            } else if (occurrences > repeatedCount) {
                                repeatedCount = occurrences;
                                modeOccurrences = 1;
                                mode = rowRc[i].value;
                            }
                        } else {
                            occurrences = 1;
                        }
                    }

                    // repeatedCount stays 1 when no value repeats, and then nothing is written
                    // here.
                    if (repeatedCount > 1) {
                        if (modeOccurrences == 1) {
                            operand1.setNumber(mode);
                            break;
                        }
                        // Several runs tie. For each one, the first position of its value in the
                        // original data is found, and the earliest position wins. For example, 3,
                        // 1, 1, 3 ties 1 and 3, and 3 appears first, at position 0.
                        ComplexCell[] originalRc = operand1.arrayGrid.row(0);

                        // pick the mode that appears first in the original order
                        int index = n - 1;
                        for (int i = 0; i < n; i++) {
                            if (i != 0 && rowRc[i].value == mode) {
                                if (++occurrences == repeatedCount) {
                                    for (int j = 0; j < n; j++) {
                                        if (originalRc[j].value == mode) {
                                            if (j < index) {
                                                index = j;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                mode = rowRc[i].value;
                                occurrences = 1;
                            }
                        }

                        operand1.setNumber(operand1.arrayGrid.get(0, index).value);
                    }
                    break;
                }
                operand1.setError((short) 7);
                break;
            }
            // Maximum of the cells in the first argument whose offsets satisfy every
            // criteria-range/criterion pair. The first criterion may itself be a range, giving one
            // result per criterion cell.
            case 102: {
                operand1 = eval.firstArg();
                operand3 = operand1.next();
                operand5 = operand3.next();
                // A criterion given as a reference is copied into a grid owned by the operand, as
                // in case 95, so that each of its cells can be evaluated in turn.
                boolean bRangeEvaluate = (operand5.isReference() || operand5.isGrid());
                if (bRangeEvaluate) {
                    if (operand5.isReference()) {
                        if (operand5.getArray() == operand5.arrayGrid
                                || operand5.arrayGrid == null) {
                            operand5.arrayGrid = new CellGrid();
                        }
                        operand5.arrayGrid.copyFrom(operand5.getArray());
                    }
                }
                operand5.resolve(eval);
                boolean bRange2 = bRangeEvaluate || operand5.isNumber()
                        || operand5.isText() || operand5.isBoolean();

                // Error 3 is put on the criteria operand when the criterion is of another kind,
                // when the criteria argument is not a reference, or when the max range ends past
                // row 1073741824 or column 32768.
                if (!bRange2
                        || !operand3.isReference() || (nArgs >= 3 && (!operand1.isReference()
                        || operand1.getFirstRow() + operand1.getRowCount() > 1073741824 || operand1.getFirstCol() + operand1.getColCount() > 32768))) {
                    if (!operand3.isError())
                        operand3.setError((short) 3);
                } else if (nArgs < 3) {
                    operand1.copyFrom(operand3);
                }


                // A separate matcher is used for the extra pairs, so eval.criteria stays set to
                // the first criterion while the iterator walks the first range.
                CriteriaMatcher criteriaMatcher = new CriteriaMatcher();


                ComplexCell op;
                for (int row = 0; row < (bRangeEvaluate ? operand5.arrayGrid.rows() : 1); row++) {
                    for (int col = 0; col < (bRangeEvaluate ? operand5.arrayGrid.cols() : 1); col++) {
                        // op is the cell that receives this result: the criterion grid's cell in
                        // range mode, otherwise the first operand.
                        if (bRangeEvaluate)
                            operand5.copyFrom(op = operand5.arrayGrid.get(row, col));
                        else
                            op = operand1;
                        operand5.resolve(eval);

                        // Starts at −∞ so that any matching number wins. If nothing matches, the
                        // value is turned into 0 below.
                        op.setNumber(Double.NEGATIVE_INFINITY);
                        if (operand5.isNumber()
                                || operand5.isText() || operand5.isBoolean()) {
                            eval.rangeIter.setRange(operand3.sheet,
                                    operand3.getFirstRow(), operand3.getFirstCol(),
                                    operand3.getLastRow(), operand3.getLastCol());
                            if (eval.rangeIter.hasCurrent()) {
                                eval.criteria.setCriteria(operand5);
                                search:
                                do {
                                    // A match in the first range fixes an offset from its top-left
                                    // corner. That offset is applied to every other criteria range
                                    // and to the max range.
                                    if (eval.criteria.matches(eval.rangeIter.curCell)) {
                                        int deltaRow =
                                                eval.rangeIter.curRow - operand3.getFirstRow();
                                        int deltaCol =
                                                eval.rangeIter.curCol - operand3.getFirstCol();

                                        int nRemain = nArgs - 3;
                                        operand4 = operand5;
                                        // Walks the remaining pairs two operands at a time after
                                        // the first criterion. continue search inside a do–while
                                        // jumps to the advance() test, so a failed pair moves on
                                        // to the next cell.
                                        while (nRemain > 1) {
                                            nRemain -= 2;
                                            operand2 = operand4.next();
                                            operand4 = operand2.next();
                                            operand4.resolve(eval);
                                            criteriaMatcher.setCriteria(operand4);
                                            if (!criteriaMatcher.matches(operand2.sheet.getCell(operand2.getFirstRow() +
                                                            deltaRow, operand2.getFirstCol() + deltaCol)))
                                                continue search;
                                        }
                                        // Only numbers take part in the maximum. An error cell
                                        // makes the result that error and stops the scan, and
                                        // other cells are ignored.
                                        Cell sourceCell = operand1.sheet.getCell(operand1.getFirstRow() + deltaRow, operand1.getFirstCol() + deltaCol);
                                        if (sourceCell != null) {
                                            if (sourceCell.isNumber()) {
                                                op.value = Math.max(op.value, sourceCell.value);
                                            } else if (sourceCell.isError()) {
                                                op.setError(sourceCell.getError());
                                                break;
                                            }
                                        }
                                    }
                                } while (eval.rangeIter.advance());
                            }
                        }
                        if (op.value == Double.NEGATIVE_INFINITY)
                            op.value = 0.0; // no matching number
                    }
                }


                // In range mode, the per-criterion results are copied into the criteria operand,
                // which is resized to the criterion grid's shape.
                if (bRangeEvaluate) {
                    operand3.resize(operand5.arrayGrid.rows(), operand5.arrayGrid.cols());
                    operand3.arrayGrid.copyFrom(operand5.arrayGrid);
                }
                break;
            }
            // Same structure as case 102, taking the minimum from a +∞ start.
            case 103: {
                operand1 = eval.firstArg();
                operand3 = operand1.next();
                operand5 = operand3.next();
                boolean bRangeEvaluate = (operand5.isReference() || operand5.isGrid());
                if (bRangeEvaluate) {
                    if (operand5.isReference()) {
                        if (operand5.getArray() == operand5.arrayGrid
                                || operand5.arrayGrid == null) {
                            operand5.arrayGrid = new CellGrid();
                        }
                        operand5.arrayGrid.copyFrom(operand5.getArray());
                    }
                }
                operand5.resolve(eval);
                boolean bRange2 = bRangeEvaluate || operand5.isNumber()
                        || operand5.isText() || operand5.isBoolean();

                if (!bRange2
                        || !operand3.isReference() || (nArgs >= 3 && (!operand1.isReference()
                        || operand1.getFirstRow() + operand1.getRowCount() > 1073741824 || operand1.getFirstCol() + operand1.getColCount() > 32768))) {
                    if (!operand3.isError())
                        operand3.setError((short) 3);
                } else if (nArgs < 3) {
                    operand1.copyFrom(operand3);
                }


                CriteriaMatcher criteriaMatcher = new CriteriaMatcher();


                ComplexCell op;
                for (int row = 0; row < (bRangeEvaluate ? operand5.arrayGrid.rows() : 1); row++) {
                    for (int col = 0; col < (bRangeEvaluate ? operand5.arrayGrid.cols() : 1); col++) {
                        if (bRangeEvaluate)
                            operand5.copyFrom(op = operand5.arrayGrid.get(row, col));
                        else
                            op = operand1;
                        operand5.resolve(eval);

                        op.setNumber(Double.POSITIVE_INFINITY);
                        if (operand5.isNumber()
                                || operand5.isText() || operand5.isBoolean()) {
                            eval.rangeIter.setRange(operand3.sheet,
                                    operand3.getFirstRow(), operand3.getFirstCol(),
                                    operand3.getLastRow(), operand3.getLastCol());
                            if (eval.rangeIter.hasCurrent()) {
                                eval.criteria.setCriteria(operand5);
                                search:
                                do {
                                    if (eval.criteria.matches(eval.rangeIter.curCell)) {
                                        int deltaRow =
                                                eval.rangeIter.curRow - operand3.getFirstRow();
                                        int deltaCol =
                                                eval.rangeIter.curCol - operand3.getFirstCol();

                                        int nRemain = nArgs - 3;
                                        operand4 = operand5;
                                        while (nRemain > 1) {
                                            nRemain -= 2;
                                            operand2 = operand4.next();
                                            operand4 = operand2.next();
                                            operand4.resolve(eval);
                                            criteriaMatcher.setCriteria(operand4);
                                            if (!criteriaMatcher.matches(operand2.sheet.getCell(operand2.getFirstRow() +
                                                            deltaRow, operand2.getFirstCol() + deltaCol)))
                                                continue search;
                                        }
                                        Cell sourceCell = operand1.sheet.getCell(operand1.getFirstRow() + deltaRow, operand1.getFirstCol() + deltaCol);
                                        if (sourceCell != null) {
                                            if (sourceCell.isNumber()) {
                                                op.value = Math.min(op.value, sourceCell.value);
                                            } else if (sourceCell.isError()) {
                                                op.setError(sourceCell.getError());
                                                break;
                                            }
                                        }
                                    }
                                } while (eval.rangeIter.advance());
                            }
                        }
                        if (op.value == Double.POSITIVE_INFINITY)
                            op.value = 0.0; // no matching number
                    }
                }


                if (bRangeEvaluate) {
                    operand3.resize(operand5.arrayGrid.rows(), operand5.arrayGrid.cols());
                    operand3.arrayGrid.copyFrom(operand5.arrayGrid);
                }
                break;
            }

            // Codes without a case leave the stack as it is.
            default:
                break;

        }
    }



    /**
     * Prepares the holiday grid in place for the day-count formulas of cases 20 and 29. Blanks,
     * weekday-1 and weekday-7 dates and repeats of an earlier cell become −1, and other cells are
     * floored to whole date serials. Returns 0, or stops at the first bad cell with 3 for a
     * non-number or 6 for an invalid date.
     */
    private static short truncateCells(Evaluator eval, Operand operand,
                                       DateFields date)
    {
        CellGrid range = operand.getArray();
        int rangeRowSize = 0;
        int rangeRows = 0;
        ComplexCell[] currRow = null;
        rangeRows = range.rows();
        rangeRowSize = range.cols();
        for (int i = 0; i < rangeRows; i++) {
            currRow = range.row(i);
            done:
            for (int j = 0; j < rangeRowSize; j++) {
                ComplexCell cell = currRow[j];
                if (cell.getType() == 0) {
                    cell.setNumber(-1);
                    continue;
                }
                if (!FunctionPack.toNumber(eval, cell)) {
                    return 3;
                }
                // d keeps the floored serial so that it can be compared with earlier cells.
                cell.value = Math.floor(cell.value);
                double d = cell.value;
                if (!date.setSerial(cell.value, 0)) {
                    return 6;
                }
                if (date.weekday == 1 || date.weekday == 7) {
                    cell.value = -1;
                    continue;
                }
                // mark duplicates of an earlier holiday
                search:
                for (int ii = 0; ii <= i; ii++) {
                    ComplexCell[] rowCells = range.row(ii);

                    for (int jj = 0; jj < rangeRowSize; jj++) {
                        // Scans earlier cells in row-major order and stops on reaching the current
                        // one. A match marks this cell −1, and continue done moves on to the next
                        // column, so of two cells holding the same serial only the first is kept.
                        if (ii == i && jj >= j)
                            break search;
                        if (rowCells[jj].value == d) {
                            cell.value = -1;
                            continue done;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Builds the holiday list for cases 40 and 41. Each cell is floored and checked as in
     * truncateCells, then added as the local-midnight millisecond time of its date unless its
     * DateFields weekday equals a weekend value plus one. Blanks become −1; returns 3 for a
     * non-number and 6 for an invalid date.
     */
    private static short collectHolidays(Evaluator eval, Operand operand,
                                         DateFields date, int[] weekend, ArrayList holidays) {
        CellGrid range = operand.getArray();
        int rangeRowSize = 0;
        int rangeRows = 0;
        ComplexCell[] currRow = null;
        rangeRows = range.rows();
        rangeRowSize = range.cols();
        for (int i = 0; i < rangeRows; i++) {
            currRow = range.row(i);
            for (int j = 0; j < rangeRowSize; j++) {
                ComplexCell cell = currRow[j];
                if (cell.getType() == 0) {
                    cell.setNumber(-1);
                    continue;
                }
                if (!FunctionPack.toNumber(eval, cell)) {
                    return 3;
                }
                cell.value = Math.floor(cell.value);
                if (!date.setSerial(cell.value, 0)) {
                    return 6;
                }
                // With the default {6, 0} weekend, weekday-1 and weekday-7 dates are marked −1 and
                // dropped before the general weekend test.
                if ((date.weekday == 1 || date.weekday == 7) && java.util.Arrays.equals(weekend, new int[] {6, 0})) {
                    cell.value = -1;
                    continue;
                }
                boolean exists = false;
                for (int k = 0; k < weekend.length; k++) {
                    int wd = weekend[k];
                    if (date.weekday == wd + 1) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // Calendar months are 0-based, hence month − 1. The time matches what the
                    // callers' cal.getTimeInMillis() gives for the same day.
                    holidays.add(new GregorianCalendar(date.year, date.month - 1, date.day).getTimeInMillis());
                }
            }
        }
        return 0;
    }

    // reads the first argument as a number written in the given base (10 digits, two's complement)
    private static boolean checkRange(Evaluator eval, int base, long lo, long hi) {
        // Returns true with the decimal value left in the first operand, or false with an error in
        // it (or its own error kept). lo and hi bound the decoded value.
        final Operand operand = eval.firstArg();
        double weight = 1.;
        long number;
        int position;

        // A blank argument is error 7 before resolving; a reference that resolves to blank later
        // reads as 0.
        if (operand.isEmpty()) {
            operand.setError((short) 7);
            return false;
        }
        operand.resolve(eval);

        // A number is read digit by digit, as if its decimal digits were digits of the base, so
        // only integers ≥ 0 whose every digit is below the base pass.
        if (operand.isNumber()) {
            if (operand.value < 0.) {
                operand.setError((short) 6);
                return false;
            } else if (operand.value != (number = (long) operand.value)) {
                operand.setError((short) 6);
                return false;
            } else {
                // value is cleared and rebuilt as the decoded total.
                operand.value = 0.;
            }

            // f is set for a ten-digit number above (base / 2) × 10^9, which makes the lower
            // digits count as complements (base − 1 − digit).
            final boolean f = number > (base / 2) * 1000000000L;
            long digit;

            for (position = 0; position < 10 && number > 0L; number /= 10, position++) {
                if ((digit = (number % 10)) >= base) {
                    operand.setError((short) 6);
                    return false;
                }
                // The tenth digit carries the sign: its top half is complemented and added, and
                // the total is negated minus one. In base 2, 1111111111 gives nine complemented
                // digits of 0, a tenth of 0, and −(0 + 1) = −1, while 1000000001 decodes to −511.
                if (position == 9 && digit >= base / 2) {
                    digit -= base / 2;
                    digit = (base / 2) - 1 - digit;
                    operand.value += digit * weight;
                    operand.value = -(operand.value + 1.);
                } else if (!f) {
                    operand.value += digit * weight;
                } else {
                    digit = (base - 1) - digit;
                    operand.value += digit * weight;
                }
                weight *= base;
            }

            // Digits left after ten positions, or a total outside lo..hi, give error 6.
            if (number > 0 || operand.value < lo || operand.value > hi) {
                operand.setError((short) 6);
                return false;
            }
        } else if (operand.isText()) {
            // Text is read from right to left through hexadecimal digit tables, with at most ten
            // characters allowed. The lower-case table is searched from index 10, so only a to f
            // match there.
            final CharBuffer cb = operand.text;
            int remaining = cb.size();

            if (remaining > 10 || remaining == 0) {
                operand.setError((short) 6);
                return false;
            }
            final char[] pc = cb.chars;
            char ch = pc[0];
            int digitIndex = "0123456789ABCDEF".indexOf(ch, 0);
            if (digitIndex == -1) {
                digitIndex = "0123456789abcdef".indexOf(ch, 10);
            }

            // For text, f is set when there are exactly ten characters and the first one is at
            // least base / 2.
            final boolean f = remaining == 10 && digitIndex >= (base / 2);
            double total = 0;

            while (remaining-- > 0) {

                ch = pc[remaining];
                if ((digitIndex = "0123456789ABCDEF".indexOf(ch, 0)) == -1) {
                    digitIndex = "0123456789abcdef".indexOf(ch, 10);
                }

                if (digitIndex == -1 || digitIndex >= base) {
                    operand.setError((short) 6);
                    return false;
                }

                // For example, in base 16, FFFFFFFFFF gives nine complemented F digits adding 0,
                // and the first character gives −(0 + 0 + 1) = −1.
                if (remaining == 0 && cb.size() == 10 && digitIndex >= base / 2) {
                    digitIndex -= base / 2;
                    total = -(total + ((base / 2) - 1 - digitIndex) * weight + 1.);
                } else if (!f) {
                    total += digitIndex * weight;
                } else {
                    total += ((base - 1) - digitIndex) * weight;
                }

                weight *= base;
            }

            if (total < lo || total > hi) {
                operand.setError((short) 6);
                return false;
            }

            operand.setNumber(total);
        } else if (operand.isEmpty()) {
            // A reference to a blank cell resolves to empty and reads as 0.
            operand.setNumber(0.);
        } else if (operand.isError()) {
            // An error argument keeps its own code.
            return false;
        } else {
            // Any other type is error 3.
            operand.setError((short) 3);
            return false;
        }
        return true;
    }

    /**
     * Writes the operand's value as text in the given base, right-aligned in digits characters,
     * and gives error 6 on overflow. With digits −1 only the significant digits are kept. Negative
     * values always get ten digits holding the complement of −(value + 1), which is the
     * two's-complement form. For example, 10 in base 2 with −1 gives 1010, and −1 gives
     * 1111111111.
     */
    private static void formatBaseDigits(Operand operand, int base, int digits)
    {
        long number;
        final boolean negative = (number = (long) operand.value) < 0;

        if (negative) {
            digits = 10;
            // −(number + 1) turns the negative value into the one whose digit complements spell
            // it: −1 becomes 0, and every digit of 0 complements to base − 1.
            number = -(number + 1);
        }

        int position = (digits <= 0) ? 10 : digits;
        CharBuffer cb = operand.resetText(position);
        cb.setLength(position);

        // With digits −1 the loop writes at least one digit, so 0 gives "0". With a positive count
        // it fills every position, leading zeros included, so 10 in base 2 with 8 gives 00001010.
        while (position > 0 && (digits > 0 || number > 0 || position == 10)) {

            --position;
            int digit = (int) (number % base);

            if (negative) {
                digit = (base - 1) - digit;

                if (digits == 0) {
                    digit += base;
                }
            }

            cb.chars[position] = "0123456789ABCDEF".charAt(digit);
            number /= base;
        }

        // Digits still left mean the value did not fit. For example, 300 in base 16 with 2 writes
        // 2C and leaves 1.
        if (number > 0) {
            operand.setError((short) 6);
        }

        // Without a count the buffer was sized for ten characters and filled from the right, so
        // only the written tail is kept.
        if (digits == -1 && position > 0) {
            cb.keepTail(10 - position);
        }
    }

    /**
     * Scans unitNames from the highest index down and returns the first match, so the highest of
     * several equal entries wins. Returns −1 when nothing matches.
     */
    private static short findUnitIndex(CharBuffer textCharBuffer) {
        short inDex;
        for (inDex = 47; inDex >= 0 && !textCharBuffer.matches(unitNames[inDex]); inDex--) {
        }
        return inDex;
    }
}

/*
 * Evaluates a set of worksheet functions in one class, where the byte opcode picks a branch in one
 * of two evaluate overloads. The first overload works on arg[argTop] or on operands popped from or
 * peeked on the evaluator stack. The second also receives the parameter count and finds the stack
 * slot of the first argument. Every branch writes its result or a short error code back into an
 * argument Operand. Text such as CELL info types, DOCUMENT features and DATEDIF units is mapped to
 * an index by a linear scan over a CharBuffer table. The statistics path runs collectStatistics,
 * then scanSheetRange and accumulateValue for each value, then storeStatistic, and these share
 * running totals kept in Evaluator fields.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellAddress;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.RowData;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.pivot.FieldSet;
import com.selnotia.util.CaseConverter;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.DateFields;
import com.selnotia.util.UnicodeCharSet;

/**
 * Built-in worksheet functions, dispatched by opcode.
 */
class BuiltinFunction extends BuiltinFunc {
	/**
	 * Selects the branch in both evaluate methods; several ids share one opcode, so the id alone
	 * does not pick the code path.
	 */
	byte opcode;

	/**
	 * Indices into cellPropertyNames; each constant must equal the position of its name in that
	 * array, or the CELL switch would act on the wrong property.
	 */
	private static final int CELL_ATR_ACROSS = 0;

	private static final int CELL_ATR_ADDRESS = 1;

	private static final int CELL_ATR_BACKGROUNDCOLOR = 2;

	private static final int CELL_ATR_BOLD = 3;

	private static final int CELL_ATR_BOTTOMBORDER = 4;

	private static final int CELL_ATR_BOTTOMBORDERCOLOR = 5;

	private static final int CELL_ATR_COL = 6;

	private static final int CELL_ATR_COLOR = 7;

	private static final int CELL_ATR_CONTENTS = 8;

	private static final int CELL_ATR_COORD = 9;

	private static final int CELL_ATR_DATATYPE = 10;

	private static final int CELL_ATR_FILEDATE = 11;

	private static final int CELL_ATR_FILENAME = 12;

	private static final int CELL_ATR_FONTFACE = 13;

	private static final int CELL_ATR_FONTSIZE = 14;

	private static final int CELL_ATR_FORMAT = 15;

	private static final int CELL_ATR_FORMULATYPE = 16;

	private static final int CELL_ATR_HALIGN = 17;

	private static final int CELL_ATR_HEIGHT = 18;

	private static final int CELL_ATR_ITALIC = 19;

	private static final int CELL_ATR_LEFTBORDER = 20;

	private static final int CELL_ATR_LEFTBORDERCOLOR = 21;

	private static final int CELL_ATR_ORIENTATION = 22;

	private static final int CELL_ATR_PARENTHESES = 23;

	private static final int CELL_ATR_PATTERN = 24;

	private static final int CELL_ATR_PATTERNCOLOR = 25;

	private static final int CELL_ATR_PREFIX = 26;

	private static final int CELL_ATR_PROTECT = 27;

	private static final int CELL_ATR_RIGHTBORDER = 28;

	private static final int CELL_ATR_RIGHTBORDERCOLOR = 29;

	private static final int CELL_ATR_ROTATION = 30;

	private static final int CELL_ATR_ROW = 31;

	private static final int CELL_ATR_SHEET = 32;

	private static final int CELL_ATR_SHEETNAME = 33;

	private static final int CELL_ATR_TEXTCOLOR = 34;

	private static final int CELL_ATR_TOPBORDER = 35;

	private static final int CELL_ATR_TOPBORDERCOLOR = 36;

	private static final int CELL_ATR_TYPE = 37;

	private static final int CELL_ATR_UNDERLINE = 38;

	private static final int CELL_ATR_VALIGN = 39;

	private static final int CELL_ATR_WIDTH = 40;

	private static final int CELL_ATR_WRAP = 41;

	/**
	 * Equals cellPropertyNames.length, so it is the index the name search ends on when no name
	 * matches.
	 */
	private static final int CELL_ATR_ILLEGAL_NAME = 42;

	private static final CharBuffer[] cellPropertyNames = { new CharBuffer("across"), new CharBuffer("address"), new CharBuffer("backgroundcolor"), new CharBuffer("bold"), new CharBuffer("bottomborder"), new CharBuffer("bottombordercolor"), new CharBuffer("col"), new CharBuffer("color"), new CharBuffer("contents"), new CharBuffer("coord"), new CharBuffer("datatype"), new CharBuffer("filedate"), new CharBuffer("filename"), new CharBuffer("fontface"), new CharBuffer("fontsize"), new CharBuffer("format"), new CharBuffer("formulatype"), new CharBuffer("halign"), new CharBuffer("height"), new CharBuffer("italic"), new CharBuffer("leftborder"), new CharBuffer("leftbordercolor"), new CharBuffer("orientation"), new CharBuffer("parentheses"), new CharBuffer("pattern"), new CharBuffer("patterncolor"), new CharBuffer("prefix"), new CharBuffer("protect"), new CharBuffer("rightborder"),
			new CharBuffer("rightbordercolor"), new CharBuffer("rotation"), new CharBuffer("row"), new CharBuffer("sheet"), new CharBuffer("sheetname"), new CharBuffer("textcolor"), new CharBuffer("topborder"), new CharBuffer("topbordercolor"), new CharBuffer("type"), new CharBuffer("underLine"), new CharBuffer("valign"), new CharBuffer("width"), new CharBuffer("wrap") };

	/**
	 * Indices into documentPropertyNames; only these features have a branch, and any other known
	 * name falls to the default error.
	 */
	private static final int DOC_FEATURE_DIRECTORY = 6;

	private static final int DOC_FEATURE_OSRETURNCODE = 16;

	private static final int DOC_FEATURE_OS_VERSION = 17;

	private static final int DOC_FEATURE_RECALC = 18;

	private static final int DOC_FEATURE_RELEASE = 19;

	private static final int DOC_FEATURE_SYSTEM = 26;

	/**
	 * Equals the 31 entries of documentPropertyNames, so it is the value left when no name
	 * matches.
	 */
	private static final int DOC_FEATURE_ILLEGAL_NAME = 31;

	private static final CharBuffer[] documentPropertyNames = { new CharBuffer("author"), new CharBuffer("creation-date"), new CharBuffer("editing-time"), new CharBuffer("dbreturncode"), new CharBuffer("dbdrivermessage"), new CharBuffer("dbrecordcount"), new CharBuffer("directory"), new CharBuffer("last-revision-by"), new CharBuffer("last-revision-date"), new CharBuffer("macro-step"), new CharBuffer("macro-trace"), new CharBuffer("memavail"), new CharBuffer("memused"), new CharBuffer("mode"), new CharBuffer("numfile"), new CharBuffer("origin"), new CharBuffer("osreturncode"),
			new CharBuffer("osversion"), new CharBuffer("recalc"), new CharBuffer("release"), new CharBuffer("setup-user-name"), new CharBuffer("screen-height"), new CharBuffer("screen-width"), new CharBuffer("selection"), new CharBuffer("selection-part"), new CharBuffer("selection-type"), new CharBuffer("system"), new CharBuffer("totmem"), new CharBuffer("windir"), new CharBuffer("worksheet-number"), new CharBuffer("worksheet-size") };

	/**
	 * Indices into datePartNames, in the same order as that array.
	 */
	private static final int DATE_PART_Y = 0;

	private static final int DATE_PART_M = 1;

	private static final int DATE_PART_D = 2;

	private static final int DATE_PART_MD = 3;

	private static final int DATE_PART_YM = 4;

	private static final int DATE_PART_YD = 5;

	private static final CharBuffer[] datePartNames = { new CharBuffer("Y"), new CharBuffer("M"), new CharBuffer("D"), new CharBuffer("MD"), new CharBuffer("YM"), new CharBuffer("YD") };

	/**
	 * Indexed by CellFormat.getFormatIndex() for CELL "prefix", so a format index must stay below
	 * 7.
	 */
	private static final String[] alignPrefixes = { "'", "'", "^", "\"", "\\", "'", "^" };

	/**
	 * Symbol values in the same order as the letters "IVXLCDM" used by appendRoman, so index k of
	 * this array and of that string belong together.
	 */
	private static final short[] romanValues = { 1, 5, 10, 50, 100, 500, 1000 };

	/**
	 * Row k holds the subtractive values allowed at ROMAN type k, each row ended by a 0 that stops
	 * the scan in appendRoman.
	 */
	private static final short[][] romanSubtractiveValues = { { 4, 9, 40, 90, 400, 900, 0 }, { 45, 95, 450, 950, 0 }, { 49, 99, 490, 990, 0 }, { 495, 995, 0 }, { 499, 999, 0 } };

	/**
	 * Parallel to romanSubtractiveValues: a subtractive form is used only while the remaining
	 * number is at most this limit.
	 */
	private static final short[][] romanSubtractiveLimits = { { 4, 9, 49, 99, 499, 999 }, { 49, 99, 499, 999 }, { 49, 99, 499, 999 }, { 499, 999 }, { 499, 999 } };

	/**
	 * Symbols parallel to romanSubtractiveValues, such as IV for 4 or IM for 999.
	 */
	private static final String[][] romanSubtractiveSymbols = { { "IV", "IX", "XL", "XC", "CD", "CM" }, { "VL", "VC", "LD", "LM" }, { "IL", "IC", "XD", "XM" }, { "VD", "VM" }, { "ID", "IM" } };

	// Creates the built-in function instances with their ids and opcodes.
	BuiltinFunction() {
		new BuiltinFunction((short) 337, (byte) 0).writeFlags = 4128;
		new BuiltinFunction((short) 342, (byte) 1).writeFlags = 4128;
		new BuiltinFunction((short) 343, (byte) 2).writeFlags = 4128;
		new BuiltinFunction((short) 75, (byte) 3).writeFlags = 4128;
		// Two entries, ids 358 and 359, get a different writeFlags value and also set argFlags;
		// every other entry shares one writeFlags value.
		BuiltinFunction lookupFunc = new BuiltinFunction((short) 358, (byte) 10);
		lookupFunc.writeFlags = 4144;
		lookupFunc.argFlags = 16;
		new BuiltinFunction((short) 125, (byte) 5).writeFlags = 4128;
		new BuiltinFunction((short) 347, (byte) 4).writeFlags = 4128;
		new BuiltinFunction((short) 244, (byte) 5).writeFlags = 4128;
		new BuiltinFunction((short) 344, (byte) 0).writeFlags = 4128;
		new BuiltinFunction((short) 354, (byte) 1).writeFlags = 4128;
		BuiltinFunction convertFunc = new BuiltinFunction((short) 359, (byte) 2);
		convertFunc.writeFlags = 4144;
		convertFunc.argFlags = 16;
		new BuiltinFunction((short) 228, (byte) 3).writeFlags = 4128;
		new BuiltinFunction((short) 267, (byte) 4).writeFlags = 4128;
		new BuiltinFunction((short) 351, (byte) 6).writeFlags = 4128;
		new BuiltinFunction((short) 205, (byte) 6).writeFlags = 4128;
		new BuiltinFunction((short) 206, (byte) 7).writeFlags = 4128;
		new BuiltinFunction((short) 207, (byte) 7).writeFlags = 4128;
		new BuiltinFunction((short) 208, (byte) 8).writeFlags = 4128;
		new BuiltinFunction((short) 209, (byte) 9).writeFlags = 4128;
		new BuiltinFunction((short) 210, (byte) 8).writeFlags = 4128;
		new BuiltinFunction((short) 211, (byte) 9).writeFlags = 4128;
		new BuiltinFunction((short) 214, (byte) 10).writeFlags = 4128;
		new BuiltinFunction((short) 215, (byte) 11).writeFlags = 4128;
		new BuiltinFunction((short) 505, (byte) 15).writeFlags = 4128;
	}

	BuiltinFunction(short id, byte opcode) {
		super(id);
		this.opcode = opcode;
	}

	/**
	 * Fixed-arity form: each branch reads arg[argTop] or pops its operands from the evaluator, and
	 * leaves the result in the first argument's operand.
	 */
	@Override
	public void evaluate(Evaluator env, Operand[] arg, int argTop) {
		switch (opcode) {

		case 0: {
			env.power();
			/* handled entirely in Evaluator */
			break;
		}

		case 1: { // RADIANS: numeric conversion: degrees to radians.

			Operand oper = arg[argTop];
			if (oper.toNumber(env)) {

				// 180 degrees becomes Math.PI; a non-numeric operand is left as toNumber left it.
				oper.value = degreesToRadians(oper.value);

			}

			break;

		}

		case 2: { // DEGREES: numeric conversion: radians to degrees.

			Operand oper = arg[argTop];
			if (oper.toNumber(env)) {
				oper.value = radiansToDegrees(oper.value);
			}

			break;

		}

		case 3: { // database criteria: number of matching records

			Operand oper = arg[argTop];

			// Only a reference gets a count, and an area count of 0 is an error; a value that is
			// neither a reference nor an error becomes error 3.
			if (oper.isReference()) {
				if (FunctionPack.areaCount(oper) > 0) {
					oper.setInteger(FunctionPack.areaCount(oper));
				} else {
					oper.setError((short) 1);
				}
			} else {
				// an existing error is kept
				if (!oper.isError()) {
					oper.setError((short) 3);
				}
			}

			break;

		}

		case 4: {

			final Operand oper = arg[argTop];

			if (!oper.isReference()) {
				break;
			}

			// Cell total of the area, in double so that rows times columns cannot overflow int,
			// e.g. 3 rows by 4 columns gives 12.
			double sum = (double) oper.getRowCount() * oper.getColCount();
			env.countNonBlank(oper);

			// If countNonBlank left a number in the operand, it is taken from the total: 12 cells
			// with 5 non-blank gives 7.
			if (oper.isNumber()) {
				oper.value = sum - oper.value;
			}

			break;

		}

		case 5: { // DOCUMENT: retrieve document functions.

			Operand oper = arg[argTop];

			if (!oper.toText(env)) {
				oper.setError((short) 3);
				break;
			}

			final CharBuffer name = oper.text;

			// convert string to internal function code and evaluate

			int propNum;
            // Stops at the first matching name, or at DOC_FEATURE_ILLEGAL_NAME when none matches.
            for(propNum = 0; propNum < DOC_FEATURE_ILLEGAL_NAME; ++propNum)
				if (documentPropertyNames[propNum].matches(name))
					break;

			switch (propNum) {

			case DOC_FEATURE_DIRECTORY: {
				putSystemProperty(oper, "user.dir");
				break;
			}

			case DOC_FEATURE_SYSTEM: {
				putSystemProperty(oper, "os.name");
				break;
			}

			case DOC_FEATURE_OS_VERSION: {
				putSystemProperty(oper, "os.version");
				break;
			}

			case DOC_FEATURE_RELEASE:
				FunctionPack.setString(oper, "2.2.8");
				break;

			case DOC_FEATURE_OSRETURNCODE: {
				oper.setNumber(0.0);
				break;
			}

			case DOC_FEATURE_RECALC: {
				FunctionPack.setString(oper, env.book.isRecalcOnLoad() ? "Automatic" : "Manual");
				break;
			}

			case DOC_FEATURE_ILLEGAL_NAME: {
				oper.setError((short) 3);
				break;
			}

			// A known feature name with no branch here yields error 7, while an unknown name
			// yields error 3.
			default:
				oper.setError((short) 7);
			} // switch

			break;

		}

		case 6: { // DATEDIF

			// Needs the two date serials plus a unit text in the third slot; otherwise an argument
			// error is set.
			if (!(env.checkArgs(2, argTop) && arg[argTop + 2].toText(env))) {
				env.setArgError(3, argTop);
				break;
			}

			Operand oper = arg[argTop];
			// Serials are truncated to whole days, so a time part is dropped before any
			// difference.
			int arg0 = (int) oper.value;
			int arg1 = (int) arg[argTop + 1].value;
			CharBuffer method = arg[argTop + 2].text;

			DateFields dts = env.dateStart;
			DateFields dte = env.dateEnd;

			// Fails with error 6 if either serial is not a valid date or the end comes before the
			// start.
			if (!(dts.setSerial((double) arg0, 0) && dte.setSerial((double) arg1, 0) && arg1 >= arg0)) {
				oper.setError((short) 6);
				break;
			}

			int sel;
			// Leaves sel at 6 when the unit matches no name, which reaches the default error
			// branch.
			for (sel = 0; sel < 6; ++sel) {
				final CharBuffer datePartName = datePartNames[sel];
				if (datePartName.matches(method)) {
					break;
				}
			}

			switch (sel) {

			case DATE_PART_Y: {
				// whole years, one less if the anniversary is not yet reached
				oper.setInteger(dte.year - dts.year - (dte.month >= dts.month && (dte.month != dts.month || dte.day >= dts.day) ? 0 : 1));
				break;
			}

			case DATE_PART_M: {
				// Whole months, one less if the end day is before the start day: Jan 31 to Mar 30
				// of one year gives 2 - 1 = 1.
				oper.setInteger(12 * (dte.year - dts.year) + (dte.month - dts.month) - (dte.day >= dts.day ? 0 : 1));
				break;
			}

			case DATE_PART_D: {
				oper.setInteger(arg1 - arg0);
				break;
			}

			case DATE_PART_MD: {

				// Day difference ignoring months: Jan 20 to Mar 5, 2023 borrows February's 28
				// days, 5 + 28 - 20 = 13.
				short day1 = dts.day;
				short day2 = dte.day;
				if (day2 >= day1) {
					oper.setInteger(day2 - day1);
				} else {
					// Days in the previous month, wrapping January back to December.
					int pm = dte.month - 1 == 0 ? 12 : dte.month - 1;
					oper.setInteger(day2 + DateFields.daysInMonth(pm, dte.year) - day1);
				}
				break;
			}

			case DATE_PART_YM: {
				// Months ignoring years: Nov 10 to Feb 5 gives (2 - 11) + 12 - 1 = 2.
				int diff = (dte.month - dts.month) + (dte.month > dts.month ? 0 : 12) - (dte.day >= dts.day ? 0 : 1);
				// Same month with a later or equal end day yields 0 + 12 - 0, which is folded back
				// to 0.
				if (diff == 12) {
					diff = 0;
				}
				oper.setInteger(diff);
				break;
			}

			case DATE_PART_YD: {

				int days1 = dts.dayOfYear();
				int days2 = dte.dayOfYear();

				// Day-of-year difference ignoring years; the leap-day checks below keep a Feb 29
				// of only one of the two years from skewing the count.
				if (days2 >= days1) {
					// leap day of the start year is not counted when the end year has none
					if (DateFields.isLeapYear(dts.year) && !DateFields.isLeapYear(dte.year) && dts.month > 2 && dte.month > 2) {
						days1 -= 1;
					}

					// leap day of the end year is not counted when the start year has none
					if (!DateFields.isLeapYear(dts.year) && DateFields.isLeapYear(dte.year) && dte.month >= 3) {
						days2 -= 1;
					}

					oper.setInteger(days2 - days1);
				} else {
					// Wraps past year end using the start year's length: Dec 1, 2023 (day 335) to
					// Jan 10, 2024 (day 10) gives 10 + 365 - 335 = 40.
					int leapDayAdjust = 365;
					if (DateFields.isLeapYear(dts.year)) {
						leapDayAdjust = 366;
					}
					oper.setInteger((days2 + leapDayAdjust) - days1);
				}
				break;
			}

			default: { // Illegal method
				oper.setError((short) 6);

				break;
			}

			}

			break;

		} // case 6:

		case 7: { // REPLACE

			// Operands come off the stack last argument first, so the new text is popped before
			// the count, the start and the old text.
			Operand newText = env.popOperand();
			Operand numChars = env.popOperand();
			Operand startPos = env.popOperand();
			Operand oldText = env.popOperand();

			if (!(oldText.toText(env) && FunctionPack.nonNegative(env, startPos) && FunctionPack.nonNegative(env, numChars) && newText.toText(env))) {
				env.setArgError(4, argTop);
				return;
			}

			int start = (int) startPos.value;
			int count = (int) numChars.value;

			// A start of 0 passes the non-negative check but has no 1-based meaning, so it is
			// rejected here.
			if (start == 0) {
				oldText.setError((short) 3);
				break;
			}

			// Converts the 1-based start to a zero-based offset: start 3 with count 2 replaces the
			// third and fourth characters.
			FunctionPack.replaceRun(oldText, start - 1, count, FunctionPack.str(newText));
			break;

		}

		case 8: { // MID

			// Popped last argument first: ret holds the character count and i_charCount holds the
			// 1-based start position.
			Operand ret = env.popOperand();

			Operand i_charCount = env.popOperand();

			Operand i_srcString = env.popOperand();

			if (i_srcString.toText(env) && FunctionPack.nonNegative(env, i_charCount) && FunctionPack.nonNegative(env, ret)) {
				// Start 2 with count 3 on "abcdef" hands keepRun zero-based offset 1 and count 3.
				int start = (int) i_charCount.value - 1;
				int count = (int) ret.value;

				if (start < 0) {
					i_srcString.setError((short) 3);
					break;
				}

				FunctionPack.keepRun(i_srcString, start, count);
			} else {
				env.setArgError(3, argTop);
			}

			break;

		}

		case 9: { // LEN
			// A null from peekText means the top operand could not be taken as text, and the stack
			// is left unchanged.
			Operand oper = env.peekText();

			if (oper != null) {
				oper.setInteger(oper.text.charCount());
			}
			break;
		}

		case 10: { // in-place case conversion of text, mode 1
			Operand oper = env.peekText();
			if (oper == null) {
				break;
			}

			// Converted characters go into a new buffer, which then replaces the operand text in
			// one step.
			CharBuffer pbuf = new CharBuffer();
			CaseConverter st = new CaseConverter(oper.text.toString(), (short) 1);
			char c;

			// CaseConverter signals the end of its input by returning char 0.
			while ((c = st.nextChar()) != (char) 0) {
				pbuf.appendChar(c);
			}

			oper.setText(pbuf);
			st.clear();

			break;
		}

		case 11: { // in-place case conversion of text, mode 2
			Operand oper = env.peekText();
			if (oper == null) {
				break;
			}

			CharBuffer tbuf = new CharBuffer();
			CaseConverter st = new CaseConverter(oper.text.toString(), (short) 2);
			char c;

			while ((c = st.nextChar()) != (char) 0) {
				tbuf.appendChar(c);
			}

			oper.setText(tbuf);
			st.clear();

			break;

		}

		case 15: { // ROMAN to Arabic number conversion.

			final Operand oper = arg[argTop];
			if (!(oper.toText(env))) {
				break;
			}

			final CharBuffer name = oper.text;

			long current, previous;

			current = 0;
			previous = 1000;
			long n = 0;
			// Each numeral is added, and a larger one after a smaller one takes the smaller one
			// back twice, since it was already added once: "XIV" gives 10, 11, then 11 + 5 - 2 =
			// 14.
			for (int i = 1; i <= name.length(); i++) {
				char c = name.charAt(i - 1);
				if (c == 'I') {
					current = 1;
				} else if (c == 'V') {
					current = 5;
				} else if (c == 'X') {
					current = 10;
				} else if (c == 'L') {
					current = 50;
				} else if (c == 'C') {
					current = 100;
				} else if (c == 'D') {
					current = 500;
				} else if (c == 'M') {
					current = 1000;
				} // else if

				// previous starts at 1000, so the first numeral is never treated as subtractive.
				if (current > previous) {
					n = (n + current) - (2 * previous);
				} else {
					n = n + current;
				}
				previous = current;
			}
			oper.setNumber(n);

			break;

		}

		default:
			break;
		}
	}

	@Override
	public void evaluate(Evaluator env, Operand[] arg, int argTop, int parmCount) {

		// Stack slot of the first argument, since the stack top holds the last one: with the top
		// at 10 and 3 parameters, base is 8.
		final int base = env.top.stackPos - (parmCount - 1);

		switch (opcode) {

		case 0: { // statistics over the remaining arguments, function 1..11 or 101..111

			final Operand oper = arg[argTop];

			if (!(oper.toNumber(env))) {
				break;
			}

			int arg0 = (int) oper.value;

			// Function numbers 101 to 111 also leave out hidden rows and are then mapped to 1 to
			// 11, so 109 becomes 9 with hidden rows skipped.
			env.skipHidden = arg0 > 100;
			if (arg0 < 112 && arg0 > 100) {
				arg0 = arg0 - 100;
			}

			if (arg0 < 1 || arg0 > 11) {
				oper.setError((short) 3);
				break;
			}

			// The remaining parmCount - 1 operands follow the function number; the first of them
			// receives the result.
			Operand first = oper.next();
			collectStatistics(env, arg0, parmCount - 1, first);
			// Moves the statistic from the first value operand back into the function-number slot
			// that the caller reads.
			oper.copyOperand(first);

			break;

		}

		case 1: { // ROMAN
			Operand oper = arg[argTop];

			if (!(oper.evaluateIndex(env))) {
				break;
			}

			int arg0 = (int) oper.value;

			int type = 0;

			// A boolean FALSE as second argument selects type 4 and TRUE keeps type 0; a number
			// must lie in 0 to 4.
			if (parmCount == 2) {
				final Operand arg1 = arg[argTop + 1];
				if (arg1.isBoolean()) {
					if (arg1.value == 0) {
						type = 4;
					}
				} else {
					if (arg1.toNumber(env)) {
						type = (int) arg1.value;

						if (type < 0 || type > 4) {
							oper.setError((short) 3);
							break;
						}
					} else {
						oper.setError((short) 3);
						break;
					}
				}
			}

			// 0 is allowed and produces empty text, since appendRoman's loop does not run.
			if (arg0 < 0 || arg0 > 3999) {
				oper.setError((short) 3);
				break;
			}
			// 15 characters fit the longest result in range, MMMDCCCLXXXVIII for 3888.
			oper.setText(new CharBuffer(15));
			appendRoman(arg0, type, oper.text);

			break;
		}

		case 2: {

			Operand oper = arg[argTop];

			if (!(oper.toText(env))) {
				// An error already in the operand keeps its own code; any other failure becomes
				// error 3.
				oper.setError((short) (oper.isError() ? oper.getErrorCode() : 3));
				break;
			}

			// In non-strict mode, non-empty second-argument text that does not convert to a number
			// replaces the result; otherwise the result is set from arg1.value.
			if (parmCount == 2 && !env.strict) {
				final Operand arg1 = arg[argTop + 1];
				if (arg1.toText(env)) {
					final CharBuffer friendlyName = arg1.text;
					if (!friendlyName.isEqual("") && !arg1.toNumber(env)) {
						oper.setText(friendlyName);
					} else {
						oper.setNumber(arg1.value);
					}
				} else {
					oper.setError(arg1.isError() ? arg1.getErrorCode() : (short) 3);
				}
			}
			break;
		}

		// sum of the element-wise products of equally sized matrices
		case 3: {

			Operand oper = arg[argTop];

			// Every argument must turn into a matrix; the first failure makes the whole result
			// error 3.
			for (int i = 0; i < parmCount; i++) {
				if (!FunctionPack.toMatrix(arg[argTop + i])) {
					oper.setError((short) 3);
					return;
				}
			}

			int rank;

			CellGrid result = oper.arrayGrid;

			int row, col;
			row = result.rows();
			col = result.cols();

			// Each further matrix must match the first one's size and is multiplied element by
			// element into it, so the first grid ends up holding the products.
			for (int i = 1; i < parmCount; i++) {
				CellGrid other = arg[argTop + i].arrayGrid;

				if (!(other.rows() == row && other.cols() == col)) {
					oper.setError((short) 3);
					return;
				}

				// Multiply into the first matrix
				for (rank = 0; rank < row; rank++) {

					ComplexCell[] A = result.row(rank);
					ComplexCell[] B = other.row(rank);

					for (int j = 0; j < col; j++) {

						if (A[j].isError() || B[j].isError()) {
							A[j].setError((short) 7);
						} else if (((rank == 1) && !(A[j]).isNumber()) || !(B[j]).isNumber()) {
							(A[j]).setNumber(0.0);
						} else {
							(A[j]).value *= B[j].value;
						}

					}

				}

			}

			// Sums the product grid: {1,2} with {3,4} gives 3 + 8 = 11, and the first error cell
			// met ends the sum with that cell's code.
			double sum = 0.0;

			// Standard summation
			for (rank = 0; rank < row; rank++) {

				final ComplexCell[] ceeArr = result.row(rank);

				for (int j = 0; j < col; j++) {
					final ComplexCell cee = ceeArr[j];

					if (cee.isNumber()) {
						sum += cee.value;
					} else if (cee.isError()) {
						oper.setError(cee.getErrorCode());
						return;
					}
				}

			}

			// Return summation
			oper.setNumber(sum);

			break;
		} // case 3:

		case 4: {
			arg[argTop].setError((short) 7);
			break;
		}

		case 5: { // CELL

			Operand oper = arg[argTop];

			Operand oper1 = arg[argTop + 1];

			if (!oper.toText(env)) {
				break;
			}

			// With two arguments the second must be a reference; any other value, such as an
			// error, is copied into the result as it is.
			if (parmCount == 2) {
				if (!oper1.isReference()) {
					oper.copyOperand(oper1);
					break;
				}
			} else {
				// if the reference is omitted, use the current cell
				if (env.sheet != null) {
					oper1.setReference(env.sheet, env.row, env.col, env.row, env.col);
				} else {
					oper1.setReference(env.sheet, env.row, env.col, env.row, env.col);
				}
			}

			final CharBuffer name = oper.text;

			// convert string to internal function code and evaluate
			int propNum;
            // Stops at the first matching info type, or at CELL_ATR_ILLEGAL_NAME if none matches.
            for(propNum = 0; propNum < CELL_ATR_ILLEGAL_NAME; ++propNum)
				if (cellPropertyNames[propNum].matches(name))
					break;

			// Only the top-left cell of the reference is examined, even for a larger range.
			int row = oper1.getFirstRow();
			int col = oper1.getFirstCol();

			WorksheetImpl sheet = oper1.sheet;
			if (sheet == null) {
				oper.setError((short) 4);
				return;
			}

			Workbook book = sheet.book;
			Cell cell = sheet.getCell(row, col);

			CellFormat fmt;

			// A missing cell uses the workbook's active style, so format-based answers still have
			// a format to read.
			if (cell == null) {
				fmt = book.getActiveStyle();
			} else {
				fmt = cell.format;
			}

			switch (propNum) {

			// Info types that yield error 7 here, like FORMAT below.
			case CELL_ATR_ACROSS:
			case CELL_ATR_BACKGROUNDCOLOR:
			case CELL_ATR_BOLD:
			case CELL_ATR_BOTTOMBORDER:
			case CELL_ATR_BOTTOMBORDERCOLOR:

			case CELL_ATR_COORD:
			case CELL_ATR_DATATYPE:
			case CELL_ATR_FILEDATE:
			case CELL_ATR_FILENAME:

			case CELL_ATR_FONTFACE:
			case CELL_ATR_FONTSIZE:
			case CELL_ATR_FORMULATYPE:
			case CELL_ATR_HALIGN:
			case CELL_ATR_HEIGHT:

			case CELL_ATR_ITALIC:
			case CELL_ATR_LEFTBORDER:
			case CELL_ATR_LEFTBORDERCOLOR:
			case CELL_ATR_ORIENTATION:

			case CELL_ATR_PATTERN:
			case CELL_ATR_PATTERNCOLOR:
			case CELL_ATR_RIGHTBORDER:
			case CELL_ATR_RIGHTBORDERCOLOR:
			case CELL_ATR_ROTATION:

			case CELL_ATR_SHEET:
			case CELL_ATR_SHEETNAME:
			case CELL_ATR_TEXTCOLOR:

			case CELL_ATR_TOPBORDER:
			case CELL_ATR_TOPBORDERCOLOR:
			case CELL_ATR_UNDERLINE:
			case CELL_ATR_VALIGN:
			case CELL_ATR_WRAP: {
				oper.setError((short) 7);
				break;
			}

			case CELL_ATR_ADDRESS: {
				// name is the operand's own text buffer, so the absolute address is written
				// straight into the result.
				name.clear();
				CellAddress.append(oper1.getFirstRow(), oper1.getFirstCol(), true, true, name);
				break;
			}

			case CELL_ATR_COL: {
				// Row and column are zero-based internally, so column index 0 is reported as 1.
				oper.setInteger(col + 1);
				break;
			}

			case CELL_ATR_COLOR: {
				Cell colorCell = sheet.getCell(row, col);
				CellFormat colorFmt;
				if (colorCell == null) {
					colorFmt = book.getActiveStyle();
				} else {
					colorFmt = colorCell.format;
				}

				oper.setInteger(colorFmt.numberFormat != null && colorFmt.numberFormat.hasNegativeColor() ? 1 : 0);
				break;
			}

			case CELL_ATR_CONTENTS: {
				// Narrows the reference to the one top-left cell, resolves its value and copies it
				// into the result.
				oper1.setReference(sheet, row, col, row, col); oper1.resolve(env); oper.copyOperand(oper1);
				break;
			}

			case CELL_ATR_FORMAT: {
				oper.setError((short) 7);
				break;
			}

			case CELL_ATR_PARENTHESES: {
				Cell parenCell = sheet.getCell(row, col);
				CellFormat parenFmt;
				if (parenCell == null) {
					parenFmt = book.getActiveStyle();
				} else {
					parenFmt = parenCell.format;
				}

				oper.setInteger(parenFmt.numberFormat != null && parenFmt.numberFormat.hasParentheses() ? 1 : 0);
				break;
			}

			case CELL_ATR_PREFIX: {

				// Only formula cells get an alignment prefix, looked up by their format index;
				// every other cell gives empty text.
				if (cell == null || !cell.hasFormula()) {
					FunctionPack.setString(oper, "");
				} else {
					FunctionPack.setString(oper, alignPrefixes[fmt.getFormatIndex()]);
				}

				break;
			}

			case CELL_ATR_PROTECT: {
				Cell protectCell = sheet.getCell(row, col);
				CellFormat protectFmt;
				if (protectCell == null) {
					protectFmt = book.getActiveStyle();
				} else {
					protectFmt = protectCell.format;
				}

				oper.setInteger(protectFmt.isLocked() ? 1 : 0);
				break;
			}

			case CELL_ATR_ROW: {
				oper.setInteger(row + 1);
				break;
			}

			case CELL_ATR_TYPE: {
				String datatype = null;

				// Returns "b" for a missing or empty cell, "v" for a number or a non-formula cell,
				// and "l" for a formula that is not numeric.
				if (cell == null || cell.isEmpty()) {
					datatype = "b";
				} else if (cell.isNumeric() || !cell.hasFormula()) {
					datatype = "v";
				} else {
					datatype = "l";
				}
				FunctionPack.setString(oper, datatype);
				break;
			}

			case CELL_ATR_WIDTH: {

				int sz = sheet.getColWidth(col);

				// Outside character-width units the stored width is divided by 256, e.g. 2560
				// gives 10.
				sz = (book.isCharWidthUnits()) ? (sz / 1) : (sz / 256);

				oper.setInteger(sz);

				break;
			}

			case CELL_ATR_ILLEGAL_NAME: {

				oper.setError((short) 3);

				break;
			}

			} // switch

			break;
		} // case 5:

		case 6: { // position of the first text within the second

			Operand oper = arg[base];

			int parm2Default = 1;

			// Get optional start position
			if (parmCount == 3) {
				// The optional third argument replaces the default start of 1 once it passes the
				// position check.
				if (!FunctionPack.position(env, arg[base + 2], parm2Default)) {
					env.setArgError(3, base);
					break;
				}

				parm2Default = (int) arg[base + 2].value;
			}

			if (!env.checkTextArgs(2, base)) {
				break;
			}

			CharBuffer key = oper.text;

			CharBuffer keySet = arg[base + 1].text;

			int index = -1;

			// Start position is relative to "1" so adjust for string
			parm2Default--;

			// After the shift to a zero-based start, the start must lie inside the searched text:
			// start 7 on 6 characters gives 6, which fails and leads to error 3.
			if (parm2Default >= 0) {
				if (parm2Default < keySet.charCount()) {
					index = keySet.find(parm2Default, key);
				}
			}

			if (index >= 0) {
				oper.setInteger(index + 1);
			} else {
				oper.setError((short) 3);
			}

			break;

		}

		case 7: { // locale-aware position of the first text within the second

			Operand oper = arg[base];

			Operand keySet = arg[base + 1];

			Operand parm2 = arg[base + 2];

			int parm2Default = 1;

			// Get optional parameter
			if (parmCount == 3) {
				if (!FunctionPack.position(env, parm2, parm2Default)) {
					env.setArgError(3, base);
					break;
				}
				parm2Default = (int) parm2.value;
			}

			// Evaluate
			if (!env.checkTextArgs(2, base)) {
				break;
			}

			int index = -1;

			parm2Default--;

			if (parm2Default >= 0) {
				if (parm2Default < keySet.text.charCount()) {
					// Same start rules as the plain search, but matching goes through
					// UnicodeCharSet.search instead of CharBuffer.find.
					index = keySet.text.search(UnicodeCharSet.getInstance(null), parm2Default, oper.text, 0, true, true, null);
				}
			}

			if (index >= 0) {
				oper.setInteger(index + 1);
			} else {
				oper.setError((short) 3);
			}

			break;

		} // case 7:

		case 8: { // RIGHT

			Operand oper = arg[base];

			// The character count is optional and defaults to 1; a failed check sets the error for
			// all parmCount arguments.
			if (!(oper.toText(env) && (parmCount == 1 || FunctionPack.position(env, arg[base + 1], 1)))) {
				env.setArgError(parmCount, base);
				return;
			}

			// Trims the operand's text in place.
			oper.text.keepRight(parmCount < 2 ? 1 : (int) arg[base + 1].value);

			break;
		} // case 8:

		case 9: { // LEFT

			Operand oper = arg[base];

			if (!(oper.toText(env) && (parmCount == 1 || FunctionPack.position(env, arg[base + 1], 1)))) {
				env.setArgError(parmCount, base);
				return;
			}

			oper.text.keepLeft(parmCount < 2 ? 1 : (int) arg[base + 1].value);

			break;
		} // case 9:

		case 10: { // pivot data lookup

			Operand oper = arg[argTop];
			Operand lookupOper;

			// Two-argument form: a reference to the data area followed by one lookup text.
			if (parmCount == 2 && oper.isReference()) {
				lookupOper = arg[argTop + 1];

				if (!(oper.isReference() && lookupOper.toText(env))) {
					env.setArgError(parmCount, base);
					break;
				}

				WorksheetImpl sheet = oper.sheet;
				env.workRef.set(oper.row1, oper.col1, oper.row2, oper.col2);
				FieldSet fc;
				// The reference area must have a FieldSet on its sheet; otherwise the result is
				// error 4.
				if ((fc = sheet.getFieldSet(env.workRef)) == null || !lookupOper.isText()) {
					oper.setError((short) 4);
					break;
				}
				ComplexCell retComp = fc.lookup(lookupOper.text, oper);
				if (retComp == null) {
					oper.setError((short) 4);
				} else if (retComp.isEmpty()) {
					// A matching but empty cell yields 0 instead of an empty value.
					oper.setNumber((double) 0);
				} else {
					oper.copyFrom(retComp);
				}

				return;
			}

			// Name and value buffers are allocated once with 30 slots and kept on the evaluator
			// for later calls.
			if (env.nameBuf == null) {
				env.nameBuf = new CharBuffer[30];
			}
			if (env.valueBuf == null) {
				env.valueBuf = new Operand[30];
			}

			lookupOper = arg[argTop + 1];
			int p_i;

			if (!(oper.toText(env) && lookupOper.isReference())) {
				env.setArgError(parmCount, base);
				break;
			}

			// Evaluate
			WorksheetImpl sheet = lookupOper.sheet;

			env.workRef.set(lookupOper.row1, lookupOper.col1, lookupOper.row2, lookupOper.col2);
			FieldSet fc;
			// Data-field text, a reference, then name/value pairs, so parmCount must be even, and
			// more than 14 pairs is error 4.
			if ((fc = sheet.getFieldSet(env.workRef)) == null || ((parmCount - 2) / 2) > 14 || (parmCount & 1) != 0) {
				oper.setError((short) 4);
				break;
			}

			// parmCount 6 gives 2 pairs, read from argTop+2 to argTop+5.
			int nValues = (parmCount - 2) / 2;
			CharBuffer key = oper.text;

			for (p_i = 0; p_i < nValues; p_i++) {
				Operand name = arg[argTop + 2 + p_i * 2];
				Operand value = arg[argTop + 3 + p_i * 2];

				if (!name.toText(env)) {
					oper.setError((short) 4);
					return;
				}
				// Each value is resolved before it is stored, so lookupByFields compares values
				// instead of references.
				value.resolve(env);
				env.nameBuf[p_i] = name.text;
				env.valueBuf[p_i] = value;
			}

			// Perform the criteria lookup
			ComplexCell retComp = fc.lookupByFields(nValues, key, env.nameBuf, env.valueBuf);
			// No match is error 4 and an empty match is 0, as in the two-argument form.
			if (retComp == null) {
				oper.setError((short) 4);
			} else if (retComp.isEmpty()) {
				oper.setNumber((double) 0);
			} else {
				oper.copyFrom(retComp);
			}

			break;

		} // case 10:
		}
	}

	/**
	 * Any Throwable from reading the property, such as a SecurityException, turns the result into
	 * error 10 instead of ending evaluation.
	 */
	private static final void putSystemProperty(Operand op, String key) {
		try {
			FunctionPack.setString(op, System.getProperty(key));
		} catch (Throwable t) {
			op.setError((short) 10);
		}
	}

	/**
	 * π radians gives 180.
	 */
	private static final double radiansToDegrees(double radians) {
		return radians * (180.0 / Math.PI);
	}

	/**
	 * 180 degrees gives π.
	 */
	private static final double degreesToRadians(double degrees) {
		return degrees * (Math.PI / 180.0);
	}

	/**
	 * Writes numeral i into buf, largest symbol first, trying subtractive forms from the type's
	 * table row down to row 0 at each symbol; 1999 gives MCMXCIX with type 0 and MIM with type 4.
	 */
	private CharBuffer appendRoman(int i, int type, CharBuffer buf) {
		int index = romanValues.length - 1;

		// index walks down romanValues; a value larger than what remains is skipped.
		while (i > 0) {
			short cutoff = romanValues[index];
			if (i < cutoff) {
				index--;
			} else {

				/* check for subtractive forms allowed by the requested type */
				for (int subIdx = type; subIdx >= 0; subIdx--) {
					// Scans row subIdx up to its 0 end and takes the first form whose value fits
					// and whose limit is not exceeded, e.g. 999 under type 4 takes IM (999, limit
					// 999).
					int off_index = 0;
					int romanVal = romanSubtractiveValues[subIdx][off_index];

					while (romanVal > 0 && romanVal <= i) {
						if (i >= romanVal && i <= romanSubtractiveLimits[subIdx][off_index]) {
							buf.append(romanSubtractiveSymbols[subIdx][off_index]);
							i -= romanVal;
							break;
						}
						off_index++;
						romanVal = romanSubtractiveValues[subIdx][off_index];
					}
					// Once a subtractive form has brought i below the current symbol value, lower
					// type rows are not tried.
					if (i < cutoff) {
						break;
					}
				}

				// Whatever is left at this level is written as repeats of the plain symbol, e.g.
				// 3000 gives MMM.
				while (i >= cutoff) {
					final String romanNums = "IVXLCDM";
					buf.appendChar(romanNums.charAt(index));
					i -= cutoff;
				}
				index--;
			}

		}
		return buf;
	}

	/**
	 * Walks nVals operands through next() starting at ret, accumulating into Evaluator fields, and
	 * writes either the statistic or the first error into the first operand.
	 */
	private void collectStatistics(Evaluator env, int function, int nVals, Operand ret) {

		final Operand head = ret;

		// These totals live on the evaluator, so they must be reset here before accumulateValue
		// runs; minVal and maxVal start at the extremes so the first value sets both.
		env.count = 0;
		env.sum = 0.0;
		env.sumSq = 0.0;
		env.product = 1.0;
		env.minVal = Double.MAX_VALUE;
		env.maxVal = -Double.MAX_VALUE;

		// Runs exactly nVals times, one pass per argument operand.
		while (--nVals >= 0) {
			final Operand oper = ret;
			if (oper.isSingleCell()) { // cell reference
				final WorksheetImpl sheet = oper.sheet;
				if (sheet == null) {
					head.setError((short) 4);
					return;
				}

				final ComplexCell cell = env.readCell(sheet, oper.getFirstRow(), oper.getFirstCol());

				if (cell != null && leavesOut(env, sheet, oper.getFirstRow(), cell)) {
					// The continue skips the advance at the loop end, so the next operand must be
					// taken here.
					ret = ret.next();
					continue;
				}
				if (cell != null) {
					if (cell.isError()) {
						head.setError(cell.getErrorCode());
						return;
					}

					// present but empty cells are skipped
					if (!cell.isBlank()) {
						accumulateValue(env, function, cell);
					}
				}

			} else if (oper.isReference() && oper.lastSheet < 0) { // rangeRef
				// lastSheet below 0 marks a single-sheet range; a false return means an error is
				// already in head.
				if (!scanSheetRange(env, function, oper.sheet, oper.getFirstRow(), oper.getFirstCol(), oper.getLastRow(), oper.getLastCol(), head))
					return;
			} else if (oper.isReference()) { // 3DReference
				// A multi-sheet reference scans the same area on each sheet from the first sheet's
				// number to lastSheet.
				for (int i = oper.sheet.getSheetNumber(); i <= oper.lastSheet; i++) {
					if (!scanSheetRange(env, function, env.book.getSheetAt(i), oper.getFirstRow(), oper.getFirstCol(), oper.getLastRow(), oper.getLastCol(), head))
						return;
				}
			} else if (oper.nextArea != null) { // SheetRef
				// A reference made of several areas is error 3.
				head.setError((short) 3);
				return;
			} else if (oper.isGrid()) {
				final CellGrid matrix = oper.getArray();
				final int nRows = matrix.rows();
				final int nCols = matrix.cols();
				// Process each element
				for (int rowNo = 0; rowNo < nRows; rowNo++) {
					final ComplexCell[] rowAtoms = matrix.row(rowNo);
					for (int colNo = 0; colNo < nCols; colNo++) {
						final ComplexCell cee = rowAtoms[colNo];
						if (cee.isError()) {
							// The first error element is copied whole into the result and ends the
							// scan.
							head.copyFrom(cee);
							return;
						}
						accumulateValue(env, function, cee);
					}
				}
			}

			else if (oper.isError()) { // Error:
				head.copyOperand(oper);
				return;
			} else {
				// A direct value counts if numeric, or for function 3 whatever its type.
				if (oper.isNumber() || function == 3) {
					accumulateValue(env, function, oper);
				}
			}

			ret = ret.next();
		}

		// Reached only when no error ended the walk.
		storeStatistic(env, function, head);
	}

	/**
	 * Accumulates one rectangular area of one sheet; it returns false after putting an error into
	 * head so the caller stops at once.
	 */
	private boolean scanSheetRange(Evaluator env, int function, final WorksheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol, final Operand head) {

		if (sheet == null) {
			head.setError((short) 4);
			return false;
		}

		// The area is clipped to the sheet's last row and each row's last column, so whole-column
		// references do not walk empty cells.
		if (lastRow > sheet.getLastRow()) {
			lastRow = sheet.getLastRow();
		}

		RowData row;
		for (int rowNo = firstRow; rowNo <= lastRow; rowNo++) {
			if ((row = sheet.getRow(rowNo)) == null) {
				continue;
			}
			int maxCol = lastCol;
			// Rows may differ in width, so the column limit is worked out again for every row.
			if (maxCol > row.getMaxCol()) {
				maxCol = row.getMaxCol();
			}

			for (int colNo = firstCol; colNo <= maxCol; colNo++) {
				final Cell cell = row.getCellAt(colNo);
				if (cell == null) {
					continue;
				} else if (leavesOut(env, sheet, rowNo, cell)) {
					continue;
				} else if (cell.isError()) {
					head.setError(cell.getErrorCode());
					return false;
				}

				if (cell.isBlank()) {
					// present but empty
					continue;
				}

				accumulateValue(env, function, cell);
			}
		}
		return true;
	}

	/**
	 * A cell SUBTOTAL leaves out: one whose formula holds a SUBTOTAL itself, or, for functions 101
	 * to 111, one in a hidden row.
	 */
	private static boolean leavesOut(Evaluator env, WorksheetImpl sheet, int row, ComplexCell cell) {
		// && binds tighter than ||, so the hidden-row test applies to any cell, formula or not.
		return cell instanceof FormulaCell && ((FormulaCell) cell).ref != null && ((FormulaCell) cell).ref.callsSubtotal()
				|| env.skipHidden && sheet.isRowHidden(row);
	}

	/**
	 * Each accepted value updates every running total at once, whichever function is asked for,
	 * and storeStatistic picks the one it needs.
	 */
	private void accumulateValue(Evaluator env, int function, final ComplexCell cee) {
		double value;
		// Function 3 counts non-numbers, as 1 for TRUE and 0 otherwise. When env.countLogicals is set,
		// sum (9) and product (6) also take booleans as 0/1. Any other non-numeric value is
		// ignored and not counted.
		if (cee.isNumber()) {
			value = cee.value;
		} else if ((function == 3 || (env.countLogicals && (function == 9 || function == 6)))) {
			// bool -> 0/1, anything else -> 0
			if (cee.isBoolean()) {
				value = (cee.value == 0) ? 0.0 : 1.0;
			} else {
				value = 0.0;
			}
		} else {
			return;
		}

		// A boolean counted as 0 also turns the running product into 0.
		env.count++;
		env.sum += value;
		env.sumSq += (value * value);
		env.product *= value;

		// Separate ifs, not else-if, so a single value sets both the minimum and the maximum.
		if (value < env.minVal) {
			env.minVal = value;
		}
		if (value > env.maxVal) {
			env.maxVal = value;
		}
	}

	/**
	 * Maps function 1 to average, 2 and 3 to count, 4 to max, 5 to min, 6 to product, 7 and 8 to
	 * sample and population standard deviation, 9 to sum, 10 and 11 to sample and population
	 * variance.
	 */
	private void storeStatistic(Evaluator env, int function, final Operand head) {
		switch (function) {
		case 1:
			if (env.count <= 0) {
				head.setError((short) 2);
			} else {
				head.setNumber(env.sum / env.count); // avg
			}
			break;
		case 9:
			head.setNumber(env.sum);
			break;
		case 5:
			// Min, max and product of no values give 0 rather than an error.
			head.setNumber(env.count > 0 ? env.minVal : 0.0);
			break;
		case 4:
			head.setNumber(env.count > 0 ? env.maxVal : 0.0);
			break;
		case 2:
		case 3:
			head.setNumber(env.count);
			break;
		case 6:
			head.setNumber(env.count > 0 ? env.product : 0.0);
			break;
		case 10:
			if (env.count < 2) {
				head.setError((short) 2);
			} else {
				// n·Σx² − (Σx)² over n(n − 1): values 2, 4, 6 give (3·56 − 144) / 6 = 4.
				head.setNumber((env.count * env.sumSq - env.sum * env.sum) / (env.count * (env.count - 1)));
			}
			break;

		case 7:
			if (env.count < 2) {
				head.setError((short) 2);
			} else {
				head.setNumber(Math.sqrt((env.count * env.sumSq - env.sum * env.sum) / (env.count * (env.count - 1))));
			}
			break;
		case 11:
			if (env.count < 1) {
				head.setError((short) 2);
			} else {
				// Population form divides by n²: the same 2, 4, 6 give 24 / 9, about 2.667.
				head.setNumber((env.count * env.sumSq - env.sum * env.sum) / (env.count * env.count));
			}
			break;
		case 8:
			if (env.count < 1) {
				head.setError((short) 2);
			} else {
				head.setNumber(Math.sqrt((env.count * env.sumSq - env.sum * env.sum) / (env.count * env.count)));
			}
			break;
		}
	}

}

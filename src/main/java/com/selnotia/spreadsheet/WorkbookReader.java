/*
 * Loads a workbook from a binary spreadsheet package into a Workbook: the theme XML, the style
 * records, the shared strings, the workbook record stream, and then each worksheet part. One
 * XlsxTableReader is reopened on each of these parts and walked record by record, with a switch on
 * the record type that reads the fields of known types and skips the rest; side parts such as
 * tables, comments, external links and pivot tables get readers of their own. Style records fill
 * lists that row, column, cell and conditional format records later index by position, so read()
 * must load styles and shared strings before the workbook and sheets. The workbook stream and each
 * sheet stream are each walked twice: the workbook passes split defined names from the rest, and
 * the sheet passes split table parts from the rest. Exceptions in a part are mostly printed,
 * leaving what was read so far in place.
 */
package com.selnotia.spreadsheet;

import com.selnotia.enums.CfvoType;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat;
import com.selnotia.format.RichText;
import com.selnotia.formula.CellReference;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.PrintSettings;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.RowData;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.CharBuffer;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance serves one load: the constructor creates every list and the formula codec, and
 * read() fills them. The list fields grow in record order and are never cleared, so their
 * positions match the indexes the package's records refer to; anchors alone is reset for each
 * sheet.
 */
public class WorkbookReader extends StyleReader {
	/**
	 * The stream of the part currently open on reader, set by each loader and set back to null in
	 * its finally block; loadSheet closes reader only while this is non-null.
	 */
	private InputStream stream = null;
	/**
	 * Held only while loadTheme runs; its finally block clears it, so the parsed DOM is not kept
	 * after loading.
	 */
	private Document themeDocument;
	/**
	 * Shared strings in record order, each a CharBuffer or a RichText; a type 7 cell record stores
	 * its position in this list.
	 */
	private ArrayList sharedStrings;
	/**
	 * Fonts in the order of font records (43); a cell format's font index and getFont look up by
	 * position, and the first entry gives the workbook its default font when the style part ends.
	 */
	private ArrayList fonts;
	/**
	 * Theme colors that readColor resolves kind 3 colors through; the constructor's empty
	 * formatter stays in place when the theme part cannot be parsed.
	 */
	private StyleFormatter theme;
	/**
	 * Per column, the array formula range that currently covers that column on the sheet being
	 * read. loadSheet starts it empty, readRow and readCell grow it, and readCell clears a slot
	 * once a row falls outside its range.
	 */
	private AnchorEntry[] anchors;
	/**
	 * Border definitions from record 46 in record order, looked up by a cell format's border
	 * index.
	 */
	private ArrayList styles;
	/**
	 * Cell formats from record 47, counting only those read outside the 626 to 627 block; rows,
	 * columns and cells refer to these by position, not to the workbook's own style list.
	 */
	private ArrayList formats;
	/**
	 * Differential formats from record 507 in record order, looked up by a conditional format
	 * rule's dxfId and by getCellStyle.
	 */
	private ArrayList extraFormats;
	/**
	 * Fills from record 45 in record order, looked up by a cell format's fill index.
	 */
	private ArrayList gradientFills;
	/**
	 * Custom number format strings keyed by format id, filled by readDefinedName and by property
	 * 38 of readExtendedFormat; a later entry with the same id replaces the earlier one.
	 * readCellFormat and getNumFormat check here before falling back to the workbook's own format
	 * at that id.
	 */
	private HashMap nameTable;
	/**
	 * Created only when the workbook stream holds a pivot cache list (record 384); it stays null
	 * otherwise, which readPivotTables checks before reading pivot table parts.
	 */
	private com.selnotia.ss.pivot.PivotTableReader pivotTables;
	/**
	 * Record reader shared by the style, shared string, workbook and sheet streams; each loader
	 * reopens it, so only one of those parts is read at a time.
	 */
	private XlsxTableReader reader;
	/**
	 * Formula codec from the calc chain; every formula in every part goes through its parseTokens,
	 * and external link records cast it to ExternalLinkCodec to register books, sheets and names.
	 */
	com.selnotia.ss.FormulaCodec factory;
	private Workbook workbook2;
	/**
	 * Number of sheets listed in the workbook stream, set when its sheet list ends (record 144).
	 */
	int sheetCount;

	/**
	 * Pairs a parsed array formula with the range it covers; the range comes from r through
	 * RowTarget's constructor, so contains(row, col) tests cells against it. readCell stores one
	 * entry in anchors for every column of the range.
	 */
	private static final class AnchorEntry extends RowTarget {
		final CellReference anchor;

		AnchorEntry(CellReference sgfe, RowTarget r) {
			super(r);
			this.anchor = sgfe;
		}
	}

	/**
	 * Returns the codec created in the constructor, the one used for every formula this reader
	 * parses.
	 */
	public com.selnotia.ss.FormulaCodec getFormulaParser() {
		return this.factory;
	}

	/**
	 * Creates the empty lists and the shared record reader first and asks the workbook's calc
	 * chain for the codec last, so the workbook passed in must already have its calc chain. The
	 * default StyleFormatter gives readColor a formatter to query even when no theme part is
	 * loaded.
	 */
	public WorkbookReader(com.selnotia.xml.ZipPackage packageFile, Workbook theWorkbook) {
		super(packageFile, theWorkbook);
		this.themeDocument = null;
		this.theme = new StyleFormatter();
		this.factory = null;

		this.workbook2 = theWorkbook;
		this.sharedStrings = new ArrayList();
		this.fonts = new ArrayList();
		this.gradientFills = new ArrayList();
		this.styles = new ArrayList();
		this.formats = new ArrayList();
		this.extraFormats = new ArrayList();
		this.nameTable = new HashMap();
		this.reader = new XlsxTableReader(theWorkbook, this);
		this.factory = this.workbook2.getCalcChain().createEncoder(this.workbook2, (short) 3, false);
	}

	public Workbook getWorkbook() {
		return this.workbook2;
	}

	/**
	 * Order matters: the theme comes first because colors in style records are resolved through
	 * it, styles and shared strings come before the workbook because sheet records refer to them
	 * by index, and initDefaults runs last, after every part is in place. Document properties are
	 * read by a separate StyleSheetReader on the same package.
	 */
	@Override
	public void read() throws InvalidArgumentException {
		loadTheme();
		loadStyles();
		loadSharedStrings();
		loadWorkbook();
		new StyleSheetReader(null, this.workbook2, packageFile).loadDocProperties();

		this.workbook2.initDefaults();
	}

	/**
	 * Parses the first theme part, loads its colors into a fresh formatter, and writes the root
	 * element back to text with an identity transformer so the workbook keeps the theme XML. A
	 * failure while serializing is printed and leaves the loaded colors in use; a failure before
	 * that ends the method in the outer catch.
	 */
	private void loadTheme() {
		try {
			this.themeDocument = com.selnotia.xml.XmlUtil
					.parse(this.packageFile.getEntry("/xl/theme/theme1.xml"));
			Element root = this.themeDocument.getDocumentElement();
			// Replaced only after parsing succeeded; if load throws, this new, partly filled
			// formatter stays as the theme.
			this.theme = new StyleFormatter();
			this.theme.load(root);

			StringWriter writer = new StringWriter();
			try {
				TransformerFactory.newInstance().newTransformer()
						.transform(new DOMSource(root), new StreamResult(writer));

				String themeXml = writer.toString();
				this.workbook2.setThemeXml(themeXml);
			} catch (Exception localException) {
				localException.printStackTrace();
			}

		} catch (Exception localException1) {
			// a missing or unreadable theme part keeps the default theme
			return;
		} finally {
			this.themeDocument = null;
		}
	}

	@Override
	public StyleFormatter getFormatter() {
		return this.theme;
	}

	/**
	 * Position in fonts as read from the style part; an index past the end throws
	 * IndexOutOfBoundsException from ArrayList.get.
	 */
	public FontFormat getFont(int i) {
		return (FontFormat) this.fonts.get(i);
	}

	/**
	 * Reads the shared string part when the package has one; without it the list stays empty and a
	 * shared string cell finds nothing at its index. Records are read until getRecordType returns
	 * -1, and an exception is printed while keeping the strings read so far.
	 */
	private void loadSharedStrings() {
		try {
			this.stream = this.packageFile.getEntry("/xl/sharedStrings.bin");
			if (this.stream == null) {
				return;
			}
			this.reader.open(this.stream);
			while (true) {
				this.reader.nextRecord();
				int rid = this.reader.getRecordType();
				if (rid == -1) {
					return;
				}

				switch (rid) {
				case 19: {
					CharBuffer str = this.reader.readRichString();
					// A null string is stored as an empty buffer so that later positions still
					// match the indexes cells store.
					if (str == null)
						str = new CharBuffer();
					this.sharedStrings.add(str);
					continue;
				}
				// Two ints are consumed and not kept.
				case 159:
					this.reader.readInt();
					this.reader.readInt();
					continue;
				case 160:
					continue;
				default:
					// Every other record type is handed to skipRecord rather than read here.
					this.reader.skipRecord(rid);
					continue;
				}
			}

		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			this.stream = null;
		}
	}

	/**
	 * Reads an eight-byte color: a flag byte, an index byte, a signed tint short, three color
	 * bytes and then the alpha byte. All eight bytes are read before any branch, so the position
	 * advances the same way for every color kind. Bit 0 of the flag byte is the automatic flag and
	 * bits 1 and 2 select the kind: 0 none, 1 indexed, 2 RGB, 3 theme. For example, flag byte 0x05
	 * is an automatic RGB color and 0x06 a theme color.
	 */
	Color2 readColor() throws InvalidArgumentException, IOException {
		int rgb = 0;

		byte b1 = this.reader.readByte();
		byte index = this.reader.readByte();
		short tint = this.reader.readShort();

		byte b4 = this.reader.readByte();
		byte b3 = this.reader.readByte();
		byte b2 = this.reader.readByte();
		byte b5 = this.reader.readByte();
		byte type = (byte) (b1 >> 1);
		boolean autoFlag = (b1 & 0x1) != 0;
		boolean typeNone = (type & 0x3) == 0;
		boolean typeIndexed = (type & 0x3) == 1;
		boolean typeRGB = (type & 0x3) == 2;
		// (type & 0x3) != 0 also holds for the indexed and RGB kinds, but those take the earlier
		// branches, so the theme branch runs only for kind 3.
		boolean typeTheme = (type & 0x3) != 0;
		try {
			// Kind 0 returns a Color2 built from palette index 0 with no RGB value.
			if (typeNone)
				return new Color2(rgb);
			int argb = -1;
			if (typeRGB) {
				// The three color bytes plus the trailing alpha byte form an ARGB int: bytes 0x12,
				// 0x34, 0x56 followed by 0xFF give 0xFF123456. getColorIndex then picks a palette
				// entry for that value.
				argb = b5 & 0xFF;
				argb = argb << 24 | (b4 & 0xFF) << 16 | (b3 & 0xFF) << 8
						| (b2 & 0xFF) << 0;
				rgb = this.workbook2.getPalette().getColorIndex(argb, 8);
			}
			else if (typeIndexed) {
				// Indexed colors return here and never get the tint below.
				int color = decodeIndex(index, 0);
				return new Color2(color);
			}
			else if (typeTheme) {
				// The theme color's RGB value also fills argb, so the tint below starts from it
				// rather than from the palette match.
				argb = this.theme.getColor(index).getRGB();
				rgb = this.workbook2.getPalette().getColorIndex(argb, 8);
			}

			// Tint applies only to non-automatic colors with a nonzero tint. The raw short is
			// passed to applyTint as it is, without scaling, and the tinted RGB is matched back to
			// a palette index so both values are returned.
			if ((!autoFlag) && (tint != 0)) {
				double k = tint;
				double k2 = 1.0D - k;

				this.workbook2.getPalette().getRed(rgb);
				this.workbook2.getPalette().getGreen(rgb);
				this.workbook2.getPalette().getBlue(rgb);

				int intensity2 = this.workbook2.getPalette().getRgb(rgb);
				int colorBase = intensity2;

				// colorBase is the palette entry's RGB unless argb holds the color's own value, as
				// RGB and theme colors do; an opaque white 0xFFFFFFFF equals -1, so it too takes
				// the palette entry's RGB.
				if (argb != -1) {
					colorBase = argb;
				}

				Color oColor = new Color(colorBase);

				int rgb2 = applyTint(new Color(colorBase), k).getRGB();
				rgb = this.workbook2.getPalette().getColorIndex(rgb2, 8);

				return new Color2(rgb2, rgb);
			}

			// Untinted RGB and theme colors keep their exact ARGB next to the palette index.
			return new Color2(argb, rgb);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Reached only after a NumberFormatException from the branches above, with whatever
		// palette index had been found by then.
		return new Color2(rgb);
	}

	/**
	 * Reads one side of a border record into slot index of bf: a style byte, one byte that is
	 * skipped, then an eight-byte color.
	 */
	private void readStyleSlot(StyleReader.CellBorder bf, int index)
			throws InvalidArgumentException, IOException {
		bf.styles[index] = this.reader.readByte();
		this.reader.skip(1);
		bf.colors[index] = readColor();
	}

	/**
	 * Reads the last side like readStyleSlot and also stores the two diagonal flags that
	 * loadStyles took from the border record's first byte.
	 */
	private void readStyleSlotFlags(StyleReader.CellBorder bf, int index, boolean a, boolean b)
			throws InvalidArgumentException, IOException {
		bf.styles[index] = this.reader.readByte();
		this.reader.skip(1);
		bf.colors[index] = readColor();
		bf.diagonalDown = a;
		bf.diagonalUp = b;
	}

	/**
	 * Reads a font record into a FontFormat and appends it to fonts, so font indexes follow record
	 * order. Layout: a size short, three flag shorts, three bytes, one skipped byte, a color, one
	 * more byte, then a length-prefixed name.
	 */
	private void readFont() throws InvalidArgumentException, IOException {
		short n1 = this.reader.readShort();
		short flags1 = this.reader.readShort();
		short flags2 = this.reader.readShort();
		short flags3 = this.reader.readShort();
		byte flags4 = this.reader.readByte();
		byte flags5 = this.reader.readByte();
		byte flags6 = this.reader.readByte();
		this.reader.skip(1);
		Color2 c = readColor();
		byte familyOverrides = this.reader.readByte();
		int length = this.reader.readInt();
		CharBuffer name = this.reader.readText((RichText) null, 0, length);
		FontFormat f = new FontFormat((com.selnotia.util.LockingContext) null);
		f.fontName = name.toString();
		// fontSize keeps the raw stored value, with no unit conversion.
		f.fontSize = n1;
		// fontWeight comes from the third byte, while underlineStyle and fontFamily both take the
		// second byte.
		f.fontWeight = (flags6 & 0xFF);
		f.underlineStyle = (flags5 & 0xFF);
		f.fontFamily = (flags5 & 0xFF);

		// Bits 0 and 1 of the third short mark subscript and superscript; each is tested on its
		// own, so both can end up set.
		if ((flags3 & 0x1) != 0) {
			f.subscript = true;
		}
		if ((flags3 & 0x2) != 0) {
			f.superscript = true;
		}

		// Bold is decided from the second short: any value other than 400 counts as bold, so 700
		// gives bold and 400 does not.
		if (flags2 != 400) {
			f.bold = true;
		}

		// Bits of the first short: 0x2 italic, 0x8 outline, 0x10 strikeout, 0x20 underline; each
		// sets its flag independently of the others.
		if ((flags1 & 0x2) != 0) {
			f.italic = true;
		}
		// the font format keeps a font's outline as its strikeout
		if ((flags1 & 0x10) != 0) {
			f.strikeout = true;
		}

		// A nonzero first byte sets shadow and is also kept as the escapement value.
		if (flags4 != 0) {
			f.shadow = true;
			f.escapement = flags4;
		}

		if ((flags1 & 0x8) != 0) {
			f.outline = true;
		}
		if ((flags1 & 0x20) != 0) {
			f.underline = true;
		}
		f.setFontColor(c);

		this.fonts.add(f);
	}

	/**
	 * Reads a number format record: an id short and a format string. The string is kept in
	 * nameTable under its id, and for any id other than -1 the workbook's format slots 0 through
	 * id are created where missing before the slot at id parses the string. For example, id 164
	 * fills every empty slot among 0 to 164 and then parses into slot 164.
	 */
	private void readDefinedName() throws InvalidArgumentException, IOException {
		short index = this.reader.readShort();
		int length = this.reader.readInt();
		CharBuffer string = this.reader.readText((RichText) null, 0, length);
		this.nameTable.put(Integer.valueOf(index), string);
		if (index == -1)
			return;
		Workbook book = this.workbook2;

		for (int i = 0; i <= index; i++) {
			if (book.getFormatAt(i) == null) {
				book.setFormat(i, i, false);
			}
		}

		com.selnotia.util.NumFormat n = this.workbook2.getFormatAt(index);
		// The format table fetched by this fixed id is the parse context, the same one
		// readCellFormat, readExtendedFormat and getNumFormat use.
		com.selnotia.util.FormatTable context = book.getContext().getFormatById(1073741825);
		com.selnotia.util.CharBuffer fmla = new com.selnotia.util.CharBuffer(
				string);
		n.parse(book.getContext(), fmla, null, context);
	}

	/**
	 * Reads a fill record. A type other than 40 keeps the type as degree and the two colors as
	 * read. Type 40 carries gradient data: a kind int, a double, four doubles or 32 skipped bytes,
	 * an int, then stops of a color and a double each, and the fill ends with degree 51 and its
	 * first two stop colors.
	 */
	private void readGradientFill() throws InvalidArgumentException, IOException {
		int type = this.reader.readInt();
		Color2 c1 = readColor();
		Color2 c2 = readColor();

		StyleReader.GradientFill gf = new StyleReader.GradientFill();
		gf.degree = type;
		gf.color1 = c1;
		gf.color2 = c2;

		if (type == 40) {
			int radial = this.reader.readInt();
			double px = this.reader.readDouble();

			// With kind 1 the four doubles choose the preset: all 0.5 is From_Center variant 1,
			// all 1.0 is From_Corner variant 4, top and bottom 1.0 give variant 3, left and right
			// 1.0 give variant 2, and all 0 give variant 1. The tests run in that order, so top
			// and bottom 1.0 with left 0.5 gives variant 3; other values leave type and variant
			// unchanged.
			if (radial == 1) {
				double left = this.reader.readDouble();
				double right = this.reader.readDouble();
				double top = this.reader.readDouble();
				double bottom = this.reader.readDouble();

				if ((top == 0.5D) && (bottom == 0.5D)
						&& (left == 0.5D) && (right == 0.5D)) {
					gf.type = parseGradientType("From_Center");
					gf.variant = 1;
				}
				else if ((top == 1.0D) && (bottom == 1.0D) && (left == 1.0D)
						&& (right == 1.0D)) {
					gf.type = parseGradientType("From_Corner");
					gf.variant = 4;
				}
				else if ((top == 1.0D) && (bottom == 1.0D)) {
					gf.type = parseGradientType("From_Corner");
					gf.variant = 3;
				}
				else if ((left == 1.0D) && (right == 1.0D)) {
					gf.type = parseGradientType("From_Corner");
					gf.variant = 2;
				}
				else if ((top == 0.0D) && (bottom == 0.0D) && (left == 0.0D)
						&& (right == 0.0D)) {
					gf.type = parseGradientType("From_Corner");
					gf.variant = 1;
				}
			}
			else {
				// For any kind other than 1 the four doubles are passed over unread.
				this.reader.skip(32);
			}
			this.reader.readInt();

			ArrayList colors = new ArrayList();

			// Stops are read while at least eight bytes remain in the record.
			while (this.reader.remaining() >= 8) {
				Color2 c = readColor();
				this.reader.readDouble();
				colors.add(c);
			}

			// With kind 0 the first double is the angle: exactly three stops map 90, 135, 0 and 45
			// to the named linear types with variant 3; any other stop count goes through
			// setGradientFromAngle.
			if (radial == 0) {
				double angle = px;
				if (colors.size() == 3) {
					gf.variant = 3;
					if (angle == 90.0D)
						gf.type = parseGradientType("Horizontal");
					if (angle == 135.0D)
						gf.type = parseGradientType("Diagonl_Down");
					if (angle == 0.0D)
						gf.type = parseGradientType("Vertical");
					if (angle == 45.0D)
						gf.type = parseGradientType("Diagonl_Up");
				}
				else {
					setGradientFromAngle(gf, angle);
				}

			}

			// get(0) and get(1) need at least two stops; with fewer, the exception reaches
			// loadStyles, which stops reading the rest of the style part.
			gf.color1 = ((Color2) colors.get(0));
			gf.color2 = ((Color2) colors.get(1));
			gf.degree = 51;
		}

		this.gradientFills.add(gf);
	}

	/**
	 * Reads a cell format record into a CellFormat and appends it to formats. Defaults come first
	 * (vertical align 2, locked, workbook font 0, format 0, validation 0), and an index of 0 or
	 * below for number format, font, fill or border keeps the default, since only positive indexes
	 * are looked up.
	 */
	private void readCellFormat() throws InvalidArgumentException, IOException {
		Workbook wk = this.workbook2;
		CellFormat format = new CellFormat();
		format.verticalAlign = 2;
		format.locked = true;
		format.formulaHidden = false;

		format.setFont(wk.getFont(0));
		format.setNumberFormat(wk.getFormatAt(0));
		format.validation = wk.getValidationAt(0);

		format.locked = true;
		format.formulaHidden = false;

		// The first short is read and not kept; the layout is five shorts followed by five bytes.
		this.reader.readShort();
		short flags_NumFmt = this.reader.readShort();
		short flags_Font = this.reader.readShort();
		short flags_Fill = this.reader.readShort();
		short flags_Border = this.reader.readShort();
		byte rotationFlags = this.reader.readByte();
		byte indent = this.reader.readByte();
		byte alignmentFlags = this.reader.readByte();
		byte protectionFlags = this.reader.readByte();
		this.reader.readByte();

		// A custom string in nameTable wins over the workbook's built-in format with that id; it
		// is parsed into a new NumFormat and findFormat returns the workbook's matching format.
		if (flags_NumFmt > 0) {
			format.numberUsed = true;
			CharBuffer string = (CharBuffer) this.nameTable.get(Integer.valueOf(flags_NumFmt));
			if (string != null) {
				com.selnotia.util.NumFormat n = new com.selnotia.util.NumFormat(0, false);

				com.selnotia.util.FormatTable context = wk.getContext().getFormatById(1073741825);
				com.selnotia.util.CharBuffer fmla = new com.selnotia.util.CharBuffer(
						string);

				n.parse(wk.getContext(), fmla, null, context);
				format.setNumberFormat(wk.findFormat(n));

			}
			else {
				format.setNumberFormat(wk.getFormatAt(flags_NumFmt));
			}

		}

		if (flags_Font > 0) {
			format.fontUsed = true;
			// The font index counts font records, and registerFont gives back the workbook's font
			// for it. An automatic font color is replaced by palette index 0.
			FontFormat f = (FontFormat) this.fonts.get(flags_Font);
			format.setFont(wk.registerFont(f));
			if (f.getFontColor().isAuto()) {
				format.fontColor.setColor(new Color2(0));
			}
		}

		if (flags_Fill > 0) {
			// The fill's variant is what gradientStyle holds after both assignments; the fill
			// colors and degree go through setFill.
			StyleReader.GradientFill gf = (StyleReader.GradientFill) this.gradientFills.get(flags_Fill);
			format.gradientStyle = gf.type;
			format.gradientStyle = gf.variant;
			format.setFill(gf.degree, gf.color1, gf.color2);
			format.fillUsed = true;
		}

		if (flags_Border > 0) {
			format.borderUsed = true;
			// Slots 0 to 3 are top, bottom, left and right; a zero style leaves that side as it
			// was, and the diagonal slot 4 is not copied here.
			StyleReader.CellBorder bf = (StyleReader.CellBorder) this.styles.get(flags_Border);

			if (bf.styles[0] != 0) {
				format.border.topStyle = ((byte) bf.styles[0]);
				format.border.topColor = bf.colors[0];
			}

			if (bf.styles[1] != 0) {
				format.border.bottomStyle = ((byte) bf.styles[1]);
				format.border.bottomColor = bf.colors[1];
			}

			if (bf.styles[2] != 0) {
				format.border.leftStyle = ((byte) bf.styles[2]);
				format.border.leftColor = bf.colors[2];
			}

			if (bf.styles[3] != 0) {
				format.border.rightStyle = ((byte) bf.styles[3]);
				format.border.rightColor = bf.colors[3];
			}
		}

		format.alignUsed = true;
		// Alignment byte: bits 0 to 2 horizontal, bits 3 to 5 vertical, bit 6 wrap; 0x4A gives
		// horizontal 2, vertical 1 and wrapped. Masked values are never negative, so the > -1
		// tests always pass; vertical 4 to 7 keeps the default 2 and horizontal 7 sets nothing.
		int hvalue = alignmentFlags & 0x7;
		int vvalue = alignmentFlags >> 3 & 0x7;

		if (vvalue > -1) {
			if (vvalue == 0)
				format.verticalAlign = 0;
			else if (vvalue == 1)
				format.verticalAlign = 1;
			else if (vvalue == 2)
				format.verticalAlign = 2;
			else if (vvalue == 3) {
				format.verticalAlign = 3;
			}
		}

		if (hvalue > -1) {
			if (hvalue == 0)
				format.setHorizontalAlign((short) 0);
			else if (hvalue == 1)
				format.setHorizontalAlign((short) 1);
			else if (hvalue == 2)
				format.setHorizontalAlign((short) 2);
			else if (hvalue == 3)
				format.setHorizontalAlign((short) 3);
			else if (hvalue == 4)
				format.setHorizontalAlign((short) 4);
			else if (hvalue == 5)
				format.setHorizontalAlign((short) 5);
			else if (hvalue == 6) {
				format.setHorizontalAlign((short) 6);
			}
		}
		if (indent != 0) {
			format.setIndent((int) indent);
		}

		if ((alignmentFlags & 0x40) != 0) {
			format.wrapped = true;
		}

		// Protection byte: bit 0 shrink to fit, bits 2 and 3 reading order, 0x10 locked, 0x20
		// formula hidden, 0x80 the text flag.
		if ((protectionFlags & 0x1) != 0) {
			format.shrinkToFit = true;
		}

		if (rotationFlags != 0) {
			format.rotation = (short) toRotation(rotationFlags);
		}

		format.readingOrder = ((short) (protectionFlags >> 2 & 0x3));
		// the record always gives the lock, and an unlocked cell has the bit clear
		format.locked = (protectionFlags & 0x10) != 0;
		// text entered with a leading apostrophe
		format.textFlag = (protectionFlags & 0x80) != 0;

		// protectionUsed is set when either the lock bit or the hidden bit is present.
		if ((protectionFlags & 0x30) != 0) {
			format.protectionUsed = true;

			if ((protectionFlags & 0x10) != 0) {
				format.locked = true;
			}
			if ((protectionFlags & 0x20) != 0) {
				format.formulaHidden = true;
			}
		}

		this.formats.add(format);
	}

	/**
	 * Maps the stored rotation: 0 to 90 stays as is, 91 to 180 becomes 90 minus the value (135
	 * gives -45), 255 becomes 91, and anything else above 180 becomes 0. Values below 0 also take
	 * the last branch and come back unchanged.
	 */
	private int toRotation(int rotationFlags) {
		int rotation = 0;
		if (rotationFlags > 90) {
			if (rotationFlags > 180) {
				if (rotationFlags == 255)
					rotation = 91;
				else
					rotation = 0;
			}
			else
				rotation = 90 - rotationFlags;
		}
		else {
			rotation = rotationFlags;
		}
		return rotation;
	}

	/**
	 * Reads a differential format record into a CellStyle and appends it to extraFormats. After a
	 * flag short, two skipped bytes and a property count, each property has a type short, a short
	 * that is read and not kept, and a value whose size depends on the type; a type not listed
	 * reads no value bytes. Each property sets its value and the matching modified flags, so only
	 * properties present in the record count as changed.
	 */
	private void readExtendedFormat() throws InvalidArgumentException, IOException {
		WorksheetImpl sheet = this.workbook2.getSheetAt(0);
		CellStyle format = new CellStyle(sheet);
		boolean cellFormat = (this.reader.readShort() & 0x100) != 0;
		// recordIndex and type carry state across properties: property 41 sets the id under which
		// a later property 38 stores its format, and property 0 sets the pattern that decides
		// where a property 2 color goes. A 38 before any 41 uses id 0, and a 2 before any 0 goes
		// to the background.
		short recordIndex = 0;
		this.reader.skip(2);
		short propertyCount = this.reader.readShort();
		byte type = 0;
		for (int i = 0; i < propertyCount; i++) {
			short propertyType = this.reader.readShort();
			this.reader.readShort();
			switch (propertyType) {
			case 0:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 37:
			case 43:
			case 44: {
				byte mode = this.reader.readByte();
				// Byte-valued properties: 0 pattern, 15 horizontal and 16 vertical alignment, 17
				// rotation, 19 reading order, 20 wrap, 28 italic and 29 strikeout. Wrap, italic
				// and strikeout are set only when the byte is exactly 1.
				if (propertyType == 0) {
					format.setFillModified(true);
					format.setPatternModified(true);
					format.setPattern(mode);
					type = mode;
				}
				if ((propertyType == 28) && (mode == 1)) {
					format.setFontModified(true);
					format.setFontStyleModified(true);
					format.setItalicModified(true);
					format.setItalic(true);
				}
				if ((propertyType == 29) && (mode == 1)) {
					format.setFontModified(true);
					format.setStrikeoutModified(true);
					format.setStrikeout(true);
				}
				if ((propertyType == 20) && (mode == 1)) {
					format.setAlignmentModified(true);
					format.setWrapTextModified(true);
					format.setWrapText(true);
				}
				if (propertyType == 17) {
					format.setAlignmentModified(true);
					format.setRotationModified(true);
					format.setRotation(mode);
				}
				if (propertyType == 19) {
					format.setAlignmentModified(true);
					format.setReadingOrderModified(true);
					format.setReadingOrder((short) mode);
				}
				// Vertical values 0 to 3 are applied; any other value marks vertical alignment
				// modified without setting a value.
				if (propertyType == 16) {
					byte v = mode;
					format.setAlignmentModified(true);
					format.setVerticalAlignModified(true);
					if (v == 0)
						format.setVerticalAlign(0);
					else if (v == 1)
						format.setVerticalAlign(1);
					else if (v == 2)
						format.setVerticalAlign(2);
					else if (v == 3) {
						format.setVerticalAlign(3);
					}

				}

				// Horizontal values 0 to 6 are applied; any other value marks horizontal alignment
				// modified without setting a value.
				if (propertyType == 15) {
					byte v = mode;
					format.setAlignmentModified(true);
					format.setHorizontalAlignModified(true);
					if (v == 0)
						format.setHorizontalAlign(0);
					else if (v == 1)
						format.setHorizontalAlign(1);
					else if (v == 2)
						format.setHorizontalAlign(2);
					else if (v == 3)
						format.setHorizontalAlign(3);
					else if (v == 4)
						format.setHorizontalAlign(4);
					else if (v == 5)
						format.setHorizontalAlign(5);
					else if (v == 6) {
						format.setHorizontalAlign(6);
					}
				}
				break;
			}
			case 1:
			case 2:
			case 5: {
				// Color properties: 5 is the font color, 1 the foreground and 2 the background.
				Color2 c = readColor();

				if (propertyType == 5) {
					format.setFontModified(true);
					format.setFontColorModified(true);
					format.setFontColor(c);
				}

				if (propertyType == 1) {
					format.setFillModified(true);
					format.setForegroundModified(true);
					format.setForeground(c);
				}

				if (propertyType == 2) {
					format.setFillModified(true);
					// With pattern mode 1 from an earlier property 0, this color is stored as the
					// foreground instead of the background.
					if (type == 1) {
						format.setForegroundModified(true);
						format.setForeground(c);
					}
					else {
						format.setBackgroundModified(true);
						format.setBackground(c);
					}
				}
				break;
			}
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14: {
				// Border properties: a color then a line style short; 6 to 9 set top, bottom, left
				// and right, while 10 to 14 only mark the border modified.
				Color2 c = readColor();
				short lineStyle = this.reader.readShort();
				format.setBorderModified(true);

				if (propertyType == 6) {
					format.setTopBorderModified(true);
					format.getBorder().topStyle = ((byte) lineStyle);
					format.getBorder().topColor = c;
				}

				if (propertyType == 7) {
					format.setBottomBorderModified(true);
					format.getBorder().bottomStyle = ((byte) lineStyle);
					format.getBorder().bottomColor = c;
				}

				if (propertyType == 8) {
					format.setLeftBorderModified(true);
					format.getBorder().leftStyle = ((byte) lineStyle);
					format.getBorder().leftColor = c;
				}

				if (propertyType == 9) {
					format.setRightBorderModified(true);
					format.getBorder().rightStyle = ((byte) lineStyle);
					format.getBorder().rightColor = c;
				}
				break;
			}
			case 18:
			case 25:
			case 26:
			case 27:
			case 41:
			case 42: {
				// Short-valued properties: 18 indent, 41 the format id for property 38, 25 weight,
				// where any value other than 400 sets bold, and 26 underline, where any nonzero
				// value sets underline style 1.
				short n2 = this.reader.readShort();

				if (propertyType == 18) {
					format.setAlignmentModified(true);
					format.setIndentModified(true);
					format.setIndent(n2);
				}

				if (propertyType == 41) {
					recordIndex = n2;
				}

				if ((propertyType == 25) && (n2 != 400)) {
					format.setFontModified(true);
					format.setFontStyleModified(true);
					format.setBoldModified(true);
					format.setBold(true);
				}

				if ((propertyType == 26) && (n2 != 0)) {
					format.setFontModified(true);
					format.setUnderlineModified(true);
					format.setUnderline((short) 1);
				}

				break;
			}
			case 24:
			case 38: {
				// String properties: a short length then the text; property 38, the number format
				// string, is stored and parsed the same way readDefinedName does, under the id
				// from property 41.
				short length = this.reader.readShort();

				CharBuffer str = this.reader.readText((RichText) null, 0, (int) length);

				if (propertyType == 38) {
					format.setNumberFormatModified(true);
					String t = str.toString();
					this.nameTable.put(Integer.valueOf(recordIndex), str);
					if (recordIndex != -1) {
						Workbook book = this.workbook2;

						for (int i1 = 0; i1 <= recordIndex; i1++) {
							if (book.getFormatAt(i1) == null) {
								book.setFormat(i1, i1, false);
							}
						}

						com.selnotia.util.NumFormat n = this.workbook2.getFormatAt(recordIndex);
						com.selnotia.util.FormatTable context = book.getContext().getFormatById(1073741825);
						com.selnotia.util.CharBuffer fmla = new com.selnotia.util.CharBuffer(
								t);
						n.parse(book.getContext(), fmla, null, context);
						// The style takes the workbook's format object at that slot, the one just
						// parsed.
						format.setNumberFormat(n);
					}
				}
				break;
			}
			case 36: {
				// Property 36 carries an int that is read and dropped.
				this.reader.readInt();
				break;
			}
			default:
				break;
			}
		}

		// A fill with only a background color becomes a solid pattern (1) with that color moved to
		// the foreground and the background no longer marked modified.
		if ((format.hasBackgroundColor()) && (!format.hasPatternColor()) && (!format.hasPattern())) {
			format.setFillModified(true);
			format.setPatternModified(true);
			format.setPattern((byte) 1);

			format.setBackgroundModified(false);
			format.setForegroundModified(true);
			format.setForeground(format.getBackgroundColor());
		}

		this.extraFormats.add(format);
	}

	/**
	 * Reads the binary style part into the lists above, record by record, until getRecordType
	 * returns -1. Font, number format, fill, border, cell format, palette and differential format
	 * records each go to their reader; other records are read and dropped or skipped. An exception
	 * is printed and leaves the lists as far as they got; without a style part nothing is read and
	 * no default font is set.
	 */
	private void loadStyles() {
		try {
			this.stream = this.packageFile.getEntry("/xl/styles.bin");
			if (this.stream == null) {
				return;
			}

			this.reader.open(this.stream);

			int indexedColors = 0;
			int inCellXfs = 0;
			while (true) {
				this.reader.nextRecord();
				int rid = this.reader.getRecordType();
				if (rid == -1) {
					// At the end the first font gives the workbook its default font name and size.
					if (this.fonts.size() >= 1) {
						FontFormat f = (FontFormat) this.fonts.get(0);
						this.workbook2.setDefaultFont(f.fontName, f.fontSize);
					}
					return;
				}

				switch (rid) {
				// Records 35 and 36 open and close a future-record section by setting the reader's
				// flag; this loop does not test the flag itself.
				case 35:
					this.reader.readInt();
					this.reader.inFutureRecord = true;
					continue;
				case 36:
					this.reader.inFutureRecord = false;
					continue;
				// These types are passed over without reading any of their fields.
				case 37:
				case 38:
				case 48:
				case 278:
				case 279:
				case 473:
				case 474:
				case 505:
				case 506:
				case 509:
				case 565:
				case 566:
				case 569:
				case 570:
				case 572:
				case 604:
				case 612:
				case 614:
				case 616:
				case 618:
				case 619:
				case 620:
				case 1025:
				case 1131:
				case 1132:
				case 1143:
				case 2096:
				case 2097:
				case 2099:
					continue;
				case 43:
					readFont();
					continue;
				case 44:
					readDefinedName();
					continue;
				case 45:
					readGradientFill();
					continue;
				case 46: {
					// Border record: a flag byte whose bits 0 and 1 are the two diagonal flags,
					// then five sides, each read as a style byte, a skipped byte and a color.
					boolean a = false;
					boolean b = false;

					byte f = this.reader.readByte();
					if ((f & 0x1) != 0) {
						a = true;
					}

					if ((f & 0x2) != 0) {
						b = true;
					}

					StyleReader.CellBorder bf = new StyleReader.CellBorder();
					readStyleSlot(bf, 0);
					readStyleSlot(bf, 1);
					readStyleSlot(bf, 2);
					readStyleSlot(bf, 3);
					readStyleSlotFlags(bf, 4, a, b);

					this.styles.add(bf);
					continue;
				}
				case 47:
					// Cell format records between 626 and 627 are not added, so positions in
					// formats count only the records outside that block.
					if (inCellXfs != 0) {
						continue;
					}
					readCellFormat();
					continue;
				case 475: {
					// Palette entry: red, green, blue and one byte that is not kept, stored at the
					// next palette index counting from 0; bytes 0x12, 0x34, 0x56 give 0x123456.
					byte r = this.reader.readByte();
					byte g = this.reader.readByte();
					byte t = this.reader.readByte();
					this.reader.readByte();
					this.workbook2.getPalette().setColor(indexedColors++, (r & 0xFF) << 16 | (g & 0xFF) << 8 | (t & 0xFF));
					continue;
				}
				case 507:
					readExtendedFormat();
					continue;
				case 508: {
					// Reads an int, a length, a text, an int and a second text of that same
					// length, all dropped.
					this.reader.readInt();

					int length1 = this.reader.readInt();
					this.reader.readText((RichText) null, 0, length1);
					this.reader.readInt();
					this.reader.readText((RichText) null, 0, length1);
					continue;
				}
				case 603:
				case 611:
				case 613:
				case 615:
				case 617:
					this.reader.readInt();
					continue;
				// 626 and 627 bracket the block of cell format records that case 47 leaves out.
				case 626:
					this.reader.readInt();
					inCellXfs = 1;
					continue;
				case 627:
					inCellXfs = 0;
					continue;
				// skipCurrent is called before the int and the text are read, and the text length
				// passed is twice the stored count.
				case 1142: {
					this.reader.skipCurrent();

					int payloadLength = this.reader.readInt();
					this.reader.readText((RichText) null, 0, payloadLength * 2);
					continue;
				}
				case 2098: {
					this.reader.readInt();

					int length2 = this.reader.readInt();
					this.reader.readText((RichText) null, 0, length2);
					continue;
				}
				default:
					this.reader.skipRecord(rid);
					continue;
				}
			}

		} catch (Exception localException1) {
			localException1.printStackTrace();
		} finally {
			this.stream = null;
		}
	}

	/**
	 * Reads the workbook stream and the sheets in four steps: the workbook records other than
	 * defined names, which give each sheet's part path; every sheet's table parts; the defined
	 * names; then every sheet's remaining records. It then copies the slicer cache targets and
	 * several relationship kinds to the workbook, applies the window read from the workbook
	 * stream, and refreshes the calc chain.
	 */
	private void loadWorkbook() throws InvalidArgumentException {
		RelationshipSet rootRels = readContentTypes();
		RelationshipSet relations = readRelationships("/xl/_rels/workbook.bin.rels");
		Hashtable sheetRels = relations.getRelationships();

		boolean st = true;

		Workbook workbook = this.workbook2;
		// The first pass must set the sheet count and paths at record 144, since workbook sheet i
		// below is read from path ds[i].
		String[] ds = readSheetNames(sheetRels, st);
		if (ds == null) // a book part without its list of sheets
			throw new InvalidArgumentException("InvalidFile");

		for (int i = 0; i < ds.length; i++) {
			WorksheetImpl sheet = this.workbook2.getSheetAt(i);
			loadSheet(ds[i], sheet, st);
		}
		boolean in2010SpecificOnly = false;
		// The second pass reads only defined names; its returned array is not needed.
		readSheetNames(sheetRels, in2010SpecificOnly);

		for (int i = 0; i < ds.length; i++) {
			WorksheetImpl sheet = this.workbook2.getSheetAt(i);
			loadSheet(ds[i], sheet, in2010SpecificOnly);
		}

		workbook.slicerCaches = rootRels
				.getTargetsByType("application/vnd.ms-excel.slicerCache+xml");
		copyRelationshipsToBook(
				rootRels,
				"application/vnd.openxmlformats-officedocument.customXmlProperties+xml");
		copyRelationshipsToBook(
				relations,
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
		copyRelationshipsToBook(
				relations,
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections");
		copyRelationshipsToBook(
				relations,
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps");
		copyRelationshipsToBook(
				relations,
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/usernames");
		copyRelationshipsToBook(
				relations,
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/revisionHeaders");

		workbook.applyBookWindow(workbook.getSelection());

		// Refreshing the calc chain comes last, after every formula and name has been read.
		workbook.getCalcChain().refreshBook(workbook);
	}

	/**
	 * Renders a parsed formula as text relative to the given cell, with the workbook option set
	 * fetched by a fixed id.
	 */
	private String formatFormulaAt(CellValue f, int row, int col) {
		Workbook wk = this.workbook2;
		return wk.getCalcChain()
				.formatValue(f, wk, null, row, col,
						wk.getContext().getOptions(536870912))
				.toString();
	}

	/**
	 * Renders like formatFormulaAt at row 0, column 0, and returns null for a null formula.
	 */
	private String formatFormula(CellValue f) {
		if (f == null) {
			return null;
		}

		Workbook wk = this.workbook2;

		return wk.getCalcChain()
				.formatValue(f, wk, null, 0, 0,
						wk.getContext().getOptions(536870912))
				.toString();
	}

	/**
	 * Reads a size-prefixed formula from the shared reader; a size of 0 or -1 returns null with
	 * only the size consumed.
	 */
	private CellValue readFormula(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		int sz = this.reader.readInt();
		if ((sz == -1) || (sz == 0)) {
			return null;
		}
		CellValue fmla = readFormulaBytes(sheet, this.reader.readBytes(sz), 0, 0, 0);

		return fmla;
	}

	/**
	 * The parser works on the reader's buffer, not on b: it starts sz bytes before the current
	 * position, where the bytes just read into b began, so b must be the array most recently read
	 * from this.reader. For example, after 20 bytes read up to position 100, parsing starts at 80
	 * with remaining plus 20 bytes available. The position then moves to wherever the codec
	 * stopped.
	 */
	private CellValue readFormulaBytes(WorksheetImpl sheet, byte[] b, int r, int c, int color) {
		int sz = b.length;

		CellValue fmla = this.factory.parseTokens(this.reader.buffer, this.reader.position - sz,
				sz, this.reader.remaining() + sz, sheet, r, c, color);

		this.reader.position = this.factory.getParsedEnd();

		return fmla;
	}

	/**
	 * Like readFormula but parses in place from the current position without copying the bytes
	 * first; only a size of 0 returns null, and -1 goes to the codec.
	 */
	private CellValue readFormulaAt(WorksheetImpl sheet, int r, int c, int color)
			throws InvalidArgumentException, IOException {
		int sz = this.reader.readInt();
		if (sz == 0) {
			return null;
		}
		CellValue fmla = this.factory.parseTokens(this.reader.buffer, this.reader.position, sz,
				this.reader.remaining(), sheet, r, c, color);

		this.reader.position = this.factory.getParsedEnd();

		return fmla;
	}

	/**
	 * Same as readFormulaAt for a reader other than the shared one, used by parts opened with
	 * their own reader; a size of 0 also goes to the codec here.
	 */
	private CellValue readFormulaFrom(XlsxTableReader rd, WorksheetImpl sheet, int r, int c,
			int color) throws InvalidArgumentException, IOException {
		int sz = rd.readInt();
		CellValue fmla = this.factory.parseTokens(rd.buffer, rd.position, sz, rd.remaining(), sheet, r,
				c, color);

		rd.position = this.factory.getParsedEnd();

		return fmla;
	}

	/**
	 * Reads a defined name record, creates the workbook name at slot name2 and returns the next
	 * slot, so starting from 0 gives names 0, 1, 2 in record order. Layout: a flag int, a byte, a
	 * sheet index, the name, the formula, a comment, and four optional strings. A name of the form
	 * _xlnm.X is stored as X.
	 */
	private int readPivotCacheCount(int name2) throws InvalidArgumentException,
			IOException {
		Workbook wk = this.workbook2;
		WorksheetImpl sheet = this.workbook2.getSheetAt(0);

		int n1 = this.reader.readInt();
		this.reader.readByte();
		int name = this.reader.readInt();
		int length = this.reader.readInt();
		CharBuffer tname = this.reader.readText((RichText) null, 0, length);
		if (tname.matches("CleanIPISFile")) {
			name = name + 1 - 1;
		}
		// The formula is parsed at cell (0, 0) of the first sheet.
		CellValue fmla = readFormulaAt(sheet, 0, 0, 0);

		String sfmla = fmla != null ? formatFormula(fmla) : null;

		int uilen = this.reader.readInt();
		this.reader.readText((RichText) null, 0, uilen);

		// Flag bits: 0 hidden, 1 function, 2 command, 3 macro, 6 to 10 category. For 0x142 that is
		// a function in category 5.
		boolean hidden = (n1 & 0x1) != 0;
		boolean funcGroup = (n1 & 0x2) != 0;
		boolean helpFuncRef = (n1 & 0x4) != 0;
		boolean statusBarRef = (n1 & 0x8) != 0;
		boolean userFunc = (n1 & 0x10) != 0;
		boolean macroKeyRef = (n1 & 0x20) != 0;
		int macroKeyRefFunction = n1 >> 6 & 0x1F;

		// The four optional strings are read only when bits 3 and 2 are both set and more than 16
		// bytes remain.
		if ((statusBarRef) && (helpFuncRef) && (this.reader.remaining() > 16)) {
			int len4 = this.reader.readInt();
			this.reader.readText((RichText) null, 0, len4);

			int len5 = this.reader.readInt();
			this.reader.readText((RichText) null, 0, len5);

			int len6 = this.reader.readInt();
			this.reader.readText((RichText) null, 0, len6);

			int len7 = this.reader.readInt();
			this.reader.readText((RichText) null, 0, len7);
		}

		String funcName = tname.toString();
		if (funcName.startsWith("_xlnm.")) {
			funcName = funcName.substring("_xlnm.".length());
		}

		String formula = sfmla;

		try {
			if ((formula == null) || (formula.indexOf("#REF") != -1)) {
				formula = "#REF!";
			}

			if (funcName.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
				int count = 0;
				count++;
			}

			// The post-increment is evaluated before the call, so the returned slot advances even
			// if creating or filling this name throws and the exception is printed.
			com.selnotia.ss.NameRecord definedName = wk.getOrCreateName(name2++);

			definedName.setValue(fmla);
			definedName.setName(funcName, false);
			definedName.hidden = hidden;
			definedName.function = funcGroup;
			definedName.command = helpFuncRef;

			definedName.category = (short) macroKeyRefFunction;
			definedName.macro = statusBarRef;

			// A sheet index of -1 leaves the name workbook-wide; any other index scopes it to that
			// sheet.
			if (name > -1)
				definedName.sheet = wk.getSheetAt(name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return name2;
	}

	/**
	 * Reads the workbook stream in one of two passes chosen by in2010SpecificOnly: true reads
	 * every record except defined names, false reads only defined names. The first pass returns
	 * the sheet part paths set at the end of the sheet list, or null when no sheet list ends in
	 * the stream. Any exception is printed and rethrown as InvalidArgumentException, which ends
	 * the load.
	 */
	private String[] readSheetNames(Hashtable relations,
			boolean in2010SpecificOnly) throws InvalidArgumentException {
		// The arrays are sized by the number of workbook relationships, so that number has to be
		// at least the number of sheet records; more sheets than that overflow them and end in the
		// exception above.
		int count = relations.size();
		int i = 0;
		String[] ext2 = new String[count];
		String[] paths = new String[count];
		int[] sheetIds = new int[count];
		int[] sheetTypes = new int[count];
		int k = 0;
		int defNameCount = 0;
		String[] headings = null;

		if (in2010SpecificOnly) {
			this.substitutions = null;
		}
		try {
			this.stream = this.packageFile.getEntry("/xl/workbook.bin");
			this.reader.open(this.stream);

			Workbook workbook = this.workbook2;
			while (true) {
				this.reader.nextRecord();
				int rid = this.reader.getRecordType();
				if (rid == -1) {
					return headings;
				}
				// Inside a future-record section every record up to the closing 36 is skipped
				// unread.
				if (this.reader.inFutureRecord && rid != 36) {
					this.reader.skipCurrent();
					continue;
				}
				// the first pass reads everything but defined names, the second only defined names
				if (in2010SpecificOnly && rid == 39 || !in2010SpecificOnly && rid != 39) {
					continue;
				}
				switch (rid) {
				case 16:
				case 37:
				case 38:
				case 128:
				case 131:
				case 132:
				case 135:
				case 136:
				case 143:
				case 353:
				case 354:
					continue;
				case 35:
					this.reader.readInt();
					this.reader.inFutureRecord = true;
					continue;
				case 36:
					this.reader.inFutureRecord = false;
					continue;
				case 39:
					defNameCount = readPivotCacheCount(defNameCount);
					continue;
				// End of the sheet list: sets the workbook's sheet count to the sheets seen, then
				// names each sheet in record order, passes it the first int of its record through
				// setHiddenStateRaw, and marks chart sheets. With zero sheets the count stays as
				// it was and an empty array is returned.
				case 144: {
					this.sheetCount = i;
					int h = 0;
					headings = new String[i];
					if (i > 0)
						workbook.setSheetCount(i);

					for (int j = 0; j < i; j++) {
						WorksheetImpl sheet = workbook.getSheetAt(h++);
						sheet.setSheetName(ext2[j], false, false);
						sheet.setHiddenStateRaw((short) sheetIds[j]);
						headings[j] = paths[j];
						if (sheetTypes[j] == 1)
							sheet.setSheetType((short) 1);
					}

					continue;
				}
				// Two ints, then a name that becomes the workbook's own name when it is not empty.
				case 153: {
					this.reader.readInt();
					this.reader.readInt();

					int len1 = this.reader.readInt();
					CharBuffer appName = this.reader.readText((RichText) null, 0, len1);

					if ((appName != null) && (appName.length() > 0))
						workbook.setThisWorkbookName(appName.toString());
					continue;
				}
				// These two records each hold one byte that is read and dropped.
				case 154:
					Byte.valueOf(this.reader.readByte());
					continue;
				case 155:
					Byte.valueOf(this.reader.readByte());
					continue;
				// Sheet record: an int kept for setHiddenStateRaw, an int not kept, the
				// relationship id and the sheet name. The id must match a workbook relationship;
				// its target, prefixed with /xl/, is the sheet's part path, and a chartsheet
				// relationship type marks it as a chart sheet.
				case 156: {
					int sheetId = this.reader.readInt();
					this.reader.readInt();
					int relIdLength = this.reader.readInt();
					CharBuffer sheetRelId = this.reader.readText((RichText) null, 0, relIdLength);
					int name3len = this.reader.readInt();
					CharBuffer sheetName = this.reader.readText((RichText) null, 0, name3len);

					String id = sheetRelId.toString();

					sheetIds[k] = sheetId;
					ext2[k] = sheetName.toString();

					Relationship relation = (Relationship) relations.get(id);
					paths[k] = ("/xl/" + relation.getTarget());

					if (relation.getType().equalsIgnoreCase(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
					{
						sheetTypes[k] = 1;
					}

					k++;
					i++;
					continue;
				}
				// Calculation record: recalc on load, a row limit, the precision, and bit 2 of a
				// flag byte as iterative calculation.
				case 157:
					this.reader.readInt();
					this.workbook2.setRecalcOnLoad(this.reader.readInt() != 0);
					this.workbook2.setMaxRows(this.reader.readInt());
					this.workbook2.setPrecision(this.reader.readDouble());
					this.reader.readInt();
					this.workbook2.setIterative((this.reader.readByte() & 0x4) != 0);
					Byte.valueOf(this.reader.readByte());
					continue;
				// Window record: position, size, tab ratio, first visible and active tab, and a
				// flag byte with bit 2 hidden and bit 5 shown as icon. Width and height become
				// right and bottom edges, and the tab ratio is divided by 1000, so 600 gives 0.6.
				case 158: {
					int xWn = this.reader.readInt();
					int yWn = this.reader.readInt();
					int dxWn = this.reader.readInt();
					int dyWn = this.reader.readInt();
					int tabRatio = this.reader.readInt();
					int firstSheet = this.reader.readInt();
					int activeTab = this.reader.readInt();
					byte b = this.reader.readByte();

					boolean hidden = (b & 0x4) != 0;
					boolean hideAsIcon = (b & 0x20) != 0;

					workbook.getSelection().setWindow(xWn, yWn, xWn + dxWn, yWn + dyWn, activeTab, firstSheet,
							tabRatio / 1000.0D, false, hidden, hideAsIcon ? (short) 1 : (short) 0);
					continue;
				}
				// External reference record: the text is a relationship id whose part
				// readSheetRelations reads, and the map it returns replaces substitutions.
				case 355: {
					int extLen = this.reader.readInt();
					this.substitutions = readSheetRelations(
							this.reader.readText((RichText) null, 0, extLen).toString(), relations);
					continue;
				}
				// Registers the workbook itself with the codec as a book, with its path and the
				// names of the sheets known at this point.
				case 357: {
					String actualPath = workbook.getPath();
					int w = workbook.getSheetCount();
					String[] href = new String[w];
					for (int i3 = 0; i3 < w; i3++) {
						href[i3] = workbook.getSheetAt(i3).getName();
					}

					((com.selnotia.ss.ExternalLinkCodec) this.factory).addSheet(true, false, actualPath, href);
					continue;
				}
				// Sheet references for external formulas: a count, then each entry's book id and
				// first and last sheet, passed to the codec together with the count and the
				// entry's position.
				case 362: {
					int externalCount = this.reader.readInt();

					for (int i2 = 0; i2 < externalCount; i2++) {
						int supBookId = this.reader.readInt();
						int firstSheet = this.reader.readInt();
						int lastSheet = this.reader.readInt();
						((com.selnotia.ss.ExternalLinkCodec) this.factory).addArea(externalCount, i2, supBookId,
								firstSheet, lastSheet);
					}

					continue;
				}
				// Creates the pivot table reader, then readPivotCaches reads the nested cache list
				// from this same stream.
				case 384:
					this.pivotTables = new com.selnotia.ss.pivot.PivotTableReader(workbook, this);
					readPivotCaches(workbook, relations);
					continue;
				// Workbook protection: a password key short, a short not kept, and a flag short
				// whose bits 0 and 1 map to the two protection bits passed to protectWithPassword;
				// with neither bit set nothing changes, and flags 3 set both.
				case 534: {
					short s = this.reader.readShort();
					this.reader.readShort();
					short h = this.reader.readShort();

					int j = (h & 0x1) != 0 ? 1 : 0;
					int w = (h & 0x2) != 0 ? 1 : 0;
					boolean chartModSet = (h & 0x4) != 0;

					if ((j == 0) && (w == 0)) {
						continue;
					}
					workbook.protectWithPassword(true, null,
							(j != 0 ? Integer.MIN_VALUE : 0)
							| (w != 0 ? 1073741824 : 0));
					workbook.passwordKey = s;

					continue;
				}
				case 2071: {
					int extLen = this.reader.readInt();
					this.reader.readText((RichText) null, 0, extLen);
					continue;
				}
				default:
					this.reader.skipRecord(rid);
					continue;
				}
			}
		} catch (Exception localException) {
			localException.printStackTrace();
			throw new InvalidArgumentException(localException);
		} finally {
			this.stream = null;
		}
	}

	/**
	 * Sheet properties record: a flag short, a byte, the tab color, two ints and a code name. Bits
	 * 0x40 and 0x80 set the summary positions only when clear, 0x100 gives fit to page, and the
	 * tab color is kept only when its palette index is not 0.
	 */
	private void readDefaultFlags(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		WorksheetImpl st2 = sheet;
		WorksheetImpl.SheetOptions sheetFlags = st2.getOptions();

		short flags = this.reader.readShort();
		Byte.valueOf(this.reader.readByte());
		Color2 c = readColor();
		this.reader.readInt();
		this.reader.readInt();
		int nameLength = this.reader.readInt();
		CharBuffer name = this.reader.readText((RichText) null, 0, nameLength);

		if ((flags & 0x40) == 0) {
			sheetFlags.setSummaryRowsAbove(true);
		}

		if ((flags & 0x80) == 0) {
			sheetFlags.setSummaryColumnsLeft(true);
		}

		st2.getPrintInfo().setFitToPage((flags & 0x100) != 0);

		if (name != null && name.length() > 0) {
			st2.setCodeName(name.toString());
		}

		if (c.getIndex() != 0)
			st2.setTabColor(c);
	}

	/**
	 * Sheet view record: a flag short, a view kind, two position ints and the zoom values. Flag
	 * bits 0x2 through 0x40, 0x100 and 0x200 become the matching setViewOptions arguments; view
	 * kind 1 is treated as page layout and 2 as page break preview.
	 */
	private void readSheetFlagsEx(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		short flags = this.reader.readShort();
		int sheetViewOptions = this.reader.readInt();
		int scrollLeftPos = this.reader.readInt();
		int scrollTopPos = this.reader.readInt();
		this.reader.readInt();
		short scaleNormal = this.reader.readShort();
		this.reader.readShort();
		this.reader.readShort();
		short scaleCustom = this.reader.readShort();
		this.reader.readInt();

		boolean showGridLines = (flags & 0x2) != 0;
		boolean showRowColHeaders = (flags & 0x4) != 0;
		boolean showZeroValues = (flags & 0x8) != 0;
		boolean rightToLeftSheetLayout = (flags & 0x10) != 0;
		boolean selected = (flags & 0x20) != 0;
		boolean activeCell = (flags & 0x40) != 0;
		boolean autoFilter = (flags & 0x100) != 0;
		boolean filtered = (flags & 0x200) != 0;

		int rowCount = scrollLeftPos;
		int colCount = scrollTopPos;

		com.selnotia.ss.SheetWindowView window = sheet.getDefaultView();
		window.setViewOptions(showGridLines, showRowColHeaders, showZeroValues, false,
				rightToLeftSheetLayout, filtered, selected, autoFilter,
				false, activeCell, rowCount, colCount, null);

		// A normal zoom of 100 leaves the view's zoom untouched.
		if (scaleNormal != 100)
			window.setZoom((short) scaleNormal);
		boolean pageLayoutView = sheetViewOptions == 1;
		boolean pageBreakPreview = sheetViewOptions == 2;

		short scaling = 100;
		if (scaleCustom != 0)
			scaling = scaleCustom;

		if (pageBreakPreview)
			window.setPageBreakPreview(true, pageBreakPreview);
		// The page layout zoom is set only for page layout view or a custom scale; a stored custom
		// scale of 0 counts as 100.
		if ((!pageLayoutView) && (scaling == 100))
			return;
		window.setPageLayoutZoom(scaling, pageLayoutView);
	}

	/**
	 * Selection record: a pane index, an active cell given as two ints, an int not kept, then a
	 * count of ranges. Each range's four ints go to addSelection as first, third, second and
	 * fourth, the same pairing used for merged and conditional format ranges.
	 */
	private void readPageBreaks(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		com.selnotia.ss.SheetWindowView window = sheet.getDefaultView();
		int hPageBreaks = this.reader.readInt();
		int vPageBreaks = this.reader.readInt();
		int count = this.reader.readInt();
		this.reader.readInt();

		com.selnotia.ss.Selection exportPageBreakPreview = window.getPaneSelection(hPageBreaks);
		exportPageBreakPreview.setActiveCell(vPageBreaks, count);

		int cnt = this.reader.readInt();

		for (int i = 0; i < cnt; i++) {
			int gStart = this.reader.readInt();

			int gEnd = this.reader.readInt();
			int[] gName = new int[2];
			gName[0] = this.reader.readInt();
			gName[1] = this.reader.readInt();

			exportPageBreakPreview.addSelection(gStart, gName[0], gEnd, gName[1]);
		}
	}

	/**
	 * Pane record: two doubles cut to ints, three ints and a flag byte whose bits 0 and 1 are the
	 * two booleans; a stored 2.9 becomes 2.
	 */
	private void readPageMargins(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		com.selnotia.ss.SheetWindowView window = sheet.getDefaultView();
		double widthInches = this.reader.readDouble();
		double heightInches = this.reader.readDouble();
		int lineCountBeforeAverage = this.reader.readInt();
		int lineCountAfterAverage = this.reader.readInt();
		int standardWidthSheetHeight = this.reader.readInt();
		Byte scaleWithDocumentHeight = this.reader.readByte();

		window.setPane(
				((scaleWithDocumentHeight.byteValue() & 0x1) != 0),
				((scaleWithDocumentHeight.byteValue() & 0x2) != 0),
				(int) widthInches, (int) heightInches,
				lineCountBeforeAverage, lineCountAfterAverage,
				standardWidthSheetHeight);
	}

	/**
	 * Sheet format record. Flag bit 0 clear sets the row flag to false, and bit 1 set calls
	 * setRowHidden over rows 0 through 1073741823.
	 */
	private void readDefaultColWidth(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		// the width in 1/256 of a character, or -1 when only the whole characters below give it
		int exactWidth = this.reader.readInt();

		short width = this.reader.readShort();
		short defaultHeight = this.reader.readShort();
		short flags = this.reader.readShort();
		this.reader.readByte();
		this.reader.readByte();

		boolean checkCompatibility = (flags & 0x1) == 0;
		boolean autoSize = (flags & 0x2) != 0;

		sheet.getOptions().setRowFlag(!checkCompatibility);

		// Without an exact width the whole-character width is scaled by 256, so 8 becomes 2048.
		sheet.setDefaultColWidth(exactWidth != -1 ? exactWidth : (int) (width * 256.0D));
		sheet.setDefaultRowHeight(defaultHeight);

		if (autoSize)
			sheet.setRowHidden(0, 1073741823, true);
	}

	/**
	 * Sheet protection record: a password hash short and sixteen ints; each option is allowed only
	 * when its int is exactly 1, and any other value turns it off.
	 */
	private void readSheetOptions(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		short flags = this.reader.readShort();
		int locked = this.reader.readInt();
		int objects = this.reader.readInt();
		int scenarios = this.reader.readInt();
		int formatCells = this.reader.readInt();
		int formatColumns = this.reader.readInt();
		int formatRows = this.reader.readInt();
		int insertColumns = this.reader.readInt();
		int insertRows = this.reader.readInt();
		int insertHyperlinks = this.reader.readInt();
		int deleteColumns = this.reader.readInt();
		int deleteRows = this.reader.readInt();
		int selectLockedCells = this.reader.readInt();
		int sort = this.reader.readInt();
		int autoFilter = this.reader.readInt();
		int pivotTables = this.reader.readInt();
		int selectUnlockedCells = this.reader.readInt();

		WorksheetImpl.SheetOptions sheetFlags = sheet.getOptions();
		sheetFlags.setAllowAutoFilter(autoFilter == 1);
		sheetFlags.setAllowDeleteColumns(deleteColumns == 1);
		sheetFlags.setAllowDeleteRows(deleteRows == 1);
		sheetFlags.setAllowFormatCells(formatCells == 1);
		sheetFlags.setAllowFormatColumns(formatColumns == 1);
		sheetFlags.setAllowFormatRows(formatRows == 1);
		sheetFlags.setAllowInsertColumns(insertColumns == 1);
		sheetFlags.setAllowInsertHyperlinks(insertHyperlinks == 1);
		sheetFlags.setAllowInsertRows(insertRows == 1);
		boolean summaryRowsBelowDetail = objects == 1;
		sheetFlags.setAllowObjects(summaryRowsBelowDetail);
		sheetFlags.setPasswordHash(flags);
		sheetFlags.setAllowPivotTables(pivotTables == 1);
		boolean summaryColumnsRight = scenarios == 1;
		sheetFlags.setAllowScenarios(summaryColumnsRight);

		sheetFlags.setAllowSelectLocked(selectLockedCells == 1);
		sheetFlags.setAllowSelectUnlocked(selectUnlockedCells == 1);
		sheetFlags.setAllowSort(sort == 1);
		sheetFlags.setProtected(locked == 1);


		if (!sheetFlags.isAllowSelectUnlocked())
			return;
		if (!summaryRowsBelowDetail)
			sheetFlags.setAllowObjects(false);
		if (!summaryColumnsRight)
			sheetFlags.setAllowScenarios(false);
	}

	/**
	 * Row record: row index, style index, height, a flag byte and a list of column spans. The
	 * largest span end sets the row's capacity and the length of anchors; spans (0, 5) and (10,
	 * 20) give room for 21 cells. Returns the row index so loadSheet can fetch that row for the
	 * cells that follow.
	 */
	private int readRow(WorksheetImpl sheet) throws InvalidArgumentException, IOException {
		Workbook wk = this.workbook2;

		int rnum = this.reader.readInt();
		int ixfe = this.reader.readInt();
		short defaultRowHeight = this.reader.readShort();
		this.reader.readByte();
		byte flags = this.reader.readByte();
		this.reader.readByte();
		int n4 = this.reader.readInt();

		int maxColumn = 0;
		for (int j = 0; j < n4; j++) {
			this.reader.readInt();
			int k = this.reader.readInt();
			maxColumn = maxColumn > k ? maxColumn : k;
		}

		// Flag bits: 0 to 2 outline level, 3 hidden, 4 custom height; a row without a custom
		// height is marked for auto height.
		boolean hidden = (flags & 0x8) != 0;
		boolean em3rd = (flags & 0x10) != 0;
		int outlineLevelFlags = flags & 0x7;

		WorksheetImpl ws = sheet;
		ws.getOrCreateRow(rnum).ensureSize(maxColumn + 1, false);

		if (!em3rd) {
			ws.autoHeightRows.mark(rnum, rnum, false);
		}
		boolean differsFromDefaultHeight = defaultRowHeight != ws
				.getDefaultRowHeight();
		boolean differsFromUsualFormatting = false;

		differsFromUsualFormatting |= differsFromDefaultHeight;

		// The style index counts formats, and findCellStyle returns the workbook's matching style.
		CellFormat fmt = wk.findCellStyle((CellFormat) this.formats.get(ixfe));

		ws.rowInfos.setAttributes(rnum, rnum, em3rd, outlineLevelFlags > 0, outlineLevelFlags, fmt,
				defaultRowHeight, differsFromUsualFormatting,
				ws.getDefaultRowHeight() == defaultRowHeight, hidden);


		if (this.anchors.length <= maxColumn) {
			this.anchors = ((AnchorEntry[]) resizeArray(
					this.anchors, maxColumn));
		}

		return rnum;
	}

	/**
	 * Creates an array of the source's component type, so casting the result to AnchorEntry[]
	 * works, and copies as many entries as fit; a shorter length drops the tail.
	 */
	private static Object[] resizeArray(Object[] src, int newlen) {
		Object[] dest = (Object[]) Array.newInstance(
				src.getClass().getComponentType(), newlen);

		System.arraycopy(src, 0, dest, 0, Math.min(src.length,
				newlen));

		return dest;
	}

	/**
	 * Returns the shared formula whose range contains the cell, scanning ranges in HashMap order,
	 * which is unspecified, so with overlapping ranges any one of them may be chosen; null when
	 * none contains it.
	 */
	private CellValue findMergedAnchor(HashMap formulas, int row, int col) {
		for (RowTarget q : (Set<RowTarget>) formulas.keySet()) {
			if (q.contains(row, col)) {
				return (CellValue) formulas.get(q);
			}
		}
		return null;
	}

	/**
	 * Reads one cell record into row ce and returns its column. The record starts with the column
	 * and an int whose low 12 bits index formats (0x00010005 gives 5). Types 2 to 7 hold a plain
	 * value: 2 RK number, 3 error, 4 boolean, 5 double, 6 inline string, 7 shared string index;
	 * type 1 holds none. Types 8 to 11 hold a cached string, number, boolean or error, then a
	 * formula.
	 */
	private int readCell(Workbook workbook, WorksheetImpl sheet, int rowIndex,
			RowData ce, int rid, HashMap formulas)
			throws InvalidArgumentException, IOException {
		int xfe = this.reader.readInt();
		int storedFontIndex = this.reader.readInt() & 0xFFF;
		double doubleValue = 0.0D;
		byte booleanValue = 0;
		int stringValueIndex = 0;
		CharBuffer str = null;
		CellValue fmla = null;

		if ((xfe == 14) && ((rid == 6) || (rid == 8))) {
			xfe = 14;
		}
		if (rid == 2)
			doubleValue = this.reader.readRkNumber();
		else if ((rid == 3) || (rid == 11))
			booleanValue = this.reader.readByte();
		else if ((rid == 4) || (rid == 10))
			booleanValue = this.reader.readByte();
		else if ((rid == 5) || (rid == 9))
			doubleValue = this.reader.readDouble();
		else if ((rid == 6) || (rid == 8)) {
			int l = this.reader.readInt();

			str = this.reader.readText((RichText) null, 0, l);
			if (str == null) {
				str = new CharBuffer();
			}
		}
		else if (rid == 7)
			stringValueIndex = this.reader.readInt();

		if ((rid == 8) || (rid == 9) || (rid == 10) || (rid == 11)) {
			this.reader.readShort();

			int sz = this.reader.readInt();
			byte[] parsedFormula = this.reader.readBytes(sz);

			// A formula whose first byte is 1 has its formula elsewhere: first in a shared range
			// already read, then in an array range in anchors, and otherwise in the record that
			// follows, which is read here. Array records (426) are parsed and stored in anchors
			// for every column they cover; shared records (427) go into formulas. Any other
			// following record leaves the formula null.
			if (parsedFormula[0] == 1) {
				fmla = findMergedAnchor(formulas, rowIndex, xfe);
				if (fmla == null && !(this.anchors.length > xfe && this.anchors[xfe] != null && this.anchors[xfe].contains(rowIndex, xfe))) {
					this.reader.nextRecord();
					int prid = this.reader.getRecordType();
					if (prid == 426) {
						com.selnotia.formula.FormulaEngine dbb = workbook.getCalcChain();
						int rowFirst = this.reader.readInt();
						int rowLast = this.reader.readInt();
						int colFirst = this.reader.readInt();
						int colLast = this.reader.readInt();

						this.reader.readByte();

						fmla = readFormulaAt(sheet, rowIndex, xfe, 24576);

						if (this.anchors.length <= colLast) {
							AnchorEntry[] dst = new AnchorEntry[colLast + 1];
							if (this.anchors.length > 0) {
								System.arraycopy(this.anchors, 0, dst, 0, this.anchors.length);
							}
							this.anchors = dst;
						}

						((CellReference) fmla).setSharedRange(dbb, rowFirst, rowLast, colFirst, colLast);

						formatFormulaAt(fmla, rowIndex, xfe);

						AnchorEntry offs = new AnchorEntry((CellReference) fmla,
								new RowTarget(rowFirst, colFirst, rowLast, colLast));
						for (int k = colFirst; k <= colLast; k++)
							this.anchors[k] = offs;
					}
					else if (prid == 427) {
						workbook.getCalcChain();
						int rowFirst = this.reader.readInt();
						int rowLast = this.reader.readInt();
						int colFirst = this.reader.readInt();
						int colLast = this.reader.readInt();

						fmla = readFormulaAt(sheet, rowIndex, xfe, 8192);
						formatFormulaAt(fmla, rowIndex, xfe);
						formulas.put(new RowTarget(rowFirst, colFirst, rowLast, colLast),
										fmla);
					}
					else {
						this.reader.getRecordType();
					}
				}
			}
			else {
				fmla = readFormulaBytes(sheet, parsedFormula, rowIndex, xfe, 8192);
			}
		}

		// A live array range for this column wins over the formula read above; a range that no
		// longer contains the row is dropped from its slot.
		AnchorEntry offs;
		if (this.anchors.length > xfe && (offs = this.anchors[xfe]) != null) {
			if (offs.contains(rowIndex, xfe)) {
				fmla = offs.anchor;
			} else {
				this.anchors[xfe] = null;
			}
		}

		CellFormat fmt = workbook.findCellStyle((CellFormat) this.formats.get(storedFontIndex));
		Cell cell;
		// Value-only records get a new cell with the format; formula records reuse or create the
		// sheet's cell through readCellAt and set the format afterwards.
		if (rid < 8) {
			cell = new Cell(sheet, fmt);
		} else {
			cell = readCellAt(sheet, rowIndex, xfe, (CellReference) fmla);
			cell.setFormat(fmt);
		}

		if ((str == null) && ((rid == 6) || (rid == 8))) {
			str = null;
		}

		if (rid == 2) {
			cell.setNumber(doubleValue);
		}
		else if ((rid == 3) || (rid == 11))
		{
			cell.setError(com.selnotia.ss.BookLoader.errorCode(booleanValue & 0xFF));
		}
		else if ((rid == 4) || (rid == 10))
		{
			boolean b = booleanValue != 0;
			cell.setBoolean(b);
		}
		else if ((rid == 5) || (rid == 9))
			cell.setNumber(doubleValue);
		else if ((rid == 6) || (rid == 8))
			cell.setText(str);
		else if (rid == 7) {
			// A shared string that is a RichText keeps its runs; the index must lie within
			// sharedStrings or get throws.
			CharBuffer sharedString = (CharBuffer) this.sharedStrings
					.get(stringValueIndex);
			if ((sharedString instanceof RichText))
				cell.setRichText((RichText) sharedString);
			else {
				cell.setText(sharedString);
			}

		}

		// reserve makes room up to the column before the cell is stored.
		ce.reserve(xfe);

		ce.setCell(xfe, cell);

		return xfe;
	}

	/**
	 * Reads a shared formula record: its range, then the formula parsed at the range's top-left.
	 * The range goes into formulas for later cells, and cells in rows rowFirst up to but not
	 * including rowLast, and columns colFirst up to but not including colLast, get it now; rows 2
	 * to 4 fill rows 2 and 3.
	 */
	public void readSharedFormula(Workbook workbook, WorksheetImpl sheet,
			int rowIndex, RowData ce, int rid, HashMap formulas)
			throws InvalidArgumentException, IOException {
		int rowFirst = this.reader.readInt();
		int rowLast = this.reader.readInt();
		int colFirst = this.reader.readInt();
		int colLast = this.reader.readInt();
		CellValue fmla = readFormulaAt(sheet, rowFirst, colFirst, 0);

		formulas.put(new RowTarget(rowFirst, colFirst, rowLast,
				colLast), fmla);

		for (int i = rowFirst; i < rowLast; i++) {
			RowData cell = sheet.getOrCreateRow(i);

			cell.reserve(colLast);

			for (int j = colFirst; j < colLast; j++) {
				cell.setCell(j, readCellAt(sheet, i, j, (CellReference) fmla));
			}
		}
	}

	/**
	 * Reads an array formula record like readSharedFormula, with one extra byte skipped, and sets
	 * the range on the formula through setSharedRange; the parsed formula must be a CellReference
	 * for the cast.
	 */
	public void readArrayFormula(Workbook workbook, WorksheetImpl sheet,
			int rowIndex, RowData ce, int rid)
			throws InvalidArgumentException, IOException {
		com.selnotia.formula.FormulaEngine engine = workbook.getCalcChain();
		int rowFirst = this.reader.readInt();
		int rowLast = this.reader.readInt();
		int colFirst = this.reader.readInt();
		int colLast = this.reader.readInt();

		this.reader.readByte();

		CellValue fmla = readFormulaAt(sheet, rowFirst, colFirst, 0);
		((CellReference) fmla).setSharedRange(engine, rowFirst, rowLast, colFirst, colLast);

		for (int i = rowFirst; i < rowLast; i++) {
			RowData cell = sheet.getOrCreateRow(i);

			cell.reserve(colLast);

			for (int j = colFirst; j < colLast; j++) {
				cell.setCell(j, readCellAt(sheet, i, j, (CellReference) fmla));
			}
		}
	}

	/**
	 * Gets or creates the styled cell and gives it the formula. A cell is flagged unless it
	 * belongs to an array formula and is not its top-left cell; for an array starting at (5, 2),
	 * cell (5, 2) is flagged and (5, 3) is not.
	 */
	private Cell readCellAt(WorksheetImpl sheet, int row, int col,
			CellReference fmla) {
		Cell rec = sheet.getOrCreateCellStyled(row, col, false, true, false);

		rec.setValue(fmla);
		rec.setFlagged(!fmla.isArrayFormula() || fmla.getFirstRow() == row && fmla.getFirstCol() == col);

		return rec;
	}

	/**
	 * Hyperlink record: a range, then four length-prefixed strings: a relationship id, a second
	 * string used as the address when there is no relationship, the tooltip and the display text;
	 * each is read only when its length is positive.
	 */
	private void readHyperlink(RelationshipSet rels, WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		int topRw = this.reader.readInt();
		int lastRw = this.reader.readInt();
		int leftC = this.reader.readInt();
		int rightC = this.reader.readInt();
		int extLen = this.reader.readInt();
		String relId = null;
		String textToDisplay = null;
		String alt = null, display = null;

		if (extLen > 0) {
			relId = this.reader.readText((RichText) null, 0, extLen).toString();
		}

		extLen = this.reader.readInt();
		if (extLen > 0) {
			textToDisplay = this.reader.readText((RichText) null, 0, extLen).toString();
		}

		extLen = this.reader.readInt();
		if (extLen > 0) {
			alt = this.reader.readText((RichText) null, 0, extLen).toString();
		}

		extLen = this.reader.readInt();
		if (extLen > 0) {
			display = this.reader.readText((RichText) null, 0, extLen).toString();
		}

		String desc = textToDisplay;
		int linkType = -1;

		if (relId != null) {
			desc = rels.getTargetById(relId);
			if (desc.startsWith("file:///")) {
				desc = desc.substring("file:///".length());
				linkType = 3;
			}
			else if ((desc.startsWith("mailto:")) || (desc.indexOf("://") >= 0)) {
				linkType = 1;
			}
			else {
				linkType = 4;
			}
		}
		else {
			linkType = 0;
		}

		try {
		// %20 becomes a space only in the text passed first; the link record is built from the
		// address as it was, so a%20b.xlsx shows as a b.xlsx.
		sheet.addHyperlink(topRw, leftC, lastRw, rightC, desc.replaceAll("%20",
				" "), com.selnotia.ss.links.LinkRecord.fromPackage(linkType, desc), display).setToolTip(alt);
		} catch (InvalidArgumentException e) {
			// a link the sheet refuses is left out, and the rest of the sheet is read
		}
	}

	/**
	 * Print option bits map as 0x1 center horizontally, 0x2 center vertically, 0x4 row and column
	 * headings, and 0x8 gridlines.
	 */
	private void readPrintOptions(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		PrintSettings printInfo = sheet.getPrintInfo();

		short options = this.reader.readShort();
		boolean printHeadingsAndGridLines = (options & 1) != 0;
		boolean printGridLines = (options & 2) != 0;
		boolean printRowColHeaders = (options & 4) != 0;
		boolean blackAndWhite = (options & 8) != 0;
		boolean draftQuality = (options & 0x10) != 0;

		printInfo.setPrintRowHeadings(printRowColHeaders);
		printInfo.setPrintColumnHeadings(printRowColHeaders);
		printInfo.setPrintGridlines(blackAndWhite);
		printInfo.setCenterHorizontally(printHeadingsAndGridLines);
		printInfo.setCenterVertically(printGridLines);
	}

	/**
	 * Six doubles in the order left, right, top, bottom, header, footer.
	 */
	private void readPrintMargins(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		PrintSettings printInfo = sheet.getPrintInfo();

		double left = this.reader.readDouble();
		double right = this.reader.readDouble();
		double top = this.reader.readDouble();
		double bottom = this.reader.readDouble();
		double header = this.reader.readDouble();
		double footer = this.reader.readDouble();

		printInfo.setBottomMargin(bottom);
		printInfo.setFooterMargin(footer);
		printInfo.setHeaderMargin(header);
		printInfo.setLeftMargin(left);
		printInfo.setRightMargin(right);
		printInfo.setTopMargin(top);
	}

	/**
	 * Header and footer record: a short, then six length-prefixed strings, of which only the first
	 * two are applied; the other four are still read so the position ends after the record's text.
	 * An empty string leaves the existing header or footer.
	 */
	private void readHeaderFooter(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		PrintSettings printInfo = sheet.getPrintInfo();

		this.reader.readShort();
		int length1 = this.reader.readInt();
		String strHeader = null;
		String strFooter = null;
		if (length1 > 0) {
			strHeader = this.reader.readText((RichText) null, 0, length1).toString();
		}

		length1 = this.reader.readInt();
		if (length1 > 0) {
			strFooter = this.reader.readText((RichText) null, 0, length1).toString();
		}

		length1 = this.reader.readInt();
		if (length1 > 0) {
			this.reader.readText((RichText) null, 0, length1).toString();
		}

		length1 = this.reader.readInt();
		if (length1 > 0) {
			this.reader.readText((RichText) null, 0, length1).toString();
		}

		length1 = this.reader.readInt();
		if (length1 > 0) {
			this.reader.readText((RichText) null, 0, length1).toString();
		}

		length1 = this.reader.readInt();
		if (length1 > 0) {
			this.reader.readText((RichText) null, 0, length1).toString();
		}

		if (strHeader != null) {
			printInfo.setHeader(strHeader);
		}

		if (strFooter != null)
			printInfo.setFooter(strFooter);
	}

	/**
	 * Chart sheet page setup: paper size, two ints not kept, copies, first page number, an
	 * orientation short with bit 0 landscape and bit 2 no color, and a printer settings
	 * relationship id. Paper sizes above 41 or at most 0 become 1, so 9 stays 9 and 70 becomes 1.
	 */
	private void readSheetInfo(RelationshipSet rels, WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		int paperSize = this.reader.readInt();
		this.reader.readInt();
		this.reader.readInt();
		int copies = this.reader.readInt();
		short pageStart = this.reader.readShort();
		short orientation = this.reader.readShort();
		int length = this.reader.readInt();
		CharBuffer str = this.reader.readText((RichText) null, 0, length);

		boolean landscape = (orientation & 0x1) != 0;
		boolean noColor = (orientation & 0x4) != 0;

		Workbook wk = this.workbook2;

		PrintSettings printInfo = sheet.getPrintInfo();

		if (paperSize > 41) {
			paperSize = 1;
		}
		printInfo.setPaperSize(
				paperSize <= 0 ? (short) 1 : (short) paperSize);

		printInfo.setStartPageNumber(pageStart);
		printInfo.setLandscape(landscape);
		printInfo.setNoColor(noColor);
		printInfo.setCopies(copies);

		// A non-null id, empty or not, is looked up; its relationship target, resolved against
		// xl/worksheets, is added to the workbook's path list, and the reference is kept in the
		// sheet's range list.
		if (str != null) {
			String id = str.toString();
			Relationship relation = rels.getById(id);
			printInfo.setPrinterSettingsId(id);

			StyleReader.ExternalRef extSheet = new StyleReader.ExternalRef();
			extSheet.target = id;
			extSheet.relationship = relation;

			sheet.getRangeList().add(extSheet);

			String internalRef = resolveRelativePath("xl/worksheets",
					relation.getTarget());
			wk.getPathList().add(internalRef);
		}
	}

	/**
	 * Worksheet page setup: like readSheetInfo plus scale and fit-to width and height; order bits
	 * are 0x1 left to right, 0x2 landscape, 0x8 no color, and 0x80 clear for automatic page
	 * numbers. The printer settings reference is taken only when the id is not empty.
	 */
	private void readSheetInfoEx(RelationshipSet rels, WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		int paperSize = this.reader.readInt();
		int scale = this.reader.readInt();
		this.reader.readInt();
		this.reader.readInt();
		int copies = this.reader.readInt();
		int pageStart = this.reader.readInt();
		int fitWidth = this.reader.readInt();
		int fitHeight = this.reader.readInt();
		short pageOrder = this.reader.readShort();
		int strLen = this.reader.readInt();
		CharBuffer str = this.reader.readText((RichText) null, 0, strLen);

		boolean leftToRight = (pageOrder & 0x1) != 0;
		boolean landscape = (pageOrder & 0x2) != 0;
		boolean noColor = (pageOrder & 0x8) != 0;

		Workbook wk = this.workbook2;
		PrintSettings printInfo = sheet.getPrintInfo();

		if (paperSize > 41) {
			paperSize = 1;
		}

		printInfo.setPaperSize(
				paperSize <= 0 ? (short) 1 : (short) paperSize);

		printInfo.setScale(scale);

		printInfo.setStartPageNumber(pageStart);
		printInfo.autoPageNumbers = (pageOrder & 0x80) == 0;
		printInfo.setFitWidth(fitWidth);
		printInfo.setFitHeight(fitHeight);
		printInfo.setLeftToRight(leftToRight);

		printInfo.setLandscape(landscape);
		printInfo.setNoColor(noColor);
		printInfo.setCopies(copies);
		if ((str != null) && (str.length() > 0)) {
			String id = str.toString();
			Relationship relation = rels.getById(id);
			printInfo.setPrinterSettingsId(id);

			StyleReader.ExternalRef extSheet = new StyleReader.ExternalRef();
			extSheet.target = id;
			extSheet.relationship = relation;

			sheet.getRangeList().add(extSheet);

			String internalRef = resolveRelativePath("xl/worksheets",
					relation.getTarget());
			wk.getPathList().add(internalRef);
		}
	}

	/**
	 * Reads a conditional format rule (record 463) into filters[offset]. Formulas are rendered
	 * relative to the top-left cell of the first range, so ranges must hold at least one. The
	 * three formula lengths only tell whether each formula is present; each present one has its
	 * own size, its bytes and four trailing bytes.
	 */
	private void readAutoFilterDetail(WorksheetImpl sheet, RowTarget[] ranges,
			FormatCondition[] filters, int offset)
			throws InvalidArgumentException, IOException {
		RowTarget refs = ranges[0];

		int rw = refs.getFirstRow();
		int cl = refs.getFirstColumn();

		filters[offset] = new FormatCondition(sheet);

		int ruleType = this.reader.readInt();
		this.reader.readInt();
		int dxfId = this.reader.readInt();
		int priority = this.reader.readInt();
		int operator = this.reader.readInt();
		this.reader.skip(8);

		short flags = this.reader.readShort();
		int formula1Length = this.reader.readInt();
		int formula2Length = this.reader.readInt();
		int formula3Length = this.reader.readInt();

		int paramLength = this.reader.readInt();
		boolean stopIfTrue = (flags & 0x2) != 0;

		String substitutionFmla = null;
		String multipleFmla = null;

		if (paramLength > 0) {
			this.reader.readText((RichText) null, 0, paramLength);
		}

		if (formula1Length > 0) {
			int x = this.reader.readInt();
			substitutionFmla = formatFormulaAt(
					readFormulaBytes(sheet, this.reader.readBytes(x), rw, cl, 0), rw, cl);
			this.reader.skip(4);
		}
		if (formula2Length > 0) {
			int x = this.reader.readInt();
			multipleFmla = formatFormulaAt(
					readFormulaBytes(sheet, this.reader.readBytes(x), rw, cl, 0), rw, cl);
			this.reader.skip(4);
		}
		if (formula3Length > 0) {
			int x = this.reader.readInt();
			formatFormulaAt(readFormulaBytes(sheet, this.reader.readBytes(x), rw, cl, 0), rw, cl);
			this.reader.skip(4);
		}

		filters[offset].setType((short) ruleType);
		filters[offset].priority = priority;
		filters[offset].stopIfTrue = stopIfTrue;

		// dxfId -1 means no differential format; any other value indexes extraFormats.
		if (dxfId > -1) {
			CellStyle fill = (CellStyle) this.extraFormats.get(dxfId);
			filters[offset].setStyleFormat(fill.getStyleFormat());
		}

		// The operator is applied only for rule types above 0.
		if (ruleType > 0) {
			filters[offset].setOperator((short) operator);
		}

		if (substitutionFmla != null) {
			filters[offset].setFormula1(substitutionFmla, rw, cl);
		}

		if (multipleFmla != null)
			filters[offset].setFormula2(multipleFmla, rw, cl);
	}

	/**
	 * Reads a threshold record: a kind, a value double, two ints and an optional formula. The kind
	 * goes through CfvoType.forValue and the double becomes the value text, so 50 becomes "50.0".
	 */
	private void readAxisSeries(Threshold series,
			WorksheetImpl sheet) throws InvalidArgumentException, IOException {
		int type = this.reader.readInt();
		double scale = this.reader.readDouble();
		this.reader.readInt();
		this.reader.readInt();

		int fmla_sz = this.reader.readInt();

		if (fmla_sz > 0) {
			formatFormula(readFormulaBytes(sheet, this.reader.readBytes(fmla_sz), 0, 0, 0));
		}

		series.setType(CfvoType.forValue(type));
		series.setValue(String.valueOf(scale));
	}

	/**
	 * Column record: first and last column, width, style index, and flags with bit 0 hidden, bits
	 * 8 to 10 outline level and 0x1000 expanded; flags 0x0201 give a hidden column at outline
	 * level 2.
	 */
	private void readColumnInfo(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		int colFirst = this.reader.readInt();
		int colLast = this.reader.readInt();
		int pixels = this.reader.readInt();
		int ixfe = this.reader.readInt();
		short flags = this.reader.readShort();
		boolean hidden = (flags & 0x1) != 0;
		int outline = flags >> 8 & 0x7;
		boolean expanded = (flags & 0x1000) != 0;

		Workbook wk = this.workbook2;

		double w = sheet
				.getDefaultColWidth() / 256.0D;

		sheet.colInfos.setAttributes(colFirst, colLast, hidden, outline > 0, outline,
				wk.findCellStyle((CellFormat) this.formats.get(ixfe)), pixels, true, false, expanded);

	}

	/**
	 * Reads a data validation block (record 573) and the validation records nested in it, up to
	 * the closing 574 or the end of the stream; nested types other than 64 are skipped.
	 */
	private void readCellRangeBlock(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		short flags = this.reader.readShort();
		int blockExtCount = this.reader.readInt();
		int filenameExtCount = this.reader.readInt();
		this.reader.skip(4);

		this.reader.readInt();
		boolean linkedType = (flags & 0x1) != 0;
		DataValidationList cform = new DataValidationList();
		cform.setPromptsDisabled(linkedType);
		cform.setLeft(blockExtCount);
		cform.setTop(filenameExtCount);

		while (true) {
			this.reader.nextRecord();
			int rid = this.reader.getRecordType();
			if (rid == -1) {
				return;
			}

			switch (rid) {
			case 64: {
				// Validation flags: bits 0 to 3 type, 4 to 6 error style, 20 to 23 operator;
				// 0x00300013 gives type 3, style 1 and operator 3.
				int n1 = this.reader.readInt();
				int validationType = n1 & 0xF;
				int errorStyle = (n1 & 0x70) >> 4;
				int operator = (n1 & 0xF00000) >> 20;

				int cCFm = this.reader.readInt();
				RangeCollection cdvds = new RangeCollection();

				for (int ii = 0; ii < cCFm; ii++) {
					int fi = this.reader.readInt();
					int fc = this.reader.readInt();
					int li = this.reader.readInt();
					int lc = this.reader.readInt();
					// The four ints reach RowTarget as first, third, second, fourth, the same
					// pairing as the other ranges this reader builds.
					cdvds.addRange(new RowTarget(fi, li, fc, lc));
				}

				DataValidation dv2003 = new DataValidation(sheet);

				dv2003.addAreas(cdvds);
				dv2003.setValidationType(validationType);
				dv2003.setErrorStyle(errorStyle);
				dv2003.setOperator(operator);

				int x = this.reader.readInt();
				if (x > 0) {
					dv2003.setErrorTitle(this.reader.readText((RichText) null, 0, x).toString());
				}

				x = this.reader.readInt();
				if (x > 0) {
					dv2003.setErrorMessage(this.reader.readText((RichText) null, 0, x).toString());
				}

				x = this.reader.readInt();
				if (x > 0) {
					dv2003.setPromptTitle(this.reader.readText((RichText) null, 0, x).toString());
				}

				x = this.reader.readInt();
				if (x > 0) {
					dv2003.setPrompt(this.reader.readText((RichText) null, 0, x).toString());
				}

				// Each formula is followed by four bytes that are skipped even when the formula
				// was absent.
				CellValue fmla = readFormula(sheet);

				this.reader.skip(4);

				String szFmla = fmla != null ? formatFormula(fmla) : null;

				CellValue fmla2 = readFormula(sheet);

				this.reader.skip(4);

				String szFmla2 = fmla2 != null ? formatFormula(fmla2) : null;

				if (szFmla != null) {
					dv2003.setFormula1(szFmla, 0, 0);
				}

				if (szFmla2 != null) {
					dv2003.setFormula2(szFmla2, 0, 0);
				}

				sheet.addDataValidation(dv2003);
				continue;
			}
			case 574:
				break;
			default:
				this.reader.skipRecord(rid);
				continue;
			}
			return;
		}
	}

	/**
	 * Reads a validation block of the 1054 kind, which loadSheet lets through inside future-record
	 * sections, up to the closing 1154. In each 1053 record a flag int tells, by bit 1, whether
	 * ranges follow and, by bit 2, whether a formula list follows.
	 */
	private void readObjectBlock(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		this.reader.readInt();
		short tgbitOK = this.reader.readShort();

		int surl = this.reader.readInt();
		int dvci = this.reader.readInt();
		this.reader.skip(4);

		this.reader.readInt();
		boolean linkedType = (tgbitOK & 0x1) != 0;
		DataValidationList cform = new DataValidationList();
		cform.setPromptsDisabled(linkedType);
		cform.setLeft(surl);
		cform.setTop(dvci);

		while (true) {
			this.reader.nextRecord();
			int rid = this.reader.getRecordType();
			if (rid == -1) {
				return;
			}

			switch (rid) {
			case 1053: {
				int limitNode = this.reader.readInt();
				boolean hasPREFN = (limitNode & 0x1) != 0;
				boolean hasDVRef = (limitNode & 0x2) != 0;
				boolean hasDVTitle = (limitNode & 0x4) != 0;
				boolean hasDVMsg = (limitNode & 0x8) != 0;
				RangeCollection cdvds = new RangeCollection();

				if (hasDVRef) {
					this.reader.readInt();
					this.reader.readInt();

					int cCFm = this.reader.readInt();

					for (int ii = 0; ii < cCFm; ii++) {
						int fr = this.reader.readInt();
						int lr = this.reader.readInt();
						int fc = this.reader.readInt();
						int lc = this.reader.readInt();
						cdvds.addRange(new RowTarget(fr, fc, lr, lc));
					}
				}

				CellValue fmla = null;
				CellValue fmla2 = null;
				if (hasDVTitle) {
					int dvcf = this.reader.readInt();
					// Each list entry holds an int, a formula size and a count of extra bytes
					// skipped after the formula when it is present; the first two formulas become
					// formula 1 and formula 2.
					for (int mc = 0; mc < dvcf; mc++) {
						this.reader.readInt();
						int cf3a = this.reader.readInt();
						int extra = this.reader.readInt();
						CellValue fmla3 = null;
						if (cf3a > 0) {
							fmla3 = readFormulaBytes(sheet, this.reader.readBytes(cf3a), 0, 0, 0);
							this.reader.skip(extra);
						}
						if (mc == 0) {
							fmla = fmla3;
						} else if (mc == 1) {
							fmla2 = fmla3;
						}
					}
				}

				// The condition int uses the same bit layout as record 64 in readCellRangeBlock.
				int condition = this.reader.readInt();

				int validationType = condition & 0xF;

				int errorStyle = (condition & 0x70) >> 4;

				int operator = (condition & 0xF00000) >> 20;
				DataValidation dv2003 = new DataValidation(sheet);
				dv2003.addAreas(cdvds);
				dv2003.setValidationType(validationType);
				dv2003.setErrorStyle(errorStyle);
				dv2003.setOperator(operator);

				int x = this.reader.readInt();
				if (x > 0) {
					dv2003.setErrorTitle(this.reader.readText((RichText) null, 0, x).toString());
				}

				x = this.reader.readInt();
				if (x > 0) {
					dv2003.setErrorMessage(this.reader.readText((RichText) null, 0, x).toString());
				}

				x = this.reader.readInt();
				if (x > 0) {
					dv2003.setPromptTitle(this.reader.readText((RichText) null, 0, x).toString());
				}

				x = this.reader.readInt();
				if (x > 0) {
					dv2003.setPrompt(this.reader.readText((RichText) null, 0, x).toString());
				}

				String szFmla = fmla != null ? formatFormula(fmla) : null;
				String szFmla2 = fmla2 != null ? formatFormula(fmla2) : null;

				if (szFmla != null) {
					dv2003.setFormula1(szFmla, 0, 0);
				}

				if (szFmla2 != null) {
					dv2003.setFormula2(szFmla2, 0, 0);
				}

				sheet.addDataValidation(dv2003);
				continue;
			}
			case 1154:
				break;
			default:
				this.reader.skipRecord(rid);
				continue;
			}
			return;
		}
	}

	/**
	 * Reads a top-ten filter: bits 0 and 1 of the flag byte are the two booleans passed to
	 * setTop10, the first double, truncated, is its last argument, and the second double is its
	 * text; 10.0 becomes 10.
	 */
	private void readRichText(com.selnotia.ss.filter.FilterColumn cf) throws InvalidArgumentException,
			IOException {
		byte flagsFont = this.reader.readByte();
		double sizeFont = this.reader.readDouble();
		double ichFirst = this.reader.readDouble();
		boolean boldFont = (flagsFont & 0x1) != 0;
		boolean italicFont = (flagsFont & 0x2) != 0;
		String textToDisplay = String.valueOf(ichFirst);
		cf.setTop10(textToDisplay, boldFont, italicFont, (int) sizeFont);
	}

	/**
	 * Reads the sheet's autofilter (record 161) and the nested filter records up to the closing
	 * 162. A column record (163) must come first, since the other records write to the column it
	 * selects.
	 */
	private void readFilterColumns(WorksheetImpl sheet)
			throws InvalidArgumentException, IOException {
		int fr = this.reader.readInt();
		int lr = this.reader.readInt();
		int fc = this.reader.readInt();
		int lc = this.reader.readInt();
		com.selnotia.ss.filter.AutoFilter af = sheet.getFilterModel();

		af.setRange(new RowTarget(fr, fc, lr, lc));
		com.selnotia.ss.filter.FilterColumn cf = null;
		int[] operator = { 0, 0 };
		String[] argument = { null, null };
		int length = 0;
		int numberState = 0;
		int state = 0;
		while (true)
		{
			this.reader.nextRecord();
			int rid = this.reader.getRecordType();
			if (rid == -1) {
				return;
			}
			switch (rid) {
			case 162:
				break;
			case 163: {
				int column = this.reader.readInt();
				this.reader.readShort();
				cf = af.getColumn(column);
				continue;
			}
			// At the end of a value list an unpaired value is passed with null as its partner.
			case 166:
				if (state == 1) {
					cf.addValues(argument[0], null);
				}
				state = 0;
				continue;
			case 164:
			case 173:
			case 530:
			case 531:
			case 532:
			case 533:
				continue;
			// A value flagged 1 leaves an empty slot and advances state, counting toward the pair.
			case 165:
				if (this.reader.readInt() == 1) {
					argument[state] = null;
					state++;
				}
				continue;
			// String values reach addValues two at a time: values A, B, C give (A, B) here and C
			// alone when the list ends at 166.
			case 167: {
				int x = this.reader.readInt();

				argument[state] = this.reader.readText((RichText) null, 0, x).toString();

				if (++state == 2) {
					cf.addValues(argument[0], argument[1]);
					state = 0;
				}
				continue;
			}
			case 170:
				readRichText(cf);
				continue;
			// length == 1 is what setCustomFilter receives as its last argument.
			case 172:
				length = this.reader.readInt();
				continue;
			// Custom condition: a value kind byte and an operator byte, then text for kind 6 or a
			// double otherwise; kinds 12 and 14 leave the argument null. Conditions are applied in
			// pairs through setCustomFilter.
			case 174: {
				byte f = this.reader.readByte();
				byte ft = this.reader.readByte();
				double n = 0.0D;
				if (f == 6) {
					this.reader.readByte();
					this.reader.readByte();
					int cchBuf = this.reader.readInt();
					argument[numberState] = this.reader.readText((RichText) null, 0, cchBuf).toString();
				}
				else {
					n = this.reader.readDouble();
				}

				operator[numberState] = ft;
				if (f != 6)
					argument[numberState] = f == 12 || f == 14 ? null : String.valueOf(n);
				if (++numberState == 2) {
					cf.setCustomFilter(operator[0], operator[1],
							argument[0], argument[1], length == 1);
					numberState = 0;
				}
				continue;
			}
			default:
				this.reader.skipRecord(rid);
				continue;
			}
			return;
		}
	}

	/**
	 * Baseline protection options, set before a sheet is read so a sheet without a protection
	 * record keeps them; readSheetOptions replaces them when that record appears.
	 */
	private void setDefaultFlags(WorksheetImpl sheet) {
		WorksheetImpl.SheetOptions sheetFlags = sheet.getOptions();

		sheetFlags.setAllowObjects(true);
		sheetFlags.setAllowScenarios(true);
		sheetFlags.setAllowAutoFilter(true);
		sheetFlags.setAllowDeleteColumns(true);
		sheetFlags.setAllowDeleteRows(true);
		sheetFlags.setAllowFormatCells(true);
		sheetFlags.setAllowFormatColumns(true);
		sheetFlags.setAllowFormatRows(true);
		sheetFlags.setAllowInsertColumns(true);
		sheetFlags.setAllowInsertHyperlinks(true);
		sheetFlags.setAllowInsertRows(true);
		sheetFlags.setAllowPivotTables(true);
		sheetFlags.setAllowSelectLocked(false);
		sheetFlags.setAllowSelectUnlocked(false);
		sheetFlags.setProtected(false);
		sheetFlags.setAllowSort(true);
	}

	/**
	 * Reads an external link part named by a workbook relationship and registers its books, sheets
	 * and names with the codec. Returns a map from "1", "2" and so on to the target of each type 0
	 * book record, in order. Exceptions propagate to readSheetNames.
	 */
	private Hashtable readSheetRelations(String sheetPartName,
			Hashtable rels)
			throws Exception {
		Workbook wk = this.workbook2;
		WorksheetImpl sheet = this.workbook2.getSheetAt(0);
		String path = ((Relationship) rels.get(sheetPartName)).getTarget();
		String filename = "/xl/" + path;
		int separator = path.lastIndexOf('/');

		// The part's relationships live in a _rels folder beside it: a path a/b.bin gives
		// /xl/a/_rels/b.bin.rels.
		RelationshipSet relations = readRelationships("/xl/" + path.substring(0, separator) + "/_rels/"
				+ path.substring(separator + 1) + ".rels");
		int idx = 1;

		Hashtable sheetIds = new Hashtable();

		String currentRef = null;
		ArrayList externalRefs = new ArrayList();
		ArrayList definedNames = new ArrayList();

		InputStream inputstream = this.packageFile.getEntry(filename);

		XlsxTableReader reader = new XlsxTableReader(wk, this);
		reader.open(inputstream);

		while (true) {
			reader.nextRecord();
			int rid = reader.getRecordType();
			if (rid == -1) {
				return sheetIds;
			}
			switch (rid) {
			case 359: {
				int count = reader.readInt();
				// Each name takes at least a four-byte length, so a count above remaining / 4
				// cannot fit; 3 names with 8 bytes left are rejected.
				if (count < 0 || count > reader.remaining() / 4) {
					throw new IOException("Invalid name count: " + count);
				}
				// The names are registered under the book from the latest type 0 record, or under
				// null when none came yet.
				String[] values = new String[count];

				for (int i = 0; i < count; i++) {
					values[i] = reader.readText((RichText) null, 0, reader.readInt()).toString();
					externalRefs.add(values[i]);
				}
				((com.selnotia.ss.ExternalLinkCodec) this.factory).addSheet(false, false,
						currentRef, values);
				continue;
			}
			case 360: {
				// Book record: type 0 reads a relationship id, resolved to the new currentRef and
				// recorded in the map, then one more string; types 1 and 2 read two strings.
				short type = reader.readShort();
				if (type == 0) {
					currentRef = relations.getTargetById(
							reader.readText((RichText) null, 0, reader.readInt()).toString());
					sheetIds.put(String.valueOf(idx++), currentRef);
				}

				if (type == 1) {
					reader.readText((RichText) null, 0, reader.readInt());
				}
				if (type == 2) {
					reader.readText((RichText) null, 0, reader.readInt());
				}
				if (type == 0) {
					reader.readText((RichText) null, 0, reader.readInt());
				}
				if (type == 1) {
					reader.readText((RichText) null, 0, reader.readInt());
				}
				if (type == 2) {
					reader.readText((RichText) null, 0, reader.readInt());
				}
				continue;
			}
			case 363:
			case 364:
			case 366:
			case 368:
			case 371:
			case 586:
			case 587:
			case 588:
				continue;
			case 370:
				reader.readInt();
				reader.readByte();
				continue;
			case 577: {
				// A non-empty name is registered with the codec with -1 as its last argument.
				CharBuffer DdeServiceNameStr = reader.readText((RichText) null, 0, reader.readInt());
				if ((DdeServiceNameStr != null)
						&& (DdeServiceNameStr.length() > 0)) {
					definedNames.add(DdeServiceNameStr.toString());
					((com.selnotia.ss.ExternalLinkCodec) this.factory).addName(DdeServiceNameStr.toString(),
							false, -1);
				}
				continue;
			}
			// The formula is parsed from this part's reader so its bytes are passed over.
			case 585: {
				CellValue fmla = readFormulaFrom(reader, sheet, 0, 0, 0);
				String szFmla = fmla != null ? formatFormula(fmla) : null;
				continue;
			}
			default:
				reader.skipRecord(rid);
				continue;
			}
		}
	}

	/**
	 * Reads a relationship id and loads the drawing part it targets through helper.
	 */
	private void readDrawing(WorksheetImpl sheet,
			RelationshipSet rels) throws InvalidArgumentException,
			IOException {
		String id = this.reader.readString().toString();
		id = rels.getTargetById(id);

		helper.readDrawing(this.packageFile, sheet, id);
	}

	/**
	 * Loads the legacy drawing named by the relationship id, then the comments part if the sheet
	 * has one; readChartSheet looks up note shapes already in the sheet's drawing, so it runs
	 * after the drawing is read. Without a comments part the sheet's notes are removed.
	 */
	private void readDrawingWithComments(WorksheetImpl sheet,
			RelationshipSet rels) throws InvalidArgumentException,
			IOException {
		String id = this.reader.readString().toString();
		id = rels.getTargetById(id);

		helper.readVmlDrawing(this.packageFile, sheet, id, true);

		id = rels
				.getTargetByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");

		if (id != null)
			readChartSheet(sheet, id);
		else
			sheet.removeNotes();
	}

	/**
	 * Reads one sheet part in one of two passes: with in2010SpecificOnly true only table part
	 * records (661), otherwise every other record. Per-sheet state lives in locals: the current
	 * row and its RowData, the dimension's rc value, the conditional format block being built and
	 * the break list. Exceptions are printed and leave the sheet as far as it was read.
	 */
	private void loadSheet(String path, WorksheetImpl sheet, boolean in2010SpecificOnly) {
		try
		{
			Workbook workbook = this.workbook2;
			// anchors is per sheet, so it starts empty each time.
			this.anchors = new AnchorEntry[0];

			setDefaultFlags(sheet);

			sheet.getPrintInfo().setPrintArea("");
			sheet.getPrintInfo().setPrintTitles("");

			// The sheet's relationships sit in a _rels folder beside it: /xl/worksheets/sheet1.bin
			// gives /xl/worksheets/_rels/sheet1.bin.rels.
			int p = path.lastIndexOf("/");
			RelationshipSet relations = readRelationships(path.substring(0, p)
					+ "/_rels" + path.substring(p) + ".rels");

			this.stream = this.packageFile.getEntry(path);

			this.reader.open(this.stream);

			RowData ce = null;

			int rowIndex = 0;
			int ruleIndex = 0;

			int rc = -1;
			boolean skipBlankCells = workbook.skipBlankCells;
			int isPivot = 0;
			RowTarget[] refs = null;
			FormatCondition[] filters = null;
			ColorScale filterColumnValues = null;
			DataBar filterColumnFilters = null;
			IconSet filterColumnDynamicFilter = null;
			ArrayList filterColumnEntries = new ArrayList();
			int colorIndex = 0;
			int dataBarValueIndex = 0;
			int iconIndex = 0;
			int[] breaks = null;
			int breakIndex = 0;
			HashMap formulas = new HashMap();

			while (true) {
				this.reader.nextRecord();
				int rid = this.reader.getRecordType();
				if (rid == -1) {
					// Only the full pass finishes the sheet: it drops the shared ranges, applies
					// pending auto row heights and column widths, then reads pivot tables.
					if (!in2010SpecificOnly)
					{
						formulas.clear();
						sheet.autoHeightRows.apply();
						sheet.autoWidthColumns.apply();

						readPivotTables(sheet, relations);
					}
					break;
				}

				// Inside a future-record section everything is skipped except the closing 36 and
				// the 1054 validation block.
				if ((this.reader.inFutureRecord) && (rid != 36) && (rid != 1054)) {
					this.reader.skipCurrent();
					continue;
				}

				// the first pass reads only table parts, the second everything else
				if ((in2010SpecificOnly) && (rid != 661)
						|| (!in2010SpecificOnly) && (rid == 661)) {
					continue;
				}
				switch (rid) {
				// A row record sets the row that the following cell records fill.
				case 0:
					rowIndex = readRow(sheet);
					ce = sheet.getOrCreateRow(rowIndex);
					continue;
				// Blank cells (type 1) are read only when the workbook does not skip them; break
				// leads to readCell after the switch.
				case 1:
					if (skipBlankCells) {
						continue;
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					break;
				case 35:
					this.reader.readInt();
					this.reader.inFutureRecord = true;
					continue;
				case 36:
					this.reader.inFutureRecord = false;
					continue;
				case 37:
				case 38:
				case 129:
				case 130:
				case 133:
				case 134:
				case 138:
				case 139:
				case 140:
				case 142:
				case 145:
				case 178:
				case 390:
				case 391:
				case 480:
				case 530:
				case 531:
				case 532:
				case 533:
				case 537:
				case 638:
				case 640:
				case 643:
				case 645:
				case 648:
				case 650:
				case 662:
				case 9999:
					continue;
				case 60:
					readColumnInfo(sheet);
					continue;
				case 137:
					readSheetFlagsEx(sheet);
					continue;
				case 141: {
					this.reader.readShort();
					int pane = this.reader.readInt();
					this.reader.readInt();
					sheet.getDefaultView().setActivePane(pane);

					continue;
				}
				case 146:
					sheet.shrink();
					continue;
				case 147:
					readDefaultFlags(sheet);
					continue;
				// Dimension record: the second int sizes the row table and the fourth is kept as
				// rc, the column whose cell ends the current row.
				case 148: {
					this.reader.readInt();
					int lastRow = this.reader.readInt();
					this.reader.readInt();
					rc = this.reader.readInt();
					sheet.rowTable.ensureSize(lastRow + 1, false);
					continue;
				}
				case 151:
					readPageMargins(sheet);
					continue;
				case 152:
					readPageBreaks(sheet);
					continue;
				case 161:
					readFilterColumns(sheet);
					continue;
				// Merged range: first and last row, then first and last column, passed as row,
				// column, row, column.
				case 176: {
					int rowFirst = this.reader.readInt();
					int rowLast = this.reader.readInt();
					sheet.mergeRange(rowFirst, this.reader.readInt(), rowLast, this.reader.readInt(), false);
					continue;
				}
				case 177:
					this.reader.readInt();
					continue;
				// Start of a row (392) or column (394) break list: two ints are read and the list
				// restarts empty; each 396 appends its first int, and 393 or 395 stores the list.
				case 392:
				case 394:
					this.reader.readInt();
					this.reader.readInt();
					breaks = new int[0];
					continue;
				case 393:
					sheet.getPrintInfo().getRowBreaks().setBreaks(breaks);
					breakIndex = 0;
					continue;
				case 395:
					sheet.getPrintInfo().getColBreaks().setBreaks(breaks);
					breakIndex = 0;
					continue;
				case 396: {
					int id = this.reader.readInt();
					this.reader.readInt();
					this.reader.readInt();
					this.reader.readInt();
					this.reader.readInt();
					// The array grows by one per break, so ids 5, 10 and 20 leave [5, 10, 20].
					if (breakIndex >= breaks.length) {
						breaks = Arrays.copyOf(breaks, breakIndex + 1);
					}
					breaks[breakIndex++] = id;
					continue;
				}
				case 426:
					readArrayFormula(workbook, sheet, rowIndex, ce, rid);
					continue;
				case 427:
					readSharedFormula(workbook, sheet, rowIndex, ce, rid, formulas);
					continue;
				// Start of a conditional format block: an int, a pivot flag and the ranges, at
				// most remaining / 16 of them since each takes 16 bytes. Rules then fill filters,
				// with 463 reading one and 464 moving to the next slot.
				case 461: {
					this.reader.readInt();
					isPivot = this.reader.readInt() == 1 ? 1 : 0;
					int rangeCount = this.reader.readInt();
					if (rangeCount < 0 || rangeCount > this.reader.remaining() / 16) {
						throw new IOException("Invalid range count: " + rangeCount);
					}
					filters = new FormatCondition[0];
					refs = new RowTarget[rangeCount];
					for (int i = 0; i < rangeCount; i++) {
						int rowFirst = this.reader.readInt();
						int rowLast = this.reader.readInt();
						int colFirst = this.reader.readInt();
						int colLast = this.reader.readInt();
						refs[i] = new RowTarget(rowFirst, colFirst, rowLast, colLast);
					}
					continue;
				}
				case 462:
					// At the block's end rules are sorted by ascending priority, so priorities 3,
					// 1, 2 become 1, 2, 3, then added for all ranges; a pivot block marks the
					// format set found for its first range.
					Arrays.sort(filters, new Comparator<FormatCondition>() {
						public int compare(FormatCondition r1, FormatCondition r2) {
							if (r1.priority > r2.priority) {
								return 1;
							}
							if (r1.priority < r2.priority) {
								return -1;
							}
							return 0;
						}
					});
					sheet.addFormatSetForRanges(filters, refs);
					if (refs.length > 0 && isPivot != 0) {
						ConditionalFormat format = sheet.findFormatSet(refs[0]);
						if (format != null) {
							format.pivot = true;
						}
					}
					ruleIndex = 0;
					continue;
				case 463:
					// The array grows by one slot to hold the rule at ruleIndex.
					if (ruleIndex >= filters.length) {
						filters = Arrays.copyOf(filters, ruleIndex + 1);
					}
					readAutoFilterDetail(sheet, refs, filters, ruleIndex);
					continue;
				case 464:
					ruleIndex++;
					continue;
				case 465: {
					// Icon set of the current rule: its kind, then flags 0x2 show value and 0x4
					// reverse; thresholds that follow fill its array in order.
					filterColumnDynamicFilter = filters[ruleIndex].getIconSet();
					iconIndex = 0;
					int iconSetType = this.reader.readInt();
					short flags = this.reader.readShort();
					boolean showValue = (flags & 2) != 0;
					boolean reverse = (flags & 4) != 0;
					filterColumnDynamicFilter.setIconType(iconSetType);
					filterColumnDynamicFilter.setReverse(reverse);
					filterColumnDynamicFilter.setShowValue(showValue);
					continue;
				}
				case 466:
					filterColumnDynamicFilter = null;
					continue;
				case 467: {
					// Data bar of the current rule: min and max length and a show-value byte that
					// counts only when 1; the first threshold that follows is its minimum and any
					// later one its maximum.
					filterColumnFilters = filters[ruleIndex].dataBar;
					dataBarValueIndex = 0;
					byte minLength = this.reader.readByte();
					byte maxLength = this.reader.readByte();
					byte showValue = this.reader.readByte();
					filterColumnFilters.setMinLength(minLength);
					filterColumnFilters.setMaxLength(maxLength);
					filterColumnFilters.setShowValue(showValue == 1);
					continue;
				}
				case 468:
					filterColumnFilters = null;
					continue;
				case 469:
					// Color scale of the current rule: its entries are cleared and refilled from
					// the thresholds that follow.
					filterColumnValues = filters[ruleIndex].getColorScale();
					filterColumnEntries = filterColumnValues.getEntries();
					filterColumnEntries.clear();
					continue;
				case 470:
					filterColumnValues = null;
					continue;
				case 471: {
					// A threshold goes to whichever of color scale, data bar and icon set is open;
					// 466, 468 and 470 close them. For a color scale each threshold resets
					// colorIndex, so color records after the last threshold are applied from entry
					// 0 onward.
					ColorScaleEntry value = new ColorScaleEntry();
					readAxisSeries(value, sheet);
					if (filterColumnValues != null) {
						filterColumnEntries.add(value);
						colorIndex = 0;
					}
					if (filterColumnFilters != null) {
						if (dataBarValueIndex++ == 0) {
							filterColumnFilters.setMinThreshold(value);
						} else {
							filterColumnFilters.setMaxThreshold(value);
						}
					}
					if (filterColumnDynamicFilter != null) {
						filterColumnDynamicFilter.getThresholds()[iconIndex++] = value;
					}
					continue;
				}
				case 476:
					readPrintMargins(sheet);
					continue;
				case 477:
					readPrintOptions(sheet);
					continue;
				case 478:
					readSheetInfoEx(relations, sheet);
					continue;
				case 479:
					readHeaderFooter(sheet);
					continue;
				case 485:
					readDefaultColWidth(sheet);
					continue;
				case 494:
					readHyperlink(relations, sheet);
					continue;
				case 535:
					readSheetOptions(sheet);
					continue;
				case 550:
					readDrawing(sheet, relations);
					continue;
				case 551:
					readDrawingWithComments(sheet, relations);
					continue;
				case 552:
					readSheetBlock(sheet, relations);
					continue;
				// Color record: sets the next color scale entry's color, and for an open data bar
				// its bar color from the RGB value.
				case 564: {
					Color2 clr = readColor();
					if (filterColumnValues != null) {
						((ColorScaleEntry) filterColumnEntries.get(colorIndex++)).setColor(clr);
					}
					if (filterColumnFilters != null) {
						filterColumnFilters.setColor(new Color(clr.getRgb()));
					}
					continue;
				}
				case 573:
					readCellRangeBlock(sheet);
					continue;
				// Reads three ints, a flag short and a string, plus a formula when bit 0 is set,
				// then hands the record to skipRecord.
				case 639: {
					this.reader.readInt();
					this.reader.readInt();
					this.reader.readInt();
					short grbit = this.reader.readShort();
					boolean singleRef = (grbit & 0x1) != 0;
					this.reader.readString();
					if (singleRef) {
						readFormula(sheet);
					}
					this.reader.skipRecord(rid);
					continue;
				}
				case 644:
					readComments(sheet, relations);
					continue;
				case 649:
					this.reader.readInt();
					this.reader.skipRecord(rid);
					continue;
				// Sheet code name record: a short and a color are read first and not kept.
				case 651: {
					this.reader.readShort();
					readColor();
					int length = this.reader.readInt();
					CharBuffer codeName = this.reader.readText((RichText) null, 0, length);
					if (codeName != null) {
						sheet.setCodeName(codeName.toString());
					}
					continue;
				}
				case 652:
					readSheetInfo(relations, sheet);
					continue;
				case 660:
					this.reader.readInt();
					continue;
				case 661:
					readTableReference(sheet, relations);
					continue;
				case 663:
					this.reader.readByte();
					continue;
				case 669:
					this.reader.readShort();
					this.reader.readInt();
					this.reader.readInt();
					continue;
				case 1024:
					this.reader.readShort();
					continue;
				case 1045:
					this.reader.readShort();
					continue;
				case 1054:
					readObjectBlock(sheet);
					continue;
				default:
					this.reader.skipRecord(rid);
					continue;
				}
				// Cell records reach here through break. When the column just read equals the
				// dimension's rc, the next cells go to the following row.
				if (readCell(workbook, sheet, rowIndex, ce, rid, formulas) == rc) {
					rowIndex++;
					ce = sheet.getOrCreateRow(rowIndex);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reader is closed only when a stream was opened, and stream is then cleared.
			if (this.stream != null)
				try {
					this.reader.close();
					this.stream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Reads a relationship reference record: an int kept as index, a relationship id and a second
	 * string kept as type; the reference, with the relationship found by that id, is added to the
	 * sheet's range list.
	 */
	private void readComments(WorksheetImpl sheet,
			RelationshipSet rels)
			throws InvalidArgumentException, IOException {
		int nAuthor = this.reader.readInt();
		int nLen = this.reader.readInt();
		CharBuffer strName = this.reader.readText((RichText) null, 0, nLen);

		int nLen_Po = this.reader.readInt();
		CharBuffer strName_Po = this.reader.readText((RichText) null, 0, nLen_Po);

		StyleReader.ExternalRef c = new StyleReader.ExternalRef();
		c.index = nAuthor;
		c.target = strName.toString();
		c.type = strName_Po.toString();
		c.relationship = rels.getById(c.target);

		sheet.getRangeList().add(c);
	}

	/**
	 * Finds the note shape at the given row and column among the sheet's drawing shapes, or
	 * returns null.
	 */
	private com.selnotia.drawing.NoteShape findChartObject(WorksheetImpl sheet, int rid,
			int id) {
		com.selnotia.ss.SheetDrawing collection = sheet.getDrawingMain();

		int size = collection.getCount();

		for (int i = 0; i < size; i++) {
			com.selnotia.drawing.Shape comps = collection.getShape(i);

			if (((comps instanceof com.selnotia.drawing.NoteShape))
					&& (comps.info.type == com.selnotia.drawing.NoteShape.OBJECT_TYPE)) {
				short c1_rid = ((com.selnotia.drawing.NoteShape) comps).getRow();
				short c1_id = ((com.selnotia.drawing.NoteShape) comps).getColumn();

				if ((rid == c1_rid) && (id == c1_id)) {
					return (com.selnotia.drawing.NoteShape) comps;
				}
			}
		}

		return null;
	}

	/**
	 * Reads a comments part: author strings (632) are collected in order, each comment record
	 * (635) attaches its author to the note shape at its row and column, and the text record (637)
	 * that follows sets that note's text. A comment with no matching shape stops the reading, with
	 * the exception printed.
	 */
	public void readChartSheet(WorksheetImpl sheet,
			String target) {
		Workbook workbook = this.workbook2;

		String path = resolveRelativePath("xl/worksheets/", target);

		ArrayList fmlaList = new ArrayList();

		com.selnotia.drawing.NoteShape chart = null;
		try
		{
			InputStream sheetStream = this.packageFile.getEntry("/" + path);

			XlsxTableReader reader = new XlsxTableReader(workbook, this);
			reader.open(sheetStream);

			while (true)
			{
				reader.nextRecord();
				int rid = reader.getRecordType();
				if (rid == -1) {
					return;
				}

				switch (rid) {
				case 628:
				case 629:
				case 630:
				case 631:
				case 633:
				case 634:
				case 636:
					continue;
				case 632:
					fmlaList.add(reader.readString());
					continue;
				case 635: {
					int id_sh = reader.readInt();
					int row = reader.readInt();
					reader.readInt();
					int column = reader.readInt();
					reader.readInt();

					chart = findChartObject(sheet, row, column);

					// The record's first int is a position in the author list.
					String name_sh = ((CharBuffer) fmlaList.get(id_sh)).toString();
					chart.setAuthor(name_sh);
					continue;
				}
				case 637: {
					CharBuffer text = reader.readRichString();

					com.selnotia.model.TextContent ft = chart.text.content;
					ft.set(text);
					// Rich text also gets font runs, converted against the workbook's default
					// font.
					if ((text instanceof RichText))
						ft.setRuns(workbook.toFontRuns((RichText) text, workbook.getDefaultFont()));
					continue;
				}
				default:
					reader.skipRecord(rid);
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads a legacy drawing part named by a relationship id, passing false where
	 * readDrawingWithComments passes true.
	 */
	private void readSheetBlock(WorksheetImpl sheet,
			RelationshipSet rels) throws InvalidArgumentException,
			IOException {
		String id = this.reader.readString().toString();

		id = rels.getTargetById(id);

		helper.readVmlDrawing(this.packageFile, sheet, id, false);
	}

	/**
	 * Resolves the relationship id to a table part and reads it.
	 */
	private void readTableReference(WorksheetImpl sheet, RelationshipSet rels)
			throws InvalidArgumentException, IOException {
		readTablePart(sheet, rels.getTargetById(this.reader.readString().toString()));
	}

	/**
	 * Reads a table's autofilter with the table part's own reader and stores its range as
	 * autoFilter XML text on the table. Value and custom filter records are handled as in
	 * readFilterColumns, except that the end of a value list (166) adds no unpaired value.
	 */
	private void readTableAutoFilter(XlsxTableReader reader, WorksheetImpl sheet, SmartTable table)
			throws InvalidArgumentException, IOException {
		int fr = reader.readInt();
		int lr = reader.readInt();
		int fc = reader.readInt();
		int lc = reader.readInt();
		com.selnotia.ss.filter.AutoFilter af = new com.selnotia.ss.filter.AutoFilter(sheet);
		RowTarget range = new RowTarget(fr, fc, lr, lc);
		af.setRange(range);
		String xml = "<autoFilter ref=\"" + range.toString() + "\" />";
		com.selnotia.ss.filter.FilterColumn cf = null;
		int[] operator = { 0, 0 };
		String[] argument = { null, null };
		int length = 0;
		int numberState = 0;
		int state = 0;
		while (true) {
			reader.nextRecord();
			int rid = reader.getRecordType();
			if (rid == -1) {
				break;
			}
			switch (rid) {
			case 162:
				break;
			case 163: {
				int column = reader.readInt();
				reader.readShort();
				cf = af.getColumn(column);
				continue;
			}
			case 164:
			case 166:
			case 173:
			case 530:
			case 531:
			case 532:
			case 533:
				continue;
			case 165:
				if (reader.readInt() == 1) {
					argument[state] = null;
					state++;
				}
				continue;
			case 167:
				argument[state] = reader.readText((RichText) null, 0, reader.readInt()).toString();
				if (++state == 2) {
					cf.addValues(argument[0], argument[1]);
					state = 0;
				}
				continue;
			case 170:
				readRichText(cf);
				continue;
			case 172:
				length = reader.readInt();
				continue;
			case 174: {
				byte f = reader.readByte();
				byte ft = reader.readByte();
				double n = 0.0D;
				if (f == 6) {
					reader.readByte();
					reader.readByte();
					argument[numberState] = reader.readText((RichText) null, 0, reader.readInt()).toString();
				} else {
					n = reader.readDouble();
				}
				operator[numberState] = ft;
				if (f != 6)
					argument[numberState] = f == 12 || f == 14 ? null : String.valueOf(n);
				if (++numberState == 2) {
					cf.setCustomFilter(operator[0], operator[1], argument[0], argument[1], length == 1);
					numberState = 0;
				}
				continue;
			}
			default:
				reader.skipRecord(rid);
				continue;
			}
			break;
		}
		table.autoFilterXml = xml;
	}

	/**
	 * Reads a table part: the header record creates the table on the sheet, each column record
	 * configures the next column of that table, a formula record sets the calculated formula of
	 * the latest column, and a style record sets style and stripes. Exceptions are printed and end
	 * the reading of this part.
	 */
	public void readTablePart(WorksheetImpl sheet, String target) {
		Workbook workbook = this.workbook2;
		String path = resolveRelativePath("xl/worksheets/", target);
		try {
			String parts = resolvePartPath(path);
			readRelationships("/" + parts);
			InputStream tableStream = this.packageFile.getEntry("/" + path);
			XlsxTableReader reader = new XlsxTableReader(workbook, this);
			reader.open(tableStream);
			SmartTable table = null;
			int columnIndex = 0;
			ArrayList columns = null;
			SmartColumn column = null;
			while (true) {
				reader.nextRecord();
				int rid = reader.getRecordType();
				if (rid == -1) {
					return;
				}
				switch (rid) {
				case 161:
					readTableAutoFilter(reader, sheet, table);
					continue;
				// Table header: range, an int, the index, an int, the total row count, a flag int
				// with bit 0 totals shown and bit 3 published, seven ints, and six strings of
				// which the first two are used.
				case 343: {
					int rowFirst = reader.readInt();
					int rowLast = reader.readInt();
					int colFirst = reader.readInt();
					int colLast = reader.readInt();
					reader.readInt();
					int index = reader.readInt();
					reader.readInt();
					int totalRowCount = reader.readInt();
					int flags = reader.readInt();
					reader.readInt();
					reader.readInt();
					reader.readInt();
					reader.readInt();
					reader.readInt();
					reader.readInt();
					reader.readInt();
					CharBuffer name = reader.readText((RichText) null, 0, reader.readInt());
					CharBuffer displayName = reader.readText((RichText) null, 0, reader.readInt());
					reader.readText((RichText) null, 0, reader.readInt());
					reader.readText((RichText) null, 0, reader.readInt());
					reader.readText((RichText) null, 0, reader.readInt());
					reader.readText((RichText) null, 0, reader.readInt());
					boolean totalsShown = (flags & 1) != 0;
					boolean published = (flags & 8) != 0;
					// The table name is the name if non-empty, else the display name if non-empty,
					// else an empty string.
					String tableName = name != null && name.length() > 0 ? name.toString()
							: displayName != null && displayName.length() > 0 ? displayName.toString() : "";
					table = sheet.getTableList().addTable(tableName,
							new com.selnotia.ss.CellArea(rowFirst, colFirst, rowLast, colLast, sheet));
					table.setIndex(index);
					if (displayName != null) {
						table.setDisplayName(displayName.toString());
					}
					table.setTotalRowCount(totalRowCount);
					if (totalsShown) {
						table.setTotalRowStyled(totalsShown);
					}
					table.setPublished(published ? 1 : 0);
					columns = table.getColumns();
					continue;
				}
				case 344:
				case 346:
				case 348:
					continue;
				case 345:
					reader.readInt();
					continue;
				case 347: {
					int id = reader.readInt();
					int totalsFunction = reader.readInt();
					reader.readInt();
					reader.readInt();
					reader.readInt();
					reader.readInt();
					CharBuffer uniqueName = reader.readText((RichText) null, 0, reader.readInt());
					CharBuffer name = reader.readText((RichText) null, 0, reader.readInt());
					CharBuffer totalsLabel = reader.readText((RichText) null, 0, reader.readInt());
					reader.readText((RichText) null, 0, reader.readInt());
					reader.readText((RichText) null, 0, reader.readInt());
					reader.readText((RichText) null, 0, reader.readInt());
					// Column records fill the table's column list in order, so the nth record
					// configures the nth column; more records than columns make get throw.
					column = (SmartColumn) columns.get(columnIndex++);
					column.setId(id);
					// A name is used when present, else the unique name.
					String columnName = name != null ? name.toString()
							: uniqueName != null ? uniqueName.toString() : null;
					if (columnName != null) {
						column.setName(columnName);
					}
					if (totalsLabel != null && totalsLabel.length() > 0) {
						column.setTotalsRowLabel(totalsLabel.toString());
					}
					if (totalsFunction != 0) {
						column.setTotalsRowFunction(toTotalsRowFunction(totalsFunction));
					}
					continue;
				}
				case 351: {
					reader.readByte();
					CellValue fmla = readFormulaFrom(reader, sheet, 0, 0, 0);
					String szFmla = formatFormula(fmla);
					if (szFmla != null) {
						column.setCalculatedFormula(szFmla);

					}
					continue;
				}
				case 513: {
					short flags = reader.readShort();
					CharBuffer styleName = reader.readText((RichText) null, 0, reader.readInt());
					boolean rowStripes = (flags & 4) != 0;
					boolean columnStripes = (flags & 8) != 0;
					// Flag bit 2 gives row stripes and bit 3 column stripes; a null style name
					// leaves the style as it was.
					if (styleName != null) {
						table.setTableBuiltInStyles(TableBuiltInStyles.valueOf(styleName.toString()));
					}
					table.setRowStripes(rowStripes);
					table.setColumnStripes(columnStripes);
					continue;
				}
				default:
					reader.skipRecord(rid);
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps totals function codes 1 to 9 to their names; 0 and any other code give none.
	 */
	private String toTotalsRowFunction(int nPivotSubtotal) {
		switch (nPivotSubtotal) {
		case 0:
			return "none";
		case 1:
			return "average";
		case 2:
			return "count";
		case 3:
			return "countNums";
		case 4:
			return "max";
		case 5:
			return "min";
		case 6:
			return "sum";
		case 7:
			return "stdDev";
		case 8:
			return "var";
		case 9:
			return "custom";
		default:
			return "none";
		}
	}

	/**
	 * Reads the pivot cache list nested in the workbook stream up to its closing 385: each entry
	 * (386) creates a cache model, registers it under its cache id and keeps its relationship id
	 * at the model's cell index. Each model's cache part is then read, and a part that yields null
	 * removes the model and its pivot table.
	 */
	private void readPivotCaches(Workbook workbook,
			Hashtable relations)
			throws InvalidArgumentException, IOException {
		ArrayList cacheIndexes = new ArrayList();
		ArrayList cacheIds = new ArrayList();
		while (true) {
			this.reader.nextRecord();
			int rid = this.reader.getRecordType();
			if (rid == -1) {
				break;
			}
			switch (rid) {
			case 385:
				break;
			case 386: {
				int cacheId = this.reader.readInt();
				int refsLen = this.reader.readInt();
				String refsBuf = this.reader.readText((RichText) null, 0, refsLen).toString();
				com.selnotia.ss.pivot.SheetModel sht3 = workbook.getPivotCache().addModel();

				this.pivotTables.addPivotTable(cacheId, sht3);

				cacheIds.add(Integer.valueOf(cacheId));

				int index = sht3.getCellIndex();

				// The list is padded with nulls so the relationship id can be set at the model's
				// index.
				while (cacheIndexes.size() <= index) {
					cacheIndexes.add(null);
				}

				cacheIndexes.set(index, refsBuf);
				continue;
			}
			case 387:
				continue;
			default:
				this.reader.skipRecord(rid);
				continue;
			}
			break;
		}

		try
		{
			// Model p is paired with the p-th cache id, so models must be numbered in the order
			// their entries were read.
			for (int p = 0; p < cacheIndexes.size(); p++) {
				com.selnotia.ss.pivot.SheetModel sht3 = workbook.getPivotCache().getModel(p);

				String theFN = resolveRelativePath("xl/",
						((Relationship) relations.get((String) cacheIndexes.get(p))).getTarget());
				String filename = getRelsPath(theFN);

				RelationshipSet relations2 = readRelationships("/" + filename);

				if (this.pivotTables.readPivotTable(sht3,
						relations2, this.packageFile, "/" + theFN) == null) {
					workbook.getPivotCache().removeModel(sht3);
					this.pivotTables.removePivotTable(
							((Integer) cacheIds.get(p)).intValue());
				}

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For each pivot table relationship of the sheet, records a reference carrying the cache id
	 * found in the part, and reads the part through PivotStreamReader when a pivot cache list was
	 * read and an id was found. Returns at once when there are no relationships.
	 */
	private void readPivotTables(WorksheetImpl sheet,
			RelationshipSet relationships)
			throws Exception {
		if (relationships == null) {
			return;
		}

		List pivotrefs = relationships
				.getTargetsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");

		Workbook workbook = this.workbook2;

		for (String id : (List<String>) pivotrefs) {
			StyleReader.ExternalRef pivotTable = new StyleReader.ExternalRef();

			String path = resolveRelativePath("xl/pivotCache/", id);

			String parts = resolvePartPath(path);

			readRelationships("/" + parts);

			pivotTable.target = id;
			pivotTable.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";
			pivotTable.index = readPivotCacheId("/" + path);
			sheet.getRangeList().add(pivotTable);
			if (this.pivotTables != null && pivotTable.index != -1) {
				new com.selnotia.ss.d.PivotStreamReader(this, sheet, this.pivotTables)
						.read(new com.selnotia.ss.d.FieldSet(sheet), this.packageFile::getEntryStream, "/" + path);
			}
		}
	}

	/** The cache id a pivot table part gives in its view record (280), or -1. */
	private int readPivotCacheId(String path) throws InvalidArgumentException, IOException {
		InputStream in = this.packageFile.getEntry(path);
		if (in == null) {
			return -1;
		}
		XlsxTableReader rd = new XlsxTableReader(this.workbook2, this);
		rd.open(in);
		try {
			for (rd.nextRecord(); rd.getRecordType() != -1; rd.nextRecord()) {
				if (rd.getRecordType() == 280) {
					// 28 bytes precede the cache id in that record, and the first 280 record found
					// decides.
					rd.skip(28);
					return rd.readInt();
				}
			}
			return -1;
		} finally {
			rd.close();
		}
	}


	/** The number format of id <code>id</code>: one the style sheet defines, else a built-in one. */
	@Override
	public com.selnotia.util.NumFormat getNumFormat(int id) {
		// Uses the same lookup and parse as readCellFormat, so both give the same workbook format
		// for a custom id.
		Workbook wk = this.workbook2;
		CharBuffer string = (CharBuffer) this.nameTable.get(Integer.valueOf(id));
		if (string == null) {
			return wk.getFormatAt(id);
		}
		com.selnotia.util.NumFormat n = new com.selnotia.util.NumFormat(0, false);
		n.parse(wk.getContext(), new CharBuffer(string), null, wk.getContext().getFormatById(1073741825));
		return wk.findFormat(n);
	}

	@Override
	public CellStyle getCellStyle(int nCellIndex) {
		// Index into extraFormats in differential format record order; an index out of range
		// throws from ArrayList.get.
		return (CellStyle) this.extraFormats.get(nCellIndex);
	}
}

/*
 * Reads a spreadsheet zip package into a Workbook model in a fixed order: read() loads the theme,
 * then the styles part, then the shared strings, then workbook.xml and every sheet part it lists.
 * The styles part fills index-ordered lists (fonts, fills, borders, cell formats, differential
 * formats). Their positions are the numeric ids that sheet XML uses, so styles must be loaded
 * before any sheet. Shared strings are kept the same way and looked up by the value of cells typed
 * "s". The single document field holds the DOM of the part being parsed, and each loader clears it
 * in its finally block. While a sheet's rows are walked, sharedFormulas remembers array formulas
 * per column so that later cells inside an array's area receive the same formula.
 */
package com.selnotia.spreadsheet;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.selnotia.enums.CfvoType;
import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat;
import com.selnotia.format.RichText;
import com.selnotia.format.TextRun;
import com.selnotia.format.TextRuns;
import com.selnotia.formula.CellReference;
import com.selnotia.formula.SheetRef;
import com.selnotia.ss.CellAddress;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.PageBreaks;
import com.selnotia.ss.PrintSettings;
import com.selnotia.ss.RowData;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.ss.filter.FilterColumn;
import com.selnotia.ss.pivot.PivotCacheReader;
import com.selnotia.ss.pivot.PivotTable;
import com.selnotia.ss.pivot.SheetModel;
import com.selnotia.util.EscapeUtil;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.FormatTable;
import com.selnotia.util.NumFormat;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.RangeParser;
import com.selnotia.util.CharBuffer;
import com.selnotia.xml.Relationship;
import com.selnotia.xml.RelationshipSet;
import com.selnotia.xml.XmlUtil;
import com.selnotia.xml.ZipPackage;

/**
 * XML工作簿读取器类。
 */
public class XlsxWorkbookReader extends StyleReader {

	/**
	 * 数组公式及其所在区域。
	 */
	private static final class SharedFormula extends RowTarget {
		/**
		 * The parsed array formula placed into each cell of the area. The area itself is held by
		 * the RowTarget base, so contains() on this object tells whether a cell belongs to the
		 * array.
		 */
		final CellReference formula;

		SharedFormula(CellReference formula, RowTarget range) {
			super(range);
			this.formula = formula;
		}
	}

	/**
	 * DOM of the package part currently being parsed. Each loader assigns it and sets it back to
	 * null in a finally block, so it does not keep a part alive after that loader returns.
	 */
	private Document document = null;
	/**
	 * Starts as an empty formatter so getFormatter never returns null, even when the theme part is
	 * missing or fails to parse.
	 */
	private StyleFormatter theme = new StyleFormatter();
	/**
	 * Index of the active sheet tab, taken from the first workbookView; 0 when the workbook has no
	 * bookViews element.
	 */
	private int activeTab;
	private Workbook workbook3;


	/**
	 * Shared string table in the order of the si elements; a cell typed "s" holds its index here.
	 * Entries are CharBuffer for plain strings and RichText for strings made of runs.
	 */
	private ArrayList sharedStrings;
	/**
	 * fonts, fills, borders and cellXfs are filled in document order, so an entry's position
	 * equals the fontId, fillId, borderId or s attribute that refers to it. An index past the end
	 * makes the later get throw IndexOutOfBoundsException.
	 */
	private ArrayList fonts;
	private ArrayList fills;
	private ArrayList borders;
	private ArrayList cellXfs;
	/**
	 * Differential styles as CellStyle objects, indexed by the dxfId that conditional-format rules
	 * carry; loadSheetRules may replace the whole list.
	 */
	private ArrayList dxfs;
	/**
	 * Custom number format codes keyed by the numFmtId attribute as text, not as an int, because
	 * loadCellXf looks them up with the raw attribute string.
	 */
	private HashMap numFmtCodes;
	/**
	 * NumFormat objects already resolved by findOrAddFormat, keyed by the boxed Integer id.
	 */
	private HashMap formatCache;

	/**
	 * Per-sheet cache indexed by column: a slot holds the array formula whose area covers that
	 * column, or null. loadSheet resets it to an empty array before each sheet.
	 */
	private SharedFormula[] sharedFormulas;
	/**
	 * Created in loadWorkbookSheets and shared with the sheet loaders, which look up a pivot
	 * table's cache by its cacheId.
	 */
	private PivotCacheReader pivotCacheManager;
	/**
	 * Number of sheet elements read from workbook.xml.
	 */
	int sheetCount;


	/**
	 * Only allocates the empty style and string tables; no package part is read until read() is
	 * called.
	 */
	public XlsxWorkbookReader(ZipPackage zipPackage, Workbook workbook3) {
		super(zipPackage, workbook3);
		this.workbook3 = workbook3;
		sharedStrings = new ArrayList();
		fonts = new ArrayList();
		fills = new ArrayList();
		borders = new ArrayList();
		cellXfs = new ArrayList();
		dxfs = new ArrayList();
		numFmtCodes = new HashMap();
		formatCache = new HashMap();
	}

	@Override
	public void read() throws IOException, InvalidArgumentException {
		// Order matters. The theme comes first. Styles must precede shared strings because
		// rich-text runs copy the first font. Both must precede the workbook parts because sheets
		// look up cell formats and shared strings by index.
		isStaxAvailable();
		loadStyles();
		loadSharedStrings();
		loadWorkbookParts();
		workbook3.initDefaults();
	}

	/**
	 * Parses the theme part into a new StyleFormatter and stores the theme element, serialized
	 * back to XML text, on the workbook. Any failure to open or parse the part is swallowed, and a
	 * failure before the new formatter is assigned leaves theme as it was. A failure while
	 * serializing is printed, but the loaded formatter is kept.
	 */
	private void isStaxAvailable() {
		try {
			document = XmlUtil.parse(packageFile.getEntryStream("/xl/theme/theme1.xml"));
			Element root = document.getDocumentElement();

			// Assigned before load runs, so if load throws, theme already refers to this new
			// formatter and the outer catch swallows the error.
			theme = new StyleFormatter();
			theme.load(root);

			StringWriter sw = new StringWriter();
			try {
				Transformer transform = TransformerFactory.newInstance().newTransformer();
				// The identity transform writes the theme element and its children as XML text
				// into the StringWriter.
				transform.transform(new DOMSource(root), new StreamResult(sw));
				String xmlTheme = sw.toString();
				workbook3.setThemeXml(xmlTheme);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception ignored) {
			// ignored
		} finally {
			document = null;
		}
	}

	@Override
	public StyleFormatter getFormatter() {
		return theme;
	}

	/**
	 * Builds one CellStyle per dxf element, in document order, so the position in dxfs equals the
	 * dxfId that conditional formats use. Every style is tied to sheet 0 of the workbook as it
	 * stands when styles load. A styles part without a dxfs element leaves the list empty.
	 */
	private void loadDxfs(Element root) throws InvalidArgumentException {
		WorksheetImpl sheet = workbook3.getSheetAt(0);

		Element node = XmlUtil.getChild(root, "dxfs");
		if (node == null)
			return;
		XmlUtil.getAttribute(node, "count");
		NodeList dxf = XmlUtil.getChildren(node, "dxf");
		for (int i = 0; i < dxf.getLength(); i++) {
			CellStyle cellStyle = new CellStyle(sheet);
			loadDxfStyle((Element) dxf.item(i), cellStyle);
			dxfs.add(cellStyle);
		}
	}

	/**
	 * Returns the differential style for a dxfId; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public CellStyle getCellStyle(int index) {
		return (CellStyle) dxfs.get(index);
	}

	/**
	 * Checks the cache filled by findOrAddFormat first, then falls back to the workbook's own
	 * format table. For example, an id cached from a dxf returns the cached object, an uncached id
	 * 14 returns wb.getFormatAt(14), and -1 returns null.
	 */
	@Override
	public NumFormat getNumFormat(int id) {
		NumFormat format = (NumFormat) formatCache.get(id);
		Workbook wb = workbook3;
		return format != null ? format : (id != -1 ? wb.getFormatAt(id) : null);
	}

	/**
	 * Parses a format code once per id. The code is parsed into a new NumFormat, replaced by the
	 * workbook's equal format through findFormat, and cached under the id. When the id is -1 or
	 * the code is null, nothing is parsed or cached, and the result comes from wb.getFormatAt(id).
	 */
	public NumFormat findOrAddFormat(int id, String format) {
		NumFormat nf = (NumFormat) formatCache.get(id);
		Workbook wb = workbook3;
		if (nf != null) {
			return nf;
		}
		if (id != -1 && format != null) {
			NumFormat nf2 = new NumFormat();
			// loadNumFmts and loadCellXf use the same format table lookup, so every format code in
			// this class is parsed against one table.
			FormatTable ctx = wb.getContext().getFormatById(1073741825);
			CharBuffer pf = (new CharBuffer(format));
			nf2.parse(wb.getContext(), pf, null, ctx);
			// findFormat hands back the workbook's format equal to the parsed one, so two ids
			// carrying the same code end up sharing one NumFormat.
			nf = wb.findFormat(nf2);
			formatCache.put(id, nf);
		}
		return nf != null ? nf : wb.getFormatAt(id);
	}

	/**
	 * Fills a differential style from a dxf element. Each group that is present (font, fill,
	 * border, alignment, number format) first sets its Modified flag and then the values found, so
	 * when the style is applied only those parts override the cell's own format. A color whose
	 * text fails to parse as a number is skipped; its flag stays set and the color is unchanged.
	 */
	private void loadDxfStyle(Element root, CellStyle cellStyle) throws InvalidArgumentException {
		Element font = XmlUtil.getChild(root, "font");
		if (font != null) {
			cellStyle.setFontModified(true);
			// Only the presence of the b, i, u and strike elements is tested. Their val attributes
			// are not read, and underline is set to 1 whatever kind is named.
			if (XmlUtil.getChild(font, "b") != null) {
				cellStyle.setFontStyleModified(true);
				cellStyle.setBoldModified(true);
				cellStyle.setBold(true);
			}
			if (XmlUtil.getChild(font, "i") != null) {
				cellStyle.setFontStyleModified(true);
				cellStyle.setItalicModified(true);
				cellStyle.setItalic(true);
			}
			if (XmlUtil.getChild(font, "u") != null) {
				cellStyle.setUnderlineModified(true);
				cellStyle.setUnderline((short) 1);
			}
			if (XmlUtil.getChild(font, "strike") != null) {
				cellStyle.setStrikeoutModified(true);
				cellStyle.setStrikeout(true);
			}
			Element color = XmlUtil.getChild(font, "color");
			if (color != null) {
				cellStyle.setFontColorModified(true);
				try {
					cellStyle.setFontColor(readColor(color));
				} catch (NumberFormatException ignored) {
					// ignored
				}
			}
		}
		Element fillNode = XmlUtil.getChild(root, "fill");
		if (fillNode != null) {
			Element fillElement = XmlUtil.getChild(fillNode, "patternFill");
			if (fillElement != null) {
				cellStyle.setFillModified(true);
				cellStyle.setPatternModified(true);
				String patternTypeAttr = XmlUtil.getAttribute(fillElement, "patternType");
				// A patternFill without patternType is stored as pattern code 1.
				if (patternTypeAttr != null)
					cellStyle.setPattern((byte) parsePatternType(patternTypeAttr));
				else
					cellStyle.setPattern((byte) 1);
				Element color = XmlUtil.getChild(fillElement, "fgColor");
				if (color != null) {
					try {
						cellStyle.setForegroundModified(true);
						cellStyle.setForeground(readColor(color));
					} catch (NumberFormatException ignored) {
						// ignored
					}
				}
				Element bgColor = XmlUtil.getChild(fillElement, "bgColor");
				if (bgColor != null) {
					try {
						// For pattern code 1 the bgColor is stored as the foreground, replacing
						// any fgColor read just above; for other codes it becomes the background.
						// For example, a patternFill with no patternType and only a bgColor ends
						// with pattern 1 and that color as foreground.
						if (cellStyle.getPattern() == 1) {
							cellStyle.setForegroundModified(true);
							cellStyle.setForeground(readColor(bgColor));
						} else {
							cellStyle.setBackgroundModified(true);
							cellStyle.setBackground(readColor(bgColor));
						}
					} catch (NumberFormatException ignored) {
						// ignored
					}
				}
			}
		}
		Element border = XmlUtil.getChild(root, "border");
		if (border != null) {
			cellStyle.setBorderModified(true);
			Element left = XmlUtil.getChild(border, "left");
			if (left != null) {
				cellStyle.setLeftBorderModified(true);
				// parseBorderStyle returns 0 for a missing style, so a side element without a
				// style attribute still marks that side modified, with style 0.
				int nStyle = parseBorderStyle(XmlUtil.getAttribute(left, "style"));
				cellStyle.getBorder().leftStyle = (byte) nStyle;
				Element color = XmlUtil.getChild(left, "color");
				if (color != null) {
					try {
						cellStyle.getBorder().leftColor = readColor(color);
					} catch (NumberFormatException ignored) {
						// ignored
					}
				}
			}
			Element right = XmlUtil.getChild(border, "right");
			if (right != null) {
				cellStyle.setRightBorderModified(true);
				int nStyle = parseBorderStyle(XmlUtil.getAttribute(right, "style"));
				cellStyle.getBorder().rightStyle = (byte) nStyle;
				Element color = XmlUtil.getChild(right, "color");
				if (color != null) {
					try {
						cellStyle.getBorder().rightColor = readColor(color);
					} catch (NumberFormatException ignored) {
						// ignored
					}
				}
			}
			Element top = XmlUtil.getChild(border, "top");
			if (top != null) {
				cellStyle.setTopBorderModified(true);
				int nStyle = parseBorderStyle(XmlUtil.getAttribute(top, "style"));
				cellStyle.getBorder().topStyle = (byte) nStyle;
				Element color = XmlUtil.getChild(top, "color");
				if (color != null) {
					try {
						cellStyle.getBorder().topColor = readColor(color);
					} catch (NumberFormatException ignored) {
						// ignored
					}
				}
			}
			Element bottom = XmlUtil.getChild(border, "bottom");
			if (bottom != null) {
				cellStyle.setBottomBorderModified(true);
				int nStyle = parseBorderStyle(XmlUtil.getAttribute(bottom, "style"));
				cellStyle.getBorder().bottomStyle = (byte) nStyle;
				Element color = XmlUtil.getChild(bottom, "color");
				if (color != null) {
					try {
						cellStyle.getBorder().bottomColor = readColor(color);
					} catch (NumberFormatException ignored) {
						// ignored
					}
				}
			}
		}
		Element alignment = XmlUtil.getChild(root, "alignment");
		if (alignment != null) {
			cellStyle.setAlignmentModified(true);
			String verticalAttr = XmlUtil.getAttribute(alignment, "vertical");
			String horizontalAttr = XmlUtil.getAttribute(alignment, "horizontal");
			String indentAttr = XmlUtil.getAttribute(alignment, "indent");
			String wrapTextAttr = XmlUtil.getAttribute(alignment, "wrapText");
			XmlUtil.getAttribute(alignment, "shrinkToFit");
			String rotationAttr = XmlUtil.getAttribute(alignment, "textRotation");
			String readOrderAttr = XmlUtil.getAttribute(alignment, "readingOrder");

			if (verticalAttr != null) {
				cellStyle.setVerticalAlignModified(true);
				// Vertical codes are top 0, center 1, bottom 2, justify 3 and distributed 4. An
				// unknown value sets the Modified flag but leaves the stored alignment unchanged.
				if (verticalAttr.equalsIgnoreCase("Top")) {
					cellStyle.setVerticalAlign(0);
				} else if (verticalAttr.equalsIgnoreCase("Center")) {
					cellStyle.setVerticalAlign(1);
				} else if (verticalAttr.equalsIgnoreCase("Bottom")) {
					cellStyle.setVerticalAlign(2);
				} else if (verticalAttr.equalsIgnoreCase("justify")) {
					cellStyle.setVerticalAlign(3);
				} else if (verticalAttr.equalsIgnoreCase("distributed")) {
					cellStyle.setVerticalAlign(4);
				}
			}
			if (horizontalAttr != null) {
				cellStyle.setHorizontalAlignModified(true);
				// Horizontal codes are general 0, left 1, center 2, right 3, fill 4, justify 5,
				// centerContinuous (or Across) 6 and distributed 7, the same as in loadAlignment.
				if (horizontalAttr.equalsIgnoreCase("General")) {
					cellStyle.setHorizontalAlign(0);
				} else if (horizontalAttr.equalsIgnoreCase("Left")) {
					cellStyle.setHorizontalAlign(1);
				} else if (horizontalAttr.equalsIgnoreCase("Center")) {
					cellStyle.setHorizontalAlign(2);
				} else if (horizontalAttr.equalsIgnoreCase("Right")) {
					cellStyle.setHorizontalAlign(3);
				} else if (horizontalAttr.equalsIgnoreCase("Fill")) {
					cellStyle.setHorizontalAlign(4);
				} else if (horizontalAttr.equalsIgnoreCase("Justify")) {
					cellStyle.setHorizontalAlign(5);
				} else if (horizontalAttr.equalsIgnoreCase("Across") || horizontalAttr.equalsIgnoreCase("centerContinuous")) {
					cellStyle.setHorizontalAlign(6);
				} else if (horizontalAttr.equalsIgnoreCase("distributed")) {
					cellStyle.setHorizontalAlign(7);
				}
			}
			if (wrapTextAttr != null) {
				cellStyle.setWrapTextModified(true);
				cellStyle.setWrapText(XmlUtil.getBooleanAttribute(alignment, "wrapText"));
			}
			if (rotationAttr != null) {
				cellStyle.setRotationModified(true);
				// textRotation goes through convertRotation, so 135 is stored as -45 and 255 as
				// 91.
				cellStyle.setRotation((short) convertRotation(Integer.parseInt(rotationAttr)));
			}
			if (indentAttr != null) {
				cellStyle.setIndentModified(true);
				// Integer.parseInt throws NumberFormatException on a non-integer indent or reading
				// order. The exception leaves this method and loadDxfs, and loadStyles prints it,
				// so the remaining differential styles are not read.
				cellStyle.setIndent(Integer.parseInt(indentAttr));
			}
			if (readOrderAttr != null) {
				cellStyle.setReadingOrderModified(true);
				cellStyle.setReadingOrder((short) Integer.parseInt(readOrderAttr));
			}

		}
		Element numFmt = XmlUtil.getChild(root, "numFmt");
		if (numFmt != null) {
			cellStyle.setNumberFormatModified(true);
			String formatId = XmlUtil.getAttribute(numFmt, "numFmtId");
			String formatCode = EscapeUtil.decode(XmlUtil.getAttribute(numFmt, "formatCode"));
			// A missing or non-numeric numFmtId leaves -1, for which findOrAddFormat parses
			// nothing and falls back to the workbook table.
			int nFormatId = -1;
			try {
				nFormatId = Integer.parseInt(formatId);
			} catch (Exception ignored) {

			}

			NumFormat nf = findOrAddFormat(nFormatId, formatCode);
			cellStyle.setNumberFormat(nf);
		}

	}

	/**
	 * Maps a border style name to its code, ignoring case. null and "none" give 0, and
	 * "mediumDashed", for example, is lowered to "mediumdashed" and gives 8. A name outside the
	 * table makes map.get return null, and Integer.parseInt then throws NumberFormatException.
	 */
	private static int parseBorderStyle(String name) {
		if (name == null||name.equalsIgnoreCase("none"))
			return 0;

		HashMap map = new HashMap();
		map.put("none", "0");
		map.put("thin", "1");
		map.put("medium", "2");
		map.put("dashed", "3");
		map.put("dotted", "4");
		map.put("thick", "5");
		map.put("double", "6");
		map.put("hair", "7");
		map.put("mediumdashed", "8");
		map.put("dashdot", "9");
		map.put("mediumdashdot", "10");
		map.put("dashdotdot", "11");
		map.put("mediumdashdotdot", "12");
		map.put("slantdashdot", "13");

		return Integer.parseInt((String) map.get(name.toLowerCase()));


	}

	/**
	 * Creates one CellFormat per xf element and lets loadCellXf override what the xf names. Each
	 * starts from the workbook's font 0, format 0 and validation 0, bottom vertical alignment,
	 * locked and formula not hidden. Positions in cellXfs equal the s attribute of cells, rows and
	 * columns.
	 */
	private void loadCellXfs(Element root) throws InvalidArgumentException {
		Element cellXfsNode = XmlUtil.getChild(root, "cellXfs");
		NodeList siList = XmlUtil.getChildren(cellXfsNode, "xf");
		Workbook wb = workbook3;
		for (int i = 0; i < siList.getLength(); i++) {
			CellFormat format = new CellFormat();
			// 2 is the code loadAlignment gives to "Bottom", so an xf without alignment is
			// bottom-aligned.
			format.verticalAlign = 2;
			format.locked = true;
			format.formulaHidden = false;
			format.setFont(wb.getFont(0));
			format.setNumberFormat(wb.getFormatAt(0));
			format.validation = wb.getValidationAt(0);
			format.locked = true;
			format.formulaHidden = false;
			loadCellXf((Element) siList.item(i), format);
			cellXfs.add(format);
		}
	}

	/**
	 * Writes one side of a border into slot index of the styles and colors arrays. A missing or
	 * "none" style leaves the slot's style as CellBorder created it, but the color is still read.
	 */
	private void loadBorderSide(Element side, CellBorder border, int index) {
		if (side == null) {
			return;
		}

		String style = XmlUtil.getAttribute(side, "style");

		if (style != null&&!style.equalsIgnoreCase("none")) {
			border.styles[index] = parseBorderStyle(style);
		}

		Element color = XmlUtil.getChild(side, "color");
		if (color != null) {
			border.colors[index] = readColor(color);
		}

	}


	/**
	 * 读取对角线单元格边界。
	 *
	 */
	private void loadDiagonalBorder(Element node, CellBorder border, boolean up, boolean down) {
		// Uses slot 4. The diagonal flags are set whenever a diagonal element exists, even if its
		// style is none or absent; a border without a diagonal element keeps the flags CellBorder
		// starts with.
		if (node == null) {
			return;
		}

		String style = XmlUtil.getAttribute(node, "style");

		if (style != null&&!style.equalsIgnoreCase("none")) {
			border.styles[4] = parseBorderStyle(style);
		}

		Element color = XmlUtil.getChild(node, "color");
		if (color != null) {
			border.colors[4] = readColor(color);
		}
		border.diagonalUp = up;
		border.diagonalDown = down;
	}

	/**
	 * One CellBorder per border element, in document order so positions match borderId. When
	 * neither diagonalUp nor diagonalDown is given, both flags are true; when only one is given,
	 * the other stays false. For example, <border> yields up and down true, while <border
	 * diagonalUp="1"> yields up true and down false.
	 */
	private void loadBorders(Element root) {
		Element bordersNode = XmlUtil.getChild(root, "borders");
			NodeList list = XmlUtil.getChildren(bordersNode, "border");
			for (int i = 0; i < list.getLength(); i++) {
				CellBorder border = new CellBorder();
				Element node = (Element) list.item(i);
				boolean up = false, down = false;
				boolean blnOldAPI = true;
				if (XmlUtil.hasAttribute(node, "diagonalUp")) {
					up = XmlUtil.getBooleanAttribute(node, "diagonalUp");
					blnOldAPI = false;
				}
				if (XmlUtil.hasAttribute(node, "diagonalDown")) {
					down = XmlUtil.getBooleanAttribute(node, "diagonalDown");
					blnOldAPI = false;
				}
				if (blnOldAPI) {
					up = true;
					down = true;
				}
				// Slot order is 0 top, 1 bottom, 2 left, 3 right and 4 diagonal; loadCellXf reads
				// the slots back by the same indexes.
				loadBorderSide(XmlUtil.getChild(node, "left"), border, 2);
				loadBorderSide(XmlUtil.getChild(node, "right"), border, 3);
				loadBorderSide(XmlUtil.getChild(node, "top"), border, 0);
				loadBorderSide(XmlUtil.getChild(node, "bottom"), border, 1);
				loadDiagonalBorder(XmlUtil.getChild(node, "diagonal"), border, up, down);
				borders.add(border);
			}
	}

	/**
	 * One GradientFill per fill element, so positions match fillId. A patternFill stores its
	 * pattern code in degree, plus its two colors. A gradientFill then overwrites both colors with
	 * its first two stops and sets degree to 51. A gradient with fewer than two stops throws
	 * IndexOutOfBoundsException at the stop lookup, which loadStyles catches, ending style
	 * loading.
	 */
	private void loadFills(Element root) {
		Element fillsNode = XmlUtil.getChild(root, "fills");
		NodeList list = XmlUtil.getChildren(fillsNode, "fill");
		for (int i = 0; i < list.getLength(); i++) {
			GradientFill fill = new GradientFill();
			Element node = (Element) list.item(i);
			Element element = XmlUtil.getChild(node, "patternFill");
			if (element != null) {
				fill.degree = parsePatternType(XmlUtil.getAttribute(element, "patternType"));

				Element color = XmlUtil.getChild(element, "fgColor");
				if (color != null) {
					try {
						fill.color1 = readColor(color);
					} catch (NumberFormatException ignored) {
						// ignored
					}
				}
				Element bgColor = XmlUtil.getChild(element, "bgColor");
				if (bgColor != null) {
					try {
						fill.color2 = readColor(bgColor);
					} catch (NumberFormatException ignored) {
						// ignored
					}
				}
			}
			Element gradientFill = XmlUtil.getChild(node, "gradientFill");
			if (gradientFill != null) {
				String type = XmlUtil.getAttribute(gradientFill, "type");
				ArrayList stops = new ArrayList();
				NodeList sList = XmlUtil.getChildren(gradientFill, "stop");
				for (int iS = 0; iS < sList.getLength(); iS++) {
					Element stop = (Element) sList.item(iS);
					Element color = XmlUtil.getChild(stop, "color");
					stops.add(readColor(color));
				}
				// Path gradients are classified by their four insets, tested in this order: all
				// 0.5 gives From_Center variant 1, all 1 gives From_Corner variant 4, top and
				// bottom 1 give variant 3, left and right 1 give variant 2, and all 0 gives
				// variant 1. Other combinations keep the type and variant the fill was created
				// with. Missing insets count as 0.
				if (type != null && type.equalsIgnoreCase("path")) {
					double top = 0;
					if (XmlUtil.hasAttribute(gradientFill, "top"))
						top = XmlUtil.getDoubleAttribute(gradientFill, "top");
					double bottom = 0;
					if (XmlUtil.hasAttribute(gradientFill, "bottom"))
						bottom = XmlUtil.getDoubleAttribute(gradientFill, "bottom");
					double left = 0;
					if (XmlUtil.hasAttribute(gradientFill, "left"))
						left = XmlUtil.getDoubleAttribute(gradientFill, "left");
					double right = 0;
					if (XmlUtil.hasAttribute(gradientFill, "right"))
						right = XmlUtil.getDoubleAttribute(gradientFill, "right");
					if (top == .5 && bottom == .5 && left == .5 && right == .5) {//center
						fill.type = parseGradientType("From_Center");
						fill.variant = 1;
					} else if (top == 1 && bottom == 1 && left == 1 && right == 1) {//corner
						fill.type = parseGradientType("From_Corner");
						fill.variant = 4;
					} else if (top == 1 && bottom == 1) {
						fill.type = parseGradientType("From_Corner");
						fill.variant = 3;
					} else if (left == 1 && right == 1) {
						fill.type = parseGradientType("From_Corner");
						fill.variant = 2;
					} else if (top == 0 && bottom == 0 && left == 0 && right == 0) {
						fill.type = parseGradientType("From_Corner");
						fill.variant = 1;
					}
				} else {
					// For a linear gradient with three stops, the variant is 3 and only angles 0,
					// 45, 90 and 135 set a type; any other angle leaves the type unset. With any
					// other stop count, setGradientFromAngle chooses from the angle. Without a
					// degree attribute nothing is set.
					if (XmlUtil.hasAttribute(gradientFill, "degree")) {
						double angle = XmlUtil.getDoubleAttribute(gradientFill, "degree");
						if (stops.size() == 3) {
							fill.variant = 3;//3 colors
							if (angle == 90)
								fill.type = parseGradientType("Horizontal");
							if (angle == 135)
								fill.type = parseGradientType("Diagonl_Down");
							if (angle == 0)
								fill.type = parseGradientType("Vertical");
							if (angle == 45)
								fill.type = parseGradientType("Diagonl_Up");
						} else {//angle
							setGradientFromAngle(fill, angle);
						}
					}
				}
				// Only the first two stops are kept; a third stop's color only counts toward the
				// stop total above.
				fill.color1 = (Color2) stops.get(0);
				fill.color2 = (Color2) stops.get(1);
				fill.degree = 51;
			}
			// Added even when the fill has neither child, so later positions stay aligned with
			// fillId.
			fills.add(fill);
		}
	}

	/**
	 * Each font starts as Arial with size 200, so readFont only overrides what the element gives.
	 * The first font, if any, becomes the workbook default font, and rich-text runs later copy it
	 * as their base.
	 */
	private void loadFonts(Element root) {
		Element fontsNode = XmlUtil.getChild(root, "fonts");
		NodeList list = XmlUtil.getChildren(fontsNode, "font");
		for (int i = 0; i < list.getLength(); i++) {
			Element node = (Element) list.item(i);
			FontFormat font = new FontFormat(null);
			font.fontName = "Arial";
			font.fontSize = 200;
			readFont(node, font);
			fonts.add(font);
		}
		if (fonts.size() >= 1) {
			FontFormat font = (FontFormat) fonts.get(0);
			workbook3.setDefaultFont(font.fontName, font.fontSize);
		}
	}



	/**
	 * Each rgbColor replaces palette entry i, in document order. Without colors or indexedColors
	 * the palette stays as it is.
	 */
	private void loadIndexedColors(Element root) {
		Element colorsNode = XmlUtil.getChild(root, "colors");
		if (colorsNode == null) {
			return;
		}
		Element indexedColorsNode = null;
		indexedColorsNode = XmlUtil.getChild(colorsNode, "indexedColors");
		if (indexedColorsNode == null) {
			return;
		}
		NodeList clrList = XmlUtil.getChildren(indexedColorsNode, "rgbColor");
		for (int i = 0; i < clrList.getLength(); i++) {
			Element color = (Element) clrList.item(i);
			String strVal = XmlUtil.getAttribute(color, "rgb");
			if (strVal != null) {
				// An eight-digit ARGB value can exceed int range, so it is parsed as a long and
				// narrowed, keeping the low 32 bits: "FFFF0000" parses to 4294901760 and becomes
				// -65536.
				int clr = (int) Long.parseLong(strVal, 16);
				workbook3.getPalette().setColor(i, clr);
			}
		}
	}


	/**
	 * Records each custom code by its textual id for loadCellXf, and writes the parsed code into
	 * the workbook's format table at that id. A non-numeric id is only recorded in numFmtCodes.
	 */
	private void loadNumFmts(Element root) {
		Element numFmtsNode = XmlUtil.getChild(root, "numFmts");
		if (numFmtsNode == null) {
			return;
		}
		NodeList sList = XmlUtil.getChildren(numFmtsNode, "numFmt");
		for (int i = 0; i < sList.getLength(); i++) {
			Element numFmt = (Element) sList.item(i);
			String formatId = XmlUtil.getAttribute(numFmt, "numFmtId");
			String formatCode = EscapeUtil.decode(XmlUtil.getAttribute(numFmt, "formatCode"));
			numFmtCodes.put(formatId, formatCode);
			int nFormatId = -1;
			try {
				nFormatId = Integer.parseInt(formatId);
			} catch (Exception ignored) {
				// ignored
			}
			if (nFormatId != -1) {
				Workbook wb = workbook3;
				// Fills every empty slot from 0 up to the id, so getFormatAt(id) returns an object
				// to parse into. For example, id 164 on a table whose slots from 50 on are empty
				// creates entries 50 through 164 before parsing.
				for (int j = 0; j <= nFormatId; j++) {
					if (wb.getFormatAt(j) == null) {
						wb.setFormat(j, j, false);
					}
				}
				NumFormat nf = workbook3.getFormatAt(nFormatId);
				FormatTable ctx = wb.getContext().getFormatById(1073741825);
				CharBuffer pf = (new CharBuffer(formatCode));
				// parse is called on the object the workbook holds at that index, so that slot
				// itself takes the new code.
				nf.parse(wb.getContext(), pf, null, ctx);
			}
		}
	}

	/**
	 * Reads sharedStrings.xml: an si with a t child becomes a CharBuffer, and one made of r runs
	 * becomes a RichText. Any exception, including a missing part, is swallowed, so the list keeps
	 * the strings read up to that point.
	 */
	private void loadSharedStrings() {
		try {
			document = XmlUtil.parse(packageFile.getEntryStream("/xl/sharedStrings.xml"));
			Element sst = document.getDocumentElement();
			NodeList list = XmlUtil.getChildren(sst, "si");
			for (int i = 0; i < list.getLength(); i++) {
				Element siNode = (Element) list.item(i);
				Element tNode = XmlUtil.getChild(siNode, "t");
				if (tNode != null) {
					String value = XmlUtil.getText(tNode);
					sharedStrings.add(new CharBuffer(value));
				} else {
					NodeList rList = XmlUtil.getChildren(siNode, "r");
					RichText ttext = new RichText();
					TextRun[] runs = new TextRun[rList.getLength()];
					for (int ii = 0; ii < rList.getLength(); ii++) {
						runs[ii] = new TextRun();
						Element r = (Element) rList.item(ii);
						Element rPr = XmlUtil.getChild(r, "rPr");
						Workbook wb = workbook3;
						FontFormat font = new FontFormat(null);
						// Each run starts from a copy of font 0 and applies its rPr on top, so
						// properties a run leaves out take the workbook default font. This is why
						// styles load before shared strings.
						if (!fonts.isEmpty()) font.copyFrom((FontFormat) fonts.get(0));
						readFont(rPr, font);
						FontFormat fontInWorkbook = font;


						runs[ii].font = fontInWorkbook;
						// A run's start is the text length before its own text is appended: runs
						// "ab" and "cde" start at 0 and 2.
						runs[ii].start = ttext.length();
						ttext.append(XmlUtil.getText(XmlUtil.getChild(r, "t")));
					}
					ttext.setRuns(new TextRuns(runs));
					sharedStrings.add(ttext);
				}
			}
		} catch (Exception ignored) {
			// ignored
		} finally {
			document = null;
		}
	}

	/**
	 * Same run handling as for shared strings, used for a cell's inline string. The result is
	 * returned to the caller and not added to sharedStrings.
	 */
	RichText readRichText(NodeList rList) throws InvalidArgumentException {
		RichText ttext = new RichText();
		TextRun[] runs = new TextRun[rList.getLength()];
		for (int i = 0; i < rList.getLength(); i++) {
			runs[i] = new TextRun();
			Element r = (Element) rList.item(i);
			Element rPr = XmlUtil.getChild(r, "rPr");
			Workbook wb = workbook3;
			FontFormat font = new FontFormat(null);
			if (!fonts.isEmpty()) font.copyFrom((FontFormat) fonts.get(0));
			readFont(rPr, font);
			FontFormat fontInWorkbook = font;
			runs[i].font = fontInWorkbook;
			runs[i].start = ttext.length();
			ttext.append(XmlUtil.getText(XmlUtil.getChild(r, "t")));
		}
		ttext.setRuns(new TextRuns(runs));
		return ttext;

	}

	/**
	 * Parses workbook.xml: sheet names, states and part paths, the workbook view, version, code
	 * name, calculation settings, workbook protection, external references, defined names, custom
	 * views and pivot caches. Sheets are created and named in document order, and the returned
	 * array lists each sheet's part path at that same index. The working arrays are sized by the
	 * relationship count, and k counts the sheets actually read. Any exception is printed and
	 * reported as InvalidArgumentException("InvalidFile").
	 */
	private String[] loadWorkbookSheets(Hashtable relationships) throws InvalidArgumentException {
		int rid = relationships.size();

		int k = 0;
		String[] units = new String[rid];
		String[] source = new String[rid];
		int[] visibilities = new int[rid];
		int[] isChartSheets = new int[rid];
		try {
			document = XmlUtil.parse(packageFile.getEntryStream("/xl/workbook.xml"));
			Element workbook = document.getDocumentElement();

			Element sheets = XmlUtil.getChild(workbook, "sheets");

			NodeList sheetList = XmlUtil.getChildren(sheets, "sheet");

			for (int i = 0; i < sheetList.getLength(); i++) {
				Element sheet = (Element) sheetList.item(i);
				String name = XmlUtil.getAttribute(sheet, "name");
				String visibility = XmlUtil.getAttribute(sheet, "state");
				String sheetId = XmlUtil.getAttribute(sheet, "sheetId");
				String rId = XmlUtil.getAttribute(sheet, "r:id");
				int nSheetId = Integer.parseInt(sheetId) - 1;

				visibilities[k] = parseSheetState(visibility);
				units[k] = name;
				Relationship rel = (Relationship) relationships.get(rId);
				// The target is resolved against "xl/" and given a leading slash so the path can
				// be opened with getEntryStream.
				source[k] = "/" + resolveRelativePath("xl/", rel.getTarget());
				// A chartsheet relationship makes the sheet type 1 further down; worksheets keep
				// the default type.
				if (rel.getType().equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")) {
					isChartSheets[k] = 1;
				}
				k++;
			}

			activeTab = 0;

			Element bookViews = XmlUtil.getChild(workbook, "bookViews");

			if (bookViews != null) {
				Element bookView = XmlUtil.getChild(bookViews, "workbookView");
				if (bookView != null) {
					activeTab = 0;
					int firstSheet = 0;
					boolean minimized = false;
					boolean showSheetTabs = true;
					int tabRatio = 600, xWindow = 0, yWindow = 0, windowWidth = 100, windowHeight = 100;

					if (XmlUtil.hasAttribute(bookView, "activeTab"))
						activeTab = XmlUtil.getIntAttribute(bookView, "activeTab");
					if (XmlUtil.hasAttribute(bookView, "firstSheet"))
						firstSheet = XmlUtil.getIntAttribute(bookView, "firstSheet");
					if (XmlUtil.hasAttribute(bookView, "minimized"))
						minimized = XmlUtil.getBooleanAttribute(bookView, "minimized");
					if (XmlUtil.hasAttribute(bookView, "showSheetTabs"))
						showSheetTabs = XmlUtil.getBooleanAttribute(bookView, "showSheetTabs");
					if (XmlUtil.hasAttribute(bookView, "tabRatio"))
						tabRatio = XmlUtil.getIntAttribute(bookView, "tabRatio");
					if (XmlUtil.hasAttribute(bookView, "windowHeight"))
						windowHeight = XmlUtil.getIntAttribute(bookView, "windowHeight");
					if (XmlUtil.hasAttribute(bookView, "windowWidth"))
						windowWidth = XmlUtil.getIntAttribute(bookView, "windowWidth");
					if (XmlUtil.hasAttribute(bookView, "xWindow"))
						xWindow = XmlUtil.getIntAttribute(bookView, "xWindow");
					if (XmlUtil.hasAttribute(bookView, "yWindow"))
						yWindow = XmlUtil.getIntAttribute(bookView, "yWindow");
					// The window is passed as corners (x, y, x + width, y + height), and tabRatio
					// is divided by 1000, so 600 becomes 0.6. Missing values default to 100 for
					// width and height and 0 for position.
					workbook3.getSelection().setWindow(xWindow, yWindow, xWindow + windowWidth, yWindow + windowHeight, activeTab, firstSheet, tabRatio / 1000.0, false,
							minimized, showSheetTabs ? (short) 1 : (short) 0);
				}
			}
			this.sheetCount = k;
			String[] sources = new String[k];

			int nCount = 0;
			// The sheet count is set only when at least one sheet was read; then each sheet i gets
			// the name and hidden state read for it.
			if (k > 0)
				workbook3.setSheetCount(k);
			for (int i = 0; i < k; i++) {
				WorksheetImpl sheet = workbook3.getSheetAt(nCount++);
				sheet.setSheetName(units[i], false, false);
				sheet.setHiddenStateRaw((short) visibilities[i]);
				sources[i] = source[i];

				if (isChartSheets[i] == 1) {
					sheet.setSheetType((short) 1);
				}
			}
			Workbook wb = workbook3;
			//FileVersion
			Element fileVersion = XmlUtil.getChild(workbook, "fileVersion");
			if (fileVersion != null) {
				// The four fileVersion attributes go into VersionInfo fields whose names differ:
				// rupBuild to appVersion, lowestEdited to lowestVersion, lastEdited to rupVersion
				// and codeName to buildNumber.
				Workbook.VersionInfo fv = wb.getVersionInfo();

				if(XmlUtil.hasAttribute(fileVersion,"rupBuild"))
					fv.appVersion = XmlUtil.getAttribute(fileVersion,  "rupBuild");
				if(XmlUtil.hasAttribute(fileVersion,"lowestEdited"))
					fv.lowestVersion =  XmlUtil.getAttribute(fileVersion,  "lowestEdited");
				if(XmlUtil.hasAttribute(fileVersion,"lastEdited"))
					fv.rupVersion =  XmlUtil.getAttribute(fileVersion,  "lastEdited");
				if(XmlUtil.hasAttribute(fileVersion,"codeName"))
					fv.buildNumber = XmlUtil.getAttribute(fileVersion,  "codeName");
			}
			// CodeName
			Element workbookPr = XmlUtil.getChild(workbook, "workbookPr");
			if(workbookPr!=null)
			if (XmlUtil.hasAttribute(workbookPr, "codeName")) {
				String codeName = XmlUtil.getAttribute(workbookPr, "codeName");
				wb.setThisWorkbookName(codeName);
			}
			// how the book calculates: automatically or by hand, and the iteration
			Element calcPr = XmlUtil.getChild(workbook, "calcPr");
			if (calcPr != null) {
				// Any calcMode other than "manual", including a missing one, turns on
				// recalculation at load. iterateCount goes to setMaxRows and iterateDelta to
				// setPrecision.
				wb.setRecalcOnLoad(!"manual".equals(XmlUtil.getAttribute(calcPr, "calcMode")));
				if (XmlUtil.hasAttribute(calcPr, "iterate"))
					wb.setIterative(XmlUtil.getBooleanAttribute(calcPr, "iterate"));
				if (XmlUtil.hasAttribute(calcPr, "iterateCount"))
					wb.setMaxRows(XmlUtil.getIntAttribute(calcPr, "iterateCount"));
				if (XmlUtil.hasAttribute(calcPr, "iterateDelta"))
					wb.setPrecision(XmlUtil.getDoubleAttribute(calcPr, "iterateDelta"));
			}
			// WorkbookProtection
			Element elProtection = XmlUtil.getChild(workbook, "workbookProtection");
			if (elProtection != null) {
				boolean lockStructure = false;
				boolean lockWindows = false;
				int passwordHash = 0;
				if (XmlUtil.hasAttribute(elProtection, "lockStructure"))
					lockStructure = XmlUtil.getBooleanAttribute(elProtection, "lockStructure");

				if (XmlUtil.hasAttribute(elProtection, "lockWindows"))
					lockWindows = XmlUtil.getBooleanAttribute(elProtection, "lockWindows");
				if (XmlUtil.hasAttribute(elProtection, "workbookPassword")) {
					String strPasswordHash = XmlUtil.getAttribute(elProtection, "workbookPassword");
					// The short password hash is hex: "CC1A" parses to 52250, and the short cast
					// below stores -13286.
					passwordHash = (int) Long.parseLong(strPasswordHash, 16);
				}
				if (lockStructure || lockWindows) {
					// Protection is applied only when structure or windows are locked.
					// lockStructure sets the Integer.MIN_VALUE bit of the flags and lockWindows
					// the 1073741824 bit. The salted hash fields are copied only when
					// workbookHashValue is present.
					wb.protectWithPassword(true, null, (lockStructure ? Integer.MIN_VALUE : 0) | (lockWindows ? 1073741824 : 0));
					// the short and the salted hash of the password, as the file gives them
					wb.passwordKey = (short) passwordHash;
					if (XmlUtil.hasAttribute(elProtection, "workbookHashValue")) {
						wb.hashAlgorithm = XmlUtil.getAttribute(elProtection, "workbookAlgorithmName");
						wb.hashValue = java.util.Base64.getDecoder().decode(XmlUtil.getAttribute(elProtection, "workbookHashValue"));
						wb.salt = java.util.Base64.getDecoder().decode(XmlUtil.getAttribute(elProtection, "workbookSaltValue"));
						wb.spinCount = XmlUtil.getIntAttribute(elProtection, "workbookSpinCount");
					}
				}
			}
			// Created before external references and pivot caches are read, and kept for
			// loadPivotTables during sheet loading.
			pivotCacheManager = new PivotCacheReader(this, wb);

			// External books are registered before defined names are parsed. The map from book
			// number ("1", "2", …) to file path is stored as substitutions before any name text
			// goes through substituteParams.
			Hashtable extRefs = loadExternalReferences(workbook, relationships);
			this.substitutions = extRefs;

			Element definedNames = XmlUtil.getChild(workbook, "definedNames");
			if (definedNames != null) {
				NodeList definedNameList = XmlUtil.getChildren(definedNames, "definedName");
				for (int i = 0; i < definedNameList.getLength(); i++) {
					Element definedName = (Element) definedNameList.item(i);
					String name = XmlUtil.getAttribute(definedName, "name");
					// Built-in names lose their "_xlnm." prefix, so "_xlnm.Print_Area" is stored
					// as "Print_Area".
					if (name.startsWith("_xlnm."))
						name = name.substring(6);
					int iSheetId = -1;
					if (XmlUtil.hasAttribute(definedName, "localSheetId"))
						iSheetId = XmlUtil.getIntAttribute(definedName, "localSheetId");
					String nameFormula = XmlUtil.getText(definedName);
					nameFormula = substituteParams(nameFormula);
					try {
						// Formula text that is missing or contains "#REF" anywhere is replaced
						// whole by "#REF!".
						if (nameFormula == null || nameFormula.indexOf("#REF") != -1)
							nameFormula = "#REF!";
						if (name.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
							int abc = 0;
							abc++;
						}
						WorksheetImpl localSheet = null;
						if (iSheetId != -1) {
							localSheet = (WorksheetImpl) wb.getSheetAt(iSheetId);
						}

						// A name slot is taken at the current count before parsing. If parsing
						// throws InvalidArgumentException, the slot keeps no value or name and the
						// pair is printed; the flags below are still read onto it.
						int nIndex = wb.getNameCount();
						com.selnotia.ss.NameRecord nd = wb.getOrCreateName(nIndex);
						try {
							ComplexParser pf = wb.getContext().newTextFrom(nameFormula);
							nd.setValue(wb.getCalcChain().parseFormulaWith(pf, wb, null, 0, 0, 4198400, null, wb.getContext().getOptions(536870912)));
							nd.setName(name, false);
							nd.sheet = localSheet;
						} catch (InvalidArgumentException ignore) {
							System.out.println("name:" + name + " nameFormula:" + nameFormula);
						}
						if (XmlUtil.hasAttribute(definedName, "hidden"))
							nd.hidden = XmlUtil.getBooleanAttribute(definedName, "hidden");
						if (XmlUtil.hasAttribute(definedName, "function"))
							nd.function = XmlUtil.getBooleanAttribute(definedName, "function");
						if (XmlUtil.hasAttribute(definedName, "functionGroupId"))
							nd.category = (short) XmlUtil.getIntAttribute(definedName, "functionGroupId");
						if (XmlUtil.hasAttribute(definedName, "vbProcedure"))
							nd.command = XmlUtil.getBooleanAttribute(definedName, "vbProcedure");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			//CustomWorkbookViews
			Element customWorkbookViews = XmlUtil.getChild(workbook, "customWorkbookViews");
			if (customWorkbookViews != null) {
				StringWriter sw = new StringWriter();
				Transformer transform = TransformerFactory.newInstance().newTransformer();
				transform.transform(new DOMSource(customWorkbookViews), new StreamResult(sw));
				String xmlWbv = sw.toString();
				// Keeps only the text after the XML declaration the transformer writes, so the
				// stored fragment starts at the customWorkbookViews element.
				xmlWbv = xmlWbv.substring(xmlWbv.indexOf("?>") + 2);
				this.workbook3.setCustomWorkbookViewsXml(xmlWbv);
			}

			// load pivot caches
			Element pivotCaches = XmlUtil.getChild(workbook, "pivotCaches");
			if (pivotCaches != null)
				loadPivotCaches(wb, pivotCaches, relationships);


			return sources;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			document = null;
		}
		// Reached only after an exception was caught above.
		throw new InvalidArgumentException("InvalidFile");
	}

	/**
	 * visible gives 0, hidden 1 and veryHidden 2; null or any other value gives 0.
	 */
	private int parseSheetState(String name) {
		if (name != null) {
			if (name.equalsIgnoreCase("visible")) {
				return 0;
			} else if (name.equalsIgnoreCase("hidden")) {
				return 1;
			} else if (name.equalsIgnoreCase("veryHidden")) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * Works in two passes. The first registers every pivotCache by cacheId with a new model and
	 * records its definition relationship id at the model's cell index; a cache without cacheId or
	 * r:id fails the file. The second reads each definition part and its relationships. A model
	 * whose definition yields null is removed from the workbook and from pivotCacheManager.
	 */
	private void loadPivotCaches(Workbook wb, Element pivotCaches, Hashtable relationships) throws Exception {
		ArrayList sheetDataRelIds = new ArrayList();
		ArrayList cacheIds = new ArrayList();
		NodeList pivotCacheList = XmlUtil.getChildren(pivotCaches, "pivotCache");
		for (int i = 0; i < pivotCacheList.getLength(); i++) {
			Element pivotCache = (Element) pivotCacheList.item(i);
			int cacheId = -1;
			String pivotCacheDefinitionRelId = null;
			if (XmlUtil.hasAttribute(pivotCache, "cacheId"))
				cacheId = XmlUtil.getIntAttribute(pivotCache, "cacheId");
			if (XmlUtil.hasAttribute(pivotCache, "r:id"))
				pivotCacheDefinitionRelId = XmlUtil.getAttribute(pivotCache, "r:id");
			if (cacheId < 0 || pivotCacheDefinitionRelId == null) {
				throw new InvalidArgumentException("InvalidFile");
			}
			SheetModel sheetData = wb.getPivotCache().addModel();
			pivotCacheManager.addCache(cacheId, sheetData);
			cacheIds.add(cacheId);
			int index = sheetData.getCellIndex();
			// Pads with nulls so set works at any index; index 2 on an empty list adds three nulls
			// first.
			while (sheetDataRelIds.size() <= index) {
				sheetDataRelIds.add(null);
			}
			sheetDataRelIds.set(index, pivotCacheDefinitionRelId);
		}

		for (int i = 0; i < sheetDataRelIds.size(); i++) {
			SheetModel sheetData = wb.getFormatAtIndex(i);
			String pivotCacheDefPath = resolveRelativePath("xl/", ((Relationship) relationships.get((String) sheetDataRelIds.get(i))).getTarget());
			String rels = getRelsPath(pivotCacheDefPath);
			RelationshipSet relationshipCache = readRelationships("/" + rels);
			Element pivotCacheDefinition = XmlUtil.parse(packageFile.getEntryStream("/" + pivotCacheDefPath)).getDocumentElement();
			if (pivotCacheManager.readPivotCache(sheetData, pivotCacheDefinition, relationshipCache, packageFile, "/" + pivotCacheDefPath) == null) {
				wb.getPivotCache().removeModel(sheetData);
				pivotCacheManager.removeCache(((Integer) cacheIds.get(i)).intValue());
			}
		}
	}

	// externalReference
	Hashtable loadExternalReferences(Element workbook, Hashtable relationships) throws Exception {
		Element extRefCol = XmlUtil.getChild(workbook, "externalReferences");
		if (extRefCol == null) {
			return new Hashtable();
		}
		Workbook wb = workbook3;

		com.selnotia.ss.ExternalLinkCodec extRefSheet = null;

		WorkbookEditor bookEditor = wb.getCalcChain();
		extRefSheet = (com.selnotia.ss.ExternalLinkCodec) wb.getCalcChain().createEncoder(wb, (short) 11, false);
		Hashtable extRefs = new Hashtable();
		NodeList ExtRefList = XmlUtil.getChildren(extRefCol, "externalReference");
		int se = 1;
		for (int i = 0; i < ExtRefList.getLength(); i++) {
			Element rIdEl = (Element) ExtRefList.item(i);
			String rId = XmlUtil.getAttribute(rIdEl, "r:id");
			Relationship rl = (Relationship) relationships.get(rId);
			String target = rl.getTarget();
			String extBookPath = target;
			// A target not starting with "/xl/" gets that prefix:
			// "externalLinks/externalLink1.xml" becomes "/xl/externalLinks/externalLink1.xml".
			if (!target.startsWith("/xl/"))
				extBookPath = "/xl/" + target;

			int index = extBookPath.lastIndexOf('/');
			// Inserts "_rels" before the file name and adds ".rels":
			// "/xl/externalLinks/externalLink1.xml" gives
			// "/xl/externalLinks/_rels/externalLink1.xml.rels".
			String extBookRelsPath = extBookPath.substring(0, index) + "/_rels/" + extBookPath.substring(index + 1) + ".rels";
			Element extBookFile = XmlUtil.parse(packageFile.getEntryStream(extBookPath)).getDocumentElement();
			NodeList externalBookList = XmlUtil.getChildren(extBookFile, "externalBook");
			RelationshipSet relationshipCache = readRelationships(extBookRelsPath);
			for (int k = 0; k < externalBookList.getLength(); k++) {

				Element extBook = (Element) externalBookList.item(k);
				// The book's id is read by namespace URI here, whereas other elements are read by
				// their r: prefix.
				String rid_Book = XmlUtil.getAttributeNS(extBook, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				String filePath = relationshipCache.getTarget(rid_Book);

				SheetRef.Builder builder = bookEditor.createSheetEntry().newBuilder();
				ArrayList sheetNames = new ArrayList();
				ArrayList names = new ArrayList();
				Element sheetNamesEL = XmlUtil.getChild(extBook, "sheetNames");

				if (sheetNamesEL != null) {
					NodeList sheetList = XmlUtil.getChildren(sheetNamesEL, "sheetName");
					int nLen = sheetList.getLength();
					String[] sheetNamesArray = new String[nLen];
					for (int j = 0; j < nLen; j++) {
						Element sheetName = (Element) sheetList.item(j);
						sheetNamesArray[j] = XmlUtil.getAttribute(sheetName, "val");
						sheetNames.add(sheetNamesArray[j]);
					}
					// The encoder gets the sheet names only when the book lists them.
					extRefSheet.addSheet(false, false, filePath, sheetNamesArray);
				}
				Element definedNamesEL = XmlUtil.getChild(extBook, "definedNames");

				if (definedNamesEL != null) {
					NodeList definedNameList = XmlUtil.getChildren(definedNamesEL, "definedName");
					int nLen = definedNameList.getLength();
					for (int j = 0; j < nLen; j++) {
						Element definedName = (Element) definedNameList.item(j);
						names.add(XmlUtil.getAttribute(definedName, "name"));
					}

				}
				String pp = packageFile.getFilePath();
				// A relative book path is resolved against the location of the package file when
				// that is known; a path starting with "/" is kept.
				if (pp != null && !filePath.startsWith("/")) {
					filePath = resolveFilePath(pp, filePath);
				}

				builder.setPath(filePath);
				builder.setSheetNames(sheetNames);
				builder.setNames(wb.getContext(), names);
				bookEditor.mergeSheetEntry(builder.getOwner(), wb);
				// se runs across all link parts, so a link part holding two books uses two
				// numbers.
				extRefs.put(String.valueOf(se++), filePath);
			}
		}
		return extRefs;
	}

	/**
	 * Turns a link target into a file path. A target that parses as a URL uses the URI's path as
	 * is. Anything else is URL-decoded, so "Data%20Book.xlsx" becomes "Data Book.xlsx", and taken
	 * relative to the directory that holds root. The canonical path is returned, or the absolute
	 * path when canonicalization throws IOException.
	 */
	private String resolveFilePath(String root, String path) {
		boolean fURI = false;
		try {
			path = new URL(path).toURI().getPath();
		} catch (Exception ex) {
			fURI = true;
			try {
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException ignore) {
			}
		}
		if (path == null)
			throw new AssertionError();

		File f = fURI ? new File((new File(root)).getParent(), path) : new File(path);

		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	/**
	 * Loads styles.xml in this order: palette colors, number formats, fonts, fills and borders,
	 * then cell formats, which refer to the earlier lists by index, and finally differential
	 * styles. An exception is printed and stops the remaining loaders. The finally block
	 * guarantees at least one cell format, so a cell's default s of 0 finds an entry even when the
	 * part is missing or broken.
	 */
	private void loadStyles() {
		try {
			document = XmlUtil.parse(packageFile.getEntryStream("/xl/styles.xml"));
			// Returning here still runs the finally block below.
			if (document == null)
				return;
			Element styleSheet = document.getDocumentElement();
			loadIndexedColors(styleSheet);
			loadNumFmts(styleSheet);
			loadFonts(styleSheet);
			loadFills(styleSheet);
			loadBorders(styleSheet);
			loadCellXfs(styleSheet);
			loadDxfs(styleSheet);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			document = null;
			if (cellXfs.isEmpty())
				cellXfs.add(workbook3.getActiveStyle());
		}
	}

	/**
	 * Reads the content types and the workbook relationships through readContentTypes and
	 * readVbaProject, parses workbook.xml, then loads each sheet part into the sheet at the same
	 * index. Afterwards it copies the custom XML, connections, XML maps, user names and revision
	 * headers relationships to the book. It then reads document properties, applies the book
	 * window, and refreshes the calc chain last, once every sheet holds its formulas.
	 */
	private void loadWorkbookParts() throws InvalidArgumentException {
		RelationshipSet relRoot = readContentTypes();
		RelationshipSet relationships = readVbaProject("/xl/_rels/workbook.xml.rels");
		Hashtable tableRelationship = relationships.getAll();

		Workbook wb = workbook3;

		String[] sourceSheets = loadWorkbookSheets(tableRelationship);

		for (int i = 0; i < sourceSheets.length; i++) {
			WorksheetImpl sheet = wb.getSheetAt(i);
			// sourceSheets[i] is the part of sheet i because loadWorkbookSheets named the sheets
			// in the same order.
			loadSheet(sourceSheets[i], sheet);
		}

		copyRelationshipsToBook(relRoot, "application/vnd.openxmlformats-officedocument.customXmlProperties+xml");

		copyRelationshipsToBook(relationships, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");

		copyRelationshipsToBook(relationships, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections");

		copyRelationshipsToBook(relationships, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps");

		copyRelationshipsToBook(relationships, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/usernames");

		copyRelationshipsToBook(relationships, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/revisionHeaders");

		new StyleSheetReader(null, wb, packageFile).loadDocProperties();
		wb.applyBookWindow(wb.getSelection());
		wb.getCalcChain().refreshBook(wb);
	}

	/**
	 * Reads one worksheet part. The array formula cache is reset and default protection applied
	 * before anything else, so a sheetProtection element only needs to carry what differs.
	 * sheetFormatPr is read before sheetData because row heights are compared with the default row
	 * height. Drawings are read before refreshDrawings, and pivot tables after it. Any exception
	 * is wrapped in InvalidArgumentException.
	 */
	private void loadSheet(String sourceSheet, WorksheetImpl sheet) throws InvalidArgumentException {
		try {
			this.sharedFormulas = new SharedFormula[0];
			applyDefaultProtection(sheet);
			sheet.getPrintInfo().setPrintTitles("");
			sheet.getPrintInfo().setPrintArea("");
			RelationshipSet rls = null;
			int slashIndex = sourceSheet.lastIndexOf("/");
			// The relationships path inserts "_rels" before the file name:
			// "/xl/worksheets/sheet1.xml" gives "/xl/worksheets/_rels/sheet1.xml.rels".
			String relsPath = sourceSheet.substring(0, slashIndex) + "/_rels" + sourceSheet.substring(slashIndex) + ".rels";
			rls = readRelationships(relsPath);

			document = XmlUtil.parse(packageFile.getEntryStream(sourceSheet));
			Element worksheet = document.getDocumentElement();

			Element sheetPr = XmlUtil.getChild(worksheet, "sheetPr");
			loadSheetPr(sheetPr, sheet);

			Element sheetFormatPr = XmlUtil.getChild(worksheet, "sheetFormatPr");
			loadSheetFormat(sheetFormatPr, sheet);

			Element sheetData = XmlUtil.getChild(worksheet, "sheetData");
			loadSheetData(sheetData, sheet);

			Element autoFilter = XmlUtil.getChild(worksheet, "autoFilter");
			loadAutoFilter(autoFilter, sheet);

			Element printOptions = XmlUtil.getChild(worksheet, "printOptions");
			loadPrintOptions(printOptions, sheet);

			Element pageMargins = XmlUtil.getChild(worksheet, "pageMargins");
			loadPageMargins(pageMargins, sheet);

			Element pageSetup = XmlUtil.getChild(worksheet, "pageSetup");
			loadPageSetup(pageSetup, sheet, rls);

			Element headerFooter = XmlUtil.getChild(worksheet, "headerFooter");
			loadHeaderFooter(headerFooter, sheet);

			Element rowBreaks = XmlUtil.getChild(worksheet, "rowBreaks");
			loadRowBreaks(rowBreaks, sheet);

			Element colBreaks = XmlUtil.getChild(worksheet, "colBreaks");
			loadColBreaks(colBreaks, sheet);

			Element hyperlinks = XmlUtil.getChild(worksheet, "hyperlinks");
			loadHyperlinks(hyperlinks, sheet, rls);

			Element cols = XmlUtil.getChild(worksheet, "cols");
			loadColumns(cols, sheet);

			Element customSheetViews = XmlUtil.getChild(worksheet, "customSheetViews");
			loadCustomSheetViews(customSheetViews, sheet, rls);

			Element mergeCells = XmlUtil.getChild(worksheet, "mergeCells");
			loadMergeCells(mergeCells, sheet);

			loadConditionalFormatting(worksheet, sheet);
			loadDataValidations(worksheet, sheet);
			loadLegacyDrawing(worksheet, sheet, rls); 
			loadLegacyDrawingHF(worksheet, sheet, rls); 
			loadDrawing(worksheet, sheet, rls); 

			sheet.refreshDrawings();
			loadPivotTables(sheet, rls); 
			Element sheetViews = XmlUtil.getChild(worksheet, "sheetViews");
			loadSheetViews(sheetViews, sheet);
			Element sheetProtection = XmlUtil.getChild(worksheet, "sheetProtection");
			loadSheetProtection(sheet, sheetProtection); 
			Element controls = XmlUtil.getChild(worksheet, "controls");

			loadControls(sheet, controls, rls); 

			//Table Parts

			Element tableParts = XmlUtil.getChild(worksheet, "tableParts");
			loadTableParts(sheet, tableParts, rls); 

		} catch (Exception ex) {
			throw new InvalidArgumentException(ex);
		} finally {
			document = null;
		}
	}

	/** The views, print setup, filter and protection of a sheet part, for a reader that reads its cells itself. */
	void loadSheetSettings(Element worksheet, WorksheetImpl sheet, RelationshipSet rls) throws InvalidArgumentException {
		applyDefaultProtection(sheet);
		loadSheetPr(XmlUtil.getChild(worksheet, "sheetPr"), sheet);
		loadAutoFilter(XmlUtil.getChild(worksheet, "autoFilter"), sheet);
		loadPrintOptions(XmlUtil.getChild(worksheet, "printOptions"), sheet);
		loadPageMargins(XmlUtil.getChild(worksheet, "pageMargins"), sheet);
		loadPageSetup(XmlUtil.getChild(worksheet, "pageSetup"), sheet, rls);
		loadHeaderFooter(XmlUtil.getChild(worksheet, "headerFooter"), sheet);
		loadRowBreaks(XmlUtil.getChild(worksheet, "rowBreaks"), sheet);
		loadColBreaks(XmlUtil.getChild(worksheet, "colBreaks"), sheet);
		loadSheetViews(XmlUtil.getChild(worksheet, "sheetViews"), sheet);
		loadSheetProtection(sheet, XmlUtil.getChild(worksheet, "sheetProtection"));
	}

	/**
	 * The conditional formats (over the book's differential formats), validations, custom views,
	 * header/footer pictures, controls and tables of a sheet part, for a reader that reads its cells itself.
	 */
	void loadSheetRules(Element worksheet, WorksheetImpl sheet, RelationshipSet rls, ArrayList dxfStyles) throws InvalidArgumentException {
		// The caller's list replaces dxfs, so dxfId values in conditional formats index that list;
		// the replacement stays in place for any later call.
		dxfs = dxfStyles;
		loadCustomSheetViews(XmlUtil.getChild(worksheet, "customSheetViews"), sheet, rls);
		loadConditionalFormatting(worksheet, sheet);
		loadDataValidations(worksheet, sheet);
		loadLegacyDrawingHF(worksheet, sheet, rls);
		loadControls(sheet, XmlUtil.getChild(worksheet, "controls"), rls);
		loadTableParts(sheet, XmlUtil.getChild(worksheet, "tableParts"), rls);
	}

	/**
	 * Records control references for the sheet. A plain control element gives an ExternalRef with
	 * its shapeId, relationship id and name. An AlternateContent element is kept as serialized XML
	 * with the spreadsheetml default namespace declarations removed, and the control and controlPr
	 * relationship ids under its Choice are added as references. An error in one AlternateContent
	 * is printed, and the next child is read.
	 */
	private void loadControls(WorksheetImpl sheet, Element controls, RelationshipSet relationships) {
		if (controls == null)
			return;
		NodeList controlList = controls.getChildNodes();
		for (int i = 0; i < controlList.getLength(); i++) {
			Node child = controlList.item(i);
			if (!(child instanceof Element))
				continue;
			Element control = (Element) child;
			if ("control".equals(control.getLocalName())) {
				String rel = XmlUtil.getAttribute(control, "r:id");
				String controlName = XmlUtil.getAttribute(control, "name");
				int shapeID = XmlUtil.getIntAttribute(control, "shapeId");
				ExternalRef controlRef = new ExternalRef();
				controlRef.index = shapeID;
				controlRef.target = rel;
				controlRef.type = controlName;
				controlRef.relationship = relationships.getRelationship(controlRef.target);
				sheet.getRangeList().add(controlRef);
			} else if ("AlternateContent".equals(control.getLocalName())) {
				StringWriter sw = new StringWriter();
				try {
					Transformer transform = TransformerFactory.newInstance().newTransformer();
					transform.setParameter("xmlns", "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");
					transform.transform(new DOMSource(child), new StreamResult(sw));
					String xmlAlternateContent = sw.toString();
					// Drops the XML declaration so the fragment starts at the AlternateContent
					// element.
					xmlAlternateContent = xmlAlternateContent.substring(xmlAlternateContent.indexOf("?>") + 2);
					String s = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";

					// remove every default namespace declaration from the serialized XML
					int ind = xmlAlternateContent.indexOf(s);
					// Removes every copy, not only the first: a fragment with two such
					// declarations loses both.
					while (ind != -1) {
						String s1 = xmlAlternateContent.substring(0, ind);
						String s2 = xmlAlternateContent.substring(ind + s.length());
						xmlAlternateContent = s1 + s2;
						ind = xmlAlternateContent.indexOf(s);
					}
					sheet.setHasAlternateContent(true);
					ExternalRef controlRef = new ExternalRef();
					controlRef.xml = xmlAlternateContent;


					Element choice = XmlUtil.getChildByLocalName(control, "Choice");
					if (choice != null) {
						Element controlNewCh = XmlUtil.getChildByLocalName(choice, "control");
						if (controlNewCh != null) {
							controlRef.target = XmlUtil.getAttribute(controlNewCh, "r:id");
							controlRef.relationship = relationships.getRelationship(controlRef.target);
							sheet.getRangeList().add(controlRef);
							Element controlPr = XmlUtil.getChildByLocalName(controlNewCh, "controlPr");
							if (controlPr != null) {
								ExternalRef controlPrRef = new ExternalRef();
								String relOld = XmlUtil.getAttribute(controlPr, "r:id");
								if (relOld != null) {
									controlPrRef.target = relOld;
									controlPrRef.relationship = relationships.getRelationship(controlPrRef.target);
									sheet.getRangeList().add(controlPrRef);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		String xmlali = "<controls>" +
				"<mc:AlternateContent xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\">" +
				"<mc:Choice Requires=\"x14\"><control shapeId=\"4128\" r:id=\"rId8\" name=\"cmdRegister\">" +
				"<controlPr defaultSize=\"0\" autoLine=\"0\" r:id=\"rId9\">" +
				"<anchor moveWithCells=\"1\">" +
				"<from><xdr:col>3</xdr:col><xdr:colOff>1752600</xdr:colOff><xdr:row>1</xdr:row><xdr:rowOff>9525</xdr:rowOff></from>" +
				"<to><xdr:col>5</xdr:col><xdr:colOff>9525</xdr:colOff><xdr:row>2</xdr:row><xdr:rowOff>142875</xdr:rowOff></to></anchor></controlPr>" +
				"</control></mc:Choice><mc:Fallback><control shapeId=\"4128\" r:id=\"rId8\" name=\"cmdRegister\"/></mc:Fallback>" +
				"</mc:AlternateContent></controls>";
	}

	/**
	 * For each pivotTable relationship, resolves the part path, parses the definition and records
	 * an ExternalRef carrying its cacheId. The table's content is read only when pivotCacheManager
	 * knows that cacheId. A sheet without relationships returns at once.
	 */
	private void loadPivotTables(WorksheetImpl sheet, RelationshipSet relationships) throws Exception {
		if (relationships == null) {
			return;
		}

		for (String pivotRel : relationships.getTargetsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable")) {
			ExternalRef pivotRef = new ExternalRef();
			String pivotTable = "";
			pivotTable = resolveRelativePath("xl/pivotCache/", pivotRel);
			String relsPath = getRelsPath(pivotTable);

			readRelationships("/" + relsPath);
			Element pivotTableDef = XmlUtil.parse(packageFile.getEntryStream("/" + pivotTable)).getDocumentElement();
			pivotRef.target = pivotRel;
			pivotRef.type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";
			pivotRef.index = XmlUtil.getIntAttribute(pivotTableDef, "cacheId");
			sheet.getRangeList().add(pivotRef);
			SheetModel cache = pivotCacheManager.getCache(pivotRef.index);
			if (cache != null)
				com.selnotia.ss.pivot.PivotTableXmlReader.read(sheet, pivotTableDef, cache);
		}
	}

	/**
	 * Applies only the attributes present, over the defaults from applyDefaultProtection. When
	 * protection is enabled, objects and scenarios that the element leaves out are cleared, while
	 * other omitted attributes keep their defaults. The salted hash is copied only for enabled
	 * protection.
	 */
	private void loadSheetProtection(WorksheetImpl sheet, Element sheetProtection) {
		if (sheetProtection == null)
			return;
		com.selnotia.ss.SheetProtection ps = sheet.getProtection();

		boolean objects = false;
		boolean scenarios = false;
		if (XmlUtil.hasAttribute(sheetProtection, "autoFilter"))
			ps.setAutoFilter(XmlUtil.getBooleanAttribute(sheetProtection, "autoFilter"));
		if (XmlUtil.hasAttribute(sheetProtection, "deleteColumns"))
			ps.setDeleteColumns(XmlUtil.getBooleanAttribute(sheetProtection, "deleteColumns"));
		if (XmlUtil.hasAttribute(sheetProtection, "deleteRows"))
			ps.setDeleteRows(XmlUtil.getBooleanAttribute(sheetProtection, "deleteRows"));
		if (XmlUtil.hasAttribute(sheetProtection, "formatCells"))
			ps.setFormatCells(XmlUtil.getBooleanAttribute(sheetProtection, "formatCells"));
		if (XmlUtil.hasAttribute(sheetProtection, "formatColumns"))
			ps.setFormatColumns(XmlUtil.getBooleanAttribute(sheetProtection, "formatColumns"));
		if (XmlUtil.hasAttribute(sheetProtection, "formatRows"))
			ps.setFormatRows(XmlUtil.getBooleanAttribute(sheetProtection, "formatRows"));
		if (XmlUtil.hasAttribute(sheetProtection, "insertColumns"))
			ps.setInsertColumns(XmlUtil.getBooleanAttribute(sheetProtection, "insertColumns"));
		if (XmlUtil.hasAttribute(sheetProtection, "insertHyperlinks"))
			ps.setInsertHyperlinks(XmlUtil.getBooleanAttribute(sheetProtection, "insertHyperlinks"));
		if (XmlUtil.hasAttribute(sheetProtection, "insertRows"))
			ps.setInsertRows(XmlUtil.getBooleanAttribute(sheetProtection, "insertRows"));
		if (XmlUtil.hasAttribute(sheetProtection, "objects")) {
			objects = true;
			ps.setObjects(XmlUtil.getBooleanAttribute(sheetProtection, "objects"));
		}
		if (XmlUtil.hasAttribute(sheetProtection, "password")) {
			ps.setPassword(XmlUtil.getHexAttribute(sheetProtection, "password"));
		}
		if (XmlUtil.hasAttribute(sheetProtection, "pivotTables"))
			ps.setPivotTables(XmlUtil.getBooleanAttribute(sheetProtection, "pivotTables"));
		if (XmlUtil.hasAttribute(sheetProtection, "scenarios")) {
			scenarios = true;
			ps.setScenarios(XmlUtil.getBooleanAttribute(sheetProtection, "scenarios"));
		}
		if (XmlUtil.hasAttribute(sheetProtection, "selectLockedCells"))
			ps.setSelectLockedCells(XmlUtil.getBooleanAttribute(sheetProtection, "selectLockedCells"));
		if (XmlUtil.hasAttribute(sheetProtection, "selectUnlockedCells"))
			ps.setSelectUnlockedCells(XmlUtil.getBooleanAttribute(sheetProtection, "selectUnlockedCells"));
		if (XmlUtil.hasAttribute(sheetProtection, "sheet"))
			ps.setSheet(XmlUtil.getBooleanAttribute(sheetProtection, "sheet"));
		if (XmlUtil.hasAttribute(sheetProtection, "sort"))
			ps.setSort(XmlUtil.getBooleanAttribute(sheetProtection, "sort"));
		/*
		 * "objects" and "scenarios" not given in <sheetProtection> are cleared
		 */
		if (ps.isEnabled()) {
			if (!objects)
				ps.setObjects(false);
			if (!scenarios)
				ps.setScenarios(false);
		}
		// the salted hash of the password, which a file may give beside the short one or alone
		if (ps.isEnabled() && XmlUtil.hasAttribute(sheetProtection, "hashValue")) {
			sheet.hashAlgorithm = XmlUtil.getAttribute(sheetProtection, "algorithmName");
			sheet.hashValue = java.util.Base64.getDecoder().decode(XmlUtil.getAttribute(sheetProtection, "hashValue"));
			sheet.salt = java.util.Base64.getDecoder().decode(XmlUtil.getAttribute(sheetProtection, "saltValue"));
			sheet.spinCount = XmlUtil.getIntAttribute(sheetProtection, "spinCount");
		}
	}

	/**
	 * Defaults for every attribute that sheetProtection may omit. The sheet flag is false, so the
	 * sheet is unprotected until an element sets sheet.
	 */
	private void applyDefaultProtection(WorksheetImpl sheet) {
		com.selnotia.ss.SheetProtection ps = sheet.getProtection();

		ps.setObjects(true);
		ps.setScenarios(true);
		ps.setAutoFilter(true);
		ps.setDeleteColumns(true);
		ps.setDeleteRows(true);
		ps.setFormatCells(true);
		ps.setFormatColumns(true);
		ps.setFormatRows(true);
		ps.setInsertColumns(true);
		ps.setInsertHyperlinks(true);
		ps.setInsertRows(true);
		ps.setPivotTables(true);
		ps.setSelectLockedCells(false);
		ps.setSelectUnlockedCells(false);
		ps.setSheet(false);
		ps.setSort(true);
	}

	/**
	 * outlinePr summaryBelow="0" sets the row summary flag, while a missing or true summaryBelow
	 * leaves it false; summaryRight works the same way for columns. tabColor is read last since
	 * its absence returns early.
	 */
	private void loadSheetPr(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null) {
			return;
		}
		Element pageSetUpPr = XmlUtil.getChild(re, "pageSetUpPr");
		if (pageSetUpPr != null)
			if (XmlUtil.hasAttribute(pageSetUpPr, "fitToPage"))
				sheet.getPrintInfo().setFitToPage(XmlUtil.getBooleanAttribute(pageSetUpPr, "fitToPage"));
		if (XmlUtil.hasAttribute(re, "codeName"))
			sheet.setCodeName(XmlUtil.getAttribute(re, "codeName"));
		Element outlinePr = XmlUtil.getChild(re, "outlinePr");
		if (outlinePr != null) {
			sheet.setRowSummaryFlag(XmlUtil.hasAttribute(outlinePr, "summaryBelow") && !XmlUtil.getBooleanAttribute(outlinePr, "summaryBelow"));
			sheet.setColSummaryFlag(XmlUtil.hasAttribute(outlinePr, "summaryRight") && !XmlUtil.getBooleanAttribute(outlinePr, "summaryRight"));
		}
		Element tabColor = XmlUtil.getChild(re, "tabColor");
		if (tabColor == null) {
			return;
		}
		sheet.setTabColor(readColor(tabColor));
	}

	/**
	 * Only the first sheetView is read. Its flags are collected with defaults and passed to
	 * setViewOptions together with the top-left cell. Then the zoom, page view mode, pane split or
	 * freeze and first selection are applied.
	 */
	private void loadSheetViews(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null) {
			return;
		}
		Element sheetView = XmlUtil.getChild(re, "sheetView");
		if (sheetView == null) {
			return;
		}
		boolean showFormulas = false, showGridLines = true, showRowColHeaders = true, showZeroes = true, rightToLeft = false, tabSelected = false, showOutlineSymbols = false, defaultGridColor = true;
		int topLeftRow = 0, topLeftCol = 0, zoomScale = 100;
		RangeParser parser = new RangeParser();
		boolean resetFreeze = false;
		if (XmlUtil.hasAttribute(sheetView, "windowProtection"))
			 XmlUtil.getBooleanAttribute(sheetView, "windowProtection");
		if (XmlUtil.hasAttribute(sheetView, "showFormulas"))
			showFormulas = XmlUtil.getBooleanAttribute(sheetView, "showFormulas");
		if (XmlUtil.hasAttribute(sheetView, "showGridLines"))
			showGridLines = XmlUtil.getBooleanAttribute(sheetView, "showGridLines");
		if (XmlUtil.hasAttribute(sheetView, "showRowColHeaders"))
			showRowColHeaders = XmlUtil.getBooleanAttribute(sheetView, "showRowColHeaders");
		if (XmlUtil.hasAttribute(sheetView, "showZeros"))
			showZeroes = XmlUtil.getBooleanAttribute(sheetView, "showZeros");
		if (XmlUtil.hasAttribute(sheetView, "defaultGridColor"))
			defaultGridColor = XmlUtil.getBooleanAttribute(sheetView, "defaultGridColor");
		if (XmlUtil.hasAttribute(sheetView, "rightToLeft"))
			rightToLeft = XmlUtil.getBooleanAttribute(sheetView, "rightToLeft");
		if (XmlUtil.hasAttribute(sheetView, "tabSelected"))
			tabSelected = XmlUtil.getBooleanAttribute(sheetView, "tabSelected");
		if (XmlUtil.hasAttribute(sheetView, "topLeftCell")) {
			CellAddress topLeft = parser.parseCell(XmlUtil.getAttribute(sheetView, "topLeftCell"));
			topLeftRow = topLeft.getRow();
			topLeftCol = topLeft.getCol();
		}

		com.selnotia.ss.SheetWindowView viewState = sheet.getDefaultView();
		viewState.setViewOptions(showFormulas, showGridLines, showRowColHeaders, showOutlineSymbols, showZeroes, defaultGridColor, rightToLeft, resetFreeze, false,
				tabSelected, topLeftRow, topLeftCol, null);


		if (XmlUtil.hasAttribute(sheetView, "zoomScale"))
			viewState.setZoom((short) XmlUtil.getIntAttribute(sheetView, "zoomScale"));
		if (XmlUtil.hasAttribute(sheetView, "view")) {
			String view = XmlUtil.getAttribute(sheetView, "view");
			boolean pagePreview = view.equalsIgnoreCase("pageLayout");
			boolean previewBreaks = view.equalsIgnoreCase("pageBreakPreview");

			// The page layout zoom is set when the view is pageLayout or when
			// zoomScalePageLayoutView differs from 100. So view="normal" with
			// zoomScalePageLayoutView="80" stores 80 with page preview off.
			zoomScale = 100;
			if (XmlUtil.hasAttribute(sheetView, "zoomScalePageLayoutView")) {
				zoomScale = XmlUtil.getIntAttribute(sheetView, "zoomScalePageLayoutView");
			}
			if (previewBreaks) {
				viewState.setPageBreakPreview(true, previewBreaks);
			}
			if (pagePreview || zoomScale != 100)
				viewState.setPageLayoutZoom((short) zoomScale, pagePreview);
		}

		Element pane = XmlUtil.getChild(sheetView, "pane");
		if (pane != null) {
			// activePane defaults to 3, which parsePaneName gives for topLeft.
			int xSplit = 0, ySplit = 0, topLefRowPane = 0, topLeftColPane = 0, activePane = 3;
			if (XmlUtil.hasAttribute(pane, "xSplit"))
				xSplit = XmlUtil.getIntAttribute(pane, "xSplit");
			if (XmlUtil.hasAttribute(pane, "ySplit"))
				ySplit = XmlUtil.getIntAttribute(pane, "ySplit");
			if (XmlUtil.hasAttribute(pane, "topLeftCell")) {
				CellAddress topLeft = parser.parseCell(XmlUtil.getAttribute(pane, "topLeftCell"));
				topLefRowPane = topLeft.getRow();
				topLeftColPane = topLeft.getCol();
			}
			String strActivePane = XmlUtil.getAttribute(pane, "activePane");
			if (strActivePane != null) {
				activePane = parsePaneName(strActivePane);
			}
			String state = XmlUtil.getAttribute(pane, "state");
			if (state == null)
				state = "";
			// "frozen" and "frozenSplit" both set the first flag; only "frozen" sets the second.
			viewState.setPane(state.equalsIgnoreCase("frozen") || state.equalsIgnoreCase("frozenSplit"), state.equalsIgnoreCase("frozen"), xSplit, ySplit,
					topLefRowPane, topLeftColPane, activePane);

		}
		Element selection = XmlUtil.getChild(sheetView, "selection");
		if (selection != null) {
			CellAddress active = null;
			RowTarget anchor = null;
			if (XmlUtil.hasAttribute(selection, "activeCell"))
				active = parser.parseCell(XmlUtil.getAttribute(selection, "activeCell"));
			if (XmlUtil.hasAttribute(selection, "sqref")) {
				String sArea = XmlUtil.getAttribute(selection, "sqref");
				// Only the first area of a multi-area sqref is used: "A1:B2 D4" keeps "A1:B2".
				String[] areas = sArea.split(" ");
				if (areas.length > 1)
					sArea = areas[0];
				anchor = parser.parseRange(sArea);
			}
			String strPane = XmlUtil.getAttribute(selection, "pane");
			int pane2 = 3;
			if (strPane != null) { //bottomRight,topRight,bottomLeft,topLeft
				pane2 = parsePaneName(strPane);
			}
			com.selnotia.ss.Selection pn2 = viewState.getPaneSelection(pane2);
			if (anchor != null)
				pn2.selectRange(anchor.getRow1(), anchor.getCol1(), anchor.getRow2(), anchor.getCol2());

			if (active != null)
				pn2.setActiveCell(active.getRow(), active.getCol());
			// the active cell is selected alone, and the area that holds it is selected again around it
			if (active != null && anchor != null)
				pn2.addSelection(anchor.getRow1(), anchor.getCol1(), anchor.getRow2(), anchor.getCol2());
		}
	}

	/**
	 * 获取窗格名称的索引
	 *
	 * @param strPane 窗格名称
	 * @return 窗格名称的索引
	 */
	int parsePaneName(String strPane) {
		// bottomRight gives 0, topRight 1, bottomLeft 2 and topLeft 3; an unknown name gives 0.
		int pane = 0;
		if (strPane.equalsIgnoreCase("bottomRight")) //bottomRight,topRight,bottomLeft,topLeft
			pane = 0;
		else if (strPane.equalsIgnoreCase("topRight"))
			pane = 1;
		else if (strPane.equalsIgnoreCase("bottomLeft"))
			pane = 2;
		else if (strPane.equalsIgnoreCase("topLeft"))
			pane = 3;
		return pane;

	}

	/**
	 * Widths are multiplied by 256 and heights by 20, then truncated: defaultColWidth 8.43 gives
	 * 2158, and defaultRowHeight 15 gives 300. zeroHeight hides every row in the range passed, and
	 * loadSheetData shows again each row whose element is not hidden.
	 */
	private void loadSheetFormat(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null) {
			return;
		}
		if (XmlUtil.hasAttribute(re, "customHeight"))
			sheet.setRowHeightAuto(!XmlUtil.getBooleanAttribute(re, "customHeight"));
		if (XmlUtil.hasAttribute(re, "defaultColWidth")) {
			double width = XmlUtil.getDoubleAttribute(re, "defaultColWidth");
			sheet.setDefaultColWidth((int) (width * 256));
		}
		if (XmlUtil.hasAttribute(re, "defaultRowHeight")) {
			double height = XmlUtil.getDoubleAttribute(re, "defaultRowHeight");
			sheet.setDefaultRowHeight((int) (height * 20));
		}
		if (XmlUtil.hasAttribute(re, "zeroHeight")) {
			if (XmlUtil.getBooleanAttribute(re, "zeroHeight"))
				sheet.setRowHidden(0, 1073741823, true);
		}
	}

	private void loadPrintOptions(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null)
			return;
		PrintSettings printInfo = sheet.getPrintInfo();
		if (XmlUtil.hasAttribute(re, "gridLines"))
			printInfo.setPrintGridlines(XmlUtil.getBooleanAttribute(re, "gridLines"));
		// One headings flag turns on both row and column headings.
		if (XmlUtil.hasAttribute(re, "headings")) {
			boolean headings = XmlUtil.getBooleanAttribute(re, "headings");
			printInfo.setPrintRowHeadings(headings);
			printInfo.setPrintColumnHeadings(headings);
		}
		if (XmlUtil.hasAttribute(re, "horizontalCentered"))
			printInfo.setCenterHorizontally(XmlUtil.getBooleanAttribute(re, "horizontalCentered"));
		if (XmlUtil.hasAttribute(re, "verticalCentered"))
			printInfo.setCenterVertically(XmlUtil.getBooleanAttribute(re, "verticalCentered"));
	}

	private void loadRowBreaks(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null)
			return;
		loadBreaks(sheet.getPrintInfo().getRowBreaks(), re);
	}

	private void loadColBreaks(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null)
			return;
		loadBreaks(sheet.getPrintInfo().getColBreaks(), re);
	}

	/**
	 * Collects the id of every brk in document order and replaces the breaks with that array.
	 */
	private void loadBreaks(PageBreaks breaks, Element re) throws InvalidArgumentException {
		if (re == null)
			return;
		NodeList br_list = XmlUtil.getChildren(re, "brk");
		int[] arrBreaks = new int[br_list.getLength()];
		for (int i = 0; i < arrBreaks.length; i++)
			arrBreaks[i] = XmlUtil.getIntAttribute((Element) br_list.item(i), "id");
		breaks.setBreaks(arrBreaks);
	}

	/**
	 * Only the odd-page header and footer are read.
	 */
	private void loadHeaderFooter(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null)
			return;
		PrintSettings printInfo = sheet.getPrintInfo();

		Element oddHeader = XmlUtil.getChild(re, "oddHeader");
		if (oddHeader != null) {
			String strPatten = XmlUtil.getText(oddHeader);
			printInfo.setHeader(strPatten);
		}
		Element oddFooter = XmlUtil.getChild(re, "oddFooter");
		if (oddFooter != null) {
			String strPatten = XmlUtil.getText(oddFooter);
			printInfo.setFooter(strPatten);
		}
	}

	/**
	 * Reads page setup into the sheet's print settings. A paperSize above 41 falls back to 1, and
	 * 0 or a negative value becomes 1 when stored. A printer settings relationship is recorded as
	 * an ExternalRef and its resolved path added to the workbook path list. rls must be non-null
	 * when the element carries r:id.
	 */
	private void loadPageSetup(Element re, WorksheetImpl sheet, RelationshipSet rls) throws InvalidArgumentException {
		if (re == null)
			return;
		Workbook wb = workbook3;

		int paperSize = 1, scale = 100, firstPageNumber = 1, fitToWidth = 1, fitToHeight = 1, copies = 1;
		boolean blackAndWhite = false;
		String strPageOrder = "", strOrientation = "";

		PrintSettings printInfo = sheet.getPrintInfo();

		if (XmlUtil.hasAttribute(re, "paperSize")) {
			paperSize = XmlUtil.getIntAttribute(re, "paperSize");
			if (paperSize > 41)
				paperSize = 1;
		}
		if (XmlUtil.hasAttribute(re, "scale"))
			scale = XmlUtil.getIntAttribute(re, "scale");
		if (XmlUtil.hasAttribute(re, "firstPageNumber"))
			firstPageNumber = XmlUtil.getIntAttribute(re, "firstPageNumber");
		if (XmlUtil.hasAttribute(re, "fitToWidth"))
			fitToWidth = XmlUtil.getIntAttribute(re, "fitToWidth");
		if (XmlUtil.hasAttribute(re, "fitToHeight"))
			fitToHeight = XmlUtil.getIntAttribute(re, "fitToHeight");
		if (XmlUtil.hasAttribute(re, "blackAndWhite"))
			blackAndWhite = XmlUtil.getBooleanAttribute(re, "blackAndWhite");
		if (XmlUtil.hasAttribute(re, "copies"))
			copies = XmlUtil.getIntAttribute(re, "copies");
		if (XmlUtil.hasAttribute(re, "pageOrder"))
			strPageOrder = XmlUtil.getAttribute(re, "pageOrder");
		if (XmlUtil.hasAttribute(re, "orientation"))
			strOrientation = XmlUtil.getAttribute(re, "orientation");

		if (XmlUtil.hasAttribute(re, "r:id")) {
			String rid = XmlUtil.getAttribute(re, "r:id");

			Relationship printSetting = rls.getRelationship(rid);
			printInfo.setPrinterSettingsId(rid);

			ExternalRef ref = new ExternalRef();
			ref.target = rid;
			ref.relationship = printSetting;

			sheet.getRangeList().add(ref);
			String printSettingPath = resolveRelativePath("xl/worksheets", printSetting.getTarget());
			wb.getPathList().add(printSettingPath);
		}

		printInfo.setPaperSize(paperSize <= 0 ? (short) 1 : (short) paperSize);
		printInfo.setScale(scale);
		printInfo.setStartPageNumber(firstPageNumber);
		// the first page number counts only where the setup says to use it
		printInfo.autoPageNumbers = !(XmlUtil.hasAttribute(re, "useFirstPageNumber") && XmlUtil.getBooleanAttribute(re, "useFirstPageNumber"));
		printInfo.setFitWidth(fitToWidth);
		printInfo.setFitHeight(fitToHeight);
		// Only "overThenDown" and "landscape", ignoring case, pass true; any other value or a
		// missing attribute passes false.
		printInfo.setOverThenDown(strPageOrder.equalsIgnoreCase("overThenDown"));
		printInfo.setLandscape(strOrientation.equalsIgnoreCase("landscape"));
		printInfo.setBlackAndWhite(blackAndWhite);
		printInfo.setCopies(copies);
	}

	/**
	 * Only margins present in the element are changed, and their values are passed through as
	 * given.
	 */
	private void loadPageMargins(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null)
			return;
		PrintSettings printInfo = sheet.getPrintInfo();
		double bottom, footer, header, left, right, top;
		if (XmlUtil.hasAttribute(re, "bottom")) {
			bottom = XmlUtil.getDoubleAttribute(re, "bottom");
			printInfo.setBottomMargin(bottom);
		}
		if (XmlUtil.hasAttribute(re, "footer")) {
			footer = XmlUtil.getDoubleAttribute(re, "footer");
			printInfo.setFooterMargin(footer);
		}
		if (XmlUtil.hasAttribute(re, "header")) {
			header = XmlUtil.getDoubleAttribute(re, "header");
			printInfo.setHeaderMargin(header);
		}
		if (XmlUtil.hasAttribute(re, "left")) {
			left = XmlUtil.getDoubleAttribute(re, "left");
			printInfo.setLeftMargin(left);
		}
		if (XmlUtil.hasAttribute(re, "right")) {
			right = XmlUtil.getDoubleAttribute(re, "right");
			printInfo.setRightMargin(right);
		}
		if (XmlUtil.hasAttribute(re, "top")) {
			top = XmlUtil.getDoubleAttribute(re, "top");
			printInfo.setTopMargin(top);
		}
	}

	/**
	 * The ref attribute sets the filter range. Then each filterColumn's custom, value and top-10
	 * filters are applied to the column at its colId.
	 */
	private void loadAutoFilter(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null) {
			return;
		}
		String autoFilterAttr = XmlUtil.getAttribute(re, "ref");
		RangeParser parser = new RangeParser();
		AutoFilter af = sheet.getFilterModel();
		af.setRange(parser.parseRange(autoFilterAttr));
		NodeList list = XmlUtil.getChildren(re, "filterColumn");
		for (int i = 0; i < list.getLength(); i++) {
			Element filterColumn = (Element) list.item(i);
			int colId = XmlUtil.getIntAttribute(filterColumn, "colId");
			FilterColumn fc = af.getColumn(colId);
			loadCustomFilters(fc, XmlUtil.getChild(filterColumn, "customFilters"));
			loadFilters(fc, XmlUtil.getChild(filterColumn, "filters"));
			loadTop10Filter(fc, XmlUtil.getChild(filterColumn, "top10"));
		}
	}

	/**
	 * Sends filters to the column in pairs. The stored operator is the parsed one plus 1, so an
	 * empty slot's 0 differs from lessThan, which is stored as 1. For example, greaterThan 5 and
	 * lessThan 10 with and="1" call setCustomFilter(4, 1, "5", "10", true); a single filter passes
	 * 0 and null for the second.
	 */
	private void loadCustomFilters(FilterColumn fc, Element re) throws InvalidArgumentException {
		if (re == null)
			return;
		boolean and = XmlUtil.getBooleanAttribute(re, "and");
		int[] filterOps = new int[2];
		String[] values = new String[2];
		for (int nIndex = 0; nIndex < filterOps.length; nIndex++) {
			filterOps[nIndex] = 0;
			values[nIndex] = null;
		}
		int nCount = 0;
		NodeList list = XmlUtil.getChildren(re, "customFilter");
		for (int k = 0; k < list.getLength(); k++) {
			Element customFilter = (Element) list.item(k);
			filterOps[nCount] = parseFilterOperator(XmlUtil.getAttribute(customFilter, "operator")) + 1;
			values[nCount] = XmlUtil.getAttribute(customFilter, "val");
			nCount++;
			if (nCount == 2 || k == list.getLength() - 1) {
				fc.setCustomFilter(filterOps[0], filterOps[1], values[0], values[1], and);
				nCount = 0;
			}
		}
	}

	private int parseFilterOperator(String strOper) {
		if (strOper != null) {
			if (strOper.equalsIgnoreCase("lessThan"))
				return 0;
			else if (strOper.equalsIgnoreCase("equal"))
				return 1;
			else if (strOper.equalsIgnoreCase("lessThanOrEqual"))
				return 2;
			else if (strOper.equalsIgnoreCase("greaterThan"))
				return 3;
			else if (strOper.equalsIgnoreCase("notEqual"))
				return 4;
			else if (strOper.equalsIgnoreCase("greaterThanOrEqual"))
				return 5;
		}
		return 0;
	}

	private void loadFilters(FilterColumn fc, Element re) throws InvalidArgumentException {
		if (re == null)
			return;
		// Values go to the column two at a time, and a blank flag takes the first slot as null.
		// For example, blank with one filter "x" calls addValues(null, "x"). Three filters a, b, c
		// call addValues(a, b) then addValues(c, null). Blank with no filters calls
		// addValues(null, null).
		boolean showBlank = XmlUtil.getBooleanAttribute(re, "blank");
		NodeList list = XmlUtil.getChildren(re, "filter");
		int nCount = 0;
		String[] values = new String[2];
		if (showBlank) {
			values[nCount] = null;
			nCount++;
		}
		for (int i = 0; i < list.getLength(); i++) {
			Element filterElement = (Element) list.item(i);
			values[nCount] = XmlUtil.getAttribute(filterElement, "val");
			nCount++;
			if (nCount == 2 || i == list.getLength() - 1) {
				fc.addValues(values[0], nCount == 2 ? values[1] : null);
				nCount = 0;
			}
		}
		if (showBlank && list.getLength() == 0)
			fc.addValues(null, null);
	}

	/**
	 * filterVal is passed as text, and val is truncated to int. top defaults to true, percent to
	 * false, and both numbers to 0.
	 */
	private void loadTop10Filter(FilterColumn fc, Element re) {
		if (re == null)
			return;
		double filterVal = 0;
		if (XmlUtil.hasAttribute(re, "filterVal"))
			filterVal = XmlUtil.getDoubleAttribute(re, "filterVal");
		boolean percent = false;
		if (XmlUtil.hasAttribute(re, "percent"))
			percent = XmlUtil.getBooleanAttribute(re, "percent");
		boolean top = true;
		if (XmlUtil.hasAttribute(re, "top"))
			top = XmlUtil.getBooleanAttribute(re, "top");
		double val = 0;
		if (XmlUtil.hasAttribute(re, "val"))
			val = XmlUtil.getDoubleAttribute(re, "val");
		fc.setTop10(String.valueOf(filterVal), top, percent, (int) val);
	}

	/**
	 * Reads the VML drawing named by legacyDrawing. When the sheet's relationships include a
	 * comments part, those comments are read; otherwise the sheet's notes are removed. A sheet
	 * without legacyDrawing keeps its notes untouched.
	 */
	private void loadLegacyDrawing(Element re, WorksheetImpl sheet, RelationshipSet rls) throws InvalidArgumentException {
		Element legacy = XmlUtil.getChild(re, "legacyDrawing");
		if (legacy == null) {
			return;
		}
		String rID = XmlUtil.getAttribute(legacy, ("r:id"));
		String shape = rls.getTarget(rID);
		helper.readVmlDrawing(packageFile, sheet, shape, true);

		//commentsVML 
		String cVML = rls.getTargetByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
		if (cVML != null) {
			helper.readComments(packageFile, sheet, cVML, this);
		} else {
			sheet.removeNotes();
		}
	}

	/**
	 * Same VML read as loadLegacyDrawing, for header and footer pictures, with the last argument
	 * false.
	 */
	private void loadLegacyDrawingHF(Element re, WorksheetImpl sheet, RelationshipSet rls) throws InvalidArgumentException {
		Element legacy = XmlUtil.getChild(re, "legacyDrawingHF");
		if (legacy == null) {
			return;
		}
		String rID = XmlUtil.getAttribute(legacy, ("r:id"));
		String shape = rls.getTarget(rID);
		helper.readVmlDrawing(packageFile, sheet, shape, false);
	}

	private void loadDrawing(Element re, WorksheetImpl sheet, RelationshipSet rls) throws InvalidArgumentException {
		Element legacy = XmlUtil.getChild(re, "drawing");
		if (legacy == null) {
			return;
		}
		String rID = XmlUtil.getAttribute(legacy, ("r:id"));
		String shape = rls.getTarget(rID);
		helper.readDrawing(packageFile, sheet, shape);
	}

	/**
	 * Reads the list-level prompt and window settings, then each dataValidation from last to
	 * first, so they are added to the sheet in reverse document order. Each may cover several
	 * space-separated areas. Formulas are set relative to row 0, column 0.
	 */
	private void loadDataValidations(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		Element dataValidations = XmlUtil.getChild(re, "dataValidations");
		if (dataValidations == null) {
			return;
		}
		DataValidationSettings dvList = new DataValidationSettings();
		String disablePrompts = XmlUtil.getAttribute(dataValidations, "disablePrompts");
		if (disablePrompts != null) {
			dvList.setDisablePrompts(disablePrompts.equalsIgnoreCase("true"));
		}
		String xWindow = XmlUtil.getAttribute(dataValidations, "xWindow");
		if (xWindow != null) {
			dvList.setWindowX(Integer.parseInt(xWindow));
		}
		String yWindow = XmlUtil.getAttribute(dataValidations, "yWindow");
		if (yWindow != null) {
			dvList.setWindowY(Integer.parseInt(yWindow));
		}
		NodeList list = XmlUtil.getChildren(dataValidations, "dataValidation");
		for (int i = list.getLength(); i > 0; i--) {
			DataValidation dataValidation = new DataValidation(sheet);
			Element dataValidationNode = (Element) list.item(i - 1);
			String sqref = XmlUtil.getAttribute(dataValidationNode, "sqref");
			String type = XmlUtil.getAttribute(dataValidationNode, "type");
			XmlUtil.getAttribute(dataValidationNode, "allowBlank");
			String error = XmlUtil.getAttribute(dataValidationNode, "error");
			String errorStyle = XmlUtil.getAttribute(dataValidationNode, "errorStyle");
			String errorTitle = XmlUtil.getAttribute(dataValidationNode, "errorTitle");
			String operator = XmlUtil.getAttribute(dataValidationNode, "operator");
			String prompt = XmlUtil.getAttribute(dataValidationNode, "prompt");
			String promptTitle = XmlUtil.getAttribute(dataValidationNode, "promptTitle");
			XmlUtil.getAttribute(dataValidationNode, "showDropDown");
			XmlUtil.getAttribute(dataValidationNode, "showErrorMessage");
			XmlUtil.getAttribute(dataValidationNode, "showInputMessage");
			Element firstFormulaEl = XmlUtil.getChild(dataValidationNode, "formula1");
			Element secondFormulaEl = XmlUtil.getChild(dataValidationNode, "formula2");
			String[] sqrefs = sqref.split(" ");
			int len = sqrefs.length;
			RangeCollection ranges = new RangeCollection();

			RangeParser parser = new RangeParser();
			for (int j = 0; j < len; j++) {
				String range = sqrefs[j];
				ranges.addRange(parser.parseRange(range));
			}
			String firstFormula = XmlUtil.getText(firstFormulaEl);
			String secondFormula = XmlUtil.getText(secondFormulaEl);
			dataValidation.addAreas(ranges);
			dataValidation.setValidationType(parseValidationType(type));
			dataValidation.setErrorMessage(error);
			dataValidation.setErrorTitle(errorTitle);
			dataValidation.setPrompt(prompt);
			dataValidation.setPromptTitle(promptTitle);
			dataValidation.setErrorStyle(parseAlertLevel(errorStyle));
			dataValidation.setOperator(parseValidationOperator(operator));
			dataValidation.allowBlank = XmlUtil.getBooleanAttribute(dataValidationNode, "allowBlank");
			// showDropDown set means the drop-down arrow is hidden
			dataValidation.inCellDropdown = !XmlUtil.getBooleanAttribute(dataValidationNode, "showDropDown");
			dataValidation.showPrompt = XmlUtil.getBooleanAttribute(dataValidationNode, "showInputMessage");
			dataValidation.showError = XmlUtil.getBooleanAttribute(dataValidationNode, "showErrorMessage");
			if (firstFormula != null) {
				dataValidation.setFormula1(firstFormula, 0, 0);
			}
			if (secondFormula != null) {
				dataValidation.setFormula2(secondFormula, 0, 0);
			}
			sheet.addDataValidation(dataValidation);
		}
	}

	/**
	 * null and "between" give between; an unknown operator gives -1.
	 */
	private int parseValidationOperator(String value) {
		if (value == null) {
			return DataValidation.OPERATOR_BETWEEN;
		} else if (value.equalsIgnoreCase("between")) {
			return DataValidation.OPERATOR_BETWEEN;
		} else if (value.equalsIgnoreCase("notBetween")) {
			return DataValidation.OPERATOR_NOT_BETWEEN;
		} else if (value.equalsIgnoreCase("equal")) {
			return DataValidation.OPERATOR_EQUAL;
		} else if (value.equalsIgnoreCase("notEqual")) {
			return DataValidation.OPERATOR_NOT_EQUAL;
		} else if (value.equalsIgnoreCase("greaterThan")) {
			return DataValidation.OPERATOR_GREATER;
		} else if (value.equalsIgnoreCase("lessThan")) {
			return DataValidation.OPERATOR_LESS;
		} else if (value.equalsIgnoreCase("greaterThanOrEqual")) {
			return DataValidation.OPERATOR_GREATER_EQUAL;
		} else if (value.equalsIgnoreCase("lessThanOrEqual")) {
			return DataValidation.OPERATOR_LESS_EQUAL;
		} else {
			// error
			return -1;
		}
	}

	/**
	 * null, "none" and unknown values all give OPERATOR_ANY.
	 */
	private int parseValidationType(String value) {
		if (value == null) {
			return DataValidation.OPERATOR_ANY;
		} else if (value.equalsIgnoreCase("none")) {
			return DataValidation.OPERATOR_ANY;
		} else if (value.equalsIgnoreCase("whole")) {
			return DataValidation.TYPE_WHOLE;
		} else if (value.equalsIgnoreCase("decimal")) {
			return DataValidation.TYPE_DECIMAL;
		} else if (value.equalsIgnoreCase("list")) {
			return DataValidation.TYPE_LIST;
		} else if (value.equalsIgnoreCase("date")) {
			return DataValidation.TYPE_DATE;
		} else if (value.equalsIgnoreCase("time")) {
			return DataValidation.TYPE_TIME;
		} else if (value.equalsIgnoreCase("textLength")) {
			return DataValidation.TYPE_TEXT_LENGTH;
		} else if (value.equalsIgnoreCase("custom")) {
			return DataValidation.TYPE_CUSTOM;
		} else {
			return DataValidation.OPERATOR_ANY;
		}
	}

	/**
	 * Each conditionalFormatting block yields an array of rules applied to all its sqref areas.
	 * The top-left of the first area is the base for the rules' formulas, dxfId picks a style from
	 * dxfs, and at most two formula children are kept. Rules are sorted by ascending priority
	 * before being added. Arrays.sort on objects is stable, so equal priorities keep document
	 * order; priorities 3, 1, 2 are added as 1, 2, 3.
	 */
	private void loadConditionalFormatting(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null) {
			return;
		}
		NodeList list = XmlUtil.getChildren(re, "conditionalFormatting");
		for (int i = 0; i < list.getLength(); i++) {
			Element formattingNode = (Element) list.item(i);
			String sqref = XmlUtil.getAttribute(formattingNode, "sqref");
			NodeList cfRuleList = XmlUtil.getChildren(formattingNode, "cfRule");
			int len2 = cfRuleList.getLength();
			FormatCondition[] formatRules = new FormatCondition[len2];
			int top = 0;
			int left = 0;
			String[] sqrefs = sqref.split(" ");
			int len = sqrefs.length;
			RowTarget[] ranges = new RowTarget[len];
			for (int j = 0; j < len; j++) {
				String range = sqrefs[j];
				RangeParser parser = new RangeParser();
				ranges[j] = parser.parseRange(range);
				if (j == 0) {
					top = ranges[j].getRow1();
					left = ranges[j].getCol1();
				}
			}

			for (int k = 0; k < len2; k++) {
				formatRules[k] = new FormatCondition(sheet);
				Element cfRule = (Element) cfRuleList.item(k);
				String type = XmlUtil.getAttribute(cfRule, "type");
				formatRules[k].setType(parseRuleType(type));
				String dxfId = XmlUtil.getAttribute(cfRule, "dxfId");
				if (XmlUtil.hasAttribute(cfRule, "priority"))
					formatRules[k].priority = XmlUtil.getIntAttribute(cfRule, "priority");
				if (XmlUtil.hasAttribute(cfRule, "stopIfTrue"))
					formatRules[k].stopIfTrue = XmlUtil.getBooleanAttribute(cfRule, "stopIfTrue");

				if (dxfId != null) {
					// dxfId indexes the list that loadDxfs or loadSheetRules filled; an index
					// outside it throws.
					CellStyle cellStyle = (CellStyle) dxfs.get(Integer.parseInt(dxfId));
					formatRules[k].setStyleFormat(cellStyle.getStyleFormat());
				}
				String operator = XmlUtil.getAttribute(cfRule, "operator");
				if (operator != null) {
					int condOp = parseComparisonOperator(operator);
					formatRules[k].setOperatorRaw((short) condOp);
				}
				String text = XmlUtil.getAttribute(cfRule, "text");
				if (text != null) {
					formatRules[k].setText(text);
				}
				NodeList childNodes = cfRule.getChildNodes();
				int formulaCount = 0;
				String formula1 = null;
				String formula2 = null;
				for (int nIndex = 0; nIndex < childNodes.getLength(); nIndex++) {
					Node child = childNodes.item(nIndex);
					if (child instanceof Element) {
						Element element = (Element) child;
						// A third or later formula child is ignored.
						if ("formula".equals(child.getNodeName())) {
							if (formulaCount == 0) {
								formula1 = XmlUtil.getText(element);
								formatRules[k].setFormula1(formula1, top, left);
								formulaCount++;
							} else if (formulaCount == 1) {
								formula2 = XmlUtil.getText(element);
								formatRules[k].setFormula2(formula2, top, left);
								formulaCount++;
							}
						} else if ("colorScale".equals(child.getNodeName())) {
							loadColorScale(element, formatRules[k].getColorScale());
						} else if ("dataBar"
								.equals(child.getNodeName())) {
							loadDataBar(element, formatRules[k].dataBar);
						} else if ("iconSet".equals(child.getNodeName())) {
							loadIconSet(element, formatRules[k].getIconSet());

						}
					}
				}

			}
			Arrays.sort(formatRules, new Comparator() {

				public int compareByPriority(FormatCondition r1, FormatCondition r2) {
					if (r1.priority > r2.priority)
						return 1;
					if (r1.priority < r2.priority)
						return -1;
					return 0;
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareByPriority((FormatCondition) o1, (FormatCondition) o2);
				}

			});
			sheet.addFormatSetForRanges(formatRules, ranges);
		}
	}

	/**
	 * Without an iconSet attribute the type is 3, the code parseIconSetName gives for
	 * 3TrafficLights1. Each cfvo becomes a threshold, in document order, in the array the icon set
	 * already holds.
	 */
	private void loadIconSet(Element re, IconSet iconSet) {

		int iconType = 3;

		if (XmlUtil.hasAttribute(re, "iconSet"))
			iconType = parseIconSetName(XmlUtil.getAttribute(re, "iconSet"));
		iconSet.setIconType(iconType);

		if (XmlUtil.hasAttribute(re, "percent"))
			iconSet.setPercent(XmlUtil.getBooleanAttribute(re, "percent"));
		if (XmlUtil.hasAttribute(re, "reverse"))
			iconSet.setReverse(XmlUtil.getBooleanAttribute(re, "reverse"));
		if (XmlUtil.hasAttribute(re, "showValue"))
			iconSet.setShowValue(XmlUtil.getBooleanAttribute(re, "showValue"));
		Threshold[] thresholds = iconSet.getThresholds();
		NodeList list = re.getChildNodes();

		int nIndex = 0;
		for (int nItem = 0; nItem < list.getLength(); nItem++) {
			Node child = list.item(nItem);
			if (child instanceof Element) {
				Element element = (Element) child;

				if ("cfvo".equals(child.getNodeName())) {
					Threshold threshold = new Threshold();
					loadCfvo(element, threshold);
					thresholds[nIndex] = threshold;
					nIndex++;
				}
			}
		}
	}

	/**
	 * The first cfvo becomes the minimum threshold and the second the maximum; further ones are
	 * read but dropped. The color is turned into a java.awt.Color from its RGB value.
	 */
	private void loadDataBar(Element re, DataBar dataBar) {
		if (XmlUtil.hasAttribute(re, "minLength"))
			dataBar.setMinLength(XmlUtil.getIntAttribute(re, "minLength"));
		if (XmlUtil.hasAttribute(re, "maxLength"))
			dataBar.setMaxLength(XmlUtil.getIntAttribute(re, "maxLength"));
		if (XmlUtil.hasAttribute(re, "showValue"))
			dataBar.setShowValue(XmlUtil.getBooleanAttribute(re, "showValue"));
		NodeList list = re.getChildNodes();

		int nIndex = 0;
		for (int nItem = 0; nItem < list.getLength(); nItem++) {
			Node child = list.item(nItem);
			if (child instanceof Element) {
				Element element = (Element) child;

				if ("cfvo".equals(child.getNodeName())) {
					Threshold threshold = new Threshold();
					loadCfvo(element, threshold);
					switch (nIndex) {
						case 0:
							dataBar.setMinThreshold(threshold);
							break;
						case 1:
							dataBar.setMaxThreshold(threshold);
							break;
						default:
							break;
					}
					nIndex++;
				} else if ("color".equals(child.getNodeName())) {
					dataBar.setColor(new Color(readColor(element).getRgb()));

				}
			}
		}
	}

	/**
	 * Clears the scale, appends one entry per cfvo, then gives each color element to the entry at
	 * the same position. Three cfvo followed by three colors therefore pair up by index.
	 */
	private void loadColorScale(Element re, ColorScale colorScale) {
		ArrayList thresholds = colorScale.getEntries();
		thresholds.clear();

		NodeList list = re.getChildNodes();
		int nIndex = 0;
		for (int nItem = 0; nItem < list.getLength(); nItem++) {
			Node child = list.item(nItem);
			if (child instanceof Element) {
				Element element = (Element) child;
				if ("cfvo".equals(child.getNodeName())) {
					ColorScaleEntry item = new ColorScaleEntry();
					loadCfvo(element, item);
					thresholds.add(item);
				} else if ("color".equals(child.getNodeName())) {
					((ColorScaleEntry) thresholds.get(nIndex)).setColor(readColor(element));
					nIndex++;
				}
			}
		}
	}

	/**
	 * The type name goes through parseCfvoType into CfvoType.forValue. The value stays as text, or
	 * null when absent.
	 */
	private void loadCfvo(Element re, Threshold iconThreshold) {
		String type = null;
		String strVal = null;
		if (XmlUtil.hasAttribute(re, "type"))
			type = XmlUtil.getAttribute(re, "type");
		if (XmlUtil.hasAttribute(re, "val"))
			strVal = XmlUtil.getAttribute(re, "val");
		iconThreshold.setType(CfvoType.forValue(parseCfvoType(type)));
		iconThreshold.setValue(strVal);
	}

	/**
	 * Names map to 0 through 16 in the order listed; an unknown name gives 0, the same as 3Arrows.
	 */
	private int parseIconSetName(String name) {
		if (name.equalsIgnoreCase("3Arrows"))
			return 0;
		else if (name.equalsIgnoreCase("3ArrowsGray"))
			return 1;
		else if (name.equalsIgnoreCase("3Flags"))
			return 2;
		else if (name.equalsIgnoreCase("3TrafficLights1"))
			return 3;
		else if (name.equalsIgnoreCase("3TrafficLights2"))
			return 4;
		else if (name.equalsIgnoreCase("3Signs"))
			return 5;
		else if (name.equalsIgnoreCase("3Symbols"))
			return 6;
		else if (name.equalsIgnoreCase("3Symbols2"))
			return 7;
		else if (name.equalsIgnoreCase("4Arrows"))
			return 8;
		else if (name.equalsIgnoreCase("4ArrowsGray"))
			return 9;
		else if (name.equalsIgnoreCase("4RedToBlack"))
			return 10;
		else if (name.equalsIgnoreCase("4Rating"))
			return 11;
		else if (name.equalsIgnoreCase("4TrafficLights"))
			return 12;
		else if (name.equalsIgnoreCase("5Arrows"))
			return 13;
		else if (name.equalsIgnoreCase("5ArrowsGray"))
			return 14;
		else if (name.equalsIgnoreCase("5Rating"))
			return 15;
		else if (name.equalsIgnoreCase("5Quarters"))
			return 16;
		return 0;
	}

	//num min max percent formula percentile
	private int parseCfvoType(String name) {
		if (name.equalsIgnoreCase("num")) {
			return 0;
		} else if (name.equalsIgnoreCase("min")) {
			return 1;
		} else if (name.equalsIgnoreCase("max")) {
			return 2;
		} else if (name.equalsIgnoreCase("percent")) {
			return 3;
		} else if (name.equalsIgnoreCase("formula")) {
			return 4;
		} else if (name.equalsIgnoreCase("percentile")) {
			return 5;
		}
		return 0;
	}

	/**
	 * Walks the row elements. A row's height, outline and style are set when any of them differs
	 * from the sheet default, its cells array is sized from spans, and each c element becomes a
	 * Cell. Per cell, an f child is parsed first, then an inline string or v value is read by
	 * type. A cell without its own formula takes the array formula cached for its column when it
	 * lies inside that array's area.
	 */
	private void loadSheetData(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null) {
			return;
		}
		boolean freeDataMem = false;
		Workbook wb = workbook3;

		RangeParser parser = new RangeParser();
		ArrayList sharedFmlas = new ArrayList();
		HashMap formulas = new HashMap();
		NodeList rows = XmlUtil.getChildren(re, "row");
		for (int j = 0; j < rows.getLength(); j++) {
			Element row = (Element) rows.item(j);

			int rowNumber = 0;
			int rowSpanEnd = 0, outlineLevel = 0, xf = 0;
			boolean customFormat, collapsed, hidden, customHeight;

			int defaultHeight = sheet.getDefaultRowHeight();

			rowNumber = XmlUtil.getIntAttribute(row, "r");
			collapsed = XmlUtil.getBooleanAttribute(row, "collapsed");
			customFormat = XmlUtil.getBooleanAttribute(row, "customFormat");
			customHeight = XmlUtil.getBooleanAttribute(row, "customHeight");
			hidden = XmlUtil.getBooleanAttribute(row, "hidden");
			if (XmlUtil.hasAttribute(row, "ht"))
				defaultHeight = (int) (XmlUtil.getDoubleAttribute(row, "ht") * 20);
			if (XmlUtil.hasAttribute(row, "outlineLevel"))
				outlineLevel = XmlUtil.getIntAttribute(row, "outlineLevel");
			if (XmlUtil.hasAttribute(row, "s"))
				xf = XmlUtil.getIntAttribute(row, "s");
			// A negative row number skips the row.
			if (rowNumber < 0)
				continue;
			String spanString;

			if (XmlUtil.hasAttribute(row, "spans")) {
				// Only the first span group before a space is used, and its last column sets the
				// row's initial size.
				spanString = XmlUtil.getAttribute(row, "spans");
				int ind = spanString.indexOf(' ');
				if (ind != -1)
					spanString = spanString.substring(0, spanString.indexOf(' '));
				RowTarget range = parser.parseRange(spanString);
				range.normalize();
				rowSpanEnd = range.getCol2();
			}
			RowData cellArr = sheet.getOrCreateRow(rowNumber - 1);
			cellArr.ensureSize(rowSpanEnd + 1, freeDataMem);

			if (!hidden) {
				// Unhides the row because zeroHeight in sheetFormatPr may have hidden all rows.
				sheet.setRowHidden(rowNumber - 1, rowNumber - 1, false);
			}
			// A height that differs from the sheet default counts as custom even without
			// customHeight.
			customHeight |= (defaultHeight != sheet.getDefaultRowHeight());
			int formatCount = cellXfs.size();
			if (customHeight || customFormat || hidden || collapsed || outlineLevel != 0) {
				if (xf > formatCount)
					xf = 0;
				// The row style comes from cellXfs[xf] only with customFormat, otherwise from
				// entry 0. findCellStyle swaps it for the workbook's shared equal format.
				CellFormat rowFormat = wb.findCellStyle((CellFormat) cellXfs.get(customFormat ? xf : 0));
				sheet.rowInfos.setAttributes(rowNumber - 1, rowNumber - 1, hidden, outlineLevel > 0, outlineLevel, rowFormat, defaultHeight,
						customHeight, sheet.getDefaultRowHeight() == defaultHeight, collapsed);
			}
			// array formulas are cached per column; make room for every column of this row
			if (sharedFormulas.length <= rowSpanEnd)
				sharedFormulas = (SharedFormula[]) resizeArray(sharedFormulas, rowSpanEnd + 1);
			NodeList cellList = XmlUtil.getChildren(row, "c");
			for (int k = 0; k < cellList.getLength(); k++) {
				Element cell = (Element) cellList.item(k);
				String rStr = XmlUtil.getAttribute(cell, "r");
				String tStr = XmlUtil.getAttribute(cell, "t");
				String xfStr = XmlUtil.getAttribute(cell, "s");
				CellAddress cellRef;
				try {
					// A cell whose r attribute does not parse is skipped.
					cellRef = parser.parseCell(rStr);
				} catch (InvalidArgumentException ignore) {
					continue;
				}

				// Without t the cell is numeric, code 3.
				int nCellType = 3;
				if (tStr != null)
					nCellType = parseCellTypeCode(tStr);
				int s = 0;
				if (xfStr != null)
					s = Integer.parseInt(xfStr);
				// s indexes cellXfs and is 0 when missing.
				CellFormat cellFormat = wb.findCellStyle((CellFormat) cellXfs.get(s));
				double d = Double.NaN;
				boolean isValueCell = false;
				Cell cellTypeUtil = null;
				CharBuffer text = new CharBuffer();
				if (rStr.equalsIgnoreCase("C5")) {
					int abc = 0;
				}
				Element formula = XmlUtil.getChild(cell, "f");
				if (formula != null) {
					try {
						// A formula that fails to parse is dropped silently, and the cell keeps
						// only its value.
						cellTypeUtil = loadCellFormula(sheet, formula, sharedFmlas, cellRef, formulas);
					} catch (Exception e) {
					}
				}
				Element inlineStr = XmlUtil.getChild(cell, "is");
				if (inlineStr != null) {
					// An inline string is either one t element or a set of r runs read by
					// readRichText; type code 2 then stores it as text.
					text = XmlUtil.getChild(inlineStr, "t") != null ? new CharBuffer(XmlUtil.getText(XmlUtil.getChild(inlineStr, "t"))) : readRichText(XmlUtil.getChildren(inlineStr, "r"));
					isValueCell = true;
				}
				Element value = XmlUtil.getChild(cell, "v");
				if (value != null) {
					isValueCell = true;
					switch (nCellType) {
						// For b, inlineStr, n and s the v text is read as a number. For s it is
						// the shared string index, so v="7" reads sharedStrings entry 7 below.
						case 0://b
						case 2:
						case 3:
						case 4:
							d = XmlUtil.getDoubleValue(value);
							break;
						case 1://e
							d = StaxStyleParser.errorCode(XmlUtil.getText(value));
							break;
						case 5://str
							text = new CharBuffer(XmlUtil.getText(value));
							break;
						case 6://d, an ISO 8601 date read as its serial number; text when it is none
							d = StaxStyleParser.dateSerial(XmlUtil.getText(value));
							text = new CharBuffer(XmlUtil.getText(value));
							nCellType = Double.isNaN(d) ? 5 : 3;
							break;
						default:
							isValueCell = false;
							break;
					}
				}
				// A cell without its own formula inherits the array formula cached for its column
				// if that area covers it; otherwise the slot is cleared so later rows skip the
				// test. For example, with A1:A3 cached in slot 0, A2 gets the array formula and A5
				// clears the slot.
				if (cellTypeUtil == null && sharedFormulas.length > cellRef.getCol()) {
					SharedFormula sharedFml = sharedFormulas[cellRef.getCol()];
					if (sharedFml != null) {
						if (sharedFml.contains(cellRef.getRow(), cellRef.getCol(), cellRef.getRow(), cellRef.getCol())) {
							cellTypeUtil = setArrayFormula(sheet, cellRef.getRow(), cellRef.getCol(), sharedFml.formula);
						} else
							sharedFormulas[cellRef.getCol()] = null;
					}
				}

				if (isValueCell) {
					// A formula cell is reused, so the value read becomes its stored result.
					if (cellTypeUtil == null) {
						cellTypeUtil = new Cell(sheet, cellFormat);
					}
					switch (nCellType) {
						case 0: {
							// Any nonzero value is true.
							cellTypeUtil.setBoolean(d != 0.0);
						}
						break;
						case 1: {
							cellTypeUtil.setError((short) (int) d);
						}
						break;
						case 2: {
							cellTypeUtil.setText(text);
						}
						break;
						case 3: {
							cellTypeUtil.setNumber(d);
						}
						break;
						case 4: {
							// RichText is a CharBuffer, so one list holds both kinds; the check
							// keeps run formatting for rich strings.
							CharBuffer ttext2 = (CharBuffer) sharedStrings.get((int) d);
							if (ttext2 instanceof RichText) {
								cellTypeUtil.setRichText((RichText) ttext2);
							} else
								cellTypeUtil.setText(ttext2);
						}
						break;
						case 5: {
							cellTypeUtil.setText(text);
						}
						break;

						default:
							break;
					}
				}
				// The cell's format is applied last so cells created by setArrayFormula also get
				// their xf.
				if (cellTypeUtil == null)
					cellTypeUtil = new Cell(sheet, cellFormat);
				else
					cellTypeUtil.setFormat(cellFormat);
				cellArr.reserve(cellRef.getCol());
				cellArr.setCell(cellRef.getCol(), cellTypeUtil);
			}
			// Called once all cells of the row are set.
			cellArr.shrink();
		}
	}

	/**
	 * Creates an array of the same component type, so the result can be cast back to the caller's
	 * array type. The first min(old, new) elements are copied and the rest are null: growing a
	 * length 2 array to 5 keeps two entries and adds three nulls.
	 */
	public static Object[] resizeArray(Object[] oldArray, int newSize) {
		Object[] newArray = (Object[]) Array.newInstance(oldArray.getClass().getComponentType(), newSize);
		int preserveLength = Math.min(oldArray.length, newSize);
		System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
		return newArray;
	}

	/**
	 * Parses a cell's f element and returns the cell holding the formula, or null. Types come from
	 * parseFormulaType: array 0, dataTable 1, normal 2 (the default) and shared 3. A shared
	 * formula seen before under the same si is reused as parsed, and a non-array formula inside an
	 * array area already read is skipped. An array formula records its area in formulas and in
	 * sharedFormulas for every column it covers.
	 */
	private Cell loadCellFormula(WorksheetImpl sheet, Element formula, ArrayList sharedFmlas, CellAddress cellRef, Map formulas) throws InvalidArgumentException, IOException {

		int nSharedId = -1;
		int type = 2;
		RangeParser parser = new RangeParser();
		Workbook wb = workbook3;
		RowTarget range = null;
		String rangeStr = XmlUtil.getAttribute(formula, "ref");//A5 or A5:B7
		if (rangeStr != null) {
			range = parser.parseRange(rangeStr);
		}
		if (XmlUtil.hasAttribute(formula, "si"))
			nSharedId = XmlUtil.getIntAttribute(formula, "si");
		if (XmlUtil.hasAttribute(formula, "t")) {
			String typeAttr = XmlUtil.getAttribute(formula, "t");
			type = parseFormulaType(typeAttr);
		}
		String fStr = null;
		// a shared formula that was already parsed is reused
		if (type == 3 && nSharedId < sharedFmlas.size()) {
			// A null entry for the si returns null, leaving the cell without a formula.
			Object shared = sharedFmlas.get(nSharedId);
			return shared != null ? setArrayFormula(sheet, cellRef.getRow(), cellRef.getCol(), (CellReference) shared) : null;
		}
		fStr = XmlUtil.getText(formula);
		boolean process = true;
		if (type != 0) {
			// The keys of formulas are the areas of array formulas read so far in this sheet.
			Iterator iter = formulas.keySet().iterator();
			while (iter.hasNext()) {
				RowTarget fes = (RowTarget) iter.next();
				if (fes.contains(cellRef.getRow(), cellRef.getCol(), cellRef.getRow(), cellRef.getCol())) {
					process = false;
				}
			}
		} else {
			// An array formula's f must carry ref. Its area becomes a key here so that later
			// formulas inside it are skipped.
			formulas.put(new RowTarget(range), fStr);
		}
		if (!process)
			return null;
		String fStr2 = substituteParams(fStr);
		if (fStr2 == null || fStr2.indexOf("#REF") != -1)
			fStr2 = "#REF!";
		if (fStr2.endsWith("NewLRE(K40,L40)")) {
			int ab = 0;
			ab++;
		}
		ComplexParser pf = wb.getContext().newTextFrom(fStr2);
		WorkbookEditor editor = wb.getCalcChain();
		CellValue fmla;
		try {
			// The 16384 flag is added only for array formulas.
			fmla = editor.parseFormulaWith(pf, wb, sheet, cellRef.getRow(), cellRef.getCol(),
					0x3000 | (type == 0 ? 16384 : 0) | 0x400000,
					null, wb.getContext().getOptions(1073741828));
		} catch (InvalidArgumentException ex) {
			System.err.println("Cell address:" + cellRef.toString() + " Formula:" + fStr2);
			throw ex;
		} finally {
			// The parser text is returned in finally, even when parsing throws.
			wb.getContext().recycleText(pf);
		}
		if (type == 3) {
			// Pads the same way as loadPivotCaches, so si values may arrive in any order.
			while (sharedFmlas.size() <= nSharedId)
				sharedFmlas.add(null);
			sharedFmlas.set(nSharedId, fmla);
		}
		if (type == 0) {
			// Grows the column cache to cover the area's last column, keeping the existing slots.
			if (sharedFormulas.length <= range.getCol2()) {
				SharedFormula[] tempSharedFormulas = new SharedFormula[range.getCol2() + 1];
				if (sharedFormulas.length > 0)
					System.arraycopy(sharedFormulas, 0, tempSharedFormulas, 0, sharedFormulas.length);
				sharedFormulas = tempSharedFormulas;
			}
			((CellReference) fmla).setSharedRange((com.selnotia.formula.FormulaEngine) editor, range.getRow1(), range.getRow2(), range.getCol1(), range.getCol2());
			SharedFormula sf = new SharedFormula((CellReference) fmla, range);
			// Every column of the area points to one SharedFormula: B2:D4 fills slots 1, 2 and 3.
			for (int i = range.getCol1(); i <= range.getCol2(); i++) {
				sharedFormulas[i] = sf;
			}
		}

		return (fmla != null) ? setArrayFormula(sheet, cellRef.getRow(), cellRef.getCol(), (CellReference) fmla) : null;
	}

	/**
	 * Puts the formula into the cell at row, col, creating the cell if needed. The flag is set for
	 * a non-array formula and, for an array formula, only at the array's first row and column: for
	 * an array over B2:D4, B2 is flagged and C3 is not.
	 */
	private Cell setArrayFormula(WorksheetImpl sheet, int row, int col, CellReference fmla) {
		Cell cell = sheet.getOrCreateCellStyled(row, col, false, true, false);
		cell.setValue(fmla);
		cell.setFlagged(!fmla.isArrayFormula() || fmla.getFirstRow() == row && fmla.getFirstCol() == col);
		return cell;
	}

	/**
	 * "array" and any unknown value give 0, so an unrecognized t is read as an array formula. A
	 * missing t never reaches here and stays normal.
	 */
	int parseFormulaType(String value) {
		int type = 0;
		if (value.equalsIgnoreCase("array")) {
			type = 0;
		} else if (value.equalsIgnoreCase("dataTable")) {
			type = 1;
		} else if (value.equalsIgnoreCase("normal")) {
			type = 2;
		} else if (value.equalsIgnoreCase("shared")) {
			type = 3;
		}
		return type;
	}

	/**
	 * An unknown name gives 6, the same as NA.
	 */
	int parseErrorCode(String value) {
		int type = 6;
		if (value.equalsIgnoreCase("NULL")) {
			type = 0;
		} else if (value.equalsIgnoreCase("DIV0")) {
			type = 1;
		} else if (value.equalsIgnoreCase("VALUE")) {
			type = 2;
		} else if (value.equalsIgnoreCase("REF")) {
			type = 3;
		} else if (value.equalsIgnoreCase("NAME")) {
			type = 4;
		} else if (value.equalsIgnoreCase("NUM")) {
			type = 5;
		} else if (value.equalsIgnoreCase("NA")) {
			type = 6;
		}
		return type;
	}

	/**
	 * Unknown type names give 3, the numeric code.
	 */
	int parseCellTypeCode(String value) {
		int type = 3;

		if (value.equalsIgnoreCase("b")) {
			type = 0;
		} else if (value.equalsIgnoreCase("e")) {
			type = 1;
		} else if (value.equalsIgnoreCase("inlineStr")) {
			type = 2;
		} else if (value.equalsIgnoreCase("n")) {
			type = 3;
		} else if (value.equalsIgnoreCase("s")) {
			type = 4;
		} else if (value.equalsIgnoreCase("str")) {
			type = 5;
		} else if (value.equalsIgnoreCase("d")) {
			type = 6;
		}
		return type;
	}

	private void loadHyperlinks(Element re, WorksheetImpl sheet, RelationshipSet rls) throws InvalidArgumentException {
		if (re == null)
			return;
		NodeList list = XmlUtil.getChildren(re, "hyperlink");
		for (int i = 0; i < list.getLength(); i++) {
			Element node = (Element) list.item(i);
			String range = XmlUtil.getAttribute(node, "ref");
			String rid = XmlUtil.getAttribute(node, "r:id");
			String tooltip = XmlUtil.getAttribute(node, "tooltip");
			String display = XmlUtil.getAttribute(node, "display");
			String location = XmlUtil.getAttribute(node, "location");
			RangeParser parser = new RangeParser();
			RowTarget area = parser.parseRange(range);
			int type = 0;
			if (rid != null) {
				location = rls.getTarget(rid);
				if (location.startsWith("file:///")) {
					type = 3;
					location = location.substring("file:///".length());
				} else if (location.startsWith("mailto:") || location.indexOf("://") >= 0) {
					type = 1;
				} else {
					type = 4;
				}
			}
			if (location == null) {
				location = "";
			}
			location = location.replaceAll("%20", " ");
			try {
			sheet.addHyperlink(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), location, com.selnotia.ss.links.LinkRecord.fromPackage(type, location), display, false, false).setToolTip(tooltip);
			} catch (InvalidArgumentException e) {
				// a link the sheet refuses is left out, and the rest of the sheet is read
			}
		}
	}

	/**
	 * Each col element covers 1-based columns min to max, stored 0-based. Width defaults to the
	 * sheet's default width and is multiplied by 256 and truncated, so 8.43 gives 2158. The
	 * outline level is capped at 7, and style indexes cellXfs. An element whose min or max is not
	 * positive is skipped.
	 */
	private void loadColumns(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null) {
			return;
		}
		Workbook wb = workbook3;
		NodeList list = XmlUtil.getChildren(re, "col");
		for (int i = 0; i < list.getLength(); i++) {
			Element col = (Element) list.item(i);
			int nLevel = 0, nStyle = 0;
			boolean blnHidden, blnCollapsed;
			double nWidth = sheet.getDefaultColWidth() / 256.0;
			int minIndex = XmlUtil.getIntAttribute(col, "min");
			int maxIndex = XmlUtil.getIntAttribute(col, "max");
			blnHidden = XmlUtil.getBooleanAttribute(col, "hidden");
			XmlUtil.getBooleanAttribute(col, "bestFit");
			blnCollapsed = XmlUtil.getBooleanAttribute(col, "collapsed");
			XmlUtil.getBooleanAttribute(col, "customWidth");
			if (XmlUtil.hasAttribute(col, "outlineLevel"))
				nLevel = XmlUtil.getIntAttribute(col, "outlineLevel");
			if (XmlUtil.hasAttribute(col, "style"))
				nStyle = XmlUtil.getIntAttribute(col, "style");
			if (XmlUtil.hasAttribute(col, "width"))
				nWidth = XmlUtil.getDoubleAttribute(col, "width");
			if (nLevel > 7)
				nLevel = 7;
			if ((minIndex > 0) && (maxIndex > 0))
				sheet.colInfos.setAttributes(minIndex - 1, maxIndex - 1, blnHidden, nLevel > 0, nLevel, wb.findCellStyle((CellFormat) cellXfs.get(nStyle)), (int) (nWidth * 256), true, false, blnCollapsed);
		}
	}

	/**
	 * Keeps the whole customSheetViews element as XML text on the sheet, then records each custom
	 * view's printer settings relationship the way loadPageSetup does. A serialization error is
	 * ignored, and the relationships are still read.
	 */
	private void loadCustomSheetViews(Element re, WorksheetImpl sheet, RelationshipSet rls) throws InvalidArgumentException {
		if (re == null) {
			return;
		}
		Workbook wb = sheet.book;
		Transformer transform;
		try {
			StringWriter sw = new StringWriter();
			transform = TransformerFactory.newInstance().newTransformer();
			transform.transform(new DOMSource(re), new StreamResult(sw));
			String xmlSV = sw.toString();
			xmlSV = xmlSV.substring(xmlSV.indexOf("?>") + 2);
			sheet.setCustomSheetViewsXml(xmlSV);
		} catch (TransformerException ignored) {
			// ignored
		}

		NodeList list = XmlUtil.getChildren(re, "customSheetView");
		for (int i = 0; i < list.getLength(); i++) {
			Element customSheetView = (Element) list.item(i);
			Element pageSetup = XmlUtil.getChild(customSheetView, "pageSetup");
			if (pageSetup != null) {
				String rid = XmlUtil.getAttribute(pageSetup, "r:id");
				if (rid != null) {
					Relationship pgSetup = rls.getRelationship(rid);
					ExternalRef ref = new ExternalRef();
					ref.target = rid;
					ref.relationship = pgSetup;
					sheet.getRangeList().add(ref);
					String printSettingPath = resolveRelativePath("xl/worksheets", pgSetup.getTarget());
					wb.getPathList().add(printSettingPath);
				}

			}

		}
	}

	/**
	 * Merges every mergeCell ref. A parse or merge failure is thrown on, ending the sheet.
	 */
	private void loadMergeCells(Element re, WorksheetImpl sheet) throws InvalidArgumentException {
		if (re == null)
			return;
		NodeList list = XmlUtil.getChildren(re, "mergeCell");
		for (int i = 0; i < list.getLength(); i++) {

			Element node = (Element) list.item(i);
			String range = XmlUtil.getAttribute(node, "ref");
			if (range != null) {
				try {
					RangeParser parser = new RangeParser();
					RowTarget area = parser.parseRange(range);
					sheet.mergeRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false);
				} catch (Throwable ex) {
					throw ex;
				}
			}
		}
	}

	/**
	 * Uses the same value codes as loadDxfStyle but writes them straight into the CellFormat. A
	 * shrinkToFit attribute of any value sets shrinkToFit.
	 */
	private void loadAlignment(Element re, CellFormat cellFormat) throws InvalidArgumentException {
		Element alignment = XmlUtil.getChild(re, "alignment");
		if (alignment == null) {
			return;
		}
		cellFormat.alignUsed = true;
		String verticalAttr = XmlUtil.getAttribute(alignment, "vertical");
		String horizontalAttr = XmlUtil.getAttribute(alignment, "horizontal");
		String indentAttr = XmlUtil.getAttribute(alignment, "indent");
		String wrapTextAttr = XmlUtil.getAttribute(alignment, "wrapText");
		String shrinkToFitAttr = XmlUtil.getAttribute(alignment, "shrinkToFit");
		String rotationAttr = XmlUtil.getAttribute(alignment, "textRotation");
		String readOrderAttr = XmlUtil.getAttribute(alignment, "readingOrder");
		if (verticalAttr != null) {
			if (verticalAttr.equalsIgnoreCase("Top"))
				cellFormat.verticalAlign = 0;
			else if (verticalAttr.equalsIgnoreCase("Center"))
				cellFormat.verticalAlign = 1;
			else if (verticalAttr.equalsIgnoreCase("Bottom"))
				cellFormat.verticalAlign = 2;
			else if (verticalAttr.equalsIgnoreCase("justify"))
				cellFormat.verticalAlign = 3;
			else if (verticalAttr.equalsIgnoreCase("distributed"))
				cellFormat.verticalAlign = 4;
		}
		if (horizontalAttr != null) {
			if (horizontalAttr.equalsIgnoreCase("General"))
				cellFormat.setHorizontalAlign((short) 0);
			else if (horizontalAttr.equalsIgnoreCase("Left"))
				cellFormat.setHorizontalAlign((short) 1);
			else if (horizontalAttr.equalsIgnoreCase("Center"))
				cellFormat.setHorizontalAlign((short) 2);
			else if (horizontalAttr.equalsIgnoreCase("Right"))
				cellFormat.setHorizontalAlign((short) 3);
			else if (horizontalAttr.equalsIgnoreCase("Fill"))
				cellFormat.setHorizontalAlign((short) 4);
			else if (horizontalAttr.equalsIgnoreCase("Justify"))
				cellFormat.setHorizontalAlign((short) 5);
			else if (horizontalAttr.equalsIgnoreCase("Across") || horizontalAttr.equalsIgnoreCase("centerContinuous"))
				cellFormat.setHorizontalAlign((short) 6);
			else if (horizontalAttr.equalsIgnoreCase("distributed")) {
				cellFormat.setHorizontalAlign((short) 7);
			}

		}

		if (wrapTextAttr != null)
			cellFormat.wrapped = XmlUtil.getBooleanAttribute(alignment, "wrapText");
		if (shrinkToFitAttr != null)
			cellFormat.shrinkToFit = true;
		if (rotationAttr != null)
			cellFormat.rotation = (short) convertRotation(Integer.parseInt(rotationAttr));
		if (indentAttr != null)
			cellFormat.setIndent(Integer.parseInt(indentAttr));
		if (readOrderAttr != null)
			cellFormat.readingOrder = (short) Integer.parseInt(readOrderAttr);
	}

	/**
	 * 将旋转角度转换为当前的角度。
	 *
	 * @param nXmlRotation 旋转角度
	 * @return 当前的角度
	 */
	private int convertRotation(int nXmlRotation) {
		int nRotation;
		if (nXmlRotation > 90) {
			if (nXmlRotation > 180) {
				if (nXmlRotation == 255)
					nRotation = 91;
				else
					nRotation = 0;
			} else
				nRotation = 90 - nXmlRotation;
		} else
			nRotation = nXmlRotation;
		return nRotation;
	}

	/**
	 * Overrides the defaults set in loadCellXfs with what the xf references. numFmtId "0" or a
	 * missing id keeps format 0, a custom code is parsed and shared through findFormat, and other
	 * ids index the workbook's built-in table. Fonts, fills and borders are looked up by id in the
	 * lists loaded earlier, and only border sides with a nonzero style replace the defaults.
	 * Alignment, protection and quotePrefix="1" are applied last.
	 */
	private CellFormat loadCellXf(Element re, CellFormat cellFormat) throws InvalidArgumentException {
		Workbook wb = workbook3;
		String numFmtId = XmlUtil.getAttribute(re, "numFmtId");
		String fontId = XmlUtil.getAttribute(re, "fontId");
		String fillId = XmlUtil.getAttribute(re, "fillId");
		String borderId = XmlUtil.getAttribute(re, "borderId");

		XmlUtil.getAttribute(re, "xfId");
		String quotePrefix = XmlUtil.getAttribute(re, "quotePrefix");

		XmlUtil.getAttribute(re, "applyNumberFormat");
		XmlUtil.getAttribute(re, "applyFont");
		XmlUtil.getAttribute(re, "applyFill");
		XmlUtil.getAttribute(re, "applyBorder");
		XmlUtil.getAttribute(re, "applyAlignment");
		XmlUtil.getAttribute(re, "applyProtection");

		if (numFmtId != null && !numFmtId.equalsIgnoreCase("0")) {
			cellFormat.numberUsed = true;
			// The lookup uses the raw attribute text, matching how loadNumFmts stored the codes.
			String formatCode = (String) numFmtCodes.get(numFmtId);
			if (formatCode != null) {
				NumFormat numFmt = new NumFormat(0, false);
				FormatTable ctx = wb.getContext().getFormatById(1073741825);
				CharBuffer pf = (new CharBuffer(formatCode));
				numFmt.parse(wb.getContext(), pf, null, ctx);
				cellFormat.setNumberFormat(wb.findFormat(numFmt));
			} else {

				cellFormat.setNumberFormat(wb.getFormatAt(Integer.parseInt(numFmtId)));
			}

		}
		if (fontId != null) {
			cellFormat.fontUsed = true;
			com.selnotia.font.Font2 f;
			int nFont = Integer.parseInt(fontId);
			// The font is registered with the workbook. When the registered font's color index has
			// AUTO_FOREGROUND in its low byte, the cell's font color is set to Color2(0).
			f = wb.registerFont((FontFormat) fonts.get(nFont));
			cellFormat.setFont(f);
			if ((f.getColor().getIndex() & 0xFF) == com.selnotia.model.ColorRef.AUTO_FOREGROUND)
				cellFormat.fontColor.setColor(new Color2(0));
		}
		if (fillId != null) {
			int nFill = Integer.parseInt(fillId);
			GradientFill fill = (GradientFill) fills.get(nFill);
			// Type and variant come from the gradient classification in loadFills; degree is the
			// pattern code, or 51 for gradients.
			cellFormat.gradientType = fill.type;
			cellFormat.gradientStyle = fill.variant;
			cellFormat.setFill(fill.degree, fill.color1, fill.color2);
			cellFormat.fillUsed = true;
		}
		if (borderId != null) {
			cellFormat.borderUsed = true;
			wb.getPalette();
			int iBorder = Integer.parseInt(borderId);
			CellBorder nd = (CellBorder) borders.get(iBorder);
			// side indexes: 0 top, 1 bottom, 2 left, 3 right, 4 diagonal
			if (nd.styles[0] != 0) {
				cellFormat.border.topStyle = (byte) nd.styles[0];
				cellFormat.border.topColor = nd.colors[0];
			}
			if (nd.styles[1] != 0) {
				cellFormat.border.bottomStyle = (byte) nd.styles[1];
				cellFormat.border.bottomColor = nd.colors[1];
			}
			if (nd.styles[2] != 0) {
				cellFormat.border.leftStyle = (byte) nd.styles[2];
				cellFormat.border.leftColor = nd.colors[2];
			}
			if (nd.styles[3] != 0) {
				cellFormat.border.rightStyle = (byte) nd.styles[3];
				cellFormat.border.rightColor = nd.colors[3];
			}
			if (nd.styles[4] != 0) {
				cellFormat.border.diagonalStyle = (byte) nd.styles[4];
				cellFormat.border.diagonalColor = nd.colors[4];
				cellFormat.border.diagonalUp = nd.diagonalUp;
				cellFormat.border.diagonalDown = nd.diagonalDown;
			}
		}

		if (re != null)
			loadAlignment(re, cellFormat);
		Element protection = XmlUtil.getChild(re, "protection");
		if (protection != null) {
			cellFormat.protectionUsed = true;
			if (XmlUtil.hasAttribute(protection, "locked"))
				cellFormat.locked = XmlUtil.getBooleanAttribute(protection, "locked");
			if (XmlUtil.hasAttribute(protection, "hidden"))
				cellFormat.formulaHidden = XmlUtil.getBooleanAttribute(protection, "hidden");
		}

		if (quotePrefix != null && quotePrefix.equalsIgnoreCase("1"))
			cellFormat.textFlag = true;

		return cellFormat;
	}


	/**
	 * Each tablePart with an r:id is resolved through the sheet's relationships and read by a new
	 * TablePartParser. Non-element children and other element names are skipped.
	 */
	private void loadTableParts(WorksheetImpl sheet, Element re, RelationshipSet rls) {
		if (re == null) {
			return;
		}

		NodeList nodes = re.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node item = nodes.item(i);
			if (!(item instanceof Element))
				continue;
			Element element = (Element) item;
			if ("tablePart".equals(item.getNodeName())) {
				String rid = XmlUtil.getAttribute(element, "r:id");
				if (rid != null) {
					rls.getRelationship(rid);
					String tablePath = rls.getTarget(rid);
					TablePartParser parser = new TablePartParser();
					parser.readTablePart(packageFile, workbook3, sheet, tablePath);
				}
			}

		}
	}


}

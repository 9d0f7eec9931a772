/*
 * Collects what the reader finds in a pivot table part through setters and adders called in record
 * order, then complete() turns it into a PivotTable over the cache and adds it to the worksheet.
 * Fields must be made with newField in cache-field order, since each takes its index from the
 * count so far. Row and column axes hold FieldBase so they can include the data pseudo-field,
 * which complete() leaves to the layout. setSheet and setRange must come before complete(), or it
 * throws.
 */
package com.selnotia.ss.d;

import com.selnotia.ss.CellRange;
import com.selnotia.ss.CommandSource;
import com.selnotia.ss.DxfRef;
import com.selnotia.ss.PivotTable;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.pivot.ItemSet;
import com.selnotia.ss.pivot.PivotCacheDefinition;
import com.selnotia.ss.pivot.PivotCacheItems;
import com.selnotia.ss.pivot.SheetModel;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A pivot table of a sheet as a binary (xlsb) part describes it, filled while the part is read:
 * its options and captions, the cache it shows, where it stands, its fields and the axes they
 * stand on, its data fields, formats and conditional formats. Once the part is read, complete()
 * places the table on its sheet.
 */
public class FieldSet {

	/** The switches of the table's options record. */
	public enum Option {
		/**
		 * One constant per switch; set() adds or removes it, is() reads any of them, and
		 * complete() uses ROW_GRAND_TOTALS, COL_GRAND_TOTALS, PAGE_OVER_THEN_DOWN and
		 * SUBTOTAL_HIDDEN_ITEMS.
		 */
		DATA_ON_ROWS, APPLY_NUMBER_FORMATS, APPLY_BORDER_FORMATS, APPLY_FONT_FORMATS, APPLY_PATTERN_FORMATS,
		APPLY_ALIGNMENT_FORMATS, APPLY_WIDTH_HEIGHT_FORMATS, SHOW_ERROR, SHOW_MISSING, SHOW_ITEMS, EDIT_DATA,
		SHOW_MULTIPLE_LABEL, SHOW_DATA_DROP_DOWN, SHOW_DRILL, PRINT_DRILL, SHOW_MEMBER_PROPERTY_TIPS, SHOW_DATA_TIPS,
		ENABLE_WIZARD, ENABLE_DRILL, ENABLE_FIELD_PROPERTIES, PRESERVE_FORMATTING, USE_AUTO_FORMATTING,
		PAGE_OVER_THEN_DOWN, SUBTOTAL_HIDDEN_ITEMS, ROW_GRAND_TOTALS, COL_GRAND_TOTALS, FIELD_PRINT_TITLES,
		ITEM_PRINT_TITLES, MERGE_ITEM, SHOW_DROP_ZONES, SHOW_EMPTY_ROW, SHOW_EMPTY_COL, SHOW_HEADERS, COMPACT, OUTLINE,
		OUTLINE_DATA, COMPACT_DATA, PUBLISHED, GRID_DROP_ZONES, IMMERSIVE, MULTIPLE_FIELD_FILTERS,
		FIELD_LIST_SORT_ASCENDING, CUSTOM_LIST_SORT
	}

	/** The style settings of the table. */
	public static class Options {
		private short styleIndex;

		/** the index of the table's style among the book's table styles */
		public void setStyleIndex(short styleIndex) {
			this.styleIndex = styleIndex;
		}

		public short getStyleIndex() {
			return styleIndex;
		}
	}

	/** A format of the table: a differential format of the style sheet over an area of the table. */
	static final class Format {
		/**
		 * Formats are appended in the order addFormat is called, each pairing its style with its
		 * area.
		 */
		final DxfRef style;
		final PivotCacheDefinition area;

		Format(DxfRef style, PivotCacheDefinition area) {
			this.style = style;
			this.area = area;
		}
	}

	/** An area of the table: the fields it names and, for each field it filters on, the positions of the items. */
	static final class Area extends PivotCacheDefinition.Base {
		/**
		 * Keeps the named field indices apart from the Levels; getCount counts Levels, one per
		 * filtered field, not named fields.
		 */
		private final ArrayList<Integer> fields = new ArrayList<Integer>();
		private final ArrayList<Level> levels = new ArrayList<Level>();

		public void addField(int index) {
			fields.add(Integer.valueOf(index));
		}

		public int getCount() {
			return levels.size();
		}

		/**
		 * Each call appends a Level for field index, and getLevel finds it by call order, the
		 * first at id 0.
		 */
		public PivotCacheItems addLevel(int index, boolean selected) {
			Level level = new Level(index);
			levels.add(level);
			return level;
		}

		public PivotCacheItems getLevel(int id) {
			return levels.get(id);
		}
	}

	/**
	 * The items one area filters on for a single field, kept as positions in the order addValueAt
	 * receives them; getStartIndex returns that field's index.
	 */
	private static final class Level implements PivotCacheItems {
		private final int field;
		private final ArrayList<Integer> items = new ArrayList<Integer>();
		private int slot;

		Level(int field) {
			this.field = field;
		}

		public int getStartIndex() {
			return field;
		}

		public void setSlot(int slot) {
			this.slot = slot;
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Only reserves room: the count stays the number of addValueAt calls, so setCount(5)
		 * followed by no adds leaves getCount() at 0.
		 */
		public void setCount(int count) {
			items.ensureCapacity(count);
		}

		public int getIndexAt(int offset) {
			return items.get(offset).intValue();
		}

		public void addValueAt(int p) {
			items.add(Integer.valueOf(p));
		}
	}

	private final WorksheetImpl worksheet;
	private final Options options = new Options();
	/**
	 * An EnumSet, so each switch is simply in or out, and repeated setter calls leave a single
	 * entry.
	 */
	private final EnumSet<Option> flags = EnumSet.noneOf(Option.class);
	private SheetModel cache;
	private String name, dataCaption, grandTotalCaption, errorCaption, missingCaption, pageStyle, pivotTableStyle,
			vacatedStyle, tag, colHeaderCaption, rowHeaderCaption;
	private CharBuffer captionText;
	private int dataPosition, updatedVersion, minRefreshableVersion, pageWrap, autoFormatId, indent, chartFormat;
	private CellRange range;
	private int firstHeaderRow, firstDataRow, firstDataColumn, pageRows, pageColumns;
	private final ArrayList<PivotField> fields = new ArrayList<PivotField>();
	/**
	 * Row and column axes are FieldLists so they can hold the data pseudo-field and their laid-out
	 * lines; page fields are PivotFields only.
	 */
	private final FieldList rowFields = new FieldList();
	private final FieldList columnFields = new FieldList();
	private final PivotFieldList pageFields = new PivotFieldList();
	private final PivotSummaryList dataFields = new PivotSummaryList();
	private final ArrayList<Format> formats = new ArrayList<Format>();
	/**
	 * One command per addCommand call, each starting with a single area.
	 */
	private final ArrayList<PivotCommand> commands = new ArrayList<PivotCommand>();
	private PivotTable table;

	/**
	 * One shared pseudo-field: every data entry on an axis is this object, and place() passes it
	 * over because it is not a PivotField.
	 */
	private final FieldBase dataField = new FieldBase() {
		public int getIndex() {
			return DATA;
		}
	};

	/** a table of <code>worksheet</code> to be read */
	public FieldSet(WorksheetImpl worksheet) {
		this.worksheet = worksheet;
	}

	public WorksheetImpl getWorksheet() {
		return worksheet;
	}

	/**
	 * Places the table read on its sheet over its cache: its area (with its page fields above
	 * it), its fields on the row, column and page axes with their order, subtotals, hidden items
	 * and page items, its data fields and grand totals.
	 */
	public void complete() throws InvalidArgumentException {
		// The table cannot be built without both its cache and its area, so a part that gave
		// neither is rejected as an invalid file.
		if (cache == null || range == null)
			throw new InvalidArgumentException("InvalidFile");
		int pages = pageFields.size();
		// Page fields stand above the area with one row between; pageRows wins over the field
		// count when positive. Example: area at row 10, 2 page fields, pageRows 0 gives top 10 - 2
		// - 1 = 7, and a negative result is clamped to row 0.
		int top = pages == 0 ? range.getRow1() : Math.max(0, range.getRow1() - (pageRows > 0 ? pageRows : pages) - 1);
		// An empty name is passed as null, the same as no name at all.
		table = new PivotTable(worksheet, name == null || name.isEmpty() ? null : new CharBuffer(name), cache,
				new CellRange(top, range.getCol1(), range.getRow2(), range.getCol2()));
		com.selnotia.ss.pivot.FieldSet fs = table.getPivotRange();
		fs.setGrandTotals(flags.contains(Option.ROW_GRAND_TOTALS), flags.contains(Option.COL_GRAND_TOTALS));
		fs.setPageLayout(pageWrap, flags.contains(Option.PAGE_OVER_THEN_DOWN));
		fs.setSubtotalHiddenItems(flags.contains(Option.SUBTOTAL_HIDDEN_ITEMS));
		// Axes are filled row, column, then page, each in list order, so fields keep the order the
		// part listed them in.
		for (FieldBase f : rowFields)
			place(fs, f, ItemSet.ROW);
		for (FieldBase f : columnFields)
			place(fs, f, ItemSet.COLUMN);
		for (PivotField f : pageFields) {
			ItemSet a = place(fs, f, ItemSet.PAGE);
			// A page field with a chosen item gets that item's label, found through the cache
			// index toCacheIndex gives for it.
			if (a != null && f.getCaptionIndex() != PivotField.NO_ITEM)
				a.setPageItem(fs.getItemLabel(f.getIndex(), f.toCacheIndex(f.getCaptionIndex())));
		}
		// Data fields are added in list order, and show-as is set on the one just added, found as
		// the last index.
		for (SummaryField s : dataFields) {
			fs.addDataField(s.getField().getIndex(), s.getName() == null ? null : s.getName().toString(), s.getFunction());
			fs.setDataFieldShowAs(fs.getDataFieldCount() - 1, s.getShowAs(), s.getBaseField(), s.getBaseItem());
		}
		worksheet.addPivotTable(table);
	}

	/** places a field of the table on an axis; the data pseudo-field is placed by the layout itself */
	private static ItemSet place(com.selnotia.ss.pivot.FieldSet fs, FieldBase field, int axis) {
		// Anything not a PivotField, such as the data pseudo-field, adds nothing and returns null,
		// which complete() checks before using it.
		if (!(field instanceof PivotField))
			return null;
		PivotField f = (PivotField) field;
		ItemSet a = fs.addField(f.getIndex(), axis);
		a.setOrder(f.getOrder());
		a.setSubtotals(f.getSubtotals());
		// Each hidden item number is turned into its label by getItemLabel before being hidden on
		// the axis.
		for (Integer item : f.getHiddenItems())
			a.setItemHidden(fs.getItemLabel(f.getIndex(), item.intValue()), true);
		return a;
	}

	/** the table placed on the sheet by complete(); null before */
	public PivotTable getTable() {
		return table;
	}

	/** adds the next field of the table, the one for the cache field of the same position */
	public PivotField newField() {
		// The new field's index is the number of fields before it, so the first call makes field 0
		// and the order of calls must follow the cache fields.
		PivotField f = new PivotField(fields.size());
		fields.add(f);
		return f;
	}

	public int getFieldCount() {
		return fields.size();
	}

	/** the field at <code>index</code>; null when there is none */
	public PivotField getField(int index) {
		// An index out of range gives null instead of throwing; PivotSummaryList.addSummary then
		// rejects such a null as an invalid file.
		return index >= 0 && index < fields.size() ? fields.get(index) : null;
	}

	/**
	 * Same lookup as getField, typed as FieldBase for the axis lists.
	 */
	public FieldBase getFieldAt(int index) {
		return getField(index);
	}

	/** the pseudo-field standing for the data fields on an axis */
	public FieldBase getDataField() {
		return dataField;
	}

	public FieldList getRowFields() {
		return rowFields;
	}

	public FieldList getColumnFields() {
		return columnFields;
	}

	/** the fields on the page axis */
	public PivotFieldList getPivotFields() {
		return pageFields;
	}

	public PivotSummaryList getDataFields() {
		return dataFields;
	}

	/** a new area of the table, to be read and then added as a format or a conditional format */
	public PivotCacheDefinition newArea() {
		// The area is not kept here; it is only stored once passed to addFormat or addCommand.
		return new Area();
	}

	/** adds a format: the differential format <code>style</code> over <code>area</code> */
	public void addFormat(DxfRef style, PivotCacheDefinition area) {
		formats.add(new Format(style, area));
	}

	/** adds a conditional format over <code>area</code> that applies a rule of the sheet */
	public void addCommand(CommandSource rule, PivotCacheDefinition area) {
		// Each conditional format starts with default CommandData and exactly this one area.
		PivotCommand c = new PivotCommand(rule);
		c.addArea(area);
		commands.add(c);
	}

	public PivotCommand getCommand(int i) {
		return i >= 0 && i < commands.size() ? commands.get(i) : null;
	}

	public int getCommandCount() {
		return commands.size();
	}

	public Options getOptions() {
		return options;
	}

	/** the cache the table shows */
	public void setSheet(SheetModel cache) {
		this.cache = cache;
	}

	/** the cells the table covers below its page fields */
	public void setRange(CellRange range) {
		this.range = range;
	}

	public void setFirstHeaderRow(int row) {
		firstHeaderRow = row;
	}

	public void setFirstDataRow(int row) {
		firstDataRow = row;
	}

	public void setFirstDataColumn(int col) {
		firstDataColumn = col;
	}

	/** the number of rows the page fields take */
	public void setCacheIndex(int rows) {
		pageRows = rows;
	}

	/** the number of columns the page fields take */
	public void setDataAxis(int columns) {
		pageColumns = columns;
	}

	/**
	 * Adds or removes the switch, so the last call for an option wins.
	 */
	private void set(Option option, boolean on) {
		if (on)
			flags.add(option);
		else
			flags.remove(option);
	}

	public void setName(String name) { this.name = name; }
	public void setCaptionText(CharBuffer text) { captionText = text; }
	public void setDataCaption(String s) { dataCaption = s; }
	public void setGrandTotalCaption(String s) { grandTotalCaption = s; }
	public void setErrorCaption(String s) { errorCaption = s; }
	public void setMissingCaption(String s) { missingCaption = s; }
	public void setPageStyle(String s) { pageStyle = s; }
	public void setPivotTableStyle(String s) { pivotTableStyle = s; }
	public void setVacatedStyle(String s) { vacatedStyle = s; }
	public void setTag(String s) { tag = s; }
	public void setColHeaderCaption(String s) { colHeaderCaption = s; }
	public void setRowHeaderCaption(String s) { rowHeaderCaption = s; }
	public void setDataPosition(int v) { dataPosition = v; }
	public void setUpdatedVersion(int v) { updatedVersion = v; }
	public void setMinRefreshableVersion(int v) { minRefreshableVersion = v; }
	public void setPageWrap(int v) { pageWrap = v; }
	public void setAutoFormatId(int v) { autoFormatId = v; }
	public void setIndent(int v) { indent = v; }
	/** the next id the table gives a chart format */
	public void setChartFormat(int v) { chartFormat = v; }

	public void setDataOnRows(boolean on) { set(Option.DATA_ON_ROWS, on); }
	public void setApplyNumberFormats(boolean on) { set(Option.APPLY_NUMBER_FORMATS, on); }
	public void setApplyBorderFormats(boolean on) { set(Option.APPLY_BORDER_FORMATS, on); }
	public void setApplyFontFormats(boolean on) { set(Option.APPLY_FONT_FORMATS, on); }
	public void setApplyPatternFormats(boolean on) { set(Option.APPLY_PATTERN_FORMATS, on); }
	public void setApplyAlignmentFormats(boolean on) { set(Option.APPLY_ALIGNMENT_FORMATS, on); }
	public void setApplyWidthHeightFormats(boolean on) { set(Option.APPLY_WIDTH_HEIGHT_FORMATS, on); }
	public void setShowError(boolean on) { set(Option.SHOW_ERROR, on); }
	public void setShowMissing(boolean on) { set(Option.SHOW_MISSING, on); }
	public void setShowItems(boolean on) { set(Option.SHOW_ITEMS, on); }
	public void setEditData(boolean on) { set(Option.EDIT_DATA, on); }
	public void setShowMultipleLabel(boolean on) { set(Option.SHOW_MULTIPLE_LABEL, on); }
	public void setShowDataDropDown(boolean on) { set(Option.SHOW_DATA_DROP_DOWN, on); }
	public void setShowDrill(boolean on) { set(Option.SHOW_DRILL, on); }
	public void setPrintDrill(boolean on) { set(Option.PRINT_DRILL, on); }
	public void setShowMemberPropertyTips(boolean on) { set(Option.SHOW_MEMBER_PROPERTY_TIPS, on); }
	public void setShowDataTips(boolean on) { set(Option.SHOW_DATA_TIPS, on); }
	public void setEnableWizard(boolean on) { set(Option.ENABLE_WIZARD, on); }
	public void setEnableDrill(boolean on) { set(Option.ENABLE_DRILL, on); }
	public void setEnableFieldProperties(boolean on) { set(Option.ENABLE_FIELD_PROPERTIES, on); }
	public void setPreserveFormatting(boolean on) { set(Option.PRESERVE_FORMATTING, on); }
	public void setUseAutoFormatting(boolean on) { set(Option.USE_AUTO_FORMATTING, on); }
	public void setPageOverThenDown(boolean on) { set(Option.PAGE_OVER_THEN_DOWN, on); }
	public void setSubtotalHiddenItems(boolean on) { set(Option.SUBTOTAL_HIDDEN_ITEMS, on); }
	public void setRowGrandTotals(boolean on) { set(Option.ROW_GRAND_TOTALS, on); }
	public void setColGrandTotals(boolean on) { set(Option.COL_GRAND_TOTALS, on); }
	public void setFieldPrintTitles(boolean on) { set(Option.FIELD_PRINT_TITLES, on); }
	public void setItemPrintTitles(boolean on) { set(Option.ITEM_PRINT_TITLES, on); }
	public void setMergeItem(boolean on) { set(Option.MERGE_ITEM, on); }
	public void setShowDropZones(boolean on) { set(Option.SHOW_DROP_ZONES, on); }
	public void setShowEmptyRow(boolean on) { set(Option.SHOW_EMPTY_ROW, on); }
	public void setShowEmptyCol(boolean on) { set(Option.SHOW_EMPTY_COL, on); }
	public void setShowHeaders(boolean on) { set(Option.SHOW_HEADERS, on); }
	public void setCompact(boolean on) { set(Option.COMPACT, on); }
	public void setOutline(boolean on) { set(Option.OUTLINE, on); }
	public void setOutlineData(boolean on) { set(Option.OUTLINE_DATA, on); }
	public void setCompactData(boolean on) { set(Option.COMPACT_DATA, on); }
	public void setPublished(boolean on) { set(Option.PUBLISHED, on); }
	public void setGridDropZones(boolean on) { set(Option.GRID_DROP_ZONES, on); }
	public void setImmersive(boolean on) { set(Option.IMMERSIVE, on); }
	public void setMultipleFieldFilters(boolean on) { set(Option.MULTIPLE_FIELD_FILTERS, on); }
	public void setFieldListSortAscending(boolean on) { set(Option.FIELD_LIST_SORT_ASCENDING, on); }
	public void setCustomListSort(boolean on) { set(Option.CUSTOM_LIST_SORT, on); }

	/** whether the options record turned <code>option</code> on */
	public boolean is(Option option) {
		return flags.contains(option);
	}
}

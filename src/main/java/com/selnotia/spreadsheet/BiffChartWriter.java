/*
 * Turns one chart model into a sequence of binary records on the shared SheetBiffWriter. Each
 * record is opened with writeRecordId or writeRecordHeader and closed with endRecord. writeChart
 * drives the whole pass in a fixed order: page setup, fonts and the drawing first; then series
 * blocks, error bars and trendlines; then axis-group blocks with their axes and chart formats;
 * then titles and data labels; and last the cached cell values. Records 4147 and 4148 are always
 * written in matching pairs around nested records, so any added or removed step must keep them
 * balanced. The rowCounter field is shared by writeDataPoints, writeExtras and
 * writeDataPointLabels, so those three must run in that order.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.AxisScale;
import com.selnotia.chart.AxisTitle;
import com.selnotia.chart.CategoryScale;
import com.selnotia.chart.ChartAxis;
import com.selnotia.chart.ChartContext;
import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ChartInfo;
import com.selnotia.chart.ChartSeries;
import com.selnotia.chart.ChartTitle;
import com.selnotia.chart.DataPoint;
import com.selnotia.chart.DateScale;
import com.selnotia.chart.DropBar;
import com.selnotia.chart.DropBarSet;
import com.selnotia.chart.ErrorBar;
import com.selnotia.chart.AreaFormat;
import com.selnotia.chart.FormatState;
import com.selnotia.chart.LabelBuilder;
import com.selnotia.chart.LabelOptions;
import com.selnotia.chart.MarkerFormat;
import com.selnotia.chart.ModelBase;
import com.selnotia.chart.PointFormat;
import com.selnotia.chart.PopSettings;
import com.selnotia.chart.RenderOptions;
import com.selnotia.chart.LegendEntry;
import com.selnotia.chart.ShapeGroup;
import com.selnotia.chart.TextFrame;
import com.selnotia.chart.Trendline;
import com.selnotia.chart.ValueAxis;
import com.selnotia.chart.ValueScale;
import com.selnotia.chart.View3D;
import com.selnotia.format.FontBasis;
import com.selnotia.format.FontFormat;
import com.selnotia.format.FormatRecord;
import com.selnotia.format.PaintGroup;
import com.selnotia.graphics.Rect;
import com.selnotia.storage.ByteArrayWriter;
import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ObjectContext;
import com.selnotia.drawing.DrawingCallback;
import com.selnotia.render.SerializerHelper;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.DateFields;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ValueGrid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BiffChartWriter extends BaseWriter implements DrawingCallback {
	/**
	 * Sheet-level writer that receives every byte; record framing, formula compilation, string
	 * staging and palette mapping all go through it.
	 */
	SheetBiffWriter out;
	SerializerHelper helper;
	/**
	 * Running number written into each 4102 record. It advances once per series in
	 * writeDataPoints, then once per error bar and once per trendline, so later blocks number on
	 * from where the series stopped.
	 */
	int rowCounter;

	public BiffChartWriter(ChartOwner owner, SheetBiffWriter out, boolean isDsw) {
		super(owner, isDsw);
		this.out = out;
		this.rowCounter = 0;
		// Runs after the base constructor so the chart model it sets up is ready before any write
		// method reads it.
		chart.prepare();
	}

	// 16.16 fixed point
	int toFixedPoint(double d) {
		// Integer part goes in the high 16 bits and the fraction, scaled by 65536, in the low 16;
		// for 1.5 this gives (1 << 16) | 32768 = 98304.
		return ((int) d << 16) | ((int) ((d - (int) d) * 65536.0));
	}

	public void writeClientAnchor(ByteArrayWriter data, Object value, ObjectData objanchor, ObjectContext objopts)
			throws Exception {
		// Only a LabelBuilder is accepted here; any other ObjectData fails the cast.
		LabelBuilder anchor = (LabelBuilder) objanchor;
		int flags = 0;
		// The locked state is the only flag bit set; all other bits stay zero.
		if (anchor.locked)
			flags |= 2;
		data.writeShort((short) flags);
		// The four coordinates go out in the order left, right, top, bottom, not left, top, right,
		// bottom.
		data.writeInt(anchor.left);
		data.writeInt(anchor.right);
		data.writeInt(anchor.top);
		data.writeInt(anchor.bottom);
	}

	public void clientDataWritten(ByteArrayWriter data, Object value, Shape cellmodel)
			throws Exception {
		// Drawing callback hook; the sheet writer does the actual client data output, so this
		// class adds nothing of its own.
		out.clientDataWritten(data, value, cellmodel);
	}

	public void clientTextboxWritten(ByteArrayWriter data, Object value, Shape cellmodel)
			throws Exception {
		out.clientTextboxWritten(data, value, cellmodel);
	}

	SerializerHelper getHelper() {
		// Created on first use and then reused, so picture encoding for every fill shares one
		// helper bound to this writer.
		if (helper == null)
			helper = new SerializerHelper(this);
		return helper;
	}

	final void writeRecordId(int id) throws IOException {
		// Starts a record whose length the sheet writer fills in when endRecord flushes it.
		out.beginRecord(id);
	}

	final void writeRecordHeader(int id, int len) throws Exception {
		// Same as writeRecordId, but hands len to the sheet writer as a count; the padded variants
		// below pass their padding through here.
		out.beginRecordWithCount(id, len);
	}

	int computeOffset(int color, int defaultColor) {
		// Turns a color into the palette index stored beside the RGB bytes, with defaultColor
		// passed through for the sheet writer's own fallback (65, 64 or 77 at the call sites).
		return out.mapIndex(color, defaultColor);
	}

	short normalizeShortType(short shortType) {
		// Folds fill types 5 and 6 into 3, and 8 and 9 into 4; every other value passes through
		// unchanged. Only writePlotArea calls this.
		switch (shortType) {
		case 5:
		case 6:
			shortType = 3;
			break;
		case 8:
		case 9:
			shortType = 4;
			break;
		}
		return shortType;
	}

	int encodeColorIndex(int type) {
		// Used by writeFont for the line pattern whenever the automatic text style is on.
		return FormatState.toLineStyle(type);
	}

	int encodeFlagIndex(int type) {
		// Used by writeFont to turn the line weight into the stored index.
		return FormatState.rotationToIndex(type);
	}

	short normalizeMarkerType(short type) {
		// Marker type 10 is written as 3 and 11 as 7; every other marker type is written as is.
		switch (type) {
		case 10:
			type = 3;
			break;
		case 11:
			type = 7;
			break;
		}
		return type;
	}

	int getAxisPlacement(FormatRecord rec) {
		int shortValue = rec.getOrientationCode();
		// Orientation code 4 is resolved from the rotation instead; both bounds are exclusive, so
		// 60 gives 2, -60 gives 3, and exactly 45, 90 or 0 gives 0.
		if (shortValue == 4) {
			int rotation = rec.getRotation();
			if (rotation < 90 && rotation > 45)
				shortValue = 2;
			else if (rotation > -90 && rotation < -45)
				shortValue = 3;
			else
				shortValue = 0;
		}
		return shortValue;
	}

	int getAxisRotation(FormatRecord rec) {
		int shortValue = rec.getRotation();
		// A rotation of 91 becomes 0xFF; a negative angle such as -30 becomes 120; non-negative
		// angles other than 91 are returned as they are.
		if (shortValue == 91)
			shortValue = 0xFF;
		else if (shortValue < 0)
			shortValue = 90 + Math.abs(shortValue);// negative angles are stored above 90
		return shortValue;
	}

	short normalizeLineStyle(short shortvalue) {
		// Maps 0 to 4 onto 0, 5 and 6 onto 1 and 7 onto 2, leaving any other value unchanged;
		// writeAxisFormat uses the result as the date unit code.
		switch (shortvalue) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			shortvalue = 0;
			break;
		case 5:
		case 6:
			shortvalue = 1;
			break;
		case 7:
			shortvalue = 2;
			break;
		}
		return shortvalue;
	}

	double convertDateValue(double value, short type) {
		// Code 1 counts whole months since the start of 1900 and code 2 counts whole years since
		// 1900; any other code returns the serial unchanged. A month field of 3 in year 2000 gives
		// 100 * 12 + 3 - 1 = 1202.
		switch (type) {
		case 1:// months
			DateFields date1 = new DateFields();
			date1.setSerial(value, 0);
			value = (date1.year - 1900) * 12 + date1.month - 1;
			break;
		case 2:// years
			DateFields date2 = new DateFields();
			date2.setSerial(value, 0);
			value = date2.year - 1900;
			break;
		}
		return value;
	}

	/** Writes the whole chart. */
	public void write() throws Exception {
		writeChart();
	}

	void writeChart() throws Exception {
		// Only a standalone chart gets the leading defaults record; an embedded chart starts
		// straight at page setup.
		if (!embedded) {
			writeDefaults();
		}
		ChartInfo chartinfo = chart.pageSetup;
		// Records 131 and 132 each carry one flag value, for horizontal and then vertical
		// centering.
		writeRecordId(131);
		out.write((short) SheetBiffWriter.writeFlagValue(chartinfo.horizontalCenter));
		endRecord();
		writeRecordId(132);
		out.write((short) SheetBiffWriter.writeFlagValue(chartinfo.verticalCenter));
		endRecord();

		// The four page margins follow as double records 38 to 41, in the order left, right, top,
		// bottom.
		writeDoubleRecord(38, chartinfo.leftMargin);

		writeDoubleRecord(39, chartinfo.rightMargin);

		writeDoubleRecord(40, chartinfo.topMargin);

		writeDoubleRecord(41, chartinfo.bottomMargin);
		writeChartInfo(chartinfo);
		writeRecordId(51);
		out.write(chartinfo.printSize);
		endRecord();
		// Font basis records must precede the drawing and the chart bounds; the font indexes
		// written later refer to the same font list.
		writeLegend2();
		writeSheetName();
		writeDrawing();

		// chart bounds
		writeRecordId(4098);
		Rect bounds = chart.bounds;
		// Left and top are always zero; only the size comes from the model. A width of 2000
		// becomes 100.0 and then 100 << 16 in 16.16 form.
		int l = toFixedPoint(0.0);
		int t = toFixedPoint(0.0);
		int r = toFixedPoint(bounds.width / 20.0);
		int b = toFixedPoint(bounds.height / 20.0);
		out.writeInt(l);
		out.writeInt(t);
		out.writeInt(r);
		out.writeInt(b);
		endRecord();
		// Opens the top-level group that the 4148 written after writeSeriesData closes.
		writeSimpleRecord(4147);
		writeRecordId(4196);
		// Both growth factors use the same 16.16 encoding as the chart bounds.
		out.writeInt(toFixedPoint(plot.growthX));
		out.writeInt(toFixedPoint(plot.growthY));
		endRecord();

		// The chart frame is written only when it differs from the default frame.
		if (!chart.frame.isDefaultFrame(true))
			writeAxisLabelDefault(chart.frame, false, true);
		// Series come first, then error bars, then trendlines; the rowCounter numbering depends on
		// this order.
		writeDataPoints();
		writeExtras();
		writeDataPointLabels();
		writeRecordId(4164);
		int seriesCount = plot.getAxisGroupCount();
		int flags = 0;
		// Bit 1 is set for more than one axis group or a nonzero series allocation, bit 2 for
		// visible-only plotting, bit 4 when the chart does not size with its window, and bits 0x18
		// without automatic layout. Two groups with visible-only plotting, window sizing and auto
		// layout give 3.
		if (seriesCount > 1 || chart.getSeriesAllocation() != 0)
			flags |= 1;
		if (source.plotVisibleOnly)
			flags |= 2;
		if (!source.sizeWithWindow)
			flags |= 4;
		if (!chart.isAutoLayout())
			flags |= 0x18;
		out.write((short) flags);
		out.write(plot.blankMode);
		endRecord();
		// Text links 2 and 3 cover the chart frame and the plot frame.
		writeTextLink(2, chart.frame, null, false);
		writeTextLink(3, plot.frame, null, false);

		writeRecordId(4166);
		// At most two axis-group blocks are written. With three or more groups it is still two,
		// and it drops to one when group 1 is marked unused.
		int seriesBlocks = Math.min(2, seriesCount);
		if (seriesBlocks == 2) {
			seriesBlocks = plot.getAxisGroup(1).isUnused() ? 1 : 2;
		}
		out.write((short) seriesBlocks);
		endRecord();

		RenderOptions opts = plot.frame.options;
		// The bounds of group 0 are reused for every block's 4161 record, including the secondary
		// one.
		Rect ob = plot.getBounds(0);
		for (int si2 = 0; si2 < seriesBlocks; si2++) {
			boolean primary = (si2 == 0);

			writeRecordId(4161);
			out.write((short) si2);
			out.writeInt(ob.left);
			out.writeInt(ob.top);
			out.writeInt(ob.width);
			out.writeInt(ob.height);
			endRecord();
			writeSimpleRecord(4147);
			ChartContext series2 = plot.getAxisGroup(si2);

			// The primary block uses the plot frame's options as its bounds; the secondary one
			// gets a fresh rectangle from newBounds.
			writeBoundsDefault(primary ? opts : newBounds(), 2, 2);
			writeSeries(series2.getXAxis(), primary);
			writeSeries(series2.getYAxis(), primary);
			// A Z axis is written only for 3D plots, after X and Y.
			if (plot.is3D())
				writeSeries(series2.getZAxis(), primary);
			// The plot frame is written only once, inside the primary block, and only when it is
			// not the default.
			if (primary) {
				if (!plot.frame.isDefaultFrame(true)) {
					writeSimpleRecord(4149);
					writeAxisLabelDefault(plot.frame, true, true);
				}
			}
			int pointCount2 = series2.getFormatCount();
			// Each chart format in the group becomes its own nested block through writeAxis.
			for (int i = 0; i < pointCount2; i++) {
				writeAxis(series2.getFormat(i));
			}

			writeSimpleRecord(4148);
		}
		// Raw records kept on the chart are replayed after the axis groups and before the title.
		writeBinaryBlocks();
		ChartTitle title = chart.title;
		// A visible title takes its formula from the chart book's title link when one exists. A
		// hidden title still writes a label, with the hidden flag set and no text, so a 4135 link
		// of type 1 is always present.
		if (title.isVisible()) {
			Formula f = null;
			if (source.hasChartBook()) {
				f = source.getChartBook().titleLink.formula;
			}
			writeSeriesLabel(title, null, f, title.getText(), chart.isAutoLayout(),
					false, false, 1, 0, 0);
		} else
			writeSeriesLabel(title, null, null, null, true, false, true,
					1, 0, 0);

		writeSeriesData();
		// Closes the top-level group opened after the chart bounds.
		writeSimpleRecord(4148);
		writeDimensions();
		int maxRow = chart.getRowCount();
		int maxCol = source.dataLayout.getColumnCount();

		// Each 4197 record names the link type whose cells follow: categories (2), then values
		// (1), then bubble sizes (3).
		writeSeriesIndex(2);
		writeCellValues((short) 2, maxCol, maxRow);

		writeSeriesIndex(1);
		writeCellValues((short) 1, maxCol, maxRow);

		writeSeriesIndex(3);
		writeCellValues((short) 3, maxCol, maxRow);

		// An embedded chart ends with the embedded book's column info and zoom for the current
		// area; a standalone chart ends with an empty record 10.
		if (embedded) {
			out.writeColumnInfo(source.embeddedBook, true);
			out.writeZoom(source.embeddedBook.getView(out.area));
		} else
			writeSimpleRecord(10);
	}

	void endRecord() throws IOException {
		// Flushes the pending record through the sheet writer, which completes its header.
		out.flushRecord(true);
	}

	void writeFormulaRef(int type, int result, boolean byName, int nameIndex,
			Formula f) throws Exception {
		writeFormulaRefFormat(type, result, byName, nameIndex, f, null);
	}

	void writeFormulaRefFormat(int type, int result, boolean byName,
			int nameIndex, Formula f, DataArray bf) throws Exception {
		// Always writes a referencing formula (noReference false) with a zero count.
		writeFormulaRecord(type, result, byName, nameIndex, f, false, bf, 0);
	}

	void writeFormulaRecord(int type, int result, boolean byName, int nameIndex,
			Formula f, boolean noReference, DataArray bf, int dataLength) throws Exception {
		writeRecordHeader(4177, dataLength);

		// When the data array already holds values, the record claims result 1 and a zero-length
		// formula instead of compiling f; otherwise f's expression is compiled, or a null
		// expression when f is null.
		boolean indirect = bf != null && bf.hasValues();
		out.write((byte) type);
		out.write((byte) (indirect ? 1 : result));
		short flags = 0;
		// Bit 1 marks a reference by name, bit 2 a formula without a reference.
		if (byName)
			flags |= 1;
		if (noReference)
			flags |= 2;
		out.write(flags);
		out.write((short) nameIndex);
		if (indirect) {
			out.write((short) 0);
		} else {
			out.write((short) out.compileFormula(f == null ? null : f.expression, 0, 0, 0));
			out.writeFormulaTail();
		}
		endRecord();
	}

	void writeTextProperties(AreaFormat fill) throws Exception {
		writeRecordId(4106);
		String colorName = null;
		byte pattern_index = fill.getForeground().getIndex();
		byte temp_index = fill.getBackground().getIndex();
		short fillpattern = fill.getPattern();
		// Bit 1 marks an automatic fill and bit 2 an inverted one.
		short shortValue = 0;
		if (fill.isAuto())
			shortValue |= 1;
		if (fill.isInverted())
			shortValue |= 2;
		// The foreground and background RGB bytes come first; their palette indexes follow after
		// the pattern and flags, with defaults 65 and 64.
		writeColor(pattern_index);
		writeColor(temp_index);

		out.write(fillpattern);
		out.write(shortValue);
		out.write((short) computeOffset(pattern_index, 65));
		out.write((short) computeOffset(temp_index, 64));

		if (colorName != null)
			out.writeString(colorName);
		endRecord();
	}

	void writeCellValues(short seriesType, int maxCol, int maxRow)
			throws Exception {
		ChartBook cds = source.getChartBook();
		// Nothing is written without a chart book, or when no series among the first maxCol has
		// values for this link type.
		if (cds == null)
			return;
		boolean valuedSeries = false;
		for (int i = 0; i < maxCol; i++) {
			ChartBook.SeriesLinks raw = cds.getSeriesLinks(i);
			ChartBook.DataLink v = raw.getLink(seriesType);
			if (v.data.hasValues()) {
				valuedSeries = true;
				break;
			}
		}
		if (!valuedSeries)
			return;

		// Cells go out row by row across the series columns. Each value comes from column 0 of
		// that series' grid, rows past the grid's length are skipped, and a cell that is neither a
		// number nor text writes nothing.
		for (int r = 0; r < maxRow; r++) {
			for (int ci = 0; ci < maxCol; ci++) {
				ChartBook.SeriesLinks raw = cds.getSeriesLinks(ci);
				ChartBook.DataLink v = raw.getLink(seriesType);
				if (!v.data.hasValues())
					continue;
				ValueGrid array2d = v.data.getValues();
				if (r < array2d.cells[0].length) {
					ComplexCell value = array2d.cells[0][r];
					if (value.isNumber())
						writeNumberRecord(value.getNumber(), r, ci);
					else if (value.isText()) {
						// Text cells are formatted with the workbook's context before being stored
						// as a label record.
						CharBuffer sb = new CharBuffer();
						value.format(sb, out.getWorkbook().getContext());
						writeLabelRecord(sb.toString(), r, ci);
					}
				}
			}
		}
	}

	void writeGroupFlags(short chartType) throws Exception {
		// A type of 0 writes no record at all.
		if (chartType == 0)
			return;
		writeRecordId(4108);
		short flag = 0;
		// Exactly 10 maps to 6; otherwise only the first matching bit counts, in the order 8, 4,
		// 2, 0x10. For example 12 gives 2, and a type with none of these bits writes flag 0.
		if (chartType == 10)
			flag |= 6;
		else if ((chartType & 8) != 0)
			flag |= 2;
		else if ((chartType & 4) != 0)
			flag |= 1;
		else if ((chartType & 2) != 0)
			flag |= 0x10;
		else if ((chartType & 0x10) != 0)
			flag |= 0x20;
		out.write(flag);

		endRecord();
	}

	void writeSeries(ChartAxis series, boolean isMain)
			throws Exception {
		// Charts without axes write no axis records, so the axis-group blocks hold only their
		// chart formats.
		if (!chart.hasAxes())
			return;
		writeRecordId(4125);
		short serType = series.getAxisId();
		// Axis id 1 is treated as a value axis and 0 as a category axis. A category axis in the
		// secondary group inverts the cross-at-maximum bit, hides its line and skips its title.
		boolean isYValueSeries = serType == 1;
		boolean isLabel = serType == 0;
		boolean withXY = isLabel && !isMain;
		out.write(serType);
		// Sixteen zero bytes follow the axis id.
		out.writePadding(16);
		if (isYValueSeries) {
			ValueAxis ser = (ValueAxis) series;
			int cbCount = ser.labelCount;
			boolean b = ser.labelsAuto;
			// A value axis adds two more zero bytes unless it has exactly one label and its labels
			// are automatic.
			if (cbCount != 1 || !b)
				out.writePadding(2);
		}
		endRecord();
		writeSimpleRecord(4147);
		// Scale code 0 writes a category range, a default date-format record and a label record;
		// code 2 writes the same trio with real date settings; codes 1 and 3 write only the
		// numeric range.
		switch (series.scaleType.getCode()) {
		case 0: {
			CategoryScale item = series.getCategoryScale();
			writeAxisRange(item, withXY);
			writeAxisFormat(null);
			writeDataLabel(item);
			break;
		}
		case 1:
			writeAxisRange(series.getValueScale(), withXY);
			break;
		case 2: {
			DateScale ae = series.getDateScale();
			writeAxisRange(ae, withXY);
			writeAxisFormat(ae);
			writeDataLabel(ae);
			break;
		}
		case 3:
			writeAxisRange(series.getSeriesScale(), withXY);
			break;
		}
		// A font record is added only when the axis labels do not use the default font.
		if (!series.labels.defaultFont) {
			writeRecordId(4174);
			int index = series.labels.font.getLegacyNewIndex();
			out.write((short) index);
			endRecord();
		}
		writeSeriesHeader(series);
		writeLink(series.labels);
		boolean flag = series.isVisible() && !withXY;
		// The axis line record is written when the axis is hidden or its line differs from the
		// default; the visibility flag is passed as both the text and color automatic settings.
		if (!flag || !series.isLineDefault())
			writeAxisReferenceFlags(4129, 0, series.line,
					flag, flag);
		// Major and minor gridlines use types 1 and 2 of the same record.
		if (series.majorGrid.isVisible())
			writeAxisReference(4129, 1, series.majorGrid.line);
		if (series.minorGrid.isVisible())
			writeAxisReference(4129, 2, series.minorGrid.line);
		// In 3D the category axis carries the wall format and the value axis the floor format,
		// each as a type 3 line followed by fill and image data.
		if (plot.is3D()) {
			if (isLabel) {
				writeAxisReference(4129, 3,
						plot.wallFormat.line);
				writeTextProperties(plot.wallFormat.fill);
				writeImageData(plot.wallFormat.fill);
			} else if (isYValueSeries) {
				writeAxisReference(4129, 3,
						plot.floorFormat.line);
				writeTextProperties(plot.floorFormat.fill);
				writeImageData(plot.floorFormat.fill);
			}
		}
		writeSimpleRecord(4148);
		// The title sits after the axis group's closing record. It uses link type 3 for the
		// category axis and 2 otherwise, with its formula looked up by axis id and group.
		if (!withXY) {
			AxisTitle title = series.title;
			if (title.isVisible()) {
				Formula f = null;
				if (source.hasChartBook()) {
					f = source.getChartBook()
							.getAxisTitleLink(serType, series.getGroupIndex()).formula;
				}
				writeSeriesLabel(title, null, f,
						title.getText(), true, false, false,
						serType != 0 ? 2 : 3, 0, 0);
			}
		}
	}

	void writeAxisRange(ValueScale range,
			boolean withoutValue) throws Exception {
		writeRecordId(4127);
		short flags = 0;
		// Each automatic setting sets its own bit, from 1 for minimum up to 0x10 for crossing; log
		// scale adds 0x20 and reversed adds 0x40. Automatic min and max on a log scale give 0x23.
		if (range.autoMin)
			flags |= 1;
		if (range.autoMax)
			flags |= 2;
		if (range.autoMajor)
			flags |= 4;
		if (range.autoMinor)
			flags |= 8;
		if (range.autoCross)
			flags |= 0x10;
		if (range.logScale)
			flags |= 0x20;
		if (range.reversed)
			flags |= 0x40;
		// When the caller passes true, the stored cross-at-maximum bit is the inverse of the
		// model's setting.
		if (withoutValue ? !range.crossAtMax : range.crossAtMax)
			flags |= 0x80;
		// Automatic values are stored as 0.0 rather than the model's number.
		out.write(range.autoMin ? 0.0 : range.min);
		out.write(range.autoMax ? 0.0 : range.max);
		out.write(range.autoMajor ? 0.0 : range.majorUnit);
		out.write(range.autoMinor ? 0.0 : range.minorUnit);
		out.write(range.autoCross ? 0.0 : range.crossAt);
		out.write(flags);
		endRecord();
	}

	void writeAxisRange(AxisScale scale,
			boolean withoutValue) throws Exception {
		writeRecordId(4128);
		// The crossing point is truncated to a whole number before being narrowed to a short.
		out.write((short) (int) scale.crossAt);
		out.write((short) scale.labelInterval);
		out.write((short) scale.markInterval);
		short flags = 0;
		// Bit 1 marks crossing between categories, bit 2 crossing at maximum (inverted when the
		// caller passes true), bit 4 a reversed axis.
		if (scale.isBetween())
			flags |= 1;
		if (withoutValue ? !scale.crossAtMax : scale.crossAtMax)
			flags |= 2;
		if (scale.reversed)
			flags |= 4;
		out.write(flags);
		endRecord();
	}

	void writeDataLabel(CategoryScale markers) throws Exception {
		// Only non-default category labels produce this record, which carries the fixed values 0,
		// 100 and 2 before its flag.
		if (markers.defaultLabels)
			return;
		writeRecordId(2134);
		out.write((short) 0);
		out.write((short) 100);
		out.write((short) 2);
		short sheet_flag = 0;
		if (markers.defaultLabels)
			sheet_flag |= 1;
		out.write(sheet_flag);
		endRecord();
	}

	void writeAxisFormat(DateScale markers) throws Exception {
		writeRecordId(4194);
		// With a date scale the record carries real units and limits; without one it gets a fixed
		// set of defaults whose flags word is 111.
		if (markers != null) {
			short type1 = normalizeLineStyle(markers.baseUnit);
			short type2 = normalizeLineStyle(markers.majorUnit);
			normalizeLineStyle(markers.minorUnit);

			// The limits are converted into the base unit, so a base unit code of 5 normalizes to
			// 1 and turns the limits into month counts since 1900.
			double start = convertDateValue(markers.min, type1);
			double end = convertDateValue(markers.max, type1);

			out.write((short) (int) start);
			out.write((short) (int) end);
			out.write((short) markers.interval);
			out.write(type2);
			out.write((short) markers.interval);
			out.write(type2);
			out.write(type1);// base unit
			out.write((short) (int) markers.crossAt);
			short flags = 0;
			if (markers.autoMin)
				flags |= 1;
			if (markers.autoMax)
				flags |= 2;
			if (markers.autoMajor)
				flags |= 4;
			if (markers.autoMinor)
				flags |= 8;
			// Bit 0x10 is always set; the other bits mirror the automatic settings.
			flags |= 0x10;
			if (markers.autoBase)
				flags |= 0x20;
			if (markers.autoCross)
				flags |= 0x40;
			out.write((short) flags);
		} else {
			out.write((short) 0);
			out.write((short) 0);
			out.write((short) 1);
			out.write((short) 0);
			out.write((short) 1);
			out.write((short) 0);
			out.write((short) 0);
			out.write((short) 0);
			out.write((short) 111);
		}
		endRecord();
	}

	void writeSeriesHeader(ChartAxis data) throws Exception {
		writeRecordId(4126);
		// Major and minor tick marks, then label position, each as one byte.
		out.write((byte) data.majorTicks.getMark());
		out.write((byte) data.minorTicks.getMark());
		out.write((byte) data.majorTicks.getLabelPosition());
		out.write((byte) 1);
		int colorIdx = data.labels.getColor();
		writeColor(colorIdx);

		// The RGB bytes are followed by sixteen zero bytes before the flags.
		out.writePadding(0x10);
		// Bit 2 is always set; bit 1 marks color index 0, bit 0x20 automatic rotation, bits 2 to 4
		// the placement and bits 14 and 15 the reading order. Placement 2 with no other bits gives
		// 0x0A.
		short shortValue = 0x0002;
		if (colorIdx == 0)
			shortValue |= 0x0001;
		FormatRecord rec = data.labels.format;
		if (rec.isAutoRotate())
			shortValue |= 0x0020;
		shortValue = (short) (shortValue | getAxisPlacement(rec) << 2 & 0x1c);
		shortValue = (short) (shortValue | rec.getReadingOrder() << 14 & 0xc000);
		out.write(shortValue);
		out.write((short) computeOffset(colorIdx, 77));

		// The rotation goes through getAxisRotation, so -30 is stored as 120.
		out.write((short) getAxisRotation(data.labels.format));
		endRecord();
	}

	void writeDefaults() throws Exception {
		writeRecordId(2057);
		// Fixed values with no input from the model; only standalone charts write this record.
		out.writeInt(2098688);
		out.write((short) 8106);
		out.write((short) 1997);
		out.write((short) 201);
		out.write((short) 1);
		out.writeInt(1030);
		endRecord();
	}

	void writeAxis(ChartFormat axis) throws Exception {
		writeRecordId(4116);
		// Sixteen zero bytes precede the vary-colors bit and the group index.
		out.writePadding(4 * 4);
		// The index counts only formats in groups 0 and 1, see findAxisIndex.
		int axisIndex = findAxisIndex(axis);
		short type = 0;
		if (axis.varyColors)
			type |= 1;
		out.write(type);
		out.write((short) axisIndex);
		endRecord();

		writeSimpleRecord(4147);
		writeAxisDetails(axis);
		// Only the format at index 0 writes the 3D view and the plot area, so each appears at most
		// once per chart.
		if (axisIndex == 0) {
			writeWalls();
			writePlotArea();
		}

		DropBarSet bars = axis.dropBarSet;
		// Drop bars are written as a pair, up bar first and down bar second.
		if (bars.hasDropBars) {
			writeErrorBar(axis, true);
			writeErrorBar(axis, false);
		}

		// Drop lines, high-low lines and series lines use types 0, 1 and 2 of record 4124.
		if (bars.dropLines.isVisible())
			writeAxisReference(4124, 0,
					bars.dropLines.line);
		if (bars.hiLowLines.isVisible())
			writeAxisReference(4124, 1,
					bars.hiLowLines.line);
		if (axis.seriesLines.isVisible())
			writeAxisReference(4124, 2,
					axis.seriesLines.line);
		writeSimpleRecord(4148);
	}

	void writeAxisDetails(ChartFormat axis)
			throws Exception {
		short axisType = axis.getChartType();
		// Types 0 and 4 share one record with bit 1 set for type 4. Percent sets both the stacked
		// bit and its own bit, so a percent format writes 6; types with no case here write no
		// detail record.
		switch (axisType) {
		case 0:
		case 4:
			writeRecordId(4119);
			out.write((short) axis.overlap);
			out.write((short) axis.gap);
			short flags = 0;
			if (axisType == 4)
				flags |= 1;
			if (axis.stacked || axis.percent)
				flags |= 2;
			if (axis.percent)
				flags |= 4;
			out.write(flags);
			endRecord();
			break;
		case 1:
			writeRecordId(4120);
			short flagsLine = 0;
			if (axis.stacked || axis.percent)
				flagsLine |= 1;
			if (axis.percent)
				flagsLine |= 2;
			out.write(flagsLine);
			endRecord();
			break;
		case 2:
		case 3:
			writeRecordId(4122);
			short flags2 = 0;
			if (axis.stacked || axis.percent)
				flags2 |= 1;
			if (axis.percent)
				flags2 |= 2;
			out.write(flags2);
			// Type 3 adds two zero bytes that type 2 does not have.
			if (axisType == 3)
				out.writePadding(2);
			endRecord();
			break;
		case 6:
		case 7:
			writeRecordId(4121);
			out.write((short) axis.firstSliceAngle);
			// Type 6 always stores a hole size of 0; type 7 stores the model's value.
			out.write((short) (axisType != 6 ? axis.donutHoleSize : 0));
			short flags3 = 0;
			// The leader-line bit comes from the plot, not from this format.
			if (plot.leaderLines.isVisible())
				flags3 |= 2;
			out.write(flags3);
			endRecord();
			break;
		case 8:
		case 9:
			writeRecordId(4123);
			short flags4 = 0;
			out.write((short) axis.bubbleSizeRatio);
			out.write((short) 2);
			if (axisType == 9)
				flags4 |= 1;
			out.write(flags4);
			endRecord();
			break;
		case 10:
			writeRecordId(4193);
			PopSettings staggered = axis.popSettings;
			// The first byte is 2 for the bar variant and 1 otherwise.
			out.write((byte) (staggered.barOfPie ? 2 : 1));
			out.write((byte) (staggered.autoSplit ? 1 : 0));
			out.write(staggered.splitType);
			out.write((short) staggered.splitPosition);
			out.write((short) staggered.splitPercent);
			out.write((short) staggered.secondPieSize);
			out.write((short) staggered.gap);
			out.write(staggered.splitValue);
			out.write((short) 0);
			endRecord();
			// Only split type 3 needs the per-point bitmap record.
			if (staggered.splitType != 3)
				break;
			// custom split: one bit per data point
			writeRecordId(4199);
			short size = (short) axis.getSeries(0).getPointCount();
			out.write(size);
			// One bit per point of the first series, rounded up to whole bytes; 10 points need (10
			// - 1) / 8 + 1 = 2 bytes.
			int bitwide = (size - 1) / 8 + 1;
			byte[] bytes = new byte[bitwide];
			// Points are packed from the last one backwards. With 10 points, bit 0 of the last
			// byte is point 9 and bit 7 is point 2, while bits 0 and 1 of the first byte are
			// points 1 and 0. Math.pow(2, k) here equals 1 << k.
			for (int i = size - 1, j = bitwide - 1; j >= 0; j--) {
				for (int k = 0; k < 8; k++) {
					if (staggered.isSecondPlot(i))
						bytes[j] |= (int) Math.pow(2.0, k);
					i--;
					if (i < 0)
						break;
				}
			}
			for (int j = 0; j < bitwide; j++)
				out.write(bytes[j]);
			endRecord();
			break;
		case 11:
			writeRecordId(4158);
			short flagsx = 0;
			if (axis.radarLabels)
				flagsx |= 1;
			out.write(flagsx);
			endRecord();
			break;
		case 12: {
			writeRecordId(4160);
			short flagsAbc = 0;
			if (axis.radarLabels)
				flagsAbc |= 1;
			out.write(flagsAbc);
			endRecord();
		}
			break;
		case 13: {
			writeRecordId(4159);
			short flagsAb3 = 0;
			if (axis.surfaceFill)
				flagsAb3 |= 1;
			out.write(flagsAb3);
			endRecord();
		}
			break;
		}
	}

	void writeDataRange(int i1, int i2, int i3) throws Exception {
		// The three values are a point index (65535 for a whole series), a running row number and
		// a series index, followed by a zero.
		writeRecordId(4102);
		out.write((short) i1);
		out.write((short) i2);
		out.write((short) i3);
		out.write((short) 0);
		endRecord();
	}

	void writeSeriesData() throws Exception {
		int seriesCount = plot.getSeriesCount();
		for (int s = 0; s < seriesCount; s++) {
			ChartSeries series = plot.getSeries(s);
			PointFormat formatRecord = series.format;
			// Per-point labels are written before the series-wide label, all with link type 4.
			int pointCount = series.getPointCount();
			for (int i = 0; i < pointCount; i++) {
				PointFormat item = series.getPoint(i)
						.format;
				// Points showing neither a label nor a value are skipped.
				if (!item.showsLabel() && !item.showsValue())
					continue;
				TextFrame renderGroup = item
						.getLabelFrame();
				LabelOptions markers = item.getLabelOptions();
				writeSeriesLabel(renderGroup, markers, null, markers.getName(),
						renderGroup.options.isAuto(), markers.isNameHidden(),
						false, 4, s, i);
			}
			// A nonzero show setting on the series format adds one label for the whole series,
			// marked by point index 0xFFFF.
			if (formatRecord.getLabelOptions().showFlags != 0)
			{
				TextFrame renderGroup = formatRecord
						.getLabelFrame();
				LabelOptions markers = formatRecord
						.getLabelOptions();
				// This sets the label frame's own options to automatic in the model, so the change
				// persists after writing.
				renderGroup.options.setAuto(true);
				writeSeriesLabel(renderGroup, markers, null, null, true, true,
						false, 4, s,
						0xFFFF);
			}

		}
	}

	void writeTextLink(int type, TextFrame link, Formula text, boolean isTextFormula) throws Exception {
		writeRecordId(4132);
		out.write((short) type);
		endRecord();
		// The link type record must come right before the label object it describes.
		writeLabelObject(link, text, isTextFormula);
	}

	void writeDimensions() throws Exception {
		int maxCol = source.dataLayout.getColumnCount();
		int maxRow = chart.getRowCount();

		writeRecordId(512);
		// First row 0 and last row maxRow as ints, then first column 0 and last column maxCol,
		// then a zero.
		out.writeInt(0);
		out.writeInt(maxRow);
		out.write((short) 0);
		out.write((short) maxCol);
		out.write((short) 0);
		endRecord();
	}

	void writeErrorBar(ChartFormat axis,
			boolean subNumeric) throws Exception {
		writeRecordId(4157);
		DropBarSet ebs = axis.dropBarSet;
		// true selects the up bar and false the down bar; both use the format's gap.
		DropBar err = subNumeric ? ebs.upBar
				: ebs.downBar;
		out.write((short) axis.gap);
		endRecord();
		writeSimpleRecord(4147);
		writeTextRef(err.line);
		writeTextProperties(err.fill);
		writeImageData(err.fill);
		writeSimpleRecord(4148);
	}

	void writeSimpleRecord(int id) throws Exception {
		writeRecordWithPadding(id, 0);
	}

	void writeRecordWithPadding(int id, int padding) throws Exception {
		writeRecordHeader(id, padding);
		// A positive padding writes one four-byte zero as the body; zero padding leaves the record
		// empty.
		if (padding > 0)
			out.writeInt(0);
		endRecord();
	}

	void writeExtras() throws Exception {
		int seriesCount = plot.getSeriesCount();
		for (int s = 0; s < seriesCount; s++) {
			ChartSeries series = plot.getSeries(s);
			ObjectArray markerbounds = series.getErrorBars();

			// Each visible error bar is written as its own series-like block, with default counts
			// and empty name, category and bubble references.
			for (int i = 0; i < markerbounds.size(); i++) {
				ErrorBar marker = (ErrorBar) markerbounds
						.get(i);
				if (!marker.isVisible())
					continue;
				writeChartSize(1, 1, 1, 1, 1, 0);
				writeSimpleRecord(4147);

				Formula f2 = marker.customValues;
				writeFormulaRef(0, 1, false, 0, null);
				// The values reference gets result 2 when custom values exist, 1 otherwise.
				writeFormulaPtg(1,
						f2 != null ? 2 : 1, false, 0, f2, false);

				writeFormulaRef(2, 1, false, 0, null);
				writeFormulaRef(3, 1, false, 0, null);

				// Uses the current row number and then advances it, so each error bar gets its
				// own.
				writeDataRange(65535, rowCounter++, 0);

				writeSimpleRecord(4147);
				if (!marker.isDefault())
					writeTextRef(marker.line);
				writeSimpleRecord(4148);
				writeRecordId(4170);
				// The owning series is stored 1-based, so series 0 writes 1.
				out.write((short) (s + 1));
				endRecord();
				writeRecordId(4187);
				out.write((byte) marker.barType);
				out.write((byte) marker.source);
				out.write((byte) (marker.teeTop ? 1 : 0));
				out.write((byte) 1);
				out.write(marker.value);
				// After the bar type, source and tee flag come a fixed 1 byte, the value as a
				// double and a fixed short 1.
				out.write((short) 1);
				endRecord();
				writeSimpleRecord(4148);
			}
		}
	}

	void writeFormulaPtg(int type, int result, boolean byName, int nameIndex,
			Formula f, boolean noReference) throws Exception {
		// Unlike writeFormulaRecord there is no data-array shortcut; the expression is always
		// compiled, or a null expression when f is null.
		writeRecordHeader(4177, 0);
		out.write((byte) type);
		out.write((byte) result);
		short flags = 0;
		if (byName)
			flags |= 1;
		if (noReference)
			flags |= 2;
		out.write(flags);
		out.write((short) nameIndex);
		out.write((short) out.compileFormula(f == null ? null : f.expression, 0, 0, 0));
		out.writeFormulaTail();
		endRecord();
	}

	void writeDrawing() throws Exception {
		// The chart's own drawing wins; an embedded chart without one writes its book's drawing
		// instead.
		if (chart.drawing != null) {
			out.writeDrawingContainer(chart.drawing, null, chart);
		} else if (embedded) {
			WorksheetImpl book = source.embeddedBook;
			// The source is attached before writing and detached afterwards, so the embedded
			// book's drawing is tied to this chart only during the write.
			book.getDrawing().attach(source);
			out.writeDrawingContainer(book.getDrawing(), null, book);
			book.getDrawing().detach(source, 0);
		}
	}

	void writeLegend2() throws Exception {
		ObjectArray fonts = chart.getFonts();
		int count = fonts.size();
		for (int i = 0; i < count; i++) {
			FontFormat font = (FontFormat) fonts.get(i);
			// Only fonts that have a basis produce a record; the others are skipped.
			if (font.hasBasis()) {
				FontBasis basis = font.getBasis();
				writeRecordId(4192);
				out.write(basis.widthBasis);
				out.write(basis.heightBasis);
				out.write(basis.fontHeight);
				out.write(basis.scaleBasis);
				out.write((short) font.getLegacyNewIndex());
				endRecord();
			}
		}
	}

	private void writeSheetName() throws IOException {
		String name = chart.getPivotName();
		// Nothing is written when there is no pivot name.
		if (name != null) {
			writeRecordId(2136);
			out.writeInt(0);
			// A length byte and a flag byte of 1 are followed by each character as a two-byte code
			// unit.
			out.writeRawByte((byte) name.length());
			out.writeRawByte((byte) 1);
			CharBuffer text = new CharBuffer(name);
			for (int i = 0; i < text.length(); i++) {
				out.write((short) text.codeAt(i));
			}
			endRecord();
			// Record 2137 always follows with three zero ints.
			writeRecordId(2137);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			endRecord();
		}
	}

	void writeLinkIndex(TextFrame rg,
			int padding) throws Exception {
		// A font record is written only when the frame's font changed or no default font is set.
		if (rg.isFontChanged() || !rg.isDefaultFontSet()) {
			writeRecordHeader(4134, padding);
			FontFormat font = rg.getFont();
			out.write((short) font.getLegacyNewIndex());
			endRecord();
		}
	}

	void writeLink(TextFrame rg) throws Exception {
		writeLinkIndex(rg, 0);
	}

	void writeAxisLabel(ModelBase parm, boolean text, boolean legacy,
			int padding) throws Exception {

		writeRecordHeader(4146, padding);
		// A line with automatic color writes 4 here, otherwise 0.
		out.write((short) (parm.line.isAutoColor() ? 4 : 0));
		short flags = 0;
		if (text)
			flags |= 1;
		if (legacy)
			flags |= 2;
		out.write(flags);
		endRecord();
		writeSimpleRecord(4147);
		writeTextRef(parm.line);
		writeTextProperties(parm.fill);

		writeImageData(parm.fill);
		writeSimpleRecord(4148);
	}

	void writeAxisLabelDefault(ModelBase parm, boolean text,
			boolean legacy) throws Exception {
		writeAxisLabel(parm, text, legacy, 0);
	}

	void writeImageData(AreaFormat fill) throws Exception {
		// A fill with neither a picture nor a gradient writes nothing.
		if (!fill.hasPicture() && !fill.hasGradient())
			return;
		// A gradient read from a file is written back with the property table it was read as.
		ByteBuffer image = fill.hasPicture() ? getHelper().encodePicture(fill.getPicture(), chart) : ByteBuffer.wrap(fill.getGradient());
		// The data is split across as many 4198 records as needed. Each chunk is the room left in
		// the current record; with 8000 bytes of room per record, 20000 bytes go out as 8000, 8000
		// and 4000.
		while (image.hasRemaining()) {
			writeRecordId(4198);
			out.writeBuffer(image, Math.min(image.remaining(), out.getRecordLimit() - out.getRecordLength()));
			endRecord();
		}
	}

	void writeLabelRecord(String value, int r, int c) throws Exception {
		writeRecordId(516);
		out.write((short) r);
		out.write((short) c);
		// Format index 0 for every cached label.
		out.write((short) 0);
		out.writeString(value);
		endRecord();
	}

	void writePlotArea() throws Exception {
		ShapeGroup plotArea = chart.plotArea;
		if (!plotArea.isVisible())
			return;

		writeRecordId(4117);
		// The flag named is3D here holds the automatic layout setting.
		boolean is3D = chart.isAutoLayout();
		// Without automatic layout the fill type is always 7.
		short shortType = is3D ? normalizeShortType(plotArea.getFillType()) : (short) 7;
		RenderOptions opts = plotArea.options;
		out.writeInt(opts.left);
		out.writeInt(opts.top);
		out.writeInt(opts.width);
		out.writeInt(opts.height);
		out.write((byte) shortType);
		out.write((byte) 1);
		// Bit 2 is always set; automatic layout adds 1, 4 and 8, and a filled area adds 0x10, so
		// both together give 0x1F.
		short flags = 2;
		if (is3D)
			flags |= 1;
		if (is3D)
			flags |= 4;
		if (is3D)
			flags |= 8;
		if (plotArea.isFilled())
			flags |= 0x10;
		out.write(flags);
		endRecord();
		writeSimpleRecord(4147);

		boolean plotSelected = opts.isManual();
		Rect bounds = newBounds();
		// Without manual options the size comes from the screen bounds divided by 20; the location
		// always comes from the options.
		if (!plotSelected) {
			Rect screen = plotArea.bounds;
			bounds.setSize(screen.width / 20, screen.height / 20);
		}
		bounds.setLocation(opts.left, opts.top);
		// Binding 2 is used for manual layout and 1 otherwise.
		writeBoundsDefault(bounds, 5,
				plotSelected ? 2 : 1);
		writeLabelObject(plotArea, null, false);
		// The frame is written when it is not the default or the layout is not manual.
		if (!plotArea.isDefaultFrame(false) || !plotSelected)
			writeAxisLabelDefault(plotArea, plotSelected, true);
		writeSimpleRecord(4148);
	}

	void writeLegend(LegendEntry legend) throws Exception {
		// Default legend entries write nothing.
		if (legend.isDefault())
			return;
		writeRecordId(4163);
		out.write((short) legend.getEntryIndex());
		boolean defaultMap = legend.hasLabel();
		short flags = 0;
		// Bit 1 marks a hidden entry and bit 2 an entry with its own label.
		if (!legend.isShown())
		{
			flags |= 1;
		}
		if (defaultMap)
			flags |= 2;

		out.write(flags);
		// This record is closed through the sheet writer's endRecord directly, not this class's
		// endRecord.
		out.endRecord();
		// An entry with its own label nests its text object inside a group.
		if (defaultMap) {
			writeSimpleRecord(4147);
			writeLabelObject(legend.getLabel(), null, false);
			writeSimpleRecord(4148);
		}
	}

	void writeAxisReference(int recordId, int type,
			FormatState fs) throws Exception {
		// Defaults to an automatic text style without automatic color.
		writeAxisReferenceFlags(recordId, type, fs, true, false);
	}

	void writeAxisReferenceFlags(int recordId, int type,
			FormatState fs, boolean autoText, boolean autocolor)
			throws Exception {
		writeRecordId(recordId);
		out.write((short) type);
		endRecord();
		writeFont(fs, autoText, autocolor);
	}

	void writeTextRef(FormatState fs) throws Exception {
		// Same line record without a preceding type record.
		writeFont(fs, true, false);
	}

	private void writeFont(FormatState fs, boolean autoText, boolean autocolor) throws Exception {
		writeRecordId(4103);

		int intColor = fs.getColor().getIndex();
		writeColor(intColor);

		// Without the automatic text setting the pattern is fixed at 5.
		if (!autoText)
			out.write((short) 5);
		else
			out.write((short) encodeColorIndex(fs.getPattern()));
		out.write((short) encodeFlagIndex(fs.getWeight()));

		short flags = 0;
		// With the automatic text setting, bit 1 mirrors the automatic style and bit 4 the
		// automatic color; without it the flags start as 8.
		if (autoText) {
			if (fs.isAutoStyle())
				flags |= 1;
			if (autocolor)
				flags |= 4;
		} else
			flags = 8;
		short flags2;
		// Color index 77 forces bit 8 on; any other index keeps only the low three bits. So a
		// fixed pattern with color 12 writes 0, while an automatic style and color with color 12
		// writes 5.
		if (intColor == 77)
			flags2 = (short) (flags | 8);
		else
			flags2 = (short) (flags & 7);
		out.write(flags2);
		out.write((short) computeOffset(intColor, 77));
		endRecord();
	}

	void writeDoubleRecord(int recordId, double data) throws Exception {
		writeRecordId(recordId);
		out.write(data);
		endRecord();
	}

	void writeSeriesStyle(MarkerFormat markerStyle)
			throws Exception {
		writeRecordId(4105);
		short shortValue = 0;
		byte intColor = markerStyle.foreground.getIndex();
		// A foreground index of -1 is written as 0 with flag 0x20, and a background of -1 as 1
		// with flag 0x10.
		if (intColor == -1) {
			intColor = 0;
			shortValue |= 0x20;
		}

		byte subType = markerStyle.background.getIndex();
		if (subType == -1) {
			subType = 1;
			shortValue |= 0x10;
		}

		if (markerStyle.auto)
			shortValue |= 1;
		// RGB bytes come from the substituted indexes, and the same indexes are repeated as shorts
		// after the flags.
		writeColor(intColor);
		writeColor(subType);

		out.write(normalizeMarkerType(markerStyle.markerType));
		out.write(shortValue);
		out.write((short) intColor);
		out.write((short) subType);
		out.writeInt(markerStyle.size);
		endRecord();
	}

	void writeNumberRecord(double f, int r, int c) throws Exception {
		writeRecordId(515);
		out.write((short) r);
		out.write((short) c);
		// Format index 0 for every cached number.
		out.write((short) 0);// xf
		out.write(f);
		endRecord();
	}

	void writeIndexRecord(int intField) throws Exception {
		writeRecordId(4107);
		// A single short; the callers use it for the explosion value.
		out.write((short) intField);
		endRecord();
	}

	void writeBounds(Rect bounds, int unit, int binding, int padding)
			throws Exception {
		// Unit and binding come before the rectangle, written as four ints.
		writeRecordHeader(4175, padding);
		out.write((short) unit);
		out.write((short) binding);
		out.writeInt(bounds.left);
		out.writeInt(bounds.top);
		out.writeInt(bounds.width);
		out.writeInt(bounds.height);
		endRecord();
	}

	void writeBoundsDefault(Rect bounds, int unit, int binding)
			throws Exception {
		writeBounds(bounds, unit, binding, 0);
	}

	// byte order: r,g,b,reserved
	void writeColor(int color) throws Exception {
		// The palette resolves the index to packed RGB, so 0x336699 writes 0x33, 0x66, 0x99, 0.
		int rgb = palette.getRgb(color);

		out.write((byte) ((rgb >> 16) & 0xFF));
		out.write((byte) ((rgb >> 8) & 0xFF));
		out.write((byte) (rgb & 0xFF));
		out.write((byte) 0);
	}

	void writeChartSize(int nameType, int valueType, int sizeType, int arrayType,
			int markerType, int pointType) throws Exception{
		// Six shorts written in argument order; the callers pass types, counts, a further type and
		// a count, which do not line up with the parameter names.
		writeRecordId(4099);
		out.write((short) nameType);
		out.write((short) valueType);
		out.write((short) sizeType);
		out.write((short) arrayType);
		out.write((short) markerType);
		out.write((short) pointType);
		endRecord();
	}

	void writeDataPoints() throws Exception {
		// The chart book may list more series than the plot. Those extra series have a null model,
		// keep their loop index, and write only their references and a chart type index of 0.
		int seriesCount = plot.getSeriesCount();
		if (source.hasChartBook()) {
			seriesCount = Math.max(seriesCount, source.getChartBook()
					.getSeriesCount());
		}
		for (int i = 0; i < seriesCount; i++) {
			ChartSeries series = plot.getSeries(i);
			int seriesIndex = series == null ? i : series.getIndex();

			short categoryType = 1;
			short valueType = 1;
			short bubbleType = 1;
			int categoryCount = 0;
			int valueCount = 0;
			int bubbleCount = 0;
			String name = null;
			Formula nameFormula = null;
			Formula valueFormula = null;
			Formula categoryFormula = null;
			Formula bubbleFormula = null;
			DataArray categoryData = null;
			DataArray valueData = null;
			DataArray bubbleData = null;

			if (source.hasChartBook()) {
				ChartBook.SeriesLinks cds = source
						.getChartBook().getSeriesLinks(seriesIndex);
				if (cds != null) {
					// Link 0 holds the name, 2 the categories, 1 the values and 3 the bubble
					// sizes.
					ChartBook.DataLink nameLink = cds.getLink(0);
					ChartBook.DataLink categoryLink = cds.getLink(2);
					ChartBook.DataLink valueLink = cds.getLink(1);
					ChartBook.DataLink bubbleLink = cds.getLink(3);

					categoryType = categoryLink.kind;
					valueType = valueLink.kind;
					bubbleType = bubbleLink.kind;
					categoryCount = categoryLink.getCount();
					valueCount = valueLink.getCount();
					bubbleCount = bubbleLink.getCount();
					// A series with a default name writes no text record.
					name = (cds.hasDefaultName(seriesIndex) ? null : cds
							.getName());
					nameFormula = nameLink.formula;
					valueFormula = valueLink.formula;
					categoryFormula = categoryLink.formula;
					bubbleFormula = bubbleLink.formula;
					valueData = valueLink.data;
					categoryData = categoryLink.data;
					bubbleData = bubbleLink.data;
				}
			} else {
				categoryType = 1;
				valueType = 1;
				bubbleType = 1;
				// Without a chart book every count comes from the data layout row count and every
				// type is 1.
				categoryCount = source.dataLayout.getRowCount(seriesIndex);
				valueCount = source.dataLayout.getRowCount(seriesIndex);
				bubbleCount = source.dataLayout.getRowCount(seriesIndex);
			}
			// An empty category count falls back to the value count, so 0 categories and 12 values
			// write 12 for both.
			if (categoryCount == 0)
				categoryCount = valueCount;
			writeChartSize(categoryType, valueType, categoryCount, valueCount, bubbleType, bubbleCount);

			writeSimpleRecord(4147);

			writeFormulaRef(0, nameFormula != null ? 2 : 1, false, 0, nameFormula);
			if (name != null) {
				writeTextFieldDefault(name);
			}
			writeFormulaRefFormat(1,
					valueFormula != null ? 2 : 1, false, 0, valueFormula, valueData);

			writeFormulaRefFormat(2,
					categoryFormula != null ? 2 : 0, false, 0, categoryFormula, categoryData);

			writeFormulaRefFormat(3,
					bubbleFormula != null ? 2 : 1, false, 0, bubbleFormula, bubbleData);

			// The whole series uses index 65535 and the current row number; its points below reuse
			// that same number.
			writeDataRange(65535, rowCounter, seriesIndex);

			writeSimpleRecord(4147);

			// Style records are written only for a series with non-default styling, inside the
			// inner group.
			if (series != null && !series.isDefaultStyle()) {
				ModelBase props = series.style;
				writeDisplayFlags(series.riser, series.taper);
				writeTextRef(props.line);
				writeTextProperties(props.fill);
				writeIndexRecord(plot.explosion);
				writeVisibility(series);
				writeImageData(props.fill);
				writeSeriesStyle(series.marker);
				writeGroupFlags(series.format.getLabelOptions().showFlags);
			}
			writeSimpleRecord(4148);
			if (series!=null)
			{
				int pointCount2 = series.getPointCount();
				for (int pi = 0; pi < pointCount2; pi++) {
					DataPoint markers = series
							.getPoint(pi);
					// Only points with a custom line, fill, marker or explosion get a block.
					if(markers.hasCustomLine()||markers.hasCustomFill()||markers.hasCustomMarker()||markers.hasCustomExplosion())
					{
						writeDataRange(pi, rowCounter, seriesIndex);
						writeSimpleRecord(4147);
						ModelBase rg = markers.getStyle();
						writeTextRef(rg.line);
						writeTextProperties(rg.fill);
						int type_index=markers.getExplosion();
						// An explosion of -1 falls back to the plot's default explosion.
						writeIndexRecord((type_index!=-1)?type_index:plot.getDefaultExplosion());
						writeImageData(rg.fill);
						writeSeriesStyle(markers.getMarker());
						writeGroupFlags(markers.format.getLabelOptions().showFlags);
						writeSimpleRecord(4148);
					}
				}
			}
			// Advanced once per series, after its points, so error bars and trendlines number on
			// from the last series.
			rowCounter++;
			writeChartType(series);
			if (series != null) {
				// Mode 0 writes one legend entry per series and mode 1 one per point; other modes
				// write none.
				switch (chart.plotArea.getMode()) {
				case 0:
					writeLegend(series.legendEntry);
					break;
				case 1:
					int pointCount3 = series.getPointCount();

					for (int pi = 0; pi < pointCount3; pi++) {
						writeLegend(series.getPoint(pi).legendEntry);
					}
					break;
				}
			}
			// Closes the group opened right after the size record.
			writeSimpleRecord(4148);

		}
	}

	void writeVisibility(ChartSeries series) throws Exception {
		writeRecordId(4189);
		short visible = 0;
		// Bit 1 marks a smoothed series; no other bit is set.
		if (series.isSmoothed())
			visible |= 1;
		out.write(visible);
		endRecord();
	}

	void writeSeriesIndex(int type) throws Exception {
		writeRecordId(4197);
		out.write((short) type);
		endRecord();
	}

	void writeTextField(String text, int padding) throws Exception {
		if (text == null)
			return;

		writeRecordHeader(4109, padding);
		out.write((short) 0);
		// The byte written is what stageString returns for a limit of 255; the staged text follows
		// in the trailer.
		out.write((byte) out.stageString(text, 255));
		out.writeTrailer();
		endRecord();
	}

	void writeTextFieldDefault(String text) throws Exception {
		writeTextField(text, 0);
	}

	void writeChartType(ChartSeries series)
			throws Exception {
		writeRecordId(4165);
		int index = 0;
		if (series != null) {
			// A series spanning more than one axis group points at the first format of group 0, or
			// of group 1 when group 0 has none; otherwise at its own format.
			if (series.getAxisGroupCount() > 1) {
				ChartFormat axis = plot.getAxisGroup(0).getFirstFormat();
				if (axis == null)
					axis = plot.getAxisGroup(1).getFirstFormat();
				if (axis != null)
					index = findAxisIndex(axis);
			} else
				index = findAxisIndex(series.getChartFormat());
		}
		out.write((short) index);
		endRecord();
	}

	void writeChartInfo(ChartInfo info) throws Exception {
		short flags = 0;
		// Bit 1 is left-to-right, bit 2 portrait (set when not landscape), bit 4 no printer
		// settings, bit 8 black and white, and bit 0x80 when no orientation was set.
		if (info.leftToRight)
			flags |= 0x01;
		if (!info.landscape)
			flags |= 0x02;
		if (info.noPrinterSettings)
			flags |= 0x04;
		if (info.blackAndWhite)
			flags |= 0x08;

		if (!info.orientationSet)
			flags |= 0x80;

		writeRecordId(161);
		out.write(info.paperSize);
		out.write(info.scale);
		out.write((short)info.pageStart);
		out.write((short)info.fitWidth);
		out.write((short)info.fitHeight);
		out.write(flags);
		out.write(info.horizontalResolution);
		out.write(info.verticalResolution);
		out.write(info.headerMargin);
		out.write(info.footerMargin);
		out.write((short)info.copies);
		endRecord();
	}

	void writeLabelObject(TextFrame link, Formula text,
			boolean isTextFormula) throws Exception {
		writeRecordId(4133);
		// Fixed alignment bytes of 2 and 2 and a fixed short 1 come before the color.
		out.write((byte)2);
		out.write((byte)2);
		out.write((short)1);
		int colorIdx = link.getColor();
		writeColor(colorIdx);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);

		short shortValue = 0;
		if (colorIdx == 0)
			shortValue |= 1;
		// Bits 0x10 and 0x20 are always set, and bit 1 is added for color index 0, giving 0x31.
		out.write((short) ((short) (shortValue | 0x10) | 0x20));
		out.write((short)computeOffset(colorIdx, 77));
		out.write((short)0);
		out.write((short)0);
		endRecord();
		writeSimpleRecord(4147);
		// The text object always gets a fresh, unpositioned rectangle.
		writeBoundsDefault(newBounds(), 2, 2);

		writeLink(link);
		// The formula's no-reference bit mirrors isTextFormula.
		writeFormulaRecord(0, 1, false, 0, text,
				isTextFormula, null, 0);
		writeSimpleRecord(4148);
	}

	void writeSeriesLabel(TextFrame link, LabelOptions markers, Formula text,
			String name, boolean notempty, boolean hideName, boolean hidden,
			int linkType, int seriesIndex, int pointIndex) throws Exception {
		// A label whose show setting is exactly 1 writes padding of 10 on its header and on every
		// nested record below.
		boolean rotateText = (markers != null && markers.showFlags == 1);
		int padding = rotateText ? 10 : 0;
		writeRecordHeader(4133, padding);
		byte align = (byte) link.format.getHorizontalAlignmentCode();
		out.write(align);
		byte align2 = (byte) link.format.getVerticalAlignmentCode();
		out.write(align2);
		out.write((short)1);

		int intColor=link.getColor();
		writeColor(intColor);

		RenderOptions ob = link.options;
		out.writeInt(ob.left);
		out.writeInt(ob.top);
		out.writeInt(ob.width);
		out.writeInt(ob.height);
		// Bit 0x80 is always set; color index 0 adds 1, a hidden name 0x10 and a hidden label
		// 0x40.
		short shortValue = 128;
		if (intColor == 0)
			shortValue |= 1;
		if (hideName)
			shortValue |= 0x10;
		if (hidden)
			shortValue |= 0x40;
		if (markers != null) {
			short element = markers.showFlags;
			// Show setting 10 sets a fixed combination 0x58b0. Otherwise only the first matching
			// bit counts, in the order 8, 4, 2, 0x10, so 8 adds 0x1000 and 2 adds 0x4000.
			if(element==10){
				shortValue |=0x58b0;
			}else{
				if ((element & 8)!=0)
					shortValue |=0x1000;
				else if ((element & 4)!=0)
					shortValue |=0x04;
				else if ((element & 2)!=0)
					shortValue |=0x4000;
				else if((element & 0x10)!=0)
					shortValue |=0x2000;
			}
		}

		// Placement goes into bits 8 to 10, so placement 2 adds 0x200.
		shortValue = (short) (shortValue | getAxisPlacement(link.format) << 8 & 0x700);

		out.write((short)shortValue);
		int colorOffset = computeOffset(intColor, 77);
		out.write((short) colorOffset);
		int shortValue2 = 0;
		short autoSeries;
		// The low four bits hold the label format when the label is not empty and 10 when it is; a
		// null markers value gives 0.
		if (notempty)
			autoSeries = markers == null ? (short) 0 : markers.labelFormat;
		else
			autoSeries = 10;
		out.write((short) (shortValue2 | autoSeries & 0x0F));
		out.write((short)getAxisRotation(link.format));
		endRecord();

		writeRecordWithPadding(4147, padding);
		RenderOptions opts = link
				.options;
		Rect ob2 = newBounds();
		chart.toBounds(opts, ob2);
		// The location is the frame's stored offset when it has one, and 0, 0 otherwise.
		if (opts.hasOffset()){
			PaintGroup pnt = opts.getOffset();
			ob2.setLocation(pnt.x, pnt.y);
		} else
			ob2.setLocation(0, 0);
		writeBounds(ob2, 2, 2, padding);
		writeLinkIndex(link, padding);
		int nameIndex = link.font.getLegacyNewIndex();
		// A label with text stores result 2, otherwise 1; the by-name bit is set when the frame
		// uses a non-default font.
		writeFormulaRecord(0,
				(text != null) ? 2 : 1, !link.defaultFont,
				nameIndex, text, false, null, padding);
		if (!hideName)
			writeTextField(name, padding);
		if (!link.isDefaultFrame(true))
			writeAxisLabel(link, true, true, padding);

		// Ties the label to its target: link type, series index and point index (0xFFFF for a
		// whole series).
		writeRecordHeader(4135, padding);
		out.write((short)linkType);
		out.write((short)seriesIndex);
		out.write((short)pointIndex);
		endRecord();
		if (markers != null) {
			element: {
				short element = markers.showFlags;
				// Show settings 2, 4, 8 and 16, and 10 without custom text, need no extra record;
				// every other value writes 2155.
				if (element == 2 || element == 4 || element == 8
						|| element == 16
						|| (element == 10 && markers.customText == null))
					break element;
				writeRecordId(2155);
				out.write((short)0);
				out.writeInt(0);
				out.writeInt(0);
				out.write(element);
				// Custom text is written unless the show setting is 1; otherwise a zero short ends
				// the record.
				if (markers.customText != null && element != 1)
					out.writeString(markers.customText);
				else
					out.write((short)0);
				endRecord();
			}
		}
		writeRecordWithPadding(4148, padding);
	}

	void writeWalls() throws Exception {
		// Only 3D plots write the view record.
		if (!plot.is3D())
			return;
		writeRecordId(4154);
		View3D rotation = plot.view3D;
		out.write((short)rotation.rotation);
		out.write((short)rotation.elevation);
		out.write((short)rotation.distance);
		out.write((short)rotation.height);
		out.write((short)rotation.depth);
		out.write((short)rotation.gap);

		// Bit 16 is always set; perspective adds 1, clustering 2, scaling 4 and flat walls 0x20.
		short shortValue = 16;
		if (rotation.hasPerspective())
			shortValue |= 1;
		if (rotation.isClustered())
			shortValue |= 2;
		if (rotation.scaled)
			shortValue |= 4;
		if (rotation.flatWalls)
			shortValue |= 0x20;

		out.write((short)shortValue);
		endRecord();
	}

	void writeDisplayFlags(int bind, int intScale) throws Exception {
		// 3D only; each byte is 1 when its value differs from 4 or 100 respectively.
		if (!plot.is3D())
			return;
		writeRecordId(4191);
		out.write((byte)((bind != 4) ? 1 : 0));
		out.write((byte)((intScale != 100) ? 1 : 0));
		endRecord();
	}

	void writeDataPointLabels() throws Exception {
		int seriesCount = plot.getSeriesCount();
		for (int s = 0; s < seriesCount; s++) {
			ChartSeries series = plot.getSeries(s);
			// Each trendline becomes its own series-like block, laid out like the error bar
			// blocks.
			int ptCount = series.getTrendlineCount();
			for (int pi = 0; pi < ptCount; pi++) {
				Trendline marker = series.getTrendline(pi);
				writeChartSize(1, 1, 1, 1, 1, 0);
				writeSimpleRecord(4147);

				boolean hasName = !marker.hasDefaultName();
				writeFormulaRef(0, 1, false, 0, null);

				if (hasName)
					writeTextFieldDefault(marker.getName());
				writeFormulaRef(1, 1, false, 0, null);

				writeFormulaRef(2, 1, false, 0, null);
				writeFormulaRef(3, 1, false, 0, null);

				// Uses the current row number and then advances it, so each trendline gets its
				// own.
				writeDataRange(65535, rowCounter++, 0);
				writeSimpleRecord(4147);

				if (!marker.isDefault())
					writeTextRef(marker.line);
				writeSimpleRecord(4148);
				writeRecordId(4170);
				out.write((short)(s + 1));
				endRecord();

				writeRecordId(4171);
				short pos = marker.regressionType;
				short val = 2;
				// Regression type -1 is stored as 0 with value 1; type 0 stores the order, type 4
				// the period, and any other type stores 2.
				switch (pos) {
				case -1:
					pos = 0;
					val = 1;
					break;
				case 0:
					val = (short) marker.order;
					break;
				case 4:
					val = (short) marker.period;
					break;
				}
				out.write((byte)pos);
				out.write((byte)val);
				// An automatic intercept writes a fixed eight-byte pattern where the intercept
				// double would go.
				if (marker.isAutoIntercept()) {
					out.writeInt(-1);
					out.writeInt(-65280);
				} else
					out.write(marker.intercept);
				out.write((byte)(marker.showEquation ? 1 : 0));
				out.write((byte)(marker.showRSquared ? 1 : 0));
				out.write(marker.forecast);
				out.write(marker.backcast);
				endRecord();
				// Only legend mode 0 writes a legend entry for the trendline.
				if (chart.plotArea.getMode() == 0) {
					writeLegend(marker.legendEntry);
				}
				writeSimpleRecord(4148);
			}
		}
	}

	private int findAxisIndex(ChartFormat axis) {
		ObjectArray axes = plot.getChartFormats(true);
		// Walks backwards so removing a format does not shift entries not yet checked. Formats in
		// groups above 1 are dropped, and the result is the identity position among those left.
		for (int i = axes.size(); i-- > 0;) {
			ChartFormat ax = (ChartFormat) axes.get(i);
			int newIndex = ax.getGroupIndex();
			if (newIndex > 1)
				axes.removeRange(i, 1);
		}

		return axes.indexOfIdentity(axis);
	}

	void writeBinaryBlocks() throws Exception {
		ArrayList list = chart.getRawRecords();
		// Each stored byte array is written as is and closed as its own record.
		for (int i = 0; i < list.size(); i++) {
			byte[] red = (byte[]) list.get(i);
			out.write(red);
			out.endRecord();
		}
	}
}

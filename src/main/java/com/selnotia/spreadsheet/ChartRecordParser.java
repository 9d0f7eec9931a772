/*
 * Reads a chart's binary record stream from a BiffReader and fills the chart model: page setup,
 * chart types, axes, series formats, data labels, legend, trendlines, error bars and literal
 * cached series values. parseRecords loops over records until the record of type 0x000A, keeping
 * "current target" locals (line, area, marker, axis, legend, text, position) that earlier records
 * point at an object and later format records fill in. Nesting counted through types 0x1033 and
 * 0x1034 clears those targets at each block end. SeriesState gathers one series' explicit-format
 * flags, text links and cached cells. A series joins seriesList only when its group record
 * arrives, so default formats and chart-type records reach only series attached before them. At
 * the final record every entry flushes its cells into the chart book and any buffered drawing data
 * is built.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.AreaFormat;
import com.selnotia.chart.AxisScale;
import com.selnotia.chart.CategoryScale;
import com.selnotia.chart.ChartAxis;
import com.selnotia.chart.ChartContext;
import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ChartInfo;
import com.selnotia.chart.ChartLine;
import com.selnotia.chart.ChartModel;
import com.selnotia.chart.ChartSeries;
import com.selnotia.chart.DataPoint;
import com.selnotia.chart.DateScale;
import com.selnotia.chart.DropBar;
import com.selnotia.chart.DropBarSet;
import com.selnotia.chart.ErrorBar;
import com.selnotia.chart.FormatState;
import com.selnotia.chart.LabelBuilder;
import com.selnotia.chart.LabelOptions;
import com.selnotia.chart.ShapeGroup;
import com.selnotia.chart.LegendEntry;
import com.selnotia.chart.MarkerFormat;
import com.selnotia.chart.ModelBase;
import com.selnotia.chart.PointFormat;
import com.selnotia.chart.PopSettings;
import com.selnotia.chart.RenderOptions;
import com.selnotia.chart.TextFrame;
import com.selnotia.chart.Trendline;
import com.selnotia.chart.ValueScale;
import com.selnotia.chart.View3D;
import com.selnotia.drawing.DrawingReader;
import com.selnotia.drawing.ObjectData;
import com.selnotia.format.Color2;
import com.selnotia.format.FontBasis;
import com.selnotia.format.FontFormat;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.DateFields;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.ValueGrid;

import java.util.ArrayList;
import java.util.Arrays;

class ChartRecordParser extends BaseWriter
{
	/**
	 * Per-series parse state, created by record 0x1003 and kept in the parser's seriesList once
	 * attachToGroup runs; it links the model series to its text links, trendline and cached value
	 * grids.
	 */
	class SeriesState
	{
		int seriesIndex;
		ChartBook.SeriesLinks textLink;
		ChartSeries series;
		Trendline trendline;
		ValueGrid categories;
		ValueGrid values;
		ValueGrid bubbleSizes;
		/**
		 * Set once the series or any of its points receives an explicit label, area, line or
		 * marker; a set flag makes the matching applyDefault method skip this series, so a later
		 * group default never overwrites it.
		 */
		boolean labelSet;
		boolean areaSet;
		boolean lineSet;
		boolean markerSet;
		/**
		 * True only after setTitle ran with a chart book present; getTitle returns null until
		 * then.
		 */
		boolean hasTitle;
		short groupIndex; // chart group the series is attached to
		/**
		 * Stores the series into the plot's series list, hands its text link to the chart book and
		 * appends this state to seriesList, so later default formats and chart-type records can
		 * reach it; a state whose series was never bound is dropped.
		 */
		void attachToGroup(short group)
		{
			// nothing to attach without a series
			if (series==null) return;
			// Must run before the add below, because storeSeries uses the current entry count as
			// the slot number.
			storeSeries();

			// hand the linked series text to the chart book
			if (source.hasChartBook()&&textLink!=null)
			{
				source.getChartBook().setSeriesLinks(textLink, series.getIndex());
			}

			seriesList.add(this); // add this series to the list
			groupIndex=group;
		}

		/**
		 * Puts the series into the plot list at the slot equal to the number of already attached
		 * entries, so the nth attached series lands at index n. With two entries attached and a
		 * plot series count of 2, the list is grown to capacity 3 before slot 2 is set.
		 */
		void storeSeries()
		{
			int count=getEntryCount();
			ObjectArray list=plot.getSeriesList();
			if (count>=plot.getSeriesCount())
			{
				list.ensureCapacity(count+1, true);
			}
			list.set(count, series);
		}

		/**
		 * Applies a group default only when no explicit label was set and the series belongs to
		 * the group the default was read for; the area, marker and line variants below follow the
		 * same rule.
		 */
		void applyDefaultLabel(short label, short group)
		{
			if (!labelSet&&group==groupIndex) setLabel(label);
		}

		void applyDefaultArea(AreaFormat area, short group)
		{
			if (!areaSet&&group==groupIndex) setArea(area);
		}

		void applyDefaultMarker(MarkerFormat marker, short group)
		{
			if (!markerSet&&group==groupIndex) setMarker(marker);
		}

		void applyDefaultLine(FormatState line, short group)
		{
			if (!lineSet&&group==groupIndex) setLine(line);
		}

		/**
		 * Records the series name in its text link; without a chart book the name is discarded.
		 */
		void setTitle(String text)
		{
			if (source.hasChartBook())
			{
				ensureTextLink();
				hasTitle=true;
				// A formula already stored in link 0 takes precedence, so the literal text is kept
				// only for series whose name is not formula-linked.
				if (textLink.getLink(0).formula==null)
				{
					textLink.setName(text);
				}
			}
		}

		/**
		 * Adds the series to the chart format only when it was attached to the same group as the
		 * type record.
		 */
		void applyChartType(ChartFormat type, short group)
		{
			if (group==groupIndex) type.addSeries(series);
		}

		/**
		 * Fetches or creates the plot series for the given order and remembers the series index
		 * later used by findSheet.
		 */
		ChartSeries bindSeries(int index, int seriesIdx)
		{
			series=plot.ensureSeries(index);
			seriesIndex=seriesIdx;
			return series;
		}

		void ensureTextLink()
		{
			if (textLink==null)
			{
				textLink=new ChartBook.SeriesLinks();
			}
		}

		/**
		 * Index -1 selects the whole-series legend entry, or the trendline's entry once
		 * createTrendline has run; any other index selects that data point's entry.
		 */
		LegendEntry getLabel(int index)
		{
			if (index==-1) return (trendline==null) ? series.legendEntry : trendline.legendEntry;
			return series.getPoint(index).legendEntry;
		}

		String getTitle()
		{
			return hasTitle ? textLink.getName() : null;
		}

		/**
		 * Returns the lazily created one-row grid for a value kind: 1 values, 2 categories, 3
		 * bubble sizes, each sized to count cells on first use and not resized afterwards; any
		 * other kind yields null, so its cells are dropped by the caller.
		 */
		ValueGrid getValues(short type, int count)
		{
			switch (type)
			{
				case 1:
				{
					if (values==null)
					{
						values=new ValueGrid();
						values.resize(1, count);
					}
					return values;
				}
				case 2:
				{
					if (categories==null)
					{
						categories=new ValueGrid();
						categories.resize(1, count);
					}
					return categories;
				}
				case 3:
				{
					if (bubbleSizes == null)
					{
						bubbleSizes = new ValueGrid();
						bubbleSizes.resize(1, count);
					}
					return bubbleSizes;
				}
				default:
				{
					return null;
				}
			}
		}

		/**
		 * The error bar belongs to the attached series whose seriesIndex matches this state's,
		 * falling back to this state's own series, and is linked back to this state's series.
		 */
		ErrorBar addErrorBar(short type)
		{
			ChartSeries owner = findSheet(seriesIndex);
			if (owner==null) owner=series;
			ErrorBar errorBar=owner.getErrorBar(type);
			errorBar.linked=true;
			errorBar.setSeries(series);
			return errorBar;
		}

		/**
		 * Uses the same owner lookup as addErrorBar and names the trendline after this series'
		 * title, which is null when no title was set.
		 */
		Trendline createTrendline()
		{
			ChartSeries owner = findSheet(seriesIndex);
			if (owner==null) owner=series;
			// Passing the current count appends the trendline after any existing ones.
			trendline=owner.addTrendline(owner.getTrendlineCount());
			trendline.setSeries(series);
			trendline.setName(getTitle());
			return trendline;
		}

		/**
		 * Each setter copies the read value into the series and then marks its flag, so the
		 * explicit value survives any later group default.
		 */
		void setLabel(short label)
		{
			series.format.getLabelOptions().showFlags=label;
			markLabelSet();
		}

		void markLabelSet()
		{
			labelSet=true;
		}

		void setArea(AreaFormat area)
		{
			series.style.fill.copy(area);
			markAreaSet();
		}

		void markAreaSet()
		{
			areaSet=true;
		}

		void setLine(FormatState line)
		{
			series.style.line.copyFrom(line);
			markLineSet();
		}

		void markLineSet()
		{
			lineSet=true;
		}

		void setMarker(MarkerFormat marker)
		{
			series.marker.copy(marker);
			markMarkerSet();
		}

		void markMarkerSet()
		{
			markerSet=true;
		}

		/**
		 * Stores a formula in the given link slot, creating the text link on first use; nothing is
		 * kept without a chart book.
		 */
		void setFormula(int index, Formula formula)
		{
			if (source.hasChartBook())
			{
				ensureTextLink();
				textLink.getLink(index).formula=formula;
			}
		}

		/**
		 * Returns null when there is no chart book or no text link yet.
		 */
		Formula getFormula(int index)
		{
			if (source.hasChartBook()&&textLink!=null)
			{
				return textLink.getLink(index).formula;
			}
			return null;
		}

		/**
		 * Trims trailing empty cells and stores the grid in the link of the given kind. With five
		 * cells whose last two are empty, the grid is resized to three; a grid of only empty cells
		 * is resized to zero.
		 */
		void writeCells(short type, ValueGrid grid) throws InvalidArgumentException
		{
			if (grid!=null)
			{
				// drop trailing empty cells before storing the values
				int empty=0;
				for (int index=grid.cells[0].length-1; index>=0; index--)
				{
					if (grid.cells[0][index].isEmpty())
					{
						empty++;
					}
					else
					{
						break;
					}
				}
				if (empty>0)
				{
					grid.resize(1, grid.cells[0].length-empty);
				}
				// textLink is never null here: grids are only created by the cell records, which
				// require this state's text link to exist.
				textLink.getLink(type).data.setValues(grid);
			}
		}

		/**
		 * Called for every attached entry when the final record is reached, writing categories,
		 * values and bubble sizes in that order.
		 */
		void flushValues() throws InvalidArgumentException
		{
			writeCells((short)2, categories);
			writeCells((short)1, values);
			writeCells((short)3, bubbleSizes);
		}

	}

	BiffReader reader;
	/**
	 * SeriesState entries in attachment order; their positions match the plot series slots set by
	 * storeSeries.
	 */
	ObjectArray seriesList;
	/**
	 * -1 until the first chart-type record; createSeriesElement compares later types against it.
	 */
	short chartType;
	/**
	 * Created on demand by getFormatCache and only built at the final record if it exists.
	 */
	DrawingReader recordReader;
	/**
	 * The chart book is ensured up front, so the SeriesState link code always finds one while this
	 * parser runs.
	 */
	ChartRecordParser(ChartOwner context, BiffReader reader, boolean sheetRecords)
	{
		super(context, sheetRecords);
		source.ensureChartBook();
		this.reader=reader;
		seriesList=new ObjectArray(SeriesState.class);
		chartType=(short)-1;
	}

	/**
	 * Needs at least 18 bytes: a two-byte flag word followed by four 4-byte values at offsets 2,
	 * 6, 10 and 14; bit 0x02 of the flags sets the anchor's locked state.
	 */
	public ObjectData readAnchor(Object pp,byte[] buf, int pos, int len) throws Exception
	{
		if (len<18) BiffReader.fail();
		int flags=reader.getInt(buf, pos, 2);
		LabelBuilder anchor=new LabelBuilder(reader.getInt(buf, pos+2, 4), reader.getInt(buf, pos+4+2, 4),
				reader.getInt(buf, pos+8+2, 4), reader.getInt(buf, pos+12+2, 4));
		anchor.locked=(flags&0x02)!=0;
		return anchor;
	}

	/**
	 * Lazily creates the drawing reader that collects embedded drawing and object records until
	 * the end of the chart.
	 */
	DrawingReader getFormatCache()
	{
		if (recordReader==null) recordReader=new DrawingReader();
		return recordReader;
	}

	/**
	 * Delegates to BiffReader.colorIndex, passing the record's color value and the fallback index.
	 */
	int combineFlags(int value, int defaultIndex)
	{
		return BiffReader.colorIndex(value, defaultIndex);
	}

	/**
	 * Delegates to FormatState.fromLineStyle; the result is used as a line pattern.
	 */
	int decodeColor(int value)
	{
		return FormatState.fromLineStyle(value);
	}

	/**
	 * Delegates to FormatState.indexToRotation; the result is used as a line weight.
	 */
	int decodeColorIndex(int value)
	{
		return FormatState.indexToRotation(value);
	}

	/**
	 * Converts a stored rotation value: 255 becomes 91, values above 90 become 90 minus the value
	 * (135 gives -45), and 0 to 90 pass through. Callers store the result as label rotation.
	 */
	int normalizeColorIndex(int value)
	{
		if (value==255) return 91;
		if (value>90)
		{
			return 90-value;
		}
		return value;
	}

	/**
	 * Maps unit codes 0, 1 and 2 to 3, 5 and 7; any other code is returned unchanged.
	 */
	short mapSeriesType(short unit)
	{
		switch (unit)
		{
		case 0:
		{
			return (short)3;
		}
		case 1:
		{
			return (short)5;
		}
		case 2:
		{
			return (short)7;
		}
		default:
		{
			return unit;
		}
		}
	}

	/**
	 * Unit 1 treats the value as months after January 1900 and unit 2 as years after 1900, turning
	 * it into a date serial for the first of that month or year; other units leave the value as
	 * read.
	 */
	double convertDateValue(double value, short unit)
	{
		switch (unit)
		{
		case 1:
		{
			// For example 30 months gives year 1900+2=1902 and month 30%12+1=7, so the first of
			// July 1902.
			value=DateFields.serialOf((int)((value) / 12)+1900, (int)(value% 12)+1, 1, 0);
			break;
		}
		case 2:
		{
			// For example 5 gives the first of January 1905.
			value=DateFields.serialOf((int)(value+1900.0), 1, 1, 0);
			break;
		}
		default:
			break;
		}
		return value;
	}

	/**
	 * Reads the 32-bit value as unsigned 16.16 fixed point: 0x00018000 is 98304/65536 = 1.5.
	 */
	double fixedPointToDouble(int value)
	{
		long bits=value& 0xFFFFFFFFL;
		double result=((bits)/65536d);
		return result;
	}

	/**
	 * Consumes four bytes from the reader and returns the first three combined big-endian; most
	 * callers only use it to step over four bytes.
	 */
	int readInt24() throws Exception
	{
		byte[] buf=reader.data;
		int pos=reader.pos;
		reader.require(4);
		int value=(buf[pos]& 0xFF)<<16|(buf[pos+1]& 0xFF)<<8|(buf[pos+2]& 0xFF);
		reader.pos += 4;
		return value;
	}

	/**
	 * Reads records until type 0x000A, which holds the only return from the loop. Structural
	 * records aim the target locals at model objects, format records write into whatever target is
	 * current, and the three mode flags decide whether the values stay on a point, go to the
	 * current series or become a group default.
	 */
	void parseRecords() throws Exception
	{
		PointFormat text=null;
		PointFormat labelText=null;
		DataPoint point=null;
		ChartContext axisParent=null;
		ChartAxis axis=null;
		ModelBase frame=null;
		TextFrame textStyle=null;
		ShapeGroup legend=null;
		LegendEntry label=null;
		ChartFormat typeFormat=null;
		MarkerFormat marker = null;
		RenderOptions position = null;
		AreaFormat area=null;
		FormatState line=null;
		SeriesState state=null;
		// Pending title formula and literal text, collected before a link record (0x1027) attaches
		// them to their target and clears them.
		Formula titleFormula=null;
		String titleText=null;
		short groupIndex=0;
		boolean varied=false;
		// At most one of these three is set by record 0x1006; they select how line, area, marker,
		// label and explosion values propagate.
		int pointFormat=0;
		int seriesFormat=0;
		int defaultFormat=0;
		// Set from bit 0x10 of record 0x1044; when set, record 0x1041 for group 0 points position
		// at the plot frame.
		int alwaysAutoPlotArea=0;
		// 1 lets a text record (0x1025) create a new free text; record 0x1024 clears it and each
		// block end restores it.
		int freeText=1;
		int autoText=0;
		int skipLegend=0;
		// Nesting level from records 0x1033 and 0x1034; dropping back to 1 ends the current series
		// state.
		int depth=0;
		// Size used when a series value grid is first created; set by record 0x0200.
		int rowCount=0;
		// Selects which grid of the series the cell records 0x0203 and 0x0204 fill; set by record
		// 0x1065.
		short valueType=0;

		while (true)
		{
			reader.nextRecord();
			// dispatch on the record type
			switch (reader.recordType)
			{
			// Flushes the cached cells of every attached series and builds the buffered drawing
			// before returning.
			case 0x000A:
			{
				int count=getEntryCount();
				for (int index=0; index<count; index++)
				{
					getEntry(index).flushValues();
				}
				if (recordReader!=null&&source.embeddedBook!=null)
				{
					recordReader.build(source.embeddedBook.getDrawingMain());
				}
				return;
			}
			case 0x0026:
			{
				chart.pageSetup.leftMargin=reader.readDouble();
				break;
			}
			case 0x0027:
			{
				chart.pageSetup.rightMargin=reader.readDouble();
				break;
			}
			case 0x0028:
			{
				chart.pageSetup.topMargin=reader.readDouble();
				break;
			}
			case 0x0029:
			{
				chart.pageSetup.bottomMargin=reader.readDouble();
				break;
			}
			case 0x0033:
			{
				chart.pageSetup.printSize=reader.readShort();
				break;
			}
			// Passes the whole record, from offset 0 to the chunk end, to the drawing cache.
			case 0x005D:
			{
				if (embedded)
				{
					getFormatCache().addObject(reader.data, 0, reader.chunkEnd);
				}
				break;
			}
			case 0x0083:
			{
				chart.pageSetup.horizontalCenter=reader.readBool();
				break;
			}
			case 0x0084:
			{
				chart.pageSetup.verticalCenter=reader.readBool();
				break;
			}
			case 0x00A0:
			{
				if (embedded)
				{
					reader.readZoom(source.embeddedBook);
				}
				break;
			}
			// All fields are read unconditionally so the reader moves past them; page start, fit
			// and header/footer margins are stored even when the printer settings are flagged as
			// absent.
			case 0x00A1:
			{
				ChartInfo chartinfo = chart.pageSetup;
				short paperSize = reader.readShort();
				short scale = reader.readShort();
				chartinfo.pageStart = reader.readUShort();
				chartinfo.fitWidth = reader.readUShort();
				chartinfo.fitHeight = reader.readUShort();
				int flags = reader.readUShort();
				short horizontalResolution = reader.readShort();
				short verticalResolution = reader.readShort();
				chartinfo.headerMargin = reader.readDouble();
				chartinfo.footerMargin = reader.readDouble();
				int copies = reader.readUShort();
				chartinfo.noPrinterSettings=(flags&0x04)!=0;
				// Flag 0x04 marks the printer settings as absent, so paper size, scale,
				// orientation and the other printer values are kept only when it is clear.
				if (!chartinfo.noPrinterSettings)
				{
					chartinfo.paperSize = paperSize;
					chartinfo.scale = scale;
					chartinfo.leftToRight=(flags&0x01)!=0;
					// Clear bits mean landscape here, and likewise automatic page numbering for
					// bit 0x80.
					chartinfo.landscape=(flags&0x02)==0;
					chartinfo.blackAndWhite=(flags&0x08)!=0;
					chartinfo.horizontalResolution = horizontalResolution;
					chartinfo.verticalResolution = verticalResolution;
					chartinfo.copies = copies;
					chartinfo.autoPageNumber=(flags&0x80)==0;
				}
				break;
			}
			case 0x00EC:
			{
				// The body is skipped by jumping to the chunk end and lastType is set to 0xEC even
				// when the chart is not embedded.
				int start = reader.pos;
				reader.pos = reader.chunkEnd;
				reader.lastType = 0xEC;
				if (embedded)
				{
					// the drawing record goes to the drawing of the chart sheet, built at the end
					getFormatCache().addDrawing(reader.data, start, reader.chunkEnd-start);
					reader.lastType = 0xEC;
				}
				break;
			}
			// The first int is skipped; the second becomes rowCount, with negative counts clamped
			// to 0.
			case 0x0200:
			{
				reader.readInt();
				rowCount=Math.max(reader.readInt(), 0);
				break;
			}
			case 0x0203:
			case 0x0204:
			{
				int row=reader.readUShort();
				int entryIndex=reader.readUShort();
				SeriesState target=entryIndex<getEntryCount() ? getEntry(entryIndex) : null;
				// Literal cells are stored only for an attached series whose link of the current
				// value kind has no formula, so formula-linked data ignores cached cells.
				if (target!=null&&target.textLink!=null&&target.textLink.getLink(valueType).formula==null)
				{
					reader.readUShort();
					ComplexCell cell=new ComplexCell();
					if (reader.recordType==0x0203)
					{
						cell.setNumber(reader.readDouble());
					}
					else if (reader.recordType==0x0204)
					{
						cell.setText(reader.readString());
					}
					ValueGrid grid=target.getValues(valueType, rowCount);
					// Rows at or beyond the grid size, fixed when the grid was created, are
					// dropped.
					if (grid!=null&&row<grid.cells[0].length)
					{
						grid.cells[0][row]=cell;
					}
				}
				break;
			}
			case 0x023E:
			{
				if (embedded)
				{
					reader.readWindow(source.embeddedBook);
				}
				break;
			}
			// Applies only while the current axis is a category or date axis; bit 0 of the fourth
			// short gives the automatic label setting.
			case 0x0856:
			{
				if (axis!=null&&(axis.isCategory()||axis.isDate()))
				{
					reader.skip(2);
					short offset=reader.readShort();
					reader.readShort();
					boolean autoLabel=(reader.readShort()&1)!=0;
					CategoryScale scale=axis.getCategoryScale();
					scale.autoLabel=autoLabel;
					scale.labelOffset=offset;
				}
				break;
			}
			// Applies only to a value axis: display-unit code, custom multiplier and a flag byte.
			case 0x0857:
			{
				if (axis!=null&&axis.isValue())
				{
					reader.skip(2);
					short units=reader.readShort();
					double multiplier=reader.readDouble();
					byte unitFlags=reader.readByte();
					ValueScale scale=axis.getValueScale();
					scale.displayUnits=units;
					scale.customUnit=multiplier;
					scale.unitFlags=unitFlags;
				}
				break;
			}
			case 0x0858:
			{
				reader.skip(4);
				byte length=reader.readByte();
				String name=reader.readUnicode(null, length).toString();
				chart.setPivotName(name);
				break;
			}
			// Fills the options of the label picked by the last data-label link record; a length
			// of 0 leaves the separator null.
			case 0x086B:
			{
				if (labelText!=null)
				{
					LabelOptions options=labelText.getLabelOptions();
					reader.skip(2);
					reader.readInt();
					reader.readInt();
					options.showFlags=reader.readShort();
					int length=reader.readUShort();
					options.separator=length<=0?null:reader.readChars(length);
				}
				break;
			}
			// The first two fixed-point values are discarded; width and height are multiplied by
			// 20, so 1.5 becomes 30.
			case 0x1002:
			{
				fixedPointToDouble(reader.readInt());
				fixedPointToDouble(reader.readInt());
				double width = fixedPointToDouble(reader.readInt());
				double height = fixedPointToDouble(reader.readInt());
				// Also makes the chart frame the frame target, so a following frame record formats
				// it.
				chart.bounds.setSize((int)(width*20), (int)(height*20));
				frame=chart.frame;
				frame.fill.setNone();
				frame.line.setAutoLine();
				// a chart shows a legend only when its LEGEND record says so
				chart.plotArea.setVisible(false);
				break;
			}
			// Starts a new series; it stays outside seriesList until record 0x1045 attaches it.
			case 0x1003:
			{
				state=new SeriesState();
				break;
			}
			// Every format block resets the three modes before deciding which one applies.
			case 0x1006:
			{
				defaultFormat = 0;
				seriesFormat=0;
				pointFormat=0;
				short pointIndex=reader.readShort();
				short seriesIdx=reader.readShort();
				short seriesOrder=reader.readShort();
				int hasFlag = (reader.readShort()&0x01)!=0 ? 1 : 0;
				// Order -3 with no open series is a group default: fresh scratch objects are used
				// as targets and their values are later copied into matching series; with an open
				// series this branch changes nothing.
				if (seriesOrder==-3)
				{
					if ((defaultFormat=(state==null ? 1 : 0))!=0)
					{
						area=new AreaFormat();
						line=new FormatState();
						marker=new MarkerFormat();
					}
				}
				else if (state!=null)
				{
					// A point index of 0 or more formats that point's own style and marker,
					// binding the series first if needed; -1 formats the series itself; any other
					// index leaves all modes off and the targets as they were.
					if (pointIndex>=0)
					{
						pointFormat=1;
						if (state.series==null) state.bindSeries(seriesOrder, seriesIdx);
						point=state.series.getPoint(pointIndex);
						area=point.getStyle().fill;
						line=point.getStyle().line;
						marker=point.getMarker();
					}
					else if (pointIndex==-1)
					{
						seriesFormat=1;
						ChartSeries series=state.bindSeries(seriesOrder, seriesIdx);
						area=series.style.fill;
						line=series.style.line;
						marker=series.marker;
					}
				}
				break;
			}
			// The values are written into the current line target; the mode flags then decide how
			// they spread.
			case 0x1007:
			{
				if (line!=null)
				{
					readInt24();
					int pattern=decodeColor(reader.readShort());
					int weight = decodeColorIndex(reader.readShort());
					short flags = reader.readShort();
					int auto=(flags&0x01)!=0 ? 1 : 0;
					int color=combineFlags(reader.readShort(), 0);
					if (auto!=0)
					{
						line.setAutoLine();
					}
					else
					{
						line.set(pattern, new Color2(color), weight, pattern == 255);
					}
					// For a point only the flag is marked, since the point's own line was already
					// written; a default is copied to attached series of the current group that
					// have no explicit line.
					if (pointFormat!=0)
					{
						state.markLineSet();
					}
					else if (seriesFormat!=0)
					{
						state.setLine(line);
					}
					else if (defaultFormat!=0)
					{
						int count=getEntryCount();
						for (int index=0; index<count; index++)
						{
							getEntry(index).applyDefaultLine(line, groupIndex);
						}
					}
					else if (axis!=null&&axis.line==line)
					{
						// Reached only with no mode set and the target being the axis' own line;
						// bit 0x4 then sets axis visibility.
						axis.setVisible((flags&0x4)!=0);
					}
				}
				break;
			}
			case 0x1009:
			{
				if (marker!=null)
				{
					readInt24();
					readInt24();
					short type=reader.readShort();
					short flags = reader.readShort();
					int defaultSize = 100;
					int foreground = combineFlags(reader.readShort(), 0);
					int background = combineFlags(reader.readShort(), 1);
					int size = reader.readInt();
					// Bit 0x10 clears the background color and bit 0x20 the foreground color, each
					// stored as -1.
					if ((flags&0x10)!=0)
					{
						background=-1;
					}
					if ((flags&0x20)!=0)
					{
						foreground=-1;
					}
					marker.set(foreground, background, size, type, (flags&0x01)!=0);

					if (pointFormat!=0)
					{
						state.markMarkerSet();
					}
					else if (seriesFormat!=0)
					{
						state.setMarker(marker);
					}
					else if (defaultFormat!=0)
					{
						int count = getEntryCount();
						for (int index = 0; index < count; index++)
						{
							getEntry(index).applyDefaultMarker(marker, groupIndex);
						}
					}
				}
				break;
			}
			// Automatic fill wins, pattern 0 means no fill, and every other pattern sets both
			// colors; the inversion bit is stored in all cases.
			case 0x100A:
			{
				if (area!=null)
				{
					readInt24();
					readInt24();
					short pattern=reader.readShort();
					short flags=reader.readShort();
					int auto=(flags&0x01)!=0 ? 1 : 0;
					boolean invert=(flags&0x02)!=0;
					int foreground=combineFlags(reader.readShort(), 1);
					int background=combineFlags(reader.readShort(), 1);
					if (auto!=0)
					{
						area.setAuto(true);
					}
					else if (pattern==0)
					{
						area.setNone();
					}
					else if (pattern==1)
					{
						area.setColors(new Color2(foreground), new Color2(background));
					}
					else
					{
						area.setColors(new Color2(foreground), new Color2(background));
					}
					area.setInverted(invert);
					if (pointFormat!=0)
					{
						state.markAreaSet();
					}
					else if (seriesFormat!=0)
					{
						state.setArea(area);
					}
					else if (defaultFormat!=0)
					{
						int count=getEntryCount();
						for (int index=0; index<count; index++)
						{
							getEntry(index).applyDefaultArea(area, groupIndex);
						}
					}
				}
				break;
			}
			// Point explosion goes to the point; a series or default format sets the plot-wide
			// value.
			case 0x100B:
			{
				short explosion = reader.readShort();
				if (pointFormat!=0)
				{
					point.setExplosion(explosion);
				}
				else if (seriesFormat!=0||defaultFormat!=0)
				{
					plot.explosion=explosion;
				}
				break;
			}
			// The label type comes from the first set bit in the order 0x01, 0x04, 0x02, 0x10,
			// 0x20 giving 4, 10, 8, 2, 16; flags 0x06 yield 10 because 0x04 is tested before 0x02.
			// No bit gives 0.
			case 0x100C:
			{
				short flags = reader.readShort();
				int labelType = 0;
				if ((flags&0x01)!=0)
				{
					labelType = 4;
				}
				else if ((flags&0x04)!=0)
				{
					labelType = 10;
				}
				else if ((flags&0x02)!=0)
				{
					labelType = 8;
				}
				else if ((flags&0x10)!=0)
				{
					labelType = 2;
				}
				else if ((flags&0x20)!=0)
				{
					labelType = 16;
				}
				// A point-level record only marks the series flag and stores no value.
				if (pointFormat!=0)
				{
					state.markLabelSet();
				}
				else if (seriesFormat!=0)
				{
					state.setLabel((short)labelType);
				}
				else if (defaultFormat!=0)
				{
					int count=getEntryCount();
					for (int index=0; index<count; index++)
					{
						getEntry(index).applyDefaultLabel((short)labelType, groupIndex);
					}
				}
				break;
			}
			// Inside a series the text names it; otherwise it is held as titleText for the next
			// link record.
			case 0x100D:
			{
				reader.skip(2);
				int length = reader.readUByte();
				String name = reader.readChars(length);
				if (state!=null)
				{
					state.setTitle(name);
				}
				else
				{
					titleText=name;
				}
				break;
			}
			// The series-group settings: color variation and the group index that later type
			// records and group defaults use.
			case 0x1014:
			{
				reader.skip(16);
				varied=(reader.readShort()&0x01)!=0;
				groupIndex=reader.readShort();
				break;
			}
			// The legend becomes both the frame and the position target and is made visible; the
			// legend here is the chart's plotArea member.
			case 0x1015:
			{
				if (skipLegend==0)
				{
					legend=chart.plotArea;
					frame=legend;
					position=legend.options;
					legend.setVisible(true);
					int x=reader.readInt();
					int y=reader.readInt();
					int width=reader.readInt();
					int height=reader.readInt();
					short location=(short)reader.readUByte();
					short spacing=(short)reader.readUByte();
					short flags=reader.readShort();
					int autoPosition=(flags&0x01)!=0 ? 1 : 0;
					int flag2=(flags&0x02)!=0 ? 1 : 0;
					int autoX=(flags&0x04)!=0 ? 1 : 0;
					int autoY=(flags&0x08)!=0 ? 1 : 0;
					boolean vertical=(flags&0x10)!=0;
					int wasDataTable=(flags&0x20)!=0 ? 1 : 0;
					// The location byte is stored as fill type and bit 0x10 as the filled state.
					legend.setFillType(location);
					legend.filled=vertical;
					position.setBounds(x, y, width, height);
					position.setAuto(autoPosition==1);
				}
				break;
			}
			// Bit 0x01 chooses type 4 instead of 0; all chart-type records go through
			// createSeriesElement, which also attaches matching series.
			case 0x1017:
			{
				short overlap = reader.readShort();
				short gap = reader.readShort();
				short flags = reader.readShort();
				int type=(flags&0x01)==0 ? 0 : 4;
				boolean stacked=(flags&0x02)!=0;
				boolean percent=(flags&0x04)!=0;
				typeFormat = createSeriesElement(axisParent, (short)type, groupIndex, varied);
				typeFormat.overlap = overlap;
				typeFormat.gap = gap;
				typeFormat.stacked = stacked;
				typeFormat.percent = percent;
				break;
			}
			case 0x1018:
			{
				typeFormat = createSeriesElement(axisParent, (short)1, groupIndex, varied);
				short flags = reader.readShort();
				typeFormat.stacked=(flags&0x01)!=0;
				typeFormat.percent=(flags&0x02)!=0;
				break;
			}
			// A non-zero hole size selects type 7 and stores the size; otherwise type 6.
			case 0x1019:
			{
				short startAngle = reader.readShort();
				short holeSize = reader.readShort();
				typeFormat = createSeriesElement(axisParent, holeSize!=0 ? (short)7 : (short)6, groupIndex, varied);
				typeFormat.firstSliceAngle = startAngle;
				if (holeSize!=0)
				{
					typeFormat.donutHoleSize = holeSize;
				}
				boolean leaderLines=(reader.readShort()&0x02)!=0;
				plot.leaderLines.setVisible(leaderLines);
				break;
			}
			case 0x101A:
			{
				short flags = reader.readShort();
				typeFormat = createSeriesElement(axisParent, (short)2, groupIndex, varied);
				typeFormat.stacked=(flags&0x01)!=0;
				typeFormat.percent=(flags&0x02)!=0;
				break;
			}
			case 0x101B:
			{
				short bubbleRatio = reader.readShort();
				reader.skip(2);
				// Bit 0x01 of the third short selects type 9 instead of 8.
				typeFormat = createSeriesElement(axisParent, (reader.readShort()&0x01)==0 ? (short)8 : (short)9, groupIndex, varied);
				typeFormat.bubbleSizeRatio = bubbleRatio;
				break;
			}
			// Selects and shows one of the lines of the last chart format and makes it the line
			// target; it needs a chart-type record to have set typeFormat first.
			case 0x101C:
			{
				switch (reader.readShort())
				{
				case 0:
				{
					ChartLine lines=typeFormat.dropBarSet.dropLines;
					lines.setVisible(true);
					line=lines.line;
					break;
				}
				case 1:
				{
					ChartLine lines=typeFormat.dropBarSet.hiLowLines;
					lines.setVisible(true);
					line=lines.line;
					break;
				}
				case 2:
				{
					ChartLine lines=typeFormat.seriesLines;
					lines.setVisible(true);
					line=lines.line;
					break;
				}
				default:
					break;
				}
				break;
			}
			// The X axis is chosen only in axis group 0; in any other group axis becomes null and
			// axis records are skipped until the next selection. Types other than 0 to 2 keep the
			// previous axis.
			case 0x101D:
			{
				short type = reader.readShort();
				reader.skip(16);
				if (type==0)
				{
					axis=axisParent.getIndex()!=0 ? null : axisParent.getXAxis();
				}
				else if (type==1)
				{
					axis=axisParent.getYAxis();
				}
				else if (type==2)
				{
					axis=axisParent.getZAxis();
				}
				break;
			}
			// Tick marks, label position, label color and text orientation for the current axis.
			case 0x101E:
			{
				if (axis!=null)
				{
					axis.majorTicks.setMark(reader.readUByte());
					axis.minorTicks.setMark(reader.readUByte());
					axis.majorTicks.setLabelPosition(reader.readUByte());
					reader.readUByte();
					readInt24();
					reader.skip(16);
					short flags=reader.readShort();
					int autoColor=(flags&0x01)!=0 ? 1 : 0;
					int color=0;
					short colorIndex=reader.readShort();
					if (autoColor==0)
					{
						color=combineFlags(colorIndex, 0);
					}
					axis.labels.setColor(color);
					boolean autoRotate=(flags&0x20)!=0;
					// Orientation is bits 2 to 4, so flags 0x0C give 3; reading order is bits 14
					// and 15.
					int orientation=(flags&0x1C)>>2;
					int readingOrder=(flags&0xC000)>>14;
					axis.labels.format.setAutoRotate(autoRotate);
					axis.labels.format.setOrientationCode(orientation);
					axis.labels.format.setReadingOrder(readingOrder);
					// The rotation short goes through normalizeColorIndex, so 135 is stored as
					// -45.
					int rotation=normalizeColorIndex(reader.readShort());
					axis.labels.format.setRotation(rotation);
				}
				break;
			}
			// Switches the axis to a value scale; manual limits are stored only where their auto
			// bit is clear, so auto fields keep their earlier values.
			case 0x101F:
			{
				if (axis!=null)
				{
					axis.setScaleType((short)1);
					ValueScale scale=axis.getValueScale();
					double min=reader.readDouble();
					double max=reader.readDouble();
					double major=reader.readDouble();
					double minor=reader.readDouble();
					double cross=reader.readDouble();
					short flags=reader.readShort();
					scale.autoMin=(flags&0x01)!=0;
					scale.autoMax=(flags&0x02)!=0;
					scale.autoMajor=(flags&0x04)!=0;
					scale.autoMinor=(flags&0x08)!=0;
					scale.autoCross=(flags&0x10)!=0;
					scale.logScale=(flags&0x20)!=0;
					scale.reversed=(flags&0x40)!=0;
					scale.crossAtMax=(flags&0x80)!=0;
					if (!scale.autoMin)
					{
						scale.min=min;
					}
					if (!scale.autoMax)
					{
						scale.max=max;
					}
					if (!scale.autoMajor)
					{
						scale.majorUnit=major;
					}
					if (!scale.autoMinor)
					{
						scale.minorUnit=minor;
					}
					if (!scale.autoCross)
					{
						scale.crossAt=cross;
					}
				}
				break;
			}
			// Category-range settings; automatic crossing is always turned off here, and the
			// between setting is kept only for category axes.
			case 0x1020:
			{
				if (axis!=null)
				{
					short crossAt=reader.readShort();
					short labelInterval=reader.readShort();
					short markInterval=reader.readShort();
					short flags=reader.readShort();
					boolean between=(flags&0x01)!=0;
					boolean maxCross=(flags&0x02)!=0;
					boolean reversed=(flags&0x04)!=0;
					AxisScale range=axis.getCategoryRange();
					range.crossAt=crossAt;
					range.autoCross=false;
					range.labelInterval=labelInterval;
					range.markInterval=markInterval;
					range.crossAtMax=maxCross;
					range.reversed=reversed;
					if (axis.isCategory())
					{
						axis.getCategoryScale().setBetween(between);
					}
				}
				break;
			}
			// Aims the line target at the axis line (0), the major grid (1) or the minor grid (2),
			// showing the grid; 3 targets the walls for axis id 0 or the floor for id 1, also
			// setting the area target.
			case 0x1021:
			{
				if (axis!=null)
				{
					short id = reader.readShort();
					if (id==0)
					{
						line=axis.line;
					}
					else if (id==1)
					{
						line=axis.majorGrid.line;
						axis.majorGrid.setVisible(true);
					}
					else if (id==2)
					{
						line=axis.minorGrid.line;
						axis.minorGrid.setVisible(true);
					}
					else if (id==3)
					{
						short type = axis.getAxisId();
						if (type==(short)0)
						{
							line=plot.wallFormat.line;
							area=plot.wallFormat.fill;
						}
						else if (type==(short)1)
						{
							line=plot.floorFormat.line;
							area=plot.floorFormat.fill;
						}
					}
				}
				break;
			}
			// Marks that attached text follows, so the text record styles the chart frame (2) or
			// the plot frame (3) instead of creating free text.
			case 0x1024:
			{
				freeText=0;
				short id = reader.readShort();
				if (id==0x02)
				{
					textStyle=chart.frame;
				}
				else if (id==0x03)
				{
					textStyle=plot.frame;
				}
				break;
			}
			// The color is 0 when the auto bit is set. The record styles the first non-null target
			// in the order legend, legend entry, frame text; only when none exists and free text
			// is allowed does it create a pending text.
			case 0x1025:
			{
				short horizontal=(short)reader.readUByte();
				short vertical=(short)reader.readUByte();
				reader.readShort();
				readInt24();
				int x=reader.readInt();
				int y=reader.readInt();
				int width=reader.readInt();
				int height=reader.readInt();
				short flags=reader.readShort();
				int autoColor=(flags&0x01)!=0 ? 1 : 0;
				int showKey=(flags&0x02)!=0 ? 1 : 0;
				int showValue=(flags&0x04)!=0 ? 1 : 0;
				int flag3=(flags&0x08)!=0 ? 1 : 0;
				autoText=(flags&0x10)!=0 ? 1 : 0;
				int generated=(flags&0x20)!=0 ? 1 : 0;
				int deleted=(flags&0x40)!=0 ? 1 : 0;
				int autoMode=(flags&0x80)!=0 ? 1 : 0;
				int orientation=(flags&0x700)>>8;
				int showLabelAndPercent=(flags&0x800)!=0 ? 1 : 0;
				int showPercent=(flags&0x1000)!=0 ? 1 : 0;
				int showBubbleSizes=(flags&0x2000)!=0 ? 1 : 0;
				int showLabel=(flags&0x4000)!=0 ? 1 : 0;
				int colorIndex=combineFlags(reader.readShort(), 0);
				int color;
				if (autoColor!=0)
				{
					color=0;
				}
				else
				{
					color=colorIndex;
				}
				int extra1=0;
				int extra2=0;
				short placement=(short)(reader.readShort()&0x0F);
				int rotation=normalizeColorIndex(reader.readShort());
				if (legend!=null)
				{
					legend.setColor(color);
				}
				else if (label!=null)
				{
					label.ensureLabel(chart.getDefaultFont()).setColor(color);
				}
				else if (textStyle!=null)
				{
					textStyle.setColor(color);
				}
				else if (freeText!=0)
				{
					// The new text and its position stay pending until a link record attaches them
					// or a block end or new text replaces them.
					text=newText();
					frame=text.getLabelFrame();
					position=newPosition();
					position.setBounds(x, y, width, height);
					LabelOptions options=text.getLabelOptions();
					TextFrame style=text.getLabelFrame();
					if (deleted==0)
					{
						// Unless the deleted bit is set, the shown content follows the first set
						// bit among 0x800, 0x1000, 0x04, 0x4000, 0x2000, giving 10, 8, 4, 2, 16 as
						// in record 0x100C.
						int show=0;
						if (showLabelAndPercent!=0) show=10;
						else if (showPercent!=0) show=8;
						else if (showValue!=0) show=4;
						else if (showLabel!=0) show=2;
						else if (showBubbleSizes!=0) show=16;
						options.showFlags=(short)show;
					}
					style.format.setHorizontalAlignmentCode(horizontal);
					style.format.setVerticalAlignmentCode(vertical);
					style.setColor(color);
					style.format.setOrientationCode(orientation);
					short labelPosition=placement;
					// The placement is the low four bits; values 10 to 15 are stored as 0.
					if (labelPosition<0||labelPosition>9) labelPosition=0;
					options.position=labelPosition;
					style.format.setRotation(rotation);
				}
				break;
			}
			// The font goes to the first non-null target in the order axis, legend, legend entry,
			// frame text, pending text.
			case 0x1026:
			{
				short index = reader.readShort();
				FontFormat font = reader.styles.getFont(index);
				if (axis!=null)
				{
					axis.labels.setFont(font);
				}
				else if (legend!=null)
				{
					legend.setFont(font);
				}
				else if (label!=null)
				{
					label.ensureLabel(chart.getDefaultFont()).setFont(font);
				}
				else if (textStyle!=null)
				{
					textStyle.setFont(font);
				}
				else if (text!=null)
				{
					text.getLabelFrame().setFont(font);
				}
				break;
			}
			// Attaches the pending text to its target, then clears all pending text state whatever
			// the link type was.
			case 0x1027:
			{
				short linkType = reader.readShort();
				int seriesIdx = reader.readUShort();
				short pointIdx = reader.readShort();
				switch (linkType)
				{
				case 1:
				case 2:
				case 3:
				case 7:
				{
					// Types 1, 2, 3 and 7 are the chart title and the Y, X and Z axis titles of
					// the current axis group; these need a pending text, as its frame is copied
					// unconditionally.
					ChartBook chartbook = source.getChartBook();
					TextFrame frameText;
					ChartBook.DataLink title;
					if (linkType == 1)
					{
						frameText = chart.title;
						title = (chartbook==null?null:chartbook.titleLink);
						// Clearing autoText here keeps the placeholder text below off the chart
						// title.
						autoText = 0;
					}
					else if (linkType == 2)
					{
						frameText = axisParent.getYAxis().title;
						title = chartbook==null?null:chartbook.getAxisTitleLink(1, axisParent.getIndex());
					}
					else if (linkType == 3)
					{
						frameText = axisParent.getXAxis().title;
						title = chartbook==null?null:chartbook.getAxisTitleLink(0, axisParent.getIndex());
					}
					else
					{
						frameText = axisParent.getZAxis().title;
						title = chartbook==null?null:chartbook.getAxisTitleLink(2, axisParent.getIndex());
					}
					frameText.setStyle(text.getLabelFrame());
					if (position!=null)
					{
						frameText.options.set(position);
					}
					// Title content precedence: a linked formula, then literal text, then the
					// "Axis Title" placeholder when the text was flagged automatic.
					if (title!=null)
					{
						if (titleFormula != null)
						{
							title.formula=titleFormula;
						}
						else if (titleText != null)
						{
							frameText.setText(titleText);
						}
						else if (autoText != 0)
						{
							frameText.setText("Axis Title");
						}
					}
					break;
				}
				// Data labels are skipped when record 0x1024 switched free text off; the owner
				// series is found by its seriesIndex, and the chosen label becomes labelText for a
				// following record 0x086B.
				case 4:
				{
					if (freeText==0) break;
					if (pointIdx>=0)
					{
						ChartSeries owner = findSheet(seriesIdx);
						if (owner==null) break;
						PointFormat pointText = owner.getPoint(pointIdx).format;
						labelText = pointText;
						if (text != null)
						{
							pointText.copyFrom(text);
						}
						if (position != null)
						{
							pointText.getLabelFrame().options.set(position);
						}
						if (titleText != null)
						{
							pointText.getLabelOptions().customText=titleText;
						}
					}
					else if (pointIdx==-1)
					{
						ChartSeries owner = findSheet(seriesIdx);
						if (owner!=null)
						{
							PointFormat seriesLabel=owner.format;
							labelText=seriesLabel;
							seriesLabel.copyFrom(text);
						}
					}
					break;
				}
				default:
					break;
				}
				autoText = 0;
				titleText = null;
				text = null;
				position = null;
				titleFormula = null;
				break;
			}
			// Redirects the line and area targets to the current frame's, marks the line flagged
			// for frame type 4, and consumes the frame so a second record without a new frame does
			// nothing.
			case 0x1032:
			{
				if (frame!=null)
				{
					line=frame.line;
					area=frame.fill;
					short type = reader.readShort();
					short flags = reader.readShort();
					int autoSize=(flags&0x01)!=0 ? 1 : 0;
					int autoPosition=(flags&0x02)!=0 ? 1 : 0;
					line.setFlagged(type==0x04);
					frame=null;
				}
				break;
			}
			case 0x1033:
			{
				depth++;
				break;
			}
			// Each block end clears all format targets and modes; typeFormat, axisParent,
			// groupIndex, frame and the pending text survive.
			case 0x1034:
			{
				// Returning to level 1 closes the series block, so later format records no longer
				// reach that series.
				if (--depth==1)
				{
					state=null;
				}
				axis=null;
				textStyle=null;
				labelText=null;
				point=null;
				legend=null;
				label=null;
				marker=null;
				area=null;
				line=null;
				freeText=1;
				autoText=0;
				skipLegend=0;
				defaultFormat=0;
				seriesFormat=0;
				pointFormat=0;
				varied=false;
				break;
			}
			// Makes the plot frame the target of the next frame record.
			case 0x1035:
			{
				frame=plot.frame;
				break;
			}
			// Marks the plot as 3D and copies the view angles, distances and flags.
			case 0x103A:
			{
				short rotation = reader.readShort();
				short elevation = reader.readShort();
				short distance = reader.readShort();
				short height = reader.readShort();
				short depthPercent = reader.readShort();
				short gap = reader.readShort();
				short flags = reader.readShort();
				int perspective = (flags&0x01)!=0 ? 1 : 0;
				boolean clustered = (flags&0x02)!=0;
				boolean scaled = (flags&0x04)!=0;
				int notPie = (flags&0x20)!=0 ? 1 : 0;
				plot.set3D(true);
				View3D view=plot.view3D;
				view.rotation = rotation;
				view.elevation = elevation;
				view.distance = distance;
				view.setPerspective(perspective!=0);
				view.height = height;
				view.depth = depthPercent;
				view.gap = gap;
				view.setClustered(clustered);
				view.scaled=scaled;
				break;
			}
			// The first such record formats the up bar and any later one the down bar, since
			// hasDropBars is set after the first; typeFormat must already exist.
			case 0x103D:
			{
				DropBarSet bars = typeFormat.dropBarSet;
				DropBar bar;
				if (bars.hasDropBars)
				{
					bar=bars.downBar;
				}
				else
				{
					bar=bars.upBar;
				}

				bars.hasDropBars=true;
				typeFormat.gap = reader.readShort();
				area=bar.fill;
				line=bar.line;
				break;
			}
			case 0x103E:
			{
				typeFormat = createSeriesElement(axisParent, (short)11, groupIndex, varied);
				typeFormat.radarLabels=(reader.readShort()&0x01)!=0;
				break;
			}
			case 0x103F:
			{
				typeFormat = createSeriesElement(axisParent, (short)13, groupIndex, varied);
				typeFormat.surfaceFill=(reader.readShort()&0x01)!=0;
				break;
			}
			case 0x1040:
			{
				typeFormat = createSeriesElement(axisParent, (short)12, groupIndex, varied);
				typeFormat.radarLabels=(reader.readShort()&0x01)!=0;
				break;
			}
			// Switches the current axis group for later axis, title and type records, and stores
			// its bounds.
			case 0x1041:
			{
				short index = reader.readShort();
				axisParent=plot.getAxisGroup(index);
				int x = reader.readInt();
				int y = reader.readInt();
				int width = reader.readInt();
				int height = reader.readInt();
				plot.getBounds(index).setBounds(x, y, width, height);
				// With the flag from record 0x1044, group 0 aims position at the plot frame, so
				// the next position record sets a manual plot area.
				if (index==0&&alwaysAutoPlotArea!=0)
				{
					position=plot.frame.options;
				}
				break;
			}
			// Makes the legend entry of the given index (-1 for the whole series) the label target
			// and shows it unless the deleted bit is set.
			case 0x1043:
			{
				if (state!=null)
				{
					short index = reader.readShort();
					short flags = reader.readShort();
					int deleted = (flags&0x01)!=0 ? 1 : 0;
					int hasLabel = (flags&0x02)!=0 ? 1 : 0;
					label = state.getLabel(index);
					label.setShown(deleted==0);
				}
				break;
			}
			case 0x1044:
			{
				short flags = reader.readShort();
				short blanks = 0;
				// The blanks value is a short when two bytes remain, one byte when one remains,
				// and 0 otherwise.
				if (reader.remaining()>=2)
				{
					blanks = reader.readShort();
				}
				else if (reader.remaining()==1)
				{
					blanks = (short)reader.readUByte();
				}
				int manualSeries = (flags&0x01)!=0 ? 1 : 0;
				boolean plotVisibleOnly = (flags&0x02)!=0;
				int notSizeWithWindow = (flags&0x04)!=0 ? 1 : 0;
				int manualPlotArea = (flags&0x08)!=0 ? 1 : 0;
				alwaysAutoPlotArea = (flags&0x10)!=0 ? 1 : 0;

				source.plotVisibleOnly=plotVisibleOnly;
				// Bit 0x04 set means the chart does not size with its window.
				source.sizeWithWindow=notSizeWithWindow==0;
				plot.blankMode=blanks;
				plot.refresh();
				source.refresh();
				break;
			}
			// The group number read here decides which group defaults and chart types the series
			// receives.
			case 0x1045:
			{
				if (state!=null)
				{
					state.attachToGroup(reader.readShort());
				}
				break;
			}
			case 0x1046:
			{
				plot.setAxesUsed(reader.readShort());
				break;
			}
			// The stored index is one less than the read value (3 gives 2) and is matched by
			// findSheet.
			case 0x104A:
			{
				if (state!=null)
				{
					state.seriesIndex = reader.readShort()-1;
				}
				break;
			}
			// Creates a trendline on the owner series and reads its type, order or period,
			// intercept, display flags, forecast and backcast.
			case 0x104B:
			{
				if (state != null)
				{
					Trendline trendline = state.createTrendline();
					short type = (short)reader.readUByte();
					short order = (short)reader.readUByte();
					switch (type)
					{
					case 0:
					{
						// Type 0 with order 1 is stored as regression type -1; a higher order is
						// kept as the trendline order.
						if (order == 1)
						{
							type = -1;
						}
						else
						{
							trendline.order = order;
						}
						break;
					}
					case 4:
					{
						trendline.period = order;
						break;
					}
					default:
						break;
					}
					trendline.regressionType = type;
					trendline.intercept = reader.readDouble();
					trendline.showEquation = (reader.readUByte()==1);
					trendline.showRSquared = (reader.readUByte()==1);
					trendline.forecast = reader.readDouble();
					trendline.backcast = reader.readDouble();
				}
				break;
			}
			case 0x104E:
			{
				if (axis!=null)
				{
					axis.labels.numberFormat = reader.styles.getFormat(reader.readUShort(), 0, true);
					axis.labels.sourceLinked = false;
				}
				break;
			}
			// Applies the position to the current position target; any case other than the third
			// one drops that target afterwards.
			case 0x104F:
			{
				reader.readShort();
				short mode = reader.readShort();
				int x = reader.readInt();
				int y = reader.readInt();
				int width = reader.readInt();
				int height = reader.readInt();
				int keep = 0;
				// For the plot frame, the plot area becomes manual with these bounds; for the
				// legend, mode 2 makes it absolute and the size is multiplied by 20.
				if (position==plot.frame.options)
				{
					chart.setAutoPlotArea(false);
					position.setBounds(x, y, width, height);
				}
				else if (legend!=null&&position==legend.options)
				{
					position.setAbsolute(mode==2);
					legend.bounds.setSize(width*20, height*20);
				}
				else if (legend==null&&position!=null)
				{
					// For pending text outside a legend, the offset is stored, automatic placement
					// is turned off when it is non-zero, and the target is kept for the following
					// link.
					position.setOffset(x, y);
					if (x!=0||y!=0)
					{
						position.setAuto(false);
					}
					keep = 1;
				}
				if (keep==0)
				{
					position=null;
				}
				break;
			}
			case 0x1051:
			{
				int id = reader.readUByte();
				reader.readUByte();
				short flags = reader.readShort();
				int formatIndex = reader.readUShort();
				int length = reader.readUShort();
				// The formula is read before any branch so the reader is positioned the same way
				// whether it is used or not.
				Formula formula = reader.readFormula(source.embeddedBook, 0, 0, reader.pos, length, reader.remaining(), 0);
				// Formulas read while the chart frame is the text target are ignored.
				if (textStyle==chart.frame)
				{
					break;
				}
				// In a series block (and with no legend entry selected) the formula fills the link
				// slot named by the first byte; otherwise it becomes the pending title formula,
				// with bit 0x1 clear meaning the number format is source-linked.
				if (state!=null)
				{
					if (label==null)
					{
						state.setFormula(id, formula);
					}
				}
				else if (text!=null)
				{
					titleFormula = formula;
					TextFrame style = text.getLabelFrame();
					style.numberFormat = reader.styles.getFormat(formatIndex, 0, true);
					style.sourceLinked=(flags&0x1)==0;
				}
				break;
			}
			case 0x105B:
			{
				if (state!=null)
				{
					short direction = (short)reader.readUByte();
					// This local source shadows the parser's source field for the rest of the
					// block.
					short source = (short)reader.readUByte();
					boolean capped = reader.readUByte()==1;
					reader.skip(1);
					double value = reader.readDouble();
					reader.readShort();
					// Sources 1 to 3 store a fixed value; source 4 also takes the formula in the
					// series' link slot 1 as custom values; other sources create no error bar.
					if (source==1||source==2||source==3)
					{
						ErrorBar errorBar = state.addErrorBar(direction);
						errorBar.source = source;
						errorBar.teeTop = capped;
						errorBar.value = value;
					}
					if (source==4)
					{
						ErrorBar errorBar = state.addErrorBar(direction);
						errorBar.customValues = state.getFormula(1);
						errorBar.source = source;
						errorBar.teeTop = capped;
						errorBar.value = value;
					}
				}
				break;
			}
			case 0x105D:
			{
				if (seriesFormat!=0)
				{
					short flags = reader.readShort();
					state.series.setSmoothed((flags&0x01)!=0);
				}
				break;
			}
			// Only for whole-series formats: a non-zero riser byte gives 0x30 instead of 0x04, and
			// a non-zero taper byte gives 0x01 instead of 0x64.
			case 0x105F:
			{
				if (pointFormat==0&&seriesFormat!=0)
				{
					int riser = reader.readUByte();
					int taper = reader.readUByte();
					int shape = riser != 0 ? 0x30 : 0x04;
					int top = taper != 0 ? 0x01 : 0x64;
					state.series.riser = shape;
					state.series.taper = top;
				}
				break;
			}
			// Stores scaling bases on the font at the given style index.
			case 0x1060:
			{
				short widthBasis = reader.readShort();
				short heightBasis = reader.readShort();
				short fontBasis = reader.readShort();
				short scaleBasis = reader.readShort();
				short fontIndex = reader.readShort();
				reader.styles.getFont(fontIndex).setBasis(new FontBasis(widthBasis, heightBasis, fontBasis, scaleBasis));
				break;
			}
			// Type 10 chart; only split type, position, percent, value, second size and gap are
			// kept, and barOfPie is set when the first byte is 2.
			case 0x1061:
			{
				typeFormat = createSeriesElement(axisParent, (short)10, groupIndex, varied);
				PopSettings pie = typeFormat.popSettings;
				short type = (short)reader.readUByte();
				boolean autoSplit = (short)reader.readUByte()==1;
				short splitType = reader.readShort();
				short splitPosition = reader.readShort();
				short splitPercent = reader.readShort();
				short secondSize = reader.readShort();
				short gap = reader.readShort();
				double splitValue = reader.readDouble();
				int hasShadow = reader.readShort()==1 ? 1 : 0;
				pie.barOfPie=(type==2);
				pie.autoSplit=autoSplit;
				pie.splitType=splitType;
				pie.splitPosition=splitPosition;
				pie.splitPercent=splitPercent;
				pie.splitValue=splitValue;
				pie.secondPieSize=secondSize;
				pie.gap=gap;
				break;
			}
			// Only acts when bit 0x10 marks a date axis: the category scale is copied into a new
			// date scale, then manual fields are overridden where their auto bit is clear.
			case 0x1062:
			{
				if (axis!=null)
				{
					double min = reader.readUShort();
					double max = reader.readUShort();
					int major = reader.readUShort();
					short majorUnit = reader.readShort();
					int minor = reader.readUShort();
					short minorUnit = reader.readShort();
					short baseUnit = reader.readShort();
					double cross = reader.readUShort();
					short flags = reader.readShort();
					int baseStep = 1;
					boolean autoMin = (flags&0x01)!=0;
					boolean autoMax = (flags&0x02)!=0;
					boolean autoMajor = (flags&0x04)!=0;
					boolean autoMinor = (flags&0x08)!=0;
					int dateAxis = (flags&0x10)!=0 ? 1 : 0;
					boolean autoBase = (flags&0x20)!=0;
					boolean autoCross = (flags&0x40)!=0;
					int autoDate = (flags&0x80)!=0 ? 1 : 0;
					if (dateAxis!=0)
					{
						CategoryScale categoryScale = axis.getCategoryScale();
						axis.setScaleType((short)2);
						DateScale scale = axis.getDateScale();
						scale.copyFrom(categoryScale);
						scale.autoMin=autoMin;
						if (!autoMin)
						{
							// Minimum and maximum are converted by base unit, so with unit 1 a
							// stored 30 becomes the serial of July 1, 1902.
							scale.min = convertDateValue(min, baseUnit);
						}
						scale.autoMax=autoMax;
						if (!autoMax)
						{
							scale.max = convertDateValue(max, baseUnit);
						}
						scale.autoCross=autoCross;
						if (!autoCross)
						{
							scale.crossAt = cross;
						}
						scale.autoMajor=autoMajor;
						if (!autoMajor)
						{
							scale.major = major;
							scale.majorUnit = mapSeriesType(majorUnit);
						}
						scale.autoMinor=autoMinor;
						if (!autoMinor)
						{
							scale.minor = minor;
							scale.minorUnit = mapSeriesType(minorUnit);
						}
						scale.autoBase=autoBase;
						if (!autoBase)
						{
							// The base interval is fixed at 1 whenever the base unit is manual.
							scale.interval = baseStep;
							scale.baseUnit = mapSeriesType(baseUnit);
						}
					}
				}
				break;
			}
			// Saves this record and the block that follows it as raw bytes on the chart, then
			// clears the targets as a block end does.
			case 0x1063:
			{
				int skipped = 1;
				ArrayList list = chart.getRawRecords();
				list.clear();
				// collectRecords leaves the reader on the last collected record, so the loop's
				// next read moves past the block; its nesting records never reach depth.
				collectRecords(0, list);
				axis=null;
				textStyle=null;
				labelText=null;
				point=null;
				legend=null;
				label=null;
				marker=null;
				area=null;
				line=null;
				freeText=1;
				autoText=0;
				skipLegend=0;
				defaultFormat=0;
				seriesFormat=0;
				pointFormat=0;
				varied=false;
				break;
			}
			// Both growth factors are 16.16 fixed-point values.
			case 0x1064:
			{
				double growthX = fixedPointToDouble(reader.readInt());
				double growthY = fixedPointToDouble(reader.readInt());
				plot.growthX = growthX;
				plot.growthY = growthY;
				break;
			}
			case 0x1065:
			{
				valueType = reader.readShort();
				break;
			}
			case 0x1066:
			{
				if (area!=null)
				{
					// The gradient keeps the raw bytes from the current position to the chunk end,
					// and then spreads like the area record.
					area.setGradient(Arrays.copyOfRange(reader.data, reader.pos, reader.chunkEnd));
					if (pointFormat!=0)
					{
						state.markAreaSet();
					}
					else if (seriesFormat!=0)
					{
						state.setArea(area);
					}
					else if (defaultFormat!=0)
					{
						int count=getEntryCount();
						for (int index=0; index<count; index++)
						{
							getEntry(index).applyDefaultArea(area, groupIndex);
						}
					}
				}
				break;
			}
			// One bit per point decides whether the point goes to the second plot of the last
			// chart format.
			case 0x1067:
			{
				short count = reader.readShort();
				// Rounds up to whole bytes: 10 points need (9/8)+1 = 2 bytes.
				int byteCount = (count-1)/8+1;
				int[] bits = new int[byteCount];
				for (int index=0; index<byteCount; index++)
				{
					bits[index] = reader.readUByte();
				}
				PopSettings pie = typeFormat.popSettings;
				int pointIndex = count-1;
				// the last byte holds the first points, one bit per point
				for (int byteIndex=byteCount-1; byteIndex>=0; byteIndex--)
				{
					for (int bit=0; bit<8; bit++)
					{
						// Bits are taken from the last byte first: with 10 points, bits 0 to 7 of
						// byte 1 set points 9 down to 2, then bits 0 and 1 of byte 0 set points 1
						// and 0.
						pie.setSecondPlot(pointIndex, (bits[byteIndex]&(int)Math.pow(2.0, bit))!=0);
						if (--pointIndex<0)
						{
							break;
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Returns the chart format for a type in an axis group, creating it if needed, and attaches
	 * every series already attached to the same group. The first type becomes the chart type; a
	 * later different type switches the chart to type 5.
	 */
	ChartFormat createSeriesElement(ChartContext context, short type, short group, boolean varied)
	{
		if (chartType!=type)
		{
			if (chartType==-1)
			{
				ChartModel model = chart;
				chartType=type;
				model.setType(type, false, true);
			}
			else
			{
				chart.setType((short)5, false, true);
			}
		}
		// On a 3D chart a type without 3D support is replaced by type 0 before the lookup.
		if (chart.is3D()&&!ChartFormat.supports3D(type)) type=0;
		ChartFormat format=context.findFormat(type);
		if (format==null) format=plot.addChartFormat(type, context.getIndex());
		format.varyColors=varied;
		int count=getEntryCount();
		for (int index=0; index<count; index++)
		{
			getEntry(index).applyChartType(format, group);
		}
		return format;
	}

	SeriesState getEntry(int index)
	{
		return (SeriesState)seriesList.get(index);
	}

	int getEntryCount()
	{
		return seriesList.size();
	}

	/**
	 * Linear search of attached entries by seriesIndex; the first match wins and null means no
	 * attached series has that index.
	 */
	ChartSeries findSheet(int seriesIndex)
	{
		int count=getEntryCount();
		for (int index=0; index<count; index++)
		{
			SeriesState entry=getEntry(index);
			if (entry.seriesIndex==seriesIndex) return entry.series;
		}
		return null;
	}

	/**
	 * Copies records one by one until the block opened after the starting record closes, using one
	 * recursive call per record. Starting on a record that opens no block, depth stays 0 and only
	 * it and the next record are kept.
	 */
	void collectRecords(int depth, ArrayList records) throws Exception
	{
		int type=reader.recordType;
		int length=reader.chunkEnd;
		int start=reader.pos;
		if (type==0x1026)
		{
			// font index
			short index=reader.readShort();
			// move buffer back
			reader.pos -= 2;
			FontFormat font=reader.styles.getFont(index);
			chart.setDefaultFont(font);
		}
		if (type==0x1033) depth++;
		if (type==0x1034) depth--;
		// Each saved record starts with a four-byte little-endian header holding the type and
		// length, followed by the record bytes copied from the start of the reader's buffer.
		byte[] buf=new byte[length+4];
		buf[0] = (byte)type;
		buf[1] = (byte)(type>>8);
		buf[2] = (byte)length;
		buf[3] = (byte)(length>>8);
		System.arraycopy(reader.data, 0, buf, 4, length);
		records.add(buf);
		// At depth 0 the second saved record ends the collection; the first one never does, so the
		// block after the starting record is always read.
		if (depth==0)
		{
			if (records.size()>1) return;
		}
		reader.nextRecord();
		collectRecords(depth, records);
	}

}

/*
 * Tests a chart worksheet fed by a stub host. Applying a flag word through applyFlags sets the
 * chart mode and builds one series per host entry. When the host's series count does not fit the
 * flag word, applyFlags throws and leaves the chart untouched. Data labels join their parts with a
 * separator or show a point's share of its series total. The remaining tests check that a failed
 * format commit keeps the last committed values and that a copied layer set carries its group
 * lines.
 */
package com.selnotia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selnotia.drawing.DrawingContext;
import com.selnotia.drawing.DrawingEvent;
import com.selnotia.font.Color;
import com.selnotia.font.PageSetup;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Workbook;

import org.junit.jupiter.api.Test;

/**
 * The chart model: configuring a chart from a flag word and building data label texts.
 */
class ChartModelTest
{
	/** A host whose data has one series per entry of sizes, each with that many points. */
	private static final class Host implements SheetHost, SheetInfo
	{
		private final Workbook book = new Workbook();
		private final int[] sizes;

		Host(int... sizes)
		{
			// The array is kept as given, so getCount is its length and getSize(i) reads entry i;
			// an index past its end throws ArrayIndexOutOfBoundsException.
			this.sizes = sizes;
		}

		public void setRepaintPending(boolean pending) { }
		/**
		 * The host serves as its own sheet info, so the chart reads series counts and sizes from
		 * this same object.
		 */
		public SheetInfo getSheetInfo() { return this; }
		public DrawingContext getDrawingContext() { return new DrawingContext(); }
		public Workbook getWorkbook() { return book; }
		public PageSetup getPageSetup() { return new PageSetup(); }
		public boolean isBusy() { return false; }
		public boolean isResizable() { return true; }
		public void addEvent(DrawingEvent listener) { }
		public void removeEvent(DrawingEvent listener) { }
		public void addListener(DrawingEvent listener) { }
		public void removeListener(DrawingEvent listener) { }
		public void notifyListener(DrawingEvent listener) { }
		public int getCount() { return sizes.length; }
		public int getSize(int i) { return sizes[i]; }
		public boolean isVisible(int i) { return true; }
		public void refresh() { }
	}

	/**
	 * Wraps the number in a ComplexCell and stores it under the point's VALUE key, which the label
	 * tests read as the point's value.
	 */
	private static void setValue(CellRef point, double value)
	{
		ComplexCell cell = new ComplexCell();
		cell.setValue(value);
		point.setValue(CellRef.VALUE, cell);
	}

	@Test
	void flagWordSetsTypeAndReadsSeriesFromHost() throws Exception
	{
		Worksheet chart = new Worksheet(new Host(3, 3, 3));
		// type 1 with plain background, transparent foreground and a group style; needs 3 series
		chart.applyFlags(1476609);
		assertEquals(1, chart.getMode());
		// The series count comes from the host's three entries, and each series' entry count from
		// that entry's size.
		assertEquals(3, chart.getSheetStore().getBookCount());
		assertEquals(3, chart.getRow(2).getEntryCount());
		assertEquals(0, chart.getSheetStore().getBackground().getPattern());
		assertEquals(255, chart.getSheetStore().getForeground().getTransparency());
		assertEquals(6, chart.getSheetStore().getGroup(2).getStyle().getPattern());
	}

	@Test
	void flagWordWithWrongSeriesCountLeavesChartUnchanged()
	{
		Worksheet chart = new Worksheet(new Host(3, 3));
		// Two series where the flag word needs three: applyFlags must fail with the message
		// InvalidState before it changes anything, so mode and series count stay 0.
		InvalidArgumentException e = assertThrows(InvalidArgumentException.class, () -> chart.applyFlags(1476609));
		assertEquals("InvalidState", e.getMessage());
		assertEquals(0, chart.getMode());
		assertEquals(0, chart.getSheetStore().getBookCount());
		// A second, different flag word is also rejected on the same chart.
		assertThrows(InvalidArgumentException.class, () -> chart.applyFlags(0x10000000));
	}

	@Test
	void dataLabelJoinsItsPartsWithTheSeparator() throws Exception
	{
		Worksheet chart = new Worksheet(new Host(2));
		// Flag word 0 sets up the host's single series of two points.
		chart.applyFlags(0);
		SheetBook series = chart.getRow(0);
		setValue(series.cellAt(0), 6);
		setValue(series.cellAt(1), 2);
		CellText label = series.cellAt(1).text;
		label.addFlags((short) 5); // series name and value

		// With no separator set, the parts join with a comma and a space; setText then replaces
		// that separator.
		assertEquals("Series1, 2", label.appendLabel(new CharBuffer()).toString());
		label.setText(" | ");
		assertEquals("Series1 | 2", label.appendLabel(new CharBuffer()).toString());
		// the series default is not changed by the point's own format
		assertEquals(0, series.defaultFlags());
	}

	@Test
	void percentageLabelShowsShareOfSeriesTotal() throws Exception
	{
		Worksheet chart = new Worksheet(new Host(2));
		chart.applyFlags(0);
		SheetBook series = chart.getRow(0);
		setValue(series.cellAt(0), 6);
		setValue(series.cellAt(1), 2);
		CellText label = series.cellAt(0).text;
		label.addFlags((short) 8);
		// The percentage is the point's share of the series sum: 6 / (6 + 2) = 0.75, shown as 75%.
		assertEquals("75%", label.appendLabel(new CharBuffer()).toString());
	}

	@Test
	void commitRejectsTransparencyOutOfRangeAndKeepsCommittedValues() throws Exception
	{
		Worksheet chart = new Worksheet(new Host(1));
		ChartFormat format = new ChartFormat(chart);
		format.setForeground(new Color(0xFF0000));
		// The first commit stores red; the second has green pending with transparency 300, commit
		// rejects it, and the stored foreground must still be red.
		format.commit();
		format.setForeground(new Color(0x00FF00));
		format.setTransparency((short) 300);
		assertThrows(InvalidArgumentException.class, format::commit);
		assertEquals(0xFF0000, format.getForeground().rgb);
	}

	@Test
	void aCopiedLayerSetKeepsTheLinesOfItsGroupsHighLowAndDropLines()
	{
		LayerSet source = new LayerSet();
		LayerGroup group = source.getGroup((short) 1);
		group.options.setEnabled(true);
		group.options.line.type = 1;
		group.options.line.color = 0xFF0000;
		group.options.line.weight = 2;
		group.display.visible = true;
		// The display line is cleared, so the copy must show type 0 there while its options line
		// carries type 1, red and weight 2.
		group.display.line.clear();
		LayerSet copy = new LayerSet();
		copy.set(source);
		LayerGroup copied = copy.findGroup((short) 1);
		assertEquals(1, copied.options.line.type);
		assertEquals(0xFF0000, copied.options.line.color);
		assertEquals(2, copied.options.line.weight);
		assertEquals(0, copied.display.line.type);
	}
}

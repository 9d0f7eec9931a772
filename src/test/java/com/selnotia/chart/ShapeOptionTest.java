/*
 * Checks ShapeOption, which tests the flags asked for a legend entry against the state of the
 * owning chart and writes only the values set since reset into a ShapeRecord. The Entry stub
 * serves both as the chart object and as the owner told about automatic layout, so the tests can
 * see when setFlags turns automatic layout off. A successful write also marks the chart's plotArea
 * state as modified.
 */
package com.selnotia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.format.FontFormat;
import com.selnotia.util.InvalidArgumentException;

import org.junit.jupiter.api.Test;

/** The options of a legend entry: checked against its chart, and written to its record only where set. */
class ShapeOptionTest {

    /** A legend entry of a chart, with whether it was left to the automatic layout. */
    private static final class Entry implements ChartObject {
        final ChartModel chart = new ChartModel(new FontFormat(null));
        boolean automatic = true;

        public ChartHost getChart() {
            return chart;
        }

        public void setAutomatic(boolean automatic) {
            this.automatic = automatic;
        }
    }

    @Test
    void flagsTheChartDoesNotAllowAreRefused() throws Exception {
        Entry entry = new Entry();
        ShapeOption option = new ShapeOption(entry, entry);
        entry.chart.setNewLayout(false);
        // With the new layout off, flag 16 is refused; once the chart is also not editable, flag 8
        // and 0x10000 are refused as well, and none of the refusals touch the entry's automatic
        // setting.
        assertThrows(InvalidArgumentException.class, () -> option.setFlags(16));
        entry.chart.setEditable(false);
        assertThrows(InvalidArgumentException.class, () -> option.setFlags(8));
        assertThrows(InvalidArgumentException.class, () -> option.setFlags(0x10000));
        assertTrue(entry.automatic);
        entry.chart.setEditable(true);
        // Once the chart is editable again, flag 8 is accepted and turns the entry's automatic
        // layout off through setAutomatic.
        option.setFlags(8);
        assertFalse(entry.automatic);
    }

    @Test
    void onlyTheValuesSetAreWrittenAndTheLegendIsMarkedChanged() throws Exception {
        Entry entry = new Entry();
        ChartModel chart = entry.chart;
        chart.plot.addSeries(chart.plot.addChartFormat(0, 0));
        chart.plotArea.gatherShapes();
        LegendEntry shape = chart.plot.getSeries(0).legendEntry;
        ShapeOption option = new ShapeOption(entry, entry);
        // After reset only the mode index is set, so writeTo fills modeIndex and leaves the text
        // already in the record alone.
        option.reset();
        option.setModeIndex((short) 5);
        ShapeRecord record = new ShapeRecord(shape);
        record.text = "kept";
        option.writeTo(record);
        assertEquals(5, record.modeIndex);
        assertEquals("kept", record.text);
        assertTrue(chart.plotArea.state.isModified());
        // Mode index 12 is out of range and refused; the text was never set, so it reads as null.
        assertThrows(InvalidArgumentException.class, () -> option.setModeIndex((short) 12));
        assertNull(option.getText());
    }
}
